/*
 * Holds one broadcast with its hosts and guests, and converts between three forms: server JSON,
 * ContentValues for the today_broadcasts table, and rows using the b_ and u_ aliases that
 * RAW_QUERY defines. putToDb writes a JSON array as broadcast rows, user rows and user_broadcast
 * links with a role. From a cursor, the constructor reads only the broadcast columns of a row.
 * addHostOrGuest then adds that row's user, so callers group rows by broadcast id. When a JSON
 * broadcast has no id field, the id is taken from index 4 of its resource_uri split on "/".
 */
package ru.dalterel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;

public class Broadcast extends BaseTableDao implements Serializable {

    public final static String COLUMN_AUDIO_MP3 = "audio_mp3";

    public final static String COLUMN_END_AT = "end_at";

    public final static String COLUMN_RESOURCE_URI = "resource_uri";

    public final static String COLUMN_START_AT = "start_at";

    public final static String COLUMN_THEME = "theme";

    public final static String COLUMN_DESCRIPTION = "description";

    public final static String COLUMN_NAME = "name";

    public final static String JSON_BROADCAST = "broadcast";

    public final static String JSON_HOSTS = "hosts";

    public final static String JSON_GUESTS = "guests";

    public final static String TABLE_NAME = "today_broadcasts";

    /**
     * Two format slots: the first sits where a WHERE clause goes and the second follows ORDER BY
     * b_begin. The inner joins give one row per user linked to a broadcast, so a broadcast with no
     * users yields no row.
     */
    public final static String RAW_QUERY =
            "SELECT today_broadcasts._id AS b_id,"
                    + " today_broadcasts.name,"
                    + " today_broadcasts.theme,"
                    + " today_broadcasts.audio_mp3,"
                    + " today_broadcasts.description,"
                    + " today_broadcasts.start_at AS b_begin,"
                    + " today_broadcasts.end_at AS b_end,"
                    + " today_broadcasts.resource_uri AS b_resource,"
                    + " users._id AS u_id,"
                    + " users.first_name AS u_firstname,"
                    + " users.last_name AS u_lastname,"
                    + " users.occupation AS u_occupation,"
                    + " users.gender AS u_gender,"
                    + " users.photo AS u_photo,"
                    + " users.bio AS u_bio,"
                    + " users.resource_uri AS u_resource,"
                    + " users.fb AS u_fb,"
                    + " users.tw AS u_tw,"
                    + " users.vk AS u_vk,"
                    + " user_role AS u_role"
                    + " FROM user_broadcast"
                    + " JOIN today_broadcasts ON b_id = user_broadcast.broadcast_id"
                    + " JOIN users ON u_id =user_broadcast.user_id "
                    + " %s "
                    + " ORDER BY b_begin %s;";

    /**
     * start_at and end_at hold epoch milliseconds, as produced by parseDate; _id holds the
     * broadcast id.
     */
    public final static String TABLE_CREATOR =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_AUDIO_MP3 + " TEXT, "
                    + COLUMN_END_AT + " INTEGER, "
                    + COLUMN_RESOURCE_URI + " TEXT, "
                    + COLUMN_START_AT + " INTEGER, "
                    + COLUMN_THEME + " TEXT, "
                    + COLUMN_DESCRIPTION + " TEXT, "
                    + COLUMN_NAME + " TEXT "
                    + ");";

    private int mId;
    private String mAudioMp3;
    private long mEndAt;
    private ArrayList<User> mGuests;
    private ArrayList<User> mHosts;
    private String mResourceUri;
    private long mStartAt;
    private String mTheme;
    private String mDescription;
    private String mName;

    public String getName() {
        return mName;
    }

    /**
     * Reads the aliases b_id, b_begin, b_end and b_resource, plus the unaliased name, theme,
     * audio_mp3 and description. The host and guest lists start empty.
     */
    public Broadcast(Cursor cursor) {
        mId = Utils.getIntFromCursor(cursor, "b_id");
        mAudioMp3 = Utils.getStringFromCursor(cursor, COLUMN_AUDIO_MP3);
        mEndAt = Utils.getLongFromCursor(cursor, "b_end");
        mResourceUri = Utils.getStringFromCursor(cursor, "b_resource");
        mStartAt = Utils.getLongFromCursor(cursor, "b_begin");
        mTheme = Utils.getStringFromCursor(cursor, COLUMN_THEME);
        mDescription = Utils.getStringFromCursor(cursor, COLUMN_DESCRIPTION);
        mName = Utils.getStringFromCursor(cursor, COLUMN_NAME);
        mHosts = new ArrayList<>();
        mGuests = new ArrayList<>();
    }

