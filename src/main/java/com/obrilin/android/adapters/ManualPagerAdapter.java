/*
 * A three-page pager whose middle page holds the web view and whose outer pages are blank. After
 * each update it hands the ObservableWebView found in the container to WebState.
 */
package com.obrilin.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obrilin.android.fragments.BlankFragment;
import com.obrilin.android.fragments.WebViewFragment;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.view.ObservableWebView;
import com.obrilin.docunet.R;

public class ManualPagerAdapter extends FragmentPagerAdapter {

    /**
     * Null when the one-argument constructor is used, in which case finishUpdate skips the
     * hand-off.
     */
    private WebState webState;

    public ManualPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ManualPagerAdapter(FragmentManager fm, WebState webState) {
        this(fm);
        this.webState=webState;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (webState != null) {
            // Looked up after every update because the fragment's view can be created or recreated
            // between updates; a missing view yields null, which is passed on as is.
            webState.setWebView((ObservableWebView) container.findViewById(R.id.webView));
        }
    }

    @Override
    public Fragment getItem(int i) {
        Fragment f;

        switch (i) {

            case 1: // The middle page shows the web view
                f = new WebViewFragment();
                break;

            default:
                // Pages 0 and 2 are blank.
                f = new BlankFragment();
                break;
        }

        return f;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
