/*
 * Flattens a map of group names to sections into a single list, with a header row before each
 * group's sections. setMap copies the map in its given order, records each group's length
 * including its header, and totals the row count. getItem and getGroupForPosition walk those
 * lengths to turn a flat position into a group and an offset. getView draws a null item as a
 * header with the group name and any other item as its section title.
 */
package com.obrilin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrilin.android.domain.ContentSection;
import com.obrilin.docunet.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentTypesAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * A LinkedHashMap keeps the groups in the caller's order, which fixes the order of the rows.
     */
    private Map<String, List<ContentSection>> content = new LinkedHashMap<String, List<ContentSection>>();
    /**
     * Each group's length counts its header row, so a group of n sections occupies n + 1 rows.
     */
    private Map<String, Integer> groupLengthMap = new HashMap<String, Integer>();
    private String[] groups;
    private int size;

    public ContentTypesAdapter(Map<String, List<ContentSection>> content, Context context) {
        this.mContext = context;
        setMap(content);
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public ContentSection getItem(int position) {
        int index = 0;
        // Whole groups are subtracted until the position falls inside one. Example: group A has 2
        // sections (length 3) and group B has 1 (length 2); position 4 becomes 1 inside B, which
        // is B's first section. Positions must be below getCount.
        while (getGroupCount(groups[index]) <= position) {
            position -= getGroupCount(groups[index++]);
        }

        ContentSection section;
        // Offset 0 is the group's header, returned as null; getView relies on that null to draw a
        // header row.
        if (position == 0) {
            section = null; //header
        } else {
            List<ContentSection> list = content.get(groups[index]);
            section = list.get(position - 1);
        }
        return section;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ContentSection row = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.manual_listitem, viewGroup, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (row != null) {
            holder.header.setVisibility(View.GONE);
            // Rows are recycled between header and title layouts, so the hidden view's text is
            // cleared as well.
            holder.header.setText(null);

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(row.getTitle());
        } else {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(getGroupForPosition(position));

            holder.title.setVisibility(View.GONE);
            holder.title.setText(null);
        }


        return convertView;
    }

    /**
     * A null map leaves the adapter with a count of zero.
     */
    public void setMap(Map<String, List<ContentSection>> content) {
        this.content.clear();
        this.groupLengthMap.clear();
        size = 0;

        if (content != null) {
            this.content.putAll(content);
            Set<String> keys = this.content.keySet();
            groups = keys.toArray(new String[keys.size()]);

            for (String g : groups) {
                List<ContentSection> l = this.content.get(g);
                this.groupLengthMap.put(g, l.size() + 1); // Plus one for header
                this.size += l.size() + 1;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A group that is not in the map counts as zero rows.
     */
    public int getGroupCount(String group) {
        if (groupLengthMap.containsKey(group)) {
            return groupLengthMap.get(group);
        }
        return 0;
    }

    /**
     * Uses the same walk as getItem, so both always agree on which group a position belongs to.
     */
    public String getGroupForPosition(int position) {
        int index = 0;
        while (getGroupCount(groups[index]) <= position) {
            position -= getGroupCount(groups[index++]);
        }
        return groups[index];
    }

    public int getNumberOfGroups() {
        return groupLengthMap.size();
    }
}
