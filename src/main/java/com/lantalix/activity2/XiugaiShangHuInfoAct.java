/*
 * Lets a shop owner view and edit the shop's short description. On create it reads the stored user
 * id, asks /shop/info.json for the current description on a background thread, and shows it with
 * each "@n" turned back into a line break. On submit, the line breaks in the edited text become
 * "@n", the text is URL-encoded and sent through Tool.HttpContent with the same user id, and the
 * reply decides between closing the screen and a failure toast. The adapter, the handler and the
 * image runnable share the data list: a downloaded bitmap is stored in its matching entry, and
 * message 1 makes the adapter redraw.
 */
package com.lantalix.activity2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantalix.info.Business;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.MoreServerConnect;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class XiugaiShangHuInfoAct extends Activity {
	private Button btn_submit;
	private SharedPreferences sp;
	String userID;
	private MyAdapter adapter;

	private EditText description;
	private List<Map<String, Object>> data;
	ArrayList<View> viewList;
	/**
	 * Runs on the main thread. Message 1 is the only code handled; it makes the adapter redraw
	 * after a bitmap has been stored in data.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
			}
		};
	};
	MoreServerConnect infoServer;
	Business business;
	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shanghumiaoshu);
		view = findViewById(R.id.show);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userID = sp.getString("userID", "");
		viewList = new ArrayList<View>();
		data = new ArrayList<Map<String, Object>>();
		adapter = new MyAdapter();

		description = (EditText) findViewById(R.id.business_detail_description);// 商户描述

		// reflashUI gets the decoded reply. If "data" is missing or empty, the text field keeps
		// what it holds. Otherwise "data" is parsed again as JSON and its shop_short_desc is
		// shown.
		infoServer = new MoreServerConnect(this, "/shop/info.json") {

			@Override
			public void reflashUI(Map<String, Object> map) {
				Integer retcode = (Integer) map.get("retcode");

				if (map.get("data") == null || map.get("data").equals("")) {
				} else {
					map = JSONToJava.parseJava(map.get("data").toString());
					business = new Business();
					business.setDesc((String) map.get("shop_short_desc"));
					description.setText(business.getDesc().replace("@n", "\n"));
				}
			}
		};
		infoServer.setParams("userId=" + userID);
		new Thread(infoServer).start();
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;

		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			return view;
		}
	}

	/**
	 * Downloads the image at path, decodes it and stores it under "bitmap" in the first data entry
	 * that has path as a key. Message 1 is posted even when no entry matched. On a URL or I/O
	 * error nothing is stored and no message is sent.
	 */
	class MyAsyncTask implements Runnable {
		String path;
		private Map<String, Object> map;

		public MyAsyncTask(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			try {
				URL url = new URL(path);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				con.setDoInput(true);
				con.connect();
				InputStream in = con.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				Iterator<Map<String, Object>> iterator = data.iterator();
				while (iterator.hasNext()) {
					map = iterator.next();
					if (map.containsKey(path)) {
						map.put("bitmap", bitmap);
						break;
					}
				}
				handler.sendEmptyMessage(1);
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void submit() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userID = sp.getString("userID", "");
		String newshanghumiaoshu = description.getText().toString();
		// The alternatives are tried left to right, so a "\r\n" pair becomes one "@n" rather than
		// two. reflashUI reverses this by turning "@n" back into "\n" when the description is
		// loaded.
		String lineBreaks = "(\r\n|\r|\n|\n\r)";
		newshanghumiaoshu = newshanghumiaoshu
				.replaceAll(lineBreaks, "@n");

		ServerConnect modific = new ServerConnect(XiugaiShangHuInfoAct.this,
				"/shop/info_introduct_update.json") {

			@Override
			public void reflashUI(Map<String, Object> map) {
				if (map == null) {
					Toast.makeText(XiugaiShangHuInfoAct.this, "网路不给力啊！",
							Toast.LENGTH_SHORT).show();
				} else {
					if ((Integer) map.get("retcode") == 0) {

						Toast.makeText(XiugaiShangHuInfoAct.this,
								"" + map.get("msg"), Toast.LENGTH_SHORT).show();
						sp = getSharedPreferences("userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("s_desc", description.getText()
								.toString().trim());
						description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						editor.commit();
						XiugaiShangHuInfoAct.this.setResult(RESULT_OK);
						XiugaiShangHuInfoAct.this.finish();
					} else {
						Toast.makeText(XiugaiShangHuInfoAct.this,
								"" + map.get("msg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		try {
			newshanghumiaoshu = URLEncoder.encode(newshanghumiaoshu, "UTF-8");
			String content = Tool.HttpContent(newshanghumiaoshu, userID);
			// Reads the single character at index 11 of the reply as the result code; for example,
			// a reply beginning {"retcode":0 has '0' at that index. A reply shorter than twelve
			// characters throws, which lands in the catch below and shows the failure toast.
			String code = content.substring(11, 12);
			if (code.equals("0")) {

				XiugaiShangHuInfoAct.this.finish();
				Toast.makeText(this, "商户信息已成功修改", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "修改信息失败,请检查网络", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "修改信息失败,请检查网络", Toast.LENGTH_SHORT).show();
		}

	}

}
