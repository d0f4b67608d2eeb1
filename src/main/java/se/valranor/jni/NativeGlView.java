package se.valranor.jni;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLES 2 view that renders a NativeApp. The renderer calls run on the GL thread; once
 * requestStop has returned, none reaches the app again.
 */
public class NativeGlView extends GLSurfaceView implements GLSurfaceView.Renderer
{
  public static final int PINCH_BEGIN = 0;
  public static final int PINCH_CHANGE = 1;
  public static final int PINCH_END = 2;

  public interface Callback
  {
    void onInit();
    void onError(Throwable throwable);
  }

  private final NativeApp nativeApp;
  private final Object stopLock = new Object();
  private final ScaleGestureDetector pinchDetector;
  private Callback callback;
  private boolean stopped;
  private String[] rendererName;
  private long lastFrameMillis;

  public NativeGlView( NativeApp aNativeApp, Context aContext )
  {
    super( aContext );
    nativeApp = aNativeApp;
    pinchDetector = new ScaleGestureDetector( aContext, new PinchListener() );
    setEGLContextClientVersion( 2 );
    setRenderer( this );
  }

  public void setCallbackHandler( Callback aCallback )
  {
    callback = aCallback;
  }

  /**
   * Vendor, renderer and version of the GL driver, or null before the surface is created.
   */
  public String[] getRendererName()
  {
    return rendererName;
  }

  /**
   * Restarts the frame clock, so time spent paused is not passed to render.
   */
  public void resumeTime()
  {
    lastFrameMillis = SystemClock.uptimeMillis();
  }

  public void requestStop()
  {
    synchronized( stopLock )
    {
      stopped = true;
    }
  }

  /**
   * Called with PINCH_BEGIN, PINCH_CHANGE and PINCH_END and the scale since the pinch began.
   */
  public void onPinch( int state, float scale )
  {
  }

  @Override
  public boolean onTouchEvent( MotionEvent event )
  {
    pinchDetector.onTouchEvent( event );
    return true;
  }

  @Override
  public void onSurfaceCreated( GL10 gl, EGLConfig config )
  {
    rendererName = new String[] {
        gl.glGetString( GL10.GL_VENDOR ),
        gl.glGetString( GL10.GL_RENDERER ),
        gl.glGetString( GL10.GL_VERSION ) };
    resumeTime();
    callGame( () -> {
      if( null != callback )
      {
        callback.onInit();
      }
    } );
  }

  @Override
  public void onSurfaceChanged( GL10 gl, int width, int height )
  {
    callGame( () -> nativeApp.resize( width, height ) );
  }

  @Override
  public void onDrawFrame( GL10 gl )
  {
    long now = SystemClock.uptimeMillis();
    long delta = now - lastFrameMillis;
    lastFrameMillis = now;
    callGame( () -> nativeApp.render( delta ) );
  }

  /**
   * Runs a call into the game unless stopped; a Throwable from it goes to the callback.
   */
  private void callGame( Runnable call )
  {
    synchronized( stopLock )
    {
      if( stopped )
      {
        return;
      }
      try
      {
        call.run();
      }
      catch( Throwable t )
      {
        if( null != callback )
        {
          callback.onError( t );
        }
      }
    }
  }

  /**
   * Returning false from onScale keeps the detector's scale relative to the pinch's start.
   */
  private class PinchListener implements ScaleGestureDetector.OnScaleGestureListener
  {
    @Override
    public boolean onScaleBegin( ScaleGestureDetector detector )
    {
      onPinch( PINCH_BEGIN, detector.getScaleFactor() );
      return true;
    }

    @Override
    public boolean onScale( ScaleGestureDetector detector )
    {
      onPinch( PINCH_CHANGE, detector.getScaleFactor() );
      return false;
    }

    @Override
    public void onScaleEnd( ScaleGestureDetector detector )
    {
      onPinch( PINCH_END, detector.getScaleFactor() );
    }
  }
}
