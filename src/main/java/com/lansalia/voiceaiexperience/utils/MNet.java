/*
 * Sends HTTP or HTTPS requests through the NetHttpUtils and NetHttpsUtils helpers. push wraps a
 * path, a request string and a response string into one JSON object and posts it on a new
 * background thread.
 */
package com.lansalia.voiceaiexperience.utils;

import com.lansalia.utils.NetHttpUtils;
import com.lansalia.utils.NetHttpsUtils;
import com.lansalia.utils.NetUtils;
import com.lansalia.utils.StringUtils;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MNet {
	public boolean push(final String distURL,
							 final String pathstr, final String requestjsonstr,
							 final String responsejsonstr) {

		// Only a null URL is rejected here; true means the thread was started, not that the post
		// succeeded, and the response is dropped.
		if (distURL == null)
			return false;

		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject param = new JSONObject();

				// If a put fails, the trace is printed and the object is still sent with whatever
				// fields were added.
				try {
					param.put("pathstr", pathstr);
					param.put("requestjsonstr", requestjsonstr);
					param.put("responsejsonstr", responsejsonstr);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				httprequest(distURL, "POST", param.toString(), null);

			}
		}).start();

		return true;
	}

	public String httprequest(String urlstr, String mothod, String body,
							  String charset) {
		String result = "";
		try {

			HttpURLConnection conn;
			HttpsURLConnection connhttps;

			// A null or empty charset falls back to NetUtils.defultcharset.
			if (StringUtils.isEmpty(charset))
				charset = NetUtils.defultcharset;

			// The HTTPS helper is chosen only when the URL's scheme is "https:".
			if (!urlstr.startsWith("https:")) {
				conn = NetHttpUtils.getconnect(urlstr);
				NetHttpUtils.dealdate(body, mothod, charset, conn);
				result = NetHttpUtils.tail(conn);
			} else {
				connhttps = NetHttpsUtils.getconnect(urlstr);
				NetHttpsUtils.dealdate(body, mothod, charset, connhttps);
				result = NetHttpsUtils.tail(connhttps);
			}
		} catch (Exception e) {
			// Any exception is printed and the method returns an empty string, so callers cannot
			// tell an empty body from a failure.
			e.printStackTrace();
		}
		return result;
	}

}
