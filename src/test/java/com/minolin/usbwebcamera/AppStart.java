package com.minolin.usbwebcamera;

import android.hardware.usb.UsbDevice;

import com.minolin.usbwebcamera.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): runs the app in its host and prints what the screen shows before and
 * after a USB camera connects. Run by name only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        System.out.println("== No camera connected:\n" + Host.screen(controller.get()));

        final UsbDevice camera = Host.camera(0x046d, 0x0825);
        Host.plugIn(camera, true);
        Host.waitFor(() -> controller.get().findViewById(R.id.activityMain_cameraRelativeLayout).isShown());
        Thread.sleep(500);
        Host.idle();
        System.out.println("== Camera connected:\n" + Host.screen(controller.get()));
        controller.pause().stop().destroy();
    }
}
