/*
 * Drives AudioSystem through the int-id calls the engine makes and checks each SoundResource's
 * private fields, read with ReflectionHelpers. Track changes that are not expected at once after a
 * call are polled for with await. WAV headers are built byte by byte and passed to
 * AudioTrackResource.readHeader to pin which formats it accepts.
 */
package se.valranor.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's sound calls, made here in the engine's place, and the WAV header rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSystemTest {
	private final AudioSystem audio = new AudioSystem(RuntimeEnvironment.getApplication());

	/**
	 * Ids index the private mResVec list directly, and a slot can hold null, as the broken WAV
	 * below shows.
	 */
	private SoundResource sound(int id) {
		return ReflectionHelpers.<List<SoundResource>>getField(audio, "mResVec").get(id);
	}

	private static List<AudioTrackResource.SynchedAudioTrack> tracks(SoundResource sound, String list) {
		return ReflectionHelpers.getField(sound, list);
	}

	/**
	 * Polls every 10 ms for at most 500 tries, about five seconds, then asserts once more so that
	 * a timeout fails the test.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void wavPlaysOnItsOwnTrackAndAClonesSharesTheIdleTracks() throws Exception {
		int id = audio.load("click.wav");
		audio.setPropertyi(id, 0, 1);
		audio.setPropertyf(id, 2, 0.5f);
		audio.setPropertyf(id, 3, 2f);
		audio.play(id);
		List<AudioTrackResource.SynchedAudioTrack> playing = tracks(sound(id), "mSynchedTracks");
		AudioTrack track = playing.get(0).mTrack;
		await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		// Property 3 at 2 gives 44100 and at 1 gives 22050; ShadowPlaybackRateAudioTrack keeps the
		// rate so it can be read back here.
		assertEquals(44100, track.getPlaybackRate());
		assertEquals(0.5f, ReflectionHelpers.<Float>getField(track, "mLeftVolume"), 0f);
		audio.setPropertyf(id, 2, 0.25f);
		audio.setPropertyf(id, 3, 1f);
		assertEquals(22050, track.getPlaybackRate());
		assertEquals(0.25f, ReflectionHelpers.<Float>getField(track, "mLeftVolume"), 0f);
		audio.pause(id);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		audio.stop(id);
		// Stop empties the playing list, and the track moves to the idle pool, which holds one
		// entry when the clone looks at it below.
		assertTrue(playing.isEmpty());

		// Loading the same name again takes the next id but shares the decoded buffer and the very
		// same idle pool list with the first load.
		int clone = audio.load("click.wav");
		assertEquals(id + 1, clone);
		assertSame(ReflectionHelpers.getField(sound(id), "buffer"), ReflectionHelpers.getField(sound(clone), "buffer"));
		List<AudioTrackResource.SynchedAudioTrack> idle = tracks(sound(clone), "mIdleTrackPool");
		assertSame(tracks(sound(id), "mIdleTrackPool"), idle);
		assertEquals(1, idle.size());
		// The clone takes the one idle track, so the pool is empty until that play ends and the
		// same AudioTrack goes back; the clone never had property 0 set, and the shadow records a
		// loop count of 0.
		audio.play(clone);
		assertTrue(idle.isEmpty());
		await(() -> idle.size() == 1);
		assertSame(track, idle.get(0).mTrack);
		assertEquals(0, ((ShadowPlaybackRateAudioTrack) Shadow.extract(track)).loopCount);

		audio.releaseResources();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		assertTrue(idle.isEmpty());
	}

	@Test
	public void mp3PlaysLoopsPausesAndStopsBackToTheStart() {
		// Every source gets a 5000 ms duration and no preparation delay, so ShadowMediaPlayer can
		// prepare and play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		int id = audio.load("pinballdata.mp3");
		MediaPlayer player = ReflectionHelpers.getField(sound(id), "mPlayer");
		audio.setPropertyi(id, 0, 1);
		audio.setPropertyf(id, 2, 0.5f);
		audio.play(id);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
		// Running the main looper 300 ms ahead moves the shadow player's position, which pause
		// then keeps at 300.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		audio.pause(id);
		assertFalse(player.isPlaying());
		assertEquals(300, player.getCurrentPosition());
		audio.stop(id);
		// Queued main-looper work is run after stop, before the position is checked to be back at
		// 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void unknownSuffixTakesNoIdAndABrokenWavHoldsNothing() {
		// An unknown suffix returns -1 and takes no id: missing.wav next gets 0, and a repeat of
		// the unknown name still gets -1.
		assertEquals(-1, audio.load("tune.ogg"));
		// A WAV that cannot be read still takes id 0 but leaves its slot null, and playing that id
		// returns 0.
		assertEquals(0, audio.load("missing.wav"));
		assertNull(sound(0));
		assertEquals(0, audio.play(0));
		assertEquals(-1, audio.load("tune.ogg"));
	}

	@Test
	public void tooManyTracksReleaseTheIdleTracksOfEverySound() throws Exception {
		int click = audio.load("click.wav");
		int bell = audio.load("bell.wav");
		audio.setPropertyi(click, 0, 1);
		// With property 0 set to 1, each of the 17 plays is expected to hold its own playing
		// track; after stop all 17 sit idle, and playing a different sound releases them.
		for (int i = 0; i < 17; i++) {
			audio.play(click);
		}
		List<AudioTrackResource.SynchedAudioTrack> playing = tracks(sound(click), "mSynchedTracks");
		await(() -> playing.stream().allMatch(t -> t.mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING));
		audio.stop(click);
		List<AudioTrackResource.SynchedAudioTrack> idle = tracks(sound(click), "mIdleTrackPool");
		assertEquals(17, idle.size());
		audio.play(bell);
		assertTrue(idle.isEmpty());
	}

	/**
	 * A WAV header: fmt with the given fields, then an optional 4-byte chunk, then "data".
	 */
	private static AudioTrackResource.WaveInfo header(int encoding, int channels, int rate, int bits,
			String chunk, int dataSize) throws Exception {
		// Fields are little-endian; byte rate and block align are written as 0, and the optional
		// chunk has size 4 and four zero bytes, so readHeader must skip a chunk it does not know
		// to reach data.
		ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) encoding).putShort((short) channels).putInt(rate).putInt(0);
		b.putShort((short) 0).putShort((short) bits);
		if (chunk != null) {
			b.put(chunk.getBytes(StandardCharsets.US_ASCII)).putInt(4).putInt(0);
		}
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
		return AudioTrackResource.readHeader(new ByteArrayInputStream(b.array()));
	}

	@Test
	public void readHeaderAcceptsOnlyWhatTheTracksPlay() throws Exception {
		// 800 data bytes over 2 channels of 16 bits, 4 bytes a frame, give 200 frames.
		assertEquals(200, header(1, 2, 11025, 16, "LIST", 800).getFrameCnt());
		assertEquals(48000, header(1, 1, 48000, 16, null, 2).getSampleRate());
		Class<AudioTrackResource.DecoderException> refused = AudioTrackResource.DecoderException.class;
		// Refused below: encoding 3, three channels, rates 11024 and 48001 just outside 11025 to
		// 48000, 8-bit samples, and an empty data chunk.
		assertThrows(refused, () -> header(3, 1, 22050, 16, null, 2));
		assertThrows(refused, () -> header(1, 3, 22050, 16, null, 2));
		assertThrows(refused, () -> header(1, 1, 11024, 16, null, 2));
		assertThrows(refused, () -> header(1, 1, 48001, 16, null, 2));
		assertThrows(refused, () -> header(1, 1, 22050, 8, null, 2));
		assertThrows(refused, () -> header(1, 1, 22050, 16, null, 0));
		// The same frame rule: 88200 / (2 × 2) = 22050.
		assertEquals(22050, new AudioTrackResource.WaveInfo(22050, 2, 88200, 2).getFrameCnt());
	}
}
