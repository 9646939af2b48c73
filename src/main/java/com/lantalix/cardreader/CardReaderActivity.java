/*
 * Base activity for a card reader that connects through the headset jack. It inflates the main
 * layout, listens for headset plug broadcasts, and opens or releases a CardReader to match. When
 * the jack is plugged in, the receiver posts message 2 and mHandler creates the reader with the
 * observer. On each swipe the observer wraps the track data in a CardInfo and posts the card
 * number as message 0, which reaches handleCardNumber. Subclasses override handleCardNumber and
 * handleMessage. Their setContentView calls inflate into the container view instead of replacing
 * the screen, so onCreate must run first.
 */
package com.lantalix.cardreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.activity2.R;
import com.galterix.cardreader.CardReader;
import com.lantalix.zidingyi.LoadDialog;

public class CardReaderActivity extends Activity {
	private static final String TAG = "CardReaderActivity";
	private static final boolean isAppendLog = false;
	private static final int VIBRATE_TIME = 200;
	/**
	 * Message codes read by mHandler. Code 1 has no case of its own, so it falls through to the
	 * overridable handleMessage.
	 */
	public static final int CARDREADER_CARD_NUMBER = 0;
	public static final int CARDREADER_SWITCH_INDICATOR = 1;
	private static final int QUIT_MENU_ID = Menu.FIRST;
	private static final int ABOUT_MENU_ID = Menu.FIRST + 1;
	boolean headset_state ;
	protected boolean isSigned;
	protected ImageView imgSignIcon;
	protected ImageView imgIndicator;
	protected TextView txtTitle;
	protected ViewGroup vg;
	protected CardReader cardReader;
	protected Handler mHandler;
	protected CardInfo cardInfo;
	public LoadDialog dialog;
	/**
	 * Zero-length array used only as a monitor object, for the wait and notify on headset_state.
	 */
	byte[] headsetLock = new byte[0];
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onCreate registered, then releases any open reader so it
		// does not outlive the activity.
		flag = true;
		unregisterReceiver(receiver);
		if (cardReader != null) {
			cardReader.release();
		}
		super.onDestroy();
	}
	
	private void appendLog(String text) {
		
	}
	
	private void makeToast(String text) {
	    // Posts through mHandler, so the toast is shown on the handler's thread whichever thread
	    // calls this.
	    mHandler.post(new ToastRunnable(text));
	}

	/**
	 * Runs on the handler's thread with the number from CardInfo.getCardNumber. The base version
	 * only vibrates for 200 ms, and subclasses override it to use the number.
	 */
	protected void handleCardNumber(String data) {
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_TIME);
	}

	protected void handleMessage(Message msg) {}

	//reader notice
	protected CardReader.CardReaderObserver observer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.main);
		// Initialize UI and other necessary component ...
		txtTitle = (TextView) this.findViewById(com.lantalix.activity2.R.id.title_text);
		imgIndicator = (ImageView) this.findViewById(com.lantalix.activity2.R.id.card_indicator);
		imgSignIcon = (ImageView) this.findViewById(com.lantalix.activity2.R.id.signed_icon);
		vg = (ViewGroup) this.findViewById(com.lantalix.activity2.R.id.container);
		// Dispatches by msg.what: 0 delivers the card number string, 2 opens the reader, and any
		// other code goes to the overridable handleMessage.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CARDREADER_CARD_NUMBER:
					handleCardNumber((String) msg.obj);
					break;
				case 2:// 刷卡器已插入：打开读卡器
					// This guard stops a repeated plug broadcast from opening a second reader
					// while one is still held.
					if (cardReader == null) {
						cardReader = new CardReader(CardReaderActivity.this, observer);
					}
					break;
				default:
					CardReaderActivity.this.handleMessage(msg);
				}
			}
		};
		// The observer is assigned before the receiver is registered, so it is already set when a
		// message 2 builds the reader with it.
		observer = new CardReader.CardReaderObserver() {
			@Override
			public void onCardSwiped(String trackData) {
				// Sends the number through mHandler instead of handling it inside the reader
				// callback, so handleCardNumber always runs on the handler's thread.
				cardInfo = new CardInfo(trackData);
				mHandler.obtainMessage(CARDREADER_CARD_NUMBER, cardInfo.getCardNumber()).sendToTarget();
			}
		};
		// Registered here and unregistered in onDestroy, so plug events are only handled while the
		// activity exists.
		intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates into vg, the container from the main layout, so a subclass layout sits inside
		// the shared title and indicator views. onCreate itself calls super.setContentView to
		// bypass this.
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResID, vg);
	}
	
	public void setSignIconVisibility(int visibility) {
		imgSignIcon.setVisibility(visibility);
	}
	
	@Override
	public void setTitle(int resId) {
		// Writes to the custom title view, so this is only usable after onCreate has found
		// txtTitle.
		txtTitle.setText(resId);
	}

	@Override
	public void setTitle(CharSequence title) {
		txtTitle.setText(title);
	}
	/**
	 * 显示等待对话框
	 * */
	public void showDialog() {
		// Each call builds a new dialog and overwrites the dialog field.
		dialog = new LoadDialog(this, com.lantalix.activity2.R.style.dialog);
		dialog.show();
	}

	class Receiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
		  // A state of 0 means unplugged and 1 means plugged. Broadcasts without a state extra are
		  // ignored.
		  if (intent.hasExtra("state")) {
		   if (intent.getIntExtra("state", 0) == 0) {
		    Toast.makeText(context, "刷卡设备未连接！", Toast.LENGTH_LONG).show();
		    // Pauses before releasing, then clears cardReader so later null checks see no reader.
		    if (cardReader != null) {
		     cardReader.pause();
		     cardReader.release();
				cardReader = null;
		    }
		    power = false;
		    headset_state = false;
		   } else if (intent.getIntExtra("state", 0) == 1) {
				// notify() needs the lock on headsetLock, or it throws IllegalMonitorStateException.
				// headset_state is set inside the same lock so a waiting thread sees it when
				// woken.
				synchronized (headsetLock) {
					// Creation of the reader is handed to mHandler rather than done here, so it
					// happens on the handler's thread.
					mHandler.sendEmptyMessage(2);
					headset_state = true;
					headsetLock.notify();					
				}
		   } 
		  }
		 }
	}
	boolean flag;
	boolean power ;
	IntentFilter intentFilter;
	Receiver receiver = new Receiver();
	/**
	 * Shows a short toast centred on screen; it is queued by makeToast.
	 */
	class ToastRunnable implements Runnable {
		String text;

		public ToastRunnable(String text) {
			this.text = text;
		}

		public void run() {
			Toast toast = Toast.makeText(CardReaderActivity.this, text,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	public final static int ENABLE_TIMEOUT = 1 * 1000;
}
