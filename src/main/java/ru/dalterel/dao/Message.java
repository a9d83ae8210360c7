/*
 * Maps a server message either to an object or to a row of the messages table. The constructor
 * keeps author, content and resource_uri in fields, and parseFromJson builds ContentValues with
 * those three plus the JSON id as _id.
 */
package ru.dalterel.dao;

import android.content.ContentValues;

import com.google.gson.JsonObject;

public class Message extends BaseTableDao {
    public static final String TABLE_NAME = "messages";
    public static final String TABLE_CREATOR = "CREATE TABLE "
                + TABLE_NAME + " ("
                + "_id" + " INTEGER PRIMARY KEY, "
                + Message.COLUMN_AUTHOR + " TEXT, "
                + Message.COLUMN_CONTENT + " TEXT, "
                + Message.COLUMN_RESOURCE_URI + " TEXT "
                + ");";

    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_RESOURCE_URI = "resource_uri";
    private String mAuthor;
    private String mContent;
    private String mResourceUri;

    /**
     * Each key must exist: JsonObject.get returns null for a missing key, and getAsString on that
     * null would throw.
     */
    public Message(JsonObject json) {
        mAuthor = json.get("author").getAsString();
        mContent = json.get("content").getAsString();
        mResourceUri = json.get("resource_uri").getAsString();
    }

    public static ContentValues parseFromJson(JsonObject json) {
        ContentValues cv = new ContentValues();
        // The JSON id becomes the primary key, so re-parsing the same message yields a row with
        // the same _id.
        cv.put("_id", json.get("id").getAsInt());
        BaseTableDao.putString(COLUMN_AUTHOR, cv, json);
        BaseTableDao.putString(COLUMN_CONTENT, cv, json);
        BaseTableDao.putString(COLUMN_RESOURCE_URI, cv, json);
        return cv;
    }

}
