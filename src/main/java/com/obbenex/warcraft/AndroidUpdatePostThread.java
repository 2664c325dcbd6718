/*
 * Sends info, and the pairs added with AddString, to a URL on a background thread. The flag, the
 * "true"/"false" second entry of PostInfo, chooses the method: true posts the pairs as a form
 * body, false sends them as the query of a GET. m_bComplete turns true when run finishes, so
 * callers can poll it.
 */
package com.obbenex.warcraft;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AndroidUpdatePostThread extends Thread {

	public boolean m_bComplete = false;

	String m_strURL;
	boolean m_bPost;
	StringBuilder m_strParams = new StringBuilder();

	public AndroidUpdatePostThread(String strURL, boolean bPost, String strInfo) {
		m_strURL = strURL;
		m_bPost = bPost;
		AddString("info", strInfo);
	}

	public void AddString(String strKey, String strValue) {
		if (m_strParams.length() > 0) {
			m_strParams.append('&');
		}
		m_strParams.append(URLEncoder.encode(strKey, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(strValue, StandardCharsets.UTF_8));
	}

	@Override
	public void run() {

		m_bComplete = false;

		try {
			String strURL = m_bPost ? m_strURL : m_strURL + (m_strURL.contains("?") ? "&" : "?") + m_strParams;
			HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
			if (m_bPost) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(m_strParams.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_bComplete = true;
	}
}
