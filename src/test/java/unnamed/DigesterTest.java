/*
 * Checks Digester's MD5 output on fixed inputs, from empty up to 80 characters, each compared as
 * lowercase hex.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Digester against the RFC 1321 test suite (appendix A.5).
 */
public class DigesterTest {
	private static String md5(String s) {
		byte[] d = new Digester(s.getBytes()).digest();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < d.length; i++)
			hex.append(Integer.toHexString(0x100 | (d[i] & 0xff)).substring(1));
		return hex.toString();
	}

	@Test
	public void rfc1321Vectors() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", md5("a"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5("message digest"));
		assertEquals("d174ab98d277d9f5a5611c2c9f419d9f",
				md5("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}
}
