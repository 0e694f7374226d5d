package com.torrovik.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptPreferencesTest {

    @Test
    public void valueRoundTripsThroughKeystoreMasterKeyAndIsStoredEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        new EncryptPreferences().saveData(context, "pan_key", "4761739001010119");

        assertEquals("4761739001010119", new EncryptPreferences().getData(context, "pan_key"));
        String stored = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("4761739001010119"));
        assertFalse(stored.contains("pan_key"));
    }
}
