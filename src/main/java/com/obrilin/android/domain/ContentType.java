package com.obrilin.android.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content type of a manual (a tab_list entry): its code and the type shown on its button.
 * Implements {@link Parcelable} so it can travel in fragment arguments.
 */
public class ContentType implements Parcelable
{
    private String code;
    private String type;

    public ContentType()
    {
    }

    private ContentType(Parcel inParcel)
    {
        this.code = inParcel.readString();
        this.type = inParcel.readString();
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags)
    {
        outParcel.writeString(code);
        outParcel.writeString(type);
    }

    public static final Parcelable.Creator<ContentType> CREATOR = new Parcelable.Creator<ContentType>()
    {
        @Override
        public ContentType createFromParcel(Parcel in)
        {
            return new ContentType(in);
        }

        @Override
        public ContentType[] newArray(int size)
        {
            return new ContentType[size];
        }
    };
}
