/*
 * Launches MainActivity with an intent that names a device type, a VSN and local Aria and CA
 * hosts. It then presses the activity's buttons by label and reads the result line at the top of
 * the button column. Every test begins with start, which sets the layout field that click and
 * await both need and waits for the init result. The await loop pumps the main looper and sleeps,
 * because results come from background work that is posted back to the UI thread.
 */
package com.garrilio.test.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.common.Files;
import com.torrovik.common.utils.FilesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubs.ca.CAServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Child 0 of this LinearLayout is the result TextView, child 1 is the text field that Sale
     * parses, and the remaining children include the buttons.
     */
    private LinearLayout layout;

    private void start(String device, String caPort) throws Exception {
        Intent intent = new Intent().putExtra("device", device).putExtra("vsn", "79927398713")
                .putExtra("aria_host", "127.0.0.1").putExtra("aria_type", "ip")
                .putExtra("ca_host", "127.0.0.1").putExtra("ca_type", "ip").putExtra("ca_port", caPort);
        // The content view's first child is a ScrollView that wraps the LinearLayout, so these
        // casts fail if the activity's view tree changes shape.
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(android.R.id.content);
        layout = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertEquals("init: wasInit", await("init"));
    }

    /**
     * Polls for up to 20 seconds until the result text starts with the prefix. On timeout it
     * returns whatever text is there, so the caller's assertEquals reports the actual text instead
     * of hanging.
     */
    private String await(String prefix) throws Exception {
        TextView result = (TextView) layout.getChildAt(0);
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!result.getText().toString().startsWith(prefix) && System.currentTimeMillis() < end) {
            // Running queued main-looper tasks lets results posted from worker threads reach the
            // TextView, and the sleep gives those threads time to work.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return result.getText().toString();
    }

    /**
     * Clicks the first Button whose text equals the label exactly. An unknown label fails the test
     * with the label as its message.
     */
    private void click(String label) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && label.equals(((Button) layout.getChildAt(i)).getText().toString())) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void startInitsTheSdkAndListsMissingCertificates() throws Exception {
        start("TAP2PHONE", "7777");
        // The vsn extra passed in start is expected to come back from MainActivityPreferences.
        assertEquals("79927398713", MainActivityPreferences.getVSN(null));
        click("Certificates");
        // After a fresh start each of the three certificates is reported as MISSING with a null
        // value, one per line.
        assertEquals("ROOT MISSING null\nCAD MISSING null\nTERMINAL MISSING null\n", await("ROOT"));
        ((TextView) layout.getChildAt(1)).setText("");
        // The amount field was emptied just above, so Sale fails at number parsing and the result
        // line shows that exception.
        click("Sale");
        assertEquals("Sale: java.lang.NumberFormatException: For input string: \"\"", await("Sale"));
    }

    @Test
    public void formatWipesTheRklCertificatesAndCloseStopsTheCashboxService() throws Exception {
        start("SUNMI_P2", "7777");
        // Creates an empty root certificate file in the RKL directory so that Format has something
        // to delete.
        File root = new File(FilesUtils.getRklDir(RuntimeEnvironment.getApplication()), Files.Name.CERT_FILE_ROOT.fileName());
        assertTrue(root.createNewFile());
        click("Format");
        assertEquals("format: success", await("format"));
        assertFalse(root.exists());
        click("Close");
        // Close is expected to stop CashboxService. Robolectric records stopped services, and this
        // reads the next one it recorded.
        assertEquals("com.sdk.common.CashboxService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onboardingAgainstTheCaStandInEndsWithTheCodesOwnResult() throws Exception {
        // Port 0 lets the system choose a free port, which then becomes the ca_port extra.
        HttpServer server = CAServer.start(0, "127.0.0.1:5443");
        try {
            start("TAP2PHONE", String.valueOf(server.getAddress().getPort()));
            click("Onboarding");
            ShadowLooper.idleMainLooper();
            // no generic root certificate is shipped (it is hash-checked): the code stops before any request
            assertEquals("onboarding: ONBOARDING_ERROR", await("onboarding"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void checkAndLightOnboardingOnAFreshTerminalFindNoCertificates() throws Exception {
        start("SUNMI_P2", "7777");
        BaseCryptoDevice crypto = AbstractTerminal.getInstance().getCryptoDevice();
        // Stores a known 16-byte KLK and remembers its KCV, so the test can later show that light
        // onboarding did not replace the key.
        crypto.saveKLK(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        String kcv = crypto.getKLKKcvStr();
        click("Check onboarding");
        assertEquals("onboarded: false", await("onboarded"));
        // the failing check ends light onboarding before any request or KLK write: the KLK stays
        click("Light onboarding");
        assertEquals("light onboarding: done", await("light"));
        click("Check onboarding");
        assertEquals("onboarded: false", await("onboarded"));
        assertEquals(kcv, crypto.getKLKKcvStr());
    }
}
