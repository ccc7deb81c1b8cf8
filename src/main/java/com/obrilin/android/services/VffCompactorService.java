/*
 * Rebuilds each stored manual's content archive into a single content.vff, one manual at a time,
 * on the IntentService worker thread. Progress is reported through local broadcasts.
 * onHandleIntent must set the broadcast manager before compactManuals runs, and it sends a
 * completion broadcast afterwards. For each manual, compactManuals stores the title in the static
 * VffCompactorStatus and broadcasts progress, then compactManual copies the indexed entries into a
 * temporary archive. Only when that copy fully succeeds does compactManual swap the archive in,
 * rebuild vffindex.sqlite from it and delete delta*.vff files. Exceptions are logged to
 * Crashlytics.
 */
package com.obrilin.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.vff.FileInfo;
import com.obrilin.android.vff.VffCopier;
import com.obrilin.android.vff.VffExpander;
import com.obrilin.android.vff.ObrilinFileFormat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class VffCompactorService extends IntentService {
    /**
     * Set in onHandleIntent; compactManuals and the completion broadcast rely on it being set
     * first.
     */
    LocalBroadcastManager bcm;

    public VffCompactorService() {
        super(VffCompactorService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        bcm = LocalBroadcastManager.getInstance(this.getApplicationContext());
        compactManuals(this.getApplicationContext());
        Intent i = new Intent("com.obrilin.android.BROADCAST.COMPACT.COMPLETE");
        bcm.sendBroadcast(i);
    }

    public void compactManuals(Context context) {
        MasterDataSource ds = new MasterDataSource(context);
        ds.open();
        // The progress broadcast carries no extras; receivers read the current title from
        // VffCompactorStatus, which is set just before.
        for (Manual m : ds.getAllManuals()) {
            VffCompactorStatus.setCurrentTitle(m.getTitle());
            Intent i = new Intent("com.obrilin.android.BROADCAST.COMPACT");
            bcm.sendBroadcast(i);
            compactManual(m, context);
        }
        ds.close();
    }

    /**
     * SneakyThrows lets checked exceptions be thrown without a throws clause.
     */
    @SneakyThrows
    private void compactManual(Manual manual, Context context) {
        File manualDirectory = FileManager.getDirectoryForManual(manual, context);
        // The temp archive and hash file sit beside the manual's existing content and index until
        // the swap.
        File tempContentVff = new File(manualDirectory, "content-temp.vff"),
                deltaHash = new File(manualDirectory, "content-temp.hash"),
                vffIndex = new File(manualDirectory, "vffindex.sqlite");
        ObrilinFileFormat destinationVff = null;
        Writer pw = null;
        boolean newVffCreated = false;
        SQLiteDatabase vffIndexConnection = null;
        Cursor c = null;
        try {
            destinationVff = new ObrilinFileFormat(tempContentVff);
            pw = new PrintWriter(deltaHash);
            // Opened read-only. Columns are read by position 0 to 4, so the column order of
            // vff_index is relied upon.
            vffIndexConnection = SQLiteDatabase.openDatabase(vffIndex.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            c = vffIndexConnection.rawQuery("select * from vff_index", null);
            while (c.moveToNext()) {
                String filename = c.getString(0),
                        archive_file = c.getString(1);
                int offset = c.getInt(2), compressed_length = c.getInt(3), uncompressed_length = c.getInt(4);
                // Each row names the archive that holds the entry; rows whose archive file is
                // missing are skipped, so those entries are left out of the new archive.
                File contentFileVff = new File(manualDirectory, archive_file);
                if (contentFileVff.exists()) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFile(filename);
                    // Every copied entry is recorded as living in content.vff, the name the temp
                    // archive takes after the move below.
                    fileInfo.setArchiveFile("content.vff");
                    fileInfo.setOffset(offset);
                    fileInfo.setCompressedLength(compressed_length);
                    fileInfo.setUnCompressedLength(uncompressed_length);
                    VffCopier.copy(contentFileVff, destinationVff, pw, fileInfo);
                }
            }
            // Reached only if every row was copied without an exception; otherwise, or if the new
            // archive fails to close, the temp files are deleted and the originals stay untouched.
            newVffCreated = true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (c != null) c.close();
            if (vffIndexConnection != null) vffIndexConnection.close();
            // A failed close leaves the new archive incomplete, so it cancels the swap.
            if (destinationVff != null) {
                try {
                    destinationVff.close();
                } catch (IOException e) {
                    newVffCreated = false;
                }
            }
            if (pw != null) {
                try {
                    pw.close();

                } catch (IOException e) {
                }
            }
        }
        if (newVffCreated) {
            try {
                File contentFileVff = new File(manualDirectory, "content.vff");
                // Order matters: the old archive is deleted, the temp archive is moved into its
                // place, and only then is the old index removed and rebuilt from the SQLite data
                // in the new archive. If any step throws, the exception is logged and the later
                // steps, including delta cleanup, are skipped.
                FileUtils.forceDelete(contentFileVff);
                FileUtils.moveFile(tempContentVff, contentFileVff);
                FileUtils.deleteQuietly(deltaHash);
                FileUtils.forceDelete(vffIndex);
                RandomAccessFile contentRaf = new RandomAccessFile(contentFileVff, "r");
                try {
                    VffExpander.extractVffSqlite(contentRaf, vffIndex);
                } finally {
                    contentRaf.close();
                }
                // Delta archives are removed only after the index has been rebuilt from the new
                // content.vff.
                deleteDeltaFiles(manualDirectory);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            // Deleted only after the writer is closed, since closing it writes to the temp file.
            FileUtils.deleteQuietly(tempContentVff);
            FileUtils.deleteQuietly(deltaHash);
        }
    }

    /**
     * Deletes every file in the directory whose name starts with "delta" and ends with ".vff".
     */
    private void deleteDeltaFiles(File manualDirectory) {
        File[] deltaFiles = manualDirectory.listFiles();
        for (File file : deltaFiles) {
            if (file.getName().startsWith("delta") && file.getName().endsWith(".vff")) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Static holder for the title of the manual being compacted, so other components can read it
     * while the worker thread runs. The shared mutex makes reads and writes of currentTitle lock
     * against each other.
     */
    public static class VffCompactorStatus {
        private static String currentTitle;
        private static final Object mutex = new Object();

        public static String getCurrentTitle() {
            synchronized (mutex) {
                return currentTitle;
            }
        }

        public static void setCurrentTitle(String currentTitle) {
            synchronized (mutex) {
                VffCompactorStatus.currentTitle = currentTitle;
            }
        }
    }
}
