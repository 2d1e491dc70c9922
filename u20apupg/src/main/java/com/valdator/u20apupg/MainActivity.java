/*
 * Activity for a USB camera firmware-update utility. It registers a device filter and status
 * callback with AlDevManager, builds the screen, and starts a background thread that polls
 * LogMessage2UI every 100 ms and appends the text to the result view. Get Device opens one chosen
 * USB device through ValdaTorDemo, and Start then runs the firmware upgrade behind a spinner until
 * FirmwareUpgradeCallback reports the outcome. The two-device buttons build a simultaneous or a
 * sequential streaming demo from two chosen devices, and a second press closes it. Toasts from any
 * thread go through a main-looper Handler.
 */
package com.valdator.u20apupg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melrizo.U20APFwUpdate.AKXUS;
import com.melrizo.U20APFwUpdate.AlDevManager;
import com.melrizo.U20APFwUpdate.CameraException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the single open device (selectedUdev with mSgDemo) and the two-device demos; a non-null
 * field also tells each toggle button whether its next press opens or closes.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Used as the log tag and as the Bundle key under which sendToast stores its text and the
	 * handler reads it back.
	 */
	public static final String tag = "AlcorUSBCamera";
	
    /**
     * Test identifiers for the switch in onClickStart.
     */
    private static final int TEST_STREAM = 0;
    private static final int TEST_GETVERSION= 1;
    private static final int TEST_EEPM_READ = 2;
    private static final int TEST_EEPM_WRITE = 3;
    private static final int TEST_AUTO_POWER_CONTROL_ENABLE = 4;
    private static final int TEST_AUTO_POWER_CONTROL_DISABLE = 5;
    private static final int TEST_SENSOR_RESET_INIT = 6;
    private static final int TEST_LED_CONTROL = 7;
    private static final int TEST_USB_SPEED = 8;
    private static final int TEST_UPGRADE = 9;
    private static final int TEST_RESETDEVICE = 10;
    private static final int TEST_SENSOR_READ = 11;
    private static final int TEST_SENSOR_WRITE = 12;
    private static final int TEST_SNAPSHOT = 13;
    
    /**
     * Message ids for mMessageHandler; of these only EVENT_TOAST is acted on in handleMessage.
     */
    protected static final int EVENT_SHOW_IMAGE = 123457;
    protected static final int EVENT_UPDATE_RESULT = 123458;
    protected static final int EVENT_EMPTY_RESOLUTION = 123459;
    protected static final int EVENT_DISMISS_WAIT_DIALOG = 123460;
    private static final int EVENT_TOAST = 123456;
    
    /**
     * Firmware image name handed to mSgDemo.upgrade.
     */
    final String FW_DEMO_NEW = "AU3826_GC2145_v0106_U20_WBF.bin"; 
    
    private static final String KEY_MSG = "MESSAGE";
    private UsbDevice selectedUdev;
    private ImageView mImagePreview;
    private ProgressDialog mWaitProgress;
    private TextView mTextViewInfo, mTextViewResult;
    private Handler mMessageHandler;
    private int mTestId;
    private Context mAppCtx;
    
    TextUpdateThread pollingLogThread;
    LogMessage2UI log;
    private PermissionCheck permitChecker;
    
    private ValdaTorDemo mSgDemo;
    TwoDeviceStreamingDemo twoDevDemo;
    TwoDeviceStreamingSequentialDemo twoDevDemoSeq;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d("=============onCreate=======");
        setContentView(R.layout.activity_main);
        mAppCtx = getApplicationContext();
        // The filter is built from DEVICE_CLASS; devCallback is a field initializer, so it already
        // exists when onCreate runs.
        AlDevManager.getInstance(mAppCtx).register(new MyTargetDevProperty(DEVICE_CLASS), devCallback);
        setupUI();
        setupMessageHandler();
        startLogText();
    }

    @Override
    protected void onResume() {
    	MyLog.d("============onResume=======");
    	// Locks the screen to portrait on every resume.
    	if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// The permission requests run only the first time this activity instance resumes, since
    	// permitChecker then stays non-null.
    	if (permitChecker == null){
	        permitChecker = new PermissionCheck();
	        permitChecker.getCameraPermission(this);
	        permitChecker.getReadWritePermission(this);
    	}
    	MyLog.d("==========super.onResume=====");
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	MyLog.d("=============onPause========");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	MyLog.d("=============onDestroy=======");
    	// Stops the log poller before the activity is torn down, so it no longer posts into its
    	// views, and closes the device opened by Get Device.
    	stopLogText();
    	if (selectedUdev != null){
    		mSgDemo.closeCamera();
    	}
        super.onDestroy();
    }
    
    @Override
	protected void onRestart() {
    	MyLog.d("=============onRestart========");
		super.onRestart();
	}
    
    /**
     * Back finishes the activity but the key event is still passed on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		MyLog.d("=============onKeyDown======");
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns the device names in the iteration order of the UsbManager device map, which is also
     * the order the pick dialogs show. The context argument is not used; the application context
     * is. With no devices attached the array is empty.
     */
    private String[] getUsbDeviceList(Context context)
	{
		Iterator<UsbDevice> deviceIterator;
		UsbManager manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        HashMap<String,UsbDevice> list = manager.getDeviceList();
        deviceIterator = list.values().iterator();
        UsbDevice device;
        ArrayList<String> deviceNames = new ArrayList<>();
        while(deviceIterator.hasNext()) {
            device = deviceIterator.next();
            deviceNames.add(device.getDeviceName());            
        }
        return deviceNames.toArray(new String []{});
	}
    
    /**
     * Continuous mode only when the continuous radio button exists and is checked; otherwise,
     * including a missing view, snapshot mode.
     */
    private byte getStreamMode(){
    	final RadioButton radioC = findViewById(R.id.radioContinueMode);
    	if (radioC != null && radioC.isChecked()){	
    		return AKXUS.PREVIEW_CONTINUOUS_MODE;
    	}
    	return AKXUS.PREVIEW_SNAPSHOT_MODE;
    }
    // Devices are open/close by this button
    public void onClickGetDevice(View v) {
    	// Acts as a toggle: with a device open it closes it, unless it is streaming, in which case
    	// it only shows a toast and keeps the device open.
    	MyLog.d("=======onClickGetDevice=========");
    	if (selectedUdev != null){
    		if (mSgDemo.isStreaming()){
    			sendToast("Device is streaming");
    		}else{
    			mSgDemo.closeCamera();
    			selectedUdev = null;
    			((Button)findViewById(R.id.buttonGetDevice)).setText(getString(R.string.GetDev));
    		}
    		return ;
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("List All Usb Devices");
        // The names are captured now, and the tap handler maps the chosen index back to a device
        // by walking the map again.
        final String [] devices = getUsbDeviceList(getApplicationContext());
        builder.setItems(devices, new DialogInterface.OnClickListener() {
            // Walks the device map until the position equals which; for which = 1 the first entry
            // raises idx to 1, then the second entry matches and is kept. device stays null only
            // when the map is empty, and if the map has fewer than which + 1 entries the loop ends
            // on its last device.
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	UsbManager manager;
        		Iterator<UsbDevice> deviceIterator;
        		UsbDevice  device = null;
            	int idx = 0;
            	manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
                HashMap<String,UsbDevice> list = manager.getDeviceList();
                deviceIterator = list.values().iterator();
                while(deviceIterator.hasNext()) {
                    device = deviceIterator.next();
                    if (idx++ == which){
                    	break;
                    }                    
                }
                if (device == null){
                	MyLog.e("device not found");
                	return;
                }
            	selectedUdev = device;            	
            	// The shared log sink is passed in so the demo's messages reach the polling thread
            	// and then the result view.
            	mSgDemo = new ValdaTorDemo(selectedUdev, mAppCtx, log);
            	mSgDemo.openCamera(false);            		
        		((Button)findViewById(R.id.buttonGetDevice)).setText(device.getDeviceName() + "\n" + getString(R.string.Close));
            }
        });
        builder.show();
		return;
    }
    
    public void onClickShowLogcat(View v) {
    	// Opens the log viewer as a dialog fragment.
    	MyLog.d("======onClickShowLogcat=========");
    	LogsDialogFragment logsDialog = new LogsDialogFragment();
    	logsDialog.show(getFragmentManager(), "EditNameDialog");
    }
    
    public void onClickExit(View v) {
    	MyLog.d(" ========onClickExit============ ");
    	// The spinner stays up until TaskExit finishes and the process exits.
    	waitProgressShow("Exit");
    	new TaskExit().execute(); 	
    }
    
    /**
     * The background step only logs; onPostExecute then runs on the UI thread and calls
     * System.exit(0), which ends the whole process.
     */
    private class TaskExit extends AsyncTask<Void,Void,Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			MyLog.d("TaskExit");			
			return 0;
		}
		@Override
		protected void onPostExecute(Integer res){
			MyLog.d("System.exit");	        
			System.exit(0);
		}
	}
    
    // This shows 2 devices simultaneously -- streaming at the same time
    public void onClickTestTwoDevices(View v) {
    	try {
	    	// A second press closes both devices; the button label and field are reset only when
	    	// closeAll reports back through deviceReady. If closeAll throws, the error is toasted
	    	// and the demo is kept.
	    	if (twoDevDemo != null){
	    		twoDevDemo.closeAll(new OnReadyCallback(){
					@Override
					public int deviceReady(int res) {
						((Button)findViewById(R.id.BtonClickTestTwoDevices)).setText(getString(R.string.TwoDev));
						twoDevDemo = null;
						return 0;
					}
	    		});
	    		return;
	    	}
    	}catch (CameraException e){
    		sendToast(e.toString());
    		return;
    	}
		setupTwoDev();
    }
    
    // This streams 2 devices sequentially
    public void onClickTestTwoDevicesSeq(View v) {
    	try {
	    	// Same close-or-open toggle as onClickTestTwoDevices, for the sequential demo.
	    	if (twoDevDemoSeq != null){
	    		twoDevDemoSeq.closeAll(new OnReadyCallback(){
					@Override
					public int deviceReady(int res) {
						((Button)findViewById(R.id.BtonClickTestTwoDevicesSeq)).setText(getString(R.string.TwoDevSeq));
						twoDevDemoSeq = null;
						return 0;
					}
	    		});
	    		return;
	    	}
    	}catch (CameraException e){
    		sendToast(e.toString());
    		return;
    	}
    	setupTwoDeviceSeq();
    }
    public void onClickStart(View v) {
    	// Needs a device opened through Get Device first, since every branch uses mSgDemo.
    	if(selectedUdev == null){
    		MyLog.e("No device");
    		sendToast("No device");
    		return;
    	}
    	// mTestId is set to TEST_UPGRADE here, so whatever setupRadioGroup stored is replaced and
    	// the upgrade branch is the one taken.
    	mTestId = TEST_UPGRADE;
    	MyLog.d("testID="+mTestId);
    	// Holds mSgDemo's monitor while the chosen test is started.
    	synchronized(mSgDemo){
    	switch(mTestId){
    	case TEST_STREAM:
    		try {
    			mSgDemo.testStreaming(getStreamMode(), new OnImageReady(mImagePreview));
    		}catch(CameraException e){
    			String errorText = "testStreaming error," + e.toString();
    			MyLog.e(errorText);
    			mTextViewResult.setText(errorText);
    		}
			break;
    	
    	case TEST_GETVERSION:
			mSgDemo.GetVersion(mTextViewResult);
			break;
    	case TEST_EEPM_READ:
			mSgDemo.EEPROMRead(mTextViewResult);
			break;
    	case TEST_EEPM_WRITE:
			mSgDemo.EEPROMWrite(mTextViewResult);
			break;
    	case TEST_AUTO_POWER_CONTROL_ENABLE:
			mSgDemo.AutoPowerCtrlEnable(mTextViewResult);
			break;
    	case TEST_AUTO_POWER_CONTROL_DISABLE:
			mSgDemo.AutoPowerCtrlDisable(mTextViewResult);
			break;
    	case TEST_SENSOR_RESET_INIT:
			mSgDemo.SensorReset(mTextViewResult);
			break;
    	case TEST_LED_CONTROL:
			mSgDemo.LedTest(mTextViewResult);
			break;
    	case TEST_USB_SPEED:
    		mSgDemo.UsbSpeed(mTextViewResult);
    		break;    		
    	case TEST_UPGRADE:
    		// The spinner is shown before the upgrade starts so FirmwareUpgradeCallback has a
    		// dialog to dismiss when it reports.
    		waitProgressShow("Firmware Upgrade");
    		mSgDemo.upgrade(FW_DEMO_NEW, new FirmwareUpgradeCallback());
    		break;   
    	case TEST_RESETDEVICE:
    		// Any CameraException from reset is dropped without a message.
    		try{
    			mSgDemo.reset();
    		}catch (CameraException e){    			
			}
    		break;
    	case TEST_SENSOR_READ:
			mSgDemo.SensorRead(mTextViewResult);
			break;
    	case TEST_SENSOR_WRITE:
			break;
    	case TEST_SNAPSHOT:
    		try {
    			mSgDemo.testSnapshot();
    		}catch(CameraException e){
    			String errorText = "testStreaming error," + e.toString();
    			MyLog.e(errorText);
    			mTextViewResult.setText(errorText);
    		}
    	}
    	}
    }
    
    /**
     * Receives the upgrade outcome: res 0 means pass; any other value is appended to the fail
     * text, so res = -3 ends the message with "try again-3". Both cases ask for the device to be
     * replugged and close the spinner.
     */
    class FirmwareUpgradeCallback implements OnReadyCallback{
		@Override
		public int deviceReady(int res) {
			MyLog.enter();
			String resText;
			if(res == 0){
				resText = "upgrade result:PASS - Please plug out the device and plug it in to use";
			}else{
				resText = "upgrade result: FAIL -Please plug out the device and plug it in to try again" + res;
			}
			MyLog.d(resText);
			mTextViewResult.setText(resText);
			waitProgressDismiss();
			return 0;
		}	
    }
    
    /**
     * Preview sink for streaming: updateOnUI may be called off the UI thread, so it posts the
     * bitmap to the ImageView through runOnUiThread and returns 0 before the image is set.
     */
    class OnImageReady implements PreviewCallback {
		public OnImageReady(ImageView view) {
			this.mImgView = view;
		}
		ImageView mImgView;
		public int updateOnUI(final Bitmap bp) {
			MyLog.enter();
			runOnUiThread(new Runnable() {
				public void run() {
					if (mImgView != null) {
						mImgView.setImageBitmap(bp);
					}
				}
			});
			return 0;
		}
	};	
    
    /**
     * Creates the shared log sink before the poller starts, since the poller reads from log on
     * every pass.
     */
    private void startLogText(){
    	log = new LogMessage2UI(mTextViewResult);
    	pollingLogThread = new TextUpdateThread();
    	pollingLogThread.start();
    }
    
    /**
     * Clears the run flag and interrupts the thread so a sleep in progress ends at once; then
     * stops the log sink.
     */
    private void stopLogText(){
    	pollingLogThread.setRunning(false);
    	pollingLogThread.interrupt();
    	log.stop();
    }
    
    /**
     * Loop that moves text from log to the result view: about every 100 ms it reads one message
     * and appends it on the UI thread. A null read appends nothing and the thread still sleeps
     * before trying again.
     */
    public class TextUpdateThread extends Thread implements Runnable{
		private boolean isRunning = true;
		public void setRunning(boolean isRunning){
			this.isRunning = isRunning;
		}
		
		@Override
		public void run() {
			while(isRunning){
				doUpdate();
				doDelay(100);
			}
		}
		
		private void doUpdate(){
			try {
				// msg is final so the UI runnable can capture it.
				final String msg = log.read();
				if(msg == null)
					return;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mTextViewResult.append(msg);
					}
				});
			} catch (InterruptedException e) {
				MyLog.d(e.toString());
			}
		}
		
		private void doDelay(int msec){
			try {
				Thread.sleep(msec);
			} catch (InterruptedException e) {
				MyLog.e(e.toString());
			}
		}
	}
	
    private void setupMessageHandler() {
    	MyLog.d("setupMessageHandler");
    	// Bound to the main looper, so toasts sent from any thread are shown on the UI thread. The
    	// text is read under tag, the key sendToast uses; other message ids are only logged.
    	mMessageHandler = new Handler(Looper.getMainLooper()) {
        	public void handleMessage(Message msg){
        		MyLog.d("handleMessage message:"+msg.what);
        		switch(msg.what){
        		case EVENT_TOAST:
        		{
        			String text = msg.getData().getString(tag);
        			Toast.makeText(mAppCtx, text, Toast.LENGTH_SHORT).show();
        		}
        			break;
        		default:
            	}
        	}
        };
    }
    
    private void setupUI() {
    	MyLog.d("setupUI");
        // Platform info is filled in before the radio group is set up.
        setTitle("ValdaTor U20-AP Firmware Update Utility");
        mTextViewResult = findViewById(R.id.TextViewResult);
        // Lets the result view scroll as the poller keeps appending text.
        mTextViewResult.setMovementMethod(new ScrollingMovementMethod());        
        mImagePreview = findViewById(R.id.ImgPreview);
        
        setupPlatformInfo();
        setupRadioGroup();
    }

    private void setupRadioGroup(){
    	// Preselects radio9 and sets mTestId to TEST_GETVERSION; the attached listener does
    	// nothing, so later radio changes do not change mTestId.
    	RadioGroup radioGroup = findViewById(R.id.radioGroupTestCase);
		radioGroup.setOnCheckedChangeListener(radioTestModeListener);
		radioGroup.check(R.id.radio9);
	    mTestId = TEST_GETVERSION;
    }
    
    private RadioGroup.OnCheckedChangeListener radioTestModeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		}
	};
	
	private RadioGroup.OnCheckedChangeListener radioStreamModeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		}
	};

    
    private void setupPlatformInfo() {
    	MyLog.d("setupPlatformInfo");
    	// Builds a multi-line summary from system properties and Build fields, for example
    	// "Platform-info:\nOS API Level: 30\n...", and shows it in the info view.
    	String text = "Platform-info:";
        
        String ver = System.getProperty("os.version");
        text = text+ "\nOS Version: " + ver + "("+Build.VERSION.INCREMENTAL + ")";
        
        int sdver = Build.VERSION.SDK_INT;
        text = text+ "\nOS API Level: " + sdver;
        
        String device = Build.DEVICE;
        text = text+ "\nDevice: " + device;
        
        String brand = Build.BRAND;
        text = text+ "\nBrand: " + brand;
        
        String model = Build.MODEL;
        String pdt = Build.PRODUCT;
        text = text+ "\nModel (and Product): " + model +" (" + pdt + ")";
        
        MyLog.d("dev-info = "+text);
		
		mTextViewInfo = findViewById(R.id.TextViewInfo);
		mTextViewInfo.setText(text);
    }

    /**
     * Lets the user check devices in a multi-choice list and, on OK, builds the simultaneous
     * two-device demo only when exactly two devices end up in devs.
     */
    private void setupTwoDev(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("List All Usb Devices");
         final UsbDevice [] devs = new UsbDevice[2];
         final String [] info = getUsbDeviceList(getApplicationContext());
         // One flag per listed name, matched by position; it starts all false.
         final boolean checkedItems[] = new boolean[info.length];  
         
         builder.setMultiChoiceItems(info, checkedItems,
         		new DialogInterface.OnMultiChoiceClickListener(){
 					@Override
 					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
 						checkedItems[which] = true;		//always set to true so can't un-check							
 					}
 				});
 		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 			 public void onClick(DialogInterface dialog, int which) {
 				 // Only logs the check states.
 				 for(int i = 0; i < checkedItems.length; i++){
 					 MyLog.d("item:" + i + "  is " +  checkedItems[i] );
 				 }
 				 // put selected USB devices to devs[]
 				 UsbManager mgr = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
 	             HashMap<String,UsbDevice> list = mgr.getDeviceList();
 	             Iterator<UsbDevice> deviceIterator = list.values().iterator();
 	             UsbDevice  device;
 	             int idx = 0;
 	             int devCnt = 0;        
 	             while(deviceIterator.hasNext()) {
 	                 device = deviceIterator.next();
 	                 // Check boxes are matched to devices by position, so this relies on the
 	                 // device map iterating in the same order as when the names were listed. A
 	                 // device attached after that has no check box.
 	                 if(idx < checkedItems.length && checkedItems[idx]){
 	                	 // The first two checked devices in map order fill devs and later checks
 	                	 // are ignored; with boxes 0, 2 and 3 checked, devs holds entries 0 and 2
 	                	 // and devCnt is 2. One checked box leaves devCnt at 1 and gives the "Not
 	                	 // enough Devices" toast.
 	                	 if(devs.length > devCnt)
 	                		devs[devCnt++] = device; 
 	                 }
 	                 idx++;
 	             }
 				MyLog.d("devCnt=" + devCnt);
 				if(devCnt == 2){
 					twoDevDemo = new TwoDeviceStreamingDemo(devs[0], devs[1], mAppCtx, log);
 					((Button)findViewById(R.id.BtonClickTestTwoDevices)).setText(getString(R.string.Close));
 				}else{
 					sendToast("Not enough Devices");
 				}
 			 }
 		});
         builder.show();
    }
    
    /**
     * Same device pick as setupTwoDev, but on OK it builds the sequential streaming demo from the
     * two devices.
     */
    private void setupTwoDeviceSeq(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("List All Usb Devices");
        final UsbDevice [] devs = new UsbDevice[2];
        final String [] info = getUsbDeviceList(getApplicationContext());
        final boolean checkedItems[] = new boolean[info.length];  
        
        builder.setMultiChoiceItems(info, checkedItems,
        		new DialogInterface.OnMultiChoiceClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedItems[which] = true;		//always set to true so can't un-check							
					}
				});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 for(int i = 0; i < checkedItems.length; i++){
					 MyLog.d("item:" + i + "  is " +  checkedItems[i] );
				 }
				 // put selected USB devices to devs[]
				 UsbManager mgr = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
	             HashMap<String,UsbDevice> list = mgr.getDeviceList();
	             Iterator<UsbDevice> deviceIterator = list.values().iterator();
	             UsbDevice  device;
	             int idx = 0;
	             int devCnt = 0;        
	             while(deviceIterator.hasNext()) {
	                 device = deviceIterator.next();
	                 // Boxes are matched to map entries by position, as in setupTwoDev, and only
	                 // the first two checked devices are kept.
	                 if(idx < checkedItems.length && checkedItems[idx]){
	                	 if(devs.length > devCnt)
	                		devs[devCnt++] = device; 
	                 }
	                 idx++;
	             }
				MyLog.d("devCnt=" + devCnt);
				if(devCnt == 2){
					twoDevDemoSeq = new TwoDeviceStreamingSequentialDemo(devs[0], devs[1], mAppCtx, log);
					((Button)findViewById(R.id.BtonClickTestTwoDevicesSeq)).setText(getString(R.string.Close));
				}else{
					sendToast("Not enough Devices");
				}
			 }
		});
        builder.show();
    }
    
    /**
     * Attach and detach events from AlDevManager are only logged; they do not open or close
     * anything here.
     */
    private AlDevManager.OnDeviceStatusCallback devCallback = new AlDevManager.OnDeviceStatusCallback() {	
		@Override
		public void onAttach(UsbDevice dev) {
			MyLog.enter();
		}
		@Override
		public void onDettach(UsbDevice dev) {
			MyLog.enter();			
		}
	};
	
	/**
	 * Device class value given to the filter registered in onCreate.
	 */
	private final int DEVICE_CLASS = 239;
	private final int DEVICE_SUBCLASS = 2;
	private final int DEVICE_PROTOCOL = 1;
    
    /**
     * Stores the text under KEY_MSG; the handler reads toasts only under tag, so toasts go through
     * the three-argument form.
     */
    private void sendMessage(int id, String str){
    	sendMessage(id, str, KEY_MSG);
    }
    
    private void sendMessage(int id, String str, String key){
    	MyLog.d("Send message:" + id);
    	Bundle bd = new Bundle();
        Message message = new Message();
        message.what = id;
        bd.putString(key, str);
        message.setData(bd);
        // Queued to the main-looper handler, so it is handled later on the UI thread, not in the
        // caller.
        mMessageHandler.sendMessage(message);
    }
    
    private void sendToast(String text){
    	sendMessage(EVENT_TOAST, text, MainActivity.tag);
    }
 
    /**
     * Builds and shows a new cancelable spinner on the UI thread each call, replacing the
     * mWaitProgress reference; the user can close it with back.
     */
    private void waitProgressShow(final String msg){
        runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
            	MyLog.d("showWaitDialog");
    			mWaitProgress = new ProgressDialog(MainActivity.this);
    			mWaitProgress.setMessage(msg);
    			mWaitProgress.setCancelable(true);
    			mWaitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			mWaitProgress.show();
	        }
	    });
    }
    
    /**
     * Dismisses whichever spinner waitProgressShow created last, on the UI thread.
     */
    private void waitProgressDismiss(){
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		mWaitProgress.dismiss();
            }
        });
    }
}
