/*
 * Drives the login screen, the guide screen and both main menus through Robolectric against the
 * test server inherited from ScreenTestSupport. Each test checks toasts, started intents, saved
 * preferences and the server's session state. Every test creates its own account with user(),
 * which bumps the shared counter n, so names, passwords and phone numbers never repeat across
 * tests. tel() and the "pw" + n passwords read that same counter, so they must follow the user()
 * call they belong to. mainAs logs in through the real login screen and opens the MainAct it
 * started, apply opens an application over HTTP, and tapGuide moves the clock past the guide's
 * delay.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.lantalix.AppTestRunner;
import com.lantalix.entity.ApplyShopStatusInfo;
import com.lantalix.server.GetRequestComplete;
import com.lantalix.server.NetRequest;
import com.lantalix.tool.OperateSharePreferences;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** 登录、会话与主菜单，对着 stand-in 服务器 */
@RunWith(AppTestRunner.class)
public class LoginTest extends ScreenTestSupport {
	/**
	 * Only ever grows, so the latest account is shop<n> with password pw<n> and phone 1380000 plus
	 * n padded to four digits, e.g. n = 7 gives shop7, pw7 and 13800000007.
	 */
	private static int n;

	/** 新账号（每个测试自己的），返回名字；手机号为 1380000 + 4 位 */
	private static String user(boolean certified) {
		// Incremented before use, so the first account in a run is shop1.
		n++;
		server.addUser("shop" + n, "pw" + n, tel(), null, certified);
		return "shop" + n;
	}

	private static String tel() {
		// Reads the current n without changing it; the number stays eleven digits only while n is
		// below 10000.
		return String.format("1380000%04d", n);
	}

	private static LoginAct loginScreen() {
		return open(LoginAct.class);
	}

	/** 在登录页用密码登录，打开它启动的 MainAct */
	private static MainAct mainAs(String name, boolean remember) throws Exception {
		LoginAct a = loginScreen();
		type(a, R.id.username, name);
		// Rebuilds the password by dropping the four-character "shop" prefix, e.g. shop12 gives
		// pw12, so this only works for names made by user().
		type(a, R.id.password, "pw" + name.substring(4));
		((CheckBox) a.findViewById(R.id.jizhumima)).setChecked(remember);
		click(a, R.id.login);
		// The intent the login screen launched is checked to target MainAct and is then used to
		// open it, so MainAct sees the extras the login put there.
		Intent i = started(a);
		assertOpens(MainAct.class, i);
		return open(MainAct.class, i);
	}

	/** 点引导页（只有一页）：两秒后（按时钟，其间主线程不被占住）才往下走 */
	private static SuggestionActivity tapGuide() {
		SuggestionActivity guide = open(SuggestionActivity.class);
		// The click alone must start nothing, which proves the guide waits; idleFor then advances
		// the main looper clock two seconds so the delayed step runs, and callers read what it
		// started from the returned activity.
		click(guide, R.id.viewFlipper1);
		assertNull(shadowOf(guide).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return guide;
	}

	/** 经服务器为该账号的手机开一份申请（“未完善”），返回申请编号 */
	private static String apply(String name) throws Exception {
		// Reads the account's phone from the server, requests an SMS code for it, and submits a
		// new application with that code read back from the server.
		String tel = (String) server.account(name, false).get("user_tel");
		http("/shop/apply_verification_code.json?tel=" + tel);
		http("/shop/apply_new.json?store_name=s&s_tel=" + tel + "&s_code=" + server.smsCode(tel));
		List<String> codes = server.applyCodes();
		// Takes the last code in the list, which assumes the application just created is appended
		// at the end.
		return codes.get(codes.size() - 1);
	}

	@Test
	public void passwordLoginOpensMenuAndIsRemembered() throws Exception {
		String name = user(true);
		LoginAct a = loginScreen();
		type(a, R.id.username, name);
		// The first attempt has an empty password and its message is read straight after the
		// click; the second uses a wrong password and the screen must stay open.
		click(a, R.id.login);
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.password, "wrong");
		click(a, R.id.login);
		toast("用户名或密码错误");
		assertFalse(a.isFinishing());

		// n still belongs to this test's account because user() was the last call to change it.
		type(a, R.id.password, "pw" + n);
		((CheckBox) a.findViewById(R.id.jizhumima)).setChecked(true);
		click(a, R.id.login);
		Intent i = started(a);
		assertOpens(MainAct.class, i);
		// isAuth follows the account's certification: true here for a certified account, false in
		// the SMS test for an uncertified one.
		assertTrue(i.getBooleanExtra("isAuth", false));
		assertTrue(a.isFinishing());
		// The saved userID must equal the server's id for the account, and the server must count
		// that session as live.
		assertEquals(server.userId(name), prefs().getString("userID", ""));
		assertTrue(server.isLoggedIn(server.userId(name)));

		// A fresh login screen reads back the remembered name, password and checkbox, and the name
		// becomes the first autocomplete suggestion.
		LoginAct next = loginScreen();
		AutoCompleteTextView names = (AutoCompleteTextView) next.findViewById(R.id.username);
		assertEquals(name, names.getText().toString());
		assertEquals("pw" + n, text(next, R.id.password));
		assertTrue(((CheckBox) next.findViewById(R.id.jizhumima)).isChecked());
		assertEquals(name, names.getAdapter().getItem(0));
	}

