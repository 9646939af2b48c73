/*
 * Screen for buying coins. The user types a count, the price per coin is fetched once in onCreate,
 * and the total in yuan is recomputed on every edit. Card number and balance are reloaded in every
 * onResume so they reflect a payment made meanwhile. Buying goes either through WeChat, where
 * GetPayParamTask fetches signed order parameters from the server and passes them to the WeChat
 * app, or through a payment plugin. When the plugin is missing, a MyInstalledReceiver is
 * registered to place the order once a package is installed, and onDestroy unregisters it.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torderel.android.api.TordeRel;
import com.lantalix.server.Constants;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.MoreServerConnect;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Util;
import com.lantalix.zidingyi.LoadDialog;

import java.text.DecimalFormat;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 购买兑币：微信支付，或支付插件（未安装时先装插件，装好后由 MyInstalledReceiver 接着下单）
 */
public class PayAct extends Activity implements View.OnClickListener {
	private SharedPreferences sp;
	private String userID;
	private TextView card_tv, score_tv, money_tv;
	private EditText number_et;
	/** 每个兑币的价格（分），来自充值德币率 */
	private int percentage;
	/**
	 * WeChat API handle, registered with the app id in onCreate before any payment request is
	 * sent.
	 */
	private IWXAPI msgApi;
	/**
	 * Created only on the first plugin purchase that needs an install. Later purchases just update
	 * its amount, so at most one receiver is registered.
	 */
	private MyInstalledReceiver receiver;
	/**
	 * Reused runnable for the user-info request. onResume sets its params and runs it on a new
	 * thread each time.
	 */
	private MoreServerConnect info_service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_act);
		//初始化微信支付
		msgApi = WXAPIFactory.createWXAPI(this, Constants.appID);
		msgApi.registerApp(Constants.appID);
		card_tv = (TextView) findViewById(R.id.card_number);
		score_tv = (TextView) findViewById(R.id.user_score);
		money_tv = (TextView) findViewById(R.id.charge_money);
		number_et = (EditText) findViewById(R.id.charge_number);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no user id is stored; requests then go out with an
		// empty userId.
		userID = sp.getString("userID", "");
		number_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputes the total on every edit, including when the field is cleared.
				showMoney();
			}
		});
		new ServerConnect(this, Constants.RECHARGE_PERCENTAGE) {

			@Override
			public void reflashUI(Map<String, Object> map) {
				// Until this reply arrives, percentage is 0 and totals show 0.00. After it
				// arrives, the current input is priced again.
				percentage = Integer.parseInt(map.get("data").toString());
				showMoney();
			}
		}.execute("userId=" + userID);
		info_service = new MoreServerConnect(this, Constants.USER_INFO) {

			@Override
			public void reflashUI(Map<String, Object> map) {
				// Only retcode 0 updates the card and balance; any other reply leaves the old
				// text.
				if ((Integer) map.get("retcode") == 0) {
					Map<String, Object> info = JSONToJava.parseJava(map.get("data").toString());
					// Concatenating with "" turns a missing key into the text "null".
					card_tv.setText(info.get("card") + "");
					score_tv.setText(info.get("user_score") + "");
				}
			}
		};
	}

	/** 回到本页（支付之后）时刷新卡号和兑币 */
	@Override
	protected void onResume() {
		super.onResume();
		// Params are set before the thread starts, so each run uses the current user.
		info_service.setParams("userId=" + userID);
		new Thread(info_service).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver is non-null only after registerReceiver in onClick, so this call matches that
		// registration.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void showMoney() {
		String s = number_et.getText().toString();
		// Empty text counts as 0 coins.
		long score = s.length() == 0 ? 0 : Long.parseLong(s);
		// percentage is in fen per coin, so the total is count × percentage / 100 yuan. For
		// example, 25 coins at 120 gives 3000 / 100.0 = 30.00元. The product is a long and is taken
		// before the floating division.
		money_tv.setText(new DecimalFormat("#0.00").format(score * percentage / 100.0) + "元");
	}

	/** 输入的兑币数；不足1时提示并返回 null */
	private String score() {
		String s = number_et.getText().toString().trim();
		// Input is trimmed first; blank or zero input shows the minimum hint.
		if (s.length() == 0 || Long.parseLong(s) < 1) {
			Toast.makeText(this, R.string.min_pay_hint, Toast.LENGTH_SHORT).show();
			return null;
		}
		// Parsing again normalises the text, so "007" is sent as "7".
		return String.valueOf(Long.parseLong(s));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left1:
			finish();
			break;
		case R.id.buyduibi: {
			String score = score();
			if (score == null) {
				break;
			}
			// The WeChat path needs the WeChat app installed. Otherwise only a dialog is shown and
			// no order is made.
			if (msgApi.isWXAppInstalled()) {
				new GetPayParamTask().execute(score);
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.hint)
						.setMessage(R.string.weixin_no_installed)
						.setNegativeButton(R.string.know, null).show();
			}
			break;
		}
		case R.id.tijiao: {
			String score = score();
			if (score == null) {
				break;
			}
			TordeRel tordeRel = new TordeRel(this);
			// If the plugin is already available, the order is placed at once by a separate
			// receiver object that is used only to call pay and is never registered.
			if (tordeRel.installationStatus() == TordeRel.InstallationStatus.AVAILABLE) {
				MyInstalledReceiver order = new MyInstalledReceiver(score, userID);
				order.context = this;
				order.pay();
			} else {
				// 插件装好后（PACKAGE_ADDED）由 receiver 按这笔兑币数下单
				if (receiver == null) {
					// The package data scheme is needed because PACKAGE_ADDED broadcasts carry a
					// package: URI.
					receiver = new MyInstalledReceiver(score, userID);
					IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
					filter.addDataScheme("package");
					registerReceiver(receiver, filter);
				} else {
					// A second tap before the install finishes replaces the pending amount, so
					// only the latest count is ordered.
					receiver.setValues(score, userID);
				}
				// The install is requested again on every tap while the plugin is unavailable.
				tordeRel.requestInstallation();
			}
			break;
		}
		default:
			break;
		}
	}

	/** 获取微信支付参数（购买兑币） */
	private class GetPayParamTask extends AsyncTask<String, Void, String> {
		/**
		 * Shown in onPreExecute and dismissed first in onPostExecute, whatever the outcome.
		 */
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new LoadDialog(PayAct.this, R.style.dialog);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject param = new JSONObject();
				param.put("userId", userID);
				// The coin count as returned by score(), a decimal string.
				param.put("t_score", params[0]);
				HttpPost httpPost = new HttpPost(Constants.PAY_DMONEY);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setEntity(new StringEntity(param.toString()));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Any status other than 200, or any exception, makes the task return null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			try {
				// A null result fails to parse and falls into the catch below, which shows the
				// generic failure text.
				JSONObject jsonObject = new JSONObject(result);
				// A missing status counts as -1, which is treated as failure.
				if (jsonObject.optInt("status", -1) == 0) {
					// If data is missing, json is null and the getString calls throw, which also
					// ends in the catch.
					JSONObject json = jsonObject.optJSONObject("data");
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.packageValue = json.getString("packageValue");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.sign = json.getString("sign");
					// sendReq hands the signed order to the WeChat app. The outcome is not handled
					// here; onResume refreshes the balance on return.
					msgApi.sendReq(req);
					Toast.makeText(PayAct.this, "正在跳转至微信支付。。。", Toast.LENGTH_LONG).show();
				} else {
					// Shows the server's msg if there is one, otherwise the default text.
					Util.toaster(jsonObject.optString("msg", "获取支付参数失败"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Util.toaster("获取支付参数失败");
			}
		}
	}
}
