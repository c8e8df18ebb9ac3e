package com.priderio.app.smartheadset.android.adapters;

import android.support.v4.a.h_2;
import android.support.v4.a.m;
import android.support.v4.a.q;

import com.priderio.app.smartheadset.android.burning.OnekeyBurningFragment;
import com.priderio.app.smartheadset.android.fragments.PageFragment;

public class HomePagerAdapter extends q {
	

	public HomePagerAdapter(m fm) {
		super(fm);
	}

	@Override
	public h_2 a(int position) {
		// Positions 0 and 1 both return OnekeyBurningFragment; 2 returns PageFragment. Any other
		// position gives null.
		h_2 f = null;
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
		default:
			break;
		}
		return f;
	}

	@Override
	public int b() {
		// Fixed at 1, whatever cases a() handles.
		return 1;
	}

}
