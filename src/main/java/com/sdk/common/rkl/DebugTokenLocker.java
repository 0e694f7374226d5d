/*
 * Thin wrapper over a ReentrantLock passed in from outside; lockers built on the same lock block
 * each other.
 */
package com.sdk.common.rkl;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Guards the token key of the keystore while the debug token file is read or written, so one
 * thread at a time works on it; the same thread may lock again (reentrant).
 */
public class DebugTokenLocker {
    private final ReentrantLock lock;

    public DebugTokenLocker(ReentrantLock lock) {
        this.lock = lock;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        // Must be called by the thread that holds the lock, once for each lock call; otherwise
        // ReentrantLock throws IllegalMonitorStateException.
        lock.unlock();
    }
}
