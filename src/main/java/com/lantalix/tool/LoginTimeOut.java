/*
 * Handles an expired login for an Activity. login either signs in again silently with the stored
 * name and password or opens the login screen. The subclass supplies reRequest, which repeats the
 * interrupted call after success, and reLoginError, which handles a refused login.
 */
package com.lantalix.tool;

import android.app.Activity;
import android.content.Intent;

import com.lantalix.activity2.LoginAct;
import com.lantalix.activity2.R;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.server.MyPostErrorListener;
import com.lantalix.server.NetRequest;
import com.lantalix.server.PostListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginTimeOut {
	/** 自动登录Code */
	public static final int REQUEST_AUTO_LOGIN = 0;

	Activity mContext;
	private LoadDialog dialog;

	public abstract void reLoginError();

	public abstract void reRequest();

	public LoginTimeOut(Activity context) {
		mContext = context;
	}

	public static boolean checkIsAutoLogin() {
		// 只有免登陆
		return OperateSharePreferences.getInstance().IsAutoLogin();
	}

	public void login(int requestCode) {
		// Without auto-login, the Activity gets the outcome in its own result callback under
		// requestCode, not through reRequest or reLoginError.
		if (checkIsAutoLogin()) {
			login();
		} else {
			Intent intent = new Intent(mContext, LoginAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivityForResult(intent, requestCode);
		}
	}

	private void login() {

		HashMap<String, Object> map = new HashMap<>();
		map.put("name", OperateSharePreferences.getInstance().getUserName());
		map.put("pwd", OperateSharePreferences.getInstance().getPassword());
		
		dialog = new LoadDialog(mContext, R.style.dialog);
		dialog.show();

		NetRequest.JsonPost(mContext, "GET", "/user/login.json", map,
				new PostListener() {

					@Override
					public void onResponse(String json) {
						// The dialog is closed before parsing, so it never stays open even when
						// the reply is not JSON. A JSONException is only printed, and neither
						// callback runs.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						try {
							JSONObject jsonObject = new JSONObject(json);
							int retcode = jsonObject.optInt("retcode", -1000000);

							if (0 == retcode) {
								JSONObject jsonData = jsonObject
										.optJSONObject("data");
								// 记录是否登陆信息
								OperateSharePreferences.getInstance()
										.saveIsLogined(true);
								// 记录用户ID
								OperateSharePreferences.getInstance().saveUserId(
										jsonData.optString("userId", ""));
								
								OperateSharePreferences.getInstance()
										.saveUserPhone(
												jsonData.optString("tel", ""));

								OperateSharePreferences.getInstance().saveUserCard(
										jsonData.optString("card", ""));
								
								reRequest();
							} else {
								// Auto-login is switched off after a refused login, so the next
								// login call opens the login screen instead of retrying the same
								// credentials.
								OperateSharePreferences.getInstance().saveIsAutoLogin(
										false);
								Util.toaster(jsonObject.optString("msg", ""));
								reLoginError();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new MyPostErrorListener(dialog));

	}
}
