/*
 * Dagger binding for DocunetJSInterface. It resolves the class's five dependencies by key, reports
 * them as member-injection dependencies, and creates and fills instances. The linker must call
 * attach before get or injectMembers, because the binding fields stay null until then. The
 * target's fields are assigned directly, so they must stay accessible from this package.
 */
package com.obrilin.android.managers;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Bus;
import com.obrilin.android.db.TocDataSource;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DocunetJSInterface$$InjectAdapter
        extends Binding<DocunetJSInterface>
        implements Provider<DocunetJSInterface>, MembersInjector<DocunetJSInterface> {
    private Binding<TocDataSource> dataSource;
    private Binding<Bus> bus;
    private Binding<Context> mContext;
    private Binding<WebState> webState;
    private Binding<FragmentManager> mFragmentManager;

    public DocunetJSInterface$$InjectAdapter() {
        super("com.obrilin.android.managers.DocunetJSInterface",
                "members/com.obrilin.android.managers.DocunetJSInterface",
                true,
                DocunetJSInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        dataSource = (Binding<TocDataSource>) linker
                .requestBinding(
                        "com.obrilin.android.db.TocDataSource",
                        DocunetJSInterface.class,
                        getClass().getClassLoader());
        bus = (Binding<Bus>) linker
                .requestBinding(
                        "com.squareup.otto.Bus",
                        DocunetJSInterface.class,
                        getClass().getClassLoader());
        // This key carries the ForActivity qualifier, so the activity-scoped Context is injected
        // rather than an unqualified one.
        mContext = (Binding<Context>) linker
                .requestBinding("@com.obrilin.android.modules.ForActivity()/android.content.Context",
                        DocunetJSInterface.class, getClass().getClassLoader());
        webState = (Binding<WebState>) linker
                .requestBinding("com.obrilin.android.managers.WebState",
                        DocunetJSInterface.class, getClass().getClassLoader());
        mFragmentManager = (Binding<FragmentManager>) linker
                .requestBinding("android.support.v4.app.FragmentManager",
                        DocunetJSInterface.class, getClass().getClassLoader());
    }

    /**
     * All five bindings go in the members set and none in the get set, because the constructor
     * takes no arguments.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(dataSource);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(mContext);
        injectMembersBindings.add(webState);
        injectMembersBindings.add(mFragmentManager);
    }

    @Override
    public DocunetJSInterface get() {
        DocunetJSInterface result = new DocunetJSInterface();
        injectMembers(result);
        return result;
    }

    /**
     * Each value comes from its binding's get(); calling this before attach throws
     * NullPointerException.
     */
    @Override
    public void injectMembers(DocunetJSInterface object) {
        object.dataSource = dataSource.get();
        object.bus = bus.get();
        object.mContext = mContext.get();
        object.webState = webState.get();
        object.mFragmentManager = mFragmentManager.get();
    }

}
