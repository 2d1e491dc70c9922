/*
 * Checks and requests the camera and external-storage runtime permissions for an Activity through
 * ActivityCompat. Each getter first checks the grant. If it is missing, the getter starts an
 * asynchronous request and sleeps 200 ms, but still returns false, so the user's answer only
 * arrives later in the Activity's permission-result callback under the matching request code.
 * Below API 23 the storage methods return true at once.
 */
package com.valdator.u20apupg;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionCheck {
    private static final int DELAY_PERMIT = 200;
    /**
     * Request codes passed to requestPermissions; the Activity's result callback compares against
     * these to tell which permission was answered.
     */
    public static final int MY_PERMISSIONS_REQUEST_AUDIO = 3430008;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 839;
    public static final int MY_PERMISSIONS_REQUEST_READ = 837;
    public static final int MY_PERMISSIONS_REQUEST_WRITE = 838;

    /**
     * Blocks the calling thread for DELAY_PERMIT ms; if interrupted, it sets the thread's
     * interrupt flag again.
     */
    private void requestPermitDelay() {
        try {
            Thread.sleep(DELAY_PERMIT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean getCameraPermission(Activity act) {
        MyLog.d("getCameraPermission");
        MyLog.v("to request CAMERA permission");
        boolean ret = toCheckSomePermit(act, "android.permission.CAMERA", MY_PERMISSIONS_REQUEST_CAMERA);
        if (!ret) {
            MyLog.d("no CAMERA permission");
            requestPermission(act, new String[]{"android.permission.CAMERA"}, MY_PERMISSIONS_REQUEST_CAMERA);
            requestPermitDelay();
        } else {
            MyLog.v("to request CAMERA permission");
        }
        return ret;
    }

    public boolean getReadWritePermission(Activity act) {
        MyLog.d("getReadWritePermission");
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        MyLog.d("to request READ_EXTERNAL_STORAGE");
        // Write is checked first; read is only checked and requested once write is already
        // granted, so each call raises at most one request.
        boolean ret = toCheckSomePermit(act, "android.permission.WRITE_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_WRITE);
        if (!ret) {
            MyLog.v("no WRITE_EXTERNAL_STORAGE permission");
            requestPermission(act, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, MY_PERMISSIONS_REQUEST_WRITE);
            requestPermitDelay();
        } else {
            MyLog.v("to request WRITE_EXTERNAL_STORAGE");
            ret = toCheckSomePermit(act, "android.permission.READ_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_READ);
            if (!ret) {
                MyLog.v("no MY_PERMISSIONS_REQUEST_READ permission");
                requestPermission(act, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, MY_PERMISSIONS_REQUEST_READ);
                requestPermitDelay();
            }
        }
        // Returns true only when both are granted; after any request it returns false, whatever
        // the user later chooses.
        return ret;
    }

    public boolean checkReadWritePermit(Activity act) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // Same order as getReadWritePermission, but it only checks and never requests.
        boolean ret = toCheckSomePermit(act, "android.permission.WRITE_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_WRITE);
        if (!ret) {
            return ret;
        }
        ret = toCheckSomePermit(act, "android.permission.READ_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_READ);
        if (!ret) {
            return ret;
        }
        return ret;
    }

    private boolean toCheckSomePermit(Activity act, String permit, int code) {
        if (ActivityCompat.checkSelfPermission(act.getApplicationContext(), permit) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean isDialogDisabled(Activity act, String permit) {
        boolean toShow = ActivityCompat.shouldShowRequestPermissionRationale(act, permit);
        MyLog.d("toShow =" + toShow);
        return toShow;
    }

    private void requestPermission(Activity act, String[] permit, int code) {
        MyLog.enter();
        ActivityCompat.requestPermissions(act, permit, code);
    }
}
