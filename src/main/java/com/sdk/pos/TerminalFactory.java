/*
 * Singleton, created on the first getInstance call, that records which Device is active and
 * creates the matching hardware terminal singleton when a device is selected. Clearing resets both
 * its own record and the shared AbstractTerminal state.
 */
package com.sdk.pos;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.SUNMI_P2Terminal;
import com.torrovik.cardterminal.hal.p2000l.P2000LTerminal;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;

public class TerminalFactory {
    
    private static TerminalFactory instance;
    private Device currentDevice = null;
    
    public static TerminalFactory getInstance() {
        if (instance == null) {
            instance = new TerminalFactory();
        }
        return instance;
    }
    
    public void initTerminal(Device terminalType) {
        // Clearing first means a null or unmatched type never leaves a previous terminal active.
        clearTerminal();
        
        if(terminalType == null) {
            return;
        }
        
        switch (terminalType) {
            case P2000L:
                 // This call is made only to create the terminal instance; its return value is
                 // discarded.
                 P2000LTerminal.getInstance();
                 break;
            case T1:
                 T1Terminal.getInstance();
                 break;
            case TAP2PHONE:
                 Tap2PhoneTerminal.getInstance();
                 break;
            case SUNMI_P2:
                SUNMI_P2Terminal.getInstance();
                break;
            // Any other Device value creates no terminal but is still recorded as the current
            // device below.
            default:
                break;
            
        }
        currentDevice = terminalType;
    }
    
    public void clearTerminal() {
        currentDevice = null;
        AbstractTerminal.clearTerminal();
    }
    
    public boolean terminalIsInit(Device terminalType) {
        // This is a reference comparison, so passing null returns true when nothing is
        // initialised.
        return (currentDevice == terminalType);
    }
    
    public Device getDevice() {
        return currentDevice;
    }
}
