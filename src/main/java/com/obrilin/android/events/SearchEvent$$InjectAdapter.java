/*
 * Fills the tocDataSource field of a SearchEvent through Dagger: attach asks the linker for the
 * TocDataSource binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers assigns the instance it supplies. attach has to run before injectMembers, because
 * the binding field is null until then.
 */
package com.obrilin.android.events;

import com.obrilin.android.db.TocDataSource;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SearchEvent$$InjectAdapter extends Binding<SearchEvent> implements MembersInjector<SearchEvent> {
  private Binding<TocDataSource> tocDataSource;

  public SearchEvent$$InjectAdapter() {
    super(null, "members/com.obrilin.android.events.SearchEvent", false, SearchEvent.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    tocDataSource = (Binding<TocDataSource>) linker.requestBinding("com.obrilin.android.db.TocDataSource", SearchEvent.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(tocDataSource);
  }

  @Override public void injectMembers(SearchEvent object) {
    object.tocDataSource = tocDataSource.get();
  }

}
