/*
 * Lists four classes to inject in a graph extended from one built with AndroidModule.
 */
package com.obrilin.android.modules;

import com.obrilin.android.activities.UpdatesActivity;
import com.obrilin.android.adapters.UpdatesAdapter;
import com.obrilin.android.fragments.UpdatesFragment;
import com.obrilin.android.services.UpdateCheckService;

import dagger.Module;

/**
 * addsTo lets these classes use AndroidModule's bindings while the module stays complete.
 */
@Module(
        addsTo = AndroidModule.class,
        injects = {
                UpdatesActivity.class,
                UpdateCheckService.class,
                UpdatesAdapter.class,
                UpdatesFragment.class
        }
)
public class UpdatesModule {

}
