/*
 * Grid adapter that shows one cell per Picpath in the list. getView reuses a recycled cell when it
 * gets one, and setView fills it with the stored bitmap, or with a placeholder and a visible
 * progress view when no bitmap is loaded yet.
 */
package com.lantalix.deletepics;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lantalix.activity2.R;
import com.lantalix.ansy.AsyncImageLoader;
import com.lantalix.info.Picpath;

import java.util.List;

public class PicshowAdapter extends BaseAdapter {
	List<Picpath> data;
	Context context;
	String userId; // 用户Id
	int user_score = -1;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private GridView gridView;

	public PicshowAdapter(Context context, List<Picpath> data, GridView gridView) {
		super();
		this.context = context;
		this.data = data;
		this.gridView = gridView;
	}
	
	public void setScore(int score) {
		user_score = score;
	}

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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cell is inflated only when none is recycled. Because recycled cells keep their last
		// state, setView must reset every part it touches.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_delete, null);

		}
		setView(position, convertView);
		return convertView;

	}

	private void setView(int position, View convertView) {
		Picpath picpath = data.get(position);
		ImageView imgPicItem = (ImageView) convertView
				.findViewById(com.lantalix.activity2.R.id.imageView1);
		// Records the item's picture path on its image view.
		imgPicItem.setTag(picpath.getPicpatch());
		// 这个是进度那个view
		View view = convertView.findViewById(com.lantalix.activity2.R.id.layout);
		Bitmap bitmap = picpath.getBitmap();
		// No bitmap yet: show the placeholder and the progress view. Otherwise show the bitmap and
		// hide the progress view, which keeps its space because it is INVISIBLE.
		if (bitmap == null) {
			// 默认图片
			imgPicItem.setImageResource(com.lantalix.activity2.R.drawable.photo);
			view.setVisibility(View.VISIBLE);
		} else {
			imgPicItem.setImageBitmap(bitmap);
			picpath.setBitmap(bitmap);
			view.setVisibility(View.INVISIBLE);
		}

	}
}
