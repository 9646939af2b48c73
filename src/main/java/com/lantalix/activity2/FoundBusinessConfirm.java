/*
 * Displays the application that FoundBusiness passed in as ApplyShopInfo and sends it to the
 * server. The fields are only filled from that object and never read back, so the upload sends
 * exactly what was received. UploadShopIdenficationInfo reports back through mHandler, which opens
 * FoundBusinessPay with the apply code and amount on success, re-logs in and retries on a retcode
 * of -1, and otherwise shows the error text.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.server.UploadShopIdenficationInfo;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FoundBusinessConfirm extends Activity implements View.OnClickListener{
	
	private Context context;
	/**
	 * Replaced on each upload; mHandler dismisses whichever instance was opened last.
	 */
	private Dialog dialog;
	private View btn_left;
	private ApplyShopInfo shopInfo;
	private EditText storeNameEt,sLinkNameEt,sTelEt,sAddressEt,sTradeEt,sSalesmanEt;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_foundbusiness_confirm);
		context = this;
		initViews();
		initData();
	}

	private void initViews() {
    	btn_left = findViewById(R.id.back);
    	btn_left.setOnClickListener(this);
		storeNameEt = (EditText) findViewById(R.id.store_name);
		sLinkNameEt = (EditText) findViewById(R.id.s_link_name);
		sTelEt = (EditText) findViewById(R.id.s_tel);
		sAddressEt = (EditText) findViewById(R.id.s_address);
		sTradeEt = (EditText) findViewById(R.id.s_trade);
		sSalesmanEt = (EditText) findViewById(R.id.s_salesman);

    }

	private void initData() {
		intent = getIntent();
		// If the extra is missing, the fields stay empty and shopInfo is null for the upload.
		shopInfo = (ApplyShopInfo) intent.getParcelableExtra("shopInfo");
		if (shopInfo != null) {
			storeNameEt.setText(shopInfo.getStore_name());
			sLinkNameEt.setText(shopInfo.getS_link_name());
			sTelEt.setText(shopInfo.getS_tel());
			sAddressEt.setText(shopInfo.getS_address());
			sTradeEt.setText(shopInfo.getS_type());
			// With no salesman number, its row and the view beside it are hidden instead of
			// showing an empty field.
			if (!TextUtils.isEmpty(shopInfo.getSalesman_tel())) {
				sSalesmanEt.setText(shopInfo.getSalesman_tel());
			}else {
				findViewById(R.id.salesman_ll).setVisibility(View.GONE);
				findViewById(R.id.salesman_view).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sheqing:   //申请店铺
			uploadShopinfo();
			break;
		default:
			break;
		}
		
	}

	
	/**
	 * Opens a loading dialog the user can't dismiss by tapping outside, then starts the upload;
	 * mHandler closes the dialog after any result.
	 */
	private void uploadShopinfo(){
		dialog = new LoadDialog(context,R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);		
		dialog.show();	
    	UploadShopIdenficationInfo uploadThread = new UploadShopIdenficationInfo(
    			FoundBusinessConfirm.this, null, null, null, shopInfo,
    			mHandler);
    	uploadThread.setisAlterInfo(false,false);
    	uploadThread.execute();
	}

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			// On success, the "data" object's apply_code and apply_money go to the payment screen;
			// apply_money is 0 if absent.
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					JSONObject jdata = jsonObject.optJSONObject("data");
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, FoundBusinessPay.class);
					intent.putExtra("apply_code", jdata.optString("apply_code"));
					intent.putExtra("apply_money", jdata.optInt("apply_money"));

					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case UploadShopIdenficationInfo.UPLOAD_ERROR:
				try {
					JSONObject JObject = new JSONObject(msg.obj.toString());
					// A missing retcode also counts as -1; re-login then calls uploadShopinfo
					// again with the same shopInfo.
					if (JObject.optInt("retcode", -1) == -1) {
						new LoginTimeOut(FoundBusinessConfirm.this) {
							
							@Override
							public void reRequest() {
								uploadShopinfo();
							}
							
							@Override
							public void reLoginError() {
								
							}
						}.login(0);
					}else {
						Util.toaster(MyApplication.getAppContext(), JObject.optString("msg", "")+"", Toast.LENGTH_LONG);			
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				default:
					Util.toaster(MyApplication.getAppContext(), msg.obj+"", Toast.LENGTH_LONG);
			}
			// Dismissed after every outcome, including parse failures, so the screen doesn't stay
			// blocked.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};


}
