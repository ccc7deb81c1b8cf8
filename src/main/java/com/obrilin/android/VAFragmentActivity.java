package com.obrilin.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obrilin.android.modules.ActivityModule;

import java.util.ArrayList;
import java.util.List;

import dagger.ObjectGraph;

/**
 * An activity with its own graph: the application graph plus {@link ActivityModule}, and the
 * modules a subclass adds. It injects itself before its fragments are restored.
 */
public class VAFragmentActivity extends FragmentActivity {

    private ObjectGraph activityGraph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityGraph = ((VAApplication) getApplication()).getObjectGraph().plus(getModules().toArray());
        activityGraph.inject(this);
        super.onCreate(savedInstanceState);
    }

    protected List<Object> getModules() {
        List<Object> modules = new ArrayList<Object>();
        modules.add(new ActivityModule(this));
        return modules;
    }

    public void inject(Object object) {
        activityGraph.inject(object);
    }
}
