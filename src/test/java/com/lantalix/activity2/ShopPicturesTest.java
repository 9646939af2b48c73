/*
 * Drives the shop picture screens against the StubServer. Each test gets a fresh logged-in
 * account, then adds pictures by tapping the grid's add tile and answering the camera or gallery
 * request with a JPEG file. It checks tile counts, toasts and what the server stored. Picture
 * sizes tell the pictures apart and show rotation, and they are read back by decoding only the
 * bounds. Two tests hold the server's monitor while acting, so the server's answer arrives only
 * after the screen has moved on or closed. The description editor, the three onboarding steps and
 * a sample image pager are covered too.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.example.bitmapfundemp.MainActivity;
import com.lantalix.AppTestRunner;
import com.lantalix.tool.Tool;
import com.lantalix.tool.UploadPic;

import java.io.File;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** 店铺图片、商户描述、开店三步和图片翻页示例，对着 stand-in 服务器 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopPicturesTest extends ScreenTestSupport {
	/**
	 * Static because JUnit makes a new instance for each test; it counts across the class, so each
	 * test gets a new account name and phone number.
	 */
	private static int n;
	private String name, userId;

	@Before
	public void account() {
		// With mounted storage getExternalCacheDir returns a directory, and the gallery picks are
		// written into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// For example, n = 3 gives the name pic3 and the phone 13900000003, because %04d pads n to
		// four digits.
		name = "pic" + (++n);
		server.addUser(name, "pw123456", String.format("1390000%04d", n), null, true);
		userId = logIn(name);
	}

	// ---- helpers ----

	/** Runs the main looper 20 ms on. */
	private static void idleBriefly() {
		// Advances the looper clock 20 ms and runs what falls due, so short delayed work posted by
		// a click also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A w x h JPEG as the camera or the gallery leaves it. */
	private static File jpeg(File f, int w, int h) throws Exception {
		// The green channel 40 + n varies with the account counter; the tests compare only sizes.
		return jpeg(f, w, h, Color.rgb(200, 40 + n, 60));
	}

	private static String size(byte[] b) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decodes only the header, so outWidth and outHeight are filled without building a bitmap.
		// Bytes that are not an image leave them at -1, which gives "-1x-1".
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, o);
		return o.outWidth + "x" + o.outHeight;
	}

	private static String size(File f) throws Exception {
		return size(Files.readAllBytes(f.toPath()));
	}

	private static String size(ImageView v) {
		Drawable d = v.getDrawable();
		// An empty string while the view has no bitmap, so a wait for a size such as "42x20" just
		// keeps polling.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() + "x"
				+ ((BitmapDrawable) d).getBitmap().getHeight() : "";
	}

	private static void clickAndIdle(Activity a, int id) {
		// Fails the test when the view has no click listener; the short idle then runs what the
		// click posted.
		clickHandled(a, id);
		idleBriefly();
	}

	private static void confirm() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button answers the latest dialog; the tests call this right after a tap
		// that asks to delete a picture.
		assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		idleBriefly();
	}

	/** Taps tile i of the picture grid. */
	private static void tile(Activity a, int i) {
		GridView g = (GridView) a.findViewById(R.id.gridView1);
		// getChildAt counts only the grid's laid-out children, so i must be a tile on screen; the
		// click goes to the tile's image view, not to the grid item.
		assertTrue(g.getChildAt(i).findViewById(R.id.imageView1).performClick());
		idleBriefly();
	}

	private static int tiles(Activity a) {
		// The count includes the add tile while it is shown: three pictures give 4.
		return ((GridView) a.findViewById(R.id.gridView1)).getAdapter().getCount();
	}

	/** Taps the add tile (the last one), then takes a w x h picture with the camera or the gallery. */
	private static File pick(Activity a, boolean camera, int w, int h) throws Exception {
		// The add tile is the last item, so with three pictures this taps index 3 of 4.
		tile(a, tiles(a) - 1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(popup.getContentView().findViewById(camera ? R.id.camera : R.id.content).performClick());
		// The screen's request. Its intent goes back with the result so Robolectric can match it
		// to the request code.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		File f;
		if (camera) {
			// Camera: the screen names the output file in EXTRA_OUTPUT, so the picture is written
			// there and the result carries no data.
			f = jpeg(new File(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h);
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		} else {
			// Gallery: nanoTime gives each pick a new file name, and the result's data Uri points
			// at it.
			f = jpeg(new File(a.getExternalCacheDir(), "g" + System.nanoTime() + ".jpg"), w, h);
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the camera names its files by the time
		return f;
	}

	private static UploadPics uploadPics() {
		return open(UploadPics.class);
	}

	/** Pictures put on the server as UploadPic does; returns their simg_codes. */
	private List<String> serverPictures(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Widths 40, 41 and 42 make each server picture recognisable; the third one is the
			// 42x20 that the grid test waits for.
			File f = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "s" + i + ".jpg"), 40 + i, 20);
			// run() is called on the test thread, so each upload has finished before the next one
			// starts.
			new UploadPic(RuntimeEnvironment.getApplication(), f.getPath(), userId).run();
		}
		// The tests rely on this key order following upload order: index 0 is the 40x20 picture
		// and index 2 is the 42x20 one.
		return new ArrayList<String>(server.shopPictures(name).keySet());
	}

	// ---- tests ----

	/** UploadPics: camera and gallery pictures, preview, upload one after another. */
	@Test
	public void uploadsPicturesOneAfterAnother() throws Exception {
		UploadPics a = uploadPics();
		// Uploading with no pictures only shows a toast; the server gets nothing.
		clickAndIdle(a, R.id.upload);
		assertEquals("请添加图片再上传", latestToast());
		pick(a, true, 64, 48);
		assertEquals(View.VISIBLE, a.findViewById(R.id.show).getVisibility());
		clickAndIdle(a, R.id.back);
		pick(a, false, 64, 48);
		clickAndIdle(a, R.id.back);
		pick(a, false, 48, 64);
		// Three pictures plus the add tile give the 4 tiles asserted next.
		clickAndIdle(a, R.id.yes);
		assertEquals(4, tiles(a));
		clickAndIdle(a, R.id.upload);
		toast("上传成功");
		assertEquals(3, server.shopPictures(name).size());
		// After the upload the grid holds only the add tile again.
		assertEquals(1, tiles(a));
	}

	/** Eight pictures at most: the eighth takes the add tile's place; deleting one brings it back. */
	@Test
	public void holdsEightPicturesAtMost() throws Exception {
		UploadPics a = uploadPics();
		// The eighth pick takes the add tile's place, so the count stays 8 instead of becoming 9.
		for (int i = 0; i < 8; i++) {
			pick(a, false, 32, 24);
			clickAndIdle(a, R.id.back);
		}
		assertEquals(8, tiles(a));
		// Tile 7 is a picture now, so tapping it asks for a delete instead of opening the popup.
		tile(a, 7);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing()); // a picture, not the add tile
		confirm();
		// Seven pictures plus the add tile that came back: still 8.
		assertEquals(8, tiles(a));
	}

	/** Eight pictures (no add tile) are all kept when the screen is recreated, e.g. on rotation. */
	@Test
	public void keepsEightPicturesWhenRecreated() throws Exception {
		ActivityController<UploadPics> c = Robolectric.buildActivity(UploadPics.class).setup();
		for (int i = 0; i < 8; i++) {
			pick(c.get(), false, 32, 24);
			clickAndIdle(c.get(), R.id.back);
		}
		// recreate() destroys the activity and builds it again from its saved state; all eight
		// pictures must survive, still with no add tile.
		UploadPics a = c.recreate().get();
		assertEquals(8, tiles(a));
		clickAndIdle(a, R.id.upload);
		toast("上传成功");
		assertEquals(8, server.shopPictures(name).size());
	}

	/** A tapped tile deletes its own picture; the preview's delete removes the page shown, not the last one. */
	@Test
	public void deletesFromGridAndFromPreview() throws Exception {
		UploadPics a = uploadPics();
		// Widths 30 to 33 tag the four pictures; tile 1 is the 31x20 one, deleted next.
		for (int w = 30; w < 34; w++) {
			pick(a, false, w, 20);
			clickAndIdle(a, R.id.back);
		}
		tile(a, 1);
		confirm();
		assertEquals(4, tiles(a));
		pick(a, false, 34, 20);
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		// The fifth pick's preview opens on its own page, index 3 of the four pictures then held.
		assertEquals(3, pager.getCurrentItem());
		// Page 1 holds 32x20. Deleting it must leave 30, 33 and 34, and that proves the shown page
		// was removed, not the last one.
		pager.setCurrentItem(1);
		clickAndIdle(a, R.id.delete);
		confirm();
		assertEquals("3", text(a, R.id.items));
		clickAndIdle(a, R.id.back);
		clickAndIdle(a, R.id.upload);
		toast("上传成功");
		StringBuilder sizes = new StringBuilder();
		for (String url : server.shopPictures(name).values()) sizes.append(size(server.image(url))).append(' ');
		assertEquals("30x20 33x20 34x20 ", sizes.toString());
	}

	/** The preview turns the shown picture; "save" writes it over the picture and the copy that is uploaded. */
	@Test
	public void previewRotatesAndSaves() throws Exception {
		UploadPics a = uploadPics();
		File f = pick(a, false, 60, 20);
		// One right turn and two left turns give a net quarter turn, so 60x20 becomes 20x60.
		clickAndIdle(a, R.id.btn_right);
		clickAndIdle(a, R.id.btn_left);
		clickAndIdle(a, R.id.btn_left);
		clickAndIdle(a, R.id.yes);
		assertEquals("20x60", size(f));
		// The cache copy with the same file name must be rewritten too.
		assertEquals("20x60", size(new File(a.getCacheDir(), f.getName())));
		clickAndIdle(a, R.id.upload);
		toast("上传成功");
		assertEquals("20x60", size(server.image(server.shopPictures(name).values().iterator().next())));
	}

	/** PicsShowAct: the shop's pictures in the grid; ShowPicActivity pages, deletes one, turns and saves another. */
	@Test
	public void gridShowsDeletesAndUpdatesPictures() throws Exception {
		PicsShowAct none = open(PicsShowAct.class);
		// The server has no pictures yet, so the empty placeholder becomes visible.
		AppTestRunner.idleUntil(() -> none.findViewById(R.id.nopic_imageview).getVisibility() == View.VISIBLE, 10000);
		List<String> codes = serverPictures(3);
		PicsShowAct p = open(PicsShowAct.class);
		GridView grid = (GridView) p.findViewById(R.id.gridView1);
		AppTestRunner.idleUntil(() -> grid.getAdapter().getCount() == 3, 10000);
		assertEquals(View.GONE, p.findViewById(R.id.nopic_imageview).getVisibility());
		// getView builds a new tile for position 2, and its image arrives later; 42x20 is the
		// third server picture.
		ImageView third = (ImageView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.imageView1);
		AppTestRunner.idleUntil(() -> "42x20".equals(size(third)), 10000);

		// Item 1 opens ShowPicActivity on page 1, which the screen shows as "2" of "3".
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent show = shadowOf(p).getNextStartedActivity();
		assertOpens(ShowPicActivity.class, show);
		ShowPicActivity s = open(ShowPicActivity.class, show);
		ViewPager pager = (ViewPager) s.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2", text(s, R.id.item));
		assertEquals("3", text(s, R.id.items));
		clickAndIdle(s, R.id.delete);
		confirm();
		toast("图片删除成功!");
		// Deleting the middle picture leaves the first and third codes, in order.
		assertEquals(codes.get(0) + codes.get(2), String.join("", server.shopPictures(name).keySet()));
		assertEquals("2", text(s, R.id.items));

		// mArrayList holds PicsShowAct's page views. After the delete the current page shows the
		// 42x20 picture.
		ImageView last = (ImageView) PicsShowAct.mArrayList.get(pager.getCurrentItem());
		AppTestRunner.idleUntil(() -> "42x20".equals(size(last)), 10000);
		// A right turn makes the page 20x42. Then yes saves it to the server and closes the
		// screen, and the other picture keeps 40x20.
		clickAndIdle(s, R.id.btn_right);
		assertEquals("20x42", size(last));
		clickAndIdle(s, R.id.yes);
		toast("图片修改成功");
		assertTrue(s.isFinishing());
		assertEquals("20x42", size(server.image(server.shopPictures(name).get(codes.get(2)))));
		assertEquals("40x20", size(server.image(server.shopPictures(name).get(codes.get(0)))));
	}

	/** The preview's delete answered after a swipe to another page: the deleted picture leaves the lists. */
	@Test
	public void previewDeleteAnsweredAfterSwipe() throws Exception {
		List<String> codes = serverPictures(3);
		open(PicsShowAct.class);
		AppTestRunner.idleUntil(() -> PicsShowAct.mArraySimg_code.size() == 3, 10000);
		// EXTRA_IMAGE 1 opens the preview on the second picture.
		ShowPicActivity s = open(ShowPicActivity.class, new Intent().putExtra(ShowPicActivity.EXTRA_IMAGE, 1));
		clickAndIdle(s, R.id.delete);
		// While the test holds the server's monitor, the delete reply waits until the pager is on
		// page 2. The picture shown when delete was pressed must still be the one removed.
		synchronized (server) { // the server answers after the swipe
			confirm();
			((ViewPager) s.findViewById(R.id.viewPager)).setCurrentItem(2);
		}
		toast("图片删除成功!");
		assertEquals(codes.get(0) + codes.get(2), String.join("", PicsShowAct.mArraySimg_code));
	}

	/** The grid's list answered after PicsShowAct has closed: dropped, no crash. */
	@Test
	public void gridListAnsweredAfterLeaving() throws Exception {
		serverPictures(2);
		ActivityController<PicsShowAct> c = Robolectric.buildActivity(PicsShowAct.class);
		Dialog loading;
		// The screen is set up and destroyed while the server cannot answer, so the picture list
		// arrives after the activity is gone.
		synchronized (server) { // the server answers after the screen is gone
			c.setup();
			loading = ShadowDialog.getLatestDialog();
			c.pause().stop().destroy();
		}
		// The loading dialog must still go away, and running the looper afterwards must not throw.
		AppTestRunner.idleUntil(() -> !loading.isShowing(), 10000);
		idle();
	}

	/** XiugaiShangHuInfoAct: shows the stored description and saves an edited one (lines kept as "@n"). */
	@Test
	public void editsShopDescription() throws Exception {
		// Stores the old description through the API directly, with "@n" between its lines.
		http("/shop/info_introduct_update.json?userId=" + userId + "&s_desc="
				+ URLEncoder.encode("旧的介绍@n第二行", "UTF-8"));
		XiugaiShangHuInfoAct a = open(XiugaiShangHuInfoAct.class);
		EditText d = (EditText) a.findViewById(R.id.business_detail_description);
		// The screen shows each "@n" as a newline.
		AppTestRunner.idleUntil(() -> d.getText().toString().equals("旧的介绍\n第二行"), 10000);
		d.setText("老街面馆\n营业时间 9:00-21:00 & 外卖");
		clickAndIdle(a, R.id.btn_submit);
		assertEquals("商户信息已成功修改", latestToast());
		assertTrue(a.isFinishing());
		// The newline goes back as "@n", and the "&" and ":" arrive unchanged.
		assertEquals("老街面馆@n营业时间 9:00-21:00 & 外卖", server.shopDescription(name));
		XiugaiShangHuInfoAct b = open(XiugaiShangHuInfoAct.class);
		EditText e = (EditText) b.findViewById(R.id.business_detail_description);
		AppTestRunner.idleUntil(() -> e.getText().toString().equals("老街面馆\n营业时间 9:00-21:00 & 外卖"), 10000);
	}

	/** With the server down, the description upload throws the connect exception it declares, not a silent null. */
	@Test
	public void descriptionUploadToAServerThatIsDownThrowsConnectException() throws Exception {
		// Stopping the shared server makes the connection fail. The finally block starts a new
		// server so that the following tests and stopServer still have one.
		server.stop();
		try {
			Tool.HttpContent("老街面馆", userId);
			fail();
		} catch (ConnectException expected) {
		} finally {
			server = StubServer.start();
		}
	}

	/** Logs in on LoginAct with the account's password; returns the screen it starts, asserted to be this one. */
	private Intent logInTo(Class<?> screen) throws Exception {
		LoginAct a = open(LoginAct.class);
		type(a, R.id.username, name);
		type(a, R.id.password, "pw123456");
		click(a, R.id.login);
		// Waits for the screen that LoginAct starts once the server has answered the login.
		Intent i = started(a);
		assertOpens(screen, i);
		assertTrue(a.isFinishing());
		return i;
	}

	/**
	 * Onboarding, each step reached by logging in: OnlineFirst uploads its pictures, OnlineSecond sends phone and
	 * description, OnlineThird waits.
	 */
	@Test
	public void walksTheOnboardingSteps() throws Exception {
		// Step 1 on the server makes the login lead to OnlineFirst.
		server.setStep(name, 1);
		OnlineFirst f = open(OnlineFirst.class, logInTo(OnlineFirst.class));
		// Four camera picks, with no back press; tapping tile 3 then opens a dialog, which shows
		// that four is this screen's limit.
		for (int i = 0; i < 4; i++) pick(f, true, 48, 32);
		assertEquals(4, tiles(f));
		tile(f, 3);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing()); // four pictures: no add tile left
		clickAndIdle(f, R.id.upload);
		toast("上传成功");
		assertEquals(4, server.shopPictures(name).size());
		// The upload starts OnlineSecond and finishes OnlineFirst.
		Intent next = shadowOf(f).getNextStartedActivity();
		assertOpens(OnlineSecond.class, next);
		assertTrue(f.isFinishing());
		while (shadowOf(f).getNextStartedActivity() != null); // the picks' camera intents: not OnlineSecond's next screen

		// Logging in again now leads to OnlineSecond, because the upload moved the account on a
		// step.
		OnlineSecond s = open(OnlineSecond.class, logInTo(OnlineSecond.class));
		type(s, R.id.phonenum, "0351-7654321");
		type(s, R.id.business_detail_description, "老街面馆 三十年老店 & 早点");
		clickAndIdle(s, R.id.btn_submit);
		next = started(s);
		assertOpens(OnlineThird.class, next);
		assertEquals("老街面馆 三十年老店 & 早点", server.shopDescription(name));
		// The typed phone is stored as shop_tel, and the account is now at bs_step 3, which leads
		// the next login to OnlineThird.
		assertEquals("0351-7654321", server.account(name, false).get("shop_tel"));
		assertEquals(3, server.account(name, false).get("bs_step"));

		OnlineThird t = open(OnlineThird.class, logInTo(OnlineThird.class));
		clickAndIdle(t, R.id.backtologin);
		assertOpens(LoginAct.class, shadowOf(t).getNextStartedActivity());
		assertTrue(t.isFinishing());
	}

	/** OnlineFirst: four pictures (no add tile) are all kept when the screen is recreated, e.g. on rotation. */
	@Test
	public void onlineFirstKeepsFourPicturesWhenRecreated() throws Exception {
		ActivityController<OnlineFirst> c = Robolectric.buildActivity(OnlineFirst.class).setup();
		for (int i = 0; i < 4; i++) pick(c.get(), true, 48, 32);
		// Recreating with four pictures must keep all of them and show no add tile.
		OnlineFirst f = c.recreate().get();
		assertEquals(4, tiles(f));
		clickAndIdle(f, R.id.upload);
		toast("上传成功");
		assertEquals(4, server.shopPictures(name).size());
	}

	/** The image pager sample: pages through the picture store's pictures. */
	@Test
	public void samplePagerShowsServedPictures() throws Exception {
		MainActivity m = open(MainActivity.class);
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		// Clicking R.id.text fills the pager with 15 pictures.
		clickAndIdle(m, R.id.text);
		assertEquals(15, pager.getAdapter().getCount());
		// Waits until three page views exist and the first and third of them show an 80x60 bitmap.
		AppTestRunner.idleUntil(() -> pager.getChildCount() == 3 && "80x60".equals(page(pager, 0))
				&& "80x60".equals(page(pager, 2)), 10000);
		pager.setCurrentItem(5);
		// After the jump to page 5, the newest child must also load its 80x60 picture.
		AppTestRunner.idleUntil(() -> "80x60".equals(page(pager, pager.getChildCount() - 1)), 10000);
	}

	private static String page(ViewGroup pager, int child) {
		// The size of the bitmap on a page view, or "" until it has loaded.
		return size((ImageView) pager.getChildAt(child).findViewById(R.id.imageView));
	}
}
