package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** remote_check, started for a result: upgrades the first attached reader and returns. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCheckTest extends ReaderTest {
    private static final String DONE = "Upgrade operation completed. Please disconnect and reconnect the biometric device for further use.";

    private remote_check runToFinish() throws InterruptedException {
        remote_check rc = Robolectric.buildActivity(remote_check.class).setup().get();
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
        assertTrue(tv.getText().toString(), tv.getText().toString().startsWith("firmware version:AU3826GC2145-0106"));
    }

    @Test
    public void returnsOkWithNoReaderAttached() throws Exception {
        runToFinish();
    }
}
