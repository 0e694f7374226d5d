/*
 * Preference store contract that also allows removing one stored entry by key.
 */
package com.torrovik.common;

import android.content.Context;

public interface BaseEncryptPreferences extends Preferences
{
    void removeData(Context context, String dataKey);
}
