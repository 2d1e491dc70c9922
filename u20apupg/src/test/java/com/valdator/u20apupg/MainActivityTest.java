/*
 * Starts MainActivity under Robolectric and checks its first screen, then its key handling: the
 * Back key finishes it, while volume-up leaves it running.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPlatformInfoAndButtons() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and filled before the checks read them.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("ValdaTor U20-AP Firmware Update Utility", a.getTitle().toString());
        String info = ((TextView) a.findViewById(R.id.TextViewInfo)).getText().toString();
        // The platform text is expected to report API level 35, the level of the simulated Android
        // environment this test runs on.
        assertTrue(info, info.startsWith("Platform-info:") && info.contains("OS API Level: 35"));
        assertEquals(a.getString(R.string.GetDev), ((Button) a.findViewById(R.id.buttonGetDevice)).getText().toString());
        assertEquals(R.id.radio9, ((RadioGroup) a.findViewById(R.id.radioGroupTestCase)).getCheckedRadioButtonId());
        a.finish();
    }

    @Test
    public void onlyBackClosesTheScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-Back key goes in first, so a handler that finished on any key press would fail the
        // next assertion.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
