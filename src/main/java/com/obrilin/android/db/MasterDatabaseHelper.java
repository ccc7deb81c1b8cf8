/*
 * Creates and upgrades the master.db SQLite schema at version 3. The schema has a config_data
 * key/value table seeded with a branding entry, the manual table keyed by code and revision_id,
 * and the bookmarks table whose columns BookmarksContract names. SQLiteOpenHelper calls onCreate
 * for a new file and onUpgrade when the stored version is lower.
 */
package com.obrilin.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MasterDatabaseHelper extends SQLiteOpenHelper {

    private static final String CREATE_MANUALS_DB = "create table manual (code text, current_effective_title text, effective_date text, filter_type text, future_effective_display text, future_effective_title text, group_name text, index_version text, last_update text, mandatory integer, operator_code text, revision_id text, revision_text text, size_in_bytes integer, sort_key integer, title text, update_reason text, locale text, PRIMARY KEY (code, revision_id))";
    private static final String CREATE_CONFIG_DB = "create table config_data (key text, value text, PRIMARY KEY (key))";
    private static final String ADD_BRANDING_DB = "insert into config_data values(\"branding\", \"0\")";
    private static final String CREATE_BOOKMARKS_DB = "create table bookmarks (_id INTEGER PRIMARY KEY ASC, title TEXT, manual TEXT, anchor TEXT, navigation_data TEXT, page_offset INTEGER, position INTEGER, date_created TEXT DEFAULT (datetime('now')))";

    public MasterDatabaseHelper(Context context) {
        super(context, "master.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // config_data must exist before the branding row is inserted into it.
        db.execSQL(CREATE_CONFIG_DB);
        db.execSQL(ADD_BRANDING_DB);
        db.execSQL(CREATE_MANUALS_DB);
        db.execSQL(CREATE_BOOKMARKS_DB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Cases fall through: a version 1 database first gains page_offset, then gets the same
    	// rebuild as version 2; any other old version is left unchanged.
    	switch (oldVersion) {
    	case 1:
    		db.execSQL("ALTER TABLE bookmarks ADD page_offset INTEGER");
    	case 2:
    		// rebuild the bookmarks table by copying into a new one and renaming it
    		db.execSQL(CREATE_BOOKMARKS_DB.replace("bookmarks", "bookmarks2"));
    		db.execSQL("insert into bookmarks2 (_id, title, manual, anchor, navigation_data, page_offset, position, date_created) select _id, title, manual, anchor, navigation_data, page_offset, position, date_created from bookmarks");
    		db.execSQL("drop table bookmarks");
    		db.execSQL("ALTER TABLE bookmarks2 RENAME TO bookmarks");
    		break;
    	}
    }
}
