/*
 * Drives the running program through the emulator helpers: menu commands, keys, typed text and
 * waits on conditions. The tests run in name order because they share the "bookmarks" record store
 * and the screen stack. Test a needs an empty store, b leaves only "My robin", and c builds its
 * pages on that row. Each of the first three returns to the "Nature" list, and d works on the
 * store alone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bookmarks saved from a record, listed, opened and deleted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		startToMainList();
	}

	/**
	 * Types the name into the form's input line, bookmarks it, and waits until the form's status
	 * equals the expected text.
	 */
	private static void bookmark(String name, String status) throws Exception {
		FormScreen form = (FormScreen) current();
		command("Input");
		enter(name);
		// OK on the text box puts the form back on the display, so Bookmark must wait for that to
		// reach the form.
		await("the form", () -> current() == form);
		command("Bookmark");
		await(status, () -> status.equals(field(form, "status")));
	}

	/** Deletes the selected row of the bookmarks, answering the question. */
	private static void delete(int rowsAfter) throws Exception {
		command("Delete");
		await("the question", () -> hasCommand("Yes"));
		command("Yes");
		await("the bookmarks again", () -> !hasCommand("Yes") && rows().length == rowsAfter);
	}

	@Test
	public void a_noBookmarksShowAnEmptyList() throws Exception {
		command("Bookmarks");
		await("the bookmarks", () -> rows().length == 0);
		command("Back");
		awaitList("Nature");
	}

	@Test
	public void b_saveListOpenAndDelete() throws Exception {
		openRobin();
		// A one-letter name gets the min_search text, and it never shows among the listed
		// bookmarks.
		bookmark("x", Resources.getString("min_search"));
		bookmark("My robin", "Bookmarked Successfully");
		// A second save under the same name is refused, so "My robin" is listed once.
		bookmark("My robin", "Bookmark name already exist.");
		command("Next");
		awaitRecord("Blackbird");
		bookmark("My blackbird", "Bookmarked Successfully");
		command("Home");
		awaitList("Nature");

		command("Bookmarks");
		awaitList("My robin");
		assertArrayEquals(new String[] {"My robin", "My blackbird"}, rows());
		open("My blackbird");
		awaitRecord("Blackbird");
		command("Back");
		awaitList("My robin");
		key(Canvas.DOWN);
		// Delete acts on the selected row, so the selection must reach the second row first.
		await("the second row", () -> PageScreen.navigator.getSelectedIndex() == 1);
		delete(1);
		assertArrayEquals(new String[] {"My robin"}, rows());
		command("Back");
		awaitList("Nature");
	}

	@Test
	public void c_deletingTheOnlyRowOfTheLastPageShowsThePageBefore() throws Exception {
		BookmarkStore store = new BookmarkStore();
		// With "My robin" these make ten rows: nine on the first page plus "More...", and "Bird 9"
		// alone after it.
		for (int i = 1; i <= 9; i++) {
			store.add("program", "10" + i, "Bird " + i);
		}
		store.close();
		command("Bookmarks");
		awaitList("My robin");
		open("More...");
		awaitList("Bird 9");
		assertArrayEquals(new String[] {"Bird 9"}, rows());
		delete(9);
		assertEquals("My robin", rows()[0]);
		assertEquals("Bird 8", rows()[8]);
		command("Back");
		awaitList("Nature");
	}

	@Test
	public void d_storeRoundTrip() throws Exception {
		BookmarkStore store = new BookmarkStore();
		// The comma is gone from the name read back.
		store.add("program", "120", "Eagle, of prey");
		store.add("program", "121", "Falcon");
		Vector<?> all = store.getBookmarks();
		// Earlier tests' bookmarks come first, so the eagle is second from the end.
		StoredRecord eagle = (StoredRecord) all.elementAt(all.size() - 2);
		assertEquals("Eagle of prey", eagle.getName());
		assertEquals("120", eagle.getRecordId());
		store.delete(eagle);
		all = store.getBookmarks();
		StoredRecord last = (StoredRecord) all.lastElement();
		assertEquals("Falcon", last.getName());
		assertEquals("121", last.getRecordId());
		for (int i = 0; i < all.size(); i++) {
			assertTrue(!((StoredRecord) all.elementAt(i)).getName().startsWith("Eagle"));
		}
		store.close();
	}
}
