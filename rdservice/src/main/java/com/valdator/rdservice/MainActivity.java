package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.valdator.rdservice.databinding.ActivityMainBinding;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * The app's start. It sets the shared statics, starts the local web service, schedules the daily
 * task and asks the management server for its status (DryRun), whose answer arrives in
 * onDryRunRespone. The radio buttons choose the server environment; the buttons open the app's
 * screens and show what they return.
 */
public class MainActivity extends Activity {

    public static boolean bDeviceOpened = false;
    /**
     * "Staging" or "Production"; DeviceSetup and Info test for these two values.
     */
    public static String tstEnv = "Production";
    /**
     * DeviceSetup.setupParams sets both for the attached model.
     */
    public static String RDSVer_staging = "1.0.0";
    public static String RDSVer_prod = "1.0.0";
    public static boolean bisManaged = false;
    /**
     * The attestation service can't be had in this build, so the integrity check is a root check.
     */
    public static boolean bSafetynetBuild = false;
    public static String filePath;
    public static JSGFPLib masterjsgfplib;
    public static String sManagedSerial = "";
    /**
     * Set when USBDummyActivity reports an attached reader.
     */
    public static boolean bSecuConnected = false;

    private static final String TASK_TAG_PERIODIC = "valdator24hrs";
    private static final int REQUEST_SCREEN = 1;
    /**
     * The Capture button asks for one finger, XML PID block.
     */
    private static final String PID_OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\" /></PidOptions>";

    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        filePath = getFilesDir().getPath();

        // "broadcast" comes from USBDummyActivity (a reader was plugged in), "service" from the
        // daily task; both run the same start.
        String starter = getIntent().getStringExtra("Starter");
        if ("broadcast".equals(starter)) {
            bSecuConnected = true;
        }
        DevFunctions.appendLog("***** START RD Service " + (starter == null ? "" : starter) + " *****");

        if (masterjsgfplib == null) {
            masterjsgfplib = new JSGFPLib(this, (UsbManager) getSystemService(Context.USB_SERVICE), filePath);
        }

        binding.textView2.setText(getString(R.string.version_build));
        binding.textView3.setText(PreferrenceConnector.readString(this, "serial", "").trim());

        // The two radio buttons share a group, so the staging button's state alone decides.
        binding.radioStaging.setChecked(tstEnv.equals("Staging"));
        binding.radioPreprod.setChecked(!tstEnv.equals("Staging"));
        binding.radioStaging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tstEnv = isChecked ? "Staging" : "Production";
            }
        });

        open(binding.button1, new Intent(this, Info.class));
        open(binding.button2, new Intent(this, RDINFO.class));
        open(binding.button3, new Intent(this, Capture.class).putExtra("PID_OPTIONS", PID_OPTIONS));
        open(binding.button4, new Intent(this, Details.class));
        open(binding.button5, new Intent(this, devtest.class));

        startService(new Intent(this, WebService.class));

        // A daily run of ValdatorDailyService; a task already scheduled under the tag stays as it is.
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(ValdatorDailyService.class)
                .setTag(TASK_TAG_PERIODIC)
                .setPeriod(24 * 60 * 60)
                .setUpdateCurrent(false)
                .build();
        GcmNetworkManager.getInstance(this).schedule(task);

        binding.textView4.setText("Checking");
        try {
            DeviceSetup.DryRun(this, 0);
        } catch (NoSuchAlgorithmException e) {
            onDryRunRespone(-1);
        } catch (KeyManagementException e) {
            onDryRunRespone(-1);
        }
    }

    /**
     * DeviceSetup reports 0 when the server answered and -1 when it could not be reached, from
     * its network thread.
     */
    public void onDryRunRespone(int status) {
        final String text = (status == 0 ? "Online" : "Not reachable") + " (" + tstEnv + ")";
        DevFunctions.appendLog("Server Status : " + text);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.textView4.setText(text);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String text = "";
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                text += key + " :\n" + data.getStringExtra(key) + "\n";
            }
        }
        binding.textView5.setText(text);
        binding.textView3.setText(PreferrenceConnector.readString(this, "serial", "").trim());
    }

    /**
     * The button starts the screen for a result, which onActivityResult shows.
     */
    private void open(Button button, final Intent intent) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(intent, REQUEST_SCREEN);
            }
        });
    }
}
