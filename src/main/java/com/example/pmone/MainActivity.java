/*
 * Launcher activity that starts a Bluetooth terminal scan from the user's choice in a dialog. The
 * dialog's click arrives in onDialogItemClick as a position, which is passed unchanged to
 * startScan as the terminal type. The scan stops at the first terminal it reports. DBHelper is
 * opened in onCreate and closed in onDestroy.
 */
package com.example.pmone;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obvario.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.CardTerminal;

/**
 * The launcher: opens the app's database and asks for the terminal type.
 */
public class MainActivity extends FragmentActivity implements TerminalTypeDialogFragment.TerminalTypeDialogListener {
    private DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DBHelper(this);
        dbHelper.getWritableDatabase();
        // A recreated activity already has its dialog restored by the fragment manager, so the
        // dialog is only shown on a fresh start.
        if (savedInstanceState == null) {
            new TerminalTypeDialogFragment().show(getSupportFragmentManager(), "terminal_type");
        }
    }

    @Override
    public void onDialogItemClick(DialogFragment dialog, int which) {
        // The dialog lists the terminal types in the order of their TERMINAL_TYPE_* values.
        final BluetoothTerminalManager manager = new BluetoothTerminalManager(this);
        manager.startScan(which, new BluetoothTerminalManager.TerminalScanCallback() {
            @Override
            public void onScan(CardTerminal terminal) {
                manager.stopScan();
            }
        });
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }
}
