/*
 * Drives ProcessUnitDemo's brightness, contrast, gain and saturation seek bars against the
 * processing unit of a simulated reader, and reads the unit back through a separate
 * ProcessUnitHelper on the same AKPU. Setting up the view fills the bars from the device.
 * Releasing a bar writes its value to the device, and resetDefault restores both the device and
 * the bars.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.melrizo.U20APFwUpdate.AKPU;
import com.melrizo.U20APFwUpdate.AlDevManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ProcessUnitDemo's seek bars over a simulated reader's processing unit. */
@RunWith(RobolectricTestRunner.class)
public class ProcessUnitDemoTest extends ReaderTest {

    @Test
    public void barsFollowTheDeviceSetOnReleaseAndResetToDefaults() throws Exception {
        AKPU akpu = AlDevManager.getInstance(app).createCameraDevice(attach(2, true)).getAKPU();
        // This second wrapper only reads the device, so the assertions see what the demo actually
        // wrote.
        ProcessUnitHelper device = new ProcessUnitHelper(akpu);
        View view = LayoutInflater.from(app).inflate(R.layout.process_unit, null);
        SeekBar brightness = view.findViewById(R.id.brightnessSeekbar);
        SeekBar contrast = view.findViewById(R.id.contrastSeekbar);
        SeekBar gain = view.findViewById(R.id.gainSeekbar);
        SeekBar saturation = view.findViewById(R.id.saturationSeekbar);
        ProcessUnitDemo demo = new ProcessUnitDemo(akpu);
        demo.setupView(view);
        // Each pair is max/progress: brightness and saturation start at the middle of 0–128, and
        // contrast at the middle of 0–64.
        assertEquals("128/64 64/32 100/0 128/64", brightness.getMax() + "/" + brightness.getProgress() + " "
                + contrast.getMax() + "/" + contrast.getProgress() + " " + gain.getMax() + "/" + gain.getProgress() + " "
                + saturation.getMax() + "/" + saturation.getProgress());

        contrast.setProgress(40);
        // Only the release callback writes to the device, so it is called by hand after
        // setProgress.
        shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
        brightness.setProgress(10);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertEquals(40, device.puGetContrast().current);
        assertEquals(64, device.puGetSaturation().current);
        // Brightness is offset by its default: progress 10 minus 64 gives -54, while contrast 40
        // is stored unchanged and untouched saturation stays at 64.
        assertEquals(-54, device.puGetBrightness().current);

        demo.resetDefault(view);
        assertEquals(32, device.puGetContrast().current);
        assertEquals(0, device.puGetBrightness().current);
        assertEquals(32, contrast.getProgress());
        assertEquals(64, brightness.getProgress());
    }
}
