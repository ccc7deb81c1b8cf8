/*
 * Tracks manual updates for the app. updateJSONReceived parses a command string into updates
 * grouped by name and swaps them in, but only while nothing is queued. addUpdate and popUpdate
 * feed installs in the order they were added, and statusUpdate records progress for each one. The
 * cancel methods mark statuses cancelled and signal the running download. Status values are
 * compared as ordered numbers, so "before install started" and "install completed or later" are
 * range checks on Constants values.
 */
package com.obrilin.android.resources;

import android.content.Context;
import android.util.Log;

import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.managers.UpdateManager;
import com.obrilin.android.services.ManualUpdateService;
import com.obrilin.android.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state for manual updates: the available-updates lists, a first-in-first-out queue of
 * pending installs, per-update status keyed by unique key, and the running download. Each piece
 * has its own lock. The nested locks always take updateQueue or currentDownloadMutex before
 * mutableUpdateStatus, and updateQueue before availableUpdateMutex; keep that order.
 */
public class UpdateStatusManager {

    /**
     * The running download and its key are set separately through setCurrentDownload and
     * setCurrentDownloadKey, and clearStatus clears both together, setting the key to an empty
     * string rather than null.
     */
    private ManualUpdateService.Download currentDownload;
    private String currentDownloadKey;
    // updates grouped by group name
    private LinkedHashMap<String,List<ManualUpdate>> availableUpdatesMap;
    /**
     * Flattened form of availableUpdatesMap: each group name String is followed by that group's
     * ManualUpdate items, so a single list holds both header rows and item rows.
     */
    private List<Object> flatUpdateList;
    private static UpdateStatusManager instance;
    /**
     * Total number of ManualUpdate items across all groups, not counting the group name entries.
     */
    private int updatesCount = 0;
    private long lastUpdateDate = 0;
    private  Context context;
    private  final Map<String,UpdateStatus> mutableUpdateStatus;
    private  final Object availableUpdateMutex;
    private  final List<ManualUpdate> updateQueue;
    private  final Object currentDownloadMutex;
    private  final Object lastUpdateDateMutex;
    /**
     * Index into Constants.Filters.values(); getFilteredList picks the filter by this position, so
     * a value outside that array's range throws there.
     */
    private int selectedFilter = 1;



    /**
     * The first call's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static UpdateStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateStatusManager(context);
        }
        return instance;
    }

    public UpdateStatusManager(Context context) {
        this.context = context;
        mutableUpdateStatus = new HashMap<String,UpdateStatus>();
        availableUpdateMutex = new Object();
        updateQueue = new ArrayList<ManualUpdate>();
        currentDownloadMutex = new Object();
        lastUpdateDateMutex = new Object();

    }


    /**
     * Builds the new grouped map, flat list and count outside any lock, then swaps them in under
     * the locks. It returns this on success and null when updates are queued; in the null case
     * nothing changes and the last update date is kept. Example: group A with two updates and
     * group B with one give the flat list A, u1, u2, B, u3 and a count of 3.
     */
    public UpdateStatusManager updateJSONReceived(String nativeUpdateString){
        LinkedHashMap<String,List<ManualUpdate>> tmpAvailableUpdates =  UpdateManager.getInstance(context).getGroupedUpdatesFromCommandString(nativeUpdateString);
        List<Object> tmpFlatUpdateList = new ArrayList<Object>();
        int tmpCount = 0;
        for (String group : tmpAvailableUpdates.keySet()) {
            tmpFlatUpdateList.add(group);
            tmpFlatUpdateList.addAll(tmpAvailableUpdates.get(group));
            tmpCount+=tmpAvailableUpdates.get(group).size();
        }
        UpdateStatusManager result = this;
        synchronized (updateQueue) {
            synchronized (availableUpdateMutex) {
                // do not allow updates when something is queued up
                if (updateQueue.size() == 0) {
                    this.availableUpdatesMap = tmpAvailableUpdates;
                    this.flatUpdateList = tmpFlatUpdateList;
                    updatesCount = tmpCount;

                    // update the timestamp when the list of updates changes:
                    setLastUpdateDate(System.currentTimeMillis());
                }else{
                    result = null;
                }
            }
        }
        return result;

    }

    /**
     * Clears all statuses and the current download first, then empties the available lists; the
     * queue and the last update date are left as they are.
     */
    public void reset(){
            clearStatus();
            synchronized (availableUpdateMutex) {
                availableUpdatesMap = new LinkedHashMap<String,List<ManualUpdate>>();
                flatUpdateList = new ArrayList<Object>();
                updatesCount = 0;
            }
    }

