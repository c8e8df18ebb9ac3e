/*
 * Shows a list of online songs under a paged banner header, with a loading spinner, an empty-state
 * label and a letter side bar. Songs arrive as a MusicList through onMusicListLoaded, or from the
 * service in onActivityCreated. They are copied into MusicInfo rows, optionally sorted by pinyin
 * off the main thread, and handed to the list adapter. Banner items are fetched through the
 * service's download helper, and the pager advances itself every three seconds. Deferred work,
 * retries and timeouts run as numbered messages on one MusicHandler, so a step reposts itself
 * until the views or service it needs exist.
 */
package com.priderio.app.smartheadset.android.burning;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.adapters.BannerPagerAdapter;
import com.priderio.app.smartheadset.android.adapters.OnlineMusicAdapter2;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.CharacterParser;
import com.priderio.app.smartheadset.android.utils.DotIndicator;
import com.priderio.app.smartheadset.android.utils.MusicInfoComparator;
import com.priderio.app.smartheadset.android.view.FixedDurationScroller;
import com.priderio.app.smartheadset.android.view.SideBar;
import com.ixderex.music.model.FocusCategory;
import com.ixderex.music.model.FocusCategoryList;
import com.ixderex.music.model.FocusItem;
import com.ixderex.music.model.FocusList;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.onlinedata.FocusManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * 在线
 */
public class OnlineHdFragment extends Fragment {

	private static OnlineHdFragment instance = null;

	private ListView musicListView;
	/**
	 * Rows backing the adapter and the play queue; they are rebuilt on each load and replaced
	 * wholesale after a sort, on the main thread.
	 */
	private ArrayList<MusicInfo> musicInfos = new ArrayList<MusicInfo>();
	/**
	 * Incremented by every sortMusicList call; a background sort publishes its result only if no
	 * newer sort has started since.
	 */
	private int sortGeneration = 0;
	private OnlineMusicAdapter2 musicAdapter = null;

	private PwmService pwmService = null;

	//start coverflow
	private ViewPager coverFlow;
	private LinearLayout paginationContainer;
	private BannerPagerAdapter coverFlowAdapter;
	/**
	 * Number of banner items from the last successful load; zero until then.
	 */
	private int focusCount = 0;
	private int focusedColor;
	private int indicatorColor;
	private MusicListActivity musicActivity;
	private List<FocusItem> focusItems;
	//end coverflow

	private TextView emptyView;
	private CharacterParser characterParser;
	@SuppressWarnings("rawtypes")
	private MusicInfoComparator pinyinComparator;
	private TextView dialogText;
	private SideBar sideBar;

	private View loadingView;
	private ImageView loadingImage;
	private RotateAnimation loadingAnimation;

	/**
	 * What codes handled here: 4 plays by list index, 5 advances the banner, 6 loads banner items,
	 * 7 retries a list update, 8 hides the spinner, 9 shows the spinner, 16 plays a given
	 * MusicInfo.
	 */
	private MusicHandler handler = new MusicHandler(this);

	/**
	 * Plays the whole current list starting at the given row index; does nothing until the host
	 * activity is known.
	 */
	private void playMusic(int position, boolean ignorePlayerFinish) {
		DebugLog.error("OnlineHD", "playMusic position = " + position);
		if (musicActivity != null) {
			musicActivity.playMusicList(musicInfos, position, ignorePlayerFinish);
		}
	}

	/**
	 * Redraws the page dots from scratch; a negative position or page count is replaced by 1
	 * before drawing.
	 */
	private void updateIndicator(LinearLayout container, int position, int pageCount) {
		container.removeAllViews();
		if (position < 0) {
			position = 1;
		}
		if (pageCount < 0) {
			pageCount = 1;
		}
		DotIndicator.showSmallDots(getActivity(), container, position, pageCount, focusedColor,
									indicatorColor);
	}

