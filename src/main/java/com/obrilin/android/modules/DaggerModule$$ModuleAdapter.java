/*
 * Registers DaggerModule's single Bus binding with a Dagger 1 graph and lists the three classes
 * whose fields that module may inject. Unlike AndroidModule's adapter, it overrides newModule(),
 * so Dagger can create the module itself, for example when AndroidModule's includes bring it in.
 */
package com.obrilin.android.modules;

import com.squareup.otto.Bus;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link DaggerModule}.
 */
public final class DaggerModule$$ModuleAdapter extends ModuleAdapter<DaggerModule> {
  private static final String[] INJECTS = { "members/com.obrilin.android.fragments.ManualsListFragment", "members/com.obrilin.android.services.ManualUpdateService", "members/com.obrilin.android.fragments.ToolbarFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public DaggerModule$$ModuleAdapter() {
    // complete and library are both true and there are no includes, since the Bus needs no other
    // bindings.
    super(DaggerModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override public DaggerModule newModule() {
    return new DaggerModule();
  }

  @Override
  public void getBindings(BindingsGroup map, DaggerModule module) {
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
    private final DaggerModule module;

    public ProvideBusProvidesAdapter(DaggerModule module) {
      // singleton=true, so every injection of Bus receives the first instance created: one shared
      // event bus per graph.
      super("com.squareup.otto.Bus", true, "com.obrilin.android.modules.DaggerModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Bus get() {
      return module.provideBus();
    }
  }
}
