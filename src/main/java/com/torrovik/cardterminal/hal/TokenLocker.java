/*
 * Wraps a DebugTokenLocker and forwards lock and unlock straight to it; the final methods can't be
 * overridden.
 */
package com.torrovik.cardterminal.hal;

import com.sdk.common.rkl.DebugTokenLocker;

public class TokenLocker {
    DebugTokenLocker locker;

    public TokenLocker(DebugTokenLocker locker) {
        this.locker = locker;
    }

    public final void lock() {
        locker.lock();
    }

    public final void unlock() {
        locker.unlock();
    }

}
