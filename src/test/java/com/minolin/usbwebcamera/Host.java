package com.minolin.usbwebcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minolin.usbwebcamera.service.MainService;
import com.minolin.usbwebcamera.view.activity.MainActivity;
import com.serenegiant.usb.USBMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The host's part, as Android and the window would play it: a USB camera plugged in, the service
 * started for the bind, the launcher entry started, the preview's surface handed over.
 */
public final class Host {

    /** The service that the system started for the last launch. */
    public static MainService service;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A USB camera: a composite device with a video interface, as UVC cameras report. */
    public static UsbDevice camera(int vendorId, int productId) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "video", 14, 1, 0)});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 239, 2, 1,
                "maker", "camera", "1.0", new UsbConfiguration[] {configuration}, "serial",
                false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    public static void plugIn(UsbDevice device, boolean hasPermission) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** The system's answer to the app's request for the permission to use the device. */
    public static void answerPermission(UsbDevice device, boolean granted) {
        if (granted) shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        app().sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** Starts MainService for the bind and MainActivity through the manifest's launcher entry. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws Exception {
        service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MainService.class), service.onBind(null));
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(activityClass, launcher);
        controller.create();
        TextureView preview = controller.get().findViewById(R.id.activityMain_UVCCameraTextureView);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** What the screen shows: each visible view with its id and text. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append(indent).append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView) out.append(": \"").append(((TextView) view).getText()).append('"');
            CharSequence description = view.getContentDescription();
            if (description != null) out.append(" [").append(description).append(']');
            out.append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent, out);
        }
    }
}
