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
 * A {@code Binding<ContentTypesFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Response to requests for an unscoped {@code ContentTypesFragment}.
 * <li>Member injection of the requested type.
 * <li>Requesting the unscoped form of each injectable field.
 * </ul>
 */
public final class ContentTypesFragment$$InjectAdapter extends Binding<ContentTypesFragment> implements Provider<ContentTypesFragment>, MembersInjector<ContentTypesFragment> {
  private Binding<TocDataSource> tocDataSource;
  private Binding<WebState> webState;
  /**
   * Covers VAFragment's own injected fields.
   */
  private Binding<VAFragment> supertype;

  public ContentTypesFragment$$InjectAdapter() {
    // Has a provider key and a "members/" key. NOT_SINGLETON means every get() builds a new
    // fragment.
    super("com.obrilin.android.fragments.ContentTypesFragment", "members/com.obrilin.android.fragments.ContentTypesFragment", NOT_SINGLETON, ContentTypesFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys must equal the fully qualified names of the field types, so renaming or moving a type
    // breaks the lookup.
    tocDataSource = (Binding<TocDataSource>) linker.requestBinding("com.obrilin.android.db.TocDataSource", ContentTypesFragment.class, getClass().getClassLoader());
    webState = (Binding<WebState>) linker.requestBinding("com.obrilin.android.managers.WebState", ContentTypesFragment.class, getClass().getClassLoader());
    // Requests VAFragment's members binding so its fields are injected as well.
    supertype = (Binding<VAFragment>) linker.requestBinding("members/com.obrilin.android.VAFragment", ContentTypesFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies. There are no constructor dependencies, so
    // getBindings is left untouched.
    injectMembersBindings.add(tocDataSource);
    injectMembersBindings.add(webState);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentTypesFragment get() {
    ContentTypesFragment result = new ContentTypesFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentTypesFragment object) {
    // This class's fields are set first, then VAFragment's.
    object.tocDataSource = tocDataSource.get();
    object.webState = webState.get();
    supertype.injectMembers(object);
  }

}
