package com.example.pmone;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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
        if (savedInstanceState == null) {
            new TerminalTypeDialogFragment().show(getSupportFragmentManager(), "terminal_type");
        }
    }

    @Override
    public void onDialogItemClick(DialogFragment dialog, int which) {
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }
}
