package com.minolin.usbwebcamera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.minolin.usbwebcamera.R;
import com.minolin.usbwebcamera.core.encoder.MediaAudioEncoder;
import com.minolin.usbwebcamera.core.encoder.MediaEncoder;
import com.minolin.usbwebcamera.core.encoder.MediaMuxerWrapper;
import com.minolin.usbwebcamera.core.encoder.MediaSurfaceEncoder;
import com.minolin.usbwebcamera.core.encoder.MediaVideoEncoder;
import com.minolin.usbwebcamera.util.AppPreferences;
import com.minolin.usbwebcamera.view.activity.MainActivity;
import com.minolin.usbwebcamera.view.extra.CameraPreview;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Service that manages an {@link UVCCamera} and its preview to capture both
 * image and video.
 *
 * <p>
 *     This service can be accessed from activities through a local binding.
 *     However, it can be started and stopped working as a normal service as well.
 *     Communications from this service to any activity will be done using broadcasts.
 * </p>
 */
public class MainService extends Service {

    /**
     * Static, so the camera thread can read it without a service reference; set in onCreate and
     * cleared in onDestroy. updateMedia and onStopped end the thread once it is false.
     */
    public static boolean isRunning = false;

    private CameraPreview preview;
    private IFrameCallback frameCallback;
    private UsbDevice usbDevice;
    private USBMonitor usbMonitor;
    private CameraHandler cameraHandler;
    private UVCCamera camera;
    private AppPreferences preferences;
    private final IBinder binder = new LocalBinder();
    private boolean started = false;
    private boolean paused = false;

    /**
     * Returns the main service instance to be bound to an activity.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            // Return this instance of MainService so clients can call public
            //  methods
            return MainService.this;
        }
    }

    public CameraHandler getCameraHandler() {
        return cameraHandler;
    }

    public USBMonitor getUsbMonitor() {
        return usbMonitor;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Restarts the usb monitor and creates a new camera handler.
     */
    public void restartMonitor() {
        camera = null;

        usbMonitor.unregister();
        usbMonitor.destroy();
        usbMonitor = null;

        // The new monitor is registered at once, so devices already attached can be reported to
        // the new listener.
        usbMonitor = new USBMonitor(getApplicationContext(), createConnectListener());
        List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
        usbMonitor.setDeviceFilter(filters);
        usbMonitor.register();

        cameraHandler.sendEmptyMessage(CameraHandler.MSG_QUIT);
        cameraHandler = CameraHandler.create(
                this,
                preview,
                frameCallback);
    }

    /**
     * Returns the usb device obtained or null if it is missing.
     */
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Starts or restarts the camera depending on parameter passed.
     *
     * @param preview The view manager of the camera.
     * @param frameCallback The callback receiving the camera frames.
     */
    public void startCamera(CameraPreview preview, IFrameCallback frameCallback) {
        // The first call builds the monitor and handler. A later call tears them down, clears
        // started and calls itself once, so the recursion is never deeper than one level.
        if (!started) {
            this.preview = preview;
            this.frameCallback = frameCallback;
            // The monitor is not registered here, unlike in restartMonitor; until register() is
            // called on it, no attach events arrive.
            usbMonitor = new USBMonitor(this, createConnectListener());

            List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
            usbMonitor.setDeviceFilter(filters);

            cameraHandler = CameraHandler.create(
                    this,
                    preview,
                    frameCallback);

            started = true;
        } else {
            // Clearing camera makes getCamera fetch it again from the new handler.
            camera = null;

            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
            cameraHandler.sendEmptyMessage(CameraHandler.MSG_QUIT);
            cameraHandler = null;
            started = false;

            startCamera(preview, frameCallback);
        }

    }

