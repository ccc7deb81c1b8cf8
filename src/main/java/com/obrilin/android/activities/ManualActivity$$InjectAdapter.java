/*
 * Lets Dagger create and fill ManualActivity instances. The linker first calls attach, which looks
 * up bindings for the three injected field types and a members binding for the superclass
 * VAManualActivity. getDependencies then reports all four so the graph can be checked and linked.
 * get builds a new activity and passes it to injectMembers, which sets the three fields from their
 * bindings and then lets the superclass binding inject its own members. attach has to run before
 * get or injectMembers, because the binding fields start out null.
 */
package com.obrilin.android.activities;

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
 * A manifest of {@code @Inject}-annotated constructors, fields and methods.
 */
public final class ManualActivity$$InjectAdapter extends Binding<ManualActivity> implements Provider<ManualActivity>, MembersInjector<ManualActivity> {
  private Binding<DocunetJSInterface> docunetJSInterface;
  private Binding<TocDataSource> tocDataSource;
  private Binding<WebState> webState;
  /**
   * Keyed by the superclass members key, so it only injects inherited fields into an existing
   * object and never creates one.
   */
  private Binding<VAManualActivity> supertype;

  public ManualActivity$$InjectAdapter() {
    // The provide key is the plain class name and the members key has the "members/" prefix;
    // NOT_SINGLETON makes each get call build a new activity.
    super("com.obrilin.android.activities.ManualActivity", "members/com.obrilin.android.activities.ManualActivity", NOT_SINGLETON, ManualActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    docunetJSInterface = (Binding<DocunetJSInterface>) linker.requestBinding("com.obrilin.android.managers.DocunetJSInterface", ManualActivity.class, getClass().getClassLoader());
    tocDataSource = (Binding<TocDataSource>) linker.requestBinding("com.obrilin.android.db.TocDataSource", ManualActivity.class, getClass().getClassLoader());
    webState = (Binding<WebState>) linker.requestBinding("com.obrilin.android.managers.WebState", ManualActivity.class, getClass().getClassLoader());
    supertype = (Binding<VAManualActivity>) linker.requestBinding("members/com.obrilin.android.VAManualActivity", ManualActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to retrieve bindings for a type's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into the get set, because the
    // constructor takes no arguments.
    injectMembersBindings.add(docunetJSInterface);
    injectMembersBindings.add(tocDataSource);
    injectMembersBindings.add(webState);
    injectMembersBindings.add(supertype);
  }

  @Override public ManualActivity get() {
    ManualActivity result = new ManualActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ManualActivity object) {
    object.docunetJSInterface = docunetJSInterface.get();
    object.tocDataSource = tocDataSource.get();
    object.webState = webState.get();
    supertype.injectMembers(object);
  }

}
