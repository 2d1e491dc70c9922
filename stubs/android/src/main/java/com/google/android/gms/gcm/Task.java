// Stand-in for com.google.android.gms.gcm.Task (Google Play services GCM, not served here): a task
// to schedule, naming its GcmTaskService and tag.
package com.google.android.gms.gcm;

public abstract class Task {

    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;

    Task(String serviceName, String tag, boolean updateCurrent) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.updateCurrent = updateCurrent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }
}
