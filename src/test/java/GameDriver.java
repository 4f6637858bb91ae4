import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the game in the emulator for each test (RecordStores cleared first) and reads its state
 * through the MIDlet's own objects: the game screen, its menu and the level it plays.
 */
public abstract class GameDriver {
    protected static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, LEFT = EmulatorHarness.LEFT,
            RIGHT = EmulatorHarness.RIGHT, SELECT = EmulatorHarness.SELECT, BACK = EmulatorHarness.SOFT2;
    /** Every wait's deadline: only a broken game reaches it, so it suits a slow, busy machine. */
    private static final long DEADLINE = 60000;
    protected EmulatorHarness game;

    @Before
    public void startGame() {
        EmulatorHarness.clearRms();
        game = EmulatorHarness.start();
    }

    @After
    public void stopGame() {
        game.stop();
    }

    protected void restart() {
        game.stop();
        game = EmulatorHarness.start();
    }

    protected Object screen() {
        return EmulatorHarness.read(game.midlet(), "screen");
    }

    protected Object menu() {
        return EmulatorHarness.read(screen(), "menu");
    }

    protected Object level() {
        return EmulatorHarness.read(screen(), "board");
    }

    protected Object player() {
        return EmulatorHarness.read(level(), "player");
    }

    protected Object camera() {
        return EmulatorHarness.read(level(), "camera");
    }

    /** Starts the first level from the level list, skipping its story. */
    protected void playFirstLevel() {
        showMenu(11);
        key(SELECT);
        key(BACK);
        waitFor("play", () -> phase() == 1);
        waitForStanding();
    }

    /** Waits until the player stands on the ground in state 0 (a level starts with it dropping in). */
    protected void waitForStanding() {
        waitFor("the player standing", () -> number(player(), "getState") == 0
                && (Boolean) EmulatorHarness.read(player(), "grounded"));
    }

    protected int x(Object creature) {
        return number(creature, "getPixelX");
    }

    protected int y(Object creature) {
        return number(creature, "getPixelY");
    }

    protected String message() {
        return (String) EmulatorHarness.read(screen(), "message");
    }

    protected int menuId() {
        return (Integer) game.call(menu(), null, "getMenuId");
    }

    protected int phase() {
        return (Integer) EmulatorHarness.read(screen(), "phase");
    }

    protected Object state(String name) {
        return game.get("GameState", name);
    }

    protected int number(Object target, String method) {
        return (Integer) game.call(target, null, method);
    }

    protected String text(int index) {
        return (String) game.call(null, "LanguageStrings", "getString", index);
    }

    /** The text of the focused item of the current screen. */
    protected String focused() {
        return (String) EmulatorHarness.read(EmulatorHarness.read(menu(), "currentItem"), "text");
    }

    protected void showMenu(int id) {
        betweenFrames(() -> game.call(menu(), null, "setMenu", id));
        waitFrames(2);
    }

    /** A key pressed and released, once the game loop has taken both in. */
    protected void key(int code) {
        hold(code, 60);
    }

    protected void hold(int code, long ms) {
        int tail = keysQueued();
        game.tap(code, ms);
        takenIn(tail + 2);
    }

    /** Holds the key down until the condition holds. */
    protected void holdUntil(int code, String what, BooleanSupplier condition) {
        int tail = keysQueued();
        game.press(code);
        waitFor(what, condition);
        game.release(code);
        takenIn(tail + 2);
    }

    /** The game's key queue: its tail counts the key events queued, modulo the queue's size. */
    private int keysQueued() {
        return (Integer) game.get("JohnnyBravo", "queueTail");
    }

    /**
     * Waits until the key events up to tail are queued and handled (outside menus and play they wait
     * for the phase to end, which clears them), then until the frame that took them in is painted.
     */
    private void takenIn(int tail) {
        waitFor("keys taken in", () -> keysQueued() == (tail & (Integer) game.get("JohnnyBravo", "queueMask"))
                && ((Integer) game.get("JohnnyBravo", "queueHead") == keysQueued() || phase() > 1));
        waitFrames(2);
    }

    /** Frames the game loop has begun. */
    protected int frames() {
        return (Integer) EmulatorHarness.read(screen(), "frameCount");
    }

    /** Waits until the frame under way and count - 1 more have ended. */
    protected void waitFrames(int count) {
        int end = frames() + count;
        waitFor("frame " + end, () -> frames() >= end);
    }

    /**
     * Runs step while the game loop sleeps between two frames, again until no frame began meanwhile:
     * no frame under way overwrites what it sets, nor paints over what it reads from the screen.
     */
    protected void betweenFrames(Runnable step) {
        waitFor("a step between frames", () -> tryBetweenFrames(step));
    }

    /** Runs step once while the game loop sleeps between two frames; false if a frame began meanwhile. */
    protected boolean tryBetweenFrames(Runnable step) {
        Thread loop = (Thread) EmulatorHarness.read(screen(), "thread");
        int[] frame = new int[1];
        waitFor("a pause between frames", () -> {
            frame[0] = frames();
            if (loop.getState() != Thread.State.TIMED_WAITING) {
                return false;
            }
            for (StackTraceElement e : loop.getStackTrace()) {
                if (e.getClassName().endsWith("GameScreen")) {
                    return e.getMethodName().equals("run");
                }
            }
            return false;
        });
        step.run();
        return frames() == frame[0];
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + DEADLINE;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            EmulatorHarness.sleep(20);
        }
    }

    /** Also lets the menu take an idle frame, after which it accepts any key again. */
    protected void waitForMenu(int id) {
        waitFor("menu " + id, () -> menuId() == id);
        waitFrames(2);
    }
}
