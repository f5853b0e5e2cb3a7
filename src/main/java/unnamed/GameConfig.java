package unnamed;

import javax.microedition.lcdui.Font;

// Handset profile: MicroEmulator's 240x320 device. Several names do not say what the value is; see the comments.
public final class GameConfig
{
	// game area and the centred menu view
	public static final int width = 240;
	public static final int height = 320;
	public static final int cellWidth = 176;
	public static final int cellHeight = 208;
	/**
	 * Centred 176x208 view in the 240x320 area: offsetXCentre = (240 - 176) / 2 = 32 and
	 * offsetYCentre = (320 - 208) / 2 = 56, so hasHud is true.
	 */
	public static final int offsetXCentre = (width - cellWidth) / 2;
	public static final int offsetYCentre = (height - cellHeight) / 2;
	public static final boolean hasHud = offsetXCentre != 0 || offsetYCentre != 0;

	// physical canvas: margin x lineHeight is its width x height; touchEnabled is the 2x pixel-doubling mode
	public static final int margin = 240;
	public static final int lineHeight = 320;
	public static final boolean touchEnabled = false;
	public static final int touchMode = 2;
	/**
	 * With touchEnabled false the scale is 1, so left = top = 0, right = 240, bottom = 320, and
	 * fullScreen is false.
	 */
	public static final int left = (margin - width * (touchEnabled ? touchMode : 1)) / 2;
	public static final int top = (lineHeight - height * (touchEnabled ? touchMode : 1)) / 2;
	public static final int right = left + width * (touchEnabled ? touchMode : 1);
	public static final int bottom = top + height * (touchEnabled ? touchMode : 1);
	public static final boolean fullScreen = left > 0 || top > 0;
	// decoration sheet 6000 + extraValue drawn over the canvas
	public static final boolean invertKeys = false;
	public static final int extraValue = 0;

	// font; fontHeight is the width of a full-width (CJK) glyph, charWidth that of a narrow one
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int charHeight = font.getHeight();
	/**
	 * Measured from the platform font when the class loads, so these values differ between
	 * handsets.
	 */
	public static final int fontHeight = font.charWidth('\u4e2d');
	public static final int charWidth = font.charWidth('0');
	/**
	 * Two pixels of leading per line; gapX = (charHeight + 2 - charHeight) / 2 = 1 puts half of it
	 * above the text.
	 */
	public static final int lineStep = charHeight + 2;
	public static final int gapX = (lineStep - charHeight) / 2;
	// compactMode: text is drawn with an outline
	public static final boolean compactMode = true;
	// swapAxes: the soft keys are swapped
	public static final boolean swapAxes = false;

	// frameDelay is the seconds between forced gc; gapY > 0: the splash may play its jingle
	public static final int framesPerSecond = 15;
	public static final int frameDelay = 10;
	public static final int gapY = 1;

	// key codes: up, down, left, right, fire, left soft, right soft
	public static final int offsetX = -1;
	public static final int offsetY = -2;
	public static final int spacingX = -3;
	public static final int spacingY = -4;
	public static final int padding = -5;
	public static final int primaryScale = -6;
	public static final int secondaryScale = -7;
	// key groups of digitCount codes each: 0-9, then '*' (also OK) and '#' (also Cancel)
	public static final int digitCount = 1;
	/**
	 * ASCII codes of '0' to '9', then '*' (42) at primaryIndex 10 and '#' (35) at secondaryIndex
	 * 11.
	 */
	public static final int[] digitCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 };
	public static final int primaryIndex = 10;
	public static final int secondaryIndex = 11;

	// soundOn: touch input enabled; vibrateOn: draw the touch pad /touch.png at gridLeft, gridTop
	public static final boolean soundOn = false;
	public static final boolean vibrateOn = false;
	// touch areas on the canvas: left, top, right, bottom, key code (lower-left OK, lower-right Cancel)
	public static final short[] rowData = { 0, 280, 60, 320, -6, 180, 280, 240, 320, -7 };
	public static final int gridLeft = 0;
	public static final int gridTop = 0;
}
