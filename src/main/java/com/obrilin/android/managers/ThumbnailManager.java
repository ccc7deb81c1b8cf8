package com.obrilin.android.managers;

import android.content.Context;

import com.obrilin.android.domain.Manual;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailManager {

    /**
     * Returns null for a non-PDF manual. Returns an empty list when the thumbnails directory is
     * missing or cannot be listed. Otherwise returns absolute paths in page order, thumbnails/1.png
     * first, so position n is page_seq n.
     */
    public static List<String> getThumbnailUrls(Manual manual, Context context) {
        List<String> thumbnails = null;
        if(manual.isPdf(context)) {
            thumbnails = new ArrayList<String>();
            File directory = new File(FileManager.getDirectoryForManual(manual, context), "thumbnails");
            File[] files = directory.listFiles();
            if(files != null) {
                for(int page = 1; page <= files.length; page++) {
                    thumbnails.add(new File(directory, page + ".png").getAbsolutePath());
                }
            }
        }
        return thumbnails;
    }


    /**
     * Page 7 maps to thumbnails/7.png under the manual's directory. Returns null for a non-PDF
     * manual or a missing file.
     */
    public static String getThumbnailUrlForPage(Manual manual, int pageNumber, Context context) {
        String thumbnailUrl = null;
        if(manual.isPdf(context)) {
            File file = new File(FileManager.getDirectoryForManual(manual, context),
                    "thumbnails" + File.separator + pageNumber + ".png");
            if(file.exists()) {
                thumbnailUrl = file.getAbsolutePath();
            }
        }
        return thumbnailUrl;
    }

}
