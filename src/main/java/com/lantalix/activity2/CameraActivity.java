/*
 * Extends the library capture screen to act on a decoded QR code. It hands the decoded text back
 * to the caller with result code 1 and finishes. On every decode it also vibrates and plays a
 * beep.
 */
package com.lantalix.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.google.zxing.Result;
import com.zijunlin.Zxing.Demo.CaptureActivity;

//扫描二维码
public class CameraActivity extends CaptureActivity {
	private Vibrator vibrator;

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {

		// 这里主要是处理二维码解析完成以后的事情
		try {
			String strResult = rawResult.getText();// 这里获取扫描得到的二维码内容

			if (strResult != null) {
				System.out.println(strResult);
				// 将扫描结果返回给调用页面
				Intent intent = new Intent(this, JifenzhuanzhangAct.class);
				intent.putExtra("strResult", strResult);
				// The caller receives result code 1 and reads the scanned text from the
				// "strResult" extra.
				setResult(1, intent);
				finish();
			}

		} catch (Exception e) {

		}

		// 提示一下重复扫描
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Pattern reads: wait 100 ms, vibrate 400 ms, wait 100 ms, vibrate 400 ms; the -1 below
		// plays it once with no repeat.
		long[] pattern = { 100, 400, 100, 400 }; // OFF/ON/OFF/ON...震动效果
		// Feedback runs even after finish() has been requested, and also when the decoded text is
		// null.
		vibrator.vibrate(pattern, -1);

		AudioManager audioService = (AudioManager) getBaseContext()
				.getSystemService(AUDIO_SERVICE);
		MediaPlayer shootMP = MediaPlayer.create(getBaseContext(),
				R.raw.beep);

		// 播完即释放
		shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		shootMP.start();


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the scanner without setting a result and consumes the key; other keys return
		// false, reporting them as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;

		} else {
			return false;
		}

	}

}
