/*
 * Converts user records between three forms: a server JSON object, ContentValues for the users
 * table, and a Cursor row read back into a User. parseFromJson and putToDb turn JSON into rows and
 * bulk insert them through GMContentProvider, marking them as hosts, while fromCursor rebuilds an
 * object from one row. The column constants double as JSON keys, and the SerializedName
 * annotations give Gson the same keys, so one name means the same field in every form. jsonState
 * holds JSON text of the user: the raw object in the JSON constructor, a re-serialization of the
 * fields in fromCursor.
 */
package ru.dalterel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.utils.GsonUtils;

/**
 * Данные о пользователе.
 */
public class User extends BaseTableDao implements Serializable {

    /**
     * Also used by the foreign key in UserBroadcastTable.TABLE_CREATOR, so renaming it changes
     * that schema too.
     */
    public static final String TABLE_NAME = "users";

    public static final String COLUMN_BIO = "bio";
    public static final String COLUMN_FB = "fb";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_OCCUPATION = "occupation";
    public static final String COLUMN_PHOTO = "photo";
    public static final String COLUMN_RESOURCE_URI = "resource_uri";
    public static final String COLUMN_TW = "tw";
    public static final String COLUMN_VK = "vk";
    /**
     * Column for the full JSON text of a user; parseFromJson fills it, but fromCursor does not
     * read it back.
     */
    public static final String JSON_STATE = "json_state";

    /**
     * Host flag: parseFromJson writes 1 only when isHost is true, and AboutFragment selects rows
     * where it equals 1, so rows saved without the flag never count as hosts.
     */
    public static final String COLUMN_IS_HOST = "is_host";

    public static final String TABLE_CREATOR = "CREATE TABLE " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY, " +
                    COLUMN_BIO + " TEXT, " +
                    COLUMN_FB + " TEXT, " +
                    COLUMN_FIRST_NAME + " TEXT, " +
                    COLUMN_GENDER + " TEXT, " +
                    COLUMN_LAST_NAME + " TEXT, " +
                    COLUMN_OCCUPATION + " TEXT, " +
                    COLUMN_PHOTO + " TEXT, " +
                    COLUMN_RESOURCE_URI + " TEXT, " +
                    COLUMN_TW + " TEXT, " +
                    COLUMN_VK + " TEXT, " +
                    COLUMN_IS_HOST + " INTEGER, " +
                    JSON_STATE + " TEXT " +
            ");";

    @SerializedName("id")
    private int mId;
    @SerializedName("bio")
    private String mBio;
    @SerializedName("fb")
    private String mFb;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("occupation")
    private String mOccupation;
    @SerializedName("photo")
    private String mPhoto;
    @SerializedName("resource_uri")
    private String mResourceUri;
    @SerializedName("tw")
    private String mTw;
    @SerializedName("vk")
    private String mVk;

    /**
     * mIsHost is filled only by fromCursor and stays 0 for objects built from JSON or by the empty
     * constructor.
     */
    private String jsonState;
    private int mIsHost;

    public User() {
    }

    /**
     * Every key read here must be present with a non-null value: a missing key makes json.get
     * return null and the next call throws NullPointerException, and a JSON null throws on
     * getAsString. The host flag is not read here, so mIsHost stays 0.
     */
    public User(JsonObject json) {
        mId = json.get("id").getAsInt();
        mBio = json.get(COLUMN_BIO).getAsString();
        mFb = json.get(COLUMN_FB).getAsString();
        mFirstName = json.get(COLUMN_FIRST_NAME).getAsString();
        mGender = json.get(COLUMN_GENDER).getAsString();
        mLastName = json.get(COLUMN_LAST_NAME).getAsString();
        mOccupation = json.get(COLUMN_OCCUPATION).getAsString();
        mPhoto = json.get(COLUMN_PHOTO).getAsString();
        mResourceUri = json.get(COLUMN_RESOURCE_URI).getAsString();
        mTw = json.get(COLUMN_TW).getAsString();
        mVk = json.get(COLUMN_VK).getAsString();
        // Keeps the whole incoming object, including any keys the fields above do not hold.
        jsonState = json.toString();
    }

