/*
 * Handles a scheduled task tagged valdator24hrs by starting MainActivity with Starter set to
 * service and reporting success. Any other tag starts nothing and returns RESULT_FAILURE.
 */
package com.valdator.rdservice;

import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class ValdatorDailyService extends GcmTaskService {
    private static final String TASK_TAG_PERIODIC = "valdator24hrs";

    @Override
    public int onRunTask(TaskParams taskParams) {

        switch (taskParams.getTag()) {
            case TASK_TAG_PERIODIC:

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("Starter", "service");
                // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                // first removes any activities already in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return GcmNetworkManager.RESULT_SUCCESS;
        }

        return GcmNetworkManager.RESULT_FAILURE;

    }
}
