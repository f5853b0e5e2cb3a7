/*
 * Runs the game's single full-screen canvas and its main loop. The constructor loads the game
 * data, restores the sound settings from the "config" record and starts a thread that executes
 * run(). run() advances the StoryEngine or waits on the resume screen, then repaints and sleeps to
 * hold the frame rate. paint() draws the current state either to the screen directly or to a back
 * buffer that is scaled up in software when touchEnabled is set. hideNotify() and the resume key
 * move the canvas between the running state and the resume screen, and shutdown() stops the loop
 * and saves the sound settings.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * The one live canvas; the constructor throws if a second one is built.
     */
    private static MainCanvas instance = null;
    private GameMIDlet midlet;
    private StoryEngine game;
    public static boolean splashShown;
    /**
     * Stored as byte 0 of the "config" record and turned into a player volume by multiplying it by
     * 40.
     */
    public static int soundLevel;
    public static boolean soundEnabled;
    private boolean running;
    private boolean paused;
    /**
     * 0 runs and draws the game, 1 draws the loading text, and 2 is the resume screen; it stays -1
     * until loading finishes.
     */
    private byte state;
    /**
     * Incremented by both run() and paint(), so garbage collection follows the combined count of
     * loop passes and paints.
     */
    private int frameCounter;
    private int frameRate;
    /**
     * The back buffer and both pixel arrays are allocated lazily in paint() and only used when
     * touchEnabled is set.
     */
    private Image backBuffer;
    private int[] bufferPixels;
    private int[] scaledPixels;
    private Graphics backGraphics;
    private Graphics screenGraphics;
    private TileSheet overlay;

    public MainCanvas(final GameMIDlet midlet) {
        this.paused = false;
        this.state = -1;
        this.frameRate = 1;

        if (MainCanvas.instance != null) {
            throw new RuntimeException();
        }
        MainCanvas.instance = this;
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.running = true;
        Database.init();
        final byte[] nameBytes;
        try {
            DataLoader.loadGameData(nameBytes = "FantasyCastle".getBytes());
            DataLoader.loadConfig(nameBytes);
            DataLoader.loadExtraData();
        } catch (IOException e) {
            // the game cannot run without its data files
            throw new RuntimeException(e.toString());
        }
        SmsPayment.init(midlet);
        final byte[] recordBytes;
        // The record holds two bytes, the sound level and an on/off flag, in the same order that
        // shutdown() writes them.
        if ((recordBytes = SaveManager.readRecordBytes("config")) != null) {
            MainCanvas.soundLevel = recordBytes[0];
            MainCanvas.soundEnabled = (recordBytes[1] != 0);
        }
        // With the default level of 2, the volume is 80.
        MusicPlayer.setVolume(MainCanvas.soundLevel * 40);
        SaveManager.probeClasses();
        this.state = 0;
        // The loop divides 1000 by frameRate, so the configured rate has to be nonzero before the
        // thread starts.
        this.frameRate = GameConfig.framesPerSecond;
        final Thread thread;
        (thread = new Thread(this)).start();
        if (GameConfig.invertKeys) {
            // The overlay is loaded after the thread has started, and paint() only reads it when
            // invertKeys is set.
            this.overlay = Database.getImage(GameConfig.extraValue + 6000);
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        if (!this.paused) {
            KeyState.handleTouch(x, y, true);
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        if (!this.paused) {
            KeyState.handleTouch(x, y, false);
        }
    }

    public final void keyPressed(final int keyCode) {
        if (!this.paused) {
            KeyState.setKey(true, keyCode);
        }
    }

    public final void keyReleased(final int keyCode) {
        if (!this.paused) {
            KeyState.setKey(false, keyCode);
        }
    }

    /**
     * Clearing the keys stops a key held during the interruption from acting later; state 2 makes
     * the loop wait for key 6 before play resumes.
     */
    public final void hideNotify() {
        this.paused = true;
        KeyState.clearKeys();
        MusicPlayer.stopPlayback();
        this.setState((byte)2);
    }

    public final void showNotify() {
        this.paused = false;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Each pass measures its own duration and sleeps for whatever remains of one frame period; any
     * exception ends the loop and closes the MIDlet.
     */
    public final void run() {
        try {
            while (this.running) {
                if (!this.paused) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    MainCanvas self;
                    switch (this.state) {
                    case 0: {
                        // The engine is created on the first tick, and again after
                        // releaseResources() has dropped it.
                        if (game == null) {
                            game = new StoryEngine(this);
                        }
                        game.tick();
                        break;
                    }
                    case 2: {
                        self = this;
                        // Key 6 leaves the resume screen by restarting the remembered music track
                        // and returning to state 0.
                        if (KeyState.isKeyDown(6)) {
                            KeyState.clearKeys();
                            MusicPlayer.restart();
                            if (self.game != null) {
                                self.game.beginPoemReveal();
                            }
                            self.setState((byte)0);
                            break;
                        }
                        break;
                    }
                    }
                    System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();
                    System.currentTimeMillis();
                    if (++frameCounter == frameRate * GameConfig.frameDelay) {
                        frameCounter = 0;
                        System.gc();
                    }
                    final long sleepTime;
                    // Example: at 20 frames per second the budget is 50 ms; if the pass took 30
                    // ms, sleepTime is 20 and the thread sleeps 13 ms. A pass that leaves 7 ms or
                    // less does not sleep.
                    if ((sleepTime = 1000L / frameRate - System.currentTimeMillis() + currentTimeMillis) - 7L > 0L) {
                        try {
                            Thread.sleep(sleepTime - 7L);
                        }
                        catch (Exception ex) {}
                    }
                }
                else {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception ex2) {}
                }
            }
        }
        catch (Exception ex3) {}
        // Reached when shutdown() clears running or when an exception ends the loop.
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    protected final void paint(final Graphics graphics) {
        final Graphics drawTarget;
        graphics.setFont(GameConfig.font);
        if (GameConfig.touchEnabled) {
            // The scaled array holds twice the width times twice the height, which matches a
            // touchMode of 2.
            if (GameConfig.touchEnabled && this.backBuffer == null) {
                this.backBuffer = Image.createImage(GameConfig.width, GameConfig.height);
                this.bufferPixels = new int[GameConfig.width * GameConfig.height];
                this.scaledPixels = new int[(GameConfig.width << 1) * GameConfig.height << 1];
                this.backGraphics = this.backBuffer.getGraphics();
            }
            this.backGraphics.setFont(GameConfig.font);
            this.screenGraphics = graphics;
            drawTarget = this.backGraphics;
        }
        else {
            if (GameConfig.fullScreen) {
                // beginLetterbox is only used on the direct path; endLetterbox is called below on
                // either path.
                Screen.beginLetterbox(graphics);
            }
            drawTarget = graphics;
        }
        switch (this.state) {
        case 0: {
            if (game != null) {
                game.render(drawTarget);
                break;
            }
            break;
        }
        case 1: {
            final Graphics caseGraphics = drawTarget;
            caseGraphics.setColor(0);
            caseGraphics.fillRect(0, 0, GameConfig.width, GameConfig.height);
            caseGraphics.setColor(16777215);
            caseGraphics.drawString("读取中", GameConfig.width - GameConfig.fontHeight * 3 - 10, GameConfig.height - GameConfig.lineStep + GameConfig.gapX - 3, 0);
            break;
        }
        case 2: {
            final Graphics caseGraphics = drawTarget;
            final MainCanvas self2 = this;
            caseGraphics.setColor(0);
            caseGraphics.fillRect(0, 0, GameConfig.width, GameConfig.height);
            caseGraphics.setColor(Screen.highlightColor);
            // Centres a block of two text lines vertically: the title and the loading text beneath
            // it.
            final int textY = (GameConfig.height - 2 * GameConfig.lineStep) / 2 + GameConfig.gapX;
            final String loadingText = Database.getText(Database.loadingTextId);
            final int loadingWidth = Screen.textWidth(loadingText);
            if (self2.game != null) {
                Screen.layoutText(Database.getText(Database.titleTextId), 0, 0, 1, caseGraphics, (GameConfig.width - (GameConfig.fontHeight << 2)) / 2, textY, GameConfig.compactMode);
                Screen.layoutText(Database.getText(Database.loadingTextId), 0, 0, 1, caseGraphics, (GameConfig.width - loadingWidth) / 2, textY + GameConfig.lineStep, GameConfig.compactMode);
            }
            break;
        }
        }
        Graphics outGraphics = drawTarget;
        if (GameConfig.touchEnabled) {
            // Scale the back buffer up by doubling every pixel horizontally and vertically
            this.backBuffer.getRGB(this.bufferPixels, 0, GameConfig.width, 0, 0, GameConfig.width, GameConfig.height);
            // Each source pixel is written to two adjacent entries of one scaled row and to the
            // same two entries of the next row, whose stride is width times touchMode. This turns
            // every pixel into a 2x2 block.
            for (int y = 0, rowStart = 0, srcRow = 0; y < GameConfig.height; ++y, srcRow += GameConfig.width) {
                for (int x = 0, srcCol = 0, upper = rowStart, lower = rowStart + GameConfig.width * GameConfig.touchMode; x < GameConfig.width; ++x) {
                    final int pixel;
                    this.scaledPixels[upper++] = (pixel = this.bufferPixels[srcRow + srcCol++]);
                    this.scaledPixels[upper++] = pixel;
                    this.scaledPixels[lower++] = pixel;
                    this.scaledPixels[lower++] = pixel;
                }
                // Skips the two scaled rows that were just filled.
                rowStart += GameConfig.width * GameConfig.touchMode << 1;
            }
            // The scaled image is drawn through the real screen Graphics, offset by the configured
            // left and top margins.
            this.screenGraphics.translate(GameConfig.left, GameConfig.top);
            this.screenGraphics.drawRGB(this.scaledPixels, 0, GameConfig.width * GameConfig.touchMode, 0, 0, GameConfig.width * GameConfig.touchMode, GameConfig.height * GameConfig.touchMode, false);
            outGraphics = this.screenGraphics;
        }
        Screen.endLetterbox(outGraphics);
        final Graphics finalGraphics = outGraphics;
        if (GameConfig.invertKeys) {
            this.overlay.drawFrame(finalGraphics, 0, 0, 0);
            // Frame 1 is placed so that its bottom edge lies at lineHeight.
            this.overlay.drawFrame(finalGraphics, 1, 0, GameConfig.lineHeight - this.overlay.getFrameHeight());
        }
        if (++frameCounter == frameRate * GameConfig.frameDelay) {
            frameCounter = 0;
            System.gc();
        }
        KeyState.drawTouchHint(finalGraphics);
    }

    /**
     * Repaints at once, so the new state is visible before the method returns.
     */
    public final void setState(final byte state) {
        this.state = state;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Drops cached images and the engine; the next tick in state 0 builds a new StoryEngine.
     */
    public final void releaseResources() {
        Database.clearCache();
        this.game = null;
        System.gc();
    }

    /**
     * The loop notices the cleared flag at its next pass; the settings are saved in the two-byte
     * layout that the constructor reads.
     */
    public final void shutdown() {
        this.running = false;
        final byte[] array;
        SaveManager.saveRecordBytes(array = new byte[] { (byte) MainCanvas.soundLevel, (byte) (MainCanvas.soundEnabled ? 1 : 0) }, "config", true);
    }

    public final String getProperty(final String key) {
        return this.midlet.getAppProperty(key);
    }

    static {
        MainCanvas.splashShown = false;
        // These defaults apply until the constructor finds a saved "config" record.
        MainCanvas.soundLevel = 2;
        MainCanvas.soundEnabled = true;
    }
}
