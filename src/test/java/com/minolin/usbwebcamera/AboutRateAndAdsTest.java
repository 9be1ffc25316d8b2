/*
 * Robolectric tests of the about dialog, the rate prompt and the ad banner on the main and gallery
 * screens. Each test starts MainActivity through Host, and tearDown destroys whatever activity is
 * current. launchWithCamera relaunches the activity, plugging a camera in only on the first launch
 * and afterwards waiting for its preview. dialog calls Host.idle before looking a fragment up by
 * tag. The rate helper counts pictures by waiting for one more toast per click.
 */
package com.minolin.usbwebcamera;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.minolin.usbwebcamera.util.AppPreferences;
import com.minolin.usbwebcamera.view.activity.GalleryActivity;
import com.minolin.usbwebcamera.view.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J8 about dialog, J9 rate dialog, J10 ads. */
@RunWith(RobolectricTestRunner.class)
public class AboutRateAndAdsTest {

    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // main stays null when a test fails before launching.
        if (main != null) main.pause().stop().destroy();
    }

    /** Launches the app with a camera, plugged in at the first launch and kept for the next ones. */
    private void launchWithCamera() throws Exception {
        // True when nothing has been launched yet in this test.
        boolean first = main == null;
        // The previous activity is torn down first, so only one MainActivity is live at a time.
        if (!first) main.pause().stop().destroy();
        main = Host.launch();
        if (first) {
            Host.connect(main.get(), Host.camera(0x046d, 0x0825));
        } else {
            Host.awaitPreview(main.get());
        }
    }

    private DialogFragment dialog(String tag) {
        Host.idle();
        return (DialogFragment) main.get().getFragmentManager().findFragmentByTag(tag);
    }

    private TextView adView() {
        return main.get().findViewById(R.id.activityMain_adView);
    }

    @Test
    public void aboutShowsTheNameAndVersionWithClickableLinks() throws Exception {
        main = Host.launch();
        main.get().findViewById(R.id.activityMain_aboutButton).performClick();

        AlertDialog about = (AlertDialog) dialog("about_dialog").getDialog();
        assertTrue(about.isShowing());
        assertEquals("USB Web Camera 1.0",
                ((TextView) about.findViewById(R.id.dialogAbout_titleTextView)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.dialogAbout_safeCreativeUrlTextView)).getMovementMethod()
                instanceof LinkMovementMethod);
        assertTrue(((TextView) about.findViewById(R.id.dialogAbout_sakiLibTextView)).getMovementMethod()
                instanceof LinkMovementMethod);

        // The positive button closes the dialog; the idle lets the dismissal run before the check.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(about.isShowing());
    }

    /** Takes fifteen pictures; the rate dialog comes with the fifteenth. */
    private android.support.v7.app.AlertDialog rateAfterFifteenPictures() throws Exception {
        launchWithCamera();
        // Saving a picture needs storage permission, granted here on the application shadow.
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        for (int i = 1; i <= 15; i++) {
            // Checked before every click, so the dialog must not appear for pictures 1 to 14.
            assertNull(dialog("rate_dialog"));
            main.get().findViewById(R.id.activityMain_pictureImageButton).performClick();
            final int pictures = i;
            // The toast count serves as the picture counter, which is why the caller resets
            // ShadowToast before each new round.
            Host.waitFor(() -> ShadowToast.shownToastCount() == pictures);
        }
        Host.waitFor(() -> dialog("rate_dialog") != null);
        return (android.support.v7.app.AlertDialog) dialog("rate_dialog").getDialog();
    }

    @Test
    public void rateDialogAtTheFifteenthPictureOffersLaterNeverAndRate() throws Exception {
        AppPreferences preferences = new AppPreferences(Host.app());

        // Neutral, later: asking stays on and the banner stays visible. The next round must take
        // fifteen more pictures to see the dialog again.
        rateAfterFifteenPictures().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(preferences.isAskForRate());
        assertEquals(View.VISIBLE, adView().getVisibility());

        ShadowToast.reset();
        // Negative, never: asking turns off while the banner stays visible.
        rateAfterFifteenPictures().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(preferences.isAskForRate());
        assertEquals(View.VISIBLE, adView().getVisibility());

        // Turned back on so the third round reaches the dialog again.
        preferences.setAskForRate(true);
        ShadowToast.reset();
        // No store app, only a browser: the web page opens.
        shadowOf(Host.app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.minolin.usbwebcamera")), browser);
        rateAfterFifteenPictures().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent web = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http", web.getData().getScheme());
        // Positive, rate: asking stops and the banner is hidden.
        assertFalse(preferences.isAskForRate());
        assertEquals(View.GONE, adView().getVisibility());
    }

    @Test
    public void bannerLoadsWhenAdsAreShownElseIsGone() throws Exception {
        launchWithCamera();
        // Checked on both the main and gallery screens.
        assertEquals("Ad", adView().getText().toString());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals("Ad", ((TextView) gallery.findViewById(R.id.activityGallery_adView)).getText().toString());

        // With show_ads off in the default preferences, both screens must hide the banner after
        // relaunch.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("show_ads", false).commit();
        // The second launch finds the camera still plugged in and only waits for its preview.
        launchWithCamera();
        assertEquals(View.GONE, adView().getVisibility());
        gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(View.GONE, gallery.findViewById(R.id.activityGallery_adView).getVisibility());
    }
}
