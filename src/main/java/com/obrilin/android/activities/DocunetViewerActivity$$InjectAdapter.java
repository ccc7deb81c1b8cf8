/*
 * Supplies Dagger 1 with a way to build and fill a DocunetViewerActivity. attach looks up one
 * binding per injected field, plus the superclass's members binding, by string key through the
 * Linker. getDependencies reports those bindings to the graph. injectMembers copies a value from
 * each binding into the activity's fields and then lets the superclass binding inject its own
 * fields. attach has to run before get or injectMembers, because until then every binding field is
 * null.
 */
package com.obrilin.android.activities;

import android.content.SharedPreferences;

import com.squareup.otto.Bus;
import com.obrilin.android.VAManualActivity;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.WebState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.MembersInjector} for {@link com.obrilin.android.activities.DocunetViewerActivity}.
 */
public final class DocunetViewerActivity$$InjectAdapter extends Binding<DocunetViewerActivity> implements Provider<DocunetViewerActivity>, MembersInjector<DocunetViewerActivity> {
  private Binding<Bus> bus;
  private Binding<DocunetJSInterface> docunetJSInterface;
  private Binding<SharedPreferences.Editor> editor;
  private Binding<TocDataSource> tocDataSource;
  private Binding<WebState> webState;
  private Binding<VAManualActivity> supertype;

  public DocunetViewerActivity$$InjectAdapter() {
    // The first key serves requests for an instance and the second, with the members/ prefix,
    // serves members injection; false marks the binding as not a singleton.
    super("com.obrilin.android.activities.DocunetViewerActivity", "members/com.obrilin.android.activities.DocunetViewerActivity", false, DocunetViewerActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", DocunetViewerActivity.class, getClass().getClassLoader());
    docunetJSInterface = (Binding<DocunetJSInterface>) linker.requestBinding("com.obrilin.android.managers.DocunetJSInterface", DocunetViewerActivity.class, getClass().getClassLoader());
    editor = (Binding<SharedPreferences.Editor>) linker.requestBinding("android.content.SharedPreferences$Editor", DocunetViewerActivity.class, getClass().getClassLoader());
    tocDataSource = (Binding<TocDataSource>) linker.requestBinding("com.obrilin.android.db.TocDataSource", DocunetViewerActivity.class, getClass().getClassLoader());
    webState = (Binding<WebState>) linker.requestBinding("com.obrilin.android.managers.WebState", DocunetViewerActivity.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field injector rather than an instance; the two
    // flags let that binding exist even when the superclass has nothing to inject.
    supertype = (Binding<VAManualActivity>) linker.requestBinding("members/com.obrilin.android.VAManualActivity", DocunetViewerActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings are members-injection dependencies; none goes into getBindings, since get()
    // uses the no-argument constructor and needs nothing to build the object.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(docunetJSInterface);
    injectMembersBindings.add(editor);
    injectMembersBindings.add(tocDataSource);
    injectMembersBindings.add(webState);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DocunetViewerActivity get() {
    DocunetViewerActivity result = new DocunetViewerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DocunetViewerActivity object) {
    object.bus = bus.get();
    object.docunetJSInterface = docunetJSInterface.get();
    object.editor = editor.get();
    object.tocDataSource = tocDataSource.get();
    object.webState = webState.get();
    // The subclass's own fields are assigned first and the superclass's injector runs after them.
    supertype.injectMembers(object);
  }
}
