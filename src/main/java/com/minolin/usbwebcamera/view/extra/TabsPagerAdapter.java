package com.minolin.usbwebcamera.view.extra;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.minolin.usbwebcamera.view.fragment.GalleryFragment;

/**
 * One GalleryFragment per tab, its media type being the tab's position.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final CharSequence[] titles;
    private final int count;
    private final SparseArray<GalleryFragment> fragments = new SparseArray<>();

    public TabsPagerAdapter(FragmentManager fragmentManager, CharSequence[] titles, int count) {
        super(fragmentManager);
        this.titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        return GalleryFragment.newInstance(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also called for a fragment the manager kept, so the page's instance is always known.
        GalleryFragment fragment = (GalleryFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * Returns the page's fragment, or null before the pager has made it.
     */
    public GalleryFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
