package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all game screens providing common functionality
 */
public abstract class BaseScreen {
    public StoryEngine game;
    public int screenId;
    public boolean isVisible = true;
    boolean isShowing;

    /**
     * Constructor initializes the parent game instance
     */
    public BaseScreen(StoryEngine game) {
        this.game = game;
    }

    /**
     * Shows or hides the screen and handles visibility change callback
     */
    public final void show(boolean visible, int screenId) {
        // The callback fires only on a real change, so calling show(true) on a screen that is
        // already showing does not run onShowChanged again.
        if (this.isShowing != visible) {
            this.isShowing = visible;
            onShowChanged(visible);
        }
        // Keys are cleared on every call, whether or not visibility changed, so a press left over
        // from the previous screen is not read here.
        KeyState.clearKeys();
        // screenId is stored after the callback, so onShowChanged still sees the previous id.
        this.screenId = screenId;
        System.gc();
    }

    /**
     * Called when screen visibility changes
     */
    public void onShowChanged(boolean visible) {
    }

    /**
     * Updates screen logic
     */
    public abstract void update();

    /**
     * Renders screen contents
     */
    public abstract void paint(Graphics graphics);

    /**
     * Returns whether the given menu panel is drawn; true by default
     */
    public boolean isLevelShown(int level) {
        return true;
    }

    /**
     * Draws extra content for the given menu panel
     */
    public boolean paintLevel(Graphics graphics, int level) {
        return false;
    }

    /**
     * Draws a menu row itself; false leaves it to the menu
     */
    public boolean paintRow(Graphics graphics, int level, ScoreRecord entry, int row, int x, int y) {
        return false;
    }

    /**
     * Paints extra information for a menu row
     */
    public void paintRowExtra(Graphics graphics, int level, ScoreRecord entry, int x, int y) {
    }

    /**
     * Paints the detail area for a menu row
     */
    public boolean paintItemCell(Graphics graphics, ScoreRecord item) {
        return false;
    }
}
