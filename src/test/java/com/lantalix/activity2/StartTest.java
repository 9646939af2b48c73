/*
 * Drives LoadAct, the launch screen, against the inherited test server, and covers each outcome of
 * its version check: no update, an optional update that is downloaded and installed, an update put
 * off or forced, and no network. Each test first sets the version the server reports, with its
 * forced flag and release notes, and then opens the activity. It waits on the main looper for the
 * image or the dialog, then checks which activity or service was started. Time runs on
 * Robolectric's looper clock, so each test crosses a delay with idleFor instead of sleeping.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.lantalix.AppTestRunner;
import com.lantalix.server.DownloadService;
import com.lantalix.tool.MyApplication;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: LoadAct asks the server for the current version, then leads to the login screen. */
@RunWith(AppTestRunner.class)
public class StartTest extends ScreenTestSupport {
	/**
	 * The intent a home-screen launcher sends, so LoadAct starts as it would on a real tap of the
	 * app icon.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	@Test
	public void noNewerVersionShowsTheStartupImageThenTheLoginScreen() throws Exception {
		// Version 1 is not newer than the installed version, and the update is not forced, so no
		// dialog should appear.
		server.setVersion("1", false, "");
		final LoadAct load = open(LoadAct.class, launcher());
		AppTestRunner.idleUntil(() -> load.findViewById(R.id.advertisement_image).getVisibility() == View.VISIBLE, 10000);
		assertNull(shadowOf(load).peekNextStartedActivity()); // the image stays two seconds on the clock, the main thread free
		// Moving the clock exactly two seconds fires the delayed hand-over that the assertion just
		// above proved had not happened yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(load).getNextStartedActivity();
		assertOpens(LoginAct.class, next);
		// isConn is true here because the network is up, unlike in
		// offlineGoesToTheLoginScreenAfterASecond.
		assertTrue(next.getBooleanExtra("isConn", false));
		assertTrue(load.isFinishing());

		// Opening the login screen from the captured intent checks that it inflates with its
		// username field and login button.
		LoginAct login = open(LoginAct.class, next);
		assertNotNull(login.findViewById(R.id.username));
		assertNotNull(login.findViewById(R.id.login));
	}

	@Test
	public void newerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
		// version codes compare as numbers: with 9 installed, 10 is newer
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lantalix.activity2").versionCode = 9;
		// In the source, "\\n" is a backslash followed by n. The dialog is expected to show a real
		// line break (the check at 65), so LoadAct must turn the escaped pair into a newline.
		server.setVersion("10", false, "修复转账 & 地址问题\\n提升速度");
		final LoadAct load = open(LoadAct.class, launcher());
		AppTestRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复转账 & 地址问题\n提升速度", shadowOf(dialog).getMessage().toString());
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals("稍后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// Accepting the update records the download URL on the application and starts
		// DownloadService.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		MyApplication app = MyApplication.getAppContext();
		assertTrue(app.getUpdateUrl().startsWith("http://static.shop.example/"));
		Intent service = shadowOf(app).getNextStartedService();
		if (!DownloadService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(app).getNextStartedService(); // the first one is MyApplication's LocationService
		}
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The login screen opens straight away, without waiting for the download.
		assertOpens(LoginAct.class, shadowOf(load).getNextStartedActivity());

		// Robolectric records started services but does not run them, so the test builds
		// DownloadService from the captured intent and delivers one start command itself.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		// isDownload turning false marks the end of the download. Only then can the file and the
		// install intent be checked.
		AppTestRunner.idleUntil(() -> !app.isDownload(), 10000);
		File apk = new File(app.getExternalFilesDir(null), "update.apk");
		assertTrue(apk.length() > 0);
		// Once the download is written to update.apk, the application starts the package installer
		// on that exact path.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void laterGoesOnAndForcedUpdateOnlyLetsTheUserLeave() throws Exception {
		server.setVersion("3", false, "新版本");
		LoadAct load = open(LoadAct.class, launcher());
		AppTestRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// In a non-forced dialog, the negative button ("later") just continues to the login
		// screen.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertOpens(LoginAct.class, shadowOf(load).getNextStartedActivity());

		ShadowAlertDialog.reset(); // else the wait below sees the dialog just closed, not the new one
		// The same version, now forced: the dialog can no longer be cancelled, and its negative
		// button becomes the exit button.
		server.setVersion("3", true, "必须更新");
		final LoadAct forced = open(LoadAct.class, launcher());
		AppTestRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// Leaving from a forced update finishes LoadAct and starts nothing, so the user cannot get
		// past the update.
		assertTrue(forced.isFinishing());
		assertEquals(null, shadowOf(forced).getNextStartedActivity());
	}

	@Test
	public void offlineGoesToTheLoginScreenAfterASecond() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline, so LoadAct skips the server
		// check.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<LoadAct> controller = Robolectric.buildActivity(LoadAct.class, launcher()).setup();
		LoadAct load = controller.get();
		// At 900 ms nothing has started yet. At 1100 ms in total, the login screen has started, so
		// the offline delay lies between the two, about one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(null, shadowOf(load).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertOpens(LoginAct.class, shadowOf(load).getNextStartedActivity());
	}
}
