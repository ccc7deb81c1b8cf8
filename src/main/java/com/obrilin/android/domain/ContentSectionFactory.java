package com.obrilin.android.domain;

import android.database.Cursor;

/**
 * The factory for creating {@link ContentSection}s from different sources.
 */
public class ContentSectionFactory
{

    /**
     * Creates a content section from the supplied cursor.
     * 
     * @param rs
     *            The {@link Cursor} containing the data, which must be positioned on the appropriate row.
     * @return The created {@link ContentSection} for the given {@link Cursor}.
     */
    public static ContentSection createContentSectionFromCursor(Cursor rs)
    {
        ContentSection section;
        section = new ContentSection();

        // Columns are read by position, so the query must select code, group, title, filename and
        // anchor in exactly this order.
        section.setCode(rs.getString(0));
        section.setGroup(rs.getString(1));
        section.setTitle(rs.getString(2));
        section.setFilename(rs.getString(3));
        section.setAnchor(rs.getString(4));

        return section;
    }
}
