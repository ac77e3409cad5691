/*
 * Drives BubblesWallpaperService as the Android wallpaper system would, with Robolectric as the
 * host. The system's surface is stood in for by a SurfaceHolder over a Bitmap; pixels are read only
 * while the thread is paused and has settled, since a frame read while visible may be half drawn.
 */
package com.sp.bubbleswallpaper.bubbleswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sp.bubbleswallpaper.R;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every test starts after start has seen the first frame posted and given the thread time to wait,
 * so frames counts from 1 and the wallpaper is hidden until a test makes it visible.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubblesWallpaperServiceTest {

	private static final int SIZE = 600;
	private static final List<Integer> BUBBLE_COLOURS = Arrays.asList(Color.BLUE,
			Color.rgb(0, 200, 0), Color.RED, Color.WHITE, Color.YELLOW);

	/**
	 * Each canvas from lockCanvas wraps this one bitmap, so a frame draws over the last one and
	 * its pixels stay readable after posting.
	 */
	private final Bitmap surface = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
	/**
	 * Atomic because the drawing thread increments it while the test thread reads it.
	 */
	private final AtomicInteger frames = new AtomicInteger();
	/**
	 * Written on the drawing thread by lockCanvas; it stays null if no frame was ever locked, and
	 * stop then skips teardown.
	 */
	private volatile Thread drawer;
	private volatile boolean surfaceValid = true;
	private SurfaceHolder holder;
	private WallpaperService.Engine engine;

	/** Sets the wallpaper: the system creates the engine and its surface. */
	@Before
	public void start() throws Exception {
		// Only lockCanvas and unlockCanvasAndPost do anything; every other SurfaceHolder method
		// returns null and has no effect.
		holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "lockCanvas":
							drawer = Thread.currentThread();
							return surfaceValid ? new Canvas(surface) : null;
						case "unlockCanvasAndPost":
							frames.incrementAndGet();
							return null;
						default:
							return null;
					}
				});
		// The calls follow the system's order: onCreate enables touch events, and onSurfaceCreated
		// then starts the drawing thread.
		engine = Robolectric.setupService(BubblesWallpaperService.class).onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// Waits up to 100 × 10 ms = 1 s for the first posted frame, then settles so the thread has
		// reached its wait.
		for (int i = 0; i < 100 && frames.get() == 0; i++) {
			Thread.sleep(10);
		}
		settle();
	}

	@After
	public void stop() throws Exception {
		// Hides before destroying, as the system does; surfaceDestroyedEndsThread has already
		// ended the thread, so here isAlive is false and teardown is skipped.
		if (drawer != null && drawer.isAlive()) {
			engine.onVisibilityChanged(false);
			settle();
			engine.onSurfaceDestroyed(holder);
		}
	}

	@Test
	public void listedInPicker() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// Exactly one service in the manifest must answer the wallpaper action, with the meta-data
		// that WallpaperInfo parses below.
		List<ResolveInfo> services = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		// The system binds only wallpaper services that only it may bind to.
		assertEquals(android.Manifest.permission.BIND_WALLPAPER,
				services.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(context, services.get(0));
		assertEquals(BubblesWallpaperService.class.getName(), info.getServiceName());
		assertEquals(context.getString(R.string.app_longname), info.loadLabel(pm).toString());
		assertEquals(context.getString(R.string.app_desc), info.loadDescription(pm).toString());
		assertNotNull(info.loadThumbnail(pm));
	}

	@Test
	public void startDrawsOneBlackFrameThenWaits() throws Exception {
		assertEquals(1, frames.get());
		// The first frame spawns a bubble at the origin, as no size is known yet.
		assertTrue(BUBBLE_COLOURS.contains(surface.getPixel(10, 10)));
		assertEquals(Color.BLACK, surface.getPixel(SIZE - 1, SIZE - 1));
		// No call is made for 100 ms, so any further frame would show the thread drawing while
		// hidden.
		Thread.sleep(100);
		assertEquals(1, frames.get());
	}

	@Test
	public void frameWithoutCanvasIsSkipped() throws Exception {
		// lockCanvas gives null while the surface is not valid; the thread goes on.
		surfaceValid = false;
		// The offset change only wakes the thread; the null canvas means nothing is posted, and
		// the next wake still draws, giving 2 frames in all.
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		settle();
		surfaceValid = true;
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		settle();
		assertEquals(2, frames.get());
	}

	@Test
	public void animatesWhileVisible() throws Exception {
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
		engine.onVisibilityChanged(true);
		// Touches at x = 150, 300 and 450 are 110 ms apart, so each clears the 100 ms spacing and
		// spawns a bubble.
		for (int i = 1; i <= 3; i++) {
			touch(150 * i, 450);
			Thread.sleep(110);
		}
		pause();
		int[] before = pixels();
		int framesBefore = frames.get();
		engine.onVisibilityChanged(true);
		Thread.sleep(500);
		pause();
		// More than 10 frames in 500 ms means the thread keeps drawing above 20 frames a second
		// while visible.
		assertTrue(frames.get() > framesBefore + 10);
		assertFalse(Arrays.equals(before, pixels()));
	}

	@Test
	public void pausesWhileHiddenAndResumesWithoutJump() throws Exception {
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
		engine.onVisibilityChanged(true);
		touch(450, 450);
		Thread.sleep(20);
		pause();
		int paused = frames.get();
		// The box of the bubble at 450, 450, taken before 1.5 s of hidden time.
		int[] before = bounds();
		Thread.sleep(1500);
		assertEquals(paused, frames.get());
		// A size change while hidden draws a frame; the hidden time moves no bubble.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
		settle();
		engine.onVisibilityChanged(true);
		Thread.sleep(20);
		pause();
		assertTrue(frames.get() > paused);
		int[] after = bounds();
		for (int i = 0; i < 4; i++) {
			// Each edge may move by only 3 pixels, about what the two 20 ms visible spells allow;
			// counting the hidden 1.5 s would move the box further.
			assertTrue(Math.abs(after[i] - before[i]) <= 3);
		}
	}

	@Test
	public void surfaceSizeDrawsWhilePausedAndBoundsBounce() throws Exception {
		// The size is set while hidden, yet a frame still follows.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 100, 100);
		settle();
		assertEquals(2, frames.get());
		// Bubbles far outside the 100 x 100 surface turn back towards it on both axes.
		engine.onVisibilityChanged(true);
		// Five bubbles at 450, 450, each 110 ms after the last, lie well outside the 100 × 100
		// surface.
		for (int i = 0; i < 5; i++) {
			touch(450, 450);
			Thread.sleep(110);
		}
		Thread.sleep(400);
		pause();
		int[] box = bounds();
		// Nothing reaches the last 50 columns or rows, so the bubbles turned back instead of
		// drifting on.
		assertTrue(box[2] <= 549 && box[3] <= 549);
	}

	@Test
	public void touchSpawnsBubbleAtPointAtMostOncePer100ms() throws Exception {
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
		engine.onVisibilityChanged(true);
		touch(450, 450);
		// This touch comes within 100 ms of the first, so it must be dropped.
		touch(150, 450);
		Thread.sleep(20);
		pause();
		assertTrue(BUBBLE_COLOURS.contains(surface.getPixel(450, 450)));
		int[] box = bounds();
		// The box centre is (left + right + 1) / 2; for example, left 430 and right 469 give 450,
		// with 2 pixels allowed either way.
		assertEquals(450, (box[0] + box[2] + 1) / 2, 2);
		assertEquals(450, (box[1] + box[3] + 1) / 2, 2);
		assertEquals(Color.BLACK, surface.getPixel(150, 450));
		Thread.sleep(110);
		touch(150, 450);
		// Resuming then pausing draws the frame that holds the bubble accepted after the 110 ms
		// gap.
		engine.onVisibilityChanged(true);
		pause();
		assertTrue(BUBBLE_COLOURS.contains(surface.getPixel(150, 450)));
	}

	@Test
	public void offsetDrawsOneFrame() throws Exception {
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		settle();
		assertEquals(2, frames.get());
	}

	/**
	 * The timeout ends the test if join in onSurfaceDestroyed never returns.
	 */
	@Test(timeout = 10000)
	public void surfaceDestroyedEndsThread() throws Exception {
		engine.onVisibilityChanged(true);
		Thread.sleep(50);
		// The system hides the wallpaper and destroys its surface straight after.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		// onSurfaceDestroyed joins the thread, so it has ended by the time the call returns.
		assertFalse(drawer.isAlive());
		int last = frames.get();
		Thread.sleep(100);
		assertEquals(last, frames.get());
	}

	private void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The engine passes on only x and y, so an ACTION_DOWN with the same down and event time
		// is enough.
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/**
	 * Hides the wallpaper and waits, so pixels read next come from a finished frame.
	 */
	private void pause() throws InterruptedException {
		engine.onVisibilityChanged(false);
		settle();
	}

	private static void settle() throws InterruptedException {
		// A fixed 100 ms is all the tests allow the thread to finish a frame and reach its wait.
		Thread.sleep(100);
	}

	private int[] pixels() {
		int[] pixels = new int[SIZE * SIZE];
		surface.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
		return pixels;
	}

	/** The box {left, top, right, bottom} of what is drawn right of and below 250, 250. */
	private int[] bounds() {
		int[] pixels = pixels();
		// The box starts inverted and only shrinks inward as non-black pixels are found.
		int[] box = {SIZE, SIZE, -1, -1};
		for (int y = 250; y < SIZE; y++) {
			for (int x = 250; x < SIZE; x++) {
				// Starting the scan at 250 leaves out the bubble that start spawns at the origin.
				if (pixels[y * SIZE + x] != Color.BLACK) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return box;
	}
}
