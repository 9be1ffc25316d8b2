/*
 * Shows the picture or video files of one media folder as a grid of thumbnail entries and lets the
 * user open them or pick several to delete. newInstance stores the media type in the arguments,
 * onCreateView resolves the folder from it, and onViewCreated waits for the first layout to size
 * thumbnails and fill the grid. Click handlers then switch between opening a file and a selection
 * mode whose state lives in selectionMode and each entry's checked flag. The hosting
 * GalleryActivity is told about mode changes and selection counts.
 */
package com.minolin.usbwebcamera.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.minolin.usbwebcamera.R;
import com.minolin.usbwebcamera.util.ScreenManager;
import com.minolin.usbwebcamera.view.activity.GalleryActivity;
import com.minolin.usbwebcamera.view.entry.GalleryEntryView;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends BaseFragment {

    // Thumbnail dimensions
    private int thumbnailWidth = -1;
    private int thumbnailHeight = -1;
    /**
     * Gap in pixels, 3dp converted through ScreenManager in onCreateView; also subtracted from the
     * root width before it is split among columns.
     */
    private int spacing;

    // Paths
    private File mediaDir;

    // UI elements
    private RelativeLayout mainLayout;
    private GridLayout gridLayout;
    private ScrollView scrollView;
    private TextView emptyTextView;
    private RelativeLayout emptyLayout;

    // Data
    // 0: normal mode, 1: selection mode
    private int selectionMode = 0;
    /**
     * Every entry added to the grid, in insertion order; the source for selection counts and for
     * clearing checks.
     */
    private ArrayList<GalleryEntryView> items;
    private int mediaType;

    /**
     * Passes the media type through the fragment arguments under "type" so onCreateView can read
     * it back; 0 picks the pictures folder and 1 the videos folder.
     */
    public static GalleryFragment newInstance(int mediaType) {
        GalleryFragment galleryFragment = new GalleryFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", mediaType);

        galleryFragment.setArguments(bundle);

        return galleryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        // Reference UI elements
        gridLayout = view.findViewById(R.id.fragmentGallery_gridLayout);
        scrollView = view.findViewById(R.id.fragmentGallery_scrollView);
        emptyTextView = view.findViewById(R.id.fragmentGallery_emptyTextView);
        emptyLayout = view.findViewById(R.id.fragmentGallery_emptyRelativeLayout);
        mainLayout = view.findViewById(R.id.fragmentGallery_mainRelativeLayout);

        mediaType = getArguments().getInt("type");

        String filesPath = Environment.getExternalStorageDirectory().toString();

        // Only 0 and 1 set mediaDir, each to a folder under the external storage root.
        switch (mediaType) {
            case 0:
                mediaDir = new File(filesPath + "/UsbWebCamera/pictures");
                break;
            case 1:
                mediaDir = new File(filesPath + "/UsbWebCamera/videos");
                break;
        }

        items = new ArrayList<>();
        spacing = new ScreenManager(getContext()).dpToPx(3);

        return view;
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so the grid is built once, not on every later layout pass.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Posting defers the work until the view has been laid out, so rootView.getWidth()
                // returns its real size.
                mainLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        int columnCount = getResources().getInteger(R.integer.fragmentGallery_gridColumnCount);

                        // Integer division; with a 1083px root, 9px spacing and 3 columns, width
                        // is 1074/3 = 358 and height is 358*3/4 = 268 (4:3).
                        thumbnailWidth = (rootView.getWidth() - spacing) / columnCount;
                        thumbnailHeight = (thumbnailWidth * 3) / 4;

                        // listFiles returns null when the folder is missing or unreadable, which
                        // falls into the empty branch just like an empty folder.
                        File[] files = mediaDir.listFiles();

                        // Insert all the media items as thumbnails
                        if (files != null && files.length > 0) {
                            // Column runs 1..columnCount and wraps; with 3 columns the files get
                            // 1, 2, 3, 1, 2, ...
                            int column = 1;
                            for (File file : files) {
                                GalleryEntryView entry = new GalleryEntryView(getContext(), null, file,
                                        mediaType, column, thumbnailWidth, thumbnailHeight, spacing);

                                gridLayout.addView(entry);
                                items.add(entry);

                                column++;
                                if (column > columnCount) {
                                    column = 1;
                                }
                            }
                        } else {
                            // Hides the grid and shows a message chosen by media type instead.
                            scrollView.setVisibility(View.GONE);

                            if (mediaType == 0) {
                                emptyTextView.setText(getString(R.string.galleryActivity_emptyPictures));
                            } else {
                                emptyTextView.setText(getString(R.string.galleryActivity_emptyVideos));
                            }

                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                        // Attach event listeners to every entry
                        bindItemListeners();
                    }
                });

            }
        });

    }

    /**
     * Must run after the grid is filled, since it walks items to attach click and long-click
     * handlers.
     */
    private void bindItemListeners() {
        for (final GalleryEntryView entry : items) {
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryEntryView entry = (GalleryEntryView) v;

                    if (selectionMode == 0) {
                        // Just open the file
                        String mimeType = entry.getType() == 0 ? "image/*" : "video/*";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The content URI comes from the FileProvider registered under this
                        // authority, and the read-grant flag lets the viewing app open it.
                        intent.setDataAndType(FileProvider.getUriForFile(getActivity(),
                                "com.minolin.usbwebcamera.util.GenericFileProvider", entry.getFile()), mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        // In selection mode a click toggles the entry's check.
                        if (entry.isChecked()) {
                            // Uncheck the entry and return to the normal state if the selected entries reach 0
                            entry.setChecked(0);

                            // Unchecking the last selected entry leaves selection mode, which also
                            // clears checks and refreshes the title.
                            if (getSelectedItems().size() <= 0)
                                exitSelectionMode();
                        } else {
                            // Check the entry
                            entry.setChecked(1);
                        }

                        notifySelectionChanged();
                    }
                }
            });

            // A long press checks the pressed entry and enters selection mode; returning true
            // consumes the event so the click handler does not also run.
            entry.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((GalleryEntryView) v).setChecked(1);

                    enterSelectionMode();
                    notifySelectionChanged();

                    return true;
                }
            });
        }
    }

    private void enterSelectionMode() {
        // Guard keeps showDeleteItem from being called again while already selecting.
        if (selectionMode == 0) {
            ((GalleryActivity) getActivity()).showDeleteItem();
            selectionMode = 1;
        }
    }

    public void exitSelectionMode() {
        // Clears every check before notifying, so the title reports 0 selected of the total.
        if (selectionMode == 1) {
            ((GalleryActivity) getActivity()).hideDeleteItem();

            for (GalleryEntryView entry : items) {
                entry.setChecked(0);
            }

            notifySelectionChanged();

            selectionMode = 0;
        }
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    /**
     * Requires the host to be a GalleryActivity, as do the other casts here.
     */
    private void notifySelectionChanged() {
        int selectedItems = getSelectedItems().size();
        int totalItems = items.size();

        ((GalleryActivity) getActivity()).updateTitle(selectedItems, totalItems);
    }

    public void cancelSelection() {
        exitSelectionMode();
    }

    /**
     * Iterates a fresh list from getSelectedItems, so removing entries from items inside the loop
     * does not disturb it. The first successful delete calls exitSelectionMode, which unchecks the
     * rest, but the loop still walks the saved list and deletes them; later calls do nothing since
     * the mode is already 0. If every delete fails, selection mode stays on.
     */
    public void deleteSelectedFiles() {
        int unprocessedFilesCount = 0;

        for (GalleryEntryView entry : getSelectedItems()) {
            if (entry.getFile().delete()) {
                gridLayout.removeView(entry);
                items.remove(entry);

                exitSelectionMode();
            } else {
                unprocessedFilesCount++;
            }
        }

        // Any single failure shows the error message instead of the success one.
        if (unprocessedFilesCount == 0) {
            showToastResource(R.string.galleryActivity_deletedItemsMessage, Toast.LENGTH_LONG);
        } else {
            showToastResource(R.string.galleryActivity_deletedItemsError, Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds a new list on each call, in grid order.
     */
    private ArrayList<GalleryEntryView> getSelectedItems() {
        ArrayList<GalleryEntryView> selectedItems = new ArrayList<>();

        for (GalleryEntryView entry : items) {
            if (entry.isChecked()) {
                selectedItems.add(entry);
            }
        }

        return selectedItems;
    }
}
