/*
 * Stand-in for the USB camera driver's frame size (the driver is not served by any registry).
 */
package com.serenegiant.usb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A preview size of a camera: its frame format (type: 1 MJPEG, 0 YUYV), the frame type of the
 * descriptor, and width and height in pixels.
 */
public class Size implements Parcelable {

    public int type;
    public int frame_type;
    public int width;
    public int height;

    public Size(int type, int frameType, int width, int height) {
        this.type = type;
        this.frame_type = frameType;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(frame_type);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel source) {
            return new Size(source.readInt(), source.readInt(), source.readInt(), source.readInt());
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
