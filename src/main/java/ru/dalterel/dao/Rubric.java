/*
 * Represents a news rubric and moves it between server JSON, the rubrics table and the content
 * provider. A Rubric can be built from JSON or from a cursor row, turned back into ContentValues
 * by toCV, and inserted through GMContentProvider.CONTENT_RUBRIC_URI by putToDb. parseFromJson
 * produces the same row straight from JSON without creating an object.
 */
package ru.dalterel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;

import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;

public class Rubric extends BaseTableDao {
    public static final String TABLE_NAME = "rubrics";
    public static final String TABLE_CREATOR = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY, "
            + Rubric.COLUMN_NAME + " TEXT, "
            + Rubric.COLUMN_RESOURCE_URI + " TEXT "
            + " );";

    private int mId;
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_RESOURCE_URI = "resource_uri";

    private String mName;
    private String mResourceUri;

    /**
     * Private, so the only way to get an empty Rubric is through fromCursor, which then fills
     * every field itself.
     */
    private Rubric() {
    }

    /**
     * The keys id, name and resource_uri must all be present, or get returns null and the getAs
     * call throws.
     */
    public Rubric(JsonObject json) {
        super();
        mId = json.get("id").getAsInt();
        mName = json.get("name").getAsString();
        mResourceUri = json.get("resource_uri").getAsString();
    }

    /**
     * Reads the current row without moving the cursor, and gives the same result as fromCursor.
     */
    public Rubric(Cursor cursor) {
        super();
        mName = Utils.getStringFromCursor(cursor, COLUMN_NAME);
        mResourceUri = Utils.getStringFromCursor(cursor, COLUMN_RESOURCE_URI);
        mId = Utils.getIntFromCursor(cursor, "_id");
    }

    public static ContentValues parseFromJson(JsonObject json) {
        ContentValues cv = new ContentValues();
        cv.put("_id", json.get("id").getAsInt());
        BaseTableDao.putString(COLUMN_NAME, cv, json);
        BaseTableDao.putString(COLUMN_RESOURCE_URI, cv, json);
        return cv;
    }

    /**
     * The keys match the TABLE_CREATOR columns, and _id reuses the stored id, so the values form a
     * complete rubrics row.
     */
    public ContentValues toCV() {
        ContentValues cv = new ContentValues();
        cv.put("_id", mId);
        cv.put(Rubric.COLUMN_RESOURCE_URI, mResourceUri);
        cv.put(Rubric.COLUMN_NAME, mName);
        return cv;
    }

    /**
     * Inserts through the content resolver. What happens when a row with the same _id already
     * exists depends on the provider's insert.
     */
    public void putToDb(Context context) {
        context.getContentResolver().insert(GMContentProvider.CONTENT_RUBRIC_URI, toCV());
    }

    /**
     * Expects the _id, name and resource_uri columns in the current row, the same ones the Cursor
     * constructor reads.
     */
    public static Rubric fromCursor(Cursor c) {
        Rubric rubric = new Rubric();
        rubric.mId = Utils.getIntFromCursor(c, "_id");
        rubric.mName = Utils.getStringFromCursor(c, COLUMN_NAME);
        rubric.mResourceUri = Utils.getStringFromCursor(c, COLUMN_RESOURCE_URI);
        return rubric;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    public void setResourceUri(String resourceUri) {
        mResourceUri = resourceUri;
    }

}
