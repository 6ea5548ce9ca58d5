/*
 * Presents the contact-card slot of an owning Amr220Terminal as a terminal of its own, sharing the
 * owner's manager and device and forwarding each card operation to the owner while holding the
 * owner's monitor. powerOn resets the protocol handler, drives the owner's power-off and
 * warm-reset calls, and parses the returned ATR into the handler. selectProtocol then picks T1 or
 * T0 from the caller's mask and the card's supported protocols, sends the parameters, and on a
 * failure with a nonzero speed level re-powers the card once and tries again. Card state 6 in the
 * frame state records a selected protocol, and powerOn uses it to reapply the parameters after a
 * reset.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

/**
 * Represents an ICC slot of an ACS terminal.
 */
class IccSlot extends Amr220Terminal {
    /**
     * Owning terminal; every device operation goes through it, locked on its monitor so both slots
     * of one device never talk to it at the same time.
     */
    private final Amr220Terminal reader;
    
    /**
     * Drives the retry loop in selectProtocol: PENDING keeps it running, SUCCESS and FAILURE end
     * it.
     */
    private enum Outcome {
        SUCCESS,
        FAILURE,
        PENDING
    }
    
    /**
     * Constructor.
     * 
     * @param reader the terminal that owns this slot.
     */
    IccSlot(Amr220Terminal reader) {
        // The slot reuses the owner's manager and device rather than opening its own.
        super(reader.getManager(), reader.getDevice());
        this.reader = reader;
        
        /* Initialize the registers. */
        frameState.setProtocolTypes(3);
        // Protocol types 3 set both the T0 bit 1 and the T1 bit 2; card state starts at 0, so no
        // protocol counts as selected until selectProtocol succeeds.
        frameState.setCardState(0);
        frameState.setDefaultClock(4800);
        frameState.setMaxClock(4800);
        frameState.setDefaultDataRate(12903);
        frameState.setMaxDataRate(75000);
        frameState.setMaxIfsd(254);
    }
    
    @Override
    int getConnectionState() {
        return reader.getConnectionState();
    }
    
    @Override
    byte[] powerOn(int mode, long timeout) 
        throws CommandException, InterruptedException, TimeoutException {
        
        byte[] atrBytes = null;
        
        // Clears ATR and protocol data in every mode, so mode 0 and unknown modes return null and
        // leave an empty handler.
        protocolHandler.reset();
        
        switch (mode) {
        case 0:
            /* Power off ICC. */
            synchronized (reader) {
                reader.powerOff((byte) 1, timeout);
            }
            break;
            
        // No break here: after the power-off and a 10 ms pause, control runs on into case 2.
        case 1:
            /* Power off ICC. */
            synchronized (reader) {
                reader.powerOff((byte) 1, timeout);
            }
            /* Wait, then fall through to power on. */
            Thread.sleep(10L);
        case 2:
            /* Power on ICC. */
            synchronized (reader) {
                atrBytes = reader.warmReset((byte) 1, timeout);
            }

            // The handler keeps its own copy, apart from the array returned to the caller.
            protocolHandler.setAtr(atrBytes.clone());
            protocolHandler.parseAtr();

            /* Reapply the parameters if a protocol is already selected. */
            if (frameState.getCardState() == 6) {
                // State 6 means an earlier selectProtocol succeeded; the freshly parsed handler is
                // sent again so the selection still holds after the reset.
                synchronized (reader) {
                    reader.setProtocol((byte) 1, protocolHandler, timeout);
                }
            }
        }
        
        return atrBytes;
    }

    @Override
    int selectProtocol(int protocolMask, long timeout)
        throws CommandException, InterruptedException, TimeoutException {
        
        Outcome outcome;
        
        /* Check if protocols match with the terminal. */
        if ((frameState.getProtocolTypes() & protocolMask) == 0) {
            // With protocol types 3, this fails only for a mask with neither bit 1 nor bit 2 set.
            throw new ProtocolMismatchException(
                "Preferred protocols does not match with the terminal");
        }
        
        /* Check if there is at least a matching protocol, preferring T1. */
        if (((protocolMask & 2) != 0) && 
            ((protocolHandler.getSupportedProtocols() & 2) != 0)) {
            
            /* Picked T1. */
            protocolMask = 2;
        } else
        if (((protocolMask & 1) != 0) && 
            ((protocolHandler.getSupportedProtocols() & 1) != 0)) {
            
            /* Picked T0. */
            protocolMask = 1;
        } else {
            throw new ProtocolMismatchException(
                "Preferred protocols does not match with the card");
        }
        
        /* Prepare to send the parameters. */
        outcome = Outcome.PENDING;
        // Read after an attempt: success takes the negotiated rate indices from it, and failure
        // checks its speed level.
        TransferCounters counters = protocolHandler.getCounters();
        
        while (outcome == Outcome.PENDING) {
            // Set again on each pass because a retry's powerOn resets the handler.
            if ((protocolMask & 2) != 0) {
                protocolHandler.setProtocol(2);
            } else {
                protocolHandler.setProtocol(1);
            }
            
            /* Try to set the protocol parameters. */
            try {
                synchronized (reader) {
                    reader.setProtocol((byte) 1, protocolHandler, timeout);
                }
                outcome = Outcome.SUCCESS;
            } catch (CommandException ex) {
                // Command and timeout failures both end as FAILURE; an InterruptedException still
                // propagates out.
                outcome = Outcome.FAILURE;
            } catch (TimeoutException ex) {
                outcome = Outcome.FAILURE;
            }
            
            /* Check if successful. */
            if (outcome == Outcome.SUCCESS) {
                /* Save the negotiated parameters. */
                protocolHandler.setSelectedBitRateIndex(counters.getBitRateIndex());
                protocolHandler.setSelectedClockRateIndex(counters.getClockRateIndex());
                break;
            }
            
            // A failure with speed level 0 gives up at once; otherwise the level is cleared, so
            // the next failure ends the loop unless the attempt raises it again.
            if (counters.getSpeedLevel() == 0) {
                break;
            }
            
            /* Clear the count and reset the card before retrying. */
            counters.setSpeedLevel(0);
            
            try {
                // Mode 1 powers off, pauses and warm resets, re-reading the ATR before the next
                // attempt; an error here ends the loop as FAILURE.
                powerOn(1);
                outcome = Outcome.PENDING;
            } catch (CommandException ex) {
                outcome = Outcome.FAILURE;
            } catch (TimeoutException ex) {
                outcome = Outcome.FAILURE;
            }
        }
        
        if (outcome == Outcome.SUCCESS) {
            /* Mark the protocol as selected. */
            frameState.setCardState(6);
        } else {
            // Protocol 0 clears the choice, so a failed selection leaves card state unchanged and
            // returns the handler's cleared protocol.
            protocolHandler.setProtocol(0);
        }
        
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
        // The suffix tells this slot apart from the owning terminal and the contactless slot.
        return (super.getName() + " ICC");
    }
    
    @Override
    byte[] transmit(byte[] in, int offset, int size, long timeout)
        throws CommandException, InterruptedException, TimeoutException {
        
        byte[] out = null;
        
        synchronized (reader) {
            // Slot number 1 is passed with the APDU, as in the power and protocol calls.
            out = reader.transmitApduWithCode((byte) 1, in, offset, size, timeout);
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
            reader.setKey(key);
        }
    }
    
    @Override
    synchronized void disconnect() {
        // Disconnecting the slot disconnects the whole owning terminal.
        reader.disconnect();
    }
}
