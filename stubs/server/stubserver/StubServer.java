/*
 * Stand-in for the app's backend (test use only). Binds 127.0.0.1 ports 80 (HTTP, through Front),
 * 443 (HTTPS with stubs/server.p12) and 8081 (HTTP) and tells requests apart by their Host header;
 * the JVM points every host of the app at 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts.
 * All data is in memory; the public methods below are the hooks tests use to seed and read it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	static final char[] PASSWORD = "changeit".toCharArray();
	private final Data data = new Data();
	private final UserService users = new UserService(data);
	private final ShopService shops = new ShopService(data);
	private final PayService pay = new PayService(data);
	private final UpdateService update = new UpdateService();
	private final StaticService statics = new StaticService(data);
	private final RegisterService register = new RegisterService(data);
	private final List<HttpServer> servers = new ArrayList<>();
	private ExecutorService pool;
	private Front front;

	private StubServer() {
	}

	/** 启动并绑定 80、443、8081；任一端口失败时放掉已绑定的再抛出 */
	public static StubServer start() throws IOException {
		StubServer s = new StubServer();
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.open(http);
			s.front = new Front(80, http.getAddress().getPort(), s.pool);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			s.open(https);
			s.open(HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0));
		} catch (IOException | RuntimeException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	private void open(HttpServer server) {
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
		servers.add(server);
	}

	/** 立即停止并放掉所有端口 */
	public void stop() {
		if (front != null) front.stop();
		for (HttpServer s : servers) s.stop(0);
		servers.clear();
		if (pool != null) pool.shutdownNow();
	}

	/** 从工作目录（项目根）向上找 stubs/server.p12 */
	static File keyStoreFile() {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/server.p12");
			if (f.isFile()) return f;
		}
		throw new IllegalStateException("stubs/server.p12 not found from " + new File("").getAbsolutePath());
	}

	private static SSLContext sslContext() throws IOException {
		try (InputStream in = new FileInputStream(keyStoreFile())) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			warmUp(ctx);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Robolectric 把 Conscrypt 装在安全提供者第一位；JDK 的 TLS 类（服务端用）第一次初始化时若取到
	 * 它的 EC 参数就失败（ECFieldF2m），此后整个 JVM 的 HTTPS 都不通。所以启动时暂时拿掉 Conscrypt，
	 * 先把这些类初始化好。
	 */
	private static void warmUp(SSLContext ctx) {
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) Security.removeProvider("Conscrypt");
		try {
			ctx.createSSLEngine();
		} finally {
			if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
		}
	}

	private void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			synchronized (this) {
				route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// 已开始回答
			}
		} finally {
			ex.close();
		}
	}

	/** 按 Host 分给各服务 */
	private void route(Req r) throws IOException {
		switch (r.host) {
		case "api.service.example":
		case "api.shop.example":
		case "api.shop-portal.example": {
			String path = r.path.toLowerCase(Locale.ROOT);
			Map<String, Object> a = path.equals("/recharge/post_trade.json") ? pay.postTrade(r)
					: path.equals("/recharge/recharge_percentage.json") ? pay.rechargePercentage(r) : users.answer(r, path);
			if (a == null) a = shops.answer(r, path);
			if (a != null) {
				r.json(a);
				return;
			}
			break;
		}
		case "static.shop.example":
		case "static.example":
			if (update.answer(r) || statics.answer(r)) return;
			break;
		case "test.shop-sample.example":
			if (r.path.equals("/wxpay/v1/certifiedFee") && r.method.equals("POST") && r.ex instanceof HttpsExchange) {
				r.json(pay.certifiedFee(r));
				return;
			}
			break;
		case "test.shop.example":
			if (r.path.equals("/ddpwxpay/v1/buydb") && r.method.equals("POST")) {
				r.json(pay.buyPoints(r));
				return;
			}
			break;
		case "www.registration-service.example":
			if (register.answer(r)) return;
			break;
		default:
			if (statics.answer(r)) return;
			break;
		}
		r.notFound();
	}

	private Data.User user(String name) {
		Data.User u = data.byLogin(name);
		if (u == null) throw new IllegalArgumentException("no user " + name);
		return u;
	}

	// ---- test hooks ----

	/** 新账号；card 为 null 或 "" 时生成一个 16 位卡号。返回 userId */
	public synchronized String addUser(String name, String pwd, String tel, String card, boolean certified) {
		if (data.byLogin(name) != null || data.byTel(tel == null ? "" : tel) != null) {
			throw new IllegalArgumentException("user exists: " + name + "/" + tel);
		}
		Data.User u = data.addUser(name, pwd, tel, card);
		u.certified = certified;
		return u.id;
	}

	/** 不经 App 直接登录（name 可为账号、手机号或卡号），返回 userId */
	public synchronized String login(String name) {
		Data.User u = user(name);
		data.sessions.add(u.id);
		return u.id;
	}

	public synchronized boolean isLoggedIn(String userId) {
		return data.sessions.contains(userId);
	}

	public synchronized String userId(String name) {
		return user(name).id;
	}

	/** 最近一次“发”到该手机、尚未用掉的验证码（或会员激活的初始密码）；没有时 null */
	public synchronized String smsCode(String tel) {
		return data.sms.get(tel);
	}

	public synchronized void setVersion(String version, boolean mustUpdate, String updateInfo) {
		update.version = version;
		update.mustUpdate = mustUpdate;
		update.updateInfo = updateInfo == null ? "" : updateInfo;
	}

	public synchronized void setScore(String name, int score) {
		user(name).score = score;
	}

	public synchronized int score(String name) {
		return user(name).score;
	}

	/** 还可转出的兑币，每次转账扣减；-1（默认）为只受余额限制 */
	public synchronized void setTransferLimit(String name, int limit) {
		user(name).limit = limit;
	}

	public synchronized int transferLimit(String name) {
		return user(name).limit;
	}

	/** 登录返回的 bs_step（0 完成，1-3 开店引导的步骤） */
	public synchronized void setStep(String name, int step) {
		user(name).step = step;
	}

	public synchronized void setCertified(String name, boolean certified) {
		user(name).certified = certified;
	}

	/** 账号的资料，键同 /user/info.json 的 data，另有 name、shop_tel、bs_step、certified（和 pwd） */
	public synchronized Map<String, Object> account(String name, boolean withPassword) {
		Data.User u = user(name);
		Map<String, Object> m = new LinkedHashMap<>(Req.map("name", u.name, "user_name", u.realName, "card", u.card,
				"user_tel", u.tel, "sex", u.sex, "user_email", u.email, "shenfenzheng", u.idCard, "address", u.address,
				"district", u.district, "user_score", u.score, "shop_tel", u.shopTel, "bs_step", u.step,
				"certified", u.certified));
		if (withPassword) m.put("pwd", u.pwd);
		return m;
	}

	/** 收货地址，键同 /order/address_list.json */
	public synchronized List<Map<String, Object>> addresses(String name) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Data.Address a : data.addresses.getOrDefault(user(name).id, Collections.emptyList())) {
			list.add(Req.map("address_id", a.id, "accept_name", a.acceptName, "address", a.address, "zip", a.zip, "tel", a.tel));
		}
		return list;
	}

	/** 加一条操作日志（log_name 如 "提交订单"、"修改资料"） */
	public synchronized void addOpLog(String name, String logName, String content, long date) {
		data.opLog(user(name), logName, content, date);
	}

	/** 日志行，键同 /user/log.json 的 data；type 为 op_log、transfer_log 或 recharge_log */
	public synchronized List<Map<String, Object>> logs(String name, String type) {
		List<Map<String, Object>> list = new ArrayList<>();
		Data.User u = user(name);
		if (type.equals("recharge_log")) {
			for (Data.Recharge c : data.recharges.values()) {
				if (c.userId.equals(u.id)) list.add(Req.map("cz_trade_no", c.serial, "cz_score", c.score,
						"cz_money", String.valueOf(c.amount), "state", c.state, "cz_date", c.date));
			}
		} else {
			for (Data.Log l : data.logs.getOrDefault(u.id, Collections.emptyList())) {
				if (l.type.equals(type)) list.add(new LinkedHashMap<>(l.row));
			}
		}
		return list;
	}

	/** 店铺图片：simg_code -> img_url（上传顺序） */
	public synchronized Map<String, String> shopPictures(String name) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Data.Pic p : data.pics.getOrDefault(user(name).id, Collections.emptyList())) m.put(p.code, Data.url(p.img));
		return m;
	}

	public synchronized String shopDescription(String name) {
		return user(name).shopDesc;
	}

	/** 服务器上的图片（img_url 或其编号）；没有时 null */
	public synchronized byte[] image(String url) {
		String key = url.startsWith(Data.IMG_BASE) ? url.substring(Data.IMG_BASE.length()) : url;
		return data.images.get(key.endsWith(".jpg") ? key.substring(0, key.length() - 4) : key);
	}

	/** 所有开店申请的编号（提交顺序） */
	public synchronized List<String> applyCodes() {
		return new ArrayList<>(data.applies.keySet());
	}

	/** 一份申请：请求参数名的字段，加 apply_code、state、remark、apply_money、paid、三张照片的 img_url */
	public synchronized Map<String, Object> application(String applyCode) {
		Data.Apply a = data.applies.get(applyCode);
		if (a == null) return null;
		Map<String, Object> m = new LinkedHashMap<>(a.f);
		m.put("apply_code", a.code);
		m.put("state", a.state);
		m.put("remark", a.remark);
		m.put("apply_money", a.money);
		m.put("paid", a.payTime != 0);
		for (Map.Entry<String, String> e : a.img.entrySet()) m.put(e.getKey(), Data.url(e.getValue()));
		return m;
	}

	/** 审核结果等：state 如 "待处理"、"拒绝"、"通过"，remark 为拒绝原因 */
	public synchronized void setApplyState(String applyCode, String state, String remark) {
		Data.Apply a = data.applies.get(applyCode);
		a.state = state;
		a.remark = remark == null ? "" : remark;
	}

	/** certifiedFee 为该申请最近给出的微信支付参数（键同其 data）；没有时 null */
	public synchronized Map<String, String> payParams(String applyCode) {
		Data.Apply a = data.applies.get(applyCode);
		return a == null || a.pay == null ? null : new LinkedHashMap<>(a.pay);
	}

	/** 测试自己确认年费已付（之后 certifiedFee 不再给参数，apply_pay_time 有值） */
	public synchronized void payFee(String applyCode) {
		data.applies.get(applyCode).payTime = System.currentTimeMillis();
	}

	/** 充值单号（提交顺序） */
	public synchronized List<String> rechargeOrders(String name) {
		List<String> list = new ArrayList<>();
		String id = user(name).id;
		for (Data.Recharge c : data.recharges.values()) if (c.userId.equals(id)) list.add(c.serial);
		return list;
	}

	/** 测试自己确认充值单已付：记为“已支付”并加兑币。单号不存在或已付时 false */
	public synchronized boolean payRecharge(String orderSerial) {
		Data.Recharge c = data.recharges.get(orderSerial);
		if (c == null || !c.state.equals("未支付")) return false;
		c.state = "已支付";
		data.users.get(c.userId).score += c.score;
		return true;
	}

	/** 独立运行：java -Djdk.net.hosts.file=stubs/hosts -cp ... stubserver.StubServer（在项目根） */
	public static void main(String[] args) throws Exception {
		StubServer s = start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("stub server on 127.0.0.1:80, :443 (TLS), :8081");
		Thread.currentThread().join();
	}
}
