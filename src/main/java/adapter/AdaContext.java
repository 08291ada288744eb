/*
 * SurfaceView that owns the EGL context and drives an AdaManager. Surface callbacks arrive on the
 * UI thread but never touch GL: each stores an event code and blocks on surfaceLock until the game
 * thread, inside frameProcess, does the GL work and notifies, so every GL call happens on the
 * thread where the context is current. Each frameProcess then updates, paints when the surface is
 * ready and the game is shown, and sleeps out the rest of the frame. Keys, touches and
 * accelerometer readings are forwarded to the manager.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class AdaContext extends SurfaceView implements SurfaceHolder.Callback {
	
	private static final Object surfaceLock = new Object();
	private static final Object eventLock	= new Object();

	private GLContext context;
	private SurfaceHolder holder;
	private GL11 gl;
	private AdaEGL11 adagl;
	private AdaManager adaManager;
	private AdaApplication application;

	private boolean drawable;
	private boolean visible;
	private int lastKeyCode;
	private boolean lastKeyDown;
	private int fps;
	private int screenW;
	private int screenH;
	/**
	 * Frames still to run without painting or sleeping; skipPaint sets it to 2.
	 */
	private int skipPaint;
	/**
	 * Pending surface job: 1 created, 2 destroyed, 3 changed, 0 none; written by the UI thread and
	 * cleared by the game thread.
	 */
	private volatile int surfaceEvent;

	private int frameTime;
	private int updateTime;
	
	private SensorEventListener listener = null; // Sensor event
	private SensorManager sensorManager = null;

	private Sensor sensor = null;

	private int[] info = new int[3];

	public AdaContext(AdaApplication application) {
		super(application);
		final AdaManager adaManager = application.getAdaManager(this);
		this.application = application;
		this.adaManager = adaManager;
		sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listener = new SensorEventListener() {          
			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
			public void onSensorChanged(SensorEvent event) {
				adaManager.gravityChanged(event.values[0], event.values[1], event.values[2]);
			}   
		};
		sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);     
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		setFocusableInTouchMode(true);
		setFocusable(true);
	}

	/**
	 * A budget of one millisecond or less, including a negative one when the frame overran, yields
	 * instead of sleeping; a 33 ms budget with a 40 ms frame gives -7 and a yield.
	 */
	private void delay(long milliseconds) {
		try {
			if(milliseconds > 1) Thread.sleep(milliseconds);
			else Thread.yield();
		} catch (Exception e) { }
	}

	private void onSurfaceChanged() {
		gl.glViewport(0, 0, screenW, screenH);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top and bottom are swapped so y grows downward from the top-left corner, in pixels,
		// matching touch coordinates.
		gl.glOrthof(0, screenW, screenH, 0, 1, -1);
	}

	private void onSurfaceCreated() {
		// No depth buffer and at least one stencil bit; a fresh EGL display, config and context
		// are made for each created surface.
		context = new GLContext(new int[] {
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 1,
				EGL10.EGL_NONE
		});
		gl = (GL11) context.createSurface(holder);
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
		gl.glDisable(GL11.GL_SCISSOR_TEST);
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glDisable(GL11.GL_ALPHA_TEST);
		gl.glDisable(GL11.GL_DITHER);
		gl.glDisable(GL11.GL_MULTISAMPLE);
		gl.glShadeModel(GL11.GL_FLAT);
		gl.glCullFace(GL11.GL_BACK);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		adagl = new AdaEGL11(gl);
	}

	private void onSurfaceDestroyed() {
		// The manager frees its GL objects before the context is destroyed, while the context is
		// still live.
		adaManager.destroyEGL(adagl);
		adagl = null;
		gl = null;
		context.destroy();
	}

	private void waitSurfaceEvent(int event) {
		try {
			// The event is set and the wait begins within one hold of the lock, so the game
			// thread's notify cannot arrive before this thread is waiting; the UI thread stays
			// blocked until a frameProcess handles the event.
			synchronized(surfaceLock) {
				surfaceEvent = event;
				surfaceLock.wait(); // Wait notice
			}
		} catch (Exception e) { }
	}

	public void destroy() { adaManager.destroy(); }

	public void exitApplication() { application.finish(); }

	/**
	 * Paints and swaps at once on the calling thread, so it relies on the EGL context being
	 * current there, which holds on the game thread.
	 */
	public void forcePaint() {
		adaManager.paintFrame(adagl);
		context.swap();
	}

	public void frameProcess() {
		// 30 frames per second gives a 33 ms budget; a rate of zero would throw on the division.
		int frameBudget = 1000 / adaManager.getFramePerSecond();
		long frameStart = System.currentTimeMillis();
		if (surfaceEvent > 0) {
			switch (surfaceEvent) {
			case 1:
				onSurfaceCreated();
				break;
			case 2:
				onSurfaceDestroyed();
				drawable = false;
				break;
			case 3:
				onSurfaceChanged();
				drawable = true;
				break;
			}
			synchronized (surfaceLock) { // Tell surface event done
				surfaceEvent = 0;
				surfaceLock.notify();	 // Notice resumed
			}
		}
		long updateStart = System.currentTimeMillis();
		adaManager.updateFrame();
		updateTime = (int) (System.currentTimeMillis() - updateStart);
		// drawable is set on change and cleared on destroy. visible holds between showNotify and
		// hideNotify.
		if (drawable && visible && skipPaint == 0) {
			adaManager.paintFrame(adagl);
			context.swap();
		}
		frameTime = (int)(System.currentTimeMillis() - frameStart);
		// fps is what the last frame's length would allow: 20 ms gives 50, and a frame under 1 ms
		// leaves the previous value.
		if(frameTime > 0) fps = 1000 / frameTime;
		// While skipPaint is above zero a frame neither paints nor sleeps, so after skipPaint()
		// two frames run back to back.
		if(skipPaint == 0) delay(frameBudget - frameTime);
		else skipPaint--;
	}
	
	public Object getProperty(String key) {
		if (key.equals("AndroidVersion"))
			return Build.VERSION.RELEASE;
		else return null;
	}

	public int[] getRunInfo() {
		info[0] = frameTime;
		info[1] = updateTime;
		info[2] = fps;
		return info;
	}

	public int[] getScreenSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public void hideNotify() {
		sensorManager.unregisterListener(listener);
		adaManager.hideNotify();
		visible = false;
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Auto-repeat of a held key arrives with the same code while lastKeyDown is true and is
		// dropped, so the manager sees one press per hold.
		if (lastKeyCode != key || !lastKeyDown) {
			lastKeyCode = key;
			lastKeyDown = true;
			adaManager.keyPressed(key);
		}
		return super.onKeyDown(key, event);
	}

	@Override
	public boolean onKeyUp(int key, KeyEvent event) {
		// Mirrors onKeyDown: a release is forwarded unless that same key is already recorded as
		// up.
		if (lastKeyCode != key || lastKeyDown) {
			lastKeyCode = key;
			lastKeyDown = false;
			adaManager.keyReleased(key);
		}
		return super.onKeyUp(key, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Only down, move and up are forwarded; other actions, such as cancel, reach the manager
		// as nothing.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			adaManager.pointerPressed(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			adaManager.pointerDragged(x, y);
			break;
		case MotionEvent.ACTION_UP:
			adaManager.pointerReleased(x, y);
			break;
		}
		// Holds the UI thread for up to 20 ms after each touch, which limits how fast touch events
		// are delivered.
		synchronized(eventLock) {
			try { eventLock.wait(20); } 
			catch (Exception ex) { ex.printStackTrace(System.out); }
		}
		return true;
	}
	
	public boolean platformRequest(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		application.startActivity(intent);
		return true;
	}

	public void showNotify() {
		sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		adaManager.showNotify();
		visible = true;
	}

	public void skipPaint() { skipPaint = 2; }

	/**
	 * Stores the new size for onSurfaceChanged on the game thread, then blocks until the viewport
	 * is set.
	 */
	public void surfaceChanged(SurfaceHolder holder,int format,int w,int h) {
		screenW = w;
		screenH = h;
		waitSurfaceEvent(3);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		waitSurfaceEvent(1);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		waitSurfaceEvent(2);
	}

	private class GLContext {

		private EGL10 egl;
		private EGLConfig eglConfig;
		private EGLDisplay display;
		private EGLSurface surface;
		private EGLContext context;

		public GLContext(int[] config) {
			egl = (EGL10)EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig[] configs = new EGLConfig[1];
			egl.eglChooseConfig(display, config, configs, 1, new int[1]);
			eglConfig = configs[0];
			context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		}

		public GL createSurface(SurfaceHolder holder) {
			// A previous surface is unbound and destroyed before the new one is made current.
			if (surface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
			}
			surface = egl.eglCreateWindowSurface(display, eglConfig, holder, null);
			egl.eglMakeCurrent(display, surface, surface, context);
			return context.getGL();
		}

		public void destroy() {
			if (surface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = null;
			}
			if (context != null) {
				egl.eglDestroyContext(display, context);
				context = null;
			}
			if (display != null) {
				egl.eglTerminate(display);
				display = null;
			}
		}

		public boolean swap() {
			egl.eglSwapBuffers(display, surface);
			// Reports false only when the context was lost during the swap.
			return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}
	}
}
