package com.obrilin.android.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the content provider authority, table, etc.
 */
public class BookmarksContract {
    // Authority and base URI for the provider
	public static final String AUTHORITY = "com.obrilin.android.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
 
    /**
     * Column names must match CREATE_BOOKMARKS_DB in MasterDatabaseHelper. BaseColumns supplies
     * _id, the table's integer primary key.
     */
    public static final class BookmarkRow implements BaseColumns {
        
        // The table name offered by this provider 
        public static final String TABLE_NAME = "bookmarks";
        
        // Content Uri definition
        public static final Uri CONTENT_URI = 
                android.net.Uri.withAppendedPath(BookmarksContract.CONTENT_URI, "bookmarks");
        
        // basic columns
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_MANUAL = "manual";
        public static final String COLUMN_NAME_ANCHOR = "anchor";
        public static final String COLUMN_NAME_PAGE_OFFSET = "page_offset";
        
        public static final String COLUMN_NAME_NAVIGATION_DATA = "navigation_data";
        public static final String COLUMN_NAME_POSITION = "position";
        /**
         * SQLite fills this with datetime('now') when an insert omits it.
         */
        public static final String COLUMN_NAME_DATE = "date_created";
    }
}
