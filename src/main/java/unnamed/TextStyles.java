package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of a record's text by style code: 1 body, 2 alt, 3 emphasis, 4 highlight, 5 number.
 * Each must differ from the others, since the wrapper tells the styles apart by their font.
 */
public final class TextStyles {

	public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font altFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	public static final Font emphasisFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font highlightFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	public static final Font numberFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
