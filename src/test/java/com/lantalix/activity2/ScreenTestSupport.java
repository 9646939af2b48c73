/*
 * Gives the screen tests one StubServer per test class, started before the class's first test and
 * stopped after its last. It also gives helpers that open activities through Robolectric, type
 * into views, click them and read them. The waiting helpers poll the main looper with
 * AppTestRunner.idleUntil, with WAIT_MS as the limit, so work the app does on other threads can
 * finish first. An after-each hook resets the WeChat wallet and the camera picture a test may set.
 * The picture helpers write JPEG and QR code files, and MediaScanner answers the camera intent's
 * provider call with the file it was given.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lantalix.AppTestRunner;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * What the screen tests share: the stand-in server, started once per test class, and the small helpers that drive
 * a screen and wait for the app's network threads. Not a test itself; the test classes extend it.
 */
public abstract class ScreenTestSupport {
	/** How long a helper waits for something the app does on its network threads. */
	private static final long WAIT_MS = 20000;

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	/**
	 * Stops whatever server the field holds at the end, which is the replacement if a test
	 * restarted it.
	 */
	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Puts back the stand-ins a test may have set: no WeChat wallet, no picture before the camera. */
	@After
	public void unplugStandIns() {
		// Runs after every test, so a wallet or a camera picture set in one test cannot reach the
		// next test of the same class.
		WXAPIFactory.setTestWallet(false, 0);
		CaptureActivity.setCameraPicture(null);
	}

	/** The app's "userInfo" preferences. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** Logs the account in on the server and keeps its userID in "userInfo" as the app does; returns the userID. */
	protected static String logIn(String name) {
		String userId = server.login(name);
		// commit rather than apply, so the userID is already written when the helper returns and a
		// screen opened next finds it.
		prefs().edit().putString("userID", userId).commit();
		return userId;
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		// Runs only the tasks due at the current looper clock time; tasks posted with a delay stay
		// queued until the clock is advanced.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() drives the activity through create, start, resume and becoming visible, so the
		// returned screen already has its layout. A null intent leaves the intent to Robolectric.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the next activity this screen starts (given the application: that any screen starts). */
	protected static Intent started(ContextWrapper context) throws Exception {
		// A one-element array because the lambda can only write through an effectively final
		// reference; it carries the intent out of the polling condition.
		Intent[] box = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each poll consumes at most one
		// start. The condition is true on the first non-null intent.
		AppTestRunner.idleUntil(() -> (box[0] = shadowOf(context).getNextStartedActivity()) != null, WAIT_MS);
		return box[0];
	}

	/** Waits for the next activity any screen starts. */
	protected static Intent started() throws Exception {
		return started(RuntimeEnvironment.getApplication());
	}

	protected static void assertOpens(Class<?> screen, Intent intent) {
		// Compares only the component's class name, so extras are not checked. An intent with no
		// component throws a NullPointerException here.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Waits until the latest toast is this text. */
	protected static void toast(String text) throws Exception {
		// Only the latest toast counts: an earlier toast with this text that was followed by
		// another one never satisfies the wait.
		AppTestRunner.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT_MS);
	}

	/** The latest toast's text ("null" when there is none), once the main looper has run what is due. */
	protected static String latestToast() {
		idle();
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		// The cast to TextView also covers EditText and Button, which extend it. An id missing
		// from the layout gives null and a NullPointerException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		// Ignores performClick's result; clickHandled is the variant that asserts a listener took
		// the click.
		a.findViewById(id).performClick();
	}

	/** Clicks the view and asserts that it took the click (has a click listener). */
	protected static void clickHandled(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Clicks a button of the latest AlertDialog; the dialog only posts the click to the main looper, so run it. */
	protected static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Calls the stand-in server's API directly, as a request of some other client would. */
	protected static void http(String pathAndQuery) throws Exception {
		// Reads the whole body so the server has fully handled the request before the test goes
		// on; the body itself is dropped.
		try (InputStream in = new URL("http://api.shop.example" + pathAndQuery).openStream()) {
			in.readAllBytes();
		}
	}

	/** The page that the screen's WebView last loaded, fetched from the stand-in server. */
	protected static String page(Activity a, int webView) throws Exception {
		// The URL is the one the activity passed to the WebView, and the test fetches it again
		// itself; the content is not read from the WebView.
		String url = shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Writes a width x height JPEG of one colour into f, as the camera or the gallery leaves it. */
	protected static File jpeg(File f, int width, int height, int color) throws Exception {
		// mkdirs so a path under a camera or cache directory that does not exist yet still works.
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 90 is lossy, so pixels may drift from color; only the width and height
		// are exact.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** A size x size PNG of the QR code for content, for the camera stand-in to look at. */
	protected static File qrCodePicture(String content, int size) throws Exception {
		// The matrix is size x size, and a true cell marks a dark module; the loop paints it black
		// (0) and every other cell white (0xFFFFFF).
		BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		// createTempFile picks a new name on each call, so two QR pictures never overwrite each
		// other.
		File f = File.createTempFile("qrcode", ".png");
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * The device's media scanner, which a camera intent with a file:// output asks first (apps below target 30):
	 * answers with that file. Set it up with Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY).
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		/**
		 * Only call is used; these are the overrides ContentProvider requires, and they report no
		 * rows and no changes.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
