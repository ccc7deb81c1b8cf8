/*
 * Holds the title and group-header views of one search-result row, so getView skips repeated
 * lookups.
 */
package com.obrilin.android.adapters;

import android.view.View;
import android.widget.TextView;

import com.obrilin.docunet.R;

class ResultViewHolder {
    TextView title;
    TextView groupHeader;

    public ResultViewHolder(View v) {
        title = (TextView) v.findViewById(R.id.search_result_title);
        groupHeader = (TextView) v.findViewById(R.id.search_manual_header);
    }
}