    /**
     * For the MANDATORY and OPTIONAL filters it builds a fresh list group by group, adding a group
     * name only when at least one of that group's updates passes. For ALL it returns the stored
     * flat list itself, not a copy. An unset map gives an empty list.
     */
    public List<Object> getFilteredList(){
        synchronized (availableUpdateMutex) {
            List<Object> result = new ArrayList<Object>();
            if (availableUpdatesMap == null) { return result; }

            switch (Constants.Filters.values()[selectedFilter] ) {
                case MANDATORY:
                    Log.d("TAG","Mandatory set");
                    for (String group : availableUpdatesMap.keySet()) {
                        List<ManualUpdate> tmpGroupList = new ArrayList<ManualUpdate>();
                        for (ManualUpdate manualUpdate:availableUpdatesMap.get(group) ) {
                            if (manualUpdate.isMandatory()){
                                tmpGroupList.add(manualUpdate);
                            }
                        }
                        if (tmpGroupList.size() > 0) {
                            result.add(group);
                            result.addAll(tmpGroupList);
                        }
                    }
                    break;
                case OPTIONAL:
                    Log.d("TAG","Optional set");
                    for (String group : availableUpdatesMap.keySet()) {
                        List<ManualUpdate> tmpGroupList = new ArrayList<ManualUpdate>();
                        for (ManualUpdate manualUpdate:availableUpdatesMap.get(group) ) {
                            if (!manualUpdate.isOptionalInstall()){
                                tmpGroupList.add(manualUpdate);
                            }
                        }
                        if (tmpGroupList.size() > 0) {
                            result.add(group);
                            result.addAll(tmpGroupList);
                        }
                    }
                    break;
                case ALL:
                    result = this.flatUpdateList;
                    Log.d("TAG","ALL OF THEM");
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Returns a shallow copy, so callers can iterate the groups without holding the lock; the
     * lists inside the copy are the same objects.
     */
    public LinkedHashMap<String,List<ManualUpdate>> getAvailableUpdatesMap(){
        synchronized (availableUpdateMutex) {
            if (availableUpdatesMap == null) {
                return new LinkedHashMap<String,List<ManualUpdate>>();
            }
            return new LinkedHashMap<String,List<ManualUpdate>>(availableUpdatesMap);
        }
    }



    /**
     * Keyed by the status's unique key, so a later status for the same update replaces the earlier
     * one.
     */
    public void statusUpdate(UpdateStatus updateStatus) {
        synchronized (mutableUpdateStatus) {
            mutableUpdateStatus.put(updateStatus.getUniqueKey(), updateStatus);
        }
    }

    public void clearStatus() {
        synchronized (mutableUpdateStatus) {
            mutableUpdateStatus.clear();
        }
        synchronized (currentDownloadMutex) {
            currentDownload = null;
            currentDownloadKey = "";
        }
    }

    /**
     * Returns the internal map itself, so later statusUpdate calls show up in it; iterating it
     * alongside other threads needs a lock on that same map, which is the lock the other methods
     * use.
     */
    public Map<String, UpdateStatus> getStatusMap() {
        synchronized (mutableUpdateStatus) {
            return mutableUpdateStatus;
        }
    }


    /**
     * Uses contains, so an update equal by ManualUpdate.equals is queued at most once; a duplicate
     * returns false.
     */
    public boolean addUpdate(ManualUpdate manualUpdate) {
        synchronized (updateQueue) {
            if (!updateQueue.contains(manualUpdate)) {
                return updateQueue.add(manualUpdate);
            }
        }
        return false;
    }

    /**
     * Takes from index 0 while addUpdate appends, so updates come out in the order they were
     * added; returns null when the queue is empty.
     */
    public ManualUpdate popUpdate() {
        synchronized (updateQueue) {
            ManualUpdate manualUpdate = null;
            if (updateQueue.size() > 0) {
                manualUpdate = updateQueue.remove(0);
            }
            return manualUpdate;
        }
    }

    /**
     * Also drops the update's status, so it no longer counts in completedUpdates or the cancel
     * methods.
     */
    public void removeUpdateFromQueue(ManualUpdate manualUpdate) {
        synchronized (updateQueue) {
            updateQueue.remove(manualUpdate);
        }
        synchronized (mutableUpdateStatus) {
            if (mutableUpdateStatus.containsKey(manualUpdate.getUniqueKey())) {
                mutableUpdateStatus.remove(manualUpdate.getUniqueKey());
            }
        }
    }

    public boolean updatesQueued() {
        synchronized (updateQueue) {
            return (updateQueue.size() > 0);
        }
    }

    /**
     * A queued entry with a matching key (case ignored) counts as running unless its status is
     * install completed or higher. In that case the search goes on, and if no other entry matches,
     * the key is compared with the current download key.
     */
    public boolean isUpdateQueuedOrRunning(String manualUniqueKey) {
        synchronized (updateQueue) {
            for (ManualUpdate manualUpdate: updateQueue) {
                if (manualUpdate.getUniqueKey().equalsIgnoreCase(manualUniqueKey)) {
                    synchronized (mutableUpdateStatus) {
                        if (mutableUpdateStatus.get(manualUniqueKey) != null) {
                            if (mutableUpdateStatus.get(manualUniqueKey).getUpdateStatus() >= Constants.MANUAL_UPDATE_STATUS_INSTALL_COMPLETED) {
                                continue; // don't return true as its not actually running
                            }
                        }
                    }
                    return true;
                }
            }
        }
        synchronized (currentDownloadMutex) {
            return manualUniqueKey.equalsIgnoreCase(currentDownloadKey);
        }
    }

    /**
     * Marks only the current update's status and signals its download; queued updates stay queued.
     */
    public void cancelCurrentUpdate() {
        synchronized (currentDownloadMutex) {
            synchronized (mutableUpdateStatus){
                UpdateStatus currentStatus = mutableUpdateStatus.get(currentDownloadKey);
                if (currentStatus != null) {
                    // mark the current update as cancelled
                    currentStatus.setUpdateStatus(Constants.MANUAL_UPDATE_STATUS_CANCELLED);
                }
            }
            if (currentDownload != null) {
                // tell the download that its been cancelled
                currentDownload.cancel();
            }
        }
    }

    /**
     * Empties the queue, then marks every status still below install started as cancelled. The
     * running download is told to stop only when its own status was below install started before
     * that pass, so a download whose install has begun is not cancelled.
     */
    public void cancelAll() {
        synchronized (updateQueue) {
            updateQueue.clear();
        }
        synchronized (currentDownloadMutex) {
            synchronized (mutableUpdateStatus){
                boolean currentFound = false;
                if (mutableUpdateStatus.get(currentDownloadKey) != null) {
                    if(mutableUpdateStatus.get(currentDownloadKey).getUpdateStatus() < Constants.MANUAL_UPDATE_STATUS_INSTALL_STARTED){
                        // we will cancel the current download
                        currentFound = true;
                    }
                }
                for (UpdateStatus updateStatus:mutableUpdateStatus.values()) {
                    if (updateStatus.getUpdateStatus() < Constants.MANUAL_UPDATE_STATUS_INSTALL_STARTED){
                        updateStatus.setUpdateStatus(Constants.MANUAL_UPDATE_STATUS_CANCELLED);
                    }
                }
                if (currentFound) {
                    if (currentDownload != null) {
                        // tell the download that its been cancelled
                        currentDownload.cancel();
                    }
                }
            }
        }
    }



    public void setCurrentDownload(ManualUpdateService.Download currentDownload) {
        synchronized (currentDownloadMutex) {
            this.currentDownload = currentDownload;
        }
    }

    public int getUpdatesCount() {
        return updatesCount;
    }

    /**
     * True when every recorded status is install completed or later, and also when there are no
     * statuses at all.
     */
    public boolean completedUpdates() {
        synchronized (mutableUpdateStatus) {
            boolean result = true;
            for (UpdateStatus updateStatus:mutableUpdateStatus.values()) {
                if (updateStatus.getUpdateStatus() < Constants.MANUAL_UPDATE_STATUS_INSTALL_COMPLETED) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    }

    public void setCurrentDownloadKey(String currentDownloadKey) {
        synchronized (currentDownloadMutex) {
            this.currentDownloadKey = currentDownloadKey;
        }
    }

    /**
     * Milliseconds from System.currentTimeMillis when updateJSONReceived swaps in a new list, and
     * 0 until that happens.
     */
    public long getLastUpdateDate() {
        synchronized (lastUpdateDateMutex) {
            return lastUpdateDate;
        }
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        synchronized (lastUpdateDateMutex) {
            this.lastUpdateDate = lastUpdateDate;
        }
    }

    public int getSelectedFilter() {
        return selectedFilter;
    }

    public void setSelectedFilter(int selectedFilter) {
        this.selectedFilter = selectedFilter;
    }
}
