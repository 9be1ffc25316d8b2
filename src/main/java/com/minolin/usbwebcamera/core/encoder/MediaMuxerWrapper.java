package com.minolin.usbwebcamera.core.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A MediaMuxer writing a new file in UsbWebCamera/videos, fed by the encoders added to it. It
 * starts once every encoder has added its track and stops once every encoder has stopped.
 */
public class MediaMuxerWrapper {

    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    private final String outputPath;
    private final MediaMuxer mediaMuxer;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private int trackCount;
    private int stoppedCount;
    private boolean started;

    public MediaMuxerWrapper(String ext) throws IOException {
        outputPath = createMediaFile("UsbWebCamera/videos", ext).getPath();
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Returns a new file named after the current time in the folder type of the external
     * storage, making the folder when it is missing.
     */
    public static File createMediaFile(String type, String ext) {
        File dir = new File(Environment.getExternalStorageDirectory(), type);
        dir.mkdirs();
        synchronized (dateFormat) {
            return new File(dir, dateFormat.format(new Date()) + ext);
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.stopRecording();
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mediaMuxer.addTrack(format);
        if (++trackCount == encoders.size()) {
            mediaMuxer.start();
            started = true;
        }
        return track;
    }

    /**
     * Writes a sample once the muxer has started; earlier ones are dropped.
     */
    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            mediaMuxer.writeSampleData(track, data, info);
        }
    }

    synchronized void stop() {
        if (++stoppedCount == encoders.size()) {
            if (started) {
                mediaMuxer.stop();
                started = false;
            }
            mediaMuxer.release();
        }
    }
}
