/*
 * Shows a tap-through guide in a ViewFlipper and then sends the user either to login or straight
 * to the main screen. Each tap on the flipper moves to the next child with a slide animation. A
 * tap on the last child schedules goNext two seconds later. goNext reads the stored login data
 * from the userInfo preferences and, when a user ID exists, checks the login state with the server
 * before choosing the screen.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.util.Map;

public class SuggestionActivity extends Activity implements View.OnClickListener{

	int[] pics=new int[]{
			R.drawable.guide_a
	};
	
	ViewFlipper flipper;
	/**
	 * Counts taps and is compared with the child count. With three children, the first two taps
	 * advance and the third schedules goNext.
	 */
	int count=0;
	private  boolean autoLogin_checked;
	private  boolean flag,isConnect,isLogin;
	private  String userID,userName,password;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestion);
		findViewById(R.id.viewFlipper1).setOnClickListener(this);
	}

	@Override
	public void onClick(View vf) {
		switch(vf.getId())
		{
			
			case R.id.viewFlipper1:
				flipper = (ViewFlipper) vf;  
				count++;
				if(count<flipper.getChildCount())
				{
					//  动态加载 inanim 和out anim 进入和退出的动画  
					flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.in_right_left));  
					flipper.setOutAnimation(this,R.anim.out_right_left);  
					flipper.showNext(); 
				}
				else
				{
					// postDelayed runs goNext on the main thread after 2000 ms.
					flipper.postDelayed(new Runnable() {
						@Override
						public void run() {
							goNext();
						}
					}, 2000);
				}
				break;
		}
	}
	
	/**
	 * Routes; runs 2 seconds after the tap on the last child. With no stored userID it goes to LoginAct. Otherwise it asks
	 * the server for the login state and opens MainAct only when retcode is 0 and auto-login,
	 * isLogin, id, name and password are all set.
	 */
	private void goNext() {
			isConnect = Tool.checkNet(this);
			getDataFromSp();
			if (userID.equals("")) {
				Intent intent = new Intent(SuggestionActivity.this, LoginAct.class);
				intent.putExtra("isConn", isConnect);
				// 清空栈内的activity, 建议谨慎使用
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// finish() takes the guide off the back stack, so Back from the next screen does
				// not return here.
				finish();
			} else {

				ServerConnect state_service = new ServerConnect(SuggestionActivity.this, "/user/login_state.json") {

					@Override
					public void reflashUI(Map<String, Object> map) {

						if ((Integer) map.get("retcode") == 0) {

							// The preferences are read again so the check uses the values as they
							// stand when the server answers.
							getDataFromSp();
							System.out.println("getDataFromSp=" + autoLogin_checked + isLogin + userID+ userName);
							// MainAct opens only when all five conditions hold. A retcode other
							// than 0, or any missing value, leads to LoginAct.
							if (autoLogin_checked&&isLogin&& !"".equals(userID)
									&&!"".equals(userName)&&!"".equals(password)) {

								Intent intent = new Intent(SuggestionActivity.this,
										MainAct.class);
								intent.putExtra("isConn", isConnect);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} else {
								Intent intent = new Intent(SuggestionActivity.this,
										LoginAct.class);
								intent.putExtra("isConn", isConnect);
								// 清空栈内的activity, 建议谨慎使用
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						} else {

							Intent intent = new Intent(SuggestionActivity.this,
									LoginAct.class);
							intent.putExtra("isConn", isConnect);
							// 清空栈内的activity, 建议谨慎使用
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}
				};
				// The request sends only the stored user ID.
				state_service.execute(new String[] { "userId=" + userID });
			}
		
	}
	/**
	 * Reloads every login field from the userInfo preferences, using false or the empty string for
	 * missing keys, so userID is never null afterwards.
	 */
	private void getDataFromSp() {
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		isLogin=sp.getBoolean("isLogin", false);
		userID=sp.getString("userID", "");
		userName=sp.getString("userName", "");
		password=sp.getString("password", "");
		autoLogin_checked=sp.getBoolean("autoLogin_checked", false);
	}
}
