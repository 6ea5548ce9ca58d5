package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * The AMR220 Bluetooth reader class.
 * 
 */
class Amr220Terminal extends BaseReader {

    /**
     * The service UUID.
     */
    private static final UUID SERVICE_UUID =
        UUID.fromString("");

    /**
     * Write UUID.
     */
    private static final UUID WRITE_UUID =
        UUID.fromString("");

    /**
     * Notify UUID.
     */
    private static final UUID NOTIFY_UUID =
        UUID.fromString("");

    /**
     * All supported service UUIDs.
     */
    static final UUID[] SERVICE_UUIDS = {
        SERVICE_UUID
    };

    /**
     * The slot readers.
     */
    private BaseReader[] slots; 

    /**
     * A characteristic instance.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * A characteristic instance.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * The sequence number.
     */
    private byte sequenceNumber;

    /**
     * The frame sequence number.
     */
    private byte frameSequence;

    /**
     * The buffer to combine notification fragments.
     */
    private final ByteArrayOutputStream receiveBuffer;

    /**
     * The secret key. (AES-128)
     */
    private byte[] key;

    /**
     * The session key. (AES-128)
     */
    private byte[] sessionKey;

    /**
     * The flag to indicate that the mobile application is authenticated.
     */
    private boolean authenticated;

    /**
     * Indicate if the AMR220 reader supports extended APDU.
     */
    private boolean mExtendedApduSupported;

    /**
     * Indicate if the AMR220 reader supports authentication.
     */
    private boolean mAuthenticationSupported;

    /**
     * Indicate if the AMR220 reader supports notification of slot change.
     */
    private boolean mNotifySlotChangeSupported;

    /**
     * Construct an Amr220Terminal object.
     * 
     * @param    manager     The Bluetooth terminal manager instance
     * @param    device      The Bluetooth device instance
     */
    Amr220Terminal(
        BluetoothTerminalManager manager,
        BluetoothDevice device) {
        super(manager, device);

        slots = new BaseReader[2];
        receiveBuffer = new ByteArrayOutputStream();
        key = new byte[] {};
        sessionKey = new byte[16];
    }

    /**
     * Set the 16-byte secret key. (AES-128)
     * 
     * @param    key     The key (16 bytes or null for default key)
     * 
     * @throws   IllegalArgumentException
     *                   if an error occurs
     */
    @Override
    void setKey(byte[] key) {

        if (key == null) {
            key = new byte[] {};

            System.arraycopy(key, 0, this.key, 0, 16);
        } else if (key.length == 16) {
            System.arraycopy(key, 0, this.key, 0, key.length);
        } else {
            throw new IllegalArgumentException("Key length must be 16 bytes");
        }
    }

