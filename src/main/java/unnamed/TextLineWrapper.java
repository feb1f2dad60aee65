package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Each nextElement returns one wrapped line and rebuilds getResult with that line's "code|start"
 * style segments.
 */
public final class TextLineWrapper implements Enumeration 
{	
	private String text;
	private short lineStart = 0;		// Inicio de la porción que se está revisando.
	private short position;				// Fin de la porción que se está revisando.
	private short maxWidth;		    	// Ancho máximo
	private Vector result;
	private boolean markerFlag = false;
	private Vector markerIndexes = new Vector();
	private Font currentFont = null;
	private Font previousFont = null;
	private boolean inSpan = false;
	private short activeIndex = 0;
	private short foundIndex = 0;
	private Vector limits = new Vector();
	/**
	 * Static, so it holds the offset reached by whichever wrapper ran last.
	 */
	public static short totalOffset = 0;
	private Vector fontCodes = new Vector();
	private short baseOffset = 0;
	private byte listCount = 0;
	private boolean numbered = false;

	public TextLineWrapper(String text, int maxWidth, Vector markerTags, Vector markerLimits, Vector fontCodes)
	{		
		this.text = text;
		this.maxWidth = (short) maxWidth;
		// Fails here with NullPointerException when text is null.
		text.length();
		this.markerIndexes = markerTags;
		this.limits = markerLimits;
		this.fontCodes = fontCodes;
	}

	public final boolean hasMoreElements() {

		// Position is reset to 0 after each line, so this is true while any text remains.
		if (position < text.length()) {
			return true;
		} else {
			return false;
		}
	}

	public final Object nextElement()	
	{
		try	{	
			short lastSpace = -1;
			short i = 0;	// Índice dentro del ciclo for()
			int xSize = 0;
			boolean noSegmentAdded = true;
			byte numberIndent = 0;
			short segmentStart = 0;	// Inicio del último segmento de estilo o viñeta
	
			result = new Vector();
	
			for (i = 0; i < text.length(); i++) {
				/* Cargar señal de viñeta */
				if (BulletMarks.positions.indexOf(i + baseOffset + "") != -1) { // Bullet (viñeta).
					markerFlag = true;
					segmentStart = i;
					currentFont = TextStyles.bodyFont;
					xSize += currentFont.stringWidth(text.substring(i, i + 1));
				/* Determinar qué fuente se está manejando */
				} else if (markerIndexes.indexOf(i + baseOffset + "") != -1 || inSpan == true) { // Encontrado en marcadores sustitutos.
					foundIndex = (short) markerIndexes.indexOf(i + baseOffset + "");
					if (foundIndex != -1) { // Inicio de un código de fuente.
						inSpan = true;
						activeIndex = foundIndex;
						currentFont = fontForCode(Byte.parseByte((String)
								fontCodes.elementAt(activeIndex)));
						segmentStart = i;
					} else {
						// Si se afectó un caracter, y coincide en posición
						// con etiqueta de fin de estilo, entonces..
						if (i + baseOffset >= Integer.parseInt((String) 
															   limits.elementAt(activeIndex))) {
							// A closing code 5 span counts a numbered item. For example, "abc "
							// before i with listCount 1 gives indent 3-1=2, and whitespace alone
							// gives -2.
							if (currentFont.equals(fontForCode((byte) 5))) {
								numbered = true;
								listCount++;
								if (text.substring(0, i).trim().length() == 0) {
									numberIndent = -2;
								} else {	
									numberIndent = (byte) (trimTrailing(text.substring(0, i)).length() - (String.valueOf(listCount).length()));
								}
							}
							
							inSpan = false;
							segmentStart = i;
						}
					}
					xSize += currentFont.stringWidth(text.substring(i, i + 1));
					
				/* Cargar fuente, viñeta y tamaño */
				} else {
					currentFont = TextStyles.bodyFont;
					if (BulletMarks.positions.indexOf(i + baseOffset + "") != -1) { // Bullet (viñeta).
						markerFlag = true;
						segmentStart = i;
					}
					xSize += currentFont.stringWidth(text.substring(i, i + 1));
				}

				// A segment is emitted on a font change, a bullet or a pending number, and in that
				// priority inside addSegment.
				if (currentFont.equals(previousFont) == false || markerFlag == true || 
					numbered == true) {
					// Agregar segmento cada vez que cambie fuente o coma viñeta,
					// o cuando deba llevarse a cabo la segmentación numerada.
					if (numbered == false) {
						addSegment(currentFont, segmentStart);
					} else { 
						addSegment(currentFont, numberIndent);
					}
					noSegmentAdded = false;
				}
				
				previousFont = currentFont;
				/* Determinar donde seccionar el texto (i.e. espacios o signos) */
				if (text.charAt(i) == ' ' || text.charAt(i) == '-' ||
					text.charAt(i) == '_' || text.charAt(i) == '/' || 
					text.charAt(i) == ':' || text.charAt(i) == '.' || 
					text.charAt(i) == '@') { 
					lastSpace = i;
				}
								
				if (text.charAt(i) == '\n') {	// Tope encontrado
					lastSpace = i;
					break;
				} 
				
				// Se deja un margen de 10 respecto al ancho máximo.
				if (xSize < maxWidth - 10) {
					continue;
				} else {
					/*
					 * Si el inicio del último segmento es posterior al
					 * último espacio, entonces seccionar desde ese inicio.
					 */
					if (segmentStart > lastSpace)
						lastSpace = segmentStart;
					break;
				}
			}
			
			// The loop ran to the end of the text, so the rest of it is the last line.
			if (i >= (text.length() - 1)) {
				position = i;
			} else { // Aún quedan caracteres sin revisar
				// Position is still 0 here, so this means no break character was seen and the line
				// is cut at i.
				if (lastSpace < position) {
					/* 
					 * El último espacio antes del inicio de línea, entonces 
					 * truncar en punto de afectación actual.
					 */
					position = i;
				} else if (lastSpace < i) {
					/*
					 * Si el último espacio es menor que la última ruptura,
					 * está a la mitad de palabra, entonces seccionar en el
					 * último espacio sólo si cabe completa la siguiente
					 * palabra; si no, en el punto actual.
					 */
					int nextSpace;
					if ((nextSpace = text.indexOf(" ", lastSpace)) != -1 && 
						currentFont.stringWidth(text.substring(lastSpace, nextSpace)) <= 
						maxWidth - 10) {
						position = lastSpace;
					} else {
						position = i;
					}
				} else {
					position = lastSpace;
				}
			}

			// Adds a null element so every line has at least one segment entry.
			if (noSegmentAdded) {
				addSegment(null, 0);
			}
						
			String line = text.substring(lineStart, position);
			lineStart = position;
			
			// Drops one leading space or newline at the cut, and counts it in position so
			// baseOffset stays absolute.
			if (text.length() > lineStart && 
				(text.charAt(lineStart) == ' ' || text.charAt(lineStart) == '\n')) {
				position++;
				lineStart++;
			}
			
			// The remaining text is rebased to start at 0, and baseOffset carries the absolute
			// offset.
			text = text.substring(lineStart);
			baseOffset += position;
			totalOffset = baseOffset;
			lineStart = 0;
			position = 0;
			
			return line;
		} catch (IndexOutOfBoundsException e) {
			throw new NoSuchElementException(e.getMessage());
		} catch (Exception e) {
			throw new NoSuchElementException(e.getMessage());
		}
	}

