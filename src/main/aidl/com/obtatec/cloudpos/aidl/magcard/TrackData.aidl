package com.obtatec.cloudpos.aidl.magcard;

parcelable TrackData;
