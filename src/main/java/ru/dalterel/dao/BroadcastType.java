/*
 * Models a broadcast type kept in the broadcast_types table. Objects come from server JSON, from
 * cursor rows through fromCursor and getAllFromCursor, or from the no-argument constructor, which
 * gives id 0. putToDb writes an object through the content provider, while parseFromJson builds
 * the same row straight from JSON without creating an object.
 */
package ru.dalterel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;

public class BroadcastType extends BaseTableDao {
    public static final String TABLE_NAME = "broadcast_types";
    /**
     * After creating the table, the string goes on with an INSERT that seeds a row with _id 0.
     */
    public static final String TABLE_CREATOR = "CREATE TABLE " + TABLE_NAME + " ( "
            + "_id" + " INTEGER PRIMARY KEY, "
            + BroadcastType.COLUMN_NAME + " TEXT "
            + " ); " + "INSERT INTO " + TABLE_NAME + " VALUES (0, 'Все программы' );";
    public static final String COLUMN_NAME = "name";

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    private int mId;
    private String mName;

    /**
     * Returns the name, so anything that shows this object through toString shows the name.
     */
    @Override
    public String toString() {
        return mName;
    }

    /**
     * Id 0 matches the row seeded by TABLE_CREATOR. fromCursor starts from this constructor and
     * then overwrites both fields.
     */
    public BroadcastType() {
        mId = 0;
        mName = "Все";
    }

    public BroadcastType(JsonObject json) {
        mId = json.get("id").getAsInt();
        mName = json.get("name").getAsString();
    }

    public void putToDb(Context context) {
        context.getContentResolver().insert(GMContentProvider.CONTENT_BROADCAST_TYPES_URI, toCV());
    }

    private ContentValues toCV() {
        ContentValues cv = new ContentValues();
        cv.put("_id", mId);
        cv.put(COLUMN_NAME, mName);
        return cv;
    }

    public static BroadcastType fromCursor(Cursor cursor) {
        BroadcastType broadcastType = new BroadcastType();
        broadcastType.mName = Utils.getStringFromCursor(cursor, COLUMN_NAME);
        broadcastType.mId = Utils.getIntFromCursor(cursor, "_id");
        return broadcastType;
    }

    /**
     * Reads rows from the first onward, and an empty cursor gives an empty list. The cursor stays
     * open and ends past its last row, so the caller must close it.
     */
    public static List<BroadcastType> getAllFromCursor(Cursor cursor) {
        List<BroadcastType> items = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                items.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return items;
    }

    public static ContentValues parseFromJson(JsonObject json) {
        ContentValues cv = new ContentValues();
        // The id is read as a long here but as an int in the JSON constructor; both land in the
        // same _id column.
        cv.put("_id", json.get("id").getAsLong());
        putString(COLUMN_NAME, cv, json);
        return cv;
    }
}
