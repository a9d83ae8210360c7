/*
 * Defines the guest_interview link table, which pairs interview ids with guest ids. Because of
 * UNIQUE with ON CONFLICT IGNORE, SQLite drops an insert that repeats an existing pair instead of
 * raising an error.
 */
package ru.dalterel.dao;

public class GuestInterview extends BaseTableDao {
    public static final String TABLE_NAME = "guest_interview";
    public static final String TABLE_CREATOR = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GuestInterview.INTERVIEW_ID + " INTEGER, "
            + GuestInterview.GUEST_ID + " INTEGER,"
            + "UNIQUE(" + GuestInterview.INTERVIEW_ID + "," + GuestInterview.GUEST_ID + ")ON CONFLICT IGNORE "
            + ");";
    public static final String INTERVIEW_ID = "interview_id";
    public static final String GUEST_ID = "guest_id";
}
