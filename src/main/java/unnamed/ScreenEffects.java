/*
 * Draws full-screen effects driven by public static fields that other code sets. drawOverlay
 * handles a colour flash and, only while the game's active panel is 4, pulsing bars, letterbox
 * bars and a spotlight around sprite 0. drawFrame draws a menu panel, a timed black caption screen
 * with an optional panning image, and column wipes in both directions. When a caption or wipe
 * finishes, drawFrame decrements game.busyCount and game.blockCount once for that effect, using
 * the game given to setGame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {

    public static boolean spotlight = false;
    /**
     * The spotlight half-size is counted in 16-pixel tiles, so the default of 6 gives a 96-pixel
     * radius.
     */
    public static int spotRadius = 6;
    /**
     * Image id shown behind the caption text; only values above 0 draw an image.
     */
    public static int focusIndex = -1;
    public static int panX;
    public static int panY;
    public static int targetPanX;
    public static int targetPanY;
    public static int startPhase = 2;
    public static int panStepX;
    public static int panStepY;
    /**
     * A positive value runs the covering wipe, a negative value runs the uncovering wipe, and 0
     * runs neither.
     */
    public static int wipeProgress;
    public static int flashTimer;
    public static int flashRed;
    public static int flashGreen;
    public static int flashBlue;
    public static int textTimer;
    public static String[] creditLines;
    public static String[] menuLines;
    public static int textWidth;
    public static boolean pulseUp;
    public static boolean letterbox;
    private static int pulse;

    private static StoryEngine game;

    private ScreenEffects() {
    }

    public static void setGame(StoryEngine g) {
        game = g;
    }

    public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, GameConfig.width, GameConfig.height);

        if (flashTimer > 0) {
            flashTimer--;
            g.setColor(flashRed, flashGreen, flashBlue);
            g.fillRect(0, 0, GameConfig.width, GameConfig.height);
        }

        if (pulseUp) {
            pulse++;
        } else {
            pulse--;
        }
        pulse = SaveManager.clamp(pulse, 7);
        if (pulse > 0 && game.activePanel == 4) {
            // At a pulse of 7, each bar is 21 pixels tall.
            int bar = pulse * 3;
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.width, bar);
            g.fillRect(0, GameConfig.height - bar, GameConfig.width, bar);
        }

        if (letterbox && game.activePanel == 4) {
            // Leaves a centred band 96 pixels high; with a height of 160, each bar is 32 pixels.
            int bar = (GameConfig.height - 96) / 2;
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.width, bar);
            g.fillRect(0, GameConfig.height - bar, GameConfig.width, bar);
        }

        if (spotlight && game.activePanel == 4) {
            g.setColor(0);
            Sprite hero = game.map.findSprite(0);
            // This is the centre of the hero's 16-pixel tile on screen, with the map scroll
            // included.
            int centerX = (hero.pixelX + game.map.offsetX) + 8;
            int centerY = (hero.pixelY + game.map.offsetY) + 8;
            int radius = 16 * spotRadius;

            // The four rectangles cover everything outside the square around the centre. They
            // extend past the screen when the square does, so top and left can be negative.
            int top = Math.min(0, centerY - radius);
            int left = Math.min(0, centerX - radius);
            int viewW = Math.max(GameConfig.width, centerX + radius);
            int viewH = Math.max(GameConfig.height, centerY + radius);

            g.fillRect(left, top, (centerX - radius) - left, viewH - top);
            g.fillRect(centerX + radius, top, viewW - (centerX + radius), viewH - top);
            g.fillRect(left, top, viewW - left, (centerY - radius) - top);
            g.fillRect(left, centerY + radius, viewW - left, viewH - (centerY + radius));
            // Frames 0–3 go inside the square's top-left, top-right, bottom-left and bottom-right
            // corners.
            TileSheet spotTile = Database.getImage(Database.spotCornerImage);
            spotTile.drawFrame(g, 0, centerX - radius, centerY - radius);
            spotTile.drawFrame(g, 1, (centerX + radius) - 16, centerY - radius);
            spotTile.drawFrame(g, 2, centerX - radius, (centerY + radius) - 16);
            spotTile.drawFrame(g, 3, (centerX + radius) - 16, (centerY + radius) - 16);
        }
    }

    public static void drawFrame(Graphics g) {
        g.setClip(0, 0, GameConfig.width, GameConfig.height);

        if (menuLines != null) {
            g.setColor(Screen.textColor);
            int panelW = GameConfig.width - 40;
            int panelH = (GameConfig.lineStep * (menuLines.length - 1)) + 40;
            int panelY = (GameConfig.height - panelH) - (GameConfig.lineStep * 2 + 16);
            int textY = panelY + 20;

            Screen.drawPanel(g, 0, panelY, GameConfig.width, panelH);
            for (int i = 1; i < menuLines.length; i++) {
                Screen.drawString(g, menuLines[i], 20 + (panelW - textWidth) / 2, textY + ((i - 1) * GameConfig.lineStep), GameConfig.compactMode);
            }
            Screen.drawBoxVariant(g, 0, panelY, GameConfig.width, panelH, 0);
        }

        if (textTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.width, GameConfig.height);

            if (focusIndex > 0) {
                TileSheet img = Database.getImage(focusIndex);

                // Panning stops only on exact equality, so each offset must be a whole multiple of
                // its step.
                if (targetPanX != panX) {
                    panX += panStepX;
                }
                if (targetPanY != panY) {
                    panY += panStepY;
                }

                int x = (GameConfig.width - img.getFrameWidth()) / 2;
                int y = (GameConfig.height - img.getFrameHeight()) / 2;
                img.drawAt(g, x + panX, y + panY);
            }

            g.setColor(Screen.textColor);
            // Caption lines start at index 2; the first two entries are never drawn.
            int blockH = GameConfig.lineStep * (creditLines.length - 2);

            for (int i = 2; i < creditLines.length; i++) {
                Screen.layoutText(creditLines[i], 999, 0, 0, g,
                        (GameConfig.width - Screen.textWidth(creditLines[i])) / 2,
                        ((GameConfig.height - blockH) / 2)
                        + ((i - 2) * (GameConfig.charHeight + 5)) - 3,
                        GameConfig.compactMode);
            }

            // On the last frame, the counters are decremented and creditLines is cleared.
            if (--textTimer <= 0) {
                game.busyCount--;
                game.blockCount--;
                creditLines = null;
            }
        }

        if (wipeProgress > 0) {
            g.setColor(0);
            g.setClip(0, 0, GameConfig.width, GameConfig.height);
            // Columns are 16 pixels wide and the count rounds up: a width of 176 gives 11 columns,
            // and 180 gives 12.
            int cols = GameConfig.width / 16;
            if (GameConfig.width % 16 != 0) {
                cols++;
            }

            for (int i = 0; i < cols; i++) {
                int x = i << 4;
                // Each column grows by 4 pixels per frame and starts one frame after its left
                // neighbour, so column i is full once wipeProgress reaches i+4.
                int h = (wipeProgress - i) << 2;
                if (h > 16) {
                    h = 16;
                }
                if (h > 0) {
                    g.fillRect(x, 0, h, GameConfig.height);
                }
            }

            wipeProgress++;
            // Counters are decremented exactly once, when the count hits cols+5. wipeProgress
            // keeps growing afterwards, so later calls keep the screen fully black.
            if (wipeProgress == cols + 5) {
                game.busyCount--;
                game.blockCount--;
            }
        }

        if (wipeProgress < 0) {
            g.setColor(0);
            g.setClip(0, 0, GameConfig.width, GameConfig.height);
            int cols = GameConfig.width / 16;
            if (GameConfig.width % 16 != 0) {
                cols++;
            }

            for (int i = 0; i < cols; i++) {
                // Each column's black part is right-aligned and shrinks by 4 pixels per frame,
                // starting one frame after the column to its left.
                int x = (i + 1) << 4;
                int h = (-wipeProgress - i) << 2;
                if (h > 16) {
                    h = 16;
                }
                if (h < 0) {
                    h = 0;
                }
                h = 16 - h;
                if (h > 0) {
                    g.fillRect(x - h, 0, h, GameConfig.height);
                }
            }

            wipeProgress--;
            // Unlike the covering wipe, this one resets wipeProgress to 0 when it finishes.
            if (wipeProgress == -cols - 5) {
                wipeProgress = 0;
                game.busyCount--;
                game.blockCount--;
            }
        }
    }
}
