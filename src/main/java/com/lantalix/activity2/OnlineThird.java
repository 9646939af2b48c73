/*
 * Final screen of the shop-opening flow. It sizes the title bar to the screen, and both the back
 * control and the hardware Back key go to backToLogin, which returns to the existing login screen.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lantalix.tool.Util;

/**
 * 开店最后一步：图片和介绍都已提交，等待审核。返回只回到登录页
 */
public class OnlineThird extends Activity implements View.OnClickListener {
	private View btn_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_third);
		findHeadView();
	}

	private void findHeadView() {
		DisplayMetrics dm = Util.getMetrics(this);
		int mWidth = dm.widthPixels;
		LayoutParams param = new LayoutParams(
				mWidth, (int) (mWidth / 3.5));// 设置大小
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativetitle);
		relativeLayout.setLayoutParams(param);
		btn_left = findViewById(R.id.backtologin);
		btn_left.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToLogin();
		}
		// Returning true for every key consumes all key-down events, not only Back, so other keys
		// get no default handling here.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtologin:
			backToLogin();
			break;
		default:
			break;
		}
	}

	private void backToLogin() {
		Intent intent = new Intent(this, LoginAct.class);
		// CLEAR_TOP removes the screens above the login screen, so Back cannot return into this
		// flow.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
