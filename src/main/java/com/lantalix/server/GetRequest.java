/*
 * Sends a signed HTTP GET on a background thread and returns the body on the UI thread.
 * doInBackground turns mUrl and the map into a query that ends in AppKey, removes spaces, signs
 * that path and query with HMACSHA1, then puts host in front and appends sig. onPostExecute passes
 * a non-null body to PostListener. ErrorHandler sends IO and connect-timeout failures to
 * PostErrorListener, and errorSent stops onPostExecute from reporting them again as no network. A
 * null context blocks only the onPostExecute callbacks.
 */
package com.lantalix.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lantalix.tool.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class GetRequest extends AsyncTask<String, Integer, String> {
	Context mContext;

	String mUrl;
	Map<String, Object> mMap;
	PostListener mPostListener;
	PostErrorListener mPostErrorListener;
	String host = Constants.HOSTADDRESS;
	ErrorHandler mHandler;
	boolean isEncry;
	/** 出错已由 mHandler 报过，onPostExecute 不再报“无网络” */
	boolean errorSent;

	/**
	 * Call this before execute, because doInBackground reads host when it builds the request.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	protected void onPostExecute(String result) {

		if (mContext != null) {
			if (result == null) {

				if (mPostErrorListener != null && !errorSent)
					mPostErrorListener.error(PostErrorListener.WITHOUT_NETWORK_ERROR, PostErrorListener.ERROR_WITHOUT_NETWORK);

			} else {
				if (mPostListener != null) {
					mPostListener.onResponse(result);
				}
			}
		}
	}

	public GetRequest(Context context, String url, Map<String, Object> map,
			boolean isEncry, PostListener postListener,
			PostErrorListener postErrorListener) {
		mContext = context;
		mUrl = url;
		mMap = map;
		this.isEncry = isEncry;
		mPostListener = postListener;
		mPostErrorListener = postErrorListener;
		// A Handler binds to the Looper of the thread that creates it, so build the task on the
		// main thread if error callbacks must run there.
		mHandler = new ErrorHandler();

	}

	public GetRequest(Context context, String url, Map<String, Object> map,
			PostListener postListener, PostErrorListener postErrorListener) {
		this(context, url, map, true, postListener, postErrorListener);
	}

	private class ErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Codes 1 and 2 match the ones posted in doInBackground; msg.obj + "" turns a null
			// exception message into the text "null".
			switch (msg.what) {
			case 1:
				// error
				if (mPostErrorListener != null)
					mPostErrorListener.error(PostErrorListener.IO_ERROR, msg.obj + "");
				break;
			case 2:
				// timeout
				if (mPostErrorListener != null)
					mPostErrorListener.error(PostErrorListener.TIMEOUT_ERROR, msg.obj + "");
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... arg0) {

		BasicHttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 50000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		// Both values are milliseconds: 50 s to connect, 5 s to wait for data. A read that runs
		// past 5 s throws a plain IOException and is reported as IO_ERROR, not TIMEOUT_ERROR.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String result = null;
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		StringBuffer sb = new StringBuffer(mUrl);
		sb.append("?");
		if (mMap != null && mMap.size() > 0) {

			for (Map.Entry<String, Object> entry : mMap.entrySet()) {
				try {
					// Keys are added as they are, and values are URL-encoded as UTF-8. Each pair
					// ends with '&', which is why AppKey follows with no separator. Pairs come in
					// the map's iteration order, and that order is part of the signed text.
					sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue() + "", "UTF-8") + "&");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.println("%s:%s", entry.getKey(), entry.getValue() + "");
			}
		}
	
		sb.append("AppKey=");
		sb.append(Constants.APP_KEY);
		String api = sb.toString();
		// This runs after encoding, so it only removes spaces left in mUrl or in keys. Example:
		// "/user/info.json" with {uid=5} becomes "/user/info.json?uid=5&AppKey=<key>".
		api = api.replace(" ", "");
		String sig = HMACSHA1
				.getHMACSHA1(api, null);

		// The signature covers only the path and query, not the host, so setHost leaves sig
		// unchanged.
		HttpGet httpGet = new HttpGet(host + api + "&sig=" + sig);
		Log.println("url=%s", host + api + "&sig=" + sig);
		try {
			HttpResponse response = httpclient.execute(httpGet);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				result = EntityUtils.toString(resEntity, "UTF-8");
				Log.println("result=%s", result);
			}
			if (resEntity != null) {
				resEntity.consumeContent();
			}
		} catch (UnsupportedEncodingException e) {
			// This case and ClientProtocolException leave result null without setting errorSent,
			// so onPostExecute reports them as no network.
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (ConnectTimeoutException e) {
			// This catch must come before the IOException catch, because ConnectTimeoutException
			// is a subclass of it. errorSent is set before the message is posted, so onPostExecute
			// does not add a second report.
			e.printStackTrace();
			errorSent = true;
			Message msg = mHandler.obtainMessage();
			msg.obj = e.getMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);

		} catch (IOException e) {
			e.printStackTrace();
			errorSent = true;
			Message msg = mHandler.obtainMessage();
			msg.obj = e.getMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;

	}
}
