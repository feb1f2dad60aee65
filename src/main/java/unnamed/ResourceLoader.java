package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens the resources of the application, each named by its number.
 */
public final class ResourceLoader {

	/**
	 * Returns null when there is no resource of that number.
	 */
	public static InputStream openResource(int number) {
		return ResourceLoader.class.getResourceAsStream("/" + number);
	}

	/**
	 * Returns null when the image can't be read.
	 */
	public static Image loadResourceImage(int number) {
		try {
			return Image.createImage("/" + number);
		} catch (IOException e) {
			return null;
		}
	}
}
