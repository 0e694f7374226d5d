/*
 * Starts MainActivity under Robolectric and checks that the keys button has a click listener and
 * that the scan button handles a click.
 */
package com.example.a90apiservicestest;

import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithItsTwoButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button keys = activity.findViewById(R.id.a90_button_keys);
        Button scan = activity.findViewById(R.id.a90_button_scan);
        assertTrue(keys.hasOnClickListeners());
        // performClick returns true only when a listener ran, so this proves the scan button is
        // wired as well.
        assertTrue(scan.performClick());
    }
}
