/*
 * A ListView that can be dragged past its first or last item. dispatchTouchEvent passes events to
 * the gesture detector only while the first position or the last item is visible. Its onScroll
 * moves the whole view by half the finger's travel from where the overscroll began. A
 * TranslateAnimation with scrollTo(0, 0) then slides the content back. The outBound flag is shared
 * between the two: it is true while the detector reports a handled scroll. Every event still
 * reaches the normal ListView handling.
 */
package com.lantalix.zidingyi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

public class CustomerListView extends ListView {
	private Context mContext;
	/**
	 * True while an overscroll drag is in progress; it is set from the detector's return value and
	 * cleared on release.
	 */
	private boolean outBound = false;

	public CustomerListView(Context context) {
		super(context);

		mContext = context;
	}

	public CustomerListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	public CustomerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
	}

	/**
	 * firstOut is the raw screen Y where the overscroll drag began; distance is the finger's
	 * travel from there.
	 */
	private int firstOut, distance;

	GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {

					boolean touchState = false;
					int firstPos = getFirstVisiblePosition();
					int lastPos = getLastVisiblePosition();
					int count = getCount();

					// Once the list no longer shows its first or last position, any overscroll
					// offset is dropped at once.
					if (outBound && firstPos != 0 && lastPos != count - 1) {
						scrollTo(0, 0);
					} else {

						View view0 = getChildAt(0);

						// Children are indexed from the first visible position, so this is the
						// child showing the last visible item.
						View viewLast = getChildAt(lastPos - firstPos);

						// The anchor follows the finger until the overscroll begins, so the offset
						// counts only the travel past the edge.
						if (!outBound)

							firstOut = (int) e2.getRawY();

						// A pull at the top starts only when position 0 is flush with the top and
						// the finger moves down (negative distanceY).
						if (view0 != null
								&& (outBound || (firstPos == 0
										&& view0.getTop() == 0 && distanceY < 0))) {

							distance = (int) (firstOut - e2.getRawY());

							// scrollBy adds to the current offset on each scroll event. Example:
							// firstOut 500 and finger at 560 give distance -60, so the content
							// shifts down 30 px.
							scrollBy(0, distance / 2);

							touchState = true;

						} else if (viewLast != null
								&& (outBound || (lastPos == count - 1 && distanceY > 0))) {

							Log.d("bottom", "bottom");

							distance = (int) (firstOut - e2.getRawY());

							scrollBy(0, distance / 2);

							touchState = true;

						}

					}
					return touchState;

				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			});

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// In this top branch the 2000 ms return animation and the scroll reset run on every event,
		// not only when outBound is set.
		if (this.getFirstVisiblePosition() == 0) {
			int action = ev.getAction();

			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					&& outBound)
				outBound = false;

			if (!gestureDetector.onTouchEvent(ev))
				outBound = false;
			else
				outBound = true;

			Rect rect = new Rect();

			getLocalVisibleRect(rect);

			// rect.top follows the current vertical scroll, so the content starts where the drag
			// left it and slides back to its place.
			TranslateAnimation am = new TranslateAnimation(0, 0, -rect.top, 0);
			am.setDuration(2000);

			this.startAnimation(am);

			// set back to normal position
			scrollTo(0, 0);
		}

		Log.d("getLastVisiblePosition()", this.getLastVisiblePosition() + "");

		Log.d("getCount()", this.getCount() + "");

		if (this.getLastVisiblePosition() == this.getCount() - 1) {

			int action = ev.getAction();

			// The bottom branch clears outBound on DOWN or CANCEL, while the top branch clears it
			// on UP or CANCEL.
			if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL)
					&& outBound)
				outBound = false;
			if (!gestureDetector.onTouchEvent(ev))
				outBound = false;
			else
				outBound = true;
			// The faster 600 ms return runs here only while an overscroll is active.
			if (outBound) {
				Rect rect = new Rect();
				getLocalVisibleRect(rect);

				TranslateAnimation am = new TranslateAnimation(0, 0,
						-rect.top, 0);
				am.setDuration(600);

				this.startAnimation(am);

				// set back to normal position
				scrollTo(0, 0);
			}

		}
		return super.dispatchTouchEvent(ev);
	}

}
