/*
 * readAsset reads the whole asset into one array. upgrade passes that array, a 60-second limit and
 * the file name's bytes to MpFwUpgrade, then the same array to MpFwCompare. An exception from
 * either step goes straight to the caller, so a failed write is never compared.
 */
package com.valdator.u20apupg;

import android.content.Context;

import com.melrizo.U20APFwUpdate.AKXUS;
import com.melrizo.U20APFwUpdate.CameraException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a firmware image shipped in the app's assets to the camera, then compares the camera's
 * flash with it.
 */
public class FirmwareHelper {
    private static final int TIMEOUT_SECONDS = 60;

    public static void upgrade(Context context, AKXUS xus, String fileName) throws IOException, CameraException {
        byte[] firmware = readAsset(context, fileName);
        MyLog.d("firmware " + fileName + " " + firmware.length + " bytes");
        xus.MpFwUpgrade(firmware, TIMEOUT_SECONDS, fileName.getBytes());
        xus.MpFwCompare(firmware, TIMEOUT_SECONDS);
    }

    private static byte[] readAsset(Context context, String fileName) throws IOException {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // For a non-empty buffer, read returns at least one byte or -1 at end of stream, so
            // stopping at a non-positive count reads the whole asset.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
