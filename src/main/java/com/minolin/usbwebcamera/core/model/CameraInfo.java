package com.minolin.usbwebcamera.core.model;

/**
 * A camera record: the device id of a USB camera and the preview size and frame format chosen
 * for it. A width of 0 means no size was saved yet.
 */
public class CameraInfo {

    private int id;
    private String deviceId;
    private int width;
    private int height;
    private int format;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
