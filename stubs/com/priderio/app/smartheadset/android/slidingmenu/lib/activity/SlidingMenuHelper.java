// Stand-in for the activity helper of the SlidingMenu library, relocated into this package (served
// by no registry): puts an activity's content view above its behind (menu) view in a SlidingMenu,
// which takes the content's place in the window once the activity is created.
package com.priderio.app.smartheadset.android.slidingmenu.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.priderio.app.smartheadset.android.slidingmenu.lib.SlidingMenu;

public class SlidingMenuHelper {
	private static final String MENU_SHOWING = "SlidingMenuHelper.menuShowing";

	private final Activity activity;
	private SlidingMenu slidingMenu;
	private View aboveView;
	private View behindView;
	private boolean attached = false;

	public SlidingMenuHelper(Activity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		slidingMenu = new SlidingMenu(activity);
	}

	public void onPostCreate(Bundle savedInstanceState) {
		attached = true;
		attachAboveView();
		if (savedInstanceState != null && savedInstanceState.getBoolean(MENU_SHOWING)) {
			slidingMenu.showMenu();
		}
	}

	/** Moves the content view from the window into the sliding menu, which takes its place. */
	private void attachAboveView() {
		if (aboveView == null || !(aboveView.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup window = (ViewGroup) aboveView.getParent();
		window.removeView(aboveView);
		slidingMenu.setContent(aboveView);
		if (slidingMenu.getParent() != null) {
			((ViewGroup) slidingMenu.getParent()).removeView(slidingMenu);
		}
		window.addView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		behindView = view;
		slidingMenu.setMenu(view, layoutParams);
	}

	/** Takes the view just set as the activity's content. */
	public void registerAboveContentView(View view, ViewGroup.LayoutParams layoutParams) {
		aboveView = view;
		if (attached) {
			attachAboveView();
		}
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Back closes an open menu. */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		return false;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(MENU_SHOWING, slidingMenu.isMenuShowing());
	}

	/** A view of the behind view, for ids that the content view lacks. */
	public View findViewById(int id) {
		return behindView == null ? null : behindView.findViewById(id);
	}
}
