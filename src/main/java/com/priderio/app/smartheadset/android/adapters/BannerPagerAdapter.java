/*
 * Serves banner pages to a view pager that reports Integer.MAX_VALUE pages, so paging seems
 * endless. Each position wraps onto the focus item list and becomes a new BannerFragment that
 * shares one Handler. setFocusItems must run before the first page is requested.
 */
package com.priderio.app.smartheadset.android.adapters;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.priderio.app.smartheadset.android.burning.BannerFragment;
import com.ixderex.music.model.FocusItem;

import java.util.List;

public class BannerPagerAdapter extends FragmentPagerAdapter {
	private int count;
	private List<FocusItem> focusItems;
	private Handler handler;
	
	public BannerPagerAdapter(FragmentManager fm, Handler handler) {
		super(fm);
		this.handler = handler;
	}

	@Override
	public Fragment getItem(int position) {
		int pos = position;
		// Positions below count are used unchanged. With 3 items, position 7 maps to 7 % 3 = 1.
		// With count 0 nothing wraps.
		if (position >= count && count > 0) {
			pos = position % count;
		}
		return BannerFragment.newInstance(focusItems.get(pos), handler);
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}
	
	public void setFocusItems(List<FocusItem> focusItems){
		this.focusItems = focusItems;
		// A null list throws here; an empty list makes getItem() throw.
		count = focusItems.size();
	}
}
