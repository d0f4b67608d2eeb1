/*
 * Plays 16-bit PCM WAV assets through static-mode AudioTracks. A Factory builds each resource and
 * keeps a count of live tracks shared across all its resources. Buffer parses the header and reads
 * the PCM data once, and clones share that buffer and one idle-track pool. play() first trims
 * tracks when the count is too high, then takes a pooled track or builds one and runs it on its
 * own thread through AudioRunnable. When a one-shot play reaches its end, or when stop() is
 * called, cleanup returns the track to the pool.
 */
package se.valranor.jni;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;

//=================================================
public class AudioTrackResource implements SoundResource
{
  /**
   * When the factory's live track count goes above this, ensureSaneTrackCount starts releasing
   * tracks.
   */
  private static final int MAX_SIMULTANEOUS_AUDIOTRACKS = 16;
  /**
   * Releasing stops once the live count drops below this.
   */
  private static final int REC_SIMULTANEOUS_AUDIOTRACKS = 4;
  /**
   * readHeader reads these 44 bytes in one go and takes the fmt fields from fixed offsets within
   * them.
   */
  private static final int HEADER_SIZE = 44;

  // ---------- Factory --------------
  public static class Factory
  {
    public Factory( AssetManager assMan )
    {
      this.assMan = assMan;
    }

    /**
     * A failed read throws before the resource is registered, so mATRs holds only resources that
     * were actually built.
     */
    public AudioTrackResource create( String fileName ) throws DecoderException, IOException
    {
      AudioTrackResource atr = new AudioTrackResource( this, new Buffer(assMan, fileName), new Vector<SynchedAudioTrack>() );
      mATRs.add(atr);
      return atr;
    }

    /**
     * Used by cloneSound, so clones reuse the same PCM bytes and the same idle tracks.
     */
    public AudioTrackResource create( Buffer buffer, Vector<SynchedAudioTrack> trackPool )
    {
      AudioTrackResource atr = new AudioTrackResource( this, buffer, trackPool );
      mATRs.add(atr);
      return atr;
    }

    /**
     * cleanup(1) releases each resource's done tracks and its idle pool. Tracks that are not done
     * are left alone.
     */
    public void clear()
    {
      for( AudioTrackResource atr : mATRs )
      {
        atr.cleanup(1);
      }
      mATRs.removeAllElements();
    }

    private Vector<AudioTrackResource> mATRs = new Vector<AudioTrackResource>();
    private AssetManager assMan;
    /**
     * Goes up by one for each AudioTrack that is constructed and down by one for each one
     * released. It is shared by all resources of this factory.
     */
    int syncTrackCount;
  }

  // ---------- Buffer --------------
  public static class Buffer
  {
    /**
     * The stream is closed even when the header is rejected. After the header, exactly dataSize
     * bytes are read.
     */
    public Buffer( AssetManager assMan, String fileName ) throws DecoderException, IOException
    {
      this.path = fileName;
      InputStream is = assMan.open( fileName );
      try
      {
        waveInfo = readHeader(is);
        rawDat = readWavPcm(waveInfo, is);
      }
      finally
      {
        is.close();
      }
    }

    WaveInfo waveInfo;
    byte[] rawDat;
    String path;
  }

  // ---------- AudioTrackResource --------------
  private AudioTrackResource( Factory parent, Buffer buf, Vector<SynchedAudioTrack> idlePool )
  {
    this.factory = parent;
    this.buffer = buf;
    mSynchedTracks = new Vector<SynchedAudioTrack>();
		mIdleTrackPool = idlePool;
		mIsLooping = false;
		mGain = 1.0f;
		// Starting at the file's own sample rate means pitch 1.0.
		mPlaybackRate = buffer.waveInfo.getSampleRate();
  }

  // ---------- setPropertyi --------------
  public int setPropertyi(int aProperty, int aValue)
  {
    int ret = 0;
    switch( aProperty )
    {
      // Only property 0 is handled. Other ids are ignored and still return 0.
      case 0: // looping
        setLooping(aValue);
        break;
      default:
        break;
    }
    return ret;
  }

  // ---------- setPropertyf --------------
  public int setPropertyf(int aProperty, float aValue)
  {
    int ret = 0;
    switch( aProperty )
    {
      // The value is accepted but has no effect.
      case 1: // start offset
        setStartOffset( aValue );
        break;
      case 2: // gain
        setGain( aValue );
        break;
      case 3: // pitch
        setPitch( aValue );
        break;
      default:
        break;
    }
    return ret;
  }

