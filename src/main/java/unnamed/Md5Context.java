/*
 * Holds the working data of a hash computation: a 64-byte buffer, four state words set to fixed
 * starting values, and an input count; the second constructor duplicates another context.
 */
package unnamed;

public final class Md5Context {
	
	/* Temporary data buffers */
	public byte buffer[];
	
	/* Momentary hash buffer */
	public int state[];
	
	/* Input count */
	public long count;
	
	public Md5Context() {
		buffer = new byte[64]; 
		count = 0;
		state = new int[4];
		
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}
	
	public Md5Context(Md5Context source) {
		this();
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] = source.buffer[i];
		}	
		for (int i = 0; i < state.length; ++i) {
			state[i] = source.state[i];
		}	
		count = source.count;
	}
}
