package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shows the rows of a list page. A row goes to the page's onEvent, Back to onCommand(5) and each
 * menu entry of the page to onCommand with its code, except search (21): the list asks for the
 * search text and sends it through onEvent in search mode. A message shows until a key, and a
 * closed page asks its question (subState 1 update, 2 exit, 3 delete) before it acts.
 */
public final class ListScreen extends Canvas implements CommandListener {

	public static int scrollPos = 0;
	/** The first row on screen. */
	public static int scrollOffset = 0;
	public int scrollMode = 0;
	public boolean reloadNeeded = false;

	private String[] items;
	private PageScreen page;
	private int selected = 0;
	private boolean progress = false;
	private String searchText = "";
	private TextBox searchBox;
	private Vector codes = new Vector();
	static final Command yesCommand = new Command(Resources.getString("yes"), Command.OK, 1);
	static final Command noCommand = new Command(Resources.getString("no"), Command.CANCEL, 1);
	private static final Command backCommand = new Command(PageScreen.backLabel, Command.BACK, 1);

	public ListScreen(String[] items, PageScreen page) {
		setCommandListener(this);
		setItems(items);
		setPage(page);
	}

	public final void setItems(String[] items) {
		this.items = (items == null) ? new String[0] : items;
		selected = 0;
		scrollOffset = 0;
		progress = false;
		repaint();
	}

