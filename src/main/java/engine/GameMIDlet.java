package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    private MainCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            // MicroEmulator calls showNotify before it makes the canvas current, and MainCanvas.showNotify
            // repaints the current Displayable: give it one to repaint on the first show
            Display.getDisplay(this).setCurrent(new Form(""));
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void showText(String text) {
        System.out.println(text);
    }
}
