package com.obrilin.android.events;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.fragments.TocFragment;
import com.obrilin.docunet.R;

public class ManualEvents {
    /**
     * Adds a table of contents fragment with no section over the manual list, animated as an open;
     * the "manual" back stack name lets Back remove it.
     */
    public static void loadToc(Manual manual, FragmentManager fm) {
        TocFragment newFragment = TocFragment.newInstance(manual, null);
        fm.beginTransaction()
                // Add the fragment to the activity, pushing this transaction
                // on to the back stack.
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.manual_list_wrapper, newFragment)
                .addToBackStack("manual").commit();
    }
}
