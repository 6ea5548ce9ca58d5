package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * Represents a Bluetooth smart card reader. It allows establishing a card
 * connection, polling card status etc. It is used to create
 * {@link BluetoothCard} object to communicate with the card.
 */
abstract class BaseReader extends CardTerminal {

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902). Writing
     * this descriptor turns notifications on or off on the device side.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    interface TerminalListener {
    }

    ProtocolHandler protocolHandler;
    final FrameState frameState;
    private final BluetoothDevice device;
    private final BluetoothTerminalManager manager;
    private BluetoothCard card;
    private TerminalTimeouts timeouts;

    /**
     * Snapshots of the frame state's card state taken by updateCardState. Comparing them shows whether
     * a card was inserted or removed across a waitForChange.
     */
    private int previousState;
    private int currentState;

    private TerminalListener listener;

    /**
     * Each GATT operation kind has its own flag, status, lock and condition. The caller clears the
     * flag, starts the operation and waits, and the callback sets the flag and status and signals.
     * After a successful wait the flag is cleared again, so a stale completion cannot satisfy the
     * next wait.
     */
    private boolean connected;
    private int connectStatus;
    private Lock connectLock;
    private Condition connectCondition;
    private boolean disconnected;
    private Lock disconnectLock;
    private Condition disconnectCondition;
    private boolean servicesDone;
    private int serviceStatus;
    private Lock serviceLock;
    private Condition serviceCondition;
    private boolean readDone;
    private int readStatus;
    private Lock readLock;
    private Condition readCondition;
    private boolean writeDone;
    private int writeStatus;
    private Lock writeLock;
    private Condition writeCondition;
    private boolean descriptorDone;
    private int descriptorStatus;
    private Lock descriptorLock;
    private Condition descriptorCondition;

    private final Queue<ResponseEntry> responseQueue;

    private boolean responseReady;
    private Lock queueLock;
    private Condition queueCondition;
    /**
     * Shared by every wait below and reset to false at the start of each one, so a cancel raised
     * before a wait begins is discarded. A wait that wakes with it set throws
     * OperationCancelledException.
     */
    private boolean cancelled;
    private Lock presenceLock;
    private Condition presenceCondition;
    private boolean cardPresenceChanged;

    /**
     * Volatile so getConnectionState and the checks in disconnect and setNotification can read
     * it without taking a lock.
     */
    private volatile int connectionState;
    private BluetoothGatt gatt;
    /**
     * Only one write, read and descriptor write can be awaited at a time. Callbacks for any other
     * object are ignored, and the field is cleared after each wait so a late callback is ignored
     * too.
     */
    private BluetoothGattCharacteristic pendingWrite;
    private BluetoothGattCharacteristic pendingRead;
    private BluetoothGattDescriptor pendingDescriptor;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Notifications go straight to the hook, which does nothing in this class.
            handleNotification(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            readLock.lock();
            try {
                // Identity check, so a completion for another characteristic does not release the
                // waiting reader.
                if (characteristic == pendingRead) {
                    readDone = true;
                    readStatus = status;
                    readCondition.signal();
                }
            }
            finally {
                readLock.unlock();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            writeLock.lock();
            try {
                if (characteristic == pendingWrite) {
                    writeDone = true;
                    writeStatus = status;
                    writeCondition.signal();
                }
            }
            finally {
                writeLock.unlock();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only STATE_CONNECTED and STATE_DISCONNECTED are acted on; other states leave
            // connectionState unchanged. The state is written before the lock so it is visible
            // even when no thread is waiting.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                connectLock.lock();
                try {
                    connected = true;
                    connectStatus = status;
                    connectCondition.signal();
                }
                finally {
                    connectLock.unlock();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                disconnectLock.lock();
                try {
                    disconnected = true;
                    disconnectCondition.signal();
                }
                finally {
                    disconnectLock.unlock();
                }
            }
            DebugLog.log();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            descriptorLock.lock();
            try {
                if (descriptor == pendingDescriptor) {
                    descriptorDone = true;
                    descriptorStatus = status;
                    descriptorCondition.signal();
                }
            }
            finally {
                descriptorLock.unlock();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            serviceLock.lock();
            try {
                // There is no pending check here because only one discovery is awaited at a time,
                // so any completion ends the wait.
                servicesDone = true;
                serviceStatus = status;
                serviceCondition.signal();
            }
            finally {
                serviceLock.unlock();
            }
        }
    };

    /**
     * Constructs an object and initializes its members, including the
     * {@link FrameState} and {@link ProtocolHandler} objects.
     * 
     * @param manager
     *            The Bluetooth terminal manager containing this Bluetooth
     *            terminal.
     * @param device
     *            The Bluetooth device associated with this Bluetooth
     *            terminal.
     */
    BaseReader(BluetoothTerminalManager manager, BluetoothDevice device) {
        this.timeouts = new TerminalTimeouts();
        this.frameState = new FrameState();
        this.protocolHandler = new ProtocolHandler(frameState);

        this.connectLock = new ReentrantLock();
        this.connectCondition = connectLock.newCondition();

        this.disconnectLock = new ReentrantLock();
        this.disconnectCondition = disconnectLock.newCondition();

        this.serviceLock = new ReentrantLock();
        this.serviceCondition = serviceLock.newCondition();

        this.readLock = new ReentrantLock();
        this.readCondition = readLock.newCondition();

        this.writeLock = new ReentrantLock();
        this.writeCondition = writeLock.newCondition();

        this.descriptorLock = new ReentrantLock();
        this.descriptorCondition = descriptorLock.newCondition();

        this.responseQueue = new LinkedList<ResponseEntry>();
        this.responseReady = false;
        this.queueLock = new ReentrantLock();
        this.queueCondition = queueLock.newCondition();

        this.presenceLock = new ReentrantLock();
        this.presenceCondition = presenceLock.newCondition();

        this.connectionState = BluetoothGatt.STATE_DISCONNECTED;

        this.manager = manager;
        this.device = device;

        // The listener is taken once here. onCardPresenceChanged later requires it to be a
        // BluetoothTerminalManager.ManagerListener.
        this.listener = manager.getListener();
    }

    /**
     * Connects to the card in the reader using the given protocol.
     * 
     * When the card is already connected, the existing card is returned if
     * the protocol matches the one in use. The protocol <code>"*"</code>
     * matches an existing T=0 or T=1 connection.
     * 
     * @param protocol
     *            The protocol, e.g. <code>"*"</code>, <code>"T=0"</code> or
     *            <code>"T=1"</code>.
     * @return The {@link Card} object.
     * @throws CardNotPresentException
     *             If no card is present.
     * @throws CardException
     *             If the card is already connected using a different protocol
     *             or the connection fails.
     */
    @Override
    public synchronized Card connect(String protocol) throws CardException {

        // Reconnects the GATT link first and drops the card if the link had been lost, so a card
        // from a lost session is never returned.
        initialize();

        if (card != null) {
            if (card.isConnected()) {
                String connectedProtocol = card.getProtocol();

                // "*" accepts an existing T=0 or T=1 connection. Any other request must match the
                // existing protocol, ignoring case, so "t=1" reuses a "T=1" card and "T=0" against
                // it throws.
                if (protocol.equals("*") == true) {
                    if (connectedProtocol.equalsIgnoreCase("T=0") != true
                            && connectedProtocol.equalsIgnoreCase("T=1") != true) {
                        throw new CardException("Cannot connect using " + protocol
                                + ", connection already established using "
                                + connectedProtocol);
                    }

                    return card;
                } else if (protocol.equalsIgnoreCase(connectedProtocol) != true) {
                    throw new CardException("Cannot connect using " + protocol
                            + ", connection already established using "
                            + connectedProtocol);
                }

                return card;
            } else {
                // A card that is no longer connected is discarded, and a new one is created below
                // with the requested protocol.
                card = null;
            }
        }

        try {
            card = new BluetoothCard(this, protocol);
        } catch (CardRemovedException e) {
            throw new CardNotPresentException("No card present", e);
        } catch (CommandException | InterruptedException | TimeoutException e) {
            throw new CardException("connect() failed", e);
        }

        return card;
    }

    /**
     * Returns the name of this terminal. The name is the Bluetooth device name.
     * 
     * @return The name of this terminal.
     */
    @Override
    public String getName() {
        return device.getName();
    }

    /**
     * Ensures that the reader is connected. The card is discarded if the
     * connection was lost. On failure the GATT connection is closed.
     */
    synchronized void initialize() throws CardException {
        try {
            // A lost link ends the card session, so the card has to be recreated by the next
            // connect.
            if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                card = null;
            }

            initializeCard(timeouts.getConnectionTimeout());
        }
        catch (CommandException | InterruptedException | TimeoutException e) {
            // Closing on any failure leaves no half-open GATT handle, and the next call starts
            // again from connect.
            disconnect();
            throw new CardException("init() failed", e);
        }
    }

    /**
     * Tests whether a card is present in the terminal or not.
     * 
     * @return <code>true</code> if a card is present in this terminal.
     * @throws CardException
     */
    @Override
    public boolean isCardPresent() throws CardException {
        initialize();
        synchronized (frameState) {
            // States above 1 mean that a card is present.
            return (frameState.getCardState() >= 2);
        }
    }

    /**
     * Returns a description of this terminal.
     * 
     * @return a description of this terminal.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Bluetooth terminal ").append(device.getName());
        return sb.toString();
    }

    /**
     * Waits until a card is absent in this terminal. See
     * {@link #isCardPresent()} for information about the return value.
     * 
     * @param timeout
     *            The maximum time to wait, in milliseconds. Use zero to wait
     *            forever.
     * @return <code>true</code> if the card is absent or became absent while
     *         waiting within the timeout period; <code>false</code> if the
     *         operation timed out.
     * @throws CardException
     *             See {@link #isCardPresent()}.
     * @throws IllegalArgumentException
     *             If timeout is negative.
     */
    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCard(false, timeout);
    }

    /**
     * Waits until a card is present in this terminal. See
     * {@link #isCardPresent()} for information about the return value.
     * 
     * @param timeout
     *            The maximum time to wait, in milliseconds. Use zero to wait
     *            forever.
     * @return <code>true</code> if the card is present or became present
     *         while waiting within the timeout period; <code>false</code> if
     *         the operation timed out.
     * @throws CardException
     *             See {@link #isCardPresent()}.
     * @throws IllegalArgumentException
     *             If timeout is negative.
     */
    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCard(true, timeout);
    }

    /**
     * Returns the timeout settings.
     * 
     * @return The timeout settings as a {@link TerminalTimeouts} object.
     */
    TerminalTimeouts getTimeouts() {
        return timeouts;
    }

    /**
     * Returns whether a card was inserted between the last two state updates.
     * 
     * @return <code>true</code> if a card was inserted.
     */
    boolean isCardInserted() {
        // Uses the same threshold as isCardPresent, where states above 1 mean a card is present. A
        // previous state of 1 and a current state of 2 is an insertion; 2 followed by 6 is
        // neither.
        return ((previousState <= 1) && (currentState > 1));
    }

    /**
     * Returns whether a card was removed between the last two state updates.
     * 
     * @return <code>true</code> if a card was removed.
     */
    boolean isCardRemoved() {
        // A previous state of 6 and a current state of 0 is a removal.
        return ((previousState > 1) && (currentState <= 1));
    }

    /**
     * Keeps the previous card state and reads the current one.
     */
    void updateCardState() {
        try {
            // A failed reconnect is only logged. The state is still sampled so the snapshots keep
            // advancing.
            initialize();
        } catch (CardException e) {
            DebugLog.log();
        }

        // The old current state is saved before the new one is read, otherwise both snapshots
        // would hold the same value.
        previousState = currentState;
        synchronized (frameState) {
            currentState = frameState.getCardState();
        }
    }

    /**
     * Powers on the card.
     * 
     * @return The response data.
     * @throws CardRemovedException
     *             If the card is removed.
     * @throws CommandException
     *             If the command fails.
     * @throws InterruptedException
     *             If the current thread is interrupted.
     * @throws TimeoutException
     *             If no response is returned within the timeout period.
     */
    synchronized byte[] powerOn(int voltage) throws CommandException, InterruptedException,
            TimeoutException {

        synchronized (frameState) {
            // Only a present card is powered on. The frame state lock covers this check only and
            // is released before the timed call.
            if (frameState.getCardState() <= 1) {
                throw new CardRemovedException("Card is removed");
            }
        }

        return powerOn(voltage, timeouts.getPowerTimeout());
    }

    /**
     * Tries to set the communication protocol. If the preferred protocols of
     * the card do not match, a ProtocolMismatchException is thrown.
     * 
     * @param protocol
     * @return The communication protocol
     * @throws CommandException
     *             If the command fails.
     * @throws InterruptedException
     *             If the current thread is interrupted.
     * @throws TimeoutException
     *             If no response is returned within the timeout period.
     */
    synchronized int setProtocol(int protocol) throws CommandException, InterruptedException,
            TimeoutException {
        synchronized (frameState) {
            // If already in state 6 with an active protocol that shares a bit with the request,
            // the existing protocol is returned without renegotiating. An active 0x2 with a
            // request of 0x3 returns 0x2.
            if (frameState.getCardState() == 6) {
                if ((protocolHandler.getProtocol() & protocol) != 0) {
                    return protocolHandler.getProtocol();
                }
            }

            if (frameState.getCardState() <= 1) {
                throw new CardRemovedException("Card is removed");
            }
            else if ((protocol & 0x80000000) != 0) {
                protocolHandler.getTransmitParameters().setIfsd(0);
            }
            else {
                protocolHandler.getTransmitParameters().setIfsd(1);
            }

            protocolHandler.negotiate();

            // The exception message names 5 negotiable and 6 specific, and negotiate has to leave
            // one of them.
            if (frameState.getCardState() < 5) {
                throw new IllegalStateException("Current state must be either negotiable or specific: " + frameState.getCardState());
            }

            // On mismatch the state is set back to 5 and the preferred protocols are cleared
            // before throwing.
            if ((protocolHandler.getSupportedProtocols() & protocol) == 0) {
                frameState.setCardState(5);
                protocolHandler.setSupportedProtocols(0);
                throw new ProtocolMismatchException("Preferred protocols does not match with the card");
            }
        }

        // Called outside the frame state lock, which guards only the checks above.
        return selectProtocol(protocol, timeouts.getProtocolTimeout());
    }

    /**
     * Returns the current connection state.
     * 
     * @return The connection state as
     *         {@link BluetoothProfile#STATE_CONNECTED} or
     *         {@link BluetoothProfile#STATE_DISCONNECTED}.
     */
    int getConnectionState() {
        return connectionState;
    }

    /**
     * Returns the device associated with this object.
     * 
     * @return The device associated with this object.
     */
    BluetoothDevice getDevice() {
        return device;
    }

    /**
     * 
     * @return The terminal manager associated with this terminal.
     */
    BluetoothTerminalManager getManager() {
        return manager;
    }

    /**
     * Returns the device GATT services.
     * 
     * @return The device GATT services.
     */
    List<BluetoothGattService> getServices() {
        // Read once into a local so a concurrent disconnect clearing the field cannot fall
        // between the null check and the call. Returns null when there is no handle.
        BluetoothGatt currentGatt = gatt;
        return currentGatt == null ? null : currentGatt.getServices();
    }

    /**
     * Receives a response in the given period of time.
     * 
     * @param timeout
     *            The operation timeout in milliseconds.
     * @return The response or <code>null</code> if no response is queued.
     * @throws InterruptedException
     *             If the operation is interrupted.
     * @throws TimeoutException
     *             If the operation times out.
     */
    byte[] receiveResponse(long timeout) throws CommandException, InterruptedException, TimeoutException {
        ResponseEntry entry;

        // Fast path: a response queued earlier is returned without waiting. Taking the last one
        // clears the ready flag, so the next call waits for the response still to come.
        queueLock.lock();
        try {
            synchronized (responseQueue) {
                entry = responseQueue.poll();
                if (entry != null && responseQueue.isEmpty()) {
                    responseReady = false;
                }
            }
        }
        finally {
            queueLock.unlock();
        }

        if (entry == null) {
            queueLock.lock();
            try {
                cancelled = false;

                // A timeout of zero or less waits without limit. A positive timeout bounds each
                // await, and an await that times out ends the loop.
                while (responseReady == false
                        && cancelled == false) {
                    if (timeout <= 0) {
                        queueCondition.await();
                    } else {
                        if (queueCondition.await(timeout,
                                TimeUnit.MILLISECONDS) == false) {
                            break;
                        }
                    }
                }

                if (cancelled == true) {
                    throw new OperationCancelledException(
                            "Operation is cancelled");
                }

                if (responseReady == false) {
                    throw new TimeoutException("Operation timed out");
                }

                // One flag stands for any number of enqueued responses. Entries beyond the first
                // stay queued and are taken by the fast path on later calls.
                responseReady = false;
            }
            finally {
                queueLock.unlock();
            }

            synchronized (responseQueue) {
                // This can still be null if clearQueue emptied the queue after the signal, and the
                // caller then gets null.
                entry = responseQueue.poll();
            }
        }

        return (entry == null ? null : entry.getData());
    }

    /**
     * Connects the GATT server hosted by the remote Bluetooth device.
     * 
     * @param timeout
     *            The operation timeout in milliseconds.
     * @throws BleNotSupportedException
     *             If Bluetooth LE is not supported.
     * @throws InterruptedException
     *             If the operation is interrupted.
     * @throws OperationCancelledException
     *             If the operation is cancelled.
     * @throws TimeoutException
     *             If the operation times out.
     */
    synchronized void connectGatt(long timeout) throws CommandException,
            InterruptedException, TimeoutException {

        // Any previous handle is closed first, so at most one GATT client exists per reader.
        disconnect();

        connectLock.lock();
        try {
            connected = false;
            cancelled = false;
            DebugLog.log();
            // autoConnect is false, so this is a direct connection attempt bounded by the timeout
            // below.
            gatt = device.connectGatt(manager.getContext(), false,
                    gattCallback);
            if (gatt == null) {
                throw new BleNotSupportedException("Bluetooth LE not supported");
            }

            while (connected == false
                    && cancelled == false) {
                if (timeout <= 0) {
                    connectCondition.await();
                } else {
                    if (connectCondition.await(timeout,
                            TimeUnit.MILLISECONDS) == false) {
                        break;
                    }
                }
            }

            if (cancelled == true) {
                throw new OperationCancelledException(
                        "Operation is cancelled");
            }

            if (connected == false) {
                throw new TimeoutException("Operation timed out");
            }

            // Cleared after use so the next connect waits for its own callback.
            connected = false;
        }
        finally {
            connectLock.unlock();
        }
    }

    /**
     * Sends a control command to the terminal and <b>waits</b> before
     * returning a response or an error.
     * 
     * @param controlCode
     *            The control code.
     * @param command
     *            The command data.
     * @return The response.
     * @throws CommandException
     *             If the command fails.
     * @throws InterruptedException
     *             If the current thread is interrupted.
     * @throws TimeoutException
     *             If no response is returned within the timeout period.
     */
    synchronized byte[] transmitControl(int controlCode, byte[] command,
            int offset, int length) throws CommandException, InterruptedException,
            TimeoutException {

        return transmitControl(controlCode, command, offset, length,
                timeouts.getControlTimeout());
    }

    /**
     * Transmits APDU data and <b>waits</b> before returning a response or an
     * error.
     * 
     * @param command
     *            The APDU data.
     * @return The APDU response.
     * @throws CommandException
     *             If the command fails.
     * @throws InterruptedException
     *             If the current thread is interrupted.
     * @throws TimeoutException
     *             If no response is returned within the timeout period.
     */
    synchronized byte[] transmitApdu(byte[] command, int offset, int length)
            throws CommandException, InterruptedException, TimeoutException {

        synchronized (frameState) {
            // The exception message names 6 as the specific state, and APDUs are sent only there.
            if (frameState.getCardState() != 6) {
                throw new IllegalStateException("Current state must be specific: " + frameState.getCardState());
            }
        }

        // The exception message requires T=0 or T=1, so an active protocol of zero is rejected.
        if (protocolHandler.getProtocol() == 0) {
            throw new IllegalStateException(
                    "Active protocol must be either T=0 or T=1");
        }

        return transmit(command, offset, length,
                timeouts.getApduTimeout());
    }

    /** Closes the GATT client and server connection. */
    synchronized void disconnect() {
        if (gatt != null) {
            // Only a live link is asked to disconnect; one that has already dropped goes straight
            // to close.
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                disconnectLock.lock();
                try {
                    disconnected = false;
                    cancelled = false;
                    DebugLog.log();
                    gatt.disconnect();

                    // Waits in 5-second steps until the disconnect callback arrives, a cancel is
                    // seen, or a step times out. A timeout is not reported, and close still
                    // follows.
                    while (disconnected == false
                            && cancelled == false
                            && disconnectCondition.await(5000,
                                    TimeUnit.MILLISECONDS)) {
                        ;
                    }

                    disconnected = false;
                }
                catch (InterruptedException e) {
                    // An interrupt is only logged, so the handle below is still closed.
                    DebugLog.log();
                }
                finally {
                    disconnectLock.unlock();
                }
            }

            // Close always follows, so the handle is released even when the disconnect callback
            // never arrived.
            gatt.close();
            gatt = null;
        }

        // Set even when no handle existed, so a later initialize treats the reader as
        // disconnected.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /** Discovers the services in the GATT database. */
    void discoverServices(long timeout) throws CommandException,
            InterruptedException, TimeoutException {

        serviceLock.lock();
        try {
            servicesDone = false;
            cancelled = false;
            DebugLog.log();
            // The boolean only says whether discovery started; completion arrives through
            // onServicesDiscovered.
            if (gatt.discoverServices() == false) {
                throw new ServiceDiscoveryException(
                        "Service discovery not started");
            }

            while (servicesDone == false
                    && cancelled == false) {
                if (timeout <= 0) {
                    serviceCondition.await();
                } else {
                    if (serviceCondition.await(timeout,
                            TimeUnit.MILLISECONDS) == false) {
                        break;
                    }
                }
            }

            if (cancelled == true) {
                throw new OperationCancelledException(
                        "Operation is cancelled");
            }

            if (servicesDone == false) {
                throw new TimeoutException("Operation timed out");
            }

            // Timeout and cancel are checked before the status, because the status is only
            // meaningful once the callback has run.
            if (serviceStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new GattStatusException("discoverServices", serviceStatus);
            }

            servicesDone = false;
        }
        finally {
            serviceLock.unlock();
        }
    }

    /** Writes the value in chunks of at most 20 bytes. */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic,
            byte[] value, long timeout) throws CommandException,
            InterruptedException, TimeoutException {

        // 20 bytes is the write payload under the default ATT MTU of 23 bytes less its 3-byte
        // header. A 45-byte value goes out as 20, 20 and 5 bytes, each awaited before the next. An
        // empty value sends nothing.
        int length = value.length;
        int offset = 0;

        while (length > 0) {
            int n = (length > 20 ? 20 : length);
            byte[] packet = new byte[n];
            System.arraycopy(value, offset, packet, 0, n);
            DebugLog.log();

            // The packet is set on the shared characteristic object before each write, so no other
            // write to the same characteristic may run in between.
            if (characteristic.setValue(packet) == false) {
                throw new CharacteristicValueException(
                        "Characteristic failed to set the value");
            }

            writeLock.lock();
            try {
                writeDone = false;
                cancelled = false;
                pendingWrite = characteristic;
                DebugLog.log();
                if (gatt.writeCharacteristic(characteristic) == false) {
                    throw new CharacteristicWriteException(
                            "Characteristic write not initiated");
                }

                while (writeDone == false
                        && cancelled == false) {
                    if (timeout <= 0) {
                        writeCondition.await();
                    } else {
                        if (writeCondition.await(timeout,
                                TimeUnit.MILLISECONDS) == false) {
                            break;
                        }
                    }
                }

                // Cleared before the checks so a callback arriving after a timeout or cancel is
                // ignored.
                pendingWrite = null;

                if (cancelled == true) {
                    throw new OperationCancelledException(
                            "Operation is cancelled");
                }

                if (writeDone == false) {
                    throw new TimeoutException("Operation timed out");
                }

                if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new GattStatusException("writeCharacteristic",
                            writeStatus);
                }

                writeDone = false;
            }
            finally {
                writeLock.unlock();
            }

            // A failure in any chunk throws, and the chunks before it have already been written.
            length -= n;
            offset += n;
        }
    }

    /**
     * Clears the response queue.
     */
    void clearQueue() {
        synchronized (responseQueue) {
            responseQueue.clear();
        }
    }

    /**
     * Enqueues the input data.
     */
    void enqueueResponse(byte[] data) {
        // The entry is queued before the flag is set, so a woken receiver finds it. Both happen
        // under the lock, so the fast path cannot take the entry before its flag is set.
        ResponseEntry responseEntry = new ResponseEntry();
        responseEntry.setData(data);

        queueLock.lock();
        try {
            synchronized (responseQueue) {
                responseQueue.offer(responseEntry);
            }
            responseReady = true;
            queueCondition.signal();
        }
        finally {
            queueLock.unlock();
        }
    }

    /** Reads the given characteristic. */
    void readCharacteristic(BluetoothGattCharacteristic characteristic,
            long timeout) throws CommandException, InterruptedException,
            TimeoutException {

        readLock.lock();
        try {
            readDone = false;
            cancelled = false;
            pendingRead = characteristic;
            DebugLog.log();
            if (gatt.readCharacteristic(characteristic) == false) {
                throw new CharacteristicReadException(
                        "Characteristic read not initiated");
            }

            while (readDone == false
                    && cancelled == false) {
                if (timeout <= 0) {
                    readCondition.await();
                } else {
                    if (readCondition.await(timeout, TimeUnit.MILLISECONDS) == false) {
                        break;
                    }
                }
            }

            pendingRead = null;

            if (cancelled == true) {
                throw new OperationCancelledException("Operation is cancelled");
            }

            if (readDone == false) {
                throw new TimeoutException("Operation timed out");
            }

            if (readStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new GattStatusException("readCharacteristic", readStatus);
            }

            readDone = false;
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Enables or disables notifications for the given characteristic.
     */
    void setNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled, long timeout) throws CommandException,
            InterruptedException, TimeoutException {

        if (connectionState != BluetoothProfile.STATE_CONNECTED || gatt == null) {
            throw new DeviceNotConnectedException("Device not connected");
        }

        DebugLog.log();
        // Enabling locally only routes notifications to this client. The descriptor write below is
        // what makes the device send them.
        if (gatt.setCharacteristicNotification(characteristic, enabled) == false) {
            throw new NotificationException(
                    "Characteristic failed to set the notification");
        }

        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            throw new DescriptorNotFoundException("Descriptor not found");
        }

        // Only notifications are switched; indications are not requested.
        if (descriptor
                .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false) {
            throw new DescriptorValueException(
                    "Descriptor failed to set the value");
        }

        descriptorLock.lock();
        try {
            descriptorDone = false;
            cancelled = false;
            pendingDescriptor = descriptor;
            if (gatt.writeDescriptor(descriptor) == false) {
                throw new DescriptorWriteException(
                        "Descriptor write not initiated");
            }

            while (descriptorDone == false
                    && cancelled == false) {
                if (timeout <= 0) {
                    descriptorCondition.await();
                } else {
                    if (descriptorCondition.await(timeout,
                            TimeUnit.MILLISECONDS) == false) {
                        break;
                    }
                }
            }

            pendingDescriptor = null;

            if (cancelled == true) {
                throw new OperationCancelledException(
                        "Operation is cancelled");
            }

            if (descriptorDone == false) {
                throw new TimeoutException("Operation timed out");
            }

            if (descriptorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new GattStatusException("writeDescriptor",
                        descriptorStatus);
            }

            descriptorDone = false;

        }
        finally {
            descriptorLock.unlock();
        }
    }

    /** Called when the characteristic has notified. */
    void handleNotification(
            @SuppressWarnings("unused") BluetoothGattCharacteristic characteristic) {
    }

    /** Called when a response is received. */
    void onResponseReceived(@SuppressWarnings("unused") byte[] response) {
    }

    /**
     * Returns information about the device.
     * This method is available only for some readers.
     * @param infoId
     *            - Card info identifier.
     * @param timeout
     *            - Operation timeout in milliseconds.
     * @return
     *        The device information, or <code>null</code> if the reader does
     *        not support it.
     * @throws CardException
     */
    String getDeviceInfo(@SuppressWarnings("unused") int infoId, @SuppressWarnings("unused") long timeout) throws CardException {
        // Readers without device info keep this default of null.
        return null;
    }

    /**
     * Gets the battery level of the reader.
     * This method is available only for some readers.
     * @param timeout
     *            - Operation timeout in milliseconds.
     * @return The battery level. This method always returns -1 if the
     *         reader does not support it.
     * @throws CardException
     */
    int getBatteryLevel(@SuppressWarnings("unused") long timeout) throws CardException {
        return -1;
    }

    /**
     * Gets the battery status of the reader.
     * This method is available only for some readers.
     * @param timeout
     *            - Operation timeout in milliseconds.
     * @return The battery status. This method always returns 0 if the reader
     *         does not support it.
     * @throws CardException
     */
    int getBatteryStatus(@SuppressWarnings("unused") long timeout) throws CardException {
        return 0;
    }

    /**
     * Ensures that the reader is connected.
     * 
     * @throws TimeoutException
     * @throws InterruptedException
     * @throws CommandException
     */
    abstract void initializeCard(long timeout) throws CommandException, InterruptedException,
            TimeoutException;

    abstract byte[] powerOn(int voltage, long timeout) throws CommandException, InterruptedException,
            TimeoutException;

    abstract int selectProtocol(int protocol, long timeout) throws CommandException,
            InterruptedException, TimeoutException;

    abstract byte[] transmitControl(int controlCode, byte[] command,
            int offset, int length, long timeout) throws CommandException,
            InterruptedException, TimeoutException;

    abstract byte[] transmit(byte[] command, int offset,
            int length, long timeout) throws CommandException, InterruptedException,
            TimeoutException;

    abstract int getSlotCount();

    abstract void setKey(byte[] key);

    /* package */static byte computeXor(byte[] buffer, int offset, int length) {
        // XOR of length bytes starting at offset. The bytes 0x01, 0x02 and 0x04 give 0x07, and a
        // length of zero gives 0.
        byte result = 0;

        for (int i = 0; i < length; i++) {
            result = (byte) (result ^ buffer[offset + i]);
        }

        return result;
    }

    /**
     * Called when the card state has changed. When a card is inserted or
     * removed, it signals the presence condition and wakes up the terminal
     * manager waiting for a change.
     */
    void onCardPresenceChanged(int previousState, int currentState) {
        // Only transitions across the presence threshold of 1 signal. A change from 2 to 6 wakes
        // nobody; a change from 1 to 2 does.
        if (((previousState > 1) && (currentState <= 1))
                || ((previousState <= 1) && (currentState > 1))) {
            DebugLog.log();
            // The presence lock is released before the manager lock is taken, so the two are never
            // held together here.
            presenceLock.lock();
            try {
                cardPresenceChanged = true;
                presenceCondition.signal();
            }
            finally {
                presenceLock.unlock();
            }

            if (listener != null) {
                // The cast requires the listener to be a ManagerListener. Setting the manager's
                // changed flag wakes a waitForChange in progress.
                BluetoothTerminalManager.ManagerListener managerListener = (BluetoothTerminalManager.ManagerListener) listener;
                managerListener.manager.lock.lock();
                try {
                    managerListener.manager.changed = true;
                    managerListener.manager.changeCondition.signal();
                }
                finally {
                    managerListener.manager.lock.unlock();
                }
            }
        }
    }

    /**
     * The implementation of {@code waitForCardAbsent()} and
     * {@code waitForCardPresent()}.
     */
    private boolean waitForCard(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException(
                    "Timeout must not be negative: " + timeout);
        }

        // Returns at once when the terminal is already in the wanted state.
        boolean cardPresent = isCardPresent();

        if (present == cardPresent) {
            return true;
        }

        boolean changed = false;
        while (present != cardPresent) {
            presenceLock.lock();
            try {
                // The flag is reset before each wait, so only a change signalled after this point
                // ends it.
                cardPresenceChanged = false;

                while (cardPresenceChanged == false) {
                    // Zero waits forever; negative values were rejected above. The timeout applies
                    // to each wait rather than the whole call, so two changes can take up to twice
                    // the timeout.
                    if (timeout == 0) {
                        presenceCondition.await();
                    } else {
                        if (presenceCondition.await(timeout,
                                TimeUnit.MILLISECONDS) == false) {
                            break;
                        }
                    }
                }

                changed = cardPresenceChanged;

                // A wait that times out returns false without checking presence again.
                if (changed == false) {
                    break;
                }

                // The signalled change may have been the opposite one, such as a removal while
                // waiting for presence. In that case the loop waits again.
                cardPresent = isCardPresent();
            }
            catch (InterruptedException e) {
                throw new CardException("waitForCard() failed", e);
            }
            finally {
                presenceLock.unlock();
            }
        }

        // True only when the last wait saw a change and presence now matches.
        return changed;
    }
}
