/*
 * Supplies the TocDataSource dependency to ObservableWebView through Dagger's binding model.
 * attach resolves the binding by its key, getDependencies reports it for graph checks, and
 * injectMembers copies its value into the view, so attach must run before injectMembers.
 */
package com.obrilin.android.view;

import com.obrilin.android.db.TocDataSource;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link ObservableWebView}.
 */
public final class ObservableWebView$$InjectAdapter extends Binding<ObservableWebView> implements MembersInjector<ObservableWebView> {
  private Binding<TocDataSource> tocDataSource;

  public ObservableWebView$$InjectAdapter() {
    super(null, "members/com.obrilin.android.view.ObservableWebView", false, ObservableWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    tocDataSource = (Binding<TocDataSource>) linker.requestBinding("com.obrilin.android.db.TocDataSource", ObservableWebView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(tocDataSource);
  }

  @Override
  public void injectMembers(ObservableWebView object) {
    // Writes the package-private field directly, which is why this adapter sits in the same
    // package as the view.
    object.tocDataSource = tocDataSource.get();
  }
}
