/*
 * Helpers for files given by path, and for directories used as stores of files with one suffix:
 * sizing them, pruning the oldest, and copying and deleting single files. Empty or null paths give
 * false or an empty result instead of an exception. The directory helpers share listFiles, which
 * looks only at the regular files directly inside the directory.
 */
package com.ixderex.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * Replaces the characters a file name may not hold (\ / : * ? " < > |) with "_".
     */
    public static String filterFileName(String name) {
        // The backslash is escaped twice, once for Java and once for the regex; e.g. "a/b:c" gives
        // "a_b_c".
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static boolean hasFile(String path) {
        return !TextUtil.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return hasFile(path) && new File(path).delete();
    }

    /**
     * Creates dir and its parents when missing.
     */
    public static void checkDir(String dir) {
        createNewDirectory(dir);
    }

    /**
     * True when the directory exists afterwards.
     */
    public static boolean createNewDirectory(String dir) {
        if (TextUtil.isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        // isDirectory is checked first because mkdirs returns false when nothing had to be
        // created; a plain file at dir gives false.
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Deletes those of paths whose name ends with suffix; other paths and null entries are left.
     */
    public static void clearFiles(ArrayList<String> paths, String suffix) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path != null && path.endsWith(suffix)) {
                deleteFile(path);
            }
        }
    }

    /**
     * Total bytes of the files in dir whose name ends with suffix.
     */
    public static long getDirLength(String dir, String suffix) {
        long length = 0;
        for (File file : listFiles(dir, suffix)) {
            length += file.length();
        }
        return length;
    }

    /**
     * Deletes the files in dir ending with suffix, oldest first, until at least bytes are freed.
     */
    public static void removeOldFiles(String dir, long bytes, String suffix) {
        List<File> files = listFiles(dir, suffix);
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        long removed = 0;
        for (File file : files) {
            // The check comes before each delete, so the run stops as soon as the freed total
            // reaches bytes; e.g. with bytes 100 and oldest files of 60 and 50 bytes, both go, 110
            // is freed and a third file is kept. A bytes of 0 deletes nothing.
            if (removed >= bytes) {
                break;
            }
            // The length is read before the delete, since a deleted file reports 0; a failed
            // delete adds nothing to the total.
            long length = file.length();
            if (file.delete()) {
                removed += length;
            }
        }
    }

    public static boolean checkPathInSDcard(String path) {
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static boolean checkSDCardHasEnoughSpace(long size) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Strictly more free bytes than size are needed, so an equal amount gives false.
        return stat.getAvailableBytes() > size;
    }

    public static void copyfile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out;
        try {
            // If dest cannot be opened, the input that is already open is closed before the error
            // is passed on.
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static List<File> listFiles(String dir, String suffix) {
        List<File> result = new ArrayList<File>();
        // File.listFiles gives null when dir is not a directory or cannot be read, and that
        // becomes an empty list.
        File[] files = TextUtil.isEmpty(dir) ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(suffix)) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
