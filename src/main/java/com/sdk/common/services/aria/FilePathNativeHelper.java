/*
 * Builds absolute paths under the app's data directory from the package name of the context held
 * by AbstractTerminal. Each call recomputes the path, so AbstractTerminal must already hold a
 * context.
 */
package com.sdk.common.services.aria;

import com.torrovik.cardterminal.hal.AbstractTerminal;

public class FilePathNativeHelper {

    public static String getConfSpec() {
        String packageName = AbstractTerminal.getInstance().getContext().getPackageName();
        // Names a single file, while the two methods below end in a slash and name directories.
        return "/data/data/" + packageName + '/' + "files/" + "w5ckBkyTrb";
    }

    public static String getRkPSpec() {
        String packageName = AbstractTerminal.getInstance().getContext().getPackageName();
        return "/data/data/" + packageName + '/' + "files/" + "rkl/";

    }
    public static String getCnfPSpec() {
        String packageName = AbstractTerminal.getInstance().getContext().getPackageName();
        return "/data/data/" + packageName + '/' + "files/" + "conffiles/";
    }
}
