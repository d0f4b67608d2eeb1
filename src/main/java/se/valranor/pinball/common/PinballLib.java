/*
 * Wraps a native pinball game instance behind Java methods. The static createGame factory builds
 * the instance from resources, audio, a GameCallback and a file region. The static block loads the
 * nena_jni library when the class is first used. Each public instance method takes the inherited
 * nativeLock, reads the native instance pointer and forwards to a matching private native method,
 * so calls from different threads reach the native side one at a time. Messages are tagged int or
 * long arrays, while orientation, suspend/resume and nudge calls pass their arguments on
 * unchanged.
 */
package se.valranor.pinball.common;

import java.io.FileDescriptor;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeLib;
import se.valranor.jni.ResourceReader;

public class PinballLib extends NativeLib {

	/**
	 * Set of handlers handed to createGame, covering tagged messages, market launch, score
	 * reporting and rank lookup, and the high-score and settings screens.
	 */
	static interface GameCallback {
		void onMessage(String tag,int[] ints);
		void launchMarket();
		void reportScore(long score);
		void requestRankForScore(long score,String responseTag);
		void showHighScoreList();
		void showSettings();
	};

	static {
		System.loadLibrary("nena_jni");
	}

	public static native PinballLib createGame(ResourceReader resourceReader,AudioSystem audioSystem,GameCallback callback,String scene,
			String gameType,String marketLink,FileDescriptor descriptor,long offset,long size);
	public static native void logMsg(String msg);


	public PinballLib(long nativeInstancePointer) {
		super(nativeInstancePointer);
	}


	// messages
	public void writeMessage(String tag,int[] ints) {
		synchronized (nativeLock) {
			writeMessageInts(getNativeInstancePointer(), tag, ints);
		}
	}
	public void writeMessage(String tag,long[] longs) {
		synchronized (nativeLock) {
			writeMessageLongs(getNativeInstancePointer(), tag, longs);
		}
	}
	public void writeMessage(String tag,String msg) {
		// Each UTF-16 char becomes its int code, e.g. "ok" gives {111, 107}; a null msg throws
		// before the lock is taken.
		int len = msg.length();
		int[] ints = new int[len];
		for(int i=0;i<len;i++)
			ints[i] = (int)msg.charAt(i);
		writeMessage(tag,ints);
	}
	public void observeMessage(String tag) {
		synchronized (nativeLock) {
			observeMessage(getNativeInstancePointer(),tag);
		}
	}



	// orientation
	public void updateOrientationTarget(float target) {
		synchronized (nativeLock) {
			updateOrientationTarget(getNativeInstancePointer(), target);			
		}
	}
	public void updateOrientationVector(float x,float y,float z) {
		synchronized (nativeLock) {
			updateOrientationVector(getNativeInstancePointer(), x, y, z);
		}
	}

	// state awareness
	public void suspend() {
		synchronized (nativeLock) {
			suspend(getNativeInstancePointer());
		}
	}
	public void resume() {
		synchronized (nativeLock) {
			resume(getNativeInstancePointer());	
		}
	}

	// nudge
	public void nudge(float accX, float accY) {
		synchronized (nativeLock) {
			nudge(getNativeInstancePointer(), accX, accY);			
		}
	}


	private native void writeMessageLongs(long nativeInstancePointer,String tag,long[] longs);
	private native void writeMessageInts(long nativeInstancePointer,String tag,int[] ints);
	private native void observeMessage(long nativeInstancePointer,String tag);
	private native void updateOrientationTarget(long nativeInstancePointer,float target);
	private native void updateOrientationVector(long nativeInstancePointer,float x,float y,float z);
	private native void suspend(long nativeInstancePointer);
	private native void resume(long nativeInstancePointer);
	private native void nudge(long nativeInstancePointer,float x,float y);
}
