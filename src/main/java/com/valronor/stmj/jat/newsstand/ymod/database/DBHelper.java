/*
 * Creates the app's SQLite schema when the database is first opened: fixed tables for journals,
 * issues, articles, authentication and the two download queues, plus one two-column table for each
 * name in KEYED_TABLES.
 */
package com.valronor.stmj.jat.newsstand.ymod.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jbsm.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number is higher than the version stored in
     * an existing database file, so a schema change made in onCreate alone reaches only new
     * installs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Tables that hold one keyed record each; their content is read by its key.
     */
    private static final String[] KEYED_TABLES = {"journal_link", "config", "society_link", "section",
            "article_media_type", "author", "article_date", "aim_and_scope", "editors_and_board", "file_size",
            "new_aip_table", "highlight_object", "announcements", "license", "top_articles", "dates", "open_access",
            "feed_central_app", "feed_entries", "feed_central_journal", "journal_themes", "app_theme",
            "search_history", "users", "journal_user", "push_segment", "push_section"};

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Method is used to get the DBHelper of the given context; the content provider, its only
     * caller, keeps the one it gets for its whole life.
     */
    public static DBHelper getInstance(Context context) {
        // Each call builds a new helper; SQLiteOpenHelper opens the file on the first
        // getReadableDatabase or getWritableDatabase call, and runs onCreate only if the database
        // does not exist yet.
        return new DBHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE journal (journal_id TEXT PRIMARY KEY, title TEXT)");
        db.execSQL("CREATE TABLE issue (issue_id TEXT PRIMARY KEY, journal_id TEXT, title TEXT)");
        db.execSQL("CREATE TABLE article (article_id TEXT PRIMARY KEY, issue_id TEXT, title TEXT)");
        // Keyed by auth_type, so the table holds one row per kind of authentication.
        db.execSQL("CREATE TABLE AuthenticationTbl (auth_type TEXT PRIMARY KEY, is_entitled INTEGER, auth_time INTEGER)");
        // Keyed by download_url, so the table holds one row per URL; AppUtils reads the pending
        // rows and updates their status by that URL.
        db.execSQL("CREATE TABLE sequential_download (download_url TEXT PRIMARY KEY, file_name TEXT, download_status INTEGER)");
        db.execSQL("CREATE TABLE parallel_download (download_url TEXT PRIMARY KEY, file_name TEXT, download_status INTEGER)");
        for (String table : KEYED_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, data TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
