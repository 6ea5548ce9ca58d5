package com.obvario.smartcardio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * Represents a list of available Bluetooth smart card reader. It implements the
 * {@link CardTerminals} class of the {@link javax.smartcardio} package.
 */
class TerminalList extends CardTerminals {

    private BluetoothTerminalManager manager;
    private final List<BaseReader> terminals;

    private boolean waitingForChange;

    TerminalList(BluetoothTerminalManager manager) {
        this.manager = manager;
        // The list is shared with the manager, and every walk over it synchronizes on it.
        this.terminals = manager.getTerminals();
    }

    /**
     * Returns a {@link List} containing the terminals matching the given
     * state.
     * 
     * @param state
     *            - The state of a terminal. See
     *            {@link CardTerminals#list(javax.smartcardio.CardTerminals.State)
     *            list()} for more information on this parameter.
     * @throws NullPointerException
     *             - if the state is null.
     * @throws CardException
     * @return The unmodifiable list of matching terminals.
     */
    @Override
    public synchronized List<CardTerminal> list(State state) throws CardException {
        List<CardTerminal> matches = new ArrayList<CardTerminal>();

        if (state == null) {
            throw new NullPointerException();
        }

        // Before any waitForChange there are no snapshots to compare, so insertion and removal
        // fall back to current presence.
        if (waitingForChange == false) {
            if (state == State.CARD_INSERTION) {
                state = State.CARD_PRESENT;
            } else if (state == State.CARD_REMOVAL) {
                state = State.CARD_ABSENT;
            }
        }

        // isCardPresent may reconnect each reader while the list lock is held.
        synchronized (terminals) {
            for (BaseReader terminal : terminals) {
                switch (state) {
                case ALL:
                    matches.add(terminal);
                    break;
                case CARD_PRESENT:
                    if (terminal.isCardPresent() == true) {
                        matches.add(terminal);
                    }
                    break;
                case CARD_ABSENT:
                    if (terminal.isCardPresent() == false) {
                        matches.add(terminal);
                    }
                    break;
                case CARD_INSERTION:
                    if (terminal.isCardInserted() == true) {
                        matches.add(terminal);
                    }
                    break;
                case CARD_REMOVAL:
                    if (terminal.isCardRemoved() == true) {
                        matches.add(terminal);
                    }
                    break;
                default:
                    // Unreachable for the five State values handled above.
                    throw new CardException("Unknown state: " + state);
                }
            }
        }

        return Collections.unmodifiableList(matches);
    }

    /**
     * Waits for a change of card presence in any of the terminals.
     * 
     * @param timeout
     *            In milliseconds the timeout of this task.
     * 
     * @throws CardException
     */
    @Override
    public synchronized boolean waitForChange(long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }

        // From here on, list() answers insertion and removal from the snapshots.
        waitingForChange = true;
        synchronized (terminals) {
            // Takes a baseline snapshot so changes during the wait can be seen afterwards.
            for (BaseReader terminal : terminals) {
                terminal.updateCardState();
            }
        }

        boolean change = manager.waitForChange(timeout);
        // The second snapshot pairs with the first, so a state of 1 before and 2 after shows as an
        // insertion in list().
        if (change == true) {
            synchronized (terminals) {
                for (BaseReader terminal : terminals) {
                    terminal.updateCardState();
                }
            }
        }

        return change;
    }
}
