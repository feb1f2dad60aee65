/*
 * Browses the stub's catalog with one running MobiViewer and checks both the screens reached and
 * the requests the stub logged in Emulator.requests. The tests run in name order, and each returns
 * to the main list starting with Nature, which the next one starts from.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Browsing the lists, paging, back, home, and the main pages 2 and 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		startToMainList();
	}

	/** The request of the given page, the last one sent. */
	private static String lastRequest(String page) {
		// The log is filled line by line by the stub reader thread, each line ending in a newline,
		// so the substring is exactly the newest request line of the page with its parameters.
		String log = requests.toString();
		int at = log.lastIndexOf("POST /" + page);
		assertTrue("no request of " + page, at != -1);
		return log.substring(at, log.indexOf('\n', at));
	}

	@Test
	public void a_browseDownToARecordAndBack() throws Exception {
		open("Nature");
		awaitList("Birds");
		// The line must hold two of these parameters, the first of them followed by an ampersand.
		assertTrue(lastRequest("subjectsMain.mobi").matches(".*(itemId=1&|mainPage=1&).*(itemId=1|mainPage=1).*"));
		open("Birds");
		awaitList("Songbirds");
		assertTrue(lastRequest("categories.mobi").contains("subjectId=10"));
		open("Songbirds");
		awaitList("Robin");
		assertTrue(lastRequest("names.mobi").contains("categoryId=20"));
		// Ten rows: nine names and a More... row as the tenth.
		assertEquals(10, rows().length);
		assertEquals("More...", rows()[9]);

		// The log length before paging; the second page and Back to the first must leave the log
		// untouched.
		int sent = requests.length();
		open("More...");
		awaitList("Blue tit");
		assertArrayEquals(new String[] {"Blue tit", "Starling", "Sparrow"}, rows());
		command("Back");
		awaitList("Robin");
		assertEquals("paging makes no request", sent, requests.length());

		open("Robin");
		awaitRecord("Robin");
		assertTrue(lastRequest("record.mobi").contains("nameId=100"));
		command("Back");
		awaitList("Robin");
		command("Back");
		awaitList("Songbirds");
		command("Back");
		awaitList("Birds");
		command("Back");
		awaitList("Nature");
	}

	@Test
	public void b_backFromARecordReturnsToTheSecondPage() throws Exception {
		openBirds();
		open("Songbirds");
		awaitList("Robin");
		open("More...");
		awaitList("Blue tit");
		open("Sparrow");
		awaitRecord("Sparrow");
		command("Back");
		awaitList("Blue tit");
		command("Home");
		awaitList("Nature");
	}

	@Test
	public void c_mainPagesTwoAndThree() throws Exception {
		// Next is a row of the main list; subjects opened from pages 2 and 3 send mainPage=2 and
		// mainPage=3 to subjectsMain.mobi.
		open("Next");
		awaitList("Travel");
		open("Travel");
		awaitList("Cities");
		assertTrue(lastRequest("subjectsMain.mobi").contains("mainPage=2"));
		command("Back");
		awaitList("Travel");
		open("Next");
		awaitList("Music");
		open("Music");
		awaitList("Instruments");
		assertTrue(lastRequest("subjectsMain.mobi").contains("mainPage=3"));
		command("Back");
		awaitList("Music");
		command("Back");
		awaitList("Travel");
		command("Back");
		awaitList("Nature");
		// After three Backs, History on the first page sends mainPage=1 again.
		open("History");
		awaitList("Ancient times");
		assertTrue(lastRequest("subjectsMain.mobi").contains("mainPage=1"));
	}
}
