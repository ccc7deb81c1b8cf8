/*
 * Reads page, anchor, table-of-contents, filter, tab and referenced-file data from a read-only
 * SQLite file that each manual carries. Each public query method opens that file through
 * openDatabase, runs its raw queries, and closes the database in a finally block, so no connection
 * is kept between calls. mContext must be set, by the one-argument constructor or by injection,
 * before any query, because openDatabase uses it to find the manual's directory. Most methods
 * catch SQLiteException and return null, -1 or an empty or partial collection;
 * buildValidAnchorListString lets the exception reach its caller.
 */
package com.obrilin.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.domain.ContentSection;
import com.obrilin.android.domain.ContentSectionFactory;
import com.obrilin.android.domain.ContentType;
import com.obrilin.android.domain.ContentTypeFactory;
import com.obrilin.android.domain.Filter;
import com.obrilin.android.domain.FilterFactory;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.domain.TocSectionFactory;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.modules.ForApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TocDataSource {

    /**
     * Every parameter is bound through selectionArgs as a string, so an int page number is first
     * turned into text with String.valueOf.
     */
    private static final String SQL_SELECT_FILENAME_FOR_PAGE_NUM = "select filename from page_table where page_seq = ?";
    private static final String SQL_SELECT_PAGE_NUM_FOR_FILENAME = "select page_seq from page_table where filename = ?";
    private static final String SQL_SELECT_FILENAME_FOR_ANCHOR = "select filename from anchor_table where anchor = ?";
    /**
     * A null parent marks a root section. Children are looked up by their parent's anchor, so
     * toc_section.parent holds anchor values.
     */
    private static final String SQL_SELECT_TOP_LEVEL_TOC_SECTIONS = "select * from toc_section where parent is null order by sort_key asc";
    private static final String SQL_SELECT_TOC_SECTION_CHILDREN = "select * from toc_section where parent = ? order by sort_key asc";
    private static final String SQL_SELECT_TOC_SECTION_FOR_ANCHOR = "select * from toc_section where anchor = ? order by sort_key asc";
    /**
     * Each anchor_table row names its parent anchor, which appendParentForAnchor follows upward.
     */
    private static final String SQL_SELECT_PARENT_TOC_SECTION_FOR_ANCHOR = "select parent from anchor_table where anchor = ?";
    private static final String SQL_SELECT_ALL_FILTERS = "select * from filter_list";
    private static final String SQL_SELECT_ALL_CONTENT_TYPES = "select * from tab_list";
    private static final String SQL_SELECT_CONTENT_SECTIONS_FOR_TYPE = "select * from tab_data where tab_code = ? order by tab_seq asc";
    private static final String SQL_SELECT_REFERENCED_FILES = "select * from referenced_files where container_file = ?";

    /**
     * Filled by Dagger through the inject adapter or by the one-argument constructor; openDatabase
     * reads it.
     */
    @ForApplication
    @Inject
    Context mContext;

    /* Constructors. */
    public TocDataSource(Context context) {
        mContext = context;
    }

    /**
     * Injection uses this constructor, and mContext stays null until injectMembers runs.
     */
    @SuppressWarnings("unused")
    @Inject
    public TocDataSource() {
    }

    /* Methods. */
    protected SQLiteDatabase openDatabase(Manual manual) throws SQLiteException {
        // The file is always manual.sqlite inside the manual's directory. A missing or unreadable
        // file makes openDatabase throw SQLiteException, which sends callers into their catch
        // blocks. It opens read-only and without the localized collator.
        File databaseFile = new File(FileManager.getDirectoryForManual(manual, mContext), "manual.sqlite");
        return SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    private void closeDatabase(SQLiteDatabase database) {
        database.close();
    }

    /**
     * Provide and return the filename associated to a current page number
     *
     * @param manual               - manual
     * @param currentPageOfContent - current page
     * @return Filename as String.  Null if not found or if exception occurs.
     */
    public String getFilenameForPageNumber(Manual manual, int currentPageOfContent) {

        // database stays null if openDatabase throws, so the finally block then skips closing.
        SQLiteDatabase database = null;
        String filename = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Query to extract the filename.
            Cursor c = database.rawQuery(SQL_SELECT_FILENAME_FOR_PAGE_NUM, new String[]{String.valueOf(currentPageOfContent)});

            // Was any information returned?
            if (c.moveToFirst()) {
                // Only the first returned row is used; the query has no ORDER BY.
                filename = c.getString(0);
            }

            c.close();

        } catch (SQLiteException exception) {
            // The error is logged, not rethrown, so the caller receives null.
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return filename;
    }

    public int getPageNumberForFilename(Manual manual, String filename) {

        SQLiteDatabase database = null;
        // -1 is returned when no row matches or the database cannot be opened or queried.
        int pageNumber = -1;
        try {
            // Open database.
            database = openDatabase(manual);

            // Query to extract the page number.
            Cursor c = database.rawQuery(SQL_SELECT_PAGE_NUM_FOR_FILENAME, new String[]{filename});

            // Was any information returned?
            if (c.moveToFirst()) {
                pageNumber = c.getInt(0);
            }

            c.close();

        } catch (SQLiteException exception) {
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return pageNumber;
    }

    /**
     * Provide and return the filename associated to a particular anchor.
     *
     * @param anchor - target anchor
     * @return Filename as string.  Null if not found or if exception occurs.
     */
    public String getFilenameForAnchorOnManual(String anchor, Manual manual) {

        // manual is dereferenced here, outside the try, so it must not be null.
        Log.d("TocDataSource", "Anchor: " + anchor + " manual: " + manual.getCode());

        SQLiteDatabase database = null;
        String filename = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Query to extract the filename.
            Cursor c = database.rawQuery(SQL_SELECT_FILENAME_FOR_ANCHOR, new String[]{anchor});

            // Was any information returned?
            if (c.moveToFirst()) {
                filename = c.getString(0);
            } else {
                c.close();
                // The early return still runs the finally block, so the database is closed.
                return null;
            }

            // Close cursor.
            c.close();
        } catch (SQLiteException exception) {
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return filename;
    }

    /**
     * Provide and return a list of top level TocSection objects.
     *
     * @return List of TocSection objects.
     */
    public List<TocSection> getTopLevelTocSectionsForManual(Manual manual) {

        // Create list.
        List<TocSection> topLevelTocSections = new ArrayList<TocSection>();

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Query to extract the top level sections.
            Cursor c = database.rawQuery(SQL_SELECT_TOP_LEVEL_TOC_SECTIONS, null);

            // Was any information returned?
            while (c.moveToNext()) {
                // The factory maps the cursor's current row; rows arrive sorted by sort_key, so
                // the list keeps that order.
                TocSection tocSection = TocSectionFactory.createTocSectionFromCursor(c);
                topLevelTocSections.add(tocSection);
            }

            // Close cursor.
            c.close();
        } catch (SQLiteException exception) {
            // If the loop fails partway, the rows already read are still returned.
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return topLevelTocSections;
    }

    /**
     * Provide and return a list of child TocSection objects.
     *
     * @return List of TocSection objects.  Null if the parent is null.
     */
    public List<TocSection> getChildrenForTocSectionOnManual(TocSection parentTocSection, Manual manual) {

        // A null parent gives null, not an empty list, so callers must handle both.
        if (parentTocSection == null) {
            return null;
        }

        // Create list.
        List<TocSection> childrenForTocSection = new ArrayList<TocSection>();

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Query to extract the child sections.
            Cursor c = database.rawQuery(SQL_SELECT_TOC_SECTION_CHILDREN, new String[]{parentTocSection.getAnchor()});

            // Was any information returned?
            while (c.moveToNext()) {
                TocSection tocSection = TocSectionFactory.createTocSectionFromCursor(c);
                childrenForTocSection.add(tocSection);
            }
            c.close();
        } catch (SQLiteException exception) {
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return childrenForTocSection;
    }

    public TocSection getSectionForAnchorOn(String anchor, Manual manual) {

        // A null anchor returns before the database is opened.
        if (anchor == null) {
            return null;
        }

        TocSection tocSection = null;

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Query to extract the section for the anchor.
            Cursor c = database.rawQuery(SQL_SELECT_TOC_SECTION_FOR_ANCHOR, new String[]{anchor});

            // Was any information returned?
            if (c.moveToFirst()) {
                // When several rows share the anchor, the one with the lowest sort_key is kept.
                tocSection = TocSectionFactory.createTocSectionFromCursor(c);
            }
            c.close();
        } catch (SQLiteException exception) {
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return tocSection;
    }

    /**
     * Finds the first anchor in the array that exists in anchor_table, then returns its ancestors
     * (not the anchor itself) as a comma-separated list, nearest first. Example: {"x","a3"}, where
     * "x" is absent and a3→a2→a1→null, builds ",a2,a1" and returns "a2,a1". An empty array or no
     * match returns "". SQLiteException is not caught here.
     */
    public String buildValidAnchorListString(String[] anchors, Manual manual) {

        // Each append adds a leading comma, which the final replaceFirst removes once.
        String validAnchorsListString = "";

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Look for individual files.
            for (String anchor : anchors) {
                // Query to get filename.
                Cursor c = database.rawQuery(SQL_SELECT_FILENAME_FOR_ANCHOR, new String[]{anchor});

                if (c.moveToFirst()) {
                    // Anchor is valid. Add its parent/s.
                    validAnchorsListString = appendParentForAnchor(anchor, validAnchorsListString, database);
                    c.close();
                    // Only the first matching anchor is expanded; later anchors are ignored.
                    break;
                }
                c.close();
            }
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        // replaceFirst takes a regex, but "," matches only a literal comma, so only the first
        // comma is removed.
        return validAnchorsListString.replaceFirst(",", "");
    }

    /**
     * Recurses once per ancestor and stops when the anchor has no row or its parent is null or
     * empty. Parent links must end this way for the recursion to finish.
     */
    private String appendParentForAnchor(String anchor, String validAnchorsListString, SQLiteDatabase database) {

        // Query anchor table for parent of this anchor
        Cursor c = database.rawQuery(SQL_SELECT_PARENT_TOC_SECTION_FOR_ANCHOR, new String[]{anchor});

        if (c.moveToFirst()) {
            // Get parent
            String parent = c.getString(0);
            if ((parent != null) && (parent.length() > 0)) {
                validAnchorsListString += "," + parent;
                // The cursor is closed before recursing, so deeper levels don't keep this one
                // open.
                c.close();
                return appendParentForAnchor(parent, validAnchorsListString, database);
            }
        }
        c.close();
        return validAnchorsListString;
    }

    /**
     * Splits navigationData on commas and returns the first anchor whose anchor_table row has a
     * non-empty filename, or null. Example: "a,b,c", where a is absent, b maps to "" and c maps to
     * "p.html", returns "c". navigationData must not be null.
     */
    public String getValidAnchorFromNavigationData(String navigationData, Manual manual) {

        String validAnchor = null;

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // Build list of anchors to search for in anchor table below
            String[] anchorArray = navigationData.split(",");
            // The split parts are not trimmed, so " b" is queried with its leading space.
            List<String> anchorsList = Arrays.asList(anchorArray);
            for (String anchor : anchorsList) {

                // Now query anchor table to find file name, anchor combination
                // and hence page.
                Cursor c = database.rawQuery(SQL_SELECT_FILENAME_FOR_ANCHOR, new String[]{anchor});
                // Anchors with no row are skipped, not treated as failures.
                if (!c.moveToFirst()) {
                    c.close();
                    continue;
                }

                // Get filename
                String filename = c.getString(0);
                // A row with a null or empty filename doesn't count as valid.
                if ((filename == null) || (filename.length() <= 0)) {
                    c.close();
                    continue;
                }
                // First valid anchor wins.
                validAnchor = anchor;
                c.close();
                break;
            }

        } catch (SQLiteException exception) {
            Crashlytics.logException(exception);
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return validAnchor;
    }

    public List<Filter> getFiltersForManual(Manual manual) {

        // Create list
        List<Filter> filterList = new ArrayList<Filter>();

        // Add default ALL filter.
        Filter all = new Filter();
        // The "all" filter is always placed first, ahead of the rows from filter_list.
        all.setKey("all");
        all.setText("ALL");
        filterList.add(all);

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            // The query has no placeholders, so an empty argument array is passed.
            Cursor c = database.rawQuery(SQL_SELECT_ALL_FILTERS, new String[]{});
            while (c.moveToNext()) {
                Filter filter = FilterFactory.filterFromCursor(c);
                filterList.add(filter);
            }
            c.close();
        } catch (SQLiteException exception) {
            // On failure the whole list is replaced, the ALL entry included, so callers get an
            // empty list.
            filterList = new ArrayList<Filter>();
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return filterList;
    }

    public List<ContentType> getContentTypesForManual(Manual manual) {

        // Create list
        List<ContentType> contentTypeList = new ArrayList<ContentType>();

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            Cursor c = database.rawQuery(SQL_SELECT_ALL_CONTENT_TYPES, new String[]{});
            while (c.moveToNext()) {
                ContentType contentType = ContentTypeFactory.contentTypeFromCursor(c);
                contentTypeList.add(contentType);
            }
            c.close();
        } catch (SQLiteException exception) {
            // A failure discards any rows already read and returns an empty list.
            contentTypeList = new ArrayList<ContentType>();
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return contentTypeList;
    }

    public Map<String, List<ContentSection>> getGroupedContentSectionsForType(ContentType contentType, Manual manual) {
        // contentType must not be null; grouping uses only its code.
        return getGroupedContentSectionsForType(contentType.getCode(), manual);
    }

    public Map<String, List<ContentSection>> getGroupedContentSectionsForType(String typeCode, Manual manual) {

        // LinkedHashMap keeps groups in first-seen order, and rows come sorted by tab_seq. So rows
        // (A,s1),(B,s2),(A,s3) give A=[s1,s3], B=[s2].
        Map<String, List<ContentSection>> contentSectionMap = new LinkedHashMap<String, List<ContentSection>>();

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            Cursor c = database.rawQuery(SQL_SELECT_CONTENT_SECTIONS_FOR_TYPE, new String[]{typeCode});
            while (c.moveToNext()) {
                ContentSection contentSection = ContentSectionFactory.createContentSectionFromCursor(c);
                // Rows with a null or blank title are left out of every group.
                if ((contentSection.getTitle() == null) || (contentSection.getTitle().trim().equals(""))) {
                    continue;
                }

                // Does the grouping exist?
                if (contentSectionMap.containsKey(contentSection.getGroup())) {
                    // Yes. Add content section to the list for the given key
                    contentSectionMap.get(contentSection.getGroup()).add(contentSection);
                } else {
                    // No. Create list and add.
                    List<ContentSection> contentSectionList = new ArrayList<ContentSection>();
                    contentSectionList.add(contentSection);
                    // LinkedHashMap accepts a null key, so sections with a null group are
                    // collected under null.
                    contentSectionMap.put(contentSection.getGroup(), contentSectionList);
                }
            }

            // The empty catch below leaves the map holding the groups read before the failure.
            c.close();
        } catch (SQLiteException exception) {
            // Return whatever has been collected so far.
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        return contentSectionMap;
    }

    public String[] getRelatedFiles(String filename, Manual manual) {

        // Create list
        List<String> referencedFileList = new ArrayList<String>();

        SQLiteDatabase database = null;
        try {
            // Open database.
            database = openDatabase(manual);

            Cursor c = database.rawQuery(SQL_SELECT_REFERENCED_FILES, new String[]{filename});
            while (c.moveToNext()) {
                // Reads column 0 of select *, so the result depends on the column order of
                // referenced_files.
                String file = c.getString(0);
                referencedFileList.add(file);
            }
            c.close();
        } catch (SQLiteException exception) {
            // Return whatever has been collected so far.
        } finally {
            if (database != null) {
                closeDatabase(database);
            }
        }
        // Returns an empty array, never null, when there are no rows or the query fails.
        return referencedFileList.toArray(new String[referencedFileList.size()]);
    }
}
