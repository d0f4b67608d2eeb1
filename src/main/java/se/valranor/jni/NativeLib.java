package se.valranor.jni;

/**
 * Java handle to a native object. Every native call passes the pointer and holds nativeLock.
 */
public class NativeLib implements NativeApp
{
  protected final Object nativeLock = new Object();
  private long nativeInstancePointer;

  public NativeLib(long nativeInstancePointer) {
    this.nativeInstancePointer = nativeInstancePointer;
  }

  public long getNativeInstancePointer() {
    return nativeInstancePointer;
  }

  public void resize(int width, int height) {
    synchronized (nativeLock) {
      resize(getNativeInstancePointer(), width, height);
    }
  }

  public void render(long deltaMillis) {
    synchronized (nativeLock) {
      render(getNativeInstancePointer(), deltaMillis);
    }
  }

  /**
   * Frees the native object; the pointer is 0 afterwards.
   */
  public void releaseInternals() {
    synchronized (nativeLock) {
      releaseInternals(getNativeInstancePointer());
      nativeInstancePointer = 0;
    }
  }

  private native void resize(long nativeInstancePointer, int width, int height);
  private native void render(long nativeInstancePointer, long deltaMillis);
  private native void releaseInternals(long nativeInstancePointer);
}
