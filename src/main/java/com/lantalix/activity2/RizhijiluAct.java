/*
 * Shows the signed-in user's log records fetched from a server as a paged list, filtered by an
 * operation-type spinner, an optional day and a keyword. onCreate builds an anonymous
 * MoreServerConnect whose reflashUI callback turns each returned record into a UserLog, choosing
 * its fields by the selected spinner label, then sorts the list newest first and refreshes the
 * adapter. query() starts a fresh search at page 1, and add_query() asks for the next page when
 * the list is scrolled to its end; p_index, max_index and add are shared between them and the
 * callback. A second path, run() with record() and jsonParse(), posts a form to another service
 * and reports back through handler, which dismisses the loading dialog and then swaps the adapter
 * or shows a message.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lantalix.adapter.UserLogAdapter;
import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.UserLog;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.MoreServerConnect;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RizhijiluAct extends Activity implements Runnable,View.OnClickListener{
	private ListView listView;
	private SharedPreferences sp;
	private String userID;
	private UserLogAdapter adapter;
	private List<UserLog> data;
	private Button query,selected_date,back;
	/**
	 * These start empty; query and add_query overwrite them from the widgets before each request,
	 * and run() passes them on to record().
	 */
	private String date="",type="",keyword="";
	private EditText guanjianzi_et,riqi_et;
	private DatePicker datePicker;
	private ArrayAdapter<String> arrayAdapter;
	private Spinner caozuo;
	/**
	 * Holds only the "Msg" of a reply whose Result is not 0; jsonParse sets it in the same call
	 * that sets isGetId to false, and run() reads it for the toast.
	 */
	private Map<String,String> map;
	private final int ERR_DIALOG=4;
	private LoadDialog dialog;
	/**
	 * flag and flag2 each let one request loop in run() execute once; isGetId is set by jsonParse
	 * and tells run() which message to send.
	 */
	private boolean flag,flag2,isConn,isConnect,isGetId;
	/**
	 * Maps each spinner label to its server log_type value; filled by setSpinner.
	 */
	Map<String,Object> types;
	private String log_type;
	MoreServerConnect log_service;
	/**
	 * p_index is the last page requested, counting from 1 after the pre-increment; max_index comes
	 * from the "msg" field of each successful reply and caps scroll paging.
	 */
	private int p_index=0,max_index;
	/**
	 * When true, the next successful reply is appended to data instead of replacing it.
	 */
	private boolean add;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rizhijilu);
		caozuo=(Spinner) findViewById(R.id.rizhijilu_caozuo);
		guanjianzi_et=(EditText) findViewById(R.id.rizhijilu_guanjianzi);
		riqi_et=(EditText) findViewById(R.id.rizhijilu_riqi);
		selected_date=(Button) findViewById(R.id.rizhijilu_select_date);
		query=(Button) findViewById(R.id.rizhijilu_query);
		setSpinner();
		listView=(ListView) findViewById(R.id.rizhijilu_lv);
		listView.setCacheColorHint(Color.TRANSPARENT);
		sp=getSharedPreferences("userInfo", MODE_PRIVATE);
		data=new ArrayList<UserLog>();
		adapter=new UserLogAdapter(this, data);
		listView.setAdapter(adapter);
		userID=sp.getString("userID", "");
		System.out.println("userID="+userID);
		isConn=getIntent().getBooleanExtra("isConn", false);
		isConnect=Tool.checkNet(this);
		System.out.println("type="+type+"date="+date+"keyword="+keyword);
		flag=true;
		// retcode 533 empties the list, retcode 0 parses the page, and any other code leaves the
		// list as it was.
		log_service=new MoreServerConnect(this, "/user/log.json") {
			
			@Override
			public void reflashUI(Map<String, Object> map) {
				if ((Integer)map.get("retcode")==533) {
					data.clear();
					adapter.notifyDataSetChanged();
				}else if((Integer)map.get("retcode")==0){
					// A fresh query sets add to false, so the old rows go; a scroll load keeps
					// them and appends the new page.
					if (!add) {
						data.clear();
					}
					List<Map<String, Object>> list=com.lantalix.server.JSONToJava.parseArray(map.get("data").toString());
					// The page count arrives as a string in "msg"; a non-numeric value makes
					// parseInt throw.
					max_index=Integer.parseInt(map.get("msg").toString());
					for (Map<String, Object> one : list) {
						UserLog log=new UserLog();
						// The spinner is read when the reply arrives, not when the request was
						// sent, and its label picks the key set: "转账" transfer keys, "充值" recharge
						// keys, anything else the log_* keys.
						if (caozuo.getSelectedItem().toString().equals("转账")) {
							log.setTo_cord((String)one.get("tra_to_card"));
							log.setTo_name((String)one.get("tra_to_name"));
							log.setDate((Long)one.get("tra_date"));
							// Concatenation turns any score value into text, so a missing score
							// becomes "null".
							log.setScore(""+one.get("tra_score"));
							log.setRemark(caozuo.getSelectedItem().toString());
							
						}else if (caozuo.getSelectedItem().toString().equals("充值")) {
							log.setTo_cord((String)one.get("cz_card"));
							log.setMoney((String)one.get("cz_money"));
							log.setState((String)one.get("state"));
							log.setTrade_no((String)one.get("cz_trade_no"));
							log.setDate((Long)one.get("cz_date"));
							log.setScore(""+one.get("cz_score"));
							log.setRemark(caozuo.getSelectedItem().toString());
							
						}else {
							log.setLog_name((String)one.get("log_name"));
							log.setLog_content((String)one.get("log_content"));
							log.setDate((Long)one.get("log_date"));
							log.setLogType((String)one.get("log_type"));
							log.setRemark(caozuo.getSelectedItem().toString());
						}
						
						data.add(log);
					}
				
					// The whole list is re-sorted after every page, so appended rows are merged by
					// date: rows dated 300 and 100 plus a new row dated 200 end up as 300, 200,
					// 100.
					Collections.sort(data, new Comparator<UserLog>() {

						@Override
						public int compare(UserLog lhs, UserLog rhs) {
							
							return -Long.valueOf(lhs.getDate()).compareTo(Long.valueOf(rhs.getDate()));/// 降序
					
						}
					});
					adapter.notifyDataSetChanged();
				}
			}
		};
		// Initial load: op_log records, 50 per page; ++p_index moves it from 0 to 1 before it is
		// formatted.
		if (isConnect) {
			add=false;
			log_type = "op_log";
			log_service.setParams("userId=" + userID, "log_type=" + log_type,
					"p_count=50","p_index="+ ++p_index);
			new Thread(log_service).start();
		}else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
		query.setOnClickListener(this);
		selected_date.setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastItem;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once scrolling stops at the last item
				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&lastItem==adapter.getCount()-1) {
					// With max_index 3, scrolling fetches pages 2 and 3 and then stops.
					if (p_index<max_index) {
						add_query();
					}
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem=firstVisibleItem+visibleItemCount-1;
				
			}
		});
	}
	/**
	 * Labels from R.array.caozuo are paired by position with R.array.caozuo_type, so caozuo_type
	 * must have at least as many entries or the loop throws.
	 */
	private void setSpinner() {
		String[] caozuoArr=getResources().getStringArray(R.array.caozuo);
		String[] caozuoType=getResources().getStringArray(R.array.caozuo_type);
		types=new HashMap<String, Object>();
		for (int i = 0; i < caozuoArr.length; i++) {
			types.put(caozuoArr[i], caozuoType[i]);
		}
		arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,caozuoArr);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		caozuo.setAdapter(arrayAdapter);
		
	}
	@Override
	public void onClick(View v) {
		// The network is checked on every click; with no connection neither the date picker nor
		// the query runs.
		isConnect=Tool.checkNet(this);
		if (isConnect) {
			switch (v.getId()) {
			case R.id.rizhijilu_select_date:
				setDate();
				break;
			case R.id.rizhijilu_query:
				query();
				break;
			}
		}else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void run() {
		System.out.println("flag="+flag);
		while (flag) {
			String xmlStr=record(userID, type, date, keyword);
			if (xmlStr!=null) {
				// data is replaced with a new list, so the adapter built in onCreate no longer
				// sees it; cases 0 and 2 of handler build a new adapter for that reason.
				data=jsonParse(Tool.xmlParse(xmlStr));
				System.out.println("data's size="+data.size());
				if (isGetId) {
					Message msg=handler.obtainMessage();
					msg.what=0;
					handler.sendMessage(msg);
				}else {
					Message msg=handler.obtainMessage();
					Bundle bundle=new Bundle();
					bundle.putString("Msg", map.get("Msg"));
					msg.setData(bundle);
					msg.what=1;
					handler.sendMessage(msg);
				}
			}else {
				Message msg=handler.obtainMessage();
				msg.what=ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag=false;
		}
		System.out.println("flag2="+flag2);
		while (flag2) {
			String xmlStr=record(userID, type, date, keyword);
			if (xmlStr!=null) {
				data=jsonParse(Tool.xmlParse(xmlStr));
				System.out.println("data's size="+data.size());
				if (isGetId) {
					Message msg=handler.obtainMessage();
					msg.what=2;
					handler.sendMessage(msg);
				}else {
					Message msg=handler.obtainMessage();
					Bundle bundle=new Bundle();
					bundle.putString("Msg", map.get("Msg"));
					msg.setData(bundle);
					msg.what=3;
					handler.sendMessage(msg);
				}
			}else {
				Message msg=handler.obtainMessage();
				msg.what=ERR_DIALOG;
				handler.sendMessage(msg);
			}
			flag2=false;
		}
	}
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// dialog is only created by showDialog, so that must have run before any message
			// reaches this handler.
			dialog.dismiss();
			switch (msg.what) {
			case 0:
				adapter=new UserLogAdapter(RizhijiluAct.this, data);
				listView.setAdapter(adapter);
				break;
			case 1:
				Toast.makeText(RizhijiluAct.this, msg.getData().getString("Msg"), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				adapter=new UserLogAdapter(RizhijiluAct.this, data);
				listView.setAdapter(adapter);
				break;
			case 3:
				Toast.makeText(RizhijiluAct.this, msg.getData().getString("Msg"), Toast.LENGTH_SHORT).show();
				// Removing the adapter also clears the rows still on screen.
				listView.setAdapter(null);
				break;
			case ERR_DIALOG:
				Tool.errDialog(RizhijiluAct.this);
				break;
			}
		}
		
	};
	public void showDialog(){
		dialog=new LoadDialog(RizhijiluAct.this, R.style.dialog);
		dialog.show();
	}
	/**
	 * Fresh search: p_index goes back to 0 and add to false, so the reply replaces the list and
	 * starts at page 1.
	 */
	private void query(){
		type=caozuo.getSelectedItem().toString();
		log_type=(String) types.get(type);
		date=riqi_et.getText().toString();
		keyword=guanjianzi_et.getText().toString().trim();
		System.out.println("type="+type+"date="+date+"keyword="+keyword);
		isConnect=Tool.checkNet(this);
		if (isConnect) {
			String op_type=null;
			// These three labels are all sent as op_log with the label as op_type; the
			// non-short-circuit | evaluates every equals but gives the same result as ||.
			if (type.equals("全部")|type.equals("提交订单")|type.equals("修改资料")) {
				log_type = "op_log";
				op_type=type;
			}
			flag2=true;
			add=false;
			p_index=0;
			// Six request shapes: with or without a day, times op_type null, "全部" or another
			// label. "全部" sends no op_type, like the null case, so with an empty day the label
			// "提交订单" yields userId, log_type=op_log, op_type (URL-encoded), p_count=50 and
			// p_index=1.
			if (date.equals("")) {
				if (op_type==null) {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else if(op_type.equals("全部")){
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"op_type="+URLEncoder.encode(op_type),"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}
			}else {
				if (op_type==null) {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"s_time="+date,"e_time="+date,"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else if(op_type.equals("全部")){
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"s_time="+date,"e_time="+date,"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"op_type="+URLEncoder.encode(op_type),"s_time="+date,"e_time="+date,"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}
			}
			
		}else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Builds the same parameters as query but keeps p_index, so the pre-increment asks for the
	 * following page, and sets add so the rows are appended.
	 */
	private void add_query(){
		type=caozuo.getSelectedItem().toString();
		log_type=(String) types.get(type);
		date=riqi_et.getText().toString();
		keyword=guanjianzi_et.getText().toString().trim();
		System.out.println("type="+type+"date="+date+"keyword="+keyword);
		isConnect=Tool.checkNet(this);
		if (isConnect) {
			String op_type=null;
			if (type.equals("全部")|type.equals("提交订单")|type.equals("修改资料")) {
				log_type = "op_log";
				op_type=type;
			}
			flag2=true;
			add=true;
			if (date.equals("")) {
				if (op_type==null) {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else if(op_type.equals("全部")){
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"op_type="+URLEncoder.encode(op_type),"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}
			}else {
				if (op_type==null) {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"s_time="+date,"e_time="+date,"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else if(op_type.equals("全部")){
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"s_time="+date,"e_time="+date,"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}else {
					log_service.setParams("userId=" + userID, "log_type=" + log_type,
							"op_type="+URLEncoder.encode(op_type),"s_time="+date,"e_time="+date,"p_count=50","p_index="+ ++p_index);
					new Thread(log_service).start();
				}
			}
			
		}else {
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * For Result 0, "Msg" holds a JSON array string and only each element's log_content is kept;
	 * otherwise "Msg" is stored in map. On a JSONException the rows parsed so far are returned and
	 * isGetId keeps its previous value. The local data hides the field of the same name.
	 */
	public List<UserLog> jsonParse(String result){
		List<UserLog> data=new ArrayList<UserLog>();
		try {
			JSONObject jsonObject=new JSONObject(result);
			if (jsonObject.getInt("Result")==0) {
				JSONArray array=new JSONArray(jsonObject.getString("Msg"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject object=array.getJSONObject(i);
					UserLog log=new UserLog();
					
					log.setLog_content(object.getString("log_content"));
					data.add(log);
				}
				isGetId=true;
			}else {
				map=new HashMap<String, String>();
				map.put("Msg", jsonObject.getString("Msg"));
				isGetId=false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Posts uid, logtype, logdate, keyWord and an empty guid as a UTF-8 form. It returns the body
	 * only for status 200; any other status or exception returns null, which run() turns into
	 * ERR_DIALOG.
	 */
	public String record(String uid,String logtype,String logdate,String keyWord){
		String url="http://www.shop-service.example/services/ShopService.asmx/UserLog";
		HttpPost httpPost=new HttpPost(url);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("logtype", logtype));
		params.add(new BasicNameValuePair("logdate", logdate));
		params.add(new BasicNameValuePair("keyWord", keyWord));
		params.add(new BasicNameValuePair("guid", ""));
		String xmlStr=null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient=new DefaultHttpClient();
			//設置請求逾時
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			HttpResponse httpResponse=httpClient.execute(httpPost);
			int res=httpResponse.getStatusLine().getStatusCode();
			System.out.println("record's res="+res);
			if (res==HttpStatus.SC_OK) {
				xmlStr=EntityUtils.toString(httpResponse.getEntity());
				System.out.println("record's result="+xmlStr);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return xmlStr;
		
	}
	/**
	 * Opens a dialog whose picker starts at today. Confirm writes a yyyy-MM-dd text into riqi_et,
	 * and cancel clears it, so the next query sends no day range.
	 */
	private void setDate(){
		final StringBuffer buffer=new StringBuffer();
		LayoutInflater inflater=LayoutInflater.from(RizhijiluAct.this);
		View view=inflater.inflate(R.layout.selectdate, null);
		datePicker=(DatePicker) view.findViewById(R.id.datepicker);
		Calendar calendar=Calendar.getInstance(Locale.CHINA);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		AlertDialog.Builder builder=new AlertDialog.Builder(RizhijiluAct.this);
		builder.setTitle("请选择日期").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// getMonth is zero-based, hence the +1: index 2 becomes "03". Each setDate call
				// makes a new buffer, so text never piles up across dialogs.
				buffer.append(showFormat(datePicker.getYear())).append("-").
				append(showFormat(datePicker.getMonth()+1)).append("-").
				append(showFormat(datePicker.getDayOfMonth()));
				riqi_et.setText(buffer.toString());
				
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				riqi_et.setText("");
				
			}
		}).create().show();
	}
	/**
	 * Pads single digits to two characters: 7 becomes "07", while 12 stays "12".
	 */
	private String showFormat(int value){
		String s=""+value;
		if (s.length()<2) {
			s="0"+s;
		}
		return s;
	}
}
