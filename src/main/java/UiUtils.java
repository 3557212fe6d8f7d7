/*
 * Provides static helpers for a MIDP game UI: a full-screen error screen, a letter-by-letter name
 * entry, a vertical menu with an animated cursor, a wrapped scrolling text panel, a high-score
 * table kept in a RecordStore named "HighScores", and a key/value string table read from a
 * resource. Each widget keeps its state in static fields, so only one of each can be active at a
 * time. Each widget is used in the same order: init, then update(keysDown) once per frame, then
 * draw(graphics), then release. Update methods compare the current key mask with the one saved
 * from the previous call, so a held key acts once; scrolling up and down are the exceptions.
 * ensureScoreStore sets scoreCount, which the other high-score methods read.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class UiUtils {
	/**
	 * Negative codes such as this one are mapped by showError to the last message row, the generic
	 * error.
	 */
	public static int ERROR_GENERIC = -1;

	/**
	 * Codes are row indices into ERROR_MESSAGES; rows 3, 4, 6, 7 and 8 have no named constant
	 * here.
	 */
	public static int ERROR_RESOLUTION = 0;
	public static int ERROR_INTRO = 1;
	public static int ERROR_INIT = 2;
	public static int ERROR_RES_LOAD = 5;

	/**
	 * Each string in a row is drawn on its own text line; row 0 spans seven lines, including an
	 * empty spacer line.
	 */
	private static final String[][] ERROR_MESSAGES = new String[][] {
		{ "ERROR 0x0000", "Invalid resolution.", "", "Description:", "The resolution of", "your device is",
				"not supported." },
		{ "ERROR 0x0001", "Intro failed." },
		{ "ERROR 0x0002", "Init failed." },
		{ "ERROR 0x0003", "WMAPI not found." },
		{ "ERROR 0x0004", "Communication error." },
		{ "ERROR 0x0005", "Res load failed." },
		{ "ERROR 0x0006", "Game init failed." },
		{ "ERROR 0x0007", "Level init failed." },
		{ "ERROR 0x0008", "Custom error." },
		{ "ERROR 0xffff", "Generic error." }
	};

	/**
	 * Paints white text on a blue screen, appends errorMessage when it is not null, flushes the
	 * buffer and then calls mainCanvas.waitForKey(true).
	 */
	public static void showError(MainCanvas2 mainCanvas, Graphics graphics, int errorCode, String errorMessage) {
		int width = mainCanvas.getWidth();
		int height = mainCanvas.getHeight();
		// Cancels any translation left by earlier drawing, so that (0,0) is the screen corner
		// again.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0x0000FF);
		graphics.fillRect(0, 0, width, height);
		// Leaves a 2-pixel margin on both sides for the text.
		graphics.setClip(2, 0, width - 4, height);
		graphics.setColor(0xFFFFFF);
		// Any code outside the table, including -1, falls back to the last row, "Generic error."
		if (errorCode < 0 || errorCode >= ERROR_MESSAGES.length) {
			errorCode = ERROR_MESSAGES.length - 1;
		}

		Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineHeight = systemFont.getHeight();
		// Caps the line height at one eighth of the screen height, so at least eight rows fit. For
		// example, a 128-pixel-tall screen caps it at 16.
		if (lineHeight > height / 8) {
			lineHeight = height / 8;
		}

		graphics.setFont(systemFont);
		int line;
		// When the loop ends, line equals the row's string count, so the custom message starts on
		// the next free row.
		for (line = 0; line < ERROR_MESSAGES[errorCode].length; ++line) {
			graphics.drawString(ERROR_MESSAGES[errorCode][line], 2, line * lineHeight, Graphics.TOP | Graphics.LEFT);
		}

		// The custom message follows the error lines, split over as many rows as it needs
		if (errorMessage != null) {
			// Draws the whole string once per row, shifting it left by one clip width each time,
			// so the clip shows a different slice on each row. For example, a 300-pixel string on
			// a 128-pixel-wide screen (124 inside the margins) gives 300/124 = 2, so three rows
			// drawn at x = 2, -122 and -246.
			for (int row = 0; row <= systemFont.stringWidth(errorMessage) / (width - 4); ++row) {
				graphics.drawString(errorMessage, 2 - (width - 4) * row,
						(line + row) * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		mainCanvas.flushGraphics();
		mainCanvas.waitForKey(true);
	}

	/**
	 * Returns only the pieces that end with the delimiter. Text after the last delimiter is
	 * dropped, and empty pieces are kept. For example, "01A$02B$" gives {"01A","02B"}, while
	 * "01A$02B" gives {"01A"}.
	 */
	private static String[] splitString(String string, char delimiter) {
		int count = 0;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == delimiter) {
				count++;
			}
		}
		String[] result = new String[count];
		int lastIndex = 0;
		int resultIndex = 0;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == delimiter) {
				result[resultIndex++] = string.substring(lastIndex, i);
				lastIndex = i + 1;
			}
		}
		return result;
	}

	/**
	 * Scans str one character at a time and measures the text from lineStart up to, but not
	 * including, pos. A line is cut at the last space when it gets too wide, and '\n' or '$' close
	 * a line. A line is stored only when a break character or an overflow closes it, so text after
	 * the last '\n' or '$' that still fits is not returned.
	 */
	public static String[] wrapText(String str, BitmapFont font, int maxWidth) {
		// Fixed scratch buffer: wrapping to more than 150 lines throws
		// ArrayIndexOutOfBoundsException.
		String[] allLines = new String[150];
		int lineStart = 0;
		int copyStart = 0;
		int copyEnd = 0;
		int lastSpace = 0;
		int lineCount = 0;
		int prevSpace = 0;
		int pos;
		for (pos = 0; pos < str.length(); pos++) {
			int width = font.getTextWidth(str.substring(lineStart, pos));
			char charAt = str.charAt(pos);
			// This branch handles ordinary characters, and break characters on a line that still
			// fits. A break character on an overflowing line goes to the else branch below.
			if (charAt != '\n' && charAt != '$' || width <= maxWidth) {
				if (charAt != '\n' && charAt != '$') {
					// On a space past the limit, the line is cut before the previous space. For
					// "THE CAT SAT ON", when only "THE CAT" fits: at pos 11, lastSpace is 7, so
					// indices 0..6 are stored and the next line starts at 8 ("SAT").
					if (charAt == ' ' && width > maxWidth) {
						copyEnd = lastSpace - 1;
						copyStart = lineStart;
						lineStart = lastSpace + 1;
						// If the last space lies at or before the line start, the cut uses
						// prevSpace instead.
						if (copyEnd < copyStart) {
							copyEnd = prevSpace;
							lineStart = prevSpace + 1;
						}
						lastSpace = pos;
					} else if (charAt == ' ') {
						lastSpace = pos;
					} else if (BitmapFont.useSystemFont && width > maxWidth) {
						copyStart = lineStart;
						lineStart = pos - 1;
						copyEnd = pos - 2;
					}
				} else {
					// A break character closes the current line; the text from lineStart up to the
					// character before it is stored.
					if (lineStart != pos - 1) {
						copyEnd = pos - 1;
						copyStart = lineStart;
					} else {
						lineCount++;
					}
					lineStart = pos + 1;
				}
			} else {
				// A break character on a line that is too wide: cut at the last space if it lies
				// inside the line, otherwise hard-cut two characters back. Then rewind pos so the
				// rest is measured again, and the break character is met a second time.
				if (lineStart < lastSpace - 1) {
					copyEnd = lastSpace - 1;
					copyStart = lineStart;
					lineStart = lastSpace + 1;
				} else {
					copyStart = lineStart;
					lineStart = pos - 2;
					copyEnd = pos - 3;
				}
				pos = lineStart;
			}
			// copyEnd doubles as the "line ready" flag: 0 means nothing to store.
			if (copyEnd != 0) {
				allLines[lineCount] = str.substring(copyStart, copyEnd + 1);
				lineCount++;
				copyEnd = 0;
			}
			// prevSpace tracks the latest space seen, and is read when the overflow cut would
			// otherwise be empty.
			if (str.charAt(pos) == ' ') {
				prevSpace = pos;
			}
		}
		String[] out = new String[lineCount];
		System.arraycopy(allLines, 0, out, 0, lineCount);
		System.gc();
		return out;
	}

	/**
	 * Layout: clip x, y, width, height, then translate x and y, but only when calculateTranslate
	 * is true. Pass the result to restoreClip.
	 */
	public static int[] saveClip(Graphics graphics, boolean calculateTranslate) {
		int[] result = new int[calculateTranslate ? 6 : 4];
		if (calculateTranslate) {
			result[4] = graphics.getTranslateX();
			result[5] = graphics.getTranslateY();
		}

		result[0] = graphics.getClipX();
		result[1] = graphics.getClipY();
		result[2] = graphics.getClipWidth();
		result[3] = graphics.getClipHeight();
		return result;
	}

	/**
	 * translate() is relative, so adding the saved value minus the current one restores the
	 * absolute translation. For example, saved 10 and current 4 gives translate(6), which yields
	 * 10. The clip is set afterwards, so it is read in the restored coordinates.
	 */
	public static void restoreClip(Graphics graphics, int[] clip) {
		if (clip.length >= 6) {
			graphics.translate(clip[4] - graphics.getTranslateX(), clip[5] - graphics.getTranslateY());
		}

		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	private static BitmapFont textFont;
	private static int boxX;
	private static int boxY;
	private static int charCount;
	private static int charSpacing;
	private static int boxColor;
	/**
	 * Key mask from the previous updateName call. The -1 set at init has every bit set, so keys
	 * held while the entry opens do nothing until they are released.
	 */
	public static int lastNameKeys;
	public static int nameCursorPos;
	public static int nameCharWidth;
	/**
	 * One slot per character, each a space or 'A'..'Z'.
	 */
	private static char[] nameChars;

	/**
	 * @param x           x position
	 * @param y           y position
	 * @param anchorPoint align mask
	 * @param charCount   number of characters in the name
	 * @param textFont    the font
	 * @param charSpacing spacing between characters
	 * @param color       the color of the cursor box
	 */
	public static void initNameEntry(int x, int y, int anchorPoint, int charCount, BitmapFont textFont,
			int charSpacing, int color) {
		// Store the references and parameters
		UiUtils.textFont = textFont;
		UiUtils.boxX = x;
		UiUtils.boxY = y;
		UiUtils.charCount = charCount;
		UiUtils.charSpacing = charSpacing;
		UiUtils.boxColor = color;

		// Set initial variables
		nameCursorPos = 0;
		// The cell width is the font's widest glyph minus 2, or the width of "M" minus 1 with the
		// system font.
		nameCharWidth = textFont.maxCharWidth - 2;

		if (BitmapFont.useSystemFont) {
			nameCharWidth = textFont.getTextWidth("M") - 1;
		}

		// The array keeps the requested length even when the count is capped to four below. The
		// returned and drawn name then still has that many characters, but the cursor reaches only
		// the first four.
		nameChars = new char[charCount];

		for (int i = 1; i < charCount; i++) {
			nameChars[i] = ' ';
		}

		nameChars[0] = 'A';
		lastNameKeys = -1;

		// The system font allows only four characters
		if (BitmapFont.useSystemFont) {
			// Both the field and the local are set, so the alignment below also uses 4.
			UiUtils.charCount = 4;
			charCount = 4;
		}

		// Calculate text position
		if ((anchorPoint & Graphics.VCENTER) != 0) {
			// Anchoring uses the box size: lineHeight + 2 tall and nameCharWidth * charCount wide,
			// leaving out charSpacing. For example, with 3 cells of 8 pixels and HCENTER at x =
			// 64, boxX = 64 - 13 = 51.
			UiUtils.boxY -= textFont.getLineHeight() / 2 + 1;
		}

		if ((anchorPoint & Graphics.BOTTOM) != 0) {
			UiUtils.boxY -= textFont.getLineHeight() + 2;
		}

		if ((anchorPoint & Graphics.HCENTER) != 0) {
			UiUtils.boxX -= nameCharWidth * charCount / 2 + 1;
		}

		if ((anchorPoint & Graphics.RIGHT) != 0) {
			UiUtils.boxX -= nameCharWidth * charCount + 2;
		}
	}

	/**
	 * @return the entered name when OK is newly pressed, null otherwise
	 */
	public static String updateName(int keysDown) {
		boolean nameEntered = false;

		// ------------------------------------------------------------------------------

		// Up - scroll up
		if ((keysDown & GameCanvas.UP_PRESSED) > (lastNameKeys & GameCanvas.UP_PRESSED)) {
			// Up cycles blank, 'A' to 'Z', then blank again. Down, below, runs the other way: 'A'
			// goes to blank, and blank underflows to 'Z'.
			nameChars[nameCursorPos] = (char) (nameChars[nameCursorPos] == ' ' ? 'A' : nameChars[nameCursorPos] + 1);

			if (nameChars[nameCursorPos] > 'Z') {
				nameChars[nameCursorPos] = ' ';
			}
		}

		// Down - scroll down
		if ((keysDown & GameCanvas.DOWN_PRESSED) > (lastNameKeys & GameCanvas.DOWN_PRESSED)) {
			nameChars[nameCursorPos] = (char) (nameChars[nameCursorPos] == 'A' ? ' ' : nameChars[nameCursorPos] - 1);

			if (nameChars[nameCursorPos] < ' ') {
				nameChars[nameCursorPos] = 'Z';
			}
		}

		// Left - previous character
		if ((keysDown & GameCanvas.LEFT_PRESSED) > (lastNameKeys & GameCanvas.LEFT_PRESSED)) {
			// Moving left from slot 0 wraps to the last slot.
			nameCursorPos--;

			if (nameCursorPos < 0) {
				nameCursorPos = charCount - 1;
			}
		}

		// Right - next character
		if ((keysDown & GameCanvas.RIGHT_PRESSED) > (lastNameKeys & GameCanvas.RIGHT_PRESSED)) {
			nameCursorPos++;

			if (nameCursorPos >= charCount) {
				nameCursorPos = 0;
			} else if (nameChars[nameCursorPos] == ' ') {
				nameChars[nameCursorPos] = nameChars[nameCursorPos - 1];
			}
		}

		// OK button - select name
		if ((keysDown & GameCanvas.FIRE_PRESSED) > (lastNameKeys & GameCanvas.FIRE_PRESSED)) {
			nameEntered = true;
		}

		// ------------------------------------------------------------------------------

		String name = null;

		if (nameEntered) {
			// The name keeps its trailing blanks and always has the full array length.
			name = new String(nameChars);
		}

		lastNameKeys = keysDown;

		return name;
	}

	public static void drawName(Graphics graphics) {
		// Draw the box for current letter
		graphics.setColor(boxColor);
		// The box steps nameCharWidth + charSpacing per slot. The text is drawn as one string, one
		// pixel inside the box origin.
		graphics.fillRect(boxX + (nameCharWidth + charSpacing) * nameCursorPos, boxY, nameCharWidth,
				textFont.getLineHeight() + 2);

		// Draw the text
		textFont.drawText(graphics, new String(nameChars), boxX + 1, boxY + 1, Graphics.TOP | Graphics.LEFT);
	}

	private static BitmapFont menuFont;
	private static AnimatedSprite menuCursor;
	/**
	 * Labels with their two-digit value prefix removed; menuValues holds the parsed values at the
	 * same indices.
	 */
	public static String[] menuLabels;
	public static int menuItemCount;
	public static int[] menuValues;
	public static int menuIndex;
	/**
	 * Index drawn by the last drawMenu call, used to repaint only what changed.
	 */
	public static int lastMenuIndex;
	public static int menuItemHeight;
	public static int menuTextX;
	public static int menuTextY;
	public static int lastMenuKeys;
	public static int cursorHeight;
	/**
	 * Cursor bits: 1 draws two cursors, at the menu edges or, when 2 is also set, beside the
	 * label. Without 1 and 2, bit 4 puts a single cursor on the left and 8 on the right, and both
	 * together center it. Bit 4 also shifts the labels right.
	 */
	public static int menuAlign;

	private static int menuX;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuCenterX;
	private static int menuLabelGap;
	private static int menuExtraSpacing;
	private static int menuFlags;
	private static int[] savedClip = new int[4];
	/**
	 * Set by initMenu so that the first drawMenu does a full draw.
	 */
	private static boolean menuDirty;

	/**
	 * @param menuText         items each starting with a two-digit value and
	 *                         ending with '$'
	 * @param menuValue        value of the initially selected item
	 * @param menuX            x position
	 * @param menuY            y position
	 * @param menuWidth        menu width
	 * @param menuHeight       menu height
	 * @param anchorPoint      align
	 * @param menuFlags        text anchor flags
	 * @param menuFont         the font
	 * @param menuLabelGap     gap between the label and the cursors placed
	 *                         beside it
	 * @param menuExtraSpacing extra spacing between labels
	 * @param cursorImage      the cursor
	 * @param cursorHeight     the cursor height
	 * @param menuAlign        cursor placement flags
	 */
	public static void initMenu(String menuText, int menuValue, int menuX, int menuY, int menuWidth, int menuHeight,
			int anchorPoint, int menuFlags, BitmapFont menuFont, int menuLabelGap, int menuExtraSpacing,
			AnimatedSprite cursorImage, int cursorHeight, int menuAlign) {
		// Split menu items
		menuLabels = splitString(menuText, '$');
		menuItemCount = menuLabels.length;
		menuValues = new int[menuItemCount];
		// Parse menu item values
		menuIndex = 0;

		for (int i = 0; i < menuItemCount; i++) {
			// Reads the first two characters as decimal digits, so labels need at least two
			// characters. "07Play$12Quit$" gives values 7 and 12 and labels "Play" and "Quit".
			menuValues[i] = Character.digit(menuLabels[i].charAt(0), 10) * 10
					+ Character.digit(menuLabels[i].charAt(1), 10);

			// If no value matches, index 0 stays selected; if several match, the last one wins.
			if (menuValues[i] == menuValue) {
				menuIndex = i;
			}

			menuLabels[i] = menuLabels[i].substring(2);
		}

		// Other variables assigned by params
		UiUtils.menuCursor = cursorImage;
		UiUtils.menuFlags = menuFlags;
		UiUtils.cursorHeight = cursorHeight;
		UiUtils.menuAlign = menuAlign;

		// Menu size parameters
		UiUtils.menuX = menuX;
		int tempY = menuY;
		UiUtils.menuWidth = menuWidth;
		UiUtils.menuHeight = menuHeight;
		// Vertical align for the menu
		if ((anchorPoint & Graphics.VCENTER) != 0) {
			tempY -= UiUtils.menuHeight / 2;
		}

		if ((anchorPoint & Graphics.BOTTOM) != 0) {
			tempY -= UiUtils.menuHeight;
		}

		// Horizontal align for the menu
		if ((anchorPoint & Graphics.HCENTER) != 0) {
			UiUtils.menuX -= UiUtils.menuWidth / 2;
		}

		if ((anchorPoint & Graphics.RIGHT) != 0) {
			UiUtils.menuX -= UiUtils.menuWidth;
		}

		// Other menu-specific parameters
		UiUtils.menuLabelGap = menuLabelGap;
		UiUtils.menuExtraSpacing = menuExtraSpacing;

		// Other initial variables
		UiUtils.menuFont = menuFont;
		menuItemHeight = UiUtils.menuFont.getLineHeight() + UiUtils.menuExtraSpacing;
		lastMenuIndex = menuIndex;
		lastMenuKeys = -1;

		// Calculate various offsets
		menuCenterX = UiUtils.menuX + UiUtils.menuWidth / 2;

		// The label anchor x is the left edge for LEFT, the center for HCENTER, and the right edge
		// otherwise.
		if ((UiUtils.menuFlags & Graphics.LEFT) != 0) {
			menuTextX = UiUtils.menuX;
		} else if ((UiUtils.menuFlags & Graphics.HCENTER) != 0) {
			menuTextX = menuCenterX;
		} else {
			menuTextX = UiUtils.menuX + UiUtils.menuWidth;
		}

		// menuTextY is the y of the first label. With VCENTER, a height of 100, an item height of
		// 20 and 3 items, it is tempY + 30, so the labels sit at 30, 50 and 70. With neither TOP
		// nor VCENTER, they sit at 50, 70 and 90.
		if ((UiUtils.menuFlags & Graphics.TOP) != 0) {
			menuTextY = tempY + menuItemHeight / 2;
		} else if ((UiUtils.menuFlags & Graphics.VCENTER) != 0) {
			menuTextY = tempY + (UiUtils.menuHeight - menuItemHeight * (menuItemCount - 1)) / 2;
		} else {
			menuTextY = tempY + UiUtils.menuHeight - menuItemHeight * menuItemCount + menuItemHeight / 2;
		}

		// With the system font, the menu moves up so that the last item plus half an item ends at
		// MainCanvas.screenHeight2.
		if (BitmapFont.useSystemFont && menuTextY + menuItemHeight * menuItemCount + menuItemHeight / 2 > MainCanvas.screenHeight2) {
			menuTextY = MainCanvas.screenHeight2 - menuItemHeight * menuItemCount - menuItemHeight / 2;
		}

		menuDirty = true;
	}

	/**
	 * @return the value of the chosen item when OK is newly pressed, -1 otherwise
	 */
	public static int updateMenu(int keysDown) {
		// Select an item
		// -----------------------------------------------------------------------

		// Up - move up
		if ((keysDown & GameCanvas.UP_PRESSED) > (lastMenuKeys & GameCanvas.UP_PRESSED)) {
			// Newly pressing Up and Down in the same frame cancels out.
			menuIndex--;
		}

		// Down - move down
		if ((keysDown & GameCanvas.DOWN_PRESSED) > (lastMenuKeys & GameCanvas.DOWN_PRESSED)) {
			menuIndex++;
		}

		// Loop the menu
		if (menuIndex < 0) {
			menuIndex = menuItemCount - 1;
		}

		if (menuIndex >= menuItemCount) {
			menuIndex = 0;
		}

		// Return the selected value
		// -----------------------------------------------------------------------

		int selectedValue = -1;

		// Select the item with OK button
		if ((keysDown & GameCanvas.FIRE_PRESSED) > (lastMenuKeys & GameCanvas.FIRE_PRESSED)) {
			// Two-digit values lie in 0..99, so they never clash with the -1 that means "nothing
			// chosen".
			selectedValue = menuValues[menuIndex];
		}

		// The cursor animation advances once per call, whatever the input.
		menuCursor.advanceFrame();
		lastMenuKeys = keysDown;

		return selectedValue;
	}

	/**
	 * draw = true forces a full repaint. Otherwise only the cursor and the labels that changed are
	 * drawn.
	 */
	public static void drawMenu(Graphics graphics, boolean draw) {
		if (menuDirty) {
			savedClip[0] = graphics.getClipX();
			savedClip[1] = graphics.getClipY();
			savedClip[2] = graphics.getClipWidth();
			savedClip[3] = graphics.getClipHeight();
		}

		boolean doGraphicsDraw = draw || menuDirty;
		menuDirty = false;

		// -----------------------------------------------------------------------------------------

		// Draw the cursor
		if (doGraphicsDraw || menuIndex != lastMenuIndex || menuCursor.getFrameCount() > 1) {
			// Item center line; the edge and centered cursors subtract half the cursor height,
			// while the single left or right cursor puts its top on this line.
			int tempY = menuTextY + menuIndex * menuItemHeight;

			// In both pair branches, the first cursor is painted here and the second is only
			// positioned; the shared paint below draws it.
			if ((menuAlign & 1) != 0) {
				if ((menuAlign & 2) == 0) {
					// Cursors on both edges of the menu
					menuCursor.setPosition(menuX, tempY - menuCursor.getHeight() / 2);
					menuCursor.paint(graphics);

					// Draw the second cursor
					menuCursor.setPosition(menuX + menuWidth - menuCursor.getWidth(),
							tempY - menuCursor.getHeight() / 2);
				} else {
					// Cursors on both sides of the label
					int labelOffset = (menuFont.getTextWidth(menuLabels[menuIndex]) + menuLabelGap) / 2;
					menuCursor.setPosition(menuCenterX - menuCursor.getWidth() - labelOffset,
							tempY - menuCursor.getHeight() / 2);
					menuCursor.paint(graphics);

					// Draw the second cursor
					menuCursor.setPosition(menuCenterX + labelOffset, tempY - menuCursor.getHeight() / 2);
				}
			} else if ((menuAlign & 2) == 0) {
				// Single cursor
				if ((menuAlign & 12) == 12) {
					menuCursor.setPosition(menuCenterX - menuCursor.getWidth() / 2,
							tempY - menuCursor.getHeight() / 2);
				} else if ((menuAlign & 4) != 0) {
					menuCursor.setPosition(menuX, tempY);
				} else if ((menuAlign & 8) != 0) {
					menuCursor.setPosition(menuX + menuWidth - menuCursor.getWidth(), tempY);
				}
			}

			menuCursor.paint(graphics);
		}

		// Draw the text
		int labelOffset = 0;

		// With a left cursor, the labels move right by the cursor width plus 5 pixels.
		if ((menuAlign & 4) != 0) {
			labelOffset = menuCursor.getWidth() + 5;
		}

		if (doGraphicsDraw) {
			for (int i = 0; i < menuItemCount; i++) {
				menuFont.drawText(graphics, menuLabels[i], menuTextX + labelOffset, menuTextY + i * menuItemHeight,
						menuFlags);
			}
		} else if (menuIndex != lastMenuIndex) {
			menuFont.drawText(graphics, menuLabels[lastMenuIndex], menuTextX + labelOffset,
					menuTextY + lastMenuIndex * menuItemHeight, menuFlags);
			menuFont.drawText(graphics, menuLabels[menuIndex], menuTextX + labelOffset,
					menuTextY + menuIndex * menuItemHeight, menuFlags);
		} else if (menuCursor.getFrameCount() > 1) {
			menuFont.drawText(graphics, menuLabels[menuIndex], menuTextX + labelOffset,
					menuTextY + menuIndex * menuItemHeight, menuFlags);
		}

		lastMenuIndex = menuIndex;
	}

	/**
	 * @return An array of size 4 (x, y, width, height) with the menu area whose
	 *         highlight needs redrawing, or <code>null</code> when nothing
	 *         changes.
	 */
	public static int[] getMenuHighlightRect() {
		// Call this before drawMenu, which copies menuIndex into lastMenuIndex and makes this
		// first branch unreachable. The rectangle covers the cursor width at the old item line, 3
		// pixels taller than the cursor.
		if (menuIndex != lastMenuIndex) {
			int[] rect = new int[4];
			rect[0] = menuX;
			rect[1] = menuTextY + lastMenuIndex * menuItemHeight;
			rect[2] = menuCursor.getWidth();
			rect[3] = cursorHeight + 3;
			return rect;
		} else if (menuCursor.getFrameCount() > 1) {
			// For an animated cursor: a full-width band centered on the current item.
			int[] rect = new int[4];
			rect[0] = menuX;
			rect[1] = menuTextY + menuIndex * menuItemHeight - cursorHeight / 2;
			rect[2] = menuWidth;
			rect[3] = cursorHeight;
			return rect;
		}

		return null;
	}

	/**
	 * After this call, updateMenu and drawMenu need a new initMenu, because menuCursor is null.
	 */
	public static void releaseMenu() {
		menuFont = null;
		menuLabels = null;
		menuCursor = null;

		System.gc();
	}

	private static String[] wrappedLines;
	private static int scrollX;
	private static int scrollY;
	private static int scrollWidth;
	private static int scrollHeight;
	private static int scrollCenterX;
	private static int scrollLineCount;
	private static int scrollLineHeight;
	/**
	 * Pixel offset added to every line's y; positive values move the text down.
	 */
	private static int scrollOffset;
	/**
	 * Pixels moved per frame while Up or Down is held; the value stays between 1 and
	 * scrollLineHeight.
	 */
	private static int scrollStep;
	private static int lastScrollKeys;
	private static boolean scrollDirty;
	private static int[] savedScrollClip = new int[4];

	private static BitmapFont wrapFont;

	/**
	 * @param scrollWidth  width of the text area
	 * @param scrollHeight height of the text area
	 * @param extraSpacing extra spacing between lines
	 */
	public static void initScrollText(String scrollText, int scrollX, int scrollY, int scrollWidth, int scrollHeight,
			int anchorPoint, BitmapFont scrollFont, int scrollMargin, int extraSpacing) {
		// The wrap width leaves 3 pixels on each side plus the margin on both sides. For example,
		// width 120 and margin 4 give 106.
		wrappedLines = wrapText(scrollText, scrollFont, scrollWidth - 6 - scrollMargin * 2);
		scrollLineCount = wrappedLines.length;
		wrapFont = scrollFont;
		scrollLineHeight = scrollFont.getLineHeight() + extraSpacing;
		UiUtils.scrollX = scrollX;
		UiUtils.scrollY = scrollY;
		UiUtils.scrollWidth = scrollWidth;
		UiUtils.scrollHeight = scrollHeight;

		if ((anchorPoint & Graphics.VCENTER) != 0) {
			UiUtils.scrollY -= UiUtils.scrollHeight / 2;
		}

		if ((anchorPoint & Graphics.BOTTOM) != 0) {
			UiUtils.scrollY -= UiUtils.scrollHeight;
		}

		if ((anchorPoint & Graphics.HCENTER) != 0) {
			UiUtils.scrollX -= UiUtils.scrollWidth / 2;
		}

		if ((anchorPoint & Graphics.RIGHT) != 0) {
			UiUtils.scrollX -= UiUtils.scrollWidth;
		}

		scrollCenterX = UiUtils.scrollX + scrollWidth / 2;
		scrollOffset = 0;
		scrollStep = 2;
		lastScrollKeys = -1;
		scrollDirty = true;
	}

	/**
	 * @return true when OK is newly pressed
	 */
	public static boolean updateScroll(int keysDown) {
		boolean okPressed = false;

		// Up - scroll up
		if ((keysDown & GameCanvas.UP_PRESSED) != 0) {
			// The text can move down at most two line heights below the top.
			if (scrollOffset + scrollStep <= scrollLineHeight * 2) {
				scrollOffset += scrollStep;
			}
		}
		// Down - scroll down
		if ((keysDown & GameCanvas.DOWN_PRESSED) != 0) {
			// Lower bound: for 10 lines of 12 pixels in a 100-pixel area, it is -(120 - 78) = -42.
			// With short text the bound turns positive, so scrolling down is possible only after
			// scrolling up.
			if (scrollOffset - scrollStep >= -(scrollLineCount * scrollLineHeight
					- (scrollHeight - scrollLineHeight * 2 + 2))) {
				scrollOffset -= scrollStep;
			}
		}

		// Left - decrease scroll step
		if ((keysDown & GameCanvas.LEFT_PRESSED) > (lastScrollKeys & GameCanvas.LEFT_PRESSED)) {
			if (scrollStep > 1) {
				scrollStep--;
			}
		}

		// Right - increase scroll step
		if ((keysDown & GameCanvas.RIGHT_PRESSED) > (lastScrollKeys & GameCanvas.RIGHT_PRESSED)) {
			if (scrollStep < scrollLineHeight) {
				scrollStep++;
			}
		}

		// OK button - select
		if ((keysDown & GameCanvas.FIRE_PRESSED) > (lastScrollKeys & GameCanvas.FIRE_PRESSED)) {
			okPressed = true;
		}

		lastScrollKeys = keysDown;

		return okPressed;
	}

	/**
	 * The clip is saved only on the first draw after init, and that saved clip is restored after
	 * every draw.
	 */
	public static void drawScrollText(Graphics graphics) {
		if (scrollDirty) {
			savedScrollClip[0] = graphics.getClipX();
			savedScrollClip[1] = graphics.getClipY();
			savedScrollClip[2] = graphics.getClipWidth();
			savedScrollClip[3] = graphics.getClipHeight();
			scrollDirty = false;
		}

		graphics.setClip(scrollX, scrollY, scrollWidth, scrollHeight);

		for (int i = 0; i < scrollLineCount; i++) {
			int lineY = scrollY + scrollOffset + i * scrollLineHeight;

			// Skips lines entirely above the area, and stops at the first line that starts at or
			// below its bottom edge. Partly visible lines are clipped.
			if (lineY > scrollY - scrollLineHeight) {
				if (lineY >= scrollY + scrollHeight) {
					break;
				}

				wrapFont.drawText(graphics, wrappedLines[i], scrollCenterX, lineY, Graphics.TOP | Graphics.HCENTER);
			}
		}

		graphics.setClip(savedScrollClip[0], savedScrollClip[1], savedScrollClip[2], savedScrollClip[3]);
	}

	public static void releaseScrollText() {
		wrappedLines = null;

		System.gc();
	}

	private static int scoreX;
	private static int scoreY;
	private static int scoreWidth;
	private static int scoreHeight;
	private static int scoreCenterX;
	private static int scoreStartY;
	private static int scoreLineHeight;

	/**
	 * Default names padded to seven characters; they supply at most six default records.
	 */
	private static final String[] playerNames = new String[] { "ACE    ", "BLAZE  ", "COMET  ", "DASH   ", "EMBER  ",
			"FLASH  " };

	/**
	 * Wipes and refills the store whenever its record count differs from scoreCount. Each record
	 * is 14 bytes: a 7-character name, a space and a six-digit score. For scoreCount 5, the first
	 * record is "ACE     000500" and the scores descend to 100.
	 */
	public static void ensureScoreStore(int scoreCount) {
		UiUtils.scoreCount = scoreCount;

		try {
			RecordStore recordStore = RecordStore.openRecordStore("HighScores", true);

			if (recordStore.getNumRecords() != UiUtils.scoreCount) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("HighScores");
				recordStore = RecordStore.openRecordStore("HighScores", true);

				for (int i = 1; i <= UiUtils.scoreCount; i++) {
					// A new store numbers its records from 1, so record i holds rank i.
					recordStore.addRecord((playerNames[i - 1] + " 000" + (UiUtils.scoreCount - i + 1) + "00").getBytes(),
							0, 14);
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	private static BitmapFont scoreFont;
	public static String[] scoreLines;
	private static boolean scoresDirty;
	public static int scoreCount;

	/**
	 * @param width       width of the score area
	 * @param height      height of the score area
	 * @param anchorPoint align mask
	 * @param scoreCount  not used; the count set by ensureScoreStore applies
	 * @param lineSpacing extra spacing between each name
	 */
	public static void initHighScores(int scoreX, int scoreY, int width, int height, int anchorPoint,
			BitmapFont scoreFont, int scoreCount, int lineSpacing) {
		byte[] recordData = new byte[14];
		// 16 slots, filled from record 1 upward for scoreCount entries.
		scoreLines = new String[16];
		UiUtils.scoreFont = scoreFont;
		scoreLineHeight = UiUtils.scoreFont.getLineHeight() + lineSpacing;

		if (BitmapFont.useSystemFont) {
			scoreLineHeight -= 2;
		}

		UiUtils.scoreX = scoreX;
		UiUtils.scoreY = scoreY;
		UiUtils.scoreWidth = width;
		UiUtils.scoreHeight = height;

		if ((anchorPoint & Graphics.VCENTER) != 0) {
			UiUtils.scoreY -= UiUtils.scoreHeight / 2;
		}

		if ((anchorPoint & Graphics.BOTTOM) != 0) {
			UiUtils.scoreY -= UiUtils.scoreHeight;
		}

		if ((anchorPoint & Graphics.HCENTER) != 0) {
			UiUtils.scoreX -= UiUtils.scoreWidth / 2;
		}

		if ((anchorPoint & Graphics.RIGHT) != 0) {
			UiUtils.scoreX -= UiUtils.scoreWidth;
		}

		scoreCenterX = UiUtils.scoreX + UiUtils.scoreWidth / 2;
		// Centers room for scoreCount + 1 lines. A height of 100, a line height of 12 and 5 scores
		// give an offset of (100 - 72) / 2 = 14.
		scoreStartY = UiUtils.scoreY + (UiUtils.scoreHeight - scoreLineHeight * (UiUtils.scoreCount + 1)) / 2;

		// Get score records
		try {
			// Opened without creating it. If the store is missing, the exception is swallowed and
			// the lines stay null, which drawHighScores skips.
			RecordStore recordStore = RecordStore.openRecordStore("HighScores", false);

			for (int i = 0; i < UiUtils.scoreCount; i++) {
				recordStore.getRecord(i + 1, recordData, 0);
				scoreLines[i] = new String(recordData);
			}

			recordStore.closeRecordStore();
		} catch (Exception ignored) {
		}

		scoresDirty = true;
	}

	/**
	 * Draws only right after initHighScores or when draw is true, then clears the flag.
	 */
	public static void drawHighScores(Graphics graphics, boolean draw) {
		int nameX = 0;

		// Draw records
		if (scoresDirty || draw) {
			for (int i = 0; i < scoreCount; i++) {
				if (scoreLines[i] != null) {
					String scoreLine = scoreLines[i];

					if (BitmapFont.useSystemFont) {
						if (nameX == 0) {
							// Computed once, from the first non-null line: the width of "777" plus
							// the record centers the block. Later columns start at that prefix
							// width plus the parts drawn before them.
							nameX = scoreCenterX - (scoreFont.getTextWidth("777" + scoreLine) >> 1);
						}

						// The system font splits the record into a name (characters 0-5), a
						// two-character mark (6-7) drawn with drawAligned, and the score digits (8
						// onward).
						String playerName = scoreLine.substring(0, 6);
						String modeMark = scoreLine.substring(6, 8);
						String scoreDigits = scoreLine.substring(8);
						scoreFont.drawText(graphics, (i + 1) + ". " + playerName, nameX, scoreStartY + scoreLineHeight * i, Graphics.TOP | Graphics.LEFT);
						scoreFont.drawAligned(graphics, modeMark,
								nameX + scoreFont.getTextWidth("777" + playerName), scoreStartY + scoreLineHeight * i, Graphics.TOP | Graphics.LEFT);
						scoreFont.drawText(graphics, scoreDigits,
								nameX + scoreFont.getTextWidth("777" + playerName + modeMark),
								scoreStartY + scoreLineHeight * i, Graphics.TOP | Graphics.LEFT);
					} else {
						scoreFont.drawText(graphics, (i + 1) + ". " + scoreLines[i], scoreCenterX,
								scoreStartY + scoreLineHeight * i, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			scoresDirty = false;
		}
	}

	/**
	 * @param score the score text, compared with the score part of each record
	 * @return the position (0-base) of the first record the score beats, or -1 when it beats none
	 */
	public static int findScorePosition(String score) {
		// Compares text, not numbers, so scores must be six zero-padded digits like the stored
		// ones. A tie does not beat a record. With scores 500 to 100, "000450" first beats record
		// 2 and returns 1. A missing store leaves comparison at 0 and returns -1.
		byte[] recordData = new byte[14];
		int comparison = 0;
		int i = 0;

		// Find score position
		try {
			RecordStore recordStore = RecordStore.openRecordStore("HighScores", false);

			for (i = 0; i < scoreCount; i++) {
				recordStore.getRecord(i + 1, recordData, 0);

				if ((comparison = score.compareTo(new String(recordData, 8, 6))) > 0) {
					break;
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception ignored) {
		}

		if (comparison > 0) {
			return i;
		} else {
			return -1;
		}
	}

	/**
	 * @param playerName the name part of the record
	 * @param score the score part of the record
	 * @param position the position as returned by findScorePosition (0-base)
	 */
	public static void insertHighScore(String playerName, String score, int position) {
		byte[] recordData = new byte[14];

		// Insert new record into rms
		try {
			RecordStore recordStore = RecordStore.openRecordStore("HighScores", false);

			// Shifts records down from the bottom, and the last one is dropped. For scoreCount 5
			// and position 1, records 4 and 3 move to 5 and 4, then record 2 is copied to 3 before
			// it is overwritten.
			for (int i = scoreCount; i > position + 1; i--) {
				recordStore.getRecord(i - 1, recordData, 0);
				recordStore.setRecord(i, recordData, 0, 14);
			}

			// Stores the first 14 bytes of playerName, a space and the score, so a seven-character
			// name and a six-digit score fit exactly.
			recordStore.setRecord(position + 1, (playerName + " " + score).getBytes(), 0, 14);
			recordStore.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	public static void releaseHighScores() {
		scoreFont = null;
		scoreLines = null;

		System.gc();
	}

	/**
	 * Key/value pairs filled by loadStrings and read by getString and getInt.
	 */
	public static Hashtable strings = new Hashtable();

	/**
	 * Appends ".png"; any failure returns null.
	 */
	public static Image loadImage(String filename) {
		Image image = null;

		try {
			image = Image.createImage(filename + ".png");
		} catch (Exception ignored) {
		}

		return image;
	}

	/**
	 * Reads readUTF strings until the end of the stream ends the loop by EOFException. A string
	 * "title: Hello" stores key "title" with value "Hello", because the value skips the colon and
	 * the character after it. Strings without a colon are ignored, and a repeated key replaces the
	 * earlier value. Other I/O errors propagate after the stream is closed.
	 */
	public static void loadStrings(String filename) throws IOException {
		DataInputStream dis = new DataInputStream(MainCanvas.openResource(filename));

		try {
			String line;

			while ((line = dis.readUTF()) != null) {
				int separator;
				if ((separator = line.indexOf(':')) > -1) {
					String key = line.substring(0, separator);
					String value = line.substring(separator + 2, line.length());

					strings.put(key, value);
				}
			}
		} catch (EOFException ignored) {
		} finally {
			dis.close();
		}

		System.gc();
	}

	/**
	 * An unknown key is returned as its own text.
	 */
	public static final String getString(String resource) {
		String string;
		if ((string = (String) strings.get(resource)) == null) {
			return resource;
		}

		return string;
	}

	/**
	 * A missing or non-numeric value gives defaultValue; for example, "12" gives 12, and "12a"
	 * gives defaultValue.
	 */
	public static final int getInt(String key, int defaultValue) {
		String value;
		if ((value = (String) strings.get(key)) == null) {
			return defaultValue;
		}

		int i;

		try {
			i = Integer.parseInt(value);
		} catch (Exception e) {
			i = defaultValue;
		}

		return i;
	}
}
