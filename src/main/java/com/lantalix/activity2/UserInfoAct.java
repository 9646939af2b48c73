/*
 * Shows the logged-in user's profile read-only and offers a button that opens the merchant edit
 * screen. onCreate binds the views, reads userID from the "userInfo" preferences and, when the
 * device is online, asks ServerConnect for "/user/info.json". Its reflashUI callback builds a
 * UserDetailInfo into the shared info field and pushes it to the views through setTextToView. A
 * second route, run with the static getUserDetailInfo and jsonParse, fetches the same data by HTTP
 * POST and reports through handler. handler dismisses the dialog opened by showDialog, so
 * showDialog must run before any message arrives. XiugaiInfoAct reuses both static helpers.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.UserDetailInfo;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoAct extends Activity implements Runnable, OnClickListener {
	private TextView realName;
	private TextView account;
	private TextView chikaleixing;
	private TextView shouji;
	private TextView yonghujifen;
	private TextView district;
	private TextView email;
	private TextView shenfenzheng;
	private TextView xiangxidizhi;
	private Button xiugaishanghuxinxi;
	
	/**
	 * Set true in onCreate only when online; run loops while it is true and clears it at the end
	 * of the pass, so one run performs at most one fetch.
	 */
	private boolean flag;
	private UserDetailInfo info;
	private LoadDialog dialog;
	
	private String userID; 
	private SharedPreferences sp;
	private boolean isConn;
	private boolean isConnect;
	
	/**
	 * Message code run sends when the fetch returned null; code 0 means info has been filled.
	 */
	private final int ERR_DIALOG = 4;
	
	/**
	 * Built with the no-argument constructor, so messages are handled on the thread that created
	 * the activity. Every message first dismisses dialog, which must already exist.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			switch (msg.what) {
			case 0:
				if (info != null)
					setTextToView();
				break;
			case ERR_DIALOG:
				Tool.errDialog(UserInfoAct.this);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_act);
		init();
		
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// With no stored id this is an empty string, and the request below still goes out with an
		// empty userId.
		userID = sp.getString("userID", "");
		System.out.println("userID=" + userID);
		
		isConn = getIntent().getBooleanExtra("isConn", false);
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			flag = true;
			
			ServerConnect info_service = new ServerConnect(UserInfoAct.this, "/user/info.json"){
				@Override
				public void reflashUI(Map<String, Object> result) {
					// Only retcode 0 fills info; any other code leaves the views as they were.
					if((Integer)result.get("retcode") == 0){
						Map<String, Object> infos = JSONToJava.parseJava(result.get("data").toString());
						info = new UserDetailInfo();
						info.setUser_name((String) infos.get("user_name"));
						// The server's card field becomes the login name, which setTextToView
						// shows in the account view.
						info.setLogin_name((String) infos.get("card"));
						info.setUser_type((String) infos.get("user_type"));
						info.setUser_tel((String) infos.get("user_tel"));
						// Concatenation turns whatever type the score arrives as into text, e.g.
						// 120 becomes "120"; a missing score becomes the text "null".
						info.setUser_score(""+infos.get("user_score"));
						info.setSex((String) infos.get("sex"));
						info.setUser_email((String) infos.get("user_email"));
						info.setShenfenzheng((String) infos.get("shenfenzheng"));
						info.setAddress((String) infos.get("address"));
						info.setUser_district((String) infos.get("district"));
						
						setTextToView();
					}
				}
			};
			// Arguments are key=value strings; only the user id is needed for this request.
			info_service.execute("userId="+userID);
		} else {
			Toast.makeText(UserInfoAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	public void init() {
		xiugaishanghuxinxi = (Button) findViewById(R.id.btn_xiugaishanghu);
		xiugaishanghuxinxi.setOnClickListener(this);
		realName = (TextView) findViewById(R.id.realname);
		account = (TextView) findViewById(R.id.account);
		chikaleixing = (TextView) findViewById(R.id.chikaleixing);
		shouji = (TextView) findViewById(R.id.shouji);
		yonghujifen = (TextView) findViewById(R.id.yonghujifen);
		district = (TextView) findViewById(R.id.sex);
		email = (TextView) findViewById(R.id.email);
		shenfenzheng = (TextView) findViewById(R.id.shenfenzheng);
		xiangxidizhi = (TextView) findViewById(R.id.xiangxidizhi);
	}

	public void setTextToView() {
		realName.setText(info.getUser_name());
		account.setText(info.getLogin_name());
		chikaleixing.setText(info.getUser_type());
		shouji.setText(info.getUser_tel());
		yonghujifen.setText(info.getUser_score());
		district.setText(info.getUser_district()); // 该控件显示的是地区
		email.setText(info.getUser_email());
		shenfenzheng.setText(info.getShenfenzheng());
		xiangxidizhi.setText(info.getAddress());
	}

	@Override
	public void onClick(View v) {
		// Connectivity is checked again on each tap because it may have changed since onCreate;
		// the fresh result goes to the edit screen as isConn.
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			switch (v.getId()) {
			case R.id.btn_xiugaishanghu:
				Intent intent = new Intent(UserInfoAct.this,XiugaiShangHuInfoAct.class);
				intent.putExtra("isConn", isConnect);
				// CLEAR_TOP reuses an instance already on the back stack and finishes the
				// activities above it instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
		} else {
			Toast.makeText(UserInfoAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void run() {
		System.out.println("flag=" + flag);
		while (flag) {
			String xmlStr = getUserDetailInfo(userID);
			if (xmlStr != null) {
				// The response is first passed through Tool.xmlParse, and the text it returns is
				// parsed as JSON. info is written here and read by handler only after sendMessage.
				info = jsonParse(Tool.xmlParse(xmlStr));
				Message msg = handler.obtainMessage();
				msg.what = 0;
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag = false;
		}
	}

	public void showDialog() {
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
	}

	/**
	 * 通过userID获取用户详细信息
	 * @param userid 用户ID
	 */
	public static String getUserDetailInfo(String userid) {

		HttpPost httpPost = new HttpPost("http://service.example/services/userservice.asmx/GetUserDetailInfoById");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The request is form-encoded with the user id and a fixed guid field.
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("guid", "YOUR_GUID"));

		try {

			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpClient httpClient = new DefaultHttpClient();
			// Only connection setup is limited, to 5000 ms; no limit on reading the response is
			// set here.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					5000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getUserDetailInfo's res=" + res);
			// Any status other than 200 falls through to null, as do the caught exceptions, so
			// callers test a single failure value.
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("getUserDetailInfo's result=" + result);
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

	public static UserDetailInfo jsonParse(String result) {
		UserDetailInfo info = new UserDetailInfo();
		JSONObject object;
		try {
			// A missing key makes getString throw. The catch keeps the fields set before that key,
			// so a partly filled object is returned rather than null. District is never read here.
			object = new JSONObject(result);
			info.setUser_name(object.getString("user_name"));
			info.setLogin_name(object.getString("login_name"));
			info.setUser_type(object.getString("user_type"));
			info.setUser_tel(object.getString("user_tel"));
			info.setUser_score(object.getString("user_score"));
			info.setSex(object.getString("sex"));
			info.setUser_email(object.getString("user_email"));
			info.setShenfenzheng(object.getString("shenfenzheng"));
			info.setAddress(object.getString("address"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
