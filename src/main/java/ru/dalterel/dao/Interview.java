/*
 * Models an interview both as a row of the interviews table and as an in-memory object.
 * parseFromJson flattens a server JSON object into ContentValues and takes several values from its
 * nested episode object. The Cursor constructor rebuilds an Interview from a query row, with its
 * guests unpacked from a group_concat column. The JsonObject constructor builds one directly from
 * JSON, including its guests. getAllGuestsFromDbByInterviewId reads guests through the
 * guest_interview link table instead, and the remaining methods are plain accessors over the
 * private fields.
 */
package ru.dalterel.dao;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.dalterel.system.SVSQLHelper;
import ru.dalterel.system.Utils;
import ru.dalterel.utils.GsonUtils;

public class Interview extends BaseTableDao {
    public static final String TABLE_NAME = "interviews";
    public static final String TABLE_CREATOR = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY, "
            + Interview.COLUMN_ANNOUNCE + " TEXT, "
            + Interview.COLUMN_CONTENT + " TEXT, "
            + Interview.COLUMN_GUESTS + " INTEGER, "
            + Interview.COLUMN_IS_ACTIVE + " BOOLEAN, "
            + Interview.COLUMN_IS_FAVORITE + " BOOLEAN, "
            + Interview.COLUMN_URGENT + " BOOLEAN, "
            + Interview.COLUMN_PHOTO + " TEXT, "
            + Interview.COLUMN_RESOURCE_URI + " TEXT, "
            + Interview.COLUMN_EPISODE_NAME + " TEXT, "
            + Interview.COLUMN_SHARES_COUNT + " INTEGER, "
            + Interview.COLUMN_SHOW_ANNOUNCE + " BOOLEAN, "
            + Interview.COLUMN_VIEWS_COUNT + " INTEGER, "
            + Interview.COLUMN_DATE + " INTEGER "
            + ");";

    public static final String COLUMN_ANNOUNCE = "announce";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_GUESTS = "guests";
    public static final String COLUMN_IS_ACTIVE = "is_active";
    public static final String COLUMN_PHOTO = "photo";
    public static final String COLUMN_RESOURCE_URI = "resource_uri";
    public static final String COLUMN_SHARES_COUNT = "shares_count";
    public static final String COLUMN_SHOW_ANNOUNCE = "show_announce";
    public static final String COLUMN_VIEWS_COUNT = "views_count";
    public static final String COLUMN_EPISODE_NAME = "episode_name";
    public static final String COLUMN_IS_FAVORITE = "is_favorite";
    public static final String COLUMN_DATE = "date";
    /**
     * Final, so every constructor must assign it; both constructors do.
     */
    private final String mEpisodeName;
    /**
     * Not a table column: it is the key inside the episode object that parseFromJson reads into
     * the date column.
     */
    public static final String COLUMN_START_AT = "start_at";
    public static final String COLUMN_URGENT = "urgent";

    private String mAnnounce;
    private String mContent;
    private List<User> mGuests;
    private boolean mIsActive;
    private String mPhoto;
    private String mResourceUri;
    private int mSharesCount;
    /**
     * Lists every table column except guests, in the same order as TABLE_CREATOR. The leading and
     * trailing spaces let it be spliced directly into SQL text.
     */
    public static final String ALL_COLS = " _id,announce,content,is_active,is_favorite,urgent,photo,resource_uri,episode_name,shares_count,show_announce,views_count,date ";
    private boolean mShowAnnounce;
    private int mViewsCount;
    private boolean mIsFavorite;
    private int mId;
    private Date mStartAt;
    private boolean mIsUrgent;

