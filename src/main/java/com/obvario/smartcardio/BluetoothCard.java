/*
 * javax.smartcardio Card built on a BaseReader. The constructor powers the card on and selects a
 * protocol. Every APDU from the basic channel or a logical channel goes through exchange, which
 * codes the channel into the class byte and loops over 61xx and 6Cxx replies. Exclusive access has
 * one owner thread, guarded by the card's monitor and checked before every exchange and control
 * command. After disconnect, channel calls throw IllegalStateException.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card in a {@link BaseReader}, powered on and with its protocol selected. Its channels send
 * APDUs through the reader.
 */
class BluetoothCard extends Card {

    private final BaseReader reader;
    private final ATR atr;
    private final int protocol;
    private final CardChannel basicChannel;
    private Thread exclusiveOwner;
    private volatile boolean connected;

    /**
     * Powers the card on and selects the protocol.
     *
     * @param protocol
     *            <code>"*"</code>, <code>"T=0"</code> or <code>"T=1"</code>.
     * @throws IllegalArgumentException
     *             If the protocol is none of these.
     */
    BluetoothCard(BaseReader reader, String protocol) throws CardRemovedException,
            CommandException, InterruptedException, TimeoutException {
        // Protocol bit mask passed to setProtocol: 1 is T=0, 2 is T=1 and 3 offers both. "*" is
        // matched exactly, while the T= names ignore case.
        int protocols;
        if (protocol.equals("*")) {
            protocols = 3;
        } else if (protocol.equalsIgnoreCase("T=0")) {
            protocols = 1;
        } else if (protocol.equalsIgnoreCase("T=1")) {
            protocols = 2;
        } else {
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }

        this.reader = reader;
        // powerOn must run before protocol selection, and its returned bytes become the ATR. A
        // failure in either step throws from the constructor, so no half-built card is returned.
        this.atr = new ATR(reader.powerOn(2));
        // The readers give 0 when no protocol could be selected.
        this.protocol = reader.setProtocol(protocols);
        if (this.protocol == 0) {
            throw new CommandException("Protocol selection failed");
        }
        this.basicChannel = new Channel(0);
        this.connected = true;
    }

    /**
     * @return <code>true</code> until the card is disconnected, removed or powered off.
     */
    boolean isConnected() {
        // connected only reflects disconnect. A card state other than 6, ProtocolHandler's
        // specific state, makes this false even before disconnect.
        synchronized (reader.frameState) {
            return connected && (reader.frameState.getCardState() == 6);
        }
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {
        // Any value other than 1 reads as T=1; the constructor has already rejected 0.
        return (protocol == 1) ? "T=0" : "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        checkConnected();
        return basicChannel;
    }

    /**
     * Opens a logical channel with MANAGE CHANNEL; the card assigns its number.
     */
    @Override
    public CardChannel openLogicalChannel() throws CardException {
        // MANAGE CHANNEL open with Le 1 goes out on channel 0, which leaves the class byte
        // unchanged.
        byte[] response = exchange(new byte[] { 0x00, 0x70, 0x00, 0x00, 0x01 }, 0);
        // A good reply is exactly the new channel number followed by 90 00; for example, 01 90 00
        // opens channel 1.
        if (response.length != 3 || response[1] != (byte) 0x90 || response[2] != 0x00) {
            throw new CardException("openLogicalChannel() failed, card response: "
                    + HexUtil.toHex(response));
        }
        return new Channel(response[0] & 0xFF);
    }

    @Override
    public synchronized void beginExclusive() throws CardException {
        checkConnected();
        // There is only one owner at a time, so a second beginExclusive from the owner itself also
        // fails.
        if (exclusiveOwner != null) {
            throw new CardException("Exclusive access already assigned to " + exclusiveOwner);
        }
        exclusiveOwner = Thread.currentThread();
    }

    @Override
    public synchronized void endExclusive() throws CardException {
        checkConnected();
        if (exclusiveOwner != Thread.currentThread()) {
            throw new IllegalStateException("Exclusive access not assigned to current thread");
        }
        exclusiveOwner = null;
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkAccess();
        try {
            return reader.transmitControl(controlCode, command, 0, command.length);
        } catch (CommandException | InterruptedException | TimeoutException e) {
            throw new CardException("transmitControlCommand() failed", e);
        }
    }

    /**
     * Ends the connection. With <code>reset</code> the card is reset, otherwise it stays powered.
     */
    @Override
    public void disconnect(boolean reset) throws CardException {
        // A second disconnect returns at once, so reset is only applied the first time.
        if (!connected) {
            return;
        }
        connected = false;
        // The owner is cleared under the card's monitor, like beginExclusive, endExclusive and
        // checkAccess, which are all synchronized.
        synchronized (this) {
            exclusiveOwner = null;
        }
        if (reset) {
            try {
                reader.powerOn(1);
            } catch (CommandException | InterruptedException | TimeoutException e) {
                throw new CardException("disconnect() failed", e);
            }
        }
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Card has been disconnected");
        }
    }