  // ---------- setLooping --------------
  private void setLooping(int aValue)
  {
    // Only 1 turns looping on. The flag is read when a track's loop points are set, so it applies
    // to later plays.
    mIsLooping = (aValue == 1);
  }

  // ---------- setStartOffset --------------
  private void setStartOffset(float aValue)
  {
    // start offsets are not supported
  }

  // ---------- setPitch --------------
  private synchronized void setPitch(float aValue)
  {
    // Scales the file rate and truncates. For example, 22050 × 1.5 gives 33075 Hz. The value goes
    // to the active tracks now and is stored for later plays.
    int playbackRate = (int)(buffer.waveInfo.getSampleRate()*aValue);
    mPlaybackRate = playbackRate;
    for( SynchedAudioTrack sat : mSynchedTracks )
    {
      if( null != sat && null != sat.mTrack )
      {
        sat.mTrack.setPlaybackRate( playbackRate );
      }
    }
  }
  // ---------- setGain --------------
  private synchronized void setGain(float aValue)
  {
    // The stored gain is also read by SynchedAudioTrack.play for tracks started later.
    mGain = aValue;
    for( SynchedAudioTrack sat : mSynchedTracks )
    {
      if( null != sat && null != sat.mTrack )
      {
        sat.mTrack.setStereoVolume(mGain, mGain);
      }
    }
  }

  /**
   * With offset 0, done tracks that did not fail go back to the idle pool.
   */
  private synchronized void cleanup()
  {
    cleanup(0);
  }

  // ---------- cleanup --------------
  private synchronized void cleanup( int offset )
  {
    int untracked = 0;
    int finished = 0;
    int stopped = 0;

    // Only done tracks leave the active list. Failed ones, and all done ones when offset > 0, are
    // released. The others are reset and pooled. Null entries stay in the list.
    Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
    while( itr.hasNext() )
    {
      SynchedAudioTrack sat = itr.next();
      if( null != sat )
      {
        if( sat.done() )
        {
          if( sat.failed() || offset > 0 )
          {
            if( !sat.failed() )
            {
              stopped++;
            }
            sat.release();
            finished++;
          }
          else
          {
						returnTrack(sat);
						untracked++;
          }
          itr.remove();
        }
      }
      else
      {
        untracked++;
      }
    }

    // The pool may be shared with clones, so this empties it for them too.
    if( offset > 0 )
    {
      Iterator<SynchedAudioTrack> itri = mIdleTrackPool.iterator();
      while( itri.hasNext() )
      {
        SynchedAudioTrack sat = itri.next();
        sat.release();
        itri.remove();
      }
    }

  }

  // ---------- getTrack --------------
  synchronized SynchedAudioTrack getTrack()
  {
    SynchedAudioTrack strk = null;
    // A new track still holds the PCM bytes, so prepare writes them. A pooled track has dropped
    // them, so prepare reloads its static data.
    if( mIdleTrackPool.isEmpty() )
    {
      strk = new SynchedAudioTrack(this, buffer.waveInfo, buffer.rawDat);
    }
    else
    {
      strk = mIdleTrackPool.elementAt(0);
      mIdleTrackPool.remove(0);
      // The shared pool may hold a track another resource returned; it plays for this one now.
      strk.owner = this;
    }
    return strk;
  }

  // ---------- returnTrack --------------
  synchronized void returnTrack(SynchedAudioTrack track)
  {
    // reset hands the track to this resource and stops it if it was not done.
    track.reset(this);
    mIdleTrackPool.add(track);
  }

	// ---------- printStackTraceToLog --------------
	public void printStackTraceToLog(String errTag, Exception e)
	{
	  StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String exceptionAsString = sw.toString();
		Log.i("nena " + errTag, "Stack: " + exceptionAsString);
	}

	// ---------- ensureSaneTrackCount --------------
	void ensureSaneTrackCount()
	{
	  // Each pass calls cleanup(1) on the next resource of the factory, ending early once below REC.
	  if( factory.syncTrackCount > MAX_SIMULTANEOUS_AUDIOTRACKS )
		{
		  // Example: a count of 17 triggers cleanup(1) on the resources in creation order,
		  // checking after each one whether the count is now below 4. Only done and pooled tracks
		  // get released, so the count can stay higher.
		  for( AudioTrackResource atr : factory.mATRs )
			{
			  atr.cleanup(1);
				if( factory.syncTrackCount < REC_SIMULTANEOUS_AUDIOTRACKS )
				{
				  break;
				}
			}
		}
	}

