package com.obrilin.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilin.docunet.R;

/**
 * The View holder for manual update items.
 */
class UpdatesAdapterViewHolder {
    
    /** The list body layout. */
    public LinearLayout listBodyLayout;
    
    /** The group header layout. */
    public RelativeLayout groupHeaderLayout;
    
    /** The group title view. */
    public TextView groupTitleView;
    
    /** The download prompt. */
    public LinearLayout downloadPrompt;
    
    /** The download type. */
    public TextView downloadType;
    
    /** The download progress. */
    public ProgressBar downloadProgress;
    
    /** The download size. */
    public TextView downloadSize;
    
    /** The download cancel. */
    public TextView downloadCancel;
    
    /** The warning view. */
    public TextView warningView;
    
    /** The delete view. */
    public TextView deleteView;
    
    /** The waiting view. */
    public TextView waitingView;
    
    /** The installing view. */
    public TextView installingView;
    
    /** The done view. */
    public TextView doneView;
    
    /** The book icon. */
    public ImageView bookIcon;
    
    /** The title view. */
    public TextView titleView;
    
    /** The revision date view. */
    public TextView revisionDateView;
    
    /** The update reason view. */
    public TextView updateReasonView;

    /**
     * Instantiates a new updates adapter view holder.
     *
     * @param base the base
     */
    public UpdatesAdapterViewHolder(View base) {
        // Every view is looked up once per inflated row, so getView can rebind recycled rows
        // without repeated findViewById calls. The casts must match the view types in
        // update_listitem. A mismatched type throws here, and a missing id leaves the field null
        // until getView uses it.
        listBodyLayout = (LinearLayout) base.findViewById(R.id.update_list);
        // The header and body layouts both exist in every row; getView shows one and hides the
        // other.
        groupHeaderLayout = (RelativeLayout) base.findViewById(R.id.group_header);
        groupTitleView = (TextView) base.findViewById(R.id.group_header_text);
        downloadPrompt = (LinearLayout) base.findViewById(R.id.update_download_prompt);
        downloadType = (TextView) base.findViewById(R.id.update_download_type);
        downloadProgress = (ProgressBar) base.findViewById(R.id.update_progress);
        downloadSize = (TextView) base.findViewById(R.id.update_size);
        downloadCancel = (TextView) base.findViewById(R.id.update_progress_cancel);
        warningView = (TextView) base.findViewById(R.id.update_warningview);
        deleteView = (TextView) base.findViewById(R.id.update_deleteview);
        waitingView = (TextView) base.findViewById(R.id.update_waiting);
        installingView = (TextView) base.findViewById(R.id.update_installing);
        doneView = (TextView) base.findViewById(R.id.update_doneview);
        bookIcon = (ImageView) base.findViewById(R.id.update_book_icon);
        titleView = (TextView) base.findViewById(R.id.updateManualTitle);
        revisionDateView = (TextView) base.findViewById(R.id.update_revision);
        updateReasonView = (TextView) base.findViewById(R.id.update_reason);
    }
}
