package com.datalogic.iptech.evl.event;

/** Stand-in for the EVL library's event registration (part of a device's library). */
public class EvlEventRegistrationParams {
    public int eventType;
}
