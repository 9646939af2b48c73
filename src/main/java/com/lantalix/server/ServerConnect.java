/*
 * AsyncTask that shows a loading dialog, then fetches a signed GET URL built from the task's
 * String arguments. The URL is built the same way as in MoreServerConnect, with 5-second connect
 * and read timeouts. doInBackground returns the body only for HTTP 200, otherwise null.
 * onPostExecute dismisses the dialog and parses the JSON. It then picks one path on retcode:
 * refresh, toast and refresh, toast only, or redirect to login. Subclasses supply reflashUI.
 */
package com.lantalix.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lantalix.activity2.LoginAct;
import com.lantalix.activity2.R;
import com.lantalix.zidingyi.LoadDialog;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/*
 * 异步数据传输
 */
public abstract class ServerConnect extends AsyncTask<String, Integer, String> {
	/**
	 * Created in onPreExecute, which AsyncTask runs before doInBackground, so it is non-null in
	 * onPostExecute.
	 */
	LoadDialog dialog;
	private Context context;
	private String api_path;// api路径

	public ServerConnect(Context context, String api_path) {
		this.context = context;
		this.api_path = api_path;
	}

	@Override
	protected void onPostExecute(String result) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// A null result, from a failed request or a non-200 status, only dismisses the dialog.
		if (result != null) {
			if (!result.equals("")) {

				Map<String, Object> map = JSONToJava.parseJava(result);
				if (map == null || !(map.get("retcode") instanceof Integer)) {
					Toast.makeText(context, context.getString(R.string.err_server),
							Toast.LENGTH_LONG).show();
					return;
				}
				int retcode = (Integer) map.get("retcode");

				// -8888, 0 and 889 count as success and refresh with no message.
				if (retcode == -8888 | retcode == 0|retcode == 889) {
					reflashUI(map);
				} else if (retcode == 333 | retcode == 538|retcode == 533 | retcode == 1000| retcode == 403) {

					// For 333, 538, 533, 1000 and 403, the server's msg is shown and the UI is
					// still refreshed.
					Toast.makeText(context, (CharSequence) map.get("msg"),
							Toast.LENGTH_SHORT).show();
					reflashUI(map);
				} else if (retcode == -1) {
					// The context must be an Activity; it is finished after LoginAct starts.
					Intent i = new Intent(context, LoginAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
					((Activity) context).finish();
				} else {
					// Any other retcode only shows msg, and reflashUI is not called.
					Toast.makeText(context, (CharSequence) map.get("msg"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, context.getString(R.string.err_server),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onPreExecute() {
		dialog = new LoadDialog(context, R.style.dialog);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... params) {
		HttpResponse response;
		if (params != null) {
			// Calling execute() with no arguments gives an empty array, so the URL becomes
			// "api_path?AppKey=...".
			StringBuffer url = new StringBuffer(api_path);
			url.append("?");
			
			for (String str:params) {
				//过滤掉空参数，如delete=
				if (!(str.trim().indexOf("=")==str.trim().length()-1)){
					url.append(str);
					url.append("&");
				}
			}
			url.append("AppKey=");
			url.append("YOUR_APP_KEY");
			String api = url.toString();
			api = api.replace(" ", "");
			// As in MoreServerConnect, the string signed is the path and query without the host.
			String sig = HMACSHA1.getHMACSHA1(api, null);

			Log.d("api", api);
			Log.d("sig", "http://api.service.example" + api + "&sig=" + sig);
			HttpGet get;
			get = new HttpGet("http://api.service.example" + api + "&sig=" + sig);

			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);

			try {
				response = client.execute(get);
				// Any other status falls through and returns null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					return EntityUtils.toString(response.getEntity());
				}
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	abstract public void reflashUI(Map<String, Object> map);
}
