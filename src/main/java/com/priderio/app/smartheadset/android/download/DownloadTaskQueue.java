/*
 * Keeps the download tasks of one user in a list and runs them on a shared pool of five threads.
 * On construction it reads the user id saved under "UserID" in the "UserInfo" preferences, with
 * "guest" as the default. It then rebuilds one task for each record of that user in DownloadStore.
 * addTask first checks whether the id is already queued or the target file already exists, and
 * creates and starts a new task only when neither holds. Each task removes itself from the list
 * through the shared finish listener. setUserId cancels the current tasks and loads the other
 * user's records instead.
 */
package com.priderio.app.smartheadset.android.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.priderio.app.smartheadset.android.download.data.DownloadStore;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.priderio.app.smartheadset.android.download.task.DownloadPaths;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTaskQueue {
    /**
     * Holds only the current user's tasks, with at most one task per id. recoverTasks replaces the
     * whole list, and the finish listener and removeTask take entries out.
     */
    private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    private DownloadListener callback;
    private DownloadTask.DownloadFinishListener taskListener = null;
    private ThreadPoolExecutor executor;
    private final Context context;

    /**
     * Passed to each task's constructor, and it also sets the resumable flag on tasks that addTask
     * creates.
     */
    private boolean allowMobileData = false;

    private String userId="guest";

    public DownloadTaskQueue(Context aContext) {
        context = aContext;
        init(aContext);

    }

    /**
     * @return 0 if a task with this id is queued, -1 if the file already
     *         exists, 1 otherwise
     */
    private int getAttachmentState(String id, String name, String path) {
        // The id is checked before the file, so a queued id returns 0 even when its file is
        // already on disk.
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            if (tasks.get(i).getId().equals(id)) {
                return 0;
            }
        }

        File file = null;
        if (path == null) {
            // Must be built exactly as the default path in addTask, otherwise the existence check
            // looks at a different file from the one the task writes.
            file = new File(DownloadPaths.getDownloadDir() + "/("
                    + DownloadPaths.hashId(id) + ")" + name);
            DebugLog.debug("kdl","getAttachmentState file = "+ file.getPath());
        } else {
            file = new File(path);
        }
        if (file.exists()) {
            return -1;
        } else {
            return 1;
        }
    }

    private void init(Context context) {
        // Five core and five maximum threads, with idle threads kept for 30 seconds and up to 2000
        // runnables waiting. With the default rejection policy, submitting beyond that throws
        // RejectedExecutionException.
        executor = new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(2000));
        taskListener = new DownloadTask.DownloadFinishListener() {

            @Override
            public void onFinished(String id) {

                // Removes only the first task with the id; the break ends the loop, so the size
                // read before the removal is never used again.
                int size = tasks.size();
                for (int i = 0; i < size; i++) {
                    DownloadTask match = tasks.get(i);
                    if (match.getId().equals(id)) {
                        tasks.remove(match);
                        break;
                    }
                }

            }
        };

        SharedPreferences shared1 = context.getSharedPreferences("UserInfo",
                context.MODE_PRIVATE);
        userId = shared1.getString("UserID", "guest");

        recoverTasks(context,userId);
    }

    private void recoverTasks(Context context, String userId) {

        DebugLog.debug("kdl", "recoverData============= ");
        // Tasks of the previous user are cancelled before the list that holds them is replaced.
        stopAllTasks();
        tasks = new ArrayList<DownloadTask>();
        DownloadStore myStore = new DownloadStore(context);

        ArrayList<DownloadInfo> pictures = null;
        // A null id arrives only through setUserId(null) and loads the stored records of every
        // user.
        if(userId == null){
            pictures = myStore.getAll();
        }else{
            pictures = myStore.getByUser(userId);
        }
        if (pictures.size() > 0) {
            int size = pictures.size();
            for (int i = 0; i < size; i++) {
                DownloadInfo pic = pictures.get(i);
                // Recovered tasks get false where addTask passes true, and they are not started
                // here; calling addTask again with their id starts them.
                DownloadTask iTask = new DownloadTask(context, pic, executor,
                        userId, allowMobileData, false);
                iTask.setFinishListener(taskListener);
                // When this runs from the constructor, callback is still null; setCallback later
                // registers the real listener on every task in the list.
                iTask.addListener("public", callback);
                tasks.add(iTask);
            }
        }

    }



    public int addTask(String vendor,String url,
                            String fileName, String savePath) {
        DownloadInfo info = null;

        DebugLog.debug("kdl", "addTask --------------------") ;
        DebugLog.debug("kdl", "addTask url = "+ url) ;
        DebugLog.debug("kdl", "addTask fileName = "+ fileName) ;
        DebugLog.debug("kdl", "addTask filepath = "+ savePath) ;


        // With no vendor, the file name becomes the task id, and that id also feeds the duplicate
        // check and the hashed default path.
        if(vendor == null)
            vendor = fileName;

        int state = getAttachmentState(vendor,fileName, savePath);
        if (state == 0) {
            // A queued task that was stopped, or recovered from the store, goes on from its
            // stored progress.
            for (DownloadTask task : tasks) {
                if (task.getId().equals(vendor)) {
                    task.start();
                }
            }
        }
        // A state of 0 returns 0 after restarting the queued task, and -1 returns without creating
        // a task. Only 1 falls through to build a new one.
        if (state != 1)
            return state;



        {
            info = new DownloadInfo();
            info.setUserId(userId);

            info.setDownloadedLength(0L);
            info.setTotalLength(0L);
            info.setId(vendor);
            info.setFileName(fileName);
            info.setUrl(url);

            if (savePath == null) {
                info.setPath(DownloadPaths.getDownloadDir() + "/("
                        + DownloadPaths.hashId(vendor) + ")" + fileName);
            } else {
                info.setPath(savePath);
            }
            DownloadTask iTask = new DownloadTask(context, info,
                    executor, userId, allowMobileData,true);

            iTask.setFinishListener(taskListener);
            // The resumable flag follows the mobile-data setting at creation; a later
            // setAllowMobileData(true) switches it on for every task.
            if (allowMobileData)
                iTask.setResumable(true);
            else
                iTask.setResumable(false);

            iTask.start();
            iTask.addListener("public", callback);
            tasks.add(iTask);
            return 1;
        }

    }



    /**
     * Only the first task with the id is cancelled and dropped; an unknown id does nothing.
     */
    public void removeTask(String id) {
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            DownloadTask match = tasks.get(i);
            if (match.getId().equals(id)) {
                match.cancel();
                tasks.remove(match);
                break;
            }
        }
    }

    public void onTaskRemoved(String id) {
    }

    /**
     * Tasks are cancelled but stay in the list; recoverTasks drops the list right after calling
     * this.
     */
    public void stopAllTasks() {
        DebugLog.debug("kdl", "stopAllTask ============= ");
        int size = tasks.size();
        for (int i = 0; i < size; i++)
            tasks.get(i).cancel();
    }

    /**
     * Switches to the tasks stored for this user.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        recoverTasks(context, userId);
    }

    /**
     * Tasks created afterwards get the same listener in addTask and recoverTasks under the same
     * "public" key.
     */
    public void setCallback(DownloadListener callback) {
        this.callback = callback;
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            DownloadTask iTask = tasks.get(i);
            iTask.addListener("public", callback);
        }
    }
    public void setAllowMobileData(boolean allowMobileData) {

        // Only a change from false to true touches existing tasks. Turning the setting off leaves
        // them resumable and affects only tasks created later.
        if (!this.allowMobileData && allowMobileData) {
            int size = tasks.size();
            for (int i = 0; i < size; i++)
                tasks.get(i).setResumable(true);
        }
        this.allowMobileData = allowMobileData;
    }
}
