/*
 * Robolectric screen tests for the account flows, run against the shared server: viewing and
 * editing profile data, changing and recovering the password, registering, and the update page.
 * Helpers such as open, type, click, text, started and toast come from ScreenTestSupport. user
 * creates a fresh logged-in account, logsIn goes through LoginAct, openConnected sets isConn, and
 * recover walks the whole recovery flow. Checks read back both the screens and the server's stored
 * account via field. Screens that load from the server are waited on with AppTestRunner.idleUntil.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;

import com.lantalix.AppTestRunner;
import com.lantalix.zidingyi.LoadDialog;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** 账户：资料查看与修改、改密码、找回密码、注册、更新页，对着 stand-in 服务器 */
@RunWith(AppTestRunner.class)
public class AccountTest extends ScreenTestSupport {
	/**
	 * The counter grows with each user call and names the account, its password and its phone.
	 */
	private static int n;

	/** 新账号 acc<n>，密码 pw<n>，手机 1390000<n>；已登录（userInfo 里存着 userID），返回名字 */
	private static String user() {
		n++;
		String name = "acc" + n;
		server.addUser(name, "pw" + n, tel(name), null, true);
		// Storing userID and userName in prefs makes screens act as if this account had logged in.
		prefs().edit().putString("userID", server.login(name)).putString("userName", name).commit();
		return name;
	}

	private static String tel(String name) {
		// The digits after acc are padded to four places: acc7 gives 13900000007. This holds while
		// n stays at or below 9999.
		return String.format("1390000%04d", Integer.parseInt(name.substring(3)));
	}

	private static Object field(String name, String key) {
		return server.account(name, true).get(key);
	}

