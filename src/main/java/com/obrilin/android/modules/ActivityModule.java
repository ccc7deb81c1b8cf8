/*
 * Dagger module that exposes one activity to a graph extended from DaggerModule. It provides that
 * activity as a @ForActivity Context and provides its support FragmentManager, both as singletons
 * within that graph.
 */
package com.obrilin.android.modules;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
        library = true,
        addsTo = DaggerModule.class
)
public class ActivityModule {

    private final FragmentActivity activity;

    public ActivityModule(FragmentActivity activity) {
        this.activity = activity;
    }

    @Singleton
    @Provides
    @ForActivity
    Context provideActivityContext() {
        return activity;
    }

    @Singleton
    @Provides
    FragmentManager provideFragmentManager(){
        // Because the binding is singleton, this is called once per graph and the first manager is
        // reused afterwards.
        return activity.getSupportFragmentManager();
    }

}
