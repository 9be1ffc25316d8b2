/*
 * Dialog asking the user to rate the app, with three buttons reported to RateListener as 0 for
 * accept, 1 for cancel and 2 for never remind. Accept opens the app's store page through a market:
 * URI, and falls back to the store's web page when no app handles that URI. onResume stretches the
 * dialog window to fill the screen.
 */
package com.minolin.usbwebcamera.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minolin.usbwebcamera.R;

public class RateDialog extends DialogFragment {

    public interface RateListener {

        public void onChoice(int option);
    }

    private RateListener listener;

    /**
     * Factory with no arguments; it just calls the constructor, and the listener must be set
     * separately.
     */
    public static RateDialog newInstance() {
        return new RateDialog();
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = getActivity().getLayoutInflater();
        View rootView = li.inflate(R.layout.dialog_rate, null);

        builder.setView(rootView);
        builder.setPositiveButton(R.string.rateDialog_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the opened page out of the back stack, while NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in its own separate task.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles the market: URI; the same package name
                    // is then opened as a web address.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                // The listener hears 0 after the launch attempt; the positive button closes the
                // dialog on its own.
                if (listener != null) {
                    listener.onChoice(0);
                }
            }
        });
        builder.setNeutralButton(R.string.rateDialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onChoice(1);
                }
                // The listener is notified before the fragment is dismissed.
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.rateDialog_neverRemind, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onChoice(2);
                }
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        // getDialog() can be null, for example when the fragment is not being shown as a dialog.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Set in onResume, after the dialog has been shown, so both dimensions take
            // MATCH_PARENT and override the size from the builder.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
