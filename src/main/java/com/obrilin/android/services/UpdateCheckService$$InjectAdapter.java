package com.obrilin.android.services;

import android.app.NotificationManager;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link UpdateCheckService} instances and injects their members.
 *
 */
public final class UpdateCheckService$$InjectAdapter extends Binding<UpdateCheckService>
    implements Provider<UpdateCheckService>, MembersInjector<UpdateCheckService> {
  private Binding<Bus> bus;
  private Binding<NotificationManager> notificationManager;

  public UpdateCheckService$$InjectAdapter() {
    // The first key provides instances, the second injects members; false marks the binding as not
    // a singleton.
    super("com.obrilin.android.services.UpdateCheckService", "members/com.obrilin.android.services.UpdateCheckService", false,
        UpdateCheckService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names and must match a binding some module provides, or
    // linking fails.
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", UpdateCheckService.class,
        getClass().getClassLoader());
    notificationManager = (Binding<NotificationManager>) linker.requestBinding(
        "android.app.NotificationManager", UpdateCheckService.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather a complete list of the Bindings on which
   * this binding depends.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies, so they belong in the members-injection set rather than the
    // provision set.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(notificationManager);
  }

  /**
   * Used internally obtain instances for this binding from the
   * appropriate graphs.
   */
  @Override
  public UpdateCheckService get() {
    // The no-arg constructor is used; fields are filled in afterwards.
    UpdateCheckService result = new UpdateCheckService();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally resolve all members for this binding from the
   * appropriate graphs.
   */
  @Override
  public void injectMembers(UpdateCheckService object) {
    // Direct field assignment needs these fields to stay non-private in UpdateCheckService.
    object.bus = bus.get();
    object.notificationManager = notificationManager.get();
  }
}
