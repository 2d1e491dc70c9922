/*
 * Keeps one process-wide manager that loads and initialises the native library, watches USB attach
 * and detach broadcasts, and creates AlCameraDevice objects that all share its single AlCamNative.
 * register records which devices count as targets and which callback to notify, then registers the
 * receiver; matching events go to the most recently registered callback. exit undoes the native
 * setup, the receiver and the handler thread, and drops the singleton so the next getInstance
 * starts over.
 */
package com.melrizo.U20APFwUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.HandlerThread;

import com.melrizo.debuglog.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class AlDevManager {

    static {
        // Runs when the class initialises, so the library is loaded before the constructor calls
        // nativeInitialLib.
        System.loadLibrary("U20APFWUpdate");
    }

    private static AlDevManager instance;
    /**
     * Static, so clearInstance leaves it in place; only unregister sets it to null.
     */
    private static ArrayList<TargetDevProperties> targetDevices;
    private final WeakReference<Context> contextRef;
    private final HandlerThread handlerThread;
    /**
     * Maps each target passed to register to the callback given with it; the receiver itself
     * notifies statusCallback.
     */
    HashMap<TargetDevProperties, OnDeviceStatusCallback> callbackByProperties;
    private AlCamNative nativeLib;
    private OnDeviceStatusCallback statusCallback;
    private boolean receiverRegistered;

    private AlDevManager(Context context) {
        contextRef = new WeakReference<>(context);
        nativeLib = new AlCamNative();
        nativeLib.nativeInitialLib();
        receiverRegistered = false;
        // Started here and stopped by exit with quitSafely.
        handlerThread = new HandlerThread("UsbDeviceHandler");
        handlerThread.start();
    }

    private void unregisterHotplug(Context context) {
        DebugLog.logEntry();
        context.unregisterReceiver(usbReceiver);
    }

    /**
     * Filters UsbManager.getDeviceList, keeping under their device-name keys the devices that
     * targetProperties accepts.
     */
    public static HashMap<String, UsbDevice> getDeviceList(Context context, TargetDevProperties targetProperties) {
        DebugLog.logEntry();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> originDeviceList = usbManager.getDeviceList();
        HashMap<String, UsbDevice> targetDeviceList = new HashMap<>();
        for (String deviceName : originDeviceList.keySet()) {
            UsbDevice usbDevice = originDeviceList.get(deviceName);
            if (targetProperties.isDevTarget(usbDevice)) {
                DebugLog.logLine(" " + Integer.toHexString(usbDevice.getVendorId()) + " " + Integer.toHexString(usbDevice.getProductId()));
                targetDeviceList.put(deviceName, usbDevice);
            }
        }
        return targetDeviceList;
    }

    /**
     * Synchronized so concurrent first calls build one manager; only the first caller's context is
     * kept, and only weakly.
     */
    public static synchronized AlDevManager getInstance(Context context) {
        if (instance == null) {
            instance = new AlDevManager(context);
        }
        return instance;
    }

    public AlCameraDevice createCameraDevice(UsbDevice usbDevice) throws CameraException {
        DebugLog.logEntry();
        return new AlCameraDevice(contextRef.get(), usbDevice, nativeLib);
    }

    /**
     * Removes the receiver only if register put it in place, then clears the singleton so a later
     * getInstance runs nativeInitialLib again.
     */
    public void exit() {
        DebugLog.logEntry();
        nativeLib.nativeExitLib();
        if (receiverRegistered) {
            unregisterHotplug(contextRef.get());
        }
        handlerThread.quitSafely();
        clearInstance();
    }

    /**
     * Appends to the shared target list but replaces statusCallback, so events for every target go
     * to the latest callback; the receiver is registered again on each call.
     */
    public void register(TargetDevProperties targetProperties, OnDeviceStatusCallback callback) {
        DebugLog.logEntry();
        Objects.requireNonNull(callback, "OnDeviceStatusCallback is null.");
        statusCallback = callback;
        Context context = contextRef.get();
        if (targetDevices == null) {
            targetDevices = new ArrayList<>();
        }
        targetDevices.add(targetProperties);
        if (callbackByProperties == null) {
            callbackByProperties = new HashMap<>();
        }
        callbackByProperties.put(targetProperties, callback);
        registerHotplug(context);
    }

    /**
     * Clears the targets and removes the receiver if one is registered.
     */
    public void unregister() {
        DebugLog.logEntry();
        targetDevices = null;
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterHotplug(contextRef.get());
        }
    }

    private void registerHotplug(Context context) {
        DebugLog.logLine(" registerHotplug");
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;
    }

    public AlCameraDevice createCameraDevice(UsbDevice usbDevice, String[] extensionFWBCDArray) throws CameraException {
        DebugLog.logEntry();
        return new AlCameraDevice(contextRef.get(), usbDevice, nativeLib, extensionFWBCDArray);
    }

    /**
     * Reads the device from EXTRA_DEVICE and, holding the receiver's own monitor, notifies
     * statusCallback only for devices some target accepts; other actions are ignored.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logLine("Usb Received Broadcast: " + action);
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                DebugLog.logLine("Device Removed");
                synchronized (this) {
                    if (isTargetDevice(usbDevice)) {
                        statusCallback.onDettach(usbDevice);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                DebugLog.logLine("Device Attached");
                synchronized (this) {
                    if (isTargetDevice(usbDevice)) {
                        statusCallback.onAttach(usbDevice);
                    }
                }
            }
        }
    };

    /**
     * True as soon as any registered TargetDevProperties accepts the device.
     */
    private boolean isTargetDevice(UsbDevice usbDevice) {
        for (TargetDevProperties targetProperties : targetDevices) {
            if (targetProperties.isDevTarget(usbDevice)) {
                return true;
            }
        }
        return false;
    }

    private void clearInstance() {
        instance = null;
    }

    /**
     * Uses the caller's list as the target list, replacing earlier targets rather than adding to
     * them; a null callback throws before any state changes.
     */
    public void register(ArrayList<TargetDevProperties> targetPropertiesList, OnDeviceStatusCallback callback) {
        DebugLog.logEntry();
        if (callback != null) {
            statusCallback = callback;
            Context context = contextRef.get();
            targetDevices = targetPropertiesList;
            if (callbackByProperties == null) {
                callbackByProperties = new HashMap<>();
            }
            for (TargetDevProperties targetProperties : targetDevices) {
                callbackByProperties.put(targetProperties, callback);
            }
            registerHotplug(context);
            return;
        }
        throw new NullPointerException("OnDeviceStatusCallback is null.");
    }

    public interface OnDeviceStatusCallback {
        void onAttach(UsbDevice usbDevice);

        void onDettach(UsbDevice usbDevice);
    }
}
