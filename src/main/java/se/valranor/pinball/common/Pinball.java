/*
 * Owns one running game: it builds the game library, its GL view, the local and online toplists
 * and the settings, and relays between them. The library calls back through gameCallback, and the
 * UI work there is posted to the view's thread; Java talks to the library through writeMessage
 * tags. Menu-state messages decide whether Back exits, whether the screen may sleep and when
 * toplist fetches stop. The activity must forward onPause, onResume, onDestroy and onBackPressed,
 * and after onDestroy the library and view are null.
 */
package se.valranor.pinball.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeApp;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.ResourceFile;
import se.valranor.jni.ResourceReader;
import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.Utils;

public class Pinball {

	public static final String PREFS_NAME = "PinballDB";
	private Context context;
  /**
   * True only at the title menu, where Back is left to the activity.
   */
  boolean mayExit = true;
  boolean maySleep = true;
	/**
	 * Last network state, resent to the library in onInit.
	 */
	boolean initNetworkState = false;
	/**
	 * Last value sent to the view, so setKeepScreenOn posts only on a change.
	 */
	private boolean keepScreenOnState = false;

	private PinballGameConfig gameConfig;

	Settings settings;
	ResourceReader resourceReader;
	AudioSystem audioSystem;
	ResourceFile resFile;
	public PinballLib pinballLib;
	public NativeGlView pinballView;
	LocalToplist localToplist;
	Leaderboard leaderboard;

	public Pinball(Context context, PinballGameConfig gameConfig) throws IOException {
		this.context = context;
		this.gameConfig = gameConfig;
		settings = new Settings(context);
		localToplist = new LocalToplist(context);
		leaderboard = new Leaderboard(context, gameConfig.displayName, gameConfig.toplistCategory, gameConfig.toplistName);
		// Fetching starts now so rank queries and the submit dialog can use the cache later.
		leaderboard.refreshRecentToplist();
		resourceReader = new ResourceReader(context);
		audioSystem = new AudioSystem(context);
		// The game data is handed over as a file descriptor with an offset and size inside the
		// app's assets.
		resFile = new ResourceFile(context.getAssets().openFd("pinballdata.mp3"));
		// gameCallback is a field initializer, so it is already set when passed here.
		pinballLib = PinballLib.createGame(resourceReader, audioSystem, gameCallback,
				gameConfig.scene, gameConfig.gameType, gameConfig.marketLink, resFile.fd,
				resFile.offset, resFile.size);

		pinballView = new PinballView(pinballLib, context);

		pinballView.setFocusable(true);
		pinballView.setFocusableInTouchMode(true);
		pinballView.requestFocus();
		pinballView.setCallbackHandler(new NativeGlView.Callback() {
			@Override
			public void onInit() {
				// Runs once the GL view is ready: resends the network state, subscribes to the two
				// tags gameCallback handles, and seeds the local toplist from the string
				// LocalToplist saved.
				setNetworkAvailable(initNetworkState);
				pinballLib.observeMessage("ui:menu-state");
				pinballLib.observeMessage("toplist-local");
        long[] array = Utils.parseLongArray(Pinball.this.context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("toplist-local", null), 3);
				pinballLib.writeMessage("toplist-local", array);
				String[] rendererInfo = pinballView.getRendererName();
				settings.setRenderer((rendererInfo != null && rendererInfo.length >= 2) ? rendererInfo[1] : "N/A");
        settings.applySettings(pinballLib);
			}

			@Override
			public void onError(Throwable throwable) {
				Log.e("nena", "PinballView error: " + throwable);
				StringWriter sw = new StringWriter();
				throwable.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				Log.e("nena ", "Stack: " + exceptionAsString);
			}
		});
	}

