package unnamed;

import java.util.Vector;

public final class DialogBox {

    public DialogBox(StoryEngine canvas1) {
        canvas = canvas1;
        int i = 5;
        int j = 5;
        // Overlay height is two text lines plus 6 px. With lineStep 20: k = 56, so the overlay is
        // 46 px high and the screen width less 10 px wide.
        int k = (GameConfig.lineStep << 1) + 16;
        Screen.createOverlay(i, j, GameConfig.width - (i << 1), k - 10);
    }

    public final void show(String s, int i2, String s2, String s3, boolean flag) {
        // While a dialog is up, further calls are ignored, so busyCount and blockCount rise only
        // once per dialog.
        if (busy) {
            return;
        }
        kind = i2;
        canvas.busyCount++;
        canvas.blockCount++;
        StringBuffer strBuffer = new StringBuffer();
        if (s != null) {
            // The speaker prefix "(name：)" is added only when s is non-null. s2 must never be null
            // because its length is read.
            strBuffer.append('(').append(s).append('：').append(')');
        }
        if (s2.length() > 0) {
            strBuffer.append(s2);
        }
        text = strBuffer.toString();
        optionText = s3;
        centered = flag;
        shown = true;
        busy = true;
        elapsed = 0;
        textLength = text.length();
        charPos = 0;
        phase = 0;
        frame = 0;
        pause = 0;
        finished = false;
        inkColor = Screen.textColor;
        if (flag) {
            // Multi-line text fills the width less 40 px. A single line shrinks the box to the
            // text. With width 240, 3 lines and lineStep 20: textWidth 200, contentHeight 60,
            // boxHeight 76, centred on screen.
            if ((lineCount = Screen.countLines(text, GameConfig.width - 40)) > 1) {
                textWidth = GameConfig.width - 40;
                contentHeight = lineCount * GameConfig.lineStep;
            } else {
                textWidth = Screen.textWidth(text);
                contentHeight = GameConfig.lineStep;
            }
            boxWidth = textWidth + 40;
            boxHeight = contentHeight + 16;
            boxX = (GameConfig.width - boxWidth) / 2;
            boxY = (GameConfig.height - boxHeight) / 2;
            textX = boxX + 20;
            textY = boxY + 8;
        } else {
            // The bottom box is always two lines tall and full width, with 20 px margins on each
            // side and 8 px at the top.
            contentHeight = (GameConfig.lineStep << 1);
            boxHeight = contentHeight + 16;
            boxWidth = GameConfig.width;
            textWidth = boxWidth - 20 - 20;
            boxX = 0;
            boxY = GameConfig.height - boxHeight;
            textX = boxX + 20;
            textY = boxY + 8;
        }
        if (s3 != null) {
            if (DataLoader.enabled) {
                if (GameConfig.swapAxes) {
                    text = Database.getText(Database.swappedPromptId);
                } else {
                    text = Database.getText(Database.normalPromptId);
                }
            }
            optionList.removeAllElements();
            int start = 0;
            // Splits the options on '|' and keeps empty pieces: "a||b" gives "a", "", "b". The
            // piece after the last bar is added after the loop, so "a|" gives "a", "".
            for (int p = 0; p < s3.length(); ++p) {
                if (s3.charAt(p) == '|') {
                    optionList.addElement(s3.substring(start, p));
                    start = p + 1;
                }
            }
            optionList.addElement(s3.substring(start, s3.length()));
            selected = 0;
        }
    }

    public StoryEngine canvas;

    boolean busy;

    public int textX;

    public int textY;

    int textWidth;

    private int contentHeight;

    public int boxX;

    public int boxY;

    public int boxWidth;

    public int boxHeight;

    String text;

    String optionText;

    Vector optionList = new Vector();

    int selected;

    boolean centered;

    int kind;

    boolean shown;

    int lineStep;

    int elapsed;

    int lineCount;

    boolean finished = false;

    int pause = 0;

    int frame = 0;

    int phase = 0;

    int textLength = 0;

    int charPos = 0;

    int inkColor = 0;

}
