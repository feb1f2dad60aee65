package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a whole answer with kXML and then gives its values one by one: nextEvent returns 2 for
 * each element that holds no other element, with its name and text, and 1 at the end.
 */
public final class XmlParser {

	private KXmlParser parser = new KXmlParser();
	private InputStream input;
	private String encoding;
	private Vector names = new Vector();
	private Vector texts = new Vector();
	private int next = 0;
	private String name;
	private String text;

	public final void setInput(InputStream is, String encoding) {
		input = is;
		this.encoding = encoding;
	}

	public final void parse() throws IOException, ProcessingException {
		StringBuffer buffer = null;
		try {
			parser.setInput(input, encoding);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					buffer = new StringBuffer();
				} else if (event == XmlPullParser.TEXT && buffer != null) {
					buffer.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG && buffer != null) {
					// only an element with no element inside it holds a value
					names.addElement(parser.getName());
					texts.addElement(buffer.toString());
					buffer = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new ProcessingException(e.getMessage(), 3);
		}
	}

	public final int nextEvent() throws IOException {
		if (next >= names.size()) {
			name = null;
			text = null;
			return 1;
		}
		name = (String) names.elementAt(next);
		text = (String) texts.elementAt(next);
		next++;
		return 2;
	}

	public final String getName() {
		return name;
	}

	public final String getText() {
		return text;
	}

	public final void close() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
		input = null;
	}
}
