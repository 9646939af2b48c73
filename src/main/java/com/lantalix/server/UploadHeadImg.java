/*
 * Uploads a local image file as multipart POST to the signed up_pic endpoint and reports the
 * outcome to an optional Handler. doInBackground reports a missing file or a timeout right away
 * and sets failSent. onPostExecute, which skips any failure already reported, parses the returned
 * text as JSON and sends UPLOAD_SUCCESS or UPLOAD_ERROR with the JSON string, or UPLOAD_FAIL when
 * the text does not parse.
 */
package com.lantalix.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lantalix.tool.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadHeadImg extends AsyncTask<String, Integer, String>{
	/**
	 * Values of Message.what: SUCCESS when retcode is 0, ERROR for any other or missing retcode,
	 * FAIL when the file is missing or the reply does not parse, TIMEOUT on a connect or read
	 * timeout.
	 */
	public static final int UPLOAD_SUCCESS = 0;
	public static final int UPLOAD_FAIL = 1;
	public static final int UPLOAD_TIMEOUT = 2;
	public static final int UPLOAD_ERROR = 3;
	Context mContext;
	Handler mHandler;
	String mFilePath;
	String mUserId;
	/** 失败已在 doInBackground 里报过，onPostExecute 不再报第二次 */
	boolean failSent;

	/**
	 * Without a handler, the upload still runs but no outcome is reported to anyone.
	 */
	public UploadHeadImg(Context context,String filePath,String userId){
		mContext = context;
		mFilePath = filePath;
		mUserId = userId;
	}
	
	public UploadHeadImg(Context context,String filePath,String userId,Handler handler){
		mContext = context;
		mFilePath = filePath;
		mUserId = userId;
		mHandler = handler;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (failSent) {
			return;
		}
		try {
			// Throws on null or "". For example, an IOException path leaves json as "" with
			// failSent false, which lands in the catch and sends UPLOAD_FAIL.
			JSONObject result_json = new JSONObject(result);
			if(mHandler != null){
				Message msg = new Message();
				// A reply without retcode defaults to -1 and is reported as UPLOAD_ERROR.
				if(result_json.optInt("retcode", -1)==0){
					msg.what = UPLOAD_SUCCESS;
					msg.obj = result_json.toString();
					mHandler.sendMessage(msg);
				}
				else{
					msg.what = UPLOAD_ERROR;
					msg.obj = result_json.toString();
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(mHandler != null){
				Message msg = new Message();
				msg.what = UPLOAD_FAIL;
				msg.obj = "上传失败";
				mHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 100000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		//Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 100000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String json = "";
		// Uses the same signing scheme as the GET task: path plus userId and AppKey, spaces
		// removed (including any in userId), signed without the host, with sig appended after the
		// host.
		StringBuffer sb = new StringBuffer("/user/up_pic.json");
		sb.append("?userId="+mUserId);
		sb.append("&AppKey=");
		sb.append("YOUR_APP_KEY");
		String api = sb.toString();
		api = api.replace(" ", "");
		String sig = HMACSHA1.getHMACSHA1(api,null);
		String http ="http://api.shop.example"+api+"&sig="+sig;
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		HttpPost httppost = new HttpPost(http);
		
		File file = new File(mFilePath);
		if(file.exists()){
			Log.i("exists");
			Log.i("file=%s", mFilePath);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// The file is sent as a single part named "filename".
			builder.addPart("filename", new FileBody(file));
			HttpEntity mpEntity = builder.build();
			try {
				httppost.setEntity(mpEntity);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				Log.println(response.getStatusLine().toString());
				if(resEntity != null){
					json = EntityUtils.toString(resEntity, "utf-8");
					Log.println(json+"@@@@@@@@@@");
				}
				if(resEntity != null){ 
					resEntity.consumeContent(); 
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				failSent = true;
				if(mHandler != null){
					Message msg = new Message();
					msg.what = UPLOAD_TIMEOUT;
					msg.obj = "连接超时";
					mHandler.sendMessage(msg);
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				failSent = true;
				if(mHandler != null){
					Message msg = new Message();
					msg.what = UPLOAD_TIMEOUT;
					msg.obj = "连接超时";
					mHandler.sendMessage(msg);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path through the request, so connections are released after
				// success or failure.
				httpclient.getConnectionManager().shutdown();
			}
		}
		else{
			// Read by onPostExecute, which AsyncTask runs after doInBackground returns, so the
			// missing-file failure is not reported twice.
			failSent = true;
			if(mHandler != null){
				Message msg = new Message();
				msg.what = UPLOAD_FAIL;
				msg.obj = "文件不存在";
				mHandler.sendMessage(msg);
			}
			json = null;
		}
		return json; 
	}
}
