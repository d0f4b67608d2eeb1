package se.valranor.jni;

/**
 * What NativeGlView drives: the surface size and one call per frame.
 */
public interface NativeApp
{
  void resize(int width, int height);
  void render(long deltaMillis);
}
