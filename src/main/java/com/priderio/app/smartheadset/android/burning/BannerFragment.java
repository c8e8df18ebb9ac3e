/*
 * Shows one banner image taken from the FocusItem in the fragment's arguments; tapping it fetches
 * that item's topic in the background behind a loading dialog and opens BannerDetailActivity when
 * the topic comes back with error code 50000. Touches also pause and re-arm message 5 on a Handler
 * supplied by the caller. The Handler is kept in a static field set by newInstance, so every
 * BannerFragment uses whichever Handler was passed most recently, and newInstance must run before
 * any banner is touched.
 */
package com.priderio.app.smartheadset.android.burning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.BannerDetailActivity;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.ixderex.music.model.FocusItem;
import com.ixderex.music.model.Topic;
import com.ixderex.music.model.TopicCategoryList;
import com.ixderex.music.model.TopicList;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.music.onlinedata.TopicManager;

public class BannerFragment extends Fragment {
	/**
	 * Static, so it is shared by all instances and replaced on each newInstance call; onTouch
	 * dereferences it without a null check.
	 */
	private static Handler handler;
	private FocusItem focusItem;
	private TopicManager topicManager;
	
	public static BannerFragment newInstance(FocusItem item, Handler currentHandler) {
		handler = currentHandler;
		BannerFragment fragment = new BannerFragment();
		Bundle args = new Bundle();
		// Stored under "content" so onCreateView can read it back, including after the fragment is
		// recreated from saved state.
		args.putSerializable("content", item);
		fragment.setArguments(args);
		return fragment;
	}
	private ImageView adImage;
	
	private void loadImage(final String imageUrl, ImageView imageView) {
		SmartHeadsetAppliaction.getInstance().getImageLoader().displayImage(imageUrl, imageView);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getActivity() != null) {
			// Fetched here and again in onCreateView and in the click handler, each time only when
			// an activity is attached, so whichever runs first with a host supplies the manager.
			topicManager = OnlineManagerEngine.getInstance(getActivity()).getTopicManager(getActivity());
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requires newInstance-style arguments; a fragment created without the "content" key gets
		// a null item and fails on mImageUrl below.
		focusItem = (FocusItem) getArguments().getSerializable("content");
		View layout = inflater.inflate(R.layout.cover_flow, container, false);
		adImage = (ImageView) layout.findViewById(R.id.ad_pic);
		
		// The application's shared image loader fills the view asynchronously from the URL.
		loadImage(focusItem.mImageUrl, adImage);
		
		if (getActivity() != null) {
			topicManager = OnlineManagerEngine.getInstance(getActivity()).getTopicManager(getActivity());
		}
		
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					// Lazy fallback in case neither lifecycle method had an activity when it ran.
					if (topicManager == null) {
						topicManager = OnlineManagerEngine.getInstance(getActivity()).getTopicManager(getActivity());
					}
					// The dialog stays up until one of the three listener callbacks dismisses it.
					AppUtils.showLoadingDialog(getActivity());
					topicManager.getTopicAsync(getActivity(), focusItem.mCode, false, new TopicManager.TopicListener() {

						@Override
						public void onGetTopicList(TopicList topicList) {
							DebugLog.debug("banner", "onGetTopicList TopicList = " + topicList.toString());
							// Every callback dismisses the dialog; only onGetTopic goes on to
							// navigate.
							AppUtils.dismissLoading();
						}

						@Override
						public void onGetTopicCategory(TopicCategoryList categoryList) {
							AppUtils.dismissLoading();
							DebugLog.debug("banner", "onGetTopicCategory TopicCategoryList = " + categoryList.toString());
						}

						@Override
						public void onGetTopic(Topic topic) {
							AppUtils.dismissLoading();
							// The activity is re-checked because the result arrives later, and by
							// then the fragment may have been detached.
							if (topic.getErrorCode() == 50000 && getActivity() != null) {
								Intent i = new Intent(getActivity(), BannerDetailActivity.class);
								i.putExtra("topic", topic);
								getActivity().startActivity(i);
							}
							DebugLog.debug("banner", "onGetTopic Topic = " + topic.toString());
						}
						
					});
				}
				
			}
			
		});
		
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DebugLog.debug("banner", "onTouch event.getAction() = " + event.getAction());
				// message 5 is held back while touched and re-posted 3 s after release
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	handler.removeMessages(5);
			        break;
			    // Cancel gets the same handling as release, so the message is resumed even when
			    // the gesture never ends in ACTION_UP.
			    case MotionEvent.ACTION_CANCEL:
			    	handler.removeMessages(5);
			    	handler.sendEmptyMessageDelayed(5, 3000);
			        break;
			    case MotionEvent.ACTION_UP:
			    	handler.removeMessages(5);
			    	handler.sendEmptyMessageDelayed(5, 3000);
			        break;
			    default:
			    	break;
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs and the click listener above still fires.
				return false;
			}
			
		});
		
		return layout;
	}
	
}
