/*
 * Gives code outside the onboarding package a way to set the shared debug-token-created flag held
 * in T2POnboarding.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.onboarding.T2POnboarding;

public class DebugTokenState {
    public static void setDebugTokenBeenCreated(boolean beenCreated) {
        T2POnboarding.debugTokenBeenCreated.set(beenCreated);
    }
}
