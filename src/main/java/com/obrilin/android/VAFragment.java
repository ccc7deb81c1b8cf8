package com.obrilin.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * A fragment injected through its activity's graph when attached, and registered on the bus while
 * resumed.
 */
public class VAFragment extends Fragment {

    @Inject
    protected Bus bus;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((VAFragmentActivity) activity).inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
