/*
 * Callbacks a bookmarks screen uses to open, delete, rename and finish renaming bookmarks
 * identified by id.
 */
package com.obrilin.android.interfaces;

import com.obrilin.android.domain.Manual;

public interface BookmarksInterface {
    void openBookmark(Manual manual, String anchor, String title, int pageOrder);

    void deleteBookmark(long id);

    void editBookmark(String title, long id);

    void finishEditBookmark(String title, long id);
}
