package com.obrilin.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilin.docunet.R;

/**
 * View holder for ToC list items.
 */
class TocViewHolder {

    /** The carat. */
    ImageView carat;

    /** The title. */
    TextView title;

    /** The divider. */
    View divider;

    /**
     * Instantiates a new toc view holder.
     *
     * @param v the v
     */
    public TocViewHolder(View v) {
        // Each id must exist in the inflated row layout. A missing one leaves its field null, and
        // getView then fails.
        title = (TextView) v.findViewById(R.id.sectionTitle);
        carat = (ImageView) v.findViewById(R.id.childImageView);
        divider = v.findViewById(R.id.toc_button_divider);
    }
}
