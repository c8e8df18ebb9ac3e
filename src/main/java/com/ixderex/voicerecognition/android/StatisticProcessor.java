/*
 * Keeps usage statistics as a JSON object with the shape {"days": {date: {tag: content}}}, stored
 * Base64-encoded in a private file through Base64FileOperator. A process-wide singleton holds the
 * product ID and server URL. addUserStastistic reads the file, creates the structure if the file
 * is empty, and inserts the pair under today's date. It then writes the whole object back.
 * deletaeAllFile removes both the write file and the post file.
 */
package com.ixderex.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;

import com.ixderex.android.common.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class StatisticProcessor
{
    private static final boolean DEBUG = false;

    private static final String TAG = "StatisticProcessor";

    private static final int MAX_FILE_SIZE = 4 * 1024;

    private static final int UPLOAD_TIME_OUT_IN_MILLI_SEC = 1 * 24 * 60 * 60 * 1000;

    private static final int PROTOCOL = 200;

    private static final String DAYS = "days";

    private static final String FILE_FOR_POST = "fileForPost";

    private static final String FILE_FOR_WRITE = "fileForWrite";

    private static StatisticProcessor sInstance;

    /**
     * File names are the MD5 digest of the constant strings, so the same names are used on every
     * run.
     */
    private static final String FILE_NAME_FOR_POST_MD5 = Util.toMd5(FILE_FOR_POST.getBytes(),false);

    private static final String FILE_NAME_FOR_WRITE_MD5 = Util.toMd5(FILE_FOR_WRITE.getBytes(),false);

    private static final String BOUNDARY = "--BD**VR++LIB";

    /**
     * Template for one multipart form-data part; the first %s is the field name and the second is
     * its value, preceded by the BOUNDARY delimiter line.
     */
    private static final String BOUNDARY_LINE = "\r\n--" + BOUNDARY
            + "\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s";

    private static final String REQUEST_KEY_IDENTITY = "identity";

    private static final String REQUEST_KEY_PROTOCOL = "protocol";

    private static final String REQUEST_KEY_PRODUCT = "product";

    private static final byte GZIP_HEAD_1 = (byte)'\u0085';

    private static final byte GZIP_HEAD_2 = (byte)'\u008B';

    private int mProductID = 1;

    private String mServerUrl = Constants.sUserDataServerUrl;

    private StatisticProcessor()
    {

    }

    /**
     * Created lazily on first call; after release, the next call builds a fresh instance with the
     * default product ID and URL.
     */
    public static StatisticProcessor getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new StatisticProcessor();
        }
        return sInstance;
    }

    private int getMaxFileSize()
    {
        return MAX_FILE_SIZE;
    }

    private String getServerUrl()
    {
        return mServerUrl;
    }

    private int getTimeOutInMs()
    {
        return UPLOAD_TIME_OUT_IN_MILLI_SEC;
    }

    public void addUserStastistic(Context context, String tag, String content)
    {
        // A null or empty tag or content makes the call do nothing.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(content))
        {
            String file = Base64FileOperator.decodeFromFile(context, FILE_NAME_FOR_WRITE_MD5);
            // Date keys are per day in GMT+8 with unpadded month and day, so every entry from the
            // same GMT+8 day shares one key.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date date = new Date();
            String currentDate = simpleDateFormat.format(date);

            // An empty or missing file starts a new {"days":{}} object, and the creation time in
            // epoch milliseconds is saved to preferences under Constants.TIME_STAME_MD5.
            if (TextUtils.isEmpty(file))
            {
                JSONObject jsonObject = new JSONObject();
                try
                {
                    file = jsonObject.put("days", new JSONObject()).toString();
                }
                catch (JSONException e)
                {

                }
                PreferenceSetting.setString(context, Constants.TIME_STAME_MD5, new StringBuilder(String.valueOf(date.getTime())).toString());

            }

            try {
                JSONObject jsonObject = new JSONObject(file);

                // Handles a stored object that lacks "days" by building the day map from scratch.
                if (jsonObject.has(DAYS))
                {
                    JSONObject dateJsonObject = jsonObject.getJSONObject(DAYS);
                    if (dateJsonObject.has(currentDate))
                    {
                        // A tag already recorded today is overwritten, so only the latest content
                        // per tag per day is kept.
                        dateJsonObject.getJSONObject(currentDate).put(tag, content);
                    }
                    else
                    {
                        JSONObject _preJsonObj = new JSONObject();
                        _preJsonObj.put(tag, content);
                        dateJsonObject.put(currentDate, _preJsonObj);
                    }
                }
                else
                {
                    JSONObject _newJsonObj = new JSONObject();
                    _newJsonObj.put(tag, content);

                    JSONObject _dateJsonObj = new JSONObject();
                    _dateJsonObj.put(currentDate, _newJsonObj);
                    jsonObject.put("days", _dateJsonObj);
                }
                // The whole document is re-encoded and rewritten on each call. A JSONException
                // skips this write and leaves the file as it was.
                Base64FileOperator.encodeToFile(context, FILE_NAME_FOR_WRITE_MD5, jsonObject.toString());
            } catch (JSONException e) {

            }
        }
    }

    /**
     * 删除所有文件
     */
    public void deletaeAllFile(Context context)
    {
        // Removes both the pending-upload file and the file being appended to.
        Base64FileOperator.deleteFile(context, FILE_NAME_FOR_POST_MD5);
        Base64FileOperator.deleteFile(context, FILE_NAME_FOR_WRITE_MD5);
    }

    public static void release()
    {
        sInstance = null;
    }

    public void setProductID(int productID)
    {
        mProductID = productID;
    }

    public void setServerUrl(String url)
    {
        mServerUrl = url;
    }

}
