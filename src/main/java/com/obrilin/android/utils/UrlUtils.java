/*
 * Converts a file to its file: URL text, adding #anchor when an anchor is given, and returns null
 * if the URL cannot be formed.
 */
package com.obrilin.android.utils;

import java.io.File;
import java.net.MalformedURLException;

public class UrlUtils {

    public static String getUrlFromFileAndAnchor(File file, String anchor) {
        String url = null;
        try {
            if (anchor == null) {
                url = file.toURI().toURL().toExternalForm();
            } else {
                url = file.toURI().toURL().toExternalForm() + "#" + anchor;
            }

        } catch (MalformedURLException e) {
            url = null;
        }
        return url;
    }

}
