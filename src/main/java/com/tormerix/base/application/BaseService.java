/*
 * Holds the Android context for the device binders and provides argument checks. Each check throws
 * a plain Exception with a readable message, so a binder stops bad input before it reaches the
 * device.
 */
package com.tormerix.base.application;

import android.content.Context;
import android.os.Build;

import com.tormerix.utils.AppTools;

/**
 * Base of the device binders: the Android context they work in and the checks of the
 * arguments their callers hand in (each check throws an Exception naming the argument).
 */
public class BaseService {
    /**
     * The constructor leaves this null; subclasses assign it.
     */
    protected Context androidContext;

    public BaseService() {
    }

    protected void validateNull(Object value, String name) throws Exception {
        if (value == null) {
            throw new Exception(name + " cannot be null");
        }
    }

    /**
     * Bounds are inclusive: with min 1, the value 1 passes, while 0 throws "len cannot be less
     * than 1".
     */
    protected void validateMinNumber(int value, String name, int min) throws Exception {
        if (value < min) {
            throw new Exception(name + " cannot be less than " + min);
        }
    }

    protected void validateMaxNumber(int value, String name, int max) throws Exception {
        if (value > max) {
            throw new Exception(name + " cannot be greater than " + max);
        }
    }

    protected void validateEqual(int value, String name, int expected) throws Exception {
        if (value != expected) {
            throw new Exception(name + " must be " + expected);
        }
    }

    /**
     * An empty allowed array rejects every value.
     */
    protected void validateInclude(int value, String name, int[] allowed) throws Exception {
        for (int a : allowed) {
            if (a == value) {
                return;
            }
        }
        throw new Exception(name + " is not an allowed value: " + value);
    }

    /** The operation needs a device SDK newer than validVersion ("x.y.z_yyyyMMdd"). */
    protected void validateSdkVersion(String validVersion) throws Exception {
        // AppTools performs the check and throws the exception.
        AppTools.validateSdkVersion(validVersion);
    }

    /** The W9110 model has no PED for the key calls of the first interface generation. */
    protected void validateW9110() throws Exception {
        // Matches any model name that contains W9110; a null model skips the check.
        if (Build.MODEL != null && Build.MODEL.contains("W9110")) {
            throw new Exception("This interface is not supported on W9110");
        }
    }
}
