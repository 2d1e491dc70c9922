/*
 * Launches MainActivity, waits until the status text leaves Checking, and checks the version text
 * and the final status. With the server up, the status is Online (Production) and WebService is
 * started. With the server down, it is Not reachable (Production), and serverUp in finally
 * restores the server for later tests.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String serverStatusAfterStart() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView status = main.findViewById(R.id.textView4);
        // The status is filled in after setup returns, so the test polls until it is no longer
        // Checking.
        RdRig.waitFor(() -> !status.getText().toString().equals("Checking"));
        assertEquals(main.getString(R.string.version_build), ((TextView) main.findViewById(R.id.textView2)).getText().toString());
        return status.getText().toString();
    }

    @Test
    public void startRunsDryRunAgainstTheServer() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000002001", true);

        assertEquals("Online (Production)", serverStatusAfterStart());
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dryRunReportsAServerThatIsDown() {
        RdRig.start();
        RdRig.serverDown();
        try {
            assertEquals("Not reachable (Production)", serverStatusAfterStart());
        } finally {
            RdRig.serverUp();
        }
    }
}
