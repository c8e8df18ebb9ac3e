/*
 * Supplies three home pages: positions 0 and 1 both return OnekeyBurningFragment.getInstance(),
 * and position 2 returns PageFragment.getInstance(). getCount keeps the pager within positions
 * 0..2.
 */
package com.priderio.app.smartheadset.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.priderio.app.smartheadset.android.burning.OnekeyBurningFragment;
import com.priderio.app.smartheadset.android.fragments.PageFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
	

	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch (position) {
		case 0:
			f = OnekeyBurningFragment.getInstance();
			break;
		case 1:
			f = OnekeyBurningFragment.getInstance();
			break;
		case 2:
			f = PageFragment.getInstance();
			break;
		// Any other position returns null.
		default:
			break;
		}
		return f;
	}

	@Override
	public int getCount() {
		return 3;
	}

}