	/**
	 * If the views are not inflated yet, the list is reposted as message 7 after 200 ms, with any
	 * older pending copy removed so only the newest list survives.
	 */
	private void handleMusicList(MusicList tingList) {
		if (emptyView == null || coverFlow == null || musicListView == null) {
			handler.removeMessages(7);
			Message updateListMsg = new Message();
			updateListMsg.what = 7;
			updateListMsg.obj = tingList;
			handler.sendMessageDelayed(updateListMsg, 200);
			return;
		}
		// Cancels any pending show or timeout and hides the spinner now, since a result, even an
		// empty one, has arrived.
		handler.removeMessages(8);
		handler.removeMessages(9);
		handler.sendEmptyMessage(8);// update loading
		if (tingList != null && tingList.getItems() != null && tingList.getItems().size() > 0) {
			emptyView.setVisibility(View.INVISIBLE);
			coverFlow.setVisibility(View.VISIBLE);
			musicListView.setVisibility(View.VISIBLE);
			// Each Music becomes one uncollected MusicInfo that keeps the Music itself for
			// playback.
			musicInfos.clear();
			List<Music> musicList = tingList.getItems();
			for (int i = 0; i < musicList.size(); i++) {
				MusicInfo musicInfo = new MusicInfo();
				musicInfo.setCollected(false);
				musicInfo.setMusicName(musicList.get(i).mTitle);
				musicInfo.setMusicSinger(musicList.get(i).mArtist);
				musicInfo.setPicUrl(musicList.get(i).mPicBig);
				musicInfo.setMusic(musicList.get(i));
				musicInfos.add(musicInfo);
			}
			sortMusicList();
		} else {
			emptyView.setVisibility(View.VISIBLE);
			coverFlow.setVisibility(View.INVISIBLE);
			musicListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fills the host activity and its service lazily, keeping any value already set; the cast
	 * requires the host to be a MusicListActivity.
	 */
	private void initService() {
		if (musicActivity == null && getActivity() != null) {
			musicActivity = (MusicListActivity) getActivity();
		}
		if (musicActivity != null && pwmService == null && musicActivity.pwmService != null) {
			pwmService = musicActivity.pwmService;
		}
	}

	/**
	 * Reloads only the banner: message 9 shows the spinner unless rows exist, and message 6 starts
	 * the banner fetch with its own retries. Offline, a toast is shown and nothing is queued.
	 */
	private void refreshOnline() {
		if (musicActivity == null) {
			return;
		}
		if (AppUtils.isNetworkConnected(musicActivity)) {
			handler.removeMessages(9);
			handler.sendEmptyMessage(9);
			musicActivity.showRecordingDialog();
			handler.removeMessages(6);
			handler.sendEmptyMessage(6);
		} else {
			Toast.makeText(musicActivity,
						   musicActivity.getResources().getString(R.string.network_disconnected),
						   Toast.LENGTH_LONG).show();
		}
	}

	private void loadFocus() {
		// Retries every 150 ms until the activity, the service and the download helper are all
		// available.
		if (musicActivity == null || pwmService == null || pwmService.getDownloadHelper() == null) {
			handler.removeMessages(6);
			handler.sendEmptyMessageDelayed(6, 150);
			return;
		}
		pwmService.getDownloadHelper().loadFocusList(musicActivity, new FocusManager.FocusListener() {

			@Override
			public void onGetFocusCategory(FocusCategoryList mFocusCategoryList) {
				DebugLog.debug("ender", "onGetFocusCategory FocusCategoryList = "
							   + mFocusCategoryList.toString());
			}

			@Override
			public void onGetFocusList(FocusList focusList) {
				DebugLog.debug("ender", "onGetFocusList FocusList = "
							   + focusList.toString());
				// Any error code other than 50000 retries the fetch after 1.5 s, so the banner
				// keeps polling until a load succeeds.
				if (focusList.getErrorCode() != 50000) {
					handler.removeMessages(6);
					handler.sendEmptyMessageDelayed(6, 1500);
				} else {
					focusItems = focusList.getItems();
					focusCount = focusItems.size();
					// An empty successful result leaves the pager untouched and starts no
					// auto-scroll.
					if (focusCount > 0) {
						coverFlowAdapter.setFocusItems(focusItems);
						if (coverFlow != null) {
							coverFlow.setAdapter(coverFlowAdapter);
							coverFlow.setCurrentItem(0);
							updateIndicator(paginationContainer, 0, focusCount);
							scheduleAutoScroll();
						}
					}
				}
			}

			@Override
			public void onGetFocusNode(FocusCategory mFocusCategory) {
				DebugLog.debug("ender", "onGetFocusNode FocusCategory = "
							   + mFocusCategory.toString());
			}

		});
	}

	/**
	 * Inflates the banner as a list header. It must run after musicListView is found and before
	 * the adapter is set, which older ListView versions require for headers. Because of the
	 * header, list positions are one higher than row indexes.
	 */
	private void initCoverFlow() {
		if (getActivity() != null && musicListView != null) {
			View contextView = LayoutInflater.from(getActivity()).inflate(
										R.layout.cover_flow_layout, musicListView, false);
			coverFlow = (ViewPager) contextView.findViewById(R.id.cover_flow);
			paginationContainer = (LinearLayout) contextView
									.findViewById(R.id.cf_pagination_container);
			coverFlowAdapter = new BannerPagerAdapter(getChildFragmentManager(), handler);
			if (getActivity() != null) {
				musicActivity = (MusicListActivity) getActivity();
				focusedColor = getResources().getColor(R.color.nav_focused);
				indicatorColor = getResources().getColor(R.color.page_indicator_regular);
			}

			try {
				// Swaps ViewPager's private field "mScroller" for a FixedDurationScroller. If the lookup
				// or set fails, the stack trace is printed and the pager keeps its own scrolling.
				Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				FixedDurationScroller scroller = new FixedDurationScroller(coverFlow.getContext());
				mScroller.set(coverFlow, scroller);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Maps the page to a dot and restarts the 3 s timer, so each manual or automatic page
			// change delays the next advance. With 3 items, page 4 maps to dot 1.
			coverFlow.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					int index = position;
					if (position >= focusCount) {
						index = position % focusCount;
					}
					updateIndicator(paginationContainer, index, focusCount);
					scheduleAutoScroll();
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			musicListView.addHeaderView(contextView);
		}
	}

	public void notifyDataChanged() {
		if (musicAdapter != null) {
			musicAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the given row as the current one in the adapter; does nothing before the view is
	 * created.
	 */
	public void addMusicInfo(MusicInfo musicInfo) {
		if (musicAdapter != null) {
			musicAdapter.setCurrentMusic(musicInfo);
		}
	}

	/**
	 * Holds the fragment only through a weak reference, so delayed messages do not keep it alive;
	 * messages arriving after it is collected are dropped.
	 */
	private static class MusicHandler extends Handler {

		private WeakReference<OnlineHdFragment> activityRef;

		public MusicHandler(OnlineHdFragment onlineHdFragment) {
			this.activityRef = new WeakReference<OnlineHdFragment>(onlineHdFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			OnlineHdFragment activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 4:
				activity.playMusic(msg.arg1, true);
				break;

			// Moves one page forward; the page listener then schedules the next advance, which
			// forms the auto-scroll loop. Errors from the pager are ignored.
			case 5:
				if (activity.coverFlow != null) {
					try {
						int current = activity.coverFlow.getCurrentItem();
						activity.coverFlow.setCurrentItem(current + 1);
					} catch (Exception err) {
					}
				}
				break;

			// Calls initService before each retry, so the service can still be picked up after the
			// view was created.
			case 6:
				if (activity.musicActivity == null || activity.pwmService == null
						|| activity.pwmService.getDownloadHelper() == null) {
					activity.initService();
					removeMessages(6);
					sendEmptyMessageDelayed(6, 150);
				} else {
					activity.loadFocus();
				}
				break;

			case 7:// update list runnable
				if (msg.obj != null) {
					activity.handleMusicList((MusicList) msg.obj);
				}
				break;

			case 8://update loading
				activity.updateLoadingState();
				break;

			case 9://show loading
				// Skipped when rows already exist, so a reload never hides a filled list behind
				// the spinner.
				if (activity.musicInfos.size() > 0) {
					break;
				}
				activity.showLoading();
				break;

			// Assumes musicActivity is set and that obj holds a MusicInfo.
			case 16:
				MusicInfo musicInfo = (MusicInfo) msg.obj;
				activity.musicActivity.playMusicInfo(musicInfo);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Order matters here. initService runs first so the adapter gets the activity, and the banner
	 * header is added before setAdapter. The banner load is queued at once, while the spinner
	 * waits 300 ms, so a fast result (which cancels message 9 in handleMusicList) avoids a flash.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initService();
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.online_hd, container, false);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new MusicInfoComparator();
		musicListView = (ListView) rootView.findViewById(R.id.music_list);

		emptyView = (TextView) rootView.findViewById(R.id.list_isempty);
		loadingView = rootView.findViewById(R.id.loading_view);
		loadingImage = (ImageView) rootView.findViewById(R.id.loading_img_view);
		dialogText = (TextView) rootView.findViewById(R.id.dialog);
		sideBar = (SideBar) rootView.findViewById(R.id.sidebar);
		sideBar.setTextView(dialogText);

		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshOnline();
			}
		});

		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refreshOnline();
			}
		});
		initCoverFlow();
		musicAdapter = new OnlineMusicAdapter2(musicActivity, handler, false, true);
		musicAdapter.setListView(musicListView);
		musicListView.setAdapter(musicAdapter);
		handler.removeMessages(6);
		handler.sendEmptyMessage(6);
		initListeners();
		handler.removeMessages(9);
		handler.sendEmptyMessageDelayed(9, 300);
		return rootView;
	}

