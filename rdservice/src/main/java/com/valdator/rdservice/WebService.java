package com.valdator.rdservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Runs the local RD interface (AndroidWebServer on 127.0.0.1:11100) and hands each request to
 * ActionAct, which answers through the server's infoResp. Only the loopback server is run;
 * androidhttpWebServer stays null.
 */
public class WebService extends Service {

    static final String HOST = "127.0.0.1";
    static final int PORT = 11100;

    public static AndroidWebServer androidWebServer;
    public static AndroidWebServer androidhttpWebServer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (androidWebServer == null) {
            AndroidWebServer server = new AndroidWebServer(HOST, PORT);
            server.rdws = this;
            try {
                server.start();
                androidWebServer = server;
            } catch (IOException e) {
                Log.e("WebService", "Could not start the server on " + HOST + ":" + PORT, e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (androidWebServer != null) {
            androidWebServer.stop();
            androidWebServer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** RDSERVICE on "/": RD service info through Info. */
    public void callRdService() {
        startAction(ActionAct.RDINFO_REQUEST, null);
    }

    /** DEVICEINFO on "/rd/info": device info through Info. */
    public void callRdServiceInfo() {
        startAction(ActionAct.REQUEST_INFO, null);
    }

    /** CAPTURE on "/rd/capture": a capture through Capture. */
    public void callRdCapture(String pidOptions) {
        startAction(ActionAct.REQUEST_CAPTURE, pidOptions);
    }

    /**
     * Called after each answer. ActionAct sets "movetoback" when it answered and finished; without
     * it (a timeout) the request's screens, which run in ActionAct's own task, are taken away so
     * the calling app is in front again.
     */
    public void moveTaskBack() {
        if (!PreferrenceConnector.readString(this, "movetoback", "no").equals("yes")) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ComponentName base = task.getTaskInfo().baseActivity;
                if (base != null && base.getClassName().equals(ActionAct.class.getName())) {
                    task.finishAndRemoveTask();
                }
            }
        }
        PreferrenceConnector.writeString(this, "movetoback", "no");
    }

    private void startAction(int request, String pidOptions) {
        Intent intent = new Intent(this, ActionAct.class);
        intent.putExtra("request", request);
        if (pidOptions != null) {
            intent.putExtra("PID_OPTIONS", pidOptions);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
