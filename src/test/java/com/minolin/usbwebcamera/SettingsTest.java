/*
 * Robolectric tests for the settings screen's camera-resolution row: each opens SettingsActivity
 * from an Intent, taps the row, picks a size from the list dialog or types one in, then checks the
 * row's summary and the Size returned on Back. The helpers all read the settings controller, so
 * openSettings must run before any of them. The first test starts from MainActivity instead: it
 * replays main's settings request into SettingsActivity, feeds the result back to main, and checks
 * the preview size and the stored camera record. The other tests build the request by hand from
 * the camera_sizes, current_width and current_height extras.
 */
package com.minolin.usbwebcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.minolin.usbwebcamera.core.model.CameraInfo;
import com.minolin.usbwebcamera.dao.CameraDao;
import com.minolin.usbwebcamera.service.MainService;
import com.minolin.usbwebcamera.view.activity.MainActivity;
import com.minolin.usbwebcamera.view.activity.SettingsActivity;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 settings: the camera's resolution, picked from its sizes or entered. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Only the first test sets this, which is why tearDown checks it for null.
     */
    private ActivityController<MainActivity> main;
    /**
     * Replaced by each openSettings call, so the helpers always act on the latest screen.
     */
    private ActivityController<SettingsActivity> settings;

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    private SettingsActivity openSettings(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return settings.get();
    }

    private String resolutionText() {
        return ((TextView) settings.get().findViewById(R.id.activitySettings_cameraResolutionSecondaryTextView))
                .getText().toString();
    }

    private void tapResolution() {
        settings.get().findViewById(R.id.activitySettings_cameraResolutionRelativeLayout).performClick();
        Host.idle();
    }

    private AlertDialog dialog(String tag) {
        Host.idle();
        // The dialogs are found by fragment tag. A missing tag gives a null fragment and a
        // NullPointerException.
        DialogFragment fragment = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    private ViewGroup resolutionList() {
        return dialog("camera_resolution_dialog").findViewById(R.id.dialogCameraResolution_linearLayout);
    }

    private static void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Presses Back and returns what the settings hand back. */
    private Size back() {
        settings.get().onBackPressed();
        // Gives null when the screen sets no result_size extra, as in the last test where nothing
        // is picked.
        return shadowOf(settings.get()).getResultIntent().getParcelableExtra("result_size");
    }

    @Test
    public void pickedResolutionIsAppliedAndSavedForTheCamera() throws Exception {
        main = Host.launch();
        // The vendor and product ids 0x046d and 0x0825 are 1133 and 2085 in decimal, the
        // "1133_2085" device id looked up below.
        UsbDevice camera = Host.camera(0x046d, 0x0825);
        Host.connect(main.get(), camera);

        shadowOf(main.get()).clickMenuItem(R.id.menuMain_settings);
        // The menu item and the image button must both start settings for a result; the button's
        // request is the one replayed.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.get().findViewById(R.id.activityMain_settingsImageButton).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Main is paused and stopped to stand behind the settings screen.
        main.pause().stop();
        openSettings(request);
        assertEquals("1280 x 720, MJPEG", resolutionText());

        tapResolution();
        ViewGroup list = resolutionList();
        // The list follows UVCCamera.OFFERED_SIZES in order, so child 3 is its fourth entry, YUYV
        // 640 x 480.
        assertEquals(6, list.getChildCount()); // the camera's five sizes and the custom entry
        list.getChildAt(3).performClick(); // 640 x 480, YUYV
        accept(dialog("camera_resolution_dialog"));
        assertEquals("640 x 480, YUYV", resolutionText());

        settings.get().onBackPressed();
        main.restart();
        // The result is delivered before resume, in the order Android uses when an activity
        // returns.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        main.resume();
        Host.waitFor(() -> MainService.CameraHandler.previewWidth == 640
                && main.get().findViewById(R.id.activityMain_cameraRelativeLayout).isShown());

        CameraDao dao = new CameraDao(Host.app());
        dao.open();
        CameraInfo record = dao.findByDeviceId("1133_2085");
        dao.close();
        assertEquals(640, record.getWidth());
        assertEquals(480, record.getHeight());
        // Format 0 is UVCCamera.FRAME_FORMAT_YUYV, the format picked above.
        assertEquals(0, record.getFormat());

        // The same camera comes back at that size.
        Host.unplug(camera);
        // After replugging, the preview opens at the saved 640 x 480 rather than the summary's
        // first size.
        Host.connect(main.get(), camera);
        assertEquals(640, MainService.CameraHandler.previewWidth);
        assertEquals(480, MainService.CameraHandler.previewHeight);
    }

    @Test
    public void customResolutionMustBeAboveZero() {
        // Type 1 is MJPEG. The current size therefore shows as "640 x 480, MJPEG".
        ArrayList<Size> sizes = new ArrayList<>(Collections.singletonList(new Size(1, 7, 640, 480)));
        openSettings(new Intent().putParcelableArrayListExtra("camera_sizes", sizes)
                .putExtra("current_width", 640).putExtra("current_height", 480));
        tapResolution();
        ViewGroup list = resolutionList();
        // The custom entry is always the last child, after the camera's sizes.
        list.getChildAt(list.getChildCount() - 1).performClick();
        accept(dialog("camera_resolution_dialog"));

        AlertDialog custom = dialog("custom_resolution");
        ((EditText) custom.findViewById(R.id.dialogCustomResolution_widthEditText)).setText("800");
        // The height is left empty, so the input is refused with the toast and the summary keeps
        // its old value.
        accept(custom);
        assertEquals(settings.get().getString(R.string.customResolutionDialog_noZeroOrLowerValues),
                ShadowToast.getTextOfLatestToast());
        assertEquals("640 x 480, MJPEG", resolutionText());

        // A number too large for an int is rejected the same way.
        custom = dialog("custom_resolution");
        ((EditText) custom.findViewById(R.id.dialogCustomResolution_widthEditText)).setText("99999999999");
        ((EditText) custom.findViewById(R.id.dialogCustomResolution_heightEditText)).setText("600");
        accept(custom);
        assertEquals("640 x 480, MJPEG", resolutionText());

        custom = dialog("custom_resolution");
        ((EditText) custom.findViewById(R.id.dialogCustomResolution_widthEditText)).setText("800");
        ((EditText) custom.findViewById(R.id.dialogCustomResolution_heightEditText)).setText("600");
        accept(custom);
        assertEquals("800 x 600, MJPEG", resolutionText());
        Size size = back();
        assertEquals(800, size.width);
        assertEquals(600, size.height);
        // The custom size keeps the current format, MJPEG (1).
        assertEquals(1, size.type);
    }

    @Test
    public void withoutSizesTheNoticeComesBeforeTheDefaultList() {
        // With no extras the row shows the connect-a-camera text and tapping it opens no dialog.
        openSettings(new Intent());
        assertEquals(settings.get().getString(R.string.settings_connectACamera), resolutionText());
        tapResolution();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A current size is given but no size list, so a notice is shown before the list.
        openSettings(new Intent().putExtra("current_width", 640).putExtra("current_height", 480));
        tapResolution();
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.get().getString(R.string.settings_noSizes),
                shadowOf(notice).getMessage().toString());
        accept(notice);
        // 33 = 16 sizes × 2 formats + 1 custom entry.
        assertEquals(33, resolutionList().getChildCount()); // 16 sizes in 2 formats and the custom entry
        // Accepting the notice alone picks nothing, so no size is handed back.
        assertNull(back());
    }
}
