/*
 * Checks Settings, LocalToplist and Utils directly. It covers which default level Settings sends
 * for a GPU renderer name, how LocalToplist packs int pairs into stored numbers, how Utils parses
 * number and hex strings, and how its fades change visibility.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.valranor.pinball.lib.Utils;

/**
 * The rules the game screen's jobs rest on: settings per renderer, the local toplist's encoding,
 * Utils' parsing and fades.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The cfg:set value of column 0, which is the meta level's first entry.
	 */
	private String firstSetting(Settings settings) {
		TestSupport.Recorder game = new TestSupport.Recorder();
		settings.applySettings(game);
		return game.sent.get(0);
	}

	@Test
	public void rendererNamesPickTheDefaultLevelUnlessOneIsStored() {
		Settings settings = new Settings(context);
		// The expected values show matching depends on case: upper-case ADRENO 200 gets 1 and
		// lower-case mali-400 gets 2, while adreno 220, Mali-400 MP and the PowerVR name all get
		// 3.
		settings.setRenderer("PowerVR SGX 540 rev 1");
		assertEquals("cfg:set [0, 3]", firstSetting(settings));
		settings.setRenderer("ADRENO 200");
		assertEquals("cfg:set [0, 1]", firstSetting(settings));
		settings.setRenderer("adreno 220");
		assertEquals("cfg:set [0, 3]", firstSetting(settings));
		settings.setRenderer("mali-400 mp");
		assertEquals("cfg:set [0, 2]", firstSetting(settings));
		settings.setRenderer("Mali-400 MP");
		assertEquals("cfg:set [0, 3]", firstSetting(settings));

		// A stored META_LEVEL overrides the renderer's default, and a stored 0 is sent as 1.
		settings.prefs.edit().putInt("META_LEVEL", 0).commit();
		assertEquals("cfg:set [0, 1]", firstSetting(settings));
	}

	@Test
	public void localToplistTakesTheLowWordUnsignedAndDropsAnOddInt() {
		LocalToplist toplist = new LocalToplist(context);
		// Ints pair up low word first: (-1, 0) gives 4294967295 because the low word is taken
		// unsigned, (-2, -1) gives -2 as the high word fills the sign, and the unpaired 9 is
		// dropped.
		toplist.update(new int[] { -1, 0, -2, -1, 9 });
		toplist.storeLocalToplist();
		assertEquals("4294967295 -2", context.getSharedPreferences(Pinball.PREFS_NAME, 0)
				.getString("toplist-local", null));
	}

	@Test
	public void parsingEdgeCases() {
		// parseLongArray keeps at most the given count, returns an empty array for null, and
		// rejects the empty item a double or trailing space makes; parseHexBytes reads two digits
		// per byte, so ff is -1 and an odd length throws.
		assertArrayEquals(new long[] { 1, 2 }, Utils.parseLongArray("1 2 3", 2));
		assertArrayEquals(new long[] {}, Utils.parseLongArray(null, 3));
		assertThrows(NumberFormatException.class, () -> Utils.parseLongArray("1  2", 3));
		assertThrows(NumberFormatException.class, () -> Utils.parseLongArray("1 ", 3));
		assertArrayEquals(new byte[] { 10, -1 }, Utils.parseHexBytes("0aff"));
		assertArrayEquals(new byte[] {}, Utils.parseHexBytes(""));
		assertThrows(NumberFormatException.class, () -> Utils.parseHexBytes("abc"));
		assertThrows(NumberFormatException.class, () -> Utils.parseHexBytes("zz"));
	}

	@Test
	public void fadesShowAndThenHideTheView() {
		View view = new View(context);
		view.setVisibility(View.INVISIBLE);
		Utils.showAndFadeIn(context, view);
		assertEquals(View.VISIBLE, view.getVisibility());
		Transformation transformation = new Transformation();
		view.getAnimation().getTransformation(0, transformation);
		// At time 0 the fade-in's alpha is 0, yet the view is already visible.
		assertEquals(0f, transformation.getAlpha(), 0f);

		Utils.fadeOutAndHide(context, view);
		Animation fadeOut = view.getAnimation();
		fadeOut.getTransformation(0, transformation);
		// The fade-out keeps the view visible while it runs and hides it only once time 10000 has
		// passed its end.
		assertEquals(View.VISIBLE, view.getVisibility());
		fadeOut.getTransformation(10000, transformation);
		assertEquals(0f, transformation.getAlpha(), 0f);
		assertEquals(View.INVISIBLE, view.getVisibility());
	}
}
