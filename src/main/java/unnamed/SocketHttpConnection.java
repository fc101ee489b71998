/*
 * Implements HttpConnection by sending HTTP/1.0 requests over a raw socket. The caller sets url,
 * method and headers, writes any body into the in-memory buffer returned by openOutputStream, then
 * calls getResponseCode. While no socket is open, that call connects, sends the request and reads
 * the whole response, and openInputStream then serves the stored body from memory. Header names
 * are lowercased on store and on lookup. close resets both buffers and closes the socket, so the
 * next getResponseCode starts a new exchange.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class SocketHttpConnection
implements HttpConnection {
	
	private String contentType = "application/octet-stream,text/plain";
	/**
	 * Must contain "://", then the host, then a slash, because getHost and getPort cut the string
	 * at those marks.
	 */
	public String url = "";
	private String requestMethod;
	private int responseCode = 0;
	private String responseMessage;
	private Hashtable requestHeaders = new Hashtable();
	private Hashtable responseHeaders = new Hashtable();
	public SocketConnection socket = null;
	public OutputStream socketOut = null;
	public InputStream socketIn = null;
	public ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
	public byte[] responseBody;
	public SyncAgent syncAgent;
	/**
	 * Reused by readLine; a line longer than 1024 bytes makes it throw.
	 */
	public byte[] lineBuffer = new byte[1024];
	
	public SocketHttpConnection(SyncAgent syncAgent) {
		this.syncAgent = syncAgent;
	}
	
	public final void close() {
		this.requestBody.reset();
		this.responseBody = null;
		try { if (this.socketIn != null) { this.socketIn.close(); this.socketIn = null; } } catch (Throwable t) { }
		try { if (this.socketOut != null) { this.socketOut.close(); this.socketOut = null; } } catch (Throwable t) { }
		try { if (this.socket != null) { this.socket.close(); this.socket = null; } } catch (Throwable t) { }
	}
	
	/**
	 * responseCode is reset to 0 so that readResponse, which returns early when a code is already
	 * set, reads the new response. When the host has no port, the value from getPort is appended.
	 */
	private void connect()
	throws IOException {
		this.socket = null;
		this.responseCode = 0;
		try {
			this.socket = (SocketConnection) Connector
					.open(("socket://" + getHost() + (getHost().indexOf(':') < 0 ? ":" + getPort() : "")),
					Connector.READ_WRITE, true);
			// disable the send delay
			this.socket.setSocketOption(SocketConnection.DELAY, 0);
		} catch (Throwable e) {
			this.socket = null;
			e.printStackTrace();
			throw new IOException(e.getMessage() + getHost());
		}
		
		try {
			this.socketOut = this.socket.openOutputStream();
			this.socketIn = this.socket.openInputStream();
		} catch (IOException e) {
			// If either stream fails to open, close releases whatever was opened, and then the
			// error is rethrown.
			this.close();
			throw e;
		}
	}

	public final long getDate() throws IOException {
		return 0;
	}
	
	public final void setRequestMethod(String method) throws IOException {
		this.requestMethod=method;
	}
	
	public final void setRequestProperty(String key, String value)
	throws IOException {
		this.requestHeaders.put(key.toLowerCase(), value);
    }
	
	public final String getEncoding() {
		return null;
	}
	
	public final long getExpiration() throws IOException {
		return 0;
	}
	
	public final String getFile() {
		return null;
	}
	
	public final String getHeaderField(String name) throws IOException {
		return (String)this.responseHeaders.get(name.toLowerCase());
	}
	
	public final String getHeaderField(int n) throws IOException {
		return null;
	}
	
	public final long getHeaderFieldDate(String name, long def) throws IOException {
		return 0;
	}
	
	/**
	 * Like several queries here, this returns a fixed value and ignores the default given.
	 */
	public final int getHeaderFieldInt(String name, int def) throws IOException {
		return 0;
	}
	
	public final String getHeaderFieldKey(int n) throws IOException {
		return null;
	}
	
	public final String getHost() {
		int sep = this.url.indexOf("://") + 3;
		return this.url.substring(sep, this.url.indexOf('/', sep));
	}
	
	/**
	 * Parses the digits between the colon after the host and the next slash, so a host part h:8080
	 * gives 8080. With no port, that colon is not found, the parse fails and 80 is returned.
	 */
	public final int getPort() {
		try {
			int sep = this.url.indexOf("://") + 3;
			sep = this.url.indexOf(':', sep + 1);
			return Integer.parseInt(this.url.substring(sep + 1, this.url.indexOf('/', sep)));
		} catch(Exception e) {
			return 80;
		}
	}
	
	public final long getLastModified() throws IOException {
		return 0;
	}
	
	public final long getLength() {
		// A missing or non-numeric content-length gives -1, which readBody treats as reading until
		// the connection closes.
		try { return Long.parseLong(getHeaderField("content-length")); } catch (Exception e) { return -1; }
	}
	
	public final String getProtocol() {
		return "HTTP/1.0";
	}
	
	public final String getQuery() {
		return this.url;
	}
	
	public final String getRef() {
		return null;
	}
	
	public final String getRequestMethod() {
		return this.requestMethod;
	}
	
	public final String getRequestProperty(String key) {
		return null;
	}
	
	/**
	 * The full exchange runs only while socket is null; later calls return the stored code.
	 * readResponse calls back into this method, and that call just returns the code because
	 * connect has set socket by then.
	 */
	public final int getResponseCode() throws IOException {
		if (this.socket == null) {
			this.connect();
			this.sendRequest();
			this.readResponse();
		}
		return this.responseCode;
	}
	
	public final String getResponseMessage() throws IOException {
		return this.responseMessage;
	}
	
	public final String getType() {
		return this.contentType;
	}
	
	public final String getURL() {
		return this.url;
	}
	
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}
	
	public final InputStream openInputStream() throws IOException {
		if (this.responseBody == null)
			throw new IOException("Input is closed");
		return new ByteArrayInputStream(responseBody);
	}
	
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.openOutputStream());
	}
	
	public final OutputStream openOutputStream() throws IOException {
		if (this.requestBody == null)
			throw new IOException("Output is closed");
		return this.requestBody;
	}
	
	private void sendRequest()
	throws IOException {
		// write request line
		String line=this.requestMethod+ " " + this.url + " " + "HTTP/1.0" + "\r\n";
		this.socketOut.write(line.getBytes());

		// write request headers
		this.requestHeaders.put("content-length", Integer
				.toString(this.requestBody.size()));
		// content-length has just been set from the buffer size, replacing any caller value.
		// Headers go out in Hashtable enumeration order, which is unspecified.
		Enumeration keys=this.requestHeaders.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			line=key+":"+((String)this.requestHeaders.get(key))+"\r\n";
			this.socketOut.write(line.getBytes());
		}
		line="\r\n";
		this.socketOut.write(line.getBytes());
		
		// Only POST sends the body, in writes of at most 30720 bytes; 70000 bytes go out as 30720,
		// 30720 and 8560. The buffer is then reset. For other methods the buffer is not sent, but
		// content-length still reports its size.
		if (this.requestMethod.equals("POST")) {
			// write request body
			long length=this.requestBody.size();
			int index=0;
			byte[] buffer=this.requestBody.toByteArray();
			while (index<length) {
				int partSize=(int)(length-index);
				if (partSize>30720) {
					partSize=30720;
				}
				this.socketOut.write(buffer,index,partSize);
				index=index+partSize;
			}
			this.requestBody.reset();
		}
	}

	private void readResponse()
	throws IOException {
		if (responseCode != 0) {
			return;
		}
		
		// read response status line
		readStatusLine();
		
		// Headers and body are read only for HTTP 200. For any other code responseBody stays null,
		// and openInputStream throws.
		if (getResponseCode() == HTTP_OK) {
			// read response headers
			readHeaders();
			
			// read response body
			readBody();
		}
		
	}
	
	private void readHeaders() throws IOException {
		String line = "";
		// Stops at the empty line that ends the headers, or at end of stream. Values are trimmed,
		// and a line with nothing after its colon is skipped.
		while ((line = readLine()) != null && line.length() > 0) {
			int sep = line.indexOf(':');
			if (sep + 1 < line.length()) {
				String key = line.substring(0, sep);
				String val = line.substring(sep + 1).trim();
				this.responseHeaders.put(key.toLowerCase(), val);
			}
		}
	}
	
	private void readBody() throws IOException {
		// read response body
		int read = 0;
		long length = this.getLength();
		if (length == -1) {
			this.responseBody = new byte[1024];
			int pos = 0;
			while ((read = this.socketIn.read()) != -1) {
				// The buffer doubles when full: the 1025th byte copies the first 1024 into a
				// 2048-byte array.
				if (pos == this.responseBody.length) {
					// no content length given: grow the buffer as needed
					byte[] larger = new byte[pos * 2];
					System.arraycopy(this.responseBody, 0, larger, 0, pos);
					this.responseBody = larger;
				}
				this.responseBody[pos++] = (byte) (read & 0xff);
			}
			// keep only the bytes received
			byte[] body = new byte[pos];
			System.arraycopy(this.responseBody, 0, body, 0, pos);
			this.responseBody = body;
		} else {
			if (length < 0 || length > Integer.MAX_VALUE) {
				throw new IOException("Invalid content length: " + length);
			}
			// grow with the data actually received rather than the announced length
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			long remaining = length;
			// Reads exactly length bytes in pieces of at most 1024, so no byte past the body is
			// consumed. An early end of stream throws.
			while (remaining > 0) {
				int want = (remaining < chunk.length) ? (int) remaining : chunk.length;
				read = this.socketIn.read(chunk, 0, want);
				if (read == -1) {
					throw new IOException("Unexpected end of response body");
				}
				body.write(chunk, 0, read);
				remaining -= read;
			}
			this.responseBody = body.toByteArray();
		}
	}
	
	private void readStatusLine() throws IOException {
		String line = "";
		while (true) {
			// line starts empty, so the loop reads at least one line, and it skips lines that name
			// neither HTTP/1.0 nor HTTP/1.1.
			if (isStatusLine(line)) {
				break;
			}
			line = this.readLine();
			if (line == null) {
				throw new IOException("Connection closed before the status line");
			}
		}
		line = line.trim();
		try {
			// Assumes the line begins with the version. For "HTTP/1.1 200 OK", characters 8 to 12
			// give 200 and the rest gives OK. A parse failure sets the code to -1 and leaves
			// responseMessage as it was.
			this.responseCode = Integer.parseInt(line.substring(8, 12).trim());
			this.responseMessage = line.substring(12).trim();
		} catch (Throwable t) {
			this.responseCode = -1;
			return;
		}
	}
	
	private static boolean isStatusLine(String line) {
		return line != null
				&& ((line.indexOf("HTTP/1.1") != -1)
						|| (line.indexOf("HTTP/1.0") != -1));
	}

	/**
	 * Reads bytes up to a newline or end of stream and trims them, which also removes the carriage
	 * return. Returns null only when the stream ends before any byte is read. The bytes are
	 * decoded with the platform default charset.
	 */
	private String readLine() throws IOException {		
		int datum;
		int index = 0;
		while (true) {
			try {
				datum = this.socketIn.read();
			} catch (IOException e1) {
				this.syncAgent.logError(e1);
				throw e1;
			}
			if (datum == -1) // EOF
			{
				if (index == 0) {
					return null;
				}
				break;
			}
			if (datum == '\n') {
				break;
			}

			if (index == lineBuffer.length) {
				throw new IOException("Response line too long");
			}
			lineBuffer[index++] = (byte) (datum & 0xff);
		}
		return new String(this.lineBuffer, 0, index).trim();
	}

}
