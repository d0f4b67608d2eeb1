/*
 * Drives the leaderboard through Pinball's game callback against a local ScoreServer, seeded in
 * setUp with Ann at 900 and Bob at 500. Each test makes a call and then settles, so background
 * requests end and their dialogs open. It then reads the views of the newest dialog. Failures are
 * made by pointing the toplist URI elsewhere, swapping the signing key or stopping the server;
 * tearDown puts the key back and stops the server.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.valranor.pinball.common.TestSupport.launch;
import static se.valranor.pinball.common.TestSupport.recorder;
import static se.valranor.pinball.common.TestSupport.settle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.valranor.config.PinballConfig;
import se.valranor.pinball.PinballXmas;
import se.valranor.pinball.lib.ScoreSubmitter;
import se.valranor.stubs.ScoreServer;

/**
 * The online toplist and the score submit, started through Pinball's game callback against the
 * score-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	private ScoreServer server;
	private PinballXmas activity;
	private Pinball pinball;
	/**
	 * Saved here because one test replaces the shared static key; tearDown restores it, so later
	 * tests sign with the same key the next ScoreServer reads when it is built.
	 */
	private final Key key = PinballConfig.nenaSigKey;

	@Before
	public void setUp() throws Exception {
		server = new ScoreServer();
		// use() points both the toplist and submit URIs at this server, and the two seed entries
		// go into the list the launched game's toplist reads.
		server.use();
		server.add("xmas", "android", "Ann", 900);
		server.add("xmas", "android", "Bob", 500);
		// launch waits for the start-up fetch, so recentToplist already holds both seeded entries
		// when a test begins.
		activity = launch().get();
		pinball = activity.pinball;
	}

	@After
	public void tearDown() {
		PinballConfig.nenaSigKey = key;
		server.stop();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString().trim();
	}

	private static String title(Dialog dialog) {
		return text(dialog.getWindow().getDecorView(), R.id.toplist_title);
	}

	private static View row(Dialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.toplist);
		// Builds the row straight from the adapter with no recycled view, so a row can be read
		// without the list laying itself out.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void showHighScoreListShowsTheEntriesBestFirst() throws Exception {
		pinball.gameCallback.showHighScoreList();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Xmas Pinball Top-10", title(dialog));
		assertEquals(2, ((ListView) dialog.findViewById(R.id.toplist)).getAdapter().getCount());
		View first = row(dialog, 0);
		assertEquals("1.", text(first, R.id.leaderboard_item_rank));
		assertEquals("Ann", text(first, R.id.leaderboard_item_name));
		assertEquals("900", text(first, R.id.leaderboard_item_score));
	}

	@Test
	public void showHighScoreListTitlesTheFailures() throws Exception {
		PinballConfig.nena_toplist_uri = server.uri("/elsewhere");
		pinball.gameCallback.showHighScoreList();
		settle();
		// The server answers 404 for a path it doesn't know, and the dialog title shows the HTTP
		// status line.
		assertEquals("HTTP/1.1 404 Not Found", title(ShadowDialog.getLatestDialog()));

		server.use();
		// use() restores the toplist URI, but this key differs from the one the server captured at
		// start, so the signature check fails, the server replies <invalid/>, and the title reads
		// <server error>.
		PinballConfig.nenaSigKey = new SecretKeySpec(new byte[] { 1 }, "HmacSHA1");
		pinball.gameCallback.showHighScoreList();
		settle();
		assertEquals("<server error>", title(ShadowDialog.getLatestDialog()));

		// With the server stopped the connection itself fails, and the exception's message becomes
		// the title.
		server.stop();
		pinball.gameCallback.showHighScoreList();
		settle();
		assertTrue(title(ShadowDialog.getLatestDialog()).contains("Connection refused"));
	}

	@Test
	public void reportScoreSubmitsAndHighlightsTheNewEntry() throws Exception {
		// A stored user name prefills the name field of the submit dialog.
		activity.getSharedPreferences(Pinball.PREFS_NAME, 0).edit()
				.putString("toplist-user-name", "Cy").commit();
		pinball.gameCallback.reportScore(700);
		settle();
		Dialog submit = ShadowDialog.getLatestDialog();
		View content = submit.getWindow().getDecorView();
		// 700 falls between 900 and 500, so the place shown is 2.
		assertEquals("You're on the Top-10 list!", text(content, R.id.finished_subtitle));
		assertEquals("2", text(content, R.id.finished_place));
		assertEquals("700", text(content, R.id.finished_score));
		assertEquals("Cy", text(content, R.id.nameField));

		submit.findViewById(R.id.finished_ButtonSubmit).performClick();
		settle();
		Dialog toplist = ShadowDialog.getLatestDialog();
		assertEquals(3, ((ListView) toplist.findViewById(R.id.toplist)).getAdapter().getCount());
		TextView name = (TextView) row(toplist, 1).findViewById(R.id.leaderboard_item_name);
		assertEquals("Cy", name.getText().toString());
		// Only the just-submitted entry's row uses the asserted highlight colour; the row above it
		// keeps its normal colour.
		assertEquals(0xFFFFD700, name.getCurrentTextColor());
		assertTrue(((TextView) row(toplist, 0).findViewById(R.id.leaderboard_item_name))
				.getCurrentTextColor() != 0xFFFFD700);
	}

	@Test
	public void reportScoreBackClosesAndAFailedSubmitTellsWhy() throws Exception {
		pinball.gameCallback.reportScore(700);
		settle();
		Dialog submit = ShadowDialog.getLatestDialog();
		submit.findViewById(R.id.finished_ButtonBack).performClick();
		assertTrue(!submit.isShowing());

		pinball.gameCallback.reportScore(700);
		settle();
		// Stopping after the submit dialog is open makes only the submit request fail, and that
		// failure is reported in an alert instead of a toplist.
		server.stop();
		ShadowDialog.getLatestDialog().findViewById(R.id.finished_ButtonSubmit).performClick();
		settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(alert).getMessage().toString();
		assertTrue(message, message.matches("Failed to submit score: .*Connection refused"));
	}

	@Test
	public void reportScoreThatDoesNotPlaceOpensNothing() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		// With two entries and a size of two, 100 would rank third, past the end of the list, so
		// no dialog opens.
		pinball.leaderboard.recentToplist.maxSize = 2;
		pinball.gameCallback.reportScore(100);
		settle();
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void requestRankForScoreAnswersOnlyWithAPlace() throws Exception {
		// 500 ties Bob and takes place 2, 100 misses the two-slot list, and a null toplist gives
		// no rank, so only the first call sends a message.
		pinball.gameCallback.requestRankForScore(500, "rank");
		pinball.leaderboard.recentToplist.maxSize = 2;
		pinball.gameCallback.requestRankForScore(100, "low");
		pinball.leaderboard.recentToplist = null;
		pinball.gameCallback.requestRankForScore(1000, "none");
		assertEquals("[rank [2]]", recorder(activity).sent.toString());
	}

	@Test
	public void startFetchesTheToplistAndPlayingCancelsAPendingFetch() throws Exception {
		assertEquals(2, pinball.leaderboard.recentToplist.entries.size());
		pinball.leaderboard.recentToplist = null;
		pinball.leaderboard.refreshRecentToplist();
		// Clearing the list and refreshing starts a fetch; the playing menu state, sent as
		// character codes, cancels it before it can store a result.
		pinball.gameCallback.onMessage("ui:menu-state", new int[] { 'p', 'l', 'a', 'y', 'i', 'n', 'g' });
		settle();
		assertNull(pinball.leaderboard.recentToplist);
	}

	@Test
	public void rankTiesTakeTheBetterPlaceAndStopAtTheListSize() {
		Leaderboard leaderboard = pinball.leaderboard;
		ScoreSubmitter.Toplist toplist = new ScoreSubmitter.Toplist();
		toplist.maxSize = 4;
		for (long score : new long[] { 900, 500, 300 }) {
			toplist.entries.add(new ScoreSubmitter.ToplistEntry("n", String.valueOf(score), "1"));
		}
		leaderboard.recentToplist = toplist;
		// A tie takes the better place: 500 equals the second entry, so rank 2. 100 falls below
		// all three, rank 4, which fits maxSize 4 but not 3, giving -1.
		assertEquals(2, leaderboard.getRankForScore(500));
		assertEquals(4, leaderboard.getRankForScore(100));
		toplist.maxSize = 3;
		assertEquals(-1, leaderboard.getRankForScore(100));
	}
}
