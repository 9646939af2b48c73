// Stand-in for the WeChat SDK's WXAPIFactory and the WeChat app it talks to. Billing: by default
// WeChat is not installed and nothing is paid. A test's own call
// setTestWallet(installed, payResultErrCode) installs it; then a complete PayReq sent by a
// registered app makes "WeChat" answer with a PayResp carrying payResultErrCode, delivered as the
// real one is: an Intent to <package>.wxapi.WXPayEntryActivity, which handleIntent decodes.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String KEY_TYPE = "_wxapi_command_type";
	private static final String KEY_ERRCODE = "_wxapi_baseresp_errcode";

	private static volatile boolean sInstalled;
	private static volatile int sPayResultErrCode;

	/** 测试用：装上（或卸掉）微信，并定下此后每笔支付的结果码（BaseResp.ErrCode） */
	public static void setTestWallet(boolean installed, int payResultErrCode) {
		sInstalled = installed;
		sPayResultErrCode = payResultErrCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context.getApplicationContext(), appId);
	}

	private static class WXApi implements IWXAPI {
		private final Context mContext;
		private String mAppId;
		private boolean mRegistered;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			mRegistered = true;
			return sInstalled;
		}

		@Override
		public boolean isWXAppInstalled() {
			return sInstalled;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!sInstalled || !mRegistered || !(req instanceof PayReq) || !req.checkArgs()) {
				return false;
			}
			final Intent intent = new Intent();
			String pkg = mContext.getPackageName();
			intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(KEY_TYPE, req.getType());
			intent.putExtra(KEY_ERRCODE, sPayResultErrCode);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mContext.startActivity(intent);
				}
			});
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(KEY_TYPE, 0) != 5) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(KEY_ERRCODE, 0);
			handler.onResp(resp);
			return true;
		}
	}
}
