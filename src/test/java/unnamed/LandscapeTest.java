package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import mobi.calrero.MobiViewer;

/** The start on a screen wider than high: the alert, and a key exits. */
public class LandscapeTest {

	@Test
	public void aWideScreenShowsTheAlertAndAKeyExits() throws Exception {
		MobiViewer viewer = start("--resizableDevice", "220", "176");
		assertEquals("This application will not work in this mode.", field(current(), "alertMessage"));
		key(Canvas.FIRE);
		await("the end", () -> destroyed(viewer));
	}
}
