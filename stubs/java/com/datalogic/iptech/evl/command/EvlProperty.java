package com.datalogic.iptech.evl.command;

/** Stand-in for the EVL library's engine property (part of a device's library): an ID and a value. */
public class EvlProperty {
    public final int id;
    public int value;

    public EvlProperty(int id) {
        this.id = id;
    }

    public EvlProperty(int id, int value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }
}
