/*
 * Covers certification of an existing shop application: the tile on the main screen, the status
 * screen that shows and resubmits a refused or pending application, and the screen that uploads
 * the photos of an incomplete one. applicant prepares the server side through the same JSON
 * endpoints the app calls, and logs the account in through the preferences, so every screen starts
 * from a known state. pick drives the photo popup and answers the camera or gallery request with a
 * small generated JPEG. Tests use idleUntil to wait for the app's background picture and upload
 * work, then check both the screen and the application the server stored.
 */
package com.lantalix.activity2;

import static com.lantalix.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lantalix.AppTestRunner;
import com.lantalix.entity.ApplyShopInfo;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertifyShopTest extends ScreenTestSupport {
	/**
	 * Set by applicant for the latest prepared applicant; a test that calls applicant again
	 * replaces both.
	 */
	private String tel, applyCode;

	@Before
	public void mediaProvider() {
		// Registers MediaScanner as the provider for the MediaStore authority before each test, so
		// the app's media queries about picked pictures have a provider to answer them.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** A logged-in user whose application (made through apply_new) is in the given state. */
	private void applicant(String state, String remark, boolean certified) throws Exception {
		// Uses a fixed latitude and longitude, so the application passes the coordinate check
		// unless a test passes an empty point.
		applicant(state, remark, certified, "&latitude=37.8&longitude=112.5");
	}

	/** The same, with the map point's query part given ("" for an application stored without one). */
	private void applicant(String state, String remark, boolean certified, String point) throws Exception {
		String name = "cert" + System.nanoTime();
		// Eight digits from the microsecond clock follow 139. For example 123456789012
		// microseconds gives 56789012 and the number 13956789012.
		tel = String.format("139%08d", (System.nanoTime() / 1000) % 100000000);
		server.addUser(name, "pw123456", tel, null, certified);
		// Writing userID and isLogin directly logs the account in without the login screen.
		prefs().edit().putString("userID", server.login(name)).putBoolean("isLogin", true).commit();
		// The verification code is requested first because apply_new is sent with the code the
		// server then holds for this number.
		http("/shop/apply_verification_code.json?tel=" + tel);
		http("/shop/apply_new.json?store_name=" + enc("老街面馆") + "&s_name=" + enc("太原老街餐饮有限公司")
				+ "&s_link_name=" + enc("王芳") + "&s_type=" + enc("餐饮美食") + "&s_address=" + enc("小店区长风街1号")
				+ "&s_province=" + enc("山西省") + "&s_city=" + enc("太原市") + "&s_district=" + enc("小店区")
				+ point + "&s_tel=" + tel + "&s_code=" + server.smsCode(tel));
		List<String> codes = server.applyCodes();
		// The last code in the list is taken as the one apply_new just created.
		applyCode = codes.get(codes.size() - 1);
		// The state and remark are then set to what the test needs.
		server.setApplyState(applyCode, state, remark);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Opens the photo popup of a slot and picks a picture with the camera or (camera false) the gallery. */
	private static void pick(Activity a, int layer, boolean camera, int color) throws Exception {
		clickHandled(a, layer);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's camera button, or its content button for the gallery, must take the click.
		assertTrue(popup.getContentView().findViewById(camera ? R.id.camera : R.id.content).performClick());
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		Intent req = r.intent;
		// Camera requests use code 1 and gallery requests use 103.
		assertEquals(camera ? 1 : 103, r.requestCode);
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
			Uri out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The picture is written to the output Uri the app passed, so the camera result
			// carries no data.
			jpeg(new File(out.getPath()), 64, 48, color);
			shadowOf(a).receiveResult(req, Activity.RESULT_OK, null);
		} else {
			// A gallery answer is a file Uri in the result's data.
			File f = jpeg(new File(a.getExternalCacheDir(), "gallery" + color + ".jpg"), 64, 48, color);
			shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
	}

	private static boolean hasImage(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// Only a BitmapDrawable with a bitmap counts, so an empty slot reads false.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean isJpeg(Object url) {
		byte[] b = server.image(String.valueOf(url));
		// Checks that what the server stored at that url starts with the JPEG marker bytes FF D8;
		// no stored image gives false.
		return b != null && b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
	}

	/** Whether the uploaded picture at url is about the given colour (JPEG shifts it a little). */
	private static boolean looksLike(Object url, int color) {
		byte[] b = server.image(String.valueOf(url));
		Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
		int p = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
		// Compares only the centre pixel and allows each channel to differ by under 40; for
		// example a decoded (230, 10, 5) still matches Color.RED.
		return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
				&& Math.abs(Color.blue(p) - Color.blue(color)) < 40;
	}

	/** Runs the main looper for a while, letting the app's picture threads finish. */
	private static void settle() throws Exception {
		// Idles for at least two seconds of wall time, bounded by a five-second timeout, for work
		// that leaves no visible sign to wait for.
		long end = System.currentTimeMillis() + 2000;
		idleUntil(() -> System.currentTimeMillis() > end, 5000);
	}

	private Intent tile(boolean isAuth) throws Exception {
		// Opens the main screen with the given isAuth extra and taps the certification tile,
		// returning the Intent that the tap starts.
		MainAct main = open(MainAct.class, new Intent().putExtra("isAuth", isAuth).putExtra("isConn", true));
		clickHandled(main, R.id.imgauthinfo);
		return started(main);
	}

	private FoundBusinessStatus status() throws Exception {
		final FoundBusinessStatus a = open(FoundBusinessStatus.class);
		// Waits until the edit button is visible, so the screen's load has finished before the
		// test reads it.
		idleUntil(() -> shown(a, R.id.edit_button), 10000);
		return a;
	}

	// The certification tile picks the screen from the certification and the state.
	@Test
	public void tileOpensScreenByState() throws Exception {
		// A certified account whose application has passed and whose fee is paid opens the info
		// screen.
		applicant("通过", "", true);
		server.payFee(applyCode);
		Intent i = tile(true);
		assertOpens(ApplyInfoActivity.class, i);
		Activity info = open(ApplyInfoActivity.class, i);
		assertEquals("太原老街餐饮有限公司", text(info, R.id.company_textveiw));
		// The creation date is expected to be today, because the application was made during this
		// test.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(info, R.id.createdate_textveiw));
		assertEquals("一年", text(info, R.id.validity_textveiw));
		clickHandled(info, R.id.back);
		assertTrue(info.isFinishing());

		// Each later applicant call prepares and logs in a new account, so each tile tap shows the
		// screen for that state.
		applicant("未完善", "", false);
		assertOpens(IdentificationShop.class, tile(false));
		applicant("拒绝", "照片不清晰", false);
		assertOpens(FoundBusinessStatus.class, tile(false));
	}

	// A refused application is edited and resubmitted with a new code and new photos.
	@Test
	public void refusedApplicationIsResubmittedWithNewPhotos() throws Exception {
		applicant("拒绝", "营业执照不清晰", false);
		final FoundBusinessStatus a = status();
		// The status line joins the state and the remark with a comma, and the form stays hidden
		// until edit is tapped.
		assertTrue(text(a, R.id.status_tv).contains("拒绝，营业执照不清晰"));
		assertFalse(shown(a, R.id.content_ll));
		clickHandled(a, R.id.edit_button);
		assertTrue(shown(a, R.id.content_ll));
		assertEquals("老街面馆", text(a, R.id.store_name));
		assertEquals(tel, text(a, R.id.s_tel));

		clickHandled(a, R.id.getCode);
		// Resubmitting needs a fresh SMS code, so the test waits until the server holds one and
		// the success toast has appeared.
		idleUntil(() -> server.smsCode(tel) != null && "验证码发送成功，请注意查收！".equals(latestToast()), 10000);
		((TextView) a.findViewById(R.id.store_name)).setText("老街面馆二店");
		((TextView) a.findViewById(R.id.s_code)).setText(server.smsCode(tel));

		// The licence comes from the camera and the card front from the gallery, so both pick
		// paths are covered.
		pick(a, R.id.business_licence_layer, true, Color.RED);
		idleUntil(() -> hasImage(a, R.id.business_licence_img), 10000);
		pick(a, R.id.cert_identity_front_layer, false, Color.BLUE);
		idleUntil(() -> hasImage(a, R.id.cert_identity_front_img), 10000);

		clickHandled(a, R.id.sheqing);
		idleUntil(() -> text(a, R.id.status_tv).contains("待处理"), 15000);
		Map<String, Object> app = server.application(applyCode);
		assertEquals("老街面馆二店", app.get("store_name"));
		assertTrue(isJpeg(app.get("licence_img")));
		assertTrue(isJpeg(app.get("idcard_positive_img")));
		// The card back was not picked, so nothing is stored for it, and the refusal remark is
		// cleared by the resubmission.
		assertNull(app.get("idcard_negative_img"));
		assertEquals("", app.get("remark"));
	}

	// When the compressed copy cannot be written, the slot is left as it was; a later pick shows.
	@Test
	public void unwritableCopyKeepsStatusSlot() throws Exception {
		applicant("拒绝", "营业执照不清晰", false);
		final FoundBusinessStatus a = status();
		clickHandled(a, R.id.edit_button);
		// A plain file under the name of the app's copy folder stops that folder from being
		// created, so the compressed copy cannot be written.
		File folder = new File(a.getFilesDir(), "thecacheddp2");
		assertTrue(folder.createNewFile());
		pick(a, R.id.business_licence_layer, false, Color.RED);
		settle();
		// Nothing visible marks the failure, so settle waits a fixed time, and afterwards the slot
		// must still be empty.
		assertFalse(hasImage(a, R.id.business_licence_img));
		assertTrue(folder.delete());
		pick(a, R.id.business_licence_layer, false, Color.RED);
		idleUntil(() -> hasImage(a, R.id.business_licence_img), 10000);
	}

	// State branches: pending is editable, any other state is locked behind "查看详情".
	@Test
	public void statusBranchesLockOrAllowEditing() throws Exception {
		// A pending application gets an edit button; the other state checked here locks the form.
		applicant("待处理", "", false);
		FoundBusinessStatus a = status();
		assertTrue(text(a, R.id.status_tv).contains("待处理\n如需修改资料"));
		assertEquals("编辑", text(a, R.id.edit_button));

		applicant("审核通过", "", false);
		a = status();
		assertTrue(text(a, R.id.status_tv).contains("审核通过\n请等待审核，暂不可修改"));
		assertEquals("查看详情", text(a, R.id.edit_button));
		// In the locked view the form opens read-only. Submit is hidden, fields are disabled, and
		// the photo, map, scan and code buttons start no page, show no popup and request no SMS
		// code.
		clickHandled(a, R.id.edit_button);
		assertTrue(shown(a, R.id.content_ll));
		assertEquals(View.GONE, a.findViewById(R.id.sheqing).getVisibility());
		assertFalse(a.findViewById(R.id.s_name).isEnabled());
		clickHandled(a, R.id.business_licence_layer);
		clickHandled(a, R.id.getMapLatlng);
		clickHandled(a, R.id.scancode);
		clickHandled(a, R.id.getCode);
		assertNull(shadowOf(a).getNextStartedActivity());
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p == null || !p.isShowing());
		assertNull(server.smsCode(tel));
	}

	// Field checks: the first missing field in the code's order, and a wrong SMS code refused by the server.
	@Test
	public void resubmitChecksFieldsInOrder() throws Exception {
		applicant("拒绝", "资料不全", false);
		final FoundBusinessStatus a = status();
		clickHandled(a, R.id.edit_button);
		int[] ids = { R.id.s_name, R.id.store_name, R.id.s_link_name, R.id.s_code, R.id.s_address };
		String[] msgs = { "请输入企业名称", "请输入店铺名称", "请输入联系人", "请输入短信验证码", "请输入店铺地址" };
		String[] values = { "太原老街餐饮有限公司", "老街面馆", "王芳", "000000", "小店区长风街1号" };
		// Every listed field is emptied, but the phone keeps its value, so it never appears in the
		// sequence.
		for (int id : ids) ((TextView) a.findViewById(id)).setText("");
		for (int i = 0; i < ids.length; i++) {
			// Each round must name the first empty field, then fills it with a valid value, so the
			// next round names the next field.
			clickHandled(a, R.id.sheqing);
			assertEquals(msgs[i], latestToast());
			((TextView) a.findViewById(ids[i])).setText(values[i]);
		}
		clickHandled(a, R.id.sheqing);
		// "000000" passes the form check but the server refuses it, and the state stays refused.
		toast("短信验证码错误");
		assertEquals("拒绝", server.application(applyCode).get("state"));
	}

	// Photos upload one by one, a photo is deleted in the viewer, and the complete application is submitted.
	@Test
	public void incompleteApplicationIsCertifiedPhotoByPhoto() throws Exception {
		applicant("未完善", "", false);
		final IdentificationShop a = open(IdentificationShop.class);
		// The enterprise name is checked before any photo.
		clickHandled(a, R.id.sureupload);
		assertEquals("请输入企业名称", latestToast());
		((TextView) a.findViewById(R.id.s_name)).setText("太原老街餐饮有限公司");
		clickHandled(a, R.id.sureupload);
		assertEquals("需要您上传营业执照图片", latestToast());

		int[][] slots = { { R.id.business_licence_layer, R.id.business_licence_img, R.id.business_licence_probar },
				{ R.id.cert_identity_front_layer, R.id.cert_identity_front_img, R.id.cert_identity_front_probar },
				{ R.id.cert_identity_back_layer, R.id.cert_identity_back_img, R.id.cert_identity_back_probar } };
		String[] keys = { "licence_img", "idcard_positive_img", "idcard_negative_img" };
		for (int i = 0; i < 3; i++) {
			final int[] s = slots[i];
			final String key = keys[i];
			// Each slot gets its own colour: (0,200,90), (40,200,90) and (80,200,90). Slots 0 and
			// 2 use the camera and slot 1 the gallery.
			pick(a, s[0], i != 1, Color.rgb(40 * i, 200, 90));
			// Each photo uploads on its own as soon as it is picked. The wait ends when the slot
			// shows the photo, its progress bar is gone and the server holds the key, and the
			// application stays incomplete meanwhile.
			idleUntil(() -> hasImage(a, s[1]) && !shown(a, s[2]) && server.application(applyCode).get(key) != null, 15000);
			assertEquals("未完善", server.application(applyCode).get("state"));
		}

		// The viewer shows the licence; its delete clears the slot, so submitting asks for the licence again.
		clickHandled(a, R.id.business_licence_img);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertOpens(ImagePagerBusinessActivity.class, view);
		Activity viewer = open(ImagePagerBusinessActivity.class, view);
		assertEquals("1/1", text(viewer, R.id.indicator));
		assertTrue(hasImage(viewer, R.id.imageView));
		// The viewer's right button deletes the photo and finishes with RESULT_OK, which the test
		// passes back so the slot is cleared.
		clickHandled(viewer, R.id.right1);
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		shadowOf(a).receiveResult(view, Activity.RESULT_OK, null);
		assertFalse(hasImage(a, R.id.business_licence_img));
		clickHandled(a, R.id.sureupload);
		assertEquals("需要您上传营业执照图片", latestToast());

		// Re-picking the licence completes the set. Submitting then finishes the screen and opens
		// the status screen, and the server marks the application pending.
		pick(a, R.id.business_licence_layer, true, Color.YELLOW);
		idleUntil(() -> hasImage(a, R.id.business_licence_img) && !shown(a, R.id.business_licence_probar), 15000);
		clickHandled(a, R.id.sureupload);
		idleUntil(() -> a.isFinishing(), 15000);
		assertEquals("资料提交成功", latestToast());
		assertOpens(FoundBusinessStatus.class, shadowOf(a).getNextStartedActivity());
		Map<String, Object> app = server.application(applyCode);
		assertEquals("待处理", app.get("state"));
		assertEquals("太原老街餐饮有限公司", app.get("s_name"));
		for (String k : keys) assertTrue(isJpeg(app.get(k)));
	}

	// Error paths: a refused upload shows the retry label, the retry uploads again; the viewer's back keeps the photo.
	@Test
	public void failedUploadShowsRetryLabel() throws Exception {
		applicant("未完善", "", false);
		final IdentificationShop a = open(IdentificationShop.class);
		// A pending application refuses uploads, and the screen shows this as the retry label plus
		// the server's message.
		server.setApplyState(applyCode, "待处理", "");
		pick(a, R.id.cert_identity_front_layer, false, Color.GREEN);
		idleUntil(() -> shown(a, R.id.cert_identity_front_failed), 15000);
		assertFalse(shown(a, R.id.cert_identity_front_probar));
		assertEquals("申请待处理，不能修改", latestToast());

		server.setApplyState(applyCode, "未完善", "");
		// Tapping the label hides it and uploads the same picture again, which is now accepted.
		clickHandled(a, R.id.cert_identity_front_failed);
		assertFalse(shown(a, R.id.cert_identity_front_failed));
		idleUntil(() -> server.application(applyCode).get("idcard_positive_img") != null
				&& !shown(a, R.id.cert_identity_front_probar), 15000);
		assertFalse(shown(a, R.id.cert_identity_front_failed));

		clickHandled(a, R.id.cert_identity_front_img);
		Intent view = shadowOf(a).getNextStartedActivity();
		Activity viewer = open(ImagePagerBusinessActivity.class, view);
		clickHandled(viewer, R.id.left1);
		// The viewer's left button cancels, so the slot keeps its picture.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
		shadowOf(a).receiveResult(view, Activity.RESULT_CANCELED, null);
		assertTrue(hasImage(a, R.id.cert_identity_front_img));
	}

	// The identity card's compressed copy, uploaded and viewed, stays in the app's own storage.
	@Test
	public void identityPhotoCopyStaysInAppStorage() throws Exception {
		applicant("未完善", "", false);
		final IdentificationShop a = open(IdentificationShop.class);
		pick(a, R.id.cert_identity_front_layer, false, Color.CYAN);
		idleUntil(() -> server.application(applyCode).get("idcard_positive_img") != null, 15000);
		clickHandled(a, R.id.cert_identity_front_img);
		// The viewer receives the compressed copy's path, which must lie under the app's files
		// directory.
		String copy = shadowOf(a).getNextStartedActivity().getStringArrayExtra("image_urls")[0];
		assertTrue(copy, copy.startsWith(a.getFilesDir().getPath() + "/"));
		// No folder of that name may be created on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "thecacheddp2").exists());
	}

	// Two slots picked one right after the other each upload their own photo.
	@Test
	public void quickPicksUploadEachSlotsOwnPhoto() throws Exception {
		applicant("未完善", "", false);
		final IdentificationShop a = open(IdentificationShop.class);
		// The second pick follows without waiting for the first upload. Each stored picture must
		// match its own slot's colour, so the two uploads are not mixed.
		pick(a, R.id.business_licence_layer, false, Color.RED);
		pick(a, R.id.cert_identity_front_layer, false, Color.BLUE);
		idleUntil(() -> server.application(applyCode).get("licence_img") != null
				&& server.application(applyCode).get("idcard_positive_img") != null, 15000);
		assertTrue(looksLike(server.application(applyCode).get("licence_img"), Color.RED));
		assertTrue(looksLike(server.application(applyCode).get("idcard_positive_img"), Color.BLUE));
	}

	// When the compressed copy cannot be written, the slot stays empty; a later pick uploads.
	@Test
	public void unwritableCopyLeavesSlotEmpty() throws Exception {
		applicant("未完善", "", false);
		final IdentificationShop a = open(IdentificationShop.class);
		File folder = new File(a.getFilesDir(), "thecacheddp2");
		// The same blocking file as in the status-screen test; here the server must also receive
		// no licence.
		assertTrue(folder.createNewFile());
		pick(a, R.id.business_licence_layer, false, Color.RED);
		settle();
		assertFalse(hasImage(a, R.id.business_licence_img));
		assertNull(server.application(applyCode).get("licence_img"));
		assertTrue(folder.delete());
		pick(a, R.id.business_licence_layer, false, Color.RED);
		idleUntil(() -> server.application(applyCode).get("licence_img") != null, 15000);
		assertTrue(hasImage(a, R.id.business_licence_img));
	}

	// An application stored without a map point is resubmitted once the shop is marked on the map.
	@Test
	public void mapPointMarkedOnScreenLetsResubmitPass() throws Exception {
		// An empty point string makes apply_new store the application without coordinates.
		applicant("拒绝", "缺少店铺坐标", false, "");
		final FoundBusinessStatus a = status();
		clickHandled(a, R.id.edit_button);
		clickHandled(a, R.id.getCode);
		idleUntil(() -> server.smsCode(tel) != null && "验证码发送成功，请注意查收！".equals(latestToast()), 10000);
		((TextView) a.findViewById(R.id.s_code)).setText(server.smsCode(tel));
		clickHandled(a, R.id.getMapLatlng);
		ApplyShopInfo picked = new ApplyShopInfo();
		picked.setLatitude("37.86");
		picked.setLongitude("112.56");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("shopInfo", picked));
		clickHandled(a, R.id.sheqing);
		// Once the map answer is in, submitting no longer reports missing coordinates, and the
		// server stores the new latitude.
		assertFalse("店铺坐标不能为空".equals(latestToast()));
		idleUntil(() -> text(a, R.id.status_tv).contains("待处理"), 15000);
		assertEquals("37.86", server.application(applyCode).get("latitude"));
	}

	// The map and scan buttons of an editable application.
	@Test
	public void mapAndScanButtons() throws Exception {
		applicant("待处理", "", false);
		final FoundBusinessStatus a = status();
		clickHandled(a, R.id.edit_button);
		clickHandled(a, R.id.getMapLatlng);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertOpens(MapLatlng.class, map);
		// The map page is given the current application, including its store name.
		assertEquals("老街面馆", ((ApplyShopInfo) map.getParcelableExtra("shopInfo")).getStore_name());
		ApplyShopInfo picked = new ApplyShopInfo();
		picked.setLatitude("37.86");
		picked.setLongitude("112.56");
		picked.setS_address("迎泽区柳巷2号");
		shadowOf(a).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("shopInfo", picked));
		assertEquals("地图标注 标注成功", text(a, R.id.map_labeling_tv));

		clickHandled(a, R.id.scancode);
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertOpens(CameraActivity.class, scan);
		// The scanned "12345678" gets the same prefix as on the form. A text with letters is then
		// refused, and the previous number is kept.
		shadowOf(a).receiveResult(scan, 1, new Intent().putExtra("strResult", "12345678"));
		assertEquals("1108101012345678", text(a, R.id.salesman_tel));
		clickHandled(a, R.id.scancode);
		scan = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(scan, 1, new Intent().putExtra("strResult", "abc123"));
		assertEquals("不符合卡号规格", latestToast());
		assertEquals("1108101012345678", text(a, R.id.salesman_tel));
	}
}