    /**
     * Perform a warm reset. Available slot number is from 0 to (n-1) where n
     * is the number of slots.
     * 
     * @param    slot        The slot number
     * @param    timeout     The waiting time (in 100 nanoseconds) for timeout
     * 
     * @return   The response ATR (Answer-To-Reset)
     * 
     * @throws   CommandException
     *                       if any of bytes in the command is not allowed
     *                         by the vendor, or slot is illegal
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    byte[] warmReset(byte slot, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] inputData;
        byte[] data;
        int apiStatus;
        byte[] atr;
        int atrLength;

        DebugLog.log();

        inputData = new byte[] { slot };
        data = sendCommand(
            buildMessage(
                (byte) 0xA0, sequenceNumber++, inputData, 0, inputData.length),
                (byte) 0xB0, timeout);

        if (data.length < 7) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[5] & 0xff);

        if (apiStatus != 0)
            throw new ReaderErrorException(apiStatus);

        atrLength = data.length - 7;
        if (atrLength <= 0)
            throw new CardNotRespondingException(
                    "Card is not responding to a reset");
        atr = new byte[atrLength];

        System.arraycopy(data, 6, atr, 0, atrLength);

        return atr;
    }

    /**
     * Initialize the card (if needed) after the card is powered.
     * 
     * @param    timeout     The waiting time (in 100 nanoseconds) for timeout
     * 
     * @throws   CommandException
     *                       if any of bytes in the command is not allowed
     *                         by the vendor, or slot is illegal
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    @Override
    void initializeCard(long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        Random rand;
        byte[] challenge;
        byte[] inputData;
        byte[] data;
        int apiStatus;

        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            writeCharacteristic = null;
            notifyCharacteristic = null;
            sequenceNumber = 0;
            synchronized (receiveBuffer) {
                receiveBuffer.reset();
            }
            frameSequence = 0;
            authenticated = false;
            mExtendedApduSupported = false;
            mAuthenticationSupported = false;
            mNotifySlotChangeSupported = false;

            for (BaseReader slot : slots) {
                synchronized (slot.frameState) {
                    slot.frameState.setCardState(0);
                }
            }

            connectGatt(timeout);
            discoverServices(timeout);
    
            List<BluetoothGattService> serviceList = getServices();
            BluetoothGattService service;
            if (serviceList != null) {
    
                for (BluetoothGattService it : serviceList) {
    
                    service = it;
    
                    UUID uuid = service.getUuid();
                    if (uuid != null && uuid.equals(SERVICE_UUID)) {
    
                        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
                        notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
                    }
                }
            }
    
            if (writeCharacteristic == null || notifyCharacteristic == null) {
                throw new CharacteristicNotFoundException(
                        "Characteristic not found");
            }

            setNotification(notifyCharacteristic, true, timeout);

            byte[] data1 = new byte[] {};
            byte[] versionReply = transmitDirect(data1, 0, 5, timeout);

            String version = "";
            if (versionReply.length > 5) {
                try {
                    version = new String(versionReply, 5, versionReply.length - 5, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    // Ignore
                }
            }
            DebugLog.log();

            // Parse the "major.minor.revision" version string. A part that is missing counts as 0.
            String[] ver = { "0", "0", "0" };
            int index = 0;
            for (int i = 0; i < version.length(); i++) {
                char c = version.charAt(i);
                if (index < 3) {
                    if (c == '.') {
                        index++;
                    } else if (c >= '0' && c <= '9') {
                        ver[index] += c;
                    } else {
                        ver[0] = "0";
                        ver[1] = "0";
                        ver[2] = "0";
                        index = 0;
                    }
                }
            }

            int major = Integer.parseInt(ver[0]);
            int minor = Integer.parseInt(ver[1]);
            int revision = Integer.parseInt(ver[2]);

            mExtendedApduSupported = major > 1 || (major == 1 && minor >= 6);
            mAuthenticationSupported = major > 1;
            mNotifySlotChangeSupported = major > 2 || (major == 2 && (minor > 2 || (minor == 2 && revision >= 11)));
        }

        if (!authenticated) {

            if (mAuthenticationSupported) {

                byte[] key = this.key;
                DebugLog.log();

                rand = new SecureRandom();
                challenge = new byte[16];
                rand.nextBytes(challenge);

                inputData = new byte[17];
                inputData[0] = (byte) 0x01;
                try {
                    AesCbcCipher.encrypt(key, challenge, 0, 16, inputData, 1);
                } catch (GeneralSecurityException e) {
                    // Do nothing.
                    // Assume no GeneralSecurityException is thrown.   
                }
                data = sendCommand(buildMessage((byte) 0x60, sequenceNumber++, inputData, 0, 17),
                        (byte) 0x70, timeout);

                if (data.length < 37) {
                    throw new AuthenticationException("Authentication failed");
                }

                byte[] sessionKeyBlock = new byte[32];
                try {
                    AesCbcCipher.decrypt(key, data, 4, 32, sessionKeyBlock, 0);
                } catch (GeneralSecurityException e) {
                    // Do nothing.
                    // Assume no GeneralSecurityException is thrown.   
                }
                byte[] returnedChallenge = new byte[16];
                System.arraycopy(sessionKeyBlock, 1, returnedChallenge, 0, 15);
                returnedChallenge[15] = sessionKeyBlock[0];
                if (!Arrays.equals(challenge, returnedChallenge)) {
                    throw new AuthenticationException("Authentication failed");
                }

                inputData[0] = (byte) 0x02;
                try {
                    AesCbcCipher.encrypt(key, sessionKeyBlock, 16, 16, inputData, 1);
                } catch (GeneralSecurityException e) {
                    // Do nothing.
                    // Assume no GeneralSecurityException is thrown.   
                }
                data = sendCommand(buildMessage((byte) 0x60, sequenceNumber++, inputData, 0, 17),
                        (byte) 0x70, timeout);

                if (data.length < 6) {
                    throw new AuthenticationException("Authentication failed");
                }

                if (data[4] != (byte) 0xAA) {
                    throw new AuthenticationException("Authentication failed");
                }
                sessionKey[0] = (byte) (sessionKeyBlock[1] ^ sessionKeyBlock[5]);
                sessionKey[1] = (byte) (sessionKeyBlock[2] ^ sessionKeyBlock[6]);
                sessionKey[2] = (byte) (sessionKeyBlock[3] ^ sessionKeyBlock[7]);
                sessionKey[3] = (byte) (sessionKeyBlock[4] ^ sessionKeyBlock[8]);
                sessionKey[4] = (byte) (sessionKeyBlock[16] ^ sessionKeyBlock[20]);
                sessionKey[5] = (byte) (sessionKeyBlock[17] ^ sessionKeyBlock[21]);
                sessionKey[6] = (byte) (sessionKeyBlock[18] ^ sessionKeyBlock[22]);
                sessionKey[7] = (byte) (sessionKeyBlock[19] ^ sessionKeyBlock[23]);
                sessionKey[8] = (byte) (sessionKeyBlock[9] ^ sessionKeyBlock[13]);
                sessionKey[9] = (byte) (sessionKeyBlock[10] ^ sessionKeyBlock[14]);
                sessionKey[10] = (byte) (sessionKeyBlock[11] ^ sessionKeyBlock[15]);
                sessionKey[11] = (byte) (sessionKeyBlock[12] ^ sessionKeyBlock[0]);
                sessionKey[12] = (byte) (sessionKeyBlock[24] ^ sessionKeyBlock[28]);
                sessionKey[13] = (byte) (sessionKeyBlock[25] ^ sessionKeyBlock[29]);
                sessionKey[14] = (byte) (sessionKeyBlock[26] ^ sessionKeyBlock[30]);
                sessionKey[15] = (byte) (sessionKeyBlock[27] ^ sessionKeyBlock[31]);

                authenticated = true;
            } else {
                authenticated = true;
            }

            if (mNotifySlotChangeSupported) {

                byte[] data1 = new byte[] {};
                transmitDirect(data1, 0, 5, timeout);

                for (int i = 0; i < slots.length; i++) {
                    int onOff = i == 0 ? 1 : 0;
                    DebugLog.log();

                    inputData = new byte[] { (byte) onOff };
                    data = sendCommand(buildMessage((byte) 0xC1, sequenceNumber++, inputData, 0, 1),
                            (byte) 0xD1, timeout);

                    if (data.length < 6) {
                        throw new InvalidResponseException("Response length is too short");
                    }

                    apiStatus = (data[4] & 0xff);

                    synchronized (slots[i].frameState) {
                        if (apiStatus == 0x00 || apiStatus == 0x01) {
                            if (slots[i].frameState.getCardState() <= 1) {
                                slots[i].frameState.setCardState(2);
                            }
                        } else if (apiStatus == 0x02) {
                            slots[i].frameState.setCardState(1);
                        } else {
                            slots[i].frameState.setCardState(0);
                        }
                    }
                }
            } else {
                for (BaseReader slot : slots) {
                    synchronized (slot.frameState) {
                        slot.frameState.setCardState(2);
                    }
                }
            }
        }
    }

    /**
     * Power off the PICC.
     * 
     * @param    timeout     The waiting time (in 100 nanoseconds) for timeout
     * 
     * @throws   CommandException
     *                       if any of bytes in the command is not allowed
     *                         by the vendor, or slot is illegal
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    void powerOffPicc(long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        int apiStatus;

        DebugLog.log();

        data = sendCommand(
            buildMessage((byte) 0x81, sequenceNumber++, null, 0, 0),
                (byte) 0x91, timeout);

        if (data.length < 6) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[4] & 0xff);

        if (apiStatus != 0) {
            throw new ReaderErrorException(apiStatus);
        }
    }

    /**
     * Get the number of slots.
     * 
     * @return   the number of slots
     */
    @Override
    int getSlotCount() {
        return 2;
    }

