package com.obrilin.android.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.obrilin.docunet.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ManualUpdate contains all necessary information to process a change to the manuals available for an update. It
 * contains the code to the manual, which can be used to add, update or delete it from the manuals table Manual and the
 * display text from the update.
 */
public class ManualUpdate implements Comparable<ManualUpdate>, Parcelable
{

    // Variables
    private String action;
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
    private String locale;
    private int sizeInBytes;
    private int sortKey;
    private boolean mandatory;

    /**
     * 
     * Constructs a manual update from the JSON object. Missing fields get their default values.
     * 
     * @param command
     *            the JSON object describing the update
     * @throws JSONException
     *             if anything goes wrong with the parsing.
     */
    public ManualUpdate(JSONObject command) throws JSONException
    {

        // A missing key gives an empty string, so action, code and the other strings are never
        // null after this constructor, though they may be empty.
        action = command.optString("action");
        code = command.optString("code");
        currentEffectiveTitle = command.optString("currentEffectiveTitle");
        effectiveDate = command.optString("effectiveDate");
        filterType = command.optString("filterType");
        futureEffectiveDisplay = command.optString("futureEffectiveDisplay");
        futureEffectiveTitle = command.optString("futureEffectiveTitle");
        group = command.optString("group");
        indexVersion = command.optString("indexVersion");
        lastUpdate = command.optString("lastUpdate");
        operatorCode = command.optString("operatorCode");
        revisionId = command.optString("revisionId");
        revisionText = command.optString("revisionText");
        title = command.optString("title");
        updateReason = command.optString("updateReason");
        locale = command.optString("locale");
        // optInt and optBoolean also accept numeric and "true"/"false" strings, so the
        // string-valued JSON from Manual.getManualJSON reads back correctly. A missing key gives 0
        // or false.
        sizeInBytes = command.optInt("sizeInBytes");
        sortKey = command.optInt("sortKey");
        mandatory = command.optBoolean("mandatory");
    }

    /**
     * Used for parcel.
     * 
     * @param inSource
     *            The parcel passed in.
     */
    private ManualUpdate(Parcel inSource)
    {
        // Fields must be read in exactly the order writeToParcel writes them, starting with
        // action. A mismatch shifts every later value.
        this.action = inSource.readString();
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
        // Any non-zero byte reads back as true.
        this.mandatory = inSource.readByte() != 0;

    }

    /**
     * Writes these values to the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Keep this order identical to the Parcel constructor. Action comes first here, unlike
        // Manual's parcel layout, so the two classes' parcels are not interchangeable.
        dest.writeString(this.action);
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
    public static final Parcelable.Creator<ManualUpdate> CREATOR = new Parcelable.Creator<ManualUpdate>() {
        @Override
        public ManualUpdate createFromParcel(Parcel in)
        {
            return new ManualUpdate(in);
        }

        @Override
        public ManualUpdate[] newArray(int size)
        {
            return new ManualUpdate[size];
        }
    };

    /**
     * @return the action
     */
    public String getAction()
    {
        return action;
    }

    /**
     * Get the text id associated with the action.
     * 
     * @return The action text identifier.
     */
    public int getActionTextId()
    {
        // Returns 0 for any action other than "add", "update" or "delete", including an empty one,
        // so callers must check before using it as a resource ID. Matching is case-sensitive, and
        // action must not be null.
        int id = 0;

        if (getAction().equals("add"))
        {
            id = R.string.download_type_install;
        }
        else if (getAction().equals("update"))
        {
            id = R.string.download_type_update;
        }
        else if (getAction().equals("delete"))
        {
            id = R.string.download_type_delete;
        }

        return id;
    }

    /**
     * @param action
     *            the action to set
     */
    public void setAction(String action)
    {
        this.action = action;
    }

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
     * @return the sizeInBytes
     */
    public int getSizeInBytes()
    {
        return sizeInBytes;
    }

    /**
     * @param sizeInBytes
     *            the sizeInBytes to set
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

    /**
     * @return the mandatory
     */
    public boolean isMandatory()
    {
        return mandatory;
    }

    /**
     * Check to see if this update is an optional install. Only applies to add action updates.
     * 
     * @return True if this update is an optional install, false otherwise.
     */
    public boolean isOptionalInstall()
    {
        // Matching on "add" is case-sensitive, so updates and deletes are never optional installs,
        // whatever their mandatory flag.
        return getAction().equals("add") && !isMandatory();
    }

    /**
     * @param mandatory
     *            the mandatory to set
     */
    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    /** Utility methods */

    /**
     * A unique key generator to differentiate objects, built from the manual code and the revision ID.
     * 
     * @return the String containing the key.
     */
    public String getUniqueKey()
    {
        // Same format as Manual.getUniqueKey, so an update and the manual it produces share a key.
        return this.code + "-" + this.revisionId;
    }

    public String getNotificationText()
    {
        // title must not be null, since StringBuilder rejects a null string. A reason is appended
        // only when non-empty, so "Ops" with reason "Revised" gives "Ops - Revised", and an empty
        // reason leaves "Ops".
        StringBuilder sb = new StringBuilder(title);
        if (updateReason != null && !updateReason.equals(""))
        {
            sb.append(" - ").append(updateReason);
        }

        return sb.toString();
    }

    /**
     * Allows manual updates to be compared by their sort keys. Smaller sort keys are most likely to be higher up in an
     * ordering.
     */
    @Override
    public int compareTo(@NonNull ManualUpdate another)
    {
        // Explicit comparisons avoid the overflow that subtracting extreme sort keys could cause.
        // Equal keys give 0.
        return this.getSortKey() < another.getSortKey() ? -1 : this.getSortKey() > another.getSortKey() ? 1 : 0;
    }

}
