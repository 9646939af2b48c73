/*
 * Waits for an install broadcast for one specific package and then starts a payment. It posts
 * score and userId to "/recharge/post_trade.json", builds a Bill from the returned trade data, and
 * passes it to TordeRel.requestPay. score and userId come from the constructor or setValues and
 * must both be non-null when the broadcast arrives. flag stops a second request while one is
 * outstanding and is cleared only after a retcode 0 response.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torderel.android.api.Bill;
import com.torderel.android.api.TordeRel;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.ServerConnect;

import java.util.Map;

public class MyInstalledReceiver extends BroadcastReceiver {
	String score,userId;
	boolean flag;
	Context context;
	public MyInstalledReceiver(){}
	public MyInstalledReceiver(String score,String userId){
		this.score = score;
		this.userId = userId;
	}
	
	public void setValues(String score,String userId) {
		this.score = score;
		this.userId = userId;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			String packageName = intent.getDataString();// 获取安装软件信息的packageName信息
			if ("package:com.torderel.sdk".equalsIgnoreCase(packageName)) {
				Log.i("homer", "安装了1 :" + packageName);
				// With the non-short-circuit &, all three operands are evaluated. A non-zero
				// retcode never clears flag, so later installs are ignored after such a response.
				if(score != null & userId != null & !flag){
					Log.i("homer", "安装了2 :" + packageName);
		 				// Kept for pay(); the cast in reflashUI requires ctx to be an Activity.
		 				context = ctx;
		 				flag = true;
					pay();
				}
			}
		}
	}
	void pay(){
		ServerConnect trade_service = new ServerConnect(context,"/recharge/post_trade.json"){
			@Override
			public void reflashUI(Map<String, Object> map) {
				int retcode = (Integer)map.get("retcode");
				if(retcode==0){
					// The "data" entry is serialised back to text and parsed again, so every trade
					// value is read through toString().
					Map<String,Object> trade = JSONToJava.parseJava(map.get("data").toString());
					String merchantNo = trade.get("merchantNo").toString();
					String parterId = trade.get("parterId").toString();
					String bizType = trade.get("bizType").toString();
					String orderSerial = trade.get("orderSerial").toString();
					long amount = Long.parseLong(trade.get("amount").toString());
					String goodsName = trade.get("goodsName").toString();
					int signType = Integer.parseInt(trade.get("signType").toString());
					String notifyUrl = trade.get("notifyUrl").toString();
					// Unlike the other fields, the callback name is fixed here and not taken from
					// the server response.
					String callBackUrl ="net.duiduipeng.shop.PAYCALLBACK";	// 自定义回调
					String signiture = trade.get("signMsg").toString();
					Bill bill = new Bill.Builder().setMerchantNo(merchantNo).setParterId(parterId).setBizType(bizType)
							.setOrderSerial(orderSerial).setAmount(amount).setGoodsName(goodsName).setSignType(signType)
							.setNotifyUrl(notifyUrl).setCallBackUrl(callBackUrl).setSign(signiture).build();
					TordeRel tordeRel = new TordeRel((Activity) MyInstalledReceiver.this.context);		// 获取iBoxPay实例
					tordeRel.requestPay(bill);								// 发起支付
					MyInstalledReceiver.this.flag = false;
				}
			}
		};
		// Each argument is one name=value pair, and score is sent as t_score.
		trade_service.execute("t_score=" + score,"userId=" + userId);
	}
}
