package com.obrilin.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.managers.WebState;
import com.obrilin.docunet.R;

import javax.inject.Inject;

/**
 * The Class SearchSpinnerAdapter.
 */
public class SearchSpinnerAdapter extends ArrayAdapter<String> {
    
    /** The entries. */
    private String[] entries;
    
    /** The web state. */
    @Inject WebState webState;
    
    /**
     * Instantiates a new search spinner adapter.
     *
     * @param context the context
     * @param textViewResourceId the text view resource id
     * @param objects the objects
     */
    public SearchSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        // The context must be a VAFragmentActivity, because it injects webState; any other context
        // fails the cast. Injection runs before any getItem call reads webState.
        super(context, textViewResourceId, objects);
        ((VAFragmentActivity) context).inject(this);
        entries = objects;
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount(){
       return entries.length;
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public String getItem(int position){
       // Row 0 always shows the search_current text, filled with the current manual's title or
       // with the no-current-manual text. So entries[0] itself is never displayed. Other rows show
       // entries as given.
       return position == 0 ? (webState.getCurrentManual() != null ? String.format(getContext().getString(R.string.search_current),webState.getCurrentManual().getTitle())
                : String.format(getContext().getString(R.string.search_current), getContext().getString(R.string.search_no_current_manual)))
      : entries[position];
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position){
       // Ids are plain positions.
       return position;
    }
}
