/*
 * Shows a simple Android alert dialog with a message, an optional title and one button labelled
 * from the ok_wdr string resource.
 */
package com.galterix.android.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.lantalix.activity2.R;

/**
 * <p/>
 * Title: 工具类
 */
public class PayAndroidTools {
    // 简化的弹出提示窗口
    public void dialogBox1(String dialogMessage, Context context) {
        // The null listener means that tapping the button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(dialogMessage)
                .setPositiveButton(context.getString(R.string.ok_wdr), null)
                .show();
    }

    // 简化的弹出提示窗口
    public void dialogBox1(String dialogMessage, String dialogTitle, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(dialogMessage)
                .setTitle(dialogTitle)
                .setPositiveButton(context.getString(R.string.ok_wdr), null)
                .show();
    }
}
