/*
 * Streams from two USB cameras for a fixed time and polls frames from both in step. Each device's
 * open callback starts its camera, and the start callback counts successes in the shared
 * readyCount. Once both have started, it launches a polling thread that fetches an image from each
 * device about every 200 ms. It also launches a one-shot timer that, after STREAMING_TIME seconds,
 * stops the thread, waits for it and then stops both cameras.
 */
package com.valdator.u20apupg;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;

import com.melrizo.U20APFwUpdate.CameraException;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TwoDeviceStreamingSequentialDemo {
    private final int TEST_DEV_COUNT = 2;
    private WeakReference<Context> mWeakContext;
    private ValdaTorDev mSgDemoA;
    private ValdaTorDev mSgDemoB;
    private LogMessage2UI log;
    /**
     * Incremented from each device's start callback and never reset, so the polling thread and
     * timer start only on the call that brings it to exactly 2.
     */
    private int readyCount = 0;
    FramePollingThread framePollingThread;

    // 以下是個標頭的大小，不需要在意
    private static final int SIZE_OF_VERSION = 16;
    // 在 EEPROM 內進行檔案儲存時使用，不需要在意
    private static final int EEPROM_TEST_START_ADDRESS = 8264;
    private static final int STREAMING_TIME = 10; //seconds

    public TwoDeviceStreamingSequentialDemo(UsbDevice devA, UsbDevice devB, Context con,
            LogMessage2UI log) {
        this.log = log;
        mSgDemoA = new ValdaTorDev(devA, con, log);
        mSgDemoB = new ValdaTorDev(devB, con, log);

        // open returns before the camera is ready; streaming starts later from the open and start
        // callbacks, not here.
        mSgDemoA.open();
        mSgDemoB.open();
    }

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

    private void startFramePolling() {
        framePollingThread = new FramePollingThread();
        // Pause is cleared before start so checkPause in run returns at once instead of sleeping
        // in 300 ms steps.
        framePollingThread.setPause(false);
        framePollingThread.setRunning(true);
        framePollingThread.start();
    }

    private void stopFramePolling() {
        framePollingThread.setRunning(false);
        framePollingThread.isInterrupted();
        try {
            // Waiting here lets the loop finish its current delay and any fetch in progress before
            // the timer goes on to stop the cameras.
            framePollingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    private void startTimer() {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                log.write("Time's up");
                stopFramePolling();
                mSgDemoA.stopCamera();
                mSgDemoB.stopCamera();
                // Cancelling from inside the task ends the timer's thread once this single run is
                // done.
                timer.cancel();
            }
        };
        // STREAMING_TIME is in seconds, so 10 becomes a 10000 ms delay counted from when both
        // cameras have started.
        timer.schedule(timerTask, STREAMING_TIME * 1000);
    }

    class FramePollingThread extends Thread implements Runnable {

        private volatile boolean running = true;
        private boolean isPause = true;
        private boolean go2End = false;
        long nextPollingTime;

        private final int DELAY_MILLI_S = 30;
        private final int POLLING_IMAGE_MILLI_S = 200;

        public void setRunning(boolean flag) {
            running = flag;

        }

        public void setPause(boolean flag) {
            isPause = flag;
        }

        protected boolean isRunning() {
            return this.running;
        }
        
        private void doImageRoutine() {
            long now = System.currentTimeMillis();
            // Rate limits fetches independently of the loop delay. With nextPollingTime at 1200,
            // calls at 1000 and 1180 return early, and a call at 1210 fetches and moves the next
            // time to 1410, so images come about every 200 to 230 ms.
            if (now < nextPollingTime) {
                return;
            } else {
                nextPollingTime = now + POLLING_IMAGE_MILLI_S;
            }
            // Both devices share one try, so an exception from device A skips device B for this
            // round, and the next attempt waits for the new polling time.
            try {
                MyLog.d("getImage");
                mSgDemoA.getImage();
                mSgDemoB.getImage();
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }

        private void doDelay(long milliSecond) {
            try {
                Thread.sleep(milliSecond); // less delay, loading of the cpu will be heavy
            } catch (InterruptedException e) {
                go2End = true;
                MyLog.d(e.toString());
            }
        }

        private void checkPause(long milliSecond) {
            while (isPause) { // if it should be paused, sleep for a while.
                try {
                    Thread.sleep(milliSecond);
                } catch (InterruptedException e) {
                    go2End = true;
                    MyLog.d(e.toString());
                }
            }
        }

        @Override
        public void run() {
            MyLog.enter();

            // Starting one interval ahead delays the first fetch by about 200 ms after the thread
            // begins.
            nextPollingTime = System.currentTimeMillis() + POLLING_IMAGE_MILLI_S;

            while (running) {
                checkPause(300);
                if (go2End) break;
                doImageRoutine();
                doDelay(DELAY_MILLI_S);
            } // end of while
            MyLog.leave();
        } // end of run()

    } // end of class

    class ValdaTorDev extends ValdaTorDemo {

        public ValdaTorDev(UsbDevice usbdev, Context con, LogMessage2UI log) {
            super(usbdev, con, log);
        }

        public void open() {
            // open Camera then Start Camera as callback
            mCameraH.open(new TwoDevOpenCameraCallback());
        }

        class TwoDevOpenCameraCallback implements OnReadyCallback {

            @Override
            public int deviceReady(int errCode) {
                MyLog.enter();
                // Only a successful open goes on to start the camera; a failed open is ignored, so
                // readyCount never reaches 2 and polling never starts.
                if (errCode == 0) {
                    try {
                        startCamera(DEFAULT_PREVIEW_MODE, new TwoDevStartCameraCallback());
                    } catch (CameraException e) {
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        } // end of class TwoDevOpenCameraCallback

    } // end of class ValdaTorDev

    public class TaskCloseTwoCamera extends AsyncTask<OnReadyCallback, Void, Integer> {

        OnReadyCallback callback;

        @Override
        protected Integer doInBackground(OnReadyCallback... paras) {
            int ret = -1;
            MyLog.d("TaskCloseTwoCamera");
            callback = paras[0];
            close(mSgDemoA);
            close(mSgDemoB);
            ret = 0;
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result.intValue() == 0 && callback != null) {
                callback.deviceReady(0);
            }
        }
    } // end of TaskCloseTwoCamera

    class TwoDevStartCameraCallback implements OnReadyCallback {

        @Override
        public int deviceReady(int errCode) {
            MyLog.enter();
            if (errCode == 0) {
                readyCount++;
                // The second successful start, from whichever device finishes last, triggers
                // polling and the timer together.
                if (readyCount == TEST_DEV_COUNT) {
                    startFramePolling(); // will polling and get image
                    startTimer();        // will finished streaming after streaming time
                }
            }
            return 0;
        }
    }

}
