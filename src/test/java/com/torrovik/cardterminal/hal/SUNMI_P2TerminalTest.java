package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.utils.ByteUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunmi.paylib.SunmiPayKernel;

@RunWith(RobolectricTestRunner.class)
public class SUNMI_P2TerminalTest {

    private static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /** init reaches wasInit once pay service and printer are bound; an online PIN comes back as an ISO-0 block under SPIN. */
    @Test
    public void initReachesWasInitAndPinIsEncryptedUnderSessionKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AbstractTerminal.clearTerminal();
        SUNMI_P2Terminal.getInstance();
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        Map<String, String> store = new HashMap<>();
        BaseEncryptPreferences prefs = new BaseEncryptPreferences() {
            public void saveData(Context c, String key, String value) { store.put(key, value); }
            public String getData(Context c, String key) { return store.get(key); }
            public void removeData(Context c, String key) { store.remove(key); }
        };
        AtomicBoolean init = new AtomicBoolean();
        terminal.init(context, prefs, prefs, new AbstractTerminal.NotEncryptFilesList(), new AbstractTerminal.NotEncryptFilesList(), new InitCallback() {
            public void wasInit() { init.set(true); }
            public void wasNotInit(Throwable error) { throw new AssertionError(error); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(init.get());

        BaseCryptoDevice crypto = terminal.getCryptoDevice();
        byte[] klk = ByteUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] encMpin = ByteUtils.hexStringToByteArray("11111111111111112222222222222222");
        byte[] encSpin = ByteUtils.hexStringToByteArray("33333333333333334444444444444444");
        crypto.saveKLK(klk);
        crypto.saveMPIN(encMpin);
        crypto.startOnlinePinEntry("4761739001010119", encSpin);
        assertEquals(0, SunmiPayKernel.getInstance().mPinPadOptV2.inputPin("1234"));
        byte[] block = new byte[8];
        assertEquals(0, crypto.onlinePinEntered(block));

        byte[] spin = decrypt(decrypt(klk, encMpin), encSpin);
        byte[] pinField = ByteUtils.hexStringToByteArray("041234FFFFFFFFFF");
        byte[] panField = ByteUtils.hexStringToByteArray("0000173900101011");
        byte[] clear = decrypt(spin, block);
        for (int i = 0; i < 8; i++) clear[i] ^= panField[i];
        assertArrayEquals(pinField, clear);
    }
}
