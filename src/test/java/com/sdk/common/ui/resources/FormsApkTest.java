/*
 * Loads the layouts and drawables APKs from the app's assets under Robolectric and checks that one
 * PIN form in them names the expected custom controls and that each vector icon it uses resolves.
 * load copies each APK into filesDir/conffiles and returns the Resources that an anonymous
 * BaseApkResource builds from it. The test walks the layout's XML events, collects the ids of
 * elements whose tag names start with com.torrovik., and resolves every icon attribute through
 * Utils.getCurrentDrawable against the drawables APK.
 */
package com.sdk.common.ui.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.sdk.common.ui.Utils;
import com.torrovik.common.Files;

import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The forms' APKs shipped in assets conffiles/, copied to the terminal's conffiles and loaded by
 * BaseApkResource, hold the PIN pad form as TerminalFragment reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsApkTest {

    /**
     * Package the APKs' resources are looked up under; it also forms the id prefix that is
     * stripped from control names.
     */
    private static final String APP_ID = "com.garrilio.test.app";

    @Test
    public void pinPadFormBindsItsControlsAndImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources layouts = load(context, Files.Name.CONF_FILE_APK_LAYOUTS.fileName());
        Resources drawables = load(context, Files.Name.CONF_FILE_APK_DRAWABLES.fileName());

        // T1's PIN screen 149 is the same form as tap2phone's 147.
        XmlResourceParser parser = layouts.getXml(layouts.getIdentifier("layout_149", "layout", APP_ID));
        Set<String> controls = new TreeSet<>();
        int icons = 0;
        // Only start tags of the custom views count, so plain Android elements and all end tags
        // are skipped.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !parser.getName().startsWith("com.torrovik.")) {
                continue;
            }
            // The compiled attribute comes back as '@' plus a decimal resource id; stripping the
            // '@' lets it be parsed and resolved to a name such as APP_ID:id/control_pinpad_0, of
            // which only pinpad_0 is kept.
            String id = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
            controls.add(layouts.getResourceName(Integer.parseInt(id.replace("@", "")))
                    .replace(APP_ID + ":id/control_", ""));
            String icon = parser.getAttributeValue("http://schemas.android.com/apk/res-auto", "button_external_vectorIcon");
            if (icon != null) {
                // The first argument is only the assertion message; what must not be null is the
                // drawable returned for the icon.
                assertNotNull(icon, Utils.getCurrentDrawable(drawables, icon, "com.torrovik.svg_res"));
                icons++;
            }
        }
        // TreeSet orders by string, so 1 and 2 come before the pinpad_ names and the expected list
        // is the same on every run.
        assertEquals("[1, 2, pinpad_0, pinpad_1, pinpad_2, pinpad_3, pinpad_4, pinpad_5, pinpad_6,"
                + " pinpad_7, pinpad_8, pinpad_9, pinpad_back, pinpad_cancel, pinpad_enter]", controls.toString());
        assertEquals(3, icons);
    }

    /** Copies the APK from assets as AssetsUtils does and loads it as the fragment's resources. */
    private static Resources load(Context context, String apk) throws Exception {
        File dir = new File(context.getFilesDir(), "conffiles");
        dir.mkdirs();
        // Files.copy refuses to overwrite an existing target, so each APK can be copied only once
        // into a fresh files directory.
        try (InputStream in = context.getAssets().open("conffiles/" + apk)) {
            java.nio.file.Files.copy(in, new File(dir, apk).toPath());
        }
        // getResources is overridden to call the inherited no-argument load, which reads the APK
        // copied above; clear does nothing because these Resources live only as long as the test.
        return new BaseApkResource(context, apk) {
            @Override
            public Resources getResources() {
                return load();
            }

            @Override
            public void clear() {
            }
        }.getResources();
    }
}
