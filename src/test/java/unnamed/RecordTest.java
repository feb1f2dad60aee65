/*
 * Checks, on one running MobiViewer, the layout a FormScreen builds for a record, paging with Next
 * and Back, links between records, the image screen, and the line breaking of TextLineWrapper. The
 * tests run in name order, so c_recordImage runs before d_wrapperBreaks; a and b return to the
 * main list, c ends on the Robin form, and d uses no screens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A record's styled text, next and back, linked records and the image. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		startToMainList();
	}

	@Test
	public void a_styledTextNextAndBack() throws Exception {
		FormScreen robin = openRobin();
		// A clone is kept so the later comparison sees Robin's lines as first shown, whatever the
		// vector holds by then.
		Vector<?> robinLines = (Vector<?>) ((Vector<?>) field(robin, "lines")).clone();
		assertTrue(robinLines.toString(), robinLines.contains("It sings all year:"));
		String segments = field(robin, "segments").toString();
		// The segments' text form must contain each of these pieces, which pins the styled layout
		// of the Robin text as the stub sends it.
		for (String segment : new String[] {"3|4", "2|", "4|", "7|0", "8|-2|1", "8|-2|2"}) {
			assertTrue(segment + " in " + segments, segments.contains(segment));
		}

		command("Next");
		FormScreen form = awaitRecord("Blackbird");
		Vector<?> blackbirdLines = (Vector<?>) ((Vector<?>) field(form, "lines")).clone();
		command("Next");
		awaitRecord("Song thrush");
		command("Next");
		// no next record: the form leaves as Back does
		form = awaitRecord("Blackbird");
		// The Blackbird form shown again holds the same lines as when it was first built.
		assertEquals(blackbirdLines, field(form, "lines"));
		command("Back");
		form = awaitRecord("Robin");
		assertEquals(robinLines, field(form, "lines"));
		command("Back");
		awaitList("Robin");

		// Scans the whole request log since the program started: exactly three record requests,
		// each with drm=1 and cpid=100, and every uid equal to the one before it.
		Matcher uid = Pattern.compile("POST /record.mobi .*").matcher(requests);
		String sent = null;
		int count = 0;
		while (uid.find()) {
			String request = uid.group();
			assertTrue(request, request.contains("drm=1") && request.contains("cpid=100"));
			// Keeps only the uid value, up to the next ampersand or the end of the line.
			String id = request.replaceAll(".*uid=([^&]*).*", "$1");
			assertTrue(sent == null || sent.equals(id));
			sent = id;
			count++;
		}
		assertEquals(3, count);
		// The uid sent must equal record 1 of the drm store, opened without creating it, so the
		// program must have made the store.
		RecordStore drm = RecordStore.openRecordStore("drm", false);
		assertEquals(sent, new String(drm.getRecord(1)));
		drm.closeRecordStore();
		command("Home");
		awaitList("Nature");
	}

	@Test
	public void b_linkedRecords() throws Exception {
		openBirds();
		open("Birds of prey");
		awaitList("Eagle");
		open("Eagle");
		FormScreen eagle = awaitRecord("Eagle");
		assertArrayEquals(new String[] {"Falcon", "Robin"}, (String[]) field(eagle, "titles"));
		key(Canvas.DOWN);
		// selectedIndex is read straight off the form; one DOWN moves from Falcon to Robin.
		await("the selection on Robin", () -> eagle.selectedIndex == 1);
		key(Canvas.FIRE);
		awaitRecord("Robin");
		command("Back");
		awaitRecord("Eagle");
		command("Home");
		awaitList("Nature");

		// a record with no text shows its links first, nine to a page
		open("Next");
		awaitList("Travel");
		open("Cooking");
		awaitList("Baking");
		open("Baking");
		awaitList("Bread");
		open("Bread");
		awaitList("Sourdough");
		open("Sourdough");
		FormScreen sourdough = awaitRecord("Sourdough");
		// With more than nine links the tenth title is More..., so nine DOWN presses from the
		// first link reach it.
		assertEquals("More...", ((String[]) field(sourdough, "titles"))[9]);
		for (int i = 0; i < 9; i++) {
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
		await("the second page of links", () -> "Blue tit".equals(((String[]) field(current(), "titles"))[0]));
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		awaitRecord("Starling");
		command("Back");
		FormScreen back = awaitRecord("Sourdough");
		// Back from a record reached on the second page of links restores that page on the
		// Sourdough form.
		assertArrayEquals(new String[] {"Blue tit", "Starling", "Sparrow"}, (String[]) field(back, "titles"));
		command("Home");
		awaitList("Nature");
	}

	/**
	 * Collects every line a TextLineWrapper yields for the text at the given width, with empty
	 * vectors as its other three arguments.
	 */
	private static Vector<Object> wrap(String text, int width) {
		Vector<Object> lines = new Vector<>();
		TextLineWrapper wrapper = new TextLineWrapper(text, width, new Vector<>(), new Vector<>(), new Vector<>());
		while (wrapper.hasMoreElements()) {
			lines.add(wrapper.nextElement());
		}
		return lines;
	}

	@Test
	public void d_wrapperBreaks() {
		BulletMarks.positions = new Vector<>();
		// a text that fits is one line, its last word kept
		assertEquals(Arrays.asList("The wren is tiny."), wrap("The wren is tiny.", 200));
		// a new line ends a line, and a last one ends the text
		assertEquals(Arrays.asList("one", "two"), wrap("one\ntwo\n", 200));
		// a narrow width breaks at the last space that fits
		int width = TextStyles.bodyFont.stringWidth("The wren is") + 12;
		// The width is that of The wren is plus 12, too little for a space and tiny to join it, so
		// the text breaks at spaces into three lines.
		assertEquals(Arrays.asList("The wren is", "tiny but", "loud."), wrap("The wren is tiny but loud.", width));
		// a last line of one character is kept
		assertEquals(Arrays.asList("The wren is", "x"), wrap("The wren is x", width));
		assertEquals(Arrays.asList("x"), wrap("x", 200));
		// a word wider than the line is cut
		Vector<Object> cut = wrap("Nightingales", TextStyles.bodyFont.stringWidth("Night") + 10);
		assertEquals("Nightingales", String.join("", cut.toArray(new String[0])));
		assertTrue(cut.size() > 1);
	}

	@Test
	public void c_recordImage() throws Exception {
		FormScreen robin = openRobin();
		command("Image");
		await("the image", () -> current() instanceof ImageScreen);
		// The image request carries 100, the same number the Robin record request sent.
		assertTrue(requests.toString().contains("GET /images/100.png"));
		// A key on the image screen returns to the same Robin form object.
		key(Canvas.FIRE);
		await("the form again", () -> current() == robin);
	}
}
