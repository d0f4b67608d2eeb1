package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Handed to the native game, which reads the app's files through it.
 */
public class ResourceReader
{
  private final AssetManager assets;

  public ResourceReader( Context aContext )
  {
    assets = aContext.getAssets();
  }
}
