/*
 * Serves the app's SQLite tables through content URIs. A static UriMatcher turns each path into an
 * integer code, and query, insert, bulkInsert, delete and update switch on that code to pick a
 * table or a raw join. query tags every cursor it returns with the request URI, and insert and
 * bulkInsert call notifyChange on that same URI; this is how cursors and loaders on it learn to
 * reload. bulkInsert writes through the database opened once in onCreate, while the other methods
 * ask the helper for a database on each call. Codes have cases in only some methods, so a URI that
 * works for query may write nothing in insert.
 */
package ru.dalterel.system;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.dalterel.dao.Broadcast;
import ru.dalterel.dao.Interview;

public class GMContentProvider extends ContentProvider {
    private SVSQLHelper mDatabaseHelper;

    private static final String AUTHORITY = "ru.dalterel.provider";

    /**
     * Match codes. The switches in every method key on them, so each value must stay distinct.
     */
    private static final int NEWS = 1;
    private static final int USERS = 2;
    private static final int MESSAGES = 3;
    private static final int INTERVIEWS = 4;
    private static final int BROADCASTS = 5;
    private static final int GUEST_INTERVIEW = 6;
    private static final int USER_BROADCAST = 7;
    private static final int BROADCAST_TYPES = 8;
    private static final int RUBRIC = 9;
    private static final int RUBRIC_NEWS = 10;
    private static final int NEWS_BY_RUBRICS = 11;
    private static final int BROADCASTS_WITH_USERS = 12;
    private static final int TODAY_BROADCASTS = 13;
    private static final int INTERVIEW_WITH_USERS = 14;

    /**
     * Each path must equal the one registered with mUriMatcher below, or requests on the URI reach
     * no case.
     */
    public static final Uri CONTENT_NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");
    public static final Uri CONTENT_USERS_URI = Uri.parse("content://" + AUTHORITY + "/users");
    public static final Uri CONTENT_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");
    public static final Uri CONTENT_INTERVIEWS_URI = Uri.parse("content://" + AUTHORITY
            + "/interviews");
    public static final Uri CONTENT_TODAY_BROADCASTS_URI = Uri.parse("content://" + AUTHORITY
            + "/today_broadcasts");
    public static final Uri CONTENT_GUESTINTERVIEW_URI = Uri.parse("content://" + AUTHORITY
            + "/guest_interview");

    public static final Uri CONTENT_USER_BROADCAST_URI = Uri.parse("content://" + AUTHORITY
            + "/user_broadcast");
    public static final Uri CONTENT_BROADCAST_TYPES_URI = Uri.parse("content://" + AUTHORITY
            + "/broadcast_types");

    public static final Uri CONTENT_RUBRIC_URI = Uri.parse("content://" + AUTHORITY + "/rubrics");
    public static final Uri CONTENT_RUBRIC_NEWS_URI = Uri.parse("content://" + AUTHORITY
            + "/rubrics_news");
    public static final Uri CONTENT_NEWS_BY_RUBRICS_URI = Uri.parse("content://" + AUTHORITY
            + "/newsrubrics_news");
    public static final Uri CONTENT_INTERVIEW_WITH_USERS_URI = Uri.parse("content://" + AUTHORITY
            + "/interviewsusers");

    /**
     * Registered as code 12 but given no case in any switch: query and insert return null for it,
     * delete returns 0 and update throws.
     */
    public static final Uri CONTENT_BROADCASTS_WITH_USERS = Uri.parse("content://" + AUTHORITY
            + "/today_broadcastsuser_broadcast");

    /**
     * Opened in onCreate and used only by bulkInsert; query, insert, delete and update each
     * declare a local db of the same name that shadows it.
     */
    private SQLiteDatabase db;