	@Test
	public void passwordIsNotKeptUnlessRemembered() throws Exception {
		mainAs(user(false), false);
		// With remember off the password preference is stored as an empty string rather than
		// removed, and the next login screen shows an empty password field.
		assertEquals("", prefs().getString("password", null));
		assertEquals("", text(loginScreen(), R.id.password));
	}

	@Test
	public void smsCodeLoginWithCountdown() throws Exception {
		String name = user(false);
		LoginAct a = loginScreen();
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.login_viewflipper);
		// goauth_button and backpwd_button flip the same ViewFlipper between child 1, the code
		// login, and child 0, the password login.
		click(a, R.id.goauth_button);
		assertEquals(1, flipper.getDisplayedChild());
		click(a, R.id.backpwd_button);
		assertEquals(0, flipper.getDisplayedChild());
		click(a, R.id.goauth_button);

		Button getCode = (Button) a.findViewById(R.id.getcode_button);
		getCode.performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Three inputs in turn: empty, a seven-digit number, then the account's own eleven-digit
		// number, which is the only one that sends a code.
		type(a, R.id.username02, "1380000");
		getCode.performClick();
		assertEquals("手机格式输入有误", ShadowToast.getTextOfLatestToast());
		type(a, R.id.username02, tel());
		getCode.performClick();
		toast("验证码发送成功，请注意查收！");
		// After sending, the button shows a countdown and is not clickable; advancing the looper
		// clock 121 seconds runs the countdown out and restores both label and clickability.
		assertTrue(getCode.getText().toString().startsWith("剩余"));
		assertFalse(getCode.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("获取验证码", getCode.getText().toString());
		assertTrue(getCode.isClickable());

		// The code is read from the server for this phone; after the login the server returns null
		// for it, so a code is used once.
		type(a, R.id.password02, server.smsCode(tel()));
		click(a, R.id.login02);
		Intent i = started(a);
		assertOpens(MainAct.class, i);
		// The default of true makes this fail if the extra is missing, so it proves isAuth is sent
		// as false for this uncertified account.
		assertFalse(i.getBooleanExtra("isAuth", true));
		assertEquals(server.userId(name), prefs().getString("userID", ""));
		assertNull(server.smsCode(tel()));
	}

	@Test
	public void backTwiceClosesLoginAndForgetsUnrememberedPassword() throws Exception {
		String name = user(false);
		LoginAct a = loginScreen();
		type(a, R.id.username, name);
		type(a, R.id.password, "wrong");
		click(a, R.id.login);
		toast("用户名或密码错误");
		// The first BACK only shows the exit hint and keeps the screen; the second finishes it,
		// saving the typed name and an empty password because the remember box was never checked.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次返回键关闭程序", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(name, prefs().getString("userName", null));
		assertEquals("", prefs().getString("password", null));
	}

