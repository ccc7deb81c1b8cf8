/*
 * Plain mutable holder with no logic or checks. Every field is null until its setter is called,
 * and nothing here ties the fields together. Callers fill it row by row and read back the filename
 * and anchor to decide what to open.
 */
package com.obrilin.android.domain;

/**
 * A row of a content type (tab_data): the file and anchor it opens, under its group's header.
 */
public class ContentSection
{
    private String code;
    private String group;
    private String title;
    private String filename;
    private String anchor;

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getAnchor()
    {
        return anchor;
    }

    public void setAnchor(String anchor)
    {
        this.anchor = anchor;
    }
}
