/*
 * Full-screen preview of local photos. Every file named in image_urls is decoded up front, each
 * one downsampled to the screen size, and the page views are handed to PicAdapter. The indicator
 * follows the current page. The delete button returns RESULT_OK with no index, so the caller must
 * remember which position it opened.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalix.adapter.PicAdapter;
import com.lantalix.tool.BitmapCompression;
import com.lantalix.tool.Util;

import java.util.ArrayList;

/**
 * 认证照片大图预览：显示 image_urls 里的本地图片；点删除返回 RESULT_OK，由调用方清空该位置
 */
public class ImagePagerBusinessActivity extends Activity implements OnClickListener {
	private ViewPager mPager;
	private TextView indicator;
	private String[] urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager_business);
		urls = getIntent().getStringArrayExtra("image_urls");
		// image_index arrives as a string extra and must hold a valid integer, or parseInt throws
		// and the screen fails to open.
		int index = Integer.parseInt(getIntent().getStringExtra("image_index"));

		findViewById(R.id.left1).setOnClickListener(this);
		findViewById(R.id.right1).setOnClickListener(this);
		indicator = (TextView) findViewById(R.id.indicator);

		DisplayMetrics dm = Util.getMetrics(this);
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < urls.length; i++) {
			View v = LayoutInflater.from(this).inflate(R.layout.image_detail_fragment02, null);
			// 本地文件按屏幕大小缩小后再显示
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass only reads the image size into opts and allocates no pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(urls[i], opts);
			// The sample size is computed from the real image size against the screen width and
			// height, so large photos are shrunk while decoding.
			opts.inSampleSize = BitmapCompression.calculateInSampleSize(opts, dm.widthPixels, dm.heightPixels);
			opts.inJustDecodeBounds = false;
			// The second pass decodes with that sample size. A file that cannot be decoded gives a
			// null bitmap and an empty page.
			Bitmap bitmap = BitmapFactory.decodeFile(urls[i], opts);
			((ImageView) v.findViewById(R.id.imageView)).setImageBitmap(bitmap);
			// The spinner is hidden at once because the decode above already finished.
			v.findViewById(R.id.loading).setVisibility(View.GONE);
			views.add(v);
		}
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PicAdapter(this, views));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The indicator is 1-based: position 0 of 5 images shows "1/5".
				indicator.setText((position + 1) + "/" + urls.length);
			}
		});
		mPager.setCurrentItem(index);
		// For index 0 the pager is already on that page, so onPageSelected is not called and this
		// line sets the first text.
		indicator.setText((index + 1) + "/" + urls.length);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left1:
			finish();
			break;
		case R.id.right1:
			// 删除：调用方收到 RESULT_OK 后清掉这张图
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
}
