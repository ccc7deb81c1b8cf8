/*
 * Search screen whose controls edit the single SearchQuery held by the Config singleton and rerun
 * the search through the host's SearchInterface. newInstance puts the query text in the arguments,
 * onCreate copies it into that shared query, and onCreateView binds the result list to the host's
 * adapter. onActivityCreated runs the initial search, sets the controls from the query's state and
 * wires their listeners. Because the query object is shared, every change made here is what
 * search() later sends.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.obrilin.android.adapters.SearchSpinnerAdapter;
import com.obrilin.android.interfaces.SearchInterface;
import com.obrilin.android.managers.SearchManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.SearchQuery;
import com.obrilin.docunet.R;

public class SearchFragment extends Fragment {
    /**
     * Bundle key for the query text passed through newInstance.
     */
    private static final String SEARCH_QUERY_KEY = "search_query";

    private View rootView;

    private SearchInterface mSearchInterface;

    /**
     * Fragment arguments survive system recreation, so the query text is copied into Config again
     * on each onCreate.
     */
    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putString(SEARCH_QUERY_KEY, query);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mSearchInterface = (SearchInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName()
                    + " must implement SearchInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the text changes; the query type, the switch flags and the result position kept in
        // the shared query stay as they were.
        if (getArguments() != null) {
            SearchQuery searchQuery = Config.getInstance().getSearchQuery();
            searchQuery.setQuery(getArguments().getString(SEARCH_QUERY_KEY));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused on later onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
        }

        ListView searchResults = (ListView) rootView.findViewById(R.id.search_results_container);
        // Rows come from the host's adapter, and a tap passes the row position back to the host.
        searchResults.setAdapter(mSearchInterface.getSearchAdapter());
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSearchInterface.searchResultSelected(position);
            }
        });

        TextView noResults = (TextView) rootView.findViewById(R.id.search_empty);
        searchResults.setEmptyView(noResults);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A search starts as soon as the host activity exists, using whatever the shared query
        // holds.
        if (Config.getInstance().getSearchQuery() != null) {
            // initial search
            mSearchInterface.searchFromApp(Config.getInstance().getSearchQuery());
        }

        final SearchQuery searchQuery = Config.getInstance().getSearchQuery();

        Spinner spinner = (Spinner) rootView.findViewById(R.id.search_spinner_context);
        Switch titlesOnlySwitch = (Switch) rootView.findViewById(R.id.titles_only);
        Switch exactPhraseSwitch = (Switch) rootView.findViewById(R.id.exact_phrase);
        final TextView textView = (TextView) rootView.findViewById(R.id.result_count);
        final ImageButton upButton = (ImageButton) rootView.findViewById(R.id.result_up);
        final ImageButton downButton = (ImageButton) rootView.findViewById(R.id.result_down);
        Button searchButton = (Button) rootView.findViewById(R.id.search_button);

        SearchSpinnerAdapter spinnerAdapter = new SearchSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.search_context));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // Spinner rows map to query types by index: 0 is CURRENT, 1 is GROUP and 2 is ALL,
        // matching the onItemSelected switch below. With no current manual open, ALL is selected
        // whatever the query says.
        if (mSearchInterface.getCurrentManual() != null) {
            switch (searchQuery.getQueryType()) {
                case CURRENT:
                    spinner.setSelection(0);
                    break;
                case GROUP:
                    spinner.setSelection(1);
                    break;
                case ALL:
                    spinner.setSelection(2);
                    break;
            }
        } else {
            spinner.setSelection(2);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection writes the matching type into the shared query and searches
                // again; any other index leaves the type as it was but still searches.
                switch (i) {
                    case 0:
                        searchQuery.setQueryType(SearchManager.QUERY_TYPE.CURRENT);
                        break;
                    case 1:
                        searchQuery.setQueryType(SearchManager.QUERY_TYPE.GROUP);
                        break;
                    case 2:
                        searchQuery.setQueryType(SearchManager.QUERY_TYPE.ALL);
                        break;
                }
                search();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The switch state is set before its listener is attached, so restoring it does not
        // trigger a search.
        titlesOnlySwitch.setChecked(searchQuery.isTitlesOnly());
        titlesOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                searchQuery.setTitlesOnly(b);
                search();
            }
        });

        // Same order as the titles switch: state first, listener second.
        exactPhraseSwitch.setChecked(searchQuery.isExactPhrase());
        exactPhraseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                searchQuery.setExactPhrase(b);
                search();
            }
        });

        if (upButton != null) {
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Result positions are 1-based and shown as position/total. Up moves only when
                    // pos is above 1 and not past the total: at 3 of 5 it becomes 2, the label
                    // reads 2/5 and the host scrolls to zero-based location 1; at 1 nothing
                    // happens.
                    int pos = searchQuery.getResultPosition();
                    if (1 < pos && pos <= searchQuery.getNumberOfResults()) {
                        pos--;
                        searchQuery.setResultPosition(pos);
                        textView.setText(
                                searchQuery.getResultPosition() + "/" + searchQuery.getNumberOfResults());
                        mSearchInterface.scrollToSearchLocation(searchQuery.getResultPosition() - 1);
                    }
                }
            });
        }

        if (downButton != null) {
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Down moves only from 1 up to one below the total: at 4 of 5 it becomes 5 and
                    // scrolls to location 4; at 5 of 5, or at 0, nothing happens.
                    int pos = searchQuery.getResultPosition();
                    if (pos > 0 && pos < searchQuery.getNumberOfResults()) {
                        pos++;
                        searchQuery.setResultPosition(pos);
                        textView.setText(
                                searchQuery.getResultPosition() + "/" + searchQuery.getNumberOfResults());
                        mSearchInterface.scrollToSearchLocation(searchQuery.getResultPosition() - 1);
                    }
                }
            });
        }

        if (textView != null) {
            // With no results the counter is blanked and both arrows are disabled; otherwise the
            // counter shows the stored position, for example 1/12.
            if (searchQuery.getNumberOfResults() != 0) {
                textView.setText(
                        searchQuery.getResultPosition() + "/" + searchQuery.getNumberOfResults());
                textView.setEnabled(true);
                upButton.setEnabled(true);
                downButton.setEnabled(true);
            } else {
                textView.setText("");
                textView.setEnabled(false);
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
        }

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button reruns the search with the shared query as it currently stands.
                search();
            }
        });
    }

    /**
     * Sends the Config query itself rather than a copy held here, so changes made through any of
     * the controls above are included.
     */
    public void search() {
        mSearchInterface.searchFromApp(Config.getInstance().getSearchQuery());
    }
}
