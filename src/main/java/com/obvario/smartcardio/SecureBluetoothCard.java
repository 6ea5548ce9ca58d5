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
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

/**
 * Class for a Secure Bluetooth card interface.
 */
class SecureBluetoothCard extends BaseReader {

    // GATT service and characteristic UUIDs
    private static final UUID deviceInfoServiceUuid = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID modelNumberCharUuid = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID serialNumberCharUuid = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID firmwareRevisionCharUuid = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID manufacturerNameCharUuid = UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID batteryServiceUuid = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID batteryLevelCharUuid = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID apduServiceUuid = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID apduNotifyCharUuid = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID apduWriteCharUuid = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID statusCharUuid = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    // APDU service UUIDs
    static final UUID[] apduServiceUuids = {
        apduServiceUuid
    };

    // HW support
    private boolean setParametersSupported;
    private boolean extendedApduSupported;

    // Characteristics
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic apduWriteCharacteristic;
    private BluetoothGattCharacteristic apduNotifyCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;

    // Buffer and its parameters for a data received from the reader
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    private int remainingFrames;
    private int lastFrameLength;

    // Status for authentication
    private boolean authenticated;
    private byte[] cardKey;
    private byte[] sessionKey;

    // Cached battery status
    private int batteryLevel;
    private boolean batteryKnown;
    private final Object batteryLock = new Object();

    /**
     * Constructor.
     * 
     * @param   manager     The Bluetooth terminal manager instance.
     * @param   device      {@link android.bluetooth.BluetoothDevice} instance.
     */
    SecureBluetoothCard(
            BluetoothTerminalManager manager, BluetoothDevice device) {

        super(manager, device);

        cardKey = new byte[] {
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00, 
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
        };

        sessionKey = new byte[16];

        // The protocol types are the bitwise OR of 1 and 2, and setProtocol masks the caller's
        // request with them.
        frameState.setProtocolTypes(3);
        frameState.setCardState(0);
        frameState.setDefaultClock(4800);
        frameState.setMaxClock(4800);
        frameState.setDefaultDataRate(12903);
        frameState.setMaxDataRate(600000);
        frameState.setMaxIfsd(254);
    }

    /**
     * Set parameter and extended APDU support for this reader from the firmware version.
     * 
     * @param   versionNumber   Major/minor firmware version number.
     */
    private void setParameterSupport(int versionNumber) {

        // Only bits 8-23 are read, so each part above 255 is truncated to its low byte.
        int major = (versionNumber >> 16) & 0xFF;
        int minor = (versionNumber >> 8) & 0xFF;

        setParametersSupported = false;
        extendedApduSupported = false;

        // Major 0 supports neither feature. 1.12 and later support parameters, and 1.20 and later
        // also support extended APDUs. For major 2 the thresholds are 2.02 and 2.10. Major 3 from
        // 3.02 supports only extended APDUs, and from 3.10 both. 6.0 supports parameters and 6.1
        // both. Majors 4, 5 and 7 and above take the default.
        switch (major) {
            case 0:
                setParametersSupported = false;
                extendedApduSupported = false;
                break;

            case 1:
                if (minor >= 20) {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                    break;
                }
                if (minor >= 12) {
                    setParametersSupported = true;
                }
                break;

            case 2:
                if (minor >= 10) {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                    break;
                }
                if (minor >= 2) {
                    setParametersSupported = true;
                }
                break;

            case 3:
                if (minor >= 10) {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                    break;
                }
                if (minor >= 2) {
                    extendedApduSupported = true;
                }
                break;

            case 6:
                if (minor >= 1) {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                    break;
                }
                // This is always true for an unsigned minor, so every 6.0 gets parameter support.
                if (minor >= 0) {
                    setParametersSupported = true;
                }
                break;

            default:
                // Always supported
                setParametersSupported = true;
                extendedApduSupported = true;
                break;
        }
    }

    /**
     * Receive the entire transaction response frames from GATT characteristic.
     * 
     * @param   frame   The received frame.
     * 
     * @return  true if {@code responseBuffer} contains the entire frames.
     * 
     * @see {@link #enqueueResponse(byte[])}
     */
    private boolean receiveFrame(byte[] frame) {

        boolean isLastFrame = false;

        // remainingFrames counts the frames still expected for the current packet. When it is 0,
        // the next frame is taken as the first frame of a new packet. A first frame of 2 bytes or
        // fewer is ignored, because it cannot hold the length field.
        if (remainingFrames == 0) {
            // This is the first frame
            
            if (frame.length > 2) {
                // Bytes 1-2 hold a little-endian length. Adding the 3 header bytes gives the whole
                // packet size, EDC included, as buildPacket lays it out. For example, a length
                // field of 50 gives 53 bytes, received as frames of 20, 20 and 13.
                int totalLength = (frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8);
                totalLength += 3;

                // The last frame holds 1 to 20 bytes. A size that is a multiple of 20 ends on a
                // full frame.
                lastFrameLength = totalLength % 20;
                if (lastFrameLength == 0) {
                    lastFrameLength = 20;   
                }

                // In the example, 53 bytes give 2 full frames plus 1 partial, so 3 frames. Once
                // this first frame is counted, 2 remain.
                remainingFrames = (totalLength / 20);
                if (lastFrameLength != 20) {
                    remainingFrames++;
                }

                DebugLog.log();

                // Reset buffer
                responseBuffer.reset();
                try {
                    responseBuffer.write(frame);
                } catch (IOException e) {
                    // Surpress
                }

                if (remainingFrames == 1) {
                    // The only one frame
                    remainingFrames = 0;
                    isLastFrame = true;

                } else if (remainingFrames > 1) {
                    // Decrement the remaining frame counter
                    remainingFrames--;
                }
            }
        } else if (remainingFrames == 1) {
            // This is the last frame

            remainingFrames = 0;

            // A last frame of any other length is dropped. The call returns false, and the next
            // frame is read as a new first frame.
            if (frame.length == lastFrameLength) {
                try {
                    responseBuffer.write(frame);
                } catch (IOException e) {
                    DebugLog.log();
                }
                isLastFrame = true;
            }
        } else if (remainingFrames > 1) {
            // This is not the last frame

            if (frame.length == 20) {
                remainingFrames--;
                try {
                    responseBuffer.write(frame);
                } catch (IOException e) {
                    DebugLog.log();
                }

            } else {
                // A middle frame shorter than 20 bytes abandons the packet. The partial buffer is
                // never reported, and the next frame starts over as a first frame.
                remainingFrames = 0;
            }
        }

        return isLastFrame;
    }

