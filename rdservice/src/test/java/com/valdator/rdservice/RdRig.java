package com.valdator.rdservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.ManagementServer;

/**
 * What the tests and the start do in Android's place: the server stand-in on loopback with the
 * app's "server" setting pointing at it, a ValdaTor reader on the USB bus, and callers that start
 * the app's screens and wait for their answers.
 */
final class RdRig implements Runnable {
    /** One server a test JVM, on one port: DeviceSetup reads its address once. */
    static ManagementServer server;
    private static int port;

    /** The start's setup (host.AppHost): server up, reader attached. */
    @Override
    public void run() {
        start();
        attachReader("H20000001001", true);
    }

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        serverUp();
        PreferrenceConnector.writeString(app, "server", server.getBaseUrl());
        MainActivity.masterjsgfplib = null;
        MainActivity.bDeviceOpened = false;
        MainActivity.tstEnv = "Production";
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static void serverUp() {
        if (server == null) {
            try {
                server = new ManagementServer(port);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            port = server.getPort();
        }
    }

    static void serverDown() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A ValdaTor reader (vendor 0x1162, product 0x2200) with the given serial. */
    static UsbDevice attachReader(final String serial, boolean permission) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1162, 0x2200, 0, 0, 0, "ValdaTor", "U20",
                "1.00", new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen as a caller app would, waits until it finishes, and gives its answer. */
    static Intent answerOf(Class<? extends Activity> screen, Intent intent) {
        final Activity a = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
        waitFor(a::isFinishing);
        return shadowOf(a).getResultIntent();
    }

    /** answerOf, with the screen started for a result by the caller's activity. */
    static Intent answerOf(Class<? extends Activity> screen, Intent intent, ComponentName caller) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                intent.setClass(RuntimeEnvironment.getApplication(), screen));
        shadowOf(c.get()).setCallingActivity(caller);
        shadowOf(c.get()).setCallingPackage(caller.getPackageName());
        final Activity a = c.setup().get();
        waitFor(a::isFinishing);
        return shadowOf(a).getResultIntent();
    }

    /**
     * As answerOf, started for a result by the caller activity (null: none), with what Android
     * does meanwhile (e.g. answering the USB permission request) run once the screen is up; the
     * finished screen is destroyed, as Android would.
     */
    static Intent answerOf(Class<? extends Activity> screen, Intent intent, ComponentName caller, Consumer<Activity> android) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                intent.setClass(RuntimeEnvironment.getApplication(), screen));
        if (caller != null) {
            shadowOf(c.get()).setCallingActivity(caller);
            shadowOf(c.get()).setCallingPackage(caller.getPackageName());
        }
        final Activity a = c.setup().get();
        android.accept(a);
        waitFor(a::isFinishing);
        c.pause().stop().destroy();
        return shadowOf(a).getResultIntent();
    }

    /** The user's answer to the app's USB permission request, sent as Android does through its PendingIntent. */
    static void answerUsbPermission(UsbDevice device, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        }
        PendingIntent asked = ShadowUsbPermission.asked;
        ShadowUsbPermission.asked = null;
        if (asked != null) {
            try {
                asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
