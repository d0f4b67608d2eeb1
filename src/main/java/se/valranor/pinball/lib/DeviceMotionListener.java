/*
 * Turns accelerometer samples into nudges for the native game. Each sample is scaled to units of
 * gravity and folded into a running average, which is used to guess screen rotation on older
 * systems. The sample is also compared with the previous one. A change above half a g along X or Y
 * is remapped to screen axes and passed to PinballLib.nudge.
 */
package se.valranor.pinball.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import se.valranor.pinball.common.PinballLib;

public final class DeviceMotionListener implements SensorEventListener {
	int rotation = 0;
	float avgX=0,avgY=0;
	float lastX=0,lastY=0,lastZ=0;
	public int orientation;
	private Display display;
	private PinballLib pinballLib;

	public DeviceMotionListener(Context context,PinballLib lib) {
		pinballLib = lib;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) display = wm.getDefaultDisplay(); 
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		float kAlpha = 0.9f;
		if(pinballLib != null) {
			float accX = event.values[0] / SensorManager.GRAVITY_EARTH;
			float accY = event.values[1] / SensorManager.GRAVITY_EARTH;
			float accZ = event.values[2] / SensorManager.GRAVITY_EARTH;

			// Low-pass filter: each new reading weighs 0.1 against 0.9 for the history, so the
			// average follows steady tilt rather than jolts.
			avgX = avgX * kAlpha + accX * 0.1f;
			avgY = avgY * kAlpha + accY * 0.1f;

			// Negated change since the last sample; e.g. accY going from 0.2 to -0.5 gives deltaY
			// 0.7, which passes the 0.5 bound.
			float deltaX = -(accX - lastX);
			float deltaY = -(accY - lastY);

			lastX = accX;
			lastY = accY;
			lastZ = accZ;

			// just nudge if it's a large enough move
			final float kBound = 0.5f;
			if(Math.abs(deltaX) > kBound || Math.abs(deltaY) > kBound) {
				int api = Build.VERSION.SDK_INT;

				if(api < Build.VERSION_CODES.FROYO) {
					// Hysteresis: rotation becomes 3 once avgX drops below -0.5 and stays 3 until
					// avgX rises above 0.5; if orientation is neither landscape nor portrait,
					// rotation keeps its last value.
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if(avgX < -0.5) rotation = 3;
						if(rotation == 3 && avgX <= 0.5) ;
						else rotation = 1;
					} 
					if(orientation == Configuration.ORIENTATION_PORTRAIT) {
						if(avgY < -0.5) rotation = 2;
						if(rotation == 2 && avgY <= 0.5) ;
						else rotation = 0;
					}
				} else {
					rotation = display.getRotation();
				}

				// adjust gravity
				float nudgeX = 0;
				float nudgeY = 0;
				switch(rotation) {
				case 0: if(deltaY> kBound) { nudgeX =  deltaX; nudgeY =  deltaY; } break;
				case 1: if(deltaX> kBound) { nudgeX = -deltaY; nudgeY =  deltaX; } break;
				case 2: if(deltaY<-kBound) { nudgeX = -deltaX; nudgeY = -deltaY; } break;
				case 3: if(deltaX<-kBound) { nudgeX =  deltaY; nudgeY = -deltaX; } break;
				}
				// A nudge is sent for a qualifying jolt, which leaves nudgeY above the bound; nudgeX
				// may have either sign or be zero.
				if(nudgeY > 0)
					pinballLib.nudge(nudgeX, nudgeY);
			}
		}
	}
}
