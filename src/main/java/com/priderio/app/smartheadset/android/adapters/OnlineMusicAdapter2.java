/*
 * Binds MusicInfo entries to rows of the online list layout: name, singer, an optional online
 * marker, a download progress bar and a menu button that posts the entry to the handler. Each row
 * is filled even when the entry has no name, since there is no content panel to hide.
 * isCurrentMusic colours the playing track, matching on save path, then music id, then URL.
 * getView registers a download listener for each online item, and its callbacks update the visible
 * child through updateItemProgress. setListView has to be called before any such callback, because
 * updateItemProgress uses listView unchecked.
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
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.ixderex.music.download.DownloadEntry;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.model.Music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlineMusicAdapter2 extends BaseAdapter {

    private MusicListActivity activity;
    private LayoutInflater inflater;
    /**
     * Owned list whose contents setMusicList replaces; the caller's list is not kept.
     */
    private List<MusicInfo> musicList = new ArrayList<MusicInfo>();
    private Handler handler;
    private boolean showIcon = false;
	/**
	 * Set when the ListView has a header row, which moves adapter index i to list position i + 1.
	 */
	private boolean hasHeader = false;
	
	/**
	 * Compared with each row to choose highlight colours; null highlights nothing.
	 */
	private MusicInfo currentMusic = null;
	private ListView listView;
	/**
	 * Obtained lazily from pwmService. While it is null, getView neither registers listeners nor
	 * touches the progress bar.
	 */
	private DownloadManager downloadManager;

    public OnlineMusicAdapter2(MusicListActivity activity, Handler handler,
            boolean showIcon, boolean hasHeader) {
        this.activity = activity;
        this.handler = handler;
        this.hasHeader = hasHeader;
        this.showIcon = showIcon;
        this.inflater = LayoutInflater.from(activity);
        this.initDownloadManager();
    }
    
    private int statusOf(DownloadEntry de) {
    	// Uses the fixed code 189 when no entry exists, otherwise the entry's status.
    	return de == null ? 189 : de.getDownloadStatus();
    }
    
	private void initDownloadManager() {
		// Fills the field only once, and stays null while the activity or its pwmService is
		// null.
		if (downloadManager == null && activity != null && activity.pwmService != null) {
		    downloadManager = activity.pwmService.getDownloadManager();
		}
	}
	
	private void updateProgress(int status, DownloadEntry de, OnlineViewHolder b) {
		// The bar shows current bytes as a percent of total, e.g. 40 of 160 gives 25. It drops to
		// 0 for a missing entry, an unknown or negative size, or a download whose current count
		// has reached the total.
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
	
	private void updateItemProgress(long id, int position, int percent, int status) {
		// Expects the adapter position plus one. Without a header it is shifted back before the
		// range check and indexing children, e.g. item 4 with first visible 2 is child 2 without
		// a header and child 3 with one.
		int firstPos = listView.getFirstVisiblePosition();
		int lastPos = listView.getLastVisiblePosition();

		if (!hasHeader) {
			position--;
		}
		// Callbacks for rows that are not on screen are dropped; getView restores their bar from
		// the entry on the next bind.
		if (position >= firstPos && position <= lastPos) {
			View view = listView.getChildAt(position - firstPos);
			if (view != null) {
				OnlineViewHolder b = (OnlineViewHolder) (view.getTag());
				// The child may have been recycled for another track, so only a matching
				// downloadId receives the percent, and any other row's bar is zeroed.
				if (b.downloadId == id) {
					// Percent -1 marks a status change without progress and is ignored. Reaching
					// the bar's max empties the bar, so finished downloads show no fill.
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
	 * Checks in order, stopping at the first hit: same save path, then same music id, then same
	 * URL when the current URL is over 10 characters. With a null currentMusic, every test fails
	 * and false is returned.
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
     * Finds the first entry whose upper-cased sort letters begin with the given character and
     * returns its index, or -1; lists with one or no entries give -1 without searching.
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
	 * Must be set before download callbacks arrive; setCurrentMusic only skips the recolouring
	 * when it is null.
	 */
	public void setListView(ListView listview) {
		this.listView = listview;
	}
	
	/**
	 * Stores the track, then recolours the holders of on-screen rows directly; getView applies the
	 * same rule to rows bound later.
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
						OnlineViewHolder b = (OnlineViewHolder) (view.getTag());
						if (activity != null && b != null && b.nameView != null) {
							// 判断是否是正在播放的歌曲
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
     * Copies the given entries; the adapter does not notify the list itself.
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
     * Hands back the position, not the MusicInfo.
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
     * Recycled rows bring their holder as the tag, and every shown field is set again for the new
     * position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OnlineViewHolder b;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_online_musiclist,
                    parent, false);
            b = new OnlineViewHolder();

            b.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
            b.nameView = (TextView) convertView.findViewById(R.id.music_name);
            b.singerView = (TextView) convertView.findViewById(R.id.music_singer);
            b.onlineIcon = (ImageView) convertView.findViewById(R.id.online);
            b.stateView = (TextView) convertView.findViewById(R.id.music_state);

            b.menuView = (ImageView) convertView.findViewById(R.id.menu);

            convertView.setTag(b);
        } else {
            b = (OnlineViewHolder) convertView.getTag();
        }

        final MusicInfo music = musicList.get(position);
		Music m = music.getMusic();

        b.nameView.setText(music.getMusicName());
        b.singerView.setText(music.getMusicSinger());

        if (this.isCurrentMusic(music)) {
			b.nameView.setTextColor(activity.getResources().getColor(
					R.color.play_music_info_textcolor));
			b.singerView.setTextColor(activity.getResources().getColor(
					R.color.play_music_info_textcolor));
		}
		else {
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
        
        // Retried here because the download manager may have been unavailable at construction.
        this.initDownloadManager();
		if (this.downloadManager != null && m != null) {
			DownloadEntry de = this.activity.pwmService.getDownloadHelper().getDownloadEntry(m);
			// Lets updateItemProgress reject callbacks meant for a track this child no longer
			// shows.
			b.downloadId = Long.parseLong(m.mId);
			
			// The captured position plus one is what updateItemProgress expects; it subtracts one
			// when there is no header.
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
								// The long product avoids int overflow before dividing; e.g.
								// 5,000,000 of 20,000,000 bytes gives 25.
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
			// A row without an online Music gets id 0 and an empty bar, clearing any progress left
			// by the view's previous use.
			b.downloadId = 0;
			updateProgress(0, null, b);
		}
        
        b.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 16;
                // The position is checked again at click time, because the list may have been
                // replaced; out of range, obj stays null.
                if (musicList != null && musicList.size() > position
                        && position >= 0) {
                    msg.obj = musicList.get(position);
                }
                handler.sendMessage(msg);
            }
        });

        return convertView;
    }

    /**
     * Child views of one row, found when it is inflated and reused through the view tag.
     */
    class OnlineViewHolder {

        TextView nameView;

        TextView singerView;

        TextView stateView;

        ImageView onlineIcon;

        ImageView menuView;
        
        /**
         * Download id for this row, or 0 when the entry has no online Music.
         */
        long downloadId;

		ProgressBar progressBar;

    }

	
}
