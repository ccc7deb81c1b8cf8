package com.obrilin.android.domain;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AndroidRuntimeException;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.managers.FileManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a manual.
 */
public class Manual implements Comparable<Manual>, Parcelable
{

    // Variables
    private String locale;
    private String code;
    private String currentEffectiveTitle;
    private String effectiveDate;
    private String filterType;
    private String futureEffectiveDisplay;
    private String futureEffectiveTitle;
    private String group;
    private String indexVersion;
    private String lastUpdate;
    private String operatorCode;
    private String revisionId;
    private String revisionText;
    private String title;
    private String updateReason;
    private int sizeInBytes;
    private int sortKey;
    private boolean mandatory;


    public Manual()
    {}

    /**
     * Used for parcel.
     * 
     * @param inSource
     *            The parcel passed in.
     */
    private Manual(Parcel inSource)
    {
        // Fields must be read in exactly the order writeToParcel writes them. Adding or moving a
        // field on one side only shifts every later value. Locale is read after the other strings
        // here, not in declaration order.
        this.code = inSource.readString();
        this.currentEffectiveTitle = inSource.readString();
        this.effectiveDate = inSource.readString();
        this.filterType = inSource.readString();
        this.futureEffectiveDisplay = inSource.readString();
        this.futureEffectiveTitle = inSource.readString();
        this.group = inSource.readString();
        this.indexVersion = inSource.readString();
        this.lastUpdate = inSource.readString();
        this.operatorCode = inSource.readString();
        this.revisionId = inSource.readString();
        this.revisionText = inSource.readString();
        this.title = inSource.readString();
        this.updateReason = inSource.readString();
        this.locale = inSource.readString();
        this.sizeInBytes = inSource.readInt();
        this.sortKey = inSource.readInt();
        // The boolean travels as a byte, and any non-zero byte reads back as true.
        this.mandatory = inSource.readByte() != 0;
    }

    /**
     * Writes these values to the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Keep this order identical to the Parcel constructor, with locale after updateReason and
        // the ints before the boolean byte.
        dest.writeString(this.code);
        dest.writeString(this.currentEffectiveTitle);
        dest.writeString(this.effectiveDate);
        dest.writeString(this.filterType);
        dest.writeString(this.futureEffectiveDisplay);
        dest.writeString(this.futureEffectiveTitle);
        dest.writeString(this.group);
        dest.writeString(this.indexVersion);
        dest.writeString(this.lastUpdate);
        dest.writeString(this.operatorCode);
        dest.writeString(this.revisionId);
        dest.writeString(this.revisionText);
        dest.writeString(this.title);
        dest.writeString(this.updateReason);
        dest.writeString(this.locale);
        dest.writeInt(this.sizeInBytes);
        dest.writeInt(this.sortKey);
        dest.writeByte((byte) (this.mandatory ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Required for creating a parcel.
     */
    public static final Parcelable.Creator<Manual> CREATOR = new Parcelable.Creator<Manual>() {
        @Override
        public Manual createFromParcel(Parcel in)
        {
            return new Manual(in);
        }

        @Override
        public Manual[] newArray(int size)
        {
            return new Manual[size];
        }
    };

    /**
     * @return the code
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @param code
     *            the code to set
     */
    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * @return the currentEffectiveTitle
     */
    public String getCurrentEffectiveTitle()
    {
        return currentEffectiveTitle;
    }

    /**
     * @param currentEffectiveTitle
     *            the currentEffectiveTitle to set
     */
    public void setCurrentEffectiveTitle(String currentEffectiveTitle)
    {
        this.currentEffectiveTitle = currentEffectiveTitle;
    }

    /**
     * @return the effectiveDate
     */
    public String getEffectiveDate()
    {
        return effectiveDate;
    }

    /**
     * @param effectiveDate
     *            the effectiveDate to set
     */
    public void setEffectiveDate(String effectiveDate)
    {
        this.effectiveDate = effectiveDate;
    }

    /**
     * @return the filterType
     */
    public String getFilterType()
    {
        return filterType;
    }

    /**
     * @param filterType
     *            the filterType to set
     */
    public void setFilterType(String filterType)
    {
        this.filterType = filterType;
    }

    /**
     * @return the futureEffectiveDisplay
     */
    public String getFutureEffectiveDisplay()
    {
        return futureEffectiveDisplay;
    }

    /**
     * @param futureEffectiveDisplay
     *            the futureEffectiveDisplay to set
     */
    public void setFutureEffectiveDisplay(String futureEffectiveDisplay)
    {
        this.futureEffectiveDisplay = futureEffectiveDisplay;
    }

