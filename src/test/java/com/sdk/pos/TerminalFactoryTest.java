package com.sdk.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.aria.AriaServer.hex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.obtatec.cloudpos.aidl.AidlDeviceService;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.service.DeviceService;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.security.PosSecurityManager;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.p2000l.P2000LTerminal;
import com.torrovik.cardterminal.hal.t1.CheckPrinter;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.common.BaseEncryptPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 23 and 25: TerminalFactory creates the model, whose init reaches wasInit on its stand-in;
 * its crypto device takes keys wrapped as LOAD_KEYS sends them and uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalFactoryTest {
    public static final byte[] KLK = hex("0123456789ABCDEFFEDCBA9876543210"),
            MPIN = hex("1C2D3E4F5A6B7C8D0F1E2D3C4B5A6978"), MMAC = hex("2468ACE013579BDF1F2E3D4C5B6A7988"),
            SMAC = hex("3B5D7F9113254769A1B2C3D4E5F60718"), DK = hex("4A6C8E0F1D3B5A79C2D4E6F8091A2B3C"),
            SPIN = hex("5F4E3D2C1B0A99887766554433221100");

    /** 3DES (ECB) with a double-length key. */
    public static byte[] tdes(byte[] key, byte[] data, boolean encrypt) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /**
     * Loads the KLK, MPIN and MMAC under it and SMAC under MMAC (as LOAD_KEYS), then the DK under
     * MMAC (as READ_CARD); the KCVs and the X9.19 MAC of one block (3DES with the SMAC) must be theirs.
     */
    public static void assertKeysWork(BaseCryptoDevice crypto) throws Exception {
        crypto.saveKLK(KLK);
        crypto.saveMPIN(tdes(KLK, MPIN, true));
        crypto.saveMMAC(tdes(KLK, MMAC, true));
        crypto.saveSMAC(tdes(MMAC, SMAC, true));
        crypto.saveDK(tdes(MMAC, DK, true));
        assertArrayEquals(Arrays.copyOf(tdes(MPIN, new byte[8], true), 3), crypto.getMPINKcv());
        assertArrayEquals(Arrays.copyOf(tdes(SMAC, new byte[8], true), 3), crypto.getSMACKcv());
        byte[] block = "8 bytes!".getBytes();
        assertArrayEquals(tdes(SMAC, block, true), crypto.calcMAC(block));
    }

    public static AbstractTerminal assertInit(Device device, Class<?> model) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TerminalFactory.getInstance().initTerminal(device);
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        assertTrue(model.isInstance(terminal));
        Map<String, String> store = new HashMap<>();
        BaseEncryptPreferences prefs = new BaseEncryptPreferences() {
            public void saveData(Context c, String key, String value) { store.put(key, value); }
            public String getData(Context c, String key) { return store.get(key); }
            public void removeData(Context c, String key) { store.remove(key); }
        };
        CountDownLatch init = new CountDownLatch(1);
        terminal.init(context, prefs, prefs, new AbstractTerminal.NotEncryptFilesList(),
                new AbstractTerminal.NotEncryptFilesList(), new InitCallback() {
                    public void wasInit() { init.countDown(); }
                    public void wasNotInit(Throwable error) { throw new AssertionError(error); }
                });
        for (int i = 0; i < 100 && init.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            init.await(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(device + " reaches wasInit", init.getCount() == 0);
        return terminal;
    }

    /** P2000L on the POS SDK stand-in (its own PIN pad, unless a P30 is on the USB). */
    public static AbstractTerminal initP2000L() throws Exception {
        PosAccessoryManager.getDefault().setVersion(3, "2.1.40_20200101");
        PosAccessoryManager.getDefault().setVersion(7, "P2000L0001");
        return assertInit(Device.P2000L, P2000LTerminal.class);
    }

    @Test
    public void t1InitsOnTheDeviceService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceService.class.getName()),
                Robolectric.setupService(DeviceService.class).onBind(new Intent(DeviceServiceManager.SERVICE_ACTION)));
        assertKeysWork(assertInit(Device.T1, T1Terminal.class).getCryptoDevice());
    }

    /** T1 receipt text without a trailing CRLF: its only line is printed as one job. */
    @Test
    public void t1PrintsTheLastLineWithoutCrlf() throws Exception {
        DeviceService service = Robolectric.setupService(DeviceService.class);
        AidlDeviceService devices = AidlDeviceService.Stub.asInterface(service.onBind(new Intent(DeviceServiceManager.SERVICE_ACTION)));
        new CheckPrinter(AidlPrinter.Stub.asInterface(devices.getPrintManager()))
                .print(RuntimeEnvironment.getApplication(), "Hello");
        List<List<Bitmap>> jobs = service.getPrintedJobs();
        assertEquals(1, jobs.size());
        assertEquals(1, jobs.get(0).size());
        assertEquals(18 + 18 / 4, jobs.get(0).get(0).getHeight()); // one line at the normal size
    }

    @Test
    public void p2000lInitsOnThePosSdk() throws Exception {
        BaseCryptoDevice crypto = initP2000L().getCryptoDevice();
        assertKeysWork(crypto);
        crypto.startOnlinePinEntry("6222021234567890123", tdes(MPIN, SPIN, true));
        assertEquals(0, PosSecurityManager.getDefault().inputPin("1234", null));
        byte[] block = new byte[8];
        assertEquals(0, crypto.onlinePinEntered(block));
        // ISO 9564 format 0: PIN field 041234FFFFFFFFFF xor PAN field 0000123456789012
        assertArrayEquals(hex("041226CBA9876FED"), tdes(SPIN, block, false));
    }
}
