package com.valdator.rdservice.databinding;

import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /** bind throws for a missing view or a root of another type, so inflating each is the check. */
    @Test
    public void everyBindingBindsItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityMainBinding.inflate(inflater);
        ActivityDevUpgradeBinding.inflate(inflater);
        ActivityDevtestBinding.inflate(inflater);
        ActivityInfoBinding.inflate(inflater);
        ActivityLogViewerBinding.inflate(inflater);
        ActivityUsbdummyBinding.inflate(inflater);
        CaptureBinding.inflate(inflater);
        InfoBinding.inflate(inflater);
        LayoutInfoBinding.inflate(inflater);
    }
}
