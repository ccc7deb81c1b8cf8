/*
 * Dagger binding that builds a ToolbarFragment and fills its injected members. attach looks up
 * bindings for the ManualFilterDialogFragment and WebState fields and for the VAFragment members,
 * and getDependencies reports all three as member-injection dependencies. get constructs the
 * fragment and runs injectMembers, which sets both fields and then hands the object to the
 * supertype binding. attach has to run first, because the three binding fields stay null until
 * then.
 */
package com.obrilin.android.fragments;

import com.obrilin.android.VAFragment;
import com.obrilin.android.managers.WebState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ToolbarFragment$$InjectAdapter extends Binding<ToolbarFragment> implements Provider<ToolbarFragment>, MembersInjector<ToolbarFragment> {
  private Binding<ManualFilterDialogFragment> manualFilterDialogFragment;
  private Binding<WebState> webState;
  private Binding<VAFragment> supertype;

  public ToolbarFragment$$InjectAdapter() {
    // The first key provides instances and the "members/" key only injects them; the false flag
    // marks the binding as not a singleton, so each get builds a new fragment.
    super("com.obrilin.android.fragments.ToolbarFragment", "members/com.obrilin.android.fragments.ToolbarFragment", false, ToolbarFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    manualFilterDialogFragment = (Binding<ManualFilterDialogFragment>) linker.requestBinding("com.obrilin.android.fragments.ManualFilterDialogFragment", ToolbarFragment.class, getClass().getClassLoader());
    webState = (Binding<WebState>) linker.requestBinding("com.obrilin.android.managers.WebState", ToolbarFragment.class, getClass().getClassLoader());
    supertype = (Binding<VAFragment>) linker.requestBinding("members/com.obrilin.android.VAFragment", ToolbarFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(manualFilterDialogFragment);
    injectMembersBindings.add(webState);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ToolbarFragment get() {
    ToolbarFragment result = new ToolbarFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ToolbarFragment object) {
    object.manualFilterDialogFragment = manualFilterDialogFragment.get();
    object.webState = webState.get();
    supertype.injectMembers(object);
  }
}
