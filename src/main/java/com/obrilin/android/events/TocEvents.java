/*
 * Drives the table-of-contents navigation held in the fragment manager's back stack, with one
 * TocFragment per section level in the manual_list_wrapper container. loadToc pushes a single
 * section, optionally replacing the top entry. loadTocStack rebuilds the whole chain from a
 * section up to its root: a worker thread walks parents through TocDataSource, then the UI thread
 * clears the stack down to its first entry and pushes the chain root first.
 */
package com.obrilin.android.events;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.fragments.TocFragment;
import com.obrilin.docunet.R;

import java.util.ArrayList;

public class TocEvents {

    public static void loadToc(TocSection tocSection, Manual manual, FragmentManager fm) {
        loadToc(tocSection, manual, fm, false);
    }


    /**
     * With scroll false, the section is pushed with an open transition on top of the current one.
     * With scroll true, the current top entry is popped first and the new fragment takes its place
     * without a transition. In both cases the back-stack entry is named by the section's anchor.
     */
    public static void loadToc(TocSection tocSection, Manual manual, FragmentManager fm, boolean scroll) {
        TocFragment newFragment = TocFragment.newInstance(manual, tocSection);
        if (scroll) {
            // Load New Fragment
            fm.popBackStack();
            fm.beginTransaction()
                    .add(R.id.manual_list_wrapper, newFragment)
                    .addToBackStack(tocSection.getAnchor())
                    .commitAllowingStateLoss();

        } else {
            fm.beginTransaction()
                    // Add the fragment to the activity, pushing this transaction
                    // on to the back stack.
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.manual_list_wrapper, newFragment)
                    .addToBackStack(tocSection.getAnchor())
                            .commitAllowingStateLoss();
        }
    }

    public static void loadTocStack(final TocSection tocSection, final Manual manual, final Context context, final FragmentManager fm) {
        // Created on the calling thread but queried only on the worker thread below.
        final TocDataSource dataSource = new TocDataSource(context);

        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<TocFragment> fragments = new ArrayList<>();

                // A section with children is shown itself. A leaf with a parent is shown through
                // its parent. A leaf with no parent gets only the fragment built with no section.
                if (tocSection.hasChildren()) {
                    fragments = buildTocFragmentStack(fragments, tocSection, manual, dataSource);
                } else if (tocSection.getParent() != null) {
                    TocSection parent = dataSource.getSectionForAnchorOn(tocSection.getParent(), manual);
                    fragments = buildTocFragmentStack(fragments, parent, manual, dataSource);
                } else {
                    fragments = buildTocFragmentStack(fragments, null, manual, dataSource);
                }

                class UpdateNavStack implements Runnable {

                    ArrayList<TocFragment> fragments;

                    UpdateNavStack(ArrayList<TocFragment> fragments) {
                        this.fragments = fragments;
                    }

                    @Override
                    public void run() {
                        if (fragments.size() > 0) {
                            if (fm.getBackStackEntryCount() > 0) {
                                // Flag 0 pops everything above the first entry but keeps the first
                                // entry itself. A pop has no form that allows state loss: once the
                                // activity's state is saved the stack is left as it stands.
                                try {
                                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 0);
                                } catch (IllegalStateException e) {
                                    return;
                                }
                            }

                            // The list runs from the deepest section out to the root, so walking
                            // it backwards adds the root first and leaves the deepest section on
                            // top.
                            for (int i = fragments.size() - 1; i >= 0; i -= 1) {
                                fm.beginTransaction()
                                        .add(R.id.manual_list_wrapper, fragments.get(i))
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }
                        }
                    }
                }

                ((Activity) context).runOnUiThread(new UpdateNavStack(fragments));
            }
        }).start();
    }

    /**
     * Appends a fragment for the given section, then recurses on the parent it looks up by anchor,
     * stopping at a section with no parent. A null section still adds one fragment and then stops.
     * E.g. C under B under A gives [C, B, A].
     */
    public static ArrayList<TocFragment> buildTocFragmentStack(ArrayList<TocFragment> stack, TocSection tocSection, Manual manual, TocDataSource dataSource) {

        stack.add(buildFragmentForToc(tocSection, manual));

        if (tocSection == null || tocSection.getParent() == null) {
            return stack;
        } else {
            TocSection parent = dataSource.getSectionForAnchorOn(tocSection.getParent(), manual);
            return buildTocFragmentStack(stack, parent, manual, dataSource);
        }
    }

    public static TocFragment buildFragmentForToc(TocSection tocSection, Manual manual) {
        return TocFragment.newInstance(manual, tocSection);
    }
}
