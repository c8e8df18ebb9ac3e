package com.priderio.app.smartheadset.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priderio.app.smartheadset.android.R;

/**
 * Third page of the home pager (the music_eq tab); it holds no content of its own yet.
 */
public class PageFragment extends Fragment {

	public static PageFragment getInstance() {
		return new PageFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.null_layout, container, false);
	}
}
