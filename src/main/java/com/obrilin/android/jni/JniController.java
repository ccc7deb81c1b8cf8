/*
 * Java side of a native full-text search library. It loads the native libraries, copies an ICU
 * data file from the app assets into the common content directory, and exposes query
 * transformation, searching and HTML highlighting through native methods. queryManual initialises
 * the native library with that data file path on first use, rewrites the query for the manual's
 * locale, then runs one of two SQL statements against the manual's fts.sqlite database.
 * getInstance creates one shared instance on its first call.
 */
package com.obrilin.android.jni;

import android.content.Context;
import android.util.AndroidRuntimeException;

import com.obrilin.android.db.Result;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JniController {

    static {
        // The four native libraries are loaded once, in this order, when the class initialises, so
        // the native methods below can link.
        System.loadLibrary("icu-datao");
        System.loadLibrary("icuuco");
        System.loadLibrary("icui18no");
        System.loadLibrary("docunet-ndk");
    }

    /**
     * Both statements return title, toc id and page sequence. The bound parameter is the
     * transformed query, which is matched against content here and against titles only in
     * SEARCH_TITLES_ONLY.
     */
    private final String SEARCH_SQL = "SELECT idx_lookup.idx_title, idx_tocId, idx_pageSeq FROM idx JOIN idx_lookup USING(docid) WHERE idx_content MATCH ?";
    private final String SEARCH_TITLES_ONLY = "SELECT idx_lookup.idx_title, idx_tocId, idx_pageSeq FROM idx JOIN idx_lookup USING(docid) WHERE idx.idx_title MATCH ?";
    private static JniController instance;
    private Logger log = LoggerFactory.getLogger(JniController.class);
    /**
     * Set by initSearchLibrary; queryManual checks it so that native init runs before the first
     * search on this instance.
     */
    private boolean initialised = false;
    private Context mContext;

    public JniController(Context context) {
        this.mContext = context;

        /* Copy the ICU data file out of the assets so the native library can read it */
        try (InputStream assetInputStream = context.getAssets().open("icu/icudt53l.dat")) {
            File dataFile = new File(FileManager.getCommonDirectory(this.mContext), "icu/icudt53l.dat");

            // The asset is copied only when the file is absent, so an existing copy is never
            // overwritten.
            if (!dataFile.exists()) {
                File parentDirectory = dataFile.getParentFile();
                // A failure here is only logged; the copy below still runs and throws if the file
                // cannot be opened.
                if (!parentDirectory.mkdir() || !dataFile.createNewFile()) {
                    log.error("Could Not Create File: " + dataFile.getAbsolutePath());
                }
                try (OutputStream dataOutputStream = new FileOutputStream(dataFile)) {
                    IOUtils.copy(assetInputStream, dataOutputStream);
                }
            }
        } catch (IOException e) {
            // Any asset read or file write failure aborts construction as an unchecked exception.
            throw new AndroidRuntimeException(e);
        }
    }

    /**
     * The instance keeps the Context it was built with, and Contexts passed in later calls are
     * ignored.
     */
    public static JniController getInstance(Context context) {
        if (instance == null) {
            instance = new JniController(context);
        }
        return instance;
    }

    /**
     * Passes the absolute path of the ICU data file copied by the constructor to native init and
     * marks the controller initialised.
     */
    public void initSearchLibrary(Context context) {
        File dataFile = new File(FileManager.getCommonDirectory(context), "icu/icudt53l.dat");

        init(dataFile.getAbsolutePath());
        initialised = true;
    }

    public String transformQueryJni(String query, String locale) {
        return transformQuery(query, locale);
    }

    /**
     * searchLimit is passed through unchanged; SearchManager passes -1 where it lifts its limit.
     * When titlesOnly is true, the title-only statement is used.
     */
    public ArrayList<com.obrilin.android.db.Result> queryManual(Manual manual, String query, boolean titlesOnly, int searchLimit) {
        if (!initialised) {
            initSearchLibrary(mContext);
        }
        String transformedQuery = transformQueryJni(query, manual.getLocale());

        // The database path is <content dir>/<code>/<revisionId>/fts.sqlite, the folder built by
        // FileManager.getDirectoryForManual.
        return doSearch(new File(FileManager.getDirectoryForManual(manual, mContext), "fts.sqlite").getAbsolutePath(), (titlesOnly ? SEARCH_TITLES_ONLY : SEARCH_SQL), transformedQuery, searchLimit);
    }

    /**
     * Transforms the result's stored query again with its manual's locale, then passes the
     * result's toc id and an empty domain to native highlight.
     */
    public String highlightHtml(String html, com.obrilin.android.db.Result result) {
        return highlight(html, transformQueryJni(result.getQuery(), result.getManual().getLocale()), result.getManual().getLocale(), result.getTocId(), "");
    }

    /**
     * A method that is implemented in the native code
     */
    private native String transformQuery(String query, String locale);

    private native void init(String dataPath);

    private native ArrayList<com.obrilin.android.db.Result> doSearch(String databaseLocation, String sql, String transformedQuery, int searchLimit);

    private native String highlight(String html, String query, String locale, String manualTocId, String domain);
}
