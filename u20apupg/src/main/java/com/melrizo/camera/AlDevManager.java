/*
 * Keeps one process-wide manager for USB cameras. The static block loads the AlCamera native
 * library, and the constructor initializes the native layer and starts a handler thread.
 * createCameraDevice wraps a UsbDevice with that native object and the weakly held context.
 * register adds target filters and a callback and registers a receiver for attach and detach
 * broadcasts that reports matching devices. unregister and exit undo that, and exit also drops the
 * singleton.
 */
package com.melrizo.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.HandlerThread;

import com.melrizo.U20APFwUpdate.*;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class AlDevManager {

    /**
     * Static, so shared by every instance: the single-target register appends to it, the list
     * register replaces it and unregister sets it to null; isTargetDevice walks it.
     */
    private static ArrayList<TargetDevProperties> targetDevices;
    private final WeakReference<Context> contextRef;
    private static AlDevManager instance = null;
    /**
     * Set by registerHotplug and cleared only by unregister; exit and unregister check it so the
     * receiver is unregistered only after a registration.
     */
    private boolean hotplugRegistered;
    private AlCamNative camNative;
    /**
     * Overwritten by each register call, so the receiver reports every matching device to the most
     * recent callback.
     */
    private OnDeviceStatusCallback callback;
    HashMap<TargetDevProperties, OnDeviceStatusCallback> callbackMap;
    private final HandlerThread handlerThread;
    private AlDevManager(Context context) {
        this.contextRef = new WeakReference<>(context);
        camNative = new AlCamNative();
        camNative.nativeInitialLib();
        hotplugRegistered = false;
        handlerThread = new HandlerThread("UsbDeviceHandler");
        handlerThread.start();
    }

    private void unregisterHotplug(Context ctx)
    {
        DebugLog.logger.trace();
        ctx.unregisterReceiver(usbReceiver);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            DebugLog.logger.log("Usb Received Broadcast: " + action);
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                DebugLog.logger.log("Device Removed");

                // Here this is the anonymous receiver, so attach and detach handling lock the
                // receiver object, not the manager.
                synchronized (this) {

                    if (isTargetDevice(device)) {
                        callback.onDettach(device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                DebugLog.logger.log("Device Attached");
                synchronized (this) {

                    if (isTargetDevice(device)) {
                        callback.onAttach(device);
                    }
                }
            }
        }
    };

    static{

        // Runs when the class is initialized, before getInstance can construct an instance and
        // call nativeInitialLib.
        System.loadLibrary("AlCamera");
    }

    /**
     * Filters UsbManager's current map through target.isDevTarget, keeping the same device-name
     * keys; with no match the result is an empty map.
     */
    public static HashMap<String, UsbDevice> getDeviceList(Context context, TargetDevProperties target)
    {

        DebugLog.logger.trace();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> cameraDevices = new HashMap<>();

        HashMap<String, UsbDevice> devicelist = usbManager.getDeviceList();

        for (String key : devicelist.keySet()) {
            UsbDevice device = devicelist.get(key);
            if (target.isDevTarget(device)) {

                DebugLog.logger.log(" " + Integer.toHexString(device.getVendorId()) + " " + Integer.toHexString(device.getProductId()));
                cameraDevices.put(key, device);
            }
        }
        return cameraDevices;
    }

    /**
     * Synchronized on the class, so one instance is built; only the first call's context is kept
     * until exit clears the instance.
     */
    public static synchronized AlDevManager getInstance(Context context){
        if (instance == null) {
            instance = new AlDevManager(context);
        }
        return instance;
    }
    public AlCameraDevice createCameraDevice(UsbDevice device) throws CameraException {
        DebugLog.logger.trace();
        Context context = contextRef.get();
        return new AlCameraDevice(context, device, camNative);
    }
    /**
     * Dropping the singleton last means the next getInstance builds a new manager that calls
     * nativeInitialLib again.
     */
    public void exit(){
        DebugLog.logger.trace();
        camNative.nativeExitLib();
        if(hotplugRegistered){
            unregisterHotplug(contextRef.get());
        }
        handlerThread.quitSafely();
        clearInstance();
    }
    public void register(TargetDevProperties target, OnDeviceStatusCallback callback){
        DebugLog.logger.trace();
        Objects.requireNonNull(callback,  "OnDeviceStatusCallback is null.");
        this.callback = callback;
        Context context = contextRef.get();
        if(targetDevices==null){
            targetDevices = new ArrayList<>();
        }
        targetDevices.add(target);
        if (callbackMap == null) {
            callbackMap = new HashMap<>();
        }
        callbackMap.put(target, callback);
        registerHotplug(context);
    }
    /**
     * Keeps the caller's list object itself, so a later single-target register appends into that
     * same list. A null callback throws before any field changes.
     */
    public void register(ArrayList<TargetDevProperties> targets, OnDeviceStatusCallback callback){

        DebugLog.logger.trace();
        Objects.requireNonNull(callback,  "OnDeviceStatusCallback is null.");
        this.callback = callback;
        Context context = contextRef.get();
        targetDevices = targets;
        if (callbackMap == null) {
            callbackMap = new HashMap<>();
        }
        for(TargetDevProperties d:targetDevices){
            callbackMap.put(d, callback);
        }
        registerHotplug(context);
    }
    /**
     * The target list stays null until the next register call rebuilds it.
     */
    public void unregister(){
        DebugLog.logger.trace();
        targetDevices = null;
        if(hotplugRegistered){
            hotplugRegistered = false;
            unregisterHotplug(contextRef.get());
        }
    }
    private void registerHotplug(Context context) {

        DebugLog.logger.log(" registerHotplug");
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        hotplugRegistered = true;
    }
    /**
     * True at the first filter that accepts the device; an empty list gives false.
     */
    private boolean isTargetDevice(UsbDevice device){

        for(TargetDevProperties d:targetDevices){
            if(d.isDevTarget(device)){
                return true;
            }
        }
        return false;
    }
    private void clearInstance() {
        instance = null;
    }

    public interface OnDeviceStatusCallback{

        void onDettach(UsbDevice device);
        void onAttach(UsbDevice device);
    }
}
