/*
 * Dagger members-injection binding for ActionHandlerUtils. attach resolves the TocDataSource
 * binding by key through the linker, getDependencies reports it as a members dependency, and
 * injectMembers assigns its instance to the object's package-visible field. attach must run before
 * injectMembers, since the binding field is null until then.
 */
package com.obrilin.android.utils;

import com.obrilin.android.db.TocDataSource;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members/com.obrilin.android.utils.ActionHandlerUtils
 */
public final class ActionHandlerUtils$$InjectAdapter extends Binding<ActionHandlerUtils> implements MembersInjector<ActionHandlerUtils> {
  private Binding<TocDataSource> tocDataSource;

  public ActionHandlerUtils$$InjectAdapter() {
    // A null provide key and only a members key make this binding inject fields but never
    // construct instances.
    super(null, "members/com.obrilin.android.utils.ActionHandlerUtils", false, ActionHandlerUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    tocDataSource = (Binding<TocDataSource>) linker.requestBinding("com.obrilin.android.db.TocDataSource", ActionHandlerUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(tocDataSource);
  }

  @Override
  public void injectMembers(ActionHandlerUtils object) {
    object.tocDataSource = tocDataSource.get();
  }

}
