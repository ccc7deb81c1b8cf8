/*
 * Computes where manual content lives on disk and does basic file writes and deletes. Every path
 * hangs off getManualContentDirectory. That method prefers a ManualContent folder on mounted
 * external storage, creating it with a .nomedia marker, and falls back to a private app directory
 * otherwise. Manuals are stored as <code>/<revisionId> beneath it, with a common folder beside
 * them, and update install paths use the same layout.
 */
package com.obrilin.android.managers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.ManualUpdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileManager {

    /**
     * Returns null for a null Context. A java.io.File built with a null parent treats the child as
     * a path on its own, so the builders below then yield relative paths.
     */
    public static File getManualContentDirectory(Context context) {

        File file = null;

        if (context == null) {
            return file;
        }

        // Is there external storage available, is it read and write
        if (isExternalStorageWritable()) {
            file = new File(Environment.getExternalStorageDirectory(), "ManualContent");
            if (!file.exists()) {
                // A mkdirs failure is only logged, and the path is still returned.
                if (!file.mkdirs()) {
                    Crashlytics.log(Log.WARN, "FileManager", "Unable to create directory");
                } else {
                    // The .nomedia marker is created only when this call created the folder.
                    File noMediaFile = new File(file, ".nomedia");
                    try {
                        if (!noMediaFile.createNewFile()) {
                            Log.d("FileManager", "Failed to create .nomedia file");
                        }
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        } else {
            //Use app directory
            file = new File(context.getDir("DocuNet", Context.MODE_APPEND), "ManualContent");
        }

        return file;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts. A read-only mount returns false, which sends content to the
        // app directory.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static File getCommonDirectory(Context context) {
        return new File(FileManager.getManualContentDirectory(context), "common");
    }

    public static File getDirectoryForManual(Manual manual, Context context) {
        // For a manual with code ABC and revision 7, this is <content dir>/ABC/7.
        return new File(getManualContentDirectory(context), String.format("%s/%s", manual.getCode(), manual.getRevisionId()));
    }

    public static File getTempBrandingDirectory(Context context) {

        File returnFile = null;

        // The timestamp suffix gives each call its own folder. Null is returned when mkdirs
        // reports false, including when the folder already exists.
        File tempDir = new File(getManualContentDirectory(context), "temp-branding-" + System.currentTimeMillis());

        if (tempDir.mkdirs()) {
            returnFile = tempDir;
        }

        return returnFile;
    }

    /**
     * Creates any missing parent folders and the file, then copies the whole stream in 1024-byte
     * chunks, overwriting existing content. Returns false on any creation or I/O failure. The
     * input stream is not closed here.
     */
    public static boolean writeContentToFile(InputStream inputStream, File file) {

        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                if (!file.createNewFile()) {
                    //Can't create the file for some reason.
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return false;
        }

        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        try {
            // The loop stops at the first read that returns 0 or -1.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();

            return true;

        } catch (IOException e) {
            // On a write error the output is closed quietly and false is returned; a partly
            // written file stays on disk.
            IOUtils.closeQuietly(outputStream);
        }

        return false;
    }

    public static boolean deleteDirectoryForManual(Manual manual, Context context) {
        File directory = getDirectoryForManual(manual, context);
        return deleteRecursive(directory);
    }

    /**
     * Children are deleted depth-first before the folder itself, because File.delete fails on a
     * non-empty directory.
     */
    static boolean deleteRecursive(File fileOrDirectory) {
        boolean success = true;

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                success = deleteRecursive(child);

        return success && fileOrDirectory.delete();
    }

    public static File getInstallLocationForUpdate(ManualUpdate update, Context context) {
        // A full update is installed as content.vff in the same <code>/<revisionId> folder that
        // getDirectoryForManual uses.
        return new File(getManualContentDirectory(context), String.format("%s/%s/content.vff", update.getCode(), update.getRevisionId()));
    }

    public static File getInstallLocationForDeltaUpdate(ManualUpdate update, String deltaFileName, Context context) {
        // A delta file keeps its given name inside that folder.
        return new File(getManualContentDirectory(context), String.format("%s/%s/%s", update.getCode(), update.getRevisionId(), deltaFileName));
    }
}
