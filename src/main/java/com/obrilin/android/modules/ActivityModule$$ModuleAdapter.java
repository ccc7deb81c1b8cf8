/*
 * Dagger adapter for ActivityModule that registers its two provider methods with the object graph.
 * The empty injects, static-injection and includes arrays mean the module adds no entry points or
 * child modules of its own. The constructor flags mark the module as not overriding, complete, and
 * a library. getBindings adds one binding per provider method: the activity Context under the
 * ForActivity qualifier key and the support FragmentManager. Each nested binding is marked
 * singleton and a library, and its get() simply calls the matching method on the module instance
 * it was given.
 */
package com.obrilin.android.modules;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class ActivityModule$$ModuleAdapter extends ModuleAdapter<ActivityModule> {
  private static final String[] INJECTS = {

  };

  private static final Class<?>[] STATIC_INJECTIONS = {

  };

  private static final Class<?>[] INCLUDES = {

  };

  public ActivityModule$$ModuleAdapter() {
    super(ActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup bindings, ActivityModule module) {
    // The key string combines the qualifier annotation with the type, so only injection points
    // marked @ForActivity receive the activity context.
    bindings.contributeProvidesBinding("@com.obrilin.android.modules.ForActivity()/android.content.Context", new ProvideActivityContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.support.v4.app.FragmentManager", new ProvideFragmentManagerProvidesAdapter(module));
  }

  public static final class ProvideActivityContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final ActivityModule module;

    public ProvideActivityContextProvidesAdapter(ActivityModule module) {
      // Arguments: binding key, singleton flag, owning module class name and provider method name.
      super("@com.obrilin.android.modules.ForActivity()/android.content.Context", true, "com.obrilin.android.modules.ActivityModule", "provideActivityContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideActivityContext();
    }
  }

  public static final class ProvideFragmentManagerProvidesAdapter extends ProvidesBinding<FragmentManager>
      implements Provider<FragmentManager> {
    private final ActivityModule module;

    public ProvideFragmentManagerProvidesAdapter(ActivityModule module) {
      super("android.support.v4.app.FragmentManager", true, "com.obrilin.android.modules.ActivityModule", "provideFragmentManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public FragmentManager get() {
      return module.provideFragmentManager();
    }
  }
}
