/*
 * Computes an MD5 hash of a byte array given once at construction. update copies bytes into the
 * context's 64-byte buffer and runs transform on each full block. digest pads a copy of that
 * context with 0x80, zeros and the bit length, then reads the four state words out low byte first.
 */
package unnamed;

/**
 * MD5 message digest (RFC 1321) of the bytes given to the constructor.
 */
public final class Digester {
	private final Md5Context ctx = new Md5Context();

	/**
	 * The whole input is hashed immediately, and a null input throws NullPointerException at
	 * input.length.
	 */
	public Digester(byte[] input) {
		update(ctx, input, 0, input.length);
	}

	/**
	 * Returns the 16-byte digest; works on a copy of the state, so it can be called again.
	 */
	public byte[] digest() {
		Md5Context c = new Md5Context(ctx);
		// The message length in bits is the byte count times 8, e.g. 3 bytes give 24.
		long bits = c.count << 3;
		int used = (int) (c.count & 63);
		// The padding leaves the total at 8 bytes short of a block boundary. With 3 bytes used,
		// padLen is 53 and the 61 padding bytes reach 64; with 60 bytes used, padLen is 60 and the
		// total reaches 128.
		int padLen = (used < 56) ? (56 - used) : (120 - used);
		byte[] padding = new byte[padLen + 8];
		padding[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			padding[padLen + i] = (byte) (bits >>> (8 * i));
		update(c, padding, 0, padding.length);
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
			out[i] = (byte) (c.state[i >> 2] >>> (8 * (i & 3)));
		return out;
	}

	private static void update(Md5Context c, byte[] input, int off, int len) {
		// count holds every byte seen so far, so count mod 64 is how far the current block is
		// filled.
		int used = (int) (c.count & 63);
		c.count += len;
		for (int i = 0; i < len; i++) {
			c.buffer[used++] = input[off + i];
			if (used == 64) {
				transform(c.state, c.buffer);
				used = 0;
			}
		}
	}

	private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	/* T[i] = floor(abs(sin(i + 1)) * 2^32), RFC 1321 section 3.4 */
	private static final int[] T = {
			0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
			0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
			0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
			0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
			0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
			0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
			0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
			0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

	private static void transform(int[] state, byte[] block) {
		// Each 4-byte group becomes one word, low byte first.
		int[] x = new int[16];
		for (int i = 0; i < 16; i++)
			x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
					| ((block[i * 4 + 2] & 0xff) << 16) | ((block[i * 4 + 3] & 0xff) << 24);
		int a = state[0], b = state[1], c = state[2], d = state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (b & d) | (c & ~d);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			int sum = a + f + T[i] + x[g];
			// Each round of 16 steps cycles through its own four shift amounts.
			int s = S[(i >> 4) * 4 + (i & 3)];
			a = d;
			d = c;
			c = b;
			// Rotates the sum left by s and adds b, while a, b, c and d shift down one place.
			b = b + ((sum << s) | (sum >>> (32 - s)));
		}
		// The block's result is added into the running state rather than replacing it.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}
}
