/*
 * Shows a grid of the user's shop images and opens a full viewer when one is tapped. Each onResume
 * fetches "/shop/shop_imgs_list.json" for the stored userID, and a successful reply fills the
 * adapter's list. It also fills the static lists of PicsShowAct with one preloaded ImageView and
 * one simg_code per image, in the same order. ImageFetcher decodes and caches thumbnails, and its
 * work is paused while the grid flings. Its tasks are cancelled in onPause and its cache is closed
 * in onDestroy. The adapter reserves its first mNumColumns positions for spacer cells, so grid
 * positions are offset from list indexes by that count.
 */
package com.lantalix.activity2;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.Utils;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.MoreServerConnect;
import com.lantalix.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * The name under which the thumbnail cache is kept.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private ArrayList<Map<String, Object>> list;
	private ImageView nopicIV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		final int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.padding_large);
		list = new ArrayList<Map<String,Object>>();
		mAdapter = new ImageAdapter(getActivity());
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		// The memory cache is sized at a 0.25 fraction, as ImageCacheParams interprets it.
		cacheParams.setMemCacheSizePercent(0.25f); 
		
		// Images are decoded at a fixed size of 216 by 138.
		mImageFetcher = new ImageFetcher(getActivity(), 216,138);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		// The cache is attached once, here; onPause flushes it, and onDestroy closes and clears
		// it.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.delete_pics, container, false);
		final GridView mGridView = (GridView) v.findViewById(R.id.gridView1);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Decoding pauses only during a fling and resumes in any other scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		nopicIV = (ImageView)v.findViewById(R.id.nopic_imageview);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;
		
		private int mActionBarHeight = 0;
		public ImageAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			// Counts images plus spacer cells: 5 images and 3 columns give 8 positions, where 0 to
			// 2 are spacers and 3 to 7 are images 0 to 4.
			return list.size() + mNumColumns;
		}
		
		@Override
		public Object getItem(int position) {
			return position < mNumColumns ?
			 null : list.get(position - mNumColumns);
		}
		
		@Override
		public long getItemId(int position) {
			// The id of an image cell equals its list index, for example position 4 with 3 columns
			// gives id 1; onItemClick sends this id to the viewer.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			// Two view types keep recycling from handing a spacer view to an image cell, or the
			// reverse.
			return (position < mNumColumns) ? 1 : 0;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}
				// A spacer is an empty view whose height is mActionBarHeight.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
				return convertView;
			}
			if (convertView == null) {
				convertView  = LayoutInflater.from(mContext).inflate(R.layout.item_delete, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			mImageFetcher.loadImage(list.get(position-mNumColumns).get("img_url"), imageView); 
			return convertView; 
		}
		public void setItemHeight(int height) {
			// When the height is unchanged, this returns early and skips the rebuild and refresh.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}
		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}
		public int getNumColumns() {
			return mNumColumns;
		}
	}
	
	/**
	 * 从服务器获取数据
	 */
	private void initData(){
		MoreServerConnect picshow_service = new MoreServerConnect(getActivity(), "/shop/shop_imgs_list.json") {
			@Override
			public void reflashUI(Map<String, Object> map) {
				// 回答到时已离开页面（Fragment已和Activity分开），不再刷新
				if (getActivity() == null) {
					return;
				}
				//每次刷新UI都要先把之前清除掉
				PicsShowAct.mArrayList = new ArrayList<ImageView>();
				PicsShowAct.mArraySimg_code = new ArrayList<String>();
				
				if (null == map) {
					return;
				}
				// Runs only for a non-null reply, so a null reply keeps the old grid contents.
				list.clear();
				// The reply must carry "retcode" as an Integer, or this cast or unboxing throws.
				final int result = ((Integer)map.get("retcode")).intValue();
				if (result == 0) {
					List<Map<String, Object>> list2 = JSONToJava.parseArray(map.get("data").toString()); 
					list.addAll(list2);
					
					 // 每次加载图片时就创建一个View，将它保存到mArrayList中，供图片展示页加载图片
					for (int i = 0; i < list2.size(); i++) { 
			             ImageView imageView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.pic_show, null); 
			             mImageFetcher.loadImage(list2.get(i).get("img_url")+"", imageView); 
			             PicsShowAct.mArrayList.add(imageView); 
			             PicsShowAct.mArraySimg_code.add(list2.get(i).get("simg_code")+"");
			        } 
					nopicIV.setVisibility(View.GONE);
				}else {
					nopicIV.setVisibility(View.VISIBLE);
					// Any non-zero retcode shows the no-picture image and empties both the grid
					// and the image cache.
					mImageFetcher.clearCache();
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		
		SharedPreferences sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Falls back to an empty userID when none is saved.
		String userId = sp.getString("userID", "");
		picshow_service.setParams("userId="+userId);
		new Thread(picshow_service).start();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Refetching on every resume reloads the list when the user returns from the viewer.
		initData();
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged(); // 不管列表是否有数据都要刷新列表
	}
	@Override
	public void onPause() {
		super.onPause();
		// Clears the fling pause first, so loads blocked by a fling do not stay blocked while the
		// fragment is hidden.
		mImageFetcher.setPauseWork(false);
		// In-flight loads are abandoned while paused; onResume turns this back off.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	@Override
	public void onDestroy() {
		mImageFetcher.closeCache();
		mImageFetcher.clearCache();
		super.onDestroy();
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		//网络不可用时提示
		if (!Tool.checkNet(getActivity())) {
			Toast.makeText(getActivity(), "网络不可用，请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		final Intent i = new Intent(getActivity(), ShowPicActivity.class);  
        // The adapter id, position minus mNumColumns, is used directly as the index the viewer
        // opens.
        i.putExtra("extra_image", (int) id);  
        // On API 16 and up, the viewer scales up from the bounds of the tapped cell.
        if (Utils.hasJellyBean()) {  
            ActivityOptions options =  
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());  
            getActivity().startActivity(i, options.toBundle());  
        } else {  
            startActivity(i);  
        }  
	}
}
