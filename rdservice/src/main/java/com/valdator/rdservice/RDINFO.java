/*
 * Reports the serial number of the attached USB device handled by the shared JSGFPLib object back
 * to the calling activity, together with a fixed level-0 service status. onCreate prepares the
 * library object and a package-bound USB permission broadcast, then DoOnce picks one of three
 * paths: read the serial of a device that is already open, open the device and read it, or ask the
 * user for USB permission. In the last case mUsbReceiver carries on the same path when the answer
 * arrives. The activity only finishes itself through returnfromActivity, which packs the serial
 * into DeviceInfo XML, sets the result and unregisters the receiver. The open flags in
 * MainActivity and SGIRDService are shared with other code, and this class resets them before it
 * reopens the device.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGFDxDeviceName;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class RDINFO extends Activity {

    /**
     * Action string of the permission broadcast; the same value builds both mPermissionIntent and
     * filter, so the answer from UsbManager reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.valdator_rd.USB_PERMISSION";

    private PendingIntent mPermissionIntent;
    private IntentFilter filter;
    /**
     * Set before the first USB permission request, so a later run of DoOnce does not open a second
     * system dialog.
     */
    private boolean usbPermissionRequested;
    /**
     * True while mUsbReceiver is registered; returnfromActivity clears it so onDestroy does not
     * unregister the receiver a second time, which would throw IllegalArgumentException.
     */
    private boolean bRegisteredReceiver;

    /**
     * Request code shared by requestPermission and onRequestPermissionsResult for the storage and
     * phone-state request.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Guards the serial read and the result, because both DoOnce and mUsbReceiver can reach that
     * step; only the first one to get there returns.
     */
    private boolean bCheckOnce;


    /**
     * Handles the user's answer to the USB permission dialog opened in DoOnce; broadcasts with any
     * other action are ignored.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the anonymous receiver object itself, not on the activity.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) //user has allowed this device
                    {
                        // Product id as upper-case hex without leading zeros, e.g. 0x20ab gives
                        // "20AB"; it is passed to DeviceSetup.setupParams below.
                        String productId = Integer.toHexString(usbDevice.getProductId()).toUpperCase();
                        DevFunctions.appendLog("USB Permission granted");
                        if(!bCheckOnce) {
                            bCheckOnce = true;
                            // Clearing the open flag makes getDeviceSerial run Init and OpenDevice
                            // now that access has been granted.
                            MainActivity.bDeviceOpened = false;
                            SGIRDService.bShouldNotOpen = false;

                            String  serial = getDeviceSerial();
                            // Anything shorter than 12 characters, including getDeviceSerial's own
                            // "error", is reported as "error".
                            if (serial.length() < 12)
                                serial = "error";
                            DeviceSetup.setupParams(productId);
                            RDINFO.this.returnfromActivity(serial);
                        }
                    }
                    else {
                        // A denied request still ends with RESULT_OK, but with an empty serial, so
                        // srno is empty and pass is "N".
                        DevFunctions.appendLog("No USB Permission");
                        RDINFO.this.returnfromActivity("");
                    }
                }
            }
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result decides, which is WRITE_EXTERNAL_STORAGE in
        // requestPermission's array; on grant the device flow starts in DoOnce, and on denial an
        // empty DeviceInfo is returned.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    DevFunctions.appendLog("Got filewrite permission");
                    DoOnce();
                }else{
                    DevFunctions.appendLog("Denied filewrite permission");
                    RDINFO.this.returnfromActivity("");
                }
            }
        }
    }



//////// Read Serial Number //////

    public String getDeviceSerial() {
        // Buffer for the 16-byte serial; new String(sn) keeps trailing zero bytes as NUL
        // characters, and returnfromActivity removes them with trim().
        byte[] sn = new byte[16];
        DevFunctions.appendLog("Opening Device to read Serial\n");
        // Opens the device only when no earlier open is recorded in MainActivity.bDeviceOpened and
        // no capture is running; otherwise the caller gets "error" without the hardware being
        // touched.
        if (!MainActivity.bDeviceOpened && !Capture.devInuse) {
            MainActivity.masterjsgfplib.Init(SGFDxDeviceName.SG_DEV_AUTO);
            DevFunctions.appendLog("Device Open : " + MainActivity.masterjsgfplib.OpenDevice(SGFDxDeviceName.SG_DEV_AUTO) + "\n");
            // The device stays marked open whether or not the read below succeeds.
            MainActivity.bDeviceOpened = true;
            SGIRDService.bShouldNotOpen = false;
            long iError = MainActivity.masterjsgfplib.ReadSerialNumber(sn);
            if (iError == 0) {
                // A successful read is also cached in preferences under the key "serial".
                PreferrenceConnector.writeString(getBaseContext(), "serial", new String(sn));
                return new String(sn);
            } else {
                return "error";
            }
        } else {
            return "error";
        }
    }


    ///// Open the device if needed and return device info /////

    public  void DoOnce(){
        // Registered before any permission request so the answer broadcast cannot be missed; it
        // stays registered until returnfromActivity or onDestroy.
        registerReceiver(mUsbReceiver, filter);
        bRegisteredReceiver = true;
        UsbDevice usbDev = MainActivity.masterjsgfplib.GetUsbDevice();
        // A missing device, or one without USB permission, forces the Init path below whatever the
        // shared open flag says; so the final else branch only runs with a non-null usbDev that
        // has permission.
        if (usbDev==null)
            MainActivity.bDeviceOpened = false;
        else{
            if (!MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDev)) { //check for USB permission
                MainActivity.bDeviceOpened = false;
            }
        }

        if (!MainActivity.bDeviceOpened){
            // Init auto-detects the model; a non-zero code ends the activity with an empty serial.
            long iError = MainActivity.masterjsgfplib.Init(SGFDxDeviceName.SG_DEV_AUTO); //Initialize device (auto-detect)
            if (iError != 0) {
                RDINFO.this.returnfromActivity("");
            }
            else{
                UsbDevice usbDevice = MainActivity.masterjsgfplib.GetUsbDevice(); //Get USB Device object
                if (usbDevice != null){ //check if device really connected
                    boolean hasPermission = MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice);
                    if (!hasPermission) { //check for USB permission
                        // The request is sent only once; the answer arrives asynchronously in
                        // mUsbReceiver, which continues the flow.
                        if (!usbPermissionRequested) { //check if permission request already sent
                            usbPermissionRequested = true;
                            MainActivity.masterjsgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent); //Requests user permission to connect to the USB device.
                        }
                    }else{
                        // Permission is already held, so the serial is read now with the same
                        // steps mUsbReceiver takes after a grant.
                        if(!bCheckOnce) {
                            bCheckOnce = true;
                            String  serial = getDeviceSerial();
                            if (serial.length() < 12)
                                serial = "error";
                            DeviceSetup.setupParams(Integer.toHexString(usbDevice.getProductId()).toUpperCase());
                            RDINFO.this.returnfromActivity(serial);
                        }
                    }
                }
            }
        }else{
            // Device already open with permission: the serial is read directly without Init, and
            // the string goes to returnfromActivity as read, without the 12-character check used
            // on the other paths.
            byte[] sn = new byte[16];
            MainActivity.masterjsgfplib.ReadSerialNumber(sn);
            String serial = new String(sn);
            DeviceSetup.setupParams(Integer.toHexString(usbDev.getProductId()).toUpperCase());
            RDINFO.this.returnfromActivity(serial);
        }
    }


    /**
     * Checks WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE together; if either is missing both are
     * requested and onRequestPermissionsResult continues, otherwise DoOnce runs at once.
     */
    private void requestPermission(Activity activity){
        int wrtpermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int phstpermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE);

        boolean perm = wrtpermission == PackageManager.PERMISSION_GRANTED &&
                phstpermission == PackageManager.PERMISSION_GRANTED;

        if (!perm){
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                    REQUEST_WRITE_STORAGE
            );
        }else{
            DevFunctions.appendLog("Has filewrite permission");
            DoOnce();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsbManager usbManager;
        MainActivity.filePath =  getFilesDir().getPath();

        DevFunctions.appendLog("***** START RD Info *****\n");

        DevFunctions.appendLog("RD Service Version :" + getString(R.string.version_build)+ "\n");

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        mediaStorageDir.getPath();
        File file =  getFilesDir();
        String ddir = file.getPath();

        // The library object is shared through MainActivity and created only when none exists yet;
        // it gets the USB manager and the app's private files directory.
        if (MainActivity.masterjsgfplib == null) {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            MainActivity.masterjsgfplib = new JSGFPLib(this, usbManager, ddir);
        }

        // USB permission broadcast, to this app only (mutable: UsbManager adds the device and the answer)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        else
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), 0);
        // Matches only the permission action, so mUsbReceiver is only woken for permission
        // answers.
        filter = new IntentFilter(ACTION_USB_PERMISSION);

        //// Read device info directly
        DoOnce();
    }

    /**
     * Builds the DEVICE_INFO and RD_SERVICE_INFO extras, sets the result and finishes; any serial
     * passed in becomes srno after trimming.
     */
    public void returnfromActivity(String serial){
        String version = getString(R.string.version_build);
        String pass ="N";
        // Only serials longer than 10 characters, so real reads and not "" or "error", are checked
        // for password protection; the others report pass "N".
        if (serial.length() > 10) {
            pass = DevFunctions.ispasswordprotected();
        }

        // rdsVer, rdsId and mi come from static staging fields in MainActivity and DeviceSetup;
        // srno is trimmed so NUL or space padding from the 16-byte read is dropped.
        String sDeviceInfo = "<DeviceInfo rdsVer=\"" + MainActivity.RDSVer_staging +
                "\" dpId=\"VALDATOR.SGI\" rdsId=\"" + DeviceSetup.rdsId_staging + "\"  mi=\"" + DeviceSetup.mi_staging + "\" >" +
                "<additional_info><Param name=\"version\" value=\""+ version + "\" />" +
                "<Param name=\"srno\" value=\"" + serial.trim() + "\" />" +
                "<Param name=\"pass\" value=\"" + pass + "\" />" +
                "</additional_info></DeviceInfo>";

        DevFunctions.appendLog("*****END RD Info *****\n");

        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", sDeviceInfo);
        // Status is fixed to NOTREADY and the interface paths are constant strings, whatever the
        // device state.
        intent.putExtra("RD_SERVICE_INFO", "<RDService status=\"" + "NOTREADY" + "\" info=\"ValdaTor India Registered device level 0\">" +
                "<Interface id=\"CAPTURE\" path=\"com.valdator.rdservice.Capture\" /><Interface id=\"DEVICEINFO\" path=\"com.valdator.rdservice.Info\" />" +
                "</RDService>");
        // RESULT_OK is used on every outcome; failures only show as an empty or "error" srno.
        setResult(Activity.RESULT_OK, intent);
        unregisterReceiver(mUsbReceiver);
        bRegisteredReceiver = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // still waiting for the USB permission answer
        if (bRegisteredReceiver) {
            unregisterReceiver(mUsbReceiver);
        }
        super.onDestroy();
    }
}
