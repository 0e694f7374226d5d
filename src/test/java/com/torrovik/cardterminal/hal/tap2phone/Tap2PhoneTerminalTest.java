package com.torrovik.cardterminal.hal.tap2phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.utils.ByteUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tap2PhoneTerminalTest {

    /** The model is created, initialised through the six-argument init, and serves its context. */
    @Test
    public void initReachesWasInit() {
        Context context = RuntimeEnvironment.getApplication();
        AbstractTerminal.clearTerminal();
        Tap2PhoneTerminal.getInstance();
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        assertTrue(terminal instanceof Tap2PhoneTerminal);

        Map<String, String> store = new HashMap<>();
        BaseEncryptPreferences prefs = new BaseEncryptPreferences() {
            public void saveData(Context c, String key, String value) { store.put(key, value); }
            public String getData(Context c, String key) { return store.get(key); }
            public void removeData(Context c, String key) { store.remove(key); }
        };
        AbstractTerminal.NotEncryptFilesList t2p = new AbstractTerminal.NotEncryptFilesList();
        t2p.setRelativePathArray(new String[]{"layouts.apk"});
        AtomicBoolean init = new AtomicBoolean();
        terminal.init(context, prefs, prefs, new AbstractTerminal.NotEncryptFilesList(), t2p, new InitCallback() {
            public void wasInit() { init.set(true); }
            public void wasNotInit(Throwable error) { throw new AssertionError(error); }
        });

        assertTrue(init.get());
        assertSame(context, terminal.getContext());
        assertEquals("false", store.values().iterator().next());
        assertEquals("SOFTPOS", terminal.getModel());
        assertTrue(AbstractTerminal.getNotEncryptFiles(AbstractTerminal.getNoEncFle_t2p()).contains("layouts.apk"));
    }

    /** The default 3DES device builds an ISO-0 PIN block for an odd-length PIN: 05 12 34 5F FF.. XOR the PAN field. */
    @Test
    public void oddLengthPinGivesIsoFormat0Block() throws Exception {
        CryptoDevice3DES crypto = new CryptoDevice3DES(RuntimeEnvironment.getApplication()) {
            @Override
            String getSPINKeyStr() { return "SPIN"; }
            @Override
            protected String encrypt(byte[] data, String keyStr, boolean usePadding) { return ByteUtils.bytesToHexString(data); }
        };
        for (byte digit = 1; digit <= 5; digit++) {
            crypto.hdg.set(crypto.pinLength++, digit);
        }
        // 0512345FFFFFFFFF XOR 0000173900101011
        assertArrayEquals(ByteUtils.hexStringToByteArray("05122366FFEFEFEE"), crypto.createPinblock("4761739001010119"));
    }
}
