/*
 * Drives the shop-opening application form, from collecting the shop's details to handing them on
 * for confirmation. The phone number is checked against two 11-digit patterns before an SMS code
 * is requested, and a 120-second countdown then locks the code button. The map screen (request 0)
 * fills in coordinates and region fields on the shared ApplyShopInfo, and the scanner (result code
 * 1) fills the salesman number. Submitting copies the form into that same ApplyShopInfo and opens
 * FoundBusinessConfirm. The retcode from the code request sets telType, and telType decides
 * whether submitting goes straight ahead, asks for confirmation first, or only shows a notice.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.server.MyPostErrorListener;
import com.lantalix.server.NetRequest;
import com.lantalix.server.PostListener;
import com.lantalix.server.UploadShopIdenficationInfo;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Tool;
import com.lantalix.tool.Util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家开店申请
 */
public class FoundBusiness extends Activity implements View.OnClickListener {
	private Context context;
    /**
     * Read into the matching *_string fields by setShopInfo; salesman_tel is also written by the
     * scan result handler.
     */
    private EditText store_name,s_link_name,s_tel,s_link,s_address,salesman_tel;
    private EditText s_code; 
    /*频道*/
    private Spinner pindao;  
    /**
     * Set only by the spinner listener from businesspindao, and copied into shopInfo as the shop
     * type on submit.
     */
    private String s_pindao_string;
    /**
     * Spinner entries; the selected position indexes straight into this array, so adapter and
     * array must stay the same length.
     */
    private String[] businesspindao = {"餐饮美食", "酒店旅游", "美体养生",
                                             "休闲娱乐", "家居家饰", "生活服务",
                                             "综合购物", "兑兑更多"};
    private ArrayAdapter<String> adapter; 

    private CheckBox agreeCB;
    /**
     * Trimmed snapshots of the edit texts, refreshed by setShopInfo before validation so checks
     * and upload use the same values.
     */
    private String s_link_string,s_link_name_string,s_address_string,
                    s_tel_string,s_code_string,store_name_string,
                    salesman_tel_string;
    
