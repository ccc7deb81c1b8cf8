/*
 * Holds app-wide settings in one shared instance and persists some of them as plain text files in
 * the app's private "DocuNet" directory, one value per file. loadConfig reads the usernet URL, app
 * id and zoom level from those files, while the app key is read lazily on first request. The app
 * key and zoom level setters write to disk at once; the usernet URL is written only when saveUrls
 * is called; the update server, app id setter and search query change memory only. An I/O failure
 * is printed and the in-memory value stays as it was.
 */
package com.obrilin.android.resources;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Config {

    private static Config instance;
    /**
     * Creates the instance on the first call; later calls return that same object, so settings
     * made through it are seen by every caller of getInstance.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }
    private String appId;
    private String updateServer;
    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
    public String getUpdateServer() {
        return updateServer;
    }

    private SearchQuery searchQuery;

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }

    public void setUpdateServer(String updateServer) {
        this.updateServer = updateServer;
    }

    public String getUsernetUrl() {
        return usernetUrl;
    }

    public void setUsernetUrl(String usernetUrl) {
        this.usernetUrl = usernetUrl;
    }

    private String usernetUrl;
    private final String DEFAULT_USERNET_URL = "https://updates-portal.example";

    /**
     * These defaults hold until loadConfig finds a file: the usernet URL falls back to the
     * built-in one and the zoom level to 100.
     */
    public Config() {
        this.usernetUrl = DEFAULT_USERNET_URL;
        searchQuery = new SearchQuery();
        zoomLevel = 100;
    }


    public void loadConfig(Context context) {
        loadUrls(context);
        loadAppIdFromFile(context);
        loadZoomLevel(context);
    }

    /**
     * Overwrites the whole file with the current URL; call it after setUsernetUrl, which changes
     * only memory.
     */
    public void saveUrls(Context context) {
        try {
            File dir = context.getDir("DocuNet", Context.MODE_APPEND);
            File fileWithUrls = new File(dir,"docunet-userneturl");
            if (fileWithUrls.exists() || fileWithUrls.createNewFile()) {
                FileUtils.writeStringToFile(fileWithUrls, usernetUrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private void loadUrls(Context context) {
        try {
            File dir = context.getDir("DocuNet", Context.MODE_APPEND);
            File fileWithUrls = new File(dir,"docunet-userneturl");
            // A missing file leaves the default or previously set URL in place.
            if (fileWithUrls.exists()) {
                 usernetUrl = FileUtils.readFileToString(fileWithUrls);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    private String appKey;

    private void loadAppKeyFromFile(Context context) {

        File dir = context.getDir("DocuNet", Context.MODE_APPEND);
        File f = new File(dir,"docunet-appkey");
        if (f.exists()) {
            try {
                appKey = FileUtils.readFileToString(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void saveAppKeyToFile(Context context) {

        File dir = context.getDir("DocuNet", Context.MODE_APPEND);

        File f = new File(dir,"docunet-appkey");
        try {
            if (f.exists() || f.createNewFile()) {
                FileUtils.writeStringToFile(f, appKey);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private void loadAppIdFromFile(Context context) {

        File dir = context.getDir("DocuNet", Context.MODE_APPEND);
        File f = new File(dir,"docunet-appid");
        if (f.exists()) {
            try {
                appId = FileUtils.readFileToString(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The file is read only while no key is held, so a key that was set or read earlier is
     * returned without touching disk; the result is null when neither a stored key nor a file
     * exists.
     */
    public String getAppKey(Context context) {
        if (this.appKey == null) {
            loadAppKeyFromFile(context);
        }
        return this.appKey;
    }

    public void setAppKey(String appKey,Context context) {
        this.appKey = appKey;
        saveAppKeyToFile(context);
    }

    // How the web view should be scaled
    private int zoomLevel;

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel,Context context) {
        this.zoomLevel = zoomLevel;
        File dir = context.getDir("DocuNet", Context.MODE_APPEND);
        File f = new File(dir,"docunet-zoomlevel");
        try {
            if (f.exists() || f.createNewFile()) {
                FileUtils.writeStringToFile(f, "" + this.zoomLevel);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadZoomLevel(Context context) {
        File dir = context.getDir("DocuNet", Context.MODE_APPEND);
        File f = new File(dir,"docunet-zoomlevel");

        if (f.exists()) {
            try {
                 // Text that is not a plain whole number, for example "100" with a trailing
                 // newline, fails parsing and keeps the previous level.
                 zoomLevel =Integer.parseInt(FileUtils.readFileToString(f));
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
    }        }
    }
    /**
     * Adds 50 before formatting, so a level of 100 is shown as "150%".
     */
    public String getZoomLevelString() {
        return "" + (((zoomLevel)+50)) + "%";
    }
}
