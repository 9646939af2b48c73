/*
 * Shows a thank-you web page and the fee for a shop certification application, and on a button tap
 * requests WeChat Pay parameters for that application and hands them to the WeChat SDK. The
 * application code and amount arrive as intent extras. GetPayParamTask posts the code off the main
 * thread, then builds a PayReq from the "data" object of a status-0 reply. Any broadcast carrying
 * ACTION is treated as completion and opens IdentificationShopSuccess. The receiver is registered
 * in onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.tool.MyLog;
import com.lantalix.tool.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FoundBusinessPay extends Activity implements View.OnClickListener {
	/**
	 * Any broadcast with this action opens the success screen, whatever extras it carries.
	 */
	private static final String ACTION = "net.duiduipeng.ddp.payaction";
	private WebView mWebView;
	private Context context;
	private Dialog dialog;
	private String applyCode;
	/**
	 * Taken from the "apply_money" extra and defaulting to 0 when the extra is absent; it is only
	 * displayed, because the server request carries just applyCode.
	 */
	private int applyMoney;
	private IWXAPI msgApi;
	
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent successIntent = new Intent();
			// CLEAR_TOP makes an IdentificationShopSuccess already in the task come forward, and
			// the activities above it are removed.
			successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			successIntent.setClass(context, IdentificationShopSuccess.class);
			startActivity(successIntent);
		}
	};
	private Intent intent;
	private TextView applyMoneyTv;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_foundbusiness_pay);
		
		//初始化微信支付
		msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// The API object must be registered here, before onClick checks isWXAppInstalled or the
		// task calls sendReq.
		msgApi.registerApp("YOUR_WX_APP_ID");
		findHeadView();
		context = FoundBusinessPay.this;
		intent = getIntent();
		applyCode = intent.getStringExtra("apply_code");
		applyMoney = intent.getIntExtra("apply_money", 0);
		// Appends to the label's existing text, so a label reading "金额：" with 30 becomes "金额：30元";
		// running this again would append a second amount.
		applyMoneyTv.setText(applyMoneyTv.getText().toString()+applyMoney+"元");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		this.registerReceiver(myReceiver, filter);
		
		initWebView();
	}
	private void initWebView() {
		// A single dialog serves every page load: each onPageStarted shows it, and onPageFinished
		// dismisses it if it is still up.
		dialog = new LoadDialog(this, R.style.dialog);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//用javascript打开新窗口
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dialog.show();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links are loaded in this WebView instead of leaving the app.
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failed load is replaced by a bundled blank page, whose own start and finish
				// events show and then dismiss the dialog.
				mWebView.loadUrl("file:///android_asset/blank.html");
			}
		});
		mWebView.loadUrl("http://www.shop-sample.example/webview/ganxie.html");
	}
	private void findHeadView() {
		mWebView = (WebView) findViewById(R.id.webview);
		applyMoneyTv = (TextView) findViewById(R.id.apply_money_tv);
	}
	/** 跳转微信支付 */
	private void goWeixinPay() {
		GetPayParamTask payParamTask = new GetPayParamTask();
		payParamTask.execute(applyCode);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left1:
			finish();
			break;
		case R.id.sureupload:
			// Payment is attempted only when the WeChat app is installed; otherwise a dialog
			// explains why nothing happens.
			if (msgApi.isWXAppInstalled()) {
				goWeixinPay();
			}else {
				new AlertDialog.Builder(context)
				.setTitle(R.string.hint)
				.setMessage(R.string.weixin_no_installed_shop)
				.setNegativeButton(R.string.know, null).show();
			}
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.unregisterReceiver(myReceiver);
	}
	
	/** 获取微信支付参数 */
	private class GetPayParamTask extends AsyncTask<String, Void, String>{
		/**
		 * Kept apart from the activity's page-load dialog, so a page event cannot dismiss it.
		 */
		Dialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new LoadDialog(FoundBusinessPay.this, R.style.dialog);
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			// This is the applyCode that goWeixinPay passed to execute.
			String applyCode=params[0];
			String result = null;

			String url = "https://test.shop-sample.example/wxpay/v1/certifiedFee";
			
			HttpPost httpPost = new HttpPost(url);
			try {
				JSONObject param=new JSONObject();
				param.put("apply_code", applyCode);
				StringEntity se;
				// The body is a JSON object, for example {"apply_code":"A1"}.
				se = new StringEntity(param.toString());
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setEntity(se);
				HttpClient httpClient = new DefaultHttpClient();
				//请求httpRequest  
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// A non-200 status, or any exception, leaves result null.
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					result=EntityUtils.toString(httpResponse.getEntity());
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
				MyLog.i("IA", "result: "+result);
			try {
				// A null or non-JSON result throws here and lands in the catch, which shows the
				// generic failure toast.
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null &&
						jsonObject.optInt("status", -1) == 0) {
					// A missing "data" object or a missing key makes the getString calls below
					// throw, which also leads to the generic toast.
					JSONObject json = jsonObject.optJSONObject("data");
					
					PayReq req = new PayReq();
					// 获取appId
					req.appId = json.getString("appid");
					// 获取商户号
					req.partnerId = json.getString("partnerid");
					// 获取预支付的交易单
					req.prepayId = json.getString("prepayid");
					String packageValue = json.getString("packageValue");
					req.packageValue = packageValue;
					// 获取随机字符串
					req.nonceStr = json.getString("noncestr");
					// 获取时间戳
					req.timeStamp = json.getString("timestamp");
					// 获取签名
					req.sign = json.getString("sign");
					
					// Only hands the request to the WeChat app; the payment result does not come
					// back through this method.
					msgApi.sendReq(req);
					Toast.makeText(context, "正在跳转至微信支付。。。",
							Toast.LENGTH_LONG).show();
				}else {
					// Shows the server's "msg" when present, else a default failure text.
					Util.toaster(jsonObject.optString("msg", "获取支付参数失败"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Util.toaster("获取支付参数失败");
			}
		}
	}
}
