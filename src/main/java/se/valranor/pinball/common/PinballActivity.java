/*
 * Hosts the game as an Android activity: onCreate asks the subclass for a config, builds Pinball
 * from it, shows its view, and registers receivers for screen and network changes. Creation errors
 * are only printed, so pinball may stay null and most calls check it. Game and accelerometer run
 * only while the activity is resumed and the screen is unlocked; mScreenLock and mResumed together
 * decide when resume() runs, from onResume or from an unlock broadcast.
 */
package se.valranor.pinball.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.DeviceMotionListener;

public abstract class PinballActivity extends Activity {

	public Pinball pinball;

	/**
	 * 0 unlocked, 1 screen on but still locked, 2 screen off; changed by ScreenReceiver.
	 */
	protected int mScreenLock;

	BroadcastReceiver mReceiver;

	NetworkStateReceiver networkStateReceiver;

	DeviceMotionListener sensorListener;

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	public int orientation;
	// True between onResume and onPause, so an unlock resumes the game only while it is in front.
	private boolean mResumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "   example_user Presents\n-site.example -", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);


		mScreenLock = 0;
		// These three actions drive the mScreenLock states.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		try {
			PinballGameConfig gameConfig = new PinballGameConfig();
			// Any failure from here on leaves pinball null and the activity without its game view.
			setupPinballConfig(gameConfig);
			pinball = new Pinball(this, gameConfig);
			sensorListener = new DeviceMotionListener(this, pinball.pinballLib);
			setContentView(pinball.pinballView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		networkStateReceiver = new NetworkStateReceiver();
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));



	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		if (sensorListener != null) {
			// Keeps the motion listener's orientation in step with the device.
			sensorListener.orientation = orientation;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		mResumed = false;
		// The accelerometer is registered again only in resume().
		sensorManager.unregisterListener(sensorListener, accelerometerSensor);
		if (pinball != null) {
			pinball.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as connected.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (pinball != null) {
				pinball.setNetworkAvailable(!noConnectivity);
			}
		}
	};

	@Override
	protected void onResume() {

		super.onResume();
		mResumed = true;

		// Only resume when the screen isn't locked (0 = unlocked)
		if (mScreenLock == 0) {
			resume();
		}

	}

	protected void resume() {
		// Reached from onResume or after an unlock; re-registers the accelerometer that onPause
		// removed.
		if (pinball != null) {
			pinball.onResume();
		}
		sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onDestroy() {
		if (pinball != null) {
			pinball.onDestroy();
		}
		// Both receivers registered in onCreate are removed here.
		unregisterReceiver(mReceiver);
		unregisterReceiver(networkStateReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the game first; the default Back runs only with no game or when the game
		// declines it.
		if (pinball == null || !pinball.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * The game resumes only when the user unlocks after a screen-off, and only while the activity
	 * is in front. A screen-on alone only moves the state from 2 to 1.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A user-present broadcast with no earlier screen-off finds state 0 and does nothing.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mScreenLock = 2;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (mScreenLock == 2) {
					mScreenLock = 1;
				}
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				if (mScreenLock == 1) {
					mScreenLock = 0;
					// Behind another app the game waits for onResume instead.
					if (mResumed) {
						resume();
					}
				}
			}
		}
	}

	/**
	 * Called once from onCreate to fill the config; an exception is caught there and no game is
	 * built.
	 */
	public abstract void setupPinballConfig(PinballGameConfig gameConfig) throws IOException ;

}
