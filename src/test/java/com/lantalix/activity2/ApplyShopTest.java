/*
 * Walks a shop application from the form through confirmation to the fee payment, using the
 * activities themselves with the test server and the test settings of the location, scanning and
 * wallet libraries. fill builds a complete form: it fetches the SMS code from the server, feeds
 * back a map answer and ticks the agreement. applied pushes that form through the confirm page to
 * the Intent of the pay page, and pay starts the payment result page. Every Intent passed between
 * pages goes through viaSystem, so Parcelable extras are really marshalled as they would be
 * between real activities. Other tests cover the field checks, salesman-number parsing, the map
 * page, and the agreement and success pages.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.baidu.location.LocationClient;
import com.lantalix.AppTestRunner;
import com.lantalix.activity2.wxapi.WXPayEntryActivity;
import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.server.Constants;
import com.lantalix.zidingyi.LoadDialog;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** 开店申请与认证费，对着 stand-in 服务器和各替身 */
@RunWith(AppTestRunner.class)
public class ApplyShopTest extends ScreenTestSupport {
	/**
	 * Shared counter that makes each tel() a new number; for example the fifth call gives
	 * "13900000005". Tests that register users rely on this to avoid clashes.
	 */
	private static int n;

	private static String tel() {
		return String.format("1390000%04d", ++n);
	}

	/** 系统在页面之间传Intent时要打包一次 */
	private static Intent viaSystem(Intent i) {
		// Writing the Intent to a Parcel and reading it back gives a copy whose extras existed
		// only as bytes. An ApplyShopInfo field that is not written or read back correctly shows
		// up here.
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Unmarshalling the ApplyShopInfo extra needs a class loader that knows the app's classes.
		copy.setExtrasClassLoader(ApplyShopInfo.class.getClassLoader());
		return copy;
	}

	/** 等下一个被启动的页面，Intent 照系统那样打包过 */
	private static Intent next() throws Exception {
		return viaSystem(started());
	}

	/** 填好申请表：取验证码、地图标注（地图页的回答）、勾选协议 */
	private static FoundBusiness fill(String tel) throws Exception {
		FoundBusiness fb = open(FoundBusiness.class);
		type(fb, R.id.store_name, "老王面馆");
		type(fb, R.id.s_link_name, "王师傅");
		type(fb, R.id.s_tel, tel);
		type(fb, R.id.s_link, "0351-1234567");
		type(fb, R.id.s_address, "迎泽大街1号 B座&C座");
		click(fb, R.id.getCode);
		// Waits for the server to hold a code for this number and for the sending dialog to close
		// before the code is typed. Times out after 15 seconds.
		AppTestRunner.idleUntil(() -> server.smsCode(tel) != null
				&& !ShadowDialog.getLatestDialog().isShowing(), 15000);
		type(fb, R.id.s_code, server.smsCode(tel));
		click(fb, R.id.getMapLatlng);
		ApplyShopInfo place = new ApplyShopInfo();
		place.setS_province("山西省");
		place.setS_city("太原市");
		place.setS_district("迎泽区");
		place.setLatitude("37.86389");
		place.setLongitude("112.570331");
		// Answers the map page's request directly with a chosen place, as if the user had
		// confirmed it on the map.
		shadowOf(fb).receiveResult(shadowOf(fb).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("shopInfo", place));
		((CheckBox) fb.findViewById(R.id.agree_checkbox)).setChecked(true);
		return fb;
	}

	/** 提交到确认页并上传，返回打开缴费页的Intent */
	private static Intent applied() throws Exception {
		// Submitting the form starts the confirm page, and submitting that uploads the application
		// and starts the pay page.
		click(fill(tel()), R.id.sheqing);
		click(open(FoundBusinessConfirm.class, next()), R.id.sheqing);
		return next();
	}

