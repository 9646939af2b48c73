/*
 * Robolectric unit tests for library code the app uses: message classes from the iso8583 protocol
 * package, GernateSNumber serials, the AES, DES and MD5 helpers, HandlingFee rounding,
 * PayAndroidTools and LargeAmountsDialog dialogs, and how CustomerListView reacts to pulls. The
 * list tests share helpers. pullableList builds a laid-out list that records every scrollBy
 * offset, layOut fixes its size, pull sends a finger stroke upward, and translationY reads the
 * vertical offset from an animation frame.
 */
package com.galterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galterix.android.iso8583.protocol.FindBackMessage;
import com.galterix.android.iso8583.protocol.ResetPwdMessage;
import com.galterix.android.iso8583.protocol.SericalBoundMessage;
import com.galterix.android.iso8583.protocol.SignOffMessage;
import com.galterix.android.iso8583.protocol.UserInquiryMessage;
import com.galterix.android.iso8583.protocol.WithdrawMessage;
import com.galterix.android.utils.AESUtil;
import com.galterix.android.utils.DesUtil;
import com.galterix.android.utils.GernateSNumber;
import com.galterix.android.utils.HandlingFee;
import com.galterix.android.utils.MD5;
import com.galterix.android.utils.PayAndroidTools;
import com.lantalix.AppTestRunner;
import com.lantalix.activity2.R;
import com.lantalix.zidingyi.CustomerListView;
import com.lantalix.zidingyi.LargeAmountsDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class PosLibraryTest {

	@Test
	public void eachMessageMatchesItsFieldLists() {
		// Each message, built with the chained setters it needs, must pass isBitmapValid. Changing
		// the fields a message requires means changing its chain here.
		assertTrue(new UserInquiryMessage().setCardTracerNumber_11("000001").setTerminalMark_41("T0000001")
				.setUserMark_42("M00000000000001").isBitmapValid());
		assertTrue(new SignOffMessage().setCardTracerNumber_11("000002").setSetNumber_60("000001")
				.setTerminalMark_41("T0000001").setUserMark_42("M00000000000001").isBitmapValid());
		assertTrue(new WithdrawMessage().setAmount_48(new BigDecimal("12.5")).setCardTracerNumber_11("000003")
				.setSetNumber_60("000001").setTerminalMark_41("T0000001").setUserMark_42("M00000000000001")
				.isBitmapValid());
		assertTrue(new ResetPwdMessage().setCardNumber_2("6222020000000001").setSource_16().setPwdType_25("01")
				.setTerminalMark_41("T0000001").setUserMark_42("M00000000000001").oldPassword_56("111111")
				.newPassword_57("222222").setTransactionType_60().isBitmapValid());
		assertTrue(new FindBackMessage().setCardNumber_2("6222020000000001").setMerchantSource_16()
				.setPassword_57("123456").setSetNum_60().setPhoneNum_63("13800000000", "1234").isBitmapValid());
		assertTrue(new SericalBoundMessage().setCardNumber_2("6222020000000001").setTerminalNum_41("T0000001")
				.setMerchantNum_42("M00000000000001").setSericalNum_54("BA029E40A851AECA")
				.setTransactionType_60().isBitmapValid());
	}

	@Test
	public void messageMissingAListedFieldFailsTheCheck() {
		// A message with only one of its needed fields set must fail the check.
		assertFalse(new UserInquiryMessage().setCardTracerNumber_11("000001").isBitmapValid());
	}

	@Test
	public void serialFromMainIsAcceptedAndBadOnesAreRefused() throws Exception {
		// The real System.out is restored in finally, so later output is not swallowed even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			GernateSNumber.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main must print the serial, followed by === on its first line, and true on the second.
		String[] lines = printed.toString("UTF-8").split("\n");
		String serial = lines[0].substring(0, lines[0].indexOf("==="));
		assertEquals(16, serial.length());
		assertEquals("true", lines[1].trim());

		GernateSNumber g = new GernateSNumber();
		assertTrue(g.Verify(serial));
		// Verify must not care about letter case.
		assertTrue(g.Verify(serial.toLowerCase()));
		// Swapping the last character between 0 and 1 always changes it, so the serial differs in
		// exactly one digit.
		String wrongDigit = serial.substring(0, 15) + (serial.charAt(15) == '0' ? '1' : '0');
		assertFalse(g.Verify(wrongDigit));
		// A serial one character short must be refused.
		assertFalse(g.Verify(serial.substring(0, 15)));
	}

	@Test
	public void cryptoRoundTripsAndPasswordHashes() {
		// The one-argument AESUtil calls must change the text and restore it, including non-ASCII
		// characters.
		String aes = AESUtil.encrypt("商户 123");
		assertNotEquals("商户 123", aes);
		assertEquals("商户 123", AESUtil.decrypt(aes));
		String des = DesUtil.encrypt("6222020000000001");
		assertEquals("6222020000000001", DesUtil.decrypt(des));

		String hash = MD5.getMD5ofStr("secret");
		// The digest is expected as uppercase hex, so verifyPassword compares against that form,
		// and a change of case in the password must fail.
		assertEquals("5EBE2294ECD0E0F08EAB7690D2A6EE69", hash);
		assertTrue(MD5.verifyPassword("secret", hash));
		assertFalse(MD5.verifyPassword("Secret", hash));
		// A count of 2 means two more rounds on top of the first digest, three digests in all.
		assertEquals(MD5.getMD5ofStr(MD5.getMD5ofStr(MD5.getMD5ofStr("secret"))), MD5.getMD5ofStr("secret", 2));
		assertTrue(MD5.verifyPassword("secret", MD5.getMD5ofStr("secret", 2), 2));
	}

	@Test
	public void desEncryptsStringsNotAWholeNumberOfBlocks() {
		// 123456 is 6 bytes and 商户 123 is 10 bytes in UTF-8, neither a multiple of the 8-byte DES
		// block.
		String des = DesUtil.encrypt("123456");
		assertNotNull(des);
		assertEquals("123456", DesUtil.decrypt(des));
		assertEquals("商户 123", DesUtil.decrypt(DesUtil.encrypt("商户 123")));
	}

	@Test
	public void handlingFeeIsOnePercentBetweenFloorAndCeiling() {
		// The int 5000 ends in a total of 51.00, so with the fee of 1.00 the amount taken is
		// 50.00. One percent of that, 0.50, is raised to the 1.00 floor.
		assertEquals(new BigDecimal("1.00"), new HandlingFee(5000).getFee());
		assertEquals(new BigDecimal("51.00"), new HandlingFee(5000).getAll());
		// One percent of 1234.50 is 12.345, which rounds up to 12.35; added to the amount, that
		// gives 1246.85.
		assertEquals(new BigDecimal("12.35"), new HandlingFee("1234.5").getFee());
		assertEquals(new BigDecimal("1246.85"), new HandlingFee(new BigDecimal("1234.50")).getAll());
		// One percent of 10000.00 would be 100.00, but the fee is held at 60.00.
		assertEquals(new BigDecimal("60.00"), new HandlingFee("10000.00").getFee());
		assertEquals(new BigDecimal("0.05"), new HandlingFee("0.05").getRaw());
	}

	@Test
	public void handlingFeeTakesWholeAndThreeDecimalAmounts() {
		// Amounts come back with two decimals: 5000 becomes 5000.00, and 1.234 is cut to 1.23.
		assertEquals(new BigDecimal("5000.00"), new HandlingFee("5000").getRaw());
		assertEquals(new BigDecimal("51.00"), new HandlingFee(new BigDecimal(50)).getAll());
		assertEquals(new BigDecimal("1.23"), new HandlingFee("1.234").getRaw());
	}

	@Test
	public void payToolsDialogsShowTheirTexts() {
		// setup creates, starts and resumes the Activity, so it can host a dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new PayAndroidTools().dialogBox1("余额不足", "提示", activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// dialogBox1 takes the message first and the title second.
		assertEquals("余额不足", Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals("提示", Shadows.shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.ok_wdr), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void largeAmountsDialogCallsTheNumberAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LargeAmountsDialog dialog = new LargeAmountsDialog(activity);
		dialog.show();
		TextView tel = (TextView) dialog.findViewById(R.id.tel);
		assertEquals(activity.getString(R.string.tel), tel.getText().toString());
		// Clicking the number must start ACTION_CALL on a tel: URI built from R.string.tel, and
		// button1 must close the dialog.
		tel.performClick();
		Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + activity.getString(R.string.tel), call.getDataString());
		((Button) dialog.findViewById(R.id.button1)).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void listShowsItsRowsAndSpringsBackAfterAPull() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomerListView list = new CustomerListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		// The list is sized 800 by 1200 and laid out so its three rows exist before any touch.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 1200);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 100 and moves down to 400 in 20-pixel steps, with event times
		// of t plus y.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 100, 0));
		for (int y = 120; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 700, y, 0));
		}
		// The pull is undone at once and replayed as a slide back to the top.
		assertEquals(0, list.getScrollY());
		assertNotNull(list.getAnimation());
		// All three rows are still present after the pull.
		assertEquals(3, list.getChildCount());
	}

	@Test
	public void pullUpAtTheBottomOfAShortListEngages() {
		List<Integer> pulls = new ArrayList<Integer>();
		CustomerListView list = pullableList(pulls, 3);
		// A short list already shows its last row, so a stroke up from 400 to 120 must cause at
		// least one scrollBy.
		pull(list, 400, 120);
		assertFalse(pulls.isEmpty());
	}

	@Test
	public void pullUpAtTheBottomOfALongListFollowsTheFingerAndSlidesBack() {
		List<Integer> pulls = new ArrayList<Integer>();
		CustomerListView list = pullableList(pulls, 60);
		// Selecting row 59 needs a fresh layout before the last visible position reflects it.
		list.setSelection(59);
		layOut(list);
		assertEquals(59, list.getLastVisiblePosition());
		pull(list, 1000, 700);
		// The last recorded offset is the furthest the pull got, and every earlier offset must lie
		// between 0 and it.
		int last = pulls.get(pulls.size() - 1);
		for (int dy : pulls) {
			assertTrue("offset " + dy + " in " + pulls, dy >= 0 && dy <= last);
		}
		assertTrue(last > 0);
		// The slide back starts where the pull left the content and ends in place.
		Animation am = list.getAnimation();
		// An Animation must be initialized before getTransformation. The sizes match the laid-out
		// list.
		am.initialize(800, 1200, 800, 1200);
		Transformation tr = new Transformation();
		am.getTransformation(0, tr);
		// At 0 ms the content sits at minus the pulled offset, and by 600 ms it is back at 0.
		assertEquals(-last, translationY(tr), 0.5f);
		am.getTransformation(600, tr);
		assertEquals(0, translationY(tr), 0.5f);
	}

	private static CustomerListView pullableList(final List<Integer> pulls, int rows) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// scrollBy is overridden to record each y before doing the real scroll.
		CustomerListView list = new CustomerListView(activity) {
			@Override
			public void scrollBy(int x, int y) {
				pulls.add(y);
				super.scrollBy(x, y);
			}
		};
		String[] items = new String[rows];
		Arrays.fill(items, "row");
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		activity.setContentView(list);
		layOut(list);
		return list;
	}

	private static void layOut(View list) {
		// The list is fixed at 800 by 1200 pixels and its rows are laid out at that size.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 1200);
	}

	private static void pull(CustomerListView list, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, fromY, 0));
		// For 1000 to 700, moves go to 980 through 700, which is 15 events at times t plus 20
		// through t plus 300.
		for (int y = fromY - 20; y >= toY; y -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + fromY - y, MotionEvent.ACTION_MOVE, 700, y, 0));
		}
	}

	private static float translationY(Transformation tr) {
		float[] m = new float[9];
		tr.getMatrix().getValues(m);
		// MTRANS_Y is the vertical translation entry of the 3x3 matrix.
		return m[Matrix.MTRANS_Y];
	}
}
