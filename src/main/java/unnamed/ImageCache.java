package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Remote images by their path, kept for the life of the application.
 */
public final class ImageCache {

	private static Hashtable images = new Hashtable();

	public static Image get(String path) {
		return (Image) images.get(path);
	}

	/**
	 * A download that failed gives no image, and that is reported as an IOException.
	 */
	public static void put(String path, Image image) throws IOException {
		if (image == null) {
			throw new IOException("no image for " + path);
		}
		images.put(path, image);
	}
}
