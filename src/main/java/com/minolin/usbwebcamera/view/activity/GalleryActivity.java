/*
 * Shows pictures and videos in two tabs of a ViewPager, each page being a GalleryFragment that
 * owns its own selection and deletion logic. The activity remembers which page is visible and
 * routes the back key and the delete menu item to that page's fragment. When the user switches
 * tabs it cancels the selection on the page being left. Fragments call back into updateTitle,
 * showDeleteItem and hideDeleteItem so the action bar reflects their selection state. The ad
 * banner is either loaded or hidden, depending on the show_ads preference.
 */
package com.minolin.usbwebcamera.view.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.minolin.usbwebcamera.R;
import com.minolin.usbwebcamera.util.AppPreferences;
import com.minolin.usbwebcamera.view.extra.SlidingTabLayout;
import com.minolin.usbwebcamera.view.extra.TabsPagerAdapter;
import com.minolin.usbwebcamera.view.fragment.GalleryFragment;

/**
 *  GalleryActivity class. It shows the pictures and videos in separate tabs.
 */

public class GalleryActivity extends BaseActivity {

    // View components
    private SlidingTabLayout tabLayout = null;
    private AdView adView = null;
    private MenuItem deleteItem = null;

    // Others
    private TabsPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;
    /**
     * Index of the visible tab. It starts at 0, the pictures tab, and only onPageSelected changes
     * it.
     */
    private int currentPage = 0;
    private AppPreferences preferences = null;

    /**
     * The adapter may return null here, so each caller checks for null before using the fragment.
     */
    private GalleryFragment getCurrentFragment(){
        return pagerAdapter.getFragment(currentPage);
    }

    private void loadAd(){
        // The request is passed through applyAdConfig before loading. That method is inherited
        // from BaseActivity.
        AdRequest adRequest = applyAdConfig(new AdRequest.Builder().build());
        adView.loadAd(adRequest);
    }

    public void updateTitle(int checkedItems, int totalItems){

        String title = "";

        if (checkedItems > 0){

            // Example: with 2 of 10 items checked, the [checkedItems] and [totalItems]
            // placeholders in the resource string become "2" and "10".
            title = getString(R.string.galleryActivity_checkedItems);
            title = title.replace("[checkedItems]", String.valueOf(checkedItems));
            title = title.replace("[totalItems]", String.valueOf(totalItems));
        }else{
            title = getString(R.string.galleryActivity_title);
        }

        getSupportActionBar().setTitle(title);
    }

    public void showDeleteItem(){
        // deleteItem is only assigned in onCreateOptionsMenu and stays null until the menu has
        // been created.
        deleteItem.setVisible(true);
    }

    public void hideDeleteItem(){
        deleteItem.setVisible(false);
    }

    @Override
    public void onBackPressed() {

        // In selection mode 1, back leaves selection mode instead of closing the activity.
        if (getCurrentFragment() != null && getCurrentFragment().getSelectionMode() == 1) {
            getCurrentFragment().exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        screenName = "gallery_activity";

        // Initialize view components
        tabLayout = findViewById(R.id.activityGallery_slidingTabLayout);
        adView = findViewById(R.id.activityGallery_adView);

        // Set ActionBar
        Toolbar toolbar = findViewById(R.id.activityGallery_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Set titles for each tab
        CharSequence TITLES [] = {getString(R.string.galleryActivity_picturesTab), getString(R.string.galleryActivity_videosTab)};
        // The tab count comes from TITLES, so adding a title here also adds a page.
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), TITLES, TITLES.length);
        viewPager = findViewById(R.id.activityGallery_viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {

                // currentPage still holds the old index at this point, so the selection cancelled
                // is the one on the tab being left, before the index moves to i.
                if (getCurrentFragment() != null) {
                    getCurrentFragment().cancelSelection();
                }

                currentPage = i;

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        preferences = new AppPreferences(getApplicationContext());

        // If ads are disabled, the banner is removed from the layout so it takes no space.
        if (preferences.isShowAds()){

            loadAd();
        }else{
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);

        deleteItem = menu.findItem(R.id.menuGallery_delete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.menuGallery_delete:

                // The fragment decides which files are selected and deletes them. The item is
                // reported as handled even when no fragment is available.
                if (getCurrentFragment() != null) {
                    getCurrentFragment().deleteSelectedFiles();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
