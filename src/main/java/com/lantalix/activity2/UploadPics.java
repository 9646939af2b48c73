/*
 * An activity that collects up to eight picture paths in a grid, previews them in a pager where
 * they can be rotated, resaved or deleted, and uploads them one at a time. The grid list ends with
 * a shared placeholder map. Tapping it opens a camera/gallery popup, and each result goes through
 * addData, which posts run() to rebuild the pager views. Uploads are chained through handler
 * message 3: each one removes the matching entry and starts the next entry whose cached copy
 * exists. Pager pages and list entries share indexes because the placeholder is always last and
 * setData skips it.
 */
package com.lantalix.activity2;

import android.annotation.SuppressLint;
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.adapter.PicAdapter;
import com.lantalix.adapter.UploadAdapter;
import com.lantalix.tool.CameraUtil;
import com.lantalix.tool.ImageTools;
import com.lantalix.tool.Tool;
import com.lantalix.tool.UploadPic;
import com.lantalix.zidingyi.LoadDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class UploadPics extends Activity implements OnClickListener, Runnable {
	/**
	 * CAMERA_REQUEST matches the capture intent sent in startCameraActivity; CONTENT_REQUEST is
	 * handled in onActivityResult alongside CameraUtil's request codes.
	 */
	private final int CAMERA_REQUEST = 1, CONTENT_REQUEST = 2, CROP_REQUEST = 3;
	/**
	 * Caps the pictures at eight. For example, seven pictures plus the placeholder make eight
	 * entries, and adding one more leaves eight pictures and no placeholder.
	 */
	private final int MAX_INDEX = 8;
	private UploadAdapter mAdapter;
	/**
	 * Each map's "path" key holds a file path, and setData also reads an optional "bitmap" key.
	 * The shared defaultMap, whose path is null, marks the add cell.
	 */
	private ArrayList<HashMap<String, Object>> list;
	Button delete, btn_upload;
	View show;
	Button back;
	GridView gridView;
	static ViewPager mPager;
	PicAdapter mPagerAdapter;
	TextView txt_item, txt_items;
	private Button btn_left, btn_right, yes;
	private PopupWindow popupWindow;
	/**
	 * The camera output file chosen when the placeholder is tapped. It is saved across recreation
	 * so a CAMERA_REQUEST result can still find its file.
	 */
	private String path;
	/**
	 * The app cache directory with a trailing slash. The upload loops and savePicAgain locate a
	 * picture's cached copy by its file name under it.
	 */
	private static String cachePath = "";
	HashMap<String, Object> defaultMap;
	/**
	 * List index of the last tapped grid cell; run() opens the pager at it.
	 */
	int mPosition = 0;
	String userId;
	int size;
	LoadDialog dialog, dialog_upload;
	/**
	 * Checked once in onCreate; the upload uses it only to choose between showing the dialog and a
	 * toast.
	 */
	boolean isConnect;
	static ArrayList<View> viewList;
	/**
	 * Folder for camera outputs, created in onCreate if it is missing.
	 */
	private final String DATA_PATH = Environment.getExternalStorageDirectory()
			.toString() + "/DDPShop/";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is written while path is null, so a restore then reads size 0 and starts with
		// only the placeholder.
		if (path != null) {
			outState.putString("path", path);
			// Counts the pictures: every entry but the placeholder, which is last when present
			// (eight pictures leave none).
			size = list.contains(defaultMap) ? list.size() - 1 : list.size();
			outState.putInt("size", size);
			for (int i = 0; i < size; i++) {
				outState.putString("path" + i, ""
						+ list.get(i).get("path"));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilds the saved pictures in order and appends the placeholder after them unless they
		// fill all MAX_INDEX places.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			size = savedInstanceState.getInt("size");
			list = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("path", savedInstanceState.getString("path" + i));
				list.add(map);
			}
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
		setContentView(R.layout.upload_pics);
		File file = new File(DATA_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		cachePath = getCacheDir().toString() + "/";
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = sp.getString("userID", "");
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
		show = findViewById(R.id.show);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);
		yes = (Button) findViewById(R.id.yes);
		btn_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Rotote(-90);
			}
		});
		btn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Rotote(90);
			}
		});
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Persists the rotated image before the preview is hidden and the grid refreshed.
				savePicAgain();
				if (show.getVisibility() == View.VISIBLE) {
					show.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		gridView = (GridView) findViewById(R.id.gridView1);
		mAdapter = new UploadAdapter(this, list);
		gridView.setAdapter(mAdapter);

		mPager = (ViewPager) findViewById(R.id.viewPager);
		viewList = new ArrayList<View>();

		// setData changes viewList, which the pager reads, so it runs on the UI thread
		gridView.post(this);

		txt_item = (TextView) findViewById(R.id.item);
		txt_items = (TextView) findViewById(R.id.items);
		delete = (Button) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		mPagerAdapter = new PicAdapter(this, viewList);
		mPager.setAdapter(mPagerAdapter);
		// Keeps the "current of total" counters in step with the visible page.
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				txt_item.setText(position + 1 + "");
				txt_items.setText(viewList.size() + "");
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void savePicAgain() {
		// The pager page index doubles as the list index, because the placeholder sits last and
		// gets no page.
		int position = mPager.getCurrentItem();
		View view = viewList.get(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		Drawable drawable = imageView.getDrawable();
		Bitmap bitmap = ImageTools.drawableToBitmap(drawable);
		String picUrl = list.get(position).get("path").toString();
		// Writes the shown bitmap over the original file and to a copy of the same name in
		// cachePath; that copy is what the upload loops look for.
		ImageTools.saveBmpToSd(bitmap, picUrl);
		String url = cachePath + new File(list.get(position).get("path")+"").getName();
		ImageTools.saveBmpToSd(bitmap, url);
	}

	/**
	 * Rotates only the displayed bitmap, by -90 for left or 90 for right; nothing reaches disk
	 * until the yes button calls savePicAgain.
	 */
	private void Rotote(int degress) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degress);
		int position = mPager.getCurrentItem();
		View view = viewList.get(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		Drawable drawable = imageView.getDrawable();
		Bitmap bitmap = ImageTools.drawableToBitmap(drawable);
		// createBitmap with the matrix returns a rotated copy, with filtering on to smooth it.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Runs on the UI thread, posted from findView and addData. The handler shows the dialog first
	 * (what 1) and refreshes the pager afterwards (what 0).
	 */
	private void setData(int position) {
		// setData runs on the UI thread, so both messages are handled after it returns, in the
		// order sent.
		handler.sendEmptyMessage(1);
		viewList.clear();
		for (int i = 0; i < list.size(); i++) {
			boolean isLastOne = i == list.size() - 1;
			// Checked on each pass: a list holding eight pictures has no placeholder, so all eight
			// get pages.
			boolean hasPlaceholder = list.contains(defaultMap);
			if (isLastOne & hasPlaceholder) {
				continue;
			}
			Bitmap bitmapToShow;
			// Entries without a "bitmap", such as those rebuilt from saved state, show
			// R.drawable.photo instead.
			if (list.get(i).get("bitmap") == null) {
				bitmapToShow = BitmapFactory.decodeResource(getResources(),
						R.drawable.photo);
			} else {
				bitmapToShow = (Bitmap) list.get(i).get("bitmap");
			}
			ImageView view = (ImageView) LayoutInflater.from(UploadPics.this)
					.inflate(R.layout.pic_show, null);
			view.setImageBitmap(bitmapToShow);
			viewList.add(view);
		}
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	/**
	 * Messages 0 and 1 come from setData. Message 2 ends an upload with a toast of its obj.
	 * Message 3 carries an uploaded file's cache path and drives the upload chain.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			int position;
			switch (msg.what) {
			case 0:
				position = msg.arg1;
				mPagerAdapter.notifyDataSetChanged();
				txt_item.setText(position + 1 + "");
				txt_items.setText(viewList.size() + "");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Does not move to the position when it is the placeholder's index.
				boolean isLastOne = position == list.size() - 1;
				boolean isFull = list.size() == MAX_INDEX;
				if (!(isLastOne & !isFull)) {
					mPager.setCurrentItem(position);
				}
				break;
			case 1:
				dialog.show();
				break;
			case 2:
				Toast.makeText(UploadPics.this, msg.obj + "", Toast.LENGTH_SHORT).show();
				if (dialog_upload.isShowing()) {
					dialog_upload.dismiss();
				}
				btn_upload.setClickable(true);
				break;
			case 3:
				synchronized (this) {
					// Compares obj with each entry's cache path and removes the first match, then
					// re-adds the placeholder if the list was full.
					String path = msg.obj + "";
					for (int i = 0; i < list.size(); i++) {
						HashMap<String, Object> map = list.get(i);
						File file = new File(cachePath
								+ new File(map.get("path")+"").getName());
						if (path.equals(file.getAbsolutePath())) {
							list.remove(map);
							if (!list.contains(defaultMap)) {
								list.add(defaultMap);
							}
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
					// Starts the next upload for the first remaining entry with a cached copy;
					// entries without one are skipped.
					try {
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, Object> map = list.get(i);
							if (map.get("path") != null) {
								File file = new File(cachePath
										+ new File(map.get("path")+"").getName());
								Log.d("data", "................" + file.exists());
								if (file.exists()) {
									new Thread(new UploadPic(
											UploadPics.this, file
													.getAbsolutePath(),
											userId, handler)).start();
									Thread.sleep(100);
									break;
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Size 1 means only the placeholder is left, so every uploaded entry has been
					// removed.
					if (list.size() == 1) {
						if (dialog_upload.isShowing()) {
							dialog_upload.dismiss();
						}
						Toast.makeText(UploadPics.this, "上传成功", Toast.LENGTH_SHORT).show();
						btn_upload.setClickable(true);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void findPopupWindow() {
		// Builds the popup shown from a placeholder tap. Each button dismisses it first, and the
		// background drawable with setOutsideTouchable lets a touch outside close it.
		View view = LayoutInflater.from(this).inflate(R.layout.popup, null);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				startCameraActivity();
			}
		});
		Button content = (Button) view.findViewById(R.id.content);
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				startContent();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.transparent));
	}

	protected void startCameraActivity() {
		// Requires path to have been set by a placeholder tap. Because EXTRA_OUTPUT is given, the
		// camera writes to that file, and the result is added by path rather than read from the
		// returned intent.
		File file = new File(path);
		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	protected void startContent() {
		CameraUtil.openPhotos(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path_photo = null;
		// Results other than RESULT_OK are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST:
				addData(path);
				break;
			case CONTENT_REQUEST:
				if (data != null) {
					try {
						Uri originalUri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						// Reads the DATA column of the first row. Any failure, such as a null
						// cursor or a missing column, is caught and nothing is added.
						Cursor cursor = managedQuery(originalUri, proj, null,
								null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);
						addData(path);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// The two gallery results each resolve a path in their own way. An empty path shows a
			// toast instead of adding an entry.
			case CameraUtil.SELECT_PIC:
				if (data != null) {
					path_photo = CameraUtil.getPhotoPathByLocalUri(this,
							data.getData(), null, null);
				}
				// 未获取到路径
				if (TextUtils.isEmpty(path_photo)) {
					Toast.makeText(this, "路径获取失败", Toast.LENGTH_LONG).show();
				} else {
					addData(path_photo);
				}
				break;
			case CameraUtil.SELECT_PIC_KITKAT:
				if (data != null) {
					path_photo = CameraUtil.getPath(this, data.getData());
				}
				// 未获取到路径
				if (TextUtils.isEmpty(path_photo)) {
					Toast.makeText(this, "路径获取失败", Toast.LENGTH_LONG).show();
				} else {
					addData(path_photo);
				}
				break;
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	private void addData(String file_path) {
		// Removes the placeholder, appends the new entry, then re-appends the placeholder while
		// there is room, keeping it last: [a, P] becomes [a, b, P].
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("path", file_path);
		list.remove(defaultMap);
		list.add(map);
		if (list.size() < MAX_INDEX) {
			list.add(defaultMap);
		}
		mAdapter.notifyDataSetChanged();
		// 新加的图片（在mPosition）打开预览，网格画好后再取它的bitmap
		show.setVisibility(View.VISIBLE);
		gridView.post(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			show.setVisibility(View.GONE);
			break;
		case R.id.delete:
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您确定要删除这张图片吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The page index is also the list index of the picture being
									// deleted.
									int position = mPager.getCurrentItem();
									list.remove(position);
									if (!list.contains(defaultMap)) {
										list.add(defaultMap);
									}
									mAdapter.notifyDataSetChanged();
									// When the deleted page was the last page but not the first,
									// the pager steps back one. For example, with three pages,
									// deleting page 2 moves it to page 1.
									if ((position != 0)
											& (position == viewList.size() - 1)) {
										mPager.setCurrentItem(position - 1);
									}
									// viewList is still unshrunk here, so a size of one means the
									// only picture went and the preview closes.
									if (viewList.size() == 1) {
										show.setVisibility(View.GONE);
									} else {
										viewList.remove(position);
										mPagerAdapter.notifyDataSetChanged();
										txt_items.setText(viewList.size() + "");
									}
								}
							}).setNegativeButton(R.string.Cancel, null).show();
			break;
		case R.id.upload:
			// A single entry can only be the placeholder, because one picture always has the
			// placeholder after it.
			if (list.size() == 1) {
				Toast.makeText(this, "请添加图片再上传", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Starts only the first upload; handler message 3 starts the rest one after
					// another.
					for (int i = 0; i < list.size(); i++) {
						Log.e("data", i + "=======click=======" + list.get(i).get("path"));
						HashMap<String, Object> map = list.get(i);
						if (map.get("path") != null) {
							File file = new File(cachePath
									+ new File(map.get("path")+"").getName());
							if (file.exists()) {
								new Thread(new UploadPic(this, file
										.getAbsolutePath(), userId, handler))
										.start();
								// 上传中不能再点，消息2或全部传完时放开
								btn_upload.setClickable(false);
								Thread.sleep(100);
								if (isConnect) {
									dialog_upload.show();
								} else {
									Toast.makeText(UploadPics.this, "当前网络连接不佳", Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.imageView1:
			// The cell's tag is read as its list index.
			mPosition = (Integer) v.getTag();
			boolean isLastOne = mPosition == list.size() - 1;
			boolean hasPlaceholder = list.contains(defaultMap);
			if (isLastOne & hasPlaceholder) {
				// Names the camera output after the current millisecond time, so each capture gets
				// its own file under DATA_PATH.
				path = DATA_PATH + System.currentTimeMillis() + ".jpg";
				if (Tool.isHaveSDCard()) {
					popupWindow.showAtLocation(
							(View) findViewById(R.id.relativeLayout1), Gravity.CENTER,
							0, 0);
				} else {
					Toast.makeText(this, R.string.hint_no_sdcard, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("您确定要删除这张图片吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Deletes the entry at the tapped cell. Re-adding the
										// placeholder restores the add cell when the list was
										// full.
										list.remove(mPosition);
										if (!list.contains(defaultMap)) {
											list.add(defaultMap);
										}
										mAdapter.notifyDataSetChanged();
									}
								}).setNegativeButton(R.string.Cancel, null)
						.show();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the preview first, then the popup, and only then leaves the activity.
		if (show.getVisibility() == View.VISIBLE) {
			show.setVisibility(View.GONE);
		} else if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void run() {
		// Posted to gridView, so the pager rebuild happens on the UI thread, opening at mPosition.
		setData(mPosition);
	}
}
