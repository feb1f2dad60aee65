package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import mobi.calrero.MobiHelper;

/**
 * Shows a record: its title, its text wrapped through TextLineWrapper in the styles its markers
 * give, the names of its links, and under them the input line and the status. Menu entries go to
 * the record screen's onCommand with their code, and a link to onCommand(15) with its action: 4
 * opens it, 1 shows the next page of links and 5 moves the selection.
 */
public final class FormScreen extends Canvas implements CommandListener, Runnable {

	/** Set when the input line has been edited. */
	public static boolean dirty = false;
	/** Set when there is no next record; the form then leaves as Back does. */
	public boolean closing = false;
	public String formData;
	/** The position in the record's links of the selected link. */
	public int selectedIndex = 0;

	private RecordScreen screen;
	private Markers results;
	private String title;
	/** The link rows: the titles given, or else the first page of the record's links. */
	private String[] titles;
	private String input = "";
	private String status;
	private Vector lines = new Vector();
	private Vector segments = new Vector();
	private int action = 0;
	private int selection = 0;
	private int pending = 0;
	private int scroll = 0;
	private int savedScroll = 0;
	private int savedSelection = 0;
	private boolean progress = false;
	private TextBox inputBox;
	private Vector codes = new Vector();
	private final Command nextCommand = new Command(Resources.getString("next"), Command.SCREEN, 1);
	private final Command inputCommand = new Command(Resources.getString("input"), Command.SCREEN, 1);
	private final Command imageCommand = new Command(Resources.getString("image"), Command.SCREEN, 1);

	public FormScreen(String data, Markers results, RecordScreen screen, String title, String[] titles) {
		setCommandListener(this);
		update(data, results, screen, title, titles);
	}

	public final void update(String data, Markers results, RecordScreen screen, String title, String[] titles) {
		this.screen = screen;
		this.results = results;
		this.title = title;
		this.titles = (titles == null && results.getItems() != null) ? results.page(results.first) : titles;
		// A record drawn again from history has its text in its markers only.
		formData = (data != null) ? data : results.text;
		status = null;
		progress = false;
		scroll = 0;
		selection = 0;
		selectedIndex = results.first;
		wrap();
		refresh();
	}

	private void wrap() {
		lines.removeAllElements();
		segments.removeAllElements();
		if (formData == null) {
			return;
		}
		BulletMarks.positions = results.bullets;
		TextLineWrapper wrapper = new TextLineWrapper(formData, AppState.width - 8, results.starts, results.ends, results.codes);
		int number = 0;
		while (wrapper.hasMoreElements()) {
			lines.addElement(wrapper.nextElement());
			Vector line = wrapper.getResult();
			for (int i = 0; i < line.size(); i++) {
				String segment = (String) line.elementAt(i);
				// a numbered item takes its number here
				if (segment != null && segment.startsWith("8|")) {
					line.setElementAt(segment + "|" + (++number), i);
				}
			}
			segments.addElement(line);
		}
	}

	/** Shows the commands and paints again; a closing form leaves as Back does. */
	public final void refresh() {
		if (closing) {
			closing = false;
			screen.resetBusy(false);
			screen.onCommand(5);
			return;
		}
		codes = ListScreen.setCommands(this, screen, codes, true);
		removeCommand(nextCommand);
		removeCommand(inputCommand);
		removeCommand(imageCommand);
		if (!screen.isClosed()) {
			codes.addElement(nextCommand);
			codes.addElement(Integer.toString(1));
			addCommand(nextCommand);
			addCommand(inputCommand);
			if (results.image != null) {
				addCommand(imageCommand);
			}
		}
		repaint();
	}

	public final String getText() {
		return input;
	}

	public final void setStatus(String status) {
		this.status = status;
		repaint();
	}

	public final int getAction() {
		return action;
	}

	public final void setAction(int action) {
		this.action = action;
	}

	/** The link row that the selection moves to. */
	public final int getSelection() {
		return pending;
	}

	public final void select(int row) {
		selection = row;
		selectedIndex = results.first + row;
		int top = rowTop(row);
		if (top < scroll) {
			scroll = top;
		} else if (top + ListScreen.rowHeight() - scroll > viewHeight()) {
			scroll = top + ListScreen.rowHeight() - viewHeight();
		}
		repaint();
	}

	public final void storeState() {
		savedScroll = scroll;
		savedSelection = selection;
	}

	public final void apply() {
		select(savedSelection);
		scroll = savedScroll;
	}

	public final void setProgress(boolean busy, boolean simple) {
		progress = busy;
		repaint();
	}

	/** Fetches the record's image and shows it. */
	public final void run() {
		Image image = MobiHelper.loadRemoteImage(results.image);
		if (image != null) {
			screen.showImage(image);
		}
	}

	protected final void showNotify() {
		ListScreen.resume(screen);
	}

	private int lineHeight() {
		return TextStyles.bodyFont.getHeight() + 2;
	}

	private int viewHeight() {
		return getHeight() - 2 * lineHeight() - 6;
	}

