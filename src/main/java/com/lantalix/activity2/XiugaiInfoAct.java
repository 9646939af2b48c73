/*
 * Lets the user edit their profile and submit the changes. onCreate binds the views, fills the sex
 * spinner and reads userID. When online, it loads the current profile through ServerConnect
 * "/user/info.json" into info, which setTextToView copies into the edit fields. Tapping submit
 * calls xiugai, which trims and validates the input into the String fields, posts it to
 * "/user/update.json" and returns to UserInfoAct on retcode 0. run is a second route: it fetches
 * with UserInfoAct's static helpers while flag is set and submits with XiugaiUserInfo while flag2
 * is set, reporting to handler with codes 0, 1, 2 and ERR_DIALOG.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class XiugaiInfoAct extends Activity implements Runnable, OnClickListener {
	private Button back;
	private EditText realName_et;
	private EditText shouji_et;
	private Spinner sex_spinner;
	private EditText email_et;
	private EditText shenfenzheng_et;
	private EditText xiangxidizhi_et;
	private Button tijiao;

	/**
	 * Each flag gates one pass of its loop in run and is cleared after that pass. flag is set in
	 * onCreate when online; flag2 is set by xiugai only after validation passes.
	 */
	private boolean flag, flag2;
	private UserDetailInfo info;
	private LoadDialog dialog;
	
	private String userID; 
	private SharedPreferences sp;
	private boolean isConn;
	private boolean isConnect;

	private Map<String, String> map;
	/**
	 * Snapshot of the form taken by xiugai. run passes these to XiugaiUserInfo, so xiugai must
	 * have filled them before the flag2 loop runs.
	 */
	private String realName, shouji, sex, email, shenfenzheng, xiangxidizhi;
	private ArrayAdapter<String> adapter;
	private final int ERR_DIALOG = 4;
	
	/**
	 * Dismisses dialog first for every message, so showDialog must have run. Code 0 fills the
	 * form, 1 and 2 report an update result, and ERR_DIALOG reports a failed request.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			switch (msg.what) {
			case 0:
				if (info != null)
					setTextToView();
				break;
			// Update accepted: shows the server's message and returns to the profile screen,
			// reusing an existing instance via CLEAR_TOP.
			case 1:
				Toast.makeText(XiugaiInfoAct.this, msg.getData().getString("Msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(XiugaiInfoAct.this, UserInfoAct.class);
				intent.putExtra("isConn", isConnect);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			// Update refused: only the server's message is shown, and the user stays on the form.
			case 2:
				Toast.makeText(XiugaiInfoAct.this, msg.getData().getString("Msg"), Toast.LENGTH_SHORT).show();
				break;
			case ERR_DIALOG:
				Tool.errDialog(XiugaiInfoAct.this);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiugaiinfo);
		init();
		setSpinner();
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userID = sp.getString("userID", "");
		System.out.println("userID=" + userID);
		
		isConn = getIntent().getBooleanExtra("isConn", false);
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			flag = true;
			
			ServerConnect info_service = new ServerConnect(XiugaiInfoAct.this, "/user/info.json"){
				@Override
				public void reflashUI(Map<String, Object> result) {
					if((Integer)result.get("retcode") == 0){
						Map<String, Object> infos = JSONToJava.parseJava(result.get("data").toString());
						info = new UserDetailInfo();
						info.setUser_name((String) infos.get("user_name"));
						info.setLogin_name((String) infos.get("card"));
						info.setUser_type((String) infos.get("user_type"));
						info.setUser_tel((String) infos.get("user_tel"));
						info.setUser_score(""+infos.get("user_score"));
						info.setSex((String) infos.get("sex"));
						info.setUser_email((String) infos.get("user_email"));
						info.setShenfenzheng((String) infos.get("shenfenzheng"));
						info.setAddress((String) infos.get("address"));
						
						setTextToView();
					}
				}
			};
			info_service.execute("userId="+userID);
		} else {
			Toast.makeText(XiugaiInfoAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	public void init() {
		realName_et = (EditText) findViewById(R.id.xiugai_realname);
		shouji_et = (EditText) findViewById(R.id.xiugai_shouji);
		sex_spinner = (Spinner) findViewById(R.id.xiugai_sex);
		email_et = (EditText) findViewById(R.id.xiugai_email);
		shenfenzheng_et = (EditText) findViewById(R.id.xiugai_shenfenzheng);
		xiangxidizhi_et = (EditText) findViewById(R.id.xiugai_xiangxidizhi);
		tijiao = (Button) findViewById(R.id.xiugai_tijiao);
		tijiao.setOnClickListener(this);
	}

	private void setSpinner() {
		// Fixes positions 0 and 1; setTextToView finds the selection by comparing these exact
		// strings with the profile's sex.
		String[] sexArr = new String[] { "男", "女" };
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sexArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sex_spinner.setAdapter(adapter);
	}

	private void setTextToView() {
		realName_et.setText(info.getUser_name());
		shouji_et.setText(info.getUser_tel());
		email_et.setText(info.getUser_email());
		shenfenzheng_et.setText(info.getShenfenzheng());
		xiangxidizhi_et.setText(info.getAddress());

		// Selects the item equal to info's sex. If nothing matches, or sex is null, the spinner
		// keeps its current selection.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(info.getSex())) {
				sex_spinner.setSelection(i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			switch (v.getId()) {
			case R.id.xiugai_tijiao:
				xiugai();
				break;
			}
		} else {
			Toast.makeText(XiugaiInfoAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void run() {
		System.out.println("flag=" + flag);
		while (flag) {
			String xmlStr = UserInfoAct.getUserDetailInfo(userID);
			if (xmlStr != null) {
				info = UserInfoAct.jsonParse(Tool.xmlParse(xmlStr));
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

		System.out.println("flag2=" + flag2);
		while (flag2) {
			String xmlStr = XiugaiUserInfo(realName, sex, shenfenzheng,xiangxidizhi, shouji, email, userID);
			if (xmlStr != null) {
				map = Tool.jsonParse(Tool.xmlParse(xmlStr));
				Message msg = handler.obtainMessage();
				// Result "0" maps to code 1 (success) and anything else to code 2; both carry the
				// server's Msg text in the bundle.
				if (map.get("Result").equals("0"))
					msg.what = 1;
				else
					msg.what = 2;
				Bundle data = new Bundle();
				data.putString("Msg", map.get("Msg"));
				msg.setData(data);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag2 = false;
		}
	}

	public void showDialog() {
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
	}

	private void xiugai() {
		// Text fields are trimmed, so input made only of whitespace counts as empty in the checks
		// below; the spinner value is taken as is.
		realName = realName_et.getText().toString().trim();
		shouji = shouji_et.getText().toString().trim();
		sex = sex_spinner.getSelectedItem().toString();
		email = email_et.getText().toString().trim();
		shenfenzheng = shenfenzheng_et.getText().toString().trim();
		xiangxidizhi = xiangxidizhi_et.getText().toString().trim();

		System.out.println("realName=" + realName + ",shouji=" + shouji
				+ ",sex=" + sex + ",email=" + email + ",shenfenzheng="
				+ shenfenzheng + ",xiangxidizhi=" + xiangxidizhi);

		isConnect = Tool.checkNet(this);
		if (isConnect) {
			// Name and phone are required; email, ID number and address may be left empty.
			if ("".equals(realName) || "".equals(shouji)) {
				Toast.makeText(XiugaiInfoAct.this, "真实姓名和手机号不能为空哦", Toast.LENGTH_SHORT).show();
			} else {
				
				//判断身份证号码格式是否正确
				if (!shenfenzheng.equals("")) {
					// Requires six leading digits (first 1-9, second 0-7), a birth date in 19xx or
					// 20xx, three digits and an optional final digit or X, so 17 or 18 characters
					// in all. Day 31 is allowed only in months 01, 03, 05, 07, 08, 10 and 12.
					// February allows days 01-28, and 29 only in leap years, e.g. 19960229 and
					// 20000229 pass but 19990229 and 19000229 fail.
					String exp = "^[1-9][0-7]\\d{4}(((19|20)\\d{2}(0[13-9]|1[012])(0[1-9]|[12]\\d|30))|((19|20)\\d{2}(0[13578]|1[02])31)|((19|20)\\d{2}02(0[1-9]|1\\d|2[0-8]))|((19|20)([13579][26]|[2468][048]|0[48])0229)|(20000229))\\d{3}(\\d|X|x)?$";

					 Pattern pattern= Pattern.compile(exp,
					 Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(shenfenzheng);
					// Because the pattern is anchored with ^ and $, find succeeds only when the
					// whole trimmed string matches.
					if (!matcher.find()) {
						Toast.makeText(XiugaiInfoAct.this, "身份证号码格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Lets a later pass of run perform the submission through XiugaiUserInfo.
				flag2 = true;
				
				ServerConnect update_service = new ServerConnect(XiugaiInfoAct.this, "/user/update.json"){
					@Override
					public void reflashUI(Map<String, Object> result) {
						// Only retcode 0 navigates back to UserInfoAct, passing the connectivity
						// result taken in xiugai as isConn.
						if((Integer)result.get("retcode") == 0){
							Intent intent = new Intent(XiugaiInfoAct.this, UserInfoAct.class);
							intent.putExtra("isConn", isConnect);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				};
				// Sends the trimmed form under the server's key names: id_card carries the ID
				// number and address carries the detailed address.
				update_service.execute(
						"userId="+userID,
						"username="+realName,
						"tel="+shouji,
						"sex="+sex,
						"email="+email,
						"id_card="+shenfenzheng,
						"address="+xiangxidizhi
						);
			}
		} else {
			Toast.makeText(XiugaiInfoAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	public String XiugaiUserInfo(String username, String sex,
			String shenfenzheng, String address, String tel, String email,
			String userid) {
		// Follows the same pattern as UserInfoAct.getUserDetailInfo. It sends a form-encoded POST
		// with a fixed guid and a 5000 ms connect timeout. It returns the body only on status 200,
		// and null on any other status or a caught exception.
		HttpPost httpPost = new HttpPost("http://service.example/services/userservice.asmx/UpdateUserInfo");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("sex", sex));
		params.add(new BasicNameValuePair("shenfenzheng", shenfenzheng));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("guid", "YOUR_GUID"));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					5000);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("XiugaiUserInfo's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("XiugaiUserInfo's result=" + result);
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
