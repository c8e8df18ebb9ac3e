/*
 * Lists online MusicInfo entries with title, artist and a download progress bar, and highlights
 * the entry given to setPlayingMusic. The DownloadManager is taken from the activity's mService
 * and fetched again on each bind until one is found. Once it is available, each bound row
 * registers a progress listener keyed by its music id and gets a menu click that sends what 16
 * with the item. Listener callbacks go through updateItemProgress, which finds the visible child
 * for a list position and changes it only if that child still holds the same music id. setListView
 * must be called before any callback or setPlayingMusic touches the list.
 */
package com.priderio.app.smartheadset.android.adapters;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.BannerDetailActivity;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.ixderex.music.download.DownloadEntry;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.model.Music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlineMusicAdapter extends BaseAdapter {
	private List<MusicInfo> musicInfos = new ArrayList<MusicInfo>();
	private DownloadManager downloadManager;
	private BannerDetailActivity activity;
	private LayoutInflater inflater;
	/**
	 * The playing entry, matched to rows by Music.mId.
	 */
	private MusicInfo musicInfo;
	private ListView listView;
	private Handler handler;

	public OnlineMusicAdapter(BannerDetailActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		inflater = LayoutInflater.from(activity);
		refreshDownloadManager();
	}

	private int getEntryStatus(DownloadEntry entry) {
		// 没有下载记录时返回默认状态 189
		return entry != null ? entry.getDownloadStatus()
				: 189;
	}

	/**
	 * The manager is fetched only once. While activity.mService is null, the field stays null and
	 * each bind tries again.
	 */
	private void refreshDownloadManager() {
		if (downloadManager == null && activity != null) {
			if (activity.mService != null) {
				downloadManager = activity.mService.getDownloadManager();
			}
		}
	}

	/**
	 * 更新进度
	 * 
	 * @param status
	 * @param entry
	 * @param holder
	 */
	private void updateProgress(int status, DownloadEntry entry,
			ViewHolder holder) {
		// 计算进度
		if (entry != null) {
			long currentBytes = entry.getCurrentBytes();
			long totalBytes = entry.getTotalBytes();
			// Only partial downloads show progress: 512 of 2048 bytes gives 25. A complete
			// download, an unknown size, or a null entry shows 0.
			if (currentBytes >= 0 && totalBytes > 0 && currentBytes < totalBytes) {
				int progress = (int) (currentBytes * 100 / totalBytes);
				holder.progressBar.setProgress(progress);
			} else
				holder.progressBar.setProgress(0);
		} else
			holder.progressBar.setProgress(0);
	}

	/**
	 * 更新进度
	 * 
	 * @param musicId
	 * @param index
	 * @param progress
	 * @param status
	 */
	private void updateItemProgress(long musicId, int index, int progress,
			int status) {
		// 得到当前界面中可见项目的开始和结束位置
		int firstVisible = listView.getFirstVisiblePosition();
		int lastVisible = listView.getLastVisiblePosition();
		// 判断该项目是否可见,如可见则更新状态
		if (index >= firstVisible && index <= lastVisible) {
			// Child indices count from the first visible row. List position 7 with firstVisible 5
			// maps to child 2. Callers pass adapter position + 1.
			int currentPosition = index - firstVisible;
			View view = listView.getChildAt(currentPosition);
			ViewHolder holder = (ViewHolder) view.getTag();
			// The child may have been recycled for another song, so a different id clears its bar
			// instead of showing foreign progress.
			if (holder.musicId == musicId) {
				// A negative progress, as sent for non-200 status changes, leaves the bar as it
				// is.
				if (progress >= 0) {
					// 如果进度达到最大值,设置为0
					if (progress == holder.progressBar.getMax()) {
						holder.progressBar.setProgress(0);
					} else {
						// 更新进度
						holder.progressBar.setProgress(progress);
					}
				}

			} else {
				holder.progressBar.setProgress(0);
			}
		}
	}

	private boolean isCurrentMusic(Music music) {
		if (musicInfo != null
				&& musicInfo.getMusic() != null
				&& musicInfo.getMusic().mId != null
				&& music.mId.equals(musicInfo.getMusic().mId) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 根据 索引位置获取section的首次出现位置
	 */
	public int getPositionForSection(int section) {
		if (musicInfos != null && musicInfos.size() > 1) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = musicInfos.get(i).getSortLetters();
				if (sortStr == null){
					continue;
				}
				char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setPlayingMusic(MusicInfo musicInfo) {
		this.musicInfo = musicInfo;
		
		// Recolors only visible rows. Entry i sits at list position i + 1 and child index i -
		// firstVisible + 1, so with firstVisible 3, entry 4 is child 2.
		if (musicInfo != null && musicInfos.size() > 0 && listView != null){
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();
			
			for (int i = 0; i < musicInfos.size(); i++){
				if (i + 1 < firstVisible || i + 1 > lastVisible){
					continue;
				}
				
				Music music = musicInfos.get(i).getMusic();
				
				View view = listView.getChildAt(i - firstVisible + 1);
				if (view != null){
					ViewHolder holder = (ViewHolder) view.getTag();
					
					if(activity != null && holder != null && holder.nameView != null){
						if (isCurrentMusic(music)){
							holder.nameView.setTextColor(activity.getResources().getColor(R.color.play_music_info_textcolor));
							holder.singerView.setTextColor(activity.getResources().getColor(R.color.play_music_info_textcolor));
						} else {
							holder.nameView.setTextColor(activity.getResources().getColor(R.color.nusic_name_textcolor));
							holder.singerView.setTextColor(activity.getResources().getColor(R.color.singer_textcolor));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the contents. A null argument throws, and nothing is redrawn here.
	 */
	public void setMusicInfos(List<MusicInfo> musicInfos) {
		this.musicInfos.clear();
		this.musicInfos.addAll(musicInfos);
	}

	@Override
	public int getCount() {
		return musicInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the MusicInfo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_online_musiclist,
					parent, false);
			holder = new ViewHolder();
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.download_progress);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.music_name);
			holder.singerView = (TextView) convertView
					.findViewById(R.id.music_singer);
			holder.stateView = (TextView) convertView
					.findViewById(R.id.music_state);
			holder.menuView = (ImageView) convertView.findViewById(R.id.menu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Music music = musicInfos.get(position).getMusic();
		holder.nameView.setText(music.mTitle);
		holder.singerView.setText(music.mArtist);
		
		if (isCurrentMusic(music)){
			holder.nameView.setTextColor(activity.getResources().getColor(R.color.play_music_info_textcolor));
			holder.singerView.setTextColor(activity.getResources().getColor(R.color.play_music_info_textcolor));
		} else {
			holder.nameView.setTextColor(activity.getResources().getColor(R.color.nusic_name_textcolor));
			holder.singerView.setTextColor(activity.getResources().getColor(R.color.singer_textcolor));
		}

		// 下载相关
		refreshDownloadManager();
		// 下载管理器可用时注册下载进度监听
		if (downloadManager != null) {
			final DownloadEntry entry = activity.mService.getDownloadHelper().getDownloadEntry(music);
			// mId must parse as a long, or this throws NumberFormatException.
			holder.musicId = Long.parseLong(music.mId);
			// The listener captures this bind's position and reports it as position + 1 to match
			// list positions.
			downloadManager.addDownloadListener(Long.parseLong(music.mId),
					new DownloadManager.DownloadProgressListener() {

						@Override
						public void onDownloadProgressChanged(long musicId,
								String uri, long size, long totalSize) {
							// A zero total is skipped to avoid division by zero. For example, 300
							// of 1200 gives 25.
							if (totalSize != 0) {
								int percent = (int) (100 * size / totalSize);
								updateItemProgress(musicId,
										position+1, percent, -1);
							}
						}

						@Override
						public void onDownloadStatusChanged(long musicId,
								String uri, int status) {
							// 200 表示下载完成
							if (status == 200) {
								updateItemProgress(musicId,
										position+1, 100, status);
							} else {
								// Progress -1 marks a status change with no new value, so
								// updateItemProgress keeps the visible bar.
								updateItemProgress(musicId,
										position+1, -1, status);
							}
						}

						@Override
						public void onScanCompleted(long musicId, String uri) {
						}
					});
			// Sets the initial bar from the stored download entry before any callback arrives.
			updateProgress(getEntryStatus(entry), entry, holder);
			holder.menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message m = new Message();
					// Message what 16 carries the MusicInfo of the tapped row.
					m.what = 16;
					m.obj = musicInfos.get(position);
					handler.sendMessage(m);
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView nameView;
		TextView singerView;
		TextView stateView;
		ProgressBar progressBar;
		ImageView menuView;
		long musicId;
	}
}
