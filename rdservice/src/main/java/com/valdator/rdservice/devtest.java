/*
 * Runs a fingerprint-reader check when created and reports the collected text log to the calling
 * activity through setResult. The reader library and the bDeviceOpened and bSecuConnected flags
 * are shared as statics on MainActivity; the library is created here if none exists yet. DoOnce
 * decides whether the device must be initialised and permission sought. Once permission is
 * present, DoFunctions runs, either called directly or from the permission broadcast handled by
 * mUsbReceiver. DoFunctions reads the serial through getDeviceSerial, reads device info and
 * captures one image with the LED on, then finishes through finishWithLog or throwError.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;
import ValdaTor.FDxSDKPro.SGFDxDeviceName;
import ValdaTor.FDxSDKPro.SGFDxErrorCode;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Runs a single diagnostic pass on the fingerprint reader and writes each step into stringlog.
 * Every path ends in finishWithLog, which hands the log back to the caller.
 */
public class devtest extends Activity {
    /**
     * One action string is shared by the filter, the PendingIntent and the check in onReceive; all
     * three must match for the permission reply to reach DoFunctions.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.valdator_rd.USB_PERMISSION";
    private boolean bCheckOnce;
    /**
     * True only between registerReceiver in DoOnce and unregisterReceiver in finishWithLog, so a
     * second finish does not unregister twice, which would throw IllegalArgumentException.
     */
    private boolean bRegisteredReceiver;
    private IntentFilter filter;
    private PendingIntent mPermissionIntent;
    /**
     * Set once a permission request has been sent, so a later pass polls instead of asking again.
     * getDeviceSerial clears it on entry.
     */
    private boolean usbPermissionRequested;
    private ProgressDialog pgb;
    /**
     * Log text appended by every step and returned to the caller under the DEVICE_TEST extra.
     */
    private String stringlog = "";
    private String serial = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devtest);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        // To this app only; mutable, as UsbManager adds the device and the answer.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        // The reader library lives in a static on MainActivity and is built here only when no
        // earlier screen has created it.
        if (MainActivity.masterjsgfplib == null)
        {
            String fileDir = this.getFilesDir().getPath();
            MainActivity.masterjsgfplib = new JSGFPLib(this, (UsbManager) getSystemService(Context.USB_SERVICE), fileDir);
        }
        // The dialog is indeterminate and stays up until finishWithLog dismisses it.
        pgb = ProgressDialog.show(this, "ValdaTor Diagnostics", "Running Diagnostics", true);
        // DoOnce runs at once on the main thread. When it must wait for a permission answer it
        // returns, and the flow resumes in mUsbReceiver.
        DoOnce();
    }

    /**
     * Sets RESULT_OK on every path, error paths included, so the caller can tell success from
     * failure only by reading the log text, such as the SUCCESS line.
     */
    public void finishWithLog() {
        if (pgb != null)
        {
            pgb.dismiss();
        }
        Intent result = new Intent();
        result.putExtra("DEVICE_TEST", stringlog);
        setResult(RESULT_OK, result);
        if (bRegisteredReceiver)
        {
            unregisterReceiver(mUsbReceiver);
            bRegisteredReceiver = false;
        }
        this.finish();
    }

    public void DoOnce()
    {
        UsbDevice usbDevice = MainActivity.masterjsgfplib.GetUsbDevice();
        // The permission reply is delivered to this receiver.
        registerReceiver(mUsbReceiver, filter);
        bRegisteredReceiver = true;
        if (usbDevice != null)
        {
            String firmware = usbDevice.getVersion();
            stringlog += "\nFP Firmware version" + firmware;
            if (!MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice))
            {
                // A device without permission cannot be assumed open, so the flag is cleared to
                // force the init path below.
                MainActivity.bDeviceOpened = false;
            }
        }
        if (MainActivity.bDeviceOpened == false) {
            String fileDir = this.getFilesDir().getPath();
            MainActivity.masterjsgfplib.Open(fileDir);

            // A result other than SGFDX_ERROR_NONE is logged with its numeric code and ends the
            // check through throwError.
            long error = MainActivity.masterjsgfplib.Init(SGFDxDeviceName.SG_DEV_AUTO);

            if (error != SGFDxErrorCode.SGFDX_ERROR_NONE) {
                if (MainActivity.bSecuConnected == false) {
                    throwError(2);
                }
                stringlog += "\nInit Device returned "+error;
                throwError(3);
            } else {
                UsbDevice usbDevice1 = MainActivity.masterjsgfplib.GetUsbDevice();
                if (usbDevice1 == null) {
                    Toast.makeText(this, "ValdaTor Device not connected", Toast.LENGTH_LONG).show();
                    stringlog += "\nValdaTor Device not connected";
                    throwError(2);
                } else {
                    String firmware = usbDevice1.getVersion();
                    stringlog += "\nFP Firmware version" + firmware;
                    if (!MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice1)) {
                        // On the first pass the request is sent and DoOnce returns; the answer
                        // arrives in mUsbReceiver, which calls DoFunctions or throwError(9).
                        if (!usbPermissionRequested) {
                            usbPermissionRequested = true;
                            MainActivity.masterjsgfplib.GetUsbManager().requestPermission(usbDevice1, mPermissionIntent);
                        } else {
                            //wait up to 20 seconds for the system to grant USB permission
                            int countSleeps = 0;
                            boolean hasPermission = MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice1);
                            // countSleeps runs from 0 to 400, so the loop makes at most 401 sleeps
                            // of 50 ms, about 20 seconds, and blocks the calling thread
                            // throughout.
                            while ((hasPermission == false) && (countSleeps <= 400)) {
                                countSleeps++;
                                hasPermission = MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice1);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        // The product ID is logged in upper-case hex; for example, 8705 is logged
                        // as 2201.
                        String productId = Integer.toHexString(usbDevice1.getProductId()).toUpperCase();
                        stringlog += "\nDevice PID :" + productId;
                        DoFunctions();
                    }
                }
            }
        }
        else
        {
            // The device is already open with permission, so init is skipped and the checks start
            // directly.
            DoFunctions();
        }

    }
    /**
     * Runs the checks in a fixed order: serial, device info, one image capture, then the serial
     * length test. Any exception in these steps is caught and reported as code 7.
     */
    public void DoFunctions() {
        try {
            String sn = getDeviceSerial();
            stringlog += "\ndevice serial is " + sn;

            SGDeviceInfoParam devInfo = new SGDeviceInfoParam();
            long error = MainActivity.masterjsgfplib.GetDeviceInfo(devInfo);
            // Failing to read device info ends the check with code 5, before the LED is touched or
            // any capture happens.
            if (error != SGFDxErrorCode.SGFDX_ERROR_NONE) {
                throwError(5);
                return;
            }

            int imageWidth = devInfo.imageWidth;
            int imageHeight = devInfo.imageHeight;
            // One byte per width-by-height position; for example, a 260 by 300 image gives a
            // 78000-byte buffer.
            byte[] buffer = new byte[imageWidth * imageHeight];

            MainActivity.masterjsgfplib.SetLedOn(true);
            stringlog += "\nLED switched on";
            int timeout = 10000;

            byte[] defaultPass = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

            error = MainActivity.masterjsgfplib.GetImageEx(buffer, timeout, 50, defaultPass);

            // The LED is switched off right after capture, whatever GetImageEx returned. The
            // capture result is only logged and does not decide success.
            MainActivity.masterjsgfplib.SetLedOn(false);
            stringlog += "\nGetimage returned " + error;
            stringlog += "\nLED switched off";

            // Check if serial is ok. If not, make error.
            String serialnumber = sn.trim();
            // trim also strips trailing NUL characters left by the byte conversion, since it
            // removes every char at or below U+0020. A serial is accepted from 12 characters up;
            // the "error" fallback trims to 5 and so takes the code 1 path.
            if(serialnumber.length() < 12)
            {
                throwError(1);
                return;
            }
            else
            {
                serial = serialnumber;
            }

            // Reached only after every check above has passed.
            stringlog += "\nSUCCESS : Device is working properly";
            finishWithLog();
        }
        catch(Exception e)
        {
            throwError(7);
        }

    }
    /**
     * Returns the device serial as text, or "error" when Init fails, no USB device is found,
     * permission is still missing, or OpenDevice(0) fails. Because usbPermissionRequested is
     * cleared on entry, a call without permission sends a fresh request and returns "error" at
     * once. On success it also sets bDeviceOpened.
     */
    public String getDeviceSerial()
    {
        String devSn="error";
        usbPermissionRequested = false;
        if( MainActivity.masterjsgfplib.Init(SGFDxDeviceName.SG_DEV_AUTO) != 0 ){
        } else {
            UsbDevice usbDevice= MainActivity.masterjsgfplib.GetUsbDevice();
            if (usbDevice == null) {
            }
            else {
                boolean bRet = MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice);
                if (!bRet) {
                    //Handle device intent for the device :: Requesting User Permission
                    //Just Once -- if not available and already requested, do not request again
                    if(!usbPermissionRequested){
                        usbPermissionRequested=true;
                        MainActivity.masterjsgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
                    } else {
                        //wait up to 20 seconds for the system to grant USB permission
                        int countSleeps=0;
                        bRet = MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice);
                        // Uses the same bounded poll as DoOnce: at most 401 checks 50 ms apart.
                        while ((bRet == false) && (countSleeps <= 400)){
                            countSleeps++;
                            bRet = MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if(bRet==true) {
                    //now, open device
                    long error = MainActivity.masterjsgfplib.OpenDevice(0);
                    if (error!= 0){
                    }
                    else {
                        //success
                        MainActivity.bDeviceOpened=true;
                        SGDeviceInfoParam info = new SGDeviceInfoParam();
                        MainActivity.masterjsgfplib.GetDeviceInfo(info);
                        // The serial bytes are decoded with the platform default charset; any
                        // padding is left for the caller's trim.
                        devSn = new String(info.deviceSN ());
                    }
                }
            }
        }
        return devSn;
    }
    /**
     * Handles only the permission reply and ignores other actions. Registered without a handler,
     * it runs on the main thread.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String productId = "";
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself, so replies are processed one at a time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    productId = Integer.toHexString(device.getProductId()).toUpperCase();
                    // A missing EXTRA_PERMISSION_GRANTED counts as denied, because of the false
                    // default.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        stringlog +="\nPermission granted";
                        stringlog +="\nProduct ID : "+productId;
                        DoFunctions();
                    }
                    else
                    {
                        stringlog +="\nPermission not granted";
                        throwError(9);
                    }
                }
            }
        }
    };
    /**
     * Appends the message for the code and then finishes. Code 0, and any code without a case,
     * adds no text but still finishes.
     */
    public void throwError(int errorCode)
    {
        switch(errorCode)
        {
            case 9:
                stringlog += "\nError : Permission not granted";
                break;

            case 7:
                stringlog += "\nError : Exception while reading device information";
                break;

            case 5:
                stringlog += "\nError : Error reading device information";
                break;

            case 3:
                stringlog += "\nError : Error Initalizing ValdaTor Device";
                break;

            case 2:
                stringlog += "\nError : Device not detected";
                stringlog += "\nError : Please check OTG settings or USB connector";
                break;

            case 1:
                stringlog += "\nError : Unable to read Serial Number";
                break;

            case 0:
                break;
        }
        finishWithLog();
    }
}
