/*
 * Stand-in for the app's backend (test use only): the shop service (/shop/* on api.service.example,
 * api.shop.example, https://api.shop.example and api.shop-portal.example): shop applications with
 * their photos, shop pictures and the shop description.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class ShopService {
	static final int APPLY_MONEY = 300;
	private static final String[] FIELDS = {"store_name", "salesman_name", "c_card", "s_link", "s_link_name",
			"s_link_sex", "s_name", "s_type", "s_province", "s_city", "s_district", "s_address", "s_tel",
			"longitude", "latitude"};
	private static final String[] PHOTOS = {"licence_img", "idcard_positive_img", "idcard_negative_img"};
	private final Data d;

	ShopService(Data d) {
		this.d = d;
	}

	Map<String, Object> answer(Req r, String path) {
		switch (path) {
		case "/shop/apply_verification_code.json": return applyCode(r);
		case "/shop/apply_modify_code.json":
			if (d.applyByTel(r.get("tel")) == null) return Req.ans(1, "该手机号没有开店申请", null);
			d.sendCode(r.get("tel"));
			return Req.ans(0, "验证码已发送", null);
		case "/shop/apply_new.json": return applyNew(r);
		default: break;
		}
		if (!path.startsWith("/shop/")) return null;
		Data.User u = d.session(r.get("userId"));
		if (u == null) return Req.ans(-1, "登录已失效，请重新登录", null);
		switch (path) {
		case "/shop/info.json": return Req.ans(0, "", Req.map("shop_short_desc", u.shopDesc));
		case "/shop/info_introduct_update.json": return describe(r, u);
		case "/shop/shop_imgs_list.json": return picList(u);
		case "/shop/shop_imgs_del.json":
			Data.Pic p = pic(u, r.get("simg_code"));
			if (p == null) return Req.ans(1, "图片不存在", null);
			d.pics.get(u.id).remove(p);
			d.images.remove(p.img);
			return Req.ans(0, "图片删除成功", null);
		case "/shop/shop_imgs_upload.json": return upload(r, u, null);
		case "/shop/shop_imgs_update.json":
			p = pic(u, r.get("simg_code"));
			return p == null ? Req.ans(1, "图片不存在", null) : upload(r, u, p);
		case "/shop/apply_info.json": return applyInfo(r, u);
		case "/shop/apply_modify.json": return applyModify(r, u);
		case "/shop/apply_upload_v2.json": return applyUpload(r, u);
		default: return null;
		}
	}

	/** 手机号已开过店（有申请或已认证）时 200，验证码照样记下，供确认后继续提交 */
	private Map<String, Object> applyCode(Req r) {
		String tel = r.get("tel");
		if (tel.isEmpty()) return Req.ans(1, "请输入手机号", null);
		d.sendCode(tel);
		Data.User u = d.byTel(tel);
		if (d.applyByTel(tel) != null || (u != null && u.certified)) return Req.ans(200, "该手机号已经开通过商铺", null);
		return Req.ans(0, "验证码已发送", null);
	}

	/** GET 带 s_tel、s_desc；POST（api.shop-portal.example）的表单 s_desc 被 App 多编码了一次 */
	private Map<String, Object> describe(Req r, Data.User u) {
		String desc = r.get("s_desc");
		if (r.method.equals("POST")) desc = Req.dec(desc, true);
		u.shopDesc = desc;
		if (!r.get("s_tel").isEmpty()) u.shopTel = r.get("s_tel");
		if (u.step == 2) u.step = 3;
		d.opLog(u, "修改资料", "修改商户描述", System.currentTimeMillis());
		return Req.ans(0, "商户信息修改成功", null);
	}

	private Data.Pic pic(Data.User u, String code) {
		for (Data.Pic p : d.pics.getOrDefault(u.id, Collections.emptyList())) if (p.code.equals(code)) return p;
		return null;
	}

	/** 没有图片时 510 */
	private Map<String, Object> picList(Data.User u) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Data.Pic p : d.pics.getOrDefault(u.id, Collections.emptyList())) {
			list.add(Req.map("img_url", Data.url(p.img), "simg_code", p.code));
		}
		return list.isEmpty() ? Req.ans(510, "暂无图片", list) : Req.ans(0, "", list);
	}

	/** multipart 的 "filename"；old 不为 null 时替换那张图 */
	private Map<String, Object> upload(Req r, Data.User u, Data.Pic old) {
		Req.Part f = r.files.get("filename");
		if (f == null || f.data.length == 0) return Req.ans(1, "没有收到图片", null);
		Data.Pic p = old;
		if (p == null) {
			p = new Data.Pic();
			p.code = String.valueOf(d.next());
			d.pics.computeIfAbsent(u.id, k -> new ArrayList<>()).add(p);
			if (u.step == 1) u.step = 2;
		} else {
			d.images.remove(p.img);
		}
		p.img = d.putImage(f.data);
		return Req.ans(0, "上传成功", Req.map("simg_code", p.code, "img_url", Data.url(p.img)));
	}

	private void fill(Req r, Data.Apply a) {
		for (String k : FIELDS) {
			if (!r.get(k).isEmpty()) a.f.put(k, r.get(k));
		}
		for (String k : PHOTOS) {
			Req.Part f = r.files.get(k);
			if (f != null && f.data.length > 0) a.img.put(k, d.putImage(f.data));
		}
	}

	/** 不需登录：凭 s_tel 上收到的验证码 s_code 提交 */
	private Map<String, Object> applyNew(Req r) {
		if (r.get("store_name").isEmpty() || r.get("s_tel").isEmpty()) return Req.ans(1, "店铺名称和手机号不能为空", null);
		if (!d.useCode(r.get("s_tel"), r.get("s_code"))) return Req.ans(1, "短信验证码错误", null);
		Data.Apply a = new Data.Apply();
		a.code = "SQ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + d.next();
		a.money = APPLY_MONEY;
		for (String k : FIELDS) a.f.put(k, "");
		fill(r, a);
		d.applies.put(a.code, a);
		return Req.ans(0, "申请已提交", Req.map("apply_code", a.code, "apply_money", a.money));
	}

	private Map<String, Object> applyInfo(Req r, Data.User u) {
		Data.Apply a = d.applyOf(u);
		if (a == null) return Req.ans(1, "没有找到开店申请", null);
		String fmt = r.get("date_format").isEmpty() ? "yyyy-MM-dd HH:mm:ss" : r.get("date_format");
		String paid;
		try {
			paid = a.payTime == 0 ? "" : new SimpleDateFormat(fmt).format(new Date(a.payTime));
		} catch (IllegalArgumentException e) {
			return Req.ans(1, "日期格式不正确", null);
		}
		return Req.ans(0, "", Req.map("apply_code", a.code, "state", a.state, "shopName", a.f.get("s_name"),
				"bs_link", a.f.get("s_link"), "store_name", a.f.get("store_name"), "linkMan", a.f.get("s_link_name"),
				"linkmanSex", a.f.get("s_link_sex"), "shop_type", a.f.get("s_type"), "sheng", a.f.get("s_province"),
				"shi", a.f.get("s_city"), "xian", a.f.get("s_district"), "latitude", a.f.get("latitude"),
				"longitude", a.f.get("longitude"), "address", a.f.get("s_address"), "phone", a.f.get("s_tel"),
				"salesman_name", a.f.get("salesman_name"), "c_card", a.f.get("c_card"), "remark", a.remark,
				"licence_img", Data.url(a.img.get(PHOTOS[0])), "idcard_positive_img", Data.url(a.img.get(PHOTOS[1])),
				"idcard_negative_img", Data.url(a.img.get(PHOTOS[2])), "apply_pay_time", paid));
	}

	/** 只在“待处理”“拒绝”时可改，需 apply_modify_code 发到申请手机上的验证码；改后回到“待处理” */
	private Map<String, Object> applyModify(Req r, Data.User u) {
		Data.Apply a = d.applyOf(u);
		if (a == null) return Req.ans(1, "没有找到开店申请", null);
		if (!a.state.equals("待处理") && !a.state.equals("拒绝")) return Req.ans(1, "申请" + a.state + "，不能修改", null);
		if (!d.useCode(a.f.get("s_tel"), r.get("s_code"))) return Req.ans(1, "短信验证码错误", null);
		String tel = a.f.get("s_tel");
		fill(r, a);
		a.f.put("s_tel", tel);
		a.state = "待处理";
		a.remark = "";
		return Req.ans(0, "申请资料已修改", Req.map("state", a.state));
	}

	/** 带照片的请求只存照片（仍“未完善”）；不带照片的是提交，三张照片都在时转“待处理” */
	private Map<String, Object> applyUpload(Req r, Data.User u) {
		Data.Apply a = d.applyOf(u);
		if (a == null) return Req.ans(1, "没有找到开店申请", null);
		if (!a.state.equals("未完善")) return Req.ans(1, "申请" + a.state + "，不能修改", null);
		String tel = a.f.get("s_tel");
		fill(r, a);
		a.f.put("s_tel", tel);
		if (!r.files.isEmpty()) return Req.ans(0, "照片已上传", Req.map("state", a.state));
		if (a.img.size() < PHOTOS.length) return Req.ans(0, "请上传营业执照和身份证照片", Req.map("state", a.state));
		a.state = "待处理";
		return Req.ans(0, "资料提交成功", Req.map("state", a.state));
	}
}
