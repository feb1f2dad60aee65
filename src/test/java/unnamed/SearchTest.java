/*
 * Runs searches through the stub on one MobiViewer from the Birds categories the setup opens, in
 * name order. From a list, Search asks for the text in a box at once; from a record, the text is
 * typed first through Input and Search then runs it. Too short and empty results show as messages
 * read through Emulator.message, except a too short search from a record, which sets the form's
 * status. Each test leaves the screen the next one starts on: Songbirds first for a to c, the
 * Robin names list for d.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Search from a list and from a record, too short and with no result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		startToMainList();
		openBirds();
	}

	@Test
	public void a_searchFromAListOpensAResultAndComesBack() throws Exception {
		// The results come back as a list of their own, and Back from it returns to the list that
		// searched.
		command("Search");
		enter("black");
		awaitList("Blackbird");
		assertArrayEquals(new String[] {"Blackbird"}, rows());
		// (?s) lets .* cross lines, while [^\n]* keeps search=black on the same request line as
		// search.mobi.
		assertTrue(requests.toString().matches("(?s).*POST /search.mobi [^\n]*search=black.*"));
		open("Blackbird");
		awaitRecord("Blackbird");
		command("Back");
		awaitList("Blackbird");
		command("Back");
		awaitList("Songbirds");
	}

	/** A search with no result shows its message over the list whose first row is given; a key closes it. */
	private static void searchWithNoResult(String firstRow) throws Exception {
		command("Search");
		enter("zebra");
		// The message is awaited first, then the list under it must still be the one given, so a
		// search with no result replaces nothing.
		await("the no result message", () -> Resources.getString("no_search_items_found").equals(message()));
		awaitList(firstRow);
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);
	}

	@Test
	public void b_tooShortOrNoResultFromAList() throws Exception {
		command("Search");
		// One letter with spaces around it is still too short.
		enter(" b ");
		await("the too short message", () -> Resources.getString("min_search").equals(message()));
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);
		assertEquals("Songbirds", rows()[0]);

		searchWithNoResult("Songbirds");
		// the key only closed the message
		assertEquals("Songbirds", rows()[0]);
	}

	@Test
	public void c_searchFromARecord() throws Exception {
		open("Songbirds");
		awaitList("Robin");
		open("Robin");
		FormScreen robin = awaitRecord("Robin");

		command("Input");
		// From a record the too short case shows as the form's status, not as a message.
		enter("a");
		await("the form", () -> current() == robin);
		command("Search");
		await("the too short status", () -> Resources.getString("min_search").equals(field(robin, "status")));

		command("Input");
		enter("zebra");
		await("the form", () -> current() == robin);
		command("Search");
		// The no result case does show a message, over the same Robin form.
		await("the no result message", () -> Resources.getString("no_search_items_found").equals(message()));
		assertTrue(current() == robin);
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);

		command("Input");
		enter("thrush");
		await("the form", () -> current() == robin);
		command("Search");
		// A match becomes a results list, and Back from it later returns to the Robin form it came
		// from.
		awaitList("Song thrush");
		// no result for a search from those results keeps them
		searchWithNoResult("Song thrush");
		open("Song thrush");
		awaitRecord("Song thrush");
		command("Back");
		awaitList("Song thrush");
		command("Back");
		awaitRecord("Robin");
		command("Back");
		awaitList("Robin");
		// Nothing is left open after going back through the results.
		assertNull(message());
	}

	@Test
	public void d_tooShortOnASecondPageKeepsBackAndHome() throws Exception {
		// A too short search on the second page leaves the Back history intact: Blue tit, then the
		// first Robin page, then Songbirds.
		open("More...");
		awaitList("Blue tit");
		command("Search");
		enter("o");
		await("the too short message", () -> Resources.getString("min_search").equals(message()));
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);
		open("Starling");
		awaitRecord("Starling");
		command("Back");
		awaitList("Blue tit");
		command("Back");
		awaitList("Robin");
		command("Back");
		awaitList("Songbirds");
		command("Home");
		awaitList("Nature");
	}
}
