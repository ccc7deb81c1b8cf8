package com.obrilin.android.fragments;

import android.content.SharedPreferences;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeleteManualDialogFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Response to requests for an unscoped {@code DeleteManualDialogFragment}.
 * <li>Member injection of the requested type.
 * <li>Requesting the unscoped form of each injectable field.
 * </ul>
 */
public final class DeleteManualDialogFragment$$InjectAdapter extends Binding<DeleteManualDialogFragment> implements Provider<DeleteManualDialogFragment>, MembersInjector<DeleteManualDialogFragment> {
  /**
   * No supertype binding here; DialogFragment contributes no injected fields.
   */
  private Binding<SharedPreferences.Editor> editor;
  private Binding<Bus> bus;

  public DeleteManualDialogFragment$$InjectAdapter() {
    // NOT_SINGLETON means every get() builds a new dialog.
    super("com.obrilin.android.fragments.DeleteManualDialogFragment", "members/com.obrilin.android.fragments.DeleteManualDialogFragment", NOT_SINGLETON, DeleteManualDialogFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key includes the Named qualifier and must match @Named("statusEdit") exactly, or the
    // wrong or no editor is found.
    editor = (Binding<SharedPreferences.Editor>) linker.requestBinding("@javax.inject.Named(value=statusEdit)/android.content.SharedPreferences$Editor", DeleteManualDialogFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", DeleteManualDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies; there is no constructor dependency.
    injectMembersBindings.add(editor);
    injectMembersBindings.add(bus);
  }

  @Override
  public DeleteManualDialogFragment get() {
    DeleteManualDialogFragment result = new DeleteManualDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeleteManualDialogFragment object) {
    object.editor = editor.get();
    object.bus = bus.get();
  }

}
