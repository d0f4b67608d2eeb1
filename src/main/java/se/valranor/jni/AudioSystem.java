package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds loaded sounds in a vector whose indexes are the int ids used by the JNI methods; the map
 * gives the newest index for each path.
 */
public class AudioSystem
{
  // ---------- AudioSystem ------------
  public AudioSystem( Context aContext )
  {
    assMan = aContext.getAssets();
    mResVec = new Vector<SoundResource>();
    mIndexMap = new HashMap<String, Integer>();
    SoundPoolResource.setup(aContext);
    audioTrackFactory = new AudioTrackResource.Factory(assMan);
  }

  // ---------- printStats --------------
  public void printStats()
  {
    for( SoundResource sr : mResVec )
    {
      if( sr instanceof AudioTrackResource )
      {
        AudioTrackResource atr = (AudioTrackResource)sr;
        atr.printStats();
      }
    }

  }

  // ---------- loadObject --------------
  public SoundResource loadObject( String aPath )
  {
    try
    {
      // check if object is loaded
      SoundResource sr = null;
      // A path loaded before gets a clone that shares its data; an mp3 clone is null, and so is a
      // failed earlier load, so the file is opened again below.
      Integer index = mIndexMap.get(aPath);
      if( null != index )
      {
        SoundResource existingSound = mResVec.elementAt(index);
        sr = null == existingSound ? null : existingSound.cloneSound();
      }
      if( null == sr )
      {
        // choose the resource type from the file suffix
        int last_dot = aPath.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1 and the whole path is compared as the suffix; the
        // match is case-sensitive.
        String suf = aPath.substring(last_dot+1);
        if( suf.equals("mp3") )
        {
          sr = new MusicResource(assMan, aPath);
        }
        else if( suf.equals("wav") )
        {
          try
          {
            sr = audioTrackFactory.create( aPath );
          }
          catch( Exception e )
          {
            Log.e( "nena/audio", "Failed to create buffer for " + aPath + ": " + e );
            e.printStackTrace();
          }
        }
        else
        {
          // Unknown suffixes return before anything is added, so no id is taken.
          return null;
        }

      }
      // Every call that gets here adds an entry, even a null one from a failed wav load; the map
      // then points at the newest entry.
      index = mResVec.size();
      mResVec.add( sr );
      mIndexMap.put(aPath, index);
      return sr;
    }
    catch( Exception e )
    {
      Log.e("nena/audio", "Unable to load " + aPath + " (" + e.toString() + ")" );
    }

    return null;
  }

  // ---------- releaseResources --------------
  public void releaseResources()
  {
    // Factory.clear releases every AudioTrack before the ids are dropped, so ids from before this
    // call are no longer valid.
    audioTrackFactory.clear();
		mResVec.removeAllElements();
    mIndexMap.clear();
	}

  // ---------- JNI load --------------
  public int load(String aName)
  {
    // The id is the last vector index, or -1 when loadObject returned before adding an entry.
    int size = mResVec.size();
    loadObject( aName );
    return mResVec.size() > size ? mResVec.size()-1 : -1;
  }
  // ---------- JNI play --------------
  public int play(int aId)
  {
    // elementAt throws for an id outside the vector; the null check covers entries whose wav load
    // failed.
    SoundResource ar = mResVec.elementAt(aId);
    if( null != ar )
    {
      ar.play();
    }
    return 0;
  }
  // ---------- JNI stop --------------
  public int stop(int aId)
  {
    SoundResource ar = mResVec.elementAt(aId);
    if( null != ar )
    {
      ar.stop();
    }
    return 0;
  }
  // ---------- JNI pause --------------
  public int pause(int aId)
  {
    SoundResource ar = mResVec.elementAt(aId);
    if( null != ar )
    {
      ar.pause();
    }
    return 0;
  }
  // ---------- JNI setPropertyi --------------
  public int setPropertyi(int aId, int aProperty, int aValue)
  {
    SoundResource ar = mResVec.elementAt(aId);
    if( null != ar )
    {
      ar.setPropertyi(aProperty, aValue);
    }
    return 0;
  }
  // ---------- JNI setPropertyf --------------
  public int setPropertyf(int aId, int aProperty, float aValue)
  {
    SoundResource ar = mResVec.elementAt(aId);
    if( null != ar )
    {
      ar.setPropertyf(aProperty, aValue);
    }
    return 0;
  }

  private AssetManager assMan;
  private Vector<SoundResource> mResVec;
  private Map<String, Integer> mIndexMap;
  private AudioTrackResource.Factory audioTrackFactory;
}
