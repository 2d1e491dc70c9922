/*
 * Restarts the main screen when opened: it clears the shared open flags so the device is opened
 * afresh, starts MainActivity with Starter set to broadcast, and finishes without showing
 * anything.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class USBDummyActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.bDeviceOpened = false;
        SGIRDService.bShouldNotOpen = false;
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("Starter", "broadcast");
        // NEW_TASK is needed because the start uses the application context; CLEAR_TASK removes
        // any activities already in that task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        DevFunctions.appendLog("Finishing Dummy Activity\n");
        finish();
    }
}
