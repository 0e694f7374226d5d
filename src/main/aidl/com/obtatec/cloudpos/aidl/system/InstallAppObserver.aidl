package com.obtatec.cloudpos.aidl.system;

interface InstallAppObserver {
    /** returnCode 0: installed. */
    void onInstallFinished(String packageName, int returnCode);
}
