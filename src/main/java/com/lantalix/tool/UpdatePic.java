/*
 * Uploads one image file as a multipart POST, with mUserId and mSimg_code in the query, when run
 * on a worker thread. The result goes to an optional Handler: what=3 with the file path when
 * retcode is 0, and what=2 with a message for any other code or failure. retcode -1 starts
 * LoginAct and finishes the context, which must then be an Activity. Without a Handler no result
 * is reported, and the retcode is not acted on.
 */
package com.lantalix.tool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lantalix.activity2.LoginAct;
import com.zijunlin.Zxing.Demo.view.Time;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePic implements Runnable {

	String mFilePath;
	Handler mHandler;
	String mUserId;
	String mSimg_code;
	Context mContext;
	public UpdatePic(Context context,String filepath,String userid,String simg_code){

		mContext = context;
		mFilePath = filepath;
		mUserId = userid;
		mSimg_code = simg_code;
		
	}
	/**
	 * Only this constructor sets mHandler; with the other one, every report in post and run is
	 * skipped.
	 */
	public UpdatePic(Context context,String filepath,String userid,String simg_code,Handler handler) {
		mContext = context;
		mFilePath = filepath;
		mUserId = userid;
		mSimg_code = simg_code;
		mHandler = handler;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String post(Context context,String pathToOurFile, String userId,String simg_code) throws ClientProtocolException, IOException,
			JSONException {

		Log.e("error", Time.getTime(System.currentTimeMillis()) + "=========post开始");

		BasicHttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		// Connect and read timeouts are 3000 ms each, so a slow response to a large file can time
		// out; run then reports what=2.
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		httpclient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
		
		// userId and simg_code are concatenated without URL encoding, so a value containing "&" or
		// a space changes the query.
		HttpPost httppost = new HttpPost("http://api.shop-portal.example/Shop/shop_imgs_update.json?userId="+userId+"&simg_code="+simg_code+"&appkey=YOUR_APP_KEY&sig=dddddddddd&");
		File file = new File(pathToOurFile);

		MultipartEntity mpEntity = new MultipartEntity();
		ContentBody cbFile = new FileBody(file);
		// The file is sent in the part named "filename".
		mpEntity.addPart("filename", cbFile);

		httppost.setEntity(mpEntity);

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity resEntity = response.getEntity();

		String json = "";
		if (resEntity != null) {

			json = EntityUtils.toString(resEntity, "utf-8");
			try {
			JSONObject jsonObject = new JSONObject(json);
			// Everything below, including the retcode -1 login redirect, runs only when a Handler
			// was given.
			if (mHandler != null) {
				Message msg1 = new Message();

				
				// A missing or non-numeric retcode makes getInt throw; the catch below then
				// reports "上传失败".
				if (jsonObject.getInt("retcode") == 0) {
					msg1.what = 3;
					msg1.obj = pathToOurFile;
					mHandler.sendMessage(msg1);
				}else if(jsonObject.getInt("retcode")==-1){
					// 返回-1时重新登录
					Intent intent = new Intent(context,LoginAct.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// If context is not an Activity, the cast below throws after LoginAct has
					// already started, and the catch reports failure.
					context.startActivity(intent);
					((Activity)context).finish();	
				} else {
					msg1.what = 2;
					msg1.obj = jsonObject.getString("msg");
					mHandler.sendMessage(msg1);
				}
			}
			} catch (Exception e) {
				Log.e("error", e.toString() + "----上传失败");
				e.printStackTrace();
				if (mHandler != null) {
					Message msg1 = new Message();
					msg1.what = 2;
					msg1.obj = "上传失败";
					
					mHandler.sendMessage(msg1);
				}
			}

		} else {
			// With no response body, json stays "" and a what=2 failure is sent.
			if (mHandler != null) {
				Message msg1 = new Message();
				msg1.what = 2;
				msg1.obj = "上传失败";
				mHandler.sendMessage(msg1);
			}
			Log.e("error", "resEntity是空的----上传失败");
		}
		if (resEntity != null) {
			// Consuming the body before shutdown releases the connection, since a new client is
			// created for every call.
			resEntity.consumeContent();
		}

		httpclient.getConnectionManager().shutdown();
		Log.e("error", Time.getTime(System.currentTimeMillis()) + "=========结束返回数据");
		// run ignores this value; results reach callers only through the Handler.
		return json;
	}

	@Override
	public void run() {
		try {
			post(mContext,mFilePath, mUserId,mSimg_code);
		} catch (Exception e) {
			Log.e("data", e.toString() + "==================错误信息");
			e.printStackTrace();
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = "上传失败";
				mHandler.sendMessage(msg);
			}

		}

	}
}
