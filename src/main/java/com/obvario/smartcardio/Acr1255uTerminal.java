/*
 * Reader class that inherits all behavior from SecureBluetoothCard and overrides only
 * getSlotCount, which returns this reader's terminal type constant from BluetoothTerminalManager.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;

/**
 * The ACR1255U-J1 reader. It is the ACS single-slot reader that {@link SecureBluetoothCard}
 * implements, with the same service UUIDs, under its own terminal type.
 */
class Acr1255uTerminal extends SecureBluetoothCard {

    Acr1255uTerminal(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);
    }

    /**
     * @return  {@link BluetoothTerminalManager#TERMINAL_TYPE_ACR1255U_J1}.
     */
    @Override
    int getSlotCount() {
        return BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1;
    }
}