    /**
     * @return the futureEffectiveTitle
     */
    public String getFutureEffectiveTitle()
    {
        return futureEffectiveTitle;
    }

    /**
     * @param futureEffectiveTitle
     *            the futureEffectiveTitle to set
     */
    public void setFutureEffectiveTitle(String futureEffectiveTitle)
    {
        this.futureEffectiveTitle = futureEffectiveTitle;
    }

    /**
     * @return the group
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group)
    {
        this.group = group;
    }

    /**
     * @return the indexVersion
     */
    public String getIndexVersion()
    {
        return indexVersion;
    }

    /**
     * @param indexVersion
     *            the indexVersion to set
     */
    public void setIndexVersion(String indexVersion)
    {
        this.indexVersion = indexVersion;
    }

    /**
     * @return the lastUpdate
     */
    public String getLastUpdate()
    {
        return lastUpdate;
    }

    /**
     * @param lastUpdate
     *            the lastUpdate to set
     */
    public void setLastUpdate(String lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    /**
     * @return the operatorCode
     */
    public String getOperatorCode()
    {
        return operatorCode;
    }

    /**
     * @param operatorCode
     *            the operatorCode to set
     */
    public void setOperatorCode(String operatorCode)
    {
        this.operatorCode = operatorCode;
    }

    /**
     * @return the revisionId
     */
    public String getRevisionId()
    {
        return revisionId;
    }

    /**
     * @param revisionId
     *            the revisionId to set
     */
    public void setRevisionId(String revisionId)
    {
        this.revisionId = revisionId;
    }

    /**
     * @return the revisionText
     */
    public String getRevisionText()
    {
        return revisionText;
    }

    /**
     * @param revisionText
     *            the revisionText to set
     */
    public void setRevisionText(String revisionText)
    {
        this.revisionText = revisionText;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @return the updateReason
     */
    public String getUpdateReason()
    {
        return updateReason;
    }

    /**
     * @param updateReason
     *            the updateReason to set
     */
    public void setUpdateReason(String updateReason)
    {
        this.updateReason = updateReason;
    }

    /**
     * @return the locale
     */
    public String getLocale()
    {
        return locale;
    }

    /**
     * @param locale
     *            the locale to set
     */
    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    /**
     * @return the size of the manual
     */
    public int getSizeInBytes()
    {
        return sizeInBytes;
    }

    /**
     * @param sizeInBytes
     *            the size of the manual.
     */
    public void setSizeInBytes(int sizeInBytes)
    {
        this.sizeInBytes = sizeInBytes;
    }

    /**
     * @return the sortKey
     */
    public int getSortKey()
    {
        return sortKey;
    }

    /**
     * @param sortKey
     *            the sortKey to set
     */
    public void setSortKey(int sortKey)
    {
        this.sortKey = sortKey;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    /** Utility methods */

    /**
     * 
     * Gets this manual as a JSONObject.
     * 
     * @return the JSONobject.
     */
    public JSONObject getManualJSON()
    {
        JSONObject manual = new JSONObject();
        try
        {
            // A null field leaves its key out of the object rather than storing a JSON null.
            manual.put("code", code);
            manual.put("currentEffectiveTitle", currentEffectiveTitle);
            manual.put("effectiveDate", effectiveDate);
            manual.put("filterType", filterType);
            manual.put("futureEffectiveDisplay", futureEffectiveDisplay);
            manual.put("futureEffectiveTitle", futureEffectiveTitle);
            manual.put("group", group);
            manual.put("indexVersion", indexVersion);
            manual.put("lastUpdate", lastUpdate);
            // mandatory, sizeInBytes and sortKey are stored as strings, not as JSON booleans or
            // numbers. For example, a size of 2048 appears as "2048". ManualUpdate reads them back
            // with optBoolean and optInt, which accept such strings.
            manual.put("mandatory", String.valueOf(mandatory));
            manual.put("operatorCode", operatorCode);
            manual.put("revisionId", revisionId);
            manual.put("revisionText", revisionText);
            manual.put("sizeInBytes", String.valueOf(sizeInBytes));
            manual.put("sortKey", String.valueOf(sortKey));
            manual.put("title", title);
            manual.put("updateReason", updateReason);
            manual.put("locale", locale);
        }
        catch (JSONException e)
        {
            // do nothing;
        }
        // If a put fails, the object holds only the keys set before it, and no error reaches the
        // caller.
        return manual;
    }

    /**
     * Keys are database column names and differ from the JSON keys, for example group becomes
     * group_name. createManualFromCursor reads these columns back by position, so the two must
     * change together. mandatory is stored by SQLite as 1 or 0.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("current_effective_title", currentEffectiveTitle);
        values.put("effective_date", effectiveDate);
        values.put("filter_type", filterType);
        values.put("future_effective_display", futureEffectiveDisplay);
        values.put("future_effective_title", futureEffectiveTitle);
        values.put("group_name", group);
        values.put("index_version", indexVersion);
        values.put("last_update", lastUpdate);
        values.put("mandatory", mandatory);
        values.put("operator_code", operatorCode);
        values.put("revision_id", revisionId);
        values.put("revision_text", revisionText);
        values.put("size_in_bytes", sizeInBytes);
        values.put("sort_key", sortKey);
        values.put("title", title);
        values.put("update_reason", updateReason);
        values.put("locale", locale);
        return values;
    }

    /**
     * Looks whether a manual is suitable for use with the PDF reader. For this the presence of a thumbnails directory
     * inside the manual's directory is checked.
     * 
     * @return true if the manual has a thumbnails directory.
     */
    public boolean isPdf(Context context)
    {
        // Get the directory of the manual
        File directory = FileManager.getDirectoryForManual(this, context);
        // Get the directory of thumbnails
        File thumbDir = new File(directory, "thumbnails");

        // Only existence is checked, so a plain file named thumbnails also makes this true.
        return thumbDir.exists();
    }

    /**
     * A unique key generator to differentiate objects, built from the manual code and the revision ID.
     * 
     * @return the String containing the key.
     */
    public String getUniqueKey()
    {
        // Same format as ManualUpdate.getUniqueKey, so a manual and its update share a key. Code
        // "A1" with revision "3" gives "A1-3". A null part appears as the text "null".
        return this.code + "-" + this.revisionId;
    }

    @Override
    public boolean equals(Object anotherObject)
    {
        // Only code and revision ID decide equality, the same pair used by getUniqueKey. This
        // object's code and revision ID must be non-null. The other object's may be null and then
        // compare unequal.
        boolean areEqual = true;

        if (anotherObject instanceof Manual)
        {
            if (!(getCode().equals(((Manual) anotherObject).getCode())))
            {
                areEqual = false;
            }
            else if (!(getRevisionId().equals(((Manual) anotherObject).getRevisionId())))
            {
                areEqual = false;
            }
        }
        else
        {
            areEqual = false;
        }

        return areEqual;
    }

    @Override
    public int hashCode()
    {
        // Built from the same code and revision ID that equals compares.
        return getUniqueKey().hashCode();
    }

    /**
     * Allows manuals to be compared by their sort keys. Smaller sort keys are most likely to be higher up in an
     * ordering.
     */
    @Override
    public int compareTo(@NonNull Manual another)
    {
        // Explicit comparisons avoid the int overflow that subtracting extreme sort keys could
        // cause. Equal sort keys give 0 even when equals is false.
        return this.getSortKey() < another.getSortKey() ? -1 : this.getSortKey() > another.getSortKey() ? 1 : 0;
    }

    /**
     * Check if the effective date is greater than the effective date of the supplied manual. This is a strictly greater
     * than only check.
     * 
     * @param manual
     *            The manual to check the effectivity dates of.
     * @return True if the effectivity date of this manual is after that of the supplied manual.
     */
    public boolean isEffectiveComparedTo(Manual manual)
    {
        // Keep the formatter local, because SimpleDateFormat is not thread-safe. The pattern has
        // no zone, so both dates are read in the device's default zone. parse only needs the
        // leading text to match, and trailing text such as a zone suffix is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try
        {
            // An empty or malformed date raises ParseException, which is rethrown unchecked.
            // ManualUpdate gives an empty string for a missing date.
            Date thisDate = sdf.parse(getEffectiveDate());
            Date compareDate = sdf.parse(manual.getEffectiveDate());
            // Strictly after, so equal dates give false.
            return (thisDate.after(compareDate));
        }
        catch (ParseException e)
        {
            throw new AndroidRuntimeException(e);
        }

    }

    /**
     * Deletes this manual from the database and file system.
     */
    public void delete(final Context context)
    {
        // remove from database.
        MasterDataSource db = new MasterDataSource(context);
        // The database row is removed before this method returns, while the directory may still
        // exist for a while afterwards.
        db.open();
        db.deleteManual(this);
        db.close();

        // At present delete files associate with manual on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Runs after delete has returned and reads this manual's fields, so they should
                // stay unchanged until deletion finishes.
                FileManager.deleteDirectoryForManual(Manual.this, context);
            }
        }).start();
    }
}
