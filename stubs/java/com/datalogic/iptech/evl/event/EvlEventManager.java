package com.datalogic.iptech.evl.event;

import com.datalogic.iptech.evl.utils.EVLException;

/**
 * Stand-in for the EVL library's event manager (part of a device's library). The stand-in engine
 * raises no events, so GetEvent() answers 0, none left.
 */
public class EvlEventManager {
    private final long id;

    public EvlEventManager(long id) {
        this.id = id;
    }

    public long GetID() {
        return id;
    }

    public int GetEvent() throws EVLException {
        return 0;
    }
}
