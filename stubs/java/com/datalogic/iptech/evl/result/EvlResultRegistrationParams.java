package com.datalogic.iptech.evl.result;

/** Stand-in for the EVL library's result registration (part of a device's library). */
public class EvlResultRegistrationParams {
}
