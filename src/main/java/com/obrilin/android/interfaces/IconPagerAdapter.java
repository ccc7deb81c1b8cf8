package com.obrilin.android.interfaces;

/**
 * Lets a page indicator draw an icon for each adapter page.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    int getCount();
}
