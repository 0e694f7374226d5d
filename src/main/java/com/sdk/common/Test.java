/*
 * Forwards the given context to the natively implemented method TestMethod.
 */
package com.sdk.common;

import android.content.Context;

public class Test {

    public void test(Context context) {
        TestMethod(context);
    }

    private native void TestMethod(Context context);
}
