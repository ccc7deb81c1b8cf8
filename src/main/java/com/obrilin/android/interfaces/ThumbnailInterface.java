/*
 * Callbacks for toggling thumbnails, selecting a page by index, and resizing the web view for the
 * toolbar.
 */
package com.obrilin.android.interfaces;

public interface ThumbnailInterface {
    void toggleThumbnailVisibility();

    void selectPageAtIndex(int index);

    void resizeWebViewForToolbarVisibility(boolean up);
}
