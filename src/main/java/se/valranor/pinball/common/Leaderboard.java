/*
 * Drives the online leaderboard UI: it fetches a toplist on a background task, caches it in
 * recentToplist, and shows dialogs for submitting a score and viewing the list. withToplist is the
 * one fetch path, and its callback runs on the UI thread only after recentToplist is replaced, so
 * callers read the cache inside that callback. A finished game goes through showSubmitDialog,
 * which opens the submit dialog only when the score places within maxSize. A successful submit
 * reopens the list with a refetch and the new entry highlighted.
 */
package se.valranor.pinball.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import se.valranor.pinball.lib.ScoreSubmitter;

public class Leaderboard {

	private Context context;
	private String toplistCategory;
	private String displayName;
	private Dialog toplistDialog;
	private Dialog submitDialog;
	private AsyncTask<Void, Void, ScoreSubmitter.SubmitResult> scoreTask;
	/**
	 * Latest toplist fetch; cancelAsyncTasks cancels this one, and a cancelled AsyncTask skips
	 * onPostExecute, so its callback never runs and the cache keeps its old value.
	 */
	private AsyncTask<Void, Void, ScoreSubmitter.Toplist> toplistFetcherTask;

	private ScoreSubmitter scoreSubmitter;

	/**
	 * Null before the first fetch finishes or after a failed one; read by the dialog code and by
	 * getRankForScore.
	 */
	ScoreSubmitter.Toplist recentToplist;

	/**
	 * The ScoreSubmitter is built once here and used by every fetch and submit.
	 */
	public Leaderboard(Context ctx, String disp, String category, String toplistName) {
		context = ctx;
		displayName = disp;
		toplistCategory = category;
		scoreSubmitter = new ScoreSubmitter(toplistCategory, toplistName);
	}

	public void showSubmitDialog(final long score) {
		// Only one submit dialog exists at a time; an open one is dismissed before a new one is
		// built.
		if (submitDialog != null)
			submitDialog.dismiss();
		// With no cached list, fetch first and decide in the callback; if that fetch fails the
		// list stays null and no dialog appears.
		if (recentToplist == null) {
			withToplist(new Runnable() {

				@Override
				public void run() {
					showSubmitDialogWithToplistInfo(score, recentToplist);
				}
			});
		} else {
			showSubmitDialogWithToplistInfo(score, recentToplist);
		}
	}

