/*
 * Application subclass that only runs the platform's default startup.
 */
package com.garrilio.test.app;

import android.app.Application;

public class TerminalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
