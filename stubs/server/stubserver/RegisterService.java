/*
 * Stand-in for the app's backend (test use only): the .asmx registration service on
 * www.registration-service.example (form POST, answer is JSON wrapped in an XML <string>).
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class RegisterService {
	private final Data d;

	RegisterService(Data d) {
		this.d = d;
	}

	boolean answer(Req r) throws IOException {
		if (!r.path.equalsIgnoreCase("/services/userservice.asmx/Register")) return false;
		Map<String, Object> a = register(r);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
				+ UpdateService.esc(Req.GSON.toJson(a)) + "</string>";
		r.send(200, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	/** Result "0" 时 Msg 为新账号的卡号 */
	private Map<String, Object> register(Req r) {
		String name = r.get("username"), pwd = r.get("password"), tel = r.get("user_tel");
		if (name.isEmpty() || pwd.isEmpty() || tel.isEmpty()) return Req.map("Result", "1", "Msg", "用户名、密码和手机号不能为空");
		if (d.byLogin(name) != null) return Req.map("Result", "1", "Msg", "该用户名已被注册");
		if (d.byTel(tel) != null) return Req.map("Result", "1", "Msg", "该手机号已被注册");
		Data.User u = d.addUser(name, pwd, tel, null);
		u.sex = r.get("sex");
		d.opLog(u, "注册", "注册账号" + u.card, System.currentTimeMillis());
		return Req.map("Result", "0", "Msg", u.card);
	}
}