	/** 点微信支付，等“微信”把支付结果送回 */
	private static WXPayEntryActivity pay(FoundBusinessPay p) throws Exception {
		click(p, R.id.sureupload);
		Intent i = next();
		assertOpens(WXPayEntryActivity.class, i);
		return open(WXPayEntryActivity.class, i);
	}

	@Test
	public void formGetsCodeWithCountdownAndOpensConfirm() throws Exception {
		String tel = tel();
		FoundBusiness fb = fill(tel);
		assertEquals("验证码发送成功，请注意查收！", ShadowToast.getTextOfLatestToast());
		// After a successful send, the button shows a countdown and stops taking clicks.
		assertTrue(text(fb, R.id.getCode).startsWith("剩余"));
		assertFalse(fb.findViewById(R.id.getCode).isClickable());
		// Advancing 121 seconds of looper time runs the countdown past its end, after which the
		// label and the clickability return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("获取验证码", text(fb, R.id.getCode));
		assertTrue(fb.findViewById(R.id.getCode).isClickable());
		click(fb, R.id.sheqing);
		Intent i = next();
		assertOpens(FoundBusinessConfirm.class, i);
		// The form's data reaches the confirm page as one ApplyShopInfo extra. The shop type
		// arrives as "餐饮美食" although the test never picked one, and the district comes from the
		// map answer.
		ApplyShopInfo s = i.getParcelableExtra("shopInfo");
		assertEquals("老王面馆", s.getStore_name());
		assertEquals(tel, s.getS_tel());
		assertEquals(server.smsCode(tel), s.getS_code());
		assertEquals("迎泽大街1号 B座&C座", s.getS_address());
		assertEquals("餐饮美食", s.getS_type());
		assertEquals("迎泽区", s.getS_district());
		assertEquals("37.86389", s.getLatitude());
	}

