/*
 * Dialog where the user types a width and height and picks MJPEG or YUYV, reported through
 * CustomResolutionListener. Both the accept button and the send action on the height field call
 * submit, which reads the inputs and calls onResolutionEntered. submit does no range checking
 * beyond turning unparsable input into 0.
 */
package com.minolin.usbwebcamera.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.serenegiant.usb.UVCCamera;
import com.minolin.usbwebcamera.R;

public class CustomResolutionDialog extends DialogFragment {

    private EditText widthEditText;

    private EditText heightEditText;

    private RadioButton mjpegRadioButton;

    private RadioButton yuyvRadioButton;

    private CustomResolutionListener listener;

    public void setListener(CustomResolutionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_custom_resolution, null);

        widthEditText = view.findViewById(R.id.dialogCustomResolution_widthEditText);
        heightEditText = view.findViewById(R.id.dialogCustomResolution_heightEditText);
        mjpegRadioButton = view.findViewById(R.id.dialogCustomResolution_mjpegRadioButton);
        yuyvRadioButton = view.findViewById(R.id.dialogCustomResolution_yuyvRadioButton);

        builder.setView(view);

        heightEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is handled; other actions return false, so the system
                // processes them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submit();
                    // Explicit dismiss is needed here because only the AlertDialog's own buttons
                    // close it automatically.
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Without a listener, cancel only closes the dialog.
                    listener.onCancelled(getDialog());
                }
            }
        });
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit();
            }
        });

        return builder.create();
    }

    /**
     * Does nothing when no listener is set.
     */
    private void submit() {
        if (listener != null) {
            // Uses the same codes as CameraResolutionDialog.formats.
            // Anything other than MJPEG checked counts as YUYV.
            int type;
            if (mjpegRadioButton.isChecked()) {
                type = UVCCamera.FRAME_FORMAT_MJPEG;
            } else {
                type = UVCCamera.FRAME_FORMAT_YUYV;
            }
            // An empty field, or a number too large for an int, becomes 0, which leaves the
            // listener to reject it.
            int width;
            int height;
            try {
                // Negative numbers such as "-5" parse and pass through unchanged. A parse failure
                // in either field zeroes both values, so width "640" with height "abc" gives 0 and
                // 0.
                width = widthEditText.getText().toString().isEmpty() ? 0 : Integer.parseInt(widthEditText.getText().toString());
                height = heightEditText.getText().toString().isEmpty() ? 0 : Integer.parseInt(heightEditText.getText().toString());
            } catch (NumberFormatException e) {
                width = 0;
                height = 0;
            }
            listener.onResolutionEntered(getDialog(), type, width, height);
        }
    }

    public interface CustomResolutionListener {
        public void onResolutionEntered(Dialog dialog, int type, int width, int height);
        public void onCancelled(Dialog dialog);
    }
}