	@Test
	public void mainTilesOpenTheirScreens() throws Exception {
		MainAct m = mainAs(user(true), false);
		// tiles and screens are parallel arrays: the tile at index k must open the screen at the
		// same index, so they must be edited together.
		int[] tiles = {R.id.imgUpload, R.id.imgdelete, R.id.imgInfo, R.id.imgModify, R.id.imgMail, R.id.imgCode,
				R.id.imgTransfer, R.id.imgRecord, R.id.imgBuy, R.id.img_menber_active};
		Class<?>[] screens = {UploadPics.class, PicsShowAct.class, UserInfoAct.class, XiugaiInfoAct.class,
				ShouhuodizhiAct.class, XiugaimimaAct.class, JifenzhuanzhangAct.class, RizhijiluAct.class, PayAct.class,
				PicsMemberActive.class};
		for (int k = 0; k < tiles.length; k++) {
			click(m, tiles[k]);
			assertOpens(screens[k], shadowOf(m).getNextStartedActivity());
		}
		click(m, R.id.duiduikefu);
		Intent dial = shadowOf(m).getNextStartedActivity();
		// The service tile uses ACTION_DIAL, which opens the dialer and needs no call permission.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());

		// 兑换：没装那个应用时打开它的下载地址，装了就直接打开它
		click(m, R.id.imgDuihuan);
		Intent view = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The first click finds the app not installed and opens a view link; its id query
		// parameter is taken as the package name and installed, so the second click launches that
		// package directly with the logged-in userID.
		String pkg = Uri.parse(view.getDataString()).getQueryParameter("id");
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(m.getPackageManager()).installPackage(info);
		click(m, R.id.imgDuihuan);
		Intent app = shadowOf(m).getNextStartedActivity();
		assertEquals(pkg, app.getComponent().getPackageName());
		assertEquals(prefs().getString("userID", ""), app.getStringExtra("userID"));

		ConnectivityManager cm = (ConnectivityManager) m.getSystemService(ConnectivityManager.class);
		// With no active network the info tile only shows the network toast and starts nothing, so
		// the connectivity check comes before navigation.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(m, R.id.imgInfo);
		assertEquals("网路不给力啊！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void uncertifiedAreRemindedAndCertTileFollowsState() throws Exception {
		String name = user(false);
		// The application is opened before login so the certification tile has an application to
		// report on.
		String code = apply(name);
		MainAct m = mainAs(name, false);
		// Each restricted tile starts nothing and shows the same reminder; confirming the last
		// reminder opens the certification screen.
		for (int tile : new int[] {R.id.imgBuy, R.id.img_menber_active, R.id.imgTransfer}) {
			click(m, tile);
			assertNull(shadowOf(m).getNextStartedActivity());
			assertEquals("您还未通过认证，不能使用此功能。是否查看认证进度？",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(IdentificationShop.class, started(m));
		// Moving the application to the pending state makes the certification tile open the status
		// screen instead.
		server.setApplyState(code, "待处理", null);
		click(m, R.id.imgauthinfo);
		assertOpens(FoundBusinessStatus.class, started(m));

		// A fresh login picks up the new certification; the tile then opens the application
		// details with a serialized ApplyShopStatusInfo whose state matches the server.
		server.setCertified(name, true);
		MainAct certified = mainAs(name, false);
		click(certified, R.id.imgauthinfo);
		Intent i = started(certified);
		assertOpens(ApplyInfoActivity.class, i);
		assertEquals("待处理", ((ApplyShopStatusInfo) i.getSerializableExtra("applyShopStatusInfo")).getState());
	}

	@Test
	public void logoutKeepsNameAndRememberedPasswordAndBackAsks() throws Exception {
		String name = user(true);
		MainAct m = mainAs(name, true);
		// Confirming logout returns to login and ends the server session, keeps the name and,
		// because remember was on, the password, removes userID and clears isLogin.
		click(m, R.id.imgexit);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(LoginAct.class, started(m));
		assertTrue(m.isFinishing());
		assertFalse(server.isLoggedIn(server.userId(name)));
		assertEquals(name, prefs().getString("userName", ""));
		assertEquals("pw" + n, prefs().getString("password", ""));
		assertFalse(prefs().contains("userID"));
		assertFalse(prefs().getBoolean("isLogin", false));

		// This login has remember off; BACK on the menu only asks, and the positive button closes
		// it, again keeping the name but no userID.
		MainAct again = mainAs(name, false);
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(again.isFinishing());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertEquals(name, prefs().getString("userName", ""));
		assertFalse(prefs().contains("userID"));
	}

	@Test
	public void expiredSessionLeadsToLogin() throws Exception {
		String name = user(false);
		// The application gives the certification tile a request to make later.
		apply(name);
		MainAct m = mainAs(name, false);
		// Auto login is switched off and the session is ended on the server without the app
		// knowing, so its next requests meet an expired session.
		OperateSharePreferences.getInstance().saveIsAutoLogin(false);
		http("/user/logout.json?userId=" + server.userId(name));
		// ServerConnect：-1 直接回登录页
		SuggestionActivity guide = tapGuide();
		assertOpens(LoginAct.class, started(guide));
		assertTrue(guide.isFinishing());
		// LoginTimeOut：没有免登录时带请求码打开登录页
		click(m, R.id.imgauthinfo);
		// The one-element array lets the lambda keep what it polled; the wait, up to 10000 ms,
		// skips any for-result start whose request code is not 2.
		IntentForResult[] r = new IntentForResult[1];
		AppTestRunner.idleUntil(() -> (r[0] = shadowOf(m).getNextStartedActivityForResult()) != null
				&& r[0].requestCode == 2, 10000);
		assertOpens(LoginAct.class, r[0].intent);
		// Cleared so started() below sees only the intent from the retried request.
		shadowOf(m).clearNextStartedActivities();
		// 有免登录时悄悄重新登录，再发一次原来的请求
		OperateSharePreferences.getInstance().saveIsAutoLogin(true);
		// Name and password are saved first so the silent relogin has credentials; the finally
		// turns the process-wide auto-login flag off again so later tests start without it.
		try {
			OperateSharePreferences.getInstance().saveUserName(name);
			OperateSharePreferences.getInstance().savePassword("pw" + n);
			click(m, R.id.imgauthinfo);
			assertOpens(IdentificationShop.class, started(m));
			assertTrue(server.isLoggedIn(server.userId(name)));
			assertEquals(server.userId(name), OperateSharePreferences.getInstance().getUserId());
		} finally {
			OperateSharePreferences.getInstance().saveIsAutoLogin(false);
		}
	}

	@Test
	public void gridMenuOpensScreensCallsAndLogsOut() throws Exception {
		String name = user(false);
		mainAs(name, false);
		// mainAs is used only to get a session; MainAct2 is then opened on its own with isConn
		// set.
		Intent start = new Intent().putExtra("isConn", true);
		MainAct2 m = open(MainAct2.class, start);
		GridView grid = (GridView) m.findViewById(R.id.gridView);
		Class<?>[] screens = {XiugaiInfoAct.class, XiugaimimaAct.class, UserInfoAct.class};
		for (int k = 0; k < screens.length; k++) {
			// Grid positions 2, 3 and 4 map to the three screens in order; performItemClick needs
			// an item view, so one is built from the adapter for that position.
			grid.performItemClick(grid.getAdapter().getView(k + 2, null, grid), k + 2, k + 2);
			assertOpens(screens[k], shadowOf(m).getNextStartedActivity());
		}
		click(m, R.id.img6);
		Intent call = shadowOf(m).getNextStartedActivity();
		// Unlike the MainAct dial tile, img6 starts ACTION_CALL and places the call directly.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());

		// Position 5 is logout; after confirming, the password preference is removed entirely, not
		// left as an empty string as on the MainAct paths.
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(LoginAct.class, started(m));
		assertFalse(server.isLoggedIn(server.userId(name)));
		assertEquals(name, prefs().getString("userName", ""));
		assertFalse(prefs().contains("password"));
	}

	@Test
	public void guideGoesToMenuOnlyForLiveAutoLogin() throws Exception {
		SuggestionActivity guide = tapGuide();
		// With no saved login the guide opens the login screen and passes isConn true.
		Intent login = shadowOf(guide).getNextStartedActivity();
		assertOpens(LoginAct.class, login);
		assertTrue(login.getBooleanExtra("isConn", false));

		String name = user(true);
		// Saved credentials with a live server session are not enough: without autoLogin_checked
		// the guide still goes to login.
		prefs().edit().putString("userID", server.login(name)).putString("userName", name)
				.putString("password", "pw" + n).putBoolean("isLogin", true).commit();
		guide = tapGuide();
		assertOpens(LoginAct.class, started(guide));

		// Only with autoLogin_checked also set does the guide open MainAct, again with isConn
		// true.
		prefs().edit().putBoolean("autoLogin_checked", true).commit();
		guide = tapGuide();
		Intent main = started(guide);
		assertOpens(MainAct.class, main);
		assertTrue(main.getBooleanExtra("isConn", false));
	}

	/** A server that takes the connection and never answers: both request builders give up after their timeouts. */
	@Test
	public void requestsToASilentServerTimeOut() throws Exception {
		// Backlog 5 on loopback lets connections complete at the socket level while nothing ever
		// reads or replies; try-with-resources closes it once both failure callbacks have fired.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			String host = "http://127.0.0.1:" + silent.getLocalPort();
			List<Integer> byPath = new ArrayList<>(), byUrl = new ArrayList<>();
			// Both failure callbacks only record the code; the wait passes once each list has an
			// entry and fails after 20000 ms if either request hangs.
			NetRequest.JsonPost(RuntimeEnvironment.getApplication(), "GET", host, "/user/login_send_msg.json",
					new HashMap<>(), r -> {}, (code, msg) -> byPath.add(code));
			new GetRequestComplete(RuntimeEnvironment.getApplication(), host + "/user/login_state.json?userId=1", r -> {},
					(code, msg) -> byUrl.add(code)).execute();
			AppTestRunner.idleUntil(() -> !byPath.isEmpty() && !byUrl.isEmpty(), 20000);
		}
	}

	/** A server that answers with a page, not JSON: the login shows the server error instead of crashing. */
	@Test
	public void loginAnsweredWithAPageNotJsonShowsServerError() throws Exception {
		server.stop();
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		page.createContext("/", ex -> {
			// Every path gets status 200 with an HTML body, so only reading the body as JSON
			// fails, not the status.
			byte[] b = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		page.start();
		try {
			LoginAct a = loginScreen();
			type(a, R.id.username, "shop0");
			type(a, R.id.password, "pw0");
			click(a, R.id.login);
			toast(a.getString(R.string.err_server));
		} finally {
			page.stop(0);
			server = StubServer.start();
		}
	}
}
