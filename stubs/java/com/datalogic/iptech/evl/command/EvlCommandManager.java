package com.datalogic.iptech.evl.command;

import com.datalogic.iptech.evl.EvlManager;
import com.datalogic.iptech.evl.utils.EVLException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EVL library's command manager (part of a device's library). Properties are
 * written only between OpenConfig and CloseConfig, and read back once written (0 for one never
 * written); the phase reads the code held before the scanner, and the aimer has nothing to show.
 */
public class EvlCommandManager {
    private final EvlManager engine;
    private final Map<Integer, Integer> properties = new HashMap<>();
    private boolean configOpen = false;

    public EvlCommandManager(EvlManager engine) {
        this.engine = engine;
    }

    public int PhaseOn() throws EVLException {
        engine.setPhase(true);
        return 1;
    }

    public int PhaseOff() throws EVLException {
        engine.setPhase(false);
        return 1;
    }

    public int AimStart() throws EVLException {
        engine.checkCreated();
        return 1;
    }

    public int AimStop() throws EVLException {
        engine.checkCreated();
        return 1;
    }

    public int OpenConfig() throws EVLException {
        engine.checkCreated();
        configOpen = true;
        return 1;
    }

    public int CloseConfig() throws EVLException {
        engine.checkCreated();
        configOpen = false;
        return 1;
    }

    public int SetProperty(EvlProperty property) throws EVLException {
        return SetProperties(new EvlProperty[]{property});
    }

    public int SetProperties(EvlProperty[] props) throws EVLException {
        engine.checkCreated();
        if (!configOpen) {
            return 0;
        }
        for (EvlProperty property : props) {
            properties.put(property.id, property.value);
        }
        return 1;
    }

    public int GetProperty(EvlProperty property) throws EVLException {
        return GetProperties(new EvlProperty[]{property});
    }

    public int GetProperties(EvlProperty[] props) throws EVLException {
        engine.checkCreated();
        int result = 1;
        for (EvlProperty property : props) {
            Integer value = properties.get(property.id);
            if (value == null) {
                result = 0;
            } else {
                property.value = value;
            }
        }
        return result;
    }
}
