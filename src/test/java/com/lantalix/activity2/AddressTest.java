/*
 * Drives the delivery-address screens through their real activities against the shared test
 * server. Each test logs in a fresh account, then adds, edits or deletes rows through the list's
 * action dialog, and compares what the list renders with what the server stores. The helpers must
 * run in order: add fills and submits the form, added waits for the list page that the form
 * starts, and loaded must follow every action that shows a loading dialog. The last two tests
 * check the province, city and county spinners and the geocoding XML handler, with no server.
 */
package com.lantalix.activity2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lantalix.entity.UserAcceptAddress;
import com.lantalix.AppTestRunner;
import com.lantalix.tool.SpinnerContent;
import com.lantalix.xml.CityHandler;

import java.io.StringReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;

/** 收货地址：列表、添加、修改与删除、省市县下拉框，对着 stand-in 服务器 */
@RunWith(AppTestRunner.class)
public class AddressTest extends ScreenTestSupport {
	/**
	 * Counter shared by every test in the class, so each user() call makes a new account and phone
	 * number and no test sees another's addresses.
	 */
	private static int n;

	/** 新账号 addr<n>，已登录（userInfo 里存着 userID），返回名字 */
	private static String user() {
		n++;
		// For example the third call registers "addr3" with phone "13500000003", the counter
		// padded to four digits with leading zeros.
		server.addUser("addr" + n, "pw", String.format("1350000%04d", n), null, false);
		logIn("addr" + n);
		return "addr" + n;
	}

	/** 等最新的对话框（加载框）关掉 */
	private static void loaded() throws Exception {
		idle(); // 对话框按钮的点击是发到主线程上执行的
		// The dialog is taken only after idling, so it is the one the action just opened and not
		// an earlier, already closed one.
		Dialog d = ShadowDialog.getLatestDialog();
		AppTestRunner.idleUntil(() -> !d.isShowing(), 10000);
	}

	/** 打开收货地址页，等列表载入 */
	private static ShouhuodizhiAct list(Intent i) throws Exception {
		ShouhuodizhiAct a = open(ShouhuodizhiAct.class, i);
		loaded();
		return a;
	}

	private static ListView lv(Activity a) {
		return (ListView) a.findViewById(R.id.shouhuodizhi_lv);
	}

	/** 列表第 i 行显示的收货人、电话、地址、邮编 */
	private static List<String> row(Activity a, int i) {
		// Passing no recycled view makes the adapter build a fresh row, so the texts come from the
		// adapter's current data.
		android.view.View v = lv(a).getAdapter().getView(i, null, lv(a));
		return Arrays.asList(text(v, R.id.lv_shouhuoren), text(v, R.id.lv_lianxi), text(v, R.id.lv_xiangxidizhi),
				text(v, R.id.lv_zip));
	}

	/** 在列表页点“添加”，填表提交；返回添加页（提交后它启动的 Intent 还没取） */
	private static AddAddressAct add(ShouhuodizhiAct list, String name, String address, String tel, String zip) {
		click(list, R.id.shouhuodizhi_add);
		// The add button only starts AddAddressAct, so the test must open it from the captured
		// Intent.
		Intent i = shadowOf(list).getNextStartedActivity();
		assertOpens(AddAddressAct.class, i);
		AddAddressAct a = open(AddAddressAct.class, i);
		type(a, R.id.addaddress_name, name);
		type(a, R.id.addaddress_xiangxidizhi, address);
		type(a, R.id.addaddress_lianxi, tel);
		type(a, R.id.addaddress_youbian, zip);
		click(a, R.id.addaddress_tianjia);
		return a;
	}

	/** 添加一条并回到（新的）列表页 */
	private static ShouhuodizhiAct added(ShouhuodizhiAct list, String name, String address) throws Exception {
		// A successful submit starts a new list page rather than returning to the old one, so
		// callers must go on with the page this returns.
		Intent i = started(add(list, name, address, "13900001111", "030000"));
		assertOpens(ShouhuodizhiAct.class, i);
		return list(i);
	}

	/** 点列表第 i 行，在操作框里选 which（0 修改，1 删除） */
	private static void choose(ShouhuodizhiAct a, int i, int which) {
		shadowOf(lv(a)).performItemClick(i);
		// Tapping a row opens an item dialog, and clickOnItem picks the action by its index in
		// that dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static List<Map<String, Object>> stored(String name) {
		return server.addresses(name);
	}

	@Test
	public void newUserSeesAnEmptyList() throws Exception {
		String name = user();
		ShouhuodizhiAct a = list(null);
		assertEquals(0, lv(a).getAdapter().getCount());
		assertEquals(0, stored(name).size());
	}

	@Test
	public void addAddressThenTheListShowsIt() throws Exception {
		String name = user();
		ShouhuodizhiAct a = added(list(null), "王五", "太原市迎泽区2号");
		assertEquals(1, lv(a).getAdapter().getCount());
		// Row texts come in the order name, phone, address, postcode; phone and postcode are the
		// defaults that added always submits.
		assertEquals(Arrays.asList("王五", "13900001111", "太原市迎泽区2号", "030000"), row(a, 0));
		assertEquals("王五", stored(name).get(0).get("accept_name"));
	}

