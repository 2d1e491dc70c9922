/*
 * Bridges the local web server to the driver's own Info and Capture activities: started with a
 * "request" code, it launches the matching activity for a result. When that activity returns
 * RESULT_OK, it writes the reply into infoResp on whichever of WebService's two server instances
 * exist. The server thread polls that field, so this write is what ends its wait. It then stores
 * "movetoback" as "yes", cancels notification 1 and finishes; a non-OK result writes nothing and
 * leaves the server to time out.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class ActionAct extends Activity {

    /**
     * These codes serve both as the "request" extra read in onCreate and as the
     * startActivityForResult code, which lets onActivityResult tell which reply arrived.
     */
    static final int RDINFO_REQUEST = 1;  // The request code
    static final int REQUEST_INFO = 2;  // The request code
    static final int REQUEST_CAPTURE = 3;  // The request code

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Each branch acts only on RESULT_OK and reads extras from data, so a successful result
        // must carry a non-null Intent.
        if (requestCode == REQUEST_INFO) {
            if (resultCode == RESULT_OK) {
                String deviceInfo = data.getStringExtra("DEVICE_INFO");
                // The closing tag is cut here and re-added after RD_SERVICE_INFO, which nests the
                // service info inside it: "<DeviceInfo x>..</DeviceInfo>" plus "<RDService/>"
                // gives "<DeviceInfo x>..<RDService/></DeviceInfo>". replace removes every
                // occurrence of the tag.
                deviceInfo = deviceInfo.replace("</DeviceInfo>", "");
                String rdServiceInfo = data.getStringExtra("RD_SERVICE_INFO");

                String result = deviceInfo + rdServiceInfo + "</DeviceInfo>";
                // Both instances get the same answer, and each is null-checked because either may
                // be absent.
                if (WebService.androidWebServer != null) {
                    WebService.androidWebServer.infoResp = result;
                }

                if (WebService.androidhttpWebServer != null) {
                    WebService.androidhttpWebServer.infoResp = result;
                }
                PreferrenceConnector.writeString(this, "movetoback", "yes");
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(1);
                finish();
            }
        }
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("PID_DATA");
                if (WebService.androidWebServer != null) {
                    WebService.androidWebServer.infoResp = result;
                }

                if (WebService.androidhttpWebServer != null) {
                    WebService.androidhttpWebServer.infoResp = result;
                }
                PreferrenceConnector.writeString(this, "movetoback", "yes");
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(1);
                finish();
            }
        }
        if (requestCode == RDINFO_REQUEST) {
            if (resultCode == RESULT_OK) {
                String deviceInfo = data.getStringExtra("DEVICE_INFO");
                String rdServiceInfo = data.getStringExtra("RD_SERVICE_INFO");


                // point the driver's activity names at the local web server paths
                rdServiceInfo = rdServiceInfo.replace("com.valdator.rdservice.Capture", "/rd/capture");
                rdServiceInfo = rdServiceInfo.replace("com.valdator.rdservice.Info", "/rd/info");
                // For example, "com.valdator.rdservice.Info" in the service XML becomes
                // "/rd/info", one of the URIs AndroidWebServer answers.
                String result = rdServiceInfo;
                if (WebService.androidWebServer != null) {
                    WebService.androidWebServer.infoResp = result;
                }

                if (WebService.androidhttpWebServer != null) {
                    WebService.androidhttpWebServer.infoResp = result;
                }
                PreferrenceConnector.writeString(this, "movetoback", "yes");
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(1);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_info);
        Intent intent = getIntent();


        // A missing "request" extra defaults to RDINFO_REQUEST.
        int request = intent.getIntExtra("request", RDINFO_REQUEST);


        Intent rdIntent = new Intent();
        // Only REQUEST_CAPTURE targets the Capture activity; REQUEST_INFO and RDINFO_REQUEST both
        // open Info and differ only in how onActivityResult shapes the reply.
        String path = "com.valdator.rdservice.Info";
        if (request == REQUEST_CAPTURE) {
            path = "com.valdator.rdservice.Capture";
        }
        rdIntent.setClassName("com.valdator.rdservice", path);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, rdIntent, PendingIntent.FLAG_IMMUTABLE);

        try {
            resultPendingIntent.getIntentSender();

            if (request == REQUEST_INFO) {
                rdIntent.setClassName("com.valdator.rdservice", path);
                startActivityForResult(rdIntent, REQUEST_INFO);
            } else if (request == RDINFO_REQUEST) {
                rdIntent.setClassName("com.valdator.rdservice", path);
                startActivityForResult(rdIntent, RDINFO_REQUEST);
            } else if (request == REQUEST_CAPTURE) {
                // PID_OPTIONS is passed on unchanged. A request matching none of the three codes
                // starts nothing, and this activity stays open.
                String options = intent.getStringExtra("PID_OPTIONS");
                rdIntent.putExtra("PID_OPTIONS", options);

                rdIntent.setClassName("com.valdator.rdservice", path);
                startActivityForResult(rdIntent, REQUEST_CAPTURE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
