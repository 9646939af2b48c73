// Stand-in for the scanner library's CaptureActivity. The camera is a device: here it "sees" the
// picture file a test names with setCameraPicture(path). While the screen is resumed the picture is
// decoded with zxing core on a worker thread (each time the screen resumes or a picture is set),
// and a code found is handed to handleDecode on the main thread. With no picture, or one without a
// code, the camera keeps waiting, as a real preview would.
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class CaptureActivity extends Activity {
	private static volatile String sPicturePath;
	private static CaptureActivity sResumed;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** 测试用：让摄像头对准这张图片（文件路径），null表示什么都没对准 */
	public static void setCameraPicture(String path) {
		sPicturePath = path;
		if (sResumed != null) {
			sResumed.scan();
		}
	}

	public abstract void handleDecode(Result rawResult, Bitmap barcode);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取景框
		View viewfinder = new View(this);
		viewfinder.setBackgroundColor(Color.BLACK);
		setContentView(viewfinder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sResumed = this;
		scan();
	}

	@Override
	protected void onPause() {
		if (sResumed == this) {
			sResumed = null;
		}
		super.onPause();
	}

	private void scan() {
		final String path = sPicturePath;
		if (path == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = readPicture(path);
				final Result result = bitmap == null ? null : decode(bitmap);
				if (result == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (sResumed == CaptureActivity.this && !isFinishing()) {
							handleDecode(result, bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap readPicture(String path) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static Result decode(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))));
		} catch (ReaderException e) {
			return null;
		}
	}
}
