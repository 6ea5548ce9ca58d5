/*
 * Starts MainActivity under Robolectric and follows its first screen. The test covers the terminal
 * type list, the database created on start, and the Bluetooth LE scan that picking a type starts
 * and that the first advertising reader ends.
 */
package com.example.pmone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import standin.AcsReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records the dialog and the choice of each item click before MainActivity handles it, so the
     * test can check what reached the activity.
     */
    public static class RecordingActivity extends MainActivity {
        DialogFragment dialog;
        int which = -1;

        @Override
        public void onDialogItemClick(DialogFragment dialog, int which) {
            this.dialog = dialog;
            this.which = which;
            super.onDialogItemClick(dialog, which);
        }
    }

    @Test
    public void startShowsTerminalTypesAndThePickScansUntilTheFirstReader() {
        RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);
        // Lets queued main-thread work run before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select terminal type", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        assertEquals(4, list.getCount());
        assertEquals("ACR3901U-S1", list.getItemAtPosition(0));
        assertEquals("ACR1255U-J1 V2", list.getItemAtPosition(3));
        // Starting the activity also creates the database file.
        assertTrue(activity.getDatabasePath(DBHelper.DATABASE_NAME).exists());

        // An AcsReaderStandIn at a fixed device address; its advertise call below is what the scan
        // has to stop on.
        AcsReaderStandIn reader = new AcsReaderStandIn("12:34:56:78:9A:BC", new byte[16]);
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, activity.which);
        assertTrue(activity.dialog instanceof TerminalTypeDialogFragment);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Picking item 1 leaves exactly one LE scan running.
        assertEquals(1, scanner.getActiveScans().size());
        reader.advertise();
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