    /**
     * Send a protocol select command according to the selected protocol.
     *
     * @param   waitTimeout     Timeout in microsecond that waits for a GATT event.
     *
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    private void sendProtocolSelect(long waitTimeout)
            throws CommandException, InterruptedException, TimeoutException {

        byte[] data;

        DebugLog.log();

        TransferCounters counters = protocolHandler.getCounters();

        // Any protocol other than 1 or 2, including none, throws IllegalArgumentException.
        switch (protocolHandler.getProtocol()) {
            default:
                throw new IllegalArgumentException("Invalid selected protocol");

            case 1:
                data = new byte[6];
                data[0] = 0x00;
                // The clock rate index goes in the high nibble and the bit rate index in the low
                // nibble. For example, indexes 1 and 3 give 0x13.
                data[1] = (byte) ((counters.getClockRateIndex() << 4) | counters.getBitRateIndex());
                data[2] = (byte) (protocolHandler.isInverseConvention() ? 0x02 : 0x00);
                data[3] = (byte) protocolHandler.getGuardTime();
                data[4] = (byte) protocolHandler.getValuePair().getWaitingInteger();
                data[5] = 0x00;
                break;

            case 2: {
                TransmitParameters params = protocolHandler.getTransmitParameters();
                int ifsd = params.getIfsd();
                data = new byte[8];
                data[0] = 0x01;
                data[1] = (byte) ((counters.getClockRateIndex() << 4) | counters.getBitRateIndex());
                data[2] = (byte) (params.getEdcType()
                        | (protocolHandler.isInverseConvention() ? 0x12 : 0x10));
                data[3] = (byte) protocolHandler.getGuardTime();
                data[4] = (byte) (params.getBwi() << 4
                        | params.getCwi());
                data[5] = 0x00;
                // An IFSD of 0 or 255 is sent as 0x20.
                data[6] = (byte) ((ifsd != 0) && (ifsd != 255) ? ifsd
                        : 0x20);
                data[7] = 0x00;
            }
            break;
        }

        byte[] send = buildPacket(
                (byte) 0x61,
                data,
                0,
                data.length);
        sendCommand(send, (byte) 0x16, waitTimeout);
    }

    /**
     * Power off/reset/power on the card according to {@code action}.
     * Note that {@code action} can be one of:
     * 0 = Power-off.
     * 1 = Reset (power-off, then power-on).
     * 2 = Power-on.
     * 
     * Any other value does nothing.
     *
     * @param   action          Card action.
     * @param   waitTimeout     Timeout in microsecond that waits for a GATT event.
     *
     * @return  An ATR string {@link BaseCard}, or a null if the card
     *          is powered off or {@code action} is unknown.
     * 
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    @Override
    byte[] powerOn(int action, long waitTimeout)
            throws CommandException, InterruptedException, TimeoutException {

        byte[] power;
        byte[] atr = null;

        // Reset card info
        protocolHandler.reset();

        // Case 1 is a power-off followed by a power-on after 10 ms, by falling through into case
        // 2. Any other action returns null without sending anything.
        switch (action) {
            case 0:
                // Power off the card
                DebugLog.log();
                power = buildPacket(
                        (byte) 0x63,
                        null,
                        0,
                        0);
                sendCommand(
                        power,
                        (byte) 0x13,
                        waitTimeout);

                synchronized (frameState) {
                    // After power-off, any higher state drops to 2. States 0 and 1 are left as
                    // they are.
                    if (frameState.getCardState() >= 2) {
                        frameState.setCardState(2);
                    }
                }
                break;

            case 1:
                // Power off first
                DebugLog.log();
                power = buildPacket(
                        (byte) 0x63,
                        null,
                        0,
                        0);
                sendCommand(
                        power,
                        (byte) 0x13,
                        waitTimeout);

                Thread.sleep(10);
                // Do not break here
            case 2:
                // Power on the card
                DebugLog.log();
                power = buildPacket(
                        (byte) 0x62,
                        null,
                        0,
                        0);
                byte[] response = sendCommand(
                        power,
                        (byte) 0x12,
                        waitTimeout);
                // The ATR is the reply without its 3 header bytes and EDC. A reply of 4 bytes or
                // fewer throws.
                int atrLen = response.length - 4;
                if (atrLen <= 0) {
                    throw new CardNotRespondingException("Card is not responding to a reset");
                }
                atr = new byte[atrLen];
                System.arraycopy(
                        response,
                        3,
                        atr,
                        0,
                        atrLen);

                // The protocol handler gets its own copy, so the caller may change the returned array.
                protocolHandler.setAtr(atr.clone());

                synchronized (frameState) {
                    protocolHandler.parseAtr();

                    // Use PPS to set the protocol if it has been set.
                    if (setParametersSupported
                            && (frameState.getCardState() == 6))  {
                        sendProtocolSelect(waitTimeout);
                    }
                }
                break;

            default:
                break;
        }

        return atr;
    }

    /**
     * Set the intended protocols for the card. If the target card can support both, T=1 protocol
     * will be selected first.
     *
     * @param   protocols       1 for T=0 protocol, 2 for T=1 protocol,
     *                          or a bitwise OR of both for any of them.
     * @param   waitTimeout     Timeout in microsecond that waits for a GATT event.
     *
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    @Override
    int selectProtocol(int protocols, long waitTimeout)
            throws CommandException, InterruptedException, TimeoutException {

        if ((frameState.getProtocolTypes() & protocols) == 0) {
            // Protocols not supported
            throw new ProtocolMismatchException("Preferred protocols does not match with the terminal");
        }

        ProtocolResult result = ProtocolResult.PENDING;
        int preferredProtocol;

        // Protocol bit 2 is tried before bit 1 when both the caller and the card allow it.
        if (((protocols & 2) != 0)
                && ((protocolHandler.getSupportedProtocols() & 2) != 0)) {
            preferredProtocol = 2;
        } else if (((protocols & 1) != 0)
                && ((protocolHandler.getSupportedProtocols() & 1) != 0)) {
            preferredProtocol = 1;
        } else {
            throw new ProtocolMismatchException("Preferred protocols does not match with the card");
        }

        if (setParametersSupported) {

            TransferCounters counters = protocolHandler.getCounters();

            while (result == ProtocolResult.PENDING) {
                if ((preferredProtocol & 2) != 0) {
                    protocolHandler.setProtocol(2);
                } else {
                    // Select T=0
                    protocolHandler.setProtocol(1);
                }

                try {
                    sendProtocolSelect(waitTimeout);
                    result = ProtocolResult.SUCCESS;
                } catch (CommandException e) {
                    result = ProtocolResult.FAILURE;
                } catch (TimeoutException e) {
                    result = ProtocolResult.FAILURE;
                }

                if (result == ProtocolResult.SUCCESS) {
                    // Successful
                    protocolHandler.setSelectedBitRateIndex(counters.getBitRateIndex());
                    protocolHandler.setSelectedClockRateIndex(counters.getClockRateIndex());

                } else if (counters.getSpeedLevel() != 0) {

                    counters.setSpeedLevel(0);

                    try {
                        // Reset the card
                        powerOn(1);

                        result = ProtocolResult.PENDING;

                    } catch (CommandException e) {
                        result = ProtocolResult.FAILURE;
                    } catch (TimeoutException e) {
                        result = ProtocolResult.FAILURE;
                    }
                } else {
                    // Do nothing
                    break;
                }
            }

            if (result == ProtocolResult.SUCCESS) {

                synchronized (frameState) {
                    // The protocol is set
                    frameState.setCardState(6);
                }
            } else {
                // No protocol selected
                protocolHandler.setProtocol(0);
            }

        } else {
            // Set the protocol without transmitting a PPS
            protocolHandler.setProtocol(preferredProtocol);

            synchronized (frameState) {
                // The protocol is set
                frameState.setCardState(6);
            }
        }

        return protocolHandler.getProtocol();
    }

    /**
     * Initialize this reader interface after it is connected successfully.
     * 
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    @Override
    void initializeCard(long waitTimeout)
            throws CommandException, InterruptedException, TimeoutException {

        // Service discovery and the version check run only from state 0. The handshake below runs
        // whenever the session is not authenticated, so a later call can re-authenticate without
        // rediscovering.
        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            // Find external characteristics

            modelNumberCharacteristic = null;
            serialNumberCharacteristic = null;
            versionCharacteristic = null;
            manufacturerNameCharacteristic = null;
            batteryCharacteristic = null;
            apduWriteCharacteristic = null;
            apduNotifyCharacteristic = null;

            // Reset the buffer
            responseBuffer.reset();
            remainingFrames = 0;
            lastFrameLength = 0;

            // Reset authentication status
            authenticated = false;

            // Reset cached battery status
            batteryLevel = 0;
            batteryKnown = false;

            setParametersSupported = false;
            extendedApduSupported = false;

            synchronized (frameState) {
                frameState.setCardState(0);
            }

            connectGatt(waitTimeout);

            discoverServices(waitTimeout);

            List<BluetoothGattService> services = getServices();
            if (services != null) {
                for (BluetoothGattService service : services) {
                    UUID uuid = service.getUuid();
                    if (null != uuid) {
                        if (uuid.equals(deviceInfoServiceUuid)) {
                            modelNumberCharacteristic = service.getCharacteristic(modelNumberCharUuid);
                            serialNumberCharacteristic = service.getCharacteristic(serialNumberCharUuid);
                            versionCharacteristic = service.getCharacteristic(firmwareRevisionCharUuid);
                            manufacturerNameCharacteristic = service.getCharacteristic(manufacturerNameCharUuid);
                            continue;
                        }

                        if (uuid.equals(batteryServiceUuid)) {
                            batteryCharacteristic = service.getCharacteristic(batteryLevelCharUuid);
                            continue;
                        }

                        if (uuid.equals(apduServiceUuid)) {
                            apduWriteCharacteristic = service.getCharacteristic(apduWriteCharUuid);
                            apduNotifyCharacteristic = service.getCharacteristic(apduNotifyCharUuid);
                            statusCharacteristic = service.getCharacteristic(statusCharUuid);
                            continue;
                        }
                    }
                }
            }

            // Only these five are required. The manufacturer, model and serial characteristics may
            // be missing, and getDeviceInfo then returns null for their ids.
            if ((versionCharacteristic == null)
                    || (batteryCharacteristic == null)
                    || (apduWriteCharacteristic == null)
                    || (apduNotifyCharacteristic == null)
                    || (statusCharacteristic == null)) {

                throw new CharacteristicNotFoundException("Characteristic not found");
            }

            // Enable notification
            setNotification(batteryCharacteristic, true, waitTimeout);
            setNotification(apduNotifyCharacteristic, true, waitTimeout);
            setNotification(statusCharacteristic, true, waitTimeout);

            readCharacteristic(versionCharacteristic, waitTimeout);

            byte[] versionData = versionCharacteristic.getValue();
            String version = "";
            if (versionData != null && versionData.length > 0) {
                try {
                    version = new String(versionData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // should not be here
                }
            }
            DebugLog.log();

            int versionNumber = 0;
            String majorMinorStr[] = {"", ""};
            int index = 0;
            // Digits before the first dot form the major part and digits after it form the minor
            // part. Other characters are skipped, and scanning stops at the second dot. For
            // example, "v1.20.3" gives major 1 and minor 20.
            for (int i = 0; i < version.length(); i++) {
                char ch = version.charAt(i);
                if (index < 2) {
                    if (ch == '.') {
                        index++;
                    } else if ((ch >= '0') && (ch <= '9')) {
                        majorMinorStr[index] += ch;
                    }
                } else {
                    break;
                }
            }

            // Integer.parseInt throws NumberFormatException when no digit comes before the first
            // dot or between the first and second dot, for example for an empty version string.
            int major = Integer.parseInt(majorMinorStr[0]);
            int minor = Integer.parseInt(majorMinorStr[1]);
            // Major goes in bits 16-23 and minor in bits 8-15, matching the shifts in
            // setParameterSupport. For example, 2.10 gives 0x020A00.
            versionNumber = (major << 16) | (minor << 8);

            this.setParameterSupport(versionNumber);
        }

        if (!authenticated) {
            byte[] key = cardKey;

            DebugLog.log();
            byte[] send = buildPacket(
                    (byte) 0x70,
                    null,
                    0,
                    0);
            // A challenge reply must be at least 20 bytes: 3 header bytes, a 16-byte challenge at
            // offset 3, and the EDC.
            byte[] response = sendCommand(send, (byte) 0x20, waitTimeout);

            // Check response
            if (response.length < 20) {
                throw new AuthenticationException("Authentication failed");
            }
            byte[] challenge = new byte[16];
            byte[] encrypted = new byte[16];

            // Save challenge from response
            System.arraycopy(response, 3, challenge, 0, 16);

            // Get the reader's part of the session key
            byte[] session = new byte[16];
            try {
                AesCbcCipher.decrypt(key, challenge, 0, challenge.length, session, 0);

            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("Authentication failed");
            }

            // The 32-byte pair is 16 fresh random bytes followed by the reader's 16-byte part.
            byte[] random = new byte[16];
            byte[] challengePair = new byte[32];
            SecureRandom rng = new SecureRandom();
            rng.nextBytes(random);
            // Save challenge
            System.arraycopy(random, 0, challengePair, 0, 16);
            System.arraycopy(session, 0, challengePair, 16, 16);

            byte[] encryptedChallenge = new byte[32];
            try {
                AesCbcCipher.decrypt(key, challengePair, 0, challengePair.length, encryptedChallenge, 0);

            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("Authentication failed");
            }

            // Send the challenge pair
            send = buildPacket(
                    (byte) 0x71,
                    encryptedChallenge,
                    0,
                    encryptedChallenge.length);
            response = sendCommand(send, (byte) 0x21, waitTimeout);

            // Check response
            if (response.length < 20) {
                throw new AuthenticationException("Authentication failed");
            }

            // Save encrypted challenge
            System.arraycopy(response, 3, encrypted, 0, 16);
            byte[] returnedChallenge = new byte[16];
            try {
                // Decrypt the returned challenge
                AesCbcCipher.decrypt(key, encrypted, 0, encrypted.length, returnedChallenge, 0);

            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("Authentication failed");
            }

            // The handshake succeeds only if the reader sends back the random bytes of the pair.
            if (!Arrays.equals(random, returnedChallenge)) {
                throw new AuthenticationException("Authentication failed");
            }

            // Save session key
            System.arraycopy(session, 0, sessionKey, 0, 8);
            System.arraycopy(random, 0, sessionKey, 8, 8);
            authenticated = true;

            DebugLog.log();
            // Check is the card present or not
            send = buildPacket(
                    (byte) 0x65,
                    null,
                    0,
                    0);
            response = sendCommand(
                    send,
                    (byte) 0x14,
                    waitTimeout);
            int status;
            // The status is byte 3 when the reply is longer than 4 bytes, and 0 otherwise.
            if (response.length > 4) {
                status = response[3];
                status &= 0xFF;
            } else {
                status = 0;
            }

            synchronized (frameState) {
                // CHECK_CARD status
                switch (status) {
                    case 1:
                        frameState.setCardState(1);
                        break;

                    case 2:
                    case 3:
                        if (frameState.getCardState() <= 1) {
                            frameState.setCardState(2);
                        }
                        break;

                    default:
                        frameState.setCardState(0);
                        break;
                }
            }
        }
    }

    /**
     * Get the battery status of the card/device.
     *
     * @param  waitTimeout     Timeout in microsecond that waits for a GATT event.
     *
     * @return  The battery status: 1, 2, 3 or 4.
     * 
     * @throws  CardException
     */
    @Override
    synchronized int getBatteryStatus(long waitTimeout)
            throws CardException {

        DebugLog.log();

        initialize();

        int status;
        boolean known;

        // The cache is read under batteryLock, because handleNotification writes it from the GATT
        // callback thread.
        synchronized (batteryLock) {
            status = batteryLevel;
            known = batteryKnown;
        }

        if (!known) {
            try {
                // Read the status
                readCharacteristic(batteryCharacteristic, waitTimeout);

                byte[] response = batteryCharacteristic.getValue();
                if (response != null && response.length > 0) {
                    status = response[0];
                    status &= 0xFF;
                } else {
                    throw new InvalidResponseException(
                            "Response length is incorrect");
                }
            } catch (CommandException e) {
                throw new CardException("getBatteryStatus() failed", e);
            } catch (InterruptedException e) {
                throw new CardException("getBatteryStatus() failed", e);
            } catch (TimeoutException e) {
                throw new CardException("getBatteryStatus() failed", e);
            }

            // A notification may have filled the cache during the read. In that case its value
            // wins over the value just read.
            synchronized (batteryLock) {
                if (!batteryKnown) {
                    batteryLevel = status;
                    batteryKnown = true;

                } else {
                    status = batteryLevel;
                }
            }
        }

        // Convert the status
        switch (status) {
            case 0:
                status = BluetoothTerminalManager.BATTERY_STATUS_NONE;
                break;

            case 0xFE:
                status = BluetoothTerminalManager.BATTERY_STATUS_FULL;
                break;

            case 0xFF:
                status = BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED;
                break;

            default:
                status = BluetoothTerminalManager.BATTERY_STATUS_LOW;
                break;
        }

        return status;
    }

