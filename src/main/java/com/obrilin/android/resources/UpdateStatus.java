package com.obrilin.android.resources;

/**
 * The state of one queued or running update, kept by {@link UpdateStatusManager} under the
 * update's unique key: its status code (6000 queued ... 6010 done), its download size in bytes and
 * its progress in percent.
 */
public class UpdateStatus {

    private final String uniqueKey;
    private int updateStatus;
    private int size = -1;
    private int progress;

    public UpdateStatus(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
