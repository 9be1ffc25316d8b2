package com.minolin.usbwebcamera.view.entry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.minolin.usbwebcamera.R;

/**
 *  SizeEntryView class. Includes a RadioButton used to show the text of a Size supported in a camera.
 */

public class SizeEntryView extends RelativeLayout {

    private RadioButton radioButton;
    private Size size = null;

    /**
     * A non-null size takes precedence over defaultText. When both are null the label keeps the
     * layout's text and getAssociatedSize returns null.
     */
    public SizeEntryView(Context context, AttributeSet attrs, Size size, String defaultText) {
        super(context, attrs);

        // Extract and inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_size_entry, this, true);

        radioButton = findViewById(R.id.customSizeEntry_radioButton);

        if (size != null) {

            this.size = size;
            String quality = this.size.width + " x " + this.size.height;

            radioButton.setText(quality + ", " + ((size.type == UVCCamera.FRAME_FORMAT_YUYV) ? "YUYV" : "MJPEG"));
        }else if (defaultText != null){
            radioButton.setText(defaultText);
        }
    }

    public Size getAssociatedSize(){
        return size;
    }

    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    /**
     * The listener goes on both the radio button and the container, because the button takes its
     * own clicks and the container would otherwise not see them.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        radioButton.setOnClickListener(l);
        super.setOnClickListener(l);
    }
}