	public final void setPage(PageScreen page) {
		this.page = page;
		refresh();
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final int getItemCount() {
		return items.length;
	}

	public final String getSearchText() {
		return searchText;
	}

	/** Shows the page's commands, or the question of a closed page, and paints again. */
	public final void refresh() {
		codes = setCommands(this, page, codes, ListPage.pageOffset > 9 || !page.viewer.history.isEmpty());
		repaint();
	}

	public final void redraw() {
		repaint();
	}

	public final void clear() {
		items = new String[0];
		repaint();
	}

	public final void reset() {
		selected = 0;
		scrollOffset = 0;
	}

	public final void dismiss() {
		dismissMessage();
		repaint();
	}

	public final void goBack() {
		page.onCommand(5);
	}

	public final void showMessage(String message) {
		AppState.dialog = message;
		repaint();
	}

	public final void setProgress(boolean visible, boolean indeterminate) {
		progress = visible;
		repaint();
	}

	protected final void showNotify() {
		resume(page);
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(TextStyles.bodyFont);
		for (int i = scrollOffset; i < items.length; i++) {
			drawRow(g, items[i], i == selected, (i - scrollOffset) * rowHeight(), getWidth());
		}
		if (progress) {
			drawBox(g, Resources.getString("loading"), getWidth(), getHeight());
		}
		drawMessage(g, page, getWidth(), getHeight());
	}

	protected final void keyPressed(int keyCode) {
		if (dismissMessage() || page.isClosed()) {
			repaint();
			return;
		}
		int action = getGameAction(keyCode);
		int rows = getHeight() / rowHeight();
		if (action == UP && selected > 0) {
			selected--;
		} else if (action == DOWN && selected < items.length - 1) {
			selected++;
		} else if (action == FIRE && items.length > 0) {
			page.onCommand(0);
		}
		if (selected < scrollOffset) {
			scrollOffset = selected;
		} else if (selected >= scrollOffset + rows) {
			scrollOffset = selected - rows + 1;
		}
		repaint();
	}

	public final void commandAction(Command c, Displayable d) {
		dismissMessage();
		if (d == searchBox) {
			page.viewer.getDisplay().setCurrent(this);
			if (c.getCommandType() == Command.OK) {
				searchText = searchBox.getString();
				AppState.searchMode = true;
				page.onEvent(0);
				AppState.searchMode = false;
			}
		} else if (c == yesCommand || c == noCommand) {
			answer(page, selected, c == yesCommand);
			refresh();
		} else if (code(c, codes) == 21) {
			searchBox = askText(Resources.getString("search"), searchText, this, page);
		} else {
			page.onCommand(code(c, codes));
		}
	}

	/**
	 * Puts the page's menu, and Back if asked, on a screen, or Yes and No while the page is
	 * closed. Returns the commands each followed by its code.
	 */
	static Vector setCommands(Displayable d, PageScreen page, Vector old, boolean back) {
		for (int i = 0; i < old.size(); i += 2) {
			d.removeCommand((Command) old.elementAt(i));
		}
		d.removeCommand(yesCommand);
		d.removeCommand(noCommand);
		Vector commands = new Vector();
		if (page.isClosed()) {
			d.addCommand(yesCommand);
			d.addCommand(noCommand);
			return commands;
		}
		if (back) {
			commands.addElement(backCommand);
			commands.addElement(Integer.toString(5));
			d.addCommand(backCommand);
		}
		for (int i = 0; i < page.menuLabels.size(); i++) {
			// a page shown again may list an entry twice
			if (commands.indexOf(page.menuCommands.elementAt(i)) != -1) {
				continue;
			}
			Command c = new Command((String) page.menuLabels.elementAt(i), Command.SCREEN, i + 2);
			commands.addElement(c);
			commands.addElement(page.menuCommands.elementAt(i));
			d.addCommand(c);
		}
		return commands;
	}

	/** The code of a command of the page's menu, or -1. */
	static int code(Command c, Vector commands) {
		int i = commands.indexOf(c);
		return (i == -1) ? -1 : Integer.parseInt((String) commands.elementAt(i + 1));
	}

	/** Carries out or drops what a closed page asked. */
	static void answer(PageScreen page, int row, boolean yes) {
		byte subState = page.subState;
		page.closed = false;
		page.subState = 0;
		if (!yes) {
			return;
		}
		switch (subState) {
			case 1:
				page.viewer.openUrl(page);
				break;
			case 2:
				page.viewer.exit();
				break;
			case 3:
				page.onAction(row);
				break;
		}
	}

	/** Restarts the page when the application comes back from a pause. */
	static void resume(PageScreen page) {
		if (page.viewer.resumed) {
			page.viewer.resumed = false;
			page.onPause();
			page.restart();
		}
	}

	/** Closes an open message; false when none was open. */
	static boolean dismissMessage() {
		boolean open = AppState.dialog != null || AppState.pendingMessage != null;
		AppState.dialog = null;
		AppState.pendingMessage = null;
		return open;
	}

	static int rowHeight() {
		return TextStyles.bodyFont.getHeight() + 4;
	}

	/** Draws a row of a list, highlighted when it is selected. */
	static void drawRow(Graphics g, String text, boolean selected, int y, int width) {
		if (selected) {
			g.setColor(0x3366cc);
			g.fillRect(0, y, width, rowHeight());
		}
		g.setColor(selected ? 0xffffff : 0x000000);
		g.drawString(text == null ? "" : text, 4, y + 2, Graphics.TOP | Graphics.LEFT);
	}

	/** Shows a text box holding text, whose OK command takes the given label. */
	static TextBox askText(String label, String text, CommandListener listener, PageScreen page) {
		TextBox box = new TextBox(label, text, 64, TextField.ANY);
		box.addCommand(new Command(label, Command.OK, 1));
		box.addCommand(new Command(PageScreen.backLabel, Command.BACK, 1));
		box.setCommandListener(listener);
		page.viewer.getDisplay().setCurrent(box);
		return box;
	}

	/** Draws the open message, or the question of a closed page. */
	static void drawMessage(Graphics g, PageScreen page, int width, int height) {
		String message = (AppState.dialog != null) ? AppState.dialog : AppState.pendingMessage;
		if (message == null && page.isClosed()) {
			switch (page.subState) {
				case 1:
					message = Resources.getString("update_prompt") + " " + page.getTitle();
					break;
				case 2:
					message = Resources.getString("exit_prompt");
					break;
				case 3:
					message = Resources.getString("delete_prompt");
					break;
			}
		}
		if (message != null) {
			drawBox(g, message, width, height);
		}
	}

	/** Draws text wrapped in a box across the middle of the screen. */
	static void drawBox(Graphics g, String text, int width, int height) {
		Font font = TextStyles.bodyFont;
		Vector lines = new Vector();
		TextLineWrapper wrapper = new TextLineWrapper(text, width - 16, new Vector(), new Vector(), new Vector());
		while (wrapper.hasMoreElements()) {
			lines.addElement(wrapper.nextElement());
		}
		int boxHeight = lines.size() * font.getHeight() + 12;
		int top = (height - boxHeight) / 2;
		g.setColor(0x000000);
		g.fillRoundRect(4, top, width - 8, boxHeight, 10, 10);
		g.setColor(0xffcc99);
		g.drawRoundRect(4, top, width - 8, boxHeight, 10, 10);
		g.setColor(0xffffff);
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), width / 2, top + 6 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}
}
