/*
 * An end-to-end Robolectric test. It sets up Property with the application, registers a recording
 * PBOC listener, presents a card to the PICC reader and starts the kernel. The kernel reports back
 * asynchronously, so the test polls until the listener records any call. It checks only that some
 * outcome arrives, not which one.
 */
package com.bw.jni;

import static org.junit.Assert.assertTrue;

import com.bw.jni.entity.StartKernel;
import com.pos.sdk.cardreader.EmvCard;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.Property;
import com.tormerix.pboc.PbocCallbackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KernelFunTest {

    @Test
    public void kernelOutcomeReachesThePbocListener() throws Exception {
        Property.getInstance().init(RuntimeEnvironment.getApplication());
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // A dynamic proxy stands in for the listener and records each listener method name. Object
        // methods are answered directly and are not recorded, and every listener method returns
        // null.
        PbocCallbackHandler.getInstence().initCallBack((OnPBOCListener) Proxy.newProxyInstance(
                OnPBOCListener.class.getClassLoader(), new Class<?>[]{OnPBOCListener.class},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? 0 : calls.add(method.getName()) ? null : null));
        // The card must be in place before KernelStart, because the kernel reads it while the
        // transaction runs.
        PosCardReaderManager.tapPiccCard(new EmvCard("A0000000031010", "VISA",
                "5A08476173900010011057134761739000100110D29122011234567890000F5F24032912315F340101",
                "1234", "0123456789ABCDEFFEDCBA9876543210", 100000));
        StartKernel start = new StartKernel("1000", "0");

        new KernelFun().KernelStart(start.build(), null);
        // Waits at most 100 × 50 ms = 5 s. The listener may be called from another thread, which
        // is why the list is synchronized.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The kernel's outcome reaches the PBOC listener (with this card: onError; see the report).
        assertTrue(calls.toString(), !calls.isEmpty());
    }
}
