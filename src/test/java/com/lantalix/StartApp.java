/*
 * Drives a full app start under Robolectric. It starts StubServer and launches LoadAct with the
 * launcher intent, steps the main looper until LoadAct starts another Activity, and then builds
 * that Activity from the started intent. It prints the Activity's class name and visible texts,
 * and draws its decor view into target/screen.png, which real pixels need under GraphicsMode
 * NATIVE. The server is stopped in finally, whatever fails.
 */
package com.lantalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.activity2.LoadAct;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app the way the launcher does, against the stand-in server, follows it to the screen
 * it settles on, and prints that screen's name and visible texts; the screen is also saved as
 * target/screen.png. Not a test: run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		try {
			// setup runs create, start and resume, as the launcher would.
			Activity screen = Robolectric.buildActivity(LoadAct.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			// screen is reassigned below, so the lambda needs this final copy.
			final Activity first = screen;
			// the main looper's clock moves on with the time, as on a device (the startup image stays two seconds)
			AppTestRunner.idleUntil(() -> {
				// Each poll advances the looper clock by 50 ms while idleUntil sleeps 50 ms of
				// real time, so a two-second delay takes about 40 polls, well inside the 15000 ms
				// limit.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				// peek leaves the intent in place, so getNextStartedActivity below still returns
				// it.
				return shadowOf(first).peekNextStartedActivity() != null;
			}, 15000);
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			printTexts(screen.getWindow().getDecorView());

			View root = screen.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and createBitmap throws if either
			// side is 0.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so target must exist there.
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/screen.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Text wins over hint; the hint is printed in brackets only when the text is empty.
			if (text.length() > 0) {
				System.out.println("  " + text);
			} else if (hint != null) {
				System.out.println("  [" + hint + "]");
			}
		}
		// Children are visited depth-first in child order, so texts print in layout order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
