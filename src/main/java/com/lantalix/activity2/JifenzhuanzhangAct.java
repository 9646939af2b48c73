/*
 * Screen for transferring points from the logged-in user to another member, identified by card
 * number and phone number. A card number, typed, read by the card reader or scanned, looks up the
 * phone number on the server, and an 11-digit phone number looks up the card number; either answer
 * is shown masked and locks the fields. Submitting checks the inputs and the balance loaded at
 * startup, then shows a confirmation dialog. Confirming posts the transfer from a background
 * thread, and on success reloads the balance and clears the form.
 */
package com.lantalix.activity2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.cardreader.CardReaderActivity;
import com.lantalix.entity.UserDetailInfo;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.MoreServerConnect;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JifenzhuanzhangAct extends CardReaderActivity implements Runnable,
		OnClickListener, InputFilter {
	/**
	 * Holds the "userInfo" preferences, read once in onCreate for the sender's userID.
	 */
	private SharedPreferences sp;
	private EditText account_et, jifen_et, shouji_et;
	private Button tijiao, scan;
	private Map<String, String> map, map2;
	/**
	 * account and shouji follow whatever the two fields show, masked text included, because the
	 * text watchers copy every change into them.
	 */
	private String account = "", jifen, shouji = "", accountText, shoujiText;
	private int selectionStart, selectionEnd;
	/**
	 * Full, unmasked values returned by the card and phone lookups; null until a lookup succeeds
	 * and reset to null after a successful transfer.
	 */
	private String account_get, shouji_get;
	private String userID;
	/**
	 * flag gates the single transfer pass in run(); flag2 is raised by each lookup and cleared by
	 * run().
	 */
	private boolean flag, flag2, isConn, isConnect,isGetId;
	private TextView points;
	private int score;
	/**
	 * Transferable balance from the "tranfer_score" field of the info response; transfer() checks
	 * requests against this, not against the displayed score.
	 */
	private int main_total_score=0;
	private final int ERR_DIALOG = 4;

	@Override
	protected void handleCardNumber(String strCardNumber) {
		super.handleCardNumber(strCardNumber);
		System.out.println("卡号：" + strCardNumber);
		if (strCardNumber.length() <= 16 & strCardNumber.length() > 0) {
			account_et.setText(strCardNumber);
			account = strCardNumber;
			getTel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jifenzhuanzhang);
		account_et = (EditText) findViewById(R.id.zhuanzhang_account);
		jifen_et = (EditText) findViewById(R.id.zhuanzhang_jifen);
		shouji_et = (EditText) findViewById(R.id.zhuanzhang_shouji);
		tijiao = (Button) findViewById(R.id.zhuanzhang_tijiao);
		scan = (Button) findViewById(R.id.zhuanzhang_huoqu);
		points=(TextView) findViewById(R.id.textPoints);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userID = sp.getString("userID", "");
		System.out.println("userID=" + userID);
		isConn=getIntent().getBooleanExtra("isConn", false);
		tijiao.setOnClickListener(this);
		scan.setOnClickListener(this);
		tijiao.setOnClickListener(this);
		setTitle("兑币转账");
		// Balance loader: on retcode 0 it parses "data", shows user_score and keeps tranfer_score
		// for the balance check. It runs on its own thread here and again after each successful
		// transfer.
		info_service=new MoreServerConnect(this, "/user/info.json"){

			@Override
			public void reflashUI(Map<String, Object> map) {
				int retcode=(Integer)map.get("retcode");
				if(retcode==0){
					Map<String, Object> info=JSONToJava.parseJava(map.get("data").toString());
					score=(Integer)info.get("user_score");
					main_total_score=(Integer)info.get("tranfer_score");
					points.setText(score+"");
				}
			}
		};
		info_service.setParams("userId="+userID);
		new Thread(info_service).start();
		account_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				accountText = s.toString();
				System.out.println("s = " + s);
				account = s.toString();
				System.out.println("account = " + account);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cursor positions are taken before any trimming so the cursor can be put back
				// after the text is rewritten.
				selectionStart = account_et.getSelectionStart();
				selectionEnd = account_et.getSelectionEnd();
				// A complete 16-character card triggers the phone lookup only while the phone
				// field does not already hold 11 characters. Once the masked phone (e.g.
				// "139****5678", still 11 characters) is filled in, this check and the phone
				// watcher's matching check keep the two lookups from starting each other.
				if (accountText.length() == 16
						&& shouji_et.getText().toString().trim().length() != 11) {
					getTel();
				}
				// Over-length input drops the character just before the cursor, so a 17th typed
				// digit is undone.
				if (accountText.length() > 16) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					account_et.setText(s);
					account_et.setSelection(tempSelection);
				}

			}
		});
		account_et.setFilters(new InputFilter[] { this });
		account_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		shouji_et.setInputType(InputType.TYPE_CLASS_NUMBER);
		shouji_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				shoujiText = s.toString();
				shouji = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same scheme as the card field: 11 characters start the card lookup unless the
				// card field already shows 16, and anything longer is trimmed.
				selectionStart = shouji_et.getSelectionStart();
				selectionEnd = shouji_et.getSelectionEnd();

				System.out.println("selectionStart = " + selectionStart
						+ ",selectionEnd = " + selectionEnd);
				if (shoujiText.length() == 11
						&& account_et.getText().toString().trim().length() != 16) {
					getCard();
				}

				if (shoujiText.length() > 11) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					shouji_et.setText(s);
					shouji_et.setSelection(tempSelection);
				}
			}
		});
		shouji_et.setFilters(new InputFilter[] { this });
	}

	protected void setTextToView() {
		points.setText(info.getUser_score());
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		boolean isNewline = source.equals("\n");
		if (isNewline) {
			return dest.subSequence(dstart, dend);

		} else {
			return dest.subSequence(dstart, dstart) + source.toString();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		switch (resultCode) {
		case 1:
			String result = i.getStringExtra("strResult");
			if(result==null){
				account_et.setText("");
				break;
			}
			if(!Tool.isNumeric(result)){
				Toast.makeText(this, "不符合卡号规格", Toast.LENGTH_SHORT).show();
			return;
			}
			if (result.length() <= 16) {
				if(result.length()==8){
					result="11081010"+result;
				}
				account_et.setText(result);
				account = result;
				getTel();
			} else {
				account_et.setText(result.substring(0, 16));
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, i);
	}

	@Override
	public void onClick(View v) {
		// Both buttons need a network connection. The scan button opens CameraActivity for a
		// result, and the submit button runs transfer().
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			Intent i;
			switch (v.getId()) {
			case R.id.zhuanzhang_huoqu: {
				i = new Intent(this, CameraActivity.class);
				i.putExtra("isConn", isConnect);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(i, 1);
				break;
			}
			case R.id.zhuanzhang_tijiao: {
				transfer();
				break;
			}
			default:
				break;
			}
		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void run() {
		System.out.println("flag2=" + flag2);
		while (flag2) {
			flag2 = false;
			isGetId = false;
		}
		System.out.println("flag=" + flag);
		while (flag) {
			String xmlStr = transferScore(userID, account, jifen, shouji);

			if (xmlStr != null) {
				// The response body is XML that wraps JSON, so it is passed through xmlParse and
				// then jsonParse to get the Result/Msg map.
				map = Tool.jsonParse(Tool.xmlParse(xmlStr));
				Message msg = handler.obtainMessage();
				if (map.get("Result").equals("0"))
					msg.what = 0;
				else
					msg.what = 1;
				Bundle data = new Bundle();
				data.putString("Msg", map.get("Msg"));
				msg.setData(data);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag = false;
		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			String Msg = msg.getData().getString("Msg");
			switch (msg.what) {
			case 0:
				Toast.makeText(JifenzhuanzhangAct.this, Msg, Toast.LENGTH_SHORT)
						.show();
				Intent i=new Intent(JifenzhuanzhangAct.this,RizhijiluAct.class);
				i.putExtra("isConn", isConnect);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case 1:
				Toast.makeText(JifenzhuanzhangAct.this, Msg, Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				System.out.println("shouji="+shouji);
				shouji_et.setText(shouji);
				break;
			case 3:
				if(info!=null)
					setTextToView();
			case ERR_DIALOG:
				Tool.errDialog(JifenzhuanzhangAct.this);
			}
		}
	};

	/**
	 * Checks in order: card, amount, phone not empty, then phone format, then amount against
	 * main_total_score. Only when all pass is flag set and the confirmation dialog shown.
	 */
	private void transfer() {
		jifen = jifen_et.getText().toString().trim();
		System.out.println("account=" + account + "jifen=" + jifen + "shouji="
				+ shouji);
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			if ("".equals(account)) {
				Toast.makeText(this, "请输入对方卡号！", Toast.LENGTH_SHORT).show();
			} else if ("".equals(jifen)) {
				Toast.makeText(this, "请输入转账兑币数！", Toast.LENGTH_SHORT).show();
			} else if ("".equals(shouji)) {
				Toast.makeText(this, "请输入对方手机号！", Toast.LENGTH_SHORT).show();
			} else {
				// After a lookup the field holds a masked phone, which can never match the
				// pattern, so the full shouji_get is checked instead.
				if (shouji_get != null) {
					if (!isPhoneNumberValid(shouji_get)) {
						Toast.makeText(this, "手机号码位数不正确或者不是有效的手机号码！", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				} else {
					if (!isPhoneNumberValid(shouji)) {
						Toast.makeText(this, "手机号码位数不正确或者不是有效的手机号码！", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				if(Long.parseLong(jifen)>main_total_score){
					Toast.makeText(this, "您的兑币不足！", Toast.LENGTH_SHORT).show();
				}else{
				flag = true;
				dialog();}
			}
		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Sends the four values as a UTF-8 form POST with an empty guid. It returns the body only on
	 * HTTP 200; any other status or any exception gives null.
	 */
	public String transferScore(String fromUid, String toCard, String score,
			String tel) {
		HttpPost hp = null;
		hp = new HttpPost("http://www.shop-service.example/services/ShopService.asmx/TransferScore");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fromUid", fromUid));
		params.add(new BasicNameValuePair("toCard", toCard));
		params.add(new BasicNameValuePair("score", score));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("guid", ""));
		try {
			hp.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams();
			HttpResponse hr = httpClient.execute(hp);
			int res = hr.getStatusLine().getStatusCode();
			System.out.println("transferScore's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(hr.getEntity());
				System.out.println("transferScore's result=" + result);
				return result;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any text containing "id" is treated as a user record and its user_tel is stored in shouji;
	 * otherwise the server's "Msg" is kept in map2. A JSON error only prints the stack trace and
	 * changes nothing.
	 */
	public void jsonParse(String result) {
		try {
			JSONObject node = new JSONObject(result);
			if (result.contains("id")) {
				shouji = node.getString("user_tel");
				isGetId=true;
			} else {
				map2 = new HashMap<String, String>();
				map2.put("Msg", node.getString("Msg"));
				isGetId=false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the phone field first also empties shouji through its watcher. A new lookup
	 * therefore never pairs a new card with the old phone.
	 */
	private void getTel() {
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			shouji_et.setText("");
			if(!"".equals(account)){
			flag2=true;
			ServerConnect tel_service = new ServerConnect(this,
					"/user/tel.json") {

				@Override
				public void reflashUI(Map<String, Object> map) {
					// An empty "data" means the card is unknown, so the phone field stays editable
					// for manual entry.
					if (map.get("data").equals("")) {
						Toast.makeText(JifenzhuanzhangAct.this, "此卡不存在，请输入手机号码", Toast.LENGTH_SHORT).show();
						return;
					}
					shouji_get = map.get("data") + "";
					// Shows characters 3 to 6 as stars, e.g. "13912345678" becomes "139****5678".
					// Both fields then stop taking touch focus until a successful transfer
					// re-enables them.
					shouji_et.setText(shouji_get.replace(
							shouji_get.substring(3, 7), "****"));
					shouji_et.setFocusableInTouchMode(false);
					account_et.setFocusableInTouchMode(false);
					account_et.setFocusable(false);
				}

			};
			tel_service.execute("card=" + account_et.getText().toString());
			}
		} else {
			Toast.makeText(this, "当前网络不给力哟~", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reverse lookup: an 11-digit phone fetches its card number, which is shown masked.
	 */
	private void getCard() {
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			if(!"".equals(shouji)){
			flag2=true;
			ServerConnect card_service = new ServerConnect(this,
					"/user/card.json") {

				@Override
				public void reflashUI(Map<String, Object> map) {
					if (map.get("data").equals("")) {
						Toast.makeText(JifenzhuanzhangAct.this, "系统不存在该手机号！", Toast.LENGTH_SHORT).show();
						return;
					}
					account_get = map.get("data") + "";
					// Masks the four characters before the last two, e.g. "8888000011112222"
					// becomes "8888000011****22".
					account_et.setText(account_get.replace(
							account_get.substring(account_get.length() - 6,
									account_get.length() - 2), "****"));
					account_et.setFocusableInTouchMode(false);
					shouji_et.setFocusableInTouchMode(false);
					shouji_et.setFocusable(false);
				}

			};
			card_service.execute("tel=" + shouji);
			}
		} else {
			Toast.makeText(this, "当前网络不给力哟~", Toast.LENGTH_SHORT).show();
		}
	}
	MoreServerConnect info_service;
	MoreServerConnect transfer_service;
	private UserDetailInfo info;
	/**
	 * The confirmation text repeats the card and phone as displayed, masked if a lookup filled
	 * them.
	 */
	private void dialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.duiduipeng_dialog,
				(ViewGroup) findViewById(R.id.DDdialog));

		TextView content = (TextView) layout.findViewById(R.id.content);
		TextView tip = (TextView) layout.findViewById(R.id.tip);
		Button btn_yes = (Button) layout.findViewById(R.id.yes);
		Button btn_no = (Button) layout.findViewById(R.id.no);
		content.setText("您确定给该卡号\n" + account_et.getText().toString() + "\n转"
				+ jifen + "兑币?\n手机号码: " + shouji_et.getText().toString());
		tip.setText("请核对会员信息，确认无误后，点击【确认】");
		final Dialog alertdialog = new Dialog(this, R.style.dialog);
		alertdialog.setContentView(layout);
		btn_yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				transfer_service=new MoreServerConnect(JifenzhuanzhangAct.this, "/user/transfer.json"){

					@Override
					public void reflashUI(Map<String, Object> map) {
						int retcode=(Integer)map.get("retcode");
						if(retcode==0){
							Toast.makeText(JifenzhuanzhangAct.this, "转账成功。", Toast.LENGTH_SHORT).show();
							info_service.setParams("userId="+userID);
							new Thread(info_service).start();
							account_et.setText("");
							jifen_et.setText("");
							account_et.setFocusableInTouchMode(true);
							shouji_et.setFocusableInTouchMode(true);
							shouji="";
							account="";
							shouji_et.setText("");
							shouji_get=null;
							account_get=null;
						}
					}
					
				};
				// The fields' watchers have set shouji/account to the masked text, so the full
				// lookup values replace them before the request is built.
				if(shouji_get!=null){
					shouji=shouji_get;
				}
				if(account_get!=null)
					account=account_get;
				// Sent as userId, card, tel and score to "/user/transfer.json" on a new thread.
				// The dialog is dismissed right away, without waiting for the reply.
				transfer_service.setParams("userId="+userID,"card="+account,"tel="+shouji,"score="+jifen);
				new Thread(transfer_service).start();
				alertdialog.dismiss();
			}
		});
		btn_no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertdialog.dismiss();
			}
		});
		alertdialog.show();
	}

	/**
	 * Accepts exactly 11 digits beginning with 1 followed by 3, 4, 5 or 8: "13812345678" passes,
	 * "12812345678" and "1381234567" fail.
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;

		String expression = "^1[3458]\\d{9}$";

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(phoneNumber);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
}
