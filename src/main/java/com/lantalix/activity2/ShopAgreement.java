/*
 * Shows the shop service agreement in a web view. showPage is static and package-visible so other
 * screens can reuse it; any activity passed in must have views with the webview and unsearch ids.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantalix.zidingyi.LoadDialog;

/**
 * 商户服务协议
 */
public class ShopAgreement extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_more_web);
		findViewById(R.id.left1).setOnClickListener(this);
		showPage(this, "http://www.shop-sample.example/webview/agreement.html");
	}

	/** 在布局的webview里打开网页：加载时转圈，打不开时换成unsearch的提示 */
	static void showPage(final Activity activity, String url) {
		final WebView webView = (WebView) activity.findViewById(R.id.webview);
		final View unsearch = activity.findViewById(R.id.unsearch);
		// A new dialog is made on each call and shown on every page start of this web view.
		final LoadDialog dialog = new LoadDialog(activity, R.style.dialog);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Skipped while the activity is finishing, so the dialog is not shown over a
				// closing window.
				if (!activity.isFinishing()) {
					dialog.show();
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This guard avoids dismissing a dialog that was never shown, for example when the
				// page started while the activity was finishing.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On an error the web view is hidden and the unsearch view is shown; nothing here
				// makes the web view visible again.
				webView.setVisibility(View.GONE);
				unsearch.setVisibility(View.VISIBLE);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left1:
			finish();
			break;
		default:
			break;
		}
	}
}
