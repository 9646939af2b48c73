// Stand-in for the audio-jack card reader library's CardReader, a device. CardReaderActivity opens
// one when the reader is plugged in (headset-plug broadcast, state 1) and hands it an observer;
// pause() and release() stop it. A card is swiped only by a test's own call swipe(trackData), which
// hands the track data to the observer of every reader still open, as the device would.
package com.galterix.cardreader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CardReader {
	/** 读卡回调；trackData 为磁道数据，如 "卡号=有效期..." */
	public interface CardReaderObserver {
		void onCardSwiped(String trackData);
	}

	private static final List<CardReader> sOpen = new ArrayList<CardReader>();

	private final CardReaderObserver mObserver;
	private boolean mPaused;

	public CardReader(Context context, CardReaderObserver observer) {
		mObserver = observer;
		synchronized (sOpen) {
			sOpen.add(this);
		}
	}

	/** 测试用：在插着的刷卡器上刷一张卡 */
	public static void swipe(String trackData) {
		List<CardReader> readers;
		synchronized (sOpen) {
			readers = new ArrayList<CardReader>(sOpen);
		}
		for (CardReader r : readers) {
			if (!r.mPaused) {
				r.mObserver.onCardSwiped(trackData);
			}
		}
	}

	public void pause() {
		mPaused = true;
	}

	public void release() {
		mPaused = true;
		synchronized (sOpen) {
			sOpen.remove(this);
		}
	}
}
