/*
 * Answers a capture request only after reader access, serial, integrity and registration checks
 * pass; the failures covered here finish with an error PidData. State is shared through statics of
 * MainActivity and SGIRDService. masterjsgfplib holds the reader, bDeviceOpened records whether it
 * is open, and devInuse keeps a second capture off it. bCheckOnce lets only the first of DoOnce or
 * the USB permission broadcast read the serial and call StartChecks. Registration resumes through
 * onActivityResult, onSafetyNetCompleted, ShowAlert and returnStart.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.valdator.rdservice.MainActivity.RDSVer_prod;
import static com.valdator.rdservice.MainActivity.RDSVer_staging;
import static com.valdator.rdservice.MainActivity.bDeviceOpened;
import static com.valdator.rdservice.MainActivity.bisManaged;
import static com.valdator.rdservice.MainActivity.filePath;
import static com.valdator.rdservice.MainActivity.tstEnv;
import static com.valdator.rdservice.SGIRDService.bShouldNotOpen;

/**
 * Activity that answers a CAPTURE request: PID_OPTIONS in, PID_DATA out with RESULT_OK. It follows
 * Info's flow: onCreate, then requestPermission, then DoOnce, then USB permission, then
 * getDeviceSerial, then StartChecks, with the registration checks through DeviceSetup (aCode 1),
 * which end in returnStart or ShowAlert. returnStart runs the capture off the UI thread.
 */
public class Capture extends Activity {

	/**
	 * Broadcast that UsbManager sends with the user's USB permission answer; mUsbReceiver acts on
	 * it.
	 */
	private PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.example.valdator_rd.USB_PERMISSION";
	private IntentFilter filter;
	/**
	 * Set by whichever path first reads the serial and calls StartChecks, so a later DoOnce or
	 * permission broadcast in the same activity skips that work.
	 */
	private boolean bCheckOnce;
	private boolean registeredReceiver = false;
	/**
	 * Keeps DoOnce from raising the USB permission dialog a second time.
	 */
	private boolean usbPermissionRequested;
	/**
	 * Set only when a stale sync starts gclientSetup, and read by onSafetyNetCompleted to pick
	 * DeviceSetup.Init mode 1 instead of 0.
	 */
	private boolean b24check = false;

	// Error codes of the RD specification for answers given without a capture
	private static final int RD_ERR_DEVICE_IN_USE = 710;
	private static final int RD_ERR_DEVICE_NOT_READY = 720;
	private static final int RD_ERR_INTERNAL = 999;

	/**
	 * True while a capture holds the reader. Info and RDINFO then leave the reader alone.
	 */
	static boolean devInuse = false;
	/**
	 * Both are set in onCreate; callingPackage is what returnStart matches against the whitelist.
	 */
	static String callingActivity = "";
	static String callingPackage = "";

