/*
 * Lets a signed-in user collect up to four pictures in a grid and then upload them one after
 * another. Pictures come from the camera, written to a timestamped file under DDPShop on external
 * storage, or from the gallery. list holds one map per picture with its path, plus a shared
 * placeholder map whose null path marks the add tile; the placeholder is kept last and is dropped
 * when four pictures are present. Uploads run on background UploadPic threads that report through
 * handler, and each success message removes that picture and starts the next. Once only the
 * placeholder is left, OnlineSecond opens.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.adapter.PicAdapter;
import com.lantalix.adapter.UploadAdapter;
import com.lantalix.tool.ImageTools;
import com.lantalix.tool.Tool;
import com.lantalix.tool.UploadPic;
import com.lantalix.tool.Util;
import com.lantalix.zidingyi.LoadDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class OnlineFirst extends Activity implements View.OnClickListener,Runnable {
	private final int CAMERA_REQUEST = 1;
	private final int CONTENT_REQUEST = 2;
	private final int CROP_REQUEST = 3;
	/**
	 * Largest size list may reach. addData re-adds the placeholder only while the list is shorter
	 * than this, so three pictures plus the add tile already make four entries, and a fourth
	 * picture leaves no add tile.
	 */
	private final int MAX_INDEX = 4;
	private PopupWindow popupWindow;
	/**
	 * Target file for the next camera shot, rebuilt each time the add tile is tapped.
	 * startCameraActivity needs it to be set first, and onSaveInstanceState saves nothing while it
	 * is null.
	 */
	private String path;
	GridView gridView;
	private ArrayList<HashMap<String, Object>> list;
	int size;
	/**
	 * Placeholder entry for the add tile. HashMap compares by content, so contains and remove also
	 * match any other map whose only key is a null path.
	 */
	HashMap<String, Object> defaultMap;
	View show;
	static ViewPager mPager;
	PicAdapter mPagerAdapter;
	/**
	 * Preview pages, one per real picture in list order, rebuilt by setData. Pager and list
	 * indexes line up because the placeholder is always last and gets no page.
	 */
	static ArrayList<View> viewList;
	TextView txt_item;
	TextView txt_items;
	Button delete;
	Button back;
	private Button yes;
	private Button btn_left;
	private View btn_left1;
	private Button btn_right;
	private final String DATA_PATH = Environment.getExternalStorageDirectory()
			.toString() + "/DDPShop/";
	/**
	 * App cache directory with a trailing slash, set in onCreate. The upload code looks for a copy
	 * of each picture here under the same file name and uploads only entries whose copy exists.
	 */
	private static String cachePath = "";
	private UploadAdapter mAdapter;
	/**
	 * Grid index of the last tapped tile, read from the view's tag; the tile delete dialog and run
	 * both use it.
	 */
	int mPosition = 0;
	String userId;
	Button btn_upload;
	/**
	 * Network state sampled once in onCreate. Upload uses it only to choose between showing the
	 * progress dialog and a poor-connection toast.
	 */
	boolean isConnect;
	LoadDialog dialog,dialog_upload;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (path != null) {
			outState.putString("path", path);
			// Saves every entry but the placeholder, which is last when present (four pictures leave
			// none). Nothing is saved until path has been set by a tap on the add tile.
			size = list.contains(defaultMap) ? list.size() - 1 : list.size();
			outState.putInt("size", size);
			for (int i = 0; i < size; i++) {
				outState.putString("path" + i, list.get(i).get("path") + "");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only path strings were saved, so restored entries lose any bitmap a map held under the
		// key bitmap.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			size = savedInstanceState.getInt("size");
			list = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("path", savedInstanceState.getString("path" + i));
				list.add(map);
			}
			// The restored list gets a new placeholder instance, and later identity-free equality
			// checks rely on its null path. A full list of four gets none, as in addData.
			defaultMap = new HashMap<String, Object>();
			defaultMap.put("path", null);
			if (size < MAX_INDEX) {
				list.add(defaultMap);
			}
		} else {
			list = new ArrayList<HashMap<String, Object>>();
			defaultMap = new HashMap<String, Object>();
			defaultMap.put("path", null);
			list.add(defaultMap);
		}
		setContentView(R.layout.online_first);
		findHeadView();

		// The folder must exist before a file path inside it is handed to the camera app.
		File f = new File(DATA_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}
		cachePath = getCacheDir().toString() + "/";
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// Empty when no user id was stored; it is passed to every UploadPic as is.
		userId = sharedPreferences.getString("userID", "");
		findView();
		findPopupWindow();
		isConnect = Tool.checkNet(this);
	}

	private void findView() {
		dialog = new LoadDialog(this, R.style.dialog);
		dialog_upload = new LoadDialog(this, R.style.dialog);
		dialog_upload.setMessage("上传中…");
		btn_upload = (Button) findViewById(R.id.upload);
		btn_upload.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView1);
		mAdapter = new UploadAdapter(this, list);
		gridView.setAdapter(mAdapter);
	}

	/**
	 * Writes the bitmap shown on the current preview page over the picture's own file, then again
	 * into cachePath under the same file name, which is the copy the upload code looks for.
	 */
	private void savePicAgain() {
		// 保存图片
		int position = mPager.getCurrentItem();
		ImageView iv = (ImageView) viewList.get(position).findViewById(
				R.id.image);
		Drawable drawable = iv.getDrawable();
		Bitmap bitmap = ImageTools.drawableToBitmap(drawable);
		String picUrl = list.get(position).get("path").toString();
		ImageTools.saveBmpToSd(bitmap, picUrl);
		String url = cachePath + new File("" + list.get(position).get("path")).getName();
		ImageTools.saveBmpToSd(bitmap, url);
	}

	/**
	 * 旋转当前预览的图片
	 */
	private void Rotote(int degrees) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		int position = mPager.getCurrentItem();
		ImageView iv = (ImageView) viewList.get(position).findViewById(
				R.id.image);
		Drawable drawable = iv.getDrawable();
		Bitmap bitmap = ImageTools.drawableToBitmap(drawable);
		// createBitmap with the matrix builds a new, filtered bitmap; at 90 degrees a 400 by 300
		// image becomes 300 by 400. Only the view changes, and the file stays as it was until
		// savePicAgain writes it.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		iv.setImageBitmap(bitmap);
	}

	/**
	 * 将图片正确展示在相应位置
	 * 
	 * @param position
	 */
	private void setData(final int position) {
		// Message 1 shows the loading dialog before the pages are rebuilt; message 0 then
		// refreshes the pager, the counters and the selection, and hides the dialog.
		handler.sendEmptyMessage(1);
		viewList.clear();
		for (int i = 0; i < list.size(); i++) {
			// Skips the trailing placeholder so only real pictures get pages. Entries with no
			// bitmap get the photo drawable instead.
			if (i == list.size() - 1 & list.contains(defaultMap))
				continue;
			Bitmap bitmap;
			if (list.get(i).get("bitmap") == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.photo);
			} else {
				bitmap = (Bitmap) list.get(i).get("bitmap");
			}
			ImageView view = (ImageView) LayoutInflater.from(this).inflate(
					R.layout.pic_show, null);
			view.setImageBitmap(bitmap);
			viewList.add(view);
		}
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	/**
	 * 初始化选择图片的弹窗
	 */
	private void findPopupWindow() {
		// Built once in onCreate. Each button dismisses the popup first, and the camera button
		// relies on path having been set by the add tile tap.
		View view = LayoutInflater.from(this).inflate(R.layout.popup, null);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				startCameraActivity();

			}
		});
		Button content = (Button) view.findViewById(R.id.content);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				startContent();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}
			}
		});
		// Full-screen focusable popup; the background drawable together with setOutsideTouchable
		// lets a touch outside the content close it.
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.transparent));
	}

	/**
	 * start camera
	 */
	protected void startCameraActivity() {
		// The camera app writes the full-size image to this file and returns no bitmap, so on
		// success onActivityResult adds path itself instead of reading the intent.
		File file = new File(path);
		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * start gallery
	 */
	protected void startContent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, CONTENT_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results add nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST:
				addData(path);
				break;
			case CONTENT_REQUEST:
				if (data != null) {
					try {
						Uri originalUri = data.getData();
						// Resolves the returned content uri to a file path through the media store
						// DATA column. Any exception, including one from a null cursor, is printed
						// and the pick is dropped.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = managedQuery(originalUri,
								proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor
								.getString(actual_image_column_index);

						addData(img_path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * 添加图片
	 * 
	 * @param file_path
	 */
	private void addData(String file_path) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("path", file_path);
		// Moves the placeholder to the end: it is removed, the new entry is appended, and it comes
		// back only while fewer than four entries remain. Two pictures plus the placeholder become
		// three plus the placeholder, while three plus the placeholder become four pictures with
		// no add tile.
		list.remove(defaultMap);
		list.add(map);
		if (list.size() < MAX_INDEX) {
			list.add(defaultMap);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * handle message
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				int key = msg.arg1;
				mPagerAdapter.notifyDataSetChanged();
				txt_item.setText((key + 1) + "");
				txt_items.setText(viewList.size() + "");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Skips moving the pager when key is the last list index and the list is not full,
				// which is the add tile. With two pictures plus the placeholder (size 3), a key of
				// 2 is skipped and a key of 1 is applied.
				if (!(key == list.size() - 1 & list.size() != MAX_INDEX)) {
					mPager.setCurrentItem(key);
				}
				break;
			case 1:
				dialog.show();
				break;
			case 2:
				Toast.makeText(OnlineFirst.this, "" + msg.obj,
						Toast.LENGTH_SHORT).show();
				if(dialog_upload.isShowing()){
					dialog_upload.dismiss();
				}
				//放开上传按钮
				btn_upload.setClickable(true);
				break;
			case 3:
				synchronized (this) {
					try {
						// msg.obj must match the form of the absolute cache path handed to
						// UploadPic, because it is compared with each entry's cache file path.
						String uploadPicPath=msg.obj+"";
						for(int i=0;i<list.size();i++){
							HashMap<String,Object> map=list.get(i);
							File f=new File(cachePath+new File(map.get("path")+"").getName());
							if(uploadPicPath.equals(f.getAbsolutePath())){
								//上传成功的图片从列表中删除
								list.remove(map);
								// Removing a picture always leaves room, so the placeholder comes
								// back if a full list had dropped it; the loop stops at the first
								// match.
								if (!list.contains(defaultMap)) {
									list.add(defaultMap);
								}
								mAdapter.notifyDataSetChanged();
								break;
							}
						}
						// 继续上传下一张缓存中存在的图片
						for (int i = 0; i < list.size(); i++) {
							HashMap<String,Object> map=list.get(i);
							if(map.get("path")!=null){
								File f=new File(cachePath+new File(map.get("path")+"").getName());
								Log.d("data", "................"+f.exists());
								if(f.exists()){
									// Only the first remaining entry with a cache copy is started,
									// so one upload runs at a time and each success chains the
									// next. The main thread then sleeps 100 ms.
									new Thread(new UploadPic(OnlineFirst.this, f.getAbsolutePath(),userId, handler)).start();
									Thread.sleep(100);
									break;
								}
							}else{
								continue;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A single entry left means every picture was removed by a success message;
					// the user then moves on to OnlineSecond.
					if(list.size()==1){
						if(dialog_upload.isShowing()){
							dialog_upload.dismiss();
						}
						Toast.makeText(OnlineFirst.this, "上传成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(OnlineFirst.this,OnlineSecond.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						btn_upload.setClickable(true);
					}
				}
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtologin:
			Intent intent=new Intent(this,LoginAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.back://图片预览中的返回键
			show.setVisibility(View.GONE);
			break;
		case R.id.delete://图片预览按钮的删除按钮
			new AlertDialog.Builder(OnlineFirst.this).setTitle("提示")
			.setMessage("您确定要删除这张图片吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// List and pager indexes match because pages skip only the trailing
					// placeholder. After the removal, the pager steps back one page if the last
					// page was deleted, and the preview closes if it held a single picture.
					int currentPosition = mPager.getCurrentItem();
					list.remove(currentPosition);
					// 列表中没有默认图片时再添加一张默认图片
					if (!list.contains(defaultMap)) {
						list.add(defaultMap);
					}
					mAdapter.notifyDataSetChanged();
					if (currentPosition != 0
							& currentPosition == viewList.size() - 1) {
						mPager.setCurrentItem(currentPosition - 1);
					}
					if (viewList.size() == 1) {
						show.setVisibility(View.GONE);
					} else {
						viewList.remove(currentPosition);
						mPagerAdapter.notifyDataSetChanged();
						txt_items.setText(viewList.size() + "");
					}
				}
			}).setNegativeButton(R.string.Cancel, null).show();
			break;
		case R.id.imageView1://gridview中的图片点击事件
			// The tile's tag must hold its grid position as an Integer.
			mPosition=(Integer) v.getTag();//点击图片的position
			// Only the trailing placeholder opens the chooser; any other tile asks to delete that
			// picture. A fresh timestamped path is made on every tap, so each shot gets its own
			// file.
			if (mPosition == list.size() - 1
			& list.contains(defaultMap)) {
				path = DATA_PATH + System.currentTimeMillis() + ".jpg";
				if (Tool.isHaveSDCard()) {
					popupWindow.showAtLocation(
							(View) findViewById(R.id.relativetitle), Gravity.CENTER,
							0, 0);
				} else {
					Toast.makeText(OnlineFirst.this,
						R.string.hint_no_sdcard, Toast.LENGTH_SHORT).show();
				}
			} else {
				new AlertDialog.Builder(OnlineFirst.this).setTitle("提示")
				.setMessage("您确定要删除这张图片吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// mPosition is read when the user confirms, so it is the index of the tile
						// tapped last.
						list.remove(mPosition);
						// 列表中没有默认图片时再添加一张默认图片
						if (!list.contains(defaultMap)) {
							list.add(defaultMap);
						}
						mAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.Cancel, null).show();
			}
			break;
		case R.id.upload://上传点击事件
			// A size of one can only be the lone placeholder, because a single picture makes the
			// list two entries long.
			if(list.size()==1){
				Toast.makeText(this, "请添加图片再上传", Toast.LENGTH_SHORT).show();
			}else{
				try {
					// Starts only the first entry with a cache copy; message 3 starts the rest one
					// at a time. If no entry has a cache copy, nothing starts and the button stays
					// clickable.
					for(int i=0;i<list.size();i++){
						Log.e("data", i+"=======click======="+list.get(i).get("path"));
						HashMap<String,Object> map=list.get(i);
						if(map.get("path")!=null){
							File f=new File(cachePath+new File(map.get("path")+"").getName());
							if(f.exists()){
								new Thread(new UploadPic(this, f.getAbsolutePath(),userId, handler)).start();
								// 上传中不能再点，消息2或全部传完时放开
								btn_upload.setClickable(false);
								// Pauses the main thread for 100 ms after the upload thread
								// starts, before the dialog or toast appears.
								Thread.sleep(100);
								if(isConnect){
									dialog_upload.show();
								}else{
									Toast.makeText(this, "当前网络连接不佳", Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}else{
							continue;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	 private void findHeadView() {
			// Sets the header width to the screen width and its height to the width divided by
			// 3.5, truncated; a 1080-pixel-wide screen gives 308.
			DisplayMetrics dm = Util.getMetrics(this);
			int mWidth = dm.widthPixels;
			LayoutParams param = new LayoutParams(
					mWidth, (int) (mWidth / 3.5));// 设置大小
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativetitle);
			relativeLayout.setLayoutParams(param);
			btn_left1 = findViewById(R.id.backtologin);
			btn_left1.setOnClickListener(this);
		}
	 
	 @Override
	 public void onBackPressed() {
		 // Back first closes an open chooser; otherwise it returns to LoginAct, clearing the
		 // activities above it.
		 if(popupWindow.isShowing()){
			 popupWindow.dismiss();
		 }else{
				Intent intent=new Intent(this,LoginAct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				super.onBackPressed();
		 }
	 };

	@Override
	public void run() {
		setData(mPosition);
	}
}
