/*
 * Static drawing helpers for a MIDP game screen: a back buffer that wraps around at a scroll
 * position, a one-time overlay image, framed boxes built from colour tables and corner tile
 * sheets, marked-up text layout, digits, gauges and stat bars. Tile maps are drawn into the back
 * buffer through drawWrapped, which maps screen coordinates into the rotated buffer. drawScrolled
 * then copies the buffer back so that each pixel lands at its screen coordinate again.
 * ensureBackBuffer must run before any buffer drawing. The static scratch arrays clipBounds and
 * savedClip are reused by every call, and frameTables is refilled by drawFramed or drawBoxVariant
 * right before drawOrnaments reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen
{
	/**
	 * Null until ensureBackBuffer creates it, and null again after release.
	 */
	private static Image backImage;
	public static Graphics backGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * The seam position inside the back buffer. scroll keeps it within 0 to the buffer size, and
	 * clearBuffer resets it to 0.
	 */
	private static int scrollX;
	private static int scrollY;
	/**
	 * Scratch rectangle as left, top, right, bottom, overwritten for each quadrant by drawWrapped
	 * and drawTileStrip.
	 */
	private static int[] clipBounds;
	private static Image overlayImage;
	public static Graphics overlayGraphics;
	/**
	 * Set to 5 by createOverlay and added to the position given to drawOverlay.
	 */
	private static int overlayOffsetX;
	private static int overlayOffsetY;
	public static int overlayWidth;
	public static int overlayHeight;
	private static int savedColor;
	/**
	 * saveState and restoreState share this single slot, so a nested save overwrites the outer one
	 * and only one level can be restored.
	 */
	private static int[] savedClip;
	/**
	 * Column colours for the 4-pixel-wide bar in drawGauge: the light set fills the whole height,
	 * and the dark set draws the marked part on top.
	 */
	private static int[] hpLightColors;
	private static int[] hpDarkColors;
	/**
	 * Decimal digits, least significant first, for drawNumber and drawDigits. The nine entries
	 * limit values to nine digits.
	 */
	private static byte[] digitBuffer;
	private static int spareInt;
	/**
	 * Four edge tables indexed like drawLine sides: 0 left, 1 right, 2 top, 3 bottom.
	 */
	private static final int[][] frameTables;
	private static byte[] iconPairs;
	public static int[] palette;
	/**
	 * Like the box tables below, this is a flat list of triples: colour, horizontal inset,
	 * vertical inset.
	 */
	public static int[] borderTable;
	private static int[] boxTableA;
	private static int[] boxTableB;
	private static int[] plainBorder;
	private static int[] plainBorderAlt;
	private static int[] boxTableC;
	private static int[] boxTableD;
	private static int[] boxTableE;
	private static int[] boxTableF;
	/**
	 * Default colour for text layout, restored by ')' and at the start of each layoutTextRange
	 * call.
	 */
	public static int textColor = 0xFFFFFF;
	public static int highlightColor = 0xFFF082;
	private static int bracketColor = 0x56E0E1;
	/**
	 * Drawn at four one-pixel offsets behind shadowed text, giving an outline.
	 */
	public static int shadowColor = 0x7C650D;

	/**
	 * Allocates the buffer only on the first call, at the game's full width and height. If the
	 * free heap is below two bytes per pixel (240x320 gives 153600 bytes), it runs the collector
	 * and waits four seconds before allocating. The new buffer is then cleared to black with the
	 * seam at the origin.
	 */
	public static void ensureBackBuffer() {
		if (Screen.backImage == null) {
			Screen.bufferWidth = GameConfig.width;
			Screen.bufferHeight = GameConfig.height;
			if (Runtime.getRuntime().freeMemory() < (Screen.bufferWidth * Screen.bufferHeight << 1)) {
				System.gc();
				try {
					Thread.sleep(4000L);
				}
				catch (Exception ex) {}
			}
			Screen.backImage = Image.createImage(Screen.bufferWidth, Screen.bufferHeight);
			(Screen.backGraphics = Screen.backImage.getGraphics()).setFont(GameConfig.font);
			clearBuffer();
		}
	}
	/**
	 * The overlay is left alone. backGraphics must not be used again until ensureBackBuffer
	 * recreates the buffer.
	 */
	public static void release() {
		Screen.backImage = null;
		Screen.backGraphics = null;
	}
	/**
	 * Moves the seam and wraps it once per axis. With width 240, scrollX 230 plus 20 gives 10,
	 * while 220 plus 20 stays at 240 because the test is strict. A delta larger than the buffer
	 * size is not fully wrapped.
	 */
	public static void scroll(final int sx, final int sy) {
		Screen.scrollX += sx;
		Screen.scrollY += sy;
		if (Screen.scrollX > Screen.bufferWidth) {
			Screen.scrollX -= Screen.bufferWidth;
		}
		else if (Screen.scrollX < 0) {
			Screen.scrollX += Screen.bufferWidth;
		}
		if (Screen.scrollY > Screen.bufferHeight) {
			Screen.scrollY -= Screen.bufferHeight;
		}
		else if (Screen.scrollY < 0) {
			Screen.scrollY += Screen.bufferHeight;
		}
	}
	// The back buffer wraps around at the scroll position, so a frame is drawn in up to four clipped parts.
	private static void drawWrapped(final TileSheet sheet, final int frame, final int x, final int y) {
		// The screen range from 0 to the seam is stored at the buffer's far end
		// (+bufferWidth-scrollX), and the range from the seam to the edge is stored at the start
		// (-scrollX). With width 240 and scrollX 40, a 16-pixel frame at x 32 splits into 8
		// columns at buffer x 232 and 8 columns at buffer x 0.
		final int width = sheet.getFrameWidth();
		final int height = sheet.getFrameHeight();
		Screen.clipBounds[0] = Math.max(x, 0);
		Screen.clipBounds[1] = Math.max(y, 0);
		Screen.clipBounds[2] = Math.min(x + width, Screen.scrollX);
		Screen.clipBounds[3] = Math.min(y + height, Screen.scrollY);
		int w = Screen.clipBounds[2] - Screen.clipBounds[0];
		int h = Screen.clipBounds[3] - Screen.clipBounds[1];
		if (w > 0 && h > 0) {
			int clipX = Screen.clipBounds[0] - x;
			int clipY = Screen.clipBounds[1] - y;
			int destX = Screen.clipBounds[0] + Screen.bufferWidth - Screen.scrollX;
			int destY = Screen.clipBounds[1] + Screen.bufferHeight - Screen.scrollY;
			// destX - clipX is where the frame's top-left falls in the buffer. clipX, clipY, w and
			// h are the visible part measured from that corner.
			sheet.drawClipped(Screen.backGraphics, frame, destX - clipX, destY - clipY, clipX, clipY, w, h);
		}
		// Second quadrant: screen columns from the seam to the right edge, screen rows above the
		// seam.
		Screen.clipBounds[0] = Math.max(x, Screen.scrollX);
		Screen.clipBounds[1] = Math.max(y, 0);
		Screen.clipBounds[2] = Math.min(x + width, Screen.bufferWidth);
		Screen.clipBounds[3] = Math.min(y + height, Screen.scrollY);
		w = Screen.clipBounds[2] - Screen.clipBounds[0];
		h = Screen.clipBounds[3] - Screen.clipBounds[1];
		if (w > 0 && h > 0) {
			int clipX = Screen.clipBounds[0] - x;
			int clipY = Screen.clipBounds[1] - y;
			int destX = Screen.clipBounds[0] - Screen.scrollX;
			int destY = Screen.clipBounds[1] + Screen.bufferHeight - Screen.scrollY;
			sheet.drawClipped(Screen.backGraphics, frame, destX - clipX, destY - clipY, clipX, clipY, w, h);
		}
		// Third quadrant: columns left of the seam, rows from the seam to the bottom.
		Screen.clipBounds[0] = Math.max(x, 0);
		Screen.clipBounds[1] = Math.max(y, Screen.scrollY);
		Screen.clipBounds[2] = Math.min(x + width, Screen.scrollX);
		Screen.clipBounds[3] = Math.min(y + height, Screen.bufferHeight);
		w = Screen.clipBounds[2] - Screen.clipBounds[0];
		h = Screen.clipBounds[3] - Screen.clipBounds[1];
		if (w > 0 && h > 0) {
			int clipX = Screen.clipBounds[0] - x;
			int clipY = Screen.clipBounds[1] - y;
			int destX = Screen.clipBounds[0] + Screen.bufferWidth - Screen.scrollX;
			int destY = Screen.clipBounds[1] - Screen.scrollY;
			sheet.drawClipped(Screen.backGraphics, frame, destX - clipX, destY - clipY, clipX, clipY, w, h);
		}
		// Fourth quadrant: right of and below the seam, mapped straight back by subtracting the
		// seam.
		Screen.clipBounds[0] = Math.max(x, Screen.scrollX);
		Screen.clipBounds[1] = Math.max(y, Screen.scrollY);
		Screen.clipBounds[2] = Math.min(x + width, Screen.bufferWidth);
		Screen.clipBounds[3] = Math.min(y + height, Screen.bufferHeight);
		w = Screen.clipBounds[2] - Screen.clipBounds[0];
		h = Screen.clipBounds[3] - Screen.clipBounds[1];
		if (w > 0 && h > 0) {
			int clipX = Screen.clipBounds[0] - x;
			int clipY = Screen.clipBounds[1] - y;
			int destX = Screen.clipBounds[0] - Screen.scrollX;
			int destY = Screen.clipBounds[1] - Screen.scrollY;
			sheet.drawClipped(Screen.backGraphics, frame, destX - clipX, destY - clipY, clipX, clipY, w, h);
		}
	}
	/**
	 * Copies the buffer in four pieces split at the seam, each clipped to its screen quadrant. The
	 * image is shifted so that buffer content lands at the coordinate it was drawn for. A quadrant
	 * is skipped when its width or height is zero, as at scrollX 0. The last clip set stays on g
	 * after return, so the caller must reset it. x and y are not read.
	 */
	public static void drawScrolled(final Graphics g, final int x, final int y, final int w, final int h) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (Screen.scrollX > 0 && Screen.scrollY > 0) {
			g.setClip(Math.max(cx, 0), Math.max(cy, 0), Math.min(Screen.scrollX, cw), Math.min(Screen.scrollY, ch));
			g.drawImage(Screen.backImage, -(Screen.bufferWidth - Screen.scrollX), -(Screen.bufferHeight - Screen.scrollY), 0);
		}
		if (w + 0 - Screen.scrollX > 0 && Screen.scrollY > 0) {
			g.setClip(Math.max(cx, Screen.scrollX), Math.max(cy, 0), Math.min(w + 0 - Screen.scrollX, cw), Math.min(Screen.scrollY, ch));
			g.drawImage(Screen.backImage, Screen.scrollX, -(Screen.bufferHeight - Screen.scrollY), 0);
		}
		if (Screen.scrollX > 0 && h + 0 - Screen.scrollY > 0) {
			g.setClip(Math.max(cx, 0), Math.max(cy, Screen.scrollY), Math.min(Screen.scrollX, cw), Math.min(h + 0 - Screen.scrollY, ch));
			g.drawImage(Screen.backImage, -(Screen.bufferWidth - Screen.scrollX), Screen.scrollY, 0);
		}
		if (w + 0 - Screen.scrollX > 0 && h + 0 - Screen.scrollY > 0) {
			g.setClip(Math.max(cx, Screen.scrollX), Math.max(cy, Screen.scrollY), Math.min(w + 0 - Screen.scrollX, cw), Math.min(h + 0 - Screen.scrollY, ch));
			g.drawImage(Screen.backImage, Screen.scrollX, Screen.scrollY, 0);
		}
	}
	/**
	 * With the seam at 0, the buffer maps one to one onto the screen. The clip is reset first so
	 * the fill covers the whole buffer. backGraphics must already exist.
	 */
	public static void clearBuffer() {
		Screen.scrollX = 0;
		Screen.scrollY = 0;
		Screen.backGraphics.setColor(0);
		Screen.backGraphics.setClip(0, 0, Screen.bufferWidth, Screen.bufferHeight);
		Screen.backGraphics.fillRect(0, 0, Screen.bufferWidth, Screen.bufferHeight);
	}
	/**
	 * Only the first call allocates. Later calls keep the old image and size even if w and h
	 * differ, and x and y are not read. The same two-bytes-per-pixel memory check as the back
	 * buffer applies.
	 */
	public static void createOverlay(final int x, final int y, final int w, final int h) {
		if (Screen.overlayImage == null) {
			if (Runtime.getRuntime().freeMemory() < (w * h << 1)) {
				System.gc();
				try {
					Thread.sleep(4000L);
				}
				catch (Exception ex) {}
			}
			Screen.overlayWidth = w;
			Screen.overlayHeight = h;
			Screen.overlayOffsetX = 5;
			Screen.overlayOffsetY = 5;
			Screen.overlayImage = Image.createImage(w, h);
			(Screen.overlayGraphics = Screen.overlayImage.getGraphics()).setFont(GameConfig.font);
		}
	}
	public static void drawOverlay(final Graphics g, final int x, final int y, final int clipX, final int clipY, final int clipW, final int clipH) {
		// The clip is replaced and not saved, and after drawing it is reset to the full game area
		// rather than to the caller's clip.
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawImage(Screen.overlayImage, x + Screen.overlayOffsetX, y + Screen.overlayOffsetY, 0);
		g.setClip(0, 0, GameConfig.width, GameConfig.height);
	}
	public static void fillRectColor(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	/**
	 * Records colour and clip so that drawing helpers can return g unchanged.
	 */
	private static void saveState(final Graphics g) {
		Screen.savedColor = g.getColor();
		Screen.savedClip[0] = g.getClipX();
		Screen.savedClip[1] = g.getClipY();
		Screen.savedClip[2] = g.getClipWidth();
		Screen.savedClip[3] = g.getClipHeight();
	}
	private static void restoreState(final Graphics g) {
		g.setColor(Screen.savedColor);
		g.setClip(Screen.savedClip[0], Screen.savedClip[1], Screen.savedClip[2], Screen.savedClip[3]);
	}
	// Each entry is a triple: colour, horizontal inset, vertical inset.
	private static void drawBorders(final Graphics g, final int x, final int y, final int w, final int h, final int[] desc) {
		if (desc == null) {
			return;
		}
		saveState(g);
		// Each triple fills a rectangle shrunk by its horizontal inset on the left and right and
		// its vertical inset on the top and bottom. Later triples paint over earlier ones. A
		// colour of 0 or below is skipped, so black never fills. Example: inset (2,0) on width 100
		// fills x+2 with width 96.
		for (int c = desc.length, i = 0; i < c; i += 3) {
			int sx = x + desc[i + 1];
			int sy = y + desc[i + 2];
			int sw = w - 2 * desc[i + 1];
			int sh = h - 2 * desc[i + 2];
			int colour;
			if ((colour = desc[i]) > 0) {
				fillRectColor(g, sx, sy, sw, sh, colour);
			}
		}
		restoreState(g);
	}
	// Draws one edge of a frame: 0 left, 1 right, 2 top, 3 bottom.
	private static void drawLine(final Graphics g, final int side, final int color, final int x, final int y, final int w, final int h) {
		// A negative side or colour draws nothing. drawLine includes both endpoints, so left and
		// right lines cover h+1 pixels. The right and bottom edges sit at w-1 and h-1, inside the
		// box.
		if (side >= 0 && color >= 0) {
			g.setColor(color);
			switch (side) {
				case 0:
					g.drawLine(x, y, x, y + h);
					break;
				case 1:
					g.drawLine(x + w - 1, y, x + w - 1, y + h);
					break;
				case 2:
					g.drawLine(x, y, x + w, y);
					break;
				case 3:
					g.drawLine(x, y + h - 1, x + w, y + h - 1);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Draws four edge tables, one per side, then corner frames 0 to 3 at top-left, top-right,
	 * bottom-left and bottom-right. Colour and clip are restored afterwards.
	 */
	private static void drawOrnaments(final Graphics g, final int x, final int y, final int w, final int h, final int[][] desc, final TileSheet sheet, final int style) {
		saveState(g);
		int frameW = 0;
		int frameH = 0;
		if (sheet != null) {
			frameW = sheet.getFrameWidth();
			frameH = sheet.getFrameHeight();
		}
		// Left and right lines start below the corner height, and top and bottom lines start after
		// the corner width, so edges stop short of the corners. With frameH 8 and inset (1,0), a
		// left line starts at y+8 with length h-16. A null sheet gives zero sizes, so the lines
		// span the full edge.
		for (int line = 0, len = desc.length; line < len; ++line) {
			int[] d;
			if ((d = desc[line]) != null) {
				int lx = 0;
				int ly = 0;
				int lw = 0;
				int lh = 0;
				for (int i = 0; i < d.length; i += 3) {
					switch (line) {
						case 0:
						case 1: {
							lx = x + d[i + 1];
							ly = y + frameH + d[i + 2];
							lw = w - (d[i + 1] << 1);
							// The shift binds after the addition, so this is (frameH + inset) * 2.
							lh = h - (frameH + d[i + 2] << 1);
							drawLine(g, line, d[i], lx, ly, lw, lh);
							continue;
						}
						case 2:
						case 3: {
							lx = x + frameW + d[i + 1];
							ly = y + d[i + 2];
							lw = w - (frameW + d[i + 1] << 1);
							lh = h - (d[i + 2] << 1);
							drawLine(g, line, d[i], lx, ly, lw, lh);
							continue;
						}
						default: {
							continue;
						}
					}
				}
			}
		}
		// Corners are drawn after the edges so they cover the line ends. Both branches draw the
		// same four frames.
		if (sheet != null) {
			switch (style) {
				case 0: {
					sheet.drawFrame(g, 0, x, y);
					sheet.drawFrame(g, 1, x + w - frameW, y);
					sheet.drawFrame(g, 2, x, y + h - frameH);
					sheet.drawFrame(g, 3, x + w - frameW, y + h - frameH);
					break;
				}
				default: {
					sheet.drawFrame(g, 0, x, y);
					sheet.drawFrame(g, 1, x + w - frameW, y);
					sheet.drawFrame(g, 2, x, y + h - frameH);
					sheet.drawFrame(g, 3, x + w - frameW, y + h - frameH);
				}
			}
		}
		restoreState(g);
	}
	/**
	 * Every pass is offset down by GameConfig.gapX, and anchor 0 means top-left. Colour and clip
	 * are restored, so the caller's colour survives.
	 */
	public static void drawChar(final Graphics g, final char c, final int x, final int y, final boolean shadowed) {
		saveState(g);
		if (shadowed) {
			int color = g.getColor();
			g.setColor(Screen.shadowColor);
			g.drawChar(c, x, y + GameConfig.gapX + 1, 0);
			g.drawChar(c, x, y + GameConfig.gapX - 1, 0);
			g.drawChar(c, x + 1, y + GameConfig.gapX, 0);
			g.drawChar(c, x - 1, y + GameConfig.gapX, 0);
			g.setColor(color);
		}
		g.drawChar(c, x, y + GameConfig.gapX, 0);
		restoreState(g);
	}
	public static void drawString(final Graphics g, final String s, final int x, final int y, final boolean shadowed) {
		saveState(g);
		if (shadowed) {
			int color = g.getColor();
			g.setColor(Screen.shadowColor);
			g.drawString(s, x, y + GameConfig.gapX + 1, 0);
			g.drawString(s, x, y + GameConfig.gapX - 1, 0);
			g.drawString(s, x + 1, y + GameConfig.gapX, 0);
			g.drawString(s, x - 1, y + GameConfig.gapX, 0);
			g.setColor(color);
		}
		g.drawString(s, x, y + GameConfig.gapX, 0);
		restoreState(g);
	}
	public static final boolean drawSpriteChar(final char c, final Graphics g, final int x, final int y, final boolean shadowed) {
		// Only '!' to U+00FF have sprite glyphs. Space, control characters and wider code points
		// return false so the caller can fall back.
		if (c < '!' || c > '\u00ff') {
			return false;
		}
		TileSheet ts;
		if ((ts = Database.getImage(Database.fontSheet)) != null) {
			// Frame index counts from '!', so 'A' (65) is frame 32. The glyph is moved down by
			// (charHeight - 16) / 2, for example 2 pixels when charHeight is 20.
			ts.drawFrame(g, c - '!', x, y + (GameConfig.charHeight - 16) / 2);
			return true;
		}
		// If the font sheet is missing, the device font is used and true is still returned, so
		// callers advance as for a sprite glyph.
		drawChar(g, c, x, y, shadowed);
		return true;
	}
	public static void drawTopEdge(final Graphics g, final int x, final int y, final int dx) {
		TileSheet line = Database.getImage(Database.edgeLineSheet);
		// A dx-wide region of the line sheet, with cap frames at each end that stick out one pixel
		// beyond x and x+dx.
		Database.getImage(Database.edgeLineSheet).drawRegion(g, x, y, 0, 0, dx, line.getFrameHeight());
		TileSheet ts;
		(ts = Database.getImage(Database.edgeCapSheet)).drawFrame(g, 0, x - 1, y);
		ts.drawFrame(g, 1, x + dx - ts.getFrameWidth() + 1, y);
	}
	/**
	 * Doubles as a scroll bar. drawTextBox passes the first visible line as hp, the visible line
	 * count as maxhp and the total line count as height. The dark part then starts at hp/height of
	 * dy and is maxhp/height of dy long.
	 */
	public static void drawGauge(final Graphics g, final int x, final int y, final int dy, final int hp, final int maxhp, final int height) {
		g.setColor(Screen.hpLightColors[0]);
		g.fillRect(x, y, 1, dy);
		g.setColor(Screen.hpLightColors[1]);
		g.fillRect(x + 1, y, 2, dy);
		g.setColor(Screen.hpLightColors[2]);
		g.fillRect(x + 3, y, 1, dy);
		int hp2 = hp * dy / height;
		int maxhp2 = maxhp * dy / height;
		// Snaps rounding gaps. With dy 100, height 30, hp 10 and maxhp 20, the values are 33 and
		// 66, which sum to 99. maxhp2 becomes 67, so the dark part ends exactly at the bottom.
		if (Math.abs(hp2 + maxhp2 - dy) < 2) {
			maxhp2 = dy - hp2;
		}
		g.setColor(Screen.hpDarkColors[0]);
		g.fillRect(x, y + hp2, 1, maxhp2);
		g.setColor(Screen.hpDarkColors[1]);
		g.fillRect(x + 1, y + hp2, 2, maxhp2);
		g.setColor(Screen.hpDarkColors[2]);
		g.fillRect(x + 3, y + hp2, 1, maxhp2);
	}
	/**
	 * Always draws at the origin of g, so x and y are not read, and clears w by h to black first.
	 * height is the first line to show. Text gets 20 pixels of padding left and right and 8 top
	 * and bottom. With h 100 and lineStep 14, 84 pixels fit 6 lines. Returns the total line count,
	 * and the scroll gauge sits 8 pixels from the right edge.
	 */
	public static int drawTextBox(final Graphics g, final int x, final int y, final int w, final int h, final String s, final int height) {
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		final int padX = 0 + 20;
		final int padY = 0 + 8;
		final int w2 = w - padX - 20;
		final int h2 = h - padY - 8;
		final int maxLines = h2 / GameConfig.lineStep;
		drawPlainBox(g, 0, 0, w, h, 0);
		int result = 0;
		result = layoutText(s, w2, height, maxLines, g, 0 + padX, 0 + padY, GameConfig.compactMode);
		drawGauge(g, w + 0 - 8, 0, h, height, maxLines, result);
		// The framed border is drawn after the text and gauge so it stays on top.
		drawBoxVariant(g, 0, 0, w, h, 0);
		return result;
	}
	public static void drawFooter(final Graphics g) {
		TileSheet ts = Database.getImage(Database.softKeySheet);
		// With feature 6 on, both soft-key frames are drawn in the bottom corners, and swapAxes
		// decides which frame goes left. Otherwise a single image is drawn bottom-right or
		// bottom-left.
		if (FeatureFlags.isEnabled((byte)6)) {
			int aIndex = 0;
			int bIndex = 1;
			if (!GameConfig.swapAxes) {
				aIndex = 1;
				bIndex = 0;
			}
			ts.drawFrame(g, aIndex, 0, GameConfig.height - ts.getFrameHeight());
			ts.drawFrame(g, bIndex, GameConfig.width - ts.getFrameWidth(), GameConfig.height - ts.getFrameHeight());
		}
		else if (GameConfig.swapAxes) {
			ts.drawAt(g, GameConfig.width - ts.getFrameWidth(), GameConfig.height - ts.getFrameHeight());
		}
		else {
			ts.drawAt(g, 0, GameConfig.height - ts.getFrameHeight());
		}
	}
	// Tiles are 16x16 pixels; a tile value of 0 or less is empty.
	public static void drawTileMap(final TileSheet ts, final byte[] mapData, final int x, final int y, final int mapWidth, final int left, final int top, final int right, final int bottom) {
		// Cells from left to right and from top to bottom are drawn, both exclusive, read
		// row-major at row*mapWidth+column. left 3 puts the first cell at x+48. Bytes from 128 to
		// 255 read as negative, so they count as empty too.
		int sx = left << 4;
		int sy = y + (top << 4);
		for (int cy = top; cy < bottom; ++cy) {
			int cx = x + sx;
			int p = cy * mapWidth;
			for (int cx2 = left; cx2 < right; ++cx2) {
				byte tile;
				if ((tile = mapData[p + cx2]) > 0) {
					drawWrapped(ts, tile, cx, sy);
				}
				cx += 16;
			}
			sy += 16;
		}
	}
	public static void drawTileStrip(final TileSheet ts, final boolean vertical, final byte[] mapData, final int x, final int y, final int mapWidth, final int start, final int end, final int fixed) {
		// When vertical is true, fixed is the map row and the loop walks columns start to end.
		// Otherwise fixed is the column and the loop walks rows. sa is the fixed index in pixels.
		int sa = fixed << 4;
		for (int cx = start; cx < end; ++cx) {
			int cy = vertical ? (fixed * mapWidth + cx) : (cx * mapWidth + fixed);
			int dx = vertical ? (x + (cx << 4)) : (x + sa);
			int dy = vertical ? (y + sa) : (y + (cx << 4));
			byte tile;
			if ((tile = mapData[cy]) > 0) {
				drawWrapped(ts, tile, dx, dy);
			}
			else {
				// Empty tile: clear its area in the wrap-around buffer.
				int w = 16;
				// The buffer is reused as the view scrolls, so an empty cell is filled black
				// through the same four-quadrant mapping as drawWrapped to cover older pixels.
				int h = 16;
				Screen.backGraphics.setColor(0);
				Screen.clipBounds[0] = Math.max(dx, 0);
				Screen.clipBounds[1] = Math.max(dy, 0);
				Screen.clipBounds[2] = Math.min(dx + w, Screen.scrollX);
				Screen.clipBounds[3] = Math.min(dy + h, Screen.scrollY);
				int bw = Screen.clipBounds[2] - Screen.clipBounds[0];
				int bh = Screen.clipBounds[3] - Screen.clipBounds[1];
				if (bw > 0 && bh > 0) {
					int destX = Screen.clipBounds[0] + Screen.bufferWidth - Screen.scrollX;
					int destY = Screen.clipBounds[1] + Screen.bufferHeight - Screen.scrollY;
					Screen.backGraphics.fillRect(destX, destY, bw, bh);
				}
				// Second quadrant: columns from the seam onward, rows above it.
				Screen.clipBounds[0] = Math.max(dx, Screen.scrollX);
				Screen.clipBounds[1] = Math.max(dy, 0);
				Screen.clipBounds[2] = Math.min(dx + w, Screen.bufferWidth);
				Screen.clipBounds[3] = Math.min(dy + h, Screen.scrollY);
				bw = Screen.clipBounds[2] - Screen.clipBounds[0];
				bh = Screen.clipBounds[3] - Screen.clipBounds[1];
				if (bw > 0 && bh > 0) {
					int destX = Screen.clipBounds[0] - Screen.scrollX;
					int destY = Screen.clipBounds[1] + Screen.bufferHeight - Screen.scrollY;
					Screen.backGraphics.fillRect(destX, destY, bw, bh);
				}
				// Third quadrant: columns left of the seam, rows from the seam down.
				Screen.clipBounds[0] = Math.max(dx, 0);
				Screen.clipBounds[1] = Math.max(dy, Screen.scrollY);
				Screen.clipBounds[2] = Math.min(dx + w, Screen.scrollX);
				Screen.clipBounds[3] = Math.min(dy + h, Screen.bufferHeight);
				bw = Screen.clipBounds[2] - Screen.clipBounds[0];
				bh = Screen.clipBounds[3] - Screen.clipBounds[1];
				if (bw > 0 && bh > 0) {
					int destX = Screen.clipBounds[0] + Screen.bufferWidth - Screen.scrollX;
					int destY = Screen.clipBounds[1] - Screen.scrollY;
					Screen.backGraphics.fillRect(destX, destY, bw, bh);
				}
				// Fourth quadrant: both coordinates past the seam.
				Screen.clipBounds[0] = Math.max(dx, Screen.scrollX);
				Screen.clipBounds[1] = Math.max(dy, Screen.scrollY);
				Screen.clipBounds[2] = Math.min(dx + w, Screen.bufferWidth);
				Screen.clipBounds[3] = Math.min(dy + h, Screen.bufferHeight);
				bw = Screen.clipBounds[2] - Screen.clipBounds[0];
				bh = Screen.clipBounds[3] - Screen.clipBounds[1];
				if (bw > 0 && bh > 0) {
					int destX = Screen.clipBounds[0] - Screen.scrollX;
					int destY = Screen.clipBounds[1] - Screen.scrollY;
					Screen.backGraphics.fillRect(destX, destY, bw, bh);
				}
			}
		}
	}
	/**
	 * Only acts when hasHud is set. For a non-negative offset the phase is between -52 and -1, so
	 * the stripes start above the top edge. The 15 stripes of 26 pixels then reach at least 338
	 * pixels down. The origin is shifted even when stripes are skipped, so every call needs a
	 * matching endBackdrop.
	 */
	public static void drawBackdrop(final Graphics g, final int offset, final boolean allowed) {
		if (GameConfig.hasHud) {
			if (allowed) {
				int vSeg = GameConfig.height;
				int phase = offset % 52 - 52;
				g.setClip(0, 0, GameConfig.width, vSeg);
				for (int i = 0; i < 15; ++i) {
					g.setColor((i % 2 != 0) ? 6698 : 930116);
					g.fillRect(0, i * 26 + phase, GameConfig.width, 26);
				}
			}
			g.translate(GameConfig.offsetXCentre, GameConfig.offsetYCentre);
		}
	}
	public static void endBackdrop(final Graphics g) {
		if (GameConfig.hasHud) {
			g.translate(-GameConfig.offsetXCentre, -GameConfig.offsetYCentre);
		}
	}
	/**
	 * Moves the origin to the letterbox corner. endLetterbox undoes it and must follow.
	 */
	public static void beginLetterbox(final Graphics g) {
		if (GameConfig.fullScreen) {
			g.translate(GameConfig.left, GameConfig.top);
		}
	}
	public static void endLetterbox(final Graphics g) {
		if (GameConfig.fullScreen) {
			// After undoing the shift, four black bars are filled: left of left, from right
			// onward, above top and from bottom down.
			g.translate(-GameConfig.left, -GameConfig.top);
			g.setClip(0, 0, GameConfig.margin, GameConfig.lineHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.left, GameConfig.lineHeight);
			g.fillRect(GameConfig.right, 0, GameConfig.margin, GameConfig.lineHeight);
			g.fillRect(0, 0, GameConfig.margin, GameConfig.top);
			g.fillRect(0, GameConfig.bottom, GameConfig.margin, GameConfig.lineHeight);
		}
	}
	/**
	 * Shows at most the first two lines. A null string draws nothing, and h is not read.
	 */
	public static void drawTextLines(final Graphics g, final String s, final int x, final int y, final int w, final int h) {
		if (s != null) {
			g.setColor(Screen.textColor);
			layoutText(s, w, 0, 2, g, x, y, GameConfig.compactMode);
		}
	}
	public static void drawWrappedSprite(final int sprite, final int x, final int y, final int frame) {
		TileSheet ts = Database.getImage(sprite);
		drawWrapped(ts, frame, x, y);
	}
	/**
	 * Code points from U+0100 take fontHeight. Otherwise advance selects the 9-pixel sprite step
	 * used for measuring, and false selects charWidth.
	 */
	public static int glyphWidth(final char c, final boolean advance) {
		if (c >= 'Ā') {
			return GameConfig.fontHeight;
		}
		if (advance) {
			return 9;
		}
		return GameConfig.charWidth;
	}
	// '|', '(' and ')' are markup and take no width.
	public static int textWidth(final String s) {
		if (s == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			char c;
			if ((c = s.charAt(i)) != '|' && c != ')' && c != '(') {
				width += glyphWidth(c, true);
			}
		}
		return width;
	}
	public static int countLines(final String s, final int maxWidth) {
		if (s == null) {
			return 0;
		}
		int width = 0;
		int lines = 1;
		// Applies the same wrapping as layoutTextRange. On overflow, --i retries the character on
		// a fresh line. maxWidth must therefore fit one glyph, or the retry never ends. Example:
		// maxWidth 20 and "abc" gives 9, 18, then 27; 'c' moves down, and the result is 2.
		for (int i = 0; i < s.length(); ++i) {
			char c;
			if ((c = s.charAt(i)) == '|') {
				++lines;
				width = 0;
			}
			else if (c != ')' && c != '(') {
				width += glyphWidth(c, true);
				if (width > maxWidth) {
					--i;
					++lines;
					width = 0;
				}
			}
		}
		return lines;
	}
	// align: 1 centres the number on x, 2 right-aligns it.
	public static void drawNumber(final int number, final boolean allowed, final int align, final Graphics g, final int x, final int y) {
		TileSheet digits;
		if ((digits = Database.getImage(Database.fontSheet)) == null) {
			return;
		}
		// The sign is dropped, and zero is stored as one digit. 305 becomes {5,0,3}, with head 3.
		int head = 0;
		int value = Math.abs(number);
		if (value == 0) {
			Screen.digitBuffer[head++] = 0;
		}
		else {
			while (value > 0) {
				Screen.digitBuffer[head++] = (byte)(value % 10);
				value /= 10;
			}
		}
		int dx = x;
		// Alignment uses the digit count. Right-aligning 305 moves the start left by 3 *
		// charWidth.
		if (align == 1) {
			dx -= GameConfig.charWidth * head / 2;
		}
		else if (align == 2) {
			dx -= GameConfig.charWidth * head;
		}
		for (int i = head - 1; i >= 0; --i) {
			// Digit d is drawn as the character '0'+d, most significant first.
			drawSpriteChar((char)(Screen.digitBuffer[i] + 48), g, dx, y, GameConfig.compactMode);
			dx += GameConfig.charWidth;
		}
	}
	public static void drawDigits(final int val, final int alignment, final TileSheet ts, final Graphics g, final int x, final int y) {
		int count = 0;
		int v = Math.abs(val);
		if (v == 0) {
			Screen.digitBuffer[count++] = 0;
		}
		else {
			while (v > 0) {
				Screen.digitBuffer[count++] = (byte)(v % 10);
				v /= 10;
			}
		}
		// Frames 0 to 9 are the digits, and each step overlaps the previous one by a pixel. A
		// frame width of 8 gives a step of 7, so three right-aligned digits start 21 pixels left
		// of x.
		int dx = ts.getFrameWidth() - 1;
		int xPos = x;
		if (alignment == 1) {
			xPos -= dx * count / 2;
		}
		else if (alignment == 2) {
			xPos -= dx * count;
		}
		for (int i = count - 1; i >= 0; --i) {
			ts.drawFrame(g, Screen.digitBuffer[i], xPos, y);
			xPos += dx;
		}
	}
	public static void drawSideBars(final Graphics g, final int y) {
		TileSheet ts;
		if ((ts = Database.getImage(Database.sideBarSheet)) == null) {
			return;
		}
		// Frames 0 and 1 sit with their bottom edges on y at the left and right screen edges.
		// swapAxes swaps which frame goes to which side.
		if (GameConfig.swapAxes) {
			ts.drawFrame(g, 0, 0, y - ts.getFrameHeight());
			ts.drawFrame(g, 1, GameConfig.width - ts.getFrameWidth(), y - ts.getFrameHeight());
		}
		else {
			ts.drawFrame(g, 1, 0, y - ts.getFrameHeight());
			ts.drawFrame(g, 0, GameConfig.width - ts.getFrameWidth(), y - ts.getFrameHeight());
		}
	}
	public static void drawCharacterStats(final Character character, final boolean showHp, boolean ch, final Graphics g, final TileSheet ts, final int xPos, final int yPos) {
		int val;
		int maxVal;
		if (showHp) {
			// The stat pair is (3,0) over (2,3) when showHp is set, and (5,0) over (4,3)
			// otherwise.
			val = character.getStat(3, 0);
			maxVal = character.getStat(2, 3);
		}
		else {
			val = character.getStat(5, 0);
			maxVal = character.getStat(4, 3);
		}
		drawDigits(val, 0, ts, g, xPos, yPos);
		// Unless ch is set, frame 10 goes four digit steps minus one pixel along, and the second
		// value starts five steps along. With a step of 7, these are xPos+27 and xPos+35.
		if (!ch) {
			int dx = ts.getFrameWidth() - 1;
			int newx = xPos;
			int maxStrHpWidth = dx << 2;
			ts.drawFrame(g, 10, newx + maxStrHpWidth - 1, yPos);
			drawDigits(maxVal, 0, ts, g, xPos + dx * 5, yPos);
		}
	}
	public static void drawStatBars(final Character character, final boolean showHp, final Graphics g, final int x, final int y, final int width, final int height) {
		int val;
		int maxVal;
		int[] colours;
		if (showHp) {
			val = character.getStat(3, 0);
			maxVal = character.getStat(2, 3);
			colours = new int[] { 16761260, 16739679, 15810099, 6425864 };
		}
		else {
			val = character.getStat(5, 0);
			maxVal = character.getStat(4, 3);
			colours = new int[] { 9957096, 5563341, 3658171, 1070148 };
		}
		int hpBarLength = 0;
		if (character != null) {
			// Length scales val to width. 30 of 120 over 40 pixels gives 10. A nonzero value that
			// rounds to 0 (1 of 200) is kept at 1 pixel. maxVal must not be 0.
			hpBarLength = val * width / maxVal;
			if (hpBarLength < 1 && val != 0) {
				hpBarLength = 1;
			}
		}
		// Each row gets its own colour, so only the first four rows are filled whatever height is.
		for (int i = 0; i < height; ++i) {
			if (i < colours.length) {
				g.setColor(colours[i]);
				g.fillRect(x, y + i, hpBarLength, 1);
			}
		}
	}
	public static void drawMiniBar(final Character character, final Graphics g, final int x, final int y, final int width, final int height) {
		int val = character.getStat(3, 0);
		int maxVal = character.getStat(2, 3);
		int[] colours = { 15460584, 13224393, 12040118, 8026488 };
		int hpBarLength = 0;
		if (character != null) {
			// The same scaling and 1-pixel minimum as drawStatBars, applied to stat pair (3,0)
			// over (2,3) in the fixed grey colours.
			hpBarLength = val * width / maxVal;
			if (hpBarLength < 1 && val != 0) {
				hpBarLength = 1;
			}
		}
		for (int i = 0; i < height; ++i) {
			if (i < colours.length) {
				g.setColor(colours[i]);
				g.fillRect(x, y + i, hpBarLength, 1);
			}
		}
	}
	public static void drawPanel(final Graphics g, final int x, final int y, final int dx, final int height) {
		// Fills the whole rectangle with the single borderTable colour.
		drawBorders(g, x, y, dx, height, Screen.borderTable);
	}
	public static void drawFramed(final Graphics g, final int x, final int y, final int dx, final int dy, final int type) {
		TileSheet ts = null;
		// Left and right get the tables with horizontal insets, and top and bottom the ones with
		// vertical insets. Any other type reuses whatever frameTables held from the previous call
		// and draws no corners.
		switch (type) {
			case 0: {
				Screen.frameTables[0] = Screen.boxTableB;
				Screen.frameTables[1] = Screen.boxTableB;
				Screen.frameTables[2] = Screen.boxTableA;
				Screen.frameTables[3] = Screen.boxTableA;
				ts = Database.getImage(Database.frameCornerSheet);
				break;
			}
			case 1: {
				Screen.frameTables[0] = Screen.boxTableF;
				Screen.frameTables[1] = Screen.boxTableF;
				Screen.frameTables[2] = Screen.boxTableE;
				Screen.frameTables[3] = Screen.boxTableE;
				ts = Database.getImage(Database.ornateCornerSheet);
				break;
			}
		}
		drawOrnaments(g, x, y, dx, dy, Screen.frameTables, ts, type);
	}
	public static void drawPlainBox(final Graphics g, final int x, final int y, final int w, final int h, final int type) {
		int[] d = null;
		switch (type) {
			default: {
				d = Screen.plainBorder;
				break;
			}
			case 1: {
				d = Screen.plainBorderAlt;
				break;
			}
		}
		// type 1 uses the alternative colour, and any other value the default. The fill is inset
		// one pixel on every side.
		drawBorders(g, x + 1, y + 1, w - 2, h - 2, d);
	}
	public static void drawBoxVariant(final Graphics g, final int x, final int y, final int w, final int h, final int type) {
		TileSheet ts = null;
		switch (type) {
			// Same pairing as drawFramed with a third choice. The style passed on is always 0.
			case 0: {
				Screen.frameTables[0] = Screen.boxTableD;
				Screen.frameTables[1] = Screen.boxTableD;
				Screen.frameTables[2] = Screen.boxTableC;
				Screen.frameTables[3] = Screen.boxTableC;
				ts = Database.getImage(Database.boxCornerSheet);
				break;
			}
			case 1: {
				Screen.frameTables[0] = Screen.boxTableF;
				Screen.frameTables[1] = Screen.boxTableF;
				Screen.frameTables[2] = Screen.boxTableE;
				Screen.frameTables[3] = Screen.boxTableE;
				ts = Database.getImage(Database.ornateCornerSheet);
				break;
			}
			case 2: {
				Screen.frameTables[0] = Screen.boxTableB;
				Screen.frameTables[1] = Screen.boxTableB;
				Screen.frameTables[2] = Screen.boxTableA;
				Screen.frameTables[3] = Screen.boxTableA;
				ts = Database.getImage(Database.frameCornerSheet);
				break;
			}
		}
		drawOrnaments(g, x, y, w, h, Screen.frameTables, ts, 0);
	}
	public static void drawSelector(final Graphics g, final int index, final int selected, final int x, final int y) {
		if (index < 3) {
			// Indices below 3 draw consecutive sheets starting at selectorSheet.
			Database.getImage(Database.selectorSheet + index).drawAt(g, x, y);
		}
		else {
			TileSheet ts;
			(ts = Database.getImage(Database.selectorPanelSheet)).drawAt(g, x, y);
			TileSheet ts2;
			ts2 = Database.getImage(Database.selectorIconSheet);
			// iconPairs holds (normal, selected) frame pairs per slot.
			int slotCount = Screen.iconPairs.length / 2;
			int al = x + 22;
			int at = y + 20;
			for (int i = 0; i < slotCount; ++i) {
				if (i == selected) {
					ts2.drawFrame(g, Screen.iconPairs[(i << 1) + 1], al, at);
				}
				else {
					ts2.drawFrame(g, Screen.iconPairs[i << 1], al, at);
				}
				at += 20;
			}
		}
	}
	public static int layoutText(final String s, final int maxWidth, final int startLine, final int maxLines, final Graphics g, final int x1, int y1, final boolean shadowed) {
		return layoutTextRange(s, maxWidth, 0, startLine, maxLines, g, x1, y1, shadowed);
	}

	// Markup: '|' breaks the line, '(' and ')' switch highlight on and off, '[' switches to the bracket colour.
	public static int layoutTextRange(final String s, int maxWidth, final int skipChars, final int startLine, int maxLines, final Graphics g, final int x1, int y1, final boolean shadowed) {
		// curLine counts every line, including those above the window. x2 is the pen position, and
		// y1 moves only for lines at or after startLine.
		int curLine = 0;
		int x2 = x1;
		// Zero means no limit and is replaced by 999.
		if (maxWidth == 0) {
			maxWidth = 999;
		}
		if (maxLines == 0) {
			maxLines = 999;
		}
		// Resetting the colour stops markup colours from an earlier call carrying over.
		g.setColor(Screen.textColor);
		for (int i = 0; i < s.length(); ++i) {
			switch (s.charAt(i)) {
				case '|': {
					x2 = x1;
					// Lines before startLine do not move y1, so line startLine is drawn at the y1
					// passed in.
					if (curLine >= startLine) {
						y1 += GameConfig.lineStep;
					}
					++curLine;
					continue;
				}
				case '[': {
					g.setColor(Screen.bracketColor);
					continue;
				}
				case '(': {
					g.setColor(Screen.highlightColor);
					continue;
				}
				case ')': {
					g.setColor(Screen.textColor);
					continue;
				}
				default: {
					// Wrapping is tested with the 9-pixel sprite advance before the glyph is
					// drawn, so the glyph that overflows starts the new line.
					if (x2 + glyphWidth(s.charAt(i), true) > x1 + maxWidth) {
						x2 = x1;
						if (curLine >= startLine) {
							y1 += GameConfig.lineStep;
						}
						++curLine;
					}
					// Only lines startLine to startLine+maxLines-1 are drawn. Spaces are never
					// drawn but still advance, and characters before skipChars neither draw nor
					// advance, though they can still wrap.
					if (curLine >= startLine && curLine <= startLine + maxLines - 1 && s.charAt(i) != ' ' && i >= skipChars) {
						if (drawSpriteChar(s.charAt(i), g, x2, y1, shadowed)) {
							x2 += 9;
							continue;
						}
						// Reached only for characters outside the sprite range. These then advance
						// by glyphWidth(false) below instead of 9.
						drawChar(g, s.charAt(i), x2, y1, shadowed);
					}
					if (i >= skipChars) {
						x2 += glyphWidth(s.charAt(i), false);
						continue;
					}
					continue;
				}
			}
		}
		// The total line count, including lines outside the window: "ab|cd" returns 2. drawTextBox
		// relies on this for its gauge.
		return curLine + 1;
	}
	static {
		Screen.clipBounds = new int[4];
		Screen.savedColor = 0;
		Screen.savedClip = new int[4];
		Screen.hpLightColors = new int[] { 6447165, 9604962, 15986885 };
		Screen.hpDarkColors = new int[] { 15986885, 13881487, 7960396 };
		Screen.digitBuffer = new byte[9];
		Screen.spareInt = 0;
		frameTables = new int[4][];
		Screen.iconPairs = new byte[] { 0, 4, 1, 5, 2, 6, 3, 7 };
		Screen.palette = new int[] { 16777215, 4106233, 14570487, 16358732 };
		Screen.borderTable = new int[] { 12823646, 0, 0 };
		// Triples are colour, horizontal inset, vertical inset. A, C and E step the vertical inset
		// for top and bottom edges. B, D and F step the horizontal inset for left and right edges.
		// Each triple draws a one-pixel line one pixel further in, giving edge bands of 5, 4, 7 or
		// 6 lines.
		Screen.boxTableA = new int[] { 3219212, 0, 0, 11430954, 0, 1, 12223012, 0, 2, 4929044, 0, 3, 10189348, 0, 4 };
		Screen.boxTableB = new int[] { 3219212, 0, 0, 11430954, 1, 0, 12223012, 2, 0, 4929044, 3, 0, 10189348, 4, 0 };
		Screen.plainBorder = new int[] { 12823646, 0, 0 };
		Screen.plainBorderAlt = new int[] { 8744216, 0, 0 };
		Screen.boxTableC = new int[] { 3812872, 0, 0, 16757248, 0, 1, 3812872, 0, 2, 10189348, 0, 3 };
		Screen.boxTableD = new int[] { 3812872, 0, 0, 16757248, 1, 0, 3812872, 2, 0, 10189348, 3, 0 };
		Screen.boxTableE = new int[] { 3812872, 0, 0, 16757248, 0, 1, 8083712, 0, 2, 3812872, 0, 3, 8083712, 0, 4, 3812872, 0, 5, 10189348, 0, 6 };
		Screen.boxTableF = new int[] { 3812872, 0, 0, 16757248, 1, 0, 3812872, 2, 0, 8083712, 3, 0, 3812872, 4, 0, 10189348, 5, 0 };
	}
}
