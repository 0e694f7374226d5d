/*
 * Each request ends in one of two calls: the location obtained, or an error text.
 */
package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/**
 * Result of a location request.
 */
public interface OnGpsCallBack {
    void onGetGps(GpsSource source);

    void onError(String error);
}
