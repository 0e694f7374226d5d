/*
 * Runs a contactless card through the PBOC binder that ServiceManager hands out. A card is tapped
 * on the reader, checkCards must report it, and startEmvProcess must then call its listener with
 * the card type and the transaction result. Both steps are asynchronous, so after each one the
 * test idles the main looper and sleeps in short rounds until a callback shows up, then compares
 * the recorded calls as one string.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.cardreader.EmvCard;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.InputPBOCInitData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 29: card detection and a PBOC transaction through ServiceManager's PBOCBinder. */
@RunWith(RobolectricTestRunner.class)
public class PbocBinderTest {

    @Test
    public void detectedCardRunsThePbocTransactionToItsResult() throws Exception {
        PosAccessoryManager.getDefault().setVersion(3, "2.1.40_20200101");
        PosAccessoryManager.getDefault().setVersion(7, "P2000L0001");
        ServiceManager.getInstence().init(RuntimeEnvironment.getApplication());
        PBOCBinder pboc = ServiceManager.getInstence().getPboc();
        // The card is tapped before any search starts, so checkCards has a card waiting instead of
        // one arriving mid-search.
        PosCardReaderManager.tapPiccCard(new EmvCard("A0000000031010", "VISA",
                "5A08476173900010011057134761739000100110D29122011234567890000F5F24032912315F340101",
                "1234", "0123456789ABCDEFFEDCBA9876543210", 100000));

        // Callbacks may come on another thread, hence the synchronized list; onError adds -1 so a
        // failed search ends the wait with a visible mismatch.
        final List<Integer> found = Collections.synchronizedList(new ArrayList<>());
        pboc.checkCards(false, false, true, false, 10, new OnCheckCardListener() {
            public void onFindingCard(int cardType, Intent data) {
                found.add(cardType);
            }

            public void onError(Intent result) {
                found.add(-1);
            }
        });
        // At most 100 rounds of 50 ms, about five seconds, and each round first runs what was
        // posted to the main looper.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one callback is expected, since a second report would make the list longer.
        assertEquals("[260]", found.toString());

        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // The listener is a dynamic proxy that logs each interface call by name, plus its first
        // argument when that is an Integer, so the order and values of all callbacks are checked
        // at once.
        pboc.startEmvProcess(1, new InputPBOCInitData().setAmount(1000L).setSuppertQPBOC(true).getIntent(),
                (OnPBOCListener) Proxy.newProxyInstance(OnPBOCListener.class.getClassLoader(),
                        new Class<?>[]{OnPBOCListener.class}, (proxy, m, args) -> {
                            if (m.getDeclaringClass() != Object.class) {
                                calls.add(m.getName() + (args != null && args[0] instanceof Integer ? " " + args[0] : ""));
                            }
                            return m.getDeclaringClass() == Object.class ? 0 : null;
                        }));
        // the card type comes first, the result once the kernel has read the card
        for (int i = 0; i < 100 && calls.stream().noneMatch(c -> c.startsWith("onTransactionResult")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The card is read to its outcome: the kernel asks to go online (64257).
        assertEquals("[onContactlessCardType 2, onTransactionResult 64257]", calls.toString());
    }
}
