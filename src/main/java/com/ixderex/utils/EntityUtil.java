package com.ixderex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * 读取HTTP响应内容
 */
public class EntityUtil {

    /**
     * The whole body as UTF-8 text. A status of 400 or more is read from the error stream, and a
     * gzip body is unpacked. Returns "" when there is no body.
     */
    public static String toString(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