	@Test
	public void mapMarksCurrentLocationAndSearchedPlace() throws Exception {
		// After this call the map page opens at this point, as the district and coordinates
		// returned below show.
		LocationClient.setTestLocation(37.811940, 112.572715);
		FoundBusiness fb = open(FoundBusiness.class);
		click(fb, R.id.getMapLatlng);
		Intent req = shadowOf(fb).getNextStartedActivity();
		MapLatlng map = open(MapLatlng.class, viaSystem(req));
		idle();
		click(map, R.id.surebutton);
		ApplyShopInfo here = shadowOf(map).getResultIntent().getParcelableExtra("shopInfo");
		// The returned latitude drops the trailing zero of the set value 37.811940. Province, city
		// and district are those of that point.
		assertEquals("山西省 太原市 小店区 37.81194 112.572715", here.getS_province() + " " + here.getS_city()
				+ " " + here.getS_district() + " " + here.getLatitude() + " " + here.getLongitude());
		shadowOf(fb).receiveResult(req, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		assertEquals("地图标注 标注成功", text(fb, R.id.map_labeling_tv));

		click(fb, R.id.getMapLatlng);
		map = open(MapLatlng.class, viaSystem(shadowOf(fb).getNextStartedActivity()));
		idle();
		type(map, R.id.search_edittext, "胜利街");
		click(map, R.id.search_button);
		idle();
		click(map, R.id.surebutton);
		ApplyShopInfo found = shadowOf(map).getResultIntent().getParcelableExtra("shopInfo");
		// A search moves the mark to the found place, whose district, full address and latitude
		// replace those of the current location.
		assertEquals("杏花岭区", found.getS_district());
		assertEquals("山西省太原市杏花岭区胜利街45号", found.getS_address());
		assertEquals("37.89315", found.getLatitude());
	}

	@Test
	public void mapWithoutShopInfoReturnsPickedPlace() throws Exception {
		LocationClient.setTestLocation(37.811940, 112.572715);
		MapLatlng map = open(MapLatlng.class);
		idle();
		click(map, R.id.surebutton);
		ApplyShopInfo here = shadowOf(map).getResultIntent().getParcelableExtra("shopInfo");
		// Opened without a shopInfo extra, the map page still returns a place built from the
		// current location.
		assertEquals("小店区 37.81194", here.getS_district() + " " + here.getLatitude());
	}

	@Test
	public void mapOpensOnSavedPlaceAndKeepsIt() throws Exception {
		LocationClient.setTestLocation(37.811940, 112.572715);
		ApplyShopInfo saved = new ApplyShopInfo();
		saved.setLatitude("37.89315");
		saved.setLongitude("112.57592");
		// A saved point in the extra wins over the current location: the returned place keeps its
		// coordinates and gains its district.
		MapLatlng map = open(MapLatlng.class, viaSystem(new Intent().putExtra("shopInfo", saved)));
		idle();
		click(map, R.id.surebutton);
		ApplyShopInfo kept = shadowOf(map).getResultIntent().getParcelableExtra("shopInfo");
		assertEquals("杏花岭区 37.89315 112.57592", kept.getS_district() + " " + kept.getLatitude() + " "
				+ kept.getLongitude());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scannedSalesmanCardFillsNumber() throws Exception {
		File f = qrCodePicture("http://card.example/c?uid=12345678&openid=o1", 240);
		// Giving every data source a MediaInfo lets the scan page's beep load under Robolectric
		// instead of failing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo()); // 提示音
		FoundBusiness fb = open(FoundBusiness.class);
		click(fb, R.id.scancode);
		Intent req = shadowOf(fb).getNextStartedActivity();
		CameraActivity cam = open(CameraActivity.class, viaSystem(req));
		// The capture page is given this picture to decode, and the test waits until it finishes
		// with the scanned text.
		CaptureActivity.setCameraPicture(f.getPath());
		AppTestRunner.idleUntil(cam::isFinishing, 15000);
		// The scan page answers with result code 1, not RESULT_OK, and the form's handler is fed
		// that same code.
		assertEquals(1, shadowOf(cam).getResultCode());
		shadowOf(fb).receiveResult(req, 1, shadowOf(cam).getResultIntent());
		// The uid 12345678 in the code becomes "1108101012345678", because eight digits get the
		// prefix to reach sixteen. The field is then locked against editing.
		assertEquals("1108101012345678", text(fb, R.id.salesman_tel));
		assertFalse(fb.findViewById(R.id.salesman_tel).isEnabled());
	}

	@Test
	public void agreementLinkShowsServiceAgreement() throws Exception {
		FoundBusiness fb = open(FoundBusiness.class);
		click(fb, R.id.agreement);
		ShopAgreement ag = open(ShopAgreement.class, next());
		assertTrue(page(ag, R.id.webview).contains("商户服务协议"));
		WebView wv = ag.findViewById(R.id.webview);
		WebViewClient engine = shadowOf(wv).getWebViewClient();
		// Robolectric loads no page, so the test calls the WebViewClient callbacks by hand: the
		// start callback shows a LoadDialog and the finish callback hides it.
		engine.onPageStarted(wv, shadowOf(wv).getLastLoadedUrl(), null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		engine.onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(ag, R.id.left1);
		assertTrue(ag.isFinishing());
	}

	@Test
	public void confirmUploadsApplicationAndOpensPay() throws Exception {
		String tel = tel();
		click(fill(tel), R.id.sheqing);
		FoundBusinessConfirm c = open(FoundBusinessConfirm.class, next());
		assertEquals("老王面馆 王师傅 " + tel + " 迎泽大街1号 B座&C座 餐饮美食", text(c, R.id.store_name) + " "
				+ text(c, R.id.s_link_name) + " " + text(c, R.id.s_tel) + " " + text(c, R.id.s_address) + " "
				+ text(c, R.id.s_trade));
		// With no salesman number entered, the confirm page hides both the salesman row and its
		// divider.
		assertEquals(View.GONE, c.findViewById(R.id.salesman_ll).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.salesman_view).getVisibility());
		click(c, R.id.sheqing);
		Intent pay = next();
		assertOpens(FoundBusinessPay.class, pay);
		// The pay Intent carries the fee and the application code, and the server holds that
		// application as incomplete and unpaid.
		assertEquals(300, pay.getIntExtra("apply_money", 0));
		Map<String, Object> a = server.application(pay.getStringExtra("apply_code"));
		assertEquals(tel, a.get("s_tel"));
		assertEquals("0351-1234567", a.get("s_link"));
		assertEquals("迎泽大街1号 B座&C座", a.get("s_address"));
		assertEquals("迎泽区", a.get("s_district"));
		assertEquals("未完善", a.get("state"));
		assertEquals(Boolean.FALSE, a.get("paid"));
	}

	@Test
	public void payShowsFeeAndPaysOnlyThroughWeChat() throws Exception {
		Intent i = applied();
		String code = i.getStringExtra("apply_code");
		FoundBusinessPay p = open(FoundBusinessPay.class, i);
		assertTrue(page(p, R.id.webview).contains("感谢"));
		assertEquals("认证费用：300元", text(p, R.id.apply_money_tv));
		click(p, R.id.sureupload);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no wallet available, the pay button only shows a dialog and requests no payment
		// parameters from the server.
		assertEquals(p.getString(R.string.weixin_no_installed_shop), shadowOf(d).getMessage());
		assertNull(server.payParams(code));

		// After this call the pay flow gets past the missing-wallet dialog, and the result page
		// shows the text for the given error code.
		WXAPIFactory.setTestWallet(true, BaseResp.ErrCode.ERR_OK);
		WXPayEntryActivity r = pay(p);
		assertNotNull(server.payParams(code));
		assertEquals("支付结果:成功", text(r, R.id.result_tv));
		// Leaving a successful result opens the success screen; the cancelled and failed results
		// in the later test start nothing.
		click(r, R.id.left1);
		assertOpens(IdentificationShopSuccess.class, next());
	}

	@Test
	public void successScreenTellsApplicationSentAndLeadsToLogin() throws Exception {
		IdentificationShopSuccess s = open(IdentificationShopSuccess.class);
		assertEquals(Constants.PAY_INFO_AFTER,
				shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(page(s, R.id.webview).contains("申请"));
		click(s, R.id.back);
		Intent login = next();
		assertOpens(LoginAct.class, login);
		// FLAG_ACTIVITY_CLEAR_TOP makes the login page reuse an existing instance and drop the
		// pages above it.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(s.isFinishing());
	}

	@Test
	public void salesmanNumberRules() {
		FoundBusiness fb = open(FoundBusiness.class);
		click(fb, R.id.scancode);
		Intent req = shadowOf(fb).getNextStartedActivity();
		// Each pair is scanned text and the expected field. An eight-digit uid gets the prefix, a
		// shorter uid stays as it is, c_card is taken whole, and a long digit string keeps its
		// first sixteen digits. Text with letters is refused and keeps the previous value, and a
		// missing result empties the field.
		String[][] cases = {
				{"x?uid=87654321&openid=o", "1108101087654321"},
				{"x?uid=1234567", "1234567"},
				{"shop?c_card=1108101000000001", "1108101000000001"},
				{"12345678901234567890", "1234567890123456"},
				{"abc123", "1234567890123456"},
				{null, ""}};
		for (String[] c : cases) {
			shadowOf(fb).receiveResult(req, 1, new Intent().putExtra("strResult", c[0]));
			// The scanned text is the failure message, so a failing case names its input.
			assertEquals(c[0], c[1], text(fb, R.id.salesman_tel));
		}
		assertEquals("不符合卡号规格", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submitChecksFieldsInOrder() throws Exception {
		FoundBusiness fb = open(FoundBusiness.class);
		String[] toasts = {"请输入店铺名称", "请输入联系人", "请输入手机号", "请输入短信验证码", "请输入店铺地址",
				"店铺坐标不能为空"};
		int[] fields = {R.id.store_name, R.id.s_link_name, R.id.s_tel, R.id.s_code, R.id.s_address};
		// Each submit must name the first missing field in order, and the loop then fills that
		// field so the next round names the next one. There are six messages but five fields: the
		// sixth, the missing map point, is filled by the map answer below.
		for (int k = 0; k < toasts.length; k++) {
			click(fb, R.id.sheqing);
			assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
			if (k < fields.length) {
				// Every field gets the same text. The test expects punctuation around eleven
				// digits to pass the phone check, while the twelve digits typed later fail it.
				type(fb, fields[k], "138-0013-8000");
			}
		}
		// Once the coordinates are set, the next unmet condition is the agreement checkbox.
		click(fb, R.id.getMapLatlng);
		ApplyShopInfo place = new ApplyShopInfo();
		place.setLatitude("37.8");
		place.setLongitude("112.5");
		shadowOf(fb).receiveResult(shadowOf(fb).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("shopInfo", place));
		click(fb, R.id.sheqing);
		assertEquals("请确认服务协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) fb.findViewById(R.id.agree_checkbox)).setChecked(true);
		type(fb, R.id.s_tel, "138001380001");
		click(fb, R.id.sheqing);
		assertEquals("手机格式输入有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fb).getNextStartedActivity());
		type(fb, R.id.s_tel, "(138)123-45678");
		click(fb, R.id.sheqing);
		assertOpens(FoundBusinessConfirm.class, shadowOf(fb).getNextStartedActivity());
	}

	@Test
	public void getCodeChecksPhoneAndKnownShopAsksBeforeSubmit() throws Exception {
		FoundBusiness fb = open(FoundBusiness.class);
		click(fb, R.id.getCode);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits fail the format check, and no code is requested from the server.
		type(fb, R.id.s_tel, "1380013800");
		click(fb, R.id.getCode);
		assertEquals("手机格式输入有误", ShadowToast.getTextOfLatestToast());
		assertNull(server.smsCode("1380013800"));

		String tel = tel();
		// The last argument registers this number as an existing shop account. Submitting then
		// first asks in a dialog and goes on only after it is confirmed.
		server.addUser("owner" + n, "pw", tel, null, true);
		fb = fill(tel);
		assertEquals("获取验证码", text(fb, R.id.getCode));
		click(fb, R.id.sheqing);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fb.getString(R.string.message_ddpvip), shadowOf(d).getMessage());
		assertNull(shadowOf(fb).getNextStartedActivity());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(FoundBusinessConfirm.class, shadowOf(fb).getNextStartedActivity());
	}

	@Test
	public void payResultBranchesAndRefusals() throws Exception {
		FoundBusinessPay p = open(FoundBusinessPay.class, applied());
		// ERR_USER_CANCEL and ERR_COMM are expected to show the cancel and the failure texts.
		int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
		String[] texts = {"支付结果:取消", "支付结果:失败"};
		for (int k = 0; k < codes.length; k++) {
			WXAPIFactory.setTestWallet(true, codes[k]);
			WXPayEntryActivity r = pay(p);
			assertEquals(texts[k], text(r, R.id.result_tv));
			click(r, R.id.left1);
			idle();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
		// An application code the server does not know is refused with a toast.
		Intent unknown = new Intent().putExtra("apply_code", "SQ0").putExtra("apply_money", 300);
		click(open(FoundBusinessPay.class, unknown), R.id.sureupload);
		toast("申请编号不存在");

		FoundBusiness fb = fill(tel());
		// A wrong code passes the form, which only checks that one is present, and is refused by
		// the server when the confirm page uploads.
		type(fb, R.id.s_code, "000000");
		click(fb, R.id.sheqing);
		FoundBusinessConfirm c = open(FoundBusinessConfirm.class, next());
		click(c, R.id.sheqing);
		toast("短信验证码错误");
		assertNull(shadowOf(c).getNextStartedActivity());
	}
}
