/*
 * Sends POST requests whose body is the URL-encoded parameter map, with an OAuth token header. It
 * then maps network and HTTP outcomes to negative error codes on a BaseObject. executeAndParse
 * hands the body to the result's own parse and then remaps server codes through parseSeverError.
 * execute returns the raw body instead. The POST openConnection has already written the body when
 * it returns, so callers only need to read the status and the content. The GET openConnection only
 * configures the connection.
 */
package com.ixderex.music.net;

import android.content.Context;
import android.os.Build;

import com.ixderex.music.Config;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.utils.EntityUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 网络链接帮助
 */
public class HttpHelper {

	/** User-Agent */
	private static final String USER_AGENT = new StringBuilder(Build.MODEL)
			.append(" ")
			.append(Build.VERSION.RELEASE)
			.toString();
	/** TAG */
	private static final String TAG = HttpHelper.class.getSimpleName();
	/** 版本号 */
	private static final String CLIENT_VERSION_HEADER = "User-Agent";
	/** 超时 */
	private static final int CONNECT_TIMEOUT = 120;
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 for the millisecond setters, so 120
	 * becomes 120000 ms.
	 */
	private static final int READ_TIMEOUT = 120;
	
	/**
	 * 连接服务器获得网上数据,并解析为BaseObject对象 (POST Method)
	 */
	public static BaseObject executeAndParse(Context appContext, String url, HashMap<String, String> params, BaseObject result) {
		// Declared outside the try so the finally block can disconnect it whatever path is taken.
		HttpURLConnection conn = null;
		try {
			/** 网络连接不可用 */
			if (!NetworkUtil.isNetworkConnected(appContext)) {
				if (result != null) {
					// With no network no request is made, and -900 is the only outcome; a null
					// result just skips the code.
					result.setErrorCode(-900);
				}
			} else {
				/** 取得网络连接通道 */
				conn = openConnection(appContext, url, params);
				/** 获取请求结果后并解析其数据内容 */
				parse(result, conn);
			}
		} catch (IOException e) {
			String message = e.getMessage();
			LogUtil.e(TAG, "executeAndParse IOException : " + message);
			if (result != null) {
				// A timeout is recognised only by the message ending in "timed out" (-901). Any
				// other IO failure, including one with an empty or null message, becomes -907.
				if (!TextUtil.isEmpty(message) && message.endsWith("timed out")) {
					result.setErrorCode(-901);
				} else {
					result.setErrorCode(-907);
				}
			}
		} finally {
			/** 关闭网络连接 */
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Returns the same object that was passed in, possibly null, now holding parsed data or an
		// error code.
		return result;
	}
	
	/**
	 * 连接服务器获得网上数据 (POST Method)
	 */
	public static String execute(Context appContext, String url, Map<String, String> params, BaseObject result) {
		// Stays "" when offline or on an IO error. On a 200 whose body cannot be read, getContent
		// returns null instead.
		String webString = "";
		HttpURLConnection conn = null;
		try {
			/** 网络连接不可用 */
			if (!NetworkUtil.isNetworkConnected(appContext)) {
				if (result != null) {
					result.setErrorCode(-900);
				}
			} else {
				/** 取得网络连接通道 */
				conn = openConnection(appContext, url, params);
				/** 获取请求结果 */
				webString = getContent(conn, result);
			}
		} catch (IOException e) {
			String message = e.getMessage();
			LogUtil.e(TAG, "executeAndParse IOException : " + message);
			if (result != null) {
				if (!TextUtil.isEmpty(message) && message.endsWith("timed out")) {
					result.setErrorCode(-901);
				} else {
					result.setErrorCode(-907);
				}
			}
		} finally {
			/** 关闭网络连接 */
			if (conn != null) {
				conn.disconnect();
			}
		}
		return webString;
	}
	
	/**
	 * 取得网络连接流
	 */
	public static HttpURLConnection openConnection(Context appContext, String url, Map<String, String> params) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod("POST");
		conn.setReadTimeout(READ_TIMEOUT * 1000);
        conn.setConnectTimeout(CONNECT_TIMEOUT * 1000);
		conn.addRequestProperty(CLIENT_VERSION_HEADER, USER_AGENT);
        conn.addRequestProperty("Accept-Encoding", "gzip");
        // Output must be enabled before getOutputStream is called, or writing the form body fails.
        conn.setDoOutput(true);
        conn.addRequestProperty("oauth_token",
        		OAuthHelper.getToken(appContext, "ting_public_client_credentials_token").getAccessToken());
        OutputStream dos = null;
		try {
			dos = conn.getOutputStream(); 
			// The base is "", so the body is only the parameter string, for example "a=1&b=2".
			String paramStr = buildUrlWithSign(appContext, "", params);
			// getBytes() uses the platform default charset.
			byte[] data = paramStr.getBytes();
			dos.write(data);
			dos.flush();
			// Closing the stream completes the request body; the response is read later through
			// getResponseCode.
			dos.close();
		} catch (IOException e) {
			// On a write failure the stream and connection are released and the exception is
			// rethrown, so the callers map it to -901 or -907.
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException ignored) {
				}
			}
			conn.disconnect();
			throw e;
		}
		return conn;
	}
	
	/**
	 * 解析HttpConnection方法的返回码
	 */
	private static BaseObject parse(BaseObject result, HttpURLConnection conn)
			throws IOException {
		// Reading the status code makes the connection wait for the server's reply.
		int statusCode = conn.getResponseCode();
		LogUtil.d(TAG, "statusCode: " + statusCode);
		switch (statusCode) {
		/** 已授权 */
		case HttpURLConnection.HTTP_OK:
			try {
				// If the body cannot be read, -907 is set and the break skips parseSeverError.
				String json = EntityUtil.toString(conn);
				LogUtil.d(TAG, "response: " + json);
				/** 填充值至POJO */
				result.parse(json);
			} catch (IOException e) {
				if (result != null) {
					result.setErrorCode(-907);
				}
				break;
			}
			
			/** 服务器提供的错误码 */
			parseSeverError(result);
			
			break;

		/** 未授权 */
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			if (result != null) {
				result.setErrorCode(-905);
			}
			break;
			
		/** 错误的请求 */
		case HttpURLConnection.HTTP_BAD_REQUEST:
			if (result != null) {
				result.setErrorCode(-904);
			}
			break;

		/** 服务器处理超时或服务器繁忙 */
		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			if (result != null) {
				result.setErrorCode(-901);
			}
			break;
			
		// Every other status, including 5xx, becomes -907.
		default:
			if (result != null) {
				result.setErrorCode(-907);
			}
			break;
		}
		
		return result;
	}

	
	/**
	 * 服务器提供的错误码
	 */
	public static void parseSeverError(BaseObject result) {
		if (result == null) {
			return;
		}
		
		// Remaps server codes to client codes, for example 22903 to -903 and 1202 to -905. Codes
		// not listed are left as they are.
		switch(result.getErrorCode()) {
			case -800:
			case 22000:
				result.setErrorCode(50000);
				break;
			case 100:
			case 102:
			case 103:
			case 104:
			case 110:
			case 112:
			case 1202:
				result.setErrorCode(-905);
				break;
			case 22005:
				result.setErrorCode(-904);
				break;
			case 22331:
				result.setErrorCode(22001);
				break;
			case 22900:
			case 22901:
			case 22902:
			case 22903:
			case 22904:
				result.setErrorCode(-903);
				break;
			case 22905:
				result.setErrorCode(-906);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * 根据 params 动态构建 URL 
	 * 
	 * @param params
	 * @return url
	 */
	private static String buildUrlWithSign(Context appContext, String url, Map<String, String> params) {
		
		/** URL + 参数 */
		Map<String, String> realParams = params;
		// A null map is treated as empty, which yields an empty body.
		if (realParams == null) {
			realParams = new HashMap<String, String>();
		}
		
		/** URL + 参数 */
		url += buildParamsString(realParams);
		
		return url;
	}
	/**
	 * 根据 params 动态构建 URL 
	 * 
	 * @param params
	 * @return url
	 */
	public static String buildParamsString(Map<String, String> params) {
		
		// An empty map returns early; otherwise the substring(1) at the end would throw on an
		// empty builder.
		if (params == null || params.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		/** 参数 */
		Iterator<String> iterator = params.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = params.get(key);
			// A null value is sent as an empty one, giving "key=".
			if (value == null) {
				value = "";
			}
			try {
				// Only values are encoded; keys are appended unchanged. If the encoding is
				// unsupported, the raw value is used.
				value = URLEncoder.encode(value, Config.ENCODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("&").append(key).append("=").append(value);
		}
		// Drops the leading "&". For example, {a:"1", b:"x y"} gives "a=1&b=x+y", since URLEncoder
		// turns a space into "+".
		return sb.substring(1);
	}

	
	
	/**
	 * 取得网络连接流
	 */
	public static HttpURLConnection openConnection(String urlString) throws IOException {
		/** 请求参数 */
		URL url = new URL(urlString);
		/** 创建连接 */
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Unlike the POST variant, this sends no body and no token, and asks for no compression
		// through an empty Accept-Encoding.
		conn.setRequestMethod("GET");
		/** 设置请求超时 */
		conn.setReadTimeout(READ_TIMEOUT * 1000);
		conn.setConnectTimeout(CONNECT_TIMEOUT * 1000);
		conn.addRequestProperty(CLIENT_VERSION_HEADER, USER_AGENT);
		conn.addRequestProperty("Accept-Encoding", "");
		return conn;
	}
	
	/**
	 * Returns the body on a 200, or null if reading it fails, with -907 set. For any other status
	 * it sets an error code and returns "".
	 */
	public static String getContent(HttpURLConnection conn, BaseObject result) throws IOException {
		int statusCode = conn.getResponseCode();
		LogUtil.d(TAG, "statusCode: " + statusCode);
		switch (statusCode) {
		/** 已授权 */
		case HttpURLConnection.HTTP_OK:
			String json = null;
			try {
				json = EntityUtil.toString(conn);
				LogUtil.d(TAG, "response: " + json);
			} catch (IOException e) {
				if (result != null) {
					result.setErrorCode(-907);
				}
			}
			return json;
		case HttpURLConnection.HTTP_BAD_REQUEST:
			if (result != null) {
				result.setErrorCode(-904);
			}
			break;

		/** 未授权 */
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			if (result != null) {
				result.setErrorCode(-905);
			}
			break;
			
		/** 服务器处理超时或服务器繁忙 */
		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			if (result != null) {
				result.setErrorCode(-901);
			}
			break;
			
		default:
			if (result != null) {
				result.setErrorCode(-907);
			}
			break;
		}
		return "";
	}
	
	
}