    /**
     * Transmit an APDU to the card.
     *
     * @param   command         APDU command.
     * @param   offset          The offset in {@code command}.
     * @param   commandLength   The length of the APDU command.
     * @param   waitTimeout     Timeout in microsecond that waits for a GATT event.
     *
     * @return  A response APDU.
     * 
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    @Override
    byte[] transmit(
            byte[] command,
            int offset,
            int commandLength,
            long waitTimeout) throws
            CommandException,
            InterruptedException,
            TimeoutException {

        byte[] response;

        // Extended mode splits the command into chunks of at most 261 bytes. A single chunk is
        // type 0. With several, the first is type 1, the middle ones type 3 and the last type 2.
        // For example, 600 bytes go as 261 (type 1), 261 (type 3) and 78 (type 2).
        if (extendedApduSupported) {
            int remainingLength = commandLength;
            int chunkLength;
            int chunkOffset = 0;
            int chunkType;

            if (remainingLength > 261) {
                chunkType = 1;
                chunkLength = 261;
            } else {
                chunkType = 0;
                chunkLength = remainingLength;
            }

            // First frame
            ApduFrame frame = new ApduFrame();
            frame.data = command;
            frame.offset = offset + chunkOffset;
            frame.length = chunkLength;
            frame.type = (byte) chunkType;
            ApduFrame received = exchangeFrame(frame, waitTimeout);

            remainingLength -= chunkLength;
            chunkOffset += chunkLength;

            // Next frames
            while (remainingLength > 0) {
                if (remainingLength > 261) {
                    chunkType = 3;
                    chunkLength = 261;
                } else {
                    chunkType = 2;
                    chunkLength = remainingLength;
                }

                frame.offset = offset + chunkOffset;
                frame.length = chunkLength;
                frame.type = (byte) chunkType;
                // Each reply overwrites received, so only the reply to the final chunk is kept.
                received = exchangeFrame(frame, waitTimeout);

                remainingLength -= chunkLength;
                chunkOffset += chunkLength;
            }

            // Send a NULL frame
            frame.data = null;
            frame.offset = 0;
            frame.length = 0;
            // After the command is sent, a frame of type 16 with no data is sent to fetch each
            // further response frame.
            frame.type = 16;

            // Receive all response frames
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            boolean isLastFrame = false;
            while (!isLastFrame) {
                // Save the buffer
                if ((received.data != null
                     && received.length > 0)) {

                    try {
                        buffer.write(received.data);
                    } catch (IOException e) {
                        // Suppress
                    }
                }

                // A received type of 16, 1 or 3 means more response data follows. Any other type
                // ends the response.
                switch (received.type) {
                    case 16:
                    case 1:
                    case 3:
                        // Request next frame
                        received = exchangeFrame(frame, waitTimeout);
                        break;

                    default:
                        isLastFrame = true;
                        break;
                }
            }

            response = buffer.toByteArray();

        } else {
            DebugLog.log();
            byte[] send = buildPacket(
                    (byte) 0x6F,
                    command,
                    offset,
                    commandLength);
            // Send and get the response
            response = sendCommand(send, (byte) 0x11, waitTimeout);

            // The reply loses its 3 header bytes and its trailing EDC. A reply of 4 bytes or fewer
            // gives an empty APDU.
            int responseLength = response.length - 4;
            if (responseLength < 0) {
                responseLength = 0;
            }

            byte[] rspApdu = new byte[responseLength];

            if (responseLength > 0) {
                System.arraycopy(response, 3, rspApdu, 0, responseLength);
            }
            response = rspApdu;
        }

        return response;
    }

    /**
     * Set the reader key.
     * 
     * @param   key     Reader key.
     *                  NULL for the factory key {FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF}.
     * 
     * @throws  IllegalArgumentException if the length of {@code key} is not 16 bytes.
     */
    @Override
    void setKey(byte[] key) {

        // The key is copied, not kept, so a later change to the caller's array has no effect. It
        // is used only by the next handshake in initializeCard. A session already authenticated
        // keeps its session key.
        if (key == null) {
            // Factory key {FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF}.
            Arrays.fill(cardKey, (byte) 0xFF);
        } else {
            if (key.length != cardKey.length) {
                throw new IllegalArgumentException("Key length must be 16 bytes");
            }

            // Save key
            System.arraycopy(key, 0, cardKey, 0, key.length);
        }
    }

