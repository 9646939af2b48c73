/*
 * Collects a consignee name, detailed address, contact number and postal code from four text
 * fields and submits them as a new delivery address for the user whose ID is saved in the
 * "userInfo" preferences. Tapping the add button checks connectivity, builds a UserAcceptAddress
 * from the trimmed text and posts the fields through ServerConnect to "/order/address_add.json". A
 * zero "retcode" sends message 0 to the handler, which opens ShouhuodizhiAct. A separate path,
 * run(), posts the same address with Apache HttpClient in addAccepAddress and reports the parsed
 * "Result" to the same handler, or ERR_DIALOG when no response body comes back.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.UserAcceptAddress;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AddAddressAct extends Activity implements Runnable,View.OnClickListener{
	private EditText name_et,xiangxidizhi_et,lianxi_et,youbian_et,mingcheng_et;
	private Button tianjia,back;
	private boolean flag,isConnect,isConn;
	private String name, xiangxidizhi, lianxi, youbian,userID;
	private LoadDialog dialog;
	private Map<String, String> map;
	/**
	 * Message code that the handler maps to the shared error dialog; it is distinct from 0
	 * (success) and 1 (server-reported failure).
	 */
	private final int ERR_DIALOG=4;
	private SharedPreferences sp;
	private UserAcceptAddress acceptAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addaddress_act);
		init();
		sp=getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no ID has been saved, so later requests still carry a
		// userId field.
		userID=sp.getString("userID", "");
		System.out.println("userID=" +userID);
		// Defaults to false when the launching intent carries no "isConn" extra.
		isConn=getIntent().getBooleanExtra("isConn", false);
	}
	
	public void init(){
		name_et=(EditText) findViewById(R.id.addaddress_name);
		xiangxidizhi_et=(EditText) findViewById(R.id.addaddress_xiangxidizhi);
		lianxi_et=(EditText) findViewById(R.id.addaddress_lianxi);
		youbian_et=(EditText) findViewById(R.id.addaddress_youbian);
		tianjia=(Button) findViewById(R.id.addaddress_tianjia);
		
		tianjia.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Connectivity is checked before any click is dispatched; tianjia() checks it again before
		// sending.
		isConnect=Tool.checkNet(AddAddressAct.this);
		if (isConnect) {

			switch (v.getId()) {
			case R.id.addaddress_tianjia:
				tianjia();
				break;
			}
		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may start activities and show dialogs.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			
			switch (msg.what) {
			case 0:
				Intent intent=new Intent(AddAddressAct.this, ShouhuodizhiAct.class);
				// Passes on the result of the most recent connectivity check, not the value
				// received in onCreate.
				intent.putExtra("isConn", isConnect);
				// If ShouhuodizhiAct is already in the task, the activities above it are closed
				// instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
				
			case ERR_DIALOG:
				Tool.errDialog(AddAddressAct.this);
				break;
				
				
			}
			
		}
	};

	@Override
	public void run() {
		System.out.println("flag="+flag);
		// The loop body runs at most once per arming, because flag is cleared at its end;
		// acceptAddress must already have been built by tianjia().
		while (flag) {
			System.out.println("good_name="+acceptAddress.getGood_name()+"toString()="+acceptAddress.toString());
			
			String xmlStr=addAccepAddress(userID, acceptAddress.getGood_name(), acceptAddress.toString());
			if (xmlStr!=null) {
				map=Tool.jsonParse(Tool.xmlParse(xmlStr));
				Message msg=handler.obtainMessage();
				// A "Result" of "0" becomes message 0, which opens the address list; any other
				// value becomes 1, which the handler has no case for.
				if (map.get("Result").equals("0")) {
					msg.what=0;
				}else{
					msg.what=1;
				}
				Bundle data=new Bundle();
				// The server's "Msg" text travels with the message in its data bundle.
				data.putString("Msg", map.get("Msg"));
				msg.setData(data);
				handler.sendMessage(msg);
			}else{
				Message msg=handler.obtainMessage();
				msg.what=ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag=false;
		}
	}
	
	public void showDialog(){
		dialog=new LoadDialog(this, R.style.dialog);
		dialog.show();
	}

	private void tianjia(){
		
		// Each field is trimmed, so surrounding spaces never reach the server.
		name=name_et.getText().toString().trim();
		xiangxidizhi=xiangxidizhi_et.getText().toString().trim();
		lianxi=lianxi_et.getText().toString().trim();
		youbian=youbian_et.getText().toString().trim();

		acceptAddress=getAcceptAddress();
		isConnect=Tool.checkNet(AddAddressAct.this);
		if (isConnect) {
			// Arms run() for a single pass.
			flag=true;
			ServerConnect add_service=new ServerConnect(this, "/order/address_add.json") {
				
				@Override
				public void reflashUI(Map<String, Object> map) {
					// Only a zero return code triggers navigation; any other code leaves the user
					// on this screen.
					if ((Integer)map.get("retcode")==0) {
						handler.sendEmptyMessage(0);
					}
				}
			};
			// Each argument is a "key=value" string; the server sees the keys userId, accpt_name,
			// tel, zip and address.
			add_service.execute("userId="+userID,"accpt_name="+name,"tel="+lianxi,"zip="+youbian,"address="+xiangxidizhi);
			
		}else{
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	
	private UserAcceptAddress getAcceptAddress(){
		UserAcceptAddress acceptAddress=new UserAcceptAddress();
		acceptAddress.setGood_shouhuoren(name);
		acceptAddress.setGood_address(xiangxidizhi);
		acceptAddress.setGood_tel(lianxi);
		acceptAddress.setGood_zip(youbian);
		return acceptAddress;
	}
	
	
	public String addAccepAddress(String userId,String addressName,String acceptAddressJson) {
		String path="http://www.shop.example/services/OrderService.asmx/AddUserAcceptAddress";
		HttpPost httpPost=new HttpPost(path);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId",userId));
		// The consignee name doubles as the address name, taken from the object's getGood_name().
		params.add(new BasicNameValuePair("addressName",addressName));
		params.add(new BasicNameValuePair("acceptAddressJson",acceptAddressJson));
		// guid is sent with no value.
		params.add(new BasicNameValuePair("guid",""));
		try{
			// UTF-8 form encoding keeps non-ASCII names and addresses intact.
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpClient httpClient=new DefaultHttpClient();
			// Caps connection setup at 5000 ms.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),5000);
			HttpResponse httpResponse=httpClient.execute(httpPost);
			int res=httpResponse.getStatusLine().getStatusCode();
			System.out.println("addAccepAddress's res="+res);
			// Any status other than 200, or any exception, falls through to null, which run()
			// turns into ERR_DIALOG.
			if(res==HttpStatus.SC_OK){
				String result=EntityUtils.toString(httpResponse.getEntity());
				System.out.println("addAccepAddress's result="+result);
				return result;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	
	}
}