    /**
     * match returns NO_MATCH for a path not registered below. No switch has a case for it, so
     * query and insert give null, delete gives 0 and update throws.
     */
    private static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        mUriMatcher.addURI(AUTHORITY, "news", NEWS);
        mUriMatcher.addURI(AUTHORITY, "users", USERS);
        mUriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
        mUriMatcher.addURI(AUTHORITY, "interviews", INTERVIEWS);
        mUriMatcher.addURI(AUTHORITY, "today_broadcasts", BROADCASTS);
        mUriMatcher.addURI(AUTHORITY, "guest_interview", GUEST_INTERVIEW);
        mUriMatcher.addURI(AUTHORITY, "user_broadcast", USER_BROADCAST);
        mUriMatcher.addURI(AUTHORITY, "broadcast_types", BROADCAST_TYPES);
        mUriMatcher.addURI(AUTHORITY, "rubrics", RUBRIC);
        mUriMatcher.addURI(AUTHORITY, "rubrics_news", RUBRIC_NEWS);
        mUriMatcher.addURI(AUTHORITY, "newsrubrics_news", NEWS_BY_RUBRICS);
        mUriMatcher.addURI(AUTHORITY, "today_broadcastsuser_broadcast", BROADCASTS_WITH_USERS);
        mUriMatcher.addURI(AUTHORITY, "interviewsusers", INTERVIEW_WITH_USERS);
    }

    /**
     * Opens the database as soon as the provider is created; returning true reports that the
     * provider loaded.
     */
    @Override
    public boolean onCreate() {
        mDatabaseHelper = new SVSQLHelper(getContext());
        db = mDatabaseHelper.getWritableDatabase();
        return true;
    }

    /**
     * projection is used only by the plain table cases and is ignored by the raw-query cases.
     * USER_BROADCAST and NEWS_BY_RUBRICS also ignore selection and bind only selectionArgs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = null;
        String query;

        switch (mUriMatcher.match(uri)) {
            case NEWS: {
                cursor = db.query("news", projection, selection, selectionArgs, null,
                        null, sortOrder);

                break;
            }
            case USERS: {
                cursor = db.query("users", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }

            case MESSAGES: {
                cursor = db.query("messages", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }

            case INTERVIEWS: {
                cursor = db.query("interviews", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
            case BROADCASTS: {
                // broadcasts joined with their hosts and guests, one row per user
                // The selection is inserted as a WHERE clause and may use the aliases. sortOrder
                // follows "ORDER BY b_begin", so it must be a direction, further sort terms or null.
                query = String.format(Broadcast.RAW_QUERY,
                        selection == null ? "" : "WHERE " + selection + " ",
                        sortOrder == null ? "" : sortOrder);
                cursor = db.rawQuery(query, selectionArgs);

                break;
            }

            case GUEST_INTERVIEW: {
                cursor = db.query("guest_interview", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            }

            case USER_BROADCAST: {
                // Needs exactly one selectionArgs entry, the broadcast id bound to the single ?.
                // SELECT * returns the columns of both tables, so two _id columns come back.
                query = "SELECT * FROM user_broadcast JOIN users ON users._id = user_broadcast.user_id"
                        + " WHERE user_broadcast.broadcast_id = ?";
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }

            case BROADCAST_TYPES: {
                cursor = db.query("broadcast_types", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            }

            case RUBRIC: {
                cursor = db.query("rubrics", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }

            case RUBRIC_NEWS: {
                cursor = db.query("rubrics_news", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            }

            case NEWS_BY_RUBRICS: {
                // selectionArgs[0] is the rubric id. sortOrder is appended as given after ORDER
                // BY.
                query = "SELECT * FROM rubrics_news JOIN news ON news._id = rubrics_news.news_id"
                        + " WHERE rubrics_id = ? ORDER BY "
                        + sortOrder;
                cursor = db.rawQuery(query, selectionArgs);
                break;
            }

            case INTERVIEW_WITH_USERS: {
                // guests' json states are concatenated with "#" per interview
                String fields = Interview.ALL_COLS + ",group_concat(json_state,\"#\")";
                // The inner JOIN drops interviews that have no guest rows. A selection filters the
                // joined rows before GROUP BY merges them into one row per interview. SQLite does
                // not define the order of the states inside group_concat. Example: interview 5
                // with guests whose states are S1 and S2 yields one row whose last column is
                // "S1#S2".
                query = "SELECT " + fields + " FROM interviews JOIN ( "
                        + "SELECT json_state,interview_id FROM users JOIN "
                        + "guest_interview ON users._id = guest_interview.guest_id )"
                        + " ON interviews._id = interview_id"
                        + (selection == null ? "" : " WHERE " + selection + " ")
                        + " GROUP BY _id"
                        + (sortOrder == null ? "" : " ORDER BY " + sortOrder);

                cursor = db.rawQuery(query, selectionArgs);
                break;
            }

        }

        // The cursor observes the request URI only, so notifyChange on another URI, such as a
        // joined table's own URI, does not refresh it.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Returns null for every URI, so no MIME type is given for any of them.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * CONFLICT_REPLACE deletes any existing row that clashes on a unique key such as _id and then
     * inserts, so inserting a known id overwrites that row. insertWithOnConflict returns -1 on
     * failure, and that -1 is then appended to the returned URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long id = -1;
        Uri result = null;
        switch (mUriMatcher.match(uri)) {
            case NEWS: {
                id = db.insertWithOnConflict("news", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case USERS: {
                id = db.insertWithOnConflict("users", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case MESSAGES: {
                id = db.insertWithOnConflict("messages", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case INTERVIEWS: {
                id = db.insertWithOnConflict("interviews", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case BROADCASTS: {
                id = db.insertWithOnConflict("today_broadcasts", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case USER_BROADCAST: {
                id = db.insertWithOnConflict("user_broadcast", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case BROADCAST_TYPES: {
                id = db.insertWithOnConflict("broadcast_types", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case RUBRIC: {
                id = db.insertWithOnConflict("rubrics", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case RUBRIC_NEWS: {
                id = db.insertWithOnConflict("rubrics_news", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
        }
        // Runs for every URI, matched or not, so observers reload even when nothing was written.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Upserts each row by _id inside one transaction: it tries an update first and inserts only
     * when no row had that id. The return value is always values.length, however many rows were
     * updated or inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        String tablename = null;

        switch (mUriMatcher.match(uri)) {
            case NEWS: {
                tablename = "news";
                break;
            }
            case USERS: {
                tablename = "users";
                break;
            }
            case MESSAGES: {
                tablename = "messages";
                break;
            }
            case INTERVIEWS: {
                tablename = "interviews";
                break;
            }

            case BROADCASTS: {
                tablename = "today_broadcasts";
                break;
            }

            case GUEST_INTERVIEW: {
                tablename = "guest_interview";
                break;
            }

            case USER_BROADCAST: {
                tablename = "user_broadcast";
                break;
            }

            case BROADCAST_TYPES: {
                tablename = "broadcast_types";
                break;
            }

            case RUBRIC: {
                tablename = "rubrics";
                break;
            }

            case RUBRIC_NEWS: {
                tablename = "rubrics_news";
                break;
            }
        }

        db.beginTransaction();
        int counter = 0;
        try {
            for (ContentValues cv : values) {
                int affected = db.update(tablename, cv, "_id=?",
                        new String[] { String.valueOf(cv.get("_id")) });

                if (affected == 0) {
                    db.insertWithOnConflict(tablename, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    // Only inserts are counted. Since the check is counter > 4, a notification
                    // goes out after every fifth insert and the count restarts. For example, 12
                    // new rows notify after the 5th and 10th inserts and once more after the loop.
                    counter++;
                    if (counter > 4) {
                        getContext().getContentResolver().notifyChange(uri, null);
                        counter = 0;
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // A row that throws rolls the whole batch back and still ends the transaction.
            db.endTransaction();
        }

        // The final notification covers updated rows and any inserts left over since the last
        // batch of five.
        getContext().getContentResolver().notifyChange(uri, null);
        return values.length;
    }

    /**
     * A null selection deletes every row of the table. An unmatched URI deletes nothing and
     * returns 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int i = 0;
        switch (mUriMatcher.match(uri)) {
            case NEWS: {
                i = db.delete("news", selection, selectionArgs);
                break;
            }
            case USERS: {
                i = db.delete("users", selection, selectionArgs);
                break;
            }
            case MESSAGES: {
                i = db.delete("messages", selection, selectionArgs);
                break;
            }
            case INTERVIEWS: {
                i = db.delete("interviews", selection, selectionArgs);
            	break;
            }
            case BROADCASTS: {
                i = db.delete("today_broadcasts", selection, selectionArgs);
            	break;
            }
            case USER_BROADCAST: {
                i = db.delete("user_broadcast", selection, selectionArgs);
                break;
            }
            case BROADCAST_TYPES: {
                i = db.delete("broadcast_types", selection, selectionArgs);
                break;
            }
            case RUBRIC: {
                i = db.delete("rubrics", selection, selectionArgs);
                break;
            }
            case RUBRIC_NEWS: {
                i = db.delete("rubrics_news", selection, selectionArgs);
                break;
            }

        }
        return i;
    }

    /**
     * With CONFLICT_REPLACE, an update that would break a unique key removes the clashing row
     * instead of failing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int i = 0;

        switch (mUriMatcher.match(uri)) {
            case NEWS: {
                i = db.updateWithOnConflict("news", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case USERS: {
                i = db.updateWithOnConflict("users", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case MESSAGES: {
                i = db.updateWithOnConflict("messages", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case INTERVIEWS: {
                i = db.updateWithOnConflict("interviews", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case BROADCASTS: {
                i = db.updateWithOnConflict("today_broadcasts", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case USER_BROADCAST: {
                i = db.updateWithOnConflict("user_broadcast", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case BROADCAST_TYPES: {
                i = db.updateWithOnConflict("broadcast_types", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case RUBRIC: {
                i = db.updateWithOnConflict("rubrics", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case RUBRIC_NEWS: {
                i = db.updateWithOnConflict("rubrics_news", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            // Unlike delete, which returns 0 for such a URI, update throws here, including for
            // URIs that query accepts, such as GUEST_INTERVIEW.
            default: {throw new UnsupportedOperationException("Unknown URI: "+uri);}
        }

        return i;
    }

}