    /**
     * Handle a notification that characteristic has been changed.
     * 
     * @param   characteristic  The changed characteristic.
     */
    @Override
    void handleNotification(BluetoothGattCharacteristic characteristic) {

        byte[] value = characteristic.getValue();
        if (value != null && value.length > 0) {

            DebugLog.log();

            if (characteristic == batteryCharacteristic) {
                synchronized (batteryLock) {
                    // This value is cached for getBatteryStatus. A notification always overwrites
                    // the cache.
                    batteryLevel = value[0];
                    batteryLevel &= 0xFF;
                    batteryKnown = true;
                }
            } else if (characteristic == apduNotifyCharacteristic) {

                if (receiveFrame(value)) {
                    // All response frames have already been received

                    byte[] response = responseBuffer.toByteArray();

                    DebugLog.log();

                    // The EDC is checked on the reassembled outer packet before any decryption.
                    if (!isValidPacket(response)) {
                        // Ignore packets with invalid EDC

                        response = null;

                    } else if (response[0] == 0x22) {
                        // Secure packet

                        if (authenticated) {
                            // Parse the packet

                            int decryptedLength = response.length
                                    - 3
                                    - 1;

                            // The ciphertext is the packet minus its 3 header bytes and its EDC.
                            // Less than one 16-byte block is discarded.
                            if (decryptedLength < 16) {
                                // Invalid
                                response = null;

                            } else {
                                byte[] decrypted = new byte[decryptedLength];

                                try {
                                    AesCbcCipher.decrypt(
                                            sessionKey,
                                            response,
                                            3,
                                            decryptedLength,
                                            decrypted,
                                            0);

                                    // Get real length of data
                                    int lengthOfData = (decrypted[1] & 0xFF)
                                            | ((decrypted[2] & 0xFF) << 8);
                                    // The decrypted data is itself a packet. Its own length field
                                    // plus 3 gives its real size, and the bytes past that are
                                    // padding. The size is clipped to the decrypted length, so a
                                    // bad length field cannot read past the buffer.
                                    lengthOfData += 3;
                                    if (lengthOfData > decrypted.length) {
                                        lengthOfData = decrypted.length;
                                    }

                                    byte[] tmpResponse = new byte[lengthOfData];
                                    System.arraycopy(decrypted, 0, tmpResponse, 0, tmpResponse.length);
                                    response = tmpResponse;

                                } catch (GeneralSecurityException e) {
                                    DebugLog.log();
                                    response = null;
                                }
                            }

                            // The inner packet must pass its own EDC check. A null from a failed
                            // decryption also fails here.
                            if (!isValidPacket(response)) {
                                // Invalid encrypted broadcast packet
                                response = null;
                            }

                        } else {
                            // Ignore secured packets in the authentication
                            response = null;
                        }
                    }

                    // Broadcast commands
                    if (response != null) {
                        // Only complete packets that pass validation reach receiveResponse in
                        // sendCommand.
                        enqueueResponse(response);
                    }
                }

            } else if ((characteristic == statusCharacteristic) && (value.length > 1)) {

                int status = value[0];
                status &= 0xFF;

                int oldSlotStatus;
                int newSlotStatus;

                // A 0x50 status with value[1] 0x02 sets state 1. 0x03 sets state 2 only from state
                // 0 or 1, so a powered or protocol-set card keeps its state. Any other value
                // leaves the state as it is.
                if (status == 0x50) {
                    synchronized (frameState) {
                        oldSlotStatus = frameState.getCardState();
                        switch (value[1]) {
                            case 0x01:
                            default:
                                // Do nothing
                                break;

                            case 0x02:
                                frameState.setCardState(1);
                                break;

                            case 0x03:
                                if (frameState.getCardState() <= 1) {
                                    frameState.setCardState(2);
                                }
                                break;
                        }
                        newSlotStatus = frameState.getCardState();
                    }

                    // This is called after the frameState lock is released, with the states read
                    // inside it.
                    onCardPresenceChanged(oldSlotStatus, newSlotStatus);
                }
            }
        }
    }

