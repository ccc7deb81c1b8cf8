/*
 * Passes the manual directory to VffExpander.expand, together with the given file and every file
 * the TOC lists as related to it. All of these are named by paths relative to the manual
 * directory. An IOException from the lookup or the expansion is only reported to Crashlytics.
 */
package com.obrilin.android.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.vff.VffExpander;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ExtractionUtils {

    public static void extractFileAndRelatedFiles(File file, Context context, Manual manual) {
        final TocDataSource tocDataSource = new TocDataSource(context);

        final File manualDirectory = FileManager.getDirectoryForManual(manual, context);
        // Builds the relative name by cutting the manual directory prefix from the parent path, so
        // <manual>/html/ch1 plus p.htm gives html/ch1/p.htm. A file directly in the manual
        // directory keeps its full parent path, because the prefix with its trailing separator
        // does not match.
        String filename = file.getParent().replace(manualDirectory.getAbsolutePath() + File.separator, "") + File.separator + file.getName();

        try {
            String[] files = tocDataSource.getRelatedFiles(filename, manual);
            // The requested file is appended last, in a copy one slot longer than the related
            // list.
            String[] allFiles = Arrays.copyOf(files, files.length + 1);
            allFiles[files.length] = filename;

            VffExpander.expand(manualDirectory, allFiles);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

}
