/*
 * Stand-in for the app's backend (test use only): the in-memory data every service of the stand-in
 * server works on. Nothing is kept on disk; a new StubServer starts empty.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Data {
	static final String IMG_BASE = "http://static.shop.example/img/";

	static final class User {
		String id, name, pwd, tel, card;
		String realName = "", sex = "", email = "", idCard = "", address = "", district = "";
		boolean certified;
		int score, step;
		/** 还可转出的兑币，-1 为只受余额限制 */
		int limit = -1;
		String shopTel = "", shopDesc = "";
	}

	static final class Address {
		int id;
		String acceptName, tel, zip, address;
	}

	/** 操作日志与转账日志：type 为 op_log 或 transfer_log，row 为给 App 的字段 */
	static final class Log {
		String type;
		long date;
		Map<String, Object> row;
	}

	static final class Pic {
		String code, img;
	}

	static final class Apply {
		String code, state = "未完善", remark = "";
		int money;
		long payTime;
		/** 申请表字段，按请求的参数名存 */
		final Map<String, String> f = new LinkedHashMap<>();
		/** licence_img, idcard_positive_img, idcard_negative_img -> 图片编号 */
		final Map<String, String> img = new LinkedHashMap<>();
		Map<String, String> pay;
	}

	static final class Recharge {
		String serial, userId, state = "未支付";
		int score;
		long amount, date;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Set<String> sessions = new HashSet<>();
	final Map<String, String> sms = new HashMap<>();
	final Map<String, String> forgetTokens = new HashMap<>();
	final Map<String, List<Address>> addresses = new HashMap<>();
	final Map<String, List<Log>> logs = new HashMap<>();
	final Map<String, List<Pic>> pics = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<String, Apply> applies = new LinkedHashMap<>();
	final Map<String, Recharge> recharges = new LinkedHashMap<>();
	final Random random = new Random();
	private int seq = 1000;

	int next() {
		return ++seq;
	}

	String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(random.nextInt(10));
		return b.toString();
	}

	String hex(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(Character.forDigit(random.nextInt(16), 16));
		return b.toString();
	}

	User addUser(String name, String pwd, String tel, String card) {
		User u = new User();
		u.id = String.valueOf(10000 + next());
		u.name = name;
		u.pwd = pwd;
		u.tel = tel == null ? "" : tel;
		u.card = card == null || card.isEmpty() ? "11081010" + String.format("%08d", next()) : card;
		users.put(u.id, u);
		return u;
	}

	/** 按账号、手机号或卡号找用户 */
	User byLogin(String s) {
		for (User u : users.values()) {
			if (!s.isEmpty() && (s.equals(u.name) || s.equals(u.tel) || s.equals(u.card))) return u;
		}
		return null;
	}

	User byTel(String tel) {
		for (User u : users.values()) if (!tel.isEmpty() && tel.equals(u.tel)) return u;
		return null;
	}

	User byCard(String card) {
		for (User u : users.values()) if (!card.isEmpty() && card.equals(u.card)) return u;
		return null;
	}

	/** 已登录的用户；userId 未登录时为 null */
	User session(String userId) {
		return sessions.contains(userId) ? users.get(userId) : null;
	}

	/** “发送”一条短信验证码（测试用 smsCode(tel) 读出） */
	String sendCode(String tel) {
		String code = digits(6);
		sms.put(tel, code);
		return code;
	}

	/** 核对并用掉手机上的验证码 */
	boolean useCode(String tel, String code) {
		String c = sms.get(tel);
		if (c == null || code.isEmpty() || !c.equals(code)) return false;
		sms.remove(tel);
		return true;
	}

	void log(User u, String type, Map<String, Object> row) {
		Log l = new Log();
		l.type = type;
		l.date = System.currentTimeMillis();
		l.row = row;
		logs.computeIfAbsent(u.id, k -> new ArrayList<>()).add(l);
	}

	void opLog(User u, String name, String content, long date) {
		Log l = new Log();
		l.type = "op_log";
		l.date = date;
		l.row = Req.map("log_name", name, "log_content", content, "log_date", date, "log_type", "op_log");
		logs.computeIfAbsent(u.id, k -> new ArrayList<>()).add(l);
	}

	String putImage(byte[] b) {
		String key = "i" + next();
		images.put(key, b);
		return key;
	}

	static String url(String key) {
		return key == null || key.isEmpty() ? "" : IMG_BASE + key + ".jpg";
	}

	/** 与该用户手机号相同的最新一份开店申请 */
	Apply applyOf(User u) {
		Apply last = null;
		for (Apply a : applies.values()) if (u.tel.equals(a.f.get("s_tel"))) last = a;
		return last;
	}

	Apply applyByTel(String tel) {
		Apply last = null;
		for (Apply a : applies.values()) if (!tel.isEmpty() && tel.equals(a.f.get("s_tel"))) last = a;
		return last;
	}
}
