package com.obtatec.cloudpos.aidl.magcard;

import com.obtatec.cloudpos.aidl.magcard.TrackData;

/** Outcome of one magnetic card search; exactly one method is called per search. */
interface MagCardListener {
    void onTimeout();
    void onSuccess(in TrackData trackData);
    void onGetTrackFail();
    void onError(int errorCode);
    void onCanceled();
}
