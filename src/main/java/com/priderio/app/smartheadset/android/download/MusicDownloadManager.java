/*
 * Tracks music downloads keyed by URL in two maps, one holding the downloader objects and one
 * holding their MusicInfo records. startDownload runs a StartDownloadTask, which creates or reuses
 * a FileDownloader off the UI thread and then marks the record as waiting (state 1). Downloaders
 * report progress to the shared handler; at full progress a record becomes state 2, its downloader
 * is released and its file is handed to the media scanner. A self-rescheduling message (121) then
 * starts waiting downloads so that at most five run at once. Pausing, cancelling or failing sets
 * state 0, which the resume pass skips.
 */
package com.priderio.app.smartheadset.android.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.downloader.DownloadProgress;
import com.priderio.app.smartheadset.android.downloader.FileDownloader;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicDownloadManager {
	/**
	 * Written from doInBackground on a worker thread, hence a concurrent map. musicInfos uses the
	 * same URL keys.
	 */
	private Map<String, FileDownloader> downloaders = new ConcurrentHashMap<String, FileDownloader>();
	private Map<String, MusicInfo> musicInfos = new HashMap<String, MusicInfo>();

	private static MusicDownloadManager instance;

	/**
	 * A message with what 1 carries the URL in obj and the current and total lengths in arg1 and
	 * arg2. This handler is given to every FileDownloader built in download().
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 1: progress update from a downloader
			if (msg.what == 1) {
				String musicUrl = (String) msg.obj;
				int curLength = msg.arg1;
				int totalLength = msg.arg2;
				// Progress for a URL with no record, such as one already cancelled, is ignored.
				if (musicUrl == null || musicInfos.get(musicUrl) == null) {
					return false;
				}

				musicInfos.get(musicUrl).setCurLength(curLength);
				musicInfos.get(musicUrl).setTotalLength(totalLength);
				if (musicInfos.get(musicUrl).getProgress() >= 100) {
					musicInfos.get(musicUrl).setDownloadState(2);
					// download succeed , clear the downloaders
					if (musicInfos.get(musicUrl).getSavePath() != null
							&& AppUtils.fileExists(musicInfos.get(musicUrl)
									.getSavePath())) {
						// Cleanup and the media scan happen only when the save path exists on
						// disk; otherwise the record is still state 2 but its downloader stays in
						// the map.
						if (downloaders != null
								&& downloaders.get(musicUrl) != null) {
							try {
								downloaders.get(musicUrl).deleteRecord(musicUrl);
								downloaders.get(musicUrl).release();
								downloaders.get(musicUrl).clear();
								downloaders.remove(musicUrl);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						String[] savaPATH = { musicInfos.get(musicUrl)
								.getSavePath() };
						MediaScannerConnection.scanFile(SmartHeadsetAppliaction
								.getInstance(), savaPATH, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path,
											Uri uri) {
										// Removing before sending collapses scans that complete
										// within one second into a single refresh broadcast.
										handler
												.removeMessages(1102);
										handler.sendEmptyMessageDelayed(
												1102, 1000);
									}
								});
					}
					// After a completion the resume pass runs one second later, so the freed slot
					// is refilled.
					handler.removeMessages(121);
					handler.sendEmptyMessageDelayed(
							121, 1000);
				}
			} else if (msg.what == 1102) {
				// ask the music list to refresh
				SmartHeadsetAppliaction.getInstance().sendAction(
						"com.priderio.app.smartheadset.android.refresh.musiclist");
			} else if (msg.what == 121) {
				// periodically restart waiting downloads
				resumeDownloads();
				// Each 121 run queues the next one 15 seconds later. Clearing pending 121 messages
				// before every send keeps at most one queued, so the sends after a completion or a
				// start only bring the next run forward.
				handler.removeMessages(121);
				handler.sendEmptyMessageDelayed(121,
						15000);
			}
			return false;
		}
	});

	public MusicDownloadManager(Context context) {

	}

	/**
	 * The constructor stores nothing, so the context of the first call is not kept.
	 */
	public static MusicDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new MusicDownloadManager(context);
		}
		return instance;
	}

	/**
	 * Expects three string parameters, in order: URL, save path and mode, as built by
	 * startDownload.
	 */
	class StartDownloadTask extends AsyncTask {
		private MusicInfo info;
		FileDownloader downloader = null;
		String url = null;

		public StartDownloadTask(MusicInfo info) {
			this.info = info;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return download((String[]) params);
		}

		/**
		 * Runs on the UI thread before doInBackground, so the record is already in musicInfos when
		 * the downloader built there begins to report progress.
		 */
		protected void onPreExecute() {
			if (musicInfos.get(info.getMusicUrl()) == null) {
				com.priderio.app.smartheadset.android.pwm.log.DebugLog.debug("nova", "is not in the music list");
				musicInfos.put(info.getMusicUrl(), info);
			}
		}

		protected void onPostExecute(Object result) {
			finishDownload((DownloadProgress) result);
		}

		protected DownloadProgress download(String... params) {
			url = params[0];
			String path = params[1];
			int mode = Integer.parseInt(params[2]);
			downloader = downloaders.get(url);
			// drop the cached downloader when its file is gone
			if (!AppUtils.fileExists(path)) {
				downloaders.remove(url);
				downloader = null;
			}

			if (downloader == null) {
				downloader = new FileDownloader(url, path, mode, handler);
				// A negative file length, sent as mode "1", turns off resuming on both new and
				// reused downloaders.
				if (info != null && info.getFileLength() < 0) {
					downloader.setResumable(false);
				}
				downloaders.put(url, downloader);
			} else {
				if (info != null && info.getFileLength() < 0) {
					downloader.setResumable(false);
				}
			}
			// No start call is made here. A null result, on error, leads to the failure branch of
			// finishDownload.
			return downloader.hasError() ? null : downloader.getProgressInfo();
		}

		protected void finishDownload(DownloadProgress result) {
			if (result != null) {
				// State 1 marks the download as waiting, and the resume pass two seconds later
				// starts it if fewer than five are running.
				info.setDownloadState(1);
				updateMusicInfo(result, url, info);
				handler.removeMessages(121);
				handler.sendEmptyMessageDelayed(121,
						2000);

			} else {
				// On failure the record stays listed with state 0, so the resume pass leaves it
				// alone, and a short toast is shown.
				if (musicInfos.get(info.getMusicUrl()) == null) {
					info.setDownloadState(0);
					musicInfos.put(info.getMusicUrl(), info);
				} else {
					musicInfos.get(info.getMusicUrl()).setDownloadState(
							0);
				}

				Toast.makeText(SmartHeadsetAppliaction.getInstance(), "下载失败", Toast.LENGTH_SHORT).show();
			}

		}
	}

	private void updateMusicInfo(DownloadProgress result, String url,
			MusicInfo info) {
		// The record normally exists already from onPreExecute; otherwise a new one is built from
		// the reported lengths.
		if (musicInfos.get(url) == null) {
			MusicInfo music = new MusicInfo();
			music.setMusicUrl(url);
			music.setTotalLength(result.getTotalLength());
			music.setCurLength(result.getCurLength());
			music.setDownloadState(1);
			musicInfos.put(url, music);
		}
		if (info != null && musicInfos.get(url) != null) {
			musicInfos.get(url).setDownloadState(
					1);
		}
	}

	private void resumeDownloads() {
		ArrayList<MusicInfo> lists = getMusicList();
		if (lists != null && lists.size() > 0) {
			if (lists != null && lists.size() > 0) {
				// at most 5 downloads run at the same time
				int onstart = 0;
				// The first pass counts running downloads below full progress. For example, with
				// seven records and three running, number becomes 2, and the second pass starts
				// the first two eligible records in the map's iteration order. Each record's
				// checks sit in a try block, so one failing record does not end the pass.
				for (int i = 0; i < lists.size(); i++) {
					if (onstart >= 5)
						break;
					try {
						if (lists.get(i).getProgress() < 100 && downloaders != null
								&& lists.get(i).getMusicUrl() != null
								&& downloaders.get(lists.get(i).getMusicUrl()) != null
								&& downloaders.get(lists.get(i).getMusicUrl()) != null
								&& downloaders.get(lists.get(i).getMusicUrl()).isDownloading()) {
							onstart++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (onstart < 5 && lists.size() > onstart) {
					int number = 5 - onstart;
					for (int i = 0; i < lists.size(); i++) {
						if (number <= 0)
							break;
						try {
							if (lists.get(i).getProgress() < 100 && downloaders != null
									&& lists.get(i).getMusicUrl() != null
									&& downloaders.get(lists.get(i).getMusicUrl()) != null
									&& (downloaders.get(lists.get(i).getMusicUrl()) == null || !downloaders
											.get(lists.get(i).getMusicUrl())
											.isDownloading())
									&& downloaders.get(lists.get(i).getMusicUrl()) != null) {
								// Only state 1 is started, so paused, cancelled, failed and
								// finished records are skipped. Records whose downloader was
								// removed are skipped as well.
								if (lists.get(i).getDownloadState() == 1) {
									downloaders.get(lists.get(i).getMusicUrl()).start();
									number--;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	/**
	 * Delegates to pauseDownload for each record that has a downloader, which also removes that
	 * downloader from the map.
	 */
	public boolean pauseAll() {
		ArrayList<MusicInfo> lists = getMusicList();
		if (lists == null || lists.size() <= 0) {
			return true;
		}
		if (lists != null && lists.size() > 0) {
			for (int i = 0; i < lists.size(); i++) {
				if (downloaders == null || lists.get(i).getMusicUrl() == null
						|| downloaders.get(lists.get(i).getMusicUrl()) == null) {
					continue;
				}
				pauseDownload(lists.get(i));
			}
		}
		return true;
	}

	public boolean startDownload(MusicInfo info) {
		// A negative length means mode "1", otherwise "2"; the same test decides the resumable
		// flag inside download().
		if (info.getFileLength() < 0) {
			new StartDownloadTask(info).execute(new String[] { info.getMusicUrl(), info
					.getSavePath(), "1" });
		} else {
			new StartDownloadTask(info).execute(new String[] { info.getMusicUrl(), info
					.getSavePath(), "2" });
		}
		return true;
	}

	/**
	 * Each listed record, finished ones included, loses its downloader and goes through
	 * startDownload, which therefore builds a fresh FileDownloader.
	 */
	public boolean restartAll() {
		ArrayList<MusicInfo> lists = getMusicList();
		if (lists == null || lists.size() <= 0) {
			return true;
		}
		if (lists != null && lists.size() > 0) {
			for (int i = 0; i < lists.size(); i++) {
				if (downloaders != null && lists.get(i).getMusicUrl() != null
						&& downloaders.get(lists.get(i).getMusicUrl()) != null) {

					downloaders.get(lists.get(i).getMusicUrl()).pause();
					downloaders.remove(lists.get(i).getMusicUrl());
				}
				startDownload(lists.get(i));
			}
		}
		return true;
	}

	/**
	 * Unlike deleteDownload, this does not call deleteRecord, and it removes the record from the
	 * list entirely.
	 */
	public boolean cancelDownload(MusicInfo info) {
		if (downloaders != null && info.getMusicUrl() != null
				&& downloaders.get(info.getMusicUrl()) != null) {
			downloaders.get(info.getMusicUrl()).pause();
			downloaders.remove(info.getMusicUrl());
		}
		if (musicInfos.get(info.getMusicUrl()) != null) {
			musicInfos.get(info.getMusicUrl()).setDownloadState(0);
			musicInfos.remove(info.getMusicUrl());
		}

		return true;
	}

	public ArrayList<MusicInfo> getMusicList() {
		// Builds a new list on each call, so changing it does not touch the map. Its order follows
		// the HashMap iteration order.
		ArrayList<MusicInfo> musicInfoLists = new ArrayList<MusicInfo>();
		if (musicInfos != null && musicInfos.size() > 0) {
			Iterator iter = musicInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				MusicInfo val = (MusicInfo) entry.getValue();
				musicInfoLists.add(val);
			}
		}
		return musicInfoLists;
	}

	public boolean deleteDownload(MusicInfo info) {
		if (downloaders != null && info.getMusicUrl() != null
				&& downloaders.get(info.getMusicUrl()) != null) {
			downloaders.get(info.getMusicUrl()).pause();
			downloaders.get(info.getMusicUrl()).deleteRecord(info.getMusicUrl());
			downloaders.remove(info.getMusicUrl());
		}

		// The stored record is reset before removal, which also resets it for any caller holding
		// the same object.
		if (musicInfos.get(info.getMusicUrl()) != null) {
			musicInfos.get(info.getMusicUrl()).setDownloadState(
					0);
			musicInfos.get(info.getMusicUrl()).setCurLength(0);
			musicInfos.get(info.getMusicUrl()).setProgress(0);
			musicInfos.remove(info.getMusicUrl());
		} else {
			// With no tracked record, the only effect is saving 0 under the URL through
			// saveKidsPref.
			if (info != null && info.getMusicUrl() != null) {
				// remove the downloaded one but downloader not in the
				// downloaded list
				AppUtils.saveKidsPref(SmartHeadsetAppliaction.getInstance(), info.getMusicUrl(), 0);
			}
		}

		return true;
	}

	/**
	 * Unlike pauseDownload, the downloaders stay in the map. State 0 keeps the resume pass from
	 * restarting them.
	 */
	public void stopAll() {

		for (Map.Entry<String, FileDownloader> entry : downloaders.entrySet()) {
			entry.getValue().pause();
		}
		if (musicInfos != null && musicInfos.size() > 0) {
			for (Map.Entry<String, MusicInfo> entry : musicInfos.entrySet()) {
				entry.getValue().setDownloadState(
						0);
			}
		}

	}

	public boolean cancelBySavePath(MusicInfo info) {
		if (info == null || info.getSavePath() == null
				|| info.getSavePath().isEmpty()) {
			return false;
		}

		if (musicInfos != null && musicInfos.size() > 0) {
			Iterator<Map.Entry<String, MusicInfo>> iterator = musicInfos
					.entrySet().iterator();
			Map.Entry<String, MusicInfo> entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				if (entry != null && entry.getValue() != null) {
					MusicInfo temp = entry.getValue();
					if (temp.getSavePath() != null
							&& temp.getSavePath()
									.equals(info.getSavePath())) {
						// Returning right after cancelDownload removes the entry means the HashMap
						// iterator is never advanced after the change, which would otherwise throw
						// ConcurrentModificationException. Only the first record with the matching
						// path is cancelled.
						this.cancelDownload(entry.getValue()) ;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The downloader is removed after pausing, so the next startDownload builds a new one. State 0
	 * keeps the record out of the resume pass.
	 */
	public void pauseDownload(MusicInfo info) {
		if (downloaders != null && info.getMusicUrl() != null
				&& downloaders.get(info.getMusicUrl()) != null) {
			downloaders.get(info.getMusicUrl()).pause();
			downloaders.remove(info.getMusicUrl());
		}
		if (musicInfos.get(info.getMusicUrl()) != null) {
			musicInfos.get(info.getMusicUrl()).setDownloadState(
					0);
		}
	}

}
