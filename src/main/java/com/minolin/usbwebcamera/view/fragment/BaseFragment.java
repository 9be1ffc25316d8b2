/*
 * Gives fragments a shared tag field and toast helpers that show a message string or a string
 * resource, both through the attached activity.
 */
package com.minolin.usbwebcamera.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {

    public String fragmentTag = "base_fragment";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Needs the fragment attached, since the toast is built on getActivity().
     */
    protected void showToast(String message, int toastDuration) {
        Toast.makeText(getActivity(), message, toastDuration).show();
    }

    protected void showToastResource(int messageResourceId, int toastDuration) {
        showToast(getString(messageResourceId), toastDuration);
    }
}