    /**
     * The row must also carry the group_concat(json_state,"#") column read by fromJSON, so a plain
     * SELECT on the interviews table alone will not work here. is_active, show_announce,
     * views_count and urgent are not read, so those fields keep their Java defaults.
     */
    public Interview(Context context, Cursor cursor) {
        this.mAnnounce = Utils.getStringFromCursor(cursor, COLUMN_ANNOUNCE);
        this.mContent = Utils.getStringFromCursor(cursor, COLUMN_CONTENT);
        this.mEpisodeName = Utils.getStringFromCursor(cursor, COLUMN_EPISODE_NAME);
        this.mPhoto = Utils.getStringFromCursor(cursor, COLUMN_PHOTO);
        this.mResourceUri = Utils.getStringFromCursor(cursor, COLUMN_RESOURCE_URI);
        this.mSharesCount = Utils.getIntFromCursor(cursor, COLUMN_SHARES_COUNT);
        this.mId = Utils.getIntFromCursor(cursor, "_id");
        // The boolean comes back as an integer, and only 1 counts as true.
        this.mIsFavorite = Utils.getIntFromCursor(cursor, COLUMN_IS_FAVORITE) == 1;
        // new Date treats the stored long as milliseconds since the epoch.
        this.mStartAt = new Date(Utils.getLongFromCursor(cursor, COLUMN_DATE));
        this.mGuests = fromJSON(cursor);
    }

    // Guests come as a '#'-joined list of serialized users
    public static List<User> fromJSON(Cursor cursor) {
        List<User> users = new ArrayList<>();
        // The column is found by its literal expression text, so the query must select
        // group_concat(json_state,"#") with exactly this spelling and no alias.
        String json = cursor.getString(cursor.getColumnIndex("group_concat(json_state,\"#\")"));

        // For example "{u1}#{u2}" splits into two strings, and each becomes one User in the order
        // they were concatenated. split drops trailing empty strings.
        String[] split = json.split("#");
        for (String splitted : split
                ) {
            User user = GsonUtils.fromJson(splitted, User.class);
            users.add(user);
        }

        return users;
    }

    /**
     * Builds an interviews row from JSON. The episode object must be present, because the resource
     * URI, the date and the episode name come from it rather than from the top level. isUrgent is
     * stored as the caller gives it, and guests and is_favorite are not written here.
     */
    public static ContentValues parseFromJson(JsonObject json, boolean isUrgent) {
        JsonObject jsonepisode = json.get("episode").getAsJsonObject();
        ContentValues cv = new ContentValues();
        cv.put("_id", json.get("id").getAsInt());
        BaseTableDao.putString(COLUMN_ANNOUNCE, cv, json);
        // Content passes through Utils.changeHTMLFormat before it is stored, unlike the fields
        // copied with putString.
        cv.put(COLUMN_CONTENT, Utils.changeHTMLFormat(json.get("content").getAsString()));

        BaseTableDao.putBoolean(COLUMN_SHOW_ANNOUNCE, cv, json);
        BaseTableDao.putBoolean(COLUMN_IS_ACTIVE, cv, json);
        BaseTableDao.putInt(COLUMN_VIEWS_COUNT, cv, json);
        BaseTableDao.putString(COLUMN_PHOTO, cv, json);
        BaseTableDao.putString(COLUMN_RESOURCE_URI, cv, jsonepisode);
        BaseTableDao.putInt(COLUMN_SHARES_COUNT, cv, json);
        // The date column is filled from episode.start_at, not from a top-level key.
        BaseTableDao.putDateAsLong(COLUMN_DATE, cv, jsonepisode, COLUMN_START_AT);
        // Takes the name of the broadcast nested in episode. A missing key on this path makes get
        // return null, and the chained getAs call then throws.
        cv.put(COLUMN_EPISODE_NAME, jsonepisode.get("broadcast").getAsJsonObject().get("name").getAsString());
        cv.put(COLUMN_URGENT, isUrgent);
        return cv;
    }

