package se.valranor.pinball;

import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: PinballXmas launched in its host, Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheGameView() {
		PinballXmas activity = Robolectric.buildActivity(PinballXmas.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.pinball.pinballView, content.getChildAt(0));
	}
}
