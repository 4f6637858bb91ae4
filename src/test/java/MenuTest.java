/*
 * Drives the game's menus with key presses and checks what they show and keep: first-run
 * questions, focus wrapping, the screens items open, the drawn layout, exit, sound, language, the
 * level list and a cheat. Menu ids and the focused item's text are read through reflection, and
 * drawn pixels from copies of the emulator's screen taken between frames. GameDriver clears the
 * RecordStores before each test, but restart() does not, so settings saved in one run are read by
 * the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MenuTest extends GameDriver {
    /**
     * Records the menu id seen at each poll, in first-seen order without repeats, until id is
     * current; a menu shown only between two 20 ms polls is not recorded.
     */
    private List<Integer> menusUntil(int id) {
        List<Integer> seen = new ArrayList<>();
        waitFor("menu " + id, () -> {
            int now = menuId();
            if (!seen.contains(now)) {
                seen.add(now);
            }
            return now == id;
        });
        return seen;
    }

    @Test
    public void firstRunAsksLanguageAndSoundAndASecondRunKeepsThem() {
        // With cleared RecordStores the game passes menus 1, 2, 81 and 12 to reach 20; one DOWN
        // picks the second entry, whose texts are French, and one DOWN on menu 69 turns sound off.
        assertEquals(Arrays.asList(1, 2, 81, 12, 20), menusUntil(20));
        key(DOWN);
        key(SELECT);
        waitForMenu(69);
        assertEquals("Jouer", text(2));
        key(DOWN);
        key(SELECT);
        waitForMenu(3);
        assertEquals(false, state("soundEnabled"));

        restart();
        // The saved choices skip menu 20: the second run goes straight to 69 with optionIndex 1
        // and the sound item in its off state.
        assertEquals(Arrays.asList(1, 2, 81, 12, 69), menusUntil(69));
        assertEquals(1, state("optionIndex"));
        assertEquals("Son coupé", focused());
        key(SELECT);
        waitForMenu(3);
        assertEquals("Jouer", focused());
    }

    @Test
    public void upAndDownWrapAndSelectOpensEachScreen() {
        showMenu(3);
        key(UP);
        assertEquals(text(4), focused());
        key(DOWN);
        assertEquals(text(2), focused());
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals(40, menuId());
        key(BACK);
        waitForMenu(3);
        int[] targets = {67, 66, 20, 48};
        for (int i = 0; i < targets.length; ++i) {
            // Each pass presses DOWN once more: 4, 5, 6 and 7 presses open menus 67, 66, 20 and
            // 48, provided menu 3 comes back focused on its first item.
            for (int down = 0; down < 4 + i; ++down) {
                key(DOWN);
            }
            key(SELECT);
            assertEquals(targets[i], menuId());
            if (targets[i] == 66) {
                assertTrue(focused().contains("1.3.8"));
            }
            key(SELECT);
            // A language chosen on menu 20 leads on to menu 69, which needs one more SELECT.
            if (menuId() == 69) {
                key(SELECT);
            }
            waitForMenu(3);
        }
    }

    private static final int MENU_IMAGE = 0xC8D2E6;

    /** The screen as the last frame painted it. */
    private BufferedImage shot() {
        BufferedImage[] shot = new BufferedImage[1];
        betweenFrames(() -> shot[0] = game.screen());
        return shot[0];
    }

    private int pixel(int x, int y) {
        return shot().getRGB(x, y) & 0xFFFFFF;
    }

    /** Runs of rows partly drawn over on the menu image (not the focus frame's full lines): lines of text. */
    private List<int[]> textLines() {
        BufferedImage shot = shot();
        List<int[]> lines = new ArrayList<>();
        for (int y = 20; y < 300; ++y) {
            int marked = 0;
            for (int x = 14; x < 226; ++x) {
                marked += (shot.getRGB(x, y) & 0xFFFFFF) != MENU_IMAGE ? 1 : 0;
            }
            // The scan spans 212 columns; a row with 1 to 199 drawn pixels counts as text, while
            // 200 or more is taken as a full line of the focus frame.
            boolean text = marked > 0 && marked < 200;
            // A row joins the last run only if that run ended on the row above: text on rows 40 to
            // 48 and 50 gives runs {40, 48} and {50, 50}.
            if (text && (lines.isEmpty() || lines.get(lines.size() - 1)[1] < y - 1)) {
                lines.add(new int[] {y, y});
            } else if (text) {
                lines.get(lines.size() - 1)[1] = y;
            }
        }
        return lines;
    }

    /** The rows where the focus frame's left side is drawn, once it is shown. */
    private int focusTop() {
        for (int attempt = 0; attempt < 10; ++attempt) {
            BufferedImage shot = shot();
            for (int y = 0; y < 320; ++y) {
                // Up to 10 shots two frames apart are searched, and -1 is returned if the frame's
                // colour never appears in column 4.
                if ((shot.getRGB(4, y) & 0xFFFFFF) == 0x5F5F5D) {
                    return y;
                }
            }
            waitFrames(2);
        }
        return -1;
    }

    @Test
    public void screensShowTheirImageItemsFocusAndWrappedText() {
        showMenu(3);
        List<int[]> lines = textLines();
        assertEquals(8, lines.size());
        assertEquals(0, pixel(1, 1));
        assertEquals(MENU_IMAGE, pixel(120, 20));
        int top = focusTop();
        assertEquals(lines.get(0)[0], top, 4);
        key(DOWN);
        assertEquals(lines.get(1)[0], focusTop(), 4);
        showMenu(51);
        assertTrue(textLines().size() >= 2);
        showMenu(5);
        assertTrue(pixel(1, 1) != 0);
        assertEquals(4, textLines().size());
        showMenu(254);
        assertTrue(pixel(120, 20) != MENU_IMAGE);
    }

    @Test
    public void exitAnsweredYesEndsTheGame() {
        showMenu(48);
        key(DOWN);
        // game.tap presses and releases without key()'s wait on the game's key queue, so the only
        // wait is for the MIDlet's end.
        game.tap(SELECT);
        waitFor("the game to end", () -> game.destroyed());
    }

    @Test
    public void soundItemTogglesKeepsFocusAndIsSaved() {
        showMenu(3);
        key(DOWN);
        assertEquals("Sound off", focused());
        key(SELECT);
        assertEquals(false, state("soundEnabled"));
        assertEquals("Sound on", focused());
        restart();
        assertEquals(false, state("soundEnabled"));
    }

    @Test
    public void languageChosenFromTheMainMenuSwitchesTextsAtOnce() {
        game.set("GameState", "startMenuVisits", (short) 5);
        showMenu(3);
        for (int i = 0; i < 6; ++i) {
            key(DOWN);
        }
        key(SELECT);
        assertEquals(20, menuId());
        // Two DOWNs pick the third language, so optionIndex becomes 2, zero-based like the 1 from
        // one DOWN in the first-run test.
        key(DOWN);
        key(DOWN);
        key(SELECT);
        waitForMenu(3);
        assertEquals("Spielen", focused());
        restart();
        assertEquals(2, state("optionIndex"));
        assertEquals("Spielen", text(2));
    }

    @Test
    public void levelListShowsUnlockedLevelsAndResetLocksThemAgain() {
        // Mask 0x104 sets bits 2 and 8; the list shows texts 13, 15 and 21 (level text is 13 plus
        // the level index, level 0 listed though bit 0 is clear), then text 3.
        game.set("GameState", "unlockedMask", 0x104);
        showMenu(3);
        key(SELECT);
        assertEquals(11, menuId());
        String[] shown = {text(13), text(15), text(21), text(3)};
        for (int i = 0; i < shown.length; ++i) {
            assertEquals(shown[i], focused());
            key(DOWN);
        }
        showMenu(3);
        for (int i = 0; i < 3; ++i) {
            key(DOWN);
        }
        key(SELECT);
        key(DOWN);
        key(SELECT);
        waitForMenu(3);
        assertEquals(1, game.call(null, "GameState", "getUnlockedLevels"));
    }

    @Test
    public void cheatSequenceUnlocksEveryLevelWithNinetyNineLives() {
        showMenu(3);
        int[] keys = {UP, UP, UP, DOWN, DOWN, DOWN, UP, DOWN, UP, DOWN, SELECT};
        for (int k : keys) {
            key(k);
        }
        assertEquals(99, state("lives"));
        assertEquals(11, menuId());
        for (int i = 0; i < 10; ++i) {
            assertEquals(text(13 + i), focused());
            key(DOWN);
        }
    }
}
