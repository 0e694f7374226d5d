/*
 * Holds process-wide settings as static fields that the host sets once and SDK code reads later.
 * For example, CommandsLogicTask uses the application id to tag its wake lock. Only the two
 * namespace fields have defaults; the rest stay null until their setters run. There is no
 * synchronization or validation, so whatever was set last is read.
 */
package com.sdk.common;

public class CommonConfig {
    private static String defaultNamespace = "http://schemas.android.com/apk/res/android";
    private static String customNamespace = "http://schemas.android.com/apk/res-auto";
    /**
     * Null until setApplicationId is called; the wake-lock tag then holds the text "null".
     */
    private static String applicationId;
    private static String flavor;
    /**
     * Raw Class; callers decide which activity type it stands for.
     */
    private static Class classActivity;
    private static String starFlagService;
    private static String finishActivityAction;
    private static String versionName;

    public static String getDefaultNamespace() {
        return defaultNamespace;
    }

    public static void setDefaultNamespace(String defaultNamespace) {
        CommonConfig.defaultNamespace = defaultNamespace;
    }

    public static String getCustomNamespace() {
        return customNamespace;
    }

    public static void setCustomNamespace(String customNamespace) {
        CommonConfig.customNamespace = customNamespace;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String applicationId) {
        CommonConfig.applicationId = applicationId;
    }

    public static String getFlavor() {
        return flavor;
    }

    public static void setFlavor(String flavor) {
        CommonConfig.flavor = flavor;
    }

    public static Class getClassActivity() {
        return classActivity;
    }

    public static void setClassActivity(Class classActivity) {
        CommonConfig.classActivity = classActivity;
    }

    public static String getStarFlagService() {
        return starFlagService;
    }

    public static void setStarFlagService(String starFlagService) {
        CommonConfig.starFlagService = starFlagService;
    }

    public static String getFinishActivityAction() {
        return finishActivityAction;
    }

    public static void setFinishActivityAction(String finishActivityAction) {
        CommonConfig.finishActivityAction = finishActivityAction;
    }

    public static void setVersion(String version) {
        CommonConfig.versionName = version;
    }

    public static String getVersion() {
        return versionName;
    }
}
