/*
 * Confirmation screen shown after the fee is paid. It loads the after-payment page into its web
 * view through ShopAgreement.showPage, and both the back control and the system Back key lead to
 * goLogin.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lantalix.server.Constants;

/**
 * 认证费缴纳成功：告诉用户申请已提交，完成后回到登录页
 */
public class IdentificationShopSuccess extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identification_shop_success);
		findViewById(R.id.back).setOnClickListener(this);
		// 缴费后的申请说明页
		ShopAgreement.showPage(this, Constants.PAY_INFO_AFTER);
	}

	/** 申请的各页都在登录页之上，清掉它们回到登录页 */
	private void goLogin() {
		Intent intent = new Intent(this, LoginAct.class);
		// CLEAR_TOP finishes every screen above an existing login screen in the task instead of
		// stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goLogin();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		goLogin();
	}
}