    /**
     * Same as the two-argument form with isHost false, so no is_host value is put.
     */
    public static ContentValues parseFromJson(JsonObject element) {
        return parseFromJson(element, false);
    }

    public static ContentValues parseFromJson(JsonObject element, boolean isHost) {
        ContentValues cv = new ContentValues();
        // The server's id goes into _id, the table's primary key.
        cv.put("_id", element.get("id").getAsInt());
        putString(COLUMN_BIO, cv, element);
        putString(COLUMN_FB, cv, element);
        putString(COLUMN_FIRST_NAME, cv, element);
        putString(COLUMN_GENDER, cv, element);
        putString(COLUMN_LAST_NAME, cv, element);
        putString(COLUMN_OCCUPATION, cv, element);
        putString(COLUMN_PHOTO, cv, element);
        putString(COLUMN_RESOURCE_URI, cv, element);
        putString(COLUMN_TW, cv, element);
        putString(COLUMN_VK, cv, element);
        cv.put(JSON_STATE, element.toString());
        // When false, the column is left out of the values rather than set to 0, so the insert
        // itself supplies no is_host value.
        if (isHost) {
            cv.put(COLUMN_IS_HOST, 1);
        }
        return cv;
    }

    /**
     * Each array element must be a JSON object, or getAsJsonObject throws IllegalStateException
     * before anything is inserted. Every row is marked as a host and all rows go in one bulkInsert
     * call; an empty array passes an empty values array.
     */
    public static void putToDb(Context context, JsonArray jarr) {
        ContentValues[] cvs = new ContentValues[jarr.size()];
        for (int i = 0; i < jarr.size(); i++) {
            JsonObject j = jarr.get(i).getAsJsonObject();
            cvs[i] = User.parseFromJson(j, true);
        }
        context.getContentResolver().bulkInsert(GMContentProvider.CONTENT_USERS_URI, cvs);
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a valid row;
     * no moving happens here.
     */
    public static User fromCursor(Cursor c) {
        User u = new User();
        u.mId = Utils.getIntFromCursor(c, "_id");
        u.mBio = Utils.getStringFromCursor(c, COLUMN_BIO);
        u.mFb = Utils.getStringFromCursor(c, COLUMN_FB);
        u.mFirstName = Utils.getStringFromCursor(c, COLUMN_FIRST_NAME);
        u.mGender = Utils.getStringFromCursor(c, COLUMN_GENDER);
        u.mLastName = Utils.getStringFromCursor(c, COLUMN_LAST_NAME);
        u.mOccupation = Utils.getStringFromCursor(c, COLUMN_OCCUPATION);
        u.mPhoto = Utils.getStringFromCursor(c, COLUMN_PHOTO);
        u.mResourceUri = Utils.getStringFromCursor(c, COLUMN_RESOURCE_URI);
        u.mTw = Utils.getStringFromCursor(c, COLUMN_TW);
        u.mVk = Utils.getStringFromCursor(c, COLUMN_VK);
        u.mIsHost = Utils.getIntFromCursor(c, COLUMN_IS_HOST);

        // Must come after all fields are set, since jsonState is serialized from them; it
        // therefore reflects the stored columns, not the json_state text saved in the row.
        u.jsonState = GsonUtils.toJson(u, User.class);
        return u;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public String getFb() {
        return mFb;
    }

    public void setFb(String fb) {
        mFb = fb;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    /**
     * String.format prints a null part as the text null, so a first name X with no last name gives
     * "X null".
     */
    public String getFullName () {
        return String.format("%s %s", mFirstName, mLastName);
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getOccupation() {
        return mOccupation;
    }

    public void setOccupation(String occupation) {
        mOccupation = occupation;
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

    public String getTw() {
        return mTw;
    }

    public void setTw(String tw) {
        mTw = tw;
    }

    public String getVk() {
        return mVk;
    }

    public void setVk(String vk) {
        mVk = vk;
    }

    public String getJsonState() {
        return jsonState;
    }

    public void setJsonState(String jsonState) {
        this.jsonState = jsonState;
    }

}
