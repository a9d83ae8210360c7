package ru.dalterel.utils;

import com.google.gson.Gson;

/**
 * One shared Gson instance serves all conversions. The type comes from the given class.
 */
public class GsonUtils {

    private static Gson gson = new Gson();

    public static <T> String toJson(T model, Class<T> clazz)
    {
        String jsonRepr = gson.toJson(model, clazz);
        return jsonRepr;
    }

    public static <T>  T fromJson(String input, Class<T> clazz)
    {
        T result = gson.fromJson(input, clazz);
        return result;
    }
}
