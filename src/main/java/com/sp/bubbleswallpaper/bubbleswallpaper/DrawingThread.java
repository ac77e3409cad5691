/*
 * Animates bubble bitmaps on a SurfaceHolder's canvas from a background thread. Each pass locks
 * the canvas, moves every active particle by the time since the last pass, spawns or retires
 * particles to keep the active count within a band, draws them over black, then posts the canvas.
 * The pause, resume, stop, size and offset calls set shared fields and notify the thread. While
 * isWaiting is set, the thread waits on its own monitor after each frame. The thread starts with
 * isWaiting true, so after start() it draws one frame and then blocks until a notify.
 */
package com.sp.bubbleswallpaper.bubbleswallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import com.sp.bubbleswallpaper.R;

import java.util.Random;

public class DrawingThread extends Thread {

	/**
	 * particle.spawn picks bmpnum in 0..numBitmaps-1 to index mBubbleImages, so this count must
	 * match the images the constructor loads.
	 */
	private static int numBitmaps = 5;	
	
	private SurfaceHolder surfaceHolder;
	private Context context;
	private boolean isRunning;
	/**
	 * When true, run waits after each frame until the next notify.
	 */
	private boolean isWaiting;
	private int width;
	private int height;
	
	
	private long curTime;
	private long elapsedTime;
	/**
	 * Holds the time of the previous frame; elapsedTime is the gap from it in milliseconds.
	 */
	private long lastTime;
	
	private int dx = 5;
	private int dy = 5;
	private float cx;
	private float cy;
	
	private long lastSpawnTime;
	private long spawnTime = 5 * 1000; //time in ms between spawning of new bubbles
	private long spawnAmt = 1; // how many bubbles to spawn if conditions are right
	private long lastDieTime = 0;
	private long dieTime = 10 * 1000; //time in ms between dying of new bubbles
	private long dieAmt = 2; // how many bubbles to die if conditions are right
	private long lastTouchTime;
	private long touchTime = 100; // min time between spawning new bubbles from touches
	private long touchAmt = 1; // number of bubbles spawned per touch at a time
	private float offset;
	private final Paint myPaint = new Paint();
	private Bitmap[] mBubbleImages = null;
	
	private Random myRand = new Random();
	
	/**
	 * Fixed pool of slots: bubbles are never allocated later; spawning reuses inactive slots, so
	 * at most 200 can be active.
	 */
	private int numParticles = 200;
	/**
	 * Culling starts only above this count, and timed spawning only below minParticles + 50 = 70.
	 */
	private int minParticles = 20;
	
	private particle[] pts = null;
	
	
	public DrawingThread(SurfaceHolder sHolder, Context mcontext) {
		this.surfaceHolder = sHolder;
		this.context = mcontext;
		this.isWaiting = true;
		
		Resources res = context.getResources();
		
		//setup line drawing
		myPaint.setColor(Color.WHITE);
		myPaint.setAntiAlias(true);
		myPaint.setStrokeWidth(2);
		myPaint.setStrokeCap(Paint.Cap.ROUND);		
		myPaint.setStyle(Paint.Style.STROKE);

		
		// Every slot starts inactive; lastSpawnTime starts at 0, so the first doMove spawns one
		// bubble, and after that one appears every 5 s while fewer than 70 are active.
		pts = new particle[numParticles];
		for (int i = 0; i<numParticles; i++) {
			pts[i] = new particle();
		}
		
		// create bubble
		mBubbleImages = new Bitmap[numBitmaps];
        mBubbleImages[0] = BitmapFactory.decodeResource(res, R.drawable.bubble_blue);
        mBubbleImages[1] = BitmapFactory.decodeResource(res, R.drawable.bubble_red);
        mBubbleImages[2] = BitmapFactory.decodeResource(res, R.drawable.bubble_green);
        mBubbleImages[3] = BitmapFactory.decodeResource(res, R.drawable.bubble_yellow);
        mBubbleImages[4] = BitmapFactory.decodeResource(res, R.drawable.bubble_white);
	}
	
