/*
 * Shows a confirm dialog on the given Activity. OK opens the app-store details page for the fixed
 * package through a market: URI, and cancel only dismisses. The helper keeps just the Activity,
 * which both builds the dialog and starts the intent, so it has to be called on the main thread
 * while that Activity is alive.
 */
package com.torderel.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 支付插件未安装时，询问用户是否去安装；只负责打开安装页面，不做支付
 */
public class InstallationHelper {

    /**
     * 与 TordeRel 查询的包名相同
     */
    private static final String PACKAGE = "com.torderel.sdk";
    /**
     * This Activity hosts the dialog and also starts the store intent from the OK listener.
     */
    private final Activity mActivity;

    public InstallationHelper(final Activity activity) {
        mActivity = activity;
    }

    /**
     * 弹出安装确认框，确定后打开应用市场里支付插件的页面
     */
    public void showInstallConfirmDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle("安装支付插件")
                .setMessage("支付需要先安装支付插件，是否现在安装？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PACKAGE));
                        // NEW_TASK makes the store page open in a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // startActivity throws ActivityNotFoundException when nothing handles
                        // market: URIs, and nothing here catches it.
                        mActivity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
