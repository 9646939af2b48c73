/*
 * Receives WeChat SDK callbacks for a payment and shows the outcome on a result screen. The SDK
 * delivers the response through handleIntent into onResp, which sets the text and records whether
 * payment succeeded. Leaving the screen by the back key or the left1 view goes through
 * backPressed. That method broadcasts ACTION only after a success, then finishes.
 */
package com.lantalix.activity2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lantalix.activity2.R;

public class WXPayEntryActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {
	
	private IWXAPI api;
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
	private static final String ACTION="net.duiduipeng.ddp.payaction";

	private TextView resultTv;
	private boolean isSscceed;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        
    	// The API object is created before handleIntent because onNewIntent reuses it for later
    	// deliveries.
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent consistent with the response just handled
		// when the activity is reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// The view is looked up here rather than in onCreate, so onResp works no matter when the
		// SDK calls it.
		resultTv = (TextView) findViewById(R.id.result_tv);
		// Reset on every response so a new failure or cancel clears an earlier success, and
		// backPressed then sends no broadcast.
		isSscceed = false;
		// 5: response to a WeChat pay request
		if (resp.getType() == 5) {
			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					isSscceed = true;
					resultTv.setText("支付结果:成功");
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					resultTv.setText("支付结果:取消");
					break;
				case BaseResp.ErrCode.ERR_COMM:
					resultTv.setText("支付结果:失败");
					// The SDK error string is appended only when present, so a null never shows up
					// in the text.
					if(resp.errStr != null)
						resultTv.setText("支付结果:失败"+resp.errStr);
					break;
				// Other codes leave the text unchanged and the flag false.
				default:
					break;
			}
		}
	}
	
	private void backPressed() {
		if (isSscceed) {
			sendBroadcast(new Intent(ACTION));
		}
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left1: {
				backPressed();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed();
			// Returning true consumes the key, so the default back handling cannot finish the
			// activity without the success broadcast.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