    /**
     * Adds the user in the cursor's current row. A u_role of 0 files the user as a host and any
     * other value as a guest; putToDb writes roles as UserRole ordinals.
     */
    public void addHostOrGuest(Cursor cursor) {
        User usr = new User();
        usr.setId(Utils.getIntFromCursor(cursor, "u_id"));
        usr.setBio(Utils.getStringFromCursor(cursor, "u_bio"));
        usr.setFb(Utils.getStringFromCursor(cursor, "u_fb"));
        usr.setFirstName(Utils.getStringFromCursor(cursor, "u_firstname"));
        usr.setGender(Utils.getStringFromCursor(cursor, "u_gender"));
        usr.setLastName(Utils.getStringFromCursor(cursor, "u_lastname"));
        usr.setOccupation(Utils.getStringFromCursor(cursor, "u_occupation"));
        usr.setPhoto(Utils.getStringFromCursor(cursor, "u_photo"));
        usr.setResourceUri(Utils.getStringFromCursor(cursor, "u_resource"));
        usr.setTw(Utils.getStringFromCursor(cursor, "u_tw"));
        usr.setVk(Utils.getStringFromCursor(cursor, "u_vk"));
        if (Utils.getIntFromCursor(cursor, "u_role") == 0) {
            mHosts.add(usr);
        } else {
            mGuests.add(usr);
        }
    }

    /**
     * audio_mp3 may be JSON null, but start_at, end_at, hosts, guests, resource_uri, theme and the
     * nested broadcast object with description and name must all be present. The id always comes
     * from resource_uri, even when an id field exists.
     */
    public Broadcast(JsonObject object) {
        if (!object.get(COLUMN_AUDIO_MP3).isJsonNull()) {
            mAudioMp3 = object.get(COLUMN_AUDIO_MP3).getAsString();
        }
        mStartAt = parseDate(object.get(COLUMN_START_AT).getAsString());
        mEndAt = parseDate(object.get(COLUMN_END_AT).getAsString());

        mGuests = new ArrayList<>();
        JsonArray guests = object.get(JSON_GUESTS).getAsJsonArray();
        for (int i = 0; i < guests.size(); i++) {
            mGuests.add(new User(guests.get(i).getAsJsonObject()));
        }
        mHosts = new ArrayList<>();
        JsonArray hosts = object.get(JSON_HOSTS).getAsJsonArray();
        for (int i = 0; i < hosts.size(); i++) {
            mHosts.add(new User(hosts.get(i).getAsJsonObject()));
        }
        mResourceUri = object.get(COLUMN_RESOURCE_URI).getAsString();
        mTheme = object.get(COLUMN_THEME).getAsString();

        JsonObject broadcastObject = object.get(JSON_BROADCAST).getAsJsonObject();
        mDescription = broadcastObject.get(COLUMN_DESCRIPTION).getAsString();
        mName = broadcastObject.get(COLUMN_NAME).getAsString();

        // For example, "/x/y/z/12/".split("/") gives ["", "x", "y", "z", "12"], so index 4 is "12"
        // and the id is 12. A URI with fewer parts throws.
        mId = Integer.valueOf(mResourceUri.split("/")[4]);
    }

    /**
     * Missing optional fields become null or 0 through the BaseTableDao helpers, but the nested
     * broadcast object must exist.
     */
    public static ContentValues parseFromJson(JsonObject object) {
        ContentValues cv = new ContentValues();
        if (object.has("id")) {
            cv.put(ID, object.get("id").getAsInt());
        } else {
            // Puts the split part as a string, where the other branch puts an int; SQLite's
            // INTEGER affinity stores a numeric string as an integer.
            cv.put(ID, object.get(COLUMN_RESOURCE_URI).getAsString().split("/")[4]);
        }
        putString(COLUMN_AUDIO_MP3, cv, object);
        putDateAsLong(COLUMN_END_AT, cv, object, COLUMN_END_AT);
        putString(COLUMN_RESOURCE_URI, cv, object);
        putDateAsLong(COLUMN_START_AT, cv, object, COLUMN_START_AT);
        putString(COLUMN_THEME, cv, object);

        JsonObject broadcast = object.get(JSON_BROADCAST).getAsJsonObject();

        putString(COLUMN_DESCRIPTION, cv, broadcast);
        putString(COLUMN_NAME, cv, broadcast);

        return cv;
    }

    /**
     * Hosts and guests are left out, because putToDb stores them in the users and user_broadcast
     * tables.
     */
    public ContentValues toCV() {
        ContentValues cv = new ContentValues();
        cv.put(ID, mId);
        cv.put(COLUMN_AUDIO_MP3, mAudioMp3);
        cv.put(COLUMN_START_AT, mStartAt);
        cv.put(COLUMN_END_AT, mEndAt);
        cv.put(COLUMN_RESOURCE_URI, mResourceUri);
        cv.put(COLUMN_THEME, mTheme);
        cv.put(COLUMN_DESCRIPTION, mDescription);
        cv.put(COLUMN_NAME, mName);
        return cv;
    }

