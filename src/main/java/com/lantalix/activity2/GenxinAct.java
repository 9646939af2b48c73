/*
 * Opens a download page in a WebView when the network is up, with a loading dialog around the
 * load. A background thread posts the loadUrl call to the UI thread and then sends handler message
 * 0, which dismisses the dialog.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.tool.Tool;

public class GenxinAct extends Activity implements Runnable{

	private LoadDialog dialog;
	private WebView update;
	private boolean isConn;
	private boolean isConnect;
	private boolean flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		update = (WebView) findViewById(R.id.webview1);
		update.getSettings().setJavaScriptEnabled(true);
		update.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//去掉滚动条,让其不占位置;
		
		
		isConn = getIntent().getBooleanExtra("isConn", false);
		
		// Connectivity is checked only once; with no network, neither the dialog nor the page is
		// ever shown.
		isConnect = Tool.checkNet(GenxinAct.this);
		if (isConnect) {
			flag = true;
			showDialog();
			new Thread(this).start();
		}else {
			Toast.makeText(GenxinAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	@Override
	public void run() {
		System.out.println("flag="+flag);
		// The body runs only once, because it sets flag false at its end.
		while (flag) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					update.loadUrl("http://open.shop-download.example/20/app/down.html");
				}
			});
			Message msg = handler.obtainMessage();
			msg.what = 0;
			// This message is queued after the posted loadUrl, so the dialog closes after the load
			// is started, not after the page finishes.
			handler.sendMessage(msg);
			flag = false;
		}
	}
	
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog is non-null here because showDialog creates it before the thread
				// starts.
				dialog.dismiss();
				break;

			default:
				break;
			}
		}
	};
	
	public void showDialog(){
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
	}
}
