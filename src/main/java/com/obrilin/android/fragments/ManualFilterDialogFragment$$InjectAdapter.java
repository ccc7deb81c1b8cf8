/*
 * Dagger binding for ManualFilterDialogFragment. attach asks the linker for the Otto Bus binding,
 * getDependencies reports it as a members dependency, and injectMembers copies its current value
 * into the fragment's bus field. attach must run before get or injectMembers, since bus is null
 * until then.
 */
package com.obrilin.android.fragments;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManualFilterDialogFragment$$InjectAdapter extends Binding<ManualFilterDialogFragment>
    implements Provider<ManualFilterDialogFragment>, MembersInjector<ManualFilterDialogFragment> {
  private Binding<Bus> bus;

  public ManualFilterDialogFragment$$InjectAdapter() {
    super("com.obrilin.android.fragments.ManualFilterDialogFragment", "members/com.obrilin.android.fragments.ManualFilterDialogFragment", false, ManualFilterDialogFragment.class);
  }

  @Override public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ManualFilterDialogFragment.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
  }

  /**
   * Builds a fresh fragment on each call and fills its bus before returning it.
   */
  @Override public ManualFilterDialogFragment get() {
    ManualFilterDialogFragment result = new ManualFilterDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ManualFilterDialogFragment object) {
    object.bus = bus.get();
  }

}
