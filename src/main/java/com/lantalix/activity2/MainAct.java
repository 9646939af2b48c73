/*
 * Main menu screen after login: each image button is wired to one click handler, which first
 * checks the network and then starts the matching screen, passing the network state as the
 * "isConn" extra with FLAG_ACTIVITY_CLEAR_TOP. Transfer, buy and member-activation are gated by
 * the "isAuth" extra; when it is false the user is offered the authentication-progress lookup
 * instead. That lookup queries the server and picks one of three screens from the reply. Logout
 * and the back-key exit both rewrite the "userInfo" preferences: they reload them into fields,
 * clear the file, and then write back only what the auto-login and remember-password flags allow.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.ApplyShopStatusInfo;
import com.lantalix.entity.SaveAct;
import com.lantalix.server.MyPostErrorListener;
import com.lantalix.server.NetRequest;
import com.lantalix.server.PostListener;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Tool;
import com.lantalix.tool.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAct extends Activity implements Runnable, View.OnClickListener {
	private ImageView jifenzhuanzhang;
	private ImageView rizhijilu;
	private ImageView jifengoumai;
	private ImageView userInfo, loadout, xiugaiInfo;
	private ImageView shouhuodizhi;
	private ImageView xiugaimima;
	private ImageView myduihuan;
	private RelativeLayout duiduikefu;
	private ImageView authInfo;
	private ImageView upload;
	private ImageView member_active;
	private ImageView cancal;
	/**
	 * Reassigned to the "userInfo" preferences by nearly every method that reads or writes them,
	 * so it always refers to that same file.
	 */
	private SharedPreferences sp;
	private String userID;
	private String userName;
	private String password;
	/**
	 * Both flags are loaded by getDataFromSp and then decide what autoLogin and recordPwd write
	 * back after the preferences are cleared.
	 */
	private boolean autoLogin_checked;
	private boolean recordPwd_checked;
	private LoadDialog dialog;
	private boolean isLogin;
	private boolean isConnect;
	private boolean isConn;
	private long duration;
	private List<SaveAct> actList;
	private final int SPACE_TIME = 3000;
	private boolean isAuth;
	private boolean flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before init, because init looks up every button by id in it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_act);
		init();
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// "isConn" and "isAuth" come from the launching intent, not from preferences, so this
		// screen keeps the authentication state it was started with.
		isLogin = sp.getBoolean("isLogin", false);
		userID = sp.getString("userID", "");
		isConn = getIntent().getBooleanExtra("isConn", false);
		isAuth = getIntent().getBooleanExtra("isAuth", false);
	}

	public void init() {
		myduihuan = (ImageView) findViewById(R.id.imgDuihuan);
		duiduikefu = (RelativeLayout) findViewById(R.id.duiduikefu);
		userInfo = (ImageView) findViewById(R.id.imgInfo);
		xiugaiInfo = (ImageView) findViewById(R.id.imgModify);
		shouhuodizhi = (ImageView) findViewById(R.id.imgMail);
		xiugaimima = (ImageView) findViewById(R.id.imgCode);
		jifenzhuanzhang = (ImageView) findViewById(R.id.imgTransfer);
		rizhijilu = (ImageView) findViewById(R.id.imgRecord);
		jifengoumai = (ImageView) findViewById(R.id.imgBuy);
		loadout = (ImageView) findViewById(R.id.imgexit);
		authInfo = (ImageView) findViewById(R.id.imgauthinfo);
		upload = (ImageView) findViewById(R.id.imgUpload);
		cancal = (ImageView) findViewById(R.id.imgdelete);

		member_active = (ImageView) findViewById(R.id.img_menber_active);

		myduihuan.setOnClickListener(this);
		userInfo.setOnClickListener(this);
		xiugaiInfo.setOnClickListener(this);
		shouhuodizhi.setOnClickListener(this);
		xiugaimima.setOnClickListener(this);
		jifenzhuanzhang.setOnClickListener(this);
		rizhijilu.setOnClickListener(this);
		duiduikefu.setOnClickListener(this);
		jifengoumai.setOnClickListener(this);
		loadout.setOnClickListener(this);
		authInfo.setOnClickListener(this);
		upload.setOnClickListener(this);
		cancal.setOnClickListener(this);

		member_active.setOnClickListener(this);
	}

	/**
	 * Returns true only if the package name appears among all installed packages; a null package
	 * list gives an empty name list and so false.
	 */
	private boolean isAvilible(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
		// 从pinfo中将包名字逐一取出，压入pName list中
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
	}

	@Override
	public void onClick(View v) {
		// The network is checked on every click; when it is offline no button does anything except
		// show the toast at the bottom of this method.
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			switch (v.getId()) {
			case R.id.imgUpload:
				Intent upLoadPics = new Intent(this, UploadPics.class);
				upLoadPics.putExtra("isConn", isConnect);
				upLoadPics.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upLoadPics);
				break;
			case R.id.imgdelete:
				Intent delectPics = new Intent(this, PicsShowAct.class);
				delectPics.putExtra("isConn", isConnect);
				delectPics.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(delectPics);
				break;
			case R.id.imgauthinfo:
				getAuthData();
				break;
			case R.id.duiduikefu:
				Intent dialIntent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:400-000-0000"));
				startActivity(dialIntent);
				break;

			case R.id.imgDuihuan:
				// If the other app is installed, it is started at its named activity with the
				// current user id in the extras; otherwise a view intent opens a download address
				// in whatever app handles it.
				if (isAvilible(MainAct.this, "net.duiduipeng.ddp")) {
					ComponentName componetName = new ComponentName(
							//这个是另外一个应用程序的包名
							"net.duiduipeng.ddp",
							//这个参数是要启动的Activity
							"net.duiduipeng.ddp.Loading");
					// The stored user id is re-read here, with the field value as fallback, so a
					// missing preference key keeps the id loaded in onCreate.
					sp = getSharedPreferences("userInfo", MODE_PRIVATE);
					userID = sp.getString("userID", userID);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("userID", userID);
					intent.putExtras(bundle);
					intent.setComponent(componetName);
					startActivity(intent);
				} else {
					Uri uri = Uri
							.parse("http://static.example/download/app_android.apk?id=net.duiduipeng.ddp"); // 指定网址
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it); // 执行动作
				}
				break;
			case R.id.imgInfo:
				Intent userInfoIntent = new Intent(this, UserInfoAct.class);
				userInfoIntent.putExtra("isConn", isConnect);
				userInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(userInfoIntent);
				break;
			case R.id.imgModify:
				Intent xiugaiInfoIntent = new Intent(this, XiugaiInfoAct.class);
				xiugaiInfoIntent.putExtra("isConn", isConnect);
				xiugaiInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(xiugaiInfoIntent);
				break;
			case R.id.imgMail:
				Intent shouhuodizhiIntent = new Intent(this, ShouhuodizhiAct.class);
				shouhuodizhiIntent.putExtra("isConn", isConnect);
				shouhuodizhiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(shouhuodizhiIntent);
				break;
			case R.id.imgCode:
				Intent xiugaimimaIntent = new Intent(this, XiugaimimaAct.class);
				xiugaimimaIntent.putExtra("isConn", isConnect);
				xiugaimimaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(xiugaimimaIntent);
				break;
			case R.id.imgTransfer:
				// The same isAuth gate is used for the transfer, buy and member-activation
				// buttons; none of them opens its screen until this screen was started with isAuth
				// true.
				if (isAuth) {
					Intent jifenzhuanzhangIntent = new Intent(this, JifenzhuanzhangAct.class);
					jifenzhuanzhangIntent.putExtra("isConn", isConnect);
					jifenzhuanzhangIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(jifenzhuanzhangIntent);
				} else {
					reminderAuth();
				}

				break;
			case R.id.imgRecord:
				Intent rizhijiluIntent = new Intent(this, RizhijiluAct.class);
				rizhijiluIntent.putExtra("isConn", isConnect);
				rizhijiluIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(rizhijiluIntent);
				break;
			case R.id.imgBuy:
				if (isAuth) {
					Intent payIntent = new Intent(this, PayAct.class);
					payIntent.putExtra("isConn", isConnect);
					payIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(payIntent);
				} else {
					reminderAuth();
				}

				break;
			case R.id.img_menber_active:
				if (isAuth) {
					Intent memberActiveIntent = new Intent(this, PicsMemberActive.class);
					memberActiveIntent.putExtra("isConn",isConnect);
					memberActiveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(memberActiveIntent);
				}else{
					reminderAuth();
				}
				break;

			case R.id.imgexit:

				new AlertDialog.Builder(this)
						.setMessage("确定要注销账号？")
						.setPositiveButton(R.string.Ensure,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The logout request sends only the current userID; the
										// local session is cleared only when the reply's retcode
										// is 0, and any other code leaves this screen and the
										// preferences as they were.
										ServerConnect logout_service = new ServerConnect(
												MainAct.this, "/user/logout.json") {

											@Override
											public void reflashUI(
													Map<String, Object> resultMap) {
												if ((Integer) resultMap
														.get("retcode") == 0) {
													// Order matters: the flag is saved as false, then
													// all fields are reloaded, and then the file is
													// cleared. Because of this, autoLogin writes
													// nothing, and recordPwd keeps the user name plus,
													// if remember-password was on, the password.
													// Example: with remember-password on, only userName,
													// password and recordPwd_checked survive logout.
													autoLogin_checked = false;
													saveDataToSp();
													getDataFromSp();
													sp = getSharedPreferences(
															"userInfo", MODE_PRIVATE);
													sp.edit().clear().commit();
													autoLogin();
													recordPwd();
													Intent loginIntent = new Intent(
															MainAct.this,
															LoginAct.class);
													loginIntent.putExtra("isConn",
															isConnect);
													loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(loginIntent);
													// The login screen replaces this one, so back from
													// login does not return to the menu.
													finish();
												}
											}
										};
										logout_service
												.execute(new String[] { "userId="
														+ userID });
									}
								}).setNegativeButton(R.string.Cancel, null)
						.show();
				break;

			default:
				Log.d("click", "defaults");
				break;
			}
		} else {
			Toast.makeText(this, "网路不给力啊！", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 点击按钮时弹出消息提示无法操作下一步，必须通过认证之后才能操作
	 */
	private void reminderAuth() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您还未通过认证，不能使用此功能。是否查看认证进度？")
				.setPositiveButton(R.string.Ensure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming always runs the same server lookup as the
								// authentication button, so the user lands on the status or
								// application screen.
								getAuthData();
								return;
							}
						}).setNegativeButton(R.string.Cancel, null).show();
	}

	/**
	 * 获取认证逻辑，看得到的认证信息去跳转到指定页面
	 */
	private void getAuthData() {
		// The user id is read from preferences at call time rather than from the userID field, so
		// a retry after re-login uses whatever id was stored then.
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userID",
				"");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		params.put("date_format", "yyyy-MM-dd");
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
		// The loading dialog is shown before the request. It is dismissed at the end of the
		// response handler, even after a JSONException, or through the error listener that is
		// given the same dialog.
		NetRequest.JsonPost(this, "GET", "/shop/apply_info.json", params,
				new PostListener() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonResponse = new JSONObject(response);
							// A missing retcode defaults to -1, so a reply without one is handled
							// like the session-timeout case below.
							int retcode = jsonResponse.optInt("retcode", -1);
							if (retcode == 0) {
								Gson gson = new Gson();
								ApplyShopStatusInfo applyShopStatusInfo = gson
										.fromJson(
												jsonResponse.optString("data"),
												ApplyShopStatusInfo.class);
								String state = applyShopStatusInfo.getState();
								Intent intent = null;
								// An authenticated user sees the application details, which get
								// the parsed status object. Otherwise the state string decides:
								// the not-completed value opens the identification form and any
								// other value opens the status page.
								if (isAuth) {
									intent = new Intent(MainAct.this,
											ApplyInfoActivity.class);
									intent.putExtra("applyShopStatusInfo",
											applyShopStatusInfo);
								} else {
									if (state.equals("未完善")) {
										intent = new Intent(MainAct.this,
												IdentificationShop.class);
									} else {
										intent = new Intent(MainAct.this,
												FoundBusinessStatus.class);
									}
								}
								startActivity(intent);
							} else if (retcode == -1) {
								// A timeout triggers a re-login; on success reRequest runs this
								// whole lookup again, and if re-login fails this screen is closed.
								new LoginTimeOut(MainAct.this) {

									@Override
									public void reRequest() {
										getAuthData();
									}

									@Override
									public void reLoginError() {
										finish();
									}
								}.login(2);
							} else {
								Util.toaster(jsonResponse.optString("msg", ""));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}, new MyPostErrorListener(dialog));
	}

	@Override
	public void run() {
		System.out.println("flag=" + flag);
		while (flag) {
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dialog.dismiss();
		};
	};

	public void showDialog() {
		dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
	}

	/**
	 * Always stores userName; password and the remember flag are stored only when
	 * recordPwd_checked is true. Because the editor is not cleared here, keys already in the file
	 * stay as they are.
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
	 * Writes the full session (isLogin true, id, name, password, flag) only when autoLogin_checked
	 * is true; otherwise it leaves the preferences untouched.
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
	 * Copies every stored login value into fields, with empty strings or false as defaults, so the
	 * later clear-and-restore steps can write them back.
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
	 * Marks the user as logged out and stores the current auto-login flag, leaving all other keys
	 * in place.
	 */
	private void saveDataToSp() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isLogin", false);
		editor.putBoolean("autoLogin_checked", autoLogin_checked);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
			// The application-wide activity list is shared with other screens. When it holds
			// entries, the first back press only empties it and returns false without calling the
			// superclass, so no exit dialog is shown.
			actList = ((MyApplication) getApplication()).getActList();
			System.out.println("MainAct's actList.size()=" + actList.size());
			if (actList.size() > 0) {
				actList.removeAll(actList);
				return false;
			} else {
				new AlertDialog.Builder(this)
						.setTitle("温馨提示")
						.setMessage("确定要退出兑兑碰商家吗 ？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Values are reloaded before the clear, so autoLogin and
										// recordPwd can restore them. With auto-login on, the full
										// session survives the exit; with it off, only the user
										// name and any remembered password survive.
										getDataFromSp();

										sp = getSharedPreferences("userInfo", MODE_PRIVATE);
										sp.edit().clear().commit();
										autoLogin();
										recordPwd();
										finish();
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
				// Returning true consumes the back press, so the activity closes only through the
				// dialog's confirm button.
				return true;
			}
		}
		// Every other key gets the default Activity handling.
		return super.onKeyDown(keyCode, event);
	}
}
