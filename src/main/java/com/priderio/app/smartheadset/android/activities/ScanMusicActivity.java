/*
 * Scans a fixed set of music folders on the storage roots, then passes the matching files to
 * MediaScannerConnection and shows progress until that finishes. Tapping the scan button checks
 * storage permissions, then startScan runs scanDirectory on a background AsyncTask, which fills
 * musicPaths. onPostExecute hands those paths to the media scanner, whose per-file callbacks post
 * to MusicScanHandler. The handler then drives onMusicFound and onScanComplete on the main thread.
 * A delayed "complete" message acts as a timeout, so the screen still finishes if callbacks stop
 * arriving.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.storage.StoragePaths;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import pl.tajchert.nammu.PermissionCallback;

/** Scans common music folders and hands the found files to the media scanner. */
public class ScanMusicActivity extends PwmBaseActivity {
    private ImageView circleView;
    private TextView titleView;
    private TextView scanningText;
    private TextView scanButton;
    private TextView progressText;
    private ImageButton backButton;
    /**
     * Candidate files collected by scanDirectory on the background thread; onPostExecute reads it
     * only after doInBackground returns.
     */
    private List<String> musicPaths = new ArrayList<String>();
    /**
     * Paths already reported by the media scanner, so a repeated callback is not counted twice.
     */
    private Set<String> seenPaths = new HashSet<String>();
    /**
     * Number of distinct scanner callbacks; divided by musicPaths.size() to get the percentage.
     */
    private int scannedCount = 0;
    /**
     * Created during construction on the main thread, so its messages are handled there and the
     * view updates in handleMessage are safe to make.
     */
    private MusicScanHandler handler = new MusicScanHandler(this);
    /**
     * Set by onScanComplete; turns the scan button into a close button and makes late scanner
     * callbacks be ignored.
     */
    private boolean scanFinished = false;
    
    /**
     * Message codes: 1 carries a scanned path, 2 means completion or timeout, and 3 carries the
     * directory currently being scanned. The weak reference lets a pending delayed message avoid
     * keeping a finished activity alive.
     */
    private static class MusicScanHandler extends Handler {
        private WeakReference<ScanMusicActivity> activityRef;
        
        public MusicScanHandler(ScanMusicActivity activity) {
            activityRef = new WeakReference<ScanMusicActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            ScanMusicActivity activity = activityRef.get();
            // Messages delayed by up to 10 seconds can arrive after the activity is gone, so they
            // are dropped.
            if(activity == null || activity.isDestroyed) {
                return;
            }
            
            switch(msg.what) {
                case 1:
                    // music found
                    String path = "";
                    if(msg.obj != null) {
                        path = (String)msg.obj;
                    }
                    activity.onMusicFound(path);
                    break;
                    
                case 2:
                    // scan completed
                    activity.onScanComplete();
                    break;
                
                case 3:
                    // set the scanning text view
                    String text = (String)msg.obj;
                    activity.scanningText.setText(text);
                    break;
            }
        }
    }
    
    private void initViews() {
        circleView = (ImageView) findViewById(R.id.circle);
        titleView = (TextView) findViewById(R.id.title);
        scanningText = (TextView) findViewById(R.id.scanning_text);
        scanButton = (TextView) findViewById(R.id.scan_btn);
        progressText = (TextView) findViewById(R.id.progress_text);
        backButton = (ImageButton)findViewById(R.id.back);
    }

