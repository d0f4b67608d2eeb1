package se.valranor.pinball.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.valranor.pinball.PinballXmas;

/**
 * Helpers shared by the tests: the game launched as the start does it, a game that records what
 * it is sent, and waiting for AsyncTasks.
 */
public class TestSupport {

	/**
	 * Stands in the game's place and records each call as text, e.g. "cfg:set [0, 2]".
	 */
	public static class Recorder extends PinballLib {
		public final List<String> sent = new ArrayList<>();

		public Recorder() {
			super(0);
		}

		@Override
		public void writeMessage(String tag, int[] ints) {
			sent.add(tag + " " + Arrays.toString(ints));
		}

		@Override
		public void writeMessage(String tag, long[] longs) {
			sent.add(tag + " " + Arrays.toString(longs));
		}

		@Override
		public void observeMessage(String tag) {
			sent.add("observe " + tag);
		}

		@Override
		public void suspend() {
			sent.add("suspend");
		}

		@Override
		public void resume() {
			sent.add("resume");
		}

		@Override
		public void nudge(float x, float y) {
			sent.add(String.format(java.util.Locale.US, "nudge %.1f %.1f", x, y));
		}
	}

	/**
	 * Launches PinballXmas, lets its start-up fetch finish and puts a Recorder in the game's place.
	 */
	public static ActivityController<PinballXmas> launch() throws InterruptedException {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		ActivityController<PinballXmas> controller = Robolectric.buildActivity(PinballXmas.class).setup();
		settle();
		controller.get().pinball.pinballLib = new Recorder();
		return controller;
	}

	public static Recorder recorder(PinballActivity activity) {
		return (Recorder) activity.pinball.pinballLib;
	}

	/**
	 * AsyncTasks started since launch that have not yet ended.
	 */
	private static final AtomicInteger running = new AtomicInteger();

	/**
	 * Idles the main looper until no AsyncTask runs and nothing is left to deliver.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			main.idle();
			if (running.get() == 0 && main.isIdle()) {
				return;
			}
			assertTrue("background work still running", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
