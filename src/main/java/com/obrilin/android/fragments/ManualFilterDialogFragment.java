package com.obrilin.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.squareup.otto.Bus;
import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.domain.Filter;
import com.obrilin.android.events.webview.FileLoadedEvent;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.docunet.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Single-choice dialog of filters. Picking one sets the host's web state filter, posts
 * FileLoadedEvent and closes. setFilters must be called before the dialog is first shown, because
 * the item list is built from filters; a dialog the system recreates takes them from its saved state.
 */
public class ManualFilterDialogFragment extends DialogFragment {
    @Inject Bus bus;
    
    private List<Filter> filters;
    private WebViewInterface webViewInterface;
    private Filter selectedFilter;
    
    @Inject
    public ManualFilterDialogFragment(){
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A dialog the system recreates is not built by the graph, so its bus is injected here.
        ((VAFragmentActivity) activity).inject(this);

        // If the activity is not a WebViewInterface, the field stays null, yet the click handler
        // dereferences it. Host activities must therefore implement it.
        if (activity instanceof WebViewInterface){
            webViewInterface = (WebViewInterface) activity;
        }
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filters = (List<Filter>) savedInstanceState.getSerializable("filters");
            selectedFilter = (Filter) savedInstanceState.getSerializable("selectedFilter");
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.manual_filter_title).
                setSingleChoiceItems(getFilterStringArray(), getSelectedFilterIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webViewInterface.getWebState().setSelectedFilter(filters.get(which));
                        // FileLoadedEvent makes subscribers such as ThumbnailsFragment re-read the
                        // web state.
                        bus.post(new FileLoadedEvent());
                        dialog.dismiss();
                    }
                });
        
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filters", new ArrayList<>(filters));
        outState.putSerializable("selectedFilter", selectedFilter);
    }

    private String[] getFilterStringArray() {
        List<String> strings = new ArrayList<>();
        
        for (Filter f : filters){
            strings.add(f.getText());
        }
        
        // Strings keep the order of filters, so the dialog's 'which' indexes filters directly.
        return strings.toArray(new String[strings.size()]);
    }
    
    private int getSelectedFilterIndex(){
        // indexOf uses Filter.equals; a selected filter missing from the list also yields -1.
        return selectedFilter != null ? filters.indexOf(selectedFilter) : -1;
    }

    public void setFilters(List<Filter> filters){
        this.filters = filters;
    }

    public void setSelectedFilter(Filter selectedFilter){
        this.selectedFilter = selectedFilter;
    }
}
