package com.garrilio.test.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startInitsTheSdkOnTheChosenModel() throws Exception {
        Intent intent = new Intent().putExtra("device", "TAP2PHONE")
                .putExtra("aria_host", "127.0.0.1").putExtra("aria_type", "ip")
                .putExtra("ca_host", "127.0.0.1").putExtra("ca_type", "ip");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextView result = (TextView) ((LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!result.getText().toString().startsWith("init") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals("init: wasInit", result.getText().toString());
    }
}
