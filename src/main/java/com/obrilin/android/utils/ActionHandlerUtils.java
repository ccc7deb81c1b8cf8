/*
 * Carries out one link action from a manual page's web view. The ActionHandler value chooses the
 * action and a JSON object describes it: jump to a page and anchor in the current or another
 * installed manual, open a hyperlink or mail composer, or show an image. The constructor stores
 * every input and asks the hosting VAFragmentActivity to inject tocDataSource, so the context must
 * be that activity. execute then dispatches the action once. Web view and toast work is handed to
 * the main thread, and file names taken from the JSON are confined to the manual directory before
 * use.
 */
package com.obrilin.android.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.activities.ImageActivity;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.managers.ActionHandler;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.view.ObservableWebView;
import com.obrilin.docunet.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionHandlerUtils {

    /**
     * Filled by the injection adapter inside the constructor and used for the cross-manual filter
     * and anchor lookups.
     */
    @Inject TocDataSource tocDataSource;

    private Logger log = LoggerFactory.getLogger(ActionHandlerUtils.class);

    private ActionHandler actionHandler;
    private Manual currentManual;
    private Context context;
    private ObservableWebView webView;
    private WebState webState;
    private JSONObject json;

    public ActionHandlerUtils(ActionHandler actionHandler, Manual currentManual, Context context, ObservableWebView webView, WebState webState, JSONObject json) {
        this.actionHandler = actionHandler;
        this.currentManual = currentManual;
        this.context = context;
        this.webView = webView;
        this.webState = webState;
        this.json = json;

        ((VAFragmentActivity) context).inject(this);
    }

    /**
     * UNKNOWN only logs, and any value without a case does nothing. JSON and URL errors from the
     * handlers propagate to the caller.
     */
    public void execute() throws JSONException, MalformedURLException {
        switch (this.actionHandler) {
            case INTERNAL_XREF:
                openInternalXref();
                break;
            case EXTERNAL_XREF:
                openExternalXref();
                break;
            case HYPERLINK:
                openHyperlink();
                break;
            case SHOW_IMAGE:
                showImage();
                break;
            case UNKNOWN:
                log.error("Unknown Action Handler");
                break;
        }
    }

    /**
     * Needs the JSON keys page and id; a missing key throws JSONException before any file work.
     */
    private void openInternalXref() throws JSONException {
        String filename = this.json.getString("page");
        String id = this.json.getString("id");
        log.debug("INTERNAL XREF: " + filename);
        // Every ../ is removed wherever it appears, so ../ch2/p.html becomes ch2/p.html and is
        // resolved against the current manual's directory.
        filename = filename.replace("../", "");
        File manualDirectory = FileManager.getDirectoryForManual(this.currentManual, this.context);
        final File file = new File(manualDirectory, filename);
        // A single pass of replace can leave a traversal, for example ....//x becomes ../x, so the
        // canonical containment check decides whether the load happens.
        if (!isInsideDirectory(manualDirectory, file)) {
            log.error("Internal xref outside manual directory: " + filename);
            return;
        }

        // Posting to the main looper makes the web view load run on the UI thread, whatever thread
        // called execute.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewEvents.loadFileAndAnchorIntoWebView(file, ActionHandlerUtils.this.webView, id, true, false);
            }
        });
    }

    /**
     * Needs the keys code and id. If a currently active manual exists for the code, it becomes the
     * web state's manual with its TOC filters, and the page holding the anchor is loaded;
     * otherwise a not-installed toast appears.
     */
    private void openExternalXref() throws JSONException {
        String code = this.json.getString("code");
        String anchor = this.json.getString("id");
        // find manual for this code (check if installed)
        MasterDataSource masterDataSource = new MasterDataSource(this.context);
        // Opened before the try so that the finally block closes only a source that was opened.
        // The Runnables below use only values read while it is open.
        masterDataSource.open();
        try {
            Manual manual = masterDataSource.getCurrentlyActiveManualForCode(code);
            if (manual != null) {
                // find filename for this anchor from manual TOC
                this.webState.setCurrentManual(manual);
                this.webState.setFilters(tocDataSource.getFiltersForManual(manual));
                // The anchor is looked up in the target manual's TOC to get a file name relative
                // to that manual's directory.
                String filename = this.tocDataSource.getFilenameForAnchorOnManual(anchor, manual);
                final File file = new File(FileManager.getDirectoryForManual(manual, this.context), filename);
                final Activity activity = (Activity) this.context;
                // The title and the page load run on the UI thread, as the bridge's calls do not.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionBar actionBar = activity.getActionBar();
                        if(actionBar != null) {
                            actionBar.setTitle(manual.getTitle());
                        }
                        WebViewEvents.loadFileAndAnchorIntoWebView(file, ActionHandlerUtils.this.webView, anchor, true, false);
                    }
                });
            } else {
                // Shown from the UI thread, as the bridge's thread may have no Looper.
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.manual_notinstalled, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } finally {
            masterDataSource.close();
        }
    }

    /**
     * Needs the key href. A mailto: href opens a chooser for a plain-text ACTION_SEND; any other
     * href becomes an ACTION_VIEW intent for whichever app handles that URI.
     */
    private void openHyperlink() throws JSONException {
        String url = this.json.getString("href");
        if (url.startsWith("mailto:")) {
            Intent mailToIntent = new Intent(android.content.Intent.ACTION_SEND);
            mailToIntent.setData(Uri.parse("mailto:"));
            // Removing mailto: leaves the rest of the href as the single EXTRA_EMAIL recipient
            // entry.
            String[] to = {url.replace("mailto:", "")};
            mailToIntent.putExtra(Intent.EXTRA_EMAIL, to);
            mailToIntent.setType("text/plain");
            this.context.startActivity(Intent.createChooser(mailToIntent, "Send Email"));
        } else {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.json.getString("href"))));
        }
    }

    /**
     * Uses the same ../ removal and containment rule as the internal xref, reading the key
     * filename; a file that does not exist is ignored without a message.
     */
    private void showImage() throws JSONException, MalformedURLException {
        String filename = this.json.getString("filename");
        filename = filename.replace("../", "");
        File manualDirectory = FileManager.getDirectoryForManual(this.currentManual, this.context);
        File file = new File(manualDirectory, filename);
        if (!isInsideDirectory(manualDirectory, file)) {
            log.error("Image outside manual directory: " + filename);
            return;
        }
        if(file.exists()) {
            Intent intent = new Intent(this.context, ImageActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(file.toURI().toURL().toExternalForm()), "image/*");
            this.context.startActivity(intent);
        }
    }

    /**
     * Compares canonical paths, so symlinks and . or .. segments are resolved first. A separator
     * is appended so that a sibling such as manual10 does not pass as inside manual1. The
     * directory itself counts as inside, and a canonicalization failure counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