  // ---------- play --------------
  public synchronized int play()
  {
    int ret = 0;
    // Trimming comes first, so the new track is counted against a reduced total.
    ensureSaneTrackCount();
    SynchedAudioTrack strack = getTrack();
    if( null == strack.mTrack )
    {
      // A track without an AudioTrack is not started, and 1 is returned.
      ret = 1;
    }
    else
    {
      // The track is added before its thread starts, so stop, pause, gain and pitch reach it while
      // it plays.
      mSynchedTracks.add( strack );
      Thread t = new Thread( new AudioRunnable(strack) );
      t.start();
    }
    return ret;
  }

  // ---------- stop --------------
  public synchronized int stop()
  {
    // stop() marks every active track done, and cleanup(0) then moves them to the idle pool.
    for( SynchedAudioTrack sat : mSynchedTracks )
    {
      if( null != sat )
      {
        sat.stop();
      }
    }
    cleanup();
    return 0;
  }

  // ---------- pause --------------
  public synchronized int pause()
  {
    // Paused tracks stay in the active list and are not marked done.
    for( SynchedAudioTrack sat : mSynchedTracks )
    {
      if( null != sat )
      {
        sat.pause();
      }
    }
    return 0;
  }

  // ---------- finalize --------------
  protected void finalize() throws Throwable
  {
    // Exceptions are swallowed so that super.finalize still runs.
    try
    {
      stop();
      cleanup(1);
    }
    catch( Exception e )
    {
    }
    finally
    {
      super.finalize();
    }
  }

  // ---------- cloneSound --------------
  public AudioTrackResource cloneSound()
  {
    // The clone gets its own active list and its own loop, gain and pitch settings, but the buffer
    // and idle pool are shared.
    return factory.create(buffer, mIdleTrackPool);
  }

  // ---------- printStats --------------
  public void printStats()
  {
  }
  //-------------------------------------------------------------------
  // Static helper functions for reading WAV
  //-------------------------------------------------------------------
  private static void checkFormat( boolean condition, String error ) throws DecoderException
  {
    if( !condition )
    {
      throw new DecoderException(error);
    }
  }

  public static class DecoderException extends Exception
  {
    public DecoderException( String error )
    {
      super(error);
    }
  }

  /**
   * The data chunk size sets the array size. For example, one second of 22050 Hz stereo 16-bit
   * audio gives 88200 bytes.
   */
  public static byte[] readWavPcm( WaveInfo info, InputStream stream ) throws IOException
  {
    int dataSize = info.getDataSize();
    byte[] byteSamples = new byte[dataSize];
    // Bytes past the end of a short stream stay zero.
    readFully( stream, byteSamples, byteSamples.length );
    return byteSamples;
  }

  // ---------- readFully --------------
  private static void readFully( InputStream stream, byte[] buf, int len ) throws IOException
  {
    // A read may return fewer bytes than asked for, so reading goes on until len or the end.
    int off = 0;
    int r;
    while( off < len && (r = stream.read( buf, off, len - off )) > 0 )
    {
      off += r;
    }
  }

