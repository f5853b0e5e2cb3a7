package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Starts the game the way the program joins it: engine.GameMIDlet in MicroEmulator, as org.microemu.app.Headless
 * does (record stores in memory), and drives it by keys. The game's classes come from MicroEmulator's MIDlet class
 * loader, so its state is reached by reflection. Each start uses a fresh class loader (fresh statics). The system
 * property game.classes points the emulator at another build of the game (default target/classes).
 */
public final class GameHarness {
    /**
     * The same negative codes as GameConfig's offsetX to secondaryScale.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    public static MIDlet midlet;
    static ClassLoader loader;
    private static RecordStoreManager records;

    public interface Cond {
        boolean ok() throws Exception;
    }

    /** Starts the game; with keepRecords the record stores of the previous start are kept. Returns at the splash. */
    public static void start(boolean keepRecords) throws Exception {
        // Only one game runs at a time, so the previous one is ended first.
        stop();
        // Keeps MicroEmulator's log output out of the test run.
        Logger.removeAllAppenders();
        // Headless builds its Common in a private field, which is then set up directly.
        Common common = (Common) get(new Headless(), "emulator");
        // In-memory record stores; the 240x320 device matches GameConfig's width and height.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", System.getProperty("game.classes", "target/classes"), "engine.GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Must come before initMIDlet so the new game opens the kept stores. records is taken
        // again on every start, so the next keepRecords reuses this start's stores.
        if (keepRecords && records != null) {
            common.setRecordStoreManager(records);
        }
        records = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // engine() is null until the canvas exists, which makes the check safe to poll.
        waitUntil("the engine is running", () -> engine() != null && (Integer) get(engine(), "activePanel") == 0);
        set(canvas(), "frameRate", 60); // a faster loop than the handset's 15 frames a second, to keep the tests short
    }

    /** Ends the running game, if any, the way its exit does (the run loop stops and the MIDlet is destroyed). */
    public static void stop() throws Exception {
        // A game that has already ended, for example through its exit entry, is not stopped again.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            set(canvas(), "running", false);
            waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
        midlet = null;
    }

    /** Starts a game and plays through the splash (sound off) into the title menu. */
    public static void toTitle() throws Exception {
        start(false);
        // SOFT_R is pressed only once the splash asks the question, otherwise the key is lost.
        waitUntil("the sound question", () -> (Boolean) get(splash(), "soundStarted"));
        press(SOFT_R);
        waitUntil("the title menu takes keys", () -> title() != null && !(Boolean) get(cls("MainMenuScreen"), "introPlaying")
                && (Integer) get(engine(), "activePanel") == 0);
    }

    /** Starts a game and runs the new-game entry of the title menu up to the first scene. */
    public static void newGame() throws Exception {
        toTitle();
        press(FIRE);
        // The scene must be faded in and idle before keys move the hero.
        waitUntil("the first scene, faded in", () -> (Integer) get(engine(), "activePanel") == 4 && hero() != null && idle()
                && (Integer) get(engine(), "busyCount") == 0);
        frames(2);
        set(get(engine(), "map"), "spawnDelay", 999); // no random encounter unless a test asks for one
    }

    public static Class cls(String name) throws Exception {
        // Loaded through the game's loader. unnamed classes on the test classpath are separate
        // classes with their own statics.
        return loader.loadClass("unnamed." + name);
    }

    public static Object canvas() throws Exception {
        return get(cls("MainCanvas"), "instance");
    }

    public static Object engine() throws Exception {
        Object c = canvas();
        return c == null ? null : get(c, "game");
    }

    public static Object splash() throws Exception {
        return get(engine(), "dialogPanel.splash");
    }

    public static Object title() throws Exception {
        return get(engine(), "dialogPanel.title");
    }

    public static Object hero() throws Exception {
        // The hero is sprite 0 of the map.
        return call(get(engine(), "map"), "findSprite", 0);
    }

    public static Object party(int i) throws Exception {
        return ((Vector) get(engine(), "players")).elementAt(i);
    }

    public static Object item(int id) throws Exception {
        return call(cls("Database"), "getItem", id);
    }

    public static int stat(Object character, int stat, int field) throws Exception {
        return (Integer) call(character, "getStat", stat, field);
    }

    /** The text of the dialog box on screen, or null. */
    public static String dialog() throws Exception {
        Object box = get(engine(), "textBox");
        // The text counts only while the box is busy.
        return (Boolean) get(box, "busy") ? (String) get(box, "text") : null;
    }

    /** No script queued, no dialog, no payment prompt. */
    public static boolean idle() throws Exception {
        Object e = engine();
        return (Integer) get(e, "scriptStack.size") == 0 && dialog() == null && (Integer) get(e, "dialogState") == 0;
    }

