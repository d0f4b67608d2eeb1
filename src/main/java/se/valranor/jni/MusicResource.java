package se.valranor.jni;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays an mp3 asset through one MediaPlayer, prepared in the constructor so play can start at
 * once.
 */
public class MusicResource implements SoundResource
{
  // ---------- MusicResource --------------
  public MusicResource( AssetManager aAssMan, String aPath ) throws IOException
  {
    mPath = aPath;
    mIsLooping = false;
    mPlayer = new MediaPlayer();
    try
    {
      mPlayer.reset();
      AssetFileDescriptor afd = aAssMan.openFd(mPath);
      try
      {
        mPlayer.setDataSource(
            afd.getFileDescriptor(),
            afd.getStartOffset(),
            afd.getLength() );
      }
      finally
      {
        // MediaPlayer keeps its own reference to the data, so the descriptor can be closed after
        // setDataSource, and must be closed when it fails.
        afd.close();
      }
      mPlayer.prepare();
    }
    catch( IOException e )
    {
      // A player that can't play this asset is released before the failure goes on to the caller.
      mPlayer.release();
      throw e;
    }
  }
  // ---------- setPropertyi --------------
  public int setPropertyi(int aProperty, int aValue)
  {
    int ret = 0;
    switch( aProperty )
    {
      case 0: // looping
        mIsLooping = (aValue == 1);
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
      // Only gain is handled; start offset and pitch are ignored.
      case 2: // gain
        mPlayer.setVolume(aValue,aValue);
        break;
      default:
        break;
    }
    return ret;
  }
  // ---------- play --------------
  public int play()
  {
    // Looping is applied at each start, so a change takes effect on the next play.
    mPlayer.setLooping(mIsLooping);
    mPlayer.start();
    return 0;
  }
  // ---------- pause --------------
  public int pause()
  {
    if( mPlayer.isPlaying() )
    {
      mPlayer.pause();
    }
    return 0;
  }

  // ---------- stop --------------
  public int stop()
  {
    if( mPlayer.isPlaying() )
    {
      // Pauses and rewinds instead of calling MediaPlayer.stop, which would need prepare again
      // before start.
      mPlayer.pause();
    }
    mPlayer.seekTo(0);
    return 0;
  }

  // ---------- cloneSound --------------
  public SoundResource cloneSound()
  {
    // mp3 sounds are not cloned
    return null;
  }

  private MediaPlayer mPlayer;
  private String mPath;
  private boolean mIsLooping;
}
