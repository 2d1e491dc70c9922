/*
 * Binds four seek bars to the camera's brightness, contrast, gain and saturation controls through
 * a ProcessUnitHelper that wraps an AKPU. setupView reads each control's range and current value
 * and maps them onto a bar that starts at zero, with progress = value − minimum and max = maximum
 * − minimum. When a touch ends, the dragged value is written back, and the reset methods write
 * each default and move the bar to match. exit drops the helper, so later setup, reset or drag
 * calls would dereference null.
 */
package com.valdator.u20apupg;

import android.view.View;
import android.widget.SeekBar;

import com.melrizo.U20APFwUpdate.AKPU;
import com.melrizo.U20APFwUpdate.CameraException;
import com.melrizo.U20APFwUpdate.PuAttribute;

public class ProcessUnitDemo {
    private SeekBar mBrightnessSeek;
    private SeekBar mContrastSeek;
    private SeekBar mGainSeek;
    private SeekBar mSaturationSeek;
    private ProcessUnitHelper mPuHelper;

    public ProcessUnitDemo(AKPU akpu) {
        mPuHelper = new ProcessUnitHelper(akpu);
    }

    public void exit() {
        mPuHelper.exit();
        mPuHelper = null;
        mBrightnessSeek = null;
        mContrastSeek = null;
        mSaturationSeek = null;
        mGainSeek = null;
    }

    public void setupView(View view) {
        setupBrightnessView(view);
        setupContrastView(view);
        setupGainView(view);
        setupSaturationView(view);
    }

    /**
     * setMax runs before setProgress because the bar clamps progress to its current max; in the
     * other order, a progress above the old max would be cut down.
     */
    private void setSeekBar(SeekBar seekbar, int max, int progress) {
        seekbar.setMax(max);
        seekbar.setProgress(progress);
    }

    public void setupBrightnessView(View view) {
        try {
            PuAttribute brightness = mPuHelper.puGetBrightness();
            int progress = brightness.current;
            // Example: minimum -64, maximum 64 and current 0 give max 128 and progress 64, so the
            // bar's midpoint matches the device's zero.
            int max = brightness.maximum - brightness.minimum;
            // The bar is only stored after the read succeeds; on CameraException the field stays
            // unassigned and no listener is attached, which is why the default methods test for
            // null.
            mBrightnessSeek = view.findViewById(R.id.brightnessSeekbar);
            // The listener is attached before the progress is set; since it only acts in
            // onStopTrackingTouch, the setProgress made by code does not write back to the device.
            mBrightnessSeek.setOnSeekBarChangeListener(new BrightnessSeekBar());
            setSeekBar(mBrightnessSeek, max, progress - brightness.minimum);
        } catch (CameraException e) {
            MyLog.e("Fail to set Brightness:" + e.toString());
        }
    }

    /**
     * Same mapping as brightness, applied to the contrast control and its bar.
     */
    public void setupContrastView(View view) {
        try {
            PuAttribute contrast = mPuHelper.puGetContrast();
            int progress = contrast.current;
            int max = contrast.maximum - contrast.minimum;
            mContrastSeek = view.findViewById(R.id.contrastSeekbar);
            mContrastSeek.setOnSeekBarChangeListener(new ContrastSeekBar());
            setSeekBar(mContrastSeek, max, progress - contrast.minimum);
        } catch (CameraException e) {
            MyLog.e("Fail to set Contrast:" + e.toString());
        }
    }

    public void setupGainView(View view) {
        try {
            PuAttribute gain = mPuHelper.puGetGain();
            int progress = gain.current;
            int max = gain.maximum - gain.minimum;
            mGainSeek = view.findViewById(R.id.gainSeekbar);
            mGainSeek.setOnSeekBarChangeListener(new GainSeekBar());
            setSeekBar(mGainSeek, max, progress - gain.minimum);
        } catch (CameraException e) {
            MyLog.e("Fail to set Gain:" + e.toString());
        }
    }

    public void setupSaturationView(View view) {
        try {
            PuAttribute saturation = mPuHelper.puGetSaturation();
            int progress = saturation.current;
            int max = saturation.maximum - saturation.minimum;
            mSaturationSeek = view.findViewById(R.id.saturationSeekbar);
            mSaturationSeek.setOnSeekBarChangeListener(new SaturationSeekBar());
            setSeekBar(mSaturationSeek, max, progress - saturation.minimum);
        } catch (CameraException e) {
            MyLog.e("Fail to set Saturation:" + e.toString());
        }
    }

