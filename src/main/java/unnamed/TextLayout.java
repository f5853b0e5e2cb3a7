/*
 * Chooses cell sizes from the screen and font sizes, then layout places a block of rows columns,
 * as tall as the longest textLength entry, centered on screen, with x starting near the block's
 * right edge. layout also resets the drawing cursor and marks the canvas busy.
 */
package unnamed;

public final class TextLayout {
	
	public TextLayout(StoryEngine gameCanvas) {
		canvas = gameCanvas;
		ready = false;

		if (GameConfig.width >= (GameConfig.fontHeight + 10) * 7)
			cellWidth = GameConfig.fontHeight + 10;
		else if (GameConfig.width >= (GameConfig.fontHeight + 5) * 7)
			cellWidth = GameConfig.fontHeight + 5;
		else
			cellWidth = GameConfig.fontHeight + 3;

		// The shift binds after the addition, so this tests whether eight cells of charHeight + 4
		// fit in the height.
		if (GameConfig.height >= GameConfig.charHeight + 4 << 3)
			cellHeight = GameConfig.charHeight + 4;
		else
			cellHeight = GameConfig.charHeight + 3;
	}

	public final void layout() {
		int rowCount = 0;
		for (int i = 0; i < rows; i++)
			rowCount = Math.max(rowCount, textLength[i]);

		int totalWidth = rows * cellWidth;
		int totalHeight = rowCount * cellHeight;

		// Example: a width of 240 and a totalWidth of 100 give 240 - 70 = 170, the block's right
		// edge.
		int centerX = GameConfig.width - (GameConfig.width - totalWidth) / 2;
		if (centerX > GameConfig.width)
			centerX = GameConfig.width;
		int centerY = (GameConfig.height - totalHeight) / 2;
		if (centerY < 0)
			centerY = 0;

		x = centerX - (cellWidth + GameConfig.fontHeight) / 2;
		y = centerY;

		if (mode == 0) {
			charTotal = textBuffer.length();
			allShown = true;
		}

		charIndex = 0;
		renderX = 0;
		renderY = 0;
		ready = true;
		canvas.busyCount++;
		canvas.blockCount++;
		canvas.skipRender = true;
		savedX = x;
		savedY = y;
		active = true;
	}

	StoryEngine canvas;

	StringBuffer textBuffer;

	int x;

	int y;

	static int cellHeight;

	static int cellWidth;

	int rows;

	int textLength[];

	int charTotal;

	int charIndex;

	int mode;

	boolean allShown;

	boolean ready;

	int savedX;

	int savedY;

	boolean active = false;

	int renderY;

	int renderX;

}
