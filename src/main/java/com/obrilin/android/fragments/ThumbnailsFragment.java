/*
 * Horizontal strip of page thumbnails for the manual open in the shared WebState. When a
 * FileLoadedEvent arrives, it rebinds the strip if the current manual has changed and checks the
 * thumbnail of the current page. A tapped thumbnail is checked and sent to the host as a page
 * index. The root view stays hidden until a manual with at least one thumbnail is bound.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;
import com.obrilin.android.VAFragment;
import com.obrilin.android.adapters.ThumbnailAdapter;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.events.webview.FileLoadedEvent;
import com.obrilin.android.interfaces.ThumbnailInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.docunet.R;

import javax.inject.Inject;

import org.lucasr.twowayview.TwoWayView;

public class ThumbnailsFragment extends VAFragment {
    TwoWayView thumbnailsView;
    View rootView;

    @Inject
    WebState webState;

    ThumbnailInterface mInterface;

    Manual mManual;
    /**
     * Last position passed to setPosition. It defaults to 0 and is reapplied when the first
     * adapter is bound.
     */
    int pos;

    private static final String SELECTED_POSITION = "selected_position";

    public ThumbnailsFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mInterface = (ThumbnailInterface) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.getClass().getCanonicalName() + " must implement ThumbnailInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pagepreview, container, false);
        thumbnailsView = (TwoWayView) rootView.findViewById(R.id.thumbnail_view);
        thumbnailsView.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        thumbnailsView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        rootView.setVisibility(View.GONE);

        thumbnailsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    thumbnailsView.setItemChecked(position, true);
                    mInterface.selectPageAtIndex(position);
            }
        });

        // A restored position is checked before any adapter exists; setManual applies it again
        // once the first manual is bound.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_POSITION)){
            setPosition(savedInstanceState.getInt(SELECTED_POSITION));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_POSITION, thumbnailsView.getCheckedItemPosition());
    }

    @Subscribe
    public void updateSelectedForPageLoaded(FileLoadedEvent event){
        // Manuals are compared by reference, so the adapter is rebuilt only when WebState holds a
        // different object.
        if (webState.getCurrentManual() != mManual){
            setManual(webState.getCurrentManual());
        }
        if (webState.getCurrentManual() != null) {
            setPosition(WebViewEvents.getCurrentPageNumber(webState.getWebView(), webState.getCurrentManual()));
        }
    }

    public void setManual(Manual manual){
        int position = -1;

        mManual = manual;
        // Only the first binding keeps the remembered position; on later manual changes position
        // stays -1 and no item is checked again.
        if (thumbnailsView.getAdapter() == null){
            position = pos;
        }
        thumbnailsView.setAdapter(new ThumbnailAdapter(manual, getActivity()));

        if (thumbnailsView.getAdapter().getCount() < 1){
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }

        if (position > -1){
            setPosition(position);
        }
    }

    public void setPosition(int position){
        pos = position;
        thumbnailsView.setItemChecked(position, true);
        // Scrolls so the checked item sits about mid-strip: with 6 visible children count is 3, so
        // position 10 scrolls to 7; position 1 gives -2, which is clamped to 0.
        int count = (int)Math.floor(thumbnailsView.getChildCount()/2f);
        int select = position - count;
        if (select < 0){
            select = 0;
        }
        thumbnailsView.setSelection(Math.abs(select));
    }
}
