/*
 * Activates a member card. The card number is either typed or scanned through CameraActivity.
 * active() checks for a 16-digit card, a valid phone number and a network connection before
 * posting the user id, card and phone to the server. Every server reply is shown as a toast and
 * clears both fields.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lantalix.server.Constants;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.util.Map;

/**
 * 会员激活：为一张会员卡开通账号（卡号输入或扫码），初始密码以短信发到会员手机
 */
public class PicsMemberActive extends Activity implements View.OnClickListener {
	private EditText card_et, tel_et;
	private String userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberactive);
		card_et = (EditText) findViewById(R.id.zhuanzhang_account);
		tel_et = (EditText) findViewById(R.id.zhuanzhang_shouji);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.zhuanzhang_huoqu).setOnClickListener(this);
		findViewById(R.id.jihuo).setOnClickListener(this);
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userID = sp.getString("userID", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.zhuanzhang_huoqu:
			Intent i = new Intent(this, CameraActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// onActivityResult ignores this request code and checks only for result code 1.
			startActivityForResult(i, 1);
			break;
		case R.id.jihuo:
			active();
			break;
		}
	}

	/** 扫码结果：resultCode 1，扫到的内容在 strResult；8位的是卡号后8位 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		if (resultCode != 1 || i == null || i.getStringExtra("strResult") == null) {
			return;
		}
		String result = i.getStringExtra("strResult");
		// Non-numeric scans are rejected with a toast.
		if (!Tool.isNumeric(result)) {
			Toast.makeText(this, "不符合卡号规格", Toast.LENGTH_SHORT).show();
			return;
		}
		// An 8-digit scan gets a fixed 8-digit prefix to reach the 16 digits active() requires.
		// Other numeric lengths go in unchanged and may then fail that check.
		card_et.setText(result.length() == 8 ? "11081010" + result : result);
	}

	private void active() {
		final String card = card_et.getText().toString().trim();
		String tel = tel_et.getText().toString().trim();
		// The checks run in order and only the first failure is reported.
		if (card.length() != 16) {
			Toast.makeText(this, "请输入16位会员卡号！", Toast.LENGTH_SHORT).show();
		} else if (!JifenzhuanzhangAct.isPhoneNumberValid(tel)) {
			Toast.makeText(this, "手机号码位数不正确或者不是有效的手机号码！", Toast.LENGTH_SHORT).show();
		} else if (!Tool.checkNet(this)) {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		} else {
			new ServerConnect(this, Constants.USER_MEMBERACTIVE) {

				@Override
				public void reflashUI(Map<String, Object> map) {
					// Shows the server's msg whatever the outcome, then clears both inputs. A
					// missing msg shows as "null".
					Toast.makeText(PicsMemberActive.this, map.get("msg") + "", Toast.LENGTH_LONG).show();
					card_et.setText("");
					tel_et.setText("");
				}
			}.execute("userId=" + userID, "card=" + card, "tel=" + tel);
		}
	}
}
