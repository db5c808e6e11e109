package com.quaratra.teacherassistant.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T parseJsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    /** A JSON array into the list type given (a TypeToken's type). */
    public static List<?> parseJsonToList(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
