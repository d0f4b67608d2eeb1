package se.valranor.jni;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Holds the SoundPool shared by the game's short sounds, made once for the process.
 */
public class SoundPoolResource
{
  private static final int MAX_STREAMS = 16;
  private static SoundPool soundPool;

  // ---------- setup --------------
  public static void setup( Context aContext )
  {
    if( null == soundPool )
    {
      soundPool = new SoundPool( MAX_STREAMS, AudioManager.STREAM_MUSIC, 0 );
    }
  }
}
