/*
 * Follows one start from the splash to the main list: the splash ignores keys until its slide
 * ends, then moves to a loading state while the four-row main list is requested from
 * mainPage1.mobi.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import mobi.calrero.MobiHelper;

/** The splash, a key, the loading screen and the main list. */
public class StartTest {

	@Test
	public void splashKeyLoadingThenMainList() throws Exception {
		start();
		assertEquals("Program", MobiHelper.titleName);
		SplashScreen splash = (SplashScreen) current();
		key(Canvas.FIRE);
		// A key before the slide ends leaves the state field at 1; after awaitSlide a second key
		// moves it to 3 while the list loads.
		assertEquals("keys wait for the slide", 1, field(splash, "state"));
		awaitSlide(splash);
		key(Canvas.FIRE);
		await("the loading screen", () -> Integer.valueOf(3).equals(field(splash, "state")));
		awaitList("Nature");
		assertArrayEquals(new String[] {"Nature", "History", "Science", "Next"}, rows());
		assertTrue(requests.toString().contains("POST /mainPage1.mobi"));
	}
}