	/**
	 * Codes outside 1 to 5 return null.
	 */
	static Font fontForCode(byte code) {
		Font font = null;
		switch (code) {
		case 0x01:
			font = TextStyles.bodyFont;
			break;
		case 0x02:
			font = TextStyles.altFont;
			break;
		case 0x03:
			font = TextStyles.emphasisFont;
			break;
        case 0x04:
			font = TextStyles.highlightFont;
			break;
		case 0x05:
			font = TextStyles.numberFont;
			break;
		}
		return font;
	}

	/**
	 * The caller first rules out whitespace-only input, which would run this loop past the start.
	 */
	private static String trimTrailing(String string) {
		// Utility function to remove trailing spaces from a string.
		String trimmed = string;
		while (trimmed.substring(trimmed.length() - 1).equals(" ")) {
				trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}

	/**
	 * A start of -2 forces the numbered form; 7 marks a bullet and 8 a number, and the other codes
	 * match fontForCode.
	 */
	private void addSegment(Font font, int startPosition) {
		String segment = null;
		if (startPosition == -2) {
			segment = "8|" + startPosition;
			numbered = false;
		} else if (font == null) {
			segment = null;
		} else if (numbered == true) {
			segment = "8|" + startPosition;
			numbered = false;
		} else if (markerFlag == true) {
			segment = "7|" + startPosition;
			markerFlag = false;
		} else if (font.equals(TextStyles.emphasisFont)) {
			segment = "3|" + startPosition;
		} else if (font.equals(TextStyles.bodyFont)) {
			segment = "1|" + startPosition;
		} else if (font.equals(TextStyles.altFont)) {
			segment = "2|" + startPosition;
		} else if (font.equals(TextStyles.highlightFont)) {
			segment = "4|" + startPosition;
		} else if (font.equals(TextStyles.numberFont)) {
			segment = "5|" + startPosition;
		}
		result.addElement(segment);
	} 

	/**
	 * Only the segments for the most recent line are kept, because each call replaces the vector.
	 */
	public final Vector getResult() {
		return result;
	}
}
