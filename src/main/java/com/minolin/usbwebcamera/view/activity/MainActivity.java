/*
 * Runs the main camera screen. It starts and binds to MainService, then reacts to that service's
 * broadcasts by asking USB permission for the first device, tearing the preview down, or starting
 * it and handing the view's surface to the service's camera handler. The recordState field tracks
 * the screen: 0 means no preview, 1 means previewing and 2 means recording; showPreview,
 * hidePreview, beginRecording and stopRecording move between these values and swap the visible
 * layouts and buttons. A picture is taken by setting the service's paused flag, which the frame
 * callback picks up on the next frame and saves as a PNG. Each USB device's preview size comes
 * from a CameraDao record, built-in defaults or the settings screen.
 */
package com.minolin.usbwebcamera.view.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.minolin.usbwebcamera.R;
import com.minolin.usbwebcamera.dao.CameraDao;
import com.minolin.usbwebcamera.core.model.CameraInfo;
import com.minolin.usbwebcamera.service.MainService;
import com.minolin.usbwebcamera.util.AppPreferences;
import com.minolin.usbwebcamera.view.dialog.AboutDialog;
import com.minolin.usbwebcamera.view.dialog.RateDialog;
import com.minolin.usbwebcamera.view.extra.CameraPreview;
import com.minolin.usbwebcamera.view.extra.UVCCameraTextureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    // Constants

    public static boolean permissionsGranted = false;

    /**
     * Pattern for picture file names. Locale.US keeps the digits and separators fixed whatever the
     * device locale is.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    // Present State

    private int recordState = 0;
    /**
     * Preview size in pixels. It is 0 until showPreview picks a size and goes back to 0 in
     * resetCamera. The frame callback reads it to decode snapshot bytes.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Set by onActivityResult when settings returns a new size. The next showPreview run writes
     * width, height and format into the device's record and then clears it.
     */
    private boolean pendingSave = false;
    /**
     * Counts snapshot attempts and finished recordings for this activity instance.
     * maybeShowRateDialog acts only when it equals exactly 15, so the dialog can appear at most
     * once per instance.
     */
    private int actionCount = 0;

    // UI Variables

    private RelativeLayout noCameraLayout;
    private RelativeLayout cameraLayout;
    /**
     * Same object as cameraTextureView, assigned in onCreate. It is used through the CameraPreview
     * type for aspect ratio, the surface texture and startCamera.
     */
    private CameraPreview cameraView;
    /**
     * Help text made visible by noPreviewTimer 10 seconds after a preview starts.
     */
    private TextView noPreviewText;
    private ImageButton settingsButton;
    private ImageButton videoButton;
    private ImageButton stopVideoButton;
    private ImageButton pictureButton;
    private ImageButton galleryButton;
    private AdView adView;
    private Button aboutButton;

    // Lib Pointers

    private UVCCameraTextureView cameraTextureView;
    /**
     * Wraps the view's SurfaceTexture. A new one is created on each showPreview run and sent to
     * the camera handler.
     */
    private Surface previewSurface;

    // UVC Camera

    private MainService service;
    /**
     * Receives the service's action broadcasts. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver actionReceiver;
    private ServiceConnection serviceConnection;
    /**
     * Null means no size has been chosen yet for the current device. showPreview fills it once and
     * resetCamera clears it, which forces a fresh choice.
     */
    private List<Size> supportedSizes;
    /**
     * Frame format passed with width and height to setPreviewSize. It comes from the stored
     * record, the settings result or the MJPEG default.
     */
    private int format;

    // Extra

    private AppPreferences preferences;
    private CameraDao database;
    /**
     * Database row for the connected camera, keyed by "vendorId_productId". It is loaded or
     * inserted on the first showPreview run after a reset.
     */
    private CameraInfo cameraRecord;
    /**
     * One-shot timer that reveals noPreviewText. It is created in showPreview and cancelled in
     * hidePreview.
     */
    private Timer noPreviewTimer;

    // Picture Taking

    private int bufferSize = 4096;
    /**
     * Copy target for snapshot frames. It starts at 4096 bytes and grows to the largest frame
     * seen, never shrinking. For example, a 1280x720 NV21 frame of 1,382,400 bytes (1280*720*3/2)
     * replaces it with an array of that length, and later frames of that size or smaller reuse it.
     */
    private byte[] frameBuffer = new byte[bufferSize];

    // Others

    /**
     * Call it to get the ImmersiveMode enabled.
     */
    private void setImmersiveMode() {
        // Version of android that supports immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode hides the status and navigation bars, which reappear briefly
            // on a swipe. The LAYOUT flags lay the window out as if the bars were hidden, so the
            // preview does not shift. onWindowFocusChanged and onRequestPermissionsResult apply
            // these flags again after focus returns.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * Call it to get the ImmersiveMode disabled (status bar and buttons bar shown).
     */
    private void clearImmersiveMode() {
        // Brings the system bars back. hidePreview calls it when the camera view is replaced by
        // the no-camera layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Builds the callback passed to startCamera, whose onFrame is called with camera frames. It
     * does nothing unless requestSnapshot has set the service's paused flag. It then queues the
     * current frame for saving and clears the flag, so each request saves a single frame.
     */
    private IFrameCallback createFrameCallback() {
        return new IFrameCallback() {
            @Override
            public void onFrame(final ByteBuffer frame) {
                if (service != null && service.isPaused()) {
                    if (frame != null) {
                        // Saving runs in doInBackground off the UI thread. The success or error
                        // toast is shown from onPostExecute on the UI thread.
                        class SavePictureTask extends AsyncTask<ByteBuffer, Integer, Boolean> {

                            protected Boolean saveImage(ByteBuffer... args) {
                                ByteBuffer cFrame = args[0];
                                // The frame's limit is used as its byte count, and get copies that
                                // many bytes starting at the buffer's current position.
                                int len = cFrame.limit();

                                // Try resize buffer.
                                if (bufferSize < len) {
                                    // Grow the shared buffer to fit this frame. Smaller frames
                                    // keep the larger array, and only the first len bytes are
                                    // meaningful.
                                    bufferSize = len;
                                    frameBuffer = new byte[len];
                                }

                                // Copy the frame bytes into a plain array, because YuvImage takes
                                // a byte[] and not a ByteBuffer.
                                cFrame.get(frameBuffer, 0, len);

                                // PROCESS PICTURE
                                YuvImage yuvimage = new YuvImage(
                                        frameBuffer,
                                        ImageFormat.NV21,
                                        width,
                                        height,
                                        null);
                                // The bytes are read as NV21 with the activity's current width and
                                // height. The rect spans the whole frame, so the full image is
                                // encoded.
                                Rect rect = new Rect(0, 0, width, height);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // YuvImage encodes to JPEG. Quality 100 is used because the JPEG
                                // is only an intermediate step: it is decoded back to a Bitmap so
                                // it can be written again as PNG.
                                yuvimage.compressToJpeg(rect, 100, baos);
                                Bitmap bmp = BitmapFactory.decodeByteArray(
                                        baos.toByteArray(),
                                        0,
                                        baos.toByteArray().length);

                                // Creates a full-size bitmap from bmp with the same width and
                                // height. This bitmap is the one written to disk.
                                Bitmap triedBitmap = Bitmap
                                        .createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());
                                try {
                                    String root = Environment.getExternalStorageDirectory()
                                            .toString();
                                    // Picture folder under the external storage root. The result
                                    // of mkdirs is not checked, so a missing folder shows up as an
                                    // exception when the stream opens.
                                    File myDir = new File(root + "/UsbWebCamera/pictures");
                                    myDir.mkdirs();

                                    // The file name is the createFileName timestamp plus ".png",
                                    // placed in the pictures folder.
                                    File file = new File(myDir.toString() + "/" + createFileName() + ".png");
                                    FileOutputStream out = new FileOutputStream(file);
                                    // PNG is lossless, so the quality argument has no effect here.
                                    triedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();

                                    // Registers the saved file with MediaStore so gallery apps can
                                    // list it. DATA holds its absolute path.
                                    ContentValues values = new ContentValues();

                                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                                    values.put(MediaStore.MediaColumns.DATA, file.getPath());

                                    MainActivity.this.getContentResolver().insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                } catch (Exception e) {
                                    // Any failure while writing the file or inserting the
                                    // MediaStore row turns into a false result, which shows the
                                    // error toast.
                                    return false;
                                }

                                return true;
                            }

                            /**
                             * Runs from onPostExecute on the UI thread, so toasts can be shown
                             * here.
                             */
                            protected void showResult(Boolean result) {
                                if (result) {
                                    showToast(getString(R.string.mainActivity_pictureOk));
                                } else {
                                    showLongToastResource(R.string.mainActivity_pictureError);
                                }
                            }

                            @Override
                            protected Boolean doInBackground(ByteBuffer ... params) {
                                return saveImage(params);
                            }

                            protected void onPostExecute(Boolean result) {
                                showResult(result);
                            }
                        }

                        // Queues the save with this frame as its only parameter. onFrame returns
                        // without waiting for it.
                        new SavePictureTask().execute(frame);
                    } else {
                        // A null frame still counts as a handled request: the flag is cleared and
                        // actionCount grows below.
                        showLongToastResource(R.string.unexpectedError);
                    }

                    // Cleared right after queuing, before the save finishes, so later frames are
                    // ignored until the next request.
                    service.setPaused(false);
                    actionCount++;
                    maybeShowRateDialog();
                }
            }
        };
    }

    /**
     * Builds the picture file name from the current time formatted with dateFormat.
     */
    private final String createFileName() {
        GregorianCalendar c = new GregorianCalendar();
        return  dateFormat.format(c.getTime());
    }

    /**
     * Opens the gallery once write-storage permission is held. If it is missing, the permission is
     * requested with code 102, and onRequestPermissionsResult opens the gallery after a grant.
     */
    private void openGalleryWithPermission() {
        // We need write external storage permission.
        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains first.
            // Accepting asks for the permission and cancelling shows the denied toast.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialogResource(
                        R.string.permission_writeExternalStorage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                        MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        102);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLongToastResource(R.string.permissionDenied_openGallery);
                            }
                        },
                        R.string.permission_accept,
                        R.string.permission_cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        } else {
            // Permission is already granted, so the gallery opens at once.
            openGallery();
        }
    }

    private void openGallery() {
        Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
        startActivity(intent);
    }

    /**
     * On connect, it stores the service, starts the camera on the preview view with a fresh frame
     * callback, and registers the USB monitor. onStart registers the monitor only once the service
     * is set, so the first registration happens here.
     */
    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                MainActivity.this.service = binder.getService();
                MainActivity.this.service.startCamera(cameraView, createFrameCallback());
                MainActivity.this.service.getUsbMonitor().register();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Clearing the reference makes the null checks elsewhere skip service calls.
                MainActivity.this.service = null;
            }
        };
    }

    /**
     * Dispatches on the int extra "action". 0 asks USB permission for the first listed device, 1
     * hides the preview and resets the camera state, and 2 shows the preview. Any other value is
     * ignored.
     */
    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch(intent.getExtras().getInt("action")) {
                    case 0:
                        if (service != null && service.getUsbMonitor() != null) {
                            List<UsbDevice> devices = service.getUsbMonitor().getDeviceList();

                            // Only the first device is ever asked for. An empty list does nothing.
                            if (devices.size() > 0) {
                                service.getUsbMonitor().requestPermission(devices.get(0));
                            }
                        }
                        break;
                    case 1:
                        // Hide first, then reset: resetCamera clears supportedSizes and
                        // cameraRecord, so the next showPreview reads the database and chooses a
                        // size again.
                        hidePreview();
                        resetCamera();
                        break;
                    case 2:
                        showPreview();
                        break;
                }
            }
        };
    }

    /**
     * Acts only from state 0. The layouts switch at once, while the camera setup is posted to the
     * texture view so it runs on the UI thread after the pending layout work, when the surface
     * texture can be read.
     */
    private void showPreview() {
        if (recordState == 0) {
            noCameraLayout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.VISIBLE);

            setImmersiveMode();

            cameraTextureView.post(new Runnable() {
                @Override
                public void run() {
                    SurfaceTexture texture = cameraView.getSurfaceTexture();

                    // Without a texture, nothing is sent to the camera, but the keep-screen-on
                    // flag and the ad setup below still run.
                    if (texture != null) {
                        final UVCCamera camera = service.getCamera();

                        // First run after a reset: find this device's record or insert a new one.
                        if (cameraRecord == null) {
                            UsbDevice usbDevice = service.getUsbDevice();
                            // The key joins vendor and product ids. For example, vendor 1234 and
                            // product 5678 give "1234_5678", so cameras of the same model share
                            // one record.
                            String uniqueId = "" + usbDevice.getVendorId() + "_" + usbDevice.getProductId();

                            try {
                                database.open();
                                CameraInfo dbRecord = database.findByDeviceId(uniqueId);

                                if (dbRecord != null) {
                                    cameraRecord = dbRecord;
                                } else {
                                    cameraRecord = new CameraInfo();
                                    cameraRecord.setDeviceId(uniqueId);
                                    // insertCamera returns the new row id as a long, which is
                                    // narrowed to the record's int id.
                                    long storedId = database.insertCamera(cameraRecord);
                                    cameraRecord.setId((int)storedId);
                                }

                                // The database is opened only for this lookup or insert and closed
                                // right after it.
                                database.close();
                            } catch (SQLException e) {
                            }
                        }

                        // The size is chosen once per device. Later runs without a reset keep the
                        // current width, height and format, including values applied from
                        // settings.
                        if (supportedSizes == null) {
                            supportedSizes = camera.getSupportedSizeList();
                            boolean sized = false;

                            // A nonzero stored width means an earlier settings change was saved
                            // through pendingSave. That width is restored together with its height
                            // and format.
                            if (cameraRecord.getWidth() != 0) {
                                width = cameraRecord.getWidth();
                                height = cameraRecord.getHeight();
                                format = cameraRecord.getFormat();

                                cameraView.setAspectRatio((float)width / height);
                                service.getCameraHandler().setPreviewSize(width, height, format);

                                sized = true;
                            }

                            // Preference order is 1280x720, then 640x480, then the first listed
                            // size. For example, a list of 1920x1080, 1280x720 and 640x480 gives
                            // 1280x720, and a list of only 800x600 and 320x240 gives 800x600. All
                            // three cases use MJPEG because format is set before the loops.
                            if (!sized) {
                                if (supportedSizes != null && supportedSizes.size() > 0) {

                                    // Trying 1280x720.
                                    format = UVCCamera.FRAME_FORMAT_MJPEG;
                                    // Only an exact width and height match counts. The loop does
                                    // not break, but every match holds the same values.
                                    for (Size s : supportedSizes) {
                                        if (s.height == 720 && s.width == 1280) {
                                            width = s.width;
                                            height = s.height;
                                            sized = true;
                                        }
                                    }

                                    // Trying 640x480.
                                    if (!sized) {
                                        for (Size s : supportedSizes) {
                                            if (s.height == 480 && s.width == 640) {
                                                width = s.width;
                                                height = s.height;
                                                sized = true;
                                            }
                                        }
                                    }

                                    // Trying first supported size.
                                    if (!sized) {
                                        // No preferred size was found, so the first entry of the
                                        // camera's list is used.
                                        width = supportedSizes.get(0).width;
                                        height = supportedSizes.get(0).height;
                                    }
                                } else {
                                    // First attempt with 640x480.
                                    width = 640;
                                    height = 480;
                                    format = UVCCamera.FRAME_FORMAT_MJPEG;
                                }
                            }
                        }

                        // Applied on every run. Casting to float avoids integer division: 1280/720
                        // gives about 1.78, not 1.
                        cameraView.setAspectRatio((float)width / height);
                        service.getCameraHandler().setPreviewSize(width, height, format);

                        // Saves the size chosen in settings into this device's record, so the
                        // stored-size branch above picks it next time.
                        if (pendingSave) {
                            try {
                                database.open();
                                cameraRecord.setWidth(width);
                                cameraRecord.setHeight(height);
                                cameraRecord.setFormat(format);
                                database.updateCamera(cameraRecord);
                                database.close();
                            } catch (SQLException e) {
                            } finally {
                                // Cleared in finally even if the update fails, so each settings
                                // change gets one save attempt.
                                pendingSave = false;
                            }
                        }

                        // A new Surface over the view's texture becomes the camera handler's
                        // output target.
                        previewSurface = new Surface(texture);
                        service.getCameraHandler().sendSurface(previewSurface);
                    }

                    // Keeps the screen on while previewing. hidePreview clears this flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Show ads or not depends on the stored preferences.
                    if (preferences.isShowAds()) {
                        // Ads load only when the stored preference allows them; otherwise the ad
                        // view is removed from the layout.
                        loadAd();
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }
            });

            // Show help message after 10 seconds.
            noPreviewTimer = new Timer();
            // The TimerTask runs on the timer's own thread, so it hops to the UI thread before
            // touching the view. It fires once after 10,000 ms unless hidePreview cancels it
            // first.
            noPreviewTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noPreviewText.post(new Runnable() {
                                @Override
                                public void run() {
                                    noPreviewText.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            }, 10000);

            // The state changes right away, before the posted setup runs, so a second call returns
            // early.
            recordState = 1;
        }
    }

    /**
     * Acts only in state 1, so a disconnect broadcast during recording (state 2) leaves the layout
     * as it is.
     */
    private void hidePreview() {
        if (recordState == 1) {
            noCameraLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            clearImmersiveMode();
            noPreviewTimer.cancel();

            recordState = 0;
        }
    }

    /**
     * Forgets the device's sizes, record and dimensions so the next preview starts fresh. The USB
     * monitor is restarted only when the service is bound.
     */
    private void resetCamera() {
        supportedSizes = null;
        cameraRecord = null;
        width = 0;
        height = 0;
        if (service != null) {
            service.restartMonitor();
        }
    }

    /**
     * Collects the missing storage and audio permissions. If any are missing, it requests them
     * with code 101, and onRequestPermissionsResult decides whether beginRecording runs. If none
     * are missing, recording starts now.
     */
    private void startRecording() {
        // Check for permissions.
        ArrayList<String> askingFor = new ArrayList<>();
        int checkPermission;

        checkPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            askingFor.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        checkPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            askingFor.add(Manifest.permission.RECORD_AUDIO);
        }

        // Copies the list into an array for requestPermissions. For example, with both permissions
        // missing, the array holds two entries in the order storage, audio.
        if (askingFor.size() > 0) {
            String[] permArray = new String[askingFor.size()];
            for (int i = 0; i < permArray.length; i++) {
                permArray[i] = askingFor.get(i);
            }
            ActivityCompat.requestPermissions(MainActivity.this, permArray, 101);
        } else {
            // Everything is granted. Proceed.
            permissionsGranted = true;
            beginRecording();
        }
    }

    /**
     * Needs a bound service. Recording starts when the camera is open and previewing, or when the
     * handler already reports recording; otherwise a toast explains. Only the stop button stays
     * usable.
     */
    private void beginRecording() {
        if (service != null) {
            MainService.CameraHandler handler = service.getCameraHandler();

            if ((handler.isCameraOpen() && recordState == 1) || handler.isRecording()) {
                // Start record.
                handler.startRecording();

                // Hide record button and show stop recording button, disable the others.
                videoButton.setVisibility(View.GONE);
                stopVideoButton.setVisibility(View.VISIBLE);
                // INVISIBLE, unlike GONE, keeps these buttons' space in the layout, so the stop
                // button does not shift.
                settingsButton.setVisibility(View.INVISIBLE);
                pictureButton.setVisibility(View.INVISIBLE);
                galleryButton.setVisibility(View.INVISIBLE);
                aboutButton.setVisibility(View.INVISIBLE);

                // Update record state.
                recordState = 2;
            } else {
                showLongToastResource(R.string.mainActivity_noVideoRecording);
            }
        }
    }

    /**
     * Undoes beginRecording only when the camera is open, the screen state is 2 and the handler
     * reports recording. Any other combination shows the generic error toast. onPause calls this
     * when the screen is in state 2.
     */
    private void stopRecording() {
        if (service != null) {
            MainService.CameraHandler handler = service.getCameraHandler();

            if (handler.isCameraOpen() && recordState == 2 && handler.isRecording()) {
                // Stop recording.
                handler.stopRecording();

                // Show record button and hide stop recording button, enable the others.
                videoButton.setVisibility(View.VISIBLE);
                stopVideoButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                pictureButton.setVisibility(View.VISIBLE);
                galleryButton.setVisibility(View.VISIBLE);
                aboutButton.setVisibility(View.VISIBLE);

                // Update record state.
                recordState = 1;

                // Inform user.
                showLongToastResource(R.string.mainActivity_videoOk);

                // Maybe show rate dialog.
                actionCount++;
                // A finished recording counts toward the rate dialog in the same way as a
                // snapshot.
                maybeShowRateDialog();
            } else {
                showLongToastResource(R.string.unexpectedError);
            }
        }
    }

    /**
     * Same permission flow as the gallery but with code 100. After a grant,
     * onRequestPermissionsResult calls requestSnapshot.
     */
    private void takePicture() {
        // We need write external storage permission.
        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialogResource(
                        R.string.permission_writeExternalStorage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                        MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        100);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLongToastResource(R.string.permissionDenied_takePicture);
                            }
                        },
                        R.string.permission_accept,
                        R.string.permission_cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        } else {
            requestSnapshot();
        }
    }

    /**
     * Only arms a snapshot while previewing (state 1) with the camera open. During recording or
     * with no preview, nothing happens and no toast is shown.
     */
    private void requestSnapshot() {
        if (this.service != null && this.service.getCameraHandler().isCameraOpen() && recordState == 1) {
            this.service.setPaused(true);
        }
    }

    /**
     * Shown only when asking is still enabled and the counter is exactly 15.
     */
    private void maybeShowRateDialog() {
        if (preferences.isAskForRate() && actionCount == 15) {

            // Show the dialog.
            final RateDialog rateDialog = RateDialog.newInstance();
            rateDialog.setListener(new RateDialog.RateListener() {
                @Override
                public void onChoice(int value) {
                    // 0 stops future asks and hides the ad, 1 leaves everything as it is, and 2
                    // stops future asks but keeps the ad.
                    switch (value) {
                        case 0:
                            // Never ask again and remove ads.
                            preferences.setAskForRate(false);
                            adView.setVisibility(View.GONE);
                            break;
                        case 1:
                            // Do nothing.
                            break;
                        case 2:
                            // Never ask again, but do not remove ads.
                            preferences.setAskForRate(false);
                            break;
                    }
                }
            });
            // Shown through the platform fragment manager under the tag "rate_dialog".
            rateDialog.show(getFragmentManager(), "rate_dialog");
        }
    }

    /**
     * Builds a default request, passes it through applyAdConfig, and loads the result into the ad
     * view.
     */
    private void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();

        adRequest = applyAdConfig(adRequest);
        adView.loadAd(adRequest);
    }

    /**
     * Called after the storage permission is granted. mkdir creates only one level, so the root
     * folder is created before its two subfolders. A failure is only logged.
     */
    private void createAppFolders() {
        String root = Environment.getExternalStorageDirectory().toString();
        File rootDir = new File(root + "/UsbWebCamera");
        File pictureDir = new File(root + "/UsbWebCamera/pictures");
        File videoDir = new File(root + "/UsbWebCamera/videos");

        if (!rootDir.exists()) {
            if (!rootDir.mkdir()) {
                Log.w(screenName, "WARNING: Cannot create application folders.");
            }
        }

        if (!pictureDir.exists()) {
            if (!pictureDir.mkdir()) {
                Log.w(screenName, "WARNING: Cannot create application folders.");
            }
        }

        if (!videoDir.exists()) {
            if (!videoDir.mkdir()) {
                Log.w(screenName, "WARNING: Cannot create application folders.");
            }
        }
    }

    /**
     * Passes the known sizes, when there are any, plus the current width, height and format.
     * Request code 100 is matched in onActivityResult.
     */
    private void openSettings() {
        Intent intent = new Intent(getApplication(), SettingsActivity.class);

        if (supportedSizes != null && supportedSizes.size() > 0) {
            intent.putParcelableArrayListExtra("camera_sizes", (ArrayList<? extends Parcelable>)supportedSizes);
        }

        intent.putExtra("current_width", width);
        intent.putExtra("current_height", height);
        intent.putExtra("current_format", format);

        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This 100 is the settings request code, separate from the permission request code 100. A
        // returned size is applied to the view and the handler right away, and marked for saving.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Size newSize = data.getParcelableExtra("result_size");
            if (newSize != null) {
                this.height = newSize.height;
                this.width = newSize.width;
                this.format = newSize.type;

                // Float division keeps the fractional aspect ratio, as in showPreview.
                this.cameraView.setAspectRatio((float) width / height);
                this.service.getCameraHandler().setPreviewSize(width, height, format);

                pendingSave = true;
            }
        }
    }

    /**
     * Called by android when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById bindings below can find their views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.screenName = "main_activity";
        getSupportActionBar().hide();

        // UI bindings.
        this.noCameraLayout = this.findViewById(R.id.activityMain_noCameraRelativeLayout);
        this.cameraLayout = this.findViewById(R.id.activityMain_cameraRelativeLayout);
        this.cameraTextureView = this.findViewById(R.id.activityMain_UVCCameraTextureView);
        this.cameraView = this.cameraTextureView;
        this.noPreviewText = this.findViewById(R.id.activityMain_noPreviewTextView);
        this.settingsButton = this.findViewById(R.id.activityMain_settingsImageButton);
        this.videoButton = this.findViewById(R.id.activityMain_videoImageButton);
        this.stopVideoButton = this.findViewById(R.id.activityMain_stopVideoImageButton);
        this.pictureButton = this.findViewById(R.id.activityMain_pictureImageButton);
        this.galleryButton = this.findViewById(R.id.activityMain_openGalleryImageButton);
        this.adView = this.findViewById(R.id.activityMain_adView);
        this.aboutButton = this.findViewById(R.id.activityMain_aboutButton);

        // Bind to the main service to get the camera.
        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
        // Starting the service before binding lets it outlive the binding. BIND_AUTO_CREATE
        // creates it if it is not already running.
        startService(serviceIntent);
        this.serviceConnection = createServiceConnection();

        // Register a broadcast receiver to perform actions from the service.
        this.actionReceiver = createActionReceiver();
        // The receiver is registered before binding, so broadcasts the service sends after
        // connecting are caught.
        registerReceiver(actionReceiver, new IntentFilter("whisbi_main_service"));

        // Try to bind to the service.
        boolean boundResult = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        if (!boundResult) {
            Log.w(screenName, "Cannot bound to MainService.");
            // Without the service there is no camera, so a failed bind ends the activity with an
            // exception.
            throw new RuntimeException();
        }

        // Instantiate extras.
        this.preferences = new AppPreferences(this.getApplicationContext());
        // onServiceConnected is delivered later on the main thread, so preferences and database
        // exist before any preview setup uses them.
        this.database = new CameraDao(this.getApplicationContext());

        // Set listeners.
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        this.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });
        this.stopVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        this.pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        this.galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryWithPermission();
            }
        });
        this.aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AboutDialog().show(getFragmentManager(), "about_dialog");
            }
        });

        // Increment app execution count.
        this.preferences.incrementInitCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (actionReceiver != null) {
            // Undoes the registration and binding made in onCreate before the activity goes away.
            unregisterReceiver(actionReceiver);
        }
        if (serviceConnection != null) {
            unbindService(this.serviceConnection);
        }
        this.cameraView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menuMain_settings) {
            openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording is stopped whenever the activity leaves the foreground. This also returns
        // recordState to 1 before onStop runs.
        if (recordState == 2) {
            stopRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 100 and 102 share the storage handling. Each storage grant creates the app folders
        // and then takes a snapshot (100) or opens the gallery (102). A denial shows a toast only
        // for the gallery.
        switch (requestCode) {
            case 102:
            case 100:
                // Result codes for write external storage permission.
                for (int i = 0; i < permissions.length; i++) {
                    if (
                        permissions[i].equalsIgnoreCase(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        createAppFolders();

                        // Jump on next action after permission grant.
                        switch (requestCode) {
                            case 100:
                                requestSnapshot();
                                break;
                            case 102:
                                openGallery();
                                break;
                        }
                    } else if (
                        permissions[i].equalsIgnoreCase(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        // Shows opening gallery permission message.
                        switch (requestCode) {
                            case 102:
                                showLongToastResource(R.string.permissionDenied_openGallery);
                                break;
                        }
                    }
                }
                break;
            // Starts from the current permission state and then applies the returned results.
            // Storage plus audio records normally, storage alone records with a warning, and no
            // storage shows a toast without recording.
            case 101:
                // Result codes for write external storage and record audio permissions.
                boolean storageSuccess =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED;
                boolean recordSuccess =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED;

                for (int i = 0; i < permissions.length; i++) {
                    if (
                        permissions[i].equalsIgnoreCase(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        storageSuccess = true;

                    } else if (
                        permissions[i].equalsIgnoreCase(
                            Manifest.permission.RECORD_AUDIO) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        recordSuccess = true;
                    }
                }

                if (storageSuccess && recordSuccess) {
                    permissionsGranted = true;
                } else if (storageSuccess) {
                    // beginRecording still runs below in this case, with permissionsGranted set
                    // false.
                    showLongToastResource(R.string.permissionDenied_writeOkRecordAudioKo);
                    permissionsGranted = false;
                } else {
                    showLongToastResource(R.string.permissionDenied_recordVideo);
                    // This break leaves the switch, skipping beginRecording but not
                    // setImmersiveMode.
                    break;
                }

                beginRecording();
                break;
        }

        // Runs for every request code once a permission dialog closes, restoring full screen.
        setImmersiveMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.service != null) {
            // Registers the USB monitor again on each start once the service is bound. onStop
            // unregisters it.
            this.service.getUsbMonitor().register();
        }
    }

    @Override
    public void onStop() {
        if (this.recordState == 1) {
            // Previewing is stopped and the preview hidden while the activity is not visible.
            // Recording has already been stopped by onPause, so state 2 does not reach here.
            this.service.getCameraHandler().stopAllAndWait();
            this.hidePreview();
        }
        if (this.service != null) {
            this.service.getUsbMonitor().unregister();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Enable sticky immersive if camera is on.
        if (hasFocus && this.recordState == 1) {
            this.setImmersiveMode();
        }
    }

}
