/*
 * Tests points transfer, operation logs, recharge and member activation screens. Each test logs in
 * a fresh certified merchant with login() and then drives one screen while reading balances,
 * orders and logs back from the test server. Results arrive asynchronously, so checks wait on
 * visible text or list counts with idleUntil instead of asserting right after a click. scan drives
 * the real camera screen with a generated QR picture and hands its result back to the calling
 * screen. The pay field keeps the PayAct controller so a test can pause and resume the screen as
 * if returning from a payment app.
 */
package com.lantalix.activity2;

import static com.lantalix.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galterix.cardreader.CardReader;
import com.lantalix.AppTestRunner;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torderel.android.api.Bill;
import com.torderel.android.api.TordeRel;
import com.zijunlin.Zxing.Demo.CaptureActivity;
import com.lantalix.activity2.wxapi.WXPayEntryActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PointsTest extends ScreenTestSupport {
	/**
	 * tel() increments this before use, so every call gives a new eleven-digit number, 13800000001
	 * for the first.
	 */
	private static int n;
	/**
	 * me is the merchant's phone, which also serves as its key in server score calls; myId is the
	 * id returned by logIn.
	 */
	private String me, myId;

	private static String tel() {
		return String.format("1380000%04d", ++n);
	}

	/** 已登录的认证商户，兑币 score */
	private void login(int score) {
		me = tel();
		// The account is named "pt" plus the phone, certified, with a fixed password; the balance
		// is set before logging in so the screen's first balance request sees it.
		server.addUser("pt" + me, "pw1234", me, null, true);
		server.setScore(me, score);
		myId = logIn(me);
	}

	/** 扫码：点扫码按钮，摄像头对准内容为 code 的二维码，结果交回原页面 */
	private static void scan(Activity a, int button, String code) throws Exception {
		// A 200-pixel QR picture of code is written to a file; the media info provider gives any
		// MediaPlayer the camera screen creates empty media info so it can be prepared.
		File f = qrCodePicture(code, 200);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		click(a, button);
		Intent req = shadowOf(a).getNextStartedActivity();
		// The scan button's intent opens CameraActivity, which is fed the picture; once it
		// finishes by itself within 15000 ms, its result code and intent are delivered back to a
		// as the system would.
		CameraActivity cam = open(CameraActivity.class, req);
		CaptureActivity.setCameraPicture(f.getPath());
		idleUntil(cam::isFinishing, 15000);
		shadowOf(a).receiveResult(req, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
	}

	private JifenzhuanzhangAct transferScreen() throws Exception {
		JifenzhuanzhangAct a = open(JifenzhuanzhangAct.class);
		// The shown balance must equal the server's score before the screen is used, which proves
		// the first balance request completed.
		String score = String.valueOf(server.score(me));
		idleUntil(() -> text(a, R.id.textPoints).equals(score), 15000);
		assertEquals("兑币转账", text(a, R.id.title_text));
		return a;
	}

	/** 确认对话框点【确认】 */
	private static void confirm(Activity a, String expectContent) {
		click(a, R.id.zhuanzhang_tijiao);
		// The confirm dialog is a custom layout, so its text and yes button are found by id rather
		// than as AlertDialog buttons.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(expectContent, ((TextView) d.findViewById(R.id.content)).getText().toString());
		d.findViewById(R.id.yes).performClick();
	}

	@Test
	public void transferByCardThenByPhone() throws Exception {
		login(100);
		server.addUser("to1", "pw", "13912345678", "6222000011112222", false);
		JifenzhuanzhangAct a = transferScreen();
		type(a, R.id.zhuanzhang_account, "6222000011112222");
		// A full card number looks up the owner's phone, shown with the middle four digits hidden:
		// 13912345678 becomes 139****5678.
		idleUntil(() -> text(a, R.id.zhuanzhang_shouji).equals("139****5678"), 15000);
		type(a, R.id.zhuanzhang_jifen, "30");
		confirm(a, "您确定给该卡号\n6222000011112222\n转30兑币?\n手机号码: 139****5678");
		// 100 - 30 leaves 70; the receiver to1 has 30, and the card field is cleared after
		// success.
		idleUntil(() -> text(a, R.id.textPoints).equals("70"), 15000);
		assertEquals(30, server.score("to1"));
		assertEquals("", text(a, R.id.zhuanzhang_account));
		// 按手机号：卡号打码显示，转到真卡号
		type(a, R.id.zhuanzhang_shouji, "13912345678");
		// A phone lookup shows the card with the first ten and last two digits kept,
		// 6222000011112222 becoming 6222000011****22, yet the money reaches the real card: 70 - 20
		// = 50 left and to1 goes from 30 to 50.
		idleUntil(() -> text(a, R.id.zhuanzhang_account).equals("6222000011****22"), 15000);
		type(a, R.id.zhuanzhang_jifen, "20");
		confirm(a, "您确定给该卡号\n6222000011****22\n转20兑币?\n手机号码: 13912345678");
		idleUntil(() -> text(a, R.id.textPoints).equals("50"), 15000);
		assertEquals(50, server.score("to1"));
		assertEquals("转账成功。", latestToast());
	}

	/**
	 * Native graphics let the QR picture be drawn and decoded for real.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cardFromScan() throws Exception {
		login(10);
		server.addUser("to2", "pw", "15800002222", "1108101000002222", false);
		JifenzhuanzhangAct a = transferScreen();
		// The screen supplies the leading 11081010, so the scanned 00002222 becomes
		// 1108101000002222.
		scan(a, R.id.zhuanzhang_huoqu, "00002222"); // 8位：卡号后8位
		assertEquals("1108101000002222", text(a, R.id.zhuanzhang_account));
		idleUntil(() -> text(a, R.id.zhuanzhang_shouji).equals("158****2222"), 15000);
	}

	@Test
	public void cardFromReaderOnlyWhilePlugged() throws Exception {
		login(10);
		server.addUser("to3", "pw", "18800003333", "1108101000003333", false);
		JifenzhuanzhangAct a = transferScreen();
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		// Swipes are taken only after a headset-plug broadcast with state 1; idle() lets the
		// receiver run before the swipe.
		a.sendBroadcast(plug.putExtra("state", 1));
		idle();
		// The account field receives the part of the swipe data before '='.
		CardReader.swipe("1108101000003333=49121010000000");
		idle();
		assertEquals("1108101000003333", text(a, R.id.zhuanzhang_account));
		idleUntil(() -> text(a, R.id.zhuanzhang_shouji).equals("188****3333"), 15000);
		// Unplugging with state 0 shows the disconnected toast, and a later swipe leaves the
		// cleared field empty.
		a.sendBroadcast(plug.putExtra("state", 0));
		assertEquals("刷卡设备未连接！", latestToast());
		type(a, R.id.zhuanzhang_account, "");
		CardReader.swipe("1108101000003333=49121010000000");
		idle();
		assertEquals("", text(a, R.id.zhuanzhang_account));
	}

	@Test
	public void lengthRulesAndUnknownNumbers() throws Exception {
		login(10);
		JifenzhuanzhangAct a = transferScreen();
		EditText card = (EditText) a.findViewById(R.id.zhuanzhang_account);
		// Fifteen digits trigger no lookup; inserting a sixteenth at the end does, and that card
		// is unknown, so the screen asks for a phone.
		card.setText("110810100000999");
		idle();
		assertEquals("", text(a, R.id.zhuanzhang_shouji)); // 15位不查
		card.setSelection(15);
		card.getText().insert(15, "9"); // 第16位：查手机号
		toast("此卡不存在，请输入手机号码");
		type(a, R.id.zhuanzhang_shouji, "19900001111"); // 卡号已满16位：不再查卡号
		type(a, R.id.zhuanzhang_jifen, "5");
		// On submit the phone 19900001111 fails the phone-format check before any dialog opens.
		click(a, R.id.zhuanzhang_tijiao);
		assertEquals("手机号码位数不正确或者不是有效的手机号码！", latestToast());
		type(a, R.id.zhuanzhang_account, "");
		// An unknown phone only toasts and leaves the card field empty.
		type(a, R.id.zhuanzhang_shouji, "13800009999");
		toast("系统不存在该手机号！");
		assertEquals("", text(a, R.id.zhuanzhang_account));
		// Starts from sixteen digits so the inserted character is the seventeenth; the field is
		// capped at sixteen.
		card.setText("1108101000009999");
		card.setSelection(16);
		card.getText().insert(16, "7"); // 第17位被删掉
		assertEquals("1108101000009999", text(a, R.id.zhuanzhang_account));
	}

	@Test
	public void refusedOverBalanceOrLimit() throws Exception {
		login(50);
		server.addUser("to5", "pw", "13500005555", "1108101000005555", false);
		// A limit of 20 under a balance of 50: asking 21 is refused on the screen with no confirm
		// dialog.
		server.setTransferLimit(me, 20);
		JifenzhuanzhangAct a = transferScreen();
		type(a, R.id.zhuanzhang_account, "1108101000005555");
		idleUntil(() -> text(a, R.id.zhuanzhang_shouji).equals("135****5555"), 15000);
		type(a, R.id.zhuanzhang_jifen, "21"); // 余额够，超过可转额度
		click(a, R.id.zhuanzhang_tijiao);
		assertEquals("您的兑币不足！", latestToast());
		// 页面打开后服务器上额度变小：服务器拒绝，余额不变
		server.setTransferLimit(me, 5);
		type(a, R.id.zhuanzhang_jifen, "10");
		confirm(a, "您确定给该卡号\n1108101000005555\n转10兑币?\n手机号码: 135****5555");
		toast("您的兑币不足");
		// The server's refusal leaves both balances untouched, 50 and 0.
		assertEquals(50, server.score(me));
		assertEquals(0, server.score("to5"));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.rizhijilu_lv);
	}

	private static String row(Activity a, int i) {
		ListView lv = list(a);
		// Builds the row view from the adapter for index i and reads its content text, so rows
		// outside the visible area can be checked too.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lv_jiluneirong)).getText().toString();
	}

	private static void query(RizhijiluAct a, int caozuo) {
		((Spinner) a.findViewById(R.id.rizhijilu_caozuo)).setSelection(caozuo);
		click(a, R.id.rizhijilu_query);
	}

	@Test
	public void recordsFilteredByOperationAndDate() throws Exception {
		login(100);
		server.addUser("to6", "pw", "13500006666", "1108101000006666", false);
		// Two logs are set on one fixed day, at 10:00 and an hour (3600000 ms) later; the transfer
		// and recharge below happen now, so they sort before them.
		long may1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-01 10:00").getTime();
		server.addOpLog(me, "提交订单", "提交订单D1", may1);
		server.addOpLog(me, "修改资料", "修改个人资料", may1 + 3600000L);
		http("/user/transfer.json?userId=" + myId + "&card=1108101000006666&score=7");
		// The 20 ms pause keeps the transfer and recharge timestamps apart, so their order in the
		// list is fixed.
		Thread.sleep(20);
		http("/recharge/post_trade.json?userId=" + myId + "&t_score=12");
		// Paying the first recharge order on the server makes its row show paid, 12.00 money and
		// 12 points.
		server.payRecharge(server.rechargeOrders(me).get(0));
		RizhijiluAct a = open(RizhijiluAct.class);
		idleUntil(() -> list(a).getCount() == 4, 15000); // 全部：操作日志，新的在前
		assertTrue(row(a, 0), row(a, 0).startsWith("日志时间：") && row(a, 0).contains("操作类型：充值"));
		assertTrue(row(a, 1).endsWith("操作类型：转账\n操作内容：\n转给1108101000006666 7兑币"));
		query(a, 1); // 转账
		idleUntil(() -> list(a).getCount() == 1 && row(a, 0).contains("转给账号"), 15000);
		assertTrue(row(a, 0).endsWith("转给账号：1108101000006666\n兑币：7"));
		query(a, 2); // 充值
		idleUntil(() -> row(a, 0).contains("充值账号"), 15000);
		assertTrue(row(a, 0).endsWith("订单状态：已支付\n充值金额：12.00元\n充值兑币：12"));
		query(a, 4); // 修改资料
		idleUntil(() -> list(a).getCount() == 1 && row(a, 0).contains("修改个人资料"), 15000);
		click(a, R.id.rizhijilu_select_date);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) d.findViewById(R.id.datepicker)).updateDate(2024, 4, 1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024-05-01", text(a, R.id.rizhijilu_riqi));
		query(a, 0); // 全部，那一天
		// All operations on that day leaves just the two seeded logs, the later 11:00 entry first.
		idleUntil(() -> list(a).getCount() == 2, 15000);
		assertTrue(row(a, 0).startsWith("日志时间：2024-05-01 11:00:00\n操作类型：修改资料"));
		query(a, 1); // 那天没有转账
		// An empty result shows the no-more-data toast and empties the list.
		toast("没有更多数据了");
		idleUntil(() -> list(a).getCount() == 0, 15000);
	}

	@Test
	public void fiftyPerPageMoreOnScrollThenNoMore() throws Exception {
		login(0);
		for (int i = 0; i < 120; i++) {
			// 120 logs a minute apart, numbered 0 to 119, so the newest, 119, is first.
			server.addOpLog(me, "提交订单", "提交订单" + i, 1700000000000L + i * 60000L);
		}
		RizhijiluAct a = open(RizhijiluAct.class);
		idleUntil(() -> list(a).getCount() == 50, 15000);
		assertTrue(row(a, 0).endsWith("提交订单119"));
		AbsListView.OnScrollListener l = shadowOf(list(a)).getOnScrollListener();
		for (int count : new int[] { 100, 120 }) {
			int have = list(a).getCount();
			// Each simulated scroll shows the last ten of have rows and then goes idle, loading
			// one more page: 50 to 100, then the last 20 for 120.
			l.onScroll(list(a), have - 10, 10, have); // 滑到最后一条
			l.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			idleUntil(() -> list(a).getCount() == count, 15000);
		}
		assertTrue(row(a, 119).endsWith("提交订单0"));
		// A further scroll at the end must not load again: after 500 ms and idling the count stays
		// 120 and no toast was shown.
		l.onScroll(list(a), 110, 10, 120);
		l.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(500);
		idle();
		assertEquals(120, list(a).getCount()); // 没有更多页：不再请求
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensOfflineThenQueriesOnceOnline() throws Exception {
		login(0);
		server.addOpLog(me, "提交订单", "提交订单D2", 1700000000000L);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The real network info is kept so it can be restored after opening offline.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		RizhijiluAct a = open(RizhijiluAct.class);
		// Opening with no network only toasts; after restoring the network, the query loads the
		// single log.
		assertEquals("当前没有网络连接", latestToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		query(a, 0);
		idleUntil(() -> list(a).getCount() == 1 && row(a, 0).endsWith("提交订单D2"), 15000);
	}

	/**
	 * Controller of the open PayAct, kept so a test can pause and resume it.
	 */
	private ActivityController<PayAct> pay;

	private PayAct payScreen(String score) throws Exception {
		// Built through Robolectric rather than open() so the controller stays available.
		pay = Robolectric.buildActivity(PayAct.class, null).setup();
		PayAct a = pay.get();
		// Waits for the card number from the account request, then types the points; the money
		// shows two decimals, 12 becoming "12.00元", one point per unit.
		idleUntil(() -> !text(a, R.id.card_number).isEmpty(), 15000);
		type(a, R.id.charge_number, score);
		idleUntil(() -> text(a, R.id.charge_money).equals(score + ".00元"), 15000);
		return a;
	}

	@Test
	public void buyWithPaymentPlugin_unpaidUntilPaid() throws Exception {
		login(3);
		PayAct a = payScreen("12");
		assertEquals(server.account(me, false).get("card"), text(a, R.id.card_number));
		assertEquals("3", text(a, R.id.user_score));
		click(a, R.id.tijiao); // 插件没装：询问安装，不下单
		assertEquals("安装支付插件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(server.rechargeOrders(me).isEmpty());
		// 测试自己装上插件：PACKAGE_ADDED 到时按12兑币下单，交给插件
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.torderel.sdk";
		pi.versionCode = 1;
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.dataDir = java.nio.file.Files.createTempDirectory("torderel").toString();
		shadowOf(a.getPackageManager()).installPackage(pi);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.torderel.sdk"));
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication())
				.getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof MyInstalledReceiver) {
				w.broadcastReceiver.onReceive(a, added); // 系统交给注册它的页面
			}
		}
		// The bill given to the plugin carries the first server order and amount 1200 for 12
		// points, i.e. hundredths.
		Bill bill = TordeRel.billFrom(started());
		List<String> orders = server.rechargeOrders(me);
		assertEquals(orders.get(0), bill.orderSerial());
		assertEquals(1200, bill.amount());
		click(a, R.id.tijiao); // 已装：直接下单
		assertEquals(TordeRel.billFrom(started()).orderSerial(), server.rechargeOrders(me).get(1));
		// Placing orders leaves the balance at 3 and the recharge log unpaid; once the server pays
		// the first order, resuming reloads 3 + 12 = 15.
		assertEquals(3, server.score(me));
		assertEquals("未支付", server.logs(me, "recharge_log").get(0).get("state"));
		server.payRecharge(orders.get(0));
		pay.pause().resume(); // 从支付页面回来
		idleUntil(() -> text(a, R.id.user_score).equals("15"), 15000);
	}

	@Test
	public void buyWithWeChat_branches() throws Exception {
		login(0);
		PayAct a = payScreen("5");
		click(a, R.id.buyduibi); // 没装微信
		assertEquals(a.getString(R.string.weixin_no_installed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(server.rechargeOrders(me).isEmpty());
		// setTestWallet makes the wallet appear installed and answer with the given code; a
		// cancelled payment still leaves an order, so cancel then success gives two.
		WXAPIFactory.setTestWallet(true, BaseResp.ErrCode.ERR_USER_CANCEL);
		click(a, R.id.buyduibi);
		WXPayEntryActivity wx = open(WXPayEntryActivity.class, started());
		assertEquals("支付结果:取消", text(wx, R.id.result_tv));
		WXAPIFactory.setTestWallet(true, BaseResp.ErrCode.ERR_OK);
		click(a, R.id.buyduibi);
		wx = open(WXPayEntryActivity.class, started());
		assertEquals("支付结果:成功", text(wx, R.id.result_tv));
		List<String> orders = server.rechargeOrders(me);
		assertEquals(2, orders.size());
		assertEquals(0, server.score(me)); // 到账只在服务器确认支付之后
		// Paying the second order and resuming gives 0 + 5 = 5.
		server.payRecharge(orders.get(1));
		pay.pause().resume(); // 从支付页面回来
		idleUntil(() -> text(a, R.id.user_score).equals("5"), 15000);
		// An empty amount is under the one-point minimum and only toasts.
		type(a, R.id.charge_number, ""); // 不足1个兑币
		click(a, R.id.buyduibi);
		assertEquals(a.getString(R.string.min_pay_hint), latestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void activateMemberWithScannedCard() throws Exception {
		login(0);
		PicsMemberActive a = open(PicsMemberActive.class);
		// The scanned eight digits become the card as in cardFromScan; activation texts an initial
		// password, and the server stores that same value as the member's pwd.
		scan(a, R.id.zhuanzhang_huoqu, "00007777");
		assertEquals("1108101000007777", text(a, R.id.zhuanzhang_account));
		type(a, R.id.zhuanzhang_shouji, "13700007777");
		click(a, R.id.jihuo);
		toast("会员激活成功，初始密码已发送至会员手机");
		String pwd = server.smsCode("13700007777");
		assertEquals(pwd, server.account("1108101000007777", true).get("pwd"));
		assertEquals("", text(a, R.id.zhuanzhang_account));
	}

	@Test
	public void activationRules() throws Exception {
		login(0);
		server.addUser("m8", "pw", "13700008888", "1108101000008888", false);
		PicsMemberActive a = open(PicsMemberActive.class);
		// Rules checked in order: a 15-digit card, then a 10-digit phone, then an already active
		// card, which keeps the card field, creates no member and texts nothing to the new phone.
		type(a, R.id.zhuanzhang_account, "110810100000888");
		type(a, R.id.zhuanzhang_shouji, "13700009999");
		click(a, R.id.jihuo);
		assertEquals("请输入16位会员卡号！", latestToast());
		type(a, R.id.zhuanzhang_account, "1108101000009999");
		type(a, R.id.zhuanzhang_shouji, "1370000999");
		click(a, R.id.jihuo);
		assertEquals("手机号码位数不正确或者不是有效的手机号码！", latestToast());
		type(a, R.id.zhuanzhang_account, "1108101000008888"); // 卡已激活
		type(a, R.id.zhuanzhang_shouji, "13700009999");
		click(a, R.id.jihuo);
		toast("该卡已激活");
		assertEquals("1108101000008888", text(a, R.id.zhuanzhang_account));
		assertNull(server.smsCode("13700009999")); // 没有开号，没有发初始密码
	}
}
