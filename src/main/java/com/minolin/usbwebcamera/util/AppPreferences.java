/*
 * Wraps the app's default SharedPreferences. It reads and writes a launch counter under
 * "total_inits" and an ask-for-rate flag under "ask_for_rate", and reads a show-ads flag under
 * "show_ads". One editor created in the constructor serves every write, and each write is
 * committed synchronously.
 */
package com.minolin.usbwebcamera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *      AppPreferences class. Manages the application preferences.
 */

public class AppPreferences {

    private Context context = null;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    public AppPreferences(Context context){
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();
    }

    public int getInitCount(){
        return preferences.getInt("total_inits", 0);
    }

    public void setAskForRate(boolean askForRate){

        editor.putBoolean("ask_for_rate", askForRate);
        editor.commit();
    }

    public void incrementInitCount(){

        // On a fresh install getInitCount returns 0, so the first call stores 1.
        editor.putInt("total_inits", getInitCount() + 1);
        editor.commit();
    }

    public boolean isAskForRate(){
        // Returns true until setAskForRate stores a value.
        return preferences.getBoolean("ask_for_rate", true);
    }

    public boolean isShowAds(){
        return preferences.getBoolean("show_ads", true);
    }
}
