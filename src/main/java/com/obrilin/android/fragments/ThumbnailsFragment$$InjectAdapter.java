/*
 * Dagger binding for ThumbnailsFragment. It fills the WebState field and then hands the same
 * object to the VAFragment members binding, so fields injected in the superclass are filled too.
 * attach requests both bindings from the linker and must run before get or injectMembers.
 */
package com.obrilin.android.fragments;

import com.obrilin.android.VAFragment;
import com.obrilin.android.managers.WebState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ThumbnailsFragment$$InjectAdapter extends Binding<ThumbnailsFragment>
    implements Provider<ThumbnailsFragment>, MembersInjector<ThumbnailsFragment> {
  private Binding<WebState> webState;
  private Binding<VAFragment> supertype;

  public ThumbnailsFragment$$InjectAdapter() {
    super("com.obrilin.android.fragments.ThumbnailsFragment", "members/com.obrilin.android.fragments.ThumbnailsFragment", false, ThumbnailsFragment.class);
  }

  @Override public void attach(Linker linker) {
    webState = (Binding<WebState>) linker.requestBinding("com.obrilin.android.managers.WebState", ThumbnailsFragment.class, getClass().getClassLoader());
    supertype = (Binding<VAFragment>) linker.requestBinding("members/com.obrilin.android.VAFragment", ThumbnailsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Both are members dependencies only, since the fragment is built with its no-argument
   * constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(webState);
    injectMembersBindings.add(supertype);
  }

  @Override public ThumbnailsFragment get() {
    ThumbnailsFragment result = new ThumbnailsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * The subclass field is set first, then the superclass members.
   */
  @Override public void injectMembers(ThumbnailsFragment object) {
    object.webState = webState.get();
    supertype.injectMembers(object);
  }

}
