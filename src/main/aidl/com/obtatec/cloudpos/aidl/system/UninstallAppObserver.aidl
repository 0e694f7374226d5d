package com.obtatec.cloudpos.aidl.system;

interface UninstallAppObserver {
    /** returnCode 0: removed. */
    void onUninstallFinished(String packageName, int returnCode);
}
