/*
 * Describes UpdatesModule to Dagger with four members-injection entry points, no bindings and no
 * includes; newModule() lets Dagger build it.
 */
package com.obrilin.android.modules;

import dagger.internal.ModuleAdapter;

/**
 * A manifest of {@code @Provides} methods for {@link UpdatesModule}.
 */
public final class UpdatesModule$$ModuleAdapter extends ModuleAdapter<UpdatesModule> {
  private static final String[] INJECTS = { "members/com.obrilin.android.activities.UpdatesActivity", "members/com.obrilin.android.services.UpdateCheckService", "members/com.obrilin.android.adapters.UpdatesAdapter", "members/com.obrilin.android.fragments.UpdatesFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public UpdatesModule$$ModuleAdapter() {
    // addsTo is not among these arguments; only the includes array, empty here, brings other
    // modules in.
    super(UpdatesModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, false /*library*/);
  }

  @Override public UpdatesModule newModule() {
    return new UpdatesModule();
  }
}
