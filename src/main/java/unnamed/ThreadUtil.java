package unnamed;

import java.util.Vector;

/**
 * Static helpers for sleeping, waiting on a monitor and starting background threads.
 */
public final class ThreadUtil {
	private static final Vector threads = new Vector();

	private ThreadUtil() {
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits on lock for ms milliseconds; ms <= 0 (such as -1) waits until woken.
	 */
	public static void waitOn(Object lock, long ms) {
		synchronized (lock) {
			try {
				if (ms <= 0)
					lock.wait();
				else
					lock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void wakeUp(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public static void runInBackground(Runnable task) {
		Thread thread = new Thread(task);
		synchronized (threads) {
			for (int i = threads.size() - 1; i >= 0; i--) {
				if (!((Thread) threads.elementAt(i)).isAlive())
					threads.removeElementAt(i);
			}
			threads.addElement(thread);
		}
		thread.start();
	}

	/**
	 * Interrupts every thread started through runInBackground and forgets them.
	 */
	public static void stopAll() {
		synchronized (threads) {
			for (int i = 0; i < threads.size(); i++)
				((Thread) threads.elementAt(i)).interrupt();
			threads.removeAllElements();
		}
	}
}
