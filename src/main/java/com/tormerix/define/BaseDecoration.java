/*
 * Gives subclasses a single Intent to put extras on and read them from.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Base of the Input and Output data classes: the values travel as extras of the wrapped Intent.
 */
public class BaseDecoration {
    protected Intent intent;

    public BaseDecoration(Intent intent) {
        // A null Intent becomes an empty one, so subclasses never null-check. A given Intent is
        // kept as is, not copied.
        this.intent = intent == null ? new Intent() : intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
