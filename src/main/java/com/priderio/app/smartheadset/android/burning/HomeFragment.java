/*
 * Hosts the home screen: a three-page ViewPager with three tab labels, a button toggling the host
 * activity's sliding menu, a button opening the music list, a three-step first-run guide and an
 * update reminder. onCreateView finds the views and binds the click handlers; onActivityCreated
 * then sets up the pager, registers a local broadcast receiver and shows the guide once. The
 * reminder is recomputed on every onResume and whenever the receiver sees one of three message
 * prefixes, and it can also be hidden from outside through hideReminder. The receiver registered
 * in onActivityCreated is unregistered in onDestroy.
 */
package com.priderio.app.smartheadset.android.burning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.adapters.HomePagerAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;

public class HomeFragment extends Fragment {
	private ImageView slidingBtn;
	private ImageView musicBtn;
	private TextView stepsMusicText;
	private TextView onekeyBurningText;
	private TextView musicEqText;
	private ViewPager viewPager;
	private BurningActivity burningActivity;

	private View guide1View;
	private View guide2View;
	private View guide3View;
	
	private View reminderView;
	
	protected LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Reads the "received_data" string extra; a missing extra or any string not starting with one
	 * of the three prefixes is ignored.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dataString = intent
					.getStringExtra("received_data");
			if (dataString != null) {
				if (dataString.startsWith("check_bt_version")
						|| dataString.startsWith("BT_STATE_OFF")
						|| dataString.startsWith("BT_DISCONNECTED")) {
					updateReminder();
				}
				
			}
		}
	};
	
	// shows the given guide step; any other step only hides all guides
	private void showGuide(int step) {
		// All three guides are hidden first, so at most one guide is ever visible.
		if (guide1View != null && guide1View.getVisibility() != View.GONE) {
			guide1View.setVisibility(View.GONE);
		}
		if (guide2View != null && guide2View.getVisibility() != View.GONE) {
			guide2View.setVisibility(View.GONE);
		}
		if (guide3View != null && guide3View.getVisibility() != View.GONE) {
			guide3View.setVisibility(View.GONE);
		}
		// For example, clicking guide3 passes 4, which matches no case, so every guide stays
		// hidden and the sequence ends.
		switch (step) {
		case 1:
			if (guide1View != null && guide1View.getVisibility() != View.VISIBLE) {
				guide1View.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (guide2View != null && guide2View.getVisibility() != View.VISIBLE) {
				guide2View.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (guide3View != null && guide3View.getVisibility() != View.VISIBLE) {
				guide3View.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * The reminder shows when a newer app exists, or when all four headset conditions hold together.
	 * The null check on getBtVersion must stay ahead of isUpdate.
	 */
	public void updateReminder() {
    	if (SmartHeadsetAppliaction.getInstance().isAppUpdateAvailable() 
    			|| (SmartHeadsetAppliaction.getInstance().isBatteryReported()
	    			&& SmartHeadsetAppliaction.getInstance().getBtVersion() != null
	    			&& SmartHeadsetAppliaction.getInstance().getBtVersion().isUpdate()
	    			&& SmartHeadsetAppliaction.getInstance().isInSpecialMode())) {
    		// Each view is changed only if it differs from the target state; the null checks cover
    		// calls that arrive before onCreateView has found the view.
    		if (reminderView != null && reminderView.getVisibility() != View.VISIBLE) {
    			reminderView.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (reminderView != null && reminderView.getVisibility() != View.GONE) {
    			reminderView.setVisibility(View.GONE);
    		}
    	}
    }
	
	private void bindClickListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three tab labels map to pages 0, 1 and 2; their colours are updated by the
				// pager's page listener, not here.
				switch (v.getId()) {
				case R.id.sliding_btn:
					if (burningActivity != null) {
						// burningActivity is assigned in onActivityCreated, so a click before that
						// point does nothing.
						burningActivity.getSlidingMenu().toggle();
					}
					break;
				case R.id.steps_music:
					viewPager.setCurrentItem(0);
					break;
				case R.id.onekey_burning:
					viewPager.setCurrentItem(1);
					break;
				case R.id.music_eq:
					viewPager.setCurrentItem(2);
					break;
				case R.id.music_btn:
					Intent i = new Intent(getActivity(), MusicListActivity.class);
					getActivity().startActivity(i);
					break;
				}
			}

		};

		slidingBtn.setOnClickListener(clickListener);
		musicBtn.setOnClickListener(clickListener);
		stepsMusicText.setOnClickListener(clickListener);
		onekeyBurningText.setOnClickListener(clickListener);
		musicEqText.setOnClickListener(clickListener);

		// Each guide advances to the next: guide1 shows 2, guide2 shows 3, and guide3 passes 4 to
		// close them all.
		View.OnClickListener guideClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.guide1:
						showGuide(2);
					break;
					
					case R.id.guide2:
						showGuide(3);
					break;
					
					case R.id.guide3:
						showGuide(4);
					break;
				}
			}
		};
		
		guide1View.setOnClickListener(guideClickListener);
		guide2View.setOnClickListener(guideClickListener);
		guide3View.setOnClickListener(guideClickListener);
	}

	private void initViewPager() {
		DebugLog.debug("HomeFragment", "initViewPager");
		// With a limit of 1 and three pages, the middle page keeps both neighbours alive.
		viewPager.setOffscreenPageLimit(1);
		// The child fragment manager scopes the page fragments to this fragment's lifecycle.
		HomePagerAdapter pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Exactly one label gets the selected colour and the other two get the normal
				// colour; getActivity is checked because getResources requires an attached
				// fragment.
				switch (position) {
				case 0:
					if (getActivity() != null) {
						stepsMusicText.setTextColor(getResources().getColor(
								R.color.music_page_menu_selected_textcolor));
						onekeyBurningText.setTextColor(getResources().getColor(
								R.color.music_page_menu_textcolor));
						musicEqText.setTextColor(getResources().getColor(
								R.color.music_page_menu_textcolor));
					}
					break;

				case 1:
					if (getActivity() != null) {
						stepsMusicText.setTextColor(getResources().getColor(
								R.color.music_page_menu_textcolor));
						onekeyBurningText.setTextColor(getResources().getColor(
								R.color.music_page_menu_selected_textcolor));
						musicEqText.setTextColor(getResources().getColor(
								R.color.music_page_menu_textcolor));
					}
					break;

				case 2:
					if (getActivity() != null) {
						stepsMusicText.setTextColor(getResources().getColor(
								R.color.music_page_menu_textcolor));
						onekeyBurningText.setTextColor(getResources().getColor(
								R.color.music_page_menu_textcolor));
						musicEqText.setTextColor(getResources().getColor(
								R.color.music_page_menu_selected_textcolor));
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The pager opens on page 1, the onekey burning tab.
		viewPager.setCurrentItem(1);
	}
	
	/**
	 * Hides the reminder whatever its conditions are; the next updateReminder, for example on
	 * onResume, may show it again.
	 */
	public void hideReminder() {
		if (reminderView != null && reminderView.getVisibility() != View.GONE) {
			reminderView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DebugLog.debug("HomeFragment", "onActivityCreated");
		// The cast requires the host to be a BurningActivity; it is needed for getSlidingMenu.
		burningActivity = (BurningActivity) getActivity();
		
		initViewPager();
		
		// Registered here and unregistered in onDestroy, so broadcasts are received only between
		// those two calls.
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.registerReceiver(dataReceiver, new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
		
		super.onActivityCreated(savedInstanceState);
		
		// The flag is cleared before the guide is shown, so the guide appears on only the first
		// run that reaches this point.
		if (AppUtils.isShowGuide(getActivity())) {
			AppUtils.saveShowGuide(getActivity(), false);
			showGuide(1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugLog.debug("HomeFragment", "onCreateView");
		ViewGroup homeViewLayout = (ViewGroup) inflater.inflate(R.layout.home,
				container, false);

		// All views are found before bindClickListeners runs, because it sets listeners on them
		// directly.
		guide1View = homeViewLayout.findViewById(R.id.guide1);
		guide2View = homeViewLayout.findViewById(R.id.guide2);
		guide3View = homeViewLayout.findViewById(R.id.guide3);
		
		slidingBtn = (ImageView) homeViewLayout.findViewById(R.id.sliding_btn);
		musicBtn = (ImageView) homeViewLayout.findViewById(R.id.music_btn);
		viewPager = (ViewPager) homeViewLayout.findViewById(R.id.viewpager);
		
		stepsMusicText = (TextView) homeViewLayout.findViewById(R.id.steps_music);
		onekeyBurningText = (TextView) homeViewLayout.findViewById(R.id.onekey_burning);
		musicEqText = (TextView) homeViewLayout.findViewById(R.id.music_eq);
		
		reminderView = homeViewLayout.findViewById(R.id.reminder);
		
		bindClickListeners();
		return homeViewLayout;
	}
	
	@Override
	public void onDestroy() {
		// localBroadcastManager is set in onActivityCreated, so this relies on that method having
		// run.
		localBroadcastManager.unregisterReceiver(dataReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// The reminder conditions live in the application object and can change while the screen
		// is away, so they are re-read each time it resumes.
		updateReminder();
		DebugLog.debug("HomeFragment", "onResume");
		super.onResume();
	}
	
}
