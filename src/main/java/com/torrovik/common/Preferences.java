/*
 * Saves and reads string values by string key, with each call given a Context.
 */
package com.torrovik.common;

import android.content.Context;

public interface Preferences
{
    void saveData(Context context, String dataKey, String dataValue);

    String getData(Context context, String dataKey);
}
