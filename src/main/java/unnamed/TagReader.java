package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull reader over kXML2. Event numbers are XmlPull's: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG,
 * 4 TEXT. next() does not report whitespace-only text. The public fields mirror the current event;
 * name is interned, so element names may be compared by reference.
 */
public final class TagReader {
	private final KXmlParser parser = new KXmlParser();

	public int eventType;
	public int type;
	public String name;
	public int attributeCount;

	public TagReader() {
	}

	public void setInput(Reader reader) throws SyncProtocolException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
		update(XmlPullParser.START_DOCUMENT);
	}

	public int next() throws SyncProtocolException, IOException {
		try {
			int t;
			while ((t = parser.next()) == XmlPullParser.TEXT && parser.isWhitespace()) {
			}
			return update(t);
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	public int nextTag() throws SyncProtocolException, IOException {
		try {
			return update(parser.nextTag());
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	public String nextText() throws SyncProtocolException, IOException {
		try {
			String text = parser.nextText();
			update(XmlPullParser.END_TAG);
			return text;
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Steps from the root start tag to its first child tag; inside the root it stays put.
	 */
	public void enter() throws SyncProtocolException, IOException {
		if (parser.getDepth() <= 1)
			nextTag();
	}

	/**
	 * A null namespace or name matches any.
	 */
	public void require(int type, String namespace, String name) throws SyncProtocolException {
		try {
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw wrap(e);
		} catch (IOException e) {
			throw new SyncProtocolException(null, this, e);
		}
	}

	public int getEventType() throws SyncProtocolException {
		return eventType;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return parser.getText();
	}

	public String getAttributeValue(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public String getAttributeName(int index) {
		return parser.getAttributeName(index);
	}

	public String getPosition() {
		return parser.getPositionDescription();
	}

	private int update(int event) {
		eventType = type = event;
		String n = parser.getName();
		name = n == null ? null : n.intern();
		attributeCount = parser.getAttributeCount();
		return eventType;
	}

	private static SyncProtocolException wrap(XmlPullParserException e) {
		return new SyncProtocolException(e.getMessage(), null, e.getDetail());
	}
}
