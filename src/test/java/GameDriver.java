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
        return EmulatorHarness.read(screen(), "actor");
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
        waitFor("play", 2000, () -> phase() == 1);
        EmulatorHarness.sleep(1500);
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
        game.call(menu(), null, "setMenu", id);
        EmulatorHarness.sleep(150);
    }

    /** A key pressed and released, then two frames of the game loop to take it in. */
    protected void key(int code) {
        game.tap(code);
        EmulatorHarness.sleep(200);
    }

    protected void hold(int code, long ms) {
        game.press(code);
        EmulatorHarness.sleep(ms);
        game.release(code);
        EmulatorHarness.sleep(200);
    }

    protected void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            EmulatorHarness.sleep(50);
        }
    }

    /** Also lets the menu take an idle frame, after which it accepts any key again. */
    protected void waitForMenu(int id, long ms) {
        waitFor("menu " + id, ms, () -> menuId() == id);
        EmulatorHarness.sleep(250);
    }
}
