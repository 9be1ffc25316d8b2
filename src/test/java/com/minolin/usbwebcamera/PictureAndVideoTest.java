/*
 * Tests taking a picture and recording a video from a connected camera. setUp puts the device's
 * part in place before launching: a single 320x240 size in the static UVCCamera.OFFERED_SIZES,
 * video and audio encoders whose output equals their input, and a microphone source that counts
 * reads; it then launches MainActivity and connects a camera. Tests tap buttons, answer permission
 * requests through answer, and wait with Host.waitFor for files under UsbWebCamera/pictures or
 * videos, toasts and media scans. tearDown puts the original sizes back, since the list is static
 * and outlives each test.
 */
package com.minolin.usbwebcamera;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.TextureView;

import com.minolin.usbwebcamera.view.activity.MainActivity;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J4 take a picture, J5 record a video. */
@RunWith(RobolectricTestRunner.class)
public class PictureAndVideoTest {

    /**
     * 320 * 240 = 76800, times 3 / 2 gives 115200 bytes; the video encoder's buffers are sized to
     * it, and two frames make 230400 bytes.
     */
    private static final int FRAME_BYTES = 320 * 240 * 3 / 2;
    /**
     * Copied once when the class loads, before any setUp clears the list, so tearDown can restore
     * the original sizes.
     */
    private static final List<Size> DEFAULT_SIZES = new ArrayList<>(UVCCamera.OFFERED_SIZES);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Counts reads from the fake microphone; starts at zero in each test, as JUnit makes a new
     * instance for every test method.
     */
    private final AtomicInteger microphoneReads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The device's part: a small camera, codecs that pass their input on, a microphone.
        UVCCamera.OFFERED_SIZES.clear();
        UVCCamera.OFFERED_SIZES.add(new Size(1, 7, 320, 240));
        // The lambda copies each input buffer to the output unchanged, so output bytes equal input
        // bytes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                microphoneReads.incrementAndGet();
                try {
                    // The sleep paces reads at one per 20 ms or more instead of a busy loop; the
                    // interrupt flag is restored so the reading thread can still see it.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the whole requested size as read.
                return size;
            }
        });
        controller = Host.launch();
        activity = controller.get();
        // Connects a camera and waits until its preview shows, so every test begins with an open
        // camera.
        Host.connect(activity, Host.camera(0x046d, 0x0825));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The static list is emptied and refilled rather than replaced, so UVCCamera keeps the
        // same list object.
        UVCCamera.OFFERED_SIZES.clear();
        UVCCamera.OFFERED_SIZES.addAll(DEFAULT_SIZES);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted before the test checks anything.
        Host.idle();
    }

    private static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "UsbWebCamera/" + name);
    }

    private static File onlyFile(String folder) {
        File[] files = folder(folder).listFiles();
        // null when the folder is missing, empty or holds more than one file, so waits also fail
        // on stray extra files.
        return files != null && files.length == 1 ? files[0] : null;
    }

    private String toast(int id) {
        return activity.getString(id);
    }

    /**
     * results is read at the same indexes as permissions, so it needs at least as many entries;
     * granted ones are granted in the shadow app first so later permission checks agree, then the
     * activity's callback runs.
     */
    private void answer(int requestCode, String[] permissions, int... results) {
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(Host.app()).grantPermissions(permissions[i]);
        }
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        Host.idle();
    }

    private void awaitPicture() throws Exception {
        // Both the single file and the success toast must appear before the wait ends.
        Host.waitFor(() -> onlyFile("pictures") != null
                && toast(R.string.mainActivity_pictureOk).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pictureIsSavedFromTheNextFrame() throws Exception {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);

        click(R.id.activityMain_pictureImageButton);

        awaitPicture();
        // The file isn't empty, and its path was inserted into the media store as DATA.
        assertTrue(onlyFile("pictures").length() > 0);
        assertEquals(onlyFile("pictures").getPath(),
                Host.MediaStoreProvider.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void pictureAsksForTheStoragePermissionFirst() throws Exception {
        // With the rationale flag set, the tap shows an explanation dialog before any request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        click(R.id.activityMain_pictureImageButton);
        // Refusing the dialog shows the denial toast and requests nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(toast(R.string.permissionDenied_takePicture), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        click(R.id.activityMain_pictureImageButton);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Accepting the dialog requests with code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // The videos folder is still missing before the answer.
        assertFalse(folder("videos").exists());

        // The grant makes the videos folder as well, then the picture is taken.
        answer(100, request.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        assertTrue(folder("videos").isDirectory());
        awaitPicture();
    }

    private File recordTwoFrames() throws Exception {
        TextureView preview = activity.findViewById(R.id.activityMain_UVCCameraTextureView);
        Host.waitFor(() -> {
            // Each poll reports a texture update to the preview's listener, standing in for a new
            // camera frame; the wait ends once the file holds at least 2 * 115200 = 230400 bytes.
            preview.getSurfaceTextureListener().onSurfaceTextureUpdated(preview.getSurfaceTexture());
            File video = onlyFile("videos");
            return video != null && video.length() >= 2 * FRAME_BYTES;
        });
        return onlyFile("videos");
    }

    private void awaitScan(File video) throws Exception {
        // The video counts as finished only when the media scanner was given its path.
        Host.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
    }

    @Test
    public void videoIsRecordedWithSoundUntilStopped() throws Exception {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);

        // Both permissions are granted, so the tap starts recording at once.
        click(R.id.activityMain_videoImageButton);
        // While recording only the stop button shows; the picture and video buttons hide.
        assertTrue(activity.findViewById(R.id.activityMain_stopVideoImageButton).isShown());
        assertFalse(activity.findViewById(R.id.activityMain_videoImageButton).isShown());
        assertFalse(activity.findViewById(R.id.activityMain_pictureImageButton).isShown());
        File video = recordTwoFrames();
        // A microphone read shows sound is being recorded.
        Host.waitFor(() -> microphoneReads.get() > 0);

        click(R.id.activityMain_stopVideoImageButton);

        assertEquals(toast(R.string.mainActivity_videoOk), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.activityMain_videoImageButton).isShown());
        assertFalse(activity.findViewById(R.id.activityMain_stopVideoImageButton).isShown());
        awaitScan(video);
        assertTrue(video.length() >= 2 * FRAME_BYTES);
    }

    @Test
    public void videoPermissionAnswersDecideSoundOrNoRecording() throws Exception {
        // No permission is granted here, so the tap asks for storage and microphone together with
        // code 101.
        click(R.id.activityMain_videoImageButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        // Storage refused: nothing starts.
        answer(101, request.requestedPermissions, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals(toast(R.string.permissionDenied_recordVideo), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.activityMain_videoImageButton).isShown());

        // Storage granted, microphone refused: a video without sound, stopped when the app pauses.
        answer(101, request.requestedPermissions, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(toast(R.string.permissionDenied_writeOkRecordAudioKo), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.activityMain_stopVideoImageButton).isShown());
        File video = recordTwoFrames();
        // Pausing ends the recording, which the scan then shows; the count confirms the microphone
        // was never read.
        controller.pause();
        awaitScan(video);
        assertEquals(0, microphoneReads.get());
        // Resumed again so tearDown's pause, stop and destroy start from a resumed activity.
        controller.resume();
    }

    @Test
    public void videoNeedsAnOpenCamera() throws Exception {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // Unplugs the camera the service holds, leaving no open camera.
        Host.unplug(Host.service.getUsbDevice());

        click(R.id.activityMain_videoImageButton);

        // Without an open camera the tap shows a toast and recording never starts.
        assertEquals(toast(R.string.mainActivity_noVideoRecording), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.activityMain_stopVideoImageButton).isShown());
    }
}