	/*
	 * Ends the drawing loop.
	 */
	public void stopDrawing(){
		// The flag is cleared before notify, so a thread woken from wait rechecks the loop
		// condition and exits.
		this.isRunning = false;
		synchronized (this) {
			notify();
		}
		
	}
	
	public void resumeDrawing(){
		isWaiting = false;
		// Resetting lastTime makes the first elapsed time after a pause cover only one frame, not
		// the paused time.
		lastTime = System.currentTimeMillis();
		synchronized (this) {
			notify();
		}
		
	}
	
	public void pauseDrawing(){
		isWaiting = true;
		synchronized (this) {
			notify();
		}
		
	}
	
	public void run(){
		this.isRunning = true;
		Canvas c = null;
		while (isRunning){
			try{
				//lock canvas so nothing else can use it
				c = this.surfaceHolder.lockCanvas(null);
				// Movement and drawing happen while holding the holder's lock.
				synchronized (this.surfaceHolder) {
					curTime = System.currentTimeMillis();					
					elapsedTime = curTime - lastTime;				
					
					if (pts!=null) {
						doMove(elapsedTime);
						// lockCanvas gives null while the surface is not valid; that frame is not drawn.
						if (c != null) doDraw(c);
					}
					
					lastTime = curTime;
				}
				
			}finally{
				//the canvas must under ALL circumstances be unlocked!
				if (c != null){
					//now unlock the canvas and let it be displayed
					this.surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			synchronized (this) {
				// Each notify from a setter wakes the thread for one more frame, so a size change
				// also redraws while paused. A stop that came mid-frame found no waiter to notify,
				// so the thread does not wait once stopped.
				if (isWaiting && isRunning){
					try{
						this.wait();
						// The time spent waiting is not elapsed time, so a frame drawn while paused
						// moves no bubble by it.
						lastTime = System.currentTimeMillis();
					} catch (Exception e) {}
				} 
			}
		}
	}
	
	public void setSurfaceSize(int pwidth, int pheight) {
		this.width = pwidth;
		this.height = pheight;
		synchronized (this) {
			this.notify();
		}
	}
	
	public void setOffset(float xoffset){
		this.offset = xoffset;
		synchronized (this) {
			this.notify();
		}
		
	}
	
	public void touch(float px, float py) {
		// Touches less than 100 ms after the last accepted one are ignored; an accepted touch
		// activates up to touchAmt free slots, or none if the pool is full.
		if (System.currentTimeMillis() - lastTouchTime > touchTime) {
			
			//add more particles
			int spawned = 0;
			// The drawing thread spawns, moves and culls particles under the holder's lock.
			synchronized (this.surfaceHolder) {
				for (int i = 0; i<numParticles;i++) {
					if (!pts[i].bActive) {
						// we found an empty particle just spawn here
						pts[i].spawnhere(px, py);
						
						spawned += 1; 
						if (spawned >= touchAmt) {
							// only spawn this many
							break;
						}
					}
				}
			}
			
			lastTouchTime = System.currentTimeMillis();
		}
		
	}
	
	private void doDraw(Canvas c) {
		
		
		// The whole frame is cleared to black because the bitmaps are drawn on top of the previous
		// frame.
		c.drawColor(Color.BLACK);
		for (int i = 0; i<numParticles; i++) {
			if (pts[i].bActive) {
				pts[i].doDraw(c,this.mBubbleImages[pts[i].bmpnum]);
			}
		}
		
	}
	
	private void doMove(long elapsed) {
		int totalActive = 0;
		
		// move all the particles
		for (int i = 0; i<this.numParticles;i++) {
			if (pts[i].bActive) {
				pts[i].doMove(elapsed, this.width, this.height);
				totalActive += 1;
			}
		}
		
		// check to see if we should spawn some new particles in
		if ((totalActive < minParticles + 50) && 
			(System.currentTimeMillis() - lastSpawnTime > spawnTime)) {
			
			//add more particles
			int spawned = 0;
			for (int i = 0; i<numParticles;i++) {
				if (!pts[i].bActive) {
					// we found an empty particle just spawn here
					pts[i].spawn(this.width, this.height);
					spawned += 1; 
					if (spawned >= spawnAmt) {
						// only spawn this many
						break;
					}
				}
			}
			// The timer restarts even when no free slot was found.
			lastSpawnTime = System.currentTimeMillis();
		}
		
		// check to see if we should kill some particles
		if ((totalActive > minParticles) && 
			(System.currentTimeMillis() - lastDieTime > dieTime)) {
			
			int died = 0;
			// Scans from the highest slot down. nextInt(10) > 7 is true only for 8 or 9, so each
			// active slot has a 2-in-10 chance. At most dieAmt bubbles die, and possibly none, yet
			// lastDieTime still resets.
			for (int i = this.numParticles-1; i>=0; i--) {
				if (pts[i].bActive) {					
					// do not die all the time
					if (myRand.nextInt(10)>7) {
						// we found an active particle kill it
						pts[i].die();				
						died += 1;
						if (died >= dieAmt) {
							// only kill this many
							break;
						}
					}
				}
			}
			lastDieTime = System.currentTimeMillis();
		}
	}
	
	
	/**
	 * One bubble slot: position and velocity in pixels, an active flag, and which image to draw.
	 */
	private static class particle
	{
		public double x;
		public double y;	
		public double dx = 5;
		public double dy = 5;	
		public boolean bActive = false;
		public int bmpnum = 0;
		
		private double maxspeed = 50;
		private double bubblesize = 200;

		
		public particle() {
			this.x = 0;
			this.y = 0;
			this.dx = 3;
			this.dy = 3;
			this.bActive = false;
			this.bmpnum = 0;
		}
		
		public void spawn(int maxwidth, int maxheight) {
			Random r = new Random();
			this.x = r.nextDouble() * maxwidth;
			this.y = r.nextDouble() * maxheight;
			// Each velocity component is uniform in [-25, 25) pixels per second.
			this.dx = r.nextDouble() * this.maxspeed - this.maxspeed / 2.0;
			this.dy = r.nextDouble() * this.maxspeed - this.maxspeed / 2.0;
			this.bActive = true;
			this.bmpnum = r.nextInt(numBitmaps);
		}
		
		public void spawnhere(float px, float py) {
			Random r = new Random();
			this.x = px;
			this.y = py;
			this.dx = r.nextDouble() * this.maxspeed - this.maxspeed / 2.0;
			this.dy = r.nextDouble() * this.maxspeed - this.maxspeed / 2.0;
			this.bActive = true;
			this.bmpnum = r.nextInt(numBitmaps);
		}
		
		public void die() {
			this.bActive = false;
		}
		
		public void doMove(long elapsed, int maxwidth, int maxheight) {
			// elapsed is in milliseconds, so with dx = 20 and elapsed = 50, x advances 1 pixel.
			this.x += this.dx * elapsed / 1000.0;
			this.y += this.dy * elapsed / 1000.0;
			
			int cx = (int) this.x;
			int cy = (int) this.y;
			
			//bounce off the walls
			int minx = 0;
			int miny = 0;
			int maxx = maxwidth;
			int maxy = maxheight;
			// A component flips only while moving outward, so a bubble past an edge is not
			// reversed again on every frame. The test uses the centre, so part of a bubble can
			// leave the screen.
			if ((cx<minx) && (this.dx<0)) this.dx = -this.dx;
			if ((cx>maxx) && (this.dx>0)) this.dx = -this.dx;
			if ((cy<miny) && (this.dy<0)) this.dy = -this.dy;
			if ((cy>maxy) && (this.dy>0)) this.dy = -this.dy;
		}
		
		public void doDraw(Canvas c, Bitmap bmp) {
			// Shifts by half of bubblesize (100 px), so x,y is the centre of a 200-px box.
			int bmpx = (int) (this.x - this.bubblesize/2.0);
			int bmpy = (int) (this.y - this.bubblesize/2.0);
			c.drawBitmap(bmp,bmpx,bmpy, null);
		}
	}

	
}
