/*
 * Collects static helpers used across the program: pooled reuse of StringBuffer,
 * ByteArrayOutputStream, Hashtable, Date and argument arrays, string formatting and parsing,
 * Base64 and '='-hex escaping, file-connection queries, right-to-left text reordering and image
 * resizing. Most string builders borrow a pooled buffer, fill it and hand it back through
 * toStringAndRelease or toUtf8StringAndRelease, so a buffer must not be used after it is released.
 * The pools are static and shared by every caller, and each release method empties its object
 * first so the next borrower starts clean. Base64 encoding goes through encodeBase64Chunk one
 * 3-byte group at a time, and decoding goes through decodeBase64Raw and decodeBase64Quantum one
 * 4-character group at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class TextUtil {
	
	/**
	 * Root URL of the memory card, read from the JSR-75 system property; it is null when the
	 * platform does not define the property, and then startsWithMemoryCard always answers false.
	 */
	private static final String memoryCardRoot = System.getProperty("fileconn.dir.memorycard");
	
    /**
     * Each pool holds objects of one type. Its borrow method returns a pooled object when acquire
     * yields one and otherwise allocates a new one.
     */
    private static final ObjectPool byteStreamPool = new ObjectPool();
    private static final ObjectPool stringBufferPool = new ObjectPool();
    // Short lived pool for args
    private static final ObjectPool objectArrayPool = new ObjectPool();
    private static final ObjectPool hashtablePool = new ObjectPool();
    private static final ObjectPool datePool = new ObjectPool();
    
    /**
     * Returns an empty buffer, either newly made or one that releaseStringBuffer emptied before
     * pooling it.
     */
    public static StringBuffer borrowStringBuffer()
    {
    	Object obj;
    	if((obj = stringBufferPool.acquire() ) == null)
    		return new StringBuffer(); // pool is empty: create a new one
    	else
    		return (StringBuffer)obj;
    }
    
    /**
     * Takes the text before releasing, so a later borrower reusing the pooled buffer cannot change
     * the returned string; sb must not be used after this call.
     */
    public static String toStringAndRelease(StringBuffer sb)
    {
    	String result = sb.toString();
    	releaseStringBuffer(sb);
    	return result;
    }
    
    /**
     * Clearing before pooling is what lets borrowStringBuffer hand out buffers without resetting
     * them.
     */
    public static void releaseStringBuffer(StringBuffer sb)
    {
    	sb.setLength(0);
    	stringBufferPool.release(sb);
    }
    
    public static ByteArrayOutputStream borrowByteStream()
    {
    	Object obj;
    	if((obj = byteStreamPool.acquire()) == null)
    		return new ByteArrayOutputStream(); // pool is empty: create a new one
    	else
    		return (ByteArrayOutputStream)obj;
    }
    
    /**
     * Copies the bytes out before releasing, so the returned text survives reuse of the stream. If
     * UTF-8 is reported as unsupported, it falls back to the platform default charset.
     */
    public static String toUtf8StringAndRelease(ByteArrayOutputStream stream)
    {
    	byte[] bytes = stream.toByteArray();
    	releaseByteStream(stream);
    	try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
    }
    
    /**
     * reset empties the stream, so borrowByteStream can return it without clearing it again.
     */
    public static void releaseByteStream(ByteArrayOutputStream baos)
    {
    	baos.reset();
    	byteStreamPool.release(baos);
    }
    
    public static Hashtable borrowHashtable()
    {
    	Object obj;
    	if((obj = hashtablePool.acquire()) == null)
    		return new Hashtable();
    	else
    		return (Hashtable) obj;
    }
    
    /**
     * Clears every entry, so the next borrower gets an empty table and the pool keeps no
     * references to old keys or values.
     */
    public static void releaseHashtable(Hashtable value)
    {
    	value.clear();
    	hashtablePool.release(value);
    }
    
    /**
     * A pooled Date is reset with setTime, so the result carries the requested time whichever path
     * supplies it.
     */
    public static Date borrowDate(long time)
    {
    	Object obj;
    	if((obj = datePool.acquire()) == null)
    		return new Date(time);
    	else {
    		Date d = (Date)obj;
    		d.setTime(time);
    		return d;
    	}
    }
    
    /**
     * Creates a string such as 27/2/2008 10:35
     */
    public static String formatDateTime(long time)
    {
    	Calendar cal; 
    	cal = Calendar.getInstance(TimeZone.getDefault());
    	cal.setTime(borrowDate(time));
    	StringBuffer sb = TextUtil.borrowStringBuffer();
    	sb.setLength(0);
    	// Calendar.MONTH counts from zero, hence the +1. Day, month and hour are not zero-padded,
    	// so the 5th day of the third month at 09:07 is written 5/3/YYYY 9:07.
    	sb.append(cal.get(Calendar.DAY_OF_MONTH)).append('/').append(cal.get(Calendar.MONTH) + 1).append('/').append(cal.get(Calendar.YEAR)).append(' ');
    	sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
    	int minute = cal.get(Calendar.MINUTE);
    	// Only minutes get a leading zero, so minute 7 is written 07.
    	sb.append(minute < 10 ? "0" + minute : "" + minute);
    	String result = sb.toString();
    	releaseStringBuffer(sb);
    	return result;
    }
	
	/**
	 * Joins the strings in a pooled buffer; StringBuffer.append writes a null argument as the text
	 * null.
	 */
	public static String concat(String a, String b)
	{
		return toStringAndRelease(borrowStringBuffer().append(a).append(b));
	}
	
	public static String concat(String a, String b, String c)
	{
		return toStringAndRelease(borrowStringBuffer().append(a).append(b).append(c));
	}
	
	public static String concat(String a, String b, String c, String d)
	{
		return toStringAndRelease(borrowStringBuffer().append(a).append(b).append(c).append(d));
	}
    
    /**
     * A null text gives the default. Any other text goes through parseBoolean, which answers false
     * for anything but true or True, so TRUE yields false rather than the default.
     */
    public static boolean parseBooleanOr(String text, boolean defaultValue)
    {
    	try {
    		if (text == null) return defaultValue;
    		return parseBoolean(text);
    	} catch(Exception e) {
    		return defaultValue;
    	}
    }
    
    /**
     * Any failure, including null, non-numeric text or overflow past the int range, gives the
     * default: "12" yields 12, "12a" the default.
     */
    public static int parseIntOr(String text, int defaultValue)
    {
    	try {
    		return Integer.parseInt(text);
    	} catch(Exception e) {
    		return defaultValue;
    	}
    }
    
    /**
     * Decimal is tried first, so "10" yields 10, not 16. Only text that fails as decimal is read
     * as hex, so "ff" yields 255 and "zz" the default.
     */
    public static int parseIntOrHex(String text, int defaultValue)
    {
    	try {
    		return Integer.parseInt(text);
    	} catch(Exception e) {
    		try {
    		return Integer.parseInt(text, 16);
    		} catch(Exception e1) {
    			return defaultValue;
    		}
    	}
    }
    
    /**
     * Same rules as parseIntOr but for the long range.
     */
    public static long parseLongOr(String text, long defaultValue)
    {
    	try {
    		return Long.parseLong(text);
    	} catch(Exception e) {
    		return defaultValue;
    	}
    }
	
	/**
	 * Whitespace-only text counts as blank, so "  " gives false.
	 */
	public static boolean isNotBlank(String text)
	{
		return text != null && text.trim().length() > 0;
	}
	
	public static boolean isNotEmpty(Object[] array)
	{
		return array != null && array.length > 0;
	}
	
	public static boolean isNotEmpty(Vector vector)
	{
		return vector != null && ! vector.isEmpty();
	}
    
	/**
	 * Two nulls are equal, and a null never equals a non-null.
	 */
	public static boolean equalsNullSafe(String left, String right)
	{
		if (left == null) {
			if (right == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return left.equals(right);
		}
	}
	
	/**
	 * Orders null after every non-null string: compareNullSafe(null, "a") is 1 and
	 * compareNullSafe("a", null) is -1. Otherwise the String.compareTo order applies.
	 */
	public static int compareNullSafe(String left, String right)
	{
		boolean rnull = right == null;
		if (left == null) {
			if (rnull) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if (rnull) {
				return -1;
			} else {
				return left.compareTo(right);
			}
		}
	}
	
	/**
	 * The reference check also makes two nulls equal. Elements are compared from the last index
	 * down, and a null element matches only null.
	 */
	public static boolean arraysEqual(String[] a1, String[] a2)
	{
		if (a1 == a2) return true;
		if (a1 == null || a2 == null) return false;
		if (a1.length != a2.length) return false;
		for(int i = a1.length; --i >= 0; ) {
			if (! equalsNullSafe(a1[i], a2[i])) return false;
		}
		return true;
	}
	
	/**
	 * Same rules as the String[] form, with elements compared by ==.
	 */
	public static boolean arraysEqual(boolean[] a1, boolean[] a2)
	{
		if (a1 == a2) return true;
		if (a1 == null || a2 == null) return false;
		if (a1.length != a2.length) return false;
		for(int i = a1.length; --i >= 0; ) {
			if (a1[i] != a2[i]) return false;
		}
		return true;
	}
	
	public static boolean arraysEqual(byte[] a1, byte[] a2)
	{
		if (a1 == a2) return true;
		if (a1 == null || a2 == null) return false;
		if (a1.length != a2.length) return false;
		for(int i = a1.length; --i >= 0; ) {
			if (a1[i] != a2[i]) return false;
		}
		return true;
	}

	/**
	 * Decodes data from BASE64 into an array of binary data.
	 * 
	 * Whitespace characters are skipped; other invalid characters
	 * make the result null.
	 */
	
	public static final byte[] decodeBase64(String encoded) {
		// A null string throws NullPointerException here. The char count is used as the byte
		// count, which matches when getBytes yields one byte per character.
		return decodeBase64Raw(encoded.getBytes(), 0, encoded.length());
	}
	
	/**
	 * Decodes a Base64 chunk.
	 * <p>
	 * Decoding stops at the first complete quantum ending with an equals sign.
	 * Returns null if an invalid character is found.
	 */
	
	private final static byte[] decodeBase64Raw(byte[] theBytes, int off, int len) {
		// Calculate memory and allocate to initialize output array of bytes
		int outBuffPosn = 0;
		// Three bytes per four characters is the most the input can yield. Whitespace and padding
		// only lower the real count, which outBuffPosn tracks: "TQ==" reserves 3 bytes but fills
		// 1.
		byte[] outBuff = new byte[(len * 3) / 4];
		
		// Iterate through encoded input bytes and decode to output array
		byte[] b4 = new byte[4];
		int b4Posn = 0, i=0, sbiCrop=0, sbiDecode=0;
		for(i = off; i < off+len; i++) {
			// Masking to seven bits keeps the index inside the 128-entry table. The masked value,
			// not the raw byte, is what b4 stores.
			sbiCrop = (byte) (theBytes[i] & 0x7f); // Only the low seven bits
			sbiDecode = base64DecodeTable[ sbiCrop ];
			
			// Only the -9 entries fall below -5, so an invalid character aborts with null.
			// Whitespace (-5) fails the next test and is skipped.
			if(sbiDecode < -5){
				System.err.println("Bad Base64 input character at " + i + ": "
						+ theBytes[i] + "(decimal)");
				return null;
			}
			
			// Sextet values 0..63 and padding (-1) are collected. A group is decoded only once
			// four are gathered, so a trailing partial group is dropped.
			if(sbiDecode >= -1){
				b4[b4Posn++] = (byte)sbiCrop;
				if (b4Posn > 3) {
					outBuffPosn += decodeBase64Quantum(b4, 0, outBuff, outBuffPosn);
					b4Posn = 0;
					
					// If that was the equals sign, break out of 'for' loop
					if(sbiCrop == EQUALS_SIGN)
						break;
				}
			}
		}
		
		// Trims the result to the bytes actually written.
		byte[] out = new byte[outBuffPosn];
	    System.arraycopy(outBuff, 0, out, 0, outBuffPosn);
		return out;
	}

	/**
	 * Decode 4 sextets into up to three bytes by cutting proper bits from them.
	 * Returns the number of bytes written, or -1 on a bad character.
	 */
private final static int decodeBase64Quantum(byte[]source, int srcOffset, byte[]destination, int destOffset){
	// Padding in the third position means only two sextets carry data, which is one byte. For
	// "TQ==", T=19 and Q=16 give (19<<18 | 16<<12)>>>16 = 76 + 1 = 77, the byte 'M'.
	if (source[srcOffset + 2] == EQUALS_SIGN){
		// Output one byte
		destination[destOffset] =
		(byte)(((  (base64DecodeTable[ source [srcOffset + 0] ] & 0xFF) << 18)
             | ((base64DecodeTable[ source [srcOffset + 1] ] & 0xFF) << 12)
           ) >>> 16);
		
		return 1;

	} else if (source[srcOffset + 3] == EQUALS_SIGN){
		// Output two bytes
		int outBuff =
			 ((base64DecodeTable[ source[srcOffset + 0] ] & 0xFF) << 18)
			   | ((base64DecodeTable[ source[srcOffset + 1] ] & 0xFF) << 12)
			   | ((base64DecodeTable[ source[srcOffset + 2] ] & 0xFF) <<  6);
   
		// The two bytes come from the top 16 of the 18 data bits; the low two bits of the third
		// sextet are dropped.
		destination[destOffset] = (byte)(outBuff >>> 16);
		destination[destOffset +1] = (byte)(outBuff >>> 8);
		
		return 2;
	} 
	else {
		try {
			// Output three bytes
			int outBuff =
				 ((base64DecodeTable[ source[srcOffset + 0] ] & 0xFF) << 18)
				   | ((base64DecodeTable[ source[srcOffset + 1] ] & 0xFF) << 12)
				   | ((base64DecodeTable[ source[srcOffset + 2] ] & 0xFF) <<  6)
				   | ((base64DecodeTable[ source[srcOffset + 3] ] & 0xFF)      );
      
			// For "TWFu" the sextets 19, 22, 5 and 46 pack to 0x4D616E, giving the bytes 77, 97
			// and 110 ('M', 'a', 'n').
			destination[destOffset] = (byte)(outBuff >> 16);
			destination[destOffset +1] = (byte)(outBuff >> 8);
			destination[destOffset +2] = (byte)(outBuff);
         
			return 3;
		} catch (Exception e){
			System.out.println(""+source[srcOffset]+ ": " + base64DecodeTable[ source[srcOffset] ]);
			System.out.println(""+source[srcOffset+1]+  ": " + base64DecodeTable[ source[srcOffset+1] ]);
			System.out.println(""+source[srcOffset+2]+  ": " + base64DecodeTable[ source[srcOffset+2] ]);
			System.out.println(""+source[srcOffset+3]+  ": " + base64DecodeTable[ source[srcOffset+3] ]);
			return -1;
		}
	}
}   // end decodeBase64Quantum

/**
 * Base64 padding character. It also serves as the escape byte for urlEncode and urlDecode.
 */
static private final byte EQUALS_SIGN = (byte)'=';

/**
 * Maps sextet values 0..63 to the standard Base64 alphabet; only encodeBase64Chunk reads it.
 */
static private final byte[] intToBase64={
	(byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G', (byte)'H', 
	(byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N', (byte)'O', (byte)'P',
	(byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U', (byte)'V', (byte)'W', (byte)'X',
	(byte)'Y', (byte)'Z', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f',
	(byte)'g', (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
	(byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v',
	(byte)'w', (byte)'x', (byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	(byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'+', (byte)'/'
};

// -9: invalid, -5: whitespace, -1: padding, otherwise the sextet value
static private final byte[] base64DecodeTable = {
	-9,-9,-9,-9,-9,-9,-9,-9,-9,	// Decimal  0 -  8
	-5,-5,						// Whitespace: Tab and Linefeed
	-9,-9,						// Decimal 11 - 12
	-5,							// Whitespace: Carriage Return
	-9,-9,-9,-9,-9,-9,-9,-9,-9,-9,-9,-9,-9,	// Decimal 14 - 26
	-9,-9,-9,-9,-9,				// Decimal 27 - 31
	-5,							// Whitespace: Space
	-9,-9,-9,-9,-9,-9,-9,-9,-9,-9,	// Decimal 33 - 42
	62,							// Plus sign at decimal 43
	-9,-9,-9,					// Decimal 44 - 46
	63,							// Slash at decimal 47
	52,53,54,55,56,57,58,59,60,61,// Numbers zero through nine
	-9,-9,-9,					// Decimal 58 - 60
	-1,							// Equals sign at decimal 61
	-9,-9,-9,					// Decimal 62 - 64
	0,1,2,3,4,5,6,7,8,9,10,11,12,13,	// Letters 'A' through 'N'
	14,15,16,17,18,19,20,21,22,23,24,25,// Letters 'O' through 'Z'
	-9,-9,-9,-9,-9,-9,			// Decimal 91 - 96
	26,27,28,29,30,31,32,33,34,35,36,37,38,	// Letters 'a' through 'n'
	39,40,41,42,43,44,45,46,47,48,49,50,51,	// Letters 'o' through 'z'
	-9,-9,-9,-9,-9				// Decimal 123 - 127
	};

/**
 * Each byte is shifted left 24 and then right unsigned to drop sign extension, so 0xFF (-1 as a
 * byte) becomes 0x00FF0000 and not 0xFFFFFFFF. cch must be 1 to 3; any other value leaves destination
 * unchanged.
 */
private final static byte[] encodeBase64Chunk(byte[] source, int srcOffset, int cch, byte[]destination, int destOffset){
	// Create buffer with zero-padding if there are only one or two
	// significant bytes passed in the array.
	// We have to shift left 24 in order to flush out any
	// garbage bits left in the byte
	int outBuff = (cch > 0 ? ((source[srcOffset] << 24) >>> 8) : 0 )
				| (cch > 1 ? ((source[srcOffset + 1] << 24) >>> 16) : 0 )
				| (cch > 2 ? ((source[srcOffset + 2] << 24) >>> 24) : 0 );
	
	// For a single input byte 'M' (77), outBuff is 0x4D0000. The top sextet 19 gives 'T', the next
	// (0x4D0 & 0x3F = 16) gives 'Q', and two pads follow, so the output is "TQ==", the form
	// decodeBase64 reads back.
	switch(cch){
	case 3:
		destination[destOffset] = intToBase64[outBuff >>> 18];
		destination[destOffset + 1] = intToBase64[(outBuff >>> 12) & 0x3F];
		destination[destOffset + 2] = intToBase64[(outBuff >>>  6) & 0x3F];
		destination[destOffset + 3] = intToBase64[(outBuff)      & 0x3F];
		return destination;
		
	case 2:
		destination[destOffset]= intToBase64[outBuff >>> 18];
		destination[destOffset + 1] = intToBase64[(outBuff >>> 12) & 0x3F];
		destination[destOffset + 2] = intToBase64[(outBuff >>>  6) & 0x3F];
		destination[destOffset + 3] = EQUALS_SIGN;
		
		return destination;
	case 1:
		destination[destOffset] = intToBase64[outBuff >>> 18];
		destination[destOffset + 1] = intToBase64[(outBuff >>> 12) & 0x3F];
		destination[destOffset + 2] = EQUALS_SIGN;
		destination[destOffset + 3] = EQUALS_SIGN;
		
		return destination;
	default:
		return destination;
	}	
}	

/**
 * Encodes a byte array into Base64 notation.
 * 
 * @param source The data to convert
 * @return The data in Base64-encoded form
 */

public static String encodeBase64( byte[] source )
{
		// Encodes the whole array; a null array throws here.
		return encodeBase64( source, source.length );
	}
	
/**
 * Encodes a byte array into Base64 notation.
 * 
 * @param source The data to convert
 * @param cch Number of bytes to process
 * @return The data in Base64-encoded form
 */
public static String encodeBase64( byte[] source, int cch )
{
		// Isolate data to encode to the number of bytes passed
		int cchMax = cch;
		// The buffer may have spare slots: 4 input bytes reserve 9 slots but fill 8. Only the outPos
		// characters written are turned into the string.
		final byte[] base64 = new byte[ (cchMax * 4 / 3)	// Base64 characters
				+ ((cchMax % 3) > 0 ? 4 : 0)	// plus one full padded group
				+ 0
				];
		
		
		int inPos = 0;
		int outPos = 0;
		// Full groups are taken while at least three bytes remain. With cch 4, max is 2, so one
		// group covers bytes 0..2 and the tail step pads the one byte left, giving 8 characters.
		int max = cchMax-2;
	
	 	while( inPos < max ){
	 		encodeBase64Chunk( source, inPos+0, 3, base64, outPos);
		    inPos += 3;
			outPos += 4;
		}	// end while: encode the leaving chunk
		// Handles the one or two leftover bytes. With cch 0, both steps are skipped and the result
		// is an empty string.
		if( inPos < cchMax ){
			encodeBase64Chunk( source, inPos+0, cchMax - inPos, base64, outPos);
			outPos += 4;
		}
		
		return new String(base64, 0, outPos);
    }
	
	
/**
 * New arrays get ten slots because formatWith reads a single digit after '%', so only indices 0..9
 * can ever be referenced.
 */
static private Object[] borrowObjectArray()
{
	Object obj;
	if((obj = objectArrayPool.acquire()) == null)
		return new Object[10]; // pool is empty: create a new one
	else
		return (Object[])obj;
}

/**
 * The placeholder is %0. The slot is nulled before the array returns to the pool, so pooled arrays
 * hold no references to arguments.
 */
public static String format(String string, Object arg1) {
	Object[] args = borrowObjectArray();
	args[0] = arg1;
	String result = formatWith(string, args, 1);
	args[0] = null;
	objectArrayPool.release(args);
	return result;
}

/**
 * Same scheme as the one-argument form, with placeholders %0 and %1.
 */
public static String format(String string, Object arg1, Object arg2) {
	Object[] args = borrowObjectArray();
	args[0] = arg1;
	args[1] = arg2;
	String result = formatWith(string, args, 2);
	args[1] = null;
	args[0] = null;
	objectArrayPool.release(args);
	return result;
}

/**
 * Same scheme, with placeholders %0 to %2.
 */
public static String format(String string, Object arg1, Object arg2, Object arg3) {
	Object[] args = borrowObjectArray();
	args[0] = arg1;
	args[1] = arg2;
	args[2] = arg3;
	String result = formatWith(string, args, 3);
	args[2] = null;
	args[1] = null;
	args[0] = null;
	objectArrayPool.release(args);
	return result;
}

/**
 * Same scheme, with placeholders %0 to %4.
 */
public static String format(String string, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
	Object[] args = borrowObjectArray();
	args[0] = arg1;
	args[1] = arg2;
	args[2] = arg3;
	args[3] = arg4;
	args[4] = arg5;
	String result = formatWith(string, args, 5);
	args[4] = null;
	args[3] = null;
	args[2] = null;
	args[1] = null;
	args[0] = null;
	objectArrayPool.release(args);
	return result;
}

/**
 * Scans the template once. A '%' followed by a digit below count is replaced by that argument's
 * text, so "%0 of %1" with 3 and 7 gives "3 of 7".
 */
private static String formatWith(String string, Object[] arguments, int count) {
	StringBuffer sb = borrowStringBuffer();
	char ca[] = string.toCharArray();
	int index = 0;
	int length = ca.length;
	while (index < length) {
		char ch;
		// When '%' is the last char, ++index reaches length, the else branch appends the '%', and
		// the loop ends.
		if ((ch = ca[index]) == '%' && ++index < length) {
			int argIndex = ca[index] - '0';
			// Skipping the increment makes the char after '%' be read again as ordinary text. So
			// "%9" with one argument stays "%9", and "%%0" becomes "%" followed by argument 0.
			if (argIndex < 0 || argIndex >= count) {
				// Not a placeholder: keep the '%' and handle the next char normally
				sb.append('%');
				continue;
			}
			sb.append(arguments[argIndex]);
		} else {
			sb.append(ch);
		}
		index++;
	}
	return toStringAndRelease(sb);
}

    /**
     * Returns null when the resource cannot be read; other exceptions from createImage are not
     * caught.
     */
    public static Image loadImage(String uri) {
        try {
            return Image.createImage(uri);
        } catch (IOException ex) {
            return null;
        }
    }
    
    public static String stripFileScheme(String uri) {
        if (uri.startsWith("file://")) {
            return uri.substring("file://".length());
        }
        return uri;
    }
    
    public static String directoryOf(String uri) {
        int index = uri.lastIndexOf('/');
        if (index == -1) {
            return null;
        }
        return uri.substring(0, index + 1);
    }
    
    /**
     * Uses the text after the last dot, lower-cased, so "A.JPG" maps to image/jpeg. With no dot
     * the whole name is tested, and any other extension yields null.
     */
    public static String mimeTypeOf(String fullPath) {
        String ext = fullPath.substring(fullPath.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        } else if (ext.equals("gif")) {
            return "image/gif";
        } else if (ext.equals("png")) {
            return "image/png";
        }
        return null;
    }

    public static String toFileUri(String path) {
        return concat("file://", "/", path);
    }

    /**
     * An existing file scheme is left alone, so repeated calls add nothing; otherwise the scheme
     * is prefixed with no extra slash.
     */
    public static String ensureFileScheme(String path) {
        if (path.startsWith("file://")) {
            return path;
        }
        return concat("file://", path);
    }

    /**
     * Joins with no separator added, so any '/' between the parts must already be on root or
     * element.
     */
    public static String joinFileUri(String root, String element) {
        return concat("file://", root, element);
    }

    /**
     * Read-only access is enough for the size, existence and free-space queries below, each of
     * which closes the connection it opens.
     */
    public static FileConnection openFileConnection(String uri) throws IOException, SecurityException {
        return (FileConnection) Connector.open(uri, Connector.READ);
    }
    
    /**
     * Opens read-write. Any Throwable, including a security refusal or a failed cast to
     * FileConnection, yields null instead.
     */
    public static FileConnection openFileConnectionOrNull(String uri) throws IOException {
        try {
            return (FileConnection) Connector.open(uri, Connector.READ_WRITE);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * The finally block closes the connection even when fileSize throws. Any failure is printed
     * and reported as 0, the same value an empty file gives.
     */
    public static long fileSize(String path) {
        try {
            path = ensureFileScheme(path);
            FileConnection fc = openFileConnection(path);
            try {
                return fc.fileSize();
            } finally {
                fc.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * A null path and any failure, including a SecurityException, yield false.
     */
    public static boolean fileExists(String path) throws SecurityException {
        if(path == null) return false;
        FileConnection fc = null;
        try {
            path = ensureFileScheme(path);
            fc = openFileConnection(path);
            boolean result = fc.exists();
            fc.close();
            return result;
        } catch (Throwable ex) {
            return false;
        }
        
    }
    
    /**
     * Returns -1 for a null path or any failure, so errors differ from a reported free space of 0.
     */
    public static long availableSize(String path) {
        if(path == null) return -1;
        try {
            path = ensureFileScheme(path);
            FileConnection fc = openFileConnection(path);
            try {
                return fc.availableSize();
            } finally {
                fc.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    // Escapes non-printable bytes and '=' as '=' followed by two hex digits
    public static String urlEncode(String s) throws UnsupportedEncodingException
    {
        if (s == null) {
            return null;
        }
        // Works on the UTF-8 bytes, so one non-ASCII char can need several escapes: 'é' (0xC3
        // 0xA9) gives =C3=A9, and '=' itself gives =3D.
        byte raw[] = s.getBytes("UTF-8");
        ByteArrayOutputStream bos = borrowByteStream();
        int i = raw.length;
        for(int j = 0; j < i; j++) {
            int ch = raw[j];
            // Java bytes are signed. Adding 256 maps 0x80..0xFF to 128..255, so the range test and
            // the hex digits see the unsigned value.
            if(ch < 0) ch += 256;
            if(ch < 32 || ch >= 127 || ch == '=') {
                bos.write(escapeByte);
                bos.write(hexDigit(ch >> 4 & 0xf));
                bos.write(hexDigit(ch & 0xf));
            } else {
                bos.write(ch);
            }
        }
        return toUtf8StringAndRelease(bos);
    }
    
    /**
     * Upper-case digits: 10 to 15 give 'A' to 'F'.
     */
    private static char hexDigit(int n) {
        return (char)(n >= 10 ? 'A' + (n - 10) : '0' + n);
    }
    
    /**
     * urlEncode and urlDecode both use this byte, so each reads the escapes the other writes.
     */
    static private byte escapeByte = EQUALS_SIGN;
    
    public static final String urlDecode(String s) throws UnsupportedEncodingException
    {
        if (s == null) {
            return null;
        }
        byte raw[] = s.getBytes("UTF-8");
        ByteArrayOutputStream bos = borrowByteStream();
        for(int len = raw.length, i = 0; i < len; i++) {
            byte b = raw[i];
            // An escape consumes the next two bytes as hex: "=3D" gives 3*16+13 = 61, the '='
            // byte. A bad or missing digit makes hexValue throw IllegalArgumentException.
            if (b == escapeByte) {
				i++;
                b = (byte)( (hexValue(raw, i, len) << 4) + hexValue(raw, ++i, len) );
            	b &= 0xFF; //only the last eight bits are valid
            }
            // write keeps the low eight bits, so escaped values 128..255 held in a signed byte
            // come out unchanged, and the bytes are then read back as UTF-8.
            bos.write(b);
        }
        return toUtf8StringAndRelease(bos);
    }
    
    /**
     * Character.digit accepts both cases, so "=3d" decodes like "=3D". An offset at or past len
     * throws instead of indexing out of bounds.
     */
    private static int hexValue(byte raw[], int off, int len)
    {
        if (off >= len) {
            throw new IllegalArgumentException(Messages.badHexDigit);
        }
        char ch = (char)raw[off];
        int value = Character.digit(ch, 16);
        if (value == -1) {
            throw new IllegalArgumentException(Messages.badHexDigit);
        } else {
            return value;
        }
    }
    
    /**
     * Turns each \n not preceded by \r into \r\n and keeps an existing \r\n, so "a\nb\r\nc"
     * becomes "a\r\nb\r\nc". A lone \r is left as it is.
     */
    public static String normalizeNewlines(String value)
    {
    	StringBuffer sb = borrowStringBuffer();
    	boolean justSawR = false;
    	char last = 0;
    	for(int i = 0, length = value.length(); i < length; i++) {
    		char ch;
    		if ((ch = value.charAt(i)) == '\n' && last != '\r') {
    			sb.append('\r');
    		}
    		sb.append(ch);
    		last = ch;
    	}
    	return toStringAndRelease(sb);
    }

    /**
     * Accepts exactly "true" or "True"; "TRUE", "yes" and null give false.
     */
    public static boolean parseBoolean(String value)
    {
		if (value != null && (equalsNullSafe("true", value) || equalsNullSafe("True", value))) {
			return true;
		}
		return false;
    }

    /**
     * A null value leaves the existing slot untouched.
     */
    public static void setIfNotNull(String[] values, int index, String value) {
        if (value != null) values[index] = value;
    }
    
    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Empty pieces before or between delimiters are kept, but a trailing one is not: "a,,b" gives
     * [a, "", b], ",a" gives ["", a], and "a," gives [a]. Both null and "" give an empty array.
     */
    public static String[] split(String str, char delimiter)
    {
        Vector out = new Vector();
        if (str != null) {
            int start = 0;
            
            for(int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == delimiter) {
                    // Add
                    String sub = str.substring(start, i);
                    
                    out.addElement(sub);
                    start = i + 1;
                    
                    // Stops once the delimiter is the last char, so no empty trailing piece is
                    // added.
                    if(start >= str.length()) {
                        break;
                    }
                }
            }
            
            // Adds the text after the last delimiter, or the whole string when there was no
            // delimiter.
            if (start < str.length()) {
                //Add
                String sub = str.substring(start, str.length());
                
                out.addElement(sub);
            }
        }
        // Create string array from vector
        String[] result = new String[out.size()];
        for(int i = 0; i < result.length; i++) {
            result[i] = (String)out.elementAt(i);
        }
        return result;
    }
    
    public static boolean startsWithMemoryCard(String path)
    {
    	// When the root is known, a null path throws NullPointerException. The test is a plain
    	// prefix match on the root URL.
    	if(memoryCardRoot != null && path.startsWith(memoryCardRoot)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Inserts 3 dots instead of the chars that wouldn't fit in the visible area.
     */
    public static String truncateToWidth(String text, Font font, int avail)
    {
    	String result;
    	if(font.stringWidth(text) <= avail) {
    		result = text;
    	} else {
            // The text was already too wide, so at least one char is removed. Chars are deleted
            // from the end of text, just before the dots, and the width is measured again each
            // time: "Hello" tries "Hell...", then "Hel...". If no prefix fits, every char of text
            // is removed and the result is "...".
            int insertionIndex = text.length() - 1;
            StringBuffer sb = borrowStringBuffer().append(text).append("...");
            do {
            	sb.deleteCharAt(insertionIndex--);
            } while (insertionIndex >= 0 && font.stringWidth(sb.toString()) > avail);
            result = toStringAndRelease(sb);
    	}
    	return result;
    }
    
    public static String concatBidi(String left, String right)
    {
        // In right-to-left mode with reversal enabled, the right part comes first and the left
        // part is reordered by reverseRunsForRtl. The "" prefix makes a null argument appear as
        // the text null.
        if(Messages.rightToLeft && SyncSettings.isReverseStrings()) {
            return "" + right + reverseRunsForRtl(left);
        } else {
            return "" + left + right;
        }
    }
    
    public static String reverseRunsForRtl(String lr) {
        if(Messages.rightToLeft && SyncSettings.isReverseStrings()) {
        	// When the platform encoding and UTF-8 give the same byte count, the text is returned
        	// unchanged. An encoding failure falls through to the reordering.
        	try {
        		byte[] original = lr.getBytes();
        		byte[] utf8 = lr.getBytes("UTF-8");
        		if(original.length == utf8.length) {
        			return lr;
        		}
        	} catch (Throwable t) {
        		
        	}
            int length = lr.length();
            StringBuffer sb = new StringBuffer(length);
            StringBuffer digits = new StringBuffer();
            StringBuffer chars = new StringBuffer();
            // Walks from the end so the output is mirrored, but runs of digits and of Latin
            // letters are reversed again when flushed, which keeps their reading order: within
            // such text, "ab 12" comes out as "12 ab".
            for(int i = length-1; i >= 0; i--) {
                char ch = lr.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    digits.append(ch);
                } else {
                    // A digit run is flushed at the first non-digit. A letter run is flushed only
                    // at a char that is neither a letter nor a digit, so a digit between letters
                    // does not split it: "a1b" comes out as "1ab".
                    if (digits.length() != 0) {
                        sb.append(digits.reverse());
                        digits.setLength(0);
                    }
                    if(ch >= 'A' && ch <= 'Z') {
                        chars.append(ch);
                    } else if (ch >= 'a' && ch <= 'z') {
                        chars.append(ch);
                    } else {
                        if(chars.length() != 0) {
                            sb.append(chars.reverse());
                            chars.setLength(0);
                        }
                        sb.append(ch);
                    }
                }
            }
            // Flushes the runs still pending when the start of the string is reached.
            if(digits.length() != 0) {
                sb.append(digits.reverse());
                digits.setLength(0);
            }
            if(chars.length() != 0) {
                sb.append(chars.reverse());
                chars.setLength(0);
            }
            String result = sb.toString();
            releaseStringBuffer(sb);
            return result;
        } else {
            return lr;
        }
    }
    
	/**
	 * Private constructor, as every member is static.
	 */
	private TextUtil() {
		
	}


/**
 * Works on a copy and leaves b unchanged. Applying the same x twice restores the input, e.g. 0x41
 * ^ 0x20 = 0x61 and back.
 */
public static byte[] xorBytes(byte[] b, byte x) {
    byte[] rb = new byte[b.length];
    System.arraycopy(b, 0, rb, 0, b.length);
    for(int i = 0; i < rb.length; i++) {
        rb[i] ^= x;
    }
    return rb;
}

/**
 * Rounds down, except that any non-zero size below 1024 counts as 1: 0 gives 0, 500 gives 1, 2047
 * gives 1 and 2048 gives 2.
 */
public static int bytesToKb(long size) {
    if (size == 0)
        return 0;
    if (size < 1024)
        return 1;
    return (int) (size / 1024);
}

/**
 * Replaces '*', '?' and '%' with underscores; every other char, path separators included, passes
 * through.
 */
public static String sanitizeFileName(String name) {
    return  name.replace('*', '_').replace('?', '_').replace('%', '_');
}

/**
 * Feeds the stream to an AMMS media processor for mimeType, scales the image through its
 * ImageTransformControl and writes it to outputBuffer. complete() blocks until processing ends.
 * MediaException and IOException are rethrown as SyncException with the cause passed on.
 */
public static void resizeImage(ImageBuffer outputBuffer, InputStream in, String mimeType, int width, int height) throws SyncException {
    MediaProcessor mp;
    try {
        mp = GlobalManager.createMediaProcessor(mimeType);
        mp.setInput(in, -1);
        mp.setOutput(outputBuffer);
        ImageTransformControl control = (ImageTransformControl) mp.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
        // The third argument of setTargetSize is the rotation, left at 0.
        control.setTargetSize(width, height, 0);
        control.setEnforced(true);
        control.setEnabled(true);
        mp.complete();
        in.close();
    } catch (MediaException e) {
        throw new SyncException("Error resizing image", e);
    } catch (IOException e) {
        throw new SyncException("Error resizing image", e);
    }
}

/**
 * Replaces the five XML-reserved chars with entity references, so a<b & "c" becomes a&lt;b &amp;
 * &quot;c&quot;; every other char is copied as it is.
 */
public static String escapeXml(String unescaped) {
    StringBuffer buffer = borrowStringBuffer();
    buffer.setLength(0);
    for (int i = 0; i < unescaped.length(); i++) {
        char c = unescaped.charAt(i);
        switch (c) {
        case '<':
            buffer.append("&lt;");
            break;
        case '>':
            buffer.append("&gt;");
            break;
        case '&':
            buffer.append("&amp;");
            break;
        case '"':
            buffer.append("&quot;");
            break;
        case '\'':
            buffer.append("&apos;");
            break;
        default:
            buffer.append(c);
        }
    }
    return toStringAndRelease(buffer);
}

}
