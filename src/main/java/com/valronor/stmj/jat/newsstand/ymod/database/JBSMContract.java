/*
 * Names the content URIs and column names that code uses to reach the app's tables through its
 * content provider; each URI is the authority's base URI plus a table name from DBHelper's schema.
 */
package com.valronor.stmj.jat.newsstand.ymod.database;

import android.net.Uri;

public class JBSMContract {

    /**
     * Content URIs under this authority are routed to the provider registered for it.
     */
    public static final String AUTHORITY = "com.valronor.stmj.jat.newsstand.ymod.database.provider";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class JournalsTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "journal");
    }

    public static class IssueTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "issue");
    }

    public static class ArticleTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "article");
    }

    public static class AuthenticationTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "AuthenticationTbl");
        /**
         * These match the AuthenticationTbl columns; IpUtils fills all three.
         */
        public static final String AUTH_TYPE = "auth_type";
        public static final String IS_ENTITLED = "is_entitled";
        public static final String AUTH_TIME = "auth_time";
    }

    /**
     * Columns shared by the sequential_download and parallel_download tables.
     */
    public static class DownloadTable {
        public static final Uri SEQUENTIAL_CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "sequential_download");
        public static final Uri PARALLEL_CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "parallel_download");
        /**
         * The same names serve both queue tables, which share one column layout; AppUtils chooses
         * the table by its URI.
         */
        public static final String DOWNLOAD_URL = "download_url";
        public static final String FILE_NAME = "file_name";
        public static final String DOWNLOAD_STATUS = "download_status";
    }
}
