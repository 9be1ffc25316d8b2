/*
 * Robolectric tests of launching MainActivity, connecting and unplugging USB cameras, choosing the
 * preview size, and the camera records kept by CameraDao. Tests drive the app through Host. They
 * check the visible layouts, the static preview size on MainService.CameraHandler, and records
 * stored under vendor and product id. UVCCamera.OFFERED_SIZES is a shared static list, so tearDown
 * restores the copy taken when the class loads, and a test that narrows the offered sizes leaves
 * later tests unaffected.
 */
package com.minolin.usbwebcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbDevice;

import com.minolin.usbwebcamera.core.model.CameraInfo;
import com.minolin.usbwebcamera.dao.CameraDao;
import com.minolin.usbwebcamera.service.MainService;
import com.minolin.usbwebcamera.util.AppPreferences;
import com.minolin.usbwebcamera.view.activity.MainActivity;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J1 launch, J2 connect a camera, J3 unplug it. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {

    /**
     * Snapshot of the offered sizes, taken before any test changes them.
     */
    private static final List<Size> DEFAULT_SIZES = new ArrayList<>(UVCCamera.OFFERED_SIZES);

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Refilled in place, keeping the same list object.
        UVCCamera.OFFERED_SIZES.clear();
        UVCCamera.OFFERED_SIZES.addAll(DEFAULT_SIZES);
    }

    private boolean shows(int id) {
        return controller.get().findViewById(id).isShown();
    }

    private void connect(UsbDevice device) throws Exception {
        Host.connect(controller.get(), device);
    }

    private CameraInfo record(UsbDevice device) throws SQLException {
        CameraDao dao = new CameraDao(Host.app());
        dao.open();
        // Decimal vendor and product ids: 0x046d and 0x0825 give 1133_2085.
        CameraInfo info = dao.findByDeviceId(device.getVendorId() + "_" + device.getProductId());
        dao.close();
        return info;
    }

    @Test
    public void launchShowsTheNoCameraScreenAndCountsTheStart() throws Exception {
        controller = Host.launch();

        assertTrue(shows(R.id.activityMain_noCameraRelativeLayout));
        assertFalse(shows(R.id.activityMain_cameraRelativeLayout));
        assertFalse(controller.get().getSupportActionBar().isShowing());
        assertTrue(MainService.isRunning);
        // One launch counts as one start.
        assertEquals(1, new AppPreferences(Host.app()).getInitCount());
    }

    @Test
    public void attachedCameraPreviewsOnceThePermissionIsGranted() throws Exception {
        controller = Host.launch();
        UsbDevice camera = Host.camera(0x046d, 0x0825);
        // Plugged in without the permission, the camera screen must stay hidden.
        Host.plugIn(camera, false);
        assertFalse(shows(R.id.activityMain_cameraRelativeLayout));

        Host.grantPermission(camera);
        Host.waitFor(() -> shows(R.id.activityMain_cameraRelativeLayout));
        Host.waitFor(() -> Host.service.getCameraHandler().isCameraOpen());

        assertFalse(shows(R.id.activityMain_noCameraRelativeLayout));
        // With no saved size, 1280x720 is picked from the default offered sizes.
        assertEquals(1280, MainService.CameraHandler.previewWidth);
        assertEquals(720, MainService.CameraHandler.previewHeight);
        CameraInfo record = record(camera);
        assertEquals("1133_2085", record.getDeviceId());
        // A record is created on the first connection, with width 0 meaning no size is saved yet.
        assertEquals(0, record.getWidth());
    }

    @Test
    public void unpluggedCameraBringsBackTheNoCameraScreenAndARestartedMonitor() throws Exception {
        controller = Host.launch();
        UsbDevice camera = Host.camera(0x046d, 0x0825);
        connect(camera);
        USBMonitor monitor = Host.service.getUsbMonitor();

        Host.unplug(camera);

        assertTrue(shows(R.id.activityMain_noCameraRelativeLayout));
        assertFalse(shows(R.id.activityMain_cameraRelativeLayout));
        // A new monitor instance after unplugging; the second connection below shows it works.
        assertNotSame(monitor, Host.service.getUsbMonitor());
        connect(camera);
        assertTrue(shows(R.id.activityMain_cameraRelativeLayout));
    }

    @Test
    public void previewSizeComesFromTheRecordElseHdElseVgaElseTheFirstSize() throws Exception {
        controller = Host.launch();
        UsbDevice camera = Host.camera(0x046d, 0x0825);
        connect(camera);
        assertEquals(1280, MainService.CameraHandler.previewWidth);
        Host.unplug(camera);

        // The record is found again on the next connection, and its size wins.
        CameraDao dao = new CameraDao(Host.app());
        dao.open();
        CameraInfo record = dao.findByDeviceId("1133_2085");
        // A saved 320x240 must win over the default HD choice on the next connection.
        record.setWidth(320);
        record.setHeight(240);
        record.setFormat(0);
        dao.updateCamera(record);
        dao.close();
        connect(camera);
        assertEquals(320, MainService.CameraHandler.previewWidth);
        assertEquals(240, MainService.CameraHandler.previewHeight);
        // The existing record is reused, not inserted again.
        assertEquals(record.getId(), record(camera).getId());
        Host.unplug(camera);

        UVCCamera.OFFERED_SIZES.clear();
        // Only 800x600 and 640x480 are offered, so with no HD size VGA is chosen; a new product id
        // means no saved record applies.
        UVCCamera.OFFERED_SIZES.addAll(Arrays.asList(new Size(1, 7, 800, 600), new Size(1, 7, 640, 480)));
        UsbDevice vgaCamera = Host.camera(0x046d, 0x0001);
        connect(vgaCamera);
        assertEquals(640, MainService.CameraHandler.previewWidth);
        Host.unplug(vgaCamera);

        // Removing 640x480 leaves no VGA, so the first size, 800x600, is used.
        UVCCamera.OFFERED_SIZES.remove(1);
        UsbDevice otherCamera = Host.camera(0x046d, 0x0002);
        connect(otherCamera);
        assertEquals(800, MainService.CameraHandler.previewWidth);
        assertEquals(600, MainService.CameraHandler.previewHeight);
        assertTrue(Host.service.getCameraHandler().isCameraOpen());
    }

    @Test
    public void reconnectedCameraIsTheOneTheServiceHandsOut() throws Exception {
        controller = Host.launch();
        connect(Host.camera(0x046d, 0x0825));
        UVCCamera first = Host.service.getCamera();

        // To another screen and back: the camera is opened anew.
        controller.pause().stop();
        // After a restart the camera is opened anew, and the service and handler must hand out
        // that same new object.
        controller.restart().resume();
        Host.awaitPreview(controller.get());

        assertNotSame(first, Host.service.getCamera());
        assertSame(Host.service.getCameraHandler().getCamera(), Host.service.getCamera());
    }

    @Test
    public void cameraThreadsEndWhenUnpluggedRestartedOrTheServiceStops() throws Exception {
        controller = Host.launch();
        UsbDevice camera = Host.camera(0x046d, 0x0825);
        connect(camera);
        MainService.CameraHandler unplugged = Host.service.getCameraHandler();
        Host.unplug(camera);
        // Unplugging clears the handler's camera.
        assertNull(unplugged.getCamera());

        connect(camera);
        MainService.CameraHandler restarted = Host.service.getCameraHandler();
        // recreate brings a new handler; the wait ends once the service holds a different one.
        controller.recreate();
        Host.waitFor(() -> Host.service.getCameraHandler() != restarted);

        MainService.CameraHandler last = Host.service.getCameraHandler();
        controller.pause().stop().destroy();
        controller = null;
        // The service is stopped directly; the looper thread of each handler, unplugged, recreated
        // and last, must end within 5 s.
        Host.service.onDestroy();
        for (MainService.CameraHandler handler : Arrays.asList(unplugged, restarted, last)) {
            Thread thread = handler.getLooper().getThread();
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void aDeviceRecordedTwiceCannotBeFoundAndNoLookupLeavesACursorOpen() throws Exception {
        CameraDao dao = new CameraDao(Host.app());
        dao.open();
        CameraInfo camera = new CameraInfo();
        camera.setDeviceId("1133_2085");
        assertNull(dao.findByDeviceId("1133_2085"));
        // A second insert of the same device id makes the lookup ambiguous, and findByDeviceId
        // then throws SQLException.
        dao.insertCamera(camera);
        assertEquals("1133_2085", dao.findByDeviceId("1133_2085").getDeviceId());
        dao.insertCamera(camera);
        try {
            dao.findByDeviceId("1133_2085");
            fail();
        } catch (SQLException expected) {
        }
        dao.close();
        // ShadowCloseGuard records resources dropped without close, so an empty list shows that
        // each lookup closed its cursor, the throwing one included.
        assertEquals(Collections.emptyList(), ShadowCloseGuard.getErrors());
    }
}
