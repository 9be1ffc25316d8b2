package com.minolin.usbwebcamera.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 *  ScreenManager class. Extracts display metrics information of device and converts
 *  dp values to pixels.
 */

public class ScreenManager {

    private String tag = "screen_manager";

    private Context context = null;
    private DisplayMetrics displayMetrics = null;

    public ScreenManager(Context context){
        this.context = context;
        displayMetrics = this.context.getResources().getDisplayMetrics();
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel for positive values, e.g. 3 dp at
     * density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public int dpToPx(int dp) {
        // Metrics are read again on each call rather than taken from the field.
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }
}
