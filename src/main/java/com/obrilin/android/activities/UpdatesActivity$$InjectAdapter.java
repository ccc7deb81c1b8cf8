package com.obrilin.android.activities;

import android.net.ConnectivityManager;

import com.squareup.otto.Bus;
import com.obrilin.android.VAApplication;
import com.obrilin.android.VAFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding is a collection of all of the dependencies of a type. A full
 * binding includes all fields, all constructors, and all methods that need to
 * be injected. From this information the injector must be able to construct an
 * instance of the binding's type.
 *
 */
public final class UpdatesActivity$$InjectAdapter extends Binding<UpdatesActivity> implements Provider<UpdatesActivity>, MembersInjector<UpdatesActivity> {
  /**
   * Generated Dagger binding that fills UpdatesActivity's injected fields and then its
   * superclass's.
   */
  private Binding<VAApplication> application;
  private Binding<ConnectivityManager> cm;
  private Binding<Bus> bus;
  private Binding<VAFragmentActivity> supertype;

  public UpdatesActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key, not a singleton, and the class that
    // requires it. The keys must match the class name exactly.
    super("com.obrilin.android.activities.UpdatesActivity", "members/com.obrilin.android.activities.UpdatesActivity", false, UpdatesActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    application = (Binding<VAApplication>) linker.requestBinding("com.obrilin.android.VAApplication", UpdatesActivity.class, getClass().getClassLoader());
    cm = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", UpdatesActivity.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", UpdatesActivity.class, getClass().getClassLoader());
    // Using the members key means only the superclass's fields are injected. No VAFragmentActivity
    // instance is ever provided.
    supertype = (Binding<VAFragmentActivity>) linker.requestBinding("members/com.obrilin.android.VAFragmentActivity", UpdatesActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the entire set of bindings from the
   * transitive closure of all entry points.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set because construction takes no arguments.
    injectMembersBindings.add(application);
    injectMembersBindings.add(cm);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public UpdatesActivity get() {
    UpdatesActivity result = new UpdatesActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpdatesActivity object) {
    object.application = application.get();
    object.cm = cm.get();
    object.bus = bus.get();
    // Fields are assigned before the superclass's injection runs.
    supertype.injectMembers(object);
  }

}
