/*
 * Shared helpers for table classes that copy fields from a Gson JsonObject into ContentValues.
 * Each put method reads one named field and treats a missing key or a JSON null as absent, storing
 * null, false or 0 instead. Dates are parsed with DATE_FORMAT into epoch milliseconds, giving 0
 * when parsing fails.
 */
package ru.dalterel.dao;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseTableDao {

    public static final String ID = "_id";

    /**
     * No time zone is set, so dates are read in the device's default zone.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss");

    protected static boolean jsonHas(JsonObject object, String name){
        return object.has(name)&&!object.get(name).isJsonNull();
    }

    protected static void putString(String column_name, ContentValues cv, JsonObject object){
        cv.put(column_name, jsonHas(object,column_name)?object.get(column_name).getAsString():null);
    }

    protected static void putBoolean(String column_name, ContentValues cv, JsonObject object){
        cv.put(column_name,jsonHas(object,column_name)&&object.get(column_name).getAsBoolean());
    }

    /**
     * A missing field stores 0, the same as a real 0.
     */
    protected static void putInt(String column_name, ContentValues cv, JsonObject object){
        cv.put(column_name,jsonHas(object,column_name)?object.get(column_name).getAsInt():0);
    }

    /**
     * Unlike the other helpers, the JSON key and the column name can differ here.
     */
    protected static void putDateAsLong(String column_name, ContentValues cv, JsonObject object
            ,String json_name) {
        cv.put(column_name,jsonHas(object,json_name)?parseDate(object.get(json_name).getAsString()):0);
    }

    /**
     * A string that does not fit the pattern is logged and gives 0, the same value a missing date
     * gets.
     */
    protected static long parseDate(String date){
        long timestamp=0;
        try {
            Date d = DATE_FORMAT.parse(date);
            timestamp=d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }
}
