/*
 * Launches PinballXmas with the ScoreServer in use and puts a TestSupport Recorder in the game's
 * place, so each message the screen sends to the game lands in game.sent as text. The tests drive
 * the GL view, the game callback, the life cycle, broadcasts, the accelerometer, the settings
 * dialog and touch input, then compare the sent lists. Work the screen posts is run by idling the
 * main looper before any check.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.valranor.pinball.common.TestSupport.launch;
import static se.valranor.pinball.common.TestSupport.recorder;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.PinballXmas;
import se.valranor.pinball.lib.DeviceMotionListener;
import se.valranor.stubs.ScoreServer;

/**
 * The game screen's jobs, from the activity and from the game's callback, with a Recorder in the
 * game's place.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	private ScoreServer server;
	private ActivityController<PinballXmas> controller;
	private PinballActivity activity;
	private Pinball pinball;
	private TestSupport.Recorder game;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = new ScoreServer();
		server.use();
		controller = launch();
		activity = controller.get();
		pinball = activity.pinball;
		game = recorder(activity);
		prefs = activity.getSharedPreferences(Pinball.PREFS_NAME, 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The GL host's part: a GL10 whose glGetString names the given renderer.
	 */
	private static GL10 gl(String renderer) {
		// Every call answers by its first argument, the renderer for GL_RENDERER and x otherwise;
		// onSurfaceCreated asks for vendor, renderer and version, hence x, Adreno 200, x.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> (Integer) args[0] == GL10.GL_RENDERER ? renderer : "x");
	}

	/**
	 * Runs every task queued on the main looper; messages and broadcasts are checked only after
	 * this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(String state) {
		// The state goes to the game callback as one int per char of its name.
		int[] data = state.chars().toArray();
		pinball.gameCallback.onMessage("ui:menu-state", data);
		idle();
	}

	@Test
	public void initSendsTheStateAndTheRenderersSettings() {
		// Four values are stored but only 30, 20 and 10 are expected back at init; the cfg:set
		// values that follow depend on the renderer name.
		prefs.edit().putString("toplist-local", "30 20 10 5").commit();
		pinball.pinballView.onSurfaceCreated(gl("Adreno 200"), null);
		assertArrayEquals(new String[] { "x", "Adreno 200", "x" }, pinball.pinballView.getRendererName());
		assertEquals("[ui:leader [1], observe ui:menu-state, observe toplist-local, "
				+ "toplist-local [30, 20, 10], cfg:set [0, 1], cfg:set [1, 0], cfg:set [2, 0], "
				+ "cfg:set [3, 1], cfg:fps-meter [0]]", game.sent.toString());
	}

	@Test
	public void menuStateDecidesTheBackKeyAndTheScreen() {
		menu("playing");
		// While playing, back does not finish the activity; it sends a key-down and game:pause
		// instead.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals("[input:key-down [66, 97, 99, 107], game:pause []]", game.sent.toString());
		assertTrue(pinball.pinballView.getKeepScreenOn());
		// The screen stays on while playing and at the title, but not on the rules.
		menu("rules");
		assertFalse(pinball.pinballView.getKeepScreenOn());
		menu("title");
		assertTrue(pinball.pinballView.getKeepScreenOn());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void localToplistIsStoredOnPauseAndHandedBackAtInit() {
		// Each pair of ints becomes one long, low word first: 5 + 1 × 2^32 = 4294967301 and 7 + 0
		// × 2^32 = 7; pause stores them space-separated.
		pinball.gameCallback.onMessage("toplist-local", new int[] { 5, 1, 7, 0 });
		controller.pause();
		assertEquals("4294967301 7", prefs.getString("toplist-local", null));
		pinball.pinballView.onSurfaceCreated(gl("x"), null);
		assertTrue(game.sent.toString(), game.sent.contains("toplist-local [4294967301, 7]"));
	}

	@Test
	public void lifeCycleFollowsTheScreenLockAndTheNetwork() {
		ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
		// Pause drops the sensor listener; with the screen gone off during the pause, resume and
		// screen-on send only suspend, and resume waits for user-present, which also brings the
		// listener back.
		controller.pause();
		assertFalse(sensors.hasListener(activity.sensorListener));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		controller.resume();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals("[suspend]", game.sent.toString());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals("[suspend, resume]", game.sent.toString());
		assertTrue(sensors.hasListener(activity.sensorListener));

		// When all three broadcasts arrive while paused, the listener stays off until the activity
		// resumes, by which point suspend and resume have both been sent.
		controller.pause();
		for (String action : new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT }) {
			activity.sendBroadcast(new Intent(action));
		}
		idle();
		assertFalse(sensors.hasListener(activity.sensorListener));
		controller.resume();
		assertEquals("[suspend, resume, suspend, resume]", game.sent.toString());

		// Losing and then regaining the network each send a ui:leader message, with 1 and then 2.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("[suspend, resume, suspend, resume, ui:leader [1], ui:leader [2]]", game.sent.toString());

		// Destroy unregisters every receiver and clears pinballLib.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		assertEquals(null, pinball.pinballLib);
	}

	@Test
	public void settingsDialogStoresAndSendsTheChoices() {
		pinball.gameCallback.showSettings();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.settings_light_bar);
		// The light bar starts at 2; moving it to 3 stores META_LEVEL 3 and resends every cfg:set
		// along with the FPS meter flag.
		assertEquals(2, bar.getProgress());
		bar.setProgress(3);
		assertEquals(3, prefs.getInt("META_LEVEL", -1));
		assertEquals("[cfg:set [0, 3], cfg:set [1, 1], cfg:set [2, 1], cfg:set [3, 3], cfg:fps-meter [0]]",
				game.sent.toString());
		dialog.findViewById(R.id.settings_fps_meter).performClick();
		assertTrue(prefs.getBoolean("FPS_METER", false));
		assertEquals("cfg:fps-meter [1]", game.sent.get(game.sent.size() - 1));
		// Defaults puts both the bar and the stored level back to 2.
		dialog.findViewById(R.id.settings_defaults).performClick();
		assertEquals(2, bar.getProgress());
		assertEquals(2, prefs.getInt("META_LEVEL", -1));
		dialog.findViewById(R.id.settings_ok).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Builds a touchscreen event with one finger per x, all at y 400, each pointer id equal to its
	 * index.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 400;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void pinchSendsTheZoomInFixedPoint() {
		// The pointer index bits make these the down and the up of the second finger.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// The fingers' midpoint stays at x 500 while their span grows from 400 to 800 to 1200;
		// 6144 is 4096 × 1.5, the ratio 1200 / 800, and the end repeats the last value.
		pinball.pinballView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
		pinball.pinballView.dispatchTouchEvent(touch(secondDown, 300, 700));
		pinball.pinballView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 900));
		pinball.pinballView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -100, 1100));
		pinball.pinballView.dispatchTouchEvent(touch(secondUp, -100, 1100));
		assertEquals("[input:zoom [0, 4096], input:zoom [1, 4096], input:zoom [1, 6144], "
				+ "input:zoom [2, 6144]]", game.sent.toString());
	}

	/**
	 * A change of the accelerometer by (x, y) in g at the given display rotation.
	 */
	private String jolt(int rotation, float x, float y) {
		// Each call makes a new listener for the set rotation and clears whatever was sent before
		// the readings.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		DeviceMotionListener listener = new DeviceMotionListener(activity, game);
		game.sent.clear();
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// A zero reading, then one of (x, y) times standard gravity, so the change is exactly (x,
		// y) in g.
		for (float g : new float[] { 0, SensorManager.GRAVITY_EARTH }) {
			listener.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] { x * g, y * g, 0 }).build());
		}
		return game.sent.toString();
	}

	@Test
	public void joltsNudgeForTheDisplaysRotation() {
		// At rotation 0 the nudge is the change negated; the other rotations turn the axes so the
		// same jolt gives the same nudge.
		assertEquals("[nudge 0.6 0.8]", jolt(0, -0.6f, -0.8f));
		assertEquals("[nudge 0.6 0.8]", jolt(1, -0.8f, 0.6f));
		assertEquals("[nudge 0.6 0.8]", jolt(2, 0.6f, 0.8f));
		assertEquals("[nudge 0.6 0.8]", jolt(3, 0.8f, -0.6f));
		// A jolt whose negated y is negative, or one as small as (-0.4, -0.4) g, sends nothing.
		assertEquals("[]", jolt(0, 0.6f, 0.8f));
		assertEquals("[]", jolt(1, 0.8f, -0.6f));
		assertEquals("[]", jolt(0, -0.4f, -0.4f));
		assertEquals("[nudge -0.6 0.8]", jolt(0, 0.6f, -0.8f));

		// A configuration change to landscape reaches the sensor listener's orientation.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.sensorListener.orientation);
	}

	@Test
	public void launchMarketOpensTheConfigsLink() throws Exception {
		// A fresh Pinball built with its own config opens that config's market link as an
		// ACTION_VIEW intent.
		PinballGameConfig config = new PinballGameConfig();
		config.marketLink = "market://details?id=se.valranor";
		new Pinball(activity, config).gameCallback.launchMarket();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(config.marketLink), intent.getData());
	}
}
