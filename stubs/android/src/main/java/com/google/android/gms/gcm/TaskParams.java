// Stand-in for com.google.android.gms.gcm.TaskParams (Google Play services GCM, not served here):
// what a scheduled run hands to GcmTaskService.onRunTask.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