	/**
	 * Fetches only to fill the cache; the empty callback shows nothing.
	 */
	public void refreshRecentToplist() {
		withToplist(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	private void showSubmitDialogWithToplistInfo(long score, ScoreSubmitter.Toplist toplist) {
		if (toplist == null) {
			return;
		}
		// Place is one plus the count of strictly higher scores, so ties share a place: entries
		// 900, 500, 500 and a score of 500 give place 2.
		long place = 1;
		for (ScoreSubmitter.ToplistEntry e : toplist.entries) {
			if (score < e.score) {
				++place;
			}
		}
		// An error list has maxSize -1, so every place exceeds it and no dialog opens; maxSize 10
		// with ten higher entries gives place 11, which also returns here.
		if (place > toplist.maxSize) { // Didn't score high enough
			return;
		}

		submitDialog = new Dialog(context, R.style.OverlayDialog);

		submitDialog.setContentView(R.layout.submit_score);
		submitDialog.setCancelable(true);
		SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
		// Prefilled with the name the submit button below saved last time.
		String lastUsedName = settings.getString("toplist-user-name", null);
		if (lastUsedName != null) {
			((TextView) submitDialog.findViewById(R.id.nameField)).setText(lastUsedName);
		}
		TextView textSubTitle = (TextView) submitDialog
				.findViewById(R.id.finished_subtitle);
		textSubTitle.setText(String.format(Locale.US, "You're on the Top-%d list!",
				toplist.maxSize));
		TextView textPlace = (TextView) submitDialog.findViewById(R.id.finished_place);
		textPlace.setText(String.format(Locale.US, "%d", place));
		TextView textScore = (TextView) submitDialog.findViewById(R.id.finished_score);
		textScore.setText(String.format(Locale.US, "%d", score));
		final EditText nameField = (EditText) submitDialog.findViewById(R.id.nameField);
		// Done or Enter only hides the keyboard; returning false lets the editor's default
		// handling still run.
		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(nameField.getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		Button back = (Button) submitDialog.findViewById(R.id.finished_ButtonBack);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitDialog.dismiss();
				// Clearing the field means the next showSubmitDialog has nothing to dismiss.
				submitDialog = null;
			}
		});
		Button submit = (Button) submitDialog.findViewById(R.id.finished_ButtonSubmit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView name = (TextView) submitDialog.findViewById(R.id.nameField);
				name.setEnabled(false); // Don't allow further edits (hide
										// keyboard)
				String nameStr = name.getText().toString();
				SharedPreferences settings = context.getSharedPreferences(
						Pinball.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("toplist-user-name", nameStr);
				// commit writes synchronously, so the name is stored before the upload starts.
				editor.commit();

				submitDialog.dismiss();
				submitDialog = null;
				submitScore(submitDialog, nameStr, score);
			}
		});
		submit.requestFocus();
		submitDialog.show();
	}

	/**
	 * Uploads name and score as strings on a background task; a non-null identifier in the result
	 * means the server accepted the entry.
	 */
	void submitScore(Dialog dialog, final CharSequence name, final long score) {
		scoreTask = new AsyncTask<Void, Void, ScoreSubmitter.SubmitResult>() {
			@Override
			protected ScoreSubmitter.SubmitResult doInBackground(Void... params) {
				return scoreSubmitter.submit(context, name.toString(),
						String.valueOf(score));
			}

			@Override
			protected void onPostExecute(ScoreSubmitter.SubmitResult result) {
				// The list is refetched so it contains the new entry, which is then highlighted by
				// its identifier.
				if (result.identifier != null) {
          showToplist(result.identifier, true);
				} else {
					// On failure the server's error text is shown in a plain alert with one Ok
					// button.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Failed to submit score: " + result.error)
							.setNeutralButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface alertDialog) {
						}
					});
					alert.show();
				}
			}
		};
		scoreTask.execute((Void) null);
	}

	void withToplist(final Runnable cb) {
		toplistFetcherTask = new AsyncTask<Void, Void, ScoreSubmitter.Toplist>() {
			@Override
			protected ScoreSubmitter.Toplist doInBackground(Void... arg0) {
				// Any exception becomes a null list, which the list dialog shows as a connect
				// failure and the submit path treats as no dialog.
				ScoreSubmitter.Toplist toplist;
				try {
					toplist = scoreSubmitter.toplist(context);
				} catch (Exception e) {
					Log.e("nena", "Failed to fetch toplist: " + e);
					e.printStackTrace();
					toplist = null;
				}
				return toplist;
			}

			@Override
			protected void onPostExecute(ScoreSubmitter.Toplist newToplist) {
				// The cache is replaced, even with null, before cb runs, so every callback sees
				// this fetch's result.
				recentToplist = newToplist;
				cb.run();
			}
		};
		toplistFetcherTask.execute((Void) null);
	}

	/**
	 * highlight is null when no entry should stand out; with refresh false the cached list is used
	 * as is, including a null one.
	 */
	public void showToplist(final Integer highlight, boolean refresh) {
		if (toplistDialog != null) {
			toplistDialog.dismiss();
		}
		// The dialog is shown at once and filled later, so with refresh it stays empty until the
		// fetch ends.
		toplistDialog = createToplistDialog();
		if (refresh) {
			withToplist(new Runnable() {
				@Override
				public void run() {
					fillToplistEntries(highlight, recentToplist);
				}
			});
		} else {
			fillToplistEntries(highlight, recentToplist);
		}
	}

	private Dialog createToplistDialog() {
		// Also stored in toplistDialog, which the dismiss button and fillToplistEntries use.
		toplistDialog = new Dialog(context, R.style.OverlayDialog);

		toplistDialog.setContentView(R.layout.leaderboard);
		toplistDialog.setCancelable(true);

		Button dismissButton = (Button) toplistDialog
				.findViewById(R.id.toplist_ButtonDismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toplistDialog.dismiss();
			}
		});

		toplistDialog.findViewById(R.id.toplist_ButtonDismiss).requestFocus();
		toplistDialog.show();
		return toplistDialog;
	}

	private void fillToplistEntries(final Integer highlight, final ScoreSubmitter.Toplist toplist) {
		// A null list means the fetch failed, so only the title is set and the list stays empty.
		if (toplist == null) {
			// Haven't connected...
			TextView listTitle = (TextView) toplistDialog.findViewById(R.id.toplist_title);
			listTitle.setText("<connect failed>");
			return;
		}
		if (toplist.maxSize == -1) {
			// Got an error-response.
			TextView listTitle = (TextView) toplistDialog.findViewById(R.id.toplist_title);
			listTitle.setText(toplist.error);
			return;
		}
		ListView lv = (ListView) toplistDialog.findViewById(R.id.toplist);
		TextView listTitle = (TextView) toplistDialog.findViewById(R.id.toplist_title);
		listTitle.setText(String.format(displayName + " Top-%d", toplist.maxSize));

		lv.setAdapter(new ArrayAdapter<ScoreSubmitter.ToplistEntry>(context,
				R.layout.leaderboard_item, R.id.leaderboard_item_name, toplist.entries) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is filled from toplist.entries by position; rank is position + 1, so
				// position 0 shows as " 1.".
				View view = View.inflate(context, R.layout.leaderboard_item, null);
				ScoreSubmitter.ToplistEntry entry = toplist.entries.get(position);

				TextView rank = (TextView) view.findViewById(R.id.leaderboard_item_rank);
				rank.setText(String.format(Locale.US, "%2d.", position + 1));

				TextView name = (TextView) view.findViewById(R.id.leaderboard_item_name);
				name.setText(entry.name);

				TextView score = (TextView) view
						.findViewById(R.id.leaderboard_item_score);
				score.setText(String.format("%10d",
						toplist.entries.get(position).score));

				// Name and score of the entry whose identifier equals highlight get the
				// highlighted style.
				if (highlight != null && entry.identifier == highlight) {
					name.setTextAppearance(context, R.style.highlighted);
					score.setTextAppearance(context, R.style.highlighted);
				}
				return view;
			}
		});
		// Scrolls the list to the first entry matching highlight.
		if (highlight != null) {
			ArrayList<ScoreSubmitter.ToplistEntry> entries = toplist.entries;
			for (int i = 0; i < entries.size(); ++i) {
				if (entries.get(i).identifier == highlight) {
					lv.setSelection(i);
					break;
				}
			}
		}
		toplistDialog.findViewById(R.id.toplist_ButtonDismiss).requestFocus();
		toplistDialog.show();
	}

	/**
	 * Called when play starts; cancel(true) may interrupt the fetch, and only the latest fetch
	 * task is cancelled.
	 */
	public void cancelAsyncTasks() {
		if (toplistFetcherTask != null)
			toplistFetcherTask.cancel(true);
	}

	/**
	 * Same place rule as the submit dialog, against the cache; -1 with no cache or a place beyond
	 * both the entry count and maxSize, so maxSize 10 with four higher entries gives 5.
	 */
	public int getRankForScore(long score) {
		if (recentToplist == null) {
			return -1;
		}
		int place = 1;
		for (ScoreSubmitter.ToplistEntry e : recentToplist.entries) {
			if (score < e.score) {
				++place;
			}
		}
		if (place <= recentToplist.entries.size())
			return place;
		else if (place <= recentToplist.maxSize)
			return place;
		return -1; // Score is too low to count.
	}
}
