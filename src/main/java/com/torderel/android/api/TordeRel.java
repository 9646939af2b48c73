package com.torderel.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class TordeRel {

    /**
     * 根据 TordeRel SDKs 安装情况决定
     *
     * @see com.torderel.android.api.TordeRel#installationStatus()
     */
    public static enum InstallationStatus {
        /**
         * 未安装
         */
        MISSING,

        /**
         * 可用
         */
        AVAILABLE,

        /**
         * 已安装，但版本过低
         */
        OUTDATED,

    }

    /**
     * Package lookups, activity launches and payment results all go through this activity.
     */
    public TordeRel(final Activity activity) {
        mActivity = activity;
    }

    /**
     * 检查安装状态
     *
     * @return [见{@link com.torderel.android.api.TordeRel.InstallationStatus}]
     */
    public InstallationStatus installationStatus() {
        try {
            final PackageInfo packageInfo =
                    mActivity.getPackageManager().getPackageInfo(PACKAGE, 0);
            // Any installed versionCode of MIN_VERSION or higher counts as AVAILABLE; a lower one
            // counts as OUTDATED.
            return packageInfo.versionCode >= MIN_VERSION
                    ? InstallationStatus.AVAILABLE
                    : InstallationStatus.OUTDATED;
        } catch (final PackageManager.NameNotFoundException e) {
            // This is thrown when the package is not installed at all.
            return InstallationStatus.MISSING;
        }
    }

    /**
     * 检查 TordeRel SDKs 是否已登录
     *
     * @return true 已经登陆, false 未登录
     */
    public boolean isLogin() {
        final Context packageContext;
        String isLoginString = "";
        try {
            // Opens the other package's context to read its preferences; if that package is not
            // installed, this returns false.
            packageContext = mActivity.createPackageContext(PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
            if (packageContext == null) {
                return false;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        final SharedPreferences sharedPreferences =
                packageContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        isLoginString = sharedPreferences.getString(IS_LOGIN, "");
        // Only "FALSE" or a missing or empty value means logged out, so any other value, including
        // "false", counts as logged in.
        if (isLoginString.equals("FALSE") || isLoginString.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * 申请安装（会有"Install Confirm Dialog"）
     */
    public void requestInstallation() {
        final InstallationHelper installationHelper = new InstallationHelper(mActivity);
        installationHelper.showInstallConfirmDialog();
    }

    /**
     * 申请支付（未登录时先打开登录界面）
     *
     * @param bill [订单信息]
     */
    public void requestPay(final Bill bill) {
        if (isLogin()) {
            this.requestPay(bill, 0);
        } else {
            // The bill is forwarded to the login screen; this path uses startActivity, so no
            // result reaches onActivityResult.
            final Intent intent = new Intent(REQUEST_LOGIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(BILL_KEY, bill);
            mActivity.startActivity(intent);
        }
    }


    /**
     * 申请支付
     * <p/>
     * 示例代码:
     * <pre>
     *   public void onClick(View view) {
     *     final Bill bill = new Bill.Builder()
     *      .setMerchantNo("YOUR_MERCHANT_NO")
     *      .setParterId("YOUR_PARTER_ID")
     *      .setOrderSerial("YOUR_ORDER_SERIAL")
     *      .setAmount(10)
     *      .setBizType("YOUR_BIZ_TYPE")
     *      .setCutOffTime("2013-12-12")
     *      .setSignType(0)
     *      .setNotifyUrl("http://notify.example")
     *      .setCallBackUrl("http://callback.example")
     *      .setGoodsName("YOUR_GOODS_NAME")
     *      .setSign("YOUR_SIGN")
     *      .build();
     *
     *     try {
     *       new TordeRel(this).requestPay(bill, 0);
     *     } catch (final Exception e) {
     *       final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
     *       dialog.setTitle(e.getClass().getSimpleName());
     *       dialog.setMessage(e.getMessage());
     *       dialog.setNegativeButton(android.R.string.cancel,null);
     *       dialog.show();
     *     }
     *
     *   }
     * </pre>
     *
     * @param bill        [订单信息]
     * @param requestCode 请求码（不能为负数）
     */
    public void requestPay(final Bill bill, final int requestCode) {
        // A negative request code would make startActivityForResult deliver no result, so it is
        // rejected here.
        if (requestCode < 0) {
            throw new IllegalArgumentException("requestCode < 0");
        }
        if (bill == null) {
            throw new NullPointerException("bill");
        }
        final Intent intent = new Intent(REQUEST_PAYMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The other side reads the Bill back as a Serializable under this same key.
        intent.putExtra(BILL_KEY, bill);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 用来读取onActivityResult()中的支付信息
     * <p/>
     * 示例代码:
     * <pre>
     * <code>
     * protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
     *
     *     switch (requestCode) {
     *     case 0:
     *       final Bill bill = TordeRel.billFrom(data);
     *
     *       final AlertDialog.Builder builder = new AlertDialog.Builder(this);
     *       builder.setTitle("Bill from onActivityResult");
     *       builder.setMessage(bill.toString());
     *       builder.setPositiveButton(android.R.string.ok, null);
     *       builder.setNegativeButton(android.R.string.cancel, null);
     *       builder.setCancelable(true);
     *       builder.show();
     *
     *       break;
     *     default:
     *       break;
     *     }
     *   }
     * </code>
     * </pre>
     *
     * @param intent 返回的 Intent
     * @return 订单信息，没有附加数据时为 null
     */
    public static Bill billFrom(final Intent intent) {
        // The intent must not be null; without extras, or without a Bill under BILL_KEY, this
        // returns null.
        final Bundle extras = intent.getExtras();
        return extras == null ? null : (Bill) extras.getSerializable(BILL_KEY);
    }

    /**
     * The package name and both actions must match what the installed package declares, or lookups
     * and launches fail.
     */
    private static final String PACKAGE = "com.torderel.sdk";
    private static final String REQUEST_LOGIN = "COM.TORDEREL.SDK.IBOXPAYSDKLOGINACTIVITY";
    private static final String REQUEST_PAYMENT = "COM.TORDEREL.SDK.IBOXPAYSDKORDERCONFIRMACTIVITY";
    /**
     * Lowest versionCode reported as AVAILABLE.
     */
    private static final int MIN_VERSION = 1;
    private final Activity mActivity;

    public static final String BILL_KEY = "bill";
    public static final String BILL_SIGN_KEY = "sign";

    /**
     * These names must match the preferences file and key the other package writes.
     */
    public static final String PREFERENCES_NAME = "torderel_preferences";
    public static final String IS_LOGIN = "is_login";
}
