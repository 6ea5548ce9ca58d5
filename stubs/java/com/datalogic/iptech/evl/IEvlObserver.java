package com.datalogic.iptech.evl;

/** Stand-in for the EVL library's observer (part of a device's library): told each notification ID. */
public interface IEvlObserver {
    void NotificationCallback(long notificationID);
}
