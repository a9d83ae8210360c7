/*
 * Keeps one row per user-broadcast pair together with the user's role, linking the users table to
 * today_broadcasts; putToDb adds one pair at a time through GMContentProvider.
 */
package ru.dalterel.dao;

import android.content.ContentValues;
import android.content.Context;

import ru.dalterel.system.GMContentProvider;

/**
 * Хранит информацию о связях пользователь-трансляция и роли пользователя.
 */
public class UserBroadcastTable extends BaseTableDao {

    public static final String TABLE_NAME = "user_broadcast";

    public static final String COLUMN_BROADCAST_ID = "broadcast_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USER_ROLE = "user_role";

    /**
     * The UNIQUE pair uses ON CONFLICT IGNORE, so inserting a pair that already exists is dropped
     * silently and the first row's role stays; it is not an update.
     */
    public static final String TABLE_CREATOR = "CREATE TABLE " + TABLE_NAME + " ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_BROADCAST_ID + " INTEGER, " +
            COLUMN_USER_ROLE + " INTEGER, " +
            "UNIQUE(" + COLUMN_BROADCAST_ID +"," + COLUMN_USER_ID + ")" + "ON CONFLICT IGNORE, " +
            "FOREIGN KEY (" + COLUMN_USER_ID + ") REFERENCES " + User.TABLE_NAME + "(_id), " +
            "FOREIGN KEY (" + COLUMN_BROADCAST_ID + ") REFERENCES today_broadcasts(_id) " +
            ");";

    public enum UserRole {
        HOST,
        GUEST;
    }

    /**
     * role is stored as a plain integer; nothing here converts a UserRole value into it.
     */
    public static void putToDb(Context context, int userId, int broadcastId, int role) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_USER_ID, userId);
        cv.put(COLUMN_BROADCAST_ID, broadcastId);
        cv.put(COLUMN_USER_ROLE, role);
        context.getContentResolver().insert(GMContentProvider.CONTENT_USER_BROADCAST_URI, cv);
    }
}