    /**
     * Adds only the direct children that AppUtils.isValidBurnFile accepts; subfolders are not
     * descended into. Any exception is printed and skipped, so one bad folder never stops the
     * overall scan.
     */
    private void scanDirectory(String path) {
        // Paths of five characters or fewer are ignored, which rejects "", "/" and other very
        // short values.
        if(path == null || path.isEmpty() || path.length() <= 5) {
            return;
        }
        
        try {          
            // check the path is exist or not
            File file = new File(path);
            if(!file.exists()) {
                return;
            }
            
            // set the scanning directory for view
            Message msg = new Message();
            msg.what = 3;
            msg.obj = path;
            // Only the newest directory name stays queued, so the label does not lag behind a fast
            // scan.
            handler.removeMessages(3);
            handler.sendMessage(msg);
            
            // get the sub-files
            File[] subFiles = file.listFiles();
            if(subFiles == null || subFiles.length <= 0) {
                return;
            }
        
            for(int i = 0; i < subFiles.length; i++) {
                if(AppUtils.isValidBurnFile(subFiles[i])) {
                    String fileName = subFiles[i].toString();
    
                    // The same folder can be reached both through a storage root and through an
                    // environment value, so duplicate files are skipped.
                    if(fileName == null || musicPaths.contains(fileName)) {
                        continue;
                    }
    
                    // add to the music paths
                    musicPaths.add(subFiles[i].toString());
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setupListeners() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // After completion the same button reads "completed" and simply closes the screen.
                if(scanFinished) {
                    finish();
                    return;
                }
                
                // check for storage permission
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        // Request start scanning files.
                        startScan();
                    }

                    @Override
                    public void permissionRefused() {
                    }
                });
            }
        });
        
        // back button
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // finish the activity
                finish();
            }
        });
    }
    
    /**
     * Updates the progress display for each scanner callback and finishes the scan once every
     * collected path has been reported.
     */
    private void onMusicFound(String musicName) {
        if(musicName == null) {
            return;
        }
        
        if(musicName != null && seenPaths != null &&
            seenPaths.size() > 0 && seenPaths.contains(musicName)) {
            return;
        }
        
        seenPaths.add(musicName);
        
        // increase the scanned count
        ++scannedCount;
        
        // Guards the division below against zero.
        if(musicPaths == null || musicPaths.size() <= 0) {
            return;
        }
        
        // Integer percentage; for example, 3 callbacks out of 4 paths gives 300/4 = 75, while 1
        // out of 3 gives 33.
        int percent = (scannedCount * 100) / musicPaths.size();
        if(musicName != null) {
            // Long paths are shortened by dropping their first 19 characters, so a 60-character
            // path shows its last 41.
            if(musicName.length() > 50) {
                musicName = musicName.substring(19);
            }
            
            scanningText.setText(musicName);
        }
        if(percent >= 100) {
            percent = 100;
        }
        progressText.setText(""+percent);
        
        // Reaching 100% ends the scan at once instead of waiting for the timeout message.
        if(percent == 100) {
            onScanComplete();
            return;
        }
    }

    /**
     * Runs the folder scan on its own executor instead of the shared AsyncTask serial executor,
     * then starts the media scanner from onPostExecute on the main thread.
     */
    private void startScan() {
        // scan music from sd-cards
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                // start the circle animation
                startCircleAnimation();
                
                scanningText.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                // set status
                titleView.setText(getResources().getString(R.string.scanning));
                scanButton.setText(getResources().getString(R.string.scanning));
                scanButton.setEnabled(false);
            }
            
            @Override
            protected Object doInBackground(Object... pararms) {
                // scan sd-cards
                String path = StoragePaths.getStoragePath();
                scanDirectory(path);
                
                // get base path
                String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                DebugLog.debug("xjp", "basePath = " + basePath);
                
                // scan basepath
                scanDirectory(basePath + "/12530");
                scanDirectory(basePath + "/DOUMI/down");
                scanDirectory(basePath + "/MIUI/music/mp3_uhd");
                scanDirectory(basePath + "/iMusicBox/shared");
                scanDirectory(basePath + "/qqmusic/song");
                scanDirectory(basePath + "/xiami/audios");
                scanDirectory(basePath + "/Music");
                scanDirectory(basePath + "/Android/data/com.netease.cloudmusic/files/Documents/Music"); //网摇云音乐
                
                // get mnt folders
                try {
                    // Every environment variable value that contains "mnt" and is longer than five
                    // characters is treated as another storage root.
                    Map<String, String> envs = System.getenv();
                    if(envs == null || envs.size() <= 0) {
                        // Returning early still lets onPostExecute run with whatever the first
                        // roots produced.
                        return null;
                    } 
                    
                    Collection<String> values = envs.values();
                    for(String value : values) {
                        if(value == null || value.isEmpty() ||
                           value.length() <= 5 || !value.contains("mnt")) {
                            continue;
                        }
                        
                        DebugLog.debug("xjp", value);
                        
                        // scan the directory
                        scanDirectory(value + "/12530");
                        scanDirectory(value + "/DOUMI/down");
                        scanDirectory(value + "/MIUI/music/mp3_uhd");
                        scanDirectory(value + "/iMusicBox/shared");
                        scanDirectory(value + "/qqmusic/song");
                        scanDirectory(value + "/xiami/audios");
                        scanDirectory(value + "/Music");
                        scanDirectory(value + "/Android/data/com.netease.cloudmusic/files/Documents/Music"); //网摇云音乐
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(musicPaths.size() > 0){
                    // complete the scan if no result arrives within the timeout
                    handler.removeMessages(2);
                    // Ten-second timeout: if the scanner stops calling back before every path is
                    // counted, message 2 completes the scan anyway.
                    handler.sendEmptyMessageDelayed(2, 10000);
                    
                    // scan files
                    String[] paths = new String[musicPaths.size()];
                    for(int i = 0; i < musicPaths.size(); i++){
                        paths[i] = musicPaths.get(i);
                        DebugLog.debug("ender", "musics path = " + musicPaths.get(i));
                    }
                    
                    // The counter and seen set are reset before any callback can arrive, so a
                    // rerun starts from 0%.
                    scannedCount = 0;
                    seenPaths.clear();
                    
                    MediaScannerConnection.scanFile(ScanMusicActivity.this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                        
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // This callback does not run on the main thread, so it only posts
                            // message 1 instead of touching views.
                            if(!scanFinished) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = path;
                                handler.sendMessage(msg);
                                
                                // restart the completion timeout
                                handler.removeMessages(2);
                                // Each callback pushes the timeout back, so it fires only after 10
                                // quiet seconds.
                                handler.sendEmptyMessageDelayed(2, 10000);
                            }
                        }
                    });
                    
                } else {
                    // nothing found, complete the scan shortly
                    handler.removeMessages(2);
                    // With no candidate files, the screen shows the "no songs" result after two
                    // seconds.
                    handler.sendEmptyMessageDelayed(2, 2000);
                }
            }
            
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    /* scan completed */
    private void onScanComplete() {
        scanFinished = true;
        handler.removeMessages(2);
        // set complete
        scanButton.setText(getResources().getString(R.string.completed));
        scanButton.setEnabled(true);
        titleView.setText(getResources().getString(R.string.scan_completed));
        progressText.setText("100");
        
        stopCircleAnimation();
        if (musicPaths.size() <= 0) {
            scanningText.setText(getResources().getString(R.string.not_scan_to_songs));
        } else {
            // Shows how many distinct files the scanner reported, which can be fewer than
            // musicPaths.size() when completion came from the timeout.
            String music = scannedCount+"";
            String text = String.format(getResources()
                    .getString(R.string.scan_completed_nusic_num),music);
            scanningText.setText(text);
        }
        // send broadcast so the music list refreshes
        Intent intent = new Intent("com.priderio.app.smartheadset.android.refresh.musiclist");
        // Asks listeners of this action to reload the music list.
        mLBM.sendBroadcast(intent);
    }

    private void startCircleAnimation() {
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.scan_scale);
        circleView.startAnimation(scale);
    }

    private void stopCircleAnimation() {
        circleView.clearAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_music);
        initViews();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // Clears both collections so the data is released; a handler message that arrives later is
        // stopped by the destroyed check instead.
        musicPaths.clear();
        seenPaths.clear();
        
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume, so MobclickAgent records the time this screen is
        // visible.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }
}
