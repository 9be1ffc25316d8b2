/*
 * Builds the about dialog from a layout. It fills the title text's placeholders with the app name
 * and installed version, and makes the two link text views respond to taps. onCreateDialog does
 * all of this, and onCreateView only lets a touch outside the dialog cancel it.
 */
package com.minolin.usbwebcamera.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minolin.usbwebcamera.R;

public class AboutDialog extends DialogFragment {

    private TextView titleTextView;

    private TextView moreInfoTextView;

    private TextView safeCreativeUrlTextView;

    private TextView sakiLibTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_about, null);

        titleTextView = view.findViewById(R.id.dialogAbout_titleTextView);
        moreInfoTextView = view.findViewById(R.id.dialogAbout_moreInfoTextView);
        safeCreativeUrlTextView = view.findViewById(R.id.dialogAbout_safeCreativeUrlTextView);
        sakiLibTextView = view.findViewById(R.id.dialogAbout_sakiLibTextView);

        // Change labels values
        String applicationName = getResources().getString(R.string.app_name);
        // Stays "?" if the package manager cannot find this package.
        String versionName = "?";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do here
        }

        // The title's layout text is treated as a template; "[Application]" and "[version]" are
        // replaced literally, every occurrence of each.
        String aboutText = titleTextView.getText().toString();
        aboutText = aboutText.replace("[Application]", applicationName);
        aboutText = aboutText.replace("[version]", versionName);
        titleTextView.setText(aboutText);

        // Make link in safe creative url clickable
        safeCreativeUrlTextView.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(view);

        builder.setPositiveButton(R.string.dialogAbout_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the fragment so its state stays in step with the dialog.
                dismiss();
            }
        });

        // Make link in SakiLib clickable
        sakiLibTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // By this point DialogFragment has already built the dialog from onCreateDialog, so
        // getDialog() returns it here.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