	/** 在登录页用账号和密码登录：能进主页为 true，服务器拒绝（toast）为 false */
	private static boolean logsIn(String name, String pwd) throws Exception {
		// The reset keeps an earlier toast from being taken as this login's refusal.
		ShadowToast.reset();
		LoginAct a = open(LoginAct.class);
		type(a, R.id.username, name);
		type(a, R.id.password, pwd);
		click(a, R.id.login);
		// The wait ends on either an opened screen or a toast, and peek leaves the intent for
		// getNextStartedActivity.
		AppTestRunner.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null
				|| ShadowToast.getTextOfLatestToast() != null, 10000);
		Intent i = shadowOf(a).getNextStartedActivity();
		// A successful login must open MainAct.
		if (i != null) assertOpens(MainAct.class, i);
		return i != null;
	}

	/** 带 isConn（有网）打开 */
	private static <T extends Activity> T openConnected(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("isConn", true));
	}

	@Test
	public void userInfoShowsTheAccountAndOpensShopInfo() throws Exception {
		String name = user();
		server.setScore(name, 120);
		UserInfoAct a = openConnected(UserInfoAct.class);
		// The phone field fills only after the server's answer arrives, so the checks below see
		// loaded data.
		AppTestRunner.idleUntil(() -> tel(name).equals(text(a, R.id.shouji)), 10000);
		assertEquals(field(name, "card"), text(a, R.id.account));
		assertEquals("认证商户", text(a, R.id.chikaleixing));
		assertEquals("120", text(a, R.id.yonghujifen));
		click(a, R.id.btn_xiugaishanghu);
		assertOpens(XiugaiShangHuInfoAct.class, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void editInfoSavesAndUserInfoShowsIt() throws Exception {
		String name = user();
		XiugaiInfoAct a = openConnected(XiugaiInfoAct.class);
		AppTestRunner.idleUntil(() -> tel(name).equals(text(a, R.id.xiugai_shouji)), 10000);
		// Spinner position 1 is chosen, and when the edit screen reopens, that choice must read
		// back as 女.
		type(a, R.id.xiugai_realname, "张三");
		((Spinner) a.findViewById(R.id.xiugai_sex)).setSelection(1);
		type(a, R.id.xiugai_email, "z@example.com");
		type(a, R.id.xiugai_shenfenzheng, "110101200103070011");
		type(a, R.id.xiugai_xiangxidizhi, "太原市小店区1号");
		click(a, R.id.xiugai_tijiao);
		// A successful save opens UserInfoAct, which is built from that intent so its load shows
		// the saved values.
		Intent i = started(a);
		assertOpens(UserInfoAct.class, i);
		UserInfoAct info = open(UserInfoAct.class, i);
		AppTestRunner.idleUntil(() -> "张三".equals(text(info, R.id.realname)), 10000);
		assertEquals("z@example.com", text(info, R.id.email));
		assertEquals("110101200103070011", text(info, R.id.shenfenzheng));
		assertEquals("太原市小店区1号", text(info, R.id.xiangxidizhi));
		// 再打开修改页：性别按保存的值选中
		XiugaiInfoAct again = openConnected(XiugaiInfoAct.class);
		AppTestRunner.idleUntil(() -> "张三".equals(text(again, R.id.xiugai_realname)), 10000);
		assertEquals("女", ((Spinner) again.findViewById(R.id.xiugai_sex)).getSelectedItem());
	}

	@Test
	public void editInfoChecksNameIdCardAndServerRefusal() throws Exception {
		String other = user();
		String name = user();
		XiugaiInfoAct a = openConnected(XiugaiInfoAct.class);
		AppTestRunner.idleUntil(() -> tel(name).equals(text(a, R.id.xiugai_shouji)), 10000);
		// Submitting with an empty real name must stop at the local check.
		click(a, R.id.xiugai_tijiao);
		toast("真实姓名和手机号不能为空哦");
		type(a, R.id.xiugai_realname, "李四");
		type(a, R.id.xiugai_shenfenzheng, "110101199013070011");
		click(a, R.id.xiugai_tijiao);
		toast("身份证号码格式不正确");
		// With the ID field cleared, submit gets as far as the phone, so an empty ID does not
		// block it. The phone then collides with the other account.
		type(a, R.id.xiugai_shenfenzheng, "");
		type(a, R.id.xiugai_shouji, tel(other));
		click(a, R.id.xiugai_tijiao);
		toast("该手机号已被其他账号使用");
		assertNull(shadowOf(a).getNextStartedActivity());
		// The server's user_name must still be empty after all three refusals.
		assertEquals("", field(name, "user_name"));
	}

	@Test
	public void changePasswordClearsLoginAndNewOneLogsIn() throws Exception {
		String name = user();
		// A saved password and isLogin are set first so the test can see them cleared.
		prefs().edit().putString("password", "pw" + n).putBoolean("isLogin", true).commit();
		XiugaimimaAct a = openConnected(XiugaimimaAct.class);
		type(a, R.id.jiumima, "pw" + n);
		type(a, R.id.xinmima, "new" + n);
		type(a, R.id.querenxinmima, "new" + n);
		click(a, R.id.xiugaimima_tijiao);
		Intent i = started(a);
		assertOpens(LoginAct.class, i);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// After a change, isLogin is false and the password is empty, but userName stays, so the
		// login screen can still show the name.
		assertFalse(prefs().getBoolean("isLogin", true));
		assertEquals("", prefs().getString("password", null));
		assertEquals(name, prefs().getString("userName", null));
		// The old password must now be refused and the new one accepted.
		assertFalse(logsIn(name, "pw" + n));
		assertTrue(logsIn(name, "new" + n));
	}

	@Test
	public void changePasswordChecksInputsAndOldPassword() throws Exception {
		String name = user();
		XiugaimimaAct a = openConnected(XiugaimimaAct.class);
		type(a, R.id.jiumima, "pw" + n);
		click(a, R.id.xiugaimima_tijiao);
		toast("您有漏填的部分哦！请填写完整后再试");
		type(a, R.id.xinmima, "a1");
		type(a, R.id.querenxinmima, "a2");
		click(a, R.id.xiugaimima_tijiao);
		toast("2次输入的新密码不一致");
		// xinmima still holds a1 from before and the confirm field is set back to a1, so the
		// inputs pass and only the old password is wrong.
		type(a, R.id.jiumima, "wrong");
		type(a, R.id.querenxinmima, "a1");
		click(a, R.id.xiugaimima_tijiao);
		toast("原密码错误");
		assertNull(shadowOf(a).getNextStartedActivity());
		// The server's stored password must be unchanged.
		assertEquals("pw" + n, field(name, "pwd"));
	}

	/** 从登录页的“找回密码”进入，用 who（手机号或卡号）找回，设新密码 pwd，回到登录页 */
	private static void recover(String name, String who, String pwd) throws Exception {
		ShadowToast.reset();
		LoginAct login = open(LoginAct.class);
		click(login, R.id.zhaohuimima);
		Intent i = shadowOf(login).getNextStartedActivity();
		assertOpens(ZhaomimaAct.class, i);
		ZhaomimaAct a = open(ZhaomimaAct.class, i);
		type(a, R.id.zhaomima_kahao, who);
		click(a, R.id.zhaomima_dianjihuoqu);
		String t = tel(name);
		// The toast masks the middle of the phone: 13900000007 shows as 139****0007.
		toast("验证码已发送至" + t.substring(0, 3) + "****" + t.substring(7));
		// The code is read from the server for that phone, as the user would read it from an SMS.
		type(a, R.id.zhaomima_yanzhengma, server.smsCode(t));
		type(a, R.id.zhaomima_xinmima, pwd);
		click(a, R.id.zhaomima_tijiao);
		assertOpens(LoginAct.class, started(a));
		assertEquals("密码已重置，请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Recovery also finishes the screen and leaves whatever was typed, phone or card, as the
		// stored userName.
		assertEquals(who, prefs().getString("userName", null));
	}

	@Test
	public void recoverPasswordByPhoneAndByCard() throws Exception {
		String name = user();
		recover(name, tel(name), "byphone");
		assertTrue(logsIn(name, "byphone"));
		// Recovering again by card replaces the password set by phone.
		recover(name, (String) field(name, "card"), "bycard");
		assertFalse(logsIn(name, "byphone"));
		assertTrue(logsIn(name, "bycard"));
	}

	@Test
	public void recoverPasswordChecksInputsCodeAndCard() throws Exception {
		String name = user();
		ZhaomimaAct a = openConnected(ZhaomimaAct.class);
		// The checks fire in this order: no number, no code requested, unknown number, missing
		// fields, wrong code.
		click(a, R.id.zhaomima_dianjihuoqu);
		toast("卡号或手机号不能为空");
		click(a, R.id.zhaomima_tijiao);
		toast("请先按\"点击获取\"按钮获取验证码");
		// This number belongs to no account on the server.
		type(a, R.id.zhaomima_kahao, "1108101099999999");
		click(a, R.id.zhaomima_dianjihuoqu);
		toast("该手机号未注册");
		type(a, R.id.zhaomima_kahao, tel(name));
		click(a, R.id.zhaomima_dianjihuoqu);
		toast("验证码已发送至" + tel(name).substring(0, 3) + "****" + tel(name).substring(7));
		// A new password with no code must still be refused before anything is sent.
		type(a, R.id.zhaomima_xinmima, "x1");
		click(a, R.id.zhaomima_tijiao);
		toast("新密码或者验证码不能为空哦");
		type(a, R.id.zhaomima_yanzhengma, "bad");
		click(a, R.id.zhaomima_tijiao);
		toast("验证码错误");
		assertNull(shadowOf(a).getNextStartedActivity());
		// None of the refusals may change the stored password.
		assertEquals("pw" + n, field(name, "pwd"));
	}

	@Test
	public void registerThenLoginScreenAndTheAccountLogsIn() throws Exception {
		RegistAct a = openConnected(RegistAct.class);
		type(a, R.id.regist_username, "newbie");
		type(a, R.id.regist_password, "np1");
		type(a, R.id.regist_pwd, "np1");
		type(a, R.id.regist_phone, "13700001111");
		click(a, R.id.regist);
		assertOpens(LoginAct.class, started(a));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn("newbie", "np1"));
	}

	@Test
	public void registerChecksInputsAndTakenName() throws Exception {
		String name = user();
		RegistAct a = openConnected(RegistAct.class);
		type(a, R.id.regist_username, name);
		type(a, R.id.regist_password, "p1");
		click(a, R.id.regist);
		toast("您有漏填的部分哦！请填写完整后再试");
		type(a, R.id.regist_pwd, "p2");
		type(a, R.id.regist_phone, "13700002222");
		click(a, R.id.regist);
		toast("2次输入的密码不一致");
		// A mismatch clears both password fields, so they are typed again below.
		assertEquals("", text(a, R.id.regist_password));
		assertEquals("", text(a, R.id.regist_pwd));
		type(a, R.id.regist_password, "p1");
		type(a, R.id.regist_pwd, "p1");
		click(a, R.id.regist);
		// The name already exists because user() created it.
		toast("该用户名已被注册");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** A WebView that, as on a device, refuses calls from any thread but the main one. */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			// The check makes a loadUrl call from a background thread fail the test instead of
			// passing silently.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
			}
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = DeviceWebView.class)
	public void updatePageLoadsInWebViewWithLoadingDialog() throws Exception {
		GenxinAct a = openConnected(GenxinAct.class);
		// The LoadDialog must appear as soon as the screen opens.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoadDialog);
		// The dialog hides when loading ends, so waiting for that means the page has loaded.
		AppTestRunner.idleUntil(() -> !d.isShowing(), 10000);
		assertEquals("http://open.shop-download.example/20/app/down.html",
				shadowOf((WebView) a.findViewById(R.id.webview1)).getLastLoadedUrl());
		// The first href in the loaded page must point at a URL that really returns bytes.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page(a, R.id.webview1));
		assertTrue(link.find());
		assertTrue(new URL(link.group(1)).openStream().readAllBytes().length > 0);
	}
}
