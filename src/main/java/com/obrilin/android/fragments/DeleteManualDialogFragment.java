/*
 * Shows a confirmation dialog for deleting one manual, passed in as a parcelable argument. On
 * confirmation it deletes the manual and removes its key from the injected status preferences. It
 * then posts a DeleteManualEvent on the injected bus and closes the dialog. Injection happens in
 * onCreate, before onCreateDialog uses the bus and editor.
 */
package com.obrilin.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.squareup.otto.Bus;
import com.obrilin.android.VAApplication;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.events.manual.DeleteManualEvent;
import com.obrilin.docunet.R;

import javax.inject.Inject;
import javax.inject.Named;

public class DeleteManualDialogFragment extends DialogFragment {

    private static final String ARGS_MANUAL = "manual";
    @Inject
    Bus bus;

    @Inject
    @Named("statusEdit")
    SharedPreferences.Editor editor;

    public static DeleteManualDialogFragment newInstance(Manual manual) {
        DeleteManualDialogFragment f = new DeleteManualDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_MANUAL, manual);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fills bus and editor; it has to run before the positive button can be pressed, which
        // uses both.
        super.onCreate(savedInstanceState);
        ((VAApplication) getActivity().getApplication()).inject(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The manual is read from the arguments on each dialog creation, so it survives recreation
        // along with the fragment arguments.
        final Manual manual = getArguments().getParcelable(ARGS_MANUAL);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.manual_delete_title)
                .setMessage(String.format(getResources().getString(R.string.manual_delete_text), manual.getTitle()))
                .setPositiveButton(R.string.manual_delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The manual is deleted first, then its status key is removed, then
                        // listeners are told, so anyone handling the event sees the state after
                        // deletion.
                        manual.delete(getActivity());
                        // apply() writes the preference change asynchronously, so the call returns
                        // without waiting for storage.
                        editor.remove(manual.getUniqueKey()).apply();
                        // The event carries the same Manual instance that was just deleted.
                        bus.post(new DeleteManualEvent(manual));
                        dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Do nothing
                    }
                });

        return builder.create();
    }
}
