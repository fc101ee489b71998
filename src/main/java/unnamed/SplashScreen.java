/*
 * Shows a full-screen splash image, then hands the display to the next screen. The image is a
 * horizontal strip of frameCount equal frames. With more than one frame, showNotify starts this
 * object as a thread that advances frames and repaints until paused, first sliding white bands
 * over a black background while scrolling is on. A tap, or the timer from scheduleDismiss, calls
 * dismiss, which pauses the loop, wakes its wait and shows the next screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen
extends Canvas
implements Runnable {
	
	private Display display;
	private Displayable nextDisplayable;
	private boolean paused = false;

	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	public long frameDelay = 300;
	public Image splashImage;
	public int scrollOffset = 0;
	private int frameIndex = 0;
	public boolean scrolling = true;
	
	/**
	 * Constructor
	 * 
	 * @param disp
	 * @param nextDisp
	 */
	public SplashScreen(Display disp, Displayable nextDisp, int frameCount, long frameDelay, boolean scrolling) {
		this.setFullScreenMode(true);

		this.display = disp;
		this.nextDisplayable = nextDisp;
		// Counts below 1 become 1, so the frame width division never divides by zero.
		this.frameCount = (frameCount < 1) ? 1 : frameCount;
		this.frameDelay = frameDelay;
		this.scrolling = scrolling;
		
		// load image
		String splashFile = "/splash.png";
		// Only a single-frame splash on a screen narrower than 240 pixels uses the smaller file.
		if (this.frameCount == 1 && getWidth() < 240) {
			splashFile = "/splash176.png";
		}
		this.splashImage = TextUtil.loadImage(splashFile);
		if (this.splashImage != null) {
			// A 600-pixel strip of 3 frames gives 200-pixel frames.
			this.frameWidth = this.splashImage.getWidth() / this.frameCount;
			this.frameHeight = this.splashImage.getHeight();
		}
		
		// show screen
		disp.setCurrent(this);
		
	}

	/**
	 * Called when a key is pressed.
	 */
	@Override
	public final void keyPressed(int keyCode) {
	}

	@Override
	public final void pointerPressed(int x, int y) {
		dismiss();
	}
	
	/**
	 * Called when Canvas is painted.
	 */
	@Override
	public final void paint(Graphics g) {

		int canWidth = this.getWidth();
		int canHeight = this.getHeight();
		
		// clear screen
		g.setColor((scrolling) ? 0x000000 : 0xFFFFFF);
		g.fillRect(0, 0, canWidth, canHeight);
		
		// draw white area
		if (scrolling) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, scrollOffset, canHeight / 2);
			// The top band grows rightward from the left edge and the bottom band leftward from
			// the right edge, each by scrollOffset pixels.
			g.fillRect((scrollOffset < canWidth) ? (canWidth - scrollOffset) : 0, canHeight / 2, canWidth, canHeight);
		}
		
		// display image
		try {
			
			// Draws the current frame centered. Any exception, such as one from a null image, is
			// ignored and leaves only the background.
			g.drawRegion(this.splashImage,
					/*src*/frameIndex * frameWidth, 0, frameWidth, frameHeight,
					/*transformation*/Sprite.TRANS_NONE,
					/*destination*/(canWidth - frameWidth) / 2, (canHeight - frameHeight) / 2,
					Graphics.TOP | Graphics.LEFT);

		} catch (Exception e) {
		}

	}

	/**
	 * Called when Canvas is about to be shown.
	 */
	@Override
	public final void showNotify() {
		this.paused = false;
		// kick off animation
		if (this.frameCount > 1) {
			(new Thread(this)).start();
		}
	}
	
	@Override
	public final void hideNotify() {
		this.paused = true;
	}
	
	/**
	 * Destroy canvas and show next screen.
	 */
	private void dismiss() {
		this.paused = true;
		synchronized (this) {
			this.notifyAll();
		}
		this.display.setCurrent(this.nextDisplayable);
	}
	
	/**
	 * Static, so it is shared by every SplashScreen; -1 means no wait.
	 */
	private static long delay = -1;
	
	public final void scheduleDismiss(long delay) {
		SplashScreen.delay = delay;

		Runnable runnable = new Runnable() {
			public final void run() {
				// Waits on the anonymous Runnable's own monitor for the delay.
				synchronized (this) {
					try {
						if (SplashScreen.getDelay() != -1)
							this.wait(SplashScreen.getDelay());
					} catch (InterruptedException e) {
					}
				}
				// only a splash still showing is dismissed: a screen the user went on to stays
				if (SplashScreen.this.display.getCurrent() == SplashScreen.this)
					SplashScreen.dismissSplash(SplashScreen.this);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	public final void run() {
		while (!this.paused) {

			this.frameIndex++;

			if (this.frameIndex == this.frameCount) {
				this.frameIndex = 0;
			}
			
			// While scrolling is on, the offset grows by 40 every 100 ms until it reaches the
			// canvas height. After that scrolling stays off, and frames change every frameDelay
			// ms.
			if (scrolling && scrollOffset < this.getHeight()) {
				scrollOffset += 40;
				synchronized (this) {
					try {
						wait(100);
					} catch (InterruptedException e) {
					}
				}
			} else {
				scrolling = false;
				synchronized (this) {
					try {
						wait(this.frameDelay);
					} catch (InterruptedException e) {
					}
				}
			}
			this.repaint();

		}
	}
	
	public static long getDelay() {
		return SplashScreen.delay;
	}
	public static void dismissSplash(SplashScreen splash) {
		splash.dismiss();
	}
}
