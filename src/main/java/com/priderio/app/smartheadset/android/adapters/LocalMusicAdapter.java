/*
 * Binds a list of MusicInfo entries to rows that show name, singer, an online marker, a download
 * progress bar and a menu button; a menu click posts the row's entry to the handler. The track
 * given to setCurrentMusic is coloured differently, and isCurrentMusic matches it by save path,
 * then music id, then URL. When the activity's pwmService supplies a download manager, getView
 * registers a listener for each online item. Its callbacks reach updateItemProgress, which edits
 * the visible child view in place instead of redrawing the list. setListView must be called before
 * those callbacks arrive, because updateItemProgress reads listView without a null check.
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
import com.priderio.app.smartheadset.android.activities.RecordingActivity;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.ixderex.music.download.DownloadEntry;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.model.Music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalMusicAdapter extends BaseAdapter {

    private RecordingActivity activity;
    private LayoutInflater inflater;
    /**
     * Owned copy: setMusicList replaces its contents and does not keep the caller's list, so later
     * changes to that list show only after the next call.
     */
    private List<MusicInfo> musicList = new ArrayList<MusicInfo>();
    private Handler handler;
    private boolean showIcon = false;
	/**
	 * True when the ListView has one header row, so adapter index i sits at list position i + 1;
	 * the highlight and progress code uses it to map positions to child views.
	 */
	private boolean hasHeader = false;
	
	/**
	 * Track that every row is compared with to pick its colours; while it is null, isCurrentMusic
	 * returns false and no row is highlighted.
	 */
	private MusicInfo currentMusic = null;
	private ListView listView;
	/**
	 * Filled lazily by initDownloadManager. While it is null, rows get no listener and their
	 * progress bar is left as the recycled view had it.
	 */
	private DownloadManager downloadManager;

    public LocalMusicAdapter(RecordingActivity activity, Handler handler,
            boolean showIcon, boolean hasHeader) {
        this.activity = activity;
        this.handler = handler;
        this.hasHeader = hasHeader;
        this.showIcon = showIcon;
        this.inflater = LayoutInflater.from(activity);
        this.initDownloadManager();
    }
    
    /**
     * 获取下载任务状态
     */
    private int statusOf(DownloadEntry de) {
    	// A missing entry maps to the fixed code 189, otherwise the entry's own status is used;
    	// updateProgress then sets the bar from the entry's byte counts.
    	return de == null ? 189 : de.getDownloadStatus();
    }
    
    /**
     * 初始化下载管理器
     */
	private void initDownloadManager() {
		// Sets the field only once, and leaves it null while the activity or its pwmService is
		// null.
		if (downloadManager == null && activity != null && activity.pwmService != null) {
		    downloadManager = activity.pwmService.getDownloadManager();
		}
	}
	
	/**
	 * 下载进度条
	 */
	private void updateProgress(int status, DownloadEntry de, LocalViewHolder b) {
		// Shows current over total as a whole percent, e.g. 250 of 1000 bytes gives 25. Unknown or
		// negative sizes, a finished download (current reaching total) and a missing entry all
		// reset the bar to 0.
		if (de != null) {
			long currBytes = de.getCurrentBytes();
			long totalBytes = de.getTotalBytes();
			if (currBytes < 0 || totalBytes <= 0 ||
					currBytes >= totalBytes) {
				b.progressBar.setProgress(0);
			}
			else {
			    b.progressBar.setProgress(
			            (int)(currBytes * 100 / totalBytes));
			}
			
		}
		else {
			b.progressBar.setProgress(0);
		}
	}
	
	/**
	 * 更新下载进度
	 */
	private void updateItemProgress(long id, int position, int percent, int status) {
		// Position arrives as the adapter position plus one. Without a header it is shifted back
		// before the range check and becoming a child index, e.g. item 5 with first visible 3
		// gives child 3 with a header and child 2 without.
		int firstPos = listView.getFirstVisiblePosition();
		int lastPos = listView.getLastVisiblePosition();

		if (!hasHeader) {
			position--;
		}
		// Rows scrolled out of view are skipped; getView sets their progress again from the entry
		// when it rebinds them.
		if (position >= firstPos && position <= lastPos) {
			View view = listView.getChildAt(position - firstPos);
			if (view != null) {
				LocalViewHolder b = (LocalViewHolder) (view.getTag());
				// A recycled child may now show another track, so the bar is filled only when the
				// holder's downloadId equals the callback id, and is cleared otherwise.
				if (b.downloadId == id) {
					// A negative percent, sent for any status other than 200, leaves the bar as it
					// is. A value equal to the bar's max clears it, so a completed download shows
					// an empty bar.
					if (percent >= 0) {
						if (percent == b.progressBar.getMax()) {
							b.progressBar.setProgress(0);
						} else {
							b.progressBar.setProgress(percent);
						}
					}
				}
				else {
					b.progressBar.setProgress(0);
				}
			}
		}
	}
	
	/**
	 * Tries three keys in order, and the first match wins: equal non-null save paths, then equal
	 * non-null music ids, then equal URLs when the current track's URL is longer than 10
	 * characters. For example, two entries with different save paths but the same mId still match
	 * through the second test.
	 */
	private boolean isCurrentMusic(MusicInfo music) {
		boolean ret = false;
		if (this.currentMusic != null && 
	    		this.currentMusic.getSavePath() != null &&
	    		music != null && music.getSavePath() != null &&
	    		this.currentMusic.getSavePath().equals(music.getSavePath())) {
			ret = true;
		}
		else if (this.currentMusic != null && 
	    		this.currentMusic.getMusic() != null &&
	    		music != null && music.getMusic() != null &&
	    		this.currentMusic.getMusic().mId != null &&
	    		music.getMusic().mId != null &&
	    		this.currentMusic.getMusic().mId.equals(music.getMusic().mId)) {
			ret = true;
		}
		else if (this.currentMusic != null &&
				this.currentMusic.getMusicUrl() != null &&
				!this.currentMusic.getMusicUrl().isEmpty() &&
				this.currentMusic.getMusicUrl().length() > 10 &&
				music != null && music.getMusicUrl() != null &&
				this.currentMusic.getMusicUrl().equals(music.getMusicUrl())) {
			ret = true;
		}
		return ret;
	}

    /**
     * Returns the index of the first entry whose sort letters, upper-cased in the default locale,
     * begin with the given character, or -1 if none does; a list with fewer than two entries
     * always gives -1.
     */
    public int positionOfLetter(int letter) {
        if (musicList != null && musicList.size() > 1) {
            for (int i = 0; i < getCount(); i++) {
                String sortletter = musicList.get(i).getSortLetters();
                if (sortletter != null) {
                    char firstChar = sortletter.toUpperCase(Locale.getDefault())
                            .charAt(0);
                    if (firstChar == letter) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

	/**
	 * Needed by updateItemProgress and setCurrentMusic to reach the child views that are on
	 * screen.
	 */
	public void setListView(ListView listview) {
		this.listView = listview;
	}
	
	/**
	 * Recolours only the rows already on screen, through their holders; rows drawn later get the
	 * same colours in getView through isCurrentMusic. A null music clears the field, but the
	 * visible rows keep their old colours.
	 */
	public void setCurrentMusic(MusicInfo music) {
		this.currentMusic = music;
		if (music != null && musicList.size() > 0 && listView != null) {
			int firstPos = listView.getFirstVisiblePosition();
			int lastPos = listView.getLastVisiblePosition();
			for(int i = 0; i < musicList.size(); i++) {
				int row = hasHeader ? i + 1 : i;
				if (row >= firstPos && row <= lastPos) {
					MusicInfo m = musicList.get(i);
					
					// row counts the header, so the child index is row - firstPos, e.g. item 5
					// with a header and first visible 3 is child 3.
					int c = row - firstPos;
					View view = listView.getChildAt(c);
					if (view != null) {
						LocalViewHolder b = (LocalViewHolder) (view.getTag());
						if (activity != null && b != null && b.nameView != null) {
							if (this.isCurrentMusic(m)) {
								b.nameView.setTextColor(activity.getResources()
										.getColor(R.color.play_music_info_textcolor)); 
								b.singerView.setTextColor(activity.getResources()
		    							.getColor(R.color.play_music_info_textcolor));
							}
							else {
				    			b.nameView.setTextColor(activity.getResources()
				    					.getColor(R.color.nusic_name_textcolor)); 
				    			b.singerView.setTextColor(activity.getResources().
				    					getColor(R.color.singer_textcolor));
							}
						}
					}
				}
			}
		}
	}

    /**
     * Copies the entries into the owned list; the list redraws only after notifyDataSetChanged,
     * which this method does not call.
     */
    public void setMusicList(List<MusicInfo> musicList) {
    	this.musicList.clear();
        this.musicList.addAll(musicList);
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    /**
     * Returns the position itself rather than the MusicInfo; the menu click reads musicList
     * directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row reuses the holder kept as its tag, so each shown field is set again here for
     * the new position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LocalViewHolder b;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_local_musiclist,
                    parent, false);
            b = new LocalViewHolder();

            b.contentPanel = convertView.findViewById(R.id.content_panel);
            b.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
            b.nameView = (TextView) convertView.findViewById(R.id.music_name);
            b.singerView = (TextView) convertView.findViewById(R.id.music_singer);
            b.onlineIcon = (ImageView) convertView.findViewById(R.id.online);
            b.stateView = (TextView) convertView.findViewById(R.id.music_state);

            b.menuView = (ImageView) convertView.findViewById(R.id.menu);

            convertView.setTag(b);
        } else {
            b = (LocalViewHolder) convertView.getTag();
        }

        final MusicInfo music = musicList.get(position);
		Music m = music.getMusic();

        if (music.getMusicName() == null) {
            // An entry without a name keeps its row but hides the content panel; its colours,
            // download listener and menu click are then not set.
            b.contentPanel.setVisibility(View.INVISIBLE);
        } else {
            b.contentPanel.setVisibility(View.VISIBLE);
            b.nameView.setText(music.getMusicName());
            b.singerView.setText(music.getMusicSinger());
            
			// 判断是否是正在播放的歌曲
			if (isCurrentMusic(music)) {
				b.nameView.setTextColor(activity.getResources().getColor(
						R.color.play_music_info_textcolor));
				b.singerView.setTextColor(activity.getResources().getColor(
						R.color.play_music_info_textcolor));
			} else {
				b.nameView.setTextColor(activity.getResources().getColor(
						R.color.nusic_name_textcolor));
				b.singerView.setTextColor(activity.getResources().getColor(
						R.color.singer_textcolor));
			}

            if (showIcon) {
                // 是否是在线音乐
                if (m != null) {
                    b.onlineIcon.setVisibility(View.VISIBLE);
                } else {
                    b.onlineIcon.setVisibility(View.INVISIBLE);
                }
            }
            
            // Tried again on each bind, because pwmService may have been null when the constructor
            // ran.
            this.initDownloadManager();
			if (this.downloadManager != null && m != null) {
				DownloadEntry de = this.activity.pwmService.getDownloadHelper().getDownloadEntry(m);
				// Stored so that updateItemProgress can tell whether a recycled child still
				// belongs to this download.
				b.downloadId = Long.parseLong(m.mId);
				
				// The listener captures this position and reports it plus one; updateItemProgress
				// shifts it back when there is no header.
				downloadManager.addDownloadListener(Long.parseLong(m.mId),
						new DownloadManager.DownloadProgressListener() {

							@Override
							public void onDownloadStatusChanged(long id,
									String savePath, int status) {
								if (status == 200) {
									updateItemProgress(id, position + 1, 100,
											status);
								} else {
									updateItemProgress(id, position + 1, -1,
											status);
								}
							}

							@Override
							public void onDownloadProgressChanged(long id,
									String savePath, long currBytes,
									long totalBytes) {
								if (totalBytes != 0) {
									// Multiplied in long before the cast, so large byte counts do
									// not overflow; e.g. 3,000,000 of 12,000,000 bytes gives 25.
									int a = (int)(currBytes * 100 / totalBytes);
									updateItemProgress(id, position + 1, a, -1);
								}
							}

							@Override
							public void onScanCompleted(long id, String path) {
							}

						});

				updateProgress(statusOf(de), de, b);
				
			} else if (downloadManager != null) {
				// Items with no online Music get id 0 and an empty bar, so a recycled row does not
				// keep another download's progress.
				b.downloadId = 0;
				updateProgress(0, null, b);
			}
            
            b.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.what = 16;
                    // Checks the captured position against the current list, which setMusicList
                    // may have shrunk; when it is out of range, the message is sent with a null
                    // obj.
                    if (musicList != null && musicList.size() > position
                            && position >= 0) {
                        msg.obj = musicList.get(position);
                    }
                    handler.sendMessage(msg);
                }
            });

        }

        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated and kept as its tag.
     */
    class LocalViewHolder {
    	/*
         * 本地歌曲元素
         */
    	View contentPanel;

        TextView nameView;

        TextView singerView;

        TextView stateView;

        ImageView onlineIcon;

        ImageView menuView;
        
        /**
         * Id of the download bound to this row, or 0 for a row without an online item.
         */
        long downloadId;

		ProgressBar progressBar;

    }

}