	private void initListeners() {
		musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the banner header: tapping the first song arrives as position 1 and
				// plays row 0.
				playMusic(position - 1, true);
			}
		});
		// Compares the finger's height with where it went down to show or hide the player bar;
		// returns false so the list still scrolls and takes clicks.
		musicListView.setOnTouchListener(new View.OnTouchListener() {

			int visCount;
			int lastItem;
			float y = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // 重写onTouch事件
					y = event.getY();
					lastItem = musicListView.getCount();
					visCount = musicListView.getChildCount();
					break;

				case MotionEvent.ACTION_UP: // 重写onTouch事件
					y = 0;
					break;

				case MotionEvent.ACTION_MOVE: // 重写onTouch事件
					v.performClick(); // 因为重写了onTouch，所以这里为了给个performClick用于触发onClick响应。
					// When the list has more rows than fit, an upward swipe hides the player and a
					// downward swipe schedules it to reappear; when all rows fit, the two
					// directions are swapped.
					if (lastItem > visCount) {
						if (y > event.getY()) {
							musicActivity.hidePlayerContainer();
						} else if (y < event.getY()) {
							musicActivity.scheduleShowPlayer();
						}
					} else {
						if (y > event.getY()) {
							musicActivity.scheduleShowPlayer();
						} else if (y < event.getY()) {
							musicActivity.hidePlayerContainer();
						}
					}
					break;
				}
				return false;
			}

		});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

			@Override
			public void onLetterChanged(String s) {
				if (musicAdapter != null) {
					// Adds 1 to skip the banner header; -1 means no row starts with that letter,
					// and the list stays put.
					int position = musicAdapter.positionOfLetter(s.charAt(0));
					if (position != -1) {
						musicListView.setSelection(position + 1);
					}
				}
			}
		});
	}

	/**
	 * Replaces any pending advance, so at most one is queued, and it fires 3 s after the latest
	 * call.
	 */
	public void scheduleAutoScroll() {
		handler.removeMessages(5);
		handler.sendEmptyMessageDelayed(5, 3000);
	}

	public void stopAutoScroll() {
		handler.removeMessages(5);
	}

	/**
	 * Requires pwmService to be set; a missing or empty service list leaves the current rows
	 * untouched.
	 */
	private void loadMusicFromService() {
		MusicList tingList = pwmService.getOnlineMusicList();
		if (tingList == null || tingList.getItems() == null
				|| tingList.getItems().size() <= 0) {
			return;
		}
		List<Music> musicList = tingList.getItems();
		musicInfos.clear();
		for (int i = 0; i < musicList.size(); i++) {
			MusicInfo musicInfo = new MusicInfo();
			musicInfo.setCollected(false);
			musicInfo.setMusicName(musicList.get(i).mTitle);
			musicInfo.setMusicSinger(musicList.get(i).mArtist);
			musicInfo.setPicUrl(musicList.get(i).mPicBig);
			musicInfo.setMusic(musicList.get(i));
			musicInfos.add(musicInfo);
		}
		sortMusicList();
	}

	public void onMusicListLoaded(MusicList tingList) {
		handleMusicList(tingList);
	}

	/**
	 * Hands the current rows to the adapter and redraws; also dismisses the app-wide loading
	 * dialog.
	 */
	public void refreshList() {
		AppUtils.dismissLoading();
		musicAdapter.setMusicList(musicInfos);
		musicAdapter.notifyDataSetChanged();
	}

	/**
	 * When the activity's sort type is not 1, rows keep the service order and are shown at once.
	 * In both branches, if the player auto-plays next, playback restarts from row 0 with the new
	 * list.
	 */
	private void sortMusicList() {
		final int generation = ++sortGeneration;
		if (musicActivity == null || musicActivity.getSortType() != 1) {
			sideBar.setVisibility(View.INVISIBLE);
			if (musicActivity != null
					&& musicActivity.pwmService.getPlayer().isAutoPlayNext()
					&& musicInfos.size() > 0) {
				musicActivity.playMusicList(musicInfos, 0, false);
			}
			refreshList();
		} else {
			// Sorts a copy so the adapter can keep reading musicInfos while the worker reorders;
			// the sort letters are still written onto the shared MusicInfo objects.
			final ArrayList<MusicInfo> sorted = new ArrayList<MusicInfo>(musicInfos);
			new AsyncTask<Object, Object, Object>() {
				@SuppressWarnings("unchecked")
				@Override
				protected Object doInBackground(Object... params) {
					// A failure while converting or sorting is printed, and the copy is published
					// in whatever order it reached.
					try {
						if (sorted.size() > 0) {
							for (int i = 0; i < sorted.size(); i++) {
								// 汉字转换成拼音
								if (sorted.get(i).getMusicName() != null) {
									String pinyin = characterParser.toPinyin(sorted.get(i).getMusicName()
											.toLowerCase(Locale.getDefault()));
									sorted.get(i).setSortLetters(pinyin);
								}
							}
						}
						// 根据a-z进行排序
						Collections.sort(sorted, pinyinComparator);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(Object result) {
					// Example: two loads start sorts 1 and 2. When sort 1 finishes, sortGeneration
					// is 2, so its result is discarded and only sort 2 replaces the rows.
					if (generation != sortGeneration) {
						return;
					}
					musicInfos.clear();
					musicInfos.addAll(sorted);
					sideBar.setVisibility(View.INVISIBLE);
					if (musicActivity != null
							&& musicActivity.pwmService.getPlayer().isAutoPlayNext()
							&& musicInfos.size() > 0) {
						musicActivity.playMusicList(musicInfos, 0, false);
					}
					refreshList();
				};
			}.executeOnExecutor(Executors.newCachedThreadPool()); // 根据a-z进行排序源数据
		}
	}

	/**
	 * Queues message 8 after 15 s so the spinner cannot stay up forever if no list arrives. The
	 * animation starts only when the spinner is not already showing, so repeated calls do not
	 * restart it.
	 */
	private void showLoading() {
		if (handler == null || emptyView == null) {
			return;
		}
		handler.removeMessages(8);
		handler.sendEmptyMessageDelayed(8, 15000);// 15秒超时,避免停留
		emptyView.setVisibility(View.INVISIBLE);
		if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
			loadingView.setVisibility(View.VISIBLE);
			loadingImage.setImageResource(R.drawable.loading);
			LinearInterpolator lin = new LinearInterpolator();
			// Turns from 360 to 0 degrees around the image centre, one second per turn, repeating
			// without end at constant speed.
			loadingAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			loadingAnimation.setDuration(1000);
			loadingAnimation.setRepeatCount(-1);
			loadingAnimation.setInterpolator(lin);
			DebugLog.info("info", "checkLoading VISIBLE");
			loadingImage.startAnimation(loadingAnimation);
		}
	}

	/**
	 * Hides the spinner and clears its image, then shows the empty label only when there are no
	 * rows.
	 */
	private void updateLoadingState() {
		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			DebugLog.info("info", "checkLoading INVISIBLE");
			loadingView.setVisibility(View.INVISIBLE);
			loadingImage.setImageResource(android.R.color.transparent);
		}
		if (emptyView != null) {
			if (musicInfos != null && musicInfos.size() > 0) {
				emptyView.setVisibility(View.INVISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads rows from the service right away when the activity already holds it; otherwise rows
	 * arrive later through onMusicListLoaded.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			musicActivity = (MusicListActivity) getActivity();
			focusedColor = getResources().getColor(R.color.nav_focused);
			indicatorColor = getResources().getColor(R.color.page_indicator_regular);

			if (musicActivity.pwmService != null) {
				this.pwmService = musicActivity.pwmService;
				loadMusicFromService();
			}
		}
	}

	/**
	 * Stops the banner from advancing while the fragment is hidden; onResume restarts it, and both
	 * report page start or end to the analytics agent.
	 */
	@Override
	public void onPause() {
		stopAutoScroll();
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onResume() {
		scheduleAutoScroll();
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

}
