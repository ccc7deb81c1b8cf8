package com.obrilin.android.domain;

import android.database.Cursor;

/**
 * The factory for creating {@link Manual}s from different sources.
 */
public class ManualFactory
{

    /**
     * Creates a manual from a {@link ManualUpdate}.
     * 
     * @param update
     *            The ManualUpdate to create the Manual from.
     * @return the Manual.
     */
    public static Manual createManualFromUpdate(ManualUpdate update)
    {
        // Copies every Manual field except action, which Manual lacks. A new field needs a line
        // here and in createManualFromCursor.
        Manual manual = new Manual();

        manual.setCode(update.getCode());
        manual.setCurrentEffectiveTitle(update.getCurrentEffectiveTitle());
        manual.setEffectiveDate(update.getEffectiveDate());
        manual.setFilterType(update.getFilterType());
        manual.setFutureEffectiveDisplay(update.getFutureEffectiveDisplay());
        manual.setFutureEffectiveTitle(update.getFutureEffectiveTitle());
        manual.setGroup(update.getGroup());
        manual.setIndexVersion(update.getIndexVersion());
        manual.setLastUpdate(update.getLastUpdate());
        manual.setMandatory(update.isMandatory());
        manual.setOperatorCode(update.getOperatorCode());
        manual.setRevisionId(update.getRevisionId());
        manual.setRevisionText(update.getRevisionText());
        manual.setSizeInBytes(update.getSizeInBytes());
        manual.setSortKey(update.getSortKey());
        manual.setTitle(update.getTitle());
        manual.setUpdateReason(update.getUpdateReason());
        manual.setLocale(update.getLocale());

        return manual;

    }

    /**
     * Creates a manual from the supplied cursor.
     * 
     * @param rs
     *            The {@link Cursor} containing the data, which must be positioned on the appropriate row.
     * @return The created {@link Manual} for the given {@link Cursor}.
     */
    public static Manual createManualFromCursor(Cursor rs)
    {
        Manual manual = new Manual();

        // Columns are read by position, 0 to 17, in the same order as the keys in
        // Manual.getContentValues. The query must select them in that order.
        manual.setCode(rs.getString(0));
        manual.setCurrentEffectiveTitle(rs.getString(1));
        manual.setEffectiveDate(rs.getString(2));
        manual.setFilterType(rs.getString(3));
        manual.setFutureEffectiveDisplay(rs.getString(4));
        manual.setFutureEffectiveTitle(rs.getString(5));
        manual.setGroup(rs.getString(6));
        manual.setIndexVersion(rs.getString(7));
        manual.setLastUpdate(rs.getString(8));
        // Only a stored value of exactly 1 counts as mandatory, and any other value gives false.
        manual.setMandatory(rs.getInt(9) == 1);
        manual.setOperatorCode(rs.getString(10));
        manual.setRevisionId(rs.getString(11));
        manual.setRevisionText(rs.getString(12));
        manual.setSizeInBytes(rs.getInt(13));

        manual.setSortKey(rs.getInt(14));

        manual.setTitle(rs.getString(15));
        manual.setUpdateReason(rs.getString(16));
        manual.setLocale(rs.getString(17));
        return manual;
    }
}
