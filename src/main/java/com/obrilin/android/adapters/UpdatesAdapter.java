package com.obrilin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrilin.android.VAApplication;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.resources.UpdateStatus;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.utils.Constants;
import com.obrilin.docunet.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Responsible for populating the update listview. The getView method fills the row elements with the updatable manuals info.
 * 
 **/
public class UpdatesAdapter extends BaseAdapter {

    /** The context. */
    private Context context;
    
    /** The groups. */
    private String[] groups;

    /** The available updates. */
    private LinkedHashMap<String, List<ManualUpdate>> availableUpdates;
    
    /** The list of updates which have a header prepended. **/
    private List<Object> filteredList;

    /**
     * Instantiates a new updates adapter.
     *
     * @param ctx the ctx
     */
    public UpdatesAdapter(Context ctx) {
        // Members come from the application-level graph. Until checkUpdates runs, getCount is 0
        // and the other lookups have no data.
        context = ctx;
        ((VAApplication) context.getApplicationContext()).inject(this);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return filteredList != null ? filteredList.size() : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public ManualUpdate getItem(int position) {
        // This walks the groups, adding up their list sizes plus one for each header row, until
        // the running total passes position. relPos is then the offset within that group, and 0
        // yields null, standing for the group header. A position beyond the total runs past the
        // end of groups and throws.
        int i = -1;
        int count = 0;
        do {
            i++;
            count += availableUpdates.get(groups[i]).size() + 1;

        } while (position >= count);
        List<ManualUpdate> l = availableUpdates.get(groups[i]);
        int relPos = position - (count - availableUpdates.get(groups[i]).size() - 1);
        
        // Test for the List Header row
        return relPos == 0?null:l.get(relPos - 1);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay attached to an update when the list changes.
        return position;
    }

    /**
     * Gets the unique key.
     *
     * @param position the position
     * @return the unique key
     */
    public String getUniqueKey(int position) {
        // Returns null for header rows, whose getItem is null.
        return getItem(position)!=null ? getItem(position).getUniqueKey():null;
    }
    

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View updatesAdapterView = convertView;

        // This prevents the objects being cast again and again when scrolling
        UpdatesAdapterViewHolder vh;

        // the list entry: either a group header string or a manual update
        Object updateObject = filteredList.get(position);

        // One layout holds both the header and the update body; each bind shows one and hides the
        // other.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            updatesAdapterView = inflater.inflate(R.layout.update_listitem, viewGroup, false);
            vh = new UpdatesAdapterViewHolder(updatesAdapterView);
            updatesAdapterView.setTag(vh);
        } else {
            vh = (UpdatesAdapterViewHolder) updatesAdapterView.getTag();
        }

