/*
 * The live wallpaper service that the Android wallpaper system binds to. Its engine starts one
 * DrawingThread on the surface the system creates and hands the system's size, visibility, offset
 * and touch callbacks on to it; when the surface goes, it stops the thread and waits for its end.
 */
package com.sp.bubbleswallpaper.bubbleswallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class BubblesWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new BubblesEngine();
	}

	private class BubblesEngine extends Engine {

		private DrawingThread drawingThread;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// DrawingThread.touch spawns a bubble where the screen is touched.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// The thread draws one frame on the holder the system hands in, then waits.
			drawingThread = new DrawingThread(holder, BubblesWallpaperService.this);
			drawingThread.start();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawingThread.setSurfaceSize(width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				drawingThread.resumeDrawing();
			} else {
				drawingThread.pauseDrawing();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			drawingThread.setOffset(xOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			drawingThread.touch(event.getX(), event.getY());
			super.onTouchEvent(event);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// No frame may be drawn on the surface once this returns.
			drawingThread.stopDrawing();
			try {
				drawingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
