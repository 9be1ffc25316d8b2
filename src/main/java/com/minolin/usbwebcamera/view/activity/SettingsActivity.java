/*
 * Settings screen that shows the current camera resolution and returns a newly chosen one to the
 * caller as the activity result. onCreate reads the launching intent's sizes, width, height and
 * format and passes them to setCurrentResolution, which sets the label and wires the row click. A
 * pick made in CameraResolutionDialog, or typed in CustomResolutionDialog, is stored under
 * "result_size" in the shared resultIntent and shown in the label. finishWithResult sends that
 * intent with RESULT_OK on back or up, whether or not anything was chosen.
 */
package com.minolin.usbwebcamera.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.minolin.usbwebcamera.R;
import com.minolin.usbwebcamera.util.AppPreferences;
import com.minolin.usbwebcamera.view.dialog.CameraResolutionDialog;
import com.minolin.usbwebcamera.view.dialog.CustomResolutionDialog;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    private RelativeLayout cameraResolutionLayout;

    private TextView cameraResolutionTextView;

    private AppPreferences preferences;

    private Intent resultIntent;

    /**
     * Utility method to get the String representation of a resolution.
     */
    private String formatResolution(int width, int height, int type) {
        // Any type other than YUYV is labelled MJPEG; for example width 1280, height 720 and YUYV
        // give "1280 x 720, YUYV".
        return width + " x " + height + ", " + (type == UVCCamera.FRAME_FORMAT_YUYV ? "YUYV" : "MJPEG");
    }

    private void setCurrentResolution(final ArrayList<Size> sizes, int currentWidth, int currentHeight, int currentType) {
        // A width of 0, which is also the default when the extra is missing, means no camera: the
        // label asks the user to connect one and no click listener is set, so the row does
        // nothing.
        boolean mustShowCameraConnectedText = currentWidth != 0;
        String labelText;

        // Set the resolution of the currently selected camera at the settings text view
        if (mustShowCameraConnectedText) {
            labelText = formatResolution(currentWidth, currentHeight, currentType);
        } else {
            labelText = getString(R.string.settings_connectACamera);
        }
        cameraResolutionTextView.setText(labelText);

        // Set the click listener for the resolutions label
        if (mustShowCameraConnectedText) {
            cameraResolutionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no sizes the user first sees a notice; accepting it still opens the
                    // resolution dialog, which then fills itself with its built-in default list.
                    if (sizes != null && sizes.size() >= 1) { // There are some resolutions to show
                        showCameraResolutionDialog(sizes);
                    } else {
                        showMessageDialog(R.string.settings_noSizes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showCameraResolutionDialog(sizes);
                            }
                        });
                    }
                }
            });
        }
    }

    private void showCameraResolutionDialog(ArrayList<Size> sizes) {
        CameraResolutionDialog dialog = new CameraResolutionDialog();
        dialog.setSizes(sizes);
        dialog.setListener(new CameraResolutionDialog.ResolutionListener() {
            @Override
            public void onSizeSelected(Dialog dialog, Size size) {
                // A null size means the dialog's custom row was accepted (or no row was chosen),
                // which leads to the custom entry dialog.
                if (size != null) { // A predefined resolution was selected
                    resultIntent.putExtra("result_size", size);
                    cameraResolutionTextView.setText(formatResolution(size.width, size.height, size.type));
                } else { // Custom resolution selected
                    CustomResolutionDialog customDialog = new CustomResolutionDialog();
                    customDialog.setListener(new CustomResolutionDialog.CustomResolutionListener() {
                        @Override
                        public void onResolutionEntered(Dialog dialog, int type, int width, int height) {
                            // Zero or negative values, including the 0 that CustomResolutionDialog
                            // sends for empty or unparsable input, get a toast and a fresh dialog
                            // reusing this same listener. The user is asked again until the values
                            // are valid or the dialog is cancelled.
                            if (width > 0 && height > 0) {
                                // Built with the same argument order as CameraResolutionDialog's
                                // default sizes, which pass -1 in the second position where this
                                // passes 0.
                                Size size = new Size(type, 0, width, height);
                                resultIntent.putExtra("result_size", size);
                                cameraResolutionTextView.setText(formatResolution(size.width, size.height, size.type));
                            } else {
                                showLongToastResource(R.string.customResolutionDialog_noZeroOrLowerValues);
                                CustomResolutionDialog d = new CustomResolutionDialog();
                                d.setListener(this);
                                d.show(getFragmentManager(), "custom_resolution");
                            }
                        }

                        @Override
                        public void onCancelled(Dialog dialog) {
                            // Nothing to do here
                        }
                    });
                    customDialog.show(getFragmentManager(), "custom_resolution");
                }
            }

            @Override
            public void onCancelled(Dialog dialog) {
                // Nothing to do here
            }
        });
        dialog.show(getFragmentManager(), "camera_resolution_dialog");
    }

    /**
     * When this activity is embedded in a parent, the result goes to the parent instead. If
     * nothing was picked, resultIntent has no "result_size" extra, so the caller must handle its
     * absence.
     */
    public void finishWithResult() {
        if (getParent() == null) {
            setResult(RESULT_OK, resultIntent);
        } else {
            getParent().setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back finishes with RESULT_OK instead of the default cancel, so the caller always
        // receives resultIntent.
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Set after super.onCreate, replacing the value inherited from BaseActivity.
        screenName = "settings_activity";

        // Configuring the action bar
        Toolbar toolbar = findViewById(R.id.activitySettings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // UI
        cameraResolutionLayout = findViewById(R.id.activitySettings_cameraResolutionRelativeLayout);
        cameraResolutionTextView = findViewById(R.id.activitySettings_cameraResolutionSecondaryTextView);

        // Init preferences
        preferences = new AppPreferences(getApplicationContext());

        // Handle arguments
        resultIntent = new Intent();
        // A missing "camera_sizes" extra gives null, which the row's click handler treats like an
        // empty list; a missing format defaults to MJPEG.
        Intent arguments = getIntent();
        setCurrentResolution((ArrayList<Size>) arguments.getSerializableExtra("camera_sizes"),
                arguments.getIntExtra("current_width", 0),
                arguments.getIntExtra("current_height", 0),
                arguments.getIntExtra("current_format", UVCCamera.FRAME_FORMAT_MJPEG));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes with the result and reports the item as handled; all other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) { // Home (up) button has been pressed
            finishWithResult();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
