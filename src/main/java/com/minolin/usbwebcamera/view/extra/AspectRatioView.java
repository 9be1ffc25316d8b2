/*
 * Declares a view that accepts a width-to-height ratio.
 */
package com.minolin.usbwebcamera.view.extra;

public interface AspectRatioView {
    void setAspectRatio(double aspectRatio);
}
