/*
 * Stand-in for the app's backend (test use only): the user service on api.service.example /
 * api.shop.example: accounts, sessions, SMS codes, addresses, points and transfers, logs and
 * member activation (/user/*, /system/verification_code.json, /order/address_*).
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class UserService {
	private static final String RELOGIN = "登录已失效，请重新登录";
	private final Data d;

	UserService(Data d) {
		this.d = d;
	}

	/** 该路径的回答；不是本服务的路径时为 null */
	Map<String, Object> answer(Req r, String path) {
		switch (path) {
		case "/user/login.json": return login(r);
		case "/user/login_send_msg.json": return loginSendMsg(r);
		case "/system/verification_code.json": return verificationCode(r);
		case "/user/tel.json": return Req.ans(0, "", found(d.byCard(r.get("card")), true));
		case "/user/card.json": return Req.ans(0, "", found(d.byTel(r.get("tel")), false));
		case "/user/forget_pwd.json": return forgetPwd(r);
		default: break;
		}
		if (!path.startsWith("/user/") && !path.startsWith("/order/address_")) return null;
		Data.User u = d.users.get(r.get("userId"));
		if (path.equals("/user/logout.json") && u != null) {
			d.sessions.remove(u.id);
			return Req.ans(0, "已退出登录", null);
		}
		u = d.session(r.get("userId"));
		if (u == null) return Req.ans(-1, RELOGIN, null);
		switch (path) {
		case "/user/login_state.json": return Req.ans(0, "已登录", null);
		case "/user/info.json": return info(u);
		case "/user/update.json": return update(r, u);
		case "/user/cpwd.json": return cpwd(r, u);
		case "/user/transfer.json": return transfer(r, u);
		case "/user/log.json": return log(r, u);
		case "/user/transfer_reg.json": return transferReg(r, u);
		case "/order/address_list.json": return addressList(u);
		case "/order/address_add.json": return addressAdd(r, u);
		case "/order/address_modify.json": return addressModify(r, u);
		case "/order/address_del.json": return addressDel(r, u);
		default: return null;
		}
	}

	private static String found(Data.User u, boolean tel) {
		return u == null ? "" : tel ? u.tel : u.card;
	}

	private Map<String, Object> login(Req r) {
		Data.User u = d.byLogin(r.get("name"));
		boolean ok = u != null && ("msg".equals(r.get("login_type"))
				? d.useCode(u.tel, r.get("pwd")) : !r.get("pwd").isEmpty() && r.get("pwd").equals(u.pwd));
		if (!ok) return Req.ans(1, "msg".equals(r.get("login_type")) ? "手机号或验证码错误" : "用户名或密码错误", null);
		d.sessions.add(u.id);
		d.opLog(u, "登录", "登录成功", System.currentTimeMillis());
		return Req.ans(0, "登录成功", Req.map("userId", u.id, "bs_step", String.valueOf(u.step),
				"shop_cert", u.certified ? "11" : "10", "tel", u.tel, "card", u.card));
	}

	private Map<String, Object> loginSendMsg(Req r) {
		String tel = r.get("tel");
		if (d.byTel(tel) == null) return Req.ans(1, "该手机号未注册", null);
		d.sendCode(tel);
		return Req.ans(0, "验证码已发送", null);
	}

	/** msg 末尾 6 位是发送序号（App 只显示前面的部分），data 是找回密码的凭据 */
	private Map<String, Object> verificationCode(Req r) {
		String tel = r.get("c_tel");
		if (!"forget".equals(r.get("c_type"))) return Req.ans(1, "不支持的验证码类型", null);
		if (d.byTel(tel) == null) return Req.ans(1, "该手机号未注册", null);
		d.sendCode(tel);
		String token = d.hex(32);
		d.forgetTokens.put(tel, token);
		String masked = tel.length() >= 7 ? tel.substring(0, 3) + "****" + tel.substring(7) : tel;
		return Req.ans(0, "验证码已发送至" + masked + String.format("%06d", d.next() % 1000000), token);
	}

	private Map<String, Object> forgetPwd(Req r) {
		Data.User u = r.get("f_tel").isEmpty() ? d.byCard(r.get("f_card")) : d.byTel(r.get("f_tel"));
		if (u == null) return Req.ans(1, "用户不存在", null);
		if (r.get("f_pwd").isEmpty()) return Req.ans(1, "新密码不能为空", null);
		String token = d.forgetTokens.get(u.tel);
		if (token == null || !token.equals(r.get("f_signauth")) || !d.useCode(u.tel, r.get("f_sign"))) {
			return Req.ans(1, "验证码错误", null);
		}
		d.forgetTokens.remove(u.tel);
		u.pwd = r.get("f_pwd");
		d.sessions.remove(u.id);
		d.opLog(u, "修改资料", "找回密码", System.currentTimeMillis());
		return Req.ans(0, "密码已重置，请重新登录", null);
	}

	private Map<String, Object> info(Data.User u) {
		return Req.ans(0, "", Req.map("user_name", u.realName, "card", u.card,
				"user_type", u.certified ? "认证商户" : "普通会员", "user_tel", u.tel, "sex", u.sex,
				"user_email", u.email, "shenfenzheng", u.idCard, "address", u.address, "district", u.district,
				"user_score", u.score, "tranfer_score", u.limit < 0 ? u.score : Math.min(u.score, u.limit)));
	}

	/** 只改请求里带了的字段（App 不发空值） */
	private Map<String, Object> update(Req r, Data.User u) {
		String tel = r.get("tel");
		Data.User other = d.byTel(tel);
		if (other != null && other != u) return Req.ans(1, "该手机号已被其他账号使用", null);
		if (!r.get("username").isEmpty()) u.realName = r.get("username");
		if (!tel.isEmpty()) u.tel = tel;
		if (!r.get("sex").isEmpty()) u.sex = r.get("sex");
		if (!r.get("email").isEmpty()) u.email = r.get("email");
		if (!r.get("id_card").isEmpty()) u.idCard = r.get("id_card");
		if (!r.get("address").isEmpty()) u.address = r.get("address");
		d.opLog(u, "修改资料", "修改个人资料", System.currentTimeMillis());
		return Req.ans(0, "资料修改成功", null);
	}

	private Map<String, Object> cpwd(Req r, Data.User u) {
		if (!u.pwd.equals(r.get("oldpwd"))) return Req.ans(1, "原密码错误", null);
		if (r.get("newpwd").isEmpty()) return Req.ans(1, "新密码不能为空", null);
		u.pwd = r.get("newpwd");
		d.opLog(u, "修改资料", "修改密码", System.currentTimeMillis());
		return Req.ans(0, "密码修改成功", null);
	}

	private Map<String, Object> transfer(Req r, Data.User u) {
		Data.User to = r.get("card").isEmpty() ? d.byTel(r.get("tel")) : d.byCard(r.get("card"));
		int score = r.num("score", -1);
		if (to == null) return Req.ans(1, "对方账号不存在", null);
		if (!r.get("tel").isEmpty() && !r.get("tel").equals(to.tel)) return Req.ans(1, "卡号与手机号不符", null);
		if (to == u) return Req.ans(1, "不能转给自己", null);
		if (score <= 0) return Req.ans(1, "转账兑币数不正确", null);
		if (score > u.score || (u.limit >= 0 && score > u.limit)) return Req.ans(1, "您的兑币不足", null);
		u.score -= score;
		to.score += score;
		if (u.limit >= 0) u.limit -= score;
		long now = System.currentTimeMillis();
		d.log(u, "transfer_log", Req.map("tra_to_card", to.card, "tra_to_name", to.realName.isEmpty() ? to.name : to.realName,
				"tra_date", now, "tra_score", score));
		d.opLog(u, "转账", "转给" + to.card + " " + score + "兑币", now);
		return Req.ans(0, "转账成功", Req.map("user_score", u.score));
	}

	/** 一页日志；msg 为总页数，没有（更多）记录时 533 */
	private Map<String, Object> log(Req r, Data.User u) {
		String type = r.get("log_type");
		long from = day(r.get("s_time"), 0), to = day(r.get("e_time"), 1);
		List<Map<String, Object>> rows = new ArrayList<>();
		List<Long> dates = new ArrayList<>();
		if (type.equals("recharge_log")) {
			for (Data.Recharge c : d.recharges.values()) {
				if (!c.userId.equals(u.id) || c.date < from || c.date >= to) continue;
				rows.add(Req.map("cz_card", u.card, "cz_money", String.valueOf(c.amount), "state", c.state,
						"cz_trade_no", c.serial, "cz_date", c.date, "cz_score", c.score));
				dates.add(c.date);
			}
		} else {
			for (Data.Log l : d.logs.getOrDefault(u.id, Collections.emptyList())) {
				if (!l.type.equals(type) || l.date < from || l.date >= to) continue;
				if (!r.get("op_type").isEmpty() && !r.get("op_type").equals(l.row.get("log_name"))) continue;
				rows.add(l.row);
				dates.add(l.date);
			}
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) order.add(i);
		order.sort((a, b) -> Long.compare(dates.get(b), dates.get(a)));
		int count = Math.max(1, r.num("p_count", 10)), index = Math.max(1, r.num("p_index", 1));
		int pages = (rows.size() + count - 1) / count;
		if (index > pages) return Req.ans(533, "没有更多记录了", null);
		List<Map<String, Object>> page = new ArrayList<>();
		for (int i = (index - 1) * count; i < Math.min(rows.size(), index * count); i++) page.add(rows.get(order.get(i)));
		return Req.ans(0, String.valueOf(pages), page);
	}

	/** yyyy-MM-dd 那天的开始（plusDays=1 时为第二天开始）；没有日期时不设限 */
	private static long day(String s, int plusDays) {
		if (s.isEmpty()) return plusDays == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime() + plusDays * 86400000L;
		} catch (ParseException e) {
			return plusDays == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
	}

	/** 会员激活：为卡号开一个会员账号，初始密码以短信发到对方手机 */
	private Map<String, Object> transferReg(Req r, Data.User u) {
		String card = r.get("card"), tel = r.get("tel");
		if (card.isEmpty() || tel.isEmpty()) return Req.ans(1, "卡号和手机号不能为空", null);
		if (d.byCard(card) != null) return Req.ans(1, "该卡已激活", null);
		if (d.byTel(tel) != null) return Req.ans(1, "该手机号已注册", null);
		Data.User m = d.addUser(card, "", tel, card);
		m.pwd = d.sendCode(tel);
		m.realName = r.get("name");
		m.idCard = r.get("id_card");
		d.opLog(u, "会员激活", "激活会员卡" + card, System.currentTimeMillis());
		return Req.ans(0, "会员激活成功，初始密码已发送至会员手机", Req.map("card", card));
	}

	private Map<String, Object> addressList(Data.User u) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Data.Address a : d.addresses.getOrDefault(u.id, Collections.emptyList())) {
			list.add(Req.map("address_id", a.id, "name", a.acceptName, "accept_name", a.acceptName,
					"address", a.address, "zip", a.zip, "tel", a.tel));
		}
		return Req.ans(0, "", list);
	}

	private Map<String, Object> addressAdd(Req r, Data.User u) {
		if (r.get("accpt_name").isEmpty() || r.get("address").isEmpty()) return Req.ans(1, "收货人和地址不能为空", null);
		Data.Address a = new Data.Address();
		a.id = d.next();
		a.acceptName = r.get("accpt_name");
		a.tel = r.get("tel");
		a.zip = r.get("zip");
		a.address = r.get("address");
		d.addresses.computeIfAbsent(u.id, k -> new ArrayList<>()).add(a);
		return Req.ans(0, "地址添加成功", Req.map("address_id", a.id));
	}

	private Data.Address address(Req r, Data.User u) {
		for (Data.Address a : d.addresses.getOrDefault(u.id, Collections.emptyList())) {
			if (String.valueOf(a.id).equals(r.get("addressId"))) return a;
		}
		return null;
	}

	private Map<String, Object> addressModify(Req r, Data.User u) {
		Data.Address a = address(r, u);
		if (a == null) return Req.ans(1, "地址不存在", null);
		if (!r.get("accpt_name").isEmpty()) a.acceptName = r.get("accpt_name");
		if (!r.get("tel").isEmpty()) a.tel = r.get("tel");
		if (!r.get("zip").isEmpty()) a.zip = r.get("zip");
		if (!r.get("address").isEmpty()) a.address = r.get("address");
		return Req.ans(0, "地址修改成功", null);
	}

	/** 0 删除；889 地址已不存在 */
	private Map<String, Object> addressDel(Req r, Data.User u) {
		Data.Address a = address(r, u);
		if (a == null) return Req.ans(889, "地址已删除", null);
		d.addresses.get(u.id).remove(a);
		return Req.ans(0, "地址删除成功", null);
	}
}
