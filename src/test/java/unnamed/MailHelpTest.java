/*
 * Sends the Robin record by mail through the stub and opens the help and about pages, on one
 * running MobiViewer, in name order. The stub writes mail to Emulator.outbox, which startStub
 * deletes first, so the file read here holds only this run's output.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A record sent to a friend, and the help and about pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailHelpTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		startToMainList();
	}

	/**
	 * Input opens a text box for the address; the form must be shown again before Friend is
	 * chosen, and the form's status field then reports the outcome.
	 */
	private static void send(FormScreen form, String address, String status) throws Exception {
		command("Input");
		enter(address);
		await("the form", () -> current() == form);
		command("Friend");
		await(status, () -> status.equals(field(form, "status")));
	}

	@Test
	public void a_sendARecordToAFriend() throws Exception {
		FormScreen robin = openRobin();
		// A one-letter address gets the same message as a too short search.
		send(robin, "b", Resources.getString("min_search"));
		send(robin, "friend@example.org", "Email sent");
		String mail = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
		assertTrue(mail, mail.startsWith("To: friend@example.org\nSubject: Robin\n\nRobin\nThe robin is a small bird"));
		// This address ends in the not sent status.
		send(robin, "no address", "Email not sent");
		command("Home");
		awaitList("Nature");
	}

	@Test
	public void b_helpAndAbout() throws Exception {
		command("Help");
		FormScreen help = awaitRecord(Resources.getString("help"));
		// The help text is read from the form, and the request log must hold the POST of the help
		// page.
		assertTrue(((String) field(help, "formData")).startsWith("Choose a row to open it."));
		assertTrue(requests.toString().contains("POST /j2me/help/helpj2me2.5.jsp"));
		command("Back");
		awaitList("Nature");
		command("About");
		FormScreen about = awaitRecord(Resources.getString("about"));
		assertTrue(((String) field(about, "formData")).endsWith("\nProgram"));
		assertTrue(requests.toString().contains("POST /j2me/about/aboutj2me2.5_0.jsp midletname=Program"));
		command("Back");
		awaitList("Nature");
	}
}