	ProgressDialog progress;
	/**
	 * Base64 face image handed in by the caller as FACE_DATA; its presence selects the face (PA)
	 * flow of sgi_capture.
	 */
	String faceData = "";
	String serviceID = "";
	String pidOptions = "";
	String idHash;
	/**
	 * serial and idHash are set by StartChecks and handed to DeviceSetup in onSafetyNetCompleted;
	 * idHash is the Base64 SHA-256 of the trimmed serial.
	 */
	String serial = "";

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					DevFunctions.appendLog("Got filewrite permission");
					DoOnce();

				} else {
					DevFunctions.appendLog("Denied filewrite permission");
					// A denial still goes through StartChecks, whose "error" serial ends the
					// request with error 720.
					StartChecks("error");
				}
			}

		}

	}

	/**
	 * If the permission set for this Android version is already held, the method continues
	 * straight to DoOnce; otherwise it asks for it, and the answer continues in
	 * onRequestPermissionsResult.
	 */
	private void requestPermission(Activity context) {
		int permissionCheckWrite = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionCheckPhone = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_PHONE_STATE);

		int permissionNotification = ContextCompat.checkSelfPermission(context,
				Manifest.permission.POST_NOTIFICATIONS);

		// Same permission sets as Info: notifications and phone state on Android 13+, storage and
		// phone state below.
		boolean hasPermission = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )?(permissionCheckPhone == PermissionChecker.PERMISSION_GRANTED && permissionNotification== PermissionChecker.PERMISSION_GRANTED): (permissionCheckWrite == PermissionChecker.PERMISSION_GRANTED && permissionCheckPhone == PermissionChecker.PERMISSION_GRANTED);

		if (!hasPermission) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

				ActivityCompat.requestPermissions(context, new String[]{
								Manifest.permission.POST_NOTIFICATIONS,
								Manifest.permission.READ_PHONE_STATE
						},
						REQUEST_WRITE_STORAGE);
			} else {
				ActivityCompat.requestPermissions(context, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_PHONE_STATE
						},
						REQUEST_WRITE_STORAGE);
			}
		} else {
			DevFunctions.appendLog("Has filewrite permission");
			DoOnce();
		}

	}

	/**
	 * Opens the reader only when it is neither open nor held by a capture, then stores the serial
	 * and the password state in preferences. It returns "error" when the reader is busy or the
	 * serial read fails. The String is built from all 16 bytes, so callers trim it.
	 */
	public String getDeviceSerial(){

		byte[] serialBuffer = new byte[16];
		DevFunctions.appendLog("Opening Device to read Serial\n");
		if(!bDeviceOpened && !devInuse){
			MainActivity.masterjsgfplib.Init(ValdaTor.FDxSDKPro.SGFDxDeviceName.SG_DEV_AUTO);
			long error = MainActivity.masterjsgfplib.OpenDevice(ValdaTor.FDxSDKPro.SGFDxDeviceName.SG_DEV_AUTO);
			DevFunctions.appendLog("Device Open : " + error+"\n");
			bDeviceOpened = true;
			bShouldNotOpen = false;
			// bDeviceOpened is already true here, so a failed read still leaves the reader marked
			// open.
			error = MainActivity.masterjsgfplib.ReadSerialNumber(serialBuffer);
			if ( error != 0 ) {
				return "error";
			}

			PreferrenceConnector.writeString(getBaseContext(),"serial",new String(serialBuffer));
			String passwordProtected = DevFunctions.ispasswordprotected();
			PreferrenceConnector.writeString(getBaseContext(),"devpass",passwordProtected);
		}else{
			return "error";
		}

		return new String(serialBuffer);
	}

	public JSGFPLib getSgFpLib() {
		return MainActivity.masterjsgfplib;
	}

	/**
	 * Runs the capture once the registration checks are through: the readiness rules of
	 * Info.returnfromActivity, then the whitelist, then SGIRDService off the UI thread while
	 * devInuse holds the reader. DeviceSetup may call this from its network thread.
	 */
	public void returnStart(){

		if(!PreferrenceConnector.readString(this, "invalidDevice", "False").equals("False")){
			DevFunctions.appendLog("Root Check Failed\n");
			returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			return;
		}

		// IMPORTANT and UPDATE: messages from the server block the device, as they do in Info.
		String fromserver = PreferrenceConnector.readString(this, "rdsMsg", "");
		if(fromserver.contains("IMPORTANT") || fromserver.contains("UPDATE:")){
			DevFunctions.appendLog("RDS Message : " + fromserver);
			returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			return;
		}

		// "all" lets any app capture. Other entries are package names separated by ';', ',' or
		// blanks.
		String whitelist = PreferrenceConnector.readString(this, "whitelist", "all");
		boolean whitelisted = false;
		// Example: the whitelist "com.a.app; com.b.app" splits into two names, and the capture
		// goes ahead only if callingPackage equals one of them.
		for (String app : whitelist.split("[;,\\s]+")) {
			if (app.equals("all") || app.equals(callingPackage)) {
				whitelisted = true;
			}
		}
		if(!whitelisted){
			DevFunctions.appendLog("Application not whitelisted : " + callingPackage);
			returnError(RD_ERR_INTERNAL, "Application not whitelisted");
			return;
		}

		serviceID = DeviceSetup.getDeviceInstanceID(this);
		// A non-empty FACE_DATA selects the face flow, and fidSize is its decoded length; for
		// example 8 Base64 characters without padding decode to 6 bytes.
		final boolean isPAFlow = faceData != null && faceData.length() > 0;
		final int fidSize = isPAFlow ? Base64.decode(faceData, Base64.DEFAULT).length : 0;
		final String dc = PreferrenceConnector.readString(this, "dc", "");
		final String certchain = PreferrenceConnector.readString(this, "certchain", "");

		// Set before the worker starts and cleared in its finally block, so even a capture that
		// throws frees the reader for the next request.
		devInuse = true;
		DevFunctions.appendLog("Start Capture");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is created on the UI thread before the worker starts and dismissed on
				// the UI thread after it, so progress is always set when dismiss runs.
				progress = ProgressDialog.show(Capture.this, "ValdaTor RD Service", "Place Finger", true);

				new Thread(new Runnable() {
					@Override
					public void run() {
						String pidData;
						try {
							SGIRDService sgiRDService = new SGIRDService();
							sgiRDService.init(Capture.this, dc, certchain, "");
							pidData = sgiRDService.sgi_capture(pidOptions, isPAFlow, fidSize);
						} catch (RuntimeException e) {
							DevFunctions.appendLog("Capture error : " + e);
							pidData = errorPidData(RD_ERR_INTERNAL, "Internal error");
						} finally {
							devInuse = false;
						}

						final String result = pidData;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								returnPidData(result);
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Example: errorPidData(720, "Device not ready") gives <PidData><Resp errCode="720"
	 * errInfo="Device not ready" /></PidData>.
	 */
	private String errorPidData(int errCode, String errInfo){
		return "<PidData><Resp errCode=\"" + errCode + "\" errInfo=\"" + errInfo + "\" /></PidData>";
	}

	private void returnError(int errCode, String errInfo){
		returnPidData(errorPidData(errCode, errInfo));
	}

	/**
	 * Every answer, success or error, ends here, so the result is set before finish closes the
	 * activity.
	 */
	private void returnPidData(String pidData){

		DevFunctions.appendLog("*****END Capture *****\n");

		Intent returnIntent = new Intent();
		returnIntent.putExtra("PID_DATA", pidData);

		// RESULT_OK in every case; callers read errCode of the Resp element.
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Logs the server response and clears bDeviceOpened, so the next request's DoOnce runs Init
	 * again.
	 */
	public void ShowAlert(String response, String idHash){

		DevFunctions.appendLog("Mgmt Server Response :" + response+"\n");

		bDeviceOpened = false;
		String RdHash =  PreferrenceConnector.readString(this, "idHash", "");
		// As in Info, an earlier registration keeps the device usable despite the server error.
		if(RdHash.length()>5){
			returnStart();
		}else{
			returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready : " + response);
		}

	}

	@Override
	public void onDestroy()
	{
		// Unregisters only when DoOnce registered the receiver, since unregistering one that was
		// never registered throws IllegalArgumentException.
		if(registeredReceiver){
			unregisterReceiver(mUsbReceiver);
		}

		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("Result Code",Integer.toString(resultCode));
		// Request code 1 is the in.valdator.rdservice.getserial activity started by StartChecks for
		// managed devices.
		if(requestCode == 1){
			if(resultCode == Activity.RESULT_OK) {
				// A serial shorter than 5 characters sets invalidSerial and fails the request;
				// otherwise the serial is stored and registration continues through gclientSetup
				// with code 1.
				MainActivity.sManagedSerial = data.getStringExtra("DEVICE_SERIAL");
				Log.d("Serial", MainActivity.sManagedSerial);

				if (MainActivity.sManagedSerial.length() < 5) {
					PreferrenceConnector.writeString(getBaseContext(), "invalidSerial", "True");
					DevFunctions.appendLog("Did not get POS serial");
					returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
				} else {

					PreferrenceConnector.writeString(getBaseContext(), "invalidSerial", "False");
					PreferrenceConnector.writeString(getBaseContext(), "managedserial", MainActivity.sManagedSerial);
					DevFunctions.appendLog("Managed Serial " + MainActivity.sManagedSerial);
					DevFunctions dev = new DevFunctions();
					dev.gclientSetup(this, this, 1);
				}
			} else {
				returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			}
		}
	}

	public void onSafetyNetCompleted(int aCheck) {

		DevFunctions.appendLog("Integrity check completed with status :"+String.valueOf(aCheck));
		DevFunctions.appendLog("Start Sync\n");

		DeviceSetup.deviceSerial = serial;
		DeviceSetup.deviceIdHash = idHash;

		DeviceSetup.aCode = 1;
		try {
			// b24check selects mode 1 for the periodic resync and 0 for a fresh registration.
			DeviceSetup.Init(this,(b24check)? 1 : 0);

			// Cleared after Init, so a later pass registers with mode 0 unless StartChecks sets
			// the flag again.
			b24check = false;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Info's checks: invalid build, version change, integrity failure, bad serial, then the
	 * registration-hash comparison. Every early exit answers with an error PidData.
	 */
	public void StartChecks(String serialNumber){

		// Trimming drops the zero-byte padding of the 16-byte buffer before the serial is checked
		// and hashed.
		serial = serialNumber.trim();

		if(	PreferrenceConnector.readString(this, "invalidBuild", "False").equals("True")){
			DevFunctions.appendLog("Invalid build.. Please update");
			bDeviceOpened = false;
			returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			return;
		}

		// A different RD service version invalidates the stored registration hash
		if(tstEnv.equals("Staging")){
			if(!PreferrenceConnector.readString(this, "RDSVerinUse", RDSVer_staging).equals(RDSVer_staging)){
				PreferrenceConnector.writeString(this, "idHash", "");
			}
		}else{
			if(!PreferrenceConnector.readString(this, "RDSVerinUse", RDSVer_prod).equals(RDSVer_prod)){
				PreferrenceConnector.writeString(this, "idHash", "");
			}
		}

		// Read after the version check, so a hash blanked there is the value used.
		String RdHash =  PreferrenceConnector.readString(this, "idHash", "");

		if(!PreferrenceConnector.readString(this, "invalidDevice", "False").equals("False")){
			DevFunctions.appendLog("Root Check Failed\n");
			bDeviceOpened = false;
			returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			return;
		}

		if(serial.equals("error")){
			returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			return;
		}

		DevFunctions.appendLog("Serial No:["+serial+"]\n");

		MessageDigest hashSerial = null;
		try {
			hashSerial = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}

		// The SHA-256 of the serial's bytes, Base64-encoded without line breaks, is the key
		// compared with the stored idHash.
		hashSerial.update(serial.getBytes());
		idHash = android.util.Base64.encodeToString(hashSerial.digest(), android.util.Base64.NO_WRAP);

		if (RdHash.equals(idHash)) {

			String date = DeviceSetup.getCurrentTimeStamp();
			String lastSync = PreferrenceConnector.readString(this,"lastsync","");

			// A stored sync time under 5 characters counts as none: the current time is recorded
			// and the capture runs without a resync.
			if(lastSync.length()<5){
				PreferrenceConnector.writeString(this, "lastsync", date);
				DevFunctions.appendLog("Last Sync Time :" + date+"\n");
				returnStart();

			}else{
				DevFunctions.appendLog("Last Sync Time :" + lastSync+"\n");

				// Example: last sync at 10:00 and now 09:30 the next day gives 23 whole hours in
				// production, so no resync; 10:30 the next day gives 24, and a resync starts.
				long diff = getDatefromString(date).getTime() - getDatefromString(lastSync).getTime();
				int elapsed;
				int maxGap;
				// Same gaps as Info: minutes in staging (more than 29), hours in production (more
				// than 23).
				if (tstEnv.equals("Staging")) {
					elapsed = (int) (diff / (1000 * 60));
					DevFunctions.appendLog("Minutes since last sync :" + Integer.toString(elapsed)+"\n");
					maxGap = 29;
				}else{
					elapsed = (int) (diff / (1000 * 60 * 60));
					DevFunctions.appendLog("Hours since last sync :" + Integer.toString(elapsed)+"\n");
					maxGap = 23;
				}

				// Unmanaged devices resync through gclientSetup with b24check set; managed ones
				// first fetch their serial through the getserial action, which resumes in
				// onActivityResult.
				if(elapsed > maxGap){
					if(!bisManaged){
						DevFunctions dev = new DevFunctions();
						b24check = true;
						dev.gclientSetup(this,this,1);

					}else{
						Intent i = new Intent();
						i.setAction("in.valdator.rdservice.getserial");
						this.startActivityForResult(i,1);

					}

				}else{
					returnStart();
				}
			}

		} else {
			// No matching registration: the stored hash and device.p12 go before registering anew.
			PreferrenceConnector.writeString(this, "idHash", "");
			File file = new File(getBaseContext().getFilesDir().getPath() + "/device.p12");
			try{
				file.delete();
			} catch(Throwable e) {
				DevFunctions.appendLog("Delete error -" + e.getMessage() + "\n");
			}

			// A serial under 12 characters cannot register, so the request ends with error 720.
			if (serial.length()<12) {
				returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
				return;
			}

			DevFunctions.appendLog("Start Register\n");

			if (bisManaged) {
				Intent i = new Intent();
				i.setAction("in.valdator.rdservice.getserial");
				this.startActivityForResult(i,1);

			} else {
				DevFunctions dev = new DevFunctions();
				dev.gclientSetup(this,this,1);
			}
		}

	}

	/**
	 * Registers the permission receiver, then either runs Init and waits for USB permission, or
	 * reads the serial and calls StartChecks; bCheckOnce keeps that second part to once per
	 * activity.
	 */
	public void DoOnce(){

		registerReceiver(mUsbReceiver, filter);
		registeredReceiver = true;

		UsbDevice usbDevice = MainActivity.masterjsgfplib.GetUsbDevice();
		// A missing device or revoked USB permission forces a fresh Init.
		if (usbDevice == null)
		{
			bDeviceOpened = false;
		}else{
			if (!MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice))
			{
				bDeviceOpened = false;
			}
		}
		if (!bDeviceOpened){
			// Init looks up the reader again; when permission is still missing, the flow continues
			// in mUsbReceiver, which reads the serial and runs StartChecks.
			long error = MainActivity.masterjsgfplib.Init(ValdaTor.FDxSDKPro.SGFDxDeviceName.SG_DEV_AUTO);
			usbDevice = MainActivity.masterjsgfplib.GetUsbDevice();
			if (error != 0 || usbDevice == null) {
				DevFunctions.appendLog("Device not found");
				returnError(RD_ERR_DEVICE_NOT_READY, "Device not ready");
			} else {

				if (!MainActivity.masterjsgfplib.GetUsbManager().hasPermission(usbDevice)) {
					// Request user permission to open the scanner
					if(!usbPermissionRequested){
						usbPermissionRequested = true;
						MainActivity.masterjsgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
					}
				} else {
					// Permission to talk to scanner was already granted
					if(!bCheckOnce){
						bCheckOnce = true;

						String serial= getDeviceSerial();
						if(serial.length()<12){
							serial = "error";
						}

						// The product ID goes to DeviceSetup as upper-case hex; for example 8704
						// becomes "2200".
						DeviceSetup.setupParams(Integer.toHexString(usbDevice.getProductId()).toUpperCase());
						StartChecks(serial);
					}
				}
			}
		} else if(!bCheckOnce){
			// The reader is already open: read its serial directly.
			bCheckOnce = true;
			// The reader is already open, so the serial is read without a new Init; it is trimmed
			// only for the length check, and StartChecks trims it again.
			byte[] serialBuffer = new byte[16];
			MainActivity.masterjsgfplib.ReadSerialNumber(serialBuffer);
			String serial = new String(serialBuffer);
			if(serial.trim().length()<12){
				serial = "error";
			}

			DeviceSetup.setupParams(Integer.toHexString(usbDevice.getProductId()).toUpperCase());
			StartChecks(serial);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		// The static log path must be set before the first appendLog call below.
		filePath = getFilesDir().getPath();

		DevFunctions.appendLog("***** START Capture *****"+"\n");
		DevFunctions.appendLog("RD Service Version :" + getString(R.string.version_build)+"\n");

		// PID_OPTIONS goes unchanged to sgi_capture; without FACE_DATA, faceData is null, and
		// returnStart takes the finger flow.
		pidOptions = getIntent().getStringExtra("PID_OPTIONS");
		faceData = getIntent().getStringExtra("FACE_DATA");
		callingPackage = RDLOCK.getCallingPackage(this);
		callingActivity = (getCallingActivity() != null) ? getCallingActivity().getClassName() : "";
		DevFunctions.appendLog("Calling package : " + callingPackage);

		// The reader library is shared through MainActivity and is created here only when it does
		// not exist yet, with this app's files directory.
		if(MainActivity.masterjsgfplib == null){
			UsbManager usbm = (UsbManager)getSystemService(Context.USB_SERVICE);

			MainActivity.masterjsgfplib = new JSGFPLib(this,usbm,getFilesDir().getPath());
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			// To this app only; mutable so that UsbManager can add EXTRA_DEVICE and
			// EXTRA_PERMISSION_GRANTED.
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);

		}else{
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), 0);

		}

		// Matches only the permission action above; DoOnce registers mUsbReceiver with it.
		filter = new IntentFilter(ACTION_USB_PERMISSION);

		// One capture at a time holds the reader.
		if(devInuse){
			DevFunctions.appendLog("Device in use");
			returnError(RD_ERR_DEVICE_IN_USE, "Device being used by another application");
			return;
		}

		// The flow goes on in DoOnce, either now or after the permission dialog.
		requestPermission(this);

	}

	/**
	 * Parses the format of DeviceSetup.getCurrentTimeStamp in the local time zone.
	 */
	public Date getDatefromString(String datestring){

		// If the text does not match the pattern, the ParseException is printed and null is
		// returned.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = null;
		try {
			date= sdf.parse(datestring);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the permission action of this activity's own PendingIntent is handled.
			if (ACTION_USB_PERMISSION.equals(action)) {

				synchronized (this) {

					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// On a grant, the open flags are cleared so getDeviceSerial opens the reader
					// anew; on a denial, StartChecks("error") ends the request with error 720.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						DevFunctions.appendLog("USB Permission granted");
						String productId = Integer.toHexString(device.getProductId()).toUpperCase();

						if(!bCheckOnce){
							bCheckOnce = true;
							bDeviceOpened = false;
							bShouldNotOpen = false;

							String serial= getDeviceSerial();

							if(serial.length()<12){
								serial = "error";
							}
							DeviceSetup.setupParams(productId);

							StartChecks(serial);

						}
					} else {
						DevFunctions.appendLog("No USB Permission");
						StartChecks("error");
					}
				}
			}
		}
	};

	/**
	 * Request code shared by both permission sets in requestPermission and matched in
	 * onRequestPermissionsResult.
	 */
	public static final int REQUEST_WRITE_STORAGE = 112;

}
