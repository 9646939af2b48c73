/*
 * Runs a signed GET against the shop API off the UI thread and handles the JSON reply back on the
 * UI thread. doInBackground builds a query from the execute() arguments, adds the app key and
 * signature, and returns the body only on HTTP 200. onPostExecute parses that body and, depending
 * on retcode, calls the subclass's reflashUI, shows the server's msg, or sends the user to
 * LoginAct.
 */
package com.lantalix.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

public abstract class ServerConnectNodialog extends AsyncTask<String, Integer, String>{

	private Context context;
	
	private String api_path;
	/**
	 * Created in onPreExecute, which AsyncTask runs before doInBackground, and later only
	 * dismissed; onPostExecute dereferences it, so the task must be started through execute().
	 */
	LoadDialog dialog;
	
	public ServerConnectNodialog(Context context,String api_path){
		this.context = context;
		this.api_path = api_path;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		// A null result from a network failure or a non-200 status is ignored silently, while an
		// empty body reaches the err_server toast at the end.
		if(result != null&&!result.equals("")){
			Map<String,Object> map = JSONToJava.parseJava(result);
			if(map == null || !(map.get("retcode") instanceof Integer)){
				Toast.makeText(context, context.getString(R.string.err_server), Toast.LENGTH_LONG).show();
				return;
			}
			int retcode = (Integer) map.get("retcode");
			// The next branch also calls reflashUI after its toast, so a subclass cannot tell
			// success from failure unless it checks retcode itself; any unlisted code only toasts
			// msg.
			if( 0==retcode|889==retcode){
				//成功获取数据
				reflashUI(map);
			}
			else if(333==retcode|538==retcode|533==retcode|1000==retcode|403==retcode){
			//失败获取数据
				Toast.makeText(context, (CharSequence) map.get("msg"), Toast.LENGTH_SHORT).show();
				reflashUI(map);
			}
			else if(-1==retcode){
				//token不对需要重新登录
				Intent intent = new Intent(context,LoginAct.class);
				// The cast below requires context to be an Activity; CLEAR_TOP closes activities
				// above an existing LoginAct in the task, and the current screen is finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				((Activity)context).finish();
			}
			else{
			//请求有问题
				Toast.makeText(context, (CharSequence) map.get("msg"), Toast.LENGTH_SHORT).show();
			}
		}else if(result != null){
			Toast.makeText(context, context.getString(R.string.err_server), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPreExecute() {
		dialog = new LoadDialog(context,R.style.dialog);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... params) {
		if(params!=null){
			StringBuffer url = new StringBuffer(api_path);
			url.append("?");
			for(String param:params){
				// skip parameters without a value
				if(param.trim().indexOf("=")!=param.trim().length()-1){
				url.append(param);
				url.append("&");
				}
			}
			url.append("AppKey=");
			url.append("YOUR_APP_KEY");
			// Spaces are stripped from the whole path and query, values included, before signing,
			// so the signed text matches what is sent; the host is added afterwards, and sig is
			// appended last and is not itself signed.
			String api = url.toString().replace(" ", "");
			String sig = HMACSHA1.getHMACSHA1(api,null);
			HttpGet request = new HttpGet("http://api.shop.example"+api+"&sig="+sig);
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect and read limits are 5000 ms; a timeout arrives as IOException and
			// the method returns null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}
			}  catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		return null;
	}

	public abstract void reflashUI(Map<String, Object> map);
}
