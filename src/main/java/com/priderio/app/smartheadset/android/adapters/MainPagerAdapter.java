package com.priderio.app.smartheadset.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.priderio.app.smartheadset.android.burning.CollectMusicFragment;
import com.priderio.app.smartheadset.android.burning.LocalMusicFragment;
import com.priderio.app.smartheadset.android.burning.OnlineHdFragment;
import com.priderio.app.smartheadset.android.burning.OnlineMusicFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Position 0 gives the online fragment, 1 the local one, 2 the online HD one and 3 the
	 * favourites; any other position returns null.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = OnlineMusicFragment.newInstance();
			break;

		case 1:
			fragment = LocalMusicFragment.newInstance();
			break;

		case 2:
			fragment = new OnlineHdFragment();
			break;

		case 3:
			fragment = new CollectMusicFragment();
			break;
		}
		return fragment;
	}

	/**
	 * Has to match the cases handled in getItem.
	 */
	@Override
	public int getCount() {
		return 4;
	}

}