        // String entries are group headers; every other entry is cast to ManualUpdate.
        if (updateObject instanceof String) {
            vh.groupHeaderLayout.setVisibility(View.VISIBLE);
            vh.listBodyLayout.setVisibility(View.GONE);
            vh.groupTitleView.setText((String)updateObject);
        } else {
            // Extract the ManualUpdate from the object
            ManualUpdate mu = (ManualUpdate) updateObject;

            vh.groupHeaderLayout.setVisibility(View.GONE);
            vh.listBodyLayout.setVisibility(View.VISIBLE);
            // Reset so a recycled row does not keep another update's progress.
            vh.downloadProgress.setProgress(0);
            vh.downloadSize.setText(getSizeStringForPosition(position));
            vh.titleView.setText(mu.getTitle());
            
            // Setting the first revision detail
            if (mu.getRevisionText() != null && !mu.getRevisionText().equals("")) {
                vh.revisionDateView.setText(mu.getRevisionText());
                vh.revisionDateView.setVisibility(View.VISIBLE);
            } else {
                vh.revisionDateView.setVisibility(View.GONE);
            }
            
            // Setting the second revision detail
            if (mu.getUpdateReason() != null && !mu.getUpdateReason().equals("")) {
                vh.updateReasonView
                        .setText(String.format(context.getResources().getString(R.string.update_reason), mu.getUpdateReason()));
                vh.updateReasonView.setVisibility(View.VISIBLE);
            } else {
                vh.updateReasonView.setVisibility(View.GONE);
            }
            
            // Sets mandatory reading icon depending on whether or not it's mandatory
            if (mu.isMandatory()) {
                vh.bookIcon.setImageResource(R.drawable.ic_book_red);
                vh.bookIcon.setContentDescription(context.getString(R.string.mandatory));
            } else {
                vh.bookIcon.setImageResource(R.drawable.ic_book_yellow);
                vh.bookIcon.setContentDescription(context.getString(R.string.optional));
            }

            vh.downloadType.setText(context.getString(mu.getActionTextId()));

            // Every case hides all status views first, because a recycled row may still show the
            // views of its previous status. Status 0, returned when no status is stored, shows the
            // download prompt just like any unknown code.
            switch (getUpdateStatus(position)) {
            case 0: {
                hideAllStatusViews(vh);
                vh.downloadPrompt.setVisibility(View.VISIBLE);
                break;
            }
            case Constants.MANUAL_UPDATE_STATUS_WAITING: {
                hideAllStatusViews(vh);
                vh.waitingView.setVisibility(View.VISIBLE);
                break;
            }
            case Constants.MANUAL_UPDATE_STATUS_DOWNLOAD_STARTED: {
                hideAllStatusViews(vh);
                vh.downloadProgress.setVisibility(View.VISIBLE);
                vh.downloadSize.setVisibility(View.VISIBLE);
                vh.downloadCancel.setVisibility(View.VISIBLE);
                vh.downloadSize.setText(getSizeStringForPosition(position));
                // Progress -1 means no status was found; the bar then stays at the 0 set above.
                if (getUpdateProgress(position) > -1)
                    vh.downloadProgress.setProgress(getUpdateProgress(position));
                break;
            }
            case Constants.MANUAL_UPDATE_STATUS_INSTALL_STARTED: {
                hideAllStatusViews(vh);
                vh.installingView.setVisibility(View.VISIBLE);
                break;
            }
            case Constants.MANUAL_UPDATE_STATUS_INSTALL_COMPLETED: {
                hideAllStatusViews(vh);
                vh.doneView.setVisibility(View.VISIBLE);
                break;
            }
            case Constants.MANUAL_UPDATE_STATUE_DELETE_DELETED: {
                hideAllStatusViews(vh);
                vh.deleteView.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                hideAllStatusViews(vh);
                vh.downloadPrompt.setVisibility(View.VISIBLE);
                break;
            }
            }

        }
        return updatesAdapterView;
    }

    /**
     * Gets the size string for the download based on the view's position.
     *
     * @param position the position
     * @return the size string for position
     */
    public String getSizeStringForPosition(int position) {
        // Sizes are divided by 1,000,000 before formatting. With size 25,000,000 and progress 40,
        // the format gets 10.0 and 25.0. Without a status, size is -1 and the result is null.
        int size = getUpdateSize(position);
        float progress = getUpdateProgress(position) / 100.0f;
        float percentage = size * progress;
        return size > 0 ? String.format(context.getString(R.string.download_size), percentage / 1000000.0f, size / 1000000.0f) : null;
    }

    /**
     * Gets the update status.
     *
     * @param position the position
     * @return the update status
     */
    public int getUpdateStatus(int position) {
        // 0 is returned for header rows and for updates with no stored status.
        int status = 0; // default value if status can't be found
        UpdateStatus update;
        update = getUpdateStatusFromPosition(position);
        if (update != null)
            status = update.getUpdateStatus();
        return status;
    }
    
    

    /**
     * This will get the {@link UpdateStatus} instance which is associated
     * with the manual at the specified position in the update list.
     *
     * @param position the position
     * @return the update status from position
     */
    private UpdateStatus getUpdateStatusFromPosition(int position) {
        ManualUpdate manualUpdateObject;
        UpdateStatus result = null;
        // Header strings have no status, so they yield null.
        if (filteredList.get(position) instanceof ManualUpdate) {
            manualUpdateObject = (ManualUpdate) filteredList.get(position);
            // Statuses are keyed by the update's unique key.
            result = UpdateStatusManager.getInstance(context).getStatusMap().get(manualUpdateObject.getUniqueKey());
        }
        return result;
    }

    /**
     * Helper method to get the size of update from the
     * UpdateStatusManager.
     *
     * @param position the position
     * @return the update size
     */
    public int getUpdateSize(int position) {
        // -1 stands for no known size, and getSizeStringForPosition then returns null.
        int size = -1;
        UpdateStatus us = getUpdateStatusFromPosition(position);
        if (us != null)
            size = us.getSize();
        return size;
    }

    /**
     * Gets the update progress.
     *
     * @param position the position
     * @return the update progress
     */
    public int getUpdateProgress(int position) {
        int progress = -1;
        UpdateStatus us = getUpdateStatusFromPosition(position);
        if (us != null)
            progress = us.getProgress();
        return progress;
    }

    /**
     * Hide all status views.
     *
     * @param vh the vh
     */
    private void hideAllStatusViews(UpdatesAdapterViewHolder vh) {
        // Every status view must be listed here, or a recycled row can show two states at once.
        vh.downloadPrompt.setVisibility(View.GONE);
        vh.downloadProgress.setVisibility(View.GONE);
        vh.downloadSize.setVisibility(View.GONE);
        vh.downloadCancel.setVisibility(View.GONE);
        vh.doneView.setVisibility(View.GONE);
        vh.waitingView.setVisibility(View.GONE);
        vh.deleteView.setVisibility(View.GONE);
        vh.warningView.setVisibility(View.GONE);
        vh.installingView.setVisibility(View.GONE);
    }
    
    /**
     * Sets up references to updateMap and updates in update status manager.
     */
    public void checkUpdates() {
        // Both the map and the list come from UpdateStatusManager and must describe the same
        // updates. Call this before the list is shown and again after they change.
        availableUpdates = UpdateStatusManager.getInstance(context).getAvailableUpdatesMap();
        filteredList = UpdateStatusManager.getInstance(context).getFilteredList();
        // availableUpdates is a LinkedHashMap, so groups keeps its insertion order, which getItem
        // relies on when it walks the groups.
        groups = availableUpdates.keySet().toArray(new String[availableUpdates.keySet().size()]);
    }
}
