// Stand-in for the JSON helper of an outside common module's networking library (on Gson).
package com.guiying.module.common.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Parses JSON text with one shared Gson.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }
}
