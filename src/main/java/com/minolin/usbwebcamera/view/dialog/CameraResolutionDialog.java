/*
 * Dialog listing camera sizes as single-choice rows plus a final custom row, and reporting the
 * choice to a ResolutionListener. The caller sets sizes and listener before showing it. If the
 * sizes are null or empty, onCreateDialog substitutes a default list. Clicking a row unchecks
 * every row in resolutionViews, checks the clicked one and records its size in selectedSize, or
 * null for the custom row. Accept then passes selectedSize, so null stands both for the custom row
 * and for no choice.
 */
package com.minolin.usbwebcamera.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.minolin.usbwebcamera.R;
import com.minolin.usbwebcamera.view.entry.SizeEntryView;

import java.util.ArrayList;
import java.util.List;

public class CameraResolutionDialog extends DialogFragment {

    /**
     * Each entry must be "<width>x<height>" with a single lowercase x, because onCreateDialog
     * splits on it.
     */
    public static final String[] RESOLUTIONS = new String[] {
            "640x480",
            "768x480",
            "800x480",
            "800x600",
            "1024x576",
            "1024x600",
            "1024x640",
            "1024x768",
            "1280x720",
            "1600x900",
            "1920x1080",
            "1600x1200",
            "1920x1440",
            "2048x1152",
            "4096x3072",
            "4096x2304",
    };

    // Frame formats of the default sizes, MJPEG first
    public static final int[] formats = new int[] {
            UVCCamera.FRAME_FORMAT_MJPEG,
            UVCCamera.FRAME_FORMAT_YUYV,
    };

    private LinearLayout container;

    private ResolutionListener listener;

    private List<Size> sizes;

    /**
     * Null until a row is clicked, and set back to null by the custom row.
     */
    private Size selectedSize;

    private ArrayList<SizeEntryView> resolutionViews;

    public void setListener(ResolutionListener listener) {
        this.listener = listener;
    }

    public void setSizes(List<Size> sizes) {
        this.sizes = sizes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_camera_resolution, null);
        container = view.findViewById(R.id.dialogCameraResolution_linearLayout);

        // Replaces the field with a new list of every format crossed with every RESOLUTIONS entry:
        // 2 × 16 = 32 sizes, all MJPEG ones first. The caller's empty list is left untouched.
        if (sizes == null || sizes.size() < 1) { // If there are no sizes, we create a bunch of default sizes
            sizes = new ArrayList<Size>();
            for (int type : formats) {
                for (String textSize : RESOLUTIONS) {
                    // For "1280x720", indexOf("x") is 4, giving width "1280" and height "720".
                    String widthSubstring = textSize.substring(0, textSize.indexOf("x"));
                    String heightSubstring = textSize.substring(textSize.indexOf("x") + 1, textSize.length());
                    int width = Integer.valueOf(widthSubstring);
                    int height = Integer.valueOf(heightSubstring);
                    Size size = new Size(type, -1, width, height);
                    sizes.add(size);
                }
            }
        }

        resolutionViews = new ArrayList<SizeEntryView>();
        for (Size size : sizes) {
            // A real size with a null label; the custom row below uses the reverse, a null size
            // with a label.
            final SizeEntryView entryView = new SizeEntryView(getActivity(), null, size, null);
            entryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing all rows before checking one keeps at most one row checked at a
                    // time.
                    for (SizeEntryView otherView : resolutionViews) {
                        otherView.setChecked(false);
                    }
                    entryView.setChecked(true);
                    selectedSize = entryView.getAssociatedSize();
                }
            });
            resolutionViews.add(entryView);
            container.addView(entryView);
        }

        // Adding the custom size entry view, which is special
        final SizeEntryView customEntryView = new SizeEntryView(getActivity(), null, null,
                getString(R.string.cameraResolutionDialog_custom));
        customEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SizeEntryView entryView : resolutionViews) {
                    entryView.setChecked(false);
                }
                customEntryView.setChecked(true);
                selectedSize = null;
            }
        });
        // Added to resolutionViews so the regular rows' clearing loop also unchecks it.
        resolutionViews.add(customEntryView);
        container.addView(customEntryView);

        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, cancel just closes the dialog.
                if (listener != null) {
                    listener.onCancelled(getDialog());
                }
            }
        });
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Passes the current selection, which may be null (see the overview) and must
                    // be handled by the listener.
                    listener.onSizeSelected(getDialog(), selectedSize);
                }
            }
        });

        return builder.create();
    }

    public interface ResolutionListener {
        public void onSizeSelected(Dialog dialog, Size size);
        public void onCancelled(Dialog dialog);
    }
}
