/*
 * Backs a ListView of MusicInfo entries, showing each track's download state and progress and
 * highlighting the track that is playing. A download-button click turns the entry's current state
 * into a message code and sends it to the Handler passed in by the activity. The entry's state is
 * updated at once so the redrawn row shows the new state. setListView must be called before
 * setPlayingMusic can recolor visible rows in place. setMusicList replaces the data without
 * notifying, while updateDownloadStates merges download progress by URL and then redraws.
 */
package com.priderio.app.smartheadset.android.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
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
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * music list adapter for ListView
 *
 */

public class MusicListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<MusicInfo> musicList = new ArrayList<MusicInfo>();
    private ListView listView;
    private Handler handler;
    private Context context;
    private MusicInfo playingMusic;
    
    /**
     * Only one toast is kept, so a new message cancels the one still showing instead of queueing
     * behind it.
     */
    private Toast toast;

    public MusicListAdapter(MusicListActivity context, Handler handler) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.handler = handler;
    }
    
    private void showToast(Context context, String msg, int time) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, time);
        toast.show();
    }

    /**
     * Treats an entry as the playing one if any one key matches: the save path, the wrapped
     * music's mId, or the URL. For the URL, the playing URL must be non-empty. Always false when
     * nothing is playing or the entry is null.
     */
    private boolean isSameMusic(MusicInfo music) {
        return ((playingMusic != null && playingMusic.getSavePath() != null && music != null
                && music.getSavePath() != null && playingMusic.getSavePath().equals(music
                .getSavePath())))
                || (playingMusic != null && playingMusic.getMusic() != null && music != null
                && music.getMusic() != null && playingMusic.getMusic().mId != null && music
                .getMusic().mId != null && playingMusic.getMusic().mId.equals(music.getMusic().mId))
                || (playingMusic != null && playingMusic.getMusicUrl() != null
                && !playingMusic.getMusicUrl().isEmpty() && music != null
                && music.getMusicUrl() != null && playingMusic.getMusicUrl().equals(
                music.getMusicUrl()));
    }

    public MusicInfo getMusicAt(int index) {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1.
        return musicList.get(index);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * A null music is stored but repaints nothing. For a non-null music, only the rows on screen
     * are recolored here; rows scrolled in later take their color from getView.
     */
    public void setPlayingMusic(MusicInfo music) {
        this.playingMusic = music;
        if (music != null && musicList.size() > 0 && listView != null) {
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            for (int i = 0; i < musicList.size(); i++) {
                if (i >= firstVisible && i <= lastVisible) {
                    MusicInfo tmp = musicList.get(i);
                    // List position i maps to child i - firstVisible; for example, with
                    // firstVisible 5, position 7 is child 2.
                    View item = listView.getChildAt(i - firstVisible);
                    if (item != null) {
                        MusicViewHolder holder = (MusicViewHolder) item.getTag();
                        // Skips children that carry no holder, such as views not built by getView.
                        if (context != null && holder != null && holder.nameView != null) {
                            if (isSameMusic(tmp)) {
                                holder.nameView.setTextColor(context.getResources().getColor(
                                        R.color.play_music_info_textcolor));
                                holder.singerView.setTextColor(context.getResources().getColor(
                                        R.color.play_music_info_textcolor));
                            } else {
                                holder.nameView.setTextColor(context.getResources().getColor(
                                        R.color.nusic_name_textcolor));
                                holder.singerView.setTextColor(context.getResources().getColor(
                                        R.color.singer_textcolor));
                            }
                        }
                    }
                }
            }
        }
    }

    public void setMusicList(List<MusicInfo> musicList) {
        // Copies the references into the adapter's own list, so later changes to the caller's list
        // do not affect it. The caller must still call notifyDataSetChanged. A null argument makes
        // addAll throw NullPointerException.
        this.musicList.clear();
        this.musicList.addAll(musicList);
    }

    /**
     * Returns the first index whose sort letters, upper-cased, start with the character whose code
     * equals section. For example, section 66 ('B') matches "beat". Returns -1 when nothing
     * matches, and always when the list holds fewer than two entries.
     */
    public int getPositionForSection(int section) {
        if (musicList != null && musicList.size() > 1) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = musicList.get(i).getSortLetters();
                if ((sortStr != null) && (sortStr.toUpperCase(Locale.getDefault())).charAt(0) == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void updateDownloadStates(List<MusicInfo> musics) {
        if (musics != null && musics.size() > 0) {
            // Each incoming entry updates only the first list entry with an equal URL. Entries
            // with a null URL on either side never match.
            for (MusicInfo loadMusic : musics) {
                for (int i = 0; i < musicList.size(); i++) {
                    if (musicList.get(i).getMusicUrl() != null && loadMusic.getMusicUrl() != null
                            && loadMusic.getMusicUrl().equals(musicList.get(i).getMusicUrl())) {
                        musicList.get(i).setDownloadState(loadMusic.getDownloadState());
                        musicList.get(i).setTotalLength(loadMusic.getTotalLength());
                        musicList.get(i).setCurLength(loadMusic.getCurLength());
                        break;
                    }
                }
            }
            // Redraws only when something was passed in; an empty or null list changes nothing.
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return musicList.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the entry; use getMusicAt for the MusicInfo.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MusicViewHolder holder;
        // Recycled rows reuse the holder stored in their tag instead of repeating the findViewById
        // calls.
        if (view == null) {// if convertView is null, inflate it
            view = inflater.inflate(R.layout.item_online_music_1more, parent, false);
            holder = new MusicViewHolder();
            holder.layoutPath = view.findViewById(R.id.layout_path);
            holder.layoutControl = view.findViewById(R.id.layout_control);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
            holder.nameView = (TextView) view.findViewById(R.id.music_name);
            holder.singerView = (TextView) view.findViewById(R.id.music_singer);
            holder.stateView = (TextView) view.findViewById(R.id.music_state);
            holder.downloadButton = (ImageView) view.findViewById(R.id.im_download);
            view.setTag(holder);
        } else {
            holder = (MusicViewHolder) view.getTag();
        }


        final MusicInfo curMusic = musicList.get(position);
        // Rows with neither a music object nor a name hide their progress, path and control areas
        // (see the else branch).
        if (curMusic.getMusic() != null || curMusic.getMusicName() != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.layoutPath.setVisibility(View.VISIBLE);
            holder.layoutControl.setVisibility(View.VISIBLE);
            // download states: 0 not downloaded, 1 downloading, 2 downloaded, 3 failed
            if (curMusic.getSavePath() == null || curMusic.getSavePath().isEmpty()
                    || (!AppUtils.fileExists(curMusic.getSavePath()))) {
                // Whatever state was stored, including 1 or 2, becomes 0 whenever the save path is
                // empty or no file exists there.
                curMusic.setDownloadState(0);
            }
            // Only state 2 hides the button. States 1 and 3 show it with their progress, 1 with
            // the cancel icon and 3 with the download icon.
            if (curMusic.getDownloadState() == 1) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setBackgroundResource(R.drawable.icon_cancel);
                holder.progressBar.setProgress(curMusic.getProgress());
            } else if (curMusic.getDownloadState() == 3) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setBackgroundResource(R.drawable.icon_download);
                holder.progressBar.setProgress(curMusic.getProgress());
            } else if (curMusic.getDownloadState() == 2) {
                holder.progressBar.setProgress(0);
                holder.downloadButton.setVisibility(View.INVISIBLE);
            } else {
                holder.downloadButton.setVisibility(View.VISIBLE);
                // Both branches show the download icon; saved progress is kept only if the partial
                // file is still on disk.
                if (curMusic.getProgress() > 0
                        && AppUtils.fileExists(curMusic.getSavePath())) {
                    holder.progressBar.setProgress(curMusic.getProgress());
                    holder.downloadButton.setBackgroundResource(R.drawable.icon_download);
                } else {
                    holder.progressBar.setProgress(0);
                    holder.downloadButton.setBackgroundResource(R.drawable.icon_download);
                }
            }

            holder.nameView.setText(curMusic.getMusicName());
            holder.singerView.setText(curMusic.getMusicSinger());

            // Both branches set a color because a recycled row may still carry the highlight of
            // its previous entry.
            if (isSameMusic(curMusic)) {
                holder.nameView.setTextColor(context.getResources().getColor(
                        R.color.play_music_info_textcolor));
                holder.singerView.setTextColor(context.getResources().getColor(
                        R.color.play_music_info_textcolor));
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(
                        R.color.nusic_name_textcolor));
                holder.singerView.setTextColor(context.getResources().getColor(
                        R.color.singer_textcolor));
            }

            // show the download state of the music
            int downloadStateStrId = R.string.no_download;
            // Any state other than 1, 2 or 3 keeps the "not downloaded" text.
            if (curMusic.getDownloadState() == 2) {
                downloadStateStrId = R.string.has_download;
            } else if (curMusic.getDownloadState() == 3) {
                downloadStateStrId = R.string.download_failed;
            } else if (curMusic.getDownloadState() == 1) {
                downloadStateStrId = R.string.download_start;
            }
            holder.stateView.setText(context.getResources().getString(downloadStateStrId));

            // set the listener for download button
            holder.downloadButton.setClickable(true);
            // Records the URL in the holder so the row stays tied to the entry it last showed.
            holder.url = curMusic.getMusicUrl();
            // A new listener is set on each bind, capturing this position and entry, so a recycled
            // row acts on what it currently shows.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DebugLog.debug("ender", "-progressBar----onClick------------------position = " + position);
                    int type = 0;
                    Message message = new Message();
                    message.arg1 = position;
                    int state = curMusic.getDownloadState();
                    DebugLog.debug("ender", "-progressBar----onClick------------------state = " + state);
                    // Maps state to message code, with arg1 carrying the position. State 1 sends 3
                    // and resets the state to 0. State 2 sends 4. Any other state sends 2 and sets
                    // the state to 1.
                    if (state == 1) { // start
                        type = 3;
                        musicList.get(position).setDownloadState(0);

                    } else if (state == 2) {
                        type = 4;
                    } else { // no start
                        musicList.get(position).setDownloadState(1);
                        type = 2;
                    }
                    message.what = type;
                    
                    // A start request (code 2) with no connection and a net type other than Wi-Fi
                    // only shows a toast. The earlier state is restored and no message is sent.
                    if ((message.what == 2) && !AppUtils.isNetworkConnected(context)
                    		&& (SmartHeadsetAppliaction.getInstance().getNetType() != ConnectivityManager.TYPE_WIFI)) {
                    	showToast(context, context.getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT);
                    	musicList.get(position).setDownloadState(state);
                    	return;
                    } else {
                    	handler.sendMessage(message);
                        // Redraws with the state just set, before the handler has acted on the
                        // message.
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the row's height unchanged.
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.layoutPath.setVisibility(View.INVISIBLE);
            holder.layoutControl.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    class MusicViewHolder {
        ProgressBar progressBar;
        TextView nameView;
        TextView singerView;
        TextView stateView;
        ImageView downloadButton;
        String url;
        View layoutPath;
        View layoutControl;
    }

}
