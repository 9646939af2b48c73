/*
 * Supplies one ImageFragment per list entry to a ViewPager, reading the caller's list directly, so
 * that list's size and contents decide the page count.
 */
package com.example.bitmapfundemp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class MyPagerAdapter extends FragmentStatePagerAdapter {
    List list;

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public MyPagerAdapter(FragmentManager fm, List list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int i) {
        // Each element is passed through toString, so the list may hold any kind of object.
        return ImageFragment.newInstance(list.get(i).toString());
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
