/*
 * Supplies ManualUpdateService instances to Dagger's object graph. attach must run first: it looks
 * up the Bus binding and the members-only binding of CancelableIntentService, and getDependencies
 * reports both as member dependencies. get builds a service with the no-argument constructor and
 * passes it to injectMembers, which sets the bus field and then lets the superclass binding inject
 * its own members.
 */
package com.obrilin.android.services;

import com.squareup.otto.Bus;
import com.obrilin.android.utils.CancelableIntentService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Injector that injects the ManualUpdateService
 */
public final class ManualUpdateService$$InjectAdapter extends Binding<ManualUpdateService> implements Provider<ManualUpdateService>, MembersInjector<ManualUpdateService> {
    private Binding<Bus> bus;
    private Binding<CancelableIntentService> supertype;

    public ManualUpdateService$$InjectAdapter() {
        // Registers the provider key and the members key; false marks the binding as not
        // singleton-scoped.
        super("com.obrilin.android.services.ManualUpdateService", "members/com.obrilin.android.services.ManualUpdateService", false, ManualUpdateService.class);
    }

    @Override
    public void attach(Linker linker) {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ManualUpdateService.class, getClass().getClassLoader());
        supertype = (Binding<CancelableIntentService>) linker.requestBinding("members/com.obrilin.android.utils.CancelableIntentService", ManualUpdateService.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(bus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ManualUpdateService get() {
        ManualUpdateService result = new ManualUpdateService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ManualUpdateService object) {
        object.bus = bus.get();
        supertype.injectMembers(object);
    }

}