    /**
     * The seek bar is moved only when setupBrightnessView assigned mBrightnessSeek. The device is
     * written first. setProgress from code fires onProgressChanged but not onStopTrackingTouch,
     * so no second write follows.
     */
    public void setBrightnessDefualt() {
        try {
            PuAttribute brightness = mPuHelper.puGetBrightness();
            int defaultvalue = brightness.defaultValue;
            int min = brightness.minimum;
            // The device is written before the bar moves, and the bar position is again default
            // minus minimum, e.g. default 0 with minimum -64 puts the bar at 64.
            mPuHelper.puSetBrightness(defaultvalue);
            if (mBrightnessSeek != null)
                mBrightnessSeek.setProgress(defaultvalue - min);
        } catch (CameraException e) {
            MyLog.e("Fail to setBrightnessDefualt:" + e.toString());
        }
    }

    public void setContrastDefualt() {
        try {
            PuAttribute contrast = mPuHelper.puGetContrast();
            int defaultvalue = contrast.defaultValue;
            int min = contrast.minimum;
            mPuHelper.puSetContrast(defaultvalue);
            if (mContrastSeek != null)
                mContrastSeek.setProgress(defaultvalue - min);
        } catch (CameraException e) {
            MyLog.e("Fail to setContrastDefualt:" + e.toString());
        }
    }

    public void setGainDefualt() {
        try {
            PuAttribute gain = mPuHelper.puGetGain();
            int defaultvalue = gain.defaultValue;
            int min = gain.minimum;
            mPuHelper.puSetGain(defaultvalue);
            if (mGainSeek != null)
                mGainSeek.setProgress(defaultvalue - min);
        } catch (CameraException e) {
            MyLog.e("Fail to setGainDefualt:" + e.toString());
        }
    }

    public void setSaturationDefualt() {
        try {
            PuAttribute saturation = mPuHelper.puGetSaturation();
            int defaultvalue = saturation.defaultValue;
            int min = saturation.minimum;
            mPuHelper.puSetSaturation(defaultvalue);
            if (mSaturationSeek != null)
                mSaturationSeek.setProgress(defaultvalue - min);
        } catch (CameraException e) {
            MyLog.e("Fail to setSaturationDefualt:" + e.toString());
        }
    }

    /**
     * Each control catches its own CameraException, so one failing control is logged and the later
     * ones are still reset.
     */
    public void resetDefault(View view) {
        setBrightnessDefualt();
        setContrastDefualt();
        setGainDefualt();
        setSaturationDefualt();
    }

    /**
     * Only onStopTrackingTouch acts, so a drag writes the device once on release, not at each
     * progress step.
     */
    class BrightnessSeekBar implements SeekBar.OnSeekBarChangeListener {
        BrightnessSeekBar() {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            int p = seekBar.getProgress();
            try {
                // Reads the range again on each release to turn progress back into a device value:
                // minimum -64 and progress 100 writes 36. A CameraException is only printed, and
                // the bar keeps its position.
                mPuHelper.puSetBrightness(mPuHelper.puGetBrightness().minimum + p);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    class ContrastSeekBar implements SeekBar.OnSeekBarChangeListener {
        ContrastSeekBar() {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            int p = seekBar.getProgress();
            try {
                // Adds the freshly read contrast minimum to the bar progress to get the value
                // written.
                mPuHelper.puSetContrast(mPuHelper.puGetContrast().minimum + p);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    class GainSeekBar implements SeekBar.OnSeekBarChangeListener {
        GainSeekBar() {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            int p = seekBar.getProgress();
            try {
                mPuHelper.puSetGain(mPuHelper.puGetGain().minimum + p);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    class SaturationSeekBar implements SeekBar.OnSeekBarChangeListener {
        SaturationSeekBar() {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            int p = seekBar.getProgress();
            try {
                // As with the other bars, a failed write leaves the bar showing the new position
                // while the device keeps its previous value until the next successful write or
                // reset.
                mPuHelper.puSetSaturation(mPuHelper.puGetSaturation().minimum + p);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }
}
