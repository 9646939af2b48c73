/*
 * Shows a six-cell grid menu whose cells open the profile, password and user-info screens or log
 * the account out through a server call, but only while Tool.checkNet reports a connection; an
 * image places a phone call. Login state lives in the "userInfo" SharedPreferences file. Logout
 * and the back-key exit both load that file into fields with getDataFromSp, clear it, then let
 * autoLogin and recordPwd write back only the remembered entries. The back key shows the exit
 * dialog only when the application's activity list is empty; otherwise it empties that list and
 * returns false without calling super.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.SaveAct;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAct2 extends Activity implements Runnable, View.OnClickListener {
	private GridView gridView;
	/**
	 * One map per grid cell; SimpleAdapter binds the "pic" value to R.id.img and the "text" value
	 * to R.id.text.
	 */
	private ArrayList<HashMap<String, Object>> gridData = new ArrayList<HashMap<String, Object>>();
	/**
	 * texts and pics are parallel: init reads pics[i] for every index of texts, so pics needs at
	 * least as many entries. Index i becomes grid cell i, and that index is the position switched
	 * on in onItemClick.
	 */
	private String[] texts = new String[] { "搜	索", "团队信息", "修改资料", "修改密码",
			"个人信息", "注销账号" };
	private int[] pics = new int[] { R.drawable.group,
			R.drawable.group, R.drawable.modify, R.drawable.code,
			R.drawable.info, R.drawable.escape };
	private ImageView duiduikefu;
	/**
	 * isConnect is refreshed by Tool.checkNet on each click and passed on as the "isConn" extra.
	 * The two checked flags decide what autoLogin and recordPwd write back after the file is
	 * cleared.
	 */
	private boolean flag, isConn, isConnect, isLogin, autoLogin_checked;
	private boolean recordPwd_checked;
	private SharedPreferences sp;
	private String userName, password, userID;
	private LoadDialog dialog;
	/**
	 * Each message dismisses dialog, so showDialog must run before any message is sent or dialog
	 * is still null.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
		};
	};
	private List<SaveAct> actList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_act2);
		init();
		// Every method here reads and writes this same "userInfo" file.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// userID loaded here is the id sent with the logout request; a missing key gives "".
		isLogin = sp.getBoolean("isLogin", false);
		userID = sp.getString("userID", "");
		isConn = getIntent().getBooleanExtra("isConn", false);
	}

	// ========================== 初始化 =============================
	/**
	 * 初始化控件和变量
	 */
	public void init() {
		duiduikefu = (ImageView) findViewById(R.id.img6);
		duiduikefu.setOnClickListener(this);
		
		for (int i = 0; i < texts.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("pic", pics[i]);
			map.put("text", texts[i]);
			gridData.add(map);
		}
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(new SimpleAdapter(MainAct2.this, 
				gridData, R.layout.main_item, new String[] { "pic", "text" },
				new int[] { R.id.img, R.id.text }));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The check runs on every tap; with no connection, every position only shows the
				// toast.
				isConnect = Tool.checkNet(MainAct2.this);
				if (isConnect) {
				// Positions 0 and 1 fall into an empty branch and do nothing.
				switch (position) {
				case 0:
				case 1:
					break;
				case 2:
					Intent xiugaiInfoIntent = new Intent(MainAct2.this,
							XiugaiInfoAct.class);
					xiugaiInfoIntent.putExtra("isConn", isConnect);
					// With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the task
					// is brought forward and the activities above it are closed, instead of a
					// second copy being stacked.
					xiugaiInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(xiugaiInfoIntent);
					break;
				case 3:
					Intent xiugaimimaIntent = new Intent(MainAct2.this,
							XiugaimimaAct.class);
					xiugaimimaIntent.putExtra("isConn", isConnect);
					xiugaimimaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(xiugaimimaIntent);
					break;
				case 4:
					Intent userInfoIntent = new Intent(MainAct2.this,
							UserInfoAct.class);
					userInfoIntent.putExtra("isConn", isConnect);
					userInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(userInfoIntent);
					break;
				case 5:
					new AlertDialog.Builder(MainAct2.this)
							.setMessage("确定要注销账号？")
							.setPositiveButton(R.string.Ensure,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// reflashUI receives the parsed response map; only
											// retcode 0 logs out, and any other code leaves the
											// user here.
											ServerConnect logout_service = new ServerConnect(
													MainAct2.this,
													"/user/logout.json") {
												@Override
												public void reflashUI(
														Map<String, Object> map) {
													int code = (Integer) map
															.get("retcode");
													if (code == 0) {
														// Order matters: saveDataToSp writes isLogin false
														// and autoLogin_checked false, getDataFromSp reloads
														// every field, and the file is cleared. autoLogin
														// then writes nothing because the flag is false, and
														// recordPwd writes userName back. If
														// recordPwd_checked was stored true, the file ends
														// up holding userName, password and
														// recordPwd_checked; otherwise it holds only
														// userName.
														autoLogin_checked = false;
														saveDataToSp();
														getDataFromSp();
														sp = getSharedPreferences(
																"userInfo", MODE_PRIVATE);
														sp.edit().clear()
																.commit();
														autoLogin();
														recordPwd();
														Intent loginIntent = new Intent(
																MainAct2.this,
																LoginAct.class);
														loginIntent.putExtra(
																"isConn",
																isConnect);
														loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(loginIntent);
														finish();
													}
												}
											};
											logout_service.execute("userId="
															+ userID);
										}

									}).setNegativeButton(R.string.Cancel, null)
							.show();
					break;
				default:
					Log.d("click", "defaults");
					break;
				}
				} else {
					Toast.makeText(MainAct2.this, "网路不给力啊！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 监听事件：回调
	 */
	@Override
	public void onClick(View v) {
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			switch (v.getId()) {
			case R.id.img6:
				// ACTION_CALL dials straight away instead of opening the dialer, which needs the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-000-0000"));
				startActivity(intent);
				break;
			default:
				Log.d("click", "defaults");
				break;
			}
		} else {
			Toast.makeText(MainAct2.this, "网路不给力啊！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 线程：flag 为 true 时不断通知关闭进度条
	 */
	@Override
	public void run() {
		System.out.println("flag=" + flag);
		while (flag) {
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	/**
	 * 显示进度条
	 */
	public void showDialog() {
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
	}

	/**
	 * 记住密码
	 */
	public void recordPwd() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (recordPwd_checked) {
			editor.putString("userName", userName);
			editor.putString("password", password);
			editor.putBoolean("recordPwd_checked", recordPwd_checked);
			editor.commit();
		} else {
			editor.putString("userName", userName);
			editor.commit();
		}

	}

	/**
	 * 自动登录
	 */
	public void autoLogin() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (autoLogin_checked) {
			editor.putBoolean("isLogin", true);
			editor.putString("userID", userID);
			editor.putString("userName", userName);
			editor.putString("password", password);
			editor.putBoolean("autoLogin_checked", autoLogin_checked);
			editor.commit();
		}
	}

	/**
	 * 取值 包括各页面信息
	 */
	private void getDataFromSp() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		isLogin = sp.getBoolean("isLogin", false);
		userID = sp.getString("userID", "");
		userName = sp.getString("userName", "");
		password = sp.getString("password", "");
		autoLogin_checked = sp.getBoolean("autoLogin_checked", false);
		recordPwd_checked = sp.getBoolean("recordPwd_checked", false);
	}

	/**
	 * 保存 包括各页面信息
	 */
	private void saveDataToSp() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isLogin", false);
		editor.putBoolean("autoLogin_checked", autoLogin_checked);
		editor.commit();
	}

	/**
	 * 退出 监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			actList = ((MyApplication) getApplication()).getActList();
			System.out.println("MainAct's actList.size()=" + actList.size());
			// Only an empty activity list leads to the exit dialog.
			if (actList.size() <= 0) {
				new AlertDialog.Builder(MainAct2.this)
						.setTitle("温馨提示")
						.setMessage("确定要退出乐购商户吗 ？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Same sequence as logout, but there is no server call and
										// autoLogin_checked is not forced to false. A user who
										// chose auto-login therefore gets isLogin true, userID,
										// userName and password written back before finish().
										getDataFromSp();
										sp = getSharedPreferences("userInfo", MODE_PRIVATE);
										sp.edit().clear().commit();
										autoLogin();
										recordPwd();
										finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
				return true;
			} else {
				// Empties the shared list in place, so the next back press finds it empty and
				// shows the dialog.
				actList.removeAll(actList);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