    /**
     * Returns if the current capture is paused or not.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns the camera opened by the camera handler, waiting
     * until it is available.
     */
    public UVCCamera getCamera() {
        // Spins without sleeping until MSG_OPEN has run on the camera thread and set the handler's
        // camera; called before a device connects, it blocks the caller.
        if (camera == null) {
            while (true) {
                camera = cameraHandler.getCamera();
                if (camera == null) {
                    continue;
                } else {
                    break;
                }
            }
        }

        return camera;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = new AppPreferences(getApplicationContext());

        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cameraHandler != null) cameraHandler.sendEmptyMessage(CameraHandler.MSG_QUIT);
        cameraHandler = null;

        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }

        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        super.onStartCommand(intent, flags, startID);
        // START_NOT_STICKY: once killed, the system does not recreate the service until it is
        // started or bound again.
        return START_NOT_STICKY;
    }

    private USBMonitor.OnDeviceConnectListener createConnectListener() {
        return new USBMonitor.OnDeviceConnectListener() {

            @Override
            public void onAttach(UsbDevice device) {
                // A new usb device was attached
                Intent intent = new Intent("whisbi_main_service");
                // Action codes sent on this broadcast: 0 for attach, 2 for connect, 1 for
                // disconnect.
                intent.putExtra("action", 0);
                sendBroadcast(intent);
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock block, boolean isRebooted) {
                // A connection to the new usb device was established so the camera can be initialized
                usbDevice = device;
                camera = null;
                // Only posts the open to the camera thread; the camera does not exist yet when the
                // broadcast below is sent.
                cameraHandler.openCamera(block);

                Intent intent = new Intent("whisbi_main_service");
                intent.putExtra("action", 2);
                sendBroadcast(intent);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock block) {
                // The connection to the usb device was lost so the capture should stop
                camera = null;
                if (cameraHandler != null) {
                    // Blocks this thread until the camera thread has stopped the preview.
                    cameraHandler.release();
                }

                Intent intent = new Intent("whisbi_main_service");
                intent.putExtra("action", 1);
                sendBroadcast(intent);
            }

            @Override
            public void onDettach(UsbDevice device) {
                // A usb device was detached
            }

            @Override
            public void onCancel() {
            }

        };
    }

    /**
     * Passes the actions to the camera thread through a message
     * to be executed asynchronously.
     */
    public static final class CameraHandler extends Handler {

        /** Camera thread */
        private static final class CameraThread extends Thread {

            /** The handler bound to this thread */
            private CameraHandler handler;
            /**
             * True from an encoder's onPrepared until a video encoder stops; isRecording does not
             * read it, but quit does.
             */
            private boolean recording;

            /** 
             * Weak references to the objects needed by 
             * the camera thread 
             */
            private final WeakReference<CameraPreview> viewRef;
            private final WeakReference<MainService> serviceRef;
            private IFrameCallback frameCallback;

            /** The camera to be controlled */
            private UVCCamera camera;
            /** Media muxer container */
            private MediaMuxerWrapper muxer;

            /** Audio sound player */
            private SoundPool soundPool;

            /**
             * Starts the camera given the parameters passed.
             *
             * @param service The main service.      
             * @param view    The view manager.
             */
            private CameraThread(
                    MainService service,
                    CameraPreview view,
                    IFrameCallback frameCallback) {
                super("CameraThread");

                // Initialize the camera thread
                serviceRef = new WeakReference<>(service);
                viewRef = new WeakReference<>(view);
                releaseSoundPool(service);
                this.frameCallback = frameCallback;
            }

            /**
             * Ensures the removal of any previous sounds.
             *
             * @param service The camera service.
             */
            private void releaseSoundPool(Context service) {
                try {
                    final Class<?> audioSystem = Class
                            .forName("android.media.AudioSystem");
                    final Field seField = audioSystem
                            .getDeclaredField("STREAM_SYSTEM_ENFORCED");
                    seField.getInt(null);
                } catch (final Exception e) {}

                if (soundPool != null) {
                    try {
                        soundPool.release();
                    } catch (Exception e) { }
                    soundPool = null;
                }
            }

            /**
             * Opens the camera given the communication block given
             * to establish the connection with it.
             *
             * @param ctrlBlock The communication block with the usb camera.
             * @return The camera object.
             */
            public UVCCamera openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
                // Any previous camera, and a recording on it, is released before the new one is
                // opened.
                releaseCamera();
                camera = new UVCCamera();
                camera.open(ctrlBlock);

                return camera;
            }

            /**
             * Returns the thread handler to give instructions.
             */
            public CameraHandler getHandler() {
                // Callers block here until run() has created the handler and notified the lock.
                synchronized (lock) {
                    // Wait until the handler object is created
                    if (handler == null) {
                        try {
                            lock.wait();
                        } catch (final InterruptedException e) { }
                    }
                }

                return handler;
            }

            /**
             * Starts the camera to have a preview within the surface.
             *
             * @param surface The surface drawn by the camera view.
             */
            public void startPreview(final Surface surface) {
                if (camera == null) return;

                try {
                    // If the configured mode is rejected, the same size is retried in YUYV; if
                    // that fails too, the camera is released and no preview starts.
                    camera.setPreviewSize(
                            CameraHandler.previewWidth,
                            CameraHandler.previewHeight,
                            CameraHandler.previewMode);
                } catch (final IllegalArgumentException e) {
                    try {
                        camera.setPreviewSize(
                                CameraHandler.previewWidth,
                                CameraHandler.previewHeight,
                                UVCCamera.FRAME_FORMAT_YUYV);
                    } catch (final IllegalArgumentException e1) {
                        // Failed to start preview
                        releaseCamera();
                    }
                }

                // Starts the preview with the frame callback on the given surface
                if (camera != null) {
                    camera.setFrameCallback(frameCallback, 5);
                    camera.setPreviewDisplay(surface);
                    camera.startPreview();
                }
            }

            /**
             * Listens to the encoders to attach them to the preview and to
             * start or stop the camera capture.
             */
            private final MediaEncoder.MediaEncoderListener encoderListener = new MediaEncoder.MediaEncoderListener() {
                
                @Override
                public void onPrepared(final MediaEncoder encoder) {
                    // Set for every prepared encoder, audio included, not only the video ones.
                    recording = true;

                    if (encoder instanceof MediaVideoEncoder) {
                        try {
                            viewRef.get().setVideoEncoder(encoder);
                        } catch (final Exception e) {
                            Log.e("camera_thread", "onPrepared:", e);
                        }
                    }

                    if (encoder instanceof MediaSurfaceEncoder) {
                        try {
                            viewRef.get().setVideoEncoder(encoder);
                            camera.startCapture(((MediaSurfaceEncoder)encoder).getSurface());
                        } catch (final Exception e) {
                            Log.e("camera_thread", "onPrepared:", e);
                        }
                    }
                }

                @Override
                public void onStopped(final MediaEncoder encoder) {

                    // Stops the video capture if it was enabled
                    if (encoder instanceof MediaVideoEncoder
                            || encoder instanceof MediaSurfaceEncoder) {
                        try {
                            recording = false; // Video is no longer being recorded
                            final MainService service = serviceRef.get();
                            viewRef.get().setVideoEncoder(null);
                            // Stops the capture
                            camera.stopCapture();

                            // Gets the file path to inform the system it exists
                            final String path = encoder.getOutputPath();
                            // An empty path means no file was written, so nothing is scanned and
                            // the thread ends only if the service is gone. Otherwise the scan runs
                            // 1000 ms later on this thread.
                            if (!TextUtils.isEmpty(path)) {
                                // Scans the file one second later
                                handler.sendMessageDelayed(
                                        handler.obtainMessage(MSG_UPDATE_MEDIA, path), 1000);
                            } else {
                                if (service == null || !isRunning) {
                                    // The service is no longer running
                                    quit();
                                }
                            }

                        } catch (final Exception e) { Log.e("camera_thread", "onStopped:", e); }
                    }
                }
            };

            /**
             * Stops any active recording and closes the camera.
             */
            public void releaseCamera() {
                // Stops any active recording
                stopRecording();
                if (camera != null) {
                    // Stops the UVC camera
                    camera.stopPreview();
                    camera.destroy();
                    camera = null;
                }
            }

            public boolean isCameraOpen() {
                return camera != null;
            }

            public boolean isRecording() {
                // Reports a recording by the muxer's presence, which startRecording sets and
                // stopRecording clears, independent of the recording flag.
                return camera != null && muxer != null;
            }

            public void stopPreview() {
                if (camera != null) {
                    camera.stopPreview();
                }

                // Wakes up the threads waiting for the preview to stop
                synchronized (lock) {
                    lock.notifyAll();
                }
            }

            /**
             * Captures the current frame of the preview into a PNG file
             * in the DCIM directory.
             */
            public void takePicture() {
                final MainService service = serviceRef.get();
                if (service == null) return;

                final CameraPreview view = viewRef.get();

                // Grabs an image from the frame
                final Bitmap bitmap = view.captureFrame();
                try {
                    final File file =
                            MediaMuxerWrapper.createMediaFile(Environment.DIRECTORY_DCIM,
                                                              ".png");
                    final BufferedOutputStream os =
                            new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        try {
                            // PNG is lossless, so the quality value of 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.flush();
                            // The scan request is posted only after the stream has been flushed.
                            handler.sendMessage(
                                    handler.obtainMessage(MSG_UPDATE_MEDIA, file.getPath()));
                        } catch (final IOException e) { Log.e("camera_thread", "takePicture:", e); }
                    } finally {
                        os.close();
                    }
                } catch (final IOException e) { Log.e("camera_thread", "takePicture:", e); }

            }

            /**
             * Notifies the media scanner services from Android that a new file has been created.
             *
             * @param path The updated path to sync.
             */
            public void updateMedia(String path) {
                final MainService service = serviceRef.get();
                if (service != null && service.getApplicationContext() != null) {
                    try {

                        MediaScannerConnection.scanFile(service.getApplicationContext(),
                                                        new String[] { path}, null, null);
                    } catch (final Exception e) {
                        Log.e("camera_thread", "handleUpdateMedia:", e);
                    }

                    // While the service runs the thread stays alive; otherwise it falls through
                    // and ends.
                    if (isRunning) return;
                } else {
                    Log.w("camera_thread", "MainActivity already destroyed");
                }

                // The service is gone, so the camera is released and the thread ends
                quit();
            }

            @Override
            protected void finalize() throws Throwable {
                Log.i("camera_thread", "CameraThread#finalize");
                super.finalize();
            }

            /**
             * Starts the video recording creating the muxer and its encoders.
             */
            public void startRecording() {
                try {
                    // Without a camera, or while a muxer already exists, a second start does
                    // nothing.
                    if (camera == null || muxer != null) return;

                    // Creates the required encoders to make the video.
                    // The audio encoder is added only when the permissions were granted.

                    muxer = new MediaMuxerWrapper(".mp4");

                    new MediaVideoEncoder(
                            muxer,
                            encoderListener,
                            CameraHandler.previewWidth,
                            CameraHandler.previewHeight);

                    // The audio track is added only when MainActivity.permissionsGranted is set;
                    // otherwise the video has no sound.
                    if (MainActivity.permissionsGranted) {
                        new MediaAudioEncoder(muxer, encoderListener);
                    }

                    // Once the required encoders are generated, the muxer is prepared and started
                    muxer.prepare();
                    muxer.startRecording();

                } catch (IOException e) {
                    Log.e("camera_thread", "startCapture:", e);
                }

            }

            /**
             * Kills the video recording terminating the muxer instance.
             */
            public void stopRecording() {
                if (muxer != null) {
                    muxer.stopRecording();
                    // Clearing the muxer lets the next startRecording create a fresh one.
                    muxer = null;
                }
            }

            /**
             * Releases the camera and quits the looper unless a recording
             * is still running.
             */
            public void quit() {
                releaseCamera();

                if (!recording) {
                    // myLooper() is the calling thread's looper, so quit only ends the camera
                    // thread when run on it. While an encoder is prepared and not yet stopped, the
                    // looper keeps running so onStopped can still be delivered.
                    Looper.myLooper().quit();
                }
            }

            @Override
            public void run() {
                // The looper must exist before the handler is created, because the Handler
                // constructor binds to the current thread's looper.
                Looper.prepare();
                // Creating the handler under the lock and notifying wakes the thread blocked in
                // getHandler, which create() relies on to return a usable handler.
                synchronized (lock) {
                    handler = new CameraHandler(this);
                    lock.notifyAll();
                }

                // Listen for new messages
                Looper.loop();

                // Once the loop ends the handler is cleared and any waiters are woken so they do
                // not block forever.
                synchronized (lock) {
                    handler = null;
                    if (soundPool != null) {
                        soundPool.release();
                    }
                    soundPool = null;
                    lock.notifyAll();
                }
            }

            /** Lock guarding the handler creation and the preview stop */
            private final Object lock = new Object();
        }

        private static final int MSG_OPEN = 0;
        private static final int MSG_CLOSE = 1;
        private static final int MSG_PREVIEW_START = 2;
        private static final int MSG_PREVIEW_STOP = 3;
        private static final int MSG_CAPTURE_STILL = 4;
        private static final int MSG_CAPTURE_START = 5;
        private static final int MSG_CAPTURE_STOP = 6;
        private static final int MSG_UPDATE_MEDIA = 7;
        private static final int MSG_QUIT = 9;

        private final WeakReference<CameraThread> threadRef;
        /**
         * Written on the camera thread by MSG_OPEN and MSG_CLOSE, cleared by openCamera on the
         * caller's thread, and read from other threads through getCamera.
         */
        private UVCCamera camera;

        /**
         * Static and shared by every handler; must be set before sendSurface or startRecording,
         * which read them on the camera thread.
         */
        public static int previewWidth;
        public static int previewHeight;
        private static int previewMode;

        /**
         * Initializes the camera thread to process native commands.
         *
         * @param thread The camera thread initialized from outside.
         */
        private CameraHandler(final CameraThread thread) {
            threadRef = new WeakReference<>(thread);
        }

        /**
         * Prepares the new thread for the camera handler.
         *
         * @param service        The main service.
         * @param cameraView         The preview view manager.
         * @param frameCallback The callback receiving the camera frames.
         * @return The new created handler.
         */
        public static final CameraHandler create(
                MainService service,
                CameraPreview cameraView,
                IFrameCallback frameCallback) {

            final CameraThread thread = new CameraThread(service, cameraView, frameCallback);
            thread.start();
            // Blocks the calling thread until the new thread has prepared its looper and created
            // its handler.
            return thread.getHandler();
        }

        /**
         * Updates the preview characteristics.
         *
         * @param width  New width preview.
         * @param height New height preview.
         * @param mode   New preview mode.
         */
        public void setPreviewSize(final int width, final int height, final int mode) {
            previewHeight = height;
            previewWidth = width;
            previewMode = mode;
        }

        /**
         * Asynchronous communication of the surface with the camera.
         *
         * @param surface The surface passed to the camera.
         */
        public void sendSurface(Surface surface) {
            // A null surface is ignored and no preview is started.
            if (surface == null) return;

            // Sends a new surface to the associated camera
            sendMessage(obtainMessage(MSG_PREVIEW_START, surface));
        }

        /**
         * Asynchronous open of the camera.
         *
         * @param ctrlBlock The camera control block. A new camera will be 
         *                  instantiated to control it.
         */
        public void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
            // The camera opened before is released on the camera thread, so it is handed out no more.
            camera = null;
            sendMessage(obtainMessage(MSG_OPEN, ctrlBlock));
        }

        /**
         * Returns if the camera is open.
         *
         * @return The state of connection of the camera.
         */
        public boolean isCameraOpen() {
            final CameraThread thread = threadRef.get();
            return thread != null && thread.isCameraOpen();
        }

        /**
         * Returns if the camera is capturing either video or audio.
         *
         * @return The current capturing state.
         */
        public boolean isRecording() {
            final CameraThread thread = threadRef.get();
            return thread != null && thread.isRecording();
        }

        /**
         * Asynchronous closing of the communication with the camera.
         */
        public void release() {
            // Messages queue in order: capture stop, then preview stop, then close, so the camera
            // is destroyed only after recording and preview have ended.
            stopAllAndWait();
            sendEmptyMessage(MSG_CLOSE);
        }

        /**
         * Must not run on the camera thread: it waits for MSG_PREVIEW_STOP, which only that
         * thread's looper can handle. Posting while holding the lock means the camera thread
         * cannot reach notifyAll in stopPreview until this thread is already waiting, so the
         * wake-up is never missed.
         */
        public void stopAllAndWait() {
            stopRecording();
            final CameraThread thread = threadRef.get();
            if (thread == null) return;

            synchronized (thread.lock) {
                sendEmptyMessage(MSG_PREVIEW_STOP);
                try {
                    thread.lock.wait();
                } catch (final InterruptedException e) { }
            }
        }

        /**
         * Asynchronous start of the video recording.
         */
        public void startRecording() {
            // Posts MSG_CAPTURE_START, which runs the thread's startRecording; the preview itself
            // starts through sendSurface.
            sendEmptyMessage(MSG_CAPTURE_START);
        }

        /**
         * Stops the video capture and saves the video.
         */
        public void stopRecording() {
            sendEmptyMessage(MSG_CAPTURE_STOP);
        }

        /**
         * Returns the camera opened through the control block.
         */
        public UVCCamera getCamera() {
            return camera;
        }

        @Override
        public void handleMessage(final Message msg) {
            final CameraThread thread = threadRef.get();
            if (thread == null) return;
            switch (msg.what) {
                case MSG_OPEN:
                    // Stored here so the service's getCamera can read the opened camera from
                    // another thread.
                    camera = thread.openCamera((USBMonitor.UsbControlBlock)msg.obj);
                    break;
                case MSG_CLOSE:
                    thread.releaseCamera();
                    camera = null;
                    break;
                case MSG_PREVIEW_START:
                    thread.startPreview((Surface)msg.obj);
                    break;
                case MSG_PREVIEW_STOP:
                    thread.stopPreview();
                    break;
                case MSG_CAPTURE_STILL:
                    thread.takePicture();
                    break;
                case MSG_CAPTURE_START:
                    thread.startRecording();
                    break;
                case MSG_CAPTURE_STOP:
                    thread.stopRecording();
                    break;
                case MSG_UPDATE_MEDIA:
                    thread.updateMedia((String)msg.obj);
                    break;
                case MSG_QUIT:
                    thread.quit();
                    break;
                default:
                    // Unknown codes throw on the camera thread, which ends its loop.
                    throw new RuntimeException("unsupported message:what=" + msg.what);
            }
        }
    }

}
