/*
 * Builds focusable PopupWindows from a layout resource, either full width with wrap-content height
 * or at a given size. Both close on a touch outside, and both set a transparent background from
 * the application's resources; on older Android versions a PopupWindow reacts to outside touches
 * and Back only when it has a background.
 */
package com.lantalix.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lantalix.activity2.R;

public class ViewFactory {
	
	/**
	 * 实例化popupWindow
	 */
	public static PopupWindow findPopupWindow(Context context,int layout_id){

		// The layout is inflated with no parent, so its root layout parameters are ignored and the
		// window size comes from the PopupWindow arguments.
		View popView = LayoutInflater.from(context).inflate(layout_id, null);
		PopupWindow popupWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(MyApplication.getAppResources().getDrawable(R.drawable.transparent));
		
		return popupWindow;
	} 
	
	// 自定义弹菜单
	public static PopupWindow findPopupWindow(Context context,int layout_id,int width,int height){

		View popView = LayoutInflater.from(context).inflate(layout_id, null);
		// width and height are passed unchanged, so MATCH_PARENT or WRAP_CONTENT constants work
		// here as well as pixel sizes.
		PopupWindow popupWindow = new PopupWindow(popView, width, height,true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(MyApplication.getAppResources().getDrawable(R.drawable.transparent));
		
		return popupWindow;
	}
	
}