	/** The top of a line of the text from the top of the record. */
	private int lineTop(int line) {
		return TextStyles.emphasisFont.getHeight() + 4 + line * lineHeight();
	}

	/** The top of a link row from the top of the record. */
	private int rowTop(int row) {
		return lineTop(lines.size()) + row * ListScreen.rowHeight();
	}

	protected final void paint(Graphics g) {
		int width = getWidth();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, getHeight());
		g.setClip(0, 0, width, viewHeight());
		g.setColor(0x000000);
		g.setFont(TextStyles.emphasisFont);
		g.drawString(title == null ? "" : title, 2, 2 - scroll, Graphics.TOP | Graphics.LEFT);
		Font font = TextStyles.bodyFont;
		for (int i = 0; i < lines.size(); i++) {
			font = drawLine(g, (String) lines.elementAt(i), (Vector) segments.elementAt(i), font, lineTop(i) - scroll);
		}
		g.setFont(TextStyles.bodyFont);
		for (int i = 0; titles != null && i < titles.length; i++) {
			ListScreen.drawRow(g, titles[i], i == selection, rowTop(i) - scroll, width);
		}
		g.setClip(0, 0, width, getHeight());
		int y = viewHeight() + 2;
		g.setColor(0x000000);
		g.drawString(status == null ? "" : status, 2, y, Graphics.TOP | Graphics.LEFT);
		g.drawRect(1, y + lineHeight(), width - 3, lineHeight() + 1);
		g.drawString(Resources.getString("input") + ": " + input, 3, y + lineHeight() + 1, Graphics.TOP | Graphics.LEFT);
		if (progress) {
			ListScreen.drawBox(g, Resources.getString("loading"), width, getHeight());
		}
		ListScreen.drawMessage(g, screen, width, getHeight());
	}

	/**
	 * Draws one wrapped line run by run: each "code|start" segment starts a run in the font of its
	 * code, 7 a bullet, and "8|position|number" draws an item's number. Returns the font the line
	 * ends in, which the next line starts with.
	 */
	private Font drawLine(Graphics g, String line, Vector lineSegments, Font font, int y) {
		int x = 2;
		int from = 0;
		for (int i = 0; i < lineSegments.size(); i++) {
			String segment = (String) lineSegments.elementAt(i);
			if (segment == null) {
				continue;
			}
			CommaList parts = new CommaList(segment.replace('|', CommaList.separator()));
			int code = Integer.parseInt(parts.getString(0));
			int start = Math.min(Math.max(0, Integer.parseInt(parts.getString(1))), line.length());
			if (code == 8) {
				g.setFont(TextStyles.numberFont);
				g.drawString(parts.getString(2) + ".", 2 + TextStyles.bodyFont.stringWidth(line.substring(0, start)), y, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			x = drawRun(g, line.substring(from, Math.max(from, start)), font, x, y);
			from = Math.max(from, start);
			font = (code == 7) ? TextStyles.bodyFont : TextLineWrapper.fontForCode((byte) code);
			if (code == 7) {
				g.fillArc(x + 1, y + font.getHeight() / 2 - 2, 4, 4, 0, 360);
			}
		}
		drawRun(g, line.substring(from), font, x, y);
		return font;
	}

	private static int drawRun(Graphics g, String text, Font font, int x, int y) {
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		return x + font.stringWidth(text);
	}

	protected final void keyPressed(int keyCode) {
		if (ListScreen.dismissMessage() || screen.isClosed()) {
			repaint();
			return;
		}
		int game = getGameAction(keyCode);
		int rows = (titles == null) ? 0 : titles.length;
		boolean rowsShown = rows > 0 && rowTop(0) - scroll < viewHeight();
		if (game == FIRE && rows == 0) {
			screen.onCommand(0);
		} else if (game == FIRE) {
			// The tenth row is "More...", which shows the next page of links.
			setAction(selection == 9 ? 1 : 4);
			screen.onCommand(15);
		} else if (rowsShown && ((game == DOWN && selection < rows - 1) || (game == UP && selection > 0))) {
			pending = selection + ((game == DOWN) ? 1 : -1);
			setAction(5);
			screen.onCommand(15);
		} else if (game == DOWN || game == UP) {
			int bottom = Math.max(0, rowTop(rows) - viewHeight());
			scroll = Math.max(0, Math.min(bottom, scroll + ((game == DOWN) ? lineHeight() : -lineHeight())));
			repaint();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		ListScreen.dismissMessage();
		if (d == inputBox) {
			if (c.getCommandType() == Command.OK) {
				input = inputBox.getString();
				dirty = true;
			}
			screen.viewer.getDisplay().setCurrent(this);
		} else if (c == inputCommand) {
			inputBox = ListScreen.askText(Resources.getString("input"), input, this, screen);
		} else if (c == imageCommand) {
			new Thread(this).start();
		} else if (c == ListScreen.yesCommand || c == ListScreen.noCommand) {
			ListScreen.answer(screen, selection, c == ListScreen.yesCommand);
			refresh();
		} else {
			screen.onCommand(ListScreen.code(c, codes));
		}
	}
}
