/*
 * Drives a password-reset screen: the user enters a card number or phone number, requests an SMS
 * verification code, then submits that code with a new password. The click handler issues
 * asynchronous ServerConnect requests and stores the token from the code response in f_signauth,
 * which the submit step requires and sends back. A phone-number pattern decides whether the input
 * is used as a phone directly or is first resolved to a phone by a card lookup. A second path does
 * the same steps with blocking HTTP posts on a worker thread: run(), the HTTP helpers, jsonParse
 * and the Handler report progress through message codes. After a successful reset the saved login
 * preferences are cleared and the login screen is brought to the top.
 */
package com.lantalix.activity2;

import android.annotation.SuppressLint;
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
import java.util.HashMap;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码页:输入卡号（或手机号），点击获取，（获取UserID，根据UserID发送验证码到电话）输入验证码和新密码
 */

@SuppressLint("HandlerLeak")
public class ZhaomimaAct extends Activity implements Runnable, View.OnClickListener {

	private EditText kahao_et, yanzhengma_et, xinmima_et;
	private Button huoqu, tijiao, back;
	private String kahao, yanzhengma, xinmima, userID;
	/**
	 * isConn comes from the launching intent, and isConnect holds the latest Tool.checkNet result,
	 * which is forwarded to LoginAct. flag and flag2 each let one loop in run() execute once, and
	 * jsonParse sets isGetId.
	 */
	private boolean isConn, isConnect, flag, flag2, isGetId;
	/**
	 * Shared by the steps of run(), which clears it and replaces it with each newly parsed
	 * response.
	 */
	private Map<String, String> map;
	private LoadDialog dialog;
	/**
	 * Message code that makes the Handler show Tool.errDialog; it is kept apart from the codes 0,
	 * 1 and 2 that run() also posts.
	 */
	private final int ERR_DIALOG = 4;
	private SharedPreferences sp;
	/**
	 * Phone number returned by the card lookup; the code request uses it when the input is not a
	 * phone number.
	 */
	private String tel = "";
	/**
	 * Token taken from the data field of a verification-code response; it stays empty until a
	 * request returns retcode 0, and submit refuses to proceed while it is empty.
	 */
	private String f_signauth = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhaomima);
		kahao_et = (EditText) findViewById(R.id.zhaomima_kahao);
		yanzhengma_et = (EditText) findViewById(R.id.zhaomima_yanzhengma);
		xinmima_et = (EditText) findViewById(R.id.zhaomima_xinmima);
		huoqu = (Button) findViewById(R.id.zhaomima_dianjihuoqu);
		tijiao = (Button) findViewById(R.id.zhaomima_tijiao);
		back = (Button) findViewById(R.id.zhaomima_back);
		// Defaults to false when the extra is absent, so a launch without it shows the no-network
		// toast.
		isConn = getIntent().getBooleanExtra("isConn", false);
		if (!isConn) {
			Toast.makeText(ZhaomimaAct.this, "当前没有网络连接", Toast.LENGTH_SHORT)
					.show();
		}
		huoqu.setOnClickListener(this);
		tijiao.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhaomima_dianjihuoqu:
			userID = "";
			// kahao keeps the value read here, and submit reuses it, so editing the field after
			// requesting a code does not change the identifier that submit sends.
			kahao = kahao_et.getText().toString().trim();
			System.out.println("kahao=" + kahao);
			isConnect = Tool.checkNet(ZhaomimaAct.this);
			if (isConnect) {
				if(!"".equals(kahao)){
					flag = true;
					// Input of eleven digits starting with 1 goes straight to the code request;
					// anything else is treated as a card number.
					if (isPhoneNumberValid(kahao)) {
						ServerConnect verification_code = new ServerConnect(
								ZhaomimaAct.this,
								"/system/verification_code.json") {
							@Override
							public void reflashUI(Map<String, Object> map) {
								// Only retcode 0 counts as success; otherwise nothing is shown and
								// f_signauth keeps its previous value.
								if (((Integer)map.get("retcode")) == 0) {
									// The toast drops the last six characters of msg; for a
									// 20-character message it shows characters 0 to 13.
									Toast.makeText(ZhaomimaAct.this,
											map.get("msg")
											.toString()
											.subSequence(0, map.get("msg").toString().length() - 6),
											Toast.LENGTH_LONG).show();
									f_signauth = map.get("data")
											.toString();
								}
							}
						};
						verification_code.execute("c_type=forget", "c_tel="
								+ kahao);
					} else {
						// The requests are chained: the card lookup's callback reads the phone
						// from data and only then issues the code request, so the code request
						// never starts before the lookup has answered.
						ServerConnect tel_service = new ServerConnect(
								ZhaomimaAct.this, "/user/tel.json") {
							@Override
							public void reflashUI(Map<String, Object> map) {
								tel = map.get("data").toString();
								ServerConnect verification_code = new ServerConnect(
										ZhaomimaAct.this,
										"/system/verification_code.json") {
									@Override
									public void reflashUI(
											Map<String, Object> map) {
										if (((Integer)map.get("retcode")) == 0) {
											Toast.makeText(ZhaomimaAct.this,
													map.get("msg").toString().subSequence(0, map.get("msg").toString().length()-6),
													Toast.LENGTH_LONG).show();
											f_signauth = map.get("data")
													.toString();
										}
									}
								};
								verification_code.execute("c_type=forget",
										"c_tel=" + tel);

							}
						};
						tel_service.execute("card=" + kahao);
					}
				}else{
					Toast.makeText(ZhaomimaAct.this, "卡号或手机号不能为空",
							Toast.LENGTH_SHORT).show();
				}
			} else {

				Toast.makeText(ZhaomimaAct.this, "当前没有网络连接",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.zhaomima_tijiao:
			xinmima = xinmima_et.getText().toString().trim();
			yanzhengma = yanzhengma_et.getText().toString().trim();
			// The password and code are masked in the log; userID still holds its value from
			// before this click.
			System.out.println("userID=" + userID + ",xinmima=***"
					+ ",yanzhengma=***");
			// userID takes the token from the code request, so the emptiness check below is what
			// forces a code request before any submit.
			userID = f_signauth;
			isConnect = Tool.checkNet(ZhaomimaAct.this);
			if (isConnect) {
				if(!"".equals(userID)){
					if(!"".equals(xinmima)&&!"".equals(yanzhengma)){
						flag2 = true;
						ServerConnect forget_service = new ServerConnect(ZhaomimaAct.this, "/user/forget_pwd.json"){

							@Override
							public void reflashUI(Map<String, Object> map) {
								Toast.makeText(ZhaomimaAct.this, map.get("msg").toString(), Toast.LENGTH_LONG).show();
								// On success the stored login state and password are reset and
								// kahao is kept as userName. CLEAR_TOP together with finish()
								// leaves LoginAct on top of the stack.
								if (((Integer) map.get("retcode")) == 0) {
									//重置登录信息（登录状态，userid)并记住账号，其余所有checkbox都默认未选中;
									//进入登录页面
									sp = ZhaomimaAct.this.getSharedPreferences("userInfo",
											MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putBoolean("isLogin", false);
									editor.putString("userID", "");
									editor.putString("userName", kahao);
									editor.putString("password", "");
									editor.putBoolean("autoLogin_checked", false);
									editor.putBoolean("recordPwd_checked", false);
									editor.commit();
									Intent intent = new Intent(ZhaomimaAct.this,
											LoginAct.class);
									intent.putExtra("isConn", isConnect);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									ZhaomimaAct.this.finish();
								}
							}};
						// The same phone test as in the request step picks f_tel or f_card, so the
						// server receives the identifier as the same kind it was requested with.
						if (isPhoneNumberValid(kahao)) {
							forget_service.execute("f_tel=" + kahao, "f_pwd=" + xinmima, "f_sign=" + yanzhengma, "f_signauth="+f_signauth);
						}else{
							forget_service.execute("f_card=" + kahao, "f_pwd=" + xinmima, "f_sign=" + yanzhengma, "f_signauth="+f_signauth);
						}
					}else{
						Toast.makeText(ZhaomimaAct.this, "新密码或者验证码不能为空哦", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ZhaomimaAct.this, "请先按\"点击获取\"按钮获取验证码", Toast.LENGTH_SHORT).show();
				}
				
			} else {
				Toast.makeText(ZhaomimaAct.this, "当前没有网络连接",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.zhaomima_back:
			// Leaves without any request; CLEAR_TOP plus finish() returns to an existing LoginAct
			// instead of stacking a new one.
			Intent intent = new Intent(ZhaomimaAct.this, LoginAct.class);
			intent.putExtra("isConn", isConnect);
			// 使用这个方法启动Activity并将当前Activity全部弹出
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ZhaomimaAct.this.finish();
			break;
	

		}

	}

	@Override
	public void run() {
		System.out.println("flag=" + flag);
		// The body runs at most once per call, because flag is cleared at its end.
		while (flag) {
			String xmlStr = getUserID(kahao);
			if (xmlStr != null) {
				// jsonParse sets isGetId as a side effect; the next line depends on that.
				map = jsonParse(Tool.xmlParse(xmlStr));
				// The id branch is taken only when the lookup response contained id; otherwise its
				// Msg goes out with code 1.
				if (isGetId) {
					// 初始化userID
					userID = map.get("id");
					System.out.println("userID=" + userID);
					// 发送短信到电话
					xmlStr = sendMsgToTel(userID);
					System.out.println("map's size=" + map.size());
					map.clear();
					if (xmlStr != null) {
						// The SMS response is parsed with Tool.jsonParse rather than this class's
						// jsonParse, so isGetId is left unchanged here.
						map = Tool.jsonParse(Tool.xmlParse(xmlStr));
						Message msg = handler.obtainMessage();
						Bundle data = new Bundle();
						data.putString("Msg", map.get("Msg"));
						msg.setData(data);
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						msg.what = ERR_DIALOG;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("Msg", map.get("Msg"));
					msg.setData(data);
					msg.what = 1;
					handler.sendMessage(msg);

				}
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag = false;
			// Reset so that a later lookup must set isGetId afresh.
			isGetId = false;
		}
		System.out.println("flag2=" + flag2);
		// The second loop also runs at most once, because flag2 is cleared at the end of its body.
		while (flag2) {
			String xmlStr = newPwd(userID, xinmima, yanzhengma);
			System.out.println("map's size=" + map.size());
			map.clear();
			if (xmlStr != null) {
				map = Tool.jsonParse(Tool.xmlParse(xmlStr));
				// A Result of "0" means the reset succeeded; it leads to code 2, on which the
				// Handler opens the login screen.
				if (map.get("Result").equals("0")) {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("Msg", map.get("Msg"));
					msg.setData(data);
					msg.what = 2;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("Msg", map.get("Msg"));
					msg.setData(data);
					msg.what = 1;
				}
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag2 = false;
		}
	}

	/**
	 * The Handler is created during construction of the activity, so it is bound to the main
	 * looper and handleMessage runs on the UI thread, where toasts and activity starts are
	 * allowed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first closes the loading dialog, so showDialog must have run before
			// anything is posted.
			dialog.dismiss();
			String ZhaomimaContent = msg.getData().getString("Msg");
			switch (msg.what) {
			case 0:
				Toast.makeText(ZhaomimaAct.this, "操作成功！请查收您的手机短信验证码",
						Toast.LENGTH_SHORT).show();
				System.out.println("ZhaomimaContent=" + ZhaomimaContent);
				break;
			case 1:
				Toast.makeText(ZhaomimaAct.this, ZhaomimaContent,
						Toast.LENGTH_SHORT).show();
				System.out.println("ZhaomimaContent=" + ZhaomimaContent);
				break;
			case 2:
				Toast.makeText(ZhaomimaAct.this, ZhaomimaContent,
						Toast.LENGTH_SHORT).show();
				System.out.println("ZhaomimaContent=" + ZhaomimaContent);
				Intent intent = new Intent(ZhaomimaAct.this, LoginAct.class);
				intent.putExtra("isConn", isConnect);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ZhaomimaAct.this.finish();
				break;
			case ERR_DIALOG:
				Tool.errDialog(ZhaomimaAct.this);
				break;
			}
		}
	};

	// Dialog展示方法
	public void showDialog() {
		// A new dialog replaces the field each time; the Handler dismisses only the latest one.
		dialog = new LoadDialog(ZhaomimaAct.this, R.style.dialog);
		dialog.show();
	}

	/**
	 * Picks the branch by a substring search on the raw text, not by key presence. For example,
	 * {"id":"42"} gives a map of id=42 and sets isGetId to true. On a JSONException the map is
	 * returned empty or partly filled, and isGetId keeps whatever value it had before.
	 */
	public Map<String, String> jsonParse(String result) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(result);
			if (result.contains("id")) {
				map.put("id", object.getString("id"));
				isGetId = true;

			} else {
				map.put("Result", object.getString("Result"));
				map.put("Msg", object.getString("Msg"));
				isGetId = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Static, unlike the other two posts, but it follows the same pattern: a form-encoded UTF-8
	 * POST with a 5-second connection timeout. It returns the body only on HTTP 200; any other
	 * status or an exception gives null, which run() turns into ERR_DIALOG.
	 */
	public static String getUserID(String cardnum) {
		HttpPost httpPost = new HttpPost(
				"http://www.service.example/services/userservice.asmx/GetUserDetailInfoByCardNum");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardnum", cardnum));
		params.add(new BasicNameValuePair("guid",
				"YOUR_GUID"));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					5000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getUserID's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("getUserID's result=" + result);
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

	/**
	 * Asks the service to send the SMS for an already resolved userid; it returns the body on HTTP
	 * 200 and null otherwise.
	 */
	public String sendMsgToTel(String userid) {
		HttpPost httpPost = new HttpPost(
				"http://www.service.example/services/userservice.asmx/GetUserPwdMsg");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("guid", ""));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					5000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("sendMsgToTel's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("sendMsgToTel's result=" + result);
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

	/**
	 * Submits the userid, new password and code in one form; a null result means no usable
	 * response, and run() reports it through ERR_DIALOG.
	 */
	public String newPwd(String userid, String newPwd, String yanzhengma) {
		HttpPost httpPost = new HttpPost(
				"http://www.service.example/services/userservice.asmx/GetUserPwd");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("newPwd", newPwd));
		params.add(new BasicNameValuePair("yanzhengma", yanzhengma));
		params.add(new BasicNameValuePair("guid", ""));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					5000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("newPwd's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("newPwd's result=" + result);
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
	
	public boolean isPhoneNumberValid(String tel) {  
	    boolean isValid = false;  
	    // The pattern needs exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more.
	    // 13812345678 matches; 12812345678 fails on its second digit, and a 10-digit number fails
	    // on length.
	    String expression = "^[1][34578]\\d{9}$";  
	    Pattern pattern = Pattern.compile(expression);  
	    Matcher matcher = pattern.matcher(tel);  
	    if (matcher.matches()) {  
	        isValid = true;  
	    }  
	    return isValid;  
	} 

}
