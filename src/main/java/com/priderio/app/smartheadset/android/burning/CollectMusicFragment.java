/*
 * Shows one list made of songs read from the local MusicDao followed by the user's collected songs
 * fetched from the cloud manager, with a loading spinner, an empty view and a letter sidebar.
 * onCreateView builds the views and the adapter. onActivityCreated then creates both data sources,
 * shows the spinner and calls loadData. loadData reads the local songs in the background and then
 * calls loadCollectSongs, whose callback rebuilds musicList and hands it to sortAndRefresh for
 * optional pinyin sorting off the main thread. CollectHandler runs the delayed hiding of the
 * spinner and sidebar, and play requests, on the main thread.
 */
package com.priderio.app.smartheadset.android.burning;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.adapters.OnlineMusicAdapter2;
import com.priderio.app.smartheadset.android.database.MusicDao;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AnimationHelper;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.CharacterParser;
import com.priderio.app.smartheadset.android.utils.MusicInfoComparator;
import com.priderio.app.smartheadset.android.view.SideBar;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.onlinedata.CloundManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class CollectMusicFragment extends Fragment {

	// handler message codes
	private static final int MSG_PLAY_MUSIC = 16;
	private static final int MSG_HIDE_LOADING = 6054;
	private static final int MSG_HIDE_SIDEBAR = 12452;

	private static CollectMusicFragment instance = null;

	private MusicListActivity activity;

	private CloundManager cloudManager;

	private MusicDao localSource;

	private OnlineMusicAdapter2 adapter;

	private View loadingView;
	private ImageView loadingImage;
	private View emptyView;
	private SideBar sideBar;
	private TextView dialogText;
	private AnimationHelper animationHelper;
	private ListView listView;

	private CharacterParser pinyinHelper;
	private MusicInfoComparator letterComparator;

	/**
	 * The list being shown. Each cloud callback rebuilds it as the local songs followed by the
	 * cloud entries, and a finished sort may replace its contents.
	 */
	private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
	/**
	 * Holds only the local DAO songs, so every cloud callback can put them back at the front of
	 * musicList without reading the database again.
	 */
	private ArrayList<MusicInfo> collectedMusic = new ArrayList<MusicInfo>();
	private RotateAnimation loadingAnimation;
	/**
	 * Never changed in this class, so every cloud request asks for page 1 with 20 items.
	 */
	private int page = 1;
	private int pageSize = 20;
	private CollectHandler handler = new CollectHandler(this);

	/**
	 * Static, with a weak reference to the fragment, so pending delayed messages such as the 15 s
	 * loading timeout do not keep a discarded fragment alive. Messages that arrive after the
	 * fragment has been collected are ignored.
	 */
	private static class CollectHandler extends Handler {

		private WeakReference<CollectMusicFragment> activityRef;

		public CollectHandler(CollectMusicFragment activity) {
			activityRef = new WeakReference<CollectMusicFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CollectMusicFragment collect = activityRef.get();
			if (collect != null) {
				switch (msg.what) {
				case MSG_PLAY_MUSIC:
					// A sender of MSG_PLAY_MUSIC must put a MusicInfo in obj, or this cast throws.
					MusicInfo info = (MusicInfo) msg.obj;
					collect.activity.playMusicInfo(info);
					break;
				case MSG_HIDE_LOADING:
					collect.hideLoading();
					break;
				case MSG_HIDE_SIDEBAR:
					collect.hideSideBar();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}

	}

	/**
	 * Sorts only when the sort type is 1 and the list is non-empty; otherwise it just refreshes.
	 * The sort runs on a shallow copy, so the shown list keeps its order until onPostExecute swaps
	 * the result in on the main thread.
	 */
	private void sortAndRefresh() {
		if (activity.getSortType() == 1 && musicList != null && musicList.size() > 0) {
           final ArrayList<MusicInfo> sorted = new ArrayList<MusicInfo>(musicList);
           new AsyncTask<Object, Object, Object>() {
              protected Object doInBackground(Object... params) {
                        try {
                            // Checked again in the background because the sort type can change
                            // between scheduling and running.
                            if (activity.getSortType() != 0) {
                                if (sorted.size() > 0) {
                                    for (int i = 0; i < sorted.size(); i++) {
                                    	if (sorted.get(i).getMusicName() != null) {
											// The sort key is the pinyin of the lower-cased name.
											// An entry with a null name keeps whatever sort
											// letters it already had, and letterComparator still
											// has to order it.
											sorted.get(i).setSortLetters(pinyinHelper.toPinyin(sorted.get(i).getMusicName().toLowerCase(Locale.getDefault())));
                                        }
                                    }
                                }

                                Collections.sort(sorted, letterComparator);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    protected void onPostExecute(Object result) {
                        // Swaps in the result only if musicList still holds the same elements. For
                        // example, if loadData cleared the list while the sort ran, the sizes
                        // differ, the sorted copy is dropped and the current list is refreshed as
                        // it is.
                        if (musicList.size() == sorted.size() && musicList.containsAll(sorted)) {
                            musicList.clear();
                            musicList.addAll(sorted);
                        }
                        refreshList();
                    }
                }.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                refreshList();
            }
        }
	
	private void loadCollectSongs(final boolean showSideBar) {
		cloudManager.getCollectSongsAsync(activity, page, pageSize, false,
				new CloundManager.CloundInterface.onGetCollectSongsListener() {

					@Override
					public void onGetCollectSongs(MusicList collectSongs) {
						DebugLog.debug("collect", "onGetCollectSongs arg0 = "
								+ collectSongs);

						if (collectSongs != null) {
                            List<Music> items = collectSongs.getItems();
                            if (items != null && items.size() > 0) {
                                DebugLog.debug("collect", "getCollectSongsSync size = " + items.size());

                                if (listView != null
                                        && listView.getVisibility() != View.VISIBLE) {
                                    listView.setVisibility(View.VISIBLE);
                                }

                                if (emptyView != null
                                        && emptyView.getVisibility() != View.GONE) {
                                    emptyView.setVisibility(View.GONE);
                                }

                                // Clearing before adding the local and then the cloud songs keeps
                                // repeated callbacks from duplicating entries. With 3 local and 5
                                // cloud songs the list has 8 entries, and the local ones sit at
                                // positions 0 to 2.
                                musicList.clear();

                                if (collectedMusic != null
                                        && collectedMusic.size() > 0) {
                                    musicList.addAll(collectedMusic);
                                }
                                for (int i = 0; i < items.size(); i++) {
                                    MusicInfo info = new MusicInfo();
                                    // Each cloud entry is marked collected and wraps its Music
                                    // object together with the title, artist and large picture
                                    // URL.
                                    info.setCollected(true);
                                    info.setMusicName(items.get(i).mTitle);
                                    info.setMusicSinger(items.get(i).mArtist);
                                    info.setMusic(items.get(i));
                                    info.setPicUrl(items.get(i).mPicBig);
                                    musicList.add(info);
                                }
                            }

                            // Shows the unsorted data at once; a null result skips this step.
                            refreshList();
                        }

						// Tests the whole list, so local songs alone still lead to sorting and the
						// sidebar even when the cloud returned nothing.
						if (musicList != null && musicList.size() > 0) {

							sortAndRefresh();
							if (showSideBar) {
								showSideBarTemporarily();
							}
						} else {
							// With nothing to show, the sidebar is hidden at once instead of after
							// its usual delay.
							handler.removeMessages(MSG_HIDE_SIDEBAR);
							handler.sendEmptyMessage(MSG_HIDE_SIDEBAR);

							if (emptyView != null
									&& emptyView.getVisibility() != View.VISIBLE) {
								emptyView.setVisibility(View.VISIBLE);
							}

						}

						// The spinner is hidden on every callback path, and any pending 15 s
						// timeout is cancelled.
						handler.removeMessages(MSG_HIDE_LOADING);
						handler.sendEmptyMessage(MSG_HIDE_LOADING);

					}
				});

		// Runs right after the request is issued. A missing network only produces a toast; the
		// request has already been made.
		if (activity != null) {
			if (!AppUtils.isNetworkConnected(activity)) {
				Toast.makeText(activity,
						activity.getResources()
								.getString(R.string.network_disconnected),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Gives the list to the adapter and marks the current track. When playing type is 2, it also
	 * moves the player's position to the index whose play tag matches the current track.
	 */
	private void refreshList() {
		if (adapter != null && musicList != null) {

			adapter.setMusicList(musicList);

			notifyDataChanged();
			if (activity != null && activity.pwmService != null) {
				addMusic(activity.pwmService.getPlayer().getCurrentMusic());
				// playing type 2: the collected songs are being played
				if (activity.pwmService.getPlayer().getPlayingType() == 2) {
					// The loop does not break, so if play tags repeat, the last matching index
					// wins.
					for (int i = 0; i < musicList.size(); i++) {
						if (musicList.get(i) != null
								&& activity.pwmService.getPlayer().getCurrentMusic() != null && 
								activity.pwmService.getPlayer().getCurrentMusic().getPlayTag() != null && 
								musicList.get(i).getPlayTag() != null
								&& musicList.get(i).getPlayTag()
										.equals(activity.pwmService.getPlayer().getCurrentMusic().getPlayTag())) {
							activity.pwmService.getPlayer().setPosition(i);
						}
					}
				}
			}

		}
	}

	/**
	 * Unlike showSideBar, this queues a hide 2 s later, so a sidebar shown after loading goes away
	 * on its own.
	 */
	private void showSideBarTemporarily() {
		if (sideBar != null
				&& sideBar.getVisibility() != View.VISIBLE
				&& activity != null
				&& activity.getSortType() == 1) {
			sideBar.startAnimation(animationHelper.getShowAnimation());
			sideBar.setVisibility(View.VISIBLE);
			handler.removeMessages(MSG_HIDE_SIDEBAR);
			handler.sendEmptyMessageDelayed(MSG_HIDE_SIDEBAR, 2 * 1000);
		}
	}

	/**
	 * Used during touch scrolling. It sets no timeout, because the idle scroll state queues the
	 * hide.
	 */
	private void showSideBar() {
		if (sideBar != null
				&& sideBar.getVisibility() != View.VISIBLE
				&& activity != null
				&& activity.getSortType() == 1) {
			sideBar.startAnimation(animationHelper.getShowAnimation());
			sideBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideSideBar() {
		// Dereferences sideBar without a null check, so it may only run after onCreateView has set
		// it.
		if (sideBar.getVisibility() == View.VISIBLE) {
			sideBar.startAnimation(animationHelper.getHideAnimation());
			sideBar.setVisibility(View.GONE);
		}
	}

	private void showLoading() {
		// Every call resets the 15 s fallback hide, even when the spinner is already showing.
		if (handler != null && emptyView != null) {
			// hide the loading view after 15 seconds at the latest
			handler.removeMessages(MSG_HIDE_LOADING);
			handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING,
					15 * 1000);

			// The empty view is hidden while loading, so "no songs" is not shown before the data
			// has arrived.
			emptyView.setVisibility(View.INVISIBLE);
			if (loadingView != null
					&& loadingView.getVisibility() != View.VISIBLE) {

				loadingView.setVisibility(View.VISIBLE);

				loadingImage.setImageResource(R.drawable.loading);

				LinearInterpolator lir = new LinearInterpolator();
				// Spins from 360 to 0 degrees around the image's centre, one turn per second,
				// repeating without end. The linear interpolator keeps the speed constant. It is
				// built only when the spinner is not yet visible, so repeated calls do not restart
				// it.
				loadingAnimation = new RotateAnimation(360, 0,
						RotateAnimation.RELATIVE_TO_SELF, 0.5F,
						RotateAnimation.RELATIVE_TO_SELF, 0.5F);
				loadingAnimation.setDuration(1000);
				loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
				loadingAnimation.setInterpolator(lir);

				DebugLog.info("info", "checkLoading VISIBLE");

				loadingImage.startAnimation(loadingAnimation);

			}
		}
	}

	private void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			DebugLog.info("info", "checkLoading INVISIBLE");

			loadingView.setVisibility(View.INVISIBLE);
			// Clearing the image also drops the drawable that was spinning.
			loadingImage.setImageResource(android.R.color.transparent);
		}

		if (emptyView != null) {
			// The empty view is shown exactly when musicList has no entries, which covers the case
			// where the 15 s timeout fires with no data.
			if (musicList != null && musicList.size() > 0) {
				emptyView.setVisibility(View.INVISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void notifyDataChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void addMusic(MusicInfo info) {
		if (adapter != null)
			adapter.setCurrentMusic(info);
	}

	/**
	 * onPreExecute clears both lists on the main thread before the background read, so stale
	 * entries never mix with the new ones. The cloud load is chained from onPostExecute, so the
	 * rebuild always happens after the local songs are in collectedMusic.
	 */
	public void loadData(final boolean showSideBar) {
		new AsyncTask() {

			@Override
			protected void onPreExecute() {

				musicList.clear();
				collectedMusic.clear();

			}

			@Override
			protected Object doInBackground(Object... params) {

				return loadLocalSongs(params);
			}

			@Override
			protected void onPostExecute(Object result) {

				showLocalSongs((ArrayList<MusicInfo>) result);

			}

			protected ArrayList<MusicInfo> loadLocalSongs(Object[] params) {
				// Assumes loadAllMusic returns an ArrayList; any other List type makes this cast
				// fail.
				return (ArrayList<MusicInfo>) localSource.loadAllMusic();
			}

			protected void showLocalSongs(ArrayList<MusicInfo> arrayList) {

				DebugLog.debug("collect", "initData onPostExecute ");

				if (arrayList != null && arrayList.size() > 0) {
					DebugLog.debug("collect", "initData onPostExecute size = "
							+ arrayList.size());

					if (listView != null
							&& listView.getVisibility() != View.VISIBLE) {
						listView.setVisibility(View.VISIBLE);
					}

					if (emptyView != null
							&& emptyView.getVisibility() != View.GONE) {
						emptyView.setVisibility(View.GONE);
					}
					collectedMusic.addAll(arrayList);
					musicList.addAll(arrayList);
				}

				// Refreshes early so local songs appear before the cloud answer arrives.
				if (musicList != null && musicList.size() > 0) {
					refreshList();
				}

				loadCollectSongs(showSideBar);

			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			activity = (MusicListActivity) getActivity();
		}

		// If getActivity() returned null, activity stays null or stale and is still handed to the
		// DAO and the cloud manager.
		localSource = new MusicDao(activity);
		cloudManager = OnlineManagerEngine
				.getInstance(activity).getCloundManager(activity);

		showLoading();
		loadData(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getActivity() != null) {
			activity = (MusicListActivity) getActivity();
		}

		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.collect_music_list_layout, container, false);



		animationHelper = new AnimationHelper();
		pinyinHelper = CharacterParser.getInstance();
		letterComparator = new MusicInfoComparator();

		loadingView = layout.findViewById(R.id.loading_view);
		loadingImage = (ImageView) layout.findViewById(R.id.loading_img_view);

		emptyView = layout.findViewById(R.id.list_empty);

		listView = (ListView) layout.findViewById(R.id.music_list);

		dialogText = (TextView) layout.findViewById(R.id.dialog);
		sideBar = (SideBar) layout.findViewById(R.id.sidebar);

		sideBar.setTextView(dialogText);

		adapter = new OnlineMusicAdapter2(activity, handler, true,false);
		adapter.setMusicList(musicList);

		listView.setAdapter(adapter);
		adapter.setListView(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Hands the whole current list and the tapped index to the activity, so playback
				// follows the list's present order.
				activity.playFavoriteList(musicList, position,true);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// reports the vertical swipe direction to the activity; reversed when the list cannot scroll
		listView.setOnTouchListener(new View.OnTouchListener() {
			// Captured at ACTION_DOWN: more items than child rows means the list can scroll. With
			// 30 items and 10 rows, a finger moving up hides the player. With 5 items and 5 rows,
			// a finger moving up schedules it to show instead.
			int itemCount;
			int childCount;
			float lastY = 0;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastY=event.getY();
					itemCount = listView.getCount();
					childCount = listView.getChildCount();
					break;
				case MotionEvent.ACTION_MOVE:
					// Called on every move event. The listener returns false, so the ListView
					// still scrolls normally.
					view.performClick();
					if (itemCount > childCount) {
						if(lastY > event.getY()){
							activity.hidePlayerContainer();
						}else if(lastY < event.getY()){
							activity.scheduleShowPlayer();
						}
					} else if(lastY > event.getY()){
						activity.scheduleShowPlayer();
					}else if(lastY < event.getY()){
						activity.hidePlayerContainer();
					}
					break;
				case MotionEvent.ACTION_UP:
					// Reset so the next gesture starts from its own ACTION_DOWN position.
					lastY=0;
					break;
				}
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				// When scrolling stops, the sidebar is hidden 2 s later; any earlier pending hide
				// is removed first so only one remains.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					handler.removeMessages(MSG_HIDE_SIDEBAR);
					handler.sendEmptyMessageDelayed(MSG_HIDE_SIDEBAR,
							2 * 1000);

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					showSideBar();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

			@Override
			public void onLetterChanged(String s) {

				// Touching a letter restarts the 2 s hide timer, so the sidebar stays up while it
				// is in use.
				handler.removeMessages(MSG_HIDE_SIDEBAR);
				handler.sendEmptyMessageDelayed(MSG_HIDE_SIDEBAR,
						2 * 1000);

				if (adapter != null) {
					int position = adapter
							.positionOfLetter(s.charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				}

			}
		});

		// Fills a newly created view with whatever musicList already holds.
		refreshList();
		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics page timing keyed by class name; onPageEnd here pairs with onPageStart in
		// onResume.
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
	}
}
