/*
 * Drives one running MobiViewer through failed loads, pause and resume, the error handler's
 * message kinds and the exit question, all from the Birds categories list that the class setup
 * opens. The tests run in name order and share the viewer and the emulator's display, so each
 * starts on the screen the one before left: a leaves the list with Songbirds first, b leaves the
 * Robin record, c goes Home and stays on the main list, and d ends the MIDlet. Messages are read
 * through Emulator.message, which prefers AppState.dialog over AppState.pendingMessage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import mobi.calrero.MobiHelper;
import mobi.calrero.MobiViewer;

/** Errors, pause and resume, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

	/**
	 * Shared by all tests, so d can check that the MIDlet is destroyed only after Yes.
	 */
	private static MobiViewer viewer;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Tests a and b begin on the Birds categories list, whose first row is Songbirds.
		viewer = startToMainList();
		openBirds();
	}

	/** Opens a row whose load fails, and checks the message on the list it came from. */
	private static void fails(String row, String message) {
		open(row);
		// The full text is compared, so the message and its code suffix, trailing space included,
		// must match exactly.
		await(message, () -> message.equals(message()));
		// The list the row sits on stays shown, before and after the message closes, so a failed
		// load never replaces it.
		assertEquals("Songbirds", rows()[0]);
		// FIRE closes the message rather than opening the selected row; the wait for null and the
		// unchanged first row below check that.
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);
		assertEquals("Songbirds", rows()[0]);
	}

	@Test
	public void a_errorsShowOnTheListNavigatedBackTo() throws Exception {
		fails("Broken list", Resources.getString("http_unavilable") + "(503) (#5) ");
		// This message is checked literally rather than built from Resources.
		fails("Refused list", "The list is closed. (#4) ");
		// With the stub stopped, even Songbirds, which loads in other tests, fails to connect; the
		// stub is started again so later steps find it.
		stopStub();
		fails("Songbirds", Resources.getString("unable_to_connect") + " (#20) ");
		startStub("stubs/catalog.txt");
		// A timeout of 3 makes Slow list fail without a long wait; it is set back to 90 so later
		// loads in this program are not cut short.
		MobiHelper.loadTimeout = 3;
		fails("Slow list", Resources.getString("server_time_out") + " (#13) ");
		MobiHelper.loadTimeout = 90;
	}

	private static void pauseAndResume() throws Exception {
		// The lifecycle is called directly through the bridge, not through keys, so pause and
		// resume run on the test thread.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
	}

	@Test
	public void b_pauseKeepsTheScreenAndResumeRestartsThePage() throws Exception {
		// The shown list is kept to prove that resume puts up a new screen object rather than the
		// paused one.
		Displayable list = current();
		pauseAndResume();
		await("the list again", () -> current() != list && current() instanceof ListScreen && rows().length > 0);
		assertEquals("Songbirds", rows()[0]);
		// Resume from a list is marked by pendingRestart, resume from a record below by
		// refreshRequested.
		assertTrue(AppState.pendingRestart);

		open("Songbirds");
		awaitList("Robin");
		open("Robin");
		FormScreen form = awaitRecord("Robin");
		pauseAndResume();
		awaitRecord("Robin");
		// A new form object with the same title shows the record was rebuilt, and its Back still
		// leads to the Robin list.
		assertTrue(current() != form);
		assertTrue(AppState.refreshRequested);
		command("Back");
		awaitList("Robin");
		open("Robin");
		awaitRecord("Robin");
	}

	@Test
	public void c_handleErrorMessagesByKind() throws Exception {
		// Home from the Robin record that b left.
		command("Home");
		awaitList("Nature");
		// with no history the message only waits for the screen shown next
		Exception notFound = new javax.microedition.io.ConnectionNotFoundException("no such protocol");
		// Each row pairs with the error at the same index: column 0 is the byte passed to the
		// ListPage constructor and column 1 the exact pendingMessage expected. The two
		// SecurityException cases differ only in that byte, 1 against 5, and get different
		// messages.
		String[][] cases = {
			{"1", Resources.getString("unable_to_process") + " (#3) "},
			{"1", Resources.getString("bad_response") + " (#7) "},
			{"1", Resources.getString("http_not_found") + "(404) (#5) "},
			{"1", Resources.getString("security_error")},
			{"5", Resources.getString("unable_to_connect")},
			{"1", Resources.getString("unable_to_connect")},
			{"1", Resources.getString("TCP_error") + ", Error:" + notFound},
			{"1", Resources.getString("unknown_error")},
		};
		Exception[] errors = {
			new ProcessingException("bad xml", 3),
			new BadResponseException(7),
			new HttpStatusException("Not Found", 404, 0),
			new SecurityException("no"),
			new SecurityException("no"),
			new java.io.IOException("down"),
			notFound,
			new IllegalStateException("odd"),
		};
		for (int i = 0; i < errors.length; i++) {
			// The pages are built by hand and never shown, so handleError is checked per kind
			// without a server; each call must set pendingMessage anew, since the assertion after
			// it sees only its own text.
			ListPage page = new ListPage(Byte.parseByte(cases[i][0]), 0);
			page.setViewer(viewer);
			page.handleError(errors[i]);
			assertEquals(cases[i][1], AppState.pendingMessage);
			assertTrue(page.hasError);
		}
		// One key closes what the cases left, and the main list stays under it unchanged.
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);
		assertEquals("Nature", rows()[0]);
	}

	@Test
	public void d_exitAsksFirst() throws Exception {
		// openRobin starts from the main list that c left.
		FormScreen form = openRobin();
		command("Exit");
		await("the question", () -> hasCommand("Yes"));
		// No returns to the very form that asked, with its own commands back.
		command("No");
		await("the form's commands", () -> hasCommand("Exit"));
		assertTrue(current() == form);
		command("Home");
		awaitList("Nature");
		// The same question from a list: No keeps the MIDlet alive, and only the later Yes
		// destroys it.
		command("Exit");
		await("the question", () -> hasCommand("Yes"));
		command("No");
		await("the list's commands", () -> hasCommand("Exit"));
		assertFalse(destroyed(viewer));
		command("Exit");
		await("the question", () -> hasCommand("Yes"));
		command("Yes");
		await("the end", () -> destroyed(viewer));
	}
}
