package com.obrilin.android.domain;

import android.database.Cursor;

/**
 * The factory for creating {@link Filter}s from different sources.
 */
public class FilterFactory
{
    /**
     * Creates a filter item section from the supplied cursor.
     * 
     * @param rs
     *            The {@link Cursor} containing the data, which must be positioned on the appropriate row.
     * @return The created {@link Filter} for the given {@link Cursor}.
     */
    public static Filter filterFromCursor(Cursor rs)
    {
        Filter filter = new Filter();

        // Columns are read by position: the query must return the key first and the display text
        // second.
        filter.setKey(rs.getString(0));
        filter.setText(rs.getString(1));

        return filter;
    }
}
