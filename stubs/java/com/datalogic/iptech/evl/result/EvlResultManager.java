package com.datalogic.iptech.evl.result;

import com.datalogic.iptech.evl.utils.EVLException;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for the EVL library's result queue (part of a device's library); null when empty. */
public class EvlResultManager {
    private final long id;
    private final ConcurrentLinkedQueue<EvlResult> results = new ConcurrentLinkedQueue<>();

    public EvlResultManager(long id) {
        this.id = id;
    }

    public long GetID() {
        return id;
    }

    public void add(EvlResult result) {
        results.add(result);
    }

    public EvlResult GetResult() throws EVLException {
        return results.poll();
    }
}
