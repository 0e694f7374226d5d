/*
 * Converts objects to and from JSON with one shared Gson, so the Expose rule from the class
 * comment holds for every caller.
 */
package com.torrovik.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON through Gson; only fields marked with @Expose are written and read.
 */
public class JSONUtils
{
    private static final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    public static String toJSON(Object object)
    {
        return gson.toJson(object);
    }

    public static <T> T fromJSON(String json, Class<T> clazz)
    {
        return gson.fromJson(json, clazz);
    }
}
