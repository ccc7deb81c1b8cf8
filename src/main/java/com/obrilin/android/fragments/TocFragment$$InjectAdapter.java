package com.obrilin.android.fragments;

import com.obrilin.android.VAFragment;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.managers.WebState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding represents an operation. The linker initializes each binding with
 * its dependencies.
 */
public final class TocFragment$$InjectAdapter extends Binding<TocFragment> implements Provider<TocFragment>, MembersInjector<TocFragment> {
  private Binding<WebState> webState;
  private Binding<TocDataSource> tocDataSource;
  private Binding<VAFragment> supertype;

  public TocFragment$$InjectAdapter() {
    // These are the keys for providing TocFragment and for injecting its members. False marks the
    // binding as not a singleton.
    super("com.obrilin.android.fragments.TocFragment", "members/com.obrilin.android.fragments.TocFragment", false, TocFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    webState = (Binding<WebState>)linker.requestBinding("com.obrilin.android.managers.WebState", TocFragment.class, getClass().getClassLoader());
    tocDataSource = (Binding<TocDataSource>)linker.requestBinding("com.obrilin.android.db.TocDataSource", TocFragment.class, getClass().getClassLoader());
    // The supertype binding lets VAFragment inject its own fields after TocFragment's fields are
    // set.
    supertype = (Binding<VAFragment>)linker.requestBinding("members/com.obrilin.android.VAFragment", TocFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the dependencies of this binding
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies, because TocFragment is built with its no-arg
    // constructor and takes nothing through it.
    injectMembersBindings.add(webState);
    injectMembersBindings.add(tocDataSource);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance of {@code TocFragment}
   */
  @Override
  public TocFragment get() {
    TocFragment result = new TocFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance
   */
  @Override
  public void injectMembers(TocFragment object) {
    // TocFragment's own fields are set first, and then those declared by VAFragment.
    object.webState = webState.get();
    object.tocDataSource = tocDataSource.get();
    supertype.injectMembers(object);
  }
}
