/*
 * Runs the sign-up screen: it reads a user name, password, password confirmation and phone number,
 * then sends them to a web service. A click on register checks the network, rejects empty fields
 * and mismatched passwords, shows a loading dialog, and starts a worker thread. The worker posts
 * the form, parses the reply, and sends a Message to the main-thread handler. The handler closes
 * the dialog, then either returns to LoginAct, shows the server's message, or shows an error
 * dialog. regist() must fill the input fields and flag before run() starts, and showDialog() must
 * create the dialog before the handler runs.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The activity is its own click listener and the Runnable for the worker thread, so run() reads
 * the fields that regist() has just filled.
 */
public class RegistAct extends Activity implements Runnable,View.OnClickListener{
	private EditText userName_et,password_et,pwd_et,phone_et;
	private Button regist,back;
	private String userName,password,pwd,phone;
	private String account;
	/**
	 * regist() sets this to true just before starting the thread, and run() clears it after one
	 * pass, so each start sends one request.
	 */
	private boolean flag;
	private Map<String, String> map;
	private LoadDialog dialog;

	private boolean isConnect,isConn;
	/**
	 * Message code for the case where no reply body came back; codes 0 and 1 mean success and
	 * failure.
	 */
	private final int ERR_DIALOG = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regist_act);
		userName_et = (EditText)findViewById(R.id.regist_username);
		password_et = (EditText)findViewById(R.id.regist_password);
		pwd_et = (EditText)findViewById(R.id.regist_pwd);
		phone_et = (EditText)findViewById(R.id.regist_phone);
		regist = (Button)findViewById(R.id.regist);
		back = (Button)findViewById(R.id.regist_back);
		
		// Used only for the opening toast; every click checks the network again itself.
		isConn = this.getIntent().getBooleanExtra("isConn", false);
		if(!isConn)
			Toast.makeText(RegistAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		
		regist.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		isConnect = Tool.checkNet(RegistAct.this);		//检查网络
		// Back works offline, but register needs a connection, which regist() checks once more.
		if(isConnect || v.getId()==R.id.regist_back){		//返回不用联网
			switch(v.getId()){
			case R.id.regist:
				regist();
				break;
			case R.id.regist_back:
				Intent intent = new Intent(RegistAct.this, LoginAct.class);
				intent.putExtra("isConn", isConnect);//当前网络状态
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清空当前Activity中在自己之上的其他Activity
				startActivity(intent);
				finish();
				break;
			}
		}else
			Toast.makeText(RegistAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void run() {
		System.out.println("flag="+flag);
		// The loop body runs once, because flag is cleared at its end.
		while(flag){
			String xmlStr = userRegist(userName, password, phone);		//传入参数，注册一个新用户
			if(xmlStr!=null){
				// The reply is XML wrapping a JSON string, parsed into a map with "Result" and
				// "Msg". A "Result" of "0" gives what 0; any other value gives what 1.
				map = Tool.jsonParse(Tool.xmlParse(xmlStr));
				Message msg = handler.obtainMessage();
				if(map.get("Result").equals("0"))
					msg.what = 0;
				else
					msg.what = 1;
				Bundle data = new Bundle();
				// On success Msg carries the new account, and on failure it carries the reason
				// text.
				data.putString("Msg", map.get("Msg"));
				msg.setData(data);
				handler.sendMessage(msg);
			}else{
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;		//错误对话框
				handler.sendMessage(msg);
			}
			flag = false;
		}
	}
	/**
	 * The handler is built when the activity is constructed on the main thread, so handleMessage
	 * can show toasts and start activities.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// showDialog() always runs before the worker starts, so this closes the loading dialog
			// for every outcome.
			dialog.dismiss();
			// ERR_DIALOG messages carry no data, so this is null then; only cases 0 and 1 use it.
			String registContent = msg.getData().getString("Msg");
			switch(msg.what){
			case 0:		//注册成功
				Toast.makeText(RegistAct.this, "注册成功", Toast.LENGTH_SHORT).show();
				// The account is kept only in this field and printed; it is not put into the
				// Intent.
				account = registContent;	//接收返回的账号
				System.out.println("account="+account);
				Intent intent = new Intent(RegistAct.this, LoginAct.class);
				intent.putExtra("isConn", isConnect);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清空当前Activity中在自己之上的其他Activity
				startActivity(intent);
				finish();
				break;
			case 1:		//注册失败
				Toast.makeText(RegistAct.this, registContent, Toast.LENGTH_SHORT).show();
				break;
			case ERR_DIALOG:	//错误对话框
				Tool.errDialog(RegistAct.this);
				break;
			}
		}
	};
	/**
	 * Each call builds a new dialog, and the field keeps only the latest one.
	 */
	public void showDialog(){
		dialog = new LoadDialog(RegistAct.this, R.style.dialog);
		dialog.show();
	}
	public void regist(){
		// Input is trimmed, so a field holding only spaces counts as empty.
		userName = userName_et.getText().toString().trim();
		password = password_et.getText().toString().trim();
		pwd = pwd_et.getText().toString().trim();
		phone = phone_et.getText().toString().trim();
		System.out.println("userName="+userName+",phone="+phone);
		isConnect = Tool.checkNet(RegistAct.this);				//检查网络
		if(isConnect){
			if("".equals(userName)||"".equals(password)||"".equals(pwd)||"".equals(phone)){
				Toast.makeText(RegistAct.this, "您有漏填的部分哦！请填写完整后再试", Toast.LENGTH_SHORT).show();
			}else{	
				// On a mismatch both password boxes are cleared so the user types them again.
				if(password.equals(pwd)){
					flag = true;
					showDialog();		//显示加载进度条创建方法
					// The thread runs this.run() using the fields and flag set above.
					new Thread(this).start();
				}else{
					Toast.makeText(RegistAct.this, "2次输入的密码不一致", Toast.LENGTH_SHORT).show();
					password_et.setText("");
					pwd_et.setText("");
				}
			}
		}else
			Toast.makeText(RegistAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
	}
	/**
	 * 注册用户
	 * @param username
	 * @param password
	 * @param user_tel
	 * @return 返回XML标签
	 */
	public String userRegist(String username,String password,String user_tel){
		String URL = "https://www.registration-service.example/services/userservice.asmx/Register";
		HttpPost post = new HttpPost(URL);
		//把要传递的参数添加进去
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username",username));
		list.add(new BasicNameValuePair("password",password));
		list.add(new BasicNameValuePair("user_tel",user_tel));
		// sex and user_commender are always sent empty, and guid is a fixed value.
		list.add(new BasicNameValuePair("sex",""));
		list.add(new BasicNameValuePair("user_commender",""));
		list.add(new BasicNameValuePair("guid","YOUR_SERVICE_GUID"));	//默认UUID
		try{
			post.setEntity(new UrlEncodedFormEntity(list,"UTF-8"));
			HttpClient client = new DefaultHttpClient();	//建立客户端用于连接服务端
			// Only the connect timeout of 5000 ms is set here.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);	//设置连接超时
			HttpResponse response = client.execute(post);	//返回服务端的反馈XML标签
			
			int res = response.getStatusLine().getStatusCode();
			System.out.println("userRegist's res="+res);
			// Any status other than 200 falls through to return null, the same as an exception,
			// and run() turns that into ERR_DIALOG.
			if(res==HttpStatus.SC_OK){
				String result = EntityUtils.toString(response.getEntity());
				System.out.println("userRegist's result="+result);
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
}
