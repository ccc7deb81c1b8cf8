/*
 * Lets Dagger build and inject TocDataSource. attach looks up the Context binding qualified with
 * @ForApplication, and getDependencies reports it as a members-injection dependency. get creates
 * an instance with the no-argument constructor, then injectMembers fills in its mContext field.
 * attach must run before get or injectMembers, because mContext stays null until then.
 */
package com.obrilin.android.db;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for TocDataSource.
 */
public final class TocDataSource$$InjectAdapter extends Binding<TocDataSource> implements Provider<TocDataSource>, MembersInjector<TocDataSource> {
  private Binding<Context> mContext;

  public TocDataSource$$InjectAdapter() {
    // The third argument, true, matches the @Singleton annotation on TocDataSource.
    super("com.obrilin.android.db.TocDataSource", "members/com.obrilin.android.db.TocDataSource", true, TocDataSource.class);
  }

  @Override public void attach(Linker linker) {
    mContext = (Binding<Context>) linker.requestBinding("@com.obrilin.android.modules.ForApplication()/android.content.Context", TocDataSource.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is needed only for field injection, so getBindings stays empty.
    injectMembersBindings.add(mContext);
  }

  @Override public TocDataSource get() {
    TocDataSource result = new TocDataSource();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TocDataSource object) {
    object.mContext = mContext.get();
  }

}
