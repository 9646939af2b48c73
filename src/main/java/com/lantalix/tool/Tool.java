/*
 * Static helpers shared across the app: service endpoint constants and preference keys, a
 * digits-only check, connectivity and external-storage checks, a SAX parse driven by UserHandler,
 * extraction of Result and Msg from JSON, a network-error dialog, and a signed form POST. No
 * method keeps state between calls; each builds its own parser, map or HTTP client. HttpContent
 * performs blocking network I/O, so it must not be called on the UI thread.
 */
package com.lantalix.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lantalix.server.HMACSHA1;
import com.lantalix.xmlparser.UserHandler;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tool {

	/**
	 * version接口
	 */
	public final static String version_Interface_Name = "http://open.download-portal.example/20/app/down.html";
	/**
	 * user接口名称
	 */
	public final static String user_Interface_Name = "http://www.shop-portal.example/services/userservice.asmx";

	/**
	 * product接口名称
	 */
	public final static String product_Interface_Name = "http://www.shop-portal.example/services/ProductService.asmx";
	/**
	 * order接口名称
	 */
	public final static String order_Interface_Name = "http://www.shop-portal.example/services/OrderService.asmx";

	/**
	 * record接口名称
	 */
	public final static String record_Interface_Name = "http://www.shop-portal.example/services/ShopService.asmx";

	public final static String AOU_GUID = "YOUR_APP_GUID";

	// 首选项名称
	public static final String file_Name = "userInfo";

	// 首选项保存的是否保持用户名信息
	public static final String save_Name = "userName";

	/**
	 * 判断字符串是否为数字
	 */
	public static boolean isNumeric(String str) {

		// matches() requires the whole string to be digits, and "*" allows zero digits. So "123"
		// and "" return true, "12a" and "-1" return false, and a null str throws from matcher().
		Pattern pattern = Pattern.compile("[0-9]*");

		return pattern.matcher(str).matches();
	}

	/**
	 * check网络状态
	 */
	public static boolean checkNet(Context context) {
		// flag stays false unless every check below passes.
		boolean flag = false;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cwjManager != null) {
				NetworkInfo info = cwjManager.getActiveNetworkInfo();
				// Both isConnected() and state CONNECTED must hold; a network that is still
				// connecting counts as offline.
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as lacking permission to query the connectivity service, is
			// reported as no network rather than thrown.
			return false;
		}
		return flag;
	}

	/**
	 * xml解析
	 * 
	 * @param xmlStr
	 *            源数据
	 * @return 要的数据
	 */
	public static String xmlParse(String xmlStr) {
		String result = null;
		// The string is encoded with the platform default charset before the SAX parser reads the
		// bytes.
		byte[] xml = xmlStr.getBytes();
		ByteArrayInputStream in = new ByteArrayInputStream(xml);
		UserHandler userHandler = new UserHandler();
		// 实例化一个解析工厂
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 禁止解析外部实体；不支持时按原方式解析
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		// newSAXParser is called only after the features are set, because a parser takes the
		// factory's settings at creation.
		try {
			// 从工厂中得到一个sax解析器
			SAXParser parser = factory.newSAXParser();
			// 调用parser的parse方法完成对一个xml文档的解析
			parser.parse(in, userHandler);
			// 关闭数据流通道
			in.close();
		} catch (Exception e) {
			// A parse error is only printed. The method still returns whatever UserHandler.getData
			// yields after the partial parse.
			e.printStackTrace();
		}

		result = userHandler.getData();
		System.out.println("xmlParse's result=" + result);
		return result;
	}

	/**
	 * 解析返回的json，取出Result和Msg
	 */
	public static Map<String, String> jsonParse(String result) {
		// The map is returned even on failure. If "Result" is missing, neither key is present; if
		// only "Msg" is missing, the map holds just "Result". Callers must check for the keys.
		Map<String, String> map = new HashMap<String, String>();
		JSONObject jsonObject;

		try {
			jsonObject = new JSONObject(result);
			map.put("Result", jsonObject.getString("Result"));
			map.put("Msg", jsonObject.getString("Msg"));

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return map;

	}

	/**
	 * 弹出错误对话框
	 */
	public static void errDialog(Context context) {
		// The button's listener is empty; pressing it just dismisses the dialog. The context must
		// be able to host a window, such as an Activity.
		new AlertDialog.Builder(context)
				.setTitle("温馨提示")
				.setMessage("网络连接异常，请检查一下您的网络")
				.setPositiveButton("返回", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();

	}

	/**
	 * 检测sdcard是否已挂载
	 */

	public static boolean isHaveSDCard() {
		// Only MEDIA_MOUNTED counts, so a card mounted read-only returns false.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	public static String HttpContent(String data, String userId) throws ConnectException {

		// result stays null for every failure except a ConnectException, which is rethrown.
		String result = null;

		// The signed string is exactly the path and query that go into the URL, with sig appended
		// afterwards, so both come from the same buffer.
		StringBuffer sBuffer = new StringBuffer("/shop/info_introduct_update.json");
		sBuffer.append("?");
		sBuffer.append("userId="+userId);
		sBuffer.append("&");
		sBuffer.append("AppKey=YOUR_APP_KEY");

		// Spaces are removed only from the signed copy; the URL below uses the buffer unchanged.
		String sig = HMACSHA1.getHMACSHA1(sBuffer.toString().replace(" ", ""),
				null);

		HttpPost httpPost = new HttpPost("http://api.shop-portal.example" + sBuffer.toString() + "&sig=" + sig);

		List<NameValuePair> parmas = new ArrayList<NameValuePair>();
		// The text travels as the s_desc form field, URL-encoded as UTF-8.
		parmas.add(new BasicNameValuePair("s_desc", data));

		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(parmas, "utf-8");

			httpPost.setEntity(entity);
			HttpParams httpParams = new BasicHttpParams();
			// Both the connect and read timeouts are 40000 ms, 40 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 40000);
			HttpConnectionParams.setSoTimeout(httpParams, 40000);

			HttpClient client = new DefaultHttpClient(httpParams);

			HttpResponse httpResponse = client.execute(httpPost);

			result = EntityUtils.toString(httpResponse.getEntity());

		} catch (ConnectException e) {
			// Only ConnectException reaches the caller. Timeouts and other I/O or protocol errors
			// fall into the empty catch and yield null.
			throw e;
		} catch (Exception e) {
		}

		return result;

	}

}
