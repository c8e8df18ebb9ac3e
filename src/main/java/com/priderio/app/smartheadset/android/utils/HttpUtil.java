/*
 * Wraps three blocking HTTP calls in AsyncTasks: a GET, an HTTPS POST of a UTF-8 text body, and a
 * multipart upload of one file. Each result reaches a RequestCallback on the main thread. A
 * separate helper opens a URL with a VIEW intent. Each private call returns the body read by
 * readStream, or an empty string after an exception, which it logs instead of throwing. Each async
 * wrapper maps a null or empty body to onFailure and anything else to onSuccess.
 */
package com.priderio.app.smartheadset.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {

    /**
     * newTask must be true when context is not an Activity, since starting an activity from
     * another context requires FLAG_ACTIVITY_NEW_TASK. startActivity throws
     * ActivityNotFoundException if nothing can view the URI.
     */
    public static void openUrl(Context context, String url, boolean newTask) {
        Uri targetUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void httpGetAsync(final String url, final RequestCallback callback) {
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... urls) {
                return httpGet(url);
            }

            @Override
            protected void onPostExecute(String result) {
                // An empty body from a successful request is also reported as onFailure, so it
                // looks the same as an error.
                if (result != null && !result.equals("")) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            }
        };

        // From Honeycomb on, THREAD_POOL_EXECUTOR lets several requests run in parallel. The plain
        // execute() path is used only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void httpsPostAsync(final String url, final String body, final RequestCallback callback) {
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                return httpsPost(url, body);
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null && !result.equals("")) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void uploadFileAsync(final String url, final String filePath, final RequestCallback callback) {
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                return uploadFile(url, filePath);
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null && !result.equals("")) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }

            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * GET is the default method of HttpURLConnection. getInputStream throws for error statuses
     * such as 404, so those requests also end in the catch and return an empty string.
     */
    private static String httpGet(String url) {
        String response = "";
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            try {
                response = readStream(httpURLConnection.getInputStream());
            } finally {
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.writeToFile("kqm", "sendHttpGetRequest  Exception : " + e.getMessage());
            DebugLog.debug("rovan", "Exception : " + e.getMessage());
        }
        return response;
    }

    private static String httpsPost(String url, String body) {
        String response = "";
        try {
            // The cast fails with ClassCastException for a non-https URL. That case, a null body
            // and any I/O error all return an empty string.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
            // Enabling output makes the connection send a POST.
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            try {
                httpsURLConnection.connect();
                DataOutputStream out = new DataOutputStream(httpsURLConnection.getOutputStream());
                byte[] data = body.getBytes("utf-8");
                out.write(data, 0, data.length);
                out.flush();
                out.close();

                response = readStream(httpsURLConnection.getInputStream());
            } finally {
                httpsURLConnection.disconnect();
            }
        } catch (Exception e) {
            DebugLog.debug("rovan", "Exception : " + e.getMessage());
        }
        return response;
    }

    private static String uploadFile(String url, String filePath) {
        String BOUNDARY = "---talvik---";
        String PREFIX = "--";
        String LINEND = "\r\n";
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX).append(BOUNDARY).append(LINEND);
        // The delimiter line is "--" plus the boundary declared in the Content-type header, plus
        // CRLF.
        String boundaryLine = sb.toString();
        String response = "";
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "keep-alive");
            httpURLConnection.setRequestProperty("Charsert", "utf-8");
            httpURLConnection.setRequestProperty("Content-type", "multipart/form-data;boundary=" + BOUNDARY);
            httpURLConnection.connect();
            File voiceFile = new File(filePath);
            // A missing path or a directory returns null before any body is written, and the async
            // wrapper reports that as a failure.
            if (voiceFile == null || !voiceFile.exists() || !voiceFile.isFile()) {
                DebugLog.error("talvik", "voiceFile error");
                httpURLConnection.disconnect();
                return null;
            }

            String voiceName = voiceFile.getName();
            sb = new StringBuilder();
            sb.append(boundaryLine);
            // The part headers name the form field "voice" and carry the file name and its length
            // in bytes.
            sb.append("Content-Disposition: form-data;name=\"voice\";filename=\"").append(voiceName).append("\";filelength=\"").append(voiceFile.length()).append("\"").append(LINEND);
            sb.append("Content-Type: application/octet-stream; ").append(LINEND).append(LINEND);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(sb.toString().getBytes());
            InputStream inputStream = new FileInputStream(voiceFile);
            int fileLen = 0;
            byte[] buffer = new byte[1024];
            // Streams the file to the connection in 1 KB chunks.
            while ((fileLen = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, fileLen);
            }
            inputStream.close();
            outputStream.write(LINEND.getBytes());
            // The closing delimiter is the boundary with "--" on both sides.
            byte[] endData = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
            outputStream.write(endData);
            outputStream.flush();
            outputStream.close();

            try {
                response = readStream(httpURLConnection.getInputStream());
            } finally {
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            DebugLog.debug("rovan", "Exception : " + e.toString());
        }
        return response;
    }

    /**
     * Reads to the end of the stream into memory and decodes with the platform default charset.
     * Returns null on an IOException, which the wrappers report as a failure.
     */
    private static String readStream(InputStream inputStream) {
        String response = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            // The loop also stops on a zero-length read.
            while ((len = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            response = new String(baos.toByteArray());
            inputStream.close();
            baos.flush();
            baos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return response;
    }
}
