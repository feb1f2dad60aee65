/*
 * Checks XmlParser on answers built in memory: a well-formed answer gives, in document order,
 * event 2 for each element without child elements, with its name and unescaped text, and then
 * event 1, while an element closed by the wrong end tag makes parse throw ProcessingException with
 * code 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The answer's values as XmlRequest reads them, and an answer that can't be processed. */
public class XmlParserTest {

	private static XmlParser parse(String xml) throws Exception {
		XmlParser parser = new XmlParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		parser.parse();
		return parser;
	}

	@Test
	public void eachElementWithoutElementsIsAValue() throws Exception {
		XmlParser parser = parse("<answer>\n  <ids>1</ids>\n  <ids>2</ids>\n  <data>a &amp; b\n c</data>\n  <bullets></bullets>\n</answer>");
		// The expected texts keep the inner newline and spaces, turn &amp; into &, and give an
		// empty string for the empty bullets element.
		String[][] values = {{"ids", "1"}, {"ids", "2"}, {"data", "a & b\n c"}, {"bullets", ""}};
		for (String[] value : values) {
			assertEquals(2, parser.nextEvent());
			assertEquals(value[0], parser.getName());
			assertEquals(value[1], parser.getText());
		}
		// The root answer, which holds elements, gives no value event of its own.
		assertEquals(1, parser.nextEvent());
	}

	@Test
	public void anAnswerThatIsNotXmlCantBeProcessed() throws Exception {
		try {
			parse("<answer><ids>1</answer>");
			fail();
		} catch (ProcessingException e) {
			assertEquals(3, e.code);
		}
	}
}
