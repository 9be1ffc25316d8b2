/*
 * Checks the gallery end to end: a test drops small files under UsbWebCamera/pictures or
 * UsbWebCamera/videos on external storage, taps MainActivity's gallery button, then builds
 * GalleryActivity from the intent MainActivity asked to start. The helpers reach through the
 * ViewPager's TabsPagerAdapter to each tab's GalleryFragment and its GridLayout of
 * GalleryEntryView. They return null while a page isn't made yet, so Host.waitFor can poll them.
 * The fields main and gallery are set by openGallery or by the test itself and torn down after
 * each test; every test launches main, so tearDown never meets it null.
 */
package com.minolin.usbwebcamera;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.minolin.usbwebcamera.view.activity.GalleryActivity;
import com.minolin.usbwebcamera.view.activity.MainActivity;
import com.minolin.usbwebcamera.view.entry.GalleryEntryView;
import com.minolin.usbwebcamera.view.extra.TabsPagerAdapter;
import com.minolin.usbwebcamera.view.fragment.GalleryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J6 gallery: tabs, thumbnails, open, select and delete. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Set through Host.launch in every test; the MainActivity whose gallery button starts
     * GalleryActivity.
     */
    private ActivityController<MainActivity> main;
    /**
     * Stays null in a test that never builds a gallery from the started intent, which tearDown
     * checks for.
     */
    private ActivityController<GalleryActivity> gallery;

    @After
    public void tearDown() {
        // The gallery is destroyed before main, the activity that started it.
        if (gallery != null) gallery.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Writes three bytes into folder/name under UsbWebCamera on external storage, making the
     * folder first, so the gallery lists a real, non-empty file; the file is returned so tests can
     * match entries and check deletion.
     */
    private static File put(String folder, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "UsbWebCamera/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** Taps the main screen's gallery button and starts the activity it asked for. */
    private GalleryActivity openGallery() throws Exception {
        main = Host.launch();
        main.get().findViewById(R.id.activityMain_openGalleryImageButton).performClick();
        // Idling runs the click's posted work on the main looper, so the start request is recorded
        // before it is read.
        Host.idle();
        return startRequestedGallery();
    }

    private GalleryActivity startRequestedGallery() throws Exception {
        // Takes the next start Robolectric recorded; the assertion fails here unless that start
        // was for GalleryActivity.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the same intent, extras
        // included.
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        // The first tab's fragment and grid appear only after the looper runs, so this polls until
        // grid(0) exists instead of reading it at once.
        Host.waitFor(() -> grid(0) != null);
        return gallery.get();
    }

    private ViewGroup page(int position) {
        ViewPager pager = gallery.get().findViewById(R.id.activityGallery_viewPager);
        // getFragment may give null for a position the pager hasn't made yet; that null passes up
        // as a null page.
        GalleryFragment fragment = ((TabsPagerAdapter) pager.getAdapter()).getFragment(position);
        return fragment == null ? null : (ViewGroup) fragment.getView();
    }

    private GridLayout grid(int position) {
        ViewGroup page = page(position);
        return page == null ? null : (GridLayout) page.findViewById(R.id.fragmentGallery_gridLayout);
    }

    /**
     * Assumes grid(position) exists; index is the child position in the grid, not an order the
     * test sets.
     */
    private GalleryEntryView entry(int position, int index) {
        return (GalleryEntryView) grid(position).getChildAt(index);
    }

    /**
     * Looks only in the first tab and compares each entry's file with File.equals; returns null
     * when no entry holds the file, so tests needn't rely on the order the grid lists several
     * files in.
     */
    private GalleryEntryView entry(File file) {
        for (int i = 0; i < grid(0).getChildCount(); i++) {
            if (entry(0, i).getFile().equals(file)) return entry(0, i);
        }
        return null;
    }

    private CharSequence title() {
        return ((Toolbar) gallery.get().findViewById(R.id.activityGallery_toolbar)).getTitle();
    }

    /**
     * The test takes a visible delete action as the sign that selection mode is on.
     */
    private boolean deleteShown() {
        Toolbar toolbar = gallery.get().findViewById(R.id.activityGallery_toolbar);
        return toolbar.getMenu().findItem(R.id.menuGallery_delete).isVisible();
    }

    @Test
    public void galleryShowsPicturesAndVideosInTabsAndOpensThem() throws Exception {
        // Storage permission is granted up front so the tap opens the gallery straight away
        // instead of asking.
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File picture = put("pictures", "a.png");
        put("videos", "b.mp4");
        put("videos", "c.mp4");

        GalleryActivity activity = openGallery();

        ViewGroup tabs = activity.findViewById(R.id.activityGallery_slidingTabLayout);
        assertEquals("Pictures", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Videos", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Gallery", title().toString());
        // Only the png counts in the first tab; the two mp4 files belong to the second.
        assertEquals(1, grid(0).getChildCount());
        assertEquals(picture, entry(0, 0).getFile());

        entry(0, 0).performClick();
        // A tap on an entry hands the file to another app: a VIEW intent for a content URI from
        // the app's file provider with read permission granted, not a file path.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.minolin.usbwebcamera.util.GenericFileProvider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Tapping the second tab's label selects it; its page and two video entries appear only
        // after the looper runs, hence the wait.
        tabs.getChildAt(1).performClick();
        Host.waitFor(() -> grid(1) != null && grid(1).getChildCount() == 2);
        entry(1, 0).performClick();
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void emptyFoldersShowTheEmptyText() throws Exception {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // No files are put here, so both folders are empty or missing.
        openGallery();

        View page = page(0);
        // The scroll view, which holds the grid, isn't shown when the folder has nothing to list.
        assertFalse(page.findViewById(R.id.fragmentGallery_scrollView).isShown());
        assertEquals(Host.app().getString(R.string.galleryActivity_emptyPictures),
                ((TextView) page.findViewById(R.id.fragmentGallery_emptyTextView)).getText().toString());
    }

    @Test
    public void galleryAsksForTheStoragePermissionFirst() throws Exception {
        // No permission is granted in this test, so the tap leads to a permission request instead
        // of a gallery start.
        main = Host.launch();
        main.get().findViewById(R.id.activityMain_openGalleryImageButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        shadowOf(main.get()).getNextStartedActivity(); // the system's permission screen

        // A denied answer to request 102 must show the denial toast and start nothing.
        main.get().onRequestPermissionsResult(102, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Host.app().getString(R.string.permissionDenied_openGallery), ShadowToast.getTextOfLatestToast());
        // null shows that no start was recorded once the permission screen was taken off the queue
        // above.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());

        // The permission is granted in the shadow app before the granted answer, so any later
        // permission check agrees with it.
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        main.get().onRequestPermissionsResult(102, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The granted answer makes the pictures folder before the gallery is requested.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "UsbWebCamera/pictures").isDirectory());
        startRequestedGallery();
    }

    @Test
    public void selectedFilesAreDeletedAndSelectionEndsOnBackOrTabSwitch() throws Exception {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File first = put("pictures", "a.png");
        File second = put("pictures", "b.png");
        // locked is a directory named like a picture with a file inside; File.delete can't remove
        // a non-empty directory, so this is the entry whose deletion fails, while it still counts
        // as one of the three entries.
        File locked = new File(first.getParentFile(), "c.png");
        locked.mkdir();
        new File(locked, "inside").createNewFile();
        GalleryActivity activity = openGallery();
        assertEquals(3, grid(0).getChildCount());
        assertFalse(deleteShown());

        // Long press enters selection; Back leaves it and keeps the gallery open.
        entry(0, 0).performLongClick();
        assertTrue(deleteShown());
        // The title counts checked entries over all entries in the tab: 1 of 3.
        assertEquals("1/3 selected", title().toString());
        activity.onBackPressed();
        assertFalse(deleteShown());
        assertFalse(entry(0, 0).isChecked());
        assertFalse(activity.isFinishing());

        // Unchecking the last checked entry leaves selection too.
        entry(0, 1).performLongClick();
        // A plain click during selection toggles the entry; here it unchecks the only checked one.
        entry(0, 1).performClick();
        assertFalse(deleteShown());
        assertEquals("Gallery", title().toString());

        // A tab switch leaves selection.
        entry(0, 1).performLongClick();
        ((ViewGroup) activity.findViewById(R.id.activityGallery_slidingTabLayout)).getChildAt(1).performClick();
        Host.idle();
        assertFalse(deleteShown());
        ((ViewGroup) activity.findViewById(R.id.activityGallery_slidingTabLayout)).getChildAt(0).performClick();
        Host.idle();

        // Deleting what can be deleted: the files and their thumbnails go.
        entry(first).performLongClick();
        entry(second).performClick();
        // Two of the three are checked, so the title reads 2/3.
        assertEquals("2/3 selected", title().toString());
        shadowOf(activity).clickMenuItem(R.id.menuGallery_delete);
        assertFalse(first.exists());
        assertFalse(second.exists());
        // Only locked is left.
        assertEquals(1, grid(0).getChildCount());
        assertEquals(activity.getString(R.string.galleryActivity_deletedItemsMessage), ShadowToast.getTextOfLatestToast());

        // A file that can't be deleted stays, with the error.
        entry(0, 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.menuGallery_delete);
        assertTrue(locked.exists());
        assertEquals(1, grid(0).getChildCount());
        assertEquals(activity.getString(R.string.galleryActivity_deletedItemsError), ShadowToast.getTextOfLatestToast());

        // Back is pressed twice before finishing is asserted, so the result holds whether or not
        // the failed delete left selection on.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Back on a gallery whose pager hasn't made its pages yet closes it.
        GalleryActivity early = Robolectric.buildActivity(GalleryActivity.class).create().get();
        early.onBackPressed();
        assertTrue(early.isFinishing());
    }
}