  public static WaveInfo readHeader( InputStream wavStream ) throws IOException, DecoderException
  {
    ByteBuffer buffer = ByteBuffer.allocate( HEADER_SIZE );
    buffer.order( ByteOrder.LITTLE_ENDIAN );
    readFully( wavStream, buffer.array(), buffer.capacity() );
    buffer.rewind();
    // Reading resumes at offset 20 with the format tag, then channels at 22, rate at 24, byteRate
    // and blockAlign at 28–33, and bits at 34.
    buffer.position( buffer.position() + 20 );                  // Skip RIFF header and fmt chunk id and size (20 bytes in total)
    int encoding = buffer.getShort();
    checkFormat( encoding == 1, "Unsupported encoding: " + encoding ); // 1 means Linear PCM
    int channels = buffer.getShort();
    checkFormat( channels == 1 || channels == 2, "Unsupported channels: " + channels );
    int rate = buffer.getInt();
    // Rates from 11025 to 48000 Hz inclusive are accepted.
    checkFormat( rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate );
    buffer.position( buffer.position() + 6 );                    // byteRate and BlockAlign
    int bitsPerSample = buffer.getShort();
    checkFormat( bitsPerSample == 16, "Unsupported bits: " + bitsPerSample);
    // The first getInt reads the chunk id at offset 36, and on later passes at offset 0. A chunk
    // that is not data has its size read and its body skipped. Its next 8 header bytes are then
    // read to the front of the buffer.
    while( buffer.getInt() != 0x61746164 ) // == "data"
    {
      int size = buffer.getInt();
      wavStream.skip(size);
      buffer.rewind();
      readFully( wavStream, buffer.array(), 8 );
      buffer.rewind();
    }
    // This size comes from the data chunk header, which is right before the PCM bytes in the
    // stream.
    int dataSize = buffer.getInt();
    checkFormat( dataSize > 0, "wrong datasize: " + dataSize );

    // bitsPerSample is always 16 here, so each sample is 2 bytes.
    return new WaveInfo(rate, channels, dataSize, bitsPerSample/8);
  }

  /**
   * Wraps one static AudioTrack. mDone marks a track that cleanup may pool or release, and mFailed
   * marks one that must only be released.
   */
  static class SynchedAudioTrack
  {
    SynchedAudioTrack( AudioTrackResource owner, WaveInfo info, byte[] buf )
    {
      this.owner = owner;
      mDone = false;
      mFailed = false;
      mInfo = info;
      mBuf = buf;
      mUsedCnt = 0;
      // The static buffer holds the whole PCM data. Each construction adds one to the factory's
      // live count.
      mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                      info.getSampleRate(),
                      info.getChannelConfig(),
                      info.getEncoding(),
                      buf.length,
                      AudioTrack.MODE_STATIC);
      owner.factory.syncTrackCount++;
    }

    public boolean failed()
    {
      return mFailed;
    }

    void reset( AudioTrackResource owner )
    {
      this.owner = owner;
      if( !mDone )
      {
        mTrack.stop();
        mDone = false;
      }
    }

    /**
     * Returns 0 when ready and 1 on failure. The first call writes all the data and drops mBuf, so
     * later calls only rewind with reloadStaticData. A short write marks the track failed.
     */
    public int prepare()
    {
      int ret = 1;
      mDone = false;
      if( null != mBuf )
      {
        try
        {
          int wb = mTrack.write(mBuf, 0, mInfo.getDataSize());
          mBuf = null;
          if( wb != mInfo.getDataSize() )
          {
            mDone = true;
            mFailed = true;
            return ret;
          }
        }
        catch( Exception e )
        {
          Log.i("nena/audio", "ATR::SAT::prepare " + owner.buffer.path
            + ", mTrack " + mTrack + ", mBuf" + mBuf + ", mInfo " + mInfo + ", Exception " + e.toString() );
        }
      }
      else
      {
        int r = mTrack.reloadStaticData();
        if( r != 0 )
        {
          mDone = true;
          mFailed = true;
          return ret;
        }
      }
      return 0;
    }

    /**
     * A paused track is resumed as it is. Otherwise the owner's current loop, gain and rate are
     * applied first.
     */
    public int play()
    {
      int ret = 0;
      try
      {
        if( mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED )
        {
          mTrack.play();
        }
        else
        {
          // A loop count of -1 loops without end over the whole sound. A one-shot play sets 0,
          // since a pooled track may still hold the loop points of a looping play.
          mTrack.setLoopPoints(0, mInfo.getFrameCnt(), owner.mIsLooping ? -1 : 0);
          mTrack.setStereoVolume(owner.mGain, owner.mGain);
          mTrack.setPlaybackRate(owner.mPlaybackRate);
          mTrack.play();
          if( !owner.mIsLooping )
          {
            // Polls every 100 ms. At 22050 Hz and pitch 1.0, 22050 frames take about ten polls.
            // Looping plays skip this and stay active until stopped.
            while( (mTrack.getPlaybackHeadPosition() < mInfo.getFrameCnt()) )
            {
              Thread.sleep(100);
            }
            stop();
            // This runs on the play thread and returns the now-done track to the owner's pool.
            owner.cleanup();
          }
        }
      }
      catch( Exception e )
      {
        // Any exception, including an interrupted sleep, gives 1.
        ret = 1;
      }
      return ret;
    }

