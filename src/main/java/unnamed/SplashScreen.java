/*
 * Runs a startup screen in two phases, driven by update and paint. While loaded, it shows two logo
 * images and, after 20 updates, a prompt with two soft-key labels. Paint then sets soundStarted,
 * which lets update read a key: 0 starts a MIDI player, 1 mutes, and both move to the playing
 * phase. There a background and title hold for about 20 ticks, then three slots step through
 * frameSequence from staggered starts, each stopping on a fixed image. After more than 100 ticks
 * the player is closed and the canvas switches panel.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SplashScreen extends BaseScreen {

    /**
     * Used by update to call switchPanel(0, 1) once tick passes 100.
     */
    private StoryEngine canvas;

    public SplashScreen(StoryEngine canvas1) {
        super(canvas1);
        canvas = canvas1;
    }

    /**
     * Filled in onShowChanged from imageNames in the same order, and paint and frameSequence refer
     * to entries by index, so both arrays must stay aligned at 11 entries.
     */
    private Image[] images = new Image[11];

    private String imagePath = "/cmcc/";

    private String[] imageNames = {
        "cmcc.png", 
        "logo.png", 
        "sound.png", 
        "soft.png", 
        "bg.png", 
        "title.png", 
        "m0.png", 
        "m1.png", 
        "m2.png", 
        "cp.png", 
        "sp.png"
    };

    /**
     * Counts updates in the playing phase: past 20 the title hold ends, and past 100 the screen
     * exits.
     */
    private int tick;

    /**
     * Counts updates while loaded; the prompt and soft-key labels appear once it exceeds 20.
     */
    private int frame = 0;

    /**
     * Positions into frameSequence for the middle, left and right slots.
     */
    private int centerIndex = 0;

    private int leftIndex = 0;

    private int rightIndex = 0;

    private boolean loaded;

    private boolean playing;

    private boolean centerActive;

    private boolean leftActive;

    private boolean rightActive;

    /**
     * True from the key choice until tick passes 20; while set, paint shows only the background
     * and title, and the indices do not advance.
     */
    private boolean ended;

    /**
     * Set by paint once the prompt is drawn and cleared by update while playing; update reads keys
     * only while it is true.
     */
    private boolean soundStarted;

    /**
     * On show it loads every image (a failed load leaves that entry unset and only prints the
     * error) and arms all three slots; on hide it drops the image references. tick is reset in
     * both cases.
     */
    public final void onShowChanged(boolean showed) {
        if (showed) {
            int i;
            for (i = 0; i < images.length; i++) {
                try {
                    images[i] = Image.createImage(new StringBuffer().append(imagePath).append(imageNames[i]).toString());
                } catch (IOException e) {
                    (e).printStackTrace();
                }
            }
            loaded = true;
            playing = false;
            centerActive = true;
            leftActive = true;
            rightActive = true;
            soundStarted = false;
            ended = false;
            // Example: center starts at 34, so it needs 16 advances to reach the last index, 50;
            // left needs 30 and right 50, so they settle in that order.
            centerIndex = 34;
            leftIndex = 20;
            rightIndex = 0;
        } else {
            for (int j = 0; j < images.length; j++) {
                if (images[j] != null) {
                    images[j] = null;
                }
            }
        }
        tick = 0;
    }

    /**
     * Clears the whole screen to black first, then draws the prompt phase when loaded and the
     * animation phase when playing.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameConfig.width, GameConfig.height);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.width, GameConfig.height);
        if (loaded) {
            g.drawImage(images[1], (GameConfig.width - images[1].getWidth()) / 2, GameConfig.height / 2 - images[1].getHeight() - 10, 0);
            g.drawImage(images[0], (GameConfig.width - images[0].getWidth()) / 2, GameConfig.height / 2 + 10, 0);
            if (frame > 20) {
                g.drawImage(images[2], (GameConfig.width - images[2].getWidth()) / 2, GameConfig.height - (images[3].getHeight() / 2) - 4, 0);
                g.setClip(0, GameConfig.height - (images[3].getHeight() / 4), images[3].getWidth(), images[3].getHeight() / 4);
                // The clip is a strip one quarter of images[3]'s height along the bottom edge.
                // Drawing the image at height - q shows its top quarter band, and at height - 2q
                // the band below it; swapAxes chooses which corner gets which band.
                if (GameConfig.swapAxes) {
                    g.setClip(0, GameConfig.height - (images[3].getHeight() / 4), images[3].getWidth(), images[3].getHeight() / 4);
                    g.drawImage(images[3], 0, GameConfig.height - (images[3].getHeight() / 4), 0);
                    g.setClip(GameConfig.width - images[3].getWidth(), (GameConfig.height - (images[3].getHeight() / 4)), images[3].getWidth(), (images[3].getHeight() / 4));
                    g.drawImage(images[3], GameConfig.width - images[3].getWidth(), (GameConfig.height - ((images[3].getHeight() / 4) << 1)), 0);
                } else {
                    g.setClip(0, GameConfig.height - (images[3].getHeight() / 4), images[3].getWidth(), images[3].getHeight() / 4);
                    g.drawImage(images[3], 0, GameConfig.height - ((images[3].getHeight() / 4) << 1), 0);
                    g.setClip(GameConfig.width - images[3].getWidth(), GameConfig.height - (images[3].getHeight() / 4), images[3].getWidth(), (images[3].getHeight() / 4));
                    g.drawImage(images[3], GameConfig.width - images[3].getWidth(), GameConfig.height - (images[3].getHeight() / 4), 0);
                }
                // Because this is set from paint, key handling in update begins only after the
                // prompt has been drawn at least once.
                soundStarted = true;
            }
        }
        if (playing) {
            g.drawImage(images[4], ((GameConfig.width - images[4].getWidth()) / 2), GameConfig.height / 2 - (images[4].getHeight() / 2) + 8, 0);
            // During the title hold, the background and title are all that is drawn.
            if (ended) {
                g.drawImage(images[5], (GameConfig.width / 2) - (images[5].getWidth() / 2), GameConfig.height / 2 - (images[5].getHeight() / 2), 0);
                return;
            }
            // Indices below 41 hold image indices 6 or 7. Indices 41 to 47 alternate image 8 with
            // -1, which draws nothing. Indices 48 to 50 hold the y at which the slot's final image
            // is centered.
            if (centerActive) {
                if (centerIndex < 41) {
                    g.drawImage(images[frameSequence[centerIndex]], (GameConfig.width / 2) - (images[frameSequence[centerIndex]].getWidth() / 2), (GameConfig.height / 2) - (images[frameSequence[centerIndex]].getHeight() / 2), 0);
                } else if (centerIndex < 48) {
                    if (frameSequence[centerIndex] == -1) {
                    } else {
                        g.drawImage(images[frameSequence[centerIndex]], (GameConfig.width / 2) - (images[frameSequence[centerIndex]].getWidth() / 2), (GameConfig.height / 2) - (images[frameSequence[centerIndex]].getHeight() / 2), 0);
                    }
                } else {
                    // The last three y values are height/2 + 5, + 2, then height/2, so the final
                    // image settles onto the vertical center.
                    g.drawImage(images[0], (GameConfig.width / 2) - (images[0].getWidth() / 2), (frameSequence[centerIndex]) - (images[0].getHeight() / 2), 0);
                }
                // The slot stops only when paint sees its index at exactly the last position, 50;
                // from then on the block below draws its final image.
                if (centerIndex == (frameSequence.length - 1)) {
                    centerActive = false;
                    centerIndex = 0;
                }
            }
            // Same steps as the middle slot, shifted 52 pixels left and ending on images[10].
            if (leftActive) {
                if (leftIndex < 41) {
                    g.drawImage(images[frameSequence[leftIndex]], ((GameConfig.width / 2) - (images[frameSequence[leftIndex]].getWidth() / 2) - 52), ((GameConfig.height / 2) - (images[frameSequence[leftIndex]].getHeight() / 2)), 0);
                } else if (leftIndex < 48) {
                    if (frameSequence[leftIndex] == -1) {
                    } else {
                        g.drawImage(images[frameSequence[leftIndex]], ((GameConfig.width / 2) - (images[frameSequence[leftIndex]].getWidth() / 2) - 52), ((GameConfig.height / 2) - (images[frameSequence[leftIndex]].getHeight() / 2)), 0);
                    }
                } else {
                    g.drawImage(images[10], ((GameConfig.width / 2) - (images[10].getWidth() / 2) - 52), (frameSequence[leftIndex]) - (images[10].getHeight() / 2), 0);
                }
                if (leftIndex == (frameSequence.length - 1)) {
                    leftActive = false;
                    leftIndex = 0;
                }
            }
            // Same steps shifted 52 pixels right, ending on images[9].
            if (rightActive) {
                if (rightIndex < 41) {
                    g.drawImage(images[frameSequence[rightIndex]], ((GameConfig.width / 2) - (images[frameSequence[rightIndex]].getWidth() / 2) + 52), ((GameConfig.height / 2) - (images[frameSequence[rightIndex]].getHeight() / 2)), 0);
                } else if (rightIndex < 48) {
                    if (frameSequence[rightIndex] == -1) {
                    } else {
                        g.drawImage(images[frameSequence[rightIndex]], ((GameConfig.width / 2) - (images[frameSequence[rightIndex]].getWidth() / 2) + 52), ((GameConfig.height / 2) - (images[frameSequence[rightIndex]].getHeight() / 2)), 0);
                    }
                } else {
                    g.drawImage(images[9], ((GameConfig.width / 2) - (images[9].getWidth() / 2) + 52), (frameSequence[rightIndex]) - (images[9].getHeight() / 2), 0);
                }
                if (rightIndex == (frameSequence.length - 1)) {
                    rightActive = false;
                    rightIndex = 0;
                }
            }
            // Stopped slots keep drawing their final image at the vertical center, where the last
            // y step left it.
            if (!leftActive) {
                g.drawImage(images[10], ((GameConfig.width / 2) - (images[10].getWidth() / 2) - 52), (GameConfig.height / 2) - (images[10].getHeight() / 2), 0);
            }
            if (!centerActive) {
                g.drawImage(images[0], (GameConfig.width / 2) - (images[0].getWidth() / 2), (GameConfig.height / 2) - (images[0].getHeight() / 2), 0);
            }
            if (!rightActive) {
                g.drawImage(images[9], (GameConfig.width / 2) - (images[9].getWidth() / 2) + 52, (GameConfig.height / 2) - (images[9].getHeight() / 2), 0);
            }
        }
    }

    /**
     * Advances the counters, then handles the key choice, then runs the exit check and the
     * title-hold timer, in that order.
     */
    public final void update() {
        if (loaded) {
            frame++;
        }
        if (playing) {
            soundStarted = false;
            tick++;
            if (!ended) {
                // The first advance comes on tick 22, after ended is cleared, so the right slot,
                // 50 steps from 0, reaches its end on tick 71.
                centerIndex++;
                leftIndex++;
                rightIndex++;
            }
        }
        if (soundStarted) {
            byte count;
            // A result of 0 or 1 makes a choice; any other value leaves the prompt in place for
            // the next update.
            if ((count = KeyState.findPressedKey()) == 0) {
                loaded = false;
                playing = true;
                ended = true;
                try{
                    // Calling getClass() on a string literal gives String.class, so the resource
                    // is loaded by its absolute path. Any exception in this block is ignored and
                    // leaves player as it was, possibly null.
                    player = Manager.createPlayer("/cmcc/sound.mid".getClass().getResourceAsStream("/cmcc/sound.mid"), "audio/midi");
                    player.realize();
                    VolumeControl vc;
                    (vc = (VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                    player.setLoopCount(1);
                } catch (Exception e){}
                // The player is started only when GameConfig.gapY is positive and a player exists
                // that is not already running.
                if (GameConfig.gapY > 0 && player != null && (player == null || player.getState() != Player.STARTED)) {
                    try {
                        player.start();
                    } catch (Exception err) {
                        player = null;
                    }
                }
                // A stored level of 0 is raised to 1 so this choice is audible; the volume is the
                // level times 33, so level 1 gives 33.
                if (MainCanvas.soundLevel == 0) {
                    MainCanvas.soundLevel = 1;
                }
                MusicPlayer.setVolume(MainCanvas.soundLevel * 33);
                MainMenuScreen.started = true;
            }
            // The other choice enters the same phase but sets volume and the stored level to 0.
            if (count == 1) {
                loaded = false;
                playing = true;
                ended = true;
                MusicPlayer.setVolume(0);
                MainCanvas.soundLevel = 0;
                MainMenuScreen.started = true;
            }
        }
        // update does not return after switchPanel, so the title-hold check below still runs in
        // the same call.
        if (tick > 100) {
            if (player != null) {
                try {
                    player.close();
                } catch (Exception err) {
                    player = null;
                }
            }
            canvas.switchPanel(0, 1);
        }
        // This comes after the index step, so the indices first move on the next update.
        if (tick > 20) {
            ended = false;
        }
    }

    // image indices per animation step, -1 for blank steps, then the final y positions
    private int[] frameSequence = {
        7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 
        7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 
        7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 
        7, 6, 7, 6, 7, 8, -1, 8, -1, 
        8, -1, 8, GameConfig.height / 2 + 5, 
        GameConfig.height / 2 + 2, GameConfig.height / 2
    };

    /**
     * Created only when the key result is 0, and closed when the screen exits.
     */
    private Player player = null;

}
