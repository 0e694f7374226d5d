/*
 * Single-method interface; cancelled() reports whether the current operation should stop.
 */
package com.sdk.common.rkl.onboarding;

public interface Canceller {
    boolean cancelled();
}
