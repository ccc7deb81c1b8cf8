package com.obrilin.android.domain;

import android.database.Cursor;

/**
 * The factory for creating {@link TocSection}s from different sources.
 */
public class TocSectionFactory
{

    /**
     * Creates a Toc section from the supplied cursor.
     * 
     * @param rs
     *            The {@link Cursor} containing the data, which must be positioned on the appropriate row.
     * @return The created {@link TocSection} for the given {@link Cursor}.
     */
    public static TocSection createTocSectionFromCursor(Cursor rs)
    {
        // Manual code and revision ID are left null here, and callers that need them must set
        // them.
        TocSection section;
        section = new TocSection();

        // The column order must be: anchor, parent, title, filename, sort key, has children.
        section.setAnchor(rs.getString(0));
        section.setParent(rs.getString(1));
        section.setTitle(rs.getString(2));
        section.setFilename(rs.getString(3));
        section.setSortKey(rs.getInt(4));
        // Only a stored value of exactly 1 marks the section as having children.
        section.setChildren(rs.getInt(5) == 1);

        return section;
    }
}
