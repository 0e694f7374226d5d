/*
 * Result codes of a package install, reported as errors of the software-upgrade module with a
 * combined numeric code string.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum InstallPackageState implements ErrorCode {
    /**
     * The same value as UpdateSWError.SUCCESS, so an installed update reports the success code;
     * the failures are 200 + n for the installer's code -100 - n.
     */
    SUCCESS(0),
    FAILED(200),
    FAILED_INVALID_APK(201),
    FAILED_PERMISSION_FAILED(202),
    FAILED_NO_SPACE(203),
    FAILED_SIGNATURE_FAILED(204),
    FAILED_VERSION_DOWNGRADE(207),
    INSTALL_NOT_STARTED(208);

    private final int code;

    InstallPackageState(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_UPGRADE_SW;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * Linear search over the constants; returns null when none has the code, for example 205 or
     * 206.
     */
    static InstallPackageState lookup(int code) {
        InstallPackageState result = null;

        for (InstallPackageState err:values()) {
            if (err.getValue() == code) {
                result = err;

                break;
            }
        }

        return result;
    }

    @Override
    public String code() {
        // Module value times 1000 plus this state's code, so if the module value were 5,
        // FAILED_NO_SPACE (203) would give "5203".
        return String.valueOf(getModuleCode().getValue()*1000 + getValue());
    }
}
