package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start with the server down: an empty list shows the message. */
public class StartErrorTest {

	@Test
	public void serverDownAtTheStartShowsTheMessageOnAnEmptyList() throws Exception {
		startProgram();
		throughSplash();
		await("the message", () -> (Resources.getString("unable_to_connect") + " (#20) ").equals(message()));
		assertEquals(0, rows().length);
		key(Canvas.FIRE);
		await("the message closed", () -> message() == null);
	}
}
