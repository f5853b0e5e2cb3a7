/*
 * Maps device key codes and touch positions onto a fixed set of logical key slots held in one
 * static boolean array. setKey translates a raw code using GameConfig's single codes and its
 * digitCodes groups. handleTouch turns a touch point into a key code taken from the
 * GameConfig.rowData areas and routes it through setKey. Callers read the slots with isKeyDown or
 * findPressedKey and reset them with clearKeys. drawTouchHint loads a touch overlay image on first
 * use and draws it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyState {

    /**
     * Array that stores all keys currently pressed.
     */
    private static boolean[] keyPressed = new boolean[12];
    private static Image touchImage = null;
    private static boolean touchImageAvailable = true;

    public static void setKey(boolean pressed, int key) {
        // A value of -1 means the code matched no group, so no slot changes.
        int storeKey = -1; //key to store
        if (matchesKeyGroup(2, key)
                || key == GameConfig.offsetX) {
            storeKey = 2;
        } else if (key == GameConfig.offsetY
                || matchesKeyGroup(8, key)) {
            storeKey = 3;
        } else if (key == GameConfig.spacingX
                || matchesKeyGroup(4, key)) {
            storeKey = 4;
        } else if (key == GameConfig.spacingY
                || matchesKeyGroup(6, key)) {
            storeKey = 5;
        } else if (key == GameConfig.primaryScale
                || matchesKeyGroup(GameConfig.primaryIndex, key)
                || matchesKeyGroup(5, key)
                || key == GameConfig.padding) {
            storeKey = 6;
            // Slots 0 and 1 are set in addition to 6 or 7 only when the code equals primaryScale
            // or secondaryScale itself, which tells that key apart from other codes sharing the
            // same slot.
            if (key == GameConfig.primaryScale) {
                keyPressed[0] = pressed;
            }
        } else if (key == GameConfig.secondaryScale
                || matchesKeyGroup(GameConfig.secondaryIndex, key)) {
            storeKey = 7;
            if (key == GameConfig.secondaryScale) {
                keyPressed[1] = pressed;
            }
        } else if (matchesKeyGroup(7, key)) {
            storeKey = 8;
        } else if (matchesKeyGroup(9, key)) {
            storeKey = 9;
        } else if (matchesKeyGroup(0, key)) {
            storeKey = 10;
        }
        if (storeKey >= 0) {
            keyPressed[storeKey] = pressed;
        }
    }

    public static boolean isKeyDown(int key) {
        return keyPressed[key];
    }

    /**
     * Returns the lowest-numbered pressed slot, or -1 when none is pressed; for example, with
     * slots 2 and 6 down it returns 2.
     */
    public static byte findPressedKey() {
        byte result = -1;
        for (byte i = 0; i < keyPressed.length; i++) {
            if (keyPressed[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static void clearKeys() {
        for (int i = 0; i < 12; i++) {
            keyPressed[i] = false;
        }
    }

    private static boolean matchesKeyGroup(int index, int key) {
        //checks if the given key belongs to the key specified by index and digitCount
        for (int i = 0; i < GameConfig.digitCount; i++) {
            // digitCodes is a flat table of groups of digitCount codes each; with index 4 and
            // digitCount 2, entries 8 and 9 are checked.
            if (key == GameConfig.digitCodes[index * GameConfig.digitCount + i]) {
                return true;
            }
        }
        return false;
    }

    public static void handleTouch(int x, int y, boolean pressed) {
        if (!GameConfig.soundOn) { //do nothing, if touch control is not enabled
            return;
        }
        int keyCode = 0;
        short[] touchArea = GameConfig.rowData;
        // Each rowData record is five shorts: four bounds values passed to SaveManager.inBounds,
        // then the key code, and the first matching record wins.
        for (int i = 0, len = touchArea.length; i < len; i += 5) {
            if (SaveManager.inBounds(x, y, touchArea[i], touchArea[i + 1], touchArea[i + 2], touchArea[i + 3])) {
                keyCode = touchArea[i + 4];
                break;
            }
        }
        // A code of 0 means the point hit no area, so no key state is touched.
        if (keyCode != 0) {
            //we have a code to proceed
            setKey(pressed, keyCode);
        }
    }

    public static void drawTouchHint(Graphics g) {
        if (!GameConfig.vibrateOn
                || !touchImageAvailable) {
            return;
        }
        //remember, if the image is available or not
        if (touchImage == null
                && touchImageAvailable) {
            try {
                touchImage = Image.createImage("/touch.png");
            } catch (Exception e) {
                // Clearing the flag makes later calls return early instead of retrying the load on
                // every draw.
                touchImageAvailable = false;
                return;
            }
        }
        g.drawImage(touchImage, GameConfig.gridLeft, GameConfig.gridTop, 0);
    }
}
