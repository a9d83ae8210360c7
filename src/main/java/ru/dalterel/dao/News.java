/*
 * Describes a news item both as a row of the news table and as a serializable value object.
 * parseFromJson turns a server JSON object into ContentValues, flattens its rubrics array into one
 * text column and takes the urgent flag from the caller. The Cursor constructor reads a subset of
 * those columns back into public fields. RAW_QUERY selects the news of one rubric through the
 * rubrics_news link table.
 */
package ru.dalterel.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Date;

import ru.dalterel.system.Utils;

public class News extends BaseTableDao implements Serializable {
    public static final String TABLE_NAME = "news";

    public static final String TABLE_CREATOR = "CREATE TABLE " + News.TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY, "
            + News.COLUMN_ANNOUNCE + " TEXT, "
            + News.COLUMN_CONTENT + " TEXT, "
            + News.COLUMN_GM_ARTICLE + " BOOLEAN, "
            + News.COLUMN_IS_ACTIVE + " BOOLEAN, "
            + News.COLUMN_IS_FAVORITE + " BOOLEAN, "
            + News.COLUMN_URGENT + " BOOLEAN, "
            + News.COLUMN_IS_READ + " BOOLEAN, "
            + News.COLUMN_PREVIEW + " TEXT, "
            + News.COLUMN_PREVIEW_DESCRIPTION + " TEXT, "
            + News.COLUMN_PREVIEW_SOURCE + " TEXT, "
            + News.COLUMN_DATE + " INTEGER, "
            + News.COLUMN_RESOURCE_URI + " TEXT, "
            + News.COLUMN_SHARES_COUNT + " INTEGER, "
            + News.COLUMN_TITLE + " TEXT, "
            + News.COLUMN_RUBRICS + " TEXT, "
            + News.COLUMN_VIEW_COUNT + " INTEGER "
            + ");";

    public static final String COLUMN_ANNOUNCE = "announce";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_GM_ARTICLE = "gm_article";
    public static final String COLUMN_IS_ACTIVE = "is_active";
    public static final String COLUMN_IS_FAVORITE = "is_favorite";
    public static final String COLUMN_IS_READ = "is_read";
    public static final String COLUMN_PREVIEW = "preview";
    public static final String COLUMN_PREVIEW_DESCRIPTION = "preview_description";
    public static final String COLUMN_PREVIEW_SOURCE = "preview_source";
    public static final String COLUMN_PUBLISHED_AT = "published_at";
    public static final String COLUMN_RESOURCE_URI = "resource_uri";
    public static final String COLUMN_SHARES_COUNT = "shares_count";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_RUBRICS = "rubrics";
    public static final String COLUMN_VIEW_COUNT = "views_count";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_URGENT = "urgent";
    /**
     * The first %s completes the condition on news.date and the second follows ORDER BY news.date,
     * while ? takes the rubric id. For example, formatting with " < 1000" and " DESC" gives "...
     * AND news.date < 1000 ORDER BY news.date DESC".
     */
    public static final String RAW_QUERY = "SELECT * FROM rubrics_news JOIN news ON news._id = rubrics_news.news_id WHERE rubrics_news.rubrics_id =? AND news.date%s ORDER BY news.date%s";
    /**
     * Public fields read and written directly. published_at holds the value of the date column,
     * not a separate column.
     */
    public int id;
    public String title, preview;
    public String content, announce, resource_uri, rubrics;
    public boolean urgent;
    public boolean is_favorite, is_read;
    public Date published_at;

    /**
     * Leaves every field at its Java default, so the public fields must be filled in afterwards.
     */
    public News() {
    }

    /**
     * Booleans are read as integers, and only 1 means true. gm_article, is_active, the preview
     * description and source, shares_count and views_count are not read into the object.
     */
    public News(Cursor cursor) {
        this.title = Utils.getStringFromCursor(cursor, News.COLUMN_TITLE);
        this.content = Utils.getStringFromCursor(cursor, News.COLUMN_CONTENT);
        this.preview = Utils.getStringFromCursor(cursor, News.COLUMN_PREVIEW);
        this.resource_uri = Utils.getStringFromCursor(cursor, News.COLUMN_RESOURCE_URI);
        this.is_favorite = Utils.getIntFromCursor(cursor, News.COLUMN_IS_FAVORITE) == 1;
        this.is_read = Utils.getIntFromCursor(cursor, News.COLUMN_IS_READ) == 1;
        this.published_at = new Date(Utils.getLongFromCursor(cursor, News.COLUMN_DATE));
        this.id = Utils.getIntFromCursor(cursor, "_id");
        this.announce = Utils.getStringFromCursor(cursor, News.COLUMN_ANNOUNCE);
        this.rubrics = Utils.getStringFromCursor(cursor, News.COLUMN_RUBRICS);
        this.urgent = Utils.getIntFromCursor(cursor, COLUMN_URGENT) == 1;
    }

    /**
     * Builds a news row from JSON with the JSON id as _id. The JSON published_at value is stored
     * under the date column, so the two names differ between JSON and table.
     */
    public static ContentValues parseFromJson(JsonObject json, boolean isUrgent) {
        ContentValues cv = new ContentValues();
        cv.put("_id", json.get("id").getAsInt());
        BaseTableDao.putString(COLUMN_ANNOUNCE, cv, json);
        BaseTableDao.putString(COLUMN_CONTENT, cv, json);
        BaseTableDao.putBoolean(COLUMN_GM_ARTICLE, cv, json);
        BaseTableDao.putBoolean(COLUMN_IS_ACTIVE, cv, json);
        BaseTableDao.putString(COLUMN_PREVIEW, cv, json);
        BaseTableDao.putString(COLUMN_PREVIEW_DESCRIPTION, cv, json);
        BaseTableDao.putString(COLUMN_PREVIEW_SOURCE, cv, json);
        BaseTableDao.putDateAsLong(COLUMN_DATE, cv, json, COLUMN_PUBLISHED_AT);
        BaseTableDao.putString(COLUMN_RESOURCE_URI, cv, json);
        BaseTableDao.putInt(COLUMN_SHARES_COUNT, cv, json);
        BaseTableDao.putString(COLUMN_TITLE, cv, json);
        BaseTableDao.putInt(COLUMN_VIEW_COUNT, cv, json);

        // Rubric names are stored as one '/'-terminated string
        JsonArray rubrics = json.get("rubrics").getAsJsonArray();
        String names = "";
        // For example, rubrics [{"name":"A"},{"name":"B"}] give "A/B/", and an empty array leaves
        // the empty string.
        for (int g = 0; g < rubrics.size(); g++) {
            JsonObject rubric = rubrics.get(g).getAsJsonObject();
            names += rubric.get("name").getAsString() + "/";
        }
        // urgent comes from the parameter, not from the JSON.
        cv.put(COLUMN_URGENT, isUrgent);
        cv.put(COLUMN_RUBRICS, names);
        return cv;
    }

}