    private TextView btn_getCode;
    private Button btn_sheqing;
    private TextView btn_scanCode;
    private LoadDialog dialog;
    /**
     * Single instance shared by the map result handler and submitInfo, so coordinates and form
     * fields end up in one object.
     */
    private ApplyShopInfo shopInfo;
    private int telType;        // 0：首次验证， 1：ddp vip 店铺已经申请到了， 2，小店申请到ddp vip，3：小店申请到代理vip 
    private View getMapLatlng;   // 地图标注
    private TextView mapLabelingTv;  // 地图标注
    private View btn_left;
    private TimeCount time;  // 验证码倒计时，页面销毁时取消
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_foundbusiness);
		context = this;
		initViews();
		initData();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so its ticks no longer touch btn_getCode after the activity is
		// gone.
		if (time != null) {
			time.cancel();
		}
	}
    
    private void initViews() {
    	btn_left = findViewById(R.id.back);
    	btn_left.setOnClickListener(this);
    	store_name =(EditText) findViewById(R.id.store_name);
    	s_link_name =(EditText) findViewById(R.id.s_link_name);
    	s_tel =(EditText) findViewById(R.id.s_tel);
    	s_code = (EditText) findViewById(R.id.s_code);
    	s_link =(EditText) findViewById(R.id.s_link);
    	s_address =(EditText) findViewById(R.id.s_address);
    	salesman_tel =(EditText) findViewById(R.id.salesman_tel);
    	pindao = (Spinner) findViewById(R.id.pindao);
    	agreeCB = (CheckBox) findViewById(R.id.agree_checkbox);
    	
    	btn_getCode = (TextView) findViewById(R.id.getCode);
    	btn_getCode.setOnClickListener(this);
    	getMapLatlng =  findViewById(R.id.getMapLatlng);
    	getMapLatlng.setOnClickListener(this);
    	btn_scanCode =  (TextView)findViewById(R.id.scancode);
    	btn_scanCode.setOnClickListener(this);
    	findViewById(R.id.agreement).setOnClickListener(this);
    	btn_sheqing =  (Button)findViewById(R.id.sheqing);
    	btn_sheqing.setOnClickListener(this);
    	mapLabelingTv = (TextView) findViewById(R.id.map_labeling_tv);
    	
    	
    }
    
    private void initData() {
    	// Starts in the plain-submit state; only a retcode of 200 from the code request changes it
    	// in this class.
    	telType = 0;
    	shopInfo = new ApplyShopInfo();
    	 /*将可选内容与ArrayAdapter连接起来*/
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, businesspindao);
        /*设置下拉列表的风格*/
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        /*将adapter 添加到spinner中*/
        pindao.setAdapter(adapter); 
        pindao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
            @Override  
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,  
                    long arg3) {  
                // Each selection overwrites the channel string, so the last shown choice is the
                // one submitted.
                s_pindao_string = businesspindao[position].toString().trim();
            }  
  
            @Override  
            public void onNothingSelected(AdapterView<?> arg0) {  
            }  
              
        }); 
    
    }
    
    /**
     * 设置店铺信息，必要时才调用这个方法
     */
    private void setShopInfo(){
    	// Reads every field at once so the validation chain in submitInfo sees one consistent set
    	// of values.
    	s_link_string = s_link.getText().toString().trim();
		store_name_string = store_name.getText().toString().trim();
		s_link_name_string = s_link_name.getText().toString().trim();
		s_address_string = s_address.getText().toString().trim();
		s_tel_string = s_tel.getText().toString().trim();
		s_code_string = s_code.getText().toString().trim();
		salesman_tel_string = salesman_tel.getText().toString().trim();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.getCode:  //获取短信
			// Read here as well as in setShopInfo because getCode posts this field.
			s_tel_string = s_tel.getText().toString().trim();
			if (!s_tel_string.equals("")) {
				// Eleven digits split 3-3-5 with optional parentheses around the first group and
				// optional space or dash separators, e.g. "(138)-123-45678".
				String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$" ;				
				// Eleven digits split 3-4-4, e.g. "138 1234 5678"; a number in either layout may
				// request a code.
				String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$" ;				
				CharSequence inputStr = s_tel_string;
	
				Pattern pattern = Pattern.compile(expression);
				Matcher matcher = pattern.matcher(inputStr);
				
				Pattern pattern2 = Pattern.compile(expression2);
				Matcher matcher2 = pattern2.matcher(inputStr);
				if (matcher.matches() || matcher2.matches()) {
					getCode();
				}else {
					Util.toaster("手机格式输入有误");
				}								
			}else {
				Util.toaster("手机号不能为空");
			}
			break;
			
		case R.id.getMapLatlng:  //地图标注
			Intent intent = new  Intent(this,MapLatlng.class);
			// The map screen receives the current shopInfo and returns an updated copy under
			// request code 0, handled in onActivityResult.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("shopInfo", shopInfo);
			startActivityForResult(intent, 0);
			break;
			
		case R.id.scancode:
			Intent scanIntent=new Intent(this,CameraActivity.class);
			scanIntent.putExtra("isConn", true);
			scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 1 here, but onActivityResult picks the scan result by result code 1,
			// not by request code.
			startActivityForResult(scanIntent, 1);
			break;
			
		case R.id.agreement:
			Intent agreementIntent=new Intent(this,ShopAgreement.class);
			agreementIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(agreementIntent);
			break;
			
		case R.id.sheqing:
			// telType comes from the last code request: 0 submits, 1 asks for confirmation first,
			// and 2 and 3 only show a notice and block submitting.
			switch (telType) {
			case 0:
				submitInfo();
				break;
				
			case 1:
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle(R.string.hint_ddpvip)
				.setMessage(R.string.message_ddpvip)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitInfo();
							}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
				break;
			case 2:
				AlertDialog.Builder b2 = new AlertDialog.Builder(context);
				b2.setTitle(R.string.hint)
				.setMessage(R.string.message_shopvip)
				.setNegativeButton(R.string.know, null)
				.show();				
				break;
			case 3:
				AlertDialog.Builder b3 = new AlertDialog.Builder(context);
				b3.setTitle(R.string.hint)
				.setMessage(R.string.message_agencyvip)
				.setNegativeButton(R.string.know, null)
				.show();	
				break;
			}
			break;
		}		
		
	}
	
	protected void submitInfo() {
		// Must run first, because every check below reads the snapshot fields.
		setShopInfo();
		if (store_name_string.equals("")){
			Util.toaster("请输入店铺名称");
		}else if (s_link_name_string.equals("")){
			Util.toaster("请输入联系人");
		}else if (s_tel_string.equals("")){
			Util.toaster("请输入手机号");
		}else if(s_code_string.equals("")) {
			Util.toaster("请输入短信验证码");
		}else if (s_address_string.equals("")){
			Util.toaster("请输入店铺地址");
		}else if (TextUtils.isEmpty(shopInfo.getLatitude())) {
			Util.toaster("店铺坐标不能为空");
		}else if (!agreeCB.isChecked()) {
			Util.toaster("请确认服务协议");	
		}else{
			// Reached only with a non-empty phone number, since the chain above already rejects an
			// empty one; the same two patterns as the code button are checked again.
			if (!s_tel_string.equals("")) {
				String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$" ;				
				String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$" ;				
				CharSequence inputStr = s_tel_string;
	
				Pattern pattern = Pattern.compile(expression);
				Matcher matcher = pattern.matcher(inputStr);
				
				Pattern pattern2 = Pattern.compile(expression2);
				Matcher matcher2 = pattern2.matcher(inputStr);
				if (!matcher.matches() && !matcher2.matches()) {
					Util.toaster("手机格式输入有误");
					return;
				}								
			}
		
			// Form values are copied over after the map result, so the typed address replaces the
			// one the map screen returned.
			shopInfo.setS_link(s_link_string);
			shopInfo.setStore_name(store_name_string);
			shopInfo.setS_link_name(s_link_name_string);
			shopInfo.setS_type(s_pindao_string);
			shopInfo.setS_address(s_address_string);
			shopInfo.setS_tel(s_tel_string);
			shopInfo.setS_code(s_code_string);
			shopInfo.setSalesman_tel(salesman_tel_string);
			// The confirm page receives the filled shopInfo and does the upload itself.
			Intent intent = new Intent(context,FoundBusinessConfirm.class);
			intent.putExtra("shopInfo", shopInfo);
			startActivity(intent);
		}
	}
	
	private void uploadShopinfo(){
		dialog = new LoadDialog(context,R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);		
		dialog.show();	
    	// Results come back through mHandler; the loading dialog opened here is dismissed there.
    	UploadShopIdenficationInfo uploadThread = new UploadShopIdenficationInfo(
    			FoundBusiness.this,null,null,null,shopInfo,mHandler);
    	uploadThread.setisAlterInfo(false,false);
    	uploadThread.execute();
	}

	/**
	 * Runs on the main thread and handles the upload result: success goes to payment, a retcode of
	 * -1 (or a missing retcode) triggers a re-login, and any other error shows its message.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS:
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					JSONObject jdata = jsonObject.optJSONObject("data");
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, FoundBusinessPay.class);
					// Passes the apply code and amount from the "data" object to the payment
					// screen; optInt yields 0 if the amount is absent.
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
					if (JObject.optInt("retcode", -1) == -1) {
						// On successful re-login, reRequest repeats the whole upload with the same
						// shopInfo.
						new LoginTimeOut(FoundBusiness.this) {
							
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
			// Runs after every branch, so the loading dialog closes whether the result parsed or
			// not.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is -1, so the scanner's result code 1 falls to the else branch whatever the
		// request code was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				ApplyShopInfo shopInfo2 = (ApplyShopInfo) data.getParcelableExtra("shopInfo");
				// Copies only the region, coordinate and address fields, so form values already in
				// shopInfo are kept.
				shopInfo.setS_province(shopInfo2.getS_province());
				shopInfo.setS_city(shopInfo2.getS_city());
				shopInfo.setS_district(shopInfo2.getS_district());
				shopInfo.setLatitude(shopInfo2.getLatitude());
				shopInfo.setLongitude(shopInfo2.getLongitude());			
				shopInfo.setS_address(shopInfo2.getS_address());
				// The label changes only when both coordinates came back non-empty.
				if (!TextUtils.isEmpty(shopInfo2.getLatitude())
						&& !TextUtils.isEmpty(shopInfo2.getLongitude())) {
					mapLabelingTv.setText("地图标注 标注成功");	
				}				
				break;	
			default:
				break;
			}
		}else if (resultCode == 1) {
			String resultStr = data.getStringExtra("strResult");
			// No scan string clears the salesman field.
			if (resultStr == null) {
				salesman_tel.setText("");
				return;
			}
			if (resultStr.contains("uid=")) {
				// Takes the text after "uid=" up to "&openid", or to the end if that marker is
				// missing; e.g. "x?uid=12345678&openid=ab" gives "12345678".
				int start = resultStr.indexOf("uid=")+4;
				int end = resultStr.indexOf("&openid", start);
				resultStr = resultStr.substring(start,
						end < 0 ? resultStr.length() : end);
			}else if (resultStr.contains("c_card")) {
				// Skips "c_card" plus the one character after it, e.g. "c_card=87654321" gives
				// "87654321".
				resultStr = resultStr.substring(resultStr.indexOf("c_card")+7);
			}
			// A non-numeric result only shows a toast and leaves the field as it was.
			if (!Tool.isNumeric(resultStr)) {
				Toast.makeText(this, "不符合卡号规格", Toast.LENGTH_SHORT).show();			
			}else if (resultStr.length() > 16) {
				// Longer numbers are cut to their first 16 digits, and the field is locked so the
				// scanned value can't be edited.
				salesman_tel.setText(resultStr.substring(0, 16));
				salesman_tel.setEnabled(false);
			}else {
				if (resultStr.length() == 8) {
					// An 8-digit number gets this fixed 8-digit prefix, giving 16 digits; other
					// lengths up to 16 are used as they are.
					resultStr = "11081010"+resultStr;
				}
				salesman_tel.setText(resultStr);
				salesman_tel.setEnabled(false);
			}
		}
		
	}

	/**
	 * 请求短信验证码
	 */
	private void getCode() {		
		 // Reads s_tel_string, which onClick has already checked against the phone patterns.
		 HashMap<String, Object> postParams = new HashMap<String, Object>();
		 postParams.put("tel", s_tel_string);
		 dialog = new LoadDialog(this, R.style.dialog);
		dialog.show();
		// The error listener is given the same dialog; success and business errors are handled in
		// onResponse, which dismisses it at the end.
		NetRequest.JsonPost(this, "GET", "/shop/apply_verification_code.json", postParams, new PostListener() {

			@Override
			public void onResponse(String jsonString) {
				try {
					JSONObject JObject = new JSONObject(jsonString);
					int retCode = JObject.optInt("retcode", -1);
					if (retCode == 0) {
						// Starts a 120 s countdown with 1 s ticks that keeps the code button
						// disabled until onFinish.
						time = new TimeCount(120000, 1000);
						time.start();
						Util.toaster("验证码发送成功，请注意查收！");
					}else if (JObject.optInt("retcode", -1) == 200) {
						telType = 1;
					}
					else if (JObject.optInt("retcode", -1) == -1) {
						// After re-login, reRequest asks for the code again; if re-login fails,
						// the form is closed.
						new LoginTimeOut(FoundBusiness.this) {
							
							@Override
							public void reRequest() {
								getCode();
							}
							
							@Override
							public void reLoginError() {
								finish();				
							}
						}.login(2);
					}else {
						// Any other retcode shows the server's msg, or a generic text if msg is
						// missing.
						new AlertDialog.Builder(FoundBusiness.this).setMessage(
								JObject.optString("msg","服务器返回数据错误")).setNegativeButton("知道了",null).show();					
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

    /**
     * Inner class so ticks can update btn_getCode directly; the one running instance is kept in
     * time and cancelled in onDestroy.
     */
    class TimeCount extends CountDownTimer{
    	public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			btn_getCode.setText("获取验证码");
			btn_getCode.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			btn_getCode.setClickable(false);
			// Whole seconds, rounded down; e.g. 119500 ms shows 119.
			btn_getCode.setText("剩余"+millisUntilFinished /1000+"秒");
		}
    }

}
