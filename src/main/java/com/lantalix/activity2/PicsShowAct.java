/*
 * Hosts the store-picture grid as a fragment in the content area. The picture lists are static, so
 * they outlive this activity and are shared by every instance and by the screens that read them.
 */
package com.lantalix.activity2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * 店铺图片：网格由 ImageGridFragment 显示，点开一张后由 ShowPicActivity 翻看、删除、旋转
 */
public class PicsShowAct extends FragmentActivity {
	private static final String TAG = "ImageGridFragment";
	/** 每张图片一个 ImageView（pic_show），ImageGridFragment 每次刷新时重建，ShowPicActivity 翻页用 */
	public static ArrayList mArrayList = new ArrayList();
	/** 和 mArrayList 同下标的图片编号（simg_code） */
	public static ArrayList<String> mArraySimg_code = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 重建时 Fragment 已经在了，不再添加
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Added under TAG so the check above finds it after the activity is recreated.
			ft.add(android.R.id.content, new ImageGridFragment(), TAG);
			ft.commit();
		}
	}
}
