package com.priderio.app.smartheadset.android.burning;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.activities.RecordingActivity;
import com.priderio.app.smartheadset.android.adapters.LocalMusicAdapter;
import com.priderio.app.smartheadset.android.entities.MusicInfo;

import java.util.ArrayList;

/**
 * Local music page (music list page 1, player page 1): the songs of the media store, which
 * ScanMusicActivity feeds. A tap plays the local list from that song.
 */
public class LocalMusicFragment extends Fragment {
	private ListView listView;
	private LocalMusicAdapter adapter;
	private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();

	// Message 16 is the row menu button of LocalMusicAdapter.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 16 && getActivity() instanceof MusicListActivity) {
				((MusicListActivity) getActivity()).playMusicInfo((MusicInfo) msg.obj);
			}
		}
	};

	public static LocalMusicFragment newInstance() {
		return new LocalMusicFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.collect_music_list_layout, container, false);
		listView = (ListView) view.findViewById(R.id.music_list);
		adapter = new LocalMusicAdapter((RecordingActivity) getActivity(), handler, false, false);
		adapter.setListView(listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RecordingActivity activity = (RecordingActivity) getActivity();
				if (activity != null && activity.pwmService != null) {
					activity.pwmService.getPlayer().setLocalList(new ArrayList<MusicInfo>(musicList));
					activity.pwmService.getPlayer().setPlayingType(1);
					activity.pwmService.getPlayer().setPosition(position);
					activity.pwmService.getPlayer().playLocal();
				}
			}
		});
		reloadList();
		return view;
	}

	/**
	 * Reads the music of the media store again, sorted by title.
	 */
	public void reloadList() {
		if (adapter == null || getActivity() == null) {
			return;
		}
		musicList.clear();
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		while (cursor != null && cursor.moveToNext()) {
			MusicInfo info = new MusicInfo();
			info.setMusicName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
			info.setMusicSinger(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
			// a file on the phone: the player plays it as a finished download (set before the path,
			// so that no download state is stored for it)
			info.setDownloadState(2);
			info.setSavePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
			musicList.add(info);
		}
		if (cursor != null) {
			cursor.close();
		}
		adapter.setMusicList(musicList);
		adapter.notifyDataSetChanged();
	}

	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onMusicChanged(MusicInfo info) {
		if (adapter != null) {
			adapter.setCurrentMusic(info);
		}
	}
}
