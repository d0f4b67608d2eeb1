/*
 * Makes NativeGlView's renderer calls by hand, with a NativeApp and a Callback that log into
 * calls, moves Robolectric's clock between frames, and checks the order of the log.
 */
package se.valranor.jni;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The view's part of the GL host's calls: the frame clock, errors and the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeGlViewTest {
	private final List<String> calls = new ArrayList<>();

	@Test
	public void framesPassTheTimeSinceTheLastUntilStopped() {
		NativeGlView view = new NativeGlView(new NativeApp() {
			@Override
			public void resize(int width, int height) {
				calls.add("resize " + width + "x" + height);
			}

			@Override
			public void render(long deltaMillis) {
				calls.add("render " + deltaMillis);
				if (deltaMillis > 100) {
					throw new IllegalStateException("slow");
				}
			}
		}, RuntimeEnvironment.getApplication());
		view.setCallbackHandler(new NativeGlView.Callback() {
			@Override
			public void onInit() {
				calls.add("init");
			}

			@Override
			public void onError(Throwable throwable) {
				calls.add("error " + throwable.getMessage());
			}
		});
		// onSurfaceCreated is never called, so the log holds no init.
		view.onSurfaceChanged(null, 320, 480);
		view.resumeTime();
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		view.onDrawFrame(null);
		// A 500 ms frame makes render throw, and the Throwable reaches onError as error slow.
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		view.onDrawFrame(null);
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		// Restarting the clock after the 500 ms gap gives the next frame a delta of 0.
		view.resumeTime();
		view.onDrawFrame(null);
		// After requestStop neither the frame nor the resize reaches the app.
		view.requestStop();
		view.onDrawFrame(null);
		view.onSurfaceChanged(null, 10, 10);
		assertEquals("[resize 320x480, render 16, render 500, error slow, render 0]", calls.toString());
	}
}