	PinballLib.GameCallback gameCallback = new PinballLib.GameCallback() {
		@Override
		public void onMessage(String tag, int[] data) {
			if (tag.equals("toplist-local")) {
				localToplist.update(data);
			} else if (tag.equals("ui:menu-state")) {
				// Each int holds one character code, cast to a byte and decoded with the default
				// charset.
				int n = data.length;
				byte[] bytes = new byte[n];
				for (int i = 0; i < n; ++i) {
					bytes[i] = (byte) data[i];
				}
        String state = new String(bytes);
        // Back exits only at "title"; the screen may sleep only in "suspended" or "rules", and
        // every other state keeps it on.
        mayExit = state.equals("title");
        maySleep = state.equals("suspended") || state.equals("rules");
				setKeepScreenOn(!maySleep);
        if (state.equals("playing")) {
          // A pending toplist fetch is cancelled once play begins.
          leaderboard.cancelAsyncTasks();
        }
			}
		}

		@Override
		public void showSettings() {
			// post moves the dialog work onto the view's UI thread, where Android views must be
			// built.
			pinballView.post(new Runnable() {
				@Override
				public void run() {
          settings.showSettings(pinballLib);
				}
			});
		}

		@Override
		public void showHighScoreList() {
			pinballView.post(new Runnable() {
				@Override
				public void run() {
					leaderboard.showToplist(null, true);
				}
			});
		}

		@Override
		public void reportScore(final long score) {
			pinballView.post(new Runnable() {
				@Override
				public void run() {
					leaderboard.showSubmitDialog(score);
				}
			});
		}

    @Override
    public void launchMarket() {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameConfig.marketLink));
      context.startActivity(intent);
    }

    @Override
    public void requestRankForScore(long score, String responseTag) {
    	// Replies under the caller's tag only when a rank exists; for -1 no message is sent.
    	int rank = leaderboard.getRankForScore(score);
    	if (rank != -1) {
    		pinballLib.writeMessage(responseTag, new int[] { rank });
    	}
    }
	};

	void setKeepScreenOn(final boolean newState) {
		// Posts to the view only on a change, so repeated menu states cause no extra posts.
		if (newState != keepScreenOnState) {
			keepScreenOnState = newState;
			if (pinballView != null) {
				pinballView.post(new Runnable() {
					@Override
					public void run() {
						pinballView.setKeepScreenOn(newState);
					}
				});
			}
		}
	}

	public void onPause() {
		// Local scores are saved on every pause, after the library is suspended.
		pinballView.onPause();
		pinballLib.suspend();
		localToplist.storeLocalToplist();
	}

	public void onResume() {
		pinballView.onResume();
		pinballView.resumeTime();
		pinballLib.resume();
	}

	public void onDestroy() {
		// Once this runs, pinballLib and pinballView are null, so no other method here may be
		// called.
		resFile = null;
		resourceReader = null;
		pinballView.requestStop();
		pinballLib.releaseInternals();
		pinballLib = null;
		pinballView = null;
	}

	public boolean onBackPressed() {
		// Returns false at the title so the activity handles Back; otherwise Back and pause go to
		// the game and the key is consumed.
		if (mayExit) {
			return false;
		}
		pinballLib.writeMessage("input:key-down", "Back");
		pinballLib.writeMessage("game:pause", new int[] { });
		return true;
	}

	private final class PinballView extends NativeGlView {
		private PinballView(NativeApp nativeApp, Context context) {
			super(nativeApp, context);
		}

		@Override
		public void onPinch(final int state, final float scale) {
			// Scale is sent as fixed point with 12 fractional bits: 1.5 becomes 6144.
			pinballLib.writeMessage("input:zoom", new int[] {
					state,
					(int) (scale * (1 << 12)),
			});
		}

	}

	public void setNetworkAvailable(boolean isAvailable) {
		// Stored before sending so onInit can resend it.
		initNetworkState = isAvailable;
		// 2 = online, 1 = offline
		pinballLib.writeMessage("ui:leader", new int[] { isAvailable ? 2 : 1 });
	}
}
