/*
 * Splash screen that checks connectivity, then either waits briefly or runs an update check whose
 * result comes back as messages to a main-thread handler. Depending on the message, it shows an ad
 * image and possibly an update dialog, then always ends by opening the login screen, passing along
 * whether the network was available. The isConnect flag set in onCreate is the state carried
 * through to that next screen.
 */
package com.lantalix.activity2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.server.DownloadService;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.ServerConnectNodialog;
import com.lantalix.server.UpdateThread;
import com.lantalix.tool.MyApplication;

import java.util.Map;

public class LoadAct extends Activity {
	private LoadDialog dialog;
	private SharedPreferences sp;
	private boolean isLogin,autoLogin_checked,flag;
	private String userID, userName,password;
	private boolean isConnect;
	private MyApplication app;
	private int stepnum;
	private String Adimage_uri="";
	private ImageView ad_image;
	private String mustUpdate;
	private boolean isDestroy=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_act);
		
		 
		dialog = new LoadDialog(this,R.style.dialog); 
		ad_image=(ImageView) findViewById(R.id.advertisement_image);
		// The result is kept in a field because decideGo later forwards it to the login screen as
		// the isConn extra.
		isConnect=checkNet(LoadAct.this);
		// Offline, no update check is made; after a one-second pause the activity moves straight
		// to the login screen.
		if(!isConnect){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					goNext();
					
				}
			}, 1000);
			
		}else{
			// The thread is handed this handler, so its results are processed on the main thread
			// by the switch below, where dialogs and views can be touched.
			new UpdateThread(LoadAct.this,handler).start();
		}
	}
	Handler handler=new Handler(){
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// Code 0 carries an update (download URL in obj, text and flags in the data bundle),
			// code 1 carries only an ad image, and any other code moves on at once.
			switch (msg.what) {
			case 0:
				final String download_url=(String) msg.obj;
				// The text may hold the two literal characters backslash and n, which are turned
				// into real line breaks for the dialog message.
				String info = msg.getData().getString("info").replace("\\n", "\n");
				Adimage_uri = msg.getData().getString("adimage_uri");
				ImageLoader.getInstance().displayImage(Adimage_uri, ad_image);
				
				// The image view is shown only when a URI came with the message; with none it is
				// set to GONE so it takes no space.
				if (Adimage_uri != null) {
					ad_image.setVisibility(View.VISIBLE);
				} else {
					ad_image.setVisibility(View.GONE);
				}
				mustUpdate = msg.getData().getString("must_update");
				
				// A must_update value of exactly "1" gives a dialog that cannot be cancelled,
				// whose negative button closes the activity instead of continuing, so the user can
				// only update or leave; any other value, including a missing one, gives the
				// optional dialog below.
				if (mustUpdate != null && mustUpdate.equals("1")) {
					new AlertDialog.Builder(LoadAct.this)
					.setTitle(LoadAct.this.getResources().getString(R.string.confirm_install_hint))
				    .setMessage(info)
				    .setCancelable(false)
				    .setPositiveButton(" 立即更新",
				    		new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
					    // A blank URL skips the download and just continues; otherwise the URL and
					    // download flag are stored on the application object before the service
					    // starts, so DownloadService can read them from there.
					    if(!download_url.trim().equals("")){
					    	app=(MyApplication) getApplication();
					    	app.setDownload(true);
							app.setUpdateUrl(download_url);
							if (isDestroy) {
								if (app.isDownload()) {
									Intent it = new Intent(LoadAct.this, DownloadService.class);
									startService(it);
									goNext();
								}
							}
							}else{
								goNext();
							}
					    		
			                    }
			                })
			          .setNegativeButton("退出", 
			        		  new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                	   finish();
			                   }
			               })
			           .create()
			           .show();
				}else{
					// This dialog is cancellable, and its negative button continues to login, so
					// the update can be postponed.
					new AlertDialog.Builder(LoadAct.this)
					.setTitle(LoadAct.this.getResources().getString(R.string.confirm_install_hint))
				    .setMessage(info)

				    .setPositiveButton(" 立即更新",
				    		new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
					    if(!download_url.trim().equals("")){
					    	app=(MyApplication) getApplication();
					    	app.setDownload(true);
							app.setUpdateUrl(download_url);
							if (isDestroy) {
								if (app.isDownload()) {
									Intent it = new Intent(LoadAct.this, DownloadService.class);
									startService(it);
									goNext();
								}
							}
						}else{
			                goNext();
						}
			                    }
			                })
			          .setNegativeButton("稍后再说", 
			           new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int whichButton) {
			                       goNext();
			                   }
			               })
			           .create()
			           .show();
				}
				break;
				
			case 1:
				Adimage_uri = msg.getData().getString("adimage_uri");
				ImageLoader.getInstance().displayImage(Adimage_uri, ad_image);
				if (Adimage_uri != null) {
					ad_image.setVisibility(View.VISIBLE);
				} else {
					ad_image.setVisibility(View.GONE);
				}
				// The two-second delay keeps the ad visible before leaving; no dialog is shown in
				// this case.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						goNext();
					}
				}, 2000);
				break;
			default:
				goNext();
				break;
			}
		};
	};
	/**
	 * Every path out of the splash screen, whether offline, after a dialog choice or on an unknown
	 * message code, goes through here.
	 */
	private void goNext( ) {
		decideGo();
	}

	private void getDataFromSp() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		isLogin = sp.getBoolean("isLogin", false);
		userID = sp.getString("userID", "");
		userName = sp.getString("userName", "");
		password = sp.getString("password", "");
		autoLogin_checked = sp.getBoolean("autoLogin_checked", false);
	}

	private void decideGo() {
		Intent intent = new Intent(LoadAct.this, LoginAct.class);
		intent.putExtra("isConn", isConnect);
		// CLEAR_TOP together with the finish call below keeps the splash screen off the back
		// stack, so pressing back from login does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	/*
	 * 自动登陆
	 * */
	private void autoLogin() {
		System.out.println("哈哈33");
		if(!"".equals(userName)&&!"".equals(password)){
			ServerConnectNodialog load_service=new ServerConnectNodialog(LoadAct.this,"/user/login.json"){				
				@Override
				public void reflashUI(Map<String, Object> map) {
		
					if((Integer) map.get("retcode")==0){

						userID=(String) JSONToJava.parseJava(map.get("data").toString()).get("userId");
						stepnum=Integer.parseInt((String) JSONToJava.parseJava(map.get("data").toString()).get("bs_step"));
						System.out.println("哈哈33"+userID+"哈"+stepnum);
						goByStep();
					}else{
						Intent intent = new Intent(LoadAct.this, LoginAct.class);
						intent.putExtra("isConn", isConnect);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
					}
				}
			};
			load_service.execute("name="+userName,"pwd="+password,"login_lvl=1");
		}
	else{
		System.out.println("哈哈11");
	}
		
		
	}
	private void goByStep() {
		switch (stepnum) {
		case 0:
			Toast.makeText(LoadAct.this, "登录成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(LoadAct.this, MainAct.class);
			intent.putExtra("isConn", isConnect);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case 1:
			 intent = new Intent(LoadAct.this, OnlineFirst.class);
			intent.putExtra("isConn", isConnect);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case 2:
			intent = new Intent(LoadAct.this, OnlineSecond.class);
			intent.putExtra("isConn", isConnect);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case 3:
			intent = new Intent(LoadAct.this, OnlineThird.class);
			intent.putExtra("isConn", isConnect);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Returns true only when an active network exists, reports isConnected, and is in the
	 * CONNECTED state; a missing service, no active network, or any exception thrown while
	 * checking all yield false.
	 */
	public static boolean checkNet(Context context) {  
	   
	    boolean netstate = false;  
	    try{
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivity != null) {    
	        
	        NetworkInfo info = connectivity.getActiveNetworkInfo();  
	          
	        if (info != null && info.isConnected())   
	        {  
	            if(info.getState() == NetworkInfo.State.CONNECTED)   
	            {  
	                netstate = true;  
	            }  
	        }  
	    }}catch(Exception e){
	    	
	    }
	    return netstate;  
	}            
}
