/*
 * Answers a device-info request for a USB fingerprint scanner and replies with DeviceInfo and
 * RDService XML. onCreate sets up the shared JSGFPLib and a USB permission intent, then
 * requestPermission leads to DoOnce, which gets USB access and reads the scanner serial. Either
 * DoOnce or the mUsbReceiver broadcast receiver passes that serial to StartChecks. StartChecks
 * compares a SHA-256 hash of the serial with the stored idHash and either replies at once or
 * starts registration or a periodic sync through DevFunctions or a managed-serial activity. The
 * reply is built in returnfromActivity, and state is shared through static flags in MainActivity
 * and SGIRDService and through PreferrenceConnector keys.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static com.valdator.rdservice.MainActivity.RDSVer_prod;
import static com.valdator.rdservice.MainActivity.RDSVer_staging;
import static com.valdator.rdservice.MainActivity.bDeviceOpened;
import static com.valdator.rdservice.MainActivity.bSafetynetBuild;
import static com.valdator.rdservice.MainActivity.bisManaged;
import static com.valdator.rdservice.MainActivity.filePath;
import static com.valdator.rdservice.MainActivity.tstEnv;
import static com.valdator.rdservice.SGIRDService.bShouldNotOpen;

public class Info extends Activity {

    /**
     * Broadcast PendingIntent handed to UsbManager.requestPermission; the system answers with
     * ACTION_USB_PERMISSION, which mUsbReceiver handles.
     */
    private PendingIntent mPermissionIntent;
    /**
     * Must match both the PendingIntent built in onCreate and the IntentFilter, or the permission
     * answer never reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.valdator_rd.USB_PERMISSION";
    private boolean bValdaTorDeviceOpened;
    private IntentFilter filter;
	
    Button button;
    String idHash;
    String iError;
    /**
     * Makes sure the serial is read and StartChecks started at most once per activity instance,
     * since both DoOnce and mUsbReceiver can reach that step.
     */
    private boolean bCheckOnce;

	ProgressDialog progress;
	
	/**
	 * Set once DoOnce registers mUsbReceiver; onDestroy unregisters only when it is set, because
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private boolean registeredReceiver = false;
	
	/**
	 * Provider id written into DeviceInfo's dpId attribute; tstEnv picks the staging or production
	 * value.
	 */
	private String dpId_staging="VALDATOR.SGI";
	private String dpId_prod="VALDATOR.SGI";
	private String srdsId= "";
	private byte[] dc= null;
	/**
	 * Set just before a periodic resync starts, so onSafetyNetCompleted passes mode 1 instead of 0
	 * to DeviceSetup.Init; it is cleared again after Init.
	 */
	private boolean b24check = false;
	/**
	 * Limits the USB permission dialog to one request per activity instance.
	 */
	private boolean usbPermissionRequested;

	/**
	 * The value "error" forces NOTREADY in returnfromActivity; any other value leaves the decision
	 * to the serial check.
	 */
	String readyState = "";
	String serial = "";
	/**
	 * Holds the last management server response passed to ShowAlert.
	 */
	String serverError = "";



	/**
	 * Only grantResults[0] is checked: on Android 13+ that is POST_NOTIFICATIONS, and on older
	 * versions WRITE_EXTERNAL_STORAGE, so the READ_PHONE_STATE result does not affect the branch.
	 * A denial still produces a reply, because StartChecks("error") reaches returnfromActivity.
	 */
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
					StartChecks("error");
				}
			}

		}

	}

	/**
	 * The permission set depends on the SDK: Android 13+ asks for notifications and phone state,
	 * older versions ask for storage write and phone state. Both use REQUEST_WRITE_STORAGE, so
	 * onRequestPermissionsResult handles either. If everything is already granted, it goes
	 * straight to DoOnce.
	 */
	private void requestPermission(Activity context) {
		int permissionCheckWrite = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionCheckPhone = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_PHONE_STATE);

		int permissionNotification = ContextCompat.checkSelfPermission(context,
				Manifest.permission.POST_NOTIFICATIONS);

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
	 * Opens the scanner through the shared library and reads its 16-byte serial. It does this only
	 * when no one else holds the device: if it is already open or Capture is using it, it returns
	 * "error". The OpenDevice result is logged but not checked, and bDeviceOpened is set
	 * regardless. The returned string keeps the buffer's trailing NUL bytes; StartChecks removes
	 * them with trim(), which strips characters up to U+0020.
	 */
	public String getDeviceSerial(){

		byte[] serialBuffer = new byte[16];
		DevFunctions.appendLog("Opening Device to read Serial\n");
		if(!bDeviceOpened && !Capture.devInuse){
			MainActivity.masterjsgfplib.Init(ValdaTor.FDxSDKPro.SGFDxDeviceName.SG_DEV_AUTO);
			long error = MainActivity.masterjsgfplib.OpenDevice(ValdaTor.FDxSDKPro.SGFDxDeviceName.SG_DEV_AUTO);
			DevFunctions.appendLog("Device Open : " + error+"\n");
			bDeviceOpened = true;
			bShouldNotOpen = false;
			error = MainActivity.masterjsgfplib.ReadSerialNumber(serialBuffer);
			// A nonzero SDK return means the read failed, and the serial and password flag are
			// then not stored.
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
	 * The CountDownTimer ticks every 1000 ms for 10000 ms and shows the same Toast on each tick;
	 * onFinish cancels it.
	 */
	public void showToast(String text){
		final Toast mToastToShow = Toast.makeText(this, text, Toast.LENGTH_LONG);
		
		CountDownTimer toastCountDown;

		// Re-show the toast every second so it stays visible for about 10 seconds
		toastCountDown = new CountDownTimer(10000, 1000) {
			@Override
		    public void onTick(long millisUntilFinished) {
		        mToastToShow.show();
		    }
		    public void onFinish() {
		        mToastToShow.cancel();
		    }
		};
		mToastToShow.show();
		toastCountDown.start();
		
	}
	
	/**
	 * Lets a caller that already holds USB permission and a serial go straight into StartChecks.
	 */
	public void hasUSBPermission(String serial){
		StartChecks(serial);
	}
	
    /**
     * Builds the final reply and finishes the activity. The order is: a pending password reset,
     * then flags stored in preferences, then a fresh serial read and any server message; from
     * these it derives READY, NOTREADY or USED. Every early exit in this class ends here, so this
     * is the only place that calls setResult.
     */
    public void returnfromActivity(){

		// The ResetPassword flag is cleared after one reset attempt, so the reset runs once per
		// flag set, whatever rret reports.
		if(PreferrenceConnector.readString(this,"ResetPassword","0").equals("1")){
		
		
			long rret= DevFunctions.resetDevPassword();
			DeviceSetup.logdevicelock(serial,rret,this);

			DevFunctions.appendLog("Reset Password returned "+ rret+"\n");
			PreferrenceConnector.writeString(this, "ResetPassword","0");

		}

		if(PreferrenceConnector.readString(this, "invalidSerial", "False").equals("True")){
			readyState = "error";
			DevFunctions.appendLog("Did not get POS serial");
		}

	    // Any stored value other than "False" marks the device as failing the integrity check.
	    // With Safety Net builds, empty CTSProfile and BasicIntegrity values are logged as a
	    // root-check failure instead.
	    if(!PreferrenceConnector.readString(this, "invalidDevice", "False").equals("False")){
	    	
	    	if (bSafetynetBuild)
	    	{

				DevFunctions.appendLog("Safety Net Check Failed\n");
				String ctsprofile = PreferrenceConnector.readString(this,"CTSProfile","");
				String basicIntegrity = PreferrenceConnector.readString(this,"BasicIntegrity","");

				if(ctsprofile.length()<1 && basicIntegrity.length() <1)
					DevFunctions.appendLog("Root Check Failed\n");

				else{
					DevFunctions.appendLog("Safety Net Check Failed\n");
					DevFunctions.appendLog("Safety Net Check CTSProfile : " + ctsprofile+"\n");
					DevFunctions.appendLog("Safety Net Check BasicIntegrity: " + basicIntegrity+"\n");
				}
	    		
	    	}else{
	    		DevFunctions.appendLog("Root Check Failed\n");
	    		
	    	}
		    readyState = "error";
	    }
	    
	    // Reads the serial again from the shared library instead of using the serial field, so the
	    // reply reflects the scanner as it is at this moment.
	    byte[] serialBuffer = new byte[16];
	    byte[] zeroBuffer = new byte[16];
	    MainActivity.masterjsgfplib.ReadSerialNumber(serialBuffer);
	    // An all-zero buffer means no serial could be read
	    if(Arrays.equals(serialBuffer,zeroBuffer)){
	    	serial = "error";
	    }else{
	    	serial = new String(serialBuffer);
	    }
	    
	    DevFunctions.appendLog("Serial No ["+serial.trim()+"]\n");
	    
	    String serviceID = DeviceSetup.getDeviceInstanceID(this);
		String passwordProtected = DevFunctions.ispasswordprotected();
	    DevFunctions.appendLog("Service Id: " +serviceID+"\n");
	    
	    // A server message longer than one character is shown as a toast through the main looper,
	    // because this method can run off the main thread.
	    String fromserver = PreferrenceConnector.readString(this, "rdsMsg", "");
	    if(fromserver.length() >1){

			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable() {
				 
				@Override
				public void run() {
					showToast(fromserver);				
				}
			});
	    	// Messages containing IMPORTANT or UPDATE: stay in preferences and force NOTREADY on
	    	// every later request; any other message is cleared after it has been shown once.
	    	if(fromserver.contains("IMPORTANT")){
	    		
	    		readyState = "error";
	    		
	    	}else if (fromserver.contains("UPDATE:")){
	    		readyState = "error";
				// The notification opens the app's Play Store page; it uses channel "2" and id 1,
				// so a repeated notify replaces the earlier one.
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valdator.rdservice"));

				PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"2")
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("ValdaTor Rd Service")
						.setContentText("Please update/download the latest version of ValdaTor RD Service from the play store")
						.setDefaults(NotificationCompat.DEFAULT_ALL)
						.setPriority(NotificationCompat.PRIORITY_MAX)
						.setContentIntent(pendingIntent)
						.setDefaults(Notification.DEFAULT_VIBRATE)
						.setAutoCancel(true);
				NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);

				managerCompat.notify(1,builder.build());
	    		
	    	}else{
	    		PreferrenceConnector.writeString(this,"rdsMsg","");
	    		
	    	}
	    }
		
		// The serial is good only if it is neither "error" nor empty; a short but non-empty serial
		// still passes here.
		boolean serialgood = false;
		boolean readyStateBool;
		if(serial.equals("error")){
			serialgood = false;
		}else if (serial.length() <1){
			serialgood = false;
		}else{	
			serialgood= true;	
		}
		
		if(readyState.equals("error")){
			readyStateBool = false;
		}else{
			readyStateBool= true;
		}
		
		// When the status is not READY, the pass value is forced to "N" rather than the device's
		// password flag.
		String isdevPassword = passwordProtected;
		String rdStatus;
		if(!serialgood || !readyStateBool){	
			isdevPassword   = "N";
			rdStatus = "NOTREADY";
			
		}else{
			rdStatus = "READY";
		}
		
		// A capture in progress overrides READY and NOTREADY, and USED is also not READY, so the
		// DeviceInfo attributes below are blanked.
		if(Capture.devInuse){
			rdStatus = "USED";
		}
		
		String rdsdc = PreferrenceConnector.readString(this, "dc", "");
		String rdscert = PreferrenceConnector.readString(this, "certchain", "");

		// The status is stored under the app context so other components can read it after this
		// activity finishes.
		PreferrenceConnector.writeString(ValdaTorRDApp.getAppContext(), "status", rdStatus);

		// Removes the PEM header, footer and newlines so that mc carries only the base64 body of
		// the certificate chain.
		rdscert=rdscert.replace("-----BEGIN CERTIFICATE-----","");
		rdscert=rdscert.replace("-----END CERTIFICATE-----","");
		rdscert=rdscert.replace("\n","");

		String biobase64cert = android.util.Base64.encodeToString(rdscert.getBytes(), android.util.Base64.NO_WRAP).trim();


		// version
		String appversion = getString(R.string.version_build);

		// IMEI

		String imei = DeviceSetup.getImei(this);
		
		String dinfo="";

		// Staging and production differ only in rdsVer, rdsId and mi; DeviceSetup.sRDSVer is
		// updated as a side effect of this choice.
		if(tstEnv.equals("Staging")){
			DeviceSetup.sRDSVer = RDSVer_staging;
			srdsId = DeviceSetup.rdsId_staging;

			dinfo = "<DeviceInfo rdsVer=\""+DeviceSetup.sRDSVer+"\""+
					" dpId=\""+dpId_staging+"\""+
					" rdsId=\""+srdsId+"\" "+
					" mi=\""+DeviceSetup.mi_staging+"\""+
					" dc=\""+rdsdc+"\""+
					" mc=\""+rdscert+"\" >"+
					"<additional_info><Param name=\"version\" value=\""+appversion+"\" /><Param name=\"camera\" value=\""+imei+"\" /><Param name=\"srno\" value=\""+serial.trim()+"\" /><Param name=\"pass\" value=\""+isdevPassword+"\" /></additional_info>"+
					"</DeviceInfo>";
		}else{
			DeviceSetup.sRDSVer = RDSVer_prod;
			srdsId = DeviceSetup.rdsId_prod;

			dinfo = "<DeviceInfo rdsVer=\""+DeviceSetup.sRDSVer+"\""+
					" dpId=\""+dpId_prod+"\""+
					" rdsId=\""+srdsId+"\" "+
					" mi=\""+DeviceSetup.mi_prod+"\""+
					" dc=\""+rdsdc+"\""+
					" mc=\""+rdscert+"\" >"+
					"<additional_info><Param name=\"version\" value=\""+appversion+"\" /><Param name=\"camera\" value=\""+imei+"\" /><Param name=\"srno\" value=\""+serial.trim()+"\" /><Param name=\"pass\" value=\""+isdevPassword+"\" /></additional_info>"+
					"</DeviceInfo>";
		}


		DevFunctions.appendLog("RD Status : " + rdStatus+"\n");
		DevFunctions.appendLog("*****END Device Info *****\n");
		
		// Lists the CAPTURE and DEVICEINFO interfaces so the caller knows which activities handle
		// which request.
		String rdinfo  = "<RDService status=\""+rdStatus+"\" info=\"ValdaTor India Registered device level 0\">" +
				"<Interface id=\"CAPTURE\" path=\"com.valdator.rdservice.Capture\" />" +
				"<Interface id=\"DEVICEINFO\" path=\"com.valdator.rdservice.Info\" />" +
				"</RDService>";

		// Any status other than READY sends a DeviceInfo with all attributes and params blank,
		// which hides certificate and serial data.
		if(!rdStatus.equals("READY")){
			dinfo = "<DeviceInfo rdsVer=\"\""+
					" dpId=\"\""+
					" rdsId=\"\" "+
					" mi=\"\""+
					" dc=\"\""+
					" mc=\"\" >"+
					"<additional_info><Param name=\"version\" value=\"\" /><Param name=\"camera\" value=\"\" /><Param name=\"srno\" value=\"\" /><Param name=\"pass\" value=\"\" /></additional_info>"+
					"</DeviceInfo>";
		}
		
		// RESULT_OK is returned even for NOTREADY and USED; the state travels in the XML status
		// attribute.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("DEVICE_INFO", dinfo);
		returnIntent.putExtra("RD_SERVICE_INFO",rdinfo);

		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}

	/**
	 * Callback for a management server response. It marks the request as failed unless an idHash
	 * longer than 5 characters is stored, which means an earlier registration still counts, and
	 * then replies at once.
	 */
	public void ShowAlert(String response, String idHash){

		DevFunctions.appendLog("Mgmt Server Response :" + response+"\n");

		this.serverError = response;
    	readyState = "error";
    	bDeviceOpened = false;
    	String RdHash =  PreferrenceConnector.readString(this, "idHash", "");
		if(RdHash.length()>5){
			readyState = "";
		}
		returnfromActivity();
	    
	}
	
	/**
	 * Only mUsbReceiver needs cleanup; the scanner library stays open in MainActivity for later
	 * requests.
	 */
	@Override
	public void onDestroy()
	{
		if (bValdaTorDeviceOpened){
			bValdaTorDeviceOpened = false;
		}
		if(registeredReceiver){
			unregisterReceiver(mUsbReceiver);
		}

		super.onDestroy();

	}

	/**
	 * Request code 1 comes back with DEVICE_SERIAL in its data; a cancelled or failed result ends
	 * with readyState "error".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("Result Code",Integer.toString(resultCode));
		// Request code 1 is the in.valdator.rdservice.getserial activity started by StartChecks for
		// managed devices.
		if(requestCode == 1){
			if(resultCode == Activity.RESULT_OK) {
				MainActivity.sManagedSerial = data.getStringExtra("DEVICE_SERIAL");
				Log.d("Serial", MainActivity.sManagedSerial);

				// A managed serial shorter than 5 characters sets invalidSerial, which
				// returnfromActivity turns into NOTREADY.
				if (MainActivity.sManagedSerial.length() < 5) {
					PreferrenceConnector.writeString(getBaseContext(), "invalidSerial", "True");
					returnfromActivity();
				} else {

					PreferrenceConnector.writeString(getBaseContext(), "invalidSerial", "False");
					PreferrenceConnector.writeString(getBaseContext(), "managedserial", MainActivity.sManagedSerial);
					DevFunctions.appendLog("Managed Serial " + MainActivity.sManagedSerial);
					DevFunctions dev = new DevFunctions();
					// A valid managed serial is stored under managedserial, and registration or
					// sync proceeds through DevFunctions with this activity as context.
					dev.gclientSetup(this, this, 0);
				}
			} else {
				readyState = "error";
				returnfromActivity();
			}
		}
	}

	/**
	 * Runs after the integrity check. It publishes serial and idHash to DeviceSetup's static
	 * fields before Init, which reads them. Init is called with mode 1 only for a periodic resync
	 * (b24check), otherwise 0. Init exceptions are only printed, and b24check then stays set.
	 */
	public void onSafetyNetCompleted(int aCheck) {
		
		DeviceSetup dev = new DeviceSetup();
		DevFunctions.appendLog("Integrity check completed with status :"+String.valueOf(aCheck));
		DevFunctions.appendLog("Start Sync\n");

		DeviceSetup.deviceSerial = serial;
		DeviceSetup.deviceIdHash = idHash;

			DeviceSetup.aCode = 0;
			try {
				DeviceSetup.Init(this,(b24check)? 1 : 0);

				b24check = false;

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}

		

	}


	/**
	 * Decides between an immediate reply, a periodic resync and a fresh registration. The checks
	 * run in this order: invalid build, server message, RD service version, invalid device and
	 * serial error. Any failure replies at once through returnfromActivity and returns.
	 */
	public void StartChecks(String serialNumber){

		serial = serialNumber.trim();

		if(	PreferrenceConnector.readString(this, "invalidBuild", "False").equals("True")){
			DevFunctions.appendLog("Invalid build.. Please update");
			readyState = "error";
			bDeviceOpened = false;
			returnfromActivity();
			return;
		}
		// An IMPORTANT message is kept for returnfromActivity, which marks the reply NOTREADY; any
		// other message is cleared after this toast.
		String fromserver = PreferrenceConnector.readString(this, "rdsMsg", "");
		if(fromserver.length() >1) {


			showToast(fromserver);
			if (!fromserver.contains("IMPORTANT")) {
				PreferrenceConnector.writeString(this, "rdsMsg", "");
			}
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

		String RdHash =  PreferrenceConnector.readString(this, "idHash", "");

		if(!PreferrenceConnector.readString(this, "invalidDevice", "False").equals("False")){
			if (bSafetynetBuild)
			{

				DevFunctions.appendLog("Safety Net Check Failed\n");
				String ctsprofile = PreferrenceConnector.readString(this,"CTSProfile","");
				String basicIntegrity = PreferrenceConnector.readString(this,"BasicIntegrity","");

				if(ctsprofile.length()<1 && basicIntegrity.length() <1)
					DevFunctions.appendLog("Root Check Failed\n");

				else{
					DevFunctions.appendLog("Safety Net Check Failed\n");
					DevFunctions.appendLog("Safety Net Check CTSProfile : " + ctsprofile+"\n");
					DevFunctions.appendLog("Safety Net Check BasicIntegrity: " + basicIntegrity+"\n");
				}

			}else{
				DevFunctions.appendLog("Root Check Failed\n");

			}
			readyState = "error";
			bDeviceOpened = false;
			returnfromActivity();
			return;
		}
		
		// The serial is trimmed again because the steps above do not depend on it; "error" stands
		// for any failed read upstream.
		serial = serialNumber.trim();
		
		if(serial.equals("error")){
			
			returnfromActivity();
			return;
		}

		DevFunctions.appendLog("Serial No:["+serial.trim()+"]\n");

		// The SHA-256 digest of the serial's default-charset bytes is 32 bytes, so the NO_WRAP
		// Base64 idHash is always 44 characters; it is compared with the stored idHash to tell a
		// registered device from a new one.
		MessageDigest hashSerial = null;
		try {
			hashSerial = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}

		hashSerial.update(serial.getBytes());
		idHash = android.util.Base64.encodeToString(hashSerial.digest(), android.util.Base64.NO_WRAP);

		// A match means this scanner is already registered, so only the log rotation and sync
		// interval need checking.
		if (RdHash.equals(idHash)) {
			Log.e("GotHash", RdHash);

			DeviceSetup device = new DeviceSetup();

			String date = getCurrentTimeStamp();

			Date cDate = getDatefromString(date);

			String lastSync = PreferrenceConnector.readString(this,"lastsync","");

			String lastDelTime = PreferrenceConnector.readString(this,"lastdelTime","");

			// A value shorter than 5 characters means no deletion time has been stored yet, so the
			// current time becomes the starting point.
			if(lastDelTime.length()<5){

				PreferrenceConnector.writeString(this, "lastdelTime", date);
			}else{

				Date dDate = getDatefromString(lastDelTime);

				long diff = cDate.getTime() - dDate.getTime();
				// Hours come from integer division. For example, a diff of 90,000,000 ms /
				// 3,600,000 gives 25 > 23, so the log is deleted; 86,399,999 ms gives 23, so it is
				// kept.
				int hours = (int) (diff / (1000 * 60 * 60));

				// Delete the log file once it is more than a day old
				if (hours > 23){

					File deletefile = new File(MainActivity.filePath + "/log.file");
					try{
						deletefile.delete();
						PreferrenceConnector.writeString(this, "lastdelTime", date);

					} catch(Throwable e) {

						DevFunctions.appendLog("Error Deleting previous Log file : " + e.getMessage() + "\n");
					}
				}
			}

			// The first registered request only records the sync time and replies, without
			// syncing.
			if(lastSync.length()<5){
				PreferrenceConnector.writeString(this, "lastsync", date);
				DevFunctions.appendLog("Last Sync Time :" + date+"\n");
				DevFunctions.appendLog("Hours since last sync :" + Integer.toString(0)+"\n");
				returnfromActivity();

			}else{
				DevFunctions.appendLog("Last Sync Time :" + lastSync+"\n");
				Date dDate = getDatefromString(lastSync);

				long diff = cDate.getTime() - dDate.getTime();
				int elapsed;
				int maxGap;
				// Staging measures the gap in minutes with a limit of 29, production in hours with
				// a limit of 23. For example, 1,800,000 ms gives 30 minutes > 29 and a staging
				// resync, while 23 h 59 m gives 23 hours and no production resync.
				if (tstEnv.equals("Staging")) {
					elapsed = (int) (diff / (1000 * 60));
					DevFunctions.appendLog("Minutes since last sync :" + Integer.toString(elapsed)+"\n");
					maxGap = 29;
				}else{
					elapsed = (int) (diff / (1000 * 60 * 60));
					DevFunctions.appendLog("Hours since last sync :" + Integer.toString(elapsed)+"\n");
					maxGap = 23;
				}

				if(elapsed > maxGap){
					// Unmanaged devices resync directly, while managed devices first fetch their
					// serial through the getserial activity, which returns to onActivityResult.
					if(!bisManaged){
						DevFunctions dev = new DevFunctions();
						b24check = true;
						dev.gclientSetup(this,this,0);

					}else{
						Intent i = new Intent();
						i.setAction("in.valdator.rdservice.getserial");
						this.startActivityForResult(i,1);

					}

				}else{
					returnfromActivity();
				}
			}

		} else {
			// No matching hash: the stored idHash and the files-dir device.p12 are discarded
			// before a fresh registration.
			PreferrenceConnector.writeString(this, "idHash", "");
			String path = getBaseContext().getFilesDir().getPath();
			File file = new File(path + "/device.p12");
			try{
				file.delete();
			} catch(Throwable e) {
				DevFunctions.appendLog("Delete error -" + e.getMessage() + "\n");
			}

			try {
				DeviceSetup device = new DeviceSetup();

				// Serials shorter than 12 characters are rejected before registration.
				if ((serial.equals("error") || serial.length()<12)) {

					readyState = "error";
					returnfromActivity();
					return;
				} else {

					DevFunctions.appendLog("Start Register\n");

					if (bisManaged) {
						Intent i = new Intent();
						i.setAction("in.valdator.rdservice.getserial");
						this.startActivityForResult(i,1);

					} else {
						DevFunctions dev = new DevFunctions();
						dev.gclientSetup(this,this,0);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				readyState = "error";
				returnfromActivity();
			}
		}

	}

    /**
     * Must run only after runtime permissions are settled, since onCreate and
     * onRequestPermissionsResult call it from there. It registers mUsbReceiver each time it runs.
     * If the device is not open, or USB permission is missing, it initialises the library and
     * either asks for permission (the answer goes to mUsbReceiver) or reads the serial and calls
     * StartChecks.
     */
    public void DoOnce(){
    	
    	registerReceiver(mUsbReceiver, filter);
    	registeredReceiver = true;

    	
    	UsbDevice usbDevice = MainActivity.masterjsgfplib.GetUsbDevice();
    	// An absent device or missing USB permission means the bDeviceOpened flag is out of date,
    	// so it is reset to force a fresh Init.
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
    		long error = MainActivity.masterjsgfplib.Init(ValdaTor.FDxSDKPro.SGFDxDeviceName.SG_DEV_AUTO);
    		if (error != 0) {
    			readyState = "error";
    			returnfromActivity();
    		} else {
 
    			usbDevice = MainActivity.masterjsgfplib.GetUsbDevice();
    			if (usbDevice != null) {
    				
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
						// Serials shorter than 12 characters become "error", so StartChecks
						// replies NOTREADY instead of registering.
						if(serial.length()<12){
							serial = "error";
						}

                        // The USB product id is passed as uppercase hex; for example, product id
                        // 8704 becomes "2200".
                        DeviceSetup.setupParams(Integer.toHexString(usbDevice.getProductId()).toUpperCase());
                        StartChecks(serial);
    					}
    				}
    			} else {
    				readyState = "error";
    				returnfromActivity();
    			}
    		}
    	} else if(!bCheckOnce){
        		bCheckOnce = true;
                requestPermission(this);
				byte[] serialBuffer = new byte[16];
				MainActivity.masterjsgfplib.ReadSerialNumber(serialBuffer);
				serial = new String(serialBuffer);

				DeviceSetup.setupParams(Integer.toHexString(usbDevice.getProductId()).toUpperCase());
                StartChecks(serial);
    	}

    }

	/**
	 * Sets the files-dir log path before any logging, creates the shared scanner library if no
	 * earlier activity has, and builds the USB permission intent and filter before
	 * requestPermission can reach DoOnce.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);  	

		filePath = getFilesDir(). getPath();	

		DevFunctions.appendLog("***** START Device Info *****"+"\n");
		DevFunctions.appendLog("RD Service Version :" + getString(R.string.version_build)+"\n");
	
		String path = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getPath();
	
		String internalpath = getFilesDir(). getPath();
		// The JSGFPLib instance lives in MainActivity's static field, so it is shared with other
		// activities and reused across requests.
		if(MainActivity.masterjsgfplib == null){
			UsbManager usbm = (UsbManager)getSystemService(Context.USB_SERVICE);

			MainActivity.masterjsgfplib = new JSGFPLib(this,usbm,internalpath);
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			// The intent names this app, so no other app receives it. It must be mutable on
			// Android 12+ so that UsbManager can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);

		}else{
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), 0);

		}

		// Only ACTION_USB_PERMISSION broadcasts reach mUsbReceiver; DoOnce registers it with this
		// filter.
		filter = new IntentFilter(ACTION_USB_PERMISSION);
    	
		requestPermission(this);

	}
	
	/**
	 * Parses the format written by getCurrentTimeStamp in the default time zone. It returns null
	 * when parsing fails, and StartChecks calls getTime on the result without a null check.
	 */
	public Date getDatefromString(String datestring){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = null;
		try {
			date= sdf.parse(datestring);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}

	/**
	 * Handles the user's answer to the USB permission dialog. When permission is granted it
	 * reopens the scanner, reads the serial and runs StartChecks once; when it is denied it
	 * replies through StartChecks("error").
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
		
				// Locks on the receiver object itself, so only overlapping deliveries to this same
				// receiver are serialized.
				synchronized (this) {
					 
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) 
					{
							DevFunctions.appendLog("USB Permission granted");
                            String productId = Integer.toHexString(device.getProductId()).toUpperCase();

							if(!bCheckOnce){
								bCheckOnce = true;
                                // bDeviceOpened and bShouldNotOpen are reset so getDeviceSerial
                                // will open the newly permitted device instead of returning
                                // "error".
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
					}//end else
				}//end synchronized
			}//end if
		}// end onReceive
	};
	/**
	 * Request code shared by both runtime-permission sets requested in requestPermission.
	 */
	public static final int REQUEST_WRITE_STORAGE = 112;

	/**
	 * Uses the default time zone and no zone marker in the text, so values compared in StartChecks
	 * must come from the same device clock settings. On failure it returns an empty string.
	 */
	public static String getCurrentTimeStamp() {
		String currentTimeStamp = "";
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date now = new Date();
			currentTimeStamp = dateFormat.format(now);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentTimeStamp;
	}


	/**
	 * Opens cert.csr from the public Downloads directory; it throws FileNotFoundException if the
	 * file is absent, and the caller must close the stream.
	 */
	private static InputStream data() throws FileNotFoundException {
		return new FileInputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/cert.csr");
	}

	/**
	 * Opens signedCER.pem from the public Downloads directory; it throws FileNotFoundException if
	 * the file is absent, and the caller must close the stream.
	 */
	private static InputStream signature() throws FileNotFoundException {
		return new FileInputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/signedCER.pem");
	}
	
}
