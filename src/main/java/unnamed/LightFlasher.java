package unnamed;

import javax.microedition.lcdui.Display;

import com.evrozo.client.SyncAgent;

/**
 * Keeps the backlight on while a sync runs, so the screen saver does not start: every delay it
 * asks the display to light up for the next delay, until stop() is called.
 */
public final class LightFlasher implements Runnable {
	private final long delay;
	private volatile boolean stopped;

	public LightFlasher(long delayMs) {
		delay = delayMs;
	}

	public void run() {
		while (!stopped) {
			Display.getDisplay(SyncAgent.instance).flashBacklight((int) delay);
			ThreadUtil.waitOn(this, delay);
		}
		Display.getDisplay(SyncAgent.instance).flashBacklight(0);
	}

	public void stop() {
		stopped = true;
		ThreadUtil.wakeUp(this);
	}
}
