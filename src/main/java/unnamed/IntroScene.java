/*
 * Plays a three-slide intro. The slide images are loaded when the screen is shown and released
 * when it is hidden. Each update counts frames and moves to the next slide once its time is up,
 * and paint centres the current slide on white. After the last slide's time has passed, every
 * update pushes a "stage" command with arguments 0 and 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScene extends BaseScreen {

    private int frameCount;
    private int sceneIndex;
    private int[] slideIds = {Database.introSlide1, Database.introSlide2, Database.introSlide3};

    public IntroScene(StoryEngine game) {
        super(game);
    }

    public final void onShowChanged(boolean show) {
        if (show) {
            for (int i = 0; i < slideIds.length; i++) {
                Database.getImage(slideIds[i]);
            }
            sceneIndex = 0;
            frameCount = 0;
            return;
        }

        for (int i = 0; i < slideIds.length; i++) {
            Database.releaseImage(slideIds[i]);
        }
        System.gc();
    }

    public final void update() {
        // The third slide stays twice as long: at 20 frames per second it advances once frameCount
        // passes 80 rather than 40.
        int duration = (sceneIndex == 2) ? 4 : 2;
        if (frameCount > GameConfig.framesPerSecond * duration) {
            if (sceneIndex < slideIds.length - 1) {
                sceneIndex++;
                frameCount = 0;
            } else {
                this.game.pushCommand(new String[]{
                    "stage", String.valueOf(0), String.valueOf(1)
                }, false);
            }
        }
        frameCount++;
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameConfig.width, GameConfig.height);

        TileSheet image = Database.getImage(slideIds[sceneIndex]);
        if (image != null) {
            image.drawAt(g, (GameConfig.width - image.getFrameWidth()) / 2, (GameConfig.height - image.getFrameHeight()) / 2);
        }
    }
}
