/*
 * Shows a single-choice alert dialog for picking a filter type from R.array.filter_choices. Set
 * the preselected index with setFilterType before showing; the host activity must implement
 * UpdateFilterInterface, which onAttach checks. Tapping an item sends its index to the activity
 * and dismisses the dialog.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.obrilin.docunet.R;

public class UpdateFilterDialogFragment extends DialogFragment {

	/**
	 * Index of the item checked when the dialog opens; it stays 0, the first choice, unless
	 * setFilterType is called.
	 */
	private int filterType;

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	private UpdateFilterInterface mInterface;

	public interface UpdateFilterInterface {
		void filterOptionSelected(int which);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mInterface = (UpdateFilterInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UpdateFilterInterface");
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.filter_dialog_title)
				.setSingleChoiceItems(R.array.filter_choices, filterType,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Selecting an item reports it and closes the dialog at once, so
								// no confirm button is needed.
								mInterface.filterOptionSelected(which);
								dialog.dismiss();
							}
						});

		return builder.create();
	}
}
