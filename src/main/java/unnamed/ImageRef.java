/*
 * Pairs an Image with a short id and mutable flags starting at 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageRef {
	final short id;
	final Image image;
	short flags = 0;
	
	public ImageRef(short id, Image image) {
		this.id = id;
		this.image = image;
	}
}
