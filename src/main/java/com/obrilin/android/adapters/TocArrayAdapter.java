package com.obrilin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obrilin.android.domain.TocSection;
import com.obrilin.docunet.R;

import java.util.List;

/**
 * Custom array adapter for table of contents.
 */
public class TocArrayAdapter extends ArrayAdapter<TocSection> {

    /** The interface. */
    private TocAdapterInterface mInterface;

    /** The layout resource. */
    private int layoutResource;

    /** The context. */
    private Context context;

    /**
     * The Interface TocAdapterInterface.
     */
    public interface TocAdapterInterface {

        /**
         * Open menu level.
         *
         * @param sender the sender
         */
        public void openMenuLevel(View sender);

        /**
         * Gets the selected row.
         *
         * @return the selected row
         */
        public int getSelectedRow();

    }

    /**
     * Instantiates a new toc array adapter.
     *
     * @param context the context
     * @param layoutResource the layout resource
     * @param textViewResourceId the text view resource id
     * @param objects the objects
     * @param tocAdapterInterface the toc adapter interface
     */
    public TocArrayAdapter(Context context, int layoutResource, int textViewResourceId, List<TocSection> objects,
            TocAdapterInterface tocAdapterInterface) {
        // textViewResourceId only goes to the superclass. getView inflates layoutResource itself
        // and binds through TocViewHolder.
        super(context, layoutResource, textViewResourceId, objects);
        this.context = context;
        this.layoutResource = layoutResource;
        mInterface = tocAdapterInterface;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        TocSection section = getItem(position);

        TocViewHolder vh;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);
            vh = new TocViewHolder(row);
            row.setTag(vh);
        } else {
            vh = (TocViewHolder) row.getTag();
        }
        vh.title.setText(section.getTitle());

        // Sets visibility of the carat depending on whether or not the section has children
        if (section.hasChildren()) {
            // Rows are recycled, so both branches must set both views. INVISIBLE, unlike GONE,
            // keeps their space, so titles stay aligned whether or not a row has children.
            vh.carat.setVisibility(View.VISIBLE);
            vh.divider.setVisibility(View.VISIBLE);
        } else {
            vh.carat.setVisibility(View.INVISIBLE);
            vh.divider.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on every bind, so a recycled row never keeps an old one. It passes
        // the tapped carat view, not the position.
        vh.carat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View sender) {
                mInterface.openMenuLevel(sender);

            }

        });

        // The background is set in both branches so a recycled row does not keep the highlight;
        // only the row at getSelectedRow is tinted.
        if (position == mInterface.getSelectedRow()) {
            row.setBackgroundColor(context.getResources().getColor(R.color.obrilin_blue_trans));
        } else {
            row.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        return row;
    }

}
