/*
 * Converts models to and from JSON for an explicit class, using one shared Gson instance.
 */
package ru.dalterel.utils;

import com.google.gson.Gson;

public class GsonUtils {

    private static Gson gson = new Gson();

    public static <T> String toJson(T model, Class<T> clazz)
    {
        return gson.toJson(model, clazz);
    }

    public static <T>  T fromJson(String input, Class<T> clazz)
    {
        return gson.fromJson(input, clazz);
    }
}
