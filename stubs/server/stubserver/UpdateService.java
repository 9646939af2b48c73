/*
 * Stand-in for the app's backend (test use only): the update service on static.shop.example (and
 * static.example): the version file config/mapp_version.xml, the startup image it names and the
 * package it offers for download.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class UpdateService {
	static final String STARTUP_IMAGE = "http://static.shop.example/img/startup.png";
	static final String DOWNLOAD_URL = "http://static.shop.example/download/app.apk";
	/** 默认版本不比 App 的 versionCode（1）新：不提示更新 */
	String version = "1";
	boolean mustUpdate;
	String updateInfo = "";

	/** 本服务的路径时回答并返回 true */
	boolean answer(Req r) throws IOException {
		switch (r.path) {
		case "/config/mapp_version.xml":
			r.send(200, "text/xml;charset=utf-8", xml().getBytes(StandardCharsets.UTF_8));
			return true;
		case "/img/startup.png":
			r.send(200, "image/png", startupImage());
			return true;
		case "/download/app.apk":
		case "/download/app_android.apk":
			r.send(200, "application/vnd.android.package-archive", apk());
			return true;
		default:
			return false;
		}
	}

	/** UpdateThread 读 android_dpp_shop 的属性和 update_info、startup_image 两个子元素 */
	String xml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<apps>\n<android_dpp_shop download_url=\"" + esc(DOWNLOAD_URL)
				+ "\" version=\"" + esc(version) + "\" version_num=\"" + esc(version) + "\" must_update=\""
				+ (mustUpdate ? "1" : "0") + "\"><update_info>" + esc(updateInfo) + "</update_info><startup_image>"
				+ STARTUP_IMAGE + "</startup_image></android_dpp_shop>\n</apps>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** 小的竖向渐变 PNG */
	static byte[] startupImage() throws IOException {
		BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, (0xE0 << 16) | ((0x40 + y) << 8) | 0x30);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** 下载的安装包：一个写着当前版本的 zip */
	byte[] apk() throws IOException {
		// The download is only a zip with one VERSION entry that holds the current version. It is
		// not an installable Android package, although the response type claims one.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("VERSION"));
			z.write(("version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}
}
