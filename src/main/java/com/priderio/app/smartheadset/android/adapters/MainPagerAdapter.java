package com.priderio.app.smartheadset.android.adapters;

import android.support.v4.a.m;
import android.support.v4.a.s;

import com.priderio.app.smartheadset.android.burning.LocalMusicFragment;
import com.priderio.app.smartheadset.android.burning.OnlineMusicFragment;

public class MainPagerAdapter extends s {

	public MainPagerAdapter(m fm) {
		super(fm);
	}

	/**
	 * Position 0 gives the online fragment and 1 the local one; any other position returns null.
	 */
	@Override
	public android.support.v4.a.h_2 a(int position) {
		android.support.v4.a.h_2 fragment = null;
		switch (position) {
		case 0:
			fragment = OnlineMusicFragment.newInstance();
			break;

		case 1:
			fragment = LocalMusicFragment.newInstance();
			break;

		}
		return fragment;
	}

	/**
	 * Has to match the cases handled in a.
	 */
	@Override
	public int b() {
		return 2;
	}

}
