/*
 * Tracks the current command name and whether it is in its BEFORE or AFTER phase, plus a flag for
 * the PIN entry screen.
 */
package com.sdk.common;

/**
 * Holds the current command id and whether it is before or after execution.
 */
public abstract class CashboxLogicAdapter {
    /**
     * Both stay null until the first setCurrentCommandState call.
     */
    String currentCommandId = null;
    String currentCommandState = null;
    boolean isEnterPinFragment = false;

    public String getCurrentCommandId() {
        return currentCommandId;
    }

    public String getCurrentCommandState() {
        return currentCommandState;
    }

    public boolean isEnterPinFragment() {
        return isEnterPinFragment;
    }

    public void setEnterPinFragment(boolean isEnterPinFragment) {
        this.isEnterPinFragment = isEnterPinFragment;
    }

    /**
     * isBefore true stores "BEFORE", false stores "AFTER"; the name is stored as given.
     */
    public void setCurrentCommandState(String name, boolean isBefore) {
        currentCommandId = name;
        if (isBefore) {
            currentCommandState = "BEFORE";
        } else {
            currentCommandState = "AFTER";
        }
    }

}
