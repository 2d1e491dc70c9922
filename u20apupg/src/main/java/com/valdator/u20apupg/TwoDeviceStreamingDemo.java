/*
 * Drives two USB cameras at once. The constructor wraps each UsbDevice in its own ValdaTorDemo and
 * opens both with auto-run. closeAll later shuts both down on a background AsyncTask, refuses
 * while either is still streaming, and reports completion through the caller's callback.
 */
package com.valdator.u20apupg;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;

import com.melrizo.U20APFwUpdate.AlDevManager;
import com.melrizo.U20APFwUpdate.AlFrame;
import com.melrizo.U20APFwUpdate.CameraException;

import java.lang.ref.WeakReference;

public class TwoDeviceStreamingDemo {
    private AlFrame     mImageBuffer;
    private AlDevManager mDevMng;
    private WeakReference<Context> mWeakContext;
    private ValdaTorDemo mSgDemoA; 
    private ValdaTorDemo mSgDemoB; 
    private LogMessage2UI log;
    // 以下是個標頭的大小，不需要在意
    private static final int SIZE_OF_VERSION = 16;
    // 在 EEPROM 內進行檔案儲存時使用，不需要在意
    private static final int EEPROM_TEST_START_ADDRESS = 8264;

    public TwoDeviceStreamingDemo ( UsbDevice devA, UsbDevice devB, Context con, LogMessage2UI log) {
        MyLog.enter();
        this.log = log;
        mWeakContext = new WeakReference<Context>(con);
        mSgDemoA = new ValdaTorDemo(devA, con, log);
        mSgDemoB = new ValdaTorDemo(devB, con, log);

        Boolean autoRun = true;
        mSgDemoA.openCamera(autoRun);
        mSgDemoB.openCamera(autoRun);
    }

    /**
     * Throws CameraException if either device is streaming. Otherwise it returns at once and the
     * close happens asynchronously, so callers must wait for callback.deviceReady(0) rather than
     * assume the devices are closed on return.
     */
    public void closeAll(OnReadyCallback callback) throws CameraException {
        if (mSgDemoA.isStreaming() || mSgDemoB.isStreaming()) {
            throw new CameraException("it's streaming");
        }
        TaskCloseTwoCamera task = new TaskCloseTwoCamera();
        task.execute(callback); // 會在 background 執行 doInBackground()
    }

    private void close(ValdaTorDemo dev) {
        if (dev != null) {
            dev.closeCamera();
        }
    }

    public class TaskCloseTwoCamera extends AsyncTask<OnReadyCallback, Void, Integer> {

        OnReadyCallback callback;

        @Override
        protected Integer doInBackground(OnReadyCallback... paras) {
            int ret = -1;
            MyLog.d("TaskCloseTwoCamera");
            // paras[0] is the callback handed to execute in closeAll, and it may be null.
            callback = paras[0];
            close(mSgDemoA);
            close(mSgDemoB);
            ret = 0;
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // doInBackground always returns 0, so the callback fires whenever one was supplied; a
            // null callback just means nobody is notified.
            if (result.intValue() == 0 && callback != null) {
                callback.deviceReady(0);
            }
        }
    } // end of TaskCloseTwoCamera
}
