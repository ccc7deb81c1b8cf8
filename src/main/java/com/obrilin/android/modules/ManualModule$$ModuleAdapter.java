/*
 * Describes ManualModule to Dagger with ten members-injection entry points, no includes and no
 * bindings. getBindings is therefore not overridden, and the module only widens which classes a
 * graph may inject. newModule() lets Dagger create it without an instance being passed.
 */
package com.obrilin.android.modules;

import dagger.internal.ModuleAdapter;

/**
 * A manifest of {@code @Provides} methods for {@link ManualModule}.
 */
public final class ManualModule$$ModuleAdapter extends ModuleAdapter<ManualModule> {
  private static final String[] INJECTS = { "members/com.obrilin.android.utils.ActionHandlerUtils", "members/com.obrilin.android.fragments.ContentTypesFragment", "members/com.obrilin.android.managers.DocunetJSInterface", "members/com.obrilin.android.activities.DocunetViewerActivity", "members/com.obrilin.android.activities.ManualActivity", "members/com.obrilin.android.fragments.ManualFilterDialogFragment", "members/com.obrilin.android.fragments.ManualsListFragment", "members/com.obrilin.android.view.ObservableWebView", "members/com.obrilin.android.fragments.ThumbnailsFragment", "members/com.obrilin.android.fragments.ToolbarFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public ManualModule$$ModuleAdapter() {
    // complete=false leaves the check that those classes' dependencies are satisfied to the graph
    // they join.
    super(ManualModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, false /*library*/);
  }

  @Override public ManualModule newModule() {
    return new ManualModule();
  }
}
