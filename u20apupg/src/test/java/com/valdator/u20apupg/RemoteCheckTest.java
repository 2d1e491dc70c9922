/*
 * Runs the remote_check activity to the end against simulated readers. It checks that the activity
 * finishes with RESULT_OK and the fixed completion message, whether or not a reader is attached,
 * and even when the upgrade outlasts fifteen seconds.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** remote_check, started for a result: upgrades the first attached reader and returns. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCheckTest extends ReaderTest {
    private static final String DONE = "Upgrade operation completed. Please disconnect and reconnect the biometric device for further use.";

    private remote_check runToFinish() throws InterruptedException {
        return awaitResult(Robolectric.buildActivity(remote_check.class).setup().get());
    }

    private remote_check awaitResult(remote_check rc) throws InterruptedException {
        // Polls for up to 15 s of real time, pumping the main looper, until the activity finishes
        // itself.
        waitFor(15, rc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rc).getResultCode());
        assertEquals(DONE, shadowOf(rc).getResultIntent().getStringExtra("UPGRADE_RESULT"));
        return rc;
    }

    @Test
    public void upgradesTheFirstReaderAndReturnsOk() throws Exception {
        attach(2, true);
        remote_check rc = runToFinish();
        TextView tv = new TextView(rc);
        rc.mSgDemo.GetVersion(tv);
        // A freshly opened reader reports 0105, so 0106 here shows that the upgrade reached the
        // simulated device.
        assertTrue(tv.getText().toString(), tv.getText().toString().startsWith("firmware version:AU3826GC2145-0106"));
    }

    @Test
    public void anUpgradeStillRunningAfterFifteenSecondsIsAwaited() throws Exception {
        attach(2, true);
        List<Runnable> upgrades = new ArrayList<>();
        // Upgrade tasks are captured in the list instead of being run, so the activity is left
        // waiting on an upgrade that has not ended.
        ShadowPausedAsyncTask.overrideExecutor(upgrades::add);
        remote_check rc = Robolectric.buildActivity(remote_check.class).setup().get();
        // Twenty seconds of looper time pass, more than the fifteen-second mark, yet the activity
        // must keep waiting rather than finish.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(rc.isFinishing());
        upgrades.get(0).run();
        awaitResult(rc);
    }

    @Test
    public void returnsOkWithNoReaderAttached() throws Exception {
        runToFinish();
    }
}