    /**
     * Returns an empty list instead of failing in three cases: the database is locked by the
     * calling thread, the query throws SQLiteDatabaseLockedException, or rawQuery returns null.
     * Every exit closes the helper.
     */
    @Deprecated
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static ArrayList<User> getAllGuestsFromDbByInterviewId(Context context, int interviewId) {
        ArrayList<User> guests = new ArrayList<>();
        String[] selectionArgs = new String[]{String.valueOf(interviewId)};
        // Joins the link table to users, so each row carries the user columns that User.fromCursor
        // reads. The interview id is bound through ? rather than pasted into the SQL.
        String rawQuery = "SELECT * FROM guest_interview JOIN users ON users._id = guest_interview.guest_id WHERE interview_id = ?";
        Cursor c;
        SVSQLHelper helper = new SVSQLHelper(context);
        try {
            if (helper.getWritableDatabase().isDbLockedByCurrentThread()) {
                helper.close();
                return guests;
            } else {
                c = helper.getWritableDatabase().rawQuery(rawQuery, selectionArgs);
                if (c == null) {
                    helper.close();
                    return guests;
                }
            }
        } catch (SQLiteDatabaseLockedException e) {
            helper.close();
            return guests;
        }
        // Rows are read from the first onward, and no rows leave the list empty. The cursor and
        // helper are closed only after every row has been copied.
        if (c.moveToFirst()) {
            do {
                guests.add(User.fromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        helper.close();
        return guests;
    }

    /**
     * Every key read here must be present: JsonObject.get returns null for a missing key, and the
     * getAs call on it would throw. Guests come from episode.guests, while is_favorite and urgent
     * are not read, so those fields stay false.
     */
    public Interview(JsonObject json) {
        mAnnounce = json.get("announce").getAsString();
        mContent = Utils.changeHTMLFormat(json.get("content").getAsString());
        JsonObject jsonepisode = json.get("episode").getAsJsonObject();
        mEpisodeName = jsonepisode.get("broadcast").getAsJsonObject().get("name").getAsString();
        mGuests = new ArrayList<>();
        JsonArray guests = jsonepisode.get("guests").getAsJsonArray();
        for (int i = 0; i < guests.size(); i++) {
            mGuests.add(new User(guests.get(i).getAsJsonObject()));
        }
        mId = json.get("_id").getAsInt();
        mIsActive = json.get("is_active").getAsBoolean();
        mPhoto = json.get("photo").getAsString();
        mResourceUri = json.get("resource_uri").getAsString();
        mSharesCount = json.get("shares_count").getAsInt();
        mShowAnnounce = json.get("show_announce").getAsBoolean();
        mViewsCount = json.get("views_count").getAsInt();
        // start_at is read as a number and passed straight to Date, so it must already be
        // milliseconds since the epoch.
        mStartAt = new Date(json.get("start_at").getAsLong());

    }

    public String getEpisodeName() {
        return this.mEpisodeName;
    }

    public String getAnnounce() {
        return mAnnounce;
    }

    public void setAnnounce(String announce) {
        mAnnounce = announce;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    /**
     * Returns the internal list itself, so changes the caller makes to it show up in this object.
     */
    public List<User> getGuests() {
        return mGuests;
    }

    /**
     * Stores the given list without copying it. The parameter is an ArrayList, while the field and
     * getter use List.
     */
    public void setGuests(ArrayList<User> guests) {
        mGuests = guests;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String photo) {
        mPhoto = photo;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    public void setResourceUri(String resourceUri) {
        mResourceUri = resourceUri;
    }

    public int getSharesCount() {
        return mSharesCount;
    }

    public void setSharesCount(int sharesCount) {
        mSharesCount = sharesCount;
    }

    public boolean isShowAnnounce() {
        return mShowAnnounce;
    }

    public void setShowAnnounce(boolean showAnnounce) {
        mShowAnnounce = showAnnounce;
    }

    public int getViewsCount() {
        return mViewsCount;
    }

    public void setViewsCount(int viewsCount) {
        mViewsCount = viewsCount;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public Date getStartAt() {
        return mStartAt;
    }

    public void setStartAt(Date startAt) {
        mStartAt = startAt;
    }

    /**
     * Set only through setIsUrgent, because neither constructor reads the urgent column or key; it
     * starts as false.
     */
    public boolean isIsUrgent() {
        return mIsUrgent;
    }

    public void setIsUrgent(boolean isUrgent) {
        mIsUrgent = isUrgent;
    }
}
