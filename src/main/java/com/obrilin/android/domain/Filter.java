package com.obrilin.android.domain;

import java.io.Serializable;

/**
 * A filter (effectivity) of a manual: its key, as the page's script knows it, and the text shown
 * for it. Two filters with the same key are equal.
 */
public class Filter implements Serializable
{
    private String key;
    private String text;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Filter && key != null && key.equals(((Filter) o).key);
    }

    @Override
    public int hashCode()
    {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString()
    {
        return text;
    }
}
