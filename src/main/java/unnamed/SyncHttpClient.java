/*
 * Sends sync commands to the server over HTTP and keeps the session shared by all instances. Each
 * request goes through openConnection, which closes any previous connection, appends a timestamp
 * and optional session ID to the URL, and sets identity, command and custom headers. postStream or
 * sendChunked write a body. checkResponse then reads the response code once, applies account and
 * redirect headers, updates the session ID or cookie, and turns server error headers into
 * exceptions. Static fields hold settings loaded by init, the session and a suspended flag checked
 * at each step so a transfer can be aborted from another thread.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;

public final class SyncHttpClient {    
	
	/**
	 * Shared by all instances for logging, server notices and socket connections; several paths
	 * use it without a null check, so setAgent must run before requests.
	 */
	private static SyncAgent agent;
		
	public static void setAgent(SyncAgent syncAgent) {
		agent = syncAgent;
	}

	/**
	 * Sent with every request this instance opens until removed; sendChunked removes its own
	 * length and piece headers once all pieces are sent.
	 */
	private final Hashtable headers = new Hashtable(); 	/* Custom headers to send to server */
		
	private HttpConnection connection = null;			/* HTTP connection */
	private InputStream inputStream = null;				/* Input stream (from server)*/
	private OutputStream outputStream = null;			/* Output stream (to server)*/
	/**
	 * -1 means the code of the current connection has not been read yet; checkResponse reads it
	 * only while -1, and closeConnection resets it.
	 */
	private int responseCode = -1;						/* Server response code */
	
	/**
	 * Milliseconds to wait for a background response code, polled in 2000 ms steps.
	 */
	private static long timeout = 40000L;
	/**
	 * Account key sent as YJ-UKey when set; while null, processRedirectHeaders takes it from the
	 * next response and stores it in the settings.
	 */
	private static String ukey = null;
	
	private static String userAgent = "Generic";
	private static String agentName = "J2ME";
	private static String protocolVersion = "2.0";
	
	private static String deviceId = "0";
	private static String cookie = null; // Session cookie
	private static String sessionId = null; // Session ID
	private static String language = "en"; // Default language
		
	/**
	 * Static, so one suspend() call aborts every instance at its next checkSuspended.
	 */
	private static boolean suspended = false;
	
	public static void setLanguage(String language) {
		SyncHttpClient.language = language;
	}
	
	public static void setTimeout(long timeout) {
		SyncHttpClient.timeout = timeout;
	}

	/* Information taken from previous session */
	public static void init(String cookie, String sessionId) {
		
		// User agent for HTTP requests
		userAgent = SyncSettings.getUserAgent();
				
		// Device ID, client version and protocol version go out as YJ- headers on every request.
		deviceId = SyncSettings.getDeviceId();
		agentName = SyncSettings.getClientVersion();
		protocolVersion = SyncSettings.getProtocolVersion();
	
		ukey = SyncSettings.getSyncAccountName();

		// Reset session
		SyncHttpClient.cookie = cookie;
		// A non-blank session ID takes precedence and drops the cookie, matching what
		// checkResponse does when the server sends YJ-SessionID.
		SyncHttpClient.sessionId = sessionId;
		if (TextUtil.isNotBlank(SyncHttpClient.sessionId)) {
			SyncHttpClient.cookie = null;
		}
	}
	static {
		// Loads the settings with no session, so the class works before any explicit init call.
		init(null, null);
	}
	
	public final void putLongHeader(String key, long value) {
		putHeader(key, Long.toString(value));
	}
	
	public final void putHeader(String key, String value) {
		headers.put(key, value);
	}
	
	/**
	 * Closes any earlier connection first, so an instance holds at most one connection and a fresh
	 * response code.
	 */
	private void openConnection(String url, String method, String command, String target) throws SecurityException, SyncException, IOException, Throwable {
	
		closeConnection();
		
		checkSuspended();
		
		try {			
			// Each URL gets a millisecond timestamp segment and, if present, the session ID, e.g.
			// <server>/<millis>;<sessionId>, so no two requests share a URL.
			url += "/" + System.currentTimeMillis() + (TextUtil.isNotBlank(sessionId) ? ";" + sessionId : "");
			
			// Mode 0 uses the platform connector; any other mode uses the socket-based connection,
			// whose URL is assigned after creation.
			if (SyncSettings.getConnectionMode() == 0) {
				/* MIDP connection */
				connection = (HttpConnection)Connector.open(url);
			} else {
				/* TCP connection */
				connection = new SocketHttpConnection(agent);
				((SocketHttpConnection)connection).url = url;
			}
			
		} catch (IOException e) {
			closeConnection();
			agent.addMessage("IOException openConnection", 2);
			throw e; 
		} catch (SecurityException e) {
			closeConnection();
			throw e; 
		} catch (Throwable e) {
			// Other failures pass through unchanged without closing here; the callers close the
			// connection instead.
			throw e; 
		}
		
		// Checked again after opening so a suspend during the open aborts before headers are set.
		checkSuspended();
		
		connection.setRequestMethod(method);
	
		// The cookie is only sent when no session ID is in use, since init and checkResponse clear
		// it whenever a session ID exists.
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		
		connection.setRequestProperty("User-Agent", userAgent);
		connection.setRequestProperty("YJ-UserAgent", userAgent);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("Accept", SyncSettings.getContentTypeOr("application/octet-stream,text/plain"));
		
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("Pragma", "no-cache");		
		connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
		connection.setRequestProperty("Accept-Language", language);
		
		connection.setRequestProperty("YJ-UserID", SyncSettings.getUserId());
		connection.setRequestProperty("YJ-Password", SyncSettings.getPassword());
		
		connection.setRequestProperty("YJ-Agent", agentName);
		connection.setRequestProperty("YJ-Protocol", protocolVersion);

		connection.setRequestProperty("YJ-Command", command);
		
		if (deviceId != null)
			connection.setRequestProperty("YJ-DeviceID", deviceId);
		
		if (ukey != null)
			connection.setRequestProperty("YJ-UKey", ukey);

		if (target != null)
			connection.setRequestProperty("YJ-CommandType", target);
		
		{
			String smsc;
			// The message-center header is added only where the device exposes that system
			// property.
			if ((smsc = System.getProperty("wireless.messaging.sms.smsc")) != null) {
				connection.setRequestProperty("YJ-SmscID", smsc);
			}
		}
		
		{
			// custom headers to send the MSISDN number
			String msisdn = SyncSettings.getAppProperty("msisdn");
			String msisdnHeader;
			// Both application properties must be non-blank; the header name itself comes from the
			// settings.
			if (TextUtil.isNotBlank(msisdnHeader = SyncSettings.getAppProperty("msisdn-header")) && TextUtil.isNotBlank(msisdn)) {				
				connection.setRequestProperty(msisdnHeader, msisdn);
			}
		}
		
		// Custom headers are set last, so one with the same name as a header above replaces its
		// value.
		for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			connection.setRequestProperty(key, (String) headers.get(key));
		}
	}

	public final OutputStream postStream(String command, String target) throws SyncException {
		return openPostStream(SyncSettings.getServerUrl(), command, target);
	}
	
	/**
	 * The stream is also kept in outputStream so checkResponse can close it before reading the
	 * code; every failure closes the connection and is wrapped with a message naming POST.
	 */
	private OutputStream openPostStream(String url, String command, String target) throws SecurityException, SyncException {
		try {				
			openConnection(url, "POST", command, target);
						
			outputStream = connection.openOutputStream();
			
			return outputStream;
			
		} catch (IOException e) {
			closeConnection();
			throw new SyncException(TextUtil.format(Messages.OPEN_IO_ERROR, "POST"), e);
		} catch (SecurityException e) {
			closeConnection();
			throw new SyncException(TextUtil.format(Messages.OPEN_SECURITY_ERROR, "POST"), e);
		} catch (Throwable e) {
			closeConnection();
			throw new SyncException(TextUtil.format(Messages.OPEN_ERROR, "POST"), e);
		}
	}
	
	/**
	 * Returns true only when the server asks for a generic dialog; streamResponse decides whether
	 * checkResponse waits on a background thread. Every failure closes the connection and is
	 * rethrown unchanged.
	 */
	public final boolean fetch(String url, String command, String target, boolean streamResponse) throws SecurityException, SyncException, IOException, Throwable {
		try {				
			openConnection(url, "GET", command, target);
			
			return checkResponse(streamResponse, null);
			
		} catch (SyncException e) {
			closeConnection();
			throw e;
		} catch (IOException e) {
			closeConnection();
			throw e;
		} catch (SecurityException e) {
			closeConnection();
			throw e;
		} catch (Throwable e) {
			closeConnection();
			throw e; 
		}
	}

	/**
	 * Reads the account key only while none is known; a missing header is stored as an empty
	 * string, and the settings are saved only when setSyncAccountName returns true.
	 */
	private void processRedirectHeaders() throws SyncException {
		
		boolean save = false;
		
		if (ukey == null) {
			try {
				ukey = connection.getHeaderField("YJ-UKey");
			} catch (IOException e) {
				throw new SyncException(Messages.UKEY_READ_ERROR, e);
			}				
			save = SyncSettings.setSyncAccountName(ukey == null ? "" : ukey);
		}
					
		// Redirect read errors are ignored, and a redirect equal to the current server URL changes
		// nothing.
		try {
			String redirect;
			if (TextUtil.isNotBlank(redirect = connection.getHeaderField("YJ-Redirect"))) {				
				if (!TextUtil.equalsNullSafe(redirect, SyncSettings.getServerUrl())) {
					SyncSettings.overrideServerUrl(redirect);
				}
			}
		} catch (IOException e) {}
		
		try {
			String redirectTcp;
			if (TextUtil.isNotBlank(redirectTcp = connection.getHeaderField("YJ-Redirect-TCP"))) {				
				// The TCP redirect is compared with the HTTP server URL before being stored.
				if (!TextUtil.equalsNullSafe(redirectTcp, SyncSettings.getServerUrl())) {
					SyncSettings.setTcpServerUrl(redirectTcp);
				}
			}
		} catch (IOException e) {}
		
		if (save) {
			SyncSettings.saveSettings();
		}
	}
	
	/**
	 * Returns the stream already opened for this connection; otherwise applies account and
	 * redirect headers before opening it.
	 */
	public final InputStream openInputStream() throws SyncException {
		if (inputStream != null) {
			return inputStream;
		} else {
			try {				
				 
				processRedirectHeaders();
				
				inputStream = connection.openDataInputStream();
				
				return inputStream;
				
			} catch (IOException e) {
				closeConnection();
				throw new SyncException(Messages.INPUT_IO_ERROR, e);
			} catch (SecurityException e) {
				closeConnection();
				throw new SyncException(Messages.SECURITY_ERROR, e);
			}
		}
	}
	
	/**
	 * The code is read once per connection, but later calls still re-check status and error
	 * headers. When responseHeaders is non-null, session, cookie, dialog and error headers are
	 * looked up only in that map, not on the connection.
	 */
	public final boolean checkResponse(boolean background, Hashtable responseHeaders) throws SyncException, IOException {
		
		if (responseCode == -1) {
				
			/* Check response code */
			if (connection == null) {
				throw new SyncException(Messages.NO_CONNECTION);
			}
	
			try {
			
				/* Force write, if necessary */				
				if (outputStream != null) {
					outputStream.close();
					// Cleared so closeConnection does not close the same stream again.
					outputStream = null;
				}
				
				checkSuspended();
				
				// A worker thread reads the code while this thread sleeps in 2000 ms steps,
				// checking for suspension; with a 40000 ms timeout that is at most 20 waits before
				// an IOException.
				if (background) {					
					ResponseCodeTask task = new ResponseCodeTask(this, connection);
					new Thread(task).start();
					for (long time = 0L; time < timeout && !task.finished; time += 2000L) {		
						Thread.sleep(2000L);
						checkSuspended();
					}
					if (!task.finished) {
						throw new IOException("");
					}
					if (task.error != null) {
						// The worker's error is rethrown so the catches below sort it: IOException
						// passes through, other errors get wrapped.
						throw task.error;
					}
					responseCode = task.responseCode;
				} else {
					responseCode = connection.getResponseCode();
				}
							
				processRedirectHeaders();
				
			} catch (EventListException e) {
				closeConnection();
				throw e;
			} catch (IOException e) {
				closeConnection();
				throw e;
			} catch (SecurityException e) {
				closeConnection();
				throw new SyncException(Messages.SECURITY_ERROR, e);
			} catch (Throwable e) {
				closeConnection();
				throw new SyncException(Messages.RESPONSE_ERROR, e);
			}
					
			String val;
			// A session ID replaces the cookie; otherwise the cookie comes from either header
			// spelling.
			if ((val = getHeaderValue(connection, responseHeaders, "YJ-SessionID")) != null) {
				sessionId = val;
				cookie = null;
			} else {
				/* Cookie */
				String cookie = getHeaderValue(connection, responseHeaders, "Set-cookie");
				if (cookie == null) 
					cookie = getHeaderValue(connection, responseHeaders, "Set-Cookie");
				
				/* Store only first cookie, (ignoring permissions) */		
				int p;
				// Only the part before the first ';' is kept, e.g. "sid=abc; Path=/" stores
				// "sid=abc"; a value without ';' leaves the stored cookie unchanged.
				if (cookie != null && (p = cookie.indexOf(';')) > 0) {
					SyncHttpClient.cookie = cookie.substring(0, p);
				}
			}
		}
		
		try {
			// Any status other than 200 becomes a retry exception carrying the code and the
			// server's message.
			if (responseCode != HttpConnection.HTTP_OK) {		
				throw new SyncRetryException(responseCode, TextUtil.format(Messages.SERVER_ERROR, responseCode + " " + connection.getResponseMessage()));
			}
			
			/* Generic dialog requested: no further processing */
			String genericDialog;
			// A generic dialog request returns true before any error headers are examined.
			if (TextUtil.isNotBlank(genericDialog = getHeaderValue(connection, responseHeaders, "YJ-GenericDialog")) && TextUtil.parseBoolean(genericDialog)) {
				return true;
			}

			/* If error is notified, exit and propagate error*/
			String errorCode;
			if (TextUtil.isNotBlank(errorCode = getHeaderValue(connection, responseHeaders, "YJ-ErrorCode"))) {
								
				String errorMessage; /* Base64-encoded UTF-8 */
				if (TextUtil.isNotBlank(errorMessage = getHeaderValue(connection, responseHeaders, "YJ-ErrorMessage"))) { 	
					errorMessage = new String(TextUtil.decodeBase64(errorMessage), "UTF-8");
				}
				
				String errorLevel = getHeaderValue(connection, responseHeaders, "YJ-ErrorLevel");
				// Level "0" with an agent only shows a notice and the method returns false; any
				// other level, or no agent, throws with the decoded message or else the code.
				if (errorLevel != null && errorLevel.equals("0") && agent != null) {
					agent.showNotice(errorMessage);
				} else {
					throw new SyncException(TextUtil.format(Messages.SERVER_ERROR, TextUtil.isNotBlank(errorMessage) ? errorMessage : errorCode));
				}
			}
		} catch (IOException e) {
			// Read or decoding failures here become a SyncException without a cause.
			throw new SyncException(Messages.RESPONSE_READ_ERROR);
		}	
		
		return false;
	}
	
	public final InputStream sendData(String command, String target, byte[] data) throws SyncException {
		return sendChunked(command, target, data, data.length);
	}
	
	/**
	 * A packet size of 0 sends everything in one piece. Otherwise the count is rounded up: length
	 * 2500 with size 1000 gives 3 pieces at offsets 0, 1000 and 2000 with lengths 1000, 1000 and
	 * 500.
	 */
	public final InputStream sendChunked(String command, String target, byte[] data, int length) throws SyncException {
		
		long chunkSize;
		if ((chunkSize = SyncSettings.getPacketSize()) == 0) {
			chunkSize = length;
		}
		long chunkCount = length < chunkSize ? 1 : (length / chunkSize + (length % chunkSize != 0 ? 1 : 0));
		long chunkOffset = 0;
		for (int i = 0; i < chunkCount; ++i) {
			try {				

				checkSuspended();
				
				// Each piece uses its own connection, so the previous one is closed first.
				closeConnection();
										
				chunkOffset = i * chunkSize;
				
				/* Chunking headers */				
				if (chunkCount > 1) {
					
					// Piece headers are added only when there is more than one piece; the status
					// value is always "0".
					putHeader("YJ-ChunkedDataStatus", "0");
					putLongHeader("YJ-ChunkedDataOffset", chunkOffset);
					putLongHeader("YJ-ChunkedDataTotal", length);
				}
									
				// Content-Length is this piece's size, not the total.
				putLongHeader("Content-Length", (int)(chunkSize < (length - chunkOffset) ? chunkSize : (length - chunkOffset)));
				
				/* Open an output stream and send the header */
				openPostStream(SyncSettings.getServerUrl(), command, target);			

				/* Send this chunk */
				outputStream.write(data, (int)chunkOffset, (int)(chunkSize < (length - chunkOffset) ? chunkSize : (length - chunkOffset))); 

				// Closing sends the piece; checkResponse then requires status 200 before the next
				// piece is sent.
				outputStream.close();				
				
				// The last piece's connection stays open, so the stream returned at the end reads
				// the response to that piece.
				checkResponse(false, null);
				
			} catch (IOException e) {
				closeConnection();
				throw new SyncException(TextUtil.format(Messages.OPEN_IO_ERROR, "POST"), e); 
			}
		}
		
		/* Length and piece headers belong to this body only, not to later requests */
		headers.remove("Content-Length");
		headers.remove("YJ-ChunkedDataStatus");
		headers.remove("YJ-ChunkedDataOffset");
		headers.remove("YJ-ChunkedDataTotal");
		
		// Checked once more so a suspend after the last piece aborts before the response is read.
		checkSuspended();
		
		return openInputStream();
	}
	
	/**
	 * Close errors are only printed; the finally block always resets the fields and response code
	 * so the next request starts fresh.
	 */
	public final void closeConnection() {
		try {
		
			if (connection != null) {
				connection.close();
			}
			
			if (inputStream != null)
				inputStream.close();
				
			if (outputStream != null)
				outputStream.close();
			
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
		
			responseCode = -1;
		
			connection  = null;
			inputStream = null;
			outputStream = null;
		}
	}
	
	/**
	 * Returns null when no connection is open; account and redirect headers are applied before the
	 * lookup.
	 */
	public final String getHeader(String header) throws SyncException {
		if (connection == null) {
			return null;
		} else {
			processRedirectHeaders();
			try {			
				return connection.getHeaderField(header);
			} catch (IOException e) {
				throw new SyncException(Messages.HEADER_READ_ERROR, e);
			}
		}
	}
	
	public final String getContentType() throws SyncException {
		if (connection == null) {
			return null;
		} else {
			processRedirectHeaders();
			return connection.getType();
		}
	}
	
	/**
	 * Returns 0 when no connection is open.
	 */
	public final long getContentLength() 
	throws SyncException {
		if (connection == null) {
			return 0;
		} else {
			processRedirectHeaders();
			return connection.getLength();
		}
	}

	/**
	 * The next request is sent with neither a session ID nor a cookie.
	 */
	public static void clearSession() {
		cookie = null;
		sessionId = null;
	}
	
	/**
	 * The next checkSuspended call in any instance throws an abort exception until resume is
	 * called.
	 */
	public static void suspend() {
		suspended = true;
	}
	
	public static void resume() {
		suspended = false;
	}
	
	public static void checkSuspended() throws EventListException {
		if (suspended) {
			throw new EventListException(Messages.ABORTED);
		}
	}

	/**
	 * Returns null when the document ends, the first step fails, or the root has no attributes or
	 * lacks headers=true as its first attribute. Otherwise it maps each element inside
	 * headers-list from its first attribute to its second. Read errors are logged and give null.
	 */
	public static Hashtable readHeaders(TagReader in) throws SyncException {
		try {
			
			/* Check if the server response contain further notifications */
			try {
				in.next();
			} catch (SyncProtocolException e) {
				return null;
			}
			if (in.eventType == XmlPullParser.END_DOCUMENT) {
				return null;
			}
			
			/* Check for the root element */
			try {			
				AbstractSyncSession.seekTag(in, "YJSync");
				in.require(XmlPullParser.START_TAG, null, "YJSync");
			} catch (SyncProtocolException e) {
				throw new SyncException("wrong response type");
			}
			
			// Only the first attribute of the root is examined.
			if (in.attributeCount == 0) {
				return null;
			}
	
			/* Check if there is anything to process */
			String name;
			String value = null;
			if ((name = in.getAttributeName(0)) != null && name.equals("headers")) {
				value = in.getAttributeValue(0);
			}
			
			if (!TextUtil.parseBooleanOr(value, false)) {
				return null;
			} 
			
			Hashtable headers = new Hashtable();
			
			AbstractSyncSession.seekTag(in, "headers-list");
			in.require(XmlPullParser.START_TAG, null, "headers-list");
			
			/* Retrieve the header */
			while (AbstractSyncSession.advanceTo(in, "headers-list")) {
				// Attributes are taken by position: first the name, second the value; elements
				// missing either are skipped.
				String header = in.getAttributeValue(0);
				String content = in.getAttributeValue(1);
				if (header != null && content != null) {
					headers.put(header, content);
				}
				in.next();
			}			
			
			// Steps past the closing headers-list tag so the caller continues after it.
			if (in.name.equals("headers-list")) {
				in.nextTag();
			}
			
			return headers;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SyncProtocolException e) {
			agent.logError(e);
		} catch (IOException e) {
			agent.logError(e);
		}
		return null;
	}
	
	/**
	 * With a map the connection is never consulted and the key must match exactly; a header read
	 * error gives null.
	 */
	private static String getHeaderValue(HttpConnection connection, Hashtable headers, String key) {
		String value = null;
		if ((headers != null)) {
			value = (String)headers.get(key);
		} else try {
			value = connection.getHeaderField(key);
		} catch (Exception e) {
			return null;
		}
		return value;
	}
}
