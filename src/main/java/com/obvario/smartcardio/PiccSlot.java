/*
 * Presents the contactless-card slot of an owning Amr220Terminal as a terminal of its own, sharing
 * the owner's manager and device and forwarding each card operation to the owner while holding the
 * owner's monitor. powerOn resets the protocol handler, powers the card off and on through the
 * owner's PICC calls with fixed command parameters, and parses the returned ATR. selectProtocol
 * only records T1 or T0 in the handler and marks card state 6; it sends nothing to the reader.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

/**
 * Represents an PICC slot of an ACS terminal.
 */
class PiccSlot extends Amr220Terminal {
    /**
     * Owning terminal; locking on it keeps this slot's traffic from interleaving with the contact
     * slot's.
     */
    private final Amr220Terminal reader;
    
    /**
     * These three values are set once in the constructor and passed unchanged to every powerOnPicc
     * call.
     */
    private byte commandClass;
    private byte pollInterval;
    private int pollCount;
    
    /**
     * Constructor.
     * 
     * @param reader the terminal that owns this slot.
     */
    PiccSlot(Amr220Terminal reader) {
        // The slot reuses the owner's manager and device rather than opening its own.
        super(reader.getManager(), reader.getDevice());
        this.reader = reader;
        
        /* Parameters used when powering on the PICC. */
        commandClass = (byte) 0xFF;
        pollInterval = 10;
        pollCount = 100;
        
        /* Initialize the registers. */
        frameState.setProtocolTypes(2);
        // Protocol types 2 set only the T1 bit, so a mask asking for T0 alone fails the terminal
        // check in selectProtocol.
        frameState.setCardState(0);
        frameState.setDefaultClock(4000);
        frameState.setMaxClock(4000);
        frameState.setDefaultDataRate(10752);
        frameState.setMaxDataRate(129032);
        frameState.setMaxIfsd(512);
    }
    
    @Override
    int getConnectionState() {
        return reader.getConnectionState();
    }
    
    @Override
    byte[] powerOn(int mode, long timeout) 
        throws CommandException, InterruptedException, TimeoutException {
        
        byte[] atrBytes = null;
        
        // Clears ATR and protocol data in every mode, so mode 0 and unknown modes return null.
        protocolHandler.reset();
        
        switch (mode) {
        case 0:
            /* Power off PICC. */
            synchronized (reader) {
                reader.powerOffPicc(timeout);
            }
            break;
            
        // No break here: after the power-off and a 10 ms pause, control runs on into case 2.
        case 1:
            /* Power off PICC. */
            synchronized (reader) {
                reader.powerOffPicc(timeout);
            }
            /* Wait, then fall through to power on. */
            Thread.sleep(10L);
        case 2:
            /* Power on PICC. */
            synchronized (reader) {
                atrBytes = reader.powerOnPicc(
                    commandClass, 
                    pollInterval, 
                    pollCount, 
                    timeout);
            }
            
            // The handler keeps its own copy, apart from the array returned to the caller.
            protocolHandler.setAtr(atrBytes.clone());
            protocolHandler.parseAtr();
        }
        
        return atrBytes;
    }
    
    @Override
    int selectProtocol(int protocolMask, long timeout)
        throws CommandException, InterruptedException, TimeoutException {
        
        /* Check if protocols match with the terminal. */
        if ((frameState.getProtocolTypes() & protocolMask) == 0) {
            throw new ProtocolMismatchException(
                "Preferred protocols does not match with the terminal");
        }
        
        /* Check if there is at least a matching protocol, preferring T1. */
        if (((protocolMask & 2) != 0) && 
            ((protocolHandler.getSupportedProtocols() & 2) != 0)) {
            
            // The choice is only recorded in the handler; unlike the contact slot, no parameters
            // go to the reader.
            protocolHandler.setProtocol(2);
        } else
        if (((protocolMask & 1) != 0) && 
            ((protocolHandler.getSupportedProtocols() & 1) != 0)) {
            
            protocolHandler.setProtocol(1);
        } else {
            throw new ProtocolMismatchException(
                "Preferred protocols does not match with the card");
        }
        
        /* Mark the protocol as selected. */
        frameState.setCardState(6);
        
        return protocolHandler.getProtocol();
    }

    @Override
    void initializeCard(long timeout) 
        throws CommandException, InterruptedException, TimeoutException {
        
        synchronized (reader) {
            reader.initializeCard(timeout);
        }
    }

    @Override
    public String getName() {
        // The suffix tells this slot apart from the owning terminal and the contact slot.
        return (super.getName() + " PICC");
    }
    
    @Override
    byte[] transmit(byte[] in, int offset, int size, long timeout)
        throws CommandException, InterruptedException, TimeoutException {
        
        byte[] out = null;
        
        synchronized (reader) {
            // Unlike the contact slot, no slot number goes with the APDU.
            out = reader.transmitApdu(in, offset, size, timeout);
        }
        
        return out;
    }
    
    @Override
    byte[] transmitControl(int code, byte[] in, int offset, int size,
        long timeout) throws CommandException, InterruptedException, 
        TimeoutException {
        
        byte[] out = null;
        
        synchronized (reader) {
            out = reader.transmitControl(code, in, offset, size, timeout);
        }
        
        return out;
    }
    
    @Override
    void setKey(byte[] key) {
        // The owning terminal authenticates for both slots, so the key is set there.
        synchronized (reader) {
            // The key is stored on the owning terminal, so both slots use the same one.
            reader.setKey(key);
        }
    }
    
    @Override
    synchronized void disconnect() {
        // Disconnecting the slot disconnects the whole owning terminal.
        reader.disconnect();
    }
}
