/*
 * Robolectric tests that drive MainActivity and its GameView. A recording subclass of the engine
 * class turns each engine call into a string. Before each test, a fresh activity is built and its
 * queues drained, and only then is the recorder put in. Each test then acts through the activity,
 * the view or the renderer. drain waits for the GL queue and idles the main looper, then returns
 * the recorded calls in order for an exact comparison. System.exit is trapped only inside one
 * test, which restores the security manager afterwards.
 */
package com.elsano.hlqst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The jobs of ../shared/jobs.md, through MainActivity as Robolectric starts it. Every test runs on
 * this one configuration: the engine stand-in binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String URL = "http://localhost/feedback";

	/** Records what the engine is handed, then hands it on to the stand-in. */
	static class Recorder extends GameInstanceJNI {
		/**
		 * Synchronized because the GL thread appends while the test thread reads.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Override public void init(int w, int h, boolean isOnResume, android.content.res.AssetManager a, String urlPath, String filesPath, String saveFilesPath, String packageName, String externalStorage, String cacheExternalStorage) {
			calls.add("init " + w + " " + h + " " + isOnResume + " " + (a != null) + " " + packageName);
			super.init(w, h, isOnResume, a, urlPath, filesPath, saveFilesPath, packageName, externalStorage, cacheExternalStorage);
		}
		@Override public void update(long deltaTime) { calls.add("update " + deltaTime); super.update(deltaTime); }
		@Override public void touchdown(float x, float y, int i) { calls.add("touchdown " + x + " " + y + " " + i); super.touchdown(x, y, i); }
		@Override public void touchup(float x, float y, int i) { calls.add("touchup " + x + " " + y + " " + i); super.touchup(x, y, i); }
		@Override public void touchmove(float x, float y, int i) { calls.add("touchmove " + x + " " + y + " " + i); super.touchmove(x, y, i); }
		@Override public void touchcancle(float x, float y, int i) { calls.add("touchcancle " + x + " " + y + " " + i); super.touchcancle(x, y, i); }
		@Override public void pause() { calls.add("pause"); super.pause(); }
		@Override public void lowmemory() { calls.add("lowmemory"); super.lowmemory(); }
		@Override public void resume() { calls.add("resume"); super.resume(); }
		@Override public void onKeyDown(int keyCode) { calls.add("onKeyDown " + keyCode); super.onKeyDown(keyCode); }
		@Override public void onKeyUp(int keyCode) { calls.add("onKeyUp " + keyCode); super.onKeyUp(keyCode); }
		@Override public void CallScriptFunction(String json) { calls.add("CallScriptFunction " + json); super.CallScriptFunction(json); }
		@Override public void editTextChange(String text, boolean update) { calls.add("editTextChange " + text + " " + update); super.editTextChange(text, update); }
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Recorder engine;

	@Before
	public void start() throws Exception {
		// Set before setup, so the start test can show that launching the activity removes this
		// cookie.
		CookieManager.getInstance().setCookie(URL, "left=over");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs while engine is still null, so calls queued during setup reach the original object
		// and are not recorded.
		drain();
		engine = new Recorder();
		// From here on, every engine call the view makes goes to the recorder.
		activity.mView.gameInstanceJNI = engine;
	}

	/** Waits until the game view's queue has run all that was put on it, and the UI thread too. */
	private List<String> drain() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The GL queue runs in order, so once this last runnable counts down, everything queued
		// before it has run.
		activity.mView.queueEvent(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs UI work posted by the engine calls, so its effects are visible to the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return engine == null ? null : engine.calls;
	}

	private ViewGroup content() {
		return activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
	}

	private EditText editText() {
		// Child 0 of the content view is the GameView, 1 is the text field and 2 is the overlay.
		return (EditText) content().getChildAt(1);
	}

	private FrameLayout overlay() {
		return (FrameLayout) content().getChildAt(2);
	}

	/** The analytics agent's preferences, once they hold text or after 5 s: the agent writes them on its own thread. */
	private String analytics(String text) throws Exception {
		File prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs/umeng_general_config.xml");
		String held = "";
		// Polls 100 times at 50 ms, so it gives up after about 5 s and returns what it last read.
		for (int i = 0; i < 100 && !held.contains(text); i++) {
			Thread.sleep(50);
			held = prefs.exists() ? new String(Files.readAllBytes(prefs.toPath())) : "";
		}
		return held;
	}

	@Test
	public void startGivesTheEngineItsSurfaceAndFrames() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(content().getChildAt(0) instanceof GameView);
		// The text field is kept at 1×1 pixels.
		assertEquals(1, editText().getLayoutParams().width);
		assertEquals(1, editText().getLayoutParams().height);
		assertEquals(0, overlay().getChildCount());
		assertNull(CookieManager.getInstance().getCookie(URL));
		assertTrue(analytics("<map>").contains("<map>"));

		// The renderer is driven directly on the test thread, with null GL objects.
		GameView.Renderer renderer = activity.mView.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		// Makes the first frame's delta at least 30 ms; the 2000 ms bound below leaves room for a
		// slow machine.
		Thread.sleep(30);
		renderer.onDrawFrame(null);
		renderer.onSurfaceChanged(null, 480, 640);
		assertEquals("init 640 480 false true com.elsano.bkdr", engine.calls.get(0));
		long delta = Long.parseLong(engine.calls.get(1).substring("update ".length()));
		assertTrue(delta >= 30 && delta < 2000);
		// The second surface change reports isOnResume as true.
		assertEquals("init 480 640 true true com.elsano.bkdr", engine.calls.get(2));
	}

	/**
	 * Arguments come in x,y pairs, one pair per pointer, and each pointer's id equals its index.
	 * touch(ACTION_MOVE, 5, 6, 7, 8) gives id 0 at (5,6) and id 1 at (7,8).
	 */
	private static MotionEvent touch(int action, float... xyById) {
		int count = xyById.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xyById[2 * i];
			coords[i].y = xyById[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void everyFingerReachesTheEngine() throws Exception {
		View view = activity.mView;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
		// The action index 1 sits in the pointer-index bits, so only pointer 1 at (3,4) is
		// reported.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 2, 3, 4));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 6, 7, 8));
		// Only pointer 1 lifts here, so the engine gets touchup for (7,8) with id 1 alone.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 6, 7, 8));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 6));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 9, 10, 11, 12));
		assertEquals(Arrays.asList("touchdown 1.0 2.0 0", "touchdown 3.0 4.0 1", "touchmove 5.0 6.0 0", "touchmove 7.0 8.0 1",
				"touchup 7.0 8.0 1", "touchup 5.0 6.0 0", "touchcancle 9.0 10.0 0", "touchcancle 11.0 12.0 1"), drain());
	}

	private void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void keysReachTheEngineAndBackStillReachesTheActivity() throws Exception {
		press(KeyEvent.KEYCODE_A);
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_BACK);
		// 29 and 4 are the key codes for A and BACK. Every key reaches the engine, and the second
		// back press comes soon enough after the first to send one close_game.
		assertEquals(Arrays.asList("onKeyDown 29", "onKeyUp 29", "onKeyDown 4", "onKeyUp 4", "onKeyDown 4", "onKeyUp 4",
				"CallScriptFunction {\"id\":\"close_game\"}"), drain());
	}

	@Test
	public void lifecycleReachesTheEngineAndTheAnalyticsAgent() throws Exception {
		activity.onLowMemory();
		controller.pause();
		controller.resume();
		// Low memory is handled at once, while pause and resume travel through the GL queue; the
		// order still matches.
		assertEquals(Arrays.asList("lowmemory", "pause", "resume"), drain());
		// The agent keeps the activity's time on screen when it is paused.
		assertTrue(analytics("com.elsano.hlqst.MainActivity").contains("com.elsano.hlqst.MainActivity"));
	}

	@Test
	public void backTwiceWithinTheWindowClosesTheGame() throws Exception {
		activity.onBackPressed();
		assertEquals(Collections.emptyList(), drain());
		// Waiting 2001 ms lets the window lapse, so the next press counts as a first press again.
		// The one after it falls inside the window.
		Thread.sleep(2001);
		activity.onBackPressed();
		assertEquals(Collections.emptyList(), drain());
		activity.onBackPressed();
		assertEquals(Arrays.asList("CallScriptFunction {\"id\":\"close_game\"}"), drain());
	}

	@Test
	public void textEntryReachesTheEngine() throws Exception {
		EditText field = editText();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		field.setText("old");
		drain();
		// Clears the call recorded for setting "old".
		engine.calls.clear();

		// Empties the field and shows the soft keyboard.
		MainActivity.JavaShowEditText("");
		assertEquals("", field.getText().toString());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		drain(); // the queued change reads the field when it runs
		field.setText("abc");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The first entry has empty text and comes from the show call; "abc false" follows the
		// text change, and "abc true" follows the done action.
		assertEquals(Arrays.asList("editTextChange  false", "editTextChange abc false", "editTextChange abc true"), drain());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// After done, the keyboard is hidden and focus goes back to the game view.
		assertTrue(activity.mView.hasFocus());

		engine.calls.clear();
		// 61 characters; the engine receives only the first 50.
		field.setText("0123456789012345678901234567890123456789012345678901234567890");
		// The enter key has the same effect as the done action.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		String fifty = "01234567890123456789012345678901234567890123456789";
		assertEquals(Arrays.asList("editTextChange " + fifty + " false", "editTextChange " + fifty + " true"), drain());
		// An input method may send action 0 with no key event.
		field.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
	}

	@Test
	public void feedbackPageOpensAndCloses() throws Exception {
		// Opens the feedback overlay with the position, size and url given in the JSON.
		MainActivity.JavaCustomFuction("{\"id\":\"feedback\",\"left\":10,\"top\":20,\"width\":300,\"height\":200,\"url\":\"" + URL + "\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, overlay().getChildCount());
		// Child 0 is a backdrop, child 1 holds the WebView and child 2 holds a progress bar.
		assertEquals(0x22ffffff, ((ColorDrawable) overlay().getChildAt(0).getBackground()).getColor());
		WebView web = (WebView) ((LinearLayout) overlay().getChildAt(1)).getChildAt(0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) web.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertTrue(((RelativeLayout) overlay().getChildAt(2)).getChildAt(0) instanceof ProgressBar);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// The client handles the navigation itself and loads the new URL in the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next"));
		assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());

		// updateURL reloads the open page on the UI thread.
		activity.updateURL("http://localhost/again");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost/again", shadowOf(web).getLastLoadedUrl());

		CookieManager.getInstance().setCookie(URL, "a=b");
		MainActivity.JavaCustomFuction("{\"id\":\"closefeedback\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// Closing removes all three overlay children and clears the cookies.
		assertEquals(0, overlay().getChildCount());
		assertNull(CookieManager.getInstance().getCookie(URL));
	}

	@Test
	public void badOrUnknownCallsChangeNothing() throws Exception {
		// No page is open, so this has nothing to update.
		activity.updateURL(URL);
		MainActivity.JavaCustomFuction("{\"id\":");
		// A feedback request without a url opens no page.
		MainActivity.JavaCustomFuction("{\"id\":\"feedback\",\"left\":10,\"top\":20,\"width\":300,\"height\":200}");
		MainActivity.JavaCustomFuction("{\"id\":\"nothing\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, overlay().getChildCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closeGameFinishesAndExitsWithZero() throws Exception {
		final int[] status = { -1 };
		// Lets every other permission through, but turns System.exit into an exception carrying
		// its status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			MainActivity.JavaCustomFuction("{\"id\":\"closegame\"}");
		} catch (SecurityException trapped) {
		} finally {
			// Removed in finally, so later tests are not affected.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newActivityTellsTheScript() throws Exception {
		// NewActivity is not public, so it is reached by reflection; it is static, hence the null
		// receiver.
		Method newActivity = MainActivity.class.getDeclaredMethod("NewActivity");
		newActivity.setAccessible(true);
		newActivity.invoke(null);
		assertEquals(Arrays.asList("CallScriptFunction {\"id\":\"new_activity\"}"), drain());
	}
}
