/*
 * Starts the stub with a copy of the catalog whose titleId entry differs, so the main list answer
 * offers an update. MicroEmulator's messages are collected through a Message listener registered
 * before the program starts, and accepting the update must raise the message for a platform
 * request of the update address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** A main list answer that offers an update. */
public class UpdateTest {

	@Test
	public void acceptingTheUpdateHandsItsAddressToThePlatform() throws Exception {
		String catalog = new String(Files.readAllBytes(Paths.get("stubs/catalog.txt")), "UTF-8");
		File changed = new File("target/update-catalog.txt");
		Files.write(changed.toPath(), catalog.replace("titleId|PRG1", "titleId|PRG2").getBytes("UTF-8"));
		Vector<String> requested = new Vector<>();
		// Registered before start so the message raised by Yes is caught; only each message's text
		// is kept.
		Message.addListener((level, title, text, throwable) -> requested.add(text));
		startStub(changed.getPath());
		startProgram();
		throughSplash();
		String url = "http://127.0.0.1:8765/update/Program.jad";
		await("the update question", () -> hasCommand("Yes"));
		// The question is a page screen whose title holds the update address.
		assertEquals(url, ((PageScreen) field(current(), "page")).getTitle());
		command("Yes");
		String request = "MIDlet requests that the device handle the following URL: " + url;
		await("the platform request", () -> requested.contains(request));
	}
}
