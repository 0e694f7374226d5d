package com.obtatec.cloudpos.aidl.magcard;

import com.obtatec.cloudpos.aidl.magcard.MagCardListener;

/** Magnetic stripe reader. */
interface AidlMagCard {
    boolean open();
    /** Waits up to timeout milliseconds for a swipe and reports it to the listener. */
    void searchCard(int timeout, MagCardListener listener);
    /** Ends a running search; its listener gets onCanceled. */
    void stopSearch();
}