    /**
     * Disconnect the reader interface if it has been connected.
     */
    @Override
    synchronized void disconnect() {

        getName();
        DebugLog.log();

        // Notifications are disabled only while connected, with 5000 per call. Every failure is
        // swallowed, so super.disconnect always runs.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // Unregister all notifications
            if (batteryCharacteristic != null) {
                try {
                    setNotification(batteryCharacteristic, false, 5000L);
                } catch (CommandException e) {
                    // Ignore
                } catch (InterruptedException e) {
                    // Ignore
                } catch (TimeoutException e) {
                    // Ignore
                }
            }

            if (apduNotifyCharacteristic != null) {
                try {
                    setNotification(apduNotifyCharacteristic, false, 5000L);
                } catch (CommandException e) {
                    // Ignore
                } catch (InterruptedException e) {
                    // Ignore
                } catch (TimeoutException e) {
                    // Ignore
                }
            }

            if (statusCharacteristic != null) {
                try {
                    setNotification(statusCharacteristic, false, 5000L);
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
     * ACR Proprietary Messaging
     */
    private class ApduFrame {

        private int offset;
        private int length;
        private byte type;
        private byte[] data;
    }

    /**
     * Result of a protocol selection attempt.
     */
    private enum ProtocolResult {
        SUCCESS,
        FAILURE,
        PENDING
    }

    /**
     * ACR Proprietary Messaging
     * 
     * @param   frame           Frame to be sent.
     * @param   waitTimeout     Timeout in microsecond that waits for a GATT event.
     * 
     * @return  The received frame.
     * 
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    private ApduFrame exchangeFrame(ApduFrame frame, long waitTimeout)
            throws CommandException, InterruptedException, TimeoutException {

        DebugLog.log();

        // The sent data is one type byte followed by frame.length bytes copied from frame.data at
        // frame.offset.
        byte[] data = new byte[frame.length + 1];

        // Build data
        data[0] = frame.type;
        if (frame.data != null
            && frame.length > 0) {

            System.arraycopy(
                    frame.data,
                    frame.offset,
                    data,
                    1,
                    frame.length);
        }

        // Send and get the response
        byte[] command = buildPacket(
                (byte) 0x67,
                data,
                0,
                data.length);
        byte[] response = sendCommand(command, (byte) 0x17, waitTimeout);

        // Build the received frame
        frame = new ApduFrame();
        frame.type = (response.length > 4) ? response[3] : 0;
        // The reply holds 3 header bytes, the type at byte 3, data from byte 4 and the EDC, so
        // data is 5 bytes shorter than the reply. When the reply is 4 bytes or fewer, the type is
        // 0.
        frame.length = response.length - 5;
        if (frame.length < 0) {
            frame.length = 0;
        }
        frame.data = new byte[frame.length];
        if (frame.length > 0) {
            System.arraycopy(
                    response,
                    4, frame.data,
                    0, frame.length);
        }

        return frame;
    }

    /**
     * Pass an escape command to the device.
     * 
     * @param   controlCode     The control code.
     * @param   command         The command buffer.
     * @param   offset          The offset of {@code command}.
     * @param   commandLength   The command length.
     * @param   waitTimeout     Timeout in microsecond.
     * 
     * @return  A response buffer.
     *
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    @Override
    byte[] transmitControl(
            int controlCode,
            byte[] command,
            int offset,
            int commandLength,
            long waitTimeout) throws
            CommandException,
            InterruptedException,
            TimeoutException {

        byte[] response;

        switch (controlCode) {
            // Only control code 0xDAC is accepted. The reply is stripped of its 3 header bytes and
            // EDC, as for APDUs.
            case BluetoothTerminalManager.IOCTL_ESCAPE:
                DebugLog.log();
                byte[] send = buildPacket(
                        (byte) 0x6b,
                        command,
                        offset,
                        commandLength);
                // Send and get the response
                response = sendCommand(send, (byte) 0x15, waitTimeout);
                break;

            default:
                throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }

        int responseLength = response.length - 4;
        if (responseLength < 0) {
            responseLength = 0;
        }

        byte[] rspCtrl = new byte[responseLength];
        if (responseLength > 0) {
            System.arraycopy(response, 3, rspCtrl, 0, responseLength);
        }
        response = rspCtrl;

        return response;
    }

    /**
     * Send a command and wait until receive a response.
     * This method throws if the response is ERROR.
     * 
     * @param   command         The command buffer.
     * @param   responseType    The expected response type.
     * @param   waitTimeout     Timeout in microsecond that waits for a GATT event.
     *
     * @return  A response buffer.
     * 
     * @throws  CommandException
     * @throws  InterruptedException
     * @throws  TimeoutException
     */
    private byte[] sendCommand(
            byte[] command,
            byte responseType,
            long waitTimeout) throws
            CommandException,
            InterruptedException,
            TimeoutException {

        byte[] response = null;

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException("Device not connected");
        }

        if ((apduWriteCharacteristic == null)
                || (apduNotifyCharacteristic == null)) {

            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        // Once authenticated, every outgoing packet is encrypted whole with the session key and
        // wrapped in a 0x72 packet. The handshake in initializeCard therefore runs in plain form,
        // and everything sent after it, including the card-present check, is encrypted. If
        // encryption throws, an empty 0x72 packet is still sent.
        if (authenticated) {
            byte[] encrypted = null;

            try {
                encrypted = AesCbcCipher.encryptPadded(sessionKey, command);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
            }

            command = buildPacket(
                    (byte) 0x72,
                    encrypted,
                    0,
                    (encrypted == null) ? 0 : encrypted.length);
        }

        // Clear the buffer
        clearQueue();

        // The write always uses a fixed 5000 timeout. waitTimeout applies only to waiting for the
        // reply.
        writeCharacteristic(apduWriteCharacteristic, command, 5000L);

        // Receive a response

        long timeout;
        byte type;
        boolean waiting = true;
        int retryCount = 10;

        timeout = waitTimeout;
        while (waiting) {
            response = receiveResponse(timeout);
            if (response != null) {
                // Bit 0x80 of the first byte marks an error reply, so the type is compared with
                // that bit masked off. For example, 0x91 still matches an expected 0x11.
                type = (byte) (response[0] & 0x7F);

                if (type == responseType) {
                    // Command is executed successfully.

                    timeout = waitTimeout;
                    waiting = false;

                    // CCID status
                    byte status = (byte) (response[0] & (byte) 0x80);

                    // An error reply ends the wait with ReaderErrorException. The code is byte 3
                    // when the reply is longer than 4 bytes, and -1 otherwise.
                    if (status != 0) {
                        // ERROR
                        int errorCode = -1;
                        if (response.length > 4) {
                            errorCode = response[3];
                            errorCode &= 0xFF;
                        }
                        throw new ReaderErrorException(errorCode);
                    }
                } else if ((type == 0x18) && (response.length > 5)) {
                    // Extension

                    timeout = waitTimeout;

                    // A type 0x18 reply extends only the next wait, by byte 4 taken as unsigned.
                    // With waitTimeout 5000 and multiplier 3, the next receiveResponse gets 15000. A
                    // multiplier of 0 leaves the timeout unchanged.
                    long multiplier = response[4];
                    multiplier &= 0xFF;

                    if (multiplier > 0) {
                        timeout *= multiplier;
                    }

                    DebugLog.log();
                } else {
                    // Replies of any other type are skipped, at most 10 times per command, before
                    // UnexpectedMessageException. Every such reply resets the timeout to
                    // waitTimeout.
                    retryCount--;
                    if (retryCount <= 0) {
                        throw new UnexpectedMessageException(
                                "Unexpected message type: " + type + " (" + responseType + ")");
                    }
                    timeout = waitTimeout;
                }
            }
            else {
                // A null from receiveResponse neither uses up a retry nor ends the loop.
                timeout = waitTimeout;
            }
        }

        return response;
    }

    /**
     * Builds a proprietary packet.
     * 
     * @param   packetType      The packet type.
     * @param   data            The data.
     * @param   offset          The offset to the data.
     * @param   dataLength      The data length.
     */
    private static byte[] buildPacket(
            byte packetType,
            byte[] data,
            int offset,
            int dataLength) {

        byte[] packet;
        int i;

        // Allocate the packet
        int packetSize;
        int payloadSize;

        // With no data, the packet is 4 bytes with a length field of 1. Otherwise, dataLength 6
        // gives a 10-byte packet with a length field of 7. The field is always the packet size
        // minus 3.
        if ((data == null)
                || (dataLength <= 0)) {

            packetSize = 4;
            payloadSize = 1;
        } else {
            packetSize = dataLength + 4; // TPDU, LenL, LenM, EDC
            payloadSize = dataLength + 1; // TPDU
        }
        packet = new byte[packetSize];

        // Build packet
        packet[0] = packetType;
        packet[1] = (byte) (payloadSize & 0xFF);
        packet[2] = (byte) ((payloadSize >> 8) & 0xFF);
        if ((data != null)
                && (dataLength > 0)) {

            System.arraycopy(
                    data, offset,
                    packet, 3,
                    dataLength);
        }
        // Calculate EDC
        i = packet.length - 1;
        // The EDC covers every byte before it and goes in the last byte.
        packet[i] = BaseReader.computeXor(packet, 0, i);

        DebugLog.log();

        return packet;
    }

    /**
     * Get device hardware information. The support level is model dependence.
     * 
     * @param   infoId         Hardware information identifier:
     * @param   waitTimeout     Timeout in microsecond.
     * 
     * @return  Hardware information.
     * 
     * @throws  CardException
     */
    @Override
    synchronized String getDeviceInfo(int infoId, long waitTimeout)
            throws CardException {

        DebugLog.log();

        initialize();

        String value = null;

        try {
            BluetoothGattCharacteristic characteristic = null;

            // 16-bit GATT characteristic identifiers
            switch (infoId) {
                // Each id is the 16-bit part of a characteristic UUID. For example, 10788 is
                // 0x2A24, as in modelNumberCharUuid. An unknown id, or a characteristic that was
                // not found, returns null. An empty value returns "".
                case BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING:
                    characteristic = modelNumberCharacteristic;
                    break;

                case BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING:
                    characteristic = serialNumberCharacteristic;
                    break;

                case BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING:
                    characteristic = versionCharacteristic;
                    break;

                case BluetoothTerminalManager.DEVICE_INFO_MANUFACTURER_NAME_STRING:
                    characteristic = manufacturerNameCharacteristic;
                    break;
            }

            if (characteristic != null) {
                readCharacteristic(characteristic, waitTimeout);

                byte[] rawInfo = characteristic.getValue();
                if (rawInfo != null
                        && (rawInfo.length > 0)) {

                    try {
                        value = new String(rawInfo, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        value = "";
                    }
                } else {
                    value = "";
                }
            }

        } catch (CommandException e) {
            throw new CardException("getDeviceInfo() failed", e);
        } catch (InterruptedException e) {
            throw new CardException("getDeviceInfo() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("getDeviceInfo() failed", e);
        }

        return value;
    }

    /**
     * Validate the EDC value of a packet.
     * 
     * @param   packet  The packet.
     * 
     * @return  true if valid.
     */
    private static boolean isValidPacket(byte[] packet) {

        boolean validated;

        // Anything shorter than the 4-byte minimum of buildPacket is rejected, and so is null.
        if ((packet == null)
                || (packet.length < 4)) {
            validated = false;

        } else {
            int i = packet.length - 1;
            validated = (BaseReader.computeXor(packet, 0, i) == packet[i]);
        }

        return validated;
    }

    /**
     * Get the number of slots.
     * 
     * @return  0.
     */
    @Override
    int getSlotCount() {

        return 0;
    }
}
