package com.obrilin.android;

import com.obrilin.android.modules.ManualModule;

import java.util.List;

/**
 * An activity that shows manuals: its graph adds {@link ManualModule}.
 */
public class VAManualActivity extends VAFragmentActivity {

    @Override
    protected List<Object> getModules() {
        List<Object> modules = super.getModules();
        modules.add(new ManualModule());
        return modules;
    }
}
