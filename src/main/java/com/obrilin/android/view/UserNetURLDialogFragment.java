/*
 * Wraps a single EditText, prefilled with the URL that Config currently holds, in an AlertDialog.
 * The host activity must implement the callback interface, because onAttach casts it. Each button
 * reports back through that callback.
 */
package com.obrilin.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.obrilin.android.resources.Config;
import com.obrilin.docunet.R;

/**
 * Edits the user-net URL held by {@link Config}. OK saves it and tells the host activity, which
 * loads its page again; Cancel changes nothing.
 */
public class UserNetURLDialogFragment extends DialogFragment {

    /**
     * Contract the host activity implements, to hear which button closed the dialog.
     */
    public interface UserNetURLDialogUpdated {
        void positiveButtonClicked();

        void negativeButtonClicked();
    }

    private UserNetURLDialogUpdated mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a ClassCastException, at
        // attach time rather than at the first click.
        mListener = (UserNetURLDialogUpdated) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText urlText = new EditText(getActivity());
        // Prefilling means that pressing OK without edits saves the current value again, trimmed.
        urlText.setText(Config.getInstance().getUsernetUrl());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.user_net_url_title)
                .setView(urlText)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces at either end are trimmed, so " a " is stored as "a". Config is
                        // updated first, then persisted, then the host is told, so a host that
                        // reloads on the callback reads the saved value.
                        Config.getInstance().setUsernetUrl(urlText.getText().toString().trim());
                        Config.getInstance().saveUrls(getActivity());
                        mListener.positiveButtonClicked();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Config is left untouched; only the host is told.
                        mListener.negativeButtonClicked();
                    }
                })
                .create();
    }
}
