/*
 * Dialog for naming a new bookmark or renaming or deleting an existing one. An id of 0 means a new
 * bookmark: the entered title is stored together with the current manual, section anchor,
 * navigation data and page, read from the hosting activity's WebState, and inserted through the
 * bookmarks content provider. A non-zero id means editing, where a changed title is sent to the
 * BookmarksInterface host and a Delete button is offered. The OK button and the keyboard Done
 * action share one check that skips saving when a WebViewInterface is set and reports the current
 * section as already bookmarked.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.interfaces.BookmarksInterface;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.docunet.R;

public class EditBookmarkFragment extends DialogFragment implements TextView.OnEditorActionListener {

    // Factory Constants
    private static final String TITLE_ARG = "title";
    private static final String ID_ARG = "id";

    /**
     * Title shown at open; submitName compares the typed text against it to detect a rename.
     */
    private String mTitle;
    private EditText mEditText;
    /**
     * Zero marks a new bookmark; any other value is the row id being edited or deleted.
     */
    private long mId;
    private BookmarksInterface mInterface;

    /**
     * Set only by the first newInstance and kept only in this field, not in the arguments; when it
     * is null the duplicate check is skipped.
     */
    private WebViewInterface webViewInterface;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditBookmarkFragment.
     */
    public static EditBookmarkFragment newInstance(WebViewInterface webViewInterface, long id) {
        EditBookmarkFragment f = new EditBookmarkFragment();

        f.setWebViewInterface(webViewInterface);

        Bundle args = new Bundle();
        // The suggested title for a new bookmark is the title of the section currently visible in
        // the web view.
        args.putString(TITLE_ARG, webViewInterface.getWebState().getCurrentVisibleSection().getTitle());
        args.putLong(ID_ARG, id);

        f.setArguments(args);

        return f;

    }

    /**
     * Editing entry point: the title and row id come from the caller, as BookmarksFragment's long
     * press supplies them.
     */
    public static EditBookmarkFragment newInstance(String title, long id) {
        EditBookmarkFragment f = new EditBookmarkFragment();

        Bundle args = new Bundle();
        args.putString(TITLE_ARG, title);
        args.putLong(ID_ARG, id);
        f.setArguments(args);

        return f;
    }

    public EditBookmarkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mInterface = (BookmarksInterface) activity;
        } catch (ClassCastException e) {
            // Only thrown if we attempt to edit an existing Bookmark, since the interface is explicitly
            // set when we are setting a new bookmark
            if (mId != 0) {
                throw new ClassCastException(activity.getClass().getSimpleName() +
                        " must implementBookmarksInterface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args.containsKey(TITLE_ARG)) {
            mTitle = args.getString(TITLE_ARG);
        }
        // A missing id falls back to 0, so the dialog then behaves as a new-bookmark dialog.
        if (args.containsKey(ID_ARG)) {
            mId = args.getLong(ID_ARG);
        } else {
            mId = 0;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_bookmark, null);
        mEditText = (EditText) view.findViewById(R.id.bookmark_edit_title);
        if (mTitle != null) {
            mEditText.setText(mTitle);
        }
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);

        builder.setView(view);
        builder.setTitle(R.string.bookmark_title)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The new bookmark is saved when there is no web view interface, or when
                        // the current section is not yet bookmarked; otherwise OK does nothing
                        // beyond closing.
                        if (webViewInterface == null) {
                            submitName();
                        } else if (webViewInterface != null && !webViewInterface.isCurrentSectionBookmarked()) {
                            submitName();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
        // Delete is only offered for an existing bookmark, because a new one has no row id yet.
        if (mId != 0) {
            builder.setNeutralButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delete();
                }
            });
        }
        return builder.create();
    }

    /**
     * Callback method for if the user hits "DONE" without pressing the submit button
     */
    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action is handled; every other action returns false so the default editor
        // handling still applies.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // The same duplicate check as the OK button.
            if (webViewInterface == null || !webViewInterface.isCurrentSectionBookmarked()) {
                submitName();
            }
            // Done counts as handled even when the duplicate check skips saving.
            handled = true;
        }
        return handled;
    }

    private void delete() {
        // With an id of 0 there is no row to delete, so nothing is sent to the host.
        if (mId != 0) {
            mInterface.deleteBookmark(mId );
        }
    }

    private void submitName() {
        String newTitle = mEditText.getText().toString();
        // When editing, an unchanged title just closes the dialog instead of sending an update.
        if (mId != 0) {
            if (!newTitle.equals(mTitle)) {
                mInterface.finishEditBookmark(newTitle, mId);
            } else {
                dismiss();
            }
        } else {
            // We clicked 'Add New Bookmark'
            WebState state = ((WebViewInterface) getActivity()).getWebState();
            // The activity itself must implement WebViewInterface here; the row is built from its
            // WebState, not from the webViewInterface field.
            ContentValues v = new ContentValues();
            v.put("title", newTitle);
            v.put("manual", state.getCurrentManual().getTitle());
            // Joined with commas in this order because BookmarksFragment splits on commas and
            // reads index 0 as the code and index 2 as the anchor; code A1, revision 7 and anchor
            // sec3 give "A1,7,sec3".
            v.put("anchor", state.getCurrentManual().getCode() + "," + state.getCurrentManual().getRevisionId() + "," + state.getCurrentVisibleSection().getAnchor());
            v.put("navigation_data", WebViewEvents.buildNavigationDataForManual(state.getCurrentManual(), getActivity()));
            // The page number is saved so the bookmark can reopen at the same point; position is
            // not set here.
            v.put("page_offset", WebViewEvents.getCurrentPageNumber(state.getWebView(), state.getCurrentManual()));
            getActivity().getContentResolver().insert(BookmarksContract.BookmarkRow.CONTENT_URI, v);
            // Rebuilds the options menu so that menu items reflect the newly added bookmark.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void setWebViewInterface(WebViewInterface webViewInterface) {
        this.webViewInterface = webViewInterface;
    }
}
