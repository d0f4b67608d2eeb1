/*
 * Keeps the player's graphics level and FPS-meter choice in shared preferences and pushes them to
 * the native game as cfg messages. setRenderer picks a default level from the GPU renderer string,
 * and that default is used whenever no level is stored. showSettings builds the dialog and
 * remembers the PinballLib. Every change made in the dialog is saved and then re-sent through
 * applySettings, so showSettings must run before any of the private setters.
 */
package se.valranor.pinball.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class Settings {
	private static final String PREF_META_LEVEL = "META_LEVEL";
	private static final String PREF_FPS_METER = "FPS_METER";
	private Context context;
	SharedPreferences prefs;
	private int defaultMetaLevel = 2;
	private PinballLib pinballLib;

	// default meta levels per GPU, each an index into configSets
	private final static int adreno200DefaultVals = 1;
	private final static int adreno205DefaultVals = 3;
	private final static int sgx540DefaultVals = 3;
	private final static int maliDefaultVals = 3;
	private final static int genericDefaultVals = 2;

	/**
	 * Rows are indexed by meta level 0 to 3, and column i is sent as config slot i with that row's
	 * value, so level 2 sends (0,2), (1,1), (2,0), (3,2).
	 */
	private static final int configSets[][] = new int[][]{
		{1,0,0,0},
		{1,0,0,1},
		{2,1,0,2},
		{3,1,1,3},
	};

	public Settings(Context ctx) {
		context = ctx;
		prefs = ctx.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Matches in order: any string containing "SGX 540", the exact "Mali-400 MP", then Adreno
	 * names ignoring case; e.g. "Adreno 205" gives level 3 and an unknown renderer gives level 2.
	 */
	public void setRenderer(String r) {
		if(r.contains("SGX 540")) {
			defaultMetaLevel = sgx540DefaultVals;
		} else if(r.equals("Mali-400 MP")) {
			defaultMetaLevel = maliDefaultVals;
		} else if(r.equalsIgnoreCase("Adreno") || r.equalsIgnoreCase("Adreno 200")) {
			defaultMetaLevel = adreno200DefaultVals;
		} else if(r.equalsIgnoreCase("Adreno 205") || r.equalsIgnoreCase("Adreno 220")) {
			defaultMetaLevel = adreno205DefaultVals;
		} else {
			defaultMetaLevel = genericDefaultVals;
		}
	}

	/**
	 * Sends one cfg:set message per column of the current level's row, then cfg:fps-meter with 1
	 * or 0.
	 */
	public void applySettings(PinballLib lib) {
		for(int i = 0; i < configSets[getMetaLevel()].length; i++)
			lib.writeMessage("cfg:set",new int[]{i, configSets[getMetaLevel()][i]});

		lib.writeMessage("cfg:fps-meter",new int[]{ getFpsMeter() ? 1 : 0 });
	}

	private int getMetaLevel() {
		return prefs.getInt(PREF_META_LEVEL, defaultMetaLevel);
	}

	private boolean getFpsMeter() {
		return prefs.getBoolean(PREF_FPS_METER, false);
	}

	/**
	 * The value is committed before applySettings reads it back through getMetaLevel, so the
	 * native side gets the new level.
	 */
	private void setMetaLevel(int level) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_META_LEVEL, level);
		editor.commit();

		applySettings(pinballLib);
	}

	private void setFpsMeter(boolean enable) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_FPS_METER, enable);
		editor.commit();

		applySettings(pinballLib);
	}

	/**
	 * Stores the renderer-based default, which also replaces any level the user chose.
	 */
	private void loadDefaults() {
		setMetaLevel(defaultMetaLevel);
		applySettings(pinballLib);
	}

	private void updateUI(Dialog dialog)
	{
		SeekBar lightSeekBar = (SeekBar)dialog.findViewById(R.id.settings_light_bar);
		lightSeekBar.setProgress(getMetaLevel());
	}

	public void showSettings(PinballLib lib) {
		pinballLib = lib;
		final Dialog dialog = new Dialog(context, R.style.OverlayDialog);
		dialog.setContentView(R.layout.settings);

		SeekBar lightSeekBar = (SeekBar)dialog.findViewById(R.id.settings_light_bar);
		lightSeekBar.setProgress(getMetaLevel());
		lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setMetaLevel(progress);
			}
		});


		Button defaultButton = (Button)dialog.findViewById(R.id.settings_defaults);
		defaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDefaults();
				updateUI(dialog);
			}
		});

		Button okButton = (Button)dialog.findViewById(R.id.settings_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		CheckBox fpsMeterCheckbox = (CheckBox)dialog.findViewById(R.id.settings_fps_meter);
		fpsMeterCheckbox.setChecked(getFpsMeter());
		fpsMeterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setFpsMeter(isChecked);
			}
		});

		dialog.findViewById(R.id.settings_ok).requestFocus();
		dialog.show();
	}
}