    private synchronized void checkAccess() throws CardException {
        checkConnected();
        if (exclusiveOwner != null && exclusiveOwner != Thread.currentThread()) {
            throw new CardException("Exclusive access assigned to another thread");
        }
    }

    /**
     * Sends an APDU on a channel and returns the response with its status word. The channel is
     * coded in the class byte of interindustry commands. 61xx fetches the rest with GET RESPONSE,
     * and 6Cxx repeats the command with Le = xx.
     */
    private byte[] exchange(byte[] command, int channel) throws CardException {
        checkAccess();
        // The array is cloned because the class byte and Le are rewritten in place, and the
        // caller's array must not change.
        command = command.clone();
        // Only interindustry class bytes (bit 0x80 clear) get a channel. Channels 1 to 3 go in the
        // low two bits; channels 4 and up set 0x40 and put the channel minus 4 in the low nibble.
        // For example, CLA 00 becomes 02 on channel 2 and 41 on channel 5.
        if ((command[0] & 0x80) == 0 && channel > 0) {
            command[0] = (byte) ((channel < 4) ? ((command[0] & 0xBC) | channel)
                    : ((command[0] & 0xB0) | 0x40 | (channel - 4)));
        }

        byte[] data = new byte[0];
        try {
            // There are at most 32 round trips in all, counting both GET RESPONSE and Le retries,
            // so a card that keeps answering 61xx or 6Cxx cannot loop forever.
            for (int i = 0; i < 32; i++) {
                byte[] response = reader.transmitApdu(command, 0, command.length);
                int length = response.length;
                if (length < 2) {
                    throw new CardException("Response too short: " + HexUtil.toHex(response));
                }
                int sw1 = response[length - 2] & 0xFF;
                // On 6Cxx the last command byte is replaced by SW2 and the same command is sent
                // again. A 4-byte command has no Le to replace, so it falls through and the 6Cxx
                // reply is returned.
                if (sw1 == 0x6C && command.length > 4) {
                    command[command.length - 1] = response[length - 1];
                    continue;
                }
                byte[] joined = Arrays.copyOf(data, data.length + length);
                System.arraycopy(response, 0, joined, data.length, length);
                // Any other status ends the exchange and returns all gathered data plus this
                // reply, status word included.
                if (sw1 != 0x61) {
                    return joined;
                }
                // The status word of a 61xx is dropped; the data before it is kept.
                data = Arrays.copyOf(joined, joined.length - 2);
                // GET RESPONSE keeps the class byte that is already channel-coded and asks for SW2
                // bytes. Example: the reply AA BB 61 03 keeps AA BB and sends 00 C0 00 00 03; a
                // following reply CC DD EE 90 00 returns AA BB CC DD EE 90 00.
                command = new byte[] { command[0], (byte) 0xC0, 0x00, 0x00, response[length - 1] };
            }
        } catch (CommandException | InterruptedException | TimeoutException e) {
            throw new CardException("transmit() failed", e);
        }
        throw new CardException("Too many GET RESPONSE or Le retries");
    }

    /**
     * A channel of this card: 0 is the basic channel, others are logical channels.
     */
    private class Channel extends CardChannel {

        private final int number;
        private boolean closed;

        Channel(int number) {
            this.number = number;
        }

        @Override
        public Card getCard() {
            return BluetoothCard.this;
        }

        @Override
        public int getChannelNumber() {
            checkOpen();
            return number;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            checkOpen();
            return new ResponseAPDU(exchange(command.getBytes(), number));
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            checkOpen();
            byte[] commandBytes = new byte[command.remaining()];
            command.get(commandBytes);
            // All remaining command bytes are consumed. If response has less room than the reply,
            // put throws BufferOverflowException after the card has already answered.
            byte[] responseBytes = exchange(commandBytes, number);
            response.put(responseBytes);
            return responseBytes.length;
        }

        /**
         * Closes a logical channel with MANAGE CHANNEL. The basic channel cannot be closed.
         */
        @Override
        public void close() throws CardException {
            if (number == 0) {
                throw new IllegalStateException("Cannot close basic channel");
            }
            if (closed) {
                return;
            }
            // The channel is marked closed before sending, so it stays closed even when MANAGE
            // CHANNEL fails or throws.
            closed = true;
            // The command is sent on the channel being closed, so that channel's number is coded
            // into the class byte and is also named in P2.
            byte[] response = exchange(new byte[] { 0x00, 0x70, (byte) 0x80, (byte) number }, number);
            if (response.length != 2 || response[0] != (byte) 0x90 || response[1] != 0x00) {
                throw new CardException("close() failed, card response: " + HexUtil.toHex(response));
            }
        }

        private void checkOpen() {
            checkConnected();
            if (closed) {
                throw new IllegalStateException("Logical channel has been closed");
            }
        }
    }
}
