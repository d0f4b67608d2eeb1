package se.valranor.jni;

/**
 * A sound loaded by AudioSystem; the int ids of the JNI calls map to these.
 */
public interface SoundResource
{
  int setPropertyi(int aProperty, int aValue);
  int setPropertyf(int aProperty, float aValue);
  int play();
  int pause();
  int stop();
  /**
   * A copy that shares the loaded data, or null when the sound can't be shared.
   */
  SoundResource cloneSound();
}
