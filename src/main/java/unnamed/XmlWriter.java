package unnamed;

import java.io.IOException;
import java.io.Writer;

import org.kxml2.io.KXmlSerializer;

/**
 * kXML2 serializer that can also write markup verbatim.
 */
public final class XmlWriter extends KXmlSerializer {
	private Writer out;

	public void setOutput(Writer writer) {
		super.setOutput(writer);
		out = writer;
	}

	/**
	 * Writes s without escaping, after closing a pending start tag.
	 */
	public void rawText(String s) throws IOException {
		super.text("");
		out.write(s);
	}
}
