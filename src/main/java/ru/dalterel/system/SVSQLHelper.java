/*
 * Defines the SQLite schema for the local cache: news, interviews, users, messages, today's
 * broadcasts, rubrics, favourites and broadcast types. Three link tables join interviews to
 * guests, broadcasts to users, and news to rubrics. SQLiteOpenHelper calls onCreate on a fresh
 * database and onUpgrade when the stored version is lower than DB_VERSION. The upgrade drops every
 * table and rebuilds it, so all cached rows are lost and must be fetched again.
 */
package ru.dalterel.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SVSQLHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number is what makes installed copies run onUpgrade, which wipes and recreates
	 * the whole schema.
	 */
	public final static int DB_VERSION = 10;
	public final static String DB_NAME = "gm_db";
	/**
	 * A format template: String.format replaces %s with the table name.
	 */
	public final static String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS %s";

	public SVSQLHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table's _id is declared INTEGER PRIMARY KEY, so it aliases SQLite's rowid and takes
		// the server's id when one is supplied on insert.
		final String createFavourites = "create table "
				+ "favourites" + " (" + "_id"
				+ " integer primary key, fav_id INTEGER, is_news BOOLEAN);";
		db.execSQL(createFavourites);

		final String createNews = "CREATE TABLE " + "news"
				+ " (" + "_id" + " INTEGER PRIMARY KEY, "
				+ "announce" + " TEXT, "
				+ "content" + " TEXT, "
				+ "gm_article" + " BOOLEAN, "
				+ "is_active" + " BOOLEAN, "
				+ "is_favorite" + " BOOLEAN, "
				+ "urgent" + " BOOLEAN, "
				+ "is_read" + " BOOLEAN, "
				+ "preview" + " TEXT, "
				+ "preview_description" + " TEXT, "
				+ "preview_source" + " TEXT, "
				+ "date" + " INTEGER, "
				+ "resource_uri" + " TEXT, "
				+ "shares_count" + " INTEGER, "
				+ "title" + " TEXT, "
				+ "rubrics" + " TEXT, "
				+ "views_count" + " INTEGER );";
		db.execSQL(createNews);
		
		final String createUsers = "CREATE TABLE " + "users"
				+ " (" + "_id" + " INTEGER PRIMARY KEY, "
				+ "bio" + " TEXT, "
				+ "fb" + " TEXT, "
				+ "first_name" + " TEXT, "
				+ "gender" + " TEXT, "
				+ "last_name" + " TEXT, "
				+ "occupation" + " TEXT, "
				+ "photo" + " TEXT, "
				+ "resource_uri" + " TEXT, "
				+ "tw" + " TEXT, "
				+ "vk" + " TEXT, "

				+ "is_host" + " INTEGER, "
				+ "json_state" + " TEXT );";
		db.execSQL(createUsers);

		final String createMessages = "CREATE TABLE " + "messages"
				+ " (" + "_id" + " INTEGER PRIMARY KEY, "
				+ "author" + " TEXT, "
				+ "content" + " TEXT, "
				+ "resource_uri" + " TEXT );";
		db.execSQL(createMessages);

		final String createInterviews = "CREATE TABLE " + "interviews"
				+ " (" + "_id" + " INTEGER PRIMARY KEY, "
				+ "announce" + " TEXT, "
				+ "content" + " TEXT, "
				+ "guests" + " INTEGER, "
				+ "is_active" + " BOOLEAN, "
				+ "is_favorite" + " BOOLEAN, "
				+ "urgent" + " BOOLEAN, "
				+ "photo" + " TEXT, "
				+ "resource_uri" + " TEXT, "
				+ "episode_name" + " TEXT, "
				+ "shares_count" + " INTEGER, "
				+ "show_announce" + " BOOLEAN, "
				+ "views_count" + " INTEGER, "
				+ "date" + " INTEGER );";
		db.execSQL(createInterviews);

		final String createBroadcasts = "CREATE TABLE " + "today_broadcasts"
				+ " (" + "_id" + " INTEGER PRIMARY KEY, "

				+ "audio_mp3" + " TEXT, "
				+ "end_at" + " INTEGER, "
				+ "resource_uri" + " TEXT, "
				+ "start_at" + " INTEGER, "
				+ "theme" + " TEXT, "
				+ "description" + " TEXT, "
				+ "name" + " TEXT );";
		db.execSQL(createBroadcasts);

		// With UNIQUE(interview_id, guest_id) ON CONFLICT IGNORE, inserting a pair that already
		// exists is silently skipped instead of failing. Repeated syncs can therefore re-insert
		// the same links.
		final String guestInterviewRelation = "CREATE TABLE " + "guest_interview"
				+ " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "

				+ "interview_id" + " INTEGER, "
				+ "guest_id" + " INTEGER,"
				+ "UNIQUE(" + "interview_id" + ","
				+ "guest_id" + ")"
				+ "ON CONFLICT IGNORE );";
		db.execSQL(guestInterviewRelation);


		// Same ignore-on-duplicate rule for each (broadcast_id, user_id) pair. A second insert for
		// the same pair with a different user_role is dropped, so the first role stays.
		final String userBroadcast = "CREATE TABLE " + "user_broadcast"
				+ " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "

				+ "user_id" + " INTEGER, "
				+ "broadcast_id" + " INTEGER, "
				+ "user_role" + " INTEGER, "

				+ "UNIQUE(" + "broadcast_id" + "," + "user_id" + ")"
				+ "ON CONFLICT IGNORE, "

				+ "FOREIGN KEY (user_id) REFERENCES users(_id), "
				+ "FOREIGN KEY (broadcast_id) REFERENCES today_broadcasts(_id) );";

		db.execSQL(userBroadcast);

		final String createBroadcastTypes = "CREATE TABLE " + "broadcast_types"
				+ " ( " + "_id" + " INTEGER PRIMARY KEY, "
				+ "name" + " TEXT "
				+ " ); "
				+ "INSERT INTO " + "broadcast_types" + " VALUES "
				+ "(0, 'Все программы' )" + ";";

		db.execSQL(createBroadcastTypes);

		final String createRubrics = "CREATE TABLE " + "rubrics"
				+ " (" + "_id" + " INTEGER PRIMARY KEY, "
				+ "name" + " TEXT, "
				+ "resource_uri" + " TEXT "
				+ " );";
		db.execSQL(createRubrics);


		// News-to-rubric pairs are deduplicated the same way.
		final String rubricsNewsRelation = "CREATE TABLE " + "rubrics_news"
				+ " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "

				+ "news_id" + " INTEGER, "
				+ "rubrics_id" + " INTEGER,"
				+ "UNIQUE(" + "news_id" + ","
				+ "rubrics_id" + ")"
				+ "ON CONFLICT IGNORE );";



		db.execSQL(rubricsNewsRelation);


		// Seeds broadcast_types with a row whose _id is -1 and whose name is the all-programs
		// label.
		final ContentValues cv = new ContentValues();
		cv.put("_id", -1);
		cv.put("name", "Все программы");
		db.insert("broadcast_types", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Every table is dropped before onCreate, because onCreate uses plain CREATE TABLE, which
		// fails if the table still exists. A new table added to onCreate must also be added to
		// this list.
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS,
				"favourites"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "news"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "users"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "messages"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "interviews"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "today_broadcasts"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "guest_interview"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "user_broadcast"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "broadcast_types"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "rubrics"));
		db.execSQL(String.format(DROP_TABLE_IF_EXISTS, "rubrics_news"));
		onCreate(db);
	}
}
