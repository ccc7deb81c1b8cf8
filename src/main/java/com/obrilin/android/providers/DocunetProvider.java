package com.obrilin.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obrilin.android.db.MasterDatabaseHelper;

/**
 * Content provider for the "bookmarks" table. URI code 1 addresses the whole table and code 2
 * addresses one row by its id.
 */
public class DocunetProvider extends ContentProvider {

    private static final UriMatcher mUriMatcher;
    private MasterDatabaseHelper dbHelper;
    private SQLiteDatabase db;

    static {

        // URIs that match no pattern yield NO_MATCH, which query rejects and getType maps to null.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI("com.obrilin.android.provider", "bookmarks", 1);
        // "#" accepts only a numeric last segment, so code 2 URIs always end in a number.
        mUriMatcher.addURI("com.obrilin.android.provider", "bookmarks/#", 2);

    }

    /**
     * Only creates the helper; each operation opens the database itself when it runs.
     */
    public boolean onCreate() {
        this.dbHelper = new MasterDatabaseHelper(getContext());
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (mUriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables("bookmarks");
                // The default order applies only to the table URI; a single-row query keeps the
                // caller's order.
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_ID ASC";
                break;

            case 2:
                // If the incoming URI was for a single row, you can package
                // the
                // incoming row ID onto the WHERE clause to match the single
                // row.
                //
                queryBuilder.setTables("bookmarks");
                // The query builder ANDs the caller's selection with this row filter.
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw
                // an exception.
                //
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
        // Open the database.
        db = dbHelper.getWritableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null /* no group */, null /* no filter */,
                sortOrder);
        // Lets the cursor observe the notifyChange calls that insert, update and delete make on
        // this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    public Uri insert(Uri uri, ContentValues contentValues) {
        db = dbHelper.getWritableDatabase();
        long rowId = 0;
        if (mUriMatcher.match(uri) == 1) {
            // New bookmarks are placed after the current highest position
            SQLiteStatement stmt= null;
            stmt= db.compileStatement("SELECT MAX(position) FROM bookmarks");
            // Any position the caller supplied is overwritten. Example: a highest existing
            // position of 7 gives the new row position 8.
            contentValues.put("position",(int)stmt.simpleQueryForLong()+1);
            stmt.close();
            rowId = db.insert("bookmarks", null, contentValues);
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            // Every URI other than code 1 inserts with REPLACE, so a row that collides on a unique
            // key is replaced instead of failing.
            rowId = db.insertWithOnConflict("bookmarks",null, contentValues,SQLiteDatabase.CONFLICT_REPLACE);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // db.insert returns -1 on failure, which getUriForId turns into an SQLException.
        return getUriForId(rowId, uri);
    }

    public int delete(Uri uri, String selection,
                              String[] selectionArgs) {
        db = dbHelper.getWritableDatabase();
        int retVal = 0;
        // The caller's selection is passed straight through, so a null selection deletes every
        // row.
        if (mUriMatcher.match(uri) == 1) {
            retVal = db.delete("bookmarks", selection,
                    selectionArgs);
        } else if (mUriMatcher.match(uri) == 2) {
            // For a single row the caller's selection is ignored and the id comes from the path.
            String where = "_id = " + uri.getLastPathSegment();
            retVal = db.delete("bookmarks", where, null);
        }

        // Notifies even when nothing was deleted or the URI matched neither pattern.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    public int update(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs) {
        db = dbHelper.getWritableDatabase();
        int retVal = 0;
        if (mUriMatcher.match(uri) == 1) {
            // updating the whole table is not implemented, only a single item
            Log.d("DocunetProvider", "Haven't implemented updating the entire table");
        } else if (mUriMatcher.match(uri) == 2) {
            // The id comes from the path and the caller's selection and its arguments are ignored.
            String where = "_id = " + uri.getLastPathSegment();
                  retVal = db.update("bookmarks", values, where,
                    null);
        }
        // Notifies even when no row changed, including the table URI, which always returns 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * Returns a dir type for the table URI, an item type for a single row, and null otherwise.
     */
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.obrilin.android.providers.BookmarksProvider.bookmarks";

            case 2:
                return "vnd.android.cursor.item/vnd.com.obrilin.android.providers.BookmarksProvider.bookmarks";

            default:
                return null;
        }

    }

    /**
     * Example: .../bookmarks with id 12 gives .../bookmarks/12. Ids of 0 or below throw. Insert
     * has already notified the base URI, so listeners there are notified twice.
     */
    private Uri getUriForId(long id, Uri uri) {
        if (id > 0) {
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            // When inside a transaction, do not notify the change as it is
            // not actually yet in the database.
            if (!isInBatchMode()) {
                // notify all listeners of changes and return itemUri:
                getContext().getContentResolver().notifyChange(itemUri, null);
            }

            return itemUri;
        }
        throw new SQLException("Problem while inserting into uri: " + uri);
    }

    /**
     * Always false, so getUriForId always notifies.
     */
    private boolean isInBatchMode() {
        // batch mode is not used
        return false;
    }

}
