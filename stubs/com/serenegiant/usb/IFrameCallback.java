/*
 * Stand-in for the USB camera driver's frame callback (the driver is not served by any registry).
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Receives each preview frame of a {@link UVCCamera}, in the pixel format given to
 * {@link UVCCamera#setFrameCallback}.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
