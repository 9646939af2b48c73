/*
 * onStartCommand starts a worker thread that streams the update package to app storage and then
 * opens the system installer. The finally block clears the application's download flag and stops
 * the service whether or not the download worked. START_NOT_STICKY means a killed service is not
 * restarted.
 */
package com.lantalix.server;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.lantalix.tool.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本安装包（地址为 MyApplication.getUpdateUrl()），下载完后打开安装界面
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void download() {
		MyApplication app = MyApplication.getAppContext();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(app.getUpdateUrl()).openConnection();
			con.connect();
			InputStream in = con.getInputStream();
			// Uses external app storage when it is available, otherwise the internal files
			// directory.
			File dir = getExternalFilesDir(null);
			if (dir == null) {
				dir = getFilesDir();
			}
			// The file name is the same every time, so each download overwrites the last one.
			File apk = new File(dir, "update.apk");
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int length;
			// Copies in 8 KB chunks until read returns no more bytes.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
			out.close();
			in.close();
			con.disconnect();
			// 安装程序要能读到这个文件
			UpdateThread.chmod("644", apk.getAbsolutePath());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required when starting an activity from a Service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 下载结束（成功或失败），可以重新下载
			app.setDownload(false);
			stopSelf();
		}
	}
}
