/*
 * Defines the rubrics_news link table between news ids and rubric ids, which News.RAW_QUERY joins.
 * The UNIQUE ON CONFLICT IGNORE clause silently drops an insert that repeats an existing
 * news/rubric pair.
 */
package ru.dalterel.dao;

public class RubricsNews extends BaseTableDao {
    public static final String TABLE_NAME = "rubrics_news";
    public static final String TABLE_CREATOR = "CREATE TABLE "+ TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + RubricsNews.NEWS_ID + " INTEGER, "
            + RubricsNews.RUBRICS_ID + " INTEGER,"
            + "UNIQUE("+ RubricsNews.NEWS_ID + "," + RubricsNews.RUBRICS_ID + ")ON CONFLICT IGNORE "
            + ");";
    public static final String NEWS_ID = "news_id";
    public static final String RUBRICS_ID = "rubrics_id";
}
