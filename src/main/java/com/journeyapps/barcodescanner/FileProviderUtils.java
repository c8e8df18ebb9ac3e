/*
 * Builds content URIs for local files through an empty FileProvider subclass, so files can be
 * shared with other apps. The context comes from the SmartHeadsetAppliaction singleton, and the
 * authority is that context's package name plus a fixed suffix.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

import java.io.File;

public class FileProviderUtils {
    private FileProviderUtils() {
    }

    private static Context getContext() {
        return SmartHeadsetAppliaction.getInstance();
    }

    public static String getFileProviderAuthority() {
        return (getContext()).getPackageName() + ".lshfileprovider";
    }

    /**
     * Gets uri for file.
     *
     * @param file the file
     * @return the uri for file
     */
    public static Uri getUriForFile(File file) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the authority or the
        // file's directory is not configured for the provider.
        return LshFileProvider.getUriForFile(getContext(), getFileProviderAuthority(), file);
    }

    /**
     * Adds no behavior; the static getUriForFile it inherits comes from FileProvider.
     */
    public static class LshFileProvider extends FileProvider {}
}
