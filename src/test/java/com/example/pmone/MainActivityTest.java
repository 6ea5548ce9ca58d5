package com.example.pmone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
    public void startShowsTerminalTypesAndReportsThePick() {
        RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select terminal type", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        assertEquals(4, list.getCount());
        assertEquals("ACR3901U-S1", list.getItemAtPosition(0));
        assertEquals("ACR1255U-J1 V2", list.getItemAtPosition(3));
        assertTrue(activity.getDatabasePath(DBHelper.DATABASE_NAME).exists());

        shadowOf(dialog).clickOnItem(2);
        assertEquals(2, activity.which);
        assertTrue(activity.dialog instanceof TerminalTypeDialogFragment);
    }
}