	@Test
	public void addAddressWithoutNameOrAddressIsRefused() throws Exception {
		String name = user();
		AddAddressAct a = add(list(null), "", "", "13900001111", "030000");
		toast("收货人和地址不能为空");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0, stored(name).size());
	}

	@Test
	public void editOneAddressAndDeleteTheOther() throws Exception {
		String name = user();
		// The first address added is row 0 and the second is row 1, which the edit and delete
		// below rely on.
		ShouhuodizhiAct a = added(added(list(null), "甲", "一号路"), "乙", "二号路");
		choose(a, 0, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("甲", ((EditText) edit.findViewById(R.id.xiugaiaddress_name)).getText().toString());
		((EditText) edit.findViewById(R.id.xiugaiaddress_name)).setText("丙");
		((EditText) edit.findViewById(R.id.xiugaiaddress_lianxi)).setText("13911112222");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		loaded();
		// Only name and phone were changed, and address and postcode are expected to keep their
		// stored values.
		assertEquals(Arrays.asList("丙", "13911112222", "一号路", "030000"), row(a, 0));
		choose(a, 1, 1);
		loaded();
		assertEquals(1, lv(a).getAdapter().getCount());
		List<Map<String, Object>> left = stored(name);
		assertEquals(1, left.size());
		assertEquals("丙", left.get(0).get("accept_name"));
		assertEquals("13911112222", left.get(0).get("tel"));
		// 重新打开列表：显示的是服务器上留下的那一条
		assertEquals(row(a, 0), row(list(null), 0));
	}

	@Test
	public void deletingAnAddressAlreadyGoneStillDropsItFromTheList() throws Exception {
		String name = user();
		ShouhuodizhiAct first = added(list(null), "丁", "三号路");
		// Two list pages show the same address. The first deletes it, then the second deletes a
		// row the server no longer has, and that page must still drop the row.
		ShouhuodizhiAct second = list(null);
		choose(first, 0, 1);
		loaded();
		choose(second, 0, 1);
		loaded();
		assertEquals(0, lv(first).getAdapter().getCount());
		assertEquals(0, lv(second).getAdapter().getCount());
		assertEquals(0, stored(name).size());
	}

	private static void settle() {
		// Runs 250 ms of main-looper time in five steps, so posted selection callbacks and the
		// list refills they cause run before items are read.
		for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static String[] items(Spinner s) {
		String[] a = new String[s.getCount()];
		// Casts each adapter item to String, which holds because the spinners are filled from
		// string arrays.
		for (int i = 0; i < a.length; i++) a[i] = (String) s.getItemAtPosition(i);
		return a;
	}

	@Test
	public void provinceCityCountyPickersFillAndPreselect() throws Exception {
		Activity a = open(AddAddressAct.class);
		String[] sheng = a.getResources().getStringArray(R.array.sheng);
		String[] cities = a.getResources().getStringArray(R.array.a2500);
		String[] districts = a.getResources().getStringArray(R.array.a2501);
		Spinner[] s = new Spinner[6];
		LinearLayout box = new LinearLayout(a);
		// Six spinners built in code replace the screen's layout. The first three serve a new
		// address and the last three an existing one, so both setups are checked on one activity.
		for (int i = 0; i < s.length; i++) box.addView(s[i] = new Spinner(a, Spinner.MODE_DROPDOWN));
		a.setContentView(box);
		// 新地址：先只有“请选择”，选山西省、再选太原市后下一级填上
		new SpinnerContent(a, null, null, null).setSpinner(s[0], s[1], s[2], null);
		settle();
		// With no address given, the city list holds only the moren placeholder until a province
		// is chosen.
		assertArrayEquals(a.getResources().getStringArray(R.array.moren), items(s[1]));
		s[0].setSelection(Arrays.asList(sheng).indexOf("山西省"));
		settle();
		assertArrayEquals(cities, items(s[1]));
		s[1].setSelection(Arrays.asList(cities).indexOf("太原市"));
		settle();
		assertArrayEquals(districts, items(s[2]));
		// 换成别的省：市、县回到“请选择”
		s[0].setSelection(Arrays.asList(sheng).indexOf("河北省"));
		settle();
		// Choosing another province resets both the city and the county lists to the placeholder,
		// so no old county stays selected.
		assertArrayEquals(a.getResources().getStringArray(R.array.moren), items(s[1]));
		assertArrayEquals(a.getResources().getStringArray(R.array.moren), items(s[2]));
		// 已有地址：三级都按它选中
		UserAcceptAddress old = new UserAcceptAddress();
		old.setGood_sheng("山西省");
		old.setGood_shi("太原市");
		old.setGood_xian("迎泽区");
		new SpinnerContent(a, null, null, null).setSpinner(s[3], s[4], s[5], old);
		settle();
		assertEquals("山西省", s[3].getSelectedItem());
		assertEquals("太原市", s[4].getSelectedItem());
		assertEquals("迎泽区", s[5].getSelectedItem());
	}

	/** 地理编码的回答带缩进，名字嵌在上级元素里：城市、地址只取名字元素的文字 */
	@Test
	public void cityHandlerReadsNestedNames() throws Exception {
		String xml = "<AddressDetails>\n  <Locality>\n    <LocalityName>太原市</LocalityName>\n    <DependentLocality>\n"
				+ "      <DependentLocalityName>迎泽区</DependentLocalityName>\n      <Thoroughfare>\n"
				+ "        <ThoroughfareName>迎泽大街</ThoroughfareName>\n      </Thoroughfare>\n    </DependentLocality>\n"
				+ "  </Locality>\n</AddressDetails>";
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		CityHandler h = new CityHandler();
		f.newSAXParser().parse(new InputSource(new StringReader(xml)), h);
		// The whitespace between elements must not reach the results. The city is only the
		// LocalityName text, and the address joins the three name elements in document order with
		// nothing between them.
		assertEquals("太原市", h.getLocalCity().toString());
		assertEquals("太原市迎泽区迎泽大街", h.getLocalAddress().toString());
	}
}
