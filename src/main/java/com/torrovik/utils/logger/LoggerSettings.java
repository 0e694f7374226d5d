/*
 * Holds the logger's switches and minimum level, and keeps them as JSON in private
 * SharedPreferences, where Gson writes and reads only the @Expose fields. The constructor sets
 * defaults, and init replaces them from storage when setContext has supplied a live Context. Each
 * setter saves the whole object at once. Lombok generates the getters and toString.
 */
package com.torrovik.utils.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.ref.WeakReference;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class LoggerSettings {

    private final String TAG = LoggerSettings.class.getCanonicalName();

    @Expose
    private boolean isEnable;
    @Expose
    private boolean toFile;
    @Expose
    private boolean toLogcat;
    @Expose
    private Level level;
    /**
     * Held weakly so the settings do not keep a Context alive; setContext must come before any
     * setter, since saving dereferences this field.
     */
    private WeakReference<Context> context = null;

    /**
     * The same string names both the preferences file and the key within it.
     */
    private final String LOGGER_SETTINGS_FILE_NAME = "LOGGER_SETTINGS";
    private final String LOGGER_SETTINGS_KEY = "LOGGER_SETTINGS";

    public LoggerSettings(boolean isEnable) {
        this.isEnable = isEnable;
        toFile = true;
        toLogcat = true;
        // Logger builds its settings with false, so by default every handler is on and only ERROR
        // records pass.
        level = isEnable ? Level.VERBOSE : Level.ERROR ;
    }

    /**
     * Keeps the current values when there is no live Context, no stored string, an empty one, or
     * JSON that Gson fails to parse.
     */
    public void init() {
        if (context != null && context.get() != null) {
            String json = getSettingsFromPreferences(context.get());
            if (json != null && !json.isEmpty()) {
                LoggerSettings loggerSettings = fromJSON(json, LoggerSettings.class);
                if (loggerSettings != null) {
                    isEnable = loggerSettings.isEnable;
                    toFile = loggerSettings.toFile;
                    toLogcat = loggerSettings.toLogcat;
                    level = loggerSettings.level;
                }
            }
        }
    }

    public void setLevel(Level level) {
        this.level = level;
        saveSettingsToPreferences();
    }

    public void setEnable(boolean enable) {
        this.isEnable = enable;
        saveSettingsToPreferences();
    }

    public void setToFile(boolean toFile) {
        this.toFile = toFile;
        saveSettingsToPreferences();
    }

    public void setToLogcat(boolean toLogcat) {
        this.toLogcat = toLogcat;
        saveSettingsToPreferences();
    }

    public void setContext(WeakReference<Context> context) {
        this.context = context;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveSettingsToPreferences() {
        // If the Context has been collected, the change stays in memory only.
        Context cont = context.get();
        if (cont == null) {
            return;
        }
        SharedPreferences settings =
                cont.getSharedPreferences(LOGGER_SETTINGS_FILE_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Serializes this whole object, so all four exposed fields are rewritten together,
        // whichever single one changed.
        editor.putString(LOGGER_SETTINGS_KEY, toJSON(this));
        // commit writes synchronously on the calling thread, and its success flag is not checked.
        editor.commit();
    }

    private String getSettingsFromPreferences(Context context) {
        SharedPreferences settings =
                context.getSharedPreferences(LOGGER_SETTINGS_FILE_NAME,
                        Context.MODE_PRIVATE);
        return settings.getString(LOGGER_SETTINGS_KEY, null);
    }

    private <T> T fromJSON(String json, Class<T> tClass) {
        try {
            return new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .fromJson(json, tClass);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    private <T> String toJSON(T data) {
        try {
            return new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .toJson(data);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

}
