/*
 * Plays the Android host around the app in Robolectric tests. launch registers a media store
 * provider, creates MainService and binds it, starts the manifest's launcher activity and gives
 * its preview a surface; camera, plugIn, grantPermission and unplug stand in for USB hardware and
 * the system's broadcasts. idle and waitFor run the main looper, and screen dumps the visible view
 * tree. Tests call launch first, since it sets the static service that awaitPreview and the tests
 * read, and only then plug in a device; each launch replaces that service and empties the
 * provider's record.
 */
package com.minolin.usbwebcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part, as Android and the window would play it: a USB camera plugged in, the service
 * started for the bind, the launcher entry started, the preview's surface handed over.
 */
public final class Host {

    /**
     * The device's media store as it takes a legacy-storage app's entries (targetSdk 28): file
     * paths included, which Robolectric's own fake refuses.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every ContentValues the app inserts, in order; static so tests can read it, and emptied
         * whenever a provider instance is created, which launch causes.
         */
        public static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the count after adding, so the first insert gets id 1 and the next 2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        /**
         * Only insert records anything; query and getType give null, and delete and update report
         * zero rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The service that the system started for the last launch. */
    public static MainService service;

    private Host() {
    }

    /**
     * The Robolectric application that every helper works through.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A USB camera: a composite device with a video interface, as UVC cameras report. */
    public static UsbDevice camera(int vendorId, int productId) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "video", 14, 1, 0)});
        // The device name ends in the product id, so cameras with different product ids get
        // different names; the serial reader always answers "serial".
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
        // The shadow manager learns of the device, with or without permission, before the attach
        // broadcast so receivers that query the manager find it; idle then runs those receivers.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** Plugs in a camera with permission and waits for the activity's preview of it. */
    public static void connect(MainActivity activity, UsbDevice device) throws Exception {
        plugIn(device, true);
        awaitPreview(activity);
    }

    public static void awaitPreview(MainActivity activity) throws Exception {
        // Both must hold: the service's camera handler reports an open camera and the camera
        // layout is shown.
        waitFor(() -> service.getCameraHandler().isCameraOpen()
                && activity.findViewById(R.id.activityMain_cameraRelativeLayout).isShown());
    }

    /** The system's answer, when the user allows the app's request to use the device. */
    public static void grantPermission(UsbDevice device) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        // This is the broadcast USBMonitor waits for after asking for permission, carrying the
        // device and a granted flag.
        app().sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    public static void unplug(UsbDevice device) {
        // The device leaves the manager before the detach broadcast, mirroring plugIn.
        shadowOf(usbManager()).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** Starts MainService for the bind and MainActivity through the manifest's launcher entry. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws Exception {
        // Registered first so the service and activity find it under the MediaStore authority;
        // creating it also empties inserted.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The service is created directly, then its binder is registered so a bindService to
        // MainService's component receives it.
        service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MainService.class), service.onBind(null));
        // The activity class comes from the manifest's launcher intent, so this fails if the
        // manifest names no launcher activity; the cast to MainActivity assumes it is one.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(activityClass, launcher);
        controller.create();
        // The texture view exists only after create; a surface texture is set on it before the
        // activity starts and resumes, as the window would have done.
        TextureView preview = controller.get().findViewById(R.id.activityMain_UVCCameraTextureView);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, as real time does, until the condition holds; ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms looper time make the ten seconds; the real 50 ms sleep between
        // rounds lets threads off the main looper progress, so a timeout also takes about ten
        // seconds of wall time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids above 0x7f000000 are printed, which leaves out views with no id and framework
        // ids; getResourceEntryName needs a resource entry for the id.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append(indent).append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView) out.append(": \"").append(((TextView) view).getText()).append('"');
            CharSequence description = view.getContentDescription();
            if (description != null) out.append(" [").append(description).append(']');
            out.append('\n');
            // Children of a named view go two spaces deeper; an unnamed view adds no level, so its
            // children print at its own indent.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent, out);
        }
    }
}
