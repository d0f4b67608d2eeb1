package se.valranor.jni;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

/**
 * An asset opened as a file descriptor for the native side. The descriptor is kept open for as
 * long as this object lives, since the game reads from it.
 */
public class ResourceFile
{
  public final FileDescriptor fd;
  public final long offset;
  public final long size;
  private final AssetFileDescriptor descriptor;

  public ResourceFile( AssetFileDescriptor aDescriptor )
  {
    descriptor = aDescriptor;
    fd = aDescriptor.getFileDescriptor();
    offset = aDescriptor.getStartOffset();
    size = aDescriptor.getLength();
  }
}