    /**
     * Get the slots.
     * 
     * @return   the slots
     */
     BaseReader[] getSlots() {
        return slots;
    }

    /**
     * Handle the indication of a characteristic changed.
     * 
     * @param    characteristic
     *                   A characteristic instance
     */
    @Override
    void handleNotification(BluetoothGattCharacteristic characteristic) {

        byte[] data;
        byte[] frame;

        data = characteristic.getValue();
        if (data != null && data.length > 0) {

            DebugLog.log();

            if (characteristic == notifyCharacteristic) {

                frame = receiveFrame(data);
                while (frame != null) {

                    if (frame[4] == 0x05) {
                        if (frame.length > 7 && frame[5] == (byte) 0x50) {
                            for (int i = 0; i < slots.length; i++) {
                                int oldState;
                                int newState;

                                synchronized (slots[i].frameState) {
                                    oldState = slots[i].frameState.getCardState();

                                    if ((frame[6] & (1 << (i * 2))) != 0) {
                                        if (slots[i].frameState.getCardState() <= 1) {
                                            slots[i].frameState.setCardState(2);
                                        }
                                    } else {
                                        slots[i].frameState.setCardState(1);
                                    }

                                    newState = slots[i].frameState.getCardState();
                                }

                                slots[i].onCardPresenceChanged(oldState, newState);
                            }
                        }
                    } else {
                        enqueueResponse(frame);
                    }

                    frame = receiveFrame(null);
                }
            }
        }
    }

    /**
     * Disconnect from the Bluetooth and close the GATT.
     */
    @Override
    synchronized void disconnect() {

        String deviceName = getName();
        DebugLog.log();

        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (notifyCharacteristic != null) {
                try {
                    setNotification(notifyCharacteristic, false, 5000);
                } catch (CommandException e) {
                    // Ignore
                } catch (InterruptedException e) {
                    // Ignore
                } catch (TimeoutException e) {
                    // Ignore
                }
            }
        }

