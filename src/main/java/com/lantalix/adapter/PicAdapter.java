/*
 * Pages over the views it is given, keeping the caller's list itself. Each page is one of those
 * views, added to the pager and removed again as it scrolls.
 */
package com.lantalix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 图片预览的翻页适配器，每页是列表里的一个View
 */
public class PicAdapter extends PagerAdapter {
	private ArrayList<View> mList;

	/**
	 * context is not kept.
	 */
	public PicAdapter(Context context, ArrayList<View> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity check is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mList.get(position);
		// A view can be added only while it has no parent, which is why destroyItem removes it
		// first.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 列表增删后 notifyDataSetChanged 时所有页都重新生成
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
