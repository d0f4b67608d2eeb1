/*
 * Keeps the game's local high scores, decoded from message data sent by the game, and saves them
 * in shared preferences as one space-separated string that Pinball reads back on startup.
 */
package se.valranor.pinball.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalToplist {

	private long[] localToplist;
	private Context context;

	public LocalToplist(Context context) {
		this.context = context;
	}

	public void storeLocalToplist() {
		// With no scores received nothing is written, so an earlier saved string stays.
		if (localToplist != null && localToplist.length > 0) {
			SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < localToplist.length; ++i) {
				sb.append(String.valueOf(localToplist[i]));
				if (i != localToplist.length - 1) {
					sb.append(' ');
				}
			}
			editor.putString("toplist-local", sb.toString());
			editor.commit();
		}
	}

	public void update(int[] data) {
		int scores = data.length / 2;
		localToplist = new long[scores];
		for (int i = 0; i < scores; ++i) {
			// Low half is unsigned; high half is shifted in above it
			long score = (long)data[i*2] & 0xFFFFFFFFL;
			score |= ((long)data[i*2+1]) << 32;
			localToplist[i] = score;
		}
	}
}
