/*
 * Dagger binding that fills the webState field of an existing SearchSpinnerAdapter. attach asks
 * the linker for the WebState binding, getDependencies reports it as a members dependency, and
 * injectMembers assigns its value, so attach must run before injectMembers.
 */
package com.obrilin.android.adapters;

import com.obrilin.android.managers.WebState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.obrilin.android.adapters.SearchSpinnerAdapter}.
 */
public final class SearchSpinnerAdapter$$InjectAdapter extends Binding<SearchSpinnerAdapter> implements MembersInjector<SearchSpinnerAdapter> {
  private Binding<WebState> webState;

  public SearchSpinnerAdapter$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding injects fields into
    // existing instances and is not a singleton.
    super(null, "members/com.obrilin.android.adapters.SearchSpinnerAdapter", false, SearchSpinnerAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    webState = (Binding<WebState>) linker.requestBinding("com.obrilin.android.managers.WebState", SearchSpinnerAdapter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(webState);
  }

  @Override
  public void injectMembers(SearchSpinnerAdapter object) {
    object.webState = webState.get();
  }
}
