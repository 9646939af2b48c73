/*
 * Shows a toast for the network-unavailable, I/O and timeout error codes, then dismisses the
 * dialog it was given, if that dialog is still showing.
 */
package com.lantalix.server;

import android.app.Dialog;

import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Util;

public class MyPostErrorListener implements PostErrorListener {
	private Dialog mDialog;
	public MyPostErrorListener(Dialog dialog) {
		mDialog = dialog;
	}
	
	/**
	 * With no dialog, the listener only shows toasts.
	 */
	public MyPostErrorListener() {}
	@Override
	public void  error(int errorCode, String errorMsg) {
		
		// Other codes show no toast but still dismiss the dialog.
		switch (errorCode) {
			case WITHOUT_NETWORK_ERROR:
				Util.toaster(MyApplication.getAppContext(), "当前网络不可用，请稍后重试");
				break;
			case IO_ERROR:
				Util.toaster(MyApplication.getAppContext(), "当前网络不可用，请稍后重试");
				break;
			case TIMEOUT_ERROR:
				Util.toaster(MyApplication.getAppContext(), "连接超时");
				break;
		}
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
}
