// Stand-in for com.google.android.gms.gcm.GcmNetworkManager (Google Play services GCM, not served
// here): a plain scheduler over AlarmManager. A periodic task becomes a repeating alarm that
// starts the task's GcmTaskService with SERVICE_ACTION_EXECUTE_TASK and the task's tag.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(Task task) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setComponent(new ComponentName(context, task.getServiceName()))
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        int code = task.getTag().hashCode();
        if (!task.isUpdateCurrent() && PendingIntent.getService(context, code, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        PendingIntent operation = PendingIntent.getService(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only a PeriodicTask is handled here, and any other Task fails this cast. Its first run
        // comes one full period after scheduling, on a repeating alarm. Google Play services'
        // GcmNetworkManager also schedules OneoffTask, and it runs tasks through Play services
        // rather than AlarmManager.
        long periodMs = ((PeriodicTask) task).getPeriod() * 1000L;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + periodMs,
                periodMs, operation);
    }
}
