/*
 * Base activity that gives subclasses shared helpers for toasts, message and confirmation dialogs,
 * and an ad-request hook. Each resource variant resolves its string with getString and hands it to
 * the String variant. As a result, every toast ends in showToast(String, int) and both
 * confirmation helpers end in showConfirmDialog. Subclasses replace screenName with their own
 * label in onCreate.
 */
package com.minolin.usbwebcamera.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.minolin.usbwebcamera.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * Default label; subclasses such as SettingsActivity overwrite it in their onCreate after
     * calling super.
     */
    public String screenName = "base_activity";

    /**
     * Returns the request unchanged; subclasses can override it to adjust the request before it is
     * used.
     */
    public AdRequest applyAdConfig(AdRequest adConfig) {
        return adConfig;
    }

    public void showToastResource(int textResource, int length) {
        showToast(getString(textResource), length);
    }

    /**
     * A null listener is replaced by one that only dismisses, so the accept button always has a
     * handler and always closes the dialog.
     */
    protected void showMessageDialog(int messageResource, DialogInterface.OnClickListener acceptListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(messageResource));
        if (acceptListener == null) {
            acceptListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        builder.setPositiveButton(R.string.accept, acceptListener);
        builder.create().show();
    }

    protected void showConfirmDialogResource(int messageResource, DialogInterface.OnClickListener positiveClickListener,
                                             DialogInterface.OnClickListener negativeClickListener, int positiveTextResource,
                                             int negativeTextResource) {
        showConfirmDialog(getString(messageResource), positiveClickListener, negativeClickListener,
                positiveTextResource, negativeTextResource);
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Every toast helper in this class ends here; length is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public void showToast(String text, int length) {
        Toast.makeText(getApplicationContext(), text, length).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The positive button is always added, but the negative button only when a listener is given.
     * A null negativeClickListener therefore gives a single-button dialog, and
     * negativeTextResource is then never read.
     */
    protected void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener,
                                     DialogInterface.OnClickListener negativeClickListener, int positiveTextResource,
                                     int negativeTextResource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(positiveTextResource), positiveClickListener);
        if (negativeClickListener != null) {
            builder.setNegativeButton(getString(negativeTextResource), negativeClickListener);
        }
        builder.create().show();
    }

    /**
     * Long-duration shortcut for a string resource, going through showToastResource and then
     * showToast.
     */
    public void showLongToastResource(int textResource) {
        showToastResource(textResource, Toast.LENGTH_LONG);
    }


}
