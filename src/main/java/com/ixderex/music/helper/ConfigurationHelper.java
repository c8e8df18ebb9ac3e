/*
 * Stores settings as key:value lines in a file under the app's files directory, and builds paths
 * for music, downloads and lyrics on external storage. The process-wide instance is created from
 * the first context given. Each read reparses the whole file into a map. Each write reopens the
 * file without append, so afterwards the file holds only what that call wrote.
 */
package com.ixderex.music.helper;

import android.content.Context;
import android.os.Environment;

import com.ixderex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationHelper {

    private static final String TAG = "Configuration";

    /**
     * Appended to the external storage root; the download and lyric folders sit under this music
     * folder.
     */
    private static final String DIR_MUSIC = "/musicapp/music";
    private static final String DIR_DOWNLOAD = "/download";
    private static final String DIR_LYRIC = "/lyric";

    /**
     * Splits key from value. loadConfig cuts at the first one, so a value may contain ':' but a
     * key cannot.
     */
    private static final char SEPERATOR = ':';

    private static ConfigurationHelper mInstance;

    private Context mContext;

    private String mConfigFilename;
    private Map<String, String> mConfig;

    private ConfigurationHelper(Context context) {
        mContext = context;
        // Built once from the app's files directory; every read and write uses this path.
        mConfigFilename =  new StringBuilder().append(mContext.getFilesDir().getAbsolutePath())
                .append(File.separator).append("baidumusic_config").toString();
    }

    private boolean createFile(String filename) throws IOException {
        // Creates the file at mConfigFilename and returns false if it already exists.
        File file = new File(mConfigFilename);
        return file.createNewFile();
    }

    public static String getDefaultDownloadPath() {
        return new StringBuilder().append(getMusicBasePath()).append(DIR_DOWNLOAD).toString();
    }

    public static String getDefaultLyricPath() {
        return new StringBuilder().append(getMusicBasePath()).append(DIR_LYRIC).toString();
    }

    /**
     * synchronized so concurrent first calls build one instance; the first context is kept from
     * then on.
     */
    public static synchronized ConfigurationHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigurationHelper(context);
        }
        return mInstance;
    }

    /**
     * A storage root R yields R/musicapp/music; the download and lyric paths append /download or
     * /lyric to that.
     */
    public static String getMusicBasePath() {
        return new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(DIR_MUSIC).toString();
    }

    private boolean isFileExsit(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    private Map<String,String> loadConfig() {

        // Returns null both when the file is missing and when reading fails, so callers cannot
        // tell the two apart.
        if (isFileExsit(mConfigFilename)) {
            String line;
            Map<String, String> config = new HashMap<String, String>();
            BufferedReader reader = null;
            int pos;

            try {
                reader = new BufferedReader(new FileReader(mConfigFilename));
                while((line = reader.readLine()) != null) {
                    // A line a:b:c gives key a and value b:c. Lines without ':' are skipped, and a
                    // later duplicate key overwrites an earlier one.
                    pos = line.indexOf(SEPERATOR);
                    if (pos < 0) {
                        continue;
                    }
                    config.put(line.substring(0, pos), line.substring(pos + 1));
                }
                return config;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return null;
    }

    public String readConfig(String key) {
        // Rereads the file on every call so writes made since are seen; mConfig only holds the
        // latest load.
        mConfig = loadConfig();

        return mConfig == null ? null : mConfig.get(key);
    }

    public void writeBatchConfig(Map<String,String> map) throws IOException {
        if (map != null) {

            if (!isFileExsit(mConfigFilename)) {
                createFile(mConfigFilename);
            }
            // FileWriter without append truncates the file, so the map's entries replace all
            // earlier settings. A null value is written as the text null.
            BufferedWriter writer = new BufferedWriter(new FileWriter(mConfigFilename));

            try {
                for (String key : map.keySet()) {

                    writer.write(new StringBuilder().append(key)
                            .append(SEPERATOR)
                            .append(map.get(key))
                            .append("\n").toString());
                }
            } finally {
                writer.close();
            }
        } else {
            LogUtil.d(TAG, "illegal params.");
        }

    }

    public void writeBatchConfig(String[] names, String[] values) throws IOException {
        if (names != null && values != null && names.length == values.length) {

            if (!isFileExsit(mConfigFilename)) {
                createFile(mConfigFilename);
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(mConfigFilename));

            try {
                for (int i = 0, size = names.length; i < size; i++) {
                    // Writing stops at the first null name, leaving later pairs unwritten. Unequal
                    // or null arrays write nothing and only log.
                    if (names[i] == null) {
                        break;
                    }
                    writer.write(new StringBuilder().append(names[i])
                            .append(SEPERATOR)
                            .append(values[i])
                            .append("\n").toString());
                }
            } finally {
                writer.close();
            }
        } else {
            LogUtil.d(TAG, "illegal params.");
        }
    }

    public void writeConfig(String name, String value) throws IOException {

        if (!isFileExsit(mConfigFilename)) {
            createFile(mConfigFilename);
        }

        // The truncating open means that after this call the file holds only this one name:value
        // pair.
        BufferedWriter writer = new BufferedWriter(new FileWriter(mConfigFilename));

        try {
            writer.write(new StringBuilder().append(name)
                    .append(SEPERATOR)
                    .append(value)
                    .append("\n").toString());
        } finally {
            writer.close();
        }
    }

}
