/*
 * Holds the namespaces, package names, APK file names and view class names used when loading UI
 * from resource packages. Every value is computed once when the class is initialized, so later
 * changes behind CommonConfig are not seen. The static block fills parcelableTypes with all
 * sixteen custom view class names.
 */
package com.sdk.common.ui;

import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;
import com.torrovik.cardterminal.ui.controls.BottomBarSerialNumberTextView;
import com.torrovik.cardterminal.ui.controls.CustomQrScanner;
import com.torrovik.cardterminal.ui.controls.DynamicAnimatedRelativeLayout;
import com.torrovik.cardterminal.ui.controls.DynamicButton;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicImageButton;
import com.torrovik.cardterminal.ui.controls.DynamicImageView;
import com.torrovik.cardterminal.ui.controls.DynamicListView;
import com.torrovik.cardterminal.ui.controls.DynamicProgressBar;
import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;
import com.sdk.common.CommonConfig;

import java.util.HashSet;

public class Constants {

    public static final String DEFAULT_NAMESPACE = CommonConfig.getDefaultNamespace();
    public static final String CUSTOM_NAMESPACE = CommonConfig.getCustomNamespace();


    /**
     * Prefix for fully qualified id resource names in Android's package:id/name form; append the
     * id name to it.
     */
    public static final String PACKAGE_NAME_ID = CommonConfig.getApplicationId() + ":id/";

    /**
     * Each is read from its class's canonical name, so it follows a rename or move of that class;
     * the names have the fully qualified form used for custom view tags in layout XML.
     */
    public static final String buttonView = DynamicButton.class.getCanonicalName();
    public static final String buttonImageView = DynamicImageButton.class.getCanonicalName();
    public static final String buttonBackView = PinpadBackDynamicButton.class.getCanonicalName();
    public static final String buttonCancelView = PinpadCancelDynamicButton.class.getCanonicalName();
    public static final String buttonSuccessView = PinpadSuccessDynamicButton.class.getCanonicalName();
    public static final String buttonNumView = PinpadNumericDynamicButton.class.getCanonicalName();
    public static final String bottomBarSNTextView = BottomBarSerialNumberTextView.class.getCanonicalName();
    public static final String actionBarMenuButton = ActionbarMenuButton.class.getCanonicalName();
    public static final String dynamicProgressBar = DynamicProgressBar.class.getCanonicalName();
    public static final String dynamicAnimatedRelativeLayout = DynamicAnimatedRelativeLayout.class.getCanonicalName();
    public static final String textView = DynamicTextView.class.getCanonicalName();
    public static final String editView = DynamicalEditText.class.getCanonicalName();
    public static final String imageView = DynamicImageView.class.getCanonicalName();
    public static final String editableTextView = DynamicEditableTextView.class.getCanonicalName();
    public static final String itemsList = DynamicListView.class.getCanonicalName();
    public static final String qrScanner = CustomQrScanner.class.getCanonicalName();

    public static final String layoutsPackage = CommonConfig.getApplicationId();
    /**
     * File names inside the conffiles directory when passed to Utils.getResourcesPath, e.g.
     * layouts.apk gives <filesDir>/conffiles/layouts.apk.
     */
    public static final String layoutsAPK = "layouts.apk";

    /**
     * DimenUtils looks up dimen resources by name in this package.
     */
    public static final String DrawablesPackage = "com.torrovik.svg_res";
    public static final String DrawablesAPK = "drawables.apk";

    /**
     * A HashSet, so membership is tested by equality of the full class name string.
     */
    public static HashSet<String> parcelableTypes = new HashSet<String>();

    static {
        // These adds must stay after the field declarations: static initializers run in text
        // order, and an earlier block would add null for each name.
        parcelableTypes.add(buttonView);
        parcelableTypes.add(buttonImageView);
        parcelableTypes.add(buttonNumView);
        parcelableTypes.add(buttonBackView);
        parcelableTypes.add(buttonCancelView);
        parcelableTypes.add(buttonSuccessView);
        parcelableTypes.add(textView);
        parcelableTypes.add(editView);
        parcelableTypes.add(imageView);
        parcelableTypes.add(editableTextView);
        parcelableTypes.add(itemsList);
        parcelableTypes.add(bottomBarSNTextView);
        parcelableTypes.add(actionBarMenuButton);
        parcelableTypes.add(dynamicProgressBar);
        parcelableTypes.add(dynamicAnimatedRelativeLayout);
        parcelableTypes.add(qrScanner);
    }

}
