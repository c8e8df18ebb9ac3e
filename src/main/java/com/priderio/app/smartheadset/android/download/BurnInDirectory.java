package com.priderio.app.smartheadset.android.download;

import android.os.Environment;

import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import java.io.File;

public class BurnInDirectory {

    /**
     * Return the "burnin" directory path, creating it if needed. If the
     * external storage is not mounted or the directory cannot be created,
     * null will be returned.
     *
     * @return The absolute path of the "burnin" directory, or null.
     */
    public static String getBurnInPath() {
        String path = null;
        final String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Storage state is checked first, so when it is not mounted the result is null without
            // touching the file system. The directory sits under DeviceConstants.externalRootDir.
            final File directory = new File(DeviceConstants.externalRootDir
                    + File.separator + "burnin" + "");
            if (directory.exists() || directory.mkdirs()) {
                path = directory.getAbsolutePath();
            }
        }
        return path;
    }


}
