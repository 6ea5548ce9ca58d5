package com.datalogic.iptech.evl;

import com.datalogic.iptech.evl.command.EvlCommandManager;
import com.datalogic.iptech.evl.event.EvlEventManager;
import com.datalogic.iptech.evl.event.EvlEventRegistrationParams;
import com.datalogic.iptech.evl.result.EvlResult;
import com.datalogic.iptech.evl.result.EvlResultManager;
import com.datalogic.iptech.evl.result.EvlResultRegistrationParams;
import com.datalogic.iptech.evl.utils.EVLException;

/**
 * Stand-in for the MobyData (Datalogic EVL) scan engine library (a device, not available here).
 * hold() puts a code before the scanner: a phase started with PhaseOn reads it once, queues it as
 * a result and notifies the observer with the result manager's ID; an empty code is one the engine
 * could not read (no result). With nothing held the phase reads nothing. The calls answer 1 for
 * success; setFitted(false) takes the engine out, so EVLCreate answers 0. After EVLDestroy the
 * managers throw.
 */
public class EvlManager {
    private static final EvlManager instance = new EvlManager();
    private static boolean fitted = true;
    private static byte[] held = null;
    private static int heldSymbology;

    private IEvlObserver observer = null;
    private EvlCommandManager commandManager = null;
    private EvlResultManager resultManager = null;
    private long nextId = 1;
    private boolean phaseOn = false;
    private boolean phaseRead = false;
    private boolean scanEnabled = true;

    public static EvlManager getEvlInstance() {
        return instance;
    }

    public static void setFitted(boolean fitted) {
        EvlManager.fitted = fitted;
    }

    /** Puts a code before the scanner, or takes it away with null. */
    public static void hold(byte[] code, int symbology) {
        synchronized (instance) {
            held = code;
            heldSymbology = symbology;
            instance.read();
        }
    }

    public synchronized int EVLCreate(IEvlObserver observer) throws EVLException {
        if (!fitted) {
            return 0;
        }
        this.observer = observer;
        commandManager = new EvlCommandManager(this);
        return 1;
    }

    public synchronized int EVLDestroy() throws EVLException {
        observer = null;
        commandManager = null;
        resultManager = null;
        phaseOn = false;
        return 1;
    }

    public synchronized EvlCommandManager GetCommandManager() throws EVLException {
        checkCreated();
        return commandManager;
    }

    public synchronized EvlResultManager CreateResultManager(EvlResultRegistrationParams params) throws EVLException {
        checkCreated();
        resultManager = new EvlResultManager(nextId++);
        return resultManager;
    }

    public synchronized EvlEventManager CreateEventManager(EvlEventRegistrationParams params) throws EVLException {
        checkCreated();
        return new EvlEventManager(nextId++);
    }

    /** Whether this engine instance is created; the managers work only then. */
    public synchronized void checkCreated() throws EVLException {
        if (observer == null) {
            throw new EVLException("EVL not created");
        }
    }

    /** Starts or ends a phase, in which the engine reads once. */
    public synchronized void setPhase(boolean on) throws EVLException {
        checkCreated();
        phaseOn = on;
        phaseRead = false;
        read();
    }

    /** NativeLib's switch: while off, a phase reads nothing. */
    public synchronized void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    private void read() {
        if (!phaseOn || phaseRead || !scanEnabled || held == null || held.length == 0 || resultManager == null) {
            return;
        }
        phaseRead = true;
        EvlResult result = new EvlResult();
        result.stringValue = held.clone();
        result.stringLength = held.length;
        result.symbology = heldSymbology;
        resultManager.add(result);
        observer.NotificationCallback(resultManager.GetID());
    }
}
