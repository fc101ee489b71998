package unnamed;

import java.io.OutputStream;

/**
 * Growable in-memory output stream whose bytes are read directly from data[0..length).
 */
public final class ImageBuffer extends OutputStream {
	public byte[] data;
	public int length;

	public ImageBuffer(int initialCapacity) {
		data = new byte[initialCapacity > 0 ? initialCapacity : 32];
	}

	private void ensure(int extra) {
		if (length + extra > data.length) {
			byte[] bigger = new byte[Math.max(data.length * 2, length + extra)];
			System.arraycopy(data, 0, bigger, 0, length);
			data = bigger;
		}
	}

	public void write(int b) {
		ensure(1);
		data[length++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, data, length, len);
		length += len;
	}

	public void reset() {
		length = 0;
	}

	/**
	 * Ends the use of this buffer; data and length stay readable, the array is not reused.
	 */
	public void release() {
	}
}
