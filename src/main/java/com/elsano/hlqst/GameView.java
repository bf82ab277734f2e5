/*
 * Hosts the native game engine on a GLSurfaceView, so that every engine call runs on the GL
 * thread. The renderer hands it the surface size and the milliseconds between frames. Touch, key
 * and lifecycle callbacks arrive on the UI thread; they copy what they need and post it to the GL
 * thread with queueEvent. GLSurfaceView calls onSurfaceChanged before the first onDrawFrame, so
 * init always comes before update.
 */
package com.elsano.hlqst;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL view. The renderer hands the engine its surface and frames; touches, keys and
 * pause/resume reach the engine through queueEvent, on the GL thread.
 */
public class GameView extends GLSurfaceView {
	/**
	 * Public and not final, so another engine object can be put in after construction, as the
	 * tests do.
	 */
	public GameInstanceJNI gameInstanceJNI = new GameInstanceJNI();

	final Renderer mRenderer = new Renderer() {
		// Passed to init as isOnResume: false for the first surface, true for each rebuild after
		// that, such as a rotation or a resume.
		private boolean mInitDone = false;
		// Wall-clock time of the last init or frame. With init at 1000 ms and a frame at 1016 ms,
		// the engine gets update(16).
		private long mLastTime;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// isOnResume is true when the surface is built again after the first time.
			Context c = getContext();
			gameInstanceJNI.init(width, height, mInitDone, c.getAssets(), c.getPackageResourcePath(),
					c.getFilesDir().getAbsolutePath(), c.getDir("save", Context.MODE_PRIVATE).getAbsolutePath(),
					c.getPackageName(), path(c.getExternalFilesDir(null)), path(c.getExternalCacheDir()));
			// Set only after the call, so the first init still sees false.
			mInitDone = true;
			// Restarts the frame clock, so the first delta after a rebuild leaves out the time the
			// surface was gone.
			mLastTime = System.currentTimeMillis();
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			long now = System.currentTimeMillis();
			gameInstanceJNI.update(now - mLastTime);
			mLastTime = now;
		}
	};

	public GameView(Context context) {
		super(context);
		// Starts the GL thread; it must be set before queueEvent or any renderer callback can run.
		setRenderer(mRenderer);
	}

	/**
	 * External storage directories are null when storage is unavailable; the engine then gets null
	 * instead of a path.
	 */
	private static String path(java.io.File dir) {
		return dir == null ? null : dir.getAbsolutePath();
	}

	@Override
	public void onPause() {
		// The engine's pause is queued before the view pauses its GL thread. Resume is queued only
		// after the thread restarts.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				gameInstanceJNI.pause();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				gameInstanceJNI.resume();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Move and cancel concern every finger; the others only the finger that changed.
		final int action = event.getActionMasked();
		// For a second finger going down at action index 1, count is 1 and only pointer 1 is read.
		// A move with two fingers reads both.
		final boolean every = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL;
		final int count = every ? event.getPointerCount() : 1;
		// Values are copied on the UI thread because the framework may recycle the event once this
		// method returns.
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		final int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			int index = every ? i : event.getActionIndex();
			xs[i] = event.getX(index);
			ys[i] = event.getY(index);
			ids[i] = event.getPointerId(index);
		}
		queueEvent(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < count; i++) {
					// Other actions, such as hover, match no case and reach the engine as nothing.
					switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						gameInstanceJNI.touchdown(xs[i], ys[i], ids[i]);
						break;
					case MotionEvent.ACTION_MOVE:
						gameInstanceJNI.touchmove(xs[i], ys[i], ids[i]);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						gameInstanceJNI.touchup(xs[i], ys[i], ids[i]);
						break;
					case MotionEvent.ACTION_CANCEL:
						gameInstanceJNI.touchcancle(xs[i], ys[i], ids[i]);
						break;
					}
				}
			}
		});
		// Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
		return true;
	}

	// Keys are passed on as well, so that the back key still reaches MainActivity.onBackPressed.
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				gameInstanceJNI.onKeyDown(keyCode);
			}
		});
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				gameInstanceJNI.onKeyUp(keyCode);
			}
		});
		return super.onKeyUp(keyCode, event);
	}
}
