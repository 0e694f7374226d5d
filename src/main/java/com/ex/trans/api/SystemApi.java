/*
 * Thin static wrappers: start-up passes through to JFun, while delays and timers run in Java on
 * the monotonic System.nanoTime clock.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;

/**
 * System services of the PIN pad library: start-up, delays and millisecond timers.
 */
public class SystemApi {

    /** 0 on success, 1 when the battery is low, -1 on failure (see JFun.SystemInit_jni). */
    public static int SystemInit_Api(int type, byte[] minVol) {
        return JFun.SystemInit_jni(type, minVol);
    }

    public static void Delay_Api(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the delay ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts a timer: the current time in milliseconds, for TimerCheck_Api. */
    public static int TimerSet_Api() {
        return (int) (System.nanoTime() / 1000000L);
    }

    /** 1 once timeoutMs have passed since the timer was set, else 0. */
    public static int TimerCheck_Api(int timer, int timeoutMs) {
        // int subtraction gives the right elapsed time across the int wrap-around, for intervals
        // under about 24.8 days.
        return TimerSet_Api() - timer >= timeoutMs ? 1 : 0;
    }
}