        super.disconnect();
    }

    /**
     * Send a direct command.
     * 
     * @param    sendData
     *                   The input data
     * @param    sendOffset
     *                   The offset
     * @param    sendLength
     *                   The number of bytes to be sent
     * @param    timeout
     *                   The timeout (in 100 nanosecond)
     *                   
     * @return   The response data
     * 
     * @throws   CommandException
     *                   if a protocol error occurs
     * @throws   InterruptedException 
     *                   if a waiting thread is interrupted
     * @throws   TimeoutException
     *                   if a timeout occurs waiting for a response
     */
    private byte[] transmitDirect(byte[] sendData, int sendOffset, int sendLength, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] frame;
        byte[] recvData;

        DebugLog.log();

        frame = buildMessage((byte) 0xC0, sequenceNumber++, sendData, sendOffset, sendLength);
        data = sendCommand(frame, (byte) 0xD0, timeout);

        recvData = new byte[data.length - 5];
        System.arraycopy(data, 4, recvData, 0, recvData.length);

        return recvData;
    }

    /**
     * Power on the PICC. Available slot number is from 0 to (n-1) where
     * n is the number of slots.
     * 
     * @param    slot        Slot number
     * @param    voltage     The power voltage (in millivolt)
     * @param    infoCode    Information code
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response ATR (Answer-To-Reset)
     *              
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    byte[] powerOnPicc(byte slot, byte voltage, int infoCode, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] inputData;
        int apiStatus;
        byte[] cardInfo;
        int infoLength;

        DebugLog.log();

        inputData = new byte[] {  };
        data = sendCommand(
            buildMessage((byte) 0x80, sequenceNumber++, inputData, 0, 6),
                (byte) 0x90, timeout);

        if (data.length < 6) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[4] & 0xff);

        if (apiStatus != 0) {
            throw new ReaderErrorException(apiStatus);
        }

        infoLength = data.length - 6;
        if (infoLength <= 0)
            throw new CardNotRespondingException(
                    "Card is not responding to a reset");
        cardInfo = new byte[infoLength];

        System.arraycopy(data, 5, cardInfo, 0, infoLength);

        return cardInfo;
    }

    /**
     * Power off the card in a slot.
     * 
     * @param    slot        The slot number
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    void powerOff(byte slot, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] inputData;
        int apiStatus;

        DebugLog.log();

        inputData = new byte[] { slot };
        data = sendCommand(
            buildMessage((byte) 0xA1, sequenceNumber++, inputData, 0, 1),
                (byte) 0xB1, timeout);

        if (data.length < 7) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[5] & 0xff);

        if (apiStatus != 0) {
            throw new ReaderErrorException(apiStatus);
        }
    }

    /**
     * Power on the card. This reader always returns <code>null</code>.
     * 
     * @param    slot        Slot number
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   <code>null</code>
     *              
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    @Override
    byte[] powerOn(int slot, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        return null;
    }

    /**
     * Select protocol of the card. This reader always returns <code>0</code>.
     * 
     * @param    slot        Slot number
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   <code>0</code>
     * 
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    @Override
    int selectProtocol(int slot, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        return 0;
    }

    /**
     * Transmit data to the card. This reader always returns <code>null</code>.
     * 
     * @param    sendData
     *                   The input data
     * @param    sendOffset
     *                   The offset of the input data
     * @param    sendLength
     *                   The number of bytes to be sent
     * @param    timeout
     *                   The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   <code>null</code>
     * 
     * @throws   CommandException
     *                   if a protocol error occurs
     * @throws   InterruptedException
     *                   if a waiting thread is interrupted
     * @throws   TimeoutException
     *                   if a timeout occurs waiting for a response
     */
    @Override
    byte[] transmit(byte[] sendData, int sendOffset, int sendLength, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        return null;
    }

    /**
     * Set the protocol parameters of the card in a slot.
     * 
     * @param    slot        Slot number
     * @param    selection   The protocol selection
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     * @throws   IllegalArgumentException
     *                       if the selected protocol is invalid
     */
    void setProtocol(byte slot, ProtocolHandler selection, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] inputData;
        int apiStatus;
        ValuePair valuePair;
        TransmitParameters transmitParams;
        int selectedProtocol;
        TransferCounters counters;

        DebugLog.log();

        inputData = new byte[5];
        selectedProtocol = selection.getProtocol();
        counters = selection.getCounters();
        inputData[0] = slot;
        inputData[1] = (byte) ((counters.getClockRateIndex() << 4) |
            counters.getBitRateIndex());

        switch (selectedProtocol) {
            case 1:

                valuePair = selection.getValuePair();

                inputData[2] = 0;
                inputData[3] = (byte) selection.getGuardTime();
                inputData[4] = (byte) valuePair.getWaitingInteger();
                break;
            case 2:

                transmitParams = selection.getTransmitParameters();

                inputData[2] = 1;
                inputData[3] = (byte) selection.getGuardTime();
                inputData[4] = (byte) ((transmitParams.getBwi() << 4) |
                    transmitParams.getCwi());
                break;
            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }

        data = sendCommand(
            buildMessage((byte) 0xA3, sequenceNumber++, inputData, 0, 5),
                (byte) 0xB3, timeout);

        if (data.length < 7) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[5] & 0xff);

        if (apiStatus != 0) {
            throw new ReaderErrorException(apiStatus);
        }
    }

    /**
     * Transmit an escape command to the device.
     * 
     * @param    controlCode
     *                   The control code
     * @param    sendData
     *                   The input data
     * @param    sendOffset
     *                   The offset of the input data
     * @param    sendLength
     *                   The number of bytes to be sent
     * @param    timeout
     *                   The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response data
     * 
     * @throws   CommandException
     *                   if a protocol error occurs
     * @throws   InterruptedException
     *                   if a waiting thread is interrupted
     * @throws   TimeoutException
     *                   if a timeout occurs waiting for a response
     */
    @Override
    byte[] transmitControl(int controlCode, byte[] sendData, int sendOffset,
            int sendLength, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] recvData;

        switch (controlCode) {
            case BluetoothTerminalManager.IOCTL_ESCAPE:

                recvData = transmitDirect(sendData, sendOffset, sendLength, timeout);

                break;
            case 4000:

                DebugLog.log();

                data = sendCommand(
                    buildMessage((byte) 0x44, sequenceNumber++, sendData, sendOffset, sendLength),
                        (byte) 0x54, timeout);

                recvData = new byte[data.length - 5];
                System.arraycopy(data, 4, recvData, 0, recvData.length);
                break;
            default:
                throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }

        return recvData;
    }

    /**
     * Transmit APDU to the card.
     * 
     * @param    sendData
     *                   The input data
     * @param    sendOffset
     *                   The offset of the input data
     * @param    sendLength
     *                   The number of bytes to be sent
     * @param    timeout
     *                   The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response data
     * 
     * @throws   CommandException
     *                   if a protocol error occurs
     * @throws   InterruptedException
     *                   if a waiting thread is interrupted
     * @throws   TimeoutException
     *                   if a timeout occurs waiting for a response
     */
    byte[] transmitApdu(byte[] sendData, int sendOffset, int sendLength,
            long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] recvData;
        int apiStatus;
        DataChunk recvChunk;
        DataChunk sendChunk;
        int i;
        int length;
        int code;
        boolean lastChunk;
        ByteArrayOutputStream output;

        if (mExtendedApduSupported) {
            // Send the APDU in chunks of at most 261 bytes
            length = sendLength;
            code = 0;
            if (sendLength > 261) {
                length = 261;
                code = 1;
            }
            sendChunk = new DataChunk();
            sendChunk.data = sendData;
            sendChunk.offset = sendOffset + 0;
            sendChunk.length = length;
            sendChunk.code = (byte) code;
            recvChunk = sendChunk(sendChunk, timeout);
            for (i = sendLength - length, sendOffset += length; i > 0;
                i -= length, sendOffset += length) {

                code = 2;
                length = i;
                if (i > 261) {
                    length = 261;
                    code = 3;
                }
                sendChunk.offset = sendOffset;
                sendChunk.length = length;
                sendChunk.code = (byte) code;
                recvChunk = sendChunk(sendChunk, timeout);
            }

            // Collect the response chunks
            sendChunk.data = null;
            sendChunk.offset = 0;
            sendChunk.length = 0;
            sendChunk.code = (byte) 0x10;
            output = new ByteArrayOutputStream();
            lastChunk = false;
            do {
                if (recvChunk.data != null && recvChunk.length > 0) {
                    try {
                        output.write(recvChunk.data);
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
                if (recvChunk.code != 0x10 && recvChunk.code != 0x01 &&
                    recvChunk.code != 0x03) {
                    lastChunk = true;
                } else {
                    recvChunk = sendChunk(sendChunk, timeout);
                }
            } while (!lastChunk);
            recvData = output.toByteArray();
        } else {
            DebugLog.log();

            data = sendCommand(
                buildMessage((byte) 0x82, sequenceNumber++, sendData, sendOffset, sendLength),
                    (byte) 0x92, timeout);

            if (data.length < 6) {
                throw new InvalidResponseException("Response length is too short");
            }

            apiStatus = (data[4] & 0xff);

            if (apiStatus != 0) {
                throw new ReaderErrorException(apiStatus);
            }

            recvData = null;

            length = data.length - 6;
            if (length >= 0) {
                recvData = new byte[length];
                System.arraycopy(data, 5, recvData, 0, recvData.length);
            }
        }

        return recvData;
    }

    /**
     * Transmit APDU to the card with a command code.
     * 
     * @param    code
     *                   The command code
     * @param    sendData
     *                   The input data
     * @param    sendOffset
     *                   The offset of the input data
     * @param    sendLength
     *                   The number of bytes to be sent
     * @param    timeout
     *                   The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response data
     * 
     * @throws   CommandException
     *                   if a protocol error occurs
     * @throws   InterruptedException
     *                   if a waiting thread is interrupted
     * @throws   TimeoutException
     *                   if a timeout occurs waiting for a response
     */
    byte[] transmitApduWithCode(byte code, byte[] sendData, int sendOffset, int sendLength,
            long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] inputData;
        byte[] recvData;
        int apiStatus;
        DataChunk recvChunk;
        DataChunk sendChunk;
        int i;
        int length;
        int chunkCode;
        boolean lastChunk;
        ByteArrayOutputStream output;

        if (mExtendedApduSupported) {
            // Send the APDU in chunks of at most 261 bytes
            length = sendLength;
            chunkCode = 0;
            if (sendLength > 261) {
                length = 261;
                chunkCode = 1;
            }
            sendChunk = new DataChunk();
            sendChunk.data = sendData;
            sendChunk.offset = sendOffset + 0;
            sendChunk.length = length;
            sendChunk.code = (byte) chunkCode;
            recvChunk = sendChunkWithCode(code, sendChunk, timeout);
            for (i = sendLength - length, sendOffset += length; i > 0;
                i -= length, sendOffset += length) {

                chunkCode = 2;
                length = i;
                if (i > 261) {
                    length = 261;
                    chunkCode = 3;
                }
                sendChunk.offset = sendOffset;
                sendChunk.length = length;
                sendChunk.code = (byte) chunkCode;
                recvChunk = sendChunkWithCode(code, sendChunk, timeout);
            }

            // Collect the response chunks
            sendChunk.data = null;
            sendChunk.offset = 0;
            sendChunk.length = 0;
            sendChunk.code = (byte) 0x10;
            output = new ByteArrayOutputStream();
            lastChunk = false;
            do {
                if (recvChunk.data != null && recvChunk.length > 0) {
                    try {
                        output.write(recvChunk.data);
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
                if (recvChunk.code != 0x10 && recvChunk.code != 0x01 &&
                    recvChunk.code != 0x03) {
                    lastChunk = true;
                } else {
                    recvChunk = sendChunkWithCode(code, sendChunk, timeout);
                }
            } while (!lastChunk);
            recvData = output.toByteArray();
        } else {
            DebugLog.log();

            inputData = new byte[sendLength + 1];
            inputData[0] = code;
            System.arraycopy(sendData, sendOffset, inputData, 1, sendLength);
            data = sendCommand(
                buildMessage((byte) 0xA2, sequenceNumber++, inputData, 0, inputData.length),
                    (byte) 0xB2, timeout);

            if (data.length < 7) {
                throw new InvalidResponseException("Response length is too short");
            }

            apiStatus = (data[5] & 0xff);

            if (apiStatus != 0) {
                throw new ReaderErrorException(apiStatus);
            }

            recvData = null;

            length = data.length - 7;
            if (length >= 0) {
                recvData = new byte[length];
                System.arraycopy(data, 6, recvData, 0, recvData.length);
            }
        }

        return recvData;
    }

    /**
     * Transmit a command to the device.
     * 
     * @param    sendFrame
     *                   The input data
     * @param    checkCode
     *                   The expected message type of the response
     * @param    timeout
     *                   The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response data frame
     * 
     * @throws   CommandException
     *                   if a protocol error occurs, or if the device
     *                   is not connected
     * @throws   InterruptedException
     *                   if a waiting thread is interrupted
     * @throws   TimeoutException
     *                   if a timeout occurs waiting for a response
     */
    private byte[] sendCommand(byte[] sendFrame, byte checkCode, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] frame;
        byte[] requestFrame;
        byte[] responseFrame;
        byte[] recvData;
        boolean encrypted;
        boolean ack;
        int retryCount;
        ExchangeState state;

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException("Device not connected");
        } else if (writeCharacteristic == null || notifyCharacteristic == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        try {
            if (mAuthenticationSupported && authenticated) {
                sendFrame = AesCbcCipher.encryptPadded(sessionKey, sendFrame);
                encrypted = true;
            } else {
                encrypted = false;
            }
        } catch (GeneralSecurityException e) {
            DebugLog.log();
            throw new AuthenticationException("Encryption failed");
        }

        requestFrame = buildFrame(frameSequence, encrypted ? (byte) 0x01 : (byte) 0x00, sendFrame);

        frameSequence++;
        if (frameSequence < 0)
            frameSequence = 0;

        responseFrame = null;
        ack = false;
        retryCount = 10;
        state = ExchangeState.START;
        while (state.compareTo(ExchangeState.END) < 0) {

            switch (state) {
            case START:
                clearQueue();
                synchronized (receiveBuffer) {
                    receiveBuffer.reset();
                }
                writeCharacteristic(writeCharacteristic, requestFrame, 5000L);

                state = ExchangeState.ACK;
                break;
            case ACK:
                try {
                    responseFrame = receiveResponse(3000L);
                } catch (TimeoutException e) {
                    if (--retryCount < 0) {
                        throw e;
                    }
                    ack = true;
                    break;
                }

                if (responseFrame != null) {
                    if (isValidFrame(responseFrame)) {
                        if (responseFrame[4] == (byte) 0x02) {
                            if (responseFrame[3] != requestFrame[3]) {
                                if (--retryCount < 0) {
                                    throw new SequenceException("Invalid sequence number: " +
                                        responseFrame[3] + " (" + requestFrame[3] + ")");
                                } else {
                                    state = ExchangeState.START;
                                }
                            } else {
                                state = ExchangeState.DATA;
                                retryCount = (int) ((timeout / 3000) + 1);
                            }
                        } else if (responseFrame[4] == (byte) 0x03) {
                            if (--retryCount < 0) {
                                throw new FrameTypeException("Invalid frame type: " + responseFrame[4]);
                            } else {
                                if (responseFrame[3] != requestFrame[3]) {
                                    frameSequence = responseFrame[3];
                                    requestFrame = buildFrame(
                                        frameSequence, encrypted ? (byte) 0x01 : (byte) 0x00, sendFrame);
                                    frameSequence++;
                                    if (frameSequence < 0)
                                        frameSequence = 0;
                                }
                                state = ExchangeState.START;
                            }
                        } else if (responseFrame[4] == (byte) 0x00 || responseFrame[4] == (byte) 0x01) {
                            if (responseFrame[3] != requestFrame[3]) {
                                if (--retryCount < 0) {
                                    throw new SequenceException("Invalid sequence number: " +
                                        responseFrame[3] + " (" + requestFrame[3] + ")");
                                } else {
                                    state = ExchangeState.START;
                                }
                            } else {
                                state = ExchangeState.END;
                            }
                        } else {
                            if (--retryCount < 0) {
                                throw new FrameTypeException("Invalid frame type: " + responseFrame[4]);
                            } else {
                                state = ExchangeState.START;
                            }
                        }
                    } else {
                        if (--retryCount < 0) {
                            throw new InvalidResponseException("Frame length or checksum is incorrect");
                        }
                        ack = true;
                    }
                }
                break;
            case DATA:
                try {
                    responseFrame = receiveResponse(3000L);
                } catch (TimeoutException e) {
                    if (--retryCount < 0) {
                        throw e;
                    }
                    ack = true;
                    break;
                }

                if (responseFrame != null) {
                    if (isValidFrame(responseFrame)) {
                        if (responseFrame[3] != requestFrame[3]) {
                            if (--retryCount < 0) {
                                throw new SequenceException("Invalid sequence number: " +
                                    responseFrame[3] + " (" + requestFrame[3] + ")");
                            }
                        } else if (responseFrame[4] != (byte) 0x00 && responseFrame[4] != (byte) 0x01) {
                            if (--retryCount < 0) {
                                throw new FrameTypeException("Invalid frame type: " + responseFrame[4]);
                            }
                        } else {
                            state = ExchangeState.END;
                        }
                    } else {
                        if (--retryCount < 0) {
                            throw new InvalidResponseException("Frame length or checksum is incorrect");
                        }
                        ack = true;
                    }
                }
                break;
            default:
                break;
            }

            if (ack) {
                clearQueue();
                synchronized (receiveBuffer) {
                    receiveBuffer.reset();
                }

                frame = buildFrame(requestFrame[3], (byte) 0x03, null);
                writeCharacteristic(writeCharacteristic, frame, 5000L);

                ack = false;
            }
        }

        if (responseFrame == null) {
            throw new InvalidResponseException("Response frame is null");
        }

        if (responseFrame[4] == (byte) 0x01) {

            int dataLength = responseFrame.length - 6;
            if (dataLength < 16) {
                throw new InvalidResponseException("Response length is incorrect");
            }

            byte[] decrypted = new byte[dataLength];
            try {
                AesCbcCipher.decrypt(sessionKey, responseFrame, 5, dataLength, decrypted, 0);
            } catch (GeneralSecurityException e) {
                throw new InvalidResponseException("Response decryption failed");
            }

            int length = ((decrypted[2] & 0xff) << 8) | (decrypted[3] & 0xff);
            int messageLength = length + 5;
            if (messageLength < dataLength) {
                dataLength = messageLength;
            }

            byte[] message = new byte[dataLength];
            System.arraycopy(decrypted, 0, message, 0, message.length);
            recvData = message;
        } else {
            recvData = new byte[responseFrame.length - 6];
            System.arraycopy(responseFrame, 5, recvData, 0, recvData.length);
        }


        boolean checksumCorrect;
        if (recvData.length >= 5) {
            checksumCorrect = computeXor(recvData, 0, recvData.length - 1) == recvData[recvData.length - 1];
        } else {
            checksumCorrect = false;
        }
        if (!checksumCorrect) {
            throw new InvalidResponseException("Response length or checksum is incorrect");
        }

        if (recvData[0] != checkCode) {
            throw new UnexpectedMessageException("Unexpected message type: " +
                recvData[0] + " (" + checkCode + ")");
        }

        return recvData;
    }

    /**
     * Build a frame.
     * 
     * @param    frameSequence
     *                   The frame sequence number
     * @param    type
     *                   The frame type
     * @param    data
     *                   The frame data
     * 
     * @return   The generated data frame
     */
    private static byte[] buildFrame(byte frameSequence, byte type, byte[] data) {

        int length;
        int frameLength;
        byte[] frame;

        if (data != null && data.length > 0) {
            length = data.length;
        } else {
            length = 0;
        }

        frameLength = 5 + 1 + length;
        frame = new byte[frameLength];

        frame[0] = (byte) 0x02;
        frame[1] = (byte) ((length >> 8) & 0xff);
        frame[2] = (byte) (length & 0xff);
        frame[3] = frameSequence;
        frame[4] = type;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, frame, 5, data.length);
        }
        frame[frame.length - 1] = computeXor(frame, 1, frame.length - 2);

        DebugLog.log();

        return frame;
    }

    /**
     * Build a command message.
     * 
     * @param    code
     *                   The message type
     * @param    sequence
     *                   The sequence number
     * @param    data
     *                   The input data
     * @param    offset
     *                   The offset
     * @param    length
     *                   The number of bytes to be sent
     * 
     * @return   The generated message
     */
    private static byte[] buildMessage(byte code, byte sequence, byte[] data, int offset, int length) {

        int frameLength;
        byte[] frame;

        if (data != null && length > 0) {
            frameLength = 5 + length;
        } else {
            frameLength = 5;
        }

        frame = new byte[frameLength];

        frame[0] = code;
        frame[1] = sequence;
        frame[2] = (byte) ((length >> 8) & 0xff);
        frame[3] = (byte) (length & 0xff);
        if (data != null && length > 0) {
            System.arraycopy(data, offset, frame, 4, length);
        }
        frame[frame.length - 1] = computeXor(frame, 0, frame.length - 1);

        DebugLog.log();

        return frame;
    }

    /**
     * Check if the received frame is correct.
     * 
     * @param    frame       The received frame
     * 
     * @return   true       if the received frame is correct<br>
     *           false      otherwise
     */
    private static boolean isValidFrame(byte[] frame) {

        if (frame.length < 6) {
            return false;
        } else if (computeXor(frame, 1, frame.length - 2) != frame[frame.length - 1]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Receive a frame.
     * 
     * @param    recvData
     *                   The received data
     * 
     * @return   The complete frame or <code>null</code>
     */
    private byte[] receiveFrame(byte[] recvData) {

        int i;
        int start;
        byte[] data;
        int frameLength;
        int frameEnd;
        int length;
        byte[] frame;

        synchronized (receiveBuffer) {
            if (recvData != null && recvData.length > 0) {
                try {
                    receiveBuffer.write(recvData);
                } catch (IOException e) {
                    DebugLog.log();
                }
            }

            if (receiveBuffer.size() < 3) {
                return null;
            }

            data = receiveBuffer.toByteArray();
            DebugLog.log();

            start = -1;
            for (i = 0; i < data.length; i++) {
                if (data[i] == (byte) 0x02) {
                    start = i;
                    break;
                }
            }
            if (start < 0) {
                receiveBuffer.reset();
                return null;
            }
            if (data.length < start + 3) {
                return null;
            }

            length = ((data[start + 1] & 0xff) << 8) | (data[start + 2] & 0xff);
            frameLength = 5 + length + 1;
            frameEnd = start + frameLength;
            if (data.length < frameEnd) {
                return null;
            }

            frame = new byte[frameLength];
            System.arraycopy(data, start, frame, 0, frame.length);

            length = data.length - frameEnd;
            if (length <= 0) {
                receiveBuffer.reset();
            } else {
                recvData = new byte[length];
                System.arraycopy(data, frameEnd, recvData, 0, recvData.length);
                receiveBuffer.reset();
                try {
                    receiveBuffer.write(recvData);
                } catch (IOException e) {
                    // Do nothing.
                    // Assume IOException is not thrown.   
                }
            }
        }

        return frame;
    }

    /**
     * Send a chunk.
     * 
     * @param    sendChunk   The sent chunk data
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response data chunk
     * 
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    private DataChunk sendChunk(DataChunk sendChunk, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] inputData;
        int apiStatus;
        DataChunk recvChunk;
        int length;

        DebugLog.log();

        inputData = new byte[1 + sendChunk.length];
        inputData[0] = sendChunk.code;
        if (sendChunk.data != null && sendChunk.length > 0) {
            System.arraycopy(sendChunk.data, sendChunk.offset, inputData, 1, sendChunk.length);
        }
        data = sendCommand(
            buildMessage((byte) 0x83, sequenceNumber++, inputData, 0, inputData.length),
                (byte) 0x93, timeout);

        if (data.length < 6) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[4] & 0xff);

        if (apiStatus != 0) {
            throw new ReaderErrorException(apiStatus);
        }

        length = data.length - 7;
        if (length < 0) {
            throw new InvalidResponseException("Response length is too short");
        }

        recvChunk = new DataChunk();
        recvChunk.code = data[5];
        recvChunk.length = data.length - 7;
        if (recvChunk.length >= 0) {
            recvChunk.data = new byte[recvChunk.length];
            System.arraycopy(data, 6, recvChunk.data, 0, recvChunk.length);
        }

        return recvChunk;
    }

    /**
     * Send a chunk with the code.
     * 
     * @param    code        The command code
     * @param    sendChunk   The sent chunk data
     * @param    timeout     The timeout (in 100 nanosecond) to wait for response
     * 
     * @return   The response data chunk
     * 
     * @throws   CommandException
     *                       if an error occurs in the command
     * @throws   InterruptedException
     *                       if a waiting thread is interrupted
     * @throws   TimeoutException
     *                       if a timeout occurs waiting for a response
     */
    private DataChunk sendChunkWithCode(byte code, DataChunk sendChunk, long timeout)
        throws CommandException, InterruptedException, TimeoutException {

        byte[] data;
        byte[] inputData;
        int apiStatus;
        DataChunk recvChunk;
        int length;

        DebugLog.log();

        inputData = new byte[2 + sendChunk.length];
        inputData[0] = code;
        inputData[1] = sendChunk.code;
        if (sendChunk.data != null && sendChunk.length > 0) {
            System.arraycopy(sendChunk.data, sendChunk.offset, inputData, 2, sendChunk.length);
        }
        data = sendCommand(
            buildMessage((byte) 0xA4, sequenceNumber++, inputData, 0, inputData.length),
                (byte) 0xB4, timeout);

        if (data.length < 7) {
            throw new InvalidResponseException("Response length is too short");
        }

        apiStatus = (data[5] & 0xff);

        if (apiStatus != 0) {
            throw new ReaderErrorException(apiStatus);
        }

        length = data.length - 8;
        if (length < 0) {
            throw new InvalidResponseException("Response length is too short");
        }

        recvChunk = new DataChunk();
        recvChunk.code = data[6];
        recvChunk.length = data.length - 8;
        if (recvChunk.length >= 0) {
            recvChunk.data = new byte[recvChunk.length];
            System.arraycopy(data, 7, recvChunk.data, 0, recvChunk.length);
        }

        return recvChunk;
    }

    /**
     * DataChunk class.
     * 
     */
    private class DataChunk {

        /**
         * The input data.
         */
        private byte[] data;

        /**
         * The offset.
         */
        private int offset;

        /**
         * The length.
         */
        private int length;

        /**
         * The code.
         */
        private byte code;
    }

    /**
     * The exchange state enumeration.
     * 
     */
    private enum ExchangeState {

        START,
        ACK,
        DATA,
        END
    }
}
