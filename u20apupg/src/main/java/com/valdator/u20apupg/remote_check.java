/*
 * Runs a firmware upgrade on the first attached USB device as a short-lived Activity that hands a
 * result back to whatever started it. onCreate shows a spinner, arms a 15-second fallback on the
 * Handler, then doInit opens the camera through ValdaTorDemo with an OpenCameraCallback. The
 * public doUpgrade cancels the fallback and starts the upgrade with a FirmwareUpgradeCallback,
 * while returnfromhere cancels it and finishes the activity. Each exit path shown sets RESULT_OK
 * with the same message.
 */
package com.valdator.u20apupg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;

public class remote_check extends Activity {

    ValdaTorDemo mSgDemo;
    public ProgressDialog mWaitProgress;
    UsbDevice selectedUdev;
    Handler handler;
    /**
     * Firmware image name handed to ValdaTorDemo.upgrade.
     */
    final String FW_DEMO_NEW = "AU3826_GC2145_v0106_U20_WBF.bin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_check);
        // The dialog is cancelable, so the user can dismiss the spinner while the activity keeps
        // running.
        waitProgressShow("Upgrading Firmware");
        handler = new Handler();
        // Fallback after 15000 ms for when neither the open nor the upgrade calls back. It returns
        // RESULT_OK with the same message as returnfromhere; doUpgrade cancels it, so a running
        // upgrade is awaited.
        handler.postDelayed(new Runnable() {
            public void run() {
                waitProgressDismiss();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("UPGRADE_RESULT", "Upgrade operation completed. Please disconnect and reconnect the biometric device for further use.");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }, 15000);
        doInit();
    }

    private void doInit() {
        final UsbManager manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        selectedUdev = null;
        // Only the first device in the map's iteration order is taken. With no device attached,
        // selectedUdev stays null and is passed to ValdaTorDemo as is.
        while (iterator.hasNext()) {
            selectedUdev = iterator.next();
            break;
        }

        mSgDemo = new ValdaTorDemo(selectedUdev, this);
        mSgDemo.openCamera(new OpenCameraCallback(this));
    }


    public void doUpgrade() {
        // Passing null clears every pending runnable on this handler, including the 15000 ms
        // fallback, so the timer cannot finish the activity while the upgrade runs.
        handler.removeCallbacksAndMessages(null);
        mSgDemo.upgrade(FW_DEMO_NEW, new FirmwareUpgradeCallback(this));
    }


    /**
     * The result sent back is the same for every value of error.
     */
    public void returnfromhere(int error) {
        // Cancelling first keeps the fallback from firing after this and calling setResult and
        // finish a second time.
        handler.removeCallbacksAndMessages(null);
        waitProgressDismiss();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("UPGRADE_RESULT", "Upgrade operation completed. Please disconnect and reconnect the biometric device for further use.");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Posted to the UI thread so it can be called from any thread, and mWaitProgress is assigned
     * inside that post.
     */
    private void waitProgressShow(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWaitProgress = new ProgressDialog(remote_check.this);
                mWaitProgress.setMessage(msg);
                mWaitProgress.setCancelable(true);
                mWaitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mWaitProgress.show();
            }
        });
    }

    /**
     * Also posted to the UI thread, so a dismiss queued after a show runs after the show and acts
     * on the dialog it created.
     */
    private void waitProgressDismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWaitProgress.dismiss();
            }
        });
    }

}
