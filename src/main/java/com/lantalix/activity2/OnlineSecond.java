/*
 * Collects a phone number and a description and sends them with the stored user id to the shop
 * info update endpoint, opening OnlineThird when the server answers retcode 0. A retcode of -1
 * goes through LoginTimeOut: its reRequest repeats the same upload after a new sign-in, and its
 * failure closes the screen. Other codes show the server's msg. The back key and the header back
 * view both return to LoginAct.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lantalix.server.MyPostErrorListener;
import com.lantalix.server.NetRequest;
import com.lantalix.server.PostListener;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.Util;
import com.lantalix.zidingyi.LoadDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineSecond extends Activity implements View.OnClickListener {
	private View btn_submit;
	private EditText phonenum;
	private String phonenumberstring;
	private EditText descript;
	private String descriptstringString;
	private String userid;
	private LoadDialog dialog;
	private View btn_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_second);
		findHeadView();
		btn_submit = findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		phonenum=(EditText) findViewById(R.id.phonenum);
		descript=(EditText) findViewById(R.id.business_detail_description);
	}
	
    private void findHeadView() {
		DisplayMetrics dm = Util.getMetrics(this);
		int mWidth = dm.widthPixels;
		// Sets the header width to the screen width and its height to the width divided by 3.5,
		// truncated.
		LayoutParams param = new LayoutParams(
				mWidth, (int) (mWidth / 3.5));// 设置大小
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativetitle);
		relativeLayout.setLayoutParams(param);
		btn_left = findViewById(R.id.back);
		btn_left.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to LoginAct and clears the activities above it. Returning true for every
		// key code marks every key event as handled, not only back.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent(this,LoginAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// The fields are read and trimmed on each submit, and the user id is read again from
			// preferences, so uploadInfo sends current values; empty strings are sent as they are.
			phonenumberstring = phonenum.getText().toString().trim();
			descriptstringString = descript.getText().toString().trim();
			SharedPreferences sharedPreferences = getSharedPreferences(
					"userInfo", Activity.MODE_PRIVATE);
			userid = sharedPreferences.getString("userID", "");
			uploadInfo();
			break;
		case R.id.back:
			Intent intent=new Intent(this,LoginAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	
    /**
     * reRequest calls this again, which resends the fields from the last submit and creates a new
     * dialog each time.
     */
    private void uploadInfo(){
        HashMap<String, Object> param = new HashMap<String, Object>();
    	param.put("s_tel", phonenumberstring);
    	param.put("s_desc", descriptstringString);
    	param.put("userId", userid);
        // The dialog is created before the request so that the error listener receives this same
        // instance to dismiss.
        dialog = new LoadDialog(this, R.style.dialog);
	    dialog.setMessage("上传中…");
    	dialog.show();
    	NetRequest.JsonPost(OnlineSecond.this, "GET", "/shop/info_introduct_update.json", param, new PostListener(){
    		
			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					// optInt falls back to -1 when retcode is missing or not a number, so such a
					// reply also takes the re-login path.
					int code = obj.optInt("retcode", -1);
					switch (code) {
						case 0:
							Util.toaster(obj.optString("msg", ""));
							Intent intent = new Intent(OnlineSecond.this,OnlineThird.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
							break;
						case -1:
							new LoginTimeOut(OnlineSecond.this) {
								@Override
								public void reRequest() {
									uploadInfo();
								}
								@Override
								public void reLoginError() {
									OnlineSecond.this.finish();
								}
							}.login(2);
							break;
						default:
							Util.toaster(obj.optString("msg", ""));
							break;
					}
					

				} catch (JSONException e) {
					e.printStackTrace();
					Util.toaster("服务器返回数据错误");
				}
				// Runs after every reply, whether it parsed or not, including after finish and
				// after re-login has started.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
    	}, new MyPostErrorListener(dialog));
    }
}
