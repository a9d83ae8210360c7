/*
 * Defines the favourites table, whose rows hold an id in fav_id and an is_news flag; the class
 * only supplies the table and column names.
 */
package ru.dalterel.dao;

public class Favourite extends BaseTableDao {
    public static final String TABLE_NAME = "favourites";
    public static final String TABLE_CREATOR = "create table " + TABLE_NAME + " ("
            + "_id" + " integer primary key, "
            + Favourite.COLUMN_FAV_ID + " INTEGER, "
            + Favourite.COLUMN_IS_NEWS + " BOOLEAN"
            + ");";
    public static final String COLUMN_FAV_ID = "fav_id";
    public static final String COLUMN_IS_NEWS = "is_news";
}
