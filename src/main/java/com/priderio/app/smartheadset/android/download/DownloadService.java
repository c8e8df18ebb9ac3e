/*
 * Service that holds one static DownloadTaskQueue and, when started on API 26 or later, runs in
 * the foreground.
 */
package com.priderio.app.smartheadset.android.download;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

/**
 * Holds the process-wide DownloadTaskQueue. onCreate keeps any instance getManager() built
 * earlier.
 */
public class DownloadService extends Service {

	private static DownloadTaskQueue manager;

	/**
	 * Builds the queue lazily with the application instance, so callers get a queue even before
	 * the service starts.
	 */
	public static DownloadTaskQueue getManager() {
		if(manager==null){
			manager = new DownloadTaskQueue(SmartHeadsetAppliaction.getInstance());
		}
        return manager;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if(manager==null){
			manager = new DownloadTaskQueue(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops every task and clears the static, so the next getManager call or service start
		// builds a new queue.
		manager.stopAllTasks();
        manager = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(manager==null){
			manager = new DownloadTaskQueue(this);
		}
        // On API 26 and later the service is put in the foreground with an ongoing
        // minimum-priority notification, id 123.
        if (Build.VERSION.SDK_INT >= 26) {
			NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
					.setContentTitle("Sample Audio")
					.setContentText("")
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_MIN)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setOngoing(true);
			startForeground(123, notification.build());
		}
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

}
