package com.obrilin.android.domain;

import android.database.Cursor;

/**
 * The factory for creating {@link ContentType}s from different sources.
 */
public class ContentTypeFactory
{
    /**
     * Creates a content type from the supplied cursor.
     * 
     * @param rs
     *            The {@link Cursor} containing the data, which must be positioned on the appropriate row.
     * @return The created {@link ContentType} for the given {@link Cursor}.
     */
    public static ContentType contentTypeFromCursor(Cursor rs)
    {
        ContentType contentType = new ContentType();

        // Columns are read by position: the query must return the code first and the type second.
        contentType.setCode(rs.getString(0));
        contentType.setType(rs.getString(1));

        return contentType;
    }
}
