package se.valranor.jni;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack, which also keeps the playback rate it is set to, so that
 * getPlaybackRate tells a test what pitch reached the track, and the last loop count set.
 * Named in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowPlaybackRateAudioTrack extends ShadowAudioTrack {
	private int playbackRate;
	int loopCount;

	@Implementation
	protected int native_set_playback_rate(int rate) {
		playbackRate = rate;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_playback_rate() {
		return playbackRate;
	}

	@Implementation
	protected int native_set_loop(int start, int end, int loopCount) {
		this.loopCount = loopCount;
		return AudioTrack.SUCCESS;
	}
}
