package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What a record answer holds beside its title: the text, the style marks of the text, its bullets,
 * its image and the records it links. Marks, bullets and links come as comma lists: markStarts,
 * markEnds and markCodes give each styled span, bullets the positions of its bullets, links the
 * ids of the linked records and linkNames their names.
 */
public final class Markers {

	/** The ids of the linked records, or null when there are none. */
	public Vector items;
	Vector names;
	final String text;
	final Vector starts;
	final Vector ends;
	final Vector codes;
	final Vector bullets;
	final String image;
	/** The position in items of the first link on the page shown. */
	int first = 0;

	public Markers(Hashtable params) {
		text = (String) params.get("data");
		image = (String) params.get("image");
		starts = list(params, "markStarts");
		ends = list(params, "markEnds");
		codes = list(params, "markCodes");
		bullets = list(params, "bullets");
		if (params.get("links") != null) {
			items = list(params, "links");
			names = list(params, "linkNames");
		}
	}

	private static Vector list(Hashtable params, String key) {
		Object value = params.get(key);
		if (!(value instanceof String) || ((String) value).length() == 0) {
			return new Vector();
		}
		return new CommaList((String) value);
	}

	public final Vector getItems() {
		return items;
	}

	/**
	 * The names of up to nine links from position start, with "More..." after them when more
	 * follow.
	 */
	final String[] page(int start) {
		int end = Math.min(start + 9, items.size());
		String[] page = new String[end - start + (end < items.size() ? 1 : 0)];
		for (int i = start; i < end; i++) {
			page[i - start] = (String) names.elementAt(i);
		}
		if (end < items.size()) {
			page[page.length - 1] = "More...";
		}
		return page;
	}

	/**
	 * Shows a page of the links from position start on the record's form.
	 */
	public final void loadPage(int start, RecordScreen screen) {
		first = start;
		screen.setTitles(page(start));
		// The record's answer is held already, so the screen is shown without a fetch.
		boolean reloading = screen.reloading;
		screen.reloading = true;
		screen.showScreen();
		screen.reloading = reloading;
	}
}
