/*
 * Stand-in for the app's backend (test use only): static content. The web pages the app opens in a
 * WebView (www.shop-sample.example/webview/...; shenqing.html also on www.shop.example) and the
 * uploaded pictures on static.shop.example/img/<key>.jpg, and the sample pictures of the picture
 * store img.picstore.example/ShopUpload/<yyyyMMdd>/<name>.jpg (the image pager sample pages through them),
 * and the update page open.shop-download.example/20/app/down.html (GenxinAct), linking the served package.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class StaticService {
	private final Data d;

	StaticService(Data d) {
		this.d = d;
	}

	boolean answer(Req r) throws IOException {
		// Any eight-digit date and any name that fit this pattern get a generated picture, so this
		// stub never answers "not found" for such a path, unlike a real picture store, which can
		// only return files it holds.
		if (r.host.equals("img.picstore.example") && r.path.matches("/ShopUpload/\\d{8}/[\\w-]+\\.jpg")) {
			r.send(200, "image/jpeg", sample(r.path));
			return true;
		}
		if (r.host.equals("static.shop.example") && r.path.startsWith("/img/") && r.path.endsWith(".jpg")) {
			byte[] b = d.images.get(r.path.substring(5, r.path.length() - 4));
			if (b == null) return false;
			r.send(200, type(b), b);
			return true;
		}
		if (r.host.equals("open.shop-download.example") && r.path.equals("/20/app/down.html")) {
			return page(r, "下载新版本", "<p><a href=\"" + UpdateService.DOWNLOAD_URL + "\">下载商户助手安装包</a></p>");
		}
		if (!r.host.equals("www.shop-sample.example") && !r.host.equals("www.shop.example")) return false;
		switch (r.path) {
		case "/webview/ganxie.html":
			return page(r, "感谢申请", "<p>感谢您申请开通店铺。</p><p>缴纳年费" + ShopService.APPLY_MONEY
					+ "元后，我们将尽快审核您的资料，审核结果以短信通知。</p>");
		case "/webview/agreement.html":
			return page(r, "服务协议", "<h3>商户服务协议</h3><p>一、商户应保证所提交的资料真实有效。</p>"
					+ "<p>二、年费缴纳后，申请进入审核；审核未通过的，可修改资料后再次提交。</p>"
					+ "<p>三、商户应遵守平台的各项规则。</p>");
		case "/webview/shenqing.html":
			return page(r, "申请已提交", "<p>您的开店申请和认证费已收到。</p><p>我们将在3个工作日内审核，审核结果以短信通知；"
					+ "审核通过后即可用申请时的手机号登录。</p>");
		default:
			return false;
		}
	}

	private static boolean page(Req r, String title, String body) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
				+ body + "</body></html>";
		r.send(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	/** 图片库的示例图：80x60 的 JPEG，颜色由地址算出，每个地址一张不同的图 */
	static byte[] sample(String path) throws IOException {
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		int rgb = path.hashCode() & 0xFFFFFF;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	static String type(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		return "image/jpeg";
	}
}
