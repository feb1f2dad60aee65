/*
 * Draws one image centred on a white canvas and, on any key, puts the given form back on the
 * display of the record screen's viewer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a record's image; any key returns to the record's form.
 */
public final class ImageScreen extends Canvas {

	private Image image;
	private RecordScreen screen;
	private FormScreen form;

	public ImageScreen(Image image, RecordScreen screen, FormScreen form) {
		this.image = image;
		this.screen = screen;
		this.form = form;
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The anchor is the image's centre at the canvas centre, so an image larger than the
		// screen is cut evenly on each side.
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	protected final void keyPressed(int keyCode) {
		screen.viewer.getDisplay().setCurrent(form);
	}
}
