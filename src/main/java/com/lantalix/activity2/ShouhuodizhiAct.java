/*
 * Shows the signed-in user's saved delivery addresses in a list and lets the user edit or delete
 * an entry through dialogs. On create, the stored user id is sent in a ServerConnect request; its
 * callback turns each returned map into a UserAcceptAddress, appends it to the shared data list
 * and refreshes the adapter. Edit and delete use further ServerConnect requests whose callbacks
 * change that same list in place. A separate Runnable path posts form data with Apache HttpClient
 * on a background thread, parses the reply and reports to the main-thread Handler by message code.
 * The flag, flag2 and flag3 fields choose which of run's blocks execute, and acceptAddress carries
 * the selected row between the dialogs and the requests.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lantalix.adapter.UserAcceptAddressAdapter;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.UserAcceptAddress;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>收货地址界面<p>
 *
 */

//增删改查(除增加)皆在此类中

public class ShouhuodizhiAct extends Activity implements Runnable, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Backing list shared with the adapter. ServerConnect callbacks change it in place, so
	 * notifyDataSetChanged is enough for them. run instead replaces the reference, which is why
	 * the handler builds a new adapter after a reload.
	 */
	private List<UserAcceptAddress> data;
	/**
	 * The row chosen in the list, set by setTextToView or by the delete branch. updateAddress
	 * edits it, and the request callbacks and run read it.
	 */
	private UserAcceptAddress acceptAddress;
	private ListView listView;
	private UserAcceptAddressAdapter adapter;
	private Button back, addAddress;
	private boolean isConnect;// 检测当前网络连接的状况
	private boolean isConn;
	private boolean flag;// 控制 从服务器端获取UserAcceptAddress类型列表
	private boolean flag2;// 控制 修改UserAcceptAddress字段
	private boolean flag3;// 控制 删除UserAcceptAddress数据
	/**
	 * Set by jsonParse: true when the reply parsed as an address array, false when it parsed as a
	 * Result/Msg object. run uses it to choose message 0 or message 1.
	 */
	private boolean isGetId;

	private String name,// 收货人
			mingcheng,// 收货地址名称
			xiangxidizhi,// 详细地址
			lianxi,// 联系方式
			youbian;// 邮编
	/**
	 * Message code for a request that returned no body. It shares the handler's switch with codes
	 * 0, 1 and 2.
	 */
	private final int ERR_DIALOG = 4;
	private LoadDialog dialog;
	private EditText name_et, mingcheng_et, xiangxidizhi_et, lianxi_et, youbian_et;
	private String userID;
	private SharedPreferences sp;
	/**
	 * Result and Msg strings of the last status reply, filled by jsonParse or Tool.jsonParse and
	 * read in run for the toast text.
	 */
	private Map<String, String> map;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shouhuodizhi);
		addAddress = (Button) findViewById(R.id.shouhuodizhi_add);
		listView = (ListView) findViewById(R.id.shouhuodizhi_lv);
		listView.setCacheColorHint(Color.TRANSPARENT);

		// When the key is absent the user id is the empty string, and that empty value is still
		// sent as userId.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userID = sp.getString("userID", "");
		System.out.println("userID=" + userID);
		isConn = getIntent().getBooleanExtra("isConn", false);

		// The adapter is attached before the request, so the list stays empty until the callback
		// fills it.
		data = new ArrayList<UserAcceptAddress>();
		adapter = new UserAcceptAddressAdapter(this, data);
		listView.setAdapter(adapter);

		// 联网,从服务器端获取数据
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			flag = true;
			ServerConnect address_service = new ServerConnect(this, "/order/address_list.json") {
				@Override
				public void reflashUI(Map<String, Object> map) {
					// The retcode is cast to Integer. Any nonzero value leaves the list empty and
					// shows no message.
					int resultint = (Integer) map.get("retcode");
					if (resultint == 0) {
						List<Map<String, Object>> list = JSONToJava.parseArray (map.get("data").toString());
						for (Map<String, Object> one : list) {
							UserAcceptAddress address = new UserAcceptAddress();
							// Concatenating with "" turns a numeric id into a string; a missing
							// key becomes "null".
							address.setId(""+one.get("address_id"));
							address.setGood_name((String)one.get("name"));
							address.setGood_shouhuoren((String) one.get("accept_name"));
							address.setGood_address((String) one.get("address"));
							address.setGood_zip((String) one.get("zip"));
							address.setGood_tel((String) one.get("tel"));						
							data.add(address);
						}					
						adapter.notifyDataSetChanged();	
					}
				}
			};
			address_service.execute("userId=" + userID);
			
		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}

		// Listeners are attached whether or not the network check passed.
		addAddress.setOnClickListener(this);
		listView.setOnItemClickListener(this);

	}

	/**
	 * The network is checked before dispatch, so with no connection the add button only shows a
	 * toast.
	 */
	public void onClick(View v) {
		isConnect = Tool.checkNet(this);
		if (isConnect) {
			switch (v.getId()) {

			case R.id.shouhuodizhi_add:
				Intent intent = new Intent(this, AddAddressAct.class);
				startActivity(intent);
				break;
			}
		} else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Each while loop runs at most once because its flag is cleared at the end, so it acts as an
	 * if. The blocks go in order: fetch, then update, then delete. If several flags are set, one
	 * thread runs all of them in that order.
	 */
	@Override
	public void run() {
		System.out.println("flag=" + flag);
		// 从服务器端获取UserAcceptAddress类型的数据,该数据类型为List类型
		while (flag) {
			String xmlStr = getAcceptAddress(userID);
			if (xmlStr != null) {
				// data now points to a new list while the adapter still holds the old one, until
				// message 0 swaps adapters.
				data = jsonParse(Tool.xmlParse(xmlStr));
				System.out.println("data's size=" + data.size());
				// For a status reply, jsonParse returned an empty list and filled map, so its Msg
				// is shown as a toast instead.
				if (isGetId) {
					Message msg = handler.obtainMessage();
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("Msg", map.get("Msg"));
					msg.setData(bundle);
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag = false;

		}

		// 修改accptAddress字段,并上传数据给服务器端,由服务器端处理后返回map到此
		System.out.println("flag2=" + flag2);
		while (flag2) {
			System.out.println("id=" + acceptAddress.getId() + "good_name=" + mingcheng + "toString()="
					+ acceptAddress.toString());
			// acceptAddress.toString() is sent as the acceptAddressJson field, so its format
			// depends on UserAcceptAddress.
			String xmlStr = updateAcceptAddress(acceptAddress.getId(), mingcheng, acceptAddress.toString());
			if (xmlStr != null) {
				map = Tool.jsonParse(Tool.xmlParse(xmlStr));
				// 当请求能从服务器上获取到数据时将map传送给handler,用于做相应的处理
				Message msg = handler.obtainMessage();
				// Result "0" becomes code 2, which toasts and then reloads the list. Any other
				// value becomes code 1, which only toasts.
				if (map.get("Result").equals("0")) {
					msg.what = 2;
				} else {
					msg.what = 1;
				}
				// This local Bundle named data shadows the list field inside this block.
				Bundle data = new Bundle();
				data.putString("Msg", map.get("Msg"));
				msg.setData(data);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag2 = false;
		}

		// 删除数据
		System.out.println("flag3=" + flag3);
		while (flag3) {
			// 从服务器端删除对应的数据
			String xmlStr = delAcceptAddress(acceptAddress.getId());
			if (xmlStr != null) {
				map = Tool.jsonParse(Tool.xmlParse(xmlStr));
				// 当请求能从服务器上获取到数据时将map传送给handler,用于做相应的处理
				Message msg = handler.obtainMessage();
				if (map.get("Result").equals("0")) {
					msg.what = 2;
				} else {
					msg.what = 1;
				}
				Bundle data = new Bundle();
				data.putString("Msg", map.get("Msg"));
				msg.setData(data);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag3 = false;
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may touch views
	 * posted from run.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A new adapter is needed because run replaced data with a different list object.
				adapter = new UserAcceptAddressAdapter(ShouhuodizhiAct.this, data);
				listView.setAdapter(adapter);
				break;
			case 1:
				Toast.makeText(ShouhuodizhiAct.this, msg.getData().getString("Msg"), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(ShouhuodizhiAct.this, msg.getData().getString("Msg"), Toast.LENGTH_SHORT).show();
				// 联网,从服务器端获取数据
				isConnect = Tool.checkNet(ShouhuodizhiAct.this);
				if (isConnect) {
					// Only flag is set here, so the new thread runs just the fetch block unless
					// flag2 or flag3 is still true.
					flag = true;
					showDialog();
					new Thread(ShouhuodizhiAct.this).start();
				} else {
					Toast.makeText(ShouhuodizhiAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
				}
				break;

			case ERR_DIALOG:
				Tool.errDialog(ShouhuodizhiAct.this);
				break;
			}
		}

	};

	// 加载dialog
	public void showDialog() {
		dialog = new LoadDialog(ShouhuodizhiAct.this, R.style.dialog);
		dialog.show();
	}

	// json解析
	public List<UserAcceptAddress> jsonParse(String result) {
		List<UserAcceptAddress> data = new ArrayList<UserAcceptAddress>();
		try {
			// The branch is chosen by substring, so any reply whose text contains "id", even
			// inside a message, takes the array path. If parsing throws, the catch returns
			// whatever list was built so far and leaves isGetId unchanged.
			if (result.contains("id")) {// 先判断result中是否有"id",有表示是数组转成的JSON字符串,解析出的list显示在listView上
				JSONArray array = new JSONArray(result);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					UserAcceptAddress address = new UserAcceptAddress();
					address.setId(jsonObject.getString("id"));
					address.setGood_name(jsonObject.getString("good_name"));
					address.setGood_shouhuoren(jsonObject.getString("good_shouhuoren"));
					address.setGood_sheng(jsonObject.getString("good_sheng"));
					address.setGood_shi(jsonObject.getString("good_shi"));
					address.setGood_xian(jsonObject.getString("good_xian"));
					address.setGood_address(jsonObject.getString("good_address"));
					address.setGood_tel(jsonObject.getString("good_tel"));
					address.setGood_zip(jsonObject.getString("good_zip"));

					data.add(address);
				}
				isGetId = true;
			} else {// 无"id"的话,解析到map中
				JSONObject object = new JSONObject(result);
				map = new HashMap<String, String>();
				map.put("Result", object.getString("Result"));
				map.put("Msg", object.getString("Msg"));
				isGetId = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns an empty or partly filled list, never null.
		return data;
	}

	// 从服务器上获取UserAcceptAddress
	public String getAcceptAddress(String userid) {
		// Blocking call that must run off the main thread. It posts userid and an empty guid as
		// UTF-8 form fields.
		HttpPost httpPost = new HttpPost("http://www.shop.example/services/OrderService.asmx/GetUserAcceptAddress");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("guid", ""));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时
			HttpParams httpParameters = httpClient.getParams();
			// Only the connection timeout of 5000 ms is set; reading the response has no timeout
			// here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getAcceptAddress's res=" + res);
			// The body is returned only on status 200. Any other status, or a caught exception,
			// falls through to null, which run turns into ERR_DIALOG.
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("getAcceptAddresss's result=" + result);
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

	// 用于实现ListView中item的点击监听
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Only clicks from the address list open the edit/delete dialog.
		switch (parent.getId()) {
		case R.id.shouhuodizhi_lv:
			dialog(position);
			break;
		}
	}

	// "修改"和"删除"的对话框
	public void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择操作");
		// Item index 0 opens the edit form and index 1 deletes the row immediately, without a
		// second confirmation.
		builder.setItems(new String[] { "修改", "删除" }, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 修改
					xiugai(position);
					break;
				case 1:// 删除
					acceptAddress = (UserAcceptAddress) listView.getItemAtPosition(position);
					// The final copy lets the callback remove exactly the clicked object, even if
					// acceptAddress is reassigned by another click before the reply arrives.
					final UserAcceptAddress deleted = acceptAddress;
					System.out.println("acceptAddress's id=" + acceptAddress.getId());
					isConnect = Tool.checkNet(ShouhuodizhiAct.this);
					if (isConnect) {
						ServerConnect del_service = new ServerConnect(ShouhuodizhiAct.this, "/order/address_del.json") {
							@Override
							public void reflashUI(Map<String, Object> map) {
								int resultint = (Integer) map.get("retcode");
								// Both retcode 0 and 889 remove the row; any other code leaves the
								// list unchanged.
								if (resultint == 0 || resultint == 889) {
									data.remove(deleted);
									adapter.notifyDataSetChanged();	
								}
							}
						};
						del_service.execute("userId=" + userID, "addressId=" + acceptAddress.getId());
					} else {
						Toast.makeText(ShouhuodizhiAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
					}
					break;
				}

			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	// 修改"收货地址"
	private void xiugai(final int position) {
		// The form is inflated fresh on each edit, and the EditText fields are replaced, so
		// setTextToView must run after these lookups.
		View view = LayoutInflater.from(this).inflate(R.layout.xiugaiaddress, null);
		mingcheng_et = (EditText) view.findViewById(R.id.xiugaiaddress_mingcheng);
		name_et = (EditText) view.findViewById(R.id.xiugaiaddress_name);
		xiangxidizhi_et = (EditText) view.findViewById(R.id.xiugaiaddress_xiangxidizhi);
		lianxi_et = (EditText) view.findViewById(R.id.xiugaiaddress_lianxi);
		youbian_et = (EditText) view.findViewById(R.id.xiugaiaddress_youbian);

		// Besides filling the form, this sets acceptAddress, which updateAddress changes later.
		setTextToView(position);// 将所选条目的内容显示在view上
		new AlertDialog.Builder(this).setTitle("修改").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// mingcheng is read here, but updateAddress does not store it and the
						// modify request does not carry it. Only run's update block sends it.
						mingcheng = mingcheng_et.getText().toString().trim();
						name = name_et.getText().toString().trim();
						xiangxidizhi = xiangxidizhi_et.getText().toString().trim();
						lianxi = lianxi_et.getText().toString().trim();
						youbian = youbian_et.getText().toString().trim();
						System.out.println("good_name=" + mingcheng + ",AcceptName=" + name + "Address="
								+ xiangxidizhi + ",Tel=" + lianxi + "Zip=" + youbian);
						// The edited values are applied to acceptAddress before the request, so
						// they remain on that object even when the server rejects the change.
						updateAddress(position);
						// 联网
						isConnect = Tool.checkNet(ShouhuodizhiAct.this);
						if (isConnect) {
							ServerConnect modify = new ServerConnect(ShouhuodizhiAct.this, "/order/address_modify.json") {
								@Override
								public void reflashUI(Map<String, Object> map) {
									int resultint = (Integer) map.get("retcode");
									if (resultint == 0) {
										// Writes the edited object back at the clicked index; for
										// any nonzero retcode the list is left as it was.
										data.set(position, acceptAddress);
										adapter.notifyDataSetChanged();			
									}
								}
							};
							// addressId is read from data at the clicked position when the request
							// is sent.
							modify.execute("userId=" + userID, 
									"addressId=" + data.get(position).getId(), 
									"accpt_name=" + name, 
									"tel=" + lianxi, 
									"zip=" + youbian, 
									"address=" + xiangxidizhi);
							
						} else {
							Toast.makeText(ShouhuodizhiAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();

	}

	// 将其内容显示在xiugaiaddress view上
	private void setTextToView(int position) {
		// Takes the row from the list view, so the prefilled form and acceptAddress both reflect
		// the clicked entry.
		acceptAddress = (UserAcceptAddress) listView.getItemAtPosition(position);
		System.out.println("acceptAddress's id=" + acceptAddress.getId());
		mingcheng_et.setText(acceptAddress.getGood_name());
		name_et.setText(acceptAddress.getGood_shouhuoren());
		xiangxidizhi_et.setText(acceptAddress.getGood_address());
		lianxi_et.setText(acceptAddress.getGood_tel());
		youbian_et.setText(acceptAddress.getGood_zip());

	}

	// 用输入的内容更新acceptAddress
	private void updateAddress(int position) {
		// The position parameter is not read, and the address name (good_name) is left unchanged.
		acceptAddress.setGood_shouhuoren(name);
		acceptAddress.setGood_address(xiangxidizhi);
		acceptAddress.setGood_tel(lianxi);
		acceptAddress.setGood_zip(youbian);

	}

	// 将修改过的数据上存给服务器端,并接收服务器端的返回信息
	public String updateAcceptAddress(String addressId, String addressName, String acceptAddressJson) {
		// Same blocking request pattern and 5000 ms connection timeout as getAcceptAddress. It
		// also sends the address id, the name and the serialized address.
		HttpPost httpPost = new HttpPost(
				"http://www.shop.example/services/OrderService.asmx/UpdateUserAcceptAddress");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("addressId", addressId));
		params.add(new BasicNameValuePair("addressName", addressName));
		params.add(new BasicNameValuePair("acceptAddressJson", acceptAddressJson));
		params.add(new BasicNameValuePair("guid", ""));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("updateAcceptAddress's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("updateAcceptAddress's result=" + result);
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

	// 将所点击的条目对应的收货地址从服务器端删除,并接收服务器端的返回信息
	public String delAcceptAddress(String addressId) {

		// Posts the address id and an empty guid. Here any Exception is caught, not only I/O
		// errors, and null is returned in every failure case.
		HttpPost httpPost = new HttpPost("http://www.shop.example/services/OrderService.asmx/DelUserAcceptAddress");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("addressId", addressId));
		params.add(new BasicNameValuePair("guid", ""));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP连接超时
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int res = httpResponse.getStatusLine().getStatusCode();
			System.out.println("delAcceptAddress's res=" + res);
			if (res == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("delAcceptAddress's result=" + result);
				return result;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

}
