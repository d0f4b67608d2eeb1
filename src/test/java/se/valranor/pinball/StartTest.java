/*
 * Launches PinballXmas through Robolectric's full setup with the ScoreServer in use, and checks
 * that the game view is the first child of the content frame.
 */
package se.valranor.pinball;

import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.valranor.stubs.ScoreServer;

/**
 * The start: PinballXmas launched in its host, Robolectric, with the score-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheGameView() throws IOException {
		ScoreServer server = new ScoreServer();
		server.use();
		try {
			PinballXmas activity = Robolectric.buildActivity(PinballXmas.class).setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertSame(activity.pinball.pinballView, content.getChildAt(0));
		} finally {
			server.stop();
		}
	}
}