    public void release()
    {
      // mTrack is set to null below, so each track lowers the count only once.
      if( mTrack != null )
      {
        // A failed track is not stopped, but is released and uncounted like any other.
        if( !mFailed )
        {
          stop();
        }
        mTrack.release();
        owner.factory.syncTrackCount--;
        mTrack = null;
      }
    }

    public synchronized int pause()
    {
      // Only a track that is actually playing is paused. Failed or released tracks are skipped.
      if( mTrack != null && !mFailed && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
      {
        mTrack.pause();
      }
      return 0;
    }

    public synchronized int stop()
    {
      if( mTrack != null && !mFailed )
      {
        // A paused track is stopped too, so it is not resumed when played again from the pool.
        if( mTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED )
        {
          mTrack.stop();
        }
        // Marking the track done lets the next cleanup pool it or release it.
        mDone = true;
      }
      return 0;
    }

    public synchronized boolean done()
    {
      return mDone;
    }

    /**
     * This changes when a pooled track is reused by a clone. It decides which gain, loop and rate
     * play() reads, and which resource play() cleans up.
     */
    AudioTrackResource owner;
    AudioTrack mTrack;
    WaveInfo mInfo;
    byte[] mBuf;
    boolean mDone;
    boolean mFailed;
    /**
     * AudioRunnable adds one for each successful prepare.
     */
    public int mUsedCnt;
  }

  /**
   * Frame size is sample size times channels. For stereo 16-bit that is 4 bytes, so 88200 data
   * bytes make 22050 frames.
   */
  public static class WaveInfo
  {
    private int mRate;
    private int mFrmSize;
    private int mFrmCnt;
    private int mDataSize;
    private int mChannels;
    private int mSmplSize;

    public WaveInfo(int aRate, int aChannels, int aDataSize, int aSmplSize )
    {
      mRate = aRate;
      mChannels = aChannels;
      mDataSize = aDataSize;
      mSmplSize = aSmplSize;
      mFrmSize = mSmplSize*aChannels;
      mFrmCnt = mDataSize/mFrmSize;
    }
    public int getFrameSize()
    {
      return mFrmSize;
    }
    public int getFrameCnt()
    {
      return mFrmCnt;
    }
    public int getDataSize()
    {
      return mDataSize;
    }
    public int getSampleRate()
    {
      return mRate;
    }
    public int getChannelConfig()
    {
      // readHeader accepts only 1 or 2 channels, so its WaveInfo never yields -1.
      if( mChannels == 1 )
        return AudioFormat.CHANNEL_CONFIGURATION_MONO;
      else if( mChannels == 2 )
        return AudioFormat.CHANNEL_CONFIGURATION_STEREO;
      else
        return -1;
    }
    public int getEncoding()
    {
      // This always matches the 16-bit check in readHeader.
      return AudioFormat.ENCODING_PCM_16BIT;
    }
  }

  //-------------------------------------------------------------------
  // Runnable that prepares and plays a track on its own thread,
  // cleaning up if the track failed.
  //-------------------------------------------------------------------
  class AudioRunnable implements Runnable
  {
    /**
     * As an inner class, this calls cleanup() on the resource that started the play.
     */
    SynchedAudioTrack mSTrack;
    public AudioRunnable( SynchedAudioTrack strack )
    {
      mSTrack = strack;
    }
    public AudioRunnable()
    {

    }

    public void run()
    {
      try
      {
        // A failed prepare skips playing.
        if( mSTrack.prepare() == 0 )
        {
          mSTrack.mUsedCnt++;
          mSTrack.play();
        }
      }
      catch( Exception e )
      {
      }
      // cleanup(0) releases failed done tracks, so they leave the active list and the live count.
      if( mSTrack.failed() )
      {
        cleanup();
      }
    }
  }

  // ---------- Private members --------------
  private Factory factory;

  // ---------- Private audio data --------------
  private Buffer buffer;

  // ---------- Private members --------------
  private Vector<SynchedAudioTrack> mSynchedTracks;
  /**
   * Clones made by cloneSound share this pool, so a track may be returned by one resource and
   * reused by another.
   */
  private Vector<SynchedAudioTrack> mIdleTrackPool;

  // ---------- Private member parameters --------------
  private boolean mIsLooping;
  /**
   * Only valid while this resource's settings apply.
   */
  private float mGain;

  // ---------- playback parameters --------------
  private int mPlaybackRate;
}
