/*
 * Wraps one UsbDevice for the demos through an AlDevManager. open creates the camera device, and
 * startCamera and stopCamera drive the image unit with a StreamConfig kept between them. getImage
 * and saveImage read and store frames, and YUV2Bitmap turns luma bytes into a gray bitmap. Every
 * camera call goes through camera(), which throws until open has succeeded and after close.
 */
package com.valdator.u20apupg;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.melrizo.U20APFwUpdate.AKAVImage;
import com.melrizo.U20APFwUpdate.AKXUS;
import com.melrizo.U20APFwUpdate.AlCameraDevice;
import com.melrizo.U20APFwUpdate.AlDevManager;
import com.melrizo.U20APFwUpdate.AlErrorCode;
import com.melrizo.U20APFwUpdate.AlFrame;
import com.melrizo.U20APFwUpdate.CameraException;
import com.melrizo.U20APFwUpdate.Errors;
import com.melrizo.U20APFwUpdate.StreamConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One USB camera for the demos: open, stream, read and save frames, close. Open, start and stop
 * report to their callback with 0 for success and -1 for failure.
 */
public class DeviceHelper {
    private static final int FRAME_TIMEOUT_MS = 1000;
    private final Context mContext;
    private final UsbDevice mDevice;
    private final AlDevManager mDevMng;
    private AlCameraDevice mCamera;
    /**
     * Volatile so isStreaming sees it from other threads; set only after videoStart succeeds.
     */
    private volatile boolean mStreaming;
    /**
     * The config given to videoStart, passed back to videoStop.
     */
    private StreamConfig mStreamCfg;

    public DeviceHelper(Context context, UsbDevice device, AlDevManager devMng) {
        mContext = context;
        mDevice = device;
        mDevMng = devMng;
    }

    /**
     * A null callback is allowed; close relies on this when it stops streaming.
     */
    private static void report(OnReadyCallback callback, int result) {
        if (callback != null) {
            callback.deviceReady(result);
        }
    }

    public void open(OnReadyCallback callback) {
        try {
            if (mDevice == null) {
                throw new CameraException("No device");
            }
            // On failure mCamera keeps its previous value and the callback gets -1.
            mCamera = mDevMng.createCameraDevice(mDevice);
        } catch (CameraException e) {
            MyLog.e("open fail " + e.getMessage());
            report(callback, -1);
            return;
        }
        report(callback, 0);
    }

    public void close() {
        if (mCamera == null) {
            return;
        }
        // Streaming is stopped before the connection closes, with no callback to report to.
        if (mStreaming) {
            stopCamera(null);
        }
        mCamera.closeConnection();
        // Cleared so camera() throws afterwards and a second close returns at once.
        mCamera = null;
    }

    private AlCameraDevice camera() throws CameraException {
        if (mCamera == null) {
            throw new CameraException("Device is not opened");
        }
        return mCamera;
    }

    /** The stream-0 format at the given index of the camera's list. */
    public StreamConfig getDefaultCfg(int index) throws CameraException {
        // Only stream 0 is listed; with three configs, index 3 throws "No stream config 3 of 3".
        StreamConfig[] configs = getAKImage().getStreamConfigs(0);
        if (index < 0 || index >= configs.length) {
            throw new CameraException("No stream config " + index + " of " + configs.length);
        }
        return configs[index];
    }

    public void startCamera(StreamConfig cfg, OnReadyCallback callback, byte previewMode) {
        try {
            getAKImage().videoStart(cfg, previewMode);
        } catch (CameraException e) {
            MyLog.e("startCamera fail " + e.getMessage());
            report(callback, -1);
            return;
        }
        // Recorded only after a successful start, so a failed start leaves both fields as they
        // were.
        mStreamCfg = cfg;
        mStreaming = true;
        report(callback, 0);
    }

    public void stopCamera(OnReadyCallback callback) {
        try {
            if (mStreaming) {
                getAKImage().videoStop(mStreamCfg);
            }
        } catch (CameraException e) {
            MyLog.e("stopCamera fail " + e.getMessage());
            report(callback, -1);
            return;
        } finally {
            // The flag is cleared even when videoStop throws, so close does not try to stop again.
            mStreaming = false;
        }
        report(callback, 0);
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public AKXUS getAKXUS() throws CameraException {
        return camera().getAKXUS();
    }

    public AKAVImage getAKImage() throws CameraException {
        return camera().getAKAVImage();
    }

    /** The USB bcdDevice read at open, or null without an opened device. */
    public String getUsbBcd() {
        try {
            return camera().getUsbBCDDevice();
        } catch (CameraException e) {
            return null;
        }
    }

    public void reset() throws CameraException {
        // The native result is mapped first; for example -7 becomes 164 and the message reads
        // "reset fail(ERR_TIMEOUT)".
        int code = Errors.toErrorCode(camera().resetDevice());
        if (code != 0) {
            throw new CameraException("reset fail(" + AlErrorCode.errorCode2String(code) + ")");
        }
    }

    /** Reads one frame; the result is an AlErrorCode code. */
    public int getImage(AlFrame frame) throws CameraException {
        // Waits up to FRAME_TIMEOUT_MS, 1000 ms, for a frame.
        return getAKImage().getVideo(frame, FRAME_TIMEOUT_MS);
    }

    /** Writes the frame's valid bytes to frame_DEVICEID.yuv in the app's external files dir. */
    public void saveImage(AlFrame frame) {
        // The name depends only on the device id, so each save overwrites that device's previous
        // file.
        File file = new File(mContext.getExternalFilesDir(null), "frame_" + mDevice.getDeviceId() + ".yuv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the first validBufferLength bytes are written; a write failure is logged, not
            // thrown.
            out.write(frame.getFrameByteArray(), 0, frame.validBufferLength);
        } catch (IOException e) {
            MyLog.e("saveImage fail " + e.getMessage());
        }
    }

    /**
     * Gray picture of cfg.width x cfg.height, one byte of data per pixel as its luma; null when
     * data is shorter than that.
     */
    public Bitmap YUV2Bitmap(byte[] data, StreamConfig cfg) {
        // For 640x480 the data must hold at least 307200 bytes; any bytes after that are ignored.
        int size = cfg.width * cfg.height;
        if (data == null || size <= 0 || data.length < size) {
            return null;
        }
        int[] pixels = new int[size];
        for (int i = 0; i < size; i++) {
            int y = data[i] & 0xFF;
            // Masking turns the signed byte into 0..255, so byte -1 gives 255; alpha is opaque and
            // y fills red, green and blue, so 0x80 becomes 0xFF808080.
            pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
        }
        return Bitmap.createBitmap(pixels, cfg.width, cfg.height, Bitmap.Config.ARGB_8888);
    }
}
