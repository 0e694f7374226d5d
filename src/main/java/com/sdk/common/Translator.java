package com.sdk.common;

import android.content.Context;
import android.util.Log;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class serves word and phrase translator.
 *
 * The keys in the file should be unique.
 * The system returns the word which is not found in the dictionary (*.LNG files) as it is. Take care with it.
 * On the one hand, it avoids displaying of empty words. On the other hand, this way facilitates to find forgotten to translate words.
 */
public class Translator {

    private static final String TAG = Translator.class.getCanonicalName();
    /**
     * The single instance is built eagerly when the class loads, so every caller shares the same
     * three dictionaries.
     */
    private static final Translator ourInstance = new Translator();
    private static final String ENG_TRANSLATE_FILE = "EN.LNG";
    private static final String CH_TRANSLATE_FILE = "CH.LNG";
    private static final String DEFAULT_TRANSLATE_FILE = "DEF.LNG";

    /**
     * Concurrent maps let get() run on other threads while load() refills them; a reader may see a
     * partly loaded dictionary during a reload.
     */
    private final ConcurrentHashMap<String, String> engDictionary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> chinaDictionary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> defaultDictionary = new ConcurrentHashMap<>();

    public enum Language {
        ENG,
        CH,
        DEFAULT
    }

    private Translator() {

    }

    public static Translator getInstance() {
        return ourInstance;
    }

    /**
     * Loads dictionaries from storage.
     * @param context context Context.
     */
    public void load(Context context) {
        // Clearing first drops keys removed from the files; without it stale translations would
        // survive a reload.
        engDictionary.clear();
        chinaDictionary.clear();
        defaultDictionary.clear();

        // Files load in this order, but each fills only its own map, so the order does not affect
        // lookups.
        load(context, ENG_TRANSLATE_FILE, engDictionary);
        load(context, CH_TRANSLATE_FILE, chinaDictionary);
        load(context, DEFAULT_TRANSLATE_FILE, defaultDictionary);
    }
    /**
     * Translates the phrase on default language.
     * The word is returned as it is if it is absent in dictionary.
     *
     * @param keyword The key for a phrase in the dictionary.
     * @return The translated phrase. The given phrase if it is absent in the dictionary. Empty String if keyword == null.
     */
    public String get(String keyword) {
        String result;
        if (keyword == null) {
            result = "";
        } else {
            // A missing key comes back unchanged, so untranslated words stay visible instead of
            // showing as blank.
            result = defaultDictionary.containsKey(keyword) ? defaultDictionary.get(keyword) : keyword;
        }
        return result;
    }

    /**
     * Translate word or phrase on given language.
     * Word is returned as it is if it is absent in dictionary.
     *
     * @param keyword The key for a phrase in the dictionary.
     * @param language The terminal language.
     * @return The translated word or phrase. The given word or phrase if it is absent in the dictionary. Empty String if 'keyword == null' or 'language == null'.
     */
    public String get(String keyword, Language language) {
        String result = "";
        if (keyword != null && language != null) {

            Map<String, String> dictionary = null;

            // DEFAULT goes through get(keyword) so both overloads share the same fallback rule.
            switch (language) {
                case DEFAULT:
                    return get(keyword);
                case CH:
                    dictionary = chinaDictionary;
                    break;
                case ENG:
                    dictionary = engDictionary;
                    break;
            }
            // The null check covers a Language constant with no case here; such a value falls back
            // to the keyword itself.
            result = dictionary != null && dictionary.containsKey(keyword) ? dictionary.get(keyword) : keyword;
        }
        return result;
    }

    /**
     * Loads dictionaries from storage.
     * @param context context
     * @param fileName file name
     * @param concurrentHashMap dictionary
     */
    private void load(Context context, String fileName, Map<String, String> concurrentHashMap) {
        // A null reader means the file could not be opened; the dictionary then stays empty and
        // every lookup returns its key.
        FileReader fileReader = FilesUtils.getFileReader(context, "conffiles", fileName);
        if (fileReader != null) {
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            try {
                String line = bufferedReader.readLine();
                while (line != null) {
                    lineToDictionary(concurrentHashMap, line);
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            } finally {
                // Each close has its own try so a failure on the buffered reader still lets the
                // file reader be closed.
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Converts string to pair
     * @param concurrentHashMap concurrentHashMap
     * @param line line
     */
    private void lineToDictionary(Map<String, String> concurrentHashMap, String line) {

        if (line != null && concurrentHashMap != null) {
            // A limit of 2 splits only at the first '=', so values may contain '='; for example
            // "A=b=c" gives key "A" and value "b=c".
            String[] parts = line.split("=", 2);
            // Lines without '=' are skipped; a duplicate key keeps the value from the later line.
            if (parts.length == 2) {
                String key = parts[0];
                String value = parts[1];
                if (key != null && value != null) {
                    // Turns the two-character text backslash-n or backslash-t into a real newline
                    // or tab, since each entry must fit on one line of the file.
                    value = value.replace("\\n", "\n");
                    value = value.replace("\\t", "\t");
                    concurrentHashMap.put(key, value);
                }
            }

        }
    }
}
