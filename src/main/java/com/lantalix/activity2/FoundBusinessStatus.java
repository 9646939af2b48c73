/*
 * Shows a merchant's saved shop application and its review state, and lets the merchant edit and
 * resubmit it. On start it loads the application from the server, copies it into an ApplyShopInfo
 * and into the form, then locks the form unless the review state allows edits. While editable, the
 * merchant can request an SMS code, pick a map location, scan a salesman number and replace three
 * document photos. Each photo is decoded and shrunk, written to the private cache folder, then
 * previewed, on background threads chained through three main-thread handlers. Submitting
 * validates the form, copies it into shopInfo and hands it, with the cached photo paths, to an
 * upload task whose result returns through mHandler, which clears the cache and reloads on
 * success.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.entity.ApplyShopStatusInfo;
import com.lantalix.server.MyPostErrorListener;
import com.lantalix.server.NetRequest;
import com.lantalix.server.PostListener;
import com.lantalix.server.UploadShopIdenficationInfo;
import com.lantalix.tool.CameraUtil;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Tool;
import com.lantalix.tool.Util;
import com.lantalix.tool.ViewFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FoundBusinessStatus extends Activity implements OnClickListener {

	/**
	 * Form inputs; each is paired with a same-named *_string field that setShopInfo fills with its
	 * trimmed text before validation.
	 */
	private EditText store_name,s_name, s_link, s_link_name, s_address, s_tel, s_code,salesman_tel;
	private String s_name_string, s_link_string, s_link_name_string, s_address_string, s_tel_string, s_code_string, store_name_string,salesman_tel_string;
	private Button btn_sheqing, editB;
	private View btn_left, getMapLatlng;
	private TextView txt_title, btn_getCode, btn_scanCode, statusTv, mapLabelingTv;
	/**
	 * Read from preferences in initData; it is an empty string when no user ID has been stored.
	 */
	private String userId;
	private Intent intent;
	private Context context;
	private Spinner pindao;
	private String s_pindao_string;
	private ApplyShopInfo shopInfo;
	/**
	 * Stays false until getShopInfo sees an editable review state; every photo, code, map and scan
	 * action checks it first.
	 */
	private boolean isEditable;
	private LinearLayout contentL;
	private ApplyShopStatusInfo applyShopStatusInfo;
	private View business_licence_layer, cert_identity_front_layer, cert_identity_back_layer;
	private ImageView business_licence_img, cert_identity_front_img, cert_identity_back_img;
	/**
	 * Spinner choices. getShopInfo finds the saved type by its index in this array, so the order
	 * must match the adapter.
	 */
	private String[] businesspindao = new String[] { "餐饮美食", "酒店旅游", "美体养生", "休闲娱乐", "家居家饰", "生活服务",
			"综合购物", "兑兑更多" };
	private ArrayAdapter<String> adapter;
	/**
	 * Camera output URI, shared by all three photo slots, so each new capture overwrites the
	 * previous one before it is read.
	 */
	private Uri path;
	/**
	 * Photo slot chosen before the popup opens: 1 licence, 2 ID front, 3 ID back, 0 none.
	 * onActivityResult uses it to pick the cache file name.
	 */
	private int pictureclick = 0;
	private final int CAMERA_REQUEST = 1;
	private final int CONTENT_REQUEST = 2;
	/**
	 * Null until a new photo for that slot is compressed and saved in this session; then each
	 * holds the cached copy's path that is uploaded.
	 */
	private String pathlicense, pathfront, pathback;


	private PopupWindow popupWindow;
	private DisplayImageOptions options;
	/**
	 * Folder for the compressed photo copies that get uploaded, in the app's private storage (set in
	 * initData). It is deleted after a successful submit.
	 */
	private String ALBUM_PATH;
	private String fileName;
	/**
	 * Points at ALBUM_PATH; saveFile creates it on demand and the upload success handler deletes
	 * it.
	 */
	private File dirFile;
	/**
	 * dialog is reused by getData and getCode and replaced on each call; uploadDialog covers only
	 * the upload and is dismissed by mHandler.
	 */
	private LoadDialog dialog , uploadDialog;
	/** The code button's countdown; cancelled when the screen is destroyed. */
	private TimeCount time;

	/**
	 * Order matters: initData binds the spinner found by findViews, and getData needs userId from
	 * initData and the views for setView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_foundbusiness_status);
		context = this;
		intent = getIntent();
		findViews();
		initData();
		getData();
	}

	/**
	 * Cancelling stops onTick and onFinish from touching the code button after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (time != null) {
			time.cancel();
		}
	}

	/**
	 * Binds the views and click listeners only; which views are enabled or visible is decided
	 * later by getShopInfo and setViewUnabled.
	 */
	private void findViews() {
		btn_left = findViewById(R.id.back);
		btn_left.setOnClickListener(this);
		txt_title = (TextView) findViewById(R.id.textView1);
		txt_title.setText("商家资料");
		btn_getCode = (TextView) findViewById(R.id.getCode);
		btn_getCode.setOnClickListener(this);
		getMapLatlng = findViewById(R.id.getMapLatlng);
		getMapLatlng.setOnClickListener(this);
		btn_scanCode = (TextView) findViewById(R.id.scancode);
		btn_scanCode.setOnClickListener(this);
		findViewById(R.id.agreement).setOnClickListener(this);
		
		btn_sheqing = (Button) findViewById(R.id.sheqing);
		btn_sheqing.setOnClickListener(this);
		editB = (Button) findViewById(R.id.edit_button);
		statusTv = (TextView) findViewById(R.id.status_tv);
		contentL = (LinearLayout) findViewById(R.id.content_ll);
		
		
		s_name = (EditText) findViewById(R.id.s_name);
		s_link = (EditText) findViewById(R.id.s_link);
		store_name = (EditText) findViewById(R.id.store_name);
		s_link_name = (EditText) findViewById(R.id.s_link_name);
		s_address = (EditText) findViewById(R.id.s_address);
		s_tel = (EditText) findViewById(R.id.s_tel);
		s_code = (EditText) findViewById(R.id.s_code);
		salesman_tel = (EditText) findViewById(R.id.salesman_tel);
		pindao = (Spinner) findViewById(R.id.pindao);
		
		mapLabelingTv = (TextView) findViewById(R.id.map_labeling_tv);
		
		business_licence_layer = findViewById(R.id.business_licence_layer);
		business_licence_layer.setOnClickListener(this);
		cert_identity_front_layer = findViewById(R.id.cert_identity_front_layer);
		cert_identity_front_layer.setOnClickListener(this);
		cert_identity_back_layer = findViewById(R.id.cert_identity_back_layer);
		cert_identity_back_layer.setOnClickListener(this);
		
		business_licence_img = (ImageView) findViewById(R.id.business_licence_img);
		cert_identity_front_img = (ImageView) findViewById(R.id.cert_identity_front_img);
		cert_identity_back_img = (ImageView) findViewById(R.id.cert_identity_back_img);

		// The popup is built once here and only shown or dismissed afterwards.
		initPopupWindow();
	}

	/**
	 * Prepares the state that the later steps read: user ID, cache folder, camera URI, image
	 * display options, the empty shopInfo and the type spinner.
	 */
	private void initData() {
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = pref.getString("userID", "");
		ALBUM_PATH = getFilesDir() + "/thecacheddp2/";
		dirFile = new File(ALBUM_PATH);
		// Passed as EXTRA_OUTPUT to the camera, so the photo is read back from this URI rather
		// than from the result intent.
		path = Util.getOutputMediaFile(2);
		// Remote previews are cached in memory and on disk and downsampled by powers of two, which
		// keeps the three full-size document images cheap to show.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).delayBeforeLoading(100)
				.cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
		shopInfo = new ApplyShopInfo();

		adapter = new ArrayAdapter<String>(FoundBusinessStatus.this, android.R.layout.simple_spinner_item,
				businesspindao);;
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pindao.setAdapter(adapter);
		// Also fires when getShopInfo calls setSelection, so s_pindao_string tracks the spinner
		// whether the merchant or the code changes it.
		pindao.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

				s_pindao_string = businesspindao[position].toString().trim();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
	}

	/**
	 * Loads the saved application. A retcode of 0 fills the screen; -1 runs a re-login that
	 * retries this call or closes the screen if it fails; any other code shows the server message.
	 */
	private void getData() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", userId);
		dialog = new LoadDialog(FoundBusinessStatus.this, R.style.dialog);
		dialog.show();
		NetRequest.JsonPost(this, "GET", "/shop/apply_info.json", map, new PostListener() {

			@Override
			public void onResponse(String strResponse) {
				try {
					JSONObject object = new JSONObject(strResponse);
					if (object.optInt("retcode", -1) == 0) {
						Gson gson = new Gson();
						applyShopStatusInfo = gson.fromJson(object.optString("data"), ApplyShopStatusInfo.class);

						setView();

					} else if (object.optInt("retcode", -1) == -1) {
						new LoginTimeOut(FoundBusinessStatus.this) {

							@Override
							public void reRequest() {
								getData();
							}

							@Override
							public void reLoginError() {
								FoundBusinessStatus.this.finish();
							}

						}.login(2);
					} else {
						Util.toaster(object.optString("msg", ""));
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
				// Reached after every parsed or unparsable response, so the dialog closes even
				// when the JSON is bad.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

			}

		}, new MyPostErrorListener(dialog));
	}

	/**
	 * Copies the server record into shopInfo so the later map result and submit work on one
	 * object, then shows the summary view with only the edit button visible.
	 */
	private void setView() {
		shopInfo.setS_name(applyShopStatusInfo.getShopName());
		shopInfo.setS_link(applyShopStatusInfo.getBs_link());
		shopInfo.setStore_name(applyShopStatusInfo.getStore_name());
		shopInfo.setS_link_name(applyShopStatusInfo.getLinkMan());
		shopInfo.setS_link_sex(applyShopStatusInfo.getLinkmanSex());
		shopInfo.setS_type(applyShopStatusInfo.getShop_type());
		shopInfo.setS_province(applyShopStatusInfo.getSheng());
		shopInfo.setS_city(applyShopStatusInfo.getShi());
		shopInfo.setS_district(applyShopStatusInfo.getXian());
		shopInfo.setLatitude(applyShopStatusInfo.getLatitude());
		shopInfo.setLongitude(applyShopStatusInfo.getLongitude());
		shopInfo.setS_address(applyShopStatusInfo.getAddress());
		shopInfo.setS_tel(applyShopStatusInfo.getPhone());
		// Left blank so a resubmit always needs a newly requested SMS code.
		shopInfo.setS_code("");
		shopInfo.setSalesman_name(applyShopStatusInfo.getSalesman_name());
		// The salesman field is filled from the record's C_card value, so the scanned number and
		// the saved one share this input.
		shopInfo.setSalesman_tel(applyShopStatusInfo.getC_card());
		
	
		
		getShopInfo(shopInfo);

		// The form stays hidden until the edit button is pressed; that button's handler swaps the
		// two.
		editB.setVisibility(View.VISIBLE);
		contentL.setVisibility(View.GONE);

		// Both coordinates must be non-empty before the map label shows success.
		if (!TextUtils.isEmpty(shopInfo.getLatitude()) && !TextUtils.isEmpty(shopInfo.getLongitude())) {
			mapLabelingTv.setText("地图标注 标注成功");
		}

	}

	/**
	 * Loads shopInfo into the string fields and inputs, selects the saved type and sets
	 * editability from the review state.
	 */
	private void getShopInfo(ApplyShopInfo shopInfo) {
		s_name_string = shopInfo.getS_name();
		s_link_string = shopInfo.getS_link();
		store_name_string = shopInfo.getStore_name();
		s_link_name_string = shopInfo.getS_link_name();
		s_pindao_string = shopInfo.getS_type();
		s_latitude_string = shopInfo.getLatitude();
		s_address_string = shopInfo.getS_address();
		s_tel_string = shopInfo.getS_tel();
		s_code_string = shopInfo.getS_code();
		salesman_tel_string = shopInfo.getSalesman_tel();

		s_link.setText(s_link_string);
		s_name.setText(s_name_string);
		store_name.setText(store_name_string);
		s_link_name.setText(s_link_name_string);
		s_address.setText(s_address_string);
		s_tel.setText(s_tel_string);
		s_code.setText(s_code_string);
		salesman_tel.setText(salesman_tel_string);

		// Compares trimmed names, so a saved type with extra spaces still matches; with no match
		// the spinner keeps its current choice.
		for (int i = 0; i < businesspindao.length; i++) {
			String type = businesspindao[i];
			if (type.trim().equals(s_pindao_string.trim())) {
				pindao.setSelection(i);
				break;
			}
		}

		// Two states allow edits, the second also showing the server remark; any other non-null
		// state locks the form. A null state leaves isEditable as it was.
		String state = applyShopStatusInfo.getState();
		// The phone number is never editable here, so the SMS code always goes to the saved
		// number.
		s_tel.setEnabled(false);
		if (state != null) {
			if (state.equals("待处理")) {
				isEditable = true;
				statusTv.setText("审核状态：" + state + "\n如需修改资料，请点击编辑按钮");
			} else if (state.equals("拒绝")) {
				isEditable = true;
				statusTv.setText("审核状态：" + state + "，" + applyShopStatusInfo.getRemark() + "\n请点击编辑按钮修改资料");
			} else {
				isEditable = false;
				statusTv.setText("审核状态：" + state + "\n请等待审核，暂不可修改");
				setViewUnabled();
				editB.setText("查看详情");
			}
		}
		
		// Previews show the server copies; a new pick later replaces a slot's bitmap through
		// messageHandler.
		business_licence_img = (ImageView) findViewById(R.id.business_licence_img);
		cert_identity_front_img = (ImageView) findViewById(R.id.cert_identity_front_img);
		cert_identity_back_img = (ImageView) findViewById(R.id.cert_identity_back_img);
		ImageLoader.getInstance().displayImage(applyShopStatusInfo.getLicence_img(), business_licence_img, options );
		ImageLoader.getInstance().displayImage(applyShopStatusInfo.getIdcard_positive_img(), cert_identity_front_img, options );
		ImageLoader.getInstance().displayImage(applyShopStatusInfo.getIdcard_negative_img(), cert_identity_back_img, options );
					
	}

	/**
	 * Locks the form for states that are under review: inputs and spinner disabled, submit button
	 * and photo prompts hidden.
	 */
	private void setViewUnabled() {
		s_name.setEnabled(false);
		store_name.setEnabled(false);
		s_link_name.setEnabled(false);
		s_link.setEnabled(false);
		s_address.setEnabled(false);
		s_code.setEnabled(false);
		salesman_tel.setEnabled(false);
		pindao.setEnabled(false);
		btn_sheqing.setVisibility(View.GONE);
		findViewById(R.id.redpic_ll01).setVisibility(View.INVISIBLE);
		findViewById(R.id.redpic_ll02).setVisibility(View.INVISIBLE);
		findViewById(R.id.redpic_ll03).setVisibility(View.INVISIBLE);
		findViewById(R.id.view).setVisibility(View.GONE);
		findViewById(R.id.photo).setVisibility(View.GONE);
	}

	/**
	 * Reads only the text inputs; the type comes from the spinner listener and the location from
	 * shopInfo.
	 */
	private void setShopInfo() {
		s_name_string = s_name.getText().toString().trim();
		s_link_string = s_link.getText().toString().trim();
		store_name_string = store_name.getText().toString().trim();
		s_link_name_string = s_link_name.getText().toString().trim();
		s_address_string = s_address.getText().toString().trim();
		s_tel_string = s_tel.getText().toString().trim();
		s_code_string = s_code.getText().toString().trim();
		salesman_tel_string = salesman_tel.getText().toString().trim();
	}

	/**
	 * Set only in getShopInfo. The submit check reads shopInfo, which the map result also updates.
	 */
	private String s_latitude_string;

	/**
	 * Photo, code, map and scan actions do nothing unless isEditable; back, agreement, submit and
	 * edit always run.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Each photo layer records its slot before showing the picker popup, so the result is
		// saved under that slot's name.
		case R.id.business_licence_layer:
			if (isEditable) {
				pictureclick = 1;
				hideSoftKeyboard();
				popupWindow.showAtLocation((View) findViewById(R.id.linearLayout1), Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.cert_identity_front_layer:
			if (isEditable) {
				pictureclick = 2;
				hideSoftKeyboard();
				popupWindow.showAtLocation((View) findViewById(R.id.linearLayout1), Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.cert_identity_back_layer:
			if (isEditable) {
				pictureclick = 3;
				hideSoftKeyboard();
				popupWindow.showAtLocation((View) findViewById(R.id.linearLayout1), Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.getCode:
			if (isEditable) {
				// Re-reads the phone input rather than trusting the value loaded earlier.
				s_tel_string = s_tel.getText().toString().trim();
				if (s_tel_string.equals("")) {
					Util.toaster("手机号不能为空");
				} else {
					// 手机号码验证
					String regex1 = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";// 11位的
					String regex2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";// 11位的
					// Both patterns accept 11 digits with an optional bracketed three-digit prefix
					// and optional dash or space separators: "138-123-45678" fits the 3-3-5
					// pattern and "(138) 1234-5678" the 4-4 pattern.
					Pattern p1 = Pattern.compile(regex1);
					Matcher m1 = p1.matcher(s_tel_string);
					Pattern p2 = Pattern.compile(regex2);
					Matcher m2 = p2.matcher(s_tel_string);
					if (!(m1.matches() || m2.matches())) {
						Util.toaster("手机格式输入有误");
					} else {
						getCode();
					}
				}
			}
			break;
		case R.id.getMapLatlng:
			if (isEditable) {
				// Sends the current shopInfo so the map screen starts from the saved location; its
				// result arrives as request 0.
				Intent intent = new Intent(FoundBusinessStatus.this, MapLatlng.class);
				intent.putExtra("shopInfo", shopInfo);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.scancode:
			if (isEditable) {
				// The scan result is read by the resultCode == 1 branch of onActivityResult, not
				// by request code.
				this.intent = new Intent(context, CameraActivity.class);
				this.intent.putExtra("isConn", true);
				this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(this.intent, 1);
			}
			break;
			
		case R.id.agreement:
			Intent agreementIntent = new Intent(this , ShopAgreement.class);
			agreementIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(agreementIntent);
			break;

		// Checks required fields in a fixed order and stops at the first empty one; the salesman
		// number is optional.
		case R.id.sheqing:
			setShopInfo();
			if (s_name_string.equals("")) {
				Util.toaster("请输入企业名称");
			} else if (store_name_string.equals("")) {
				Util.toaster("请输入店铺名称");
			} else if (s_link_name_string.equals("")) {
				Util.toaster("请输入联系人");
			} 
			else if (s_tel_string.equals("")) {
				Util.toaster("请输入手机号");
			} else if (s_code_string.equals("")) {
				Util.toaster("请输入短信验证码");
			} 
			else if (s_address_string.equals("")) {
				Util.toaster("请输入店铺地址");
			}
			else if (TextUtils.isEmpty(shopInfo.getLatitude())) {
				Util.toaster("店铺坐标不能为空");
			} 
			else {
				if (!s_tel_string.equals("")) {
					// 手机号码验证
					String regex1 = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";// 11位的
					String regex2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";// 11位的
					Pattern p1 = Pattern.compile(regex1);
					Matcher m1 = p1.matcher(s_tel_string);
					Pattern p2 = Pattern.compile(regex2);
					Matcher m2 = p2.matcher(s_tel_string);
					if (!(m1.matches() || m2.matches())) {
						Util.toaster("手机格式输入有误");
					} else {
						// Only the text fields and type are copied; province, city, district and
						// coordinates stay as the server or the map set them.
						shopInfo.setS_name(s_name_string);
						shopInfo.setS_link(s_link_string);
						shopInfo.setStore_name(store_name_string);
						shopInfo.setS_link_name(s_link_name_string);
						shopInfo.setS_type(s_pindao_string);
						shopInfo.setS_address(s_address_string);
						shopInfo.setS_tel(s_tel_string);
						shopInfo.setS_code(s_code_string);
						shopInfo.setSalesman_tel(salesman_tel_string);

						upload_shopinfo();
					}
				}
			}
			break;
		// Not gated by isEditable: in a locked state the form still opens, but setViewUnabled has
		// disabled the inputs and hidden the submit button.
		case R.id.edit_button:
			editB.setVisibility(View.GONE);
			contentL.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * getCurrentFocus can be null when no view holds focus, so the window token is only read when
	 * it exists.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Photo paths may still be null for slots not replaced in this session; they are passed to the
	 * upload task as they are.
	 */
	private void upload_shopinfo() {
		uploadDialog = new LoadDialog(this, R.style.dialog);
		uploadDialog.setCanceledOnTouchOutside(false);
		uploadDialog.show();

		UploadShopIdenficationInfo uploadThread = new UploadShopIdenficationInfo(this, pathlicense, pathfront,
				pathback, shopInfo, mHandler);
		
		uploadThread.setisAlterInfo(true, false);
		
		uploadThread.execute();
	}
	
	/**
	 * Created on the main thread, so results from the upload task are handled there and can touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS: // 成功
				try {
					// The success body is only parsed to check it is JSON; if parsing fails, the
					// cache is kept, no toast shows and no reload happens, though the dialog still
					// closes.
					new JSONObject(msg.obj.toString());

					// Removes the cached compressed photos, then getData reloads the record and
					// returns the screen to its summary view.
					deleteDirectory(dirFile);
					Toast.makeText(FoundBusinessStatus.this, "资料提交成功", Toast.LENGTH_LONG).show();
					getData();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
				
			case UploadShopIdenficationInfo.UPLOAD_ERROR:
				try {
					JSONObject obj = new JSONObject(msg.obj.toString());
					// A retcode of -1 runs a re-login that repeats the whole upload on success;
					// other errors show the server message.
					if (obj.optInt("retcode", -1) == -1) {
						new LoginTimeOut(FoundBusinessStatus.this) {

							@Override
							public void reRequest() {
								upload_shopinfo();
							}

							@Override
							public void reLoginError() {
							}
						}.login(0);
					} else {
						Util.toaster(MyApplication.getAppContext(), obj.optString("msg", "") + "", Toast.LENGTH_LONG);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			// Any other message code shows its object as text.
			default:
				
				Util.toaster(MyApplication.getAppContext(), msg.obj + "", Toast.LENGTH_LONG);
				
				break;
			}
			// Runs after every branch, so the dialog always closes once a result arrives.
			if(uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
		}
	};

	/**
	 * Deletes files first and recurses into subfolders, because a folder must be empty before it
	 * can be deleted.
	 */
	private void deleteDirectory(File folder) {
		if (folder.exists()) {
			File[] files = folder.listFiles(); // 取得文件夹内文件
			// listFiles returns null when the folder cannot be listed; the method then returns
			// without deleting the folder itself.
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) { // 删除文件夹内文件
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]); // 递归删除下层文件夹内文件
				} else {
					files[i].delete(); // 删除文件
				}
			}
		}
		folder.delete(); // 删除本层目录
	}

	/**
	 * Two paths: RESULT_OK for camera, gallery and map results, and result code 1 for the scanner,
	 * whatever request code started it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String picPath = null;
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST:
				switch (pictureclick) {
				case 1:
					// The camera wrote to path, so every slot reads the same file; the file name
					// alone decides which slot it fills.
					ContentPath = path.getPath();
					fileName = "duiduipenglicense.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 2:
					ContentPath = path.getPath();
					fileName = "duiduipengidentityfront.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 3:
					ContentPath = path.getPath();
					fileName = "duiduipengidentityback.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				}
				break;
			// Gallery picks come back under either code, and each uses its own URI-to-path resolver. A
			// slot of 0 only closes the popup.
			case CameraUtil.SELECT_PIC:
				if (data != null) {
					picPath = CameraUtil.getPhotoPathByLocalUri(context, data.getData(), null, null);
				}
				if (TextUtils.isEmpty(picPath)) {
					Toast.makeText(context, "路径获取失败", Toast.LENGTH_LONG).show();
					break;
				}
				ContentPath = picPath;
				switch (pictureclick) {
				case 1:
					fileName = "duiduipenglicense.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 2:
					fileName = "duiduipengidentityfront.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 3:
					fileName = "duiduipengidentityback.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				}
				break;
			case CameraUtil.SELECT_PIC_KITKAT:
				if (data != null) {
					picPath = CameraUtil.getPath(context, data.getData());
				}
				if (TextUtils.isEmpty(picPath)) {
					Toast.makeText(context, "路径获取失败", Toast.LENGTH_LONG).show();
					break;
				}
				ContentPath = picPath;
				switch (pictureclick) {
				case 1:
					fileName = "duiduipenglicense.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 2:
					fileName = "duiduipengidentityfront.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 3:
					fileName = "duiduipengidentityback.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				}
				break;
			// Copies only the location fields from the map result into shopInfo; the label updates
			// only when both coordinates came back.
			case 0: // 地图选择完毕
				ApplyShopInfo shopInfoTemp = data.getParcelableExtra("shopInfo");
				shopInfo.setS_province(shopInfoTemp.getS_province());
				shopInfo.setS_city(shopInfoTemp.getS_city());
				shopInfo.setS_district(shopInfoTemp.getS_district());
				shopInfo.setLatitude(shopInfoTemp.getLatitude());
				shopInfo.setLongitude(shopInfoTemp.getLongitude());
				shopInfo.setS_address(shopInfoTemp.getS_address());
				if (!TextUtils.isEmpty(shopInfoTemp.getLatitude()) && !TextUtils.isEmpty(shopInfoTemp.getLongitude()))
					mapLabelingTv.setText("地图标注 标注成功");
				break;
			}
			// Any OK result closes the photo popup if it is still open.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		} else if (resultCode == 1) {
			// The scanner returns its text under this extra; a null clears the salesman field.
			String strResult = data.getStringExtra("strResult");
			if (strResult == null) {
				salesman_tel.setText("");

			} else if (Tool.isNumeric(strResult)) {
				// Numeric results up to 16 characters are kept; exactly 8 digits get a fixed
				// 8-digit prefix, so "12345678" becomes a 16-character value.
				if (strResult.length() <= 16) {
					if (strResult.length() == 8) {
						strResult = "11081010" + strResult;
					}

					salesman_tel.setText(strResult);
				} else {
					// Longer numeric results are cut to their first 16 characters, e.g. 20 digits
					// keep digits 1 to 16.
					String newStr = strResult.substring(0, 16);
					salesman_tel.setText(newStr);
				}
			} else {
				Toast.makeText(this, "不符合卡号规格", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Requests an SMS code for s_tel_string, which onClick has just checked. Success starts the
	 * two-minute countdown; -1 re-logins and retries, closing the screen if that fails.
	 */
	private void getCode() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("tel", s_tel_string);
		dialog = new LoadDialog(FoundBusinessStatus.this, R.style.dialog);
		dialog.show();
		NetRequest.JsonPost(this, "GET", "/shop/apply_modify_code.json", map, new PostListener() {

			@Override
			public void onResponse(String strResponse) {
				try {
					JSONObject object = new JSONObject(strResponse);
					if (object.optInt("retcode", -1) == 0) {

						// 120000 ms total with 1000 ms ticks gives about two minutes of
						// once-a-second updates.
						time = new TimeCount(120000, 1000);// 构造CountDownTimer对象
						time.start();// 开始计时
						Util.toaster("验证码发送成功，请注意查收！");
					} else if (object.optInt("retcode", -1) == -1) {
						new LoginTimeOut(FoundBusinessStatus.this) {

							@Override
							public void reRequest() {
								getCode();
							}

							@Override
							public void reLoginError() {
								FoundBusinessStatus.this.finish();
							}

						}.login(2);
					} else {
						Util.toaster(object.optString("msg", ""));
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
	 * Disables the code button while counting and restores its label and clickability in onFinish.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btn_getCode.setText("获取验证码");
			btn_getCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Whole seconds come from integer division, e.g. 45300 ms shows 45.
			btn_getCode.setClickable(false);
			btn_getCode.setText("剩余" + millisUntilFinished / 1000 + "秒");
		}
	}


	// popupWindow
	private void initPopupWindow() {
		// The popup fills the screen; each of its three buttons closes it before acting.
		popupWindow = ViewFactory.findPopupWindow(this, R.layout.popup, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		((Button) popupWindow.getContentView().findViewById(R.id.camera)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow.isShowing())
					popupWindow.dismiss();
				startCameraActivity();
			}
		});

		((Button) popupWindow.getContentView().findViewById(R.id.content)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow.isShowing())
					popupWindow.dismiss();
				startContent();
			}
		});

		((Button) popupWindow.getContentView().findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow.isShowing())
					popupWindow.dismiss();
			}
		});

	}


	// start camera
	protected void startCameraActivity() {
		// With EXTRA_OUTPUT set, the image goes to path and onActivityResult reads it from there.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	// open the album to content image
	protected void startContent() {
		// The chosen image returns through onActivityResult under one of the two gallery request
		// codes.
		CameraUtil.openPhotos(this);
	}

	/**
	 * Runs off the main thread: decode, compress, then signal compressedHandler. Any exception stops
	 * the chain, so the slot's path and preview stay unchanged. Each pick gets its own runnable,
	 * and its path, slot name and bitmap are passed along, so a later pick does not change them.
	 */
	private Runnable compressRunnable(final String ContentPath, final String fileName) { return new Runnable() {
		public void run() {
			try {
				// Default options decode the image at full size; compressImage then shrinks it by
				// JPEG quality, not by resolution.
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				Bitmap bitmapnew = BitmapFactory.decodeFile(ContentPath, newOpts);
				// Limits are in KB: 1000 on Wi-Fi, otherwise 800, which includes no active
				// network.
				if (isWifi() == true) {
					int sizeMax = 1000;
					bitmapnew = compressImage(bitmapnew, sizeMax);
				} else {
					int sizeMax = 800;
					bitmapnew = compressImage(bitmapnew, sizeMax);
				}
				// Sends the bitmap and slot file name to the main-thread handler, which starts the
				// save step.
				compressedHandler.obtainMessage(0, new Object[] { bitmapnew, fileName }).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};}

	/**
	 * A null bitmap means decoding failed, so nothing is saved and the slot stays unchanged.
	 */
	private Handler compressedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object[] pick = (Object[]) msg.obj;
			if (pick[0] != null) {
				new Thread(saveFileRunnable((Bitmap) pick[0], (String) pick[1])).start();
			}
		}

	};

	/**
	 * Writes the bitmap to the cache folder, then maps the file name to message 0, 1 or 2 for the
	 * licence, front and back slots; an unknown name sends nothing.
	 */
	private Runnable saveFileRunnable(final Bitmap bitmapnew, final String fileName) { return new Runnable() {
		public void run() {
			try {
				// The message carries the cached file path, so the preview step reads the
				// compressed copy; this must run before the message is sent. If the write fails,
				// no message is sent and the slot keeps what it had.
				saveFile(bitmapnew, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (fileName.equals("duiduipenglicense.jpg")) {
				messageHandler.obtainMessage(0, ALBUM_PATH + fileName).sendToTarget();
			} else if (fileName.equals("duiduipengidentityfront.jpg")) {
				messageHandler.obtainMessage(1, ALBUM_PATH + fileName).sendToTarget();
			} else if (fileName.equals("duiduipengidentityback.jpg")) {
				messageHandler.obtainMessage(2, ALBUM_PATH + fileName).sendToTarget();
			}
		}
	};}
	/**
	 * The most recent source path chosen in onActivityResult; each runnable takes its own copy of
	 * it.
	 */
	private String ContentPath;
	/**
	 * Runs on the main thread, records the saved path as that slot's upload file and shows a
	 * preview sized to the slot.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The path this pick was saved to, not the field, which a later pick may have changed.
			String ContentPath = (String) msg.obj;
			switch (msg.what) {
			case 0:

				pathlicense = ContentPath;
				// The first decode fills only outWidth and outHeight; with the flag cleared, the
				// second decodes the full image using the same options.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(ContentPath, opts);
				opts.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(ContentPath, opts);
				// A 142 by 88 dp box in pixels, rounded: at density 2.0, 284.5 becomes 284 and
				// 176.5 becomes 176.
				float density = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
				int w = (int) (142 * density + 0.5f);
				int h = (int) (88 * density + 0.5f);
				bitmap = zoomBitmap(bitmap, w, h);
				business_licence_img.setImageBitmap(bitmap);

				break;
			case 1:

				pathfront = ContentPath;
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(ContentPath, opts);
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(ContentPath, opts);
				density = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
				w = (int) (142 * density + 0.5f);
				h = (int) (88 * density + 0.5f);
				bitmap = zoomBitmap(bitmap, w, h);
				cert_identity_front_img.setImageBitmap(bitmap);
				break;
			case 2:
				pathback = ContentPath;

				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(ContentPath, opts);
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(ContentPath, opts);
				density = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
				w = (int) (142 * density + 0.5f);
				h = (int) (88 * density + 0.5f);
				bitmap = zoomBitmap(bitmap, w, h);
				cert_identity_back_img.setImageBitmap(bitmap);
				break;
			}
		}
	};

	/**
	 * Compresses to JPEG in memory, retrying at lower quality until the result is no larger than
	 * compressnum KB, then decodes those bytes back into a bitmap.
	 */
	private Bitmap compressImage(Bitmap image, int compressnum) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 80, baos);// 质量压缩方法，把压缩后的数据存放到baos中
		// The first pass used quality 80; the retries use 90, 80 and so on down to 10, and stop
		// before reaching 0 even if still too large.
		int options = 100;
		// KB by integer division: 1024000 bytes is 1000 KB, which passes a 1000 limit, while
		// 1025024 bytes is 1001 KB and compresses again.
		while (baos.toByteArray().length / 1024 > compressnum) { // 循环判断压缩后图片是否大于compressnum kb,大于继续压缩
			options -= 10;// 每次都减少10的压缩质量
			if (options <= 0)
				break;
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中

		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}

	/**
	 * 判断是否是wifi链接
	 */
	protected boolean isWifi() {
		// Returns false when there is no active network, so the caller then uses the smaller
		// limit.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 将bitmap数据流化存储在文件中
	 * 
	 * @param bm
	 * @param fileName
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// Creates only the last folder level; its parent is the app files directory.
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		// Each slot has a fixed file name, so a new pick for a slot overwrites that slot's earlier
		// cached file.
		String ContentPath = ALBUM_PATH + fileName;
		File myCaptureFile = new File(ContentPath);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();

	}

	// 缩放图片大小
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		// Scales width and height separately to exactly w by h, so the aspect ratio is not kept: a
		// 2000 by 1000 source at w 284, h 176 scales by 0.142 and 0.176.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = (float) w / width;
		float scaleHeight = (float) h / height;
		matrix.postScale(scaleWidht, scaleHeight);// 产生缩放后的Bitmap对象
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
	
}
