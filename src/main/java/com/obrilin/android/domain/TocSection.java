package com.obrilin.android.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A TocSection represents a portion of the TOC for a manual.
 * 
 * Implements {@link Parcelable} which can be used by a {@link Bundle} object, in order to store and pass complex data
 * between Activities, by using {@link #writeToParcel(Parcel, int)} and creating the Parcelable by calling a
 * {@link Parcelable#Creator}.
 */
public class TocSection implements Comparable<TocSection>, Parcelable
{
    private String anchor;
    private String parent;
    private String title;
    private String filename;
    private String manualCode;
    private String revisionId;
    private int sortKey;
    private boolean children;

    public String getAnchor()
    {
        return anchor;
    }

    public void setAnchor(String anchor)
    {
        this.anchor = anchor;
    }

    public String getParent()
    {
        return parent;
    }

    public void setParent(String parent)
    {
        this.parent = parent;
    }

    /**
     * Get the title of the section.
     * 
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the section title.
     * 
     * @param title
     *            the title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get the filename where the section is held.
     * 
     * @return the filename
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * Set the file in the content directory which contains the section.
     * 
     * @param filename
     *            the filename to set
     */
    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    /**
     * returns the code of the manual of which this section is part.
     * 
     * @return the manualCode
     */
    public String getManualCode()
    {
        return manualCode;
    }

    /**
     * Set the manual code of the {@link Manual} that this section is part of.
     * 
     * @param manualCode
     *            the manualCode to set
     */
    public void setManualCode(String manualCode)
    {
        this.manualCode = manualCode;
    }

    /**
     * The revision ID of the manual that this section is in.
     * 
     * @return the revisionId
     */
    public String getRevisionId()
    {
        return revisionId;
    }

    /**
     * Set the revision ID of the manual that this section is a part of.
     * 
     * @param revisionId
     *            the revisionId to set
     */
    public void setRevisionId(String revisionId)
    {
        this.revisionId = revisionId;
    }

    /**
     * Returns the sort key value of this section.
     * 
     * @return the sortKey
     */
    public int getSortKey()
    {
        return sortKey;
    }

    /**
     * Set the sort key value of this section.
     * 
     * @param sortKey
     *            the sortKey to set
     */
    public void setSortKey(int sortKey)
    {
        this.sortKey = sortKey;
    }

    /**
     * Does the section have children.
     * 
     * @return true if the section has children, false otherwise.
     */
    public boolean hasChildren()
    {
        return children;
    }

    /**
     * Set whether the section has children.
     * 
     * @param children
     *            true if the section has children, false otherwise.
     */
    public void setChildren(boolean children)
    {
        this.children = children;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Empty constructor for TocSection.
     */
    public TocSection()
    {
    }

    /**
     * Create the Toc section from a {@link Parcel}, typically produced using
     * {@link TocSection#writeToParcel(Parcel, int)}.
     * 
     * @param inParcel
     *            the packed Parcel data.
     */
    private TocSection(Parcel inParcel)
    {
        // Read from the parcelable
        this.anchor = inParcel.readString();
        // Each read must follow writeToParcel's order exactly, starting with anchor above. Moving
        // one field shifts every later value.
        this.parent = inParcel.readString();
        this.title = inParcel.readString();
        this.filename = inParcel.readString();
        this.manualCode = inParcel.readString();
        this.revisionId = inParcel.readString();
        this.sortKey = inParcel.readInt();
        // Any non-zero byte reads back as true.
        this.children = inParcel.readByte() != 0;

    }

    /**
     * Writes these values to the parcel.
     * 
     * @param outParcel
     *            The {@link Parcel} to pack with this object.
     * @param flags
     *            The {@link Parcelable} write flags.
     */
    @Override
    public void writeToParcel(Parcel outParcel, int flags)
    {
        // Write to the parcelable
        outParcel.writeString(this.anchor);
        // Keep this order identical to the Parcel constructor, with anchor first and the children
        // byte last.
        outParcel.writeString(this.parent);
        outParcel.writeString(this.title);
        outParcel.writeString(this.filename);
        outParcel.writeString(this.manualCode);
        outParcel.writeString(this.revisionId);
        outParcel.writeInt(this.sortKey);
        outParcel.writeByte((byte) (this.children ? 1 : 0));

    }

    /**
     * Required for creating a Parcelable using this object as the parcel.
     */
    public static final Parcelable.Creator<TocSection> CREATOR = new Parcelable.Creator<TocSection>() {
        @Override
        public TocSection createFromParcel(Parcel in)
        {
            return new TocSection(in);
        }

        @Override
        public TocSection[] newArray(int size)
        {
            return new TocSection[size];
        }

    };

    @Override
    public boolean equals(Object anotherObject)
    {
        // Sections are equal when revision ID, parent, title, anchor and manual code all match.
        // Each check is null-safe, so two nulls count as equal. Filename, sort key and children
        // are ignored, so sections differing only in these compare equal. Sections built by
        // TocSectionFactory have null manual code and revision ID, so they compare on parent,
        // title and anchor alone.
        boolean result = false;
        if (anotherObject instanceof TocSection)
        {
            // Check to see if the conditions of equality hold.
            TocSection anotherSection = (TocSection) anotherObject;

            boolean revisionIdOK = ((getRevisionId() == null && anotherSection.getRevisionId() == null)
                    || (anotherSection.getRevisionId() != null && getRevisionId() != null && getRevisionId().equals(
                            anotherSection.getRevisionId())));

            boolean parentOK = ((getParent() == null && anotherSection.getParent() == null)
                    || (anotherSection.getParent() != null && getParent() != null && getParent().equals(
                            anotherSection.getParent())));

            boolean titleOK = ((getTitle() == null && anotherSection.getTitle() == null) || (anotherSection.getTitle() != null
                    && getTitle() != null && getTitle().equals(anotherSection.getTitle())));

            boolean anchorOK = ((getAnchor() == null && anotherSection.getAnchor() == null)
                    || (getAnchor() != null && anotherSection.getAnchor() != null && getAnchor().equals(
                            anotherSection.getAnchor())));

            boolean manualCodeOK = ((getManualCode() == null && anotherSection.getManualCode() == null)
                    || (anotherSection.getManualCode() != null && getManualCode() != null && getManualCode().equals(
                            anotherSection.getManualCode())));

            result = (revisionIdOK && parentOK && titleOK && anchorOK && manualCodeOK);

        }
        return result;
    }

    /**
     * Allows toc sections to be compared by their sort keys. Smaller sort keys are most likely to be higher up in an
     * ordering.
     */
    @Override
    public int compareTo(@NonNull TocSection another)
    {
        // Explicit comparisons avoid the overflow that subtracting extreme sort keys could cause.
        // Equal sort keys give 0 even for sections that are not equal.
        return this.getSortKey() < another.getSortKey() ? -1 : this.getSortKey() > another.getSortKey() ? 1 : 0;
    }

}
