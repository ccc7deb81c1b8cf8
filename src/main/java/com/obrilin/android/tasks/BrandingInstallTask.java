/*
 * Installs downloaded branding. The content stream in params[0] is written to branding.vff in the
 * temp branding directory and expanded beside itself, and that whole directory then replaces the
 * common directory. After the move, device.js is refreshed from the branding's android.js, and the
 * update value from params[1] is stored through MasterDataSource. A failed write is only logged.
 * An IOException while expanding or moving is reported to Crashlytics, and the later steps are
 * skipped.
 */
package com.obrilin.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.MasterDataSourceFactory;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.vff.VffExpander;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrandingInstallTask extends AsyncTask<Object, Void, Void> {

    Logger log = LoggerFactory.getLogger(BrandingInstallTask.class);
    Context mContext;

    public BrandingInstallTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // params[0] must be an InputStream, and params[1] may be any value whose String form is
        // the update stamp; BrandingDownloadTask supplies both.
        File brandingFile = new File(FileManager.getTempBrandingDirectory(this.mContext), "branding.vff");
        if (FileManager.writeContentToFile((InputStream) params[0], brandingFile)) {
            try {
                // Expanding into the file's own parent means that branding.vff is moved into the
                // common directory along with the expanded content below.
                VffExpander.expand(brandingFile, brandingFile.getParentFile(), null);
            } catch (IOException e) {
                Crashlytics.log(Log.INFO, "Unzip Location", brandingFile.getAbsolutePath());
                Crashlytics.logException(e);
                return null;
            }

            try {
                // The old common directory is deleted first because Commons IO moveDirectory fails
                // when the destination already exists.
                FileUtils.deleteDirectory(FileManager.getCommonDirectory(this.mContext));
                FileUtils.moveDirectory(brandingFile.getParentFile(), FileManager.getCommonDirectory(this.mContext));

                // Runs only after the move, since both paths it uses are inside the new common
                // directory.
                copyJavascript();

                updateDatabase(String.valueOf(params[1]));
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        } else {
            log.error("Unable to write branding to file");
        }

        return null;
    }

    /**
     * Copies mobilejs/android.js to js/device.js within the common directory. An IOException is
     * wrapped in the unchecked AndroidRuntimeException, so it passes the caller's IOException
     * handler and skips updateDatabase.
     */
    private void copyJavascript() {
        File newJsLocation = new File(FileManager.getCommonDirectory(this.mContext), "js/device.js");
        File currentJsLocation = new File(FileManager.getCommonDirectory(this.mContext), "mobilejs/android.js");
        try {
            FileUtils.copyFile(currentJsLocation, newJsLocation);
        } catch (IOException e) {
            throw new AndroidRuntimeException(e);
        }
    }

    /**
     * Opens the master database only for this one write, and the finally block closes it even when
     * setBrandingLastUpdate throws.
     */
    private void updateDatabase(String updateTimestamp) {
        MasterDataSource datasource = MasterDataSourceFactory.masterDataSource(this.mContext);
        try {
            log.debug("BRANDING: Opening Database");
            datasource.open();
            log.debug("BRANDING: Setting Branding Update: " + updateTimestamp);
            datasource.setBrandingLastUpdate(updateTimestamp);
        } finally {
            log.debug("BRANDING: Closing Database");
            datasource.close();
        }
    }
}