    /**
     * For each element, this builds the broadcast row, then inserts its hosts and then its guests
     * into users, linking each one with its role. Every host and guest needs an id field. Links
     * are written before their users, and the broadcast rows are inserted only after the loop.
     */
    public static void putToDb(Context context, JsonArray jsonArray) {
        ContentValues[] broadcast_cv = new ContentValues[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            // разделяю на хостов\гостей бредкаст
            JsonObject broadcast = jsonArray.get(i).getAsJsonObject();
            broadcast_cv[i] = parseFromJson(broadcast);
            //=== хосты
            JsonArray hosts = broadcast.getAsJsonArray(JSON_HOSTS);
            ContentValues[] hosts_cv = new ContentValues[hosts.size()];
            //id трансляции
            int broadcastId;
            // Uses the same id rule as parseFromJson, so each link names the id that is stored in
            // the broadcast row.
            if (broadcast.has("id")) {
                broadcastId = broadcast.get("id").getAsInt();
            } else {
                broadcastId = Integer.parseInt(broadcast.get(COLUMN_RESOURCE_URI)
                        .getAsString().split("/")[4]);
            }
            for (int k = 0; k < hosts.size(); k++) {
                // разделяю на хоста\гостя
                JsonObject host = hosts.get(k).getAsJsonObject();
                //получаю контент валуес хоста
                hosts_cv[k] = User.parseFromJson(host);
                //получаю id хоста
                int id_host = host.get("id").getAsInt();
                //записываю связь.
                UserBroadcastTable.putToDb(context, id_host,
                        broadcastId, UserBroadcastTable.UserRole.HOST.ordinal());
            }
            //записываю хостов.
            context.getContentResolver().bulkInsert(GMContentProvider.CONTENT_USERS_URI, hosts_cv);
            //=== гости
            JsonArray guests = broadcast.getAsJsonArray(JSON_GUESTS);
            ContentValues[] guests_cv = new ContentValues[guests.size()];
            for (int k = 0; k < guests.size(); k++) {
                // разделяю на хоста\гостя
                JsonObject guest = guests.get(k).getAsJsonObject();
                //получ контент валуес
                guests_cv[k] = User.parseFromJson(guest);
                //получаю id гостя
                int id_guest = guest.get("id").getAsInt();
                //записываю связь.
                UserBroadcastTable.putToDb(context, id_guest,
                        broadcastId, UserBroadcastTable.UserRole.GUEST.ordinal());
            }
            //записываю гостей.
            context.getContentResolver().bulkInsert(GMContentProvider.CONTENT_USERS_URI, guests_cv);
        }
        // All broadcast rows go in one bulk insert, after every user and link has been written.
        context.getContentResolver().bulkInsert(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI,
                broadcast_cv);
    }

    /**
     * Builds the broadcast from the first matching row only, so its host and guest lists stay
     * empty.
     */
    public static Broadcast getFromDb(Context context, String id) {
        final Cursor cursor = context.getContentResolver()
                .query(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, null,
                        "b_id = " + id, null, " ASC");
        cursor.moveToFirst();
        Broadcast broadcast = new Broadcast(cursor);
        cursor.close();
        return broadcast;
    }

    public static ArrayList<Broadcast> getTodaysFromDb(Context context){
        final ArrayList<Broadcast> broadcasts = new ArrayList<>();

        // Today runs from local midnight to the next midnight. At 15:30, todayStart is 00:00 today
        // and todayEnd is 00:00 tomorrow. Calendar.add keeps midnight on a day with a
        // daylight-saving shift.
        final Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        long todayStart = date.getTimeInMillis();
        date.add(Calendar.DAY_OF_MONTH, 1);
        long todayEnd = date.getTimeInMillis();

        // Both bounds are strict, so a broadcast starting exactly at midnight, or ending exactly
        // at the next midnight, is left out.
        final Cursor cursor = context.getContentResolver()
                .query(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, null,
                        "b_begin>? AND b_end<? ",
                        new String[]{String.valueOf(todayStart), String.valueOf(todayEnd)},
                        " ASC");
        // addHostOrGuest is not called, so every broadcast returned here has empty host and guest
        // lists. A broadcast's rows (one per user) are adjacent, so only the first of them is kept.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Broadcast broadcast = new Broadcast(cursor);
            if (broadcasts.isEmpty()
                    || broadcasts.get(broadcasts.size() - 1).getId() != broadcast.getId()) {
                broadcasts.add(broadcast);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return broadcasts;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setTheme(String theme) {
        this.mTheme = theme;
    }

    public int getId() {
        return mId;
    }

    public String getAudioMp3() {
        return mAudioMp3;
    }

    public long getEndAt() {
        return mEndAt;
    }

    /**
     * Returns the list itself, so changes made by the caller change this broadcast.
     */
    public ArrayList<User> getGuests() {
        return mGuests;
    }

    public ArrayList<User> getHosts() {
        return mHosts;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    public long getStartAt() {
        return mStartAt;
    }

    public String getTheme() {
        return mTheme;
    }
}
