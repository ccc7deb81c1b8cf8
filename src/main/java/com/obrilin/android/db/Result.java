/*
 * Holds a title, tocId, pageSeq, query and Manual, and carries them between Android components as
 * a Parcelable.
 */
package com.obrilin.android.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrilin.android.domain.Manual;

public class Result implements Parcelable {

    private String title;
    private String query;
    private String tocId;
    private String pageSeq;
    private Manual manual;

    /**
     * Leaves query and manual null until their setters are called.
     */
    public Result(String title, String tocId, String pageSeq) {
        this.title = title;
        this.pageSeq = pageSeq;
        this.tocId = tocId;
    }

    public Result() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them: query, title, tocId, pageSeq,
     * then manual. Changing one order without the other mixes up the values.
     */
    private Result(final Parcel in) {
        query = in.readString();
        title = in.readString();
        tocId = in.readString();
        pageSeq = in.readString();
        // The class loader of Manual lets the nested parcelable be rebuilt.
        manual = in.readParcelable(Manual.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(query);
        out.writeString(title);
        out.writeString(tocId);
        out.writeString(pageSeq);
        out.writeParcelable(manual, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {

        @Override
        public Result createFromParcel(final Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(final int size) {
            return new Result[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageSeq() {
        return pageSeq;
    }

    public Manual getManual() {
        return manual;
    }

    public void setManual(Manual manual) {
        this.manual = manual;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getTocId() {
        return tocId;
    }
}