    /** Field path ("a.b.c") of an object, or of a class's statics when o is a Class. */
    public static Object get(Object o, String path) throws Exception {
        for (String name : path.split("\\.")) {
            // For a Class, static fields are read with a null receiver.
            o = field(o, name).get(o instanceof Class ? null : o);
        }
        return o;
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so superclasses are searched in turn.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count (a static one when o is a Class). */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only; the first declared match is taken.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    for (int i = 0; i < args.length; i++) {
                        // A boxed int literal is an Integer, and method handles do not narrow int
                        // to byte. The args array is changed in place.
                        if (m.getParameterTypes()[i] == byte.class && args[i] instanceof Integer) {
                            args[i] = (byte) (int) (Integer) args[i];
                        }
                    }
                    // a method handle: Method.invoke would make the JVM define an accessor class in the MIDlet's loader
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    if (!(o instanceof Class)) {
                        h = h.bindTo(o);
                    }
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        // Exceptions and errors pass through unchanged; any other Throwable is
                        // wrapped because only Exception is declared.
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Queues a script the way the game's own scripts are run (commands end with ';', cells split by spaces). */
    public static void run(String script) throws Exception {
        // Nested split: commands at ';', cells at ' '.
        Object[] commands = (Object[]) call(cls("SaveManager"), "splitNested", script, ';', ' ');
        call(engine(), "pushCommand", commands, false);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases each key, held for two frames of the game loop. */
    public static void press(int... codes) throws Exception {
        for (int code : codes) {
            // A key such as exit can end the game; the release is sent only if the game still
            // runs.
            display().keyPressed(code);
            frames(2);
            if (MIDletBridge.getCurrentMIDlet() == midlet) {
                display().keyReleased(code);
                frames(1);
            }
        }
    }

    /** Waits for n runs of the game loop (its frame counter moves in the loop and in paint). */
    public static void frames(int n) throws Exception {
        Object c = canvas();
        // The counter moves in both the loop and paint, so n runs count 2 * n changes: frames(2)
        // waits for 4.
        int last = (Integer) get(c, "frameCounter");
        long end = System.currentTimeMillis() + 20000;
        // Returns early once the game has ended, instead of failing.
        for (int seen = 0; seen < 2 * n && MIDletBridge.getCurrentMIDlet() == midlet; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stands still");
            }
            Thread.sleep(1);
            int now = (Integer) get(c, "frameCounter");
            if (now != last) {
                seen++;
                last = now;
            }
        }
    }

    /** Holds a direction key until the hero has walked n tiles (or, against a wall, for 40 frames), then lets him stop. */
    public static void walk(int key, int n) throws Exception {
        Object hero = hero();
        int x = (Short) get(hero, "boundRight"), y = (Short) get(hero, "boundBottom");
        display().keyPressed(key);
        // Manhattan distance from the start tile. After 40 frames with no progress, for example at
        // a wall, the key is let go.
        for (int i = 0; i < 40 && Math.abs((Short) get(hero, "boundRight") - x) + Math.abs((Short) get(hero, "boundBottom") - y) < n; i++) {
            frames(1);
        }
        display().keyReleased(key);
        // A trigger's script or a panel change also counts as stopping.
        waitUntil("the hero stands", () -> !(Boolean) get(hero, "stepping") || !idle() || (Integer) get(engine(), "activePanel") != 4);
        frames(2);
    }

    /** Moves the selection of a MenuList down to the given row, then presses OK. */
    public static void select(Object menu, int row) throws Exception {
        // At most 12 presses; a longer list or a wrapping cursor fails the assertion below.
        for (int i = 0; i < 12 && (Integer) get(menu, "selected") != row; i++) {
            press(DOWN);
        }
        if ((Integer) get(menu, "selected") != row) {
            throw new AssertionError("row " + row + " cannot be selected");
        }
        press(FIRE);
    }

    /** Talks to the person the hero faces after walking one more tile that way. */
    public static void talk(int key) throws Exception {
        walk(key, 1);
        waitUntil("the person speaks", () -> dialog() != null);
    }

    /** Pages through the dialogs on screen until none is left or a choice box waits for an answer. */
    public static void closeDialogs() throws Exception {
        while (true) {
            waitUntil("a dialog or the end of the script", () -> idle() || dialog() != null);
            Object box = get(engine(), "textBox");
            // A choice box is left open for choose.
            if (dialog() == null || get(box, "optionText") != null) {
                return;
            }
            // Pressing FIRE on such a message would be taken by whatever comes next.
            if ((Boolean) get(box, "centered")) { // a message that closes itself
                frames(1);
                continue;
            }
            // FIRE is pressed only after the page is fully typed out.
            waitUntil("the dialog page is typed out", () -> dialog() == null || !(Boolean) get(box, "shown"));
            if (dialog() != null) {
                press(FIRE);
            }
        }
    }

    /** Picks option n of the choice box on screen. */
    public static void choose(int n) throws Exception {
        waitUntil("a choice box", () -> dialog() != null && get(engine(), "textBox.optionText") != null
                && !(Boolean) get(engine(), "textBox.shown"));
        // The options of a choice box are stepped through with RIGHT.
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    public static void waitUntil(String what, Cond cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.ok()) {
            // Fails at once when the game stops, instead of after the 20 second limit.
            if (midlet != null && MIDletBridge.getCurrentMIDlet() != midlet) {
                throw new AssertionError("the game ended (its loop stops on an exception) while waiting for " + what);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
