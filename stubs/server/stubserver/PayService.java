/*
 * Stand-in for the app's backend (test use only): the pay service. certifiedFee on
 * https://test.shop-sample.example (WeChat pay parameters for a shop application's fee),
 * /recharge/post_trade.json (an order to buy points), /recharge/recharge_percentage.json (the price
 * of a point in fen) and buydb on test.shop.example:8081 (an order to buy points, paid by WeChat).
 * Nothing is ever paid by the stand-in itself: only a test's own call (StubServer.payFee /
 * payRecharge) marks a fee or an order paid.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class PayService {
	static final String WX_APP_ID = "YOUR_WX_APP_ID";
	static final String WX_PARTNER_ID = "1900000109";
	static final String MERCHANT_NO = "M100200300";
	static final String PARTER_ID = "P100200300";
	static final int FEN_PER_POINT = 100;
	private static final String KEY = "stub-sign-key";
	private final Data d;

	PayService(Data d) {
		this.d = d;
	}

	/** POST JSON {"apply_code"} -> {"status":0,"data":{...}}；其他情况 status 1 */
	Map<String, Object> certifiedFee(Req r) {
		String code;
		try {
			JsonObject o = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
			code = o.has("apply_code") ? o.get("apply_code").getAsString() : "";
		} catch (RuntimeException e) {
			code = "";
		}
		Data.Apply a = d.applies.get(code);
		if (a == null) return Req.map("status", 1, "msg", "申请编号不存在");
		if (a.payTime != 0) return Req.map("status", 1, "msg", "年费已缴纳");
		Map<String, String> data = wxPay();
		a.pay = data;
		return Req.map("status", 0, "msg", "", "data", data);
	}

	/** 一笔微信预支付单的参数（给 App 的键名） */
	private Map<String, String> wxPay() {
		Map<String, String> p = new TreeMap<>();
		p.put("appid", WX_APP_ID);
		p.put("partnerid", WX_PARTNER_ID);
		p.put("prepayid", "wx" + System.currentTimeMillis() + d.next());
		p.put("package", "Sign=WXPay");
		p.put("noncestr", d.hex(32));
		p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		Map<String, String> data = new LinkedHashMap<>();
		data.put("appid", p.get("appid"));
		data.put("partnerid", p.get("partnerid"));
		data.put("prepayid", p.get("prepayid"));
		data.put("packageValue", p.get("package"));
		data.put("noncestr", p.get("noncestr"));
		data.put("timestamp", p.get("timestamp"));
		data.put("sign", sign(p).toUpperCase());
		return data;
	}

	/** t_score 兑币的充值单，金额以分计 */
	Map<String, Object> postTrade(Req r) {
		Data.User u = d.session(r.get("userId"));
		if (u == null) return Req.ans(-1, "登录已失效，请重新登录", null);
		int score = r.num("t_score", 0);
		if (score <= 0) return Req.ans(1, "充值兑币数不正确", null);
		Data.Recharge c = order(u, score);
		Map<String, String> t = new TreeMap<>();
		t.put("merchantNo", MERCHANT_NO);
		t.put("parterId", PARTER_ID);
		t.put("bizType", "1");
		t.put("orderSerial", c.serial);
		t.put("amount", String.valueOf(c.amount));
		t.put("goodsName", score + "兑币");
		t.put("signType", "1");
		t.put("notifyUrl", "http://notify.example/recharge");
		Map<String, Object> data = new LinkedHashMap<>(t);
		data.put("amount", c.amount);
		data.put("signType", 1);
		data.put("signMsg", sign(t));
		return Req.ans(0, "订单已生成", data);
	}

	/** 新的未支付充值单（记一条“充值”操作日志） */
	private Data.Recharge order(Data.User u, int score) {
		Data.Recharge c = new Data.Recharge();
		c.serial = String.format("CZ%012d%04d", System.currentTimeMillis() % 1000000000000L, d.next() % 10000); // 流水号最多18位
		c.userId = u.id;
		c.score = score;
		c.amount = (long) score * FEN_PER_POINT;
		c.date = System.currentTimeMillis();
		d.recharges.put(c.serial, c);
		d.opLog(u, "充值", "提交充值订单" + c.serial, c.date);
		return c;
	}

	/** 充值德币率：每个兑币的价格（分），与充值单的金额一致 */
	Map<String, Object> rechargePercentage(Req r) {
		if (d.session(r.get("userId")) == null) return Req.ans(-1, "登录已失效，请重新登录", null);
		return Req.ans(0, "", FEN_PER_POINT);
	}

	/** 微信购买兑币：POST JSON {"userId","t_score"} -> 新充值单的微信支付参数 {"status":0,"data":{...}}；其他情况 status 1 */
	Map<String, Object> buyPoints(Req r) {
		String userId, score;
		try {
			JsonObject o = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
			userId = o.has("userId") ? o.get("userId").getAsString() : "";
			score = o.has("t_score") ? o.get("t_score").getAsString() : "";
		} catch (RuntimeException e) {
			userId = score = "";
		}
		Data.User u = d.session(userId);
		if (u == null) return Req.map("status", 1, "msg", "登录已失效，请重新登录");
		if (!score.matches("[0-9]{1,7}") || Integer.parseInt(score) <= 0) return Req.map("status", 1, "msg", "购买兑币数不正确");
		order(u, Integer.parseInt(score));
		return Req.map("status", 0, "msg", "", "data", wxPay());
	}

	/** 按键名排序的 k=v&...&key=KEY 的 MD5（十六进制小写） */
	private static String sign(Map<String, String> sorted) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) b.append(e.getKey()).append('=').append(e.getValue()).append('&');
		b.append("key=").append(KEY);
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b.toString().getBytes(StandardCharsets.UTF_8))) {
				h.append(String.format("%02x", x & 0xff));
			}
			return h.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
