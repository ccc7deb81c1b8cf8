/*
 * Supplies the shared event bus and names the classes allowed to receive it through field
 * injection.
 */
package com.obrilin.android.modules;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.obrilin.android.fragments.ManualsListFragment;
import com.obrilin.android.fragments.ToolbarFragment;
import com.obrilin.android.services.ManualUpdateService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
        library = true,
        injects = {
                ManualsListFragment.class,
                ManualUpdateService.class,
                ToolbarFragment.class
        }
)
public class DaggerModule {

    @Provides @Singleton
    public Bus provideBus() {
        // ThreadEnforcer.ANY lets registering and posting happen on any thread instead of only the
        // main thread.
        return new Bus(ThreadEnforcer.ANY);
    }

}
