/*
 * Lets a signed-in user change the password. A click first checks for a network; tijiao then
 * requires all three fields to be filled and the two new entries to match before it sends userId,
 * oldpwd and newpwd to /user/cpwd.json. On a zero retcode the stored login state is reset and the
 * login screen is opened. A second route, run, posts the change through changePwd and reports back
 * through the handler with message codes 0, 1 and ERR_DIALOG. That route relies on flag being true
 * and on showDialog having created the dialog that the handler dismisses.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class XiugaimimaAct extends Activity implements Runnable, View.OnClickListener {

	private EditText jiumima_et;
	private EditText xinmima_et;
	private EditText querenmima_et;
	private Button tijiao;
	private String jiumima;
	private String xinmima;
	private String querenmima;
	private Map<String, String> map;
	private String userID;
	private boolean flag;
	private boolean isConn;
	/**
	 * Message code for a failed request; run sends it whenever changePwd returns null.
	 */
	private final int ERR_DIALOG = 4;
	private LoadDialog dialog;
	private SharedPreferences sp;
	private boolean isConnect;
	/**
	 * Every message first dismisses dialog, so showDialog must have run before any message
	 * arrives. Code 0 shows the server text and returns to LoginAct, code 1 only shows the text,
	 * and ERR_DIALOG opens the error dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dialog.dismiss();
			Bundle b = msg.getData();
			String xiugaimimaContent = b.getString("Msg");
			switch (msg.what) {
			case 0:
				Toast.makeText(XiugaimimaAct.this, xiugaimimaContent,
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(XiugaimimaAct.this, LoginAct.class);// intent用于从一个activity跳转到另一个activity
				intent.putExtra("isConn", isConnect);
				// If a LoginAct is already in the task, CLEAR_TOP finishes the activities above
				// it, this one included, instead of stacking a new login screen on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				XiugaimimaAct.this.startActivity(intent);
				break;
			case 1:
				Toast.makeText(XiugaimimaAct.this, xiugaimimaContent,
						Toast.LENGTH_SHORT).show();
				break;
			case ERR_DIALOG:
				Tool.errDialog(XiugaimimaAct.this);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiugaimima);

		jiumima_et = (EditText) findViewById(R.id.jiumima);
		xinmima_et = (EditText) findViewById(R.id.xinmima);
		querenmima_et = (EditText) findViewById(R.id.querenxinmima);
		tijiao = (Button) findViewById(R.id.xiugaimima_tijiao);

		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userID = sp.getString("userID", "");
		System.out.println("userID=" + userID);

		isConn = getIntent().getBooleanExtra("isConn", false);
		tijiao.setOnClickListener(this);
	}

	public void onClick(View view) {

		// Checked on every click. The result is also kept in isConnect, which is later passed to
		// LoginAct.
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			switch (view.getId()) {
			case R.id.xiugaimima_tijiao:
				tijiao();
				break;

			}
		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void run() {
		System.out.println("flag=" + flag);
		// The body runs once each time flag is true, because it clears flag at the end. A "Result"
		// of "0" in the parsed reply is treated as success.
		while (flag) {
			String xml = changePwd(jiumima, xinmima, userID);
			if (xml != null) {
				map = Tool.jsonParse(Tool.xmlParse(xml));
				Message msg = handler.obtainMessage();
				if (map.get("Result").equals("0")) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
				Bundle b = new Bundle();
				b.putString("Msg", map.get("Msg"));
				msg.setData(b);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag = false;
		}

	}

	public void showDialog() {// 直接显示读入框
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
	}

	private void tijiao() {
		jiumima = jiumima_et.getText().toString().trim();
		xinmima = xinmima_et.getText().toString().trim();
		querenmima = querenmima_et.getText().toString().trim();

		isConnect = Tool.checkNet(this);

		if (isConnect) {
			// The fields were trimmed above, so a field holding only spaces counts as empty and is
			// rejected here.
			if (!(("").equals(jiumima)) && !(("").equals(xinmima))
					&& !(("").equals(querenmima))) {
				if (xinmima.equals(querenmima)) {

					flag = true;
					
					ServerConnect change_service = new ServerConnect(this, "/user/cpwd.json"){

						@Override
						public void reflashUI(Map<String, Object> map) {

							// Only a zero retcode is acted on; any other code leaves the screen
							// open with no message.
							if((Integer) map.get("retcode") == 0) {
								sp = getSharedPreferences("userInfo", MODE_PRIVATE);
								String userName = sp.getString("userName", "");
								sp = getSharedPreferences("userInfo", MODE_PRIVATE);
								// userID and userName are written back unchanged, while the saved
								// password and both login check boxes are cleared, so the next
								// login needs the new password typed in.
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("isLogin", false);
								editor.putString("userID", userID);
								editor.putString("userName", userName);
								editor.putString("password", "");
								editor.putBoolean("autoLogin_checked", false);
								editor.putBoolean("recordPwd_checked", false);
								editor.commit();
								Intent intent = new Intent(XiugaimimaAct.this,
										LoginAct.class);// intent用于从一个activity跳转到另一个activity
								intent.putExtra("isConn", isConnect);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								XiugaimimaAct.this.startActivity(intent);
								Toast.makeText(XiugaimimaAct.this, "密码修改成功",
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					String[] params = {"userId=" + userID, "oldpwd=" + jiumima, "newpwd=" + xinmima};
					change_service.execute(params);
				} else {
					Toast.makeText(this, "2次输入的新密码不一致", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, "您有漏填的部分哦！请填写完整后再试", Toast.LENGTH_SHORT)
						.show();
			}

		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Posts the three values plus a fixed guid as a UTF-8 form with a 5000 ms connection timeout.
	 * It returns the body only for HTTP 200; any other status or an exception returns null, which
	 * run turns into ERR_DIALOG.
	 */
	public String changePwd(String oldpassword, String newpassword,
			String userid) {
		String result;
		String path = "http://www.service-host.example/services/userservice.asmx/ChangeUserPwd";

		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("oldpassword", oldpassword));
		params.add(new BasicNameValuePair("newpassword", newpassword));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("guid",
				"YOUR_SERVICE_GUID"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient client = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
			HttpResponse response = client.execute(request);

			int res = response.getStatusLine().getStatusCode();
			System.out.println("changePwd's res=" + res);
			if (res == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity);
				System.out.println("changePwd's result=" + result);
				return result;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}
}
