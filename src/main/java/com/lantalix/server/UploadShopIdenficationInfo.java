/*
 * Uploads a shop application to the server in the background. The constructor copies every text
 * field of an ApplyShopInfo, and setisAlterInfo picks the endpoint. doInBackground then puts those
 * fields into a signed query string and sends the licence and ID card images as a multipart POST
 * body. The raw reply text goes to onPostExecute, which turns it into a Handler message carrying
 * one of the four UPLOAD_ codes. The failSent flag is set on the worker thread and links the two
 * steps, so a timeout that was already reported is not reported again.
 */
package com.lantalix.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.tool.MyLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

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
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class UploadShopIdenficationInfo extends AsyncTask<String, Integer, String> {

	/**
	 * These are the values of Message.what sent to the handler: SUCCESS for retcode 0, ERROR for
	 * any other retcode, FAIL when the reply is not JSON, and TIMEOUT when the connection or the
	 * read times out.
	 */
	public static final int UPLOAD_SUCCESS = 0;
	public static final int UPLOAD_FAIL = 1;
	public static final int UPLOAD_TIMEOUT = 2;
	public static final int UPLOAD_ERROR = 3;

	/**
	 * This is null when the shorter constructor is used, and then the outcome is reported to no
	 * one.
	 */
	Handler mHandler;

	Context mContext;
	private String pathlicense_path, pathfront_path, pathback_path;

	private ApplyShopInfo shopInfo;
	private String s_name_string, store_name_string, s_link_name_string,
			s_sex_string, s_pindao_string, s_province_string,
			s_city_string, s_district_string, s_latitude_string,
			s_longitute_string, s_address_string, s_tel_string,
			s_code_string, salesman_name_string, salesman_tel_string,
			s_link_string;
	
	private boolean isAlter;
	private boolean isPerfect;
	private String userId;
	/** 超时已在 doInBackground 里报过，onPostExecute 不再报第二次 */
	private boolean failSent;
	
	
	/** 是否是修改审核信息 */
	public void setisAlterInfo(boolean isAlter, boolean isPerfect){
		// Both flags are read in doInBackground, so this must be called before execute. When it is
		// not called, both stay false and a new application is sent.
		this.isAlter = isAlter;
		this.isPerfect = isPerfect;
	}

	public UploadShopIdenficationInfo(Context context, String pathlicense,
			String pathfront, String pathback, ApplyShopInfo shopinfo) {
		this.mContext = context;
		pathlicense_path = pathlicense;
		pathfront_path = pathfront;
		pathback_path = pathback;
		shopInfo = shopinfo;
		
		// The fields are read once here, so changes made to shopInfo after construction are not
		// uploaded.
		s_name_string = shopInfo.getS_name();
		store_name_string = shopInfo.getStore_name();
		s_link_name_string = shopInfo.getS_link_name();
		s_sex_string = shopInfo.getS_link_sex();
		s_pindao_string = shopInfo.getS_type();
		s_province_string = shopInfo.getS_province();
		s_city_string = shopInfo.getS_city();
		s_district_string = shopInfo.getS_district();
		s_latitude_string = shopInfo.getLatitude();
		s_longitute_string = shopInfo.getLongitude();
		s_address_string = shopInfo.getS_address();
		s_tel_string = shopInfo.getS_tel();
		s_code_string = shopInfo.getS_code();
		salesman_name_string = shopInfo.getSalesman_name();
		salesman_tel_string = shopInfo.getSalesman_tel();
		s_link_string = shopInfo.getS_link();
	}

	public UploadShopIdenficationInfo(Context context, String pathlicense,
			String pathfront, String pathback, ApplyShopInfo shopinfo,
			Handler handler) {
		this.mContext = context;
		pathlicense_path = pathlicense;
		pathfront_path = pathfront;
		pathback_path = pathback;
		shopInfo = shopinfo;
		
		s_name_string = shopInfo.getS_name();
		store_name_string = shopInfo.getStore_name();
		s_link_name_string = shopInfo.getS_link_name();
		s_sex_string = shopInfo.getS_link_sex();
		s_pindao_string = shopInfo.getS_type();
		s_province_string = shopInfo.getS_province();
		s_city_string = shopInfo.getS_city();
		s_district_string = shopInfo.getS_district();
		s_latitude_string = shopInfo.getLatitude();
		s_longitute_string = shopInfo.getLongitude();
		s_address_string = shopInfo.getS_address();
		s_tel_string = shopInfo.getS_tel();
		s_code_string = shopInfo.getS_code();
		salesman_name_string = shopInfo.getSalesman_name();
		salesman_tel_string = shopInfo.getSalesman_tel();
		s_link_string = shopInfo.getS_link();

		this.mHandler = handler;
	}

	/** 查询参数值按 UTF-8 编码，空格、&、= 和中文原样送达 */
	private static String encode(String value) {
		try {
			// Appending empty text turns null into the word null, so a missing field is sent as
			// that word instead of throwing. For example, a space in a value is sent as a plus
			// sign and an ampersand as %26, so neither can split the query.
			return URLEncoder.encode(value + "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// doInBackground has already sent UPLOAD_TIMEOUT. Returning here keeps the handler from
		// also getting UPLOAD_FAIL for the empty reply.
		if (failSent) {
			return;
		}
		try {
			// After any other network failure, result is the empty string, so this throws and the
			// catch reports UPLOAD_FAIL.
			JSONObject jsonObject = new JSONObject(result);
			if (mHandler != null) {
				Message msg = new Message();
				// A missing retcode reads as -1 and counts as UPLOAD_ERROR. In both cases the
				// whole reply is passed as msg.obj, so the caller can read the server message.
				if (0 == jsonObject.optInt("retcode", -1)) {
					msg.what = UPLOAD_SUCCESS;
					msg.obj = jsonObject.toString();
					mHandler.sendMessage(msg);
				} else {
					msg.what = UPLOAD_ERROR;
					msg.obj = jsonObject.toString();
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mHandler != null) {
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
		//请求超时处理
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和 Socket 超时 
		HttpConnectionParams.setConnectionTimeout(httpParameters, 1000 * 120);
		// Both the connect limit and the read limit are 120 seconds (1000 * 120 ms).
		HttpConnectionParams.setSoTimeout(httpParameters, 1000 * 120);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		String json = "";
		
		StringBuffer sb = null;
		// isAlter together with isPerfect selects the v2 upload, isAlter alone selects the modify
		// call, and neither selects a new application.
		if (isAlter) {
			if (isPerfect) {
				sb = new StringBuffer("/shop/apply_upload_v2.json");
			} else {
				sb = new StringBuffer("/shop/apply_modify.json");
			}
		} else {
			sb = new StringBuffer("/shop/apply_new.json");
		}
		
		// Every field is URL-encoded, so the query stays one well-formed string for both the
		// signature and the request.
		sb.append("?store_name=" + encode(this.store_name_string));
		sb.append("&salesman_name=" + encode(salesman_name_string));
		sb.append("&c_card=" + encode(salesman_tel_string));//手机号码
		sb.append("&s_link=" + encode(s_link_string));
		sb.append("&s_link_name=" + encode(s_link_name_string));
		sb.append("&s_link_sex=" + encode(s_sex_string));
		sb.append("&s_name=" + encode(s_name_string));
		sb.append("&s_type=" + encode(s_pindao_string));
		sb.append("&s_province=" + encode(s_province_string));
		sb.append("&s_city=" + encode(s_city_string));
		sb.append("&s_district=" + encode(s_district_string));
		sb.append("&s_address=" + encode(s_address_string));
		sb.append("&s_tel=" + encode(s_tel_string));
		sb.append("&s_code=" + encode(s_code_string));
		sb.append("&longitude=" + encode(s_longitute_string));
		sb.append("&latitude=" + encode(s_latitude_string));
		
		// Only edits carry the stored user ID. It falls back to empty text when none is stored,
		// and it is appended without encoding.
		if (isAlter) {
			SharedPreferences sp = mContext.getSharedPreferences("userInfo",
					Context.MODE_PRIVATE);
			userId = sp.getString("userID", "");
			sb.append("&userId="+userId);
		}
		
		sb.append("&AppKey="+"YOUR_APP_KEY");

		String api = sb.toString();
		// Spaces are stripped before signing, and the same stripped string is sent, so the signed
		// text and the request match.
		api = api.replace(" ", "");
		// The signature covers the path and the query, AppKey included, and is added last as sig.
		String sig = HMACSHA1.getHMACSHA1(api, null);
		String http = "https://api.shop.example" + api + "&sig=" + sig;

		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httppost = new HttpPost(http);

		// 只记录路径，不记录含 AppKey 和签名的参数
		MyLog.i("IA","http" + http.substring(0, http.indexOf('?')));

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();

		// In this branch each path is passed to File directly, while the other branch first skips
		// null or empty paths. In both branches a file that does not exist is left out of the body
		// instead of failing the request.
		if (isAlter && isPerfect) {
			File file = new File(pathlicense_path);
			if (file.exists()) {
				builder.addPart("licence_img", new FileBody(file));
			}
			file = new File(pathfront_path);
			if (file.exists()) {
				builder.addPart("idcard_positive_img", new FileBody(file));
			}
			file = new File(pathback_path);
			if (file.exists()) {
				builder.addPart("idcard_negative_img", new FileBody(file));
			}

		} else {
			if (!TextUtils.isEmpty(pathlicense_path)) {
				File file = new File(pathlicense_path);
				if (file.exists()) {
					builder.addPart("licence_img", new FileBody(file));
				}
			}
			if (!TextUtils.isEmpty(pathfront_path)) {
				File file = new File(pathfront_path);
				if (file.exists()) {
					builder.addPart("idcard_positive_img", new FileBody(file));
				}
			}
			if (!TextUtils.isEmpty(pathback_path)) {
				File file = new File(pathback_path);
				if (file.exists()) {
					builder.addPart("idcard_negative_img", new FileBody(file));
				}
			}
		}

		HttpEntity mpEntity = builder.build();

		try {
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				// The reply stays the empty string when the response has no entity.
				json = EntityUtils.toString(resEntity, "utf-8");
			}
			if (resEntity != null) {
				resEntity.consumeContent();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			//连接超时
			failSent = true;
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = UPLOAD_TIMEOUT;
				msg.obj = "连接超时";
				mHandler.sendMessage(msg);
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			//连接超时
			failSent = true;
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = UPLOAD_TIMEOUT;
				msg.obj = "连接超时";
				mHandler.sendMessage(msg);
			}
		} catch (UnsupportedEncodingException e) {
			// Other failures are only printed. json stays empty, and onPostExecute then reports
			// UPLOAD_FAIL.
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A new client is created for each task, so its connections are shut down whatever the
			// outcome.
			httpclient.getConnectionManager().shutdown();
		}
		

		return json;
	}

}
