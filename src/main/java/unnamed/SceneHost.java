/*
 * Picks a child start screen by screenId each time the panel is shown, creating each child on
 * first use and reusing it after that. update and paint go only to that child. When the panel is
 * hidden, the child is hidden and dropped. Mode 11 instead hands the whole display to a form.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Panel 0: shows the start screen the mode of switchPanel(0, mode) asks for.
 * 0 splash, 1 title menu, 2 slides after a lost battle, 11 the exit form (title exit with JAD "cmcc").
 */
public final class SceneHost extends BaseScreen {

    private SplashScreen splash;

    private MainMenuScreen title;

    private IntroScene intro;

    /**
     * The child that receives update and paint. It is null while hidden and for mode 11 or unknown
     * modes, so those calls then do nothing.
     */
    private BaseScreen current;

    public SceneHost(StoryEngine game) {
        super(game);
    }

    public final void onShowChanged(boolean visible) {
        if (!visible) {
            if (this.current != null) {
                this.current.show(false, this.screenId);
                // Clearing it after hiding stops later update and paint calls from reaching the
                // hidden child.
                this.current = null;
            }
            return;
        }
        switch (this.screenId) {
            case 0:
                // Built once and kept, so the splash keeps its state across later shows; the title
                // and intro branches work the same way.
                if (this.splash == null) {
                    this.splash = new SplashScreen(this.game);
                }
                this.current = this.splash;
                break;
            case 1:
                if (this.title == null) {
                    this.title = new MainMenuScreen(this.game);
                }
                this.current = this.title;
                break;
            case 2:
                if (this.intro == null) {
                    this.intro = new IntroScene(this.game);
                }
                this.current = this.intro;
                break;
            case 11:
                // Leaves current null and returns before show(true), so no child is shown.
                Display.getDisplay(GameMIDlet.instance).setCurrent(new ExitForm(this.game.host.getProperty("cmcc")));
                return;
            default:
                return;
        }
        this.current.show(true, this.screenId);
    }

    public final void update() {
        if (this.current != null) {
            this.current.update();
        }
    }

    public final void paint(Graphics g) {
        if (this.current != null) {
            this.current.paint(g);
        }
    }
}
