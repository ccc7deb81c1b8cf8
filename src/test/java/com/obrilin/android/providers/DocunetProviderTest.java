/*
 * Exercises the bookmarks provider through the application's ContentResolver, on the table URI and
 * on single-row URIs, and its upgrade of an older master.db written straight to disk. rows renders
 * each row as one string, so a whole result compares as a single list. The expected ids and
 * positions trace how the provider numbers new rows and stores positions.
 */
package com.obrilin.android.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.testsupport.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocunetProviderTest {

    private static final Uri BOOKMARKS = BookmarksContract.BookmarkRow.CONTENT_URI;

    private ContentResolver resolver;

    @Before
    public void setUp() {
        AppState.reset();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues values(String title, int position) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("anchor", "OPS,1," + title);
        v.put("position", position);
        return v;
    }

    /** Each row of the query as "_id|title|position|page_offset|has date". */
    private List<String> rows(Uri uri, String selection, String sortOrder) {
        List<String> out = new ArrayList<>();
        // The cursor closes through try-with-resources. Position and page_offset are read as
        // strings, so an unset page_offset shows as null, and date_created is reduced to whether
        // it is set.
        try (Cursor c = resolver.query(uri, new String[]{"_id", "title", "position", "page_offset", "date_created"}, selection, null, sortOrder)) {
            while (c.moveToNext()) {
                out.add(c.getLong(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + !c.isNull(4));
            }
        }
        return out;
    }

    @Test
    public void queryInsertUpdateAndDeleteOnTheTableAndOneRow() {
        // insert returns the row URI. The positions given (9, then 0 and 0) are stored as 1, 2 and
        // 3, so an insert on the table appends at the end in insertion order.
        assertEquals(Uri.withAppendedPath(BOOKMARKS, "1"), resolver.insert(BOOKMARKS, values("a", 9)));
        resolver.insert(BOOKMARKS, values("b", 0));
        resolver.insert(BOOKMARKS, values("c", 0));
        assertEquals(Arrays.asList("1|a|1|null|true", "2|b|2|null|true", "3|c|3|null|true"), rows(BOOKMARKS, null, null));
        assertEquals(Arrays.asList("2|b|2|null|true"), rows(Uri.withAppendedPath(BOOKMARKS, "2"), null, null));

        ContentValues moved = new ContentValues();
        moved.put("position", 0);
        // Position 0 through a row URI changes one row, while the same values on the table URI
        // change none. Ordering by position then puts c first, with a and b still at 1 and 2.
        assertEquals(1, resolver.update(Uri.withAppendedPath(BOOKMARKS, "3"), moved, null, null));
        assertEquals(0, resolver.update(BOOKMARKS, moved, null, null));
        assertEquals(Arrays.asList("3|c|0|null|true", "1|a|1|null|true", "2|b|2|null|true"), rows(BOOKMARKS, null, "position"));

        ContentValues replaced = values("B", 7);
        replaced.put("_id", 2);
        // An insert on a row URI carrying that _id replaces the row and keeps the given position 7
        // instead of appending.
        resolver.insert(Uri.withAppendedPath(BOOKMARKS, "2"), replaced);
        assertEquals(Arrays.asList("2|B|7|null|true"), rows(BOOKMARKS, "_id = 2", null));

        // Delete works through a row URI and through a selection on the table URI; each removes
        // one row here.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(BOOKMARKS, "1"), null, null));
        assertEquals(1, resolver.delete(BOOKMARKS, "title = 'c'", null));
        assertEquals(Arrays.asList("2|B|7|null|true"), rows(BOOKMARKS, null, null));

        // A non-numeric id in a row URI is rejected with IllegalArgumentException.
        try {
            resolver.query(Uri.withAppendedPath(BOOKMARKS, "x"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Writes a master.db at an older version, then opens it through the provider. */
    private List<String> upgrade(int version, String bookmarksTable, String row) {
        // The file goes where the provider opens master.db, stamped with the old version. The
        // insert then forces the open and the upgrade before rows reads.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("master.db"), null);
        old.execSQL(bookmarksTable);
        old.execSQL(row);
        old.setVersion(version);
        old.close();
        resolver.insert(BOOKMARKS, values("new", 0));
        return rows(BOOKMARKS, null, null);
    }

    @Test
    public void upgradeFromVersion1KeepsBookmarks() {
        // Version 1 has no page_offset: the old row keeps id 4, position 2 and its date, and the
        // new one gets id 5 and position 3, one past the highest kept.
        assertEquals(Arrays.asList("4|old|2|null|true", "5|new|3|null|true"), upgrade(1,
                "create table bookmarks (_id INTEGER PRIMARY KEY ASC, title TEXT, manual TEXT, anchor TEXT, navigation_data TEXT, position INTEGER, date_created TEXT DEFAULT (datetime('now')))",
                "insert into bookmarks (_id, title, anchor, navigation_data, position) values (4, 'old', 'OPS,1,intro', '0', 2)"));
    }

    @Test
    public void upgradeFromVersion2KeepsBookmarksAndDatesNewOnes() {
        // Version 2 keeps page_offset 3. Its date_created had no default, so the old row stays
        // undated, while the new row gets a date from the upgraded table.
        assertEquals(Arrays.asList("4|old|2|3|false", "5|new|3|null|true"), upgrade(2,
                "create table bookmarks (_id INTEGER PRIMARY KEY ASC, title TEXT, manual TEXT, anchor TEXT, navigation_data TEXT, page_offset INTEGER, position INTEGER, date_created TEXT)",
                "insert into bookmarks (_id, title, anchor, navigation_data, page_offset, position) values (4, 'old', 'OPS,1,intro', '0', 3, 2)"));
    }
}
