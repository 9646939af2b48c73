/*
 * Runs one signed GET request off the main thread and hands the parsed result back through a
 * Handler. setParams must run first: it builds the request path and shows the loading dialog. run
 * then downloads the body into a cache file and reads it back as UTF-8 text. It parses that text
 * into a map and turns its retcode into a message code. The Handler, on its own thread, dismisses
 * the dialog and then shows a toast, an error dialog or the login screen, or calls the subclass's
 * reflashUI with the map.
 */
package com.lantalix.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lantalix.activity2.LoginAct;
import com.lantalix.activity2.R;
import com.lantalix.tool.Tool;
import com.lantalix.zidingyi.LoadDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;

/*
 * 在线程中请求接口，结果通过Handler回到主线程处理
 */
public abstract class MoreServerConnect implements Runnable {
	/**
	 * Parsed response, written on the worker thread and read by the Handler once the message
	 * arrives.
	 */
	Map<String, Object> map;
	/**
	 * Created only in setParams, so run and handleMessage need setParams to have been called with
	 * a non-null array first.
	 */
	LoadDialog dialog;
	/**
	 * Starts as the empty string; if the download throws, it keeps its old value, and an empty
	 * value ends in message 2.
	 */
	private String result = "";
	private Context context;
	private String api_path;// api路径
	private String path;// 网址

	/**
	 * A Handler built with no Looper binds to the thread that constructs this object, so
	 * construction must happen on the UI thread for the toasts and activity calls below.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Codes come from doInBackground: 0 is retcode 0, -1 is retcode -1, 3 is 510, 4 is 600
			// or 533, 1 is any other retcode, and 2 is an empty or unparseable reply.
			switch (msg.what) {
			case 0:
				reflashUI(map);
				break;
			case 1:
				// The shop image list refreshes without showing the server's msg toast.
				if (!"/shop/shop_imgs_list.json".equals(api_path)) {
					Toast.makeText(context, (CharSequence) map.get("msg"),
							Toast.LENGTH_SHORT).show();
				}
				reflashUI(map);
				break;
			case 2:
				Tool.errDialog(context);
				break;
			case -1:// 登陆异常
				// The context is cast to Activity, so it must be one; that activity is finished
				// once login starts.
				Intent i = new Intent(context, LoginAct.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
				((Activity) context).finish();
				break;
			case 3:
				reflashUI(map);
				break;
			case 4:
				if (!"/shop/shop_imgs_list.json".equals(api_path)) {
					Toast.makeText(context, R.string.list_end,
							Toast.LENGTH_SHORT).show();
				}
				// On the end-of-list codes, only the log endpoint still gets a UI refresh.
				if ("/user/log.json".equals(api_path)) {
					reflashUI(map);
				}
				break;

			default:
				break;
			}
		}
	};

	public MoreServerConnect(Context context, String api_path) {
		this.context = context;
		this.api_path = api_path;
	}

	public void setApi_path(String api_path) {
		this.api_path = api_path;
	}

	/**
	 * Builds "api_path?p1&p2&AppKey=..." with spaces removed, then signs that string without the
	 * host. Example: with "id=5", "name=" and "", only "id=5&" is kept. "name=" ends in '=', and
	 * "" has indexOf -1 equal to length-1 of -1.
	 */
	public void setParams(String ...params) {
		if (params != null) {
			StringBuffer url = new StringBuffer(api_path);
			url.append("?");
			for (String str:params) {
				if (!(str.trim().indexOf("=")==str.trim().length()-1)){
					url.append(str);
					url.append("&");
				}
			}
			url.append("AppKey=");
			url.append("YOUR_APP_KEY");

			String api = url.toString();
			      Log.e("################URL", api);
			api = api.replace(" ", "");
			
			// The signature covers only the path and query, so the host must be added after
			// signing.
			String sig = HMACSHA1.getHMACSHA1(api, null);

			path = "http://api.service.example" + api
					+ "&sig=" + sig;
			      Log.i("path=",path);
			dialog = new LoadDialog(context, R.style.dialog);
			dialog.show();
		}
	}

	@Override
	public void run() {
		doInBackground();

	}

	/**
	 * The body goes to a file named json in the cache dir, overwritten on each call, and is then
	 * read back through the same 4 KB buffer.
	 */
	protected void doInBackground() {
		URL url;
		URLConnection connection = null;
		File file;
		InputStream is = null;
		FileOutputStream bOut = null;
		FileInputStream fIn = null;
		int bytes_read = 0;
		try {
			try {
				url = new URL(path);
				connection = url.openConnection();
				connection.connect();
				connection.setConnectTimeout(5000);
				is = connection.getInputStream();
				file = new File(context.getCacheDir() + "/json");
				bOut = new FileOutputStream(file);
				byte[] buffer = new byte[1024 * 4];
				while ((bytes_read = is.read(buffer)) > 0) {
					bOut.write(buffer, 0, bytes_read);
				}
				bOut.flush();
				bOut.close();
				fIn = new FileInputStream(file);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				while ((bytes_read = fIn.read(buffer)) > 0) {
					b.write(buffer, 0, bytes_read);
				}
				// Decoded as UTF-8 whatever charset the server declares.
				result = EncodingUtils.getString(b.toByteArray(), HTTP.UTF_8);
				Log.d("result", result);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bOut != null) {
					try {
						bOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fIn != null) {
					try {
						fIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			if (result != null && !result.equals("")) {
				map = JSONToJava.parseJava(result);
				// A reply with no integer retcode is treated the same as an empty one: error
				// dialog.
				if (map == null || !(map.get("retcode") instanceof Integer)) {
					handler.sendEmptyMessage(2);
					return;
				}
				int retcode = (Integer) map.get("retcode");

				if (0 == retcode) {
					handler.sendEmptyMessage(0);
				} else if (-1 == retcode) {
					handler.sendEmptyMessage(-1);
				} else if ((510 == retcode)) {
					handler.sendEmptyMessage(3);
				} else if ((retcode == 600) | (533 == retcode)) {
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(1);
				}
				return;
			} else if (result == null) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(2);
			}
		}

		catch (Exception e) {
			Log.e("data", "====" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called on the Handler's thread with the parsed map.
	 */
	abstract public void reflashUI(Map<String, Object> map);

}
