package com.sdk.pos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obtatec.cloudpos.service.DeviceService;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.p2000l.P2000LTerminal;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.common.BaseEncryptPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 23 and 25: TerminalFactory creates the model, whose init reaches wasInit on its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TerminalFactoryTest {

    private static void assertInit(Device device, Class<?> model) throws Exception {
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
    }

    @Test
    public void t1InitsOnTheDeviceService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceService.class.getName()),
                Robolectric.setupService(DeviceService.class).onBind(new Intent(DeviceServiceManager.SERVICE_ACTION)));
        assertInit(Device.T1, T1Terminal.class);
    }

    @Test
    public void p2000lInitsOnThePosSdk() throws Exception {
        PosAccessoryManager.getDefault().setVersion(3, "2.1.40_20200101");
        PosAccessoryManager.getDefault().setVersion(7, "P2000L0001");
        assertInit(Device.P2000L, P2000LTerminal.class);
    }
}
