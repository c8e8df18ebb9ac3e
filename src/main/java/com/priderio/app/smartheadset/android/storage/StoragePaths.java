package com.priderio.app.smartheadset.android.storage;

import android.os.Environment;

import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import java.io.File;

/**
 * Folders of the app on external storage.
 */
public class StoragePaths {

    /**
     * The app's folder, where music is looked for.
     */
    public static String getStoragePath() {
        return DeviceConstants.externalRootDir;
    }

    /**
     * The folder downloaded music is saved to.
     */
    public static String getDownloadPath() {
        return DeviceConstants.musicDir;
    }

    /**
     * Creates the download folder when needed; null when external storage is not mounted or the
     * folder can't be made.
     */
    public static String prepareDownloadDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(getDownloadPath());
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
    }
}
