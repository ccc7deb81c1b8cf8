/*
 * Flattens search results, grouped by manual, into one list with a header row per manual. When
 * more than one manual has results, a group of at least MORE_COUNT results also gets a toggle row.
 * setResultMap computes each manual's row count, and getItem and getManualForPosition walk those
 * counts to find a manual and an offset. getItem creates placeholder results for the header and
 * toggle rows, which getView renders differently from real results.
 */
package com.obrilin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrilin.android.db.Result;
import com.obrilin.android.db.ShowLessResult;
import com.obrilin.android.db.ShowMoreResult;
import com.obrilin.android.domain.Manual;
import com.obrilin.docunet.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResultsAdapter extends BaseAdapter {

    /**
     * Number of results at which a group gains its toggle row.
     */
    private static final int MORE_COUNT = 5;
    /**
     * Because this is a HashMap, the manuals array follows hash order from keySet, not the order
     * the caller gave.
     */
    private Map<Manual, List<Result>> resultMap = new HashMap<Manual, List<Result>>();
    private Map<Manual, Integer> resultLengthMap = new HashMap<Manual, Integer>();
    private Manual[] manuals;
    private Context context;
    private int size;

    public SearchResultsAdapter(Map<Manual, List<Result>> results, Context context) {
        this.context = context;
        setResultMap(results);
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Result getItem(int position) {
        int index = 0;
        // Whole manuals are subtracted until the position falls inside one; the row counts include
        // header and toggle rows.
        while (getManualResultCount(manuals[index]) <= position) {
            position -= getManualResultCount(manuals[index++]);
        }

        // Example with several manuals: 5 results get length 7, so offset 6 equals MORE_COUNT + 1
        // and is the last row, which makes it show-more. 8 results get length 10, so offset 9 is
        // last and above 5, which makes it show-less. 4 results get length 5 with no toggle, and
        // offset 4 maps to results.get(3).
        Result result;
        if (position == 0) {
            result = null; //header
        } else if (position == MORE_COUNT + 1 && getManualResultCount(manuals[index]) > MORE_COUNT &&
                position == getManualResultCount(manuals[index]) - 1 && manuals.length > 1) { // but only for search result view

            // Special show more item
            result = new ShowMoreResult();
        } else if (position > MORE_COUNT &&
                position == getManualResultCount(manuals[index]) - 1 && manuals.length > 1) { // but only for search result view

            // Show-less is the last row of a group with more rows than MORE_COUNT + 2, and only
            // when several manuals are listed.
            result = new ShowLessResult();
        } else {
            // The toggle rows are always last, so offset - 1 skips only the header.
            List<Result> results = resultMap.get(manuals[index]);
            result = results.get(position - 1);
        }
        return result;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Result result = getItem(i);
        View v = convertView;
        ResultViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.search_result_item, viewGroup, false);
            holder = new ResultViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ResultViewHolder) v.getTag();
        }

        if (result == null) {
            holder.title.setVisibility(View.GONE);

            holder.groupHeader.setVisibility(View.VISIBLE);
            // Header rows show the title of the manual found from the flat position.
            holder.groupHeader.setText(getManualForPosition(i).getTitle());
        } else if (result instanceof ShowLessResult) {
            holder.groupHeader.setVisibility(View.GONE);

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(R.string.show_less);
        } else if (result instanceof ShowMoreResult) {
            holder.groupHeader.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(R.string.show_more);
        } else {
            holder.groupHeader.setVisibility(View.GONE);

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(result.getTitle());
        }

        return v;
    }

    public Manual getManualForPosition(int position) {
        int index = 0;
        Manual manual = null;
        if (manuals.length != 0) {
            // Unlike getItem, this walk stops at the end of the array; an empty array returns
            // null.
            while (index < manuals.length && getManualResultCount(manuals[index]) <= position) {
                position -= getManualResultCount(manuals[index++]);
            }
            manual = manuals[index];
        }
        return manual;
    }

    public int getManualResultCount(Manual manual) {
        // The count includes the header and any toggle row.
        return resultLengthMap.get(manual);
    }

    public void setResultMap(Map<Manual, List<Result>> results) {
        this.resultMap.clear();
        this.resultMap.putAll(results);
        this.size = 0;
        Set<Manual> keys = results.keySet();
        this.manuals = keys.toArray(new Manual[keys.size()]);

        for (Manual m : manuals) {
            List<Result> l = results.get(m);
            // A group gets 2 extra rows (header plus toggle) when it has at least MORE_COUNT
            // results and more than one manual is present, otherwise only the header. Example: 5
            // results with 2 manuals gives 7 rows; 5 results with 1 manual gives 6.
            final int extra = l.size() >= MORE_COUNT && keys.size() > 1 ? 2 : 1; // Plus one for header or one for Show more item or one for show less item
            resultLengthMap.put(m, l.size() + extra);
            this.size += l.size() + extra;
        }

        notifyDataSetChanged();
    }


}
