/*
 * Checks the two launches that need no user and the MainActivity each starts. USBDummyActivity,
 * started with a permitted reader attached, launches with Starter broadcast. The daily alarm
 * scheduled by MainActivity, tagged valdator24hrs, makes ValdatorDailyService launch with Starter
 * service. startMain then runs each launch Intent and expects the status Online (Production); any
 * other tag fails and starts nothing.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartersTest {

    /** Starts MainActivity with the intent as Android would and gives its server status. */
    private static String startMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Masking with the union and comparing to it fails if either flag is missing, while
        // allowing other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        final TextView status = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.textView4);
        // waitFor idles the main looper every 20 ms for at most 30 seconds, so a status stuck at
        // Checking fails the next check instead of hanging.
        RdRig.waitFor(() -> !status.getText().toString().equals("Checking"));
        return status.getText().toString();
    }

    @Test
    public void aPluggedInReaderStartsTheApp() {
        Application app = RdRig.start();
        // Both flags start opposite to what is asserted later, so the checks show they were
        // changed: bDeviceOpened cleared and bSecuConnected set.
        MainActivity.bSecuConnected = false;
        MainActivity.bDeviceOpened = true;
        RdRig.attachReader("H20000007501", true);

        Robolectric.buildActivity(USBDummyActivity.class).setup();
        assertFalse(MainActivity.bDeviceOpened);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("broadcast", started.getStringExtra("Starter"));
        assertEquals("Online (Production)", startMain(started));
        assertTrue(MainActivity.bSecuConnected);
    }

    @Test
    public void theDailyTaskStartsTheAppAndOtherTagsFail() {
        Application app = RdRig.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent carries the service Intent; its tag extra names
        // the task.
        Intent task = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("valdator24hrs", task.getStringExtra("tag"));
        // Drops what MainActivity's own setup started, so the next started activity read is the
        // service's.
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildService(ValdatorDailyService.class, task).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("service", started.getStringExtra("Starter"));
        assertEquals("Online (Production)", startMain(started));

        ValdatorDailyService service = Robolectric.buildService(ValdatorDailyService.class).create().get();
        // A foreign tag must give RESULT_FAILURE and leave no activity started.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, service.onRunTask(new TaskParams("other")));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
