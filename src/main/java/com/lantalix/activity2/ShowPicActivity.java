/*
 * Shows the pictures in PicsShowAct's shared view list in a swipeable pager with a page counter,
 * and lets the user rotate, upload or delete the picture on the current page. Rotation changes
 * only the bitmap in the page's ImageView. Save writes that bitmap to a fixed file on external
 * storage and hands it to an UpdatePic thread, which reports back through the handler. Delete asks
 * for confirmation and then calls the server from a background thread. Both removal paths drop the
 * same index from the view list and from PicsShowAct.mArraySimg_code, so the two lists must stay
 * aligned page for page.
 */
package com.lantalix.activity2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.bitmapfun.util.ImageFetcher;
import com.lantalix.adapter.PicAdapter;
import com.lantalix.server.MoreServerConnect;
import com.lantalix.tool.ImageTools;
import com.lantalix.tool.UpdatePic;
import com.lantalix.tool.UploadOnePic;
import com.lantalix.zidingyi.LoadDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ShowPicActivity extends FragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Intent extra holding the zero-based page to open first; when it is absent the pager opens on
	 * page 0.
	 */
	public static final String EXTRA_IMAGE = "extra_image";

	private ImageFetcher mImageFetcher;
	private ViewPager mPager;
	private Button back;
	private Button delete;
	private TextView item;
	private TextView items;
	private ArrayList<View> mArrayList;
	private PicAdapter mAdapter;
	private Button mButtonLeftTrun;
	private Button mButtonRightTrun;
	private Button mButtonSave;
	private LoadDialog dialog;
	/**
	 * Read from the userInfo preferences in onCreate and sent with every upload and delete
	 * request; it is empty when no user ID was stored.
	 */
	private String userId = "";
	/**
	 * Root of external storage; the picture is always written to oneImage/pic.jpg under it, so
	 * each save overwrites the previous file.
	 */
	String sdCardPath = Environment.getExternalStorageDirectory().toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_show);
		dialog = new LoadDialog(this, R.style.dialog);
		userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userID", "");
		
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(this);
		delete=(Button)findViewById(R.id.delete);
		delete.setOnClickListener(this);
		item=(TextView)findViewById(R.id.item);
		items=(TextView)findViewById(R.id.items);
		
		mButtonLeftTrun = (Button) findViewById(R.id.btn_left);
		mButtonRightTrun = (Button) findViewById(R.id.btn_right);
		mButtonSave = (Button) findViewById(R.id.yes);

		mButtonLeftTrun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Rotote(-90);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mButtonRightTrun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Rotote(90);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mButtonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.show();
					int position =mPager.getCurrentItem();
					View mView=mArrayList.get(position);  
					ImageView mImageView=(ImageView)mView.findViewById(R.id.image);
					// The cast holds after a rotation because setImageBitmap installs a
					// BitmapDrawable.
					BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
					Bitmap bitmap = drawable.getBitmap();
					
					UploadOnePic.saveBmpToSd(bitmap, sdCardPath+"/oneImage/"+"pic.jpg");
					final File file=new File(sdCardPath+"/oneImage/"+"pic.jpg");
					// The code sent with the upload is looked up by the current page index, which
					// relies on both lists sharing indexes.
					new Thread(new UpdatePic(ShowPicActivity.this,file.getAbsolutePath(),userId,PicsShowAct.mArraySimg_code.get(mPager.getCurrentItem()).toString(),handler)).start();
					
				} catch (Exception e) {
					Log.d("data", "报错信息-----------------" + e.toString());
					e.printStackTrace();
				}
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mPager = (ViewPager) findViewById(R.id.viewPager);
		// The same list object as in PicsShowAct, so removals made here are seen there and by the
		// adapter.
		mArrayList = PicsShowAct.mArrayList;
		mAdapter = new PicAdapter(this, mArrayList);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		mPager.setPageMargin(10);//每页间隔
		// Pages stay built up to two positions on either side of the current one.
		mPager.setOffscreenPageLimit(2);//保存的页数
		
		items.setText(mArrayList.size()+"");
		
		// For example, an extra of 3 opens the fourth picture and onPageSelected then shows 4. An
		// extra of -1 leaves the pager on page 0 with the counter unset.
		int position = getIntent().getIntExtra(EXTRA_IMAGE, 0);
		if (position != -1) {
			mPager.setCurrentItem(position);
			// Selecting page 0 on a fresh pager does not change the page, so onPageSelected does
			// not fire and the counter is set here instead.
			if(position==0)
			{
				item.setText("1");
			}
		}
		dialog.dismiss();
	}
	
	/**
	 * Receives results from worker threads on the main thread. A 0 moves to the page in arg1, a 2
	 * shows msg.obj as a toast, and a 3 means the upload finished.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int position = msg.arg1;
				mPager.setCurrentItem(position);
				break;
			case 2:
				Toast.makeText(ShowPicActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			case 3:
				File pic = new File(sdCardPath+"/oneImage/"+"pic.jpg");
				if (pic.exists()) {
					
					// Both removals run before notifyDataSetChanged, so getCurrentItem returns the
					// same index for the second one.
					mArrayList.remove(mPager.getCurrentItem());
					PicsShowAct.mArraySimg_code.remove(mPager.getCurrentItem());
					mAdapter.notifyDataSetChanged();
					items.setText(mArrayList.size()+"");
					if(mArrayList.size()==0)
					{
						onBackPressed();
					}
					// The local file is deleted only after the lists are updated, and the scan
					// broadcast then points at the storage root.
					pic.delete();
					// 更新图库
					Uri data = Uri.fromFile(new File(sdCardPath));
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
					sendBroadcast(intent);
				}
				
				dialog.dismiss();
				// The activity closes after any case-3 message, whether or not the file was found.
				ShowPicActivity.this.finish();
				Toast.makeText(ShowPicActivity.this, "图片修改成功", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}

		}

	};
	/**
	 * Rotates the current page's picture by angle degrees, clockwise for positive values, and
	 * swaps in the new bitmap. Any exception is only printed.
	 */
	private void Rotote(int angle) {
		try {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle);
			int position = mPager.getCurrentItem();
			View mView = mArrayList.get(position);
			ImageView mImageView = (ImageView) mView.findViewById(R.id.image);
			Drawable drawable = mImageView.getDrawable();
			
			Bitmap bitmap = ImageTools.drawableToBitmap(drawable);
			// A 90-degree turn swaps width and height, so a 400 by 300 bitmap becomes 300 by 400.
			// The true flag enables filtering.
			Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The source bitmap is recycled right after the copy, so it must not be drawn again.
			bitmap.recycle();
			mImageView.setImageBitmap(newbitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	@Override
	public void onPageSelected(int position) {
		// Pages are zero-based, so page 0 shows 1.
		item.setText(position+1+"");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.delete:
			// Deletion runs only from the dialog's positive button; Cancel just closes the dialog.
			new android.app.AlertDialog.Builder(ShowPicActivity.this).setTitle("提示")
			.setMessage("您确定要删除这张图片吗？")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							deltepic();
						}
					})
			.setNegativeButton(
					R.string.Cancel,
					null).show();
			
		default:
			break;
		}
	}

	/**
	 * Asks the server to delete the current page's image by its code. On retcode 0 the entry is
	 * removed from both lists at the page it was asked for, even if the user has swiped since;
	 * otherwise the server's msg is shown. A null map does nothing.
	 */
	protected void deltepic() {
		final int position = mPager.getCurrentItem();
		MoreServerConnect  picdelte_service = new MoreServerConnect
				(ShowPicActivity.this, "/shop/shop_imgs_del.json") {
					
					@Override
					public void reflashUI(Map<String, Object> map) {
						if(map!=null)
							{
								if((Integer)map.get("retcode")==0)
									{
										mArrayList.remove(position);
										PicsShowAct.mArraySimg_code.remove(position);
										mAdapter.notifyDataSetChanged();
										items.setText(mArrayList.size()+"");
										if(mArrayList.size()==0)
											{
												onBackPressed();
											}
										Toast.makeText(getApplicationContext()
												, "图片删除成功!", Toast.LENGTH_SHORT).show();
									}
										else
											Toast.makeText(getApplicationContext(),
											map.get("msg")+"", Toast.LENGTH_SHORT).show();
							}
					}
				};
		// The code is read at the captured position before the thread starts, so it matches the
		// index that is removed on success.
		picdelte_service.setParams("userId="+userId,
				"simg_code="+PicsShowAct.mArraySimg_code.get(position).toString());
		new Thread(picdelte_service).start();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
