package com.obrilin.android.adapters;

import android.view.View;
import android.widget.TextView;

import com.obrilin.docunet.R;

/**
 * View holder for manual list items.
 * 
 */
class ViewHolder {

    /** The title. */
    TextView title;
    
    /** The header.  This is used for exposing the sub section heading on the library screen */
    TextView header;
    
    /** The revision. */
    TextView revision;

    /**
     * Instantiates a new view holder.
     *
     * @param v the v
     */
    public ViewHolder(View v) {
        // These ids must exist in the inflated list item. A missing one leaves its field null
        // until the row is bound.
        title = (TextView) v.findViewById(R.id.manual_list_title);
        header = (TextView) v.findViewById(R.id.manual_list_header);
        revision = (TextView) v.findViewById(R.id.manual_list_revision);
    }
}
