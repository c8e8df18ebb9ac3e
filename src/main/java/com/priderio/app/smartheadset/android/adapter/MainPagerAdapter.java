/*
 * Supplies the main page's ViewPager with two fragments. The CD player fragment is at position 0
 * and the local music fragment at position 1.
 */
package com.priderio.app.smartheadset.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.priderio.app.smartheadset.android.burning.CdPlayerFragment;
import com.priderio.app.smartheadset.android.burning.LocalMusicFragment;

/**
 * ViewPager adapter for main page
 *
 */

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fg = null;
        // Any position other than 0 or 1 returns null, but getCount limits the pager to those two.
        switch (position) {
            case 0:
                fg = CdPlayerFragment.newInstance();
                break;
            case 1:
            	fg = LocalMusicFragment.newInstance();
            	break;
        }
        return fg;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases in getItem.
        return 2;
    }

}
