/*
 * Drives the running game through key presses and checks the menu ids, play phases, messages and
 * level fields it reaches: the self-playing demo, the story into the first level, running,
 * jumping, looking and firing, the pause menu, losing every life, winning a level and winning the
 * last one. Keys, waits and reads go through the game, player, level and camera helpers of
 * GameDriver. Two private helpers build on them: one enters the first level through its story
 * menus, the other finishes the current level by placing the player beside the level's last
 * sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameDriver {
    /**
     * SELECT steps from menu 11 through menus 51 and 52 and BACK then starts play; the checks on
     * menu 254 and a false isDemo show a played level rather than the demo.
     */
    private void playFirstLevelThroughItsStory() {
        showMenu(11);
        key(SELECT);
        assertEquals(51, menuId());
        key(SELECT);
        assertEquals(52, menuId());
        key(BACK);
        waitFor("play", () -> phase() == 1);
        assertEquals(254, menuId());
        assertEquals(false, EmulatorHarness.read(level(), "isDemo"));
        waitForStanding();
    }

    /** Puts the player just left of the end marker and runs into it. */
    private void winLevel() {
        Object[] sprites = (Object[]) EmulatorHarness.read(level(), "sprites");
        // The end marker is taken to be the last entry of the level's sprite array.
        Object marker = sprites[sprites.length - 1];
        // Shift binds looser than minus, so this is (x - 40) << 8, positions having 8 fraction
        // bits: a marker at x = 300 gives 260 << 8 = 66560.
        betweenFrames(() -> game.call(player(), null, "moveTo", x(marker) - 40 << 8, y(marker) - 10 << 8));
        // Both phases count as a win; a win on the last level reaches phase 3, as the last test
        // asserts.
        holdUntil(RIGHT, "the level won", () -> phase() == 2 || phase() == 3);
    }

    @Test
    public void attractLevelPlaysItselfBehindTheMenus() {
        // No keys are pressed, so any change in x within ten frames comes from the demo moving the
        // player by itself.
        int start = x(player());
        waitFrames(10);
        assertEquals(true, EmulatorHarness.read(level(), "isDemo"));
        assertNotEquals(start, x(player()));
    }

    @Test
    public void storyLeadsIntoTheLevelWhereKeysRunJumpLookAndFire() {
        playFirstLevelThroughItsStory();
        int startX = x(player());
        // getFacing is 0 after running right and 1 after turning left.
        holdUntil(RIGHT, "running right", () -> x(player()) > startX + 40 && number(player(), "getFacing") == 0);
        holdUntil(LEFT, "turning left", () -> number(player(), "getFacing") == 1);
        waitFor("standing still", () -> number(player(), "getSpeedX") == 0 && number(player(), "getSpeedY") == 0);
        int groundY = y(player());
        holdUntil(UP, "a jump", () -> y(player()) < groundY - 20);
        waitFor("landing", () -> number(player(), "getSpeedX") == 0 && number(player(), "getSpeedY") == 0);
        // Camera y goes negative while '0' is held and positive while '8' is held, and settles
        // back at 0 in between.
        holdUntil('0', "looking up", () -> y(camera()) < -40);
        waitFor("recentring", () -> y(camera()) == 0);
        holdUntil('8', "looking down", () -> y(camera()) > 40);
        // Gel is set to 3 so that '5' has something to spend and the count can drop.
        game.set("GameState", "gelCount", 3);
        key('5');
        assertTrue((Integer) state("gelCount") < 3);
    }

    @Test
    public void pauseMenuContinuesOrReturnsToTheMainMenu() {
        playFirstLevel();
        // BACK during play opens menu 5; holding RIGHT there leaves x unchanged, which shows play
        // is halted.
        key(BACK);
        assertEquals(5, menuId());
        int x = x(player());
        hold(RIGHT, 500);
        assertEquals(x, x(player()));
        key(SELECT);
        assertEquals(1, phase());
        key(BACK);
        // Three DOWNs from the top move to the fourth entry of the pause menu, whose SELECT leads
        // to menu 3 with lives at 0 and the demo running again.
        for (int i = 0; i < 3; ++i) {
            key(DOWN);
        }
        key(SELECT);
        assertEquals(3, menuId());
        assertEquals(0, state("lives"));
        assertEquals(true, EmulatorHarness.read(level(), "isDemo"));
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndLeadsToTheLevelList() {
        playFirstLevel();
        // With two lives, the first death shows message 48 and leaves one, and the second shows
        // message 49 and ends the game.
        game.set("GameState", "lives", 2);
        tryBetweenFrames(() -> game.call(player(), null, "die"));
        waitFor("life lost", () -> phase() == 5);
        assertEquals(text(48), message());
        assertEquals(1, state("lives"));
        waitFor("play again", () -> phase() == 1);
        // Player state 3 and then state 0 must both pass before the second death, so it is not
        // taken while the player is still respawning.
        waitFor("respawn", () -> number(player(), "getState") == 3);
        waitFor("blinking to end", () -> number(player(), "getState") == 0);
        tryBetweenFrames(() -> game.call(player(), null, "die"));
        waitFor("game over", () -> phase() == 4);
        assertEquals(text(49), message());
        waitForMenu(68);
        String comment = focused();
        // The result comment may be any one of texts 100 to 102.
        assertTrue(comment.equals(text(100)) || comment.equals(text(101)) || comment.equals(text(102)));
        key(BACK);
        assertEquals(30, menuId());
        key(BACK);
        assertEquals(11, menuId());
    }

    @Test
    public void winningALevelUnlocksTheNextAndRanksIt() {
        playFirstLevel();
        winLevel();
        assertEquals(text(57) + " 1 " + text(50), message());
        assertEquals(3, game.call(null, "GameState", "getUnlockedLevels"));
        assertEquals(1, state("selectedLevel"));
        waitForMenu(68);
        // The focused text must be one of the nine texts 88 to 96.
        assertTrue(indexOf(focused(), 88, 9) >= 0);
        key(BACK);
        int next = menuId();
        // Either menu may follow the result; only menu 71 leads on, through BACK, DOWN and SELECT,
        // to replaying level 0.
        assertTrue(next == 71 || next == 30);
        if (next == 71) {
            key(BACK);
            key(DOWN);
            key(SELECT);
            waitFor("retry", () -> phase() == 1);
            assertEquals(0, state("currentLevel"));
        }
    }

    /**
     * Returns the offset i for which text(first + i) equals text, or -1 when none does; with first
     * 88 and count 9 it compares text(88) through text(96).
     */
    private int indexOf(String text, int first, int count) {
        for (int i = 0; i < count; ++i) {
            if (text(first + i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void winningTheLastLevelEndsTheGameWithAChaseAndOffersAReset() {
        // 0x3ff sets the ten low bits, and levels 0 to 8 get a best of 100, so nine DOWNs from the
        // top reach level 9.
        game.set("GameState", "unlockedMask", 0x3ff);
        int[] best = (int[]) game.get("GameState", "bestPercent");
        for (int i = 0; i < 9; ++i) {
            best[i] = 100;
        }
        showMenu(11);
        for (int i = 0; i < 9; ++i) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("play", () -> phase() == 1);
        assertEquals(9, state("currentLevel"));
        waitForStanding();
        winLevel();
        assertEquals(3, phase());
        assertEquals(text(54), message());
        waitForMenu(68);
        assertTrue(indexOf(focused(), 97, 3) >= 0);
        key(BACK);
        assertEquals(47, menuId());
        key(BACK);
        waitForMenu(80);
        // After the last level the demo runs again with its first layer present and its second
        // layer null.
        Object[] layers = (Object[]) EmulatorHarness.read(level(), "layers");
        assertNotNull(layers[0]);
        assertNull(layers[1]);
        assertEquals(true, EmulatorHarness.read(level(), "isDemo"));
        key(BACK);
        assertEquals(46, menuId());
    }
}
