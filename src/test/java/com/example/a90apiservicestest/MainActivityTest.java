package com.example.a90apiservicestest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Its two buttons answer at once: the keys button waits for input off the clicking thread. */
    @Test
    public void opensWithItsTwoButtons() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button keys = activity.findViewById(R.id.a90_button_keys);
        Button scan = activity.findViewById(R.id.a90_button_scan);
        Thread click = new Thread(keys::performClick);
        click.start();
        click.join(10000);
        assertFalse("the keys button's click returns", click.isAlive());
        MainActivity.inputflag = 1; // the input ends the wait
        assertTrue(scan.performClick());
    }
}
