/*
 * Calls the game's own classes directly through reflection: tile map parsing and collision
 * queries, creatures stopping at walls, objects and platforms on the map, camera limits and
 * freezing, shots, progress counters in GameState, language files and level loading. A fresh map
 * is loaded from the small MAP text before every test, and most tests query or change it through
 * on. The static GameState, Shots and Camera values some tests rely on are set inside those tests
 * before use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the levels rest on, checked on the MIDlet's own classes with the running level held
 * still (the game screen's over flag stops its updates).
 */
public class RulesTest extends GameDriver {
    /**
     * Header: 5 columns, 4 rows, 16-pixel tiles, giving 80 by 64 pixels. Then four rows of tiles,
     * a spawn count of 2 and one line per point as tile x, tile y and type, so the second point is
     * (3, 1) with type 16. Pixel (50, 40) falls in column 3, row 2, which holds tile 1.
     */
    private static final String MAP = "5 4 16 16\n0 0 0 0 0\n0 0 0 0 1\n0 0 0 1 0\n1 1 0 1 1\n2\n1 2 96\n3 1 16\n";
    private Object map;

    @Before
    public void holdTheLevel() throws Exception {
        // The over flag is written between frames so the live level stops before the map and
        // statics are changed.
        betweenFrames(() -> EmulatorHarness.write(screen(), "over", true));
        map = game.call(null, "TileMap", "load", new ByteArrayInputStream(MAP.getBytes("US-ASCII")));
    }

    /**
     * Tries each public constructor whose parameter count matches. IllegalArgumentException from
     * newInstance means the argument types did not fit, so the next constructor is tried. If none
     * fits, the exception carries the class name.
     */
    private Object newInstance(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : game.cls(className).getConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                try {
                    return c.newInstance(args);
                } catch (IllegalArgumentException wrongTypes) {
                    continue;
                }
            }
        }
        throw new IllegalArgumentException(className);
    }

    private int on(String method, Object... args) {
        Object value = game.call(map, null, method, args);
        // Boolean results become 1 or 0 so every query compares as an int; any other result must
        // be an Integer.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
    }

    @Test
    public void mapFileGivesSizeTilesAndSpawnPoints() {
        assertEquals(80, on("getPixelWidth"));
        assertEquals(64, on("getPixelHeight"));
        Object[] points = (Object[]) game.call(map, null, "getSpawnPoints");
        assertEquals(2, points.length);
        assertEquals(3, number(points[1], "getTileX"));
        assertEquals(1, number(points[1], "getTileY"));
        assertEquals(16, number(points[1], "getType"));
        assertEquals(1, on("getTile", 50, 40));
    }

    @Test
    public void solidityAroundTheMapAndFreeDistances() {
        // Points outside the left, right and bottom edges count as solid, and points above the top
        // do not. Column 0, row 3 holds ground; column 2, row 3 is a gap.
        assertEquals(1, on("isSolid", 0, 50));
        assertEquals(0, on("isSolid", 40, 50));
        assertEquals(1, on("isSolid", -1, 10));
        assertEquals(1, on("isSolid", 80, 10));
        assertEquals(1, on("isSolid", 10, 64));
        assertEquals(0, on("isSolid", 10, -5));
        // From (8, 40) the ground top in column 0 is at y = 48, a distance of 8. Column 2 has no
        // ground, so from (40, 40) the free space runs to the map bottom at 64, a distance of 24.
        // An empty upward run gives 9999.
        assertEquals(8, on("distanceDown", 8, 40));
        assertEquals(24, on("distanceDown", 40, 40));
        assertEquals(0, on("distanceDown", 8, 50));
        assertEquals(9999, on("distanceUp", 8, 40));
        // From (72, 40) the tile in column 4, row 1 ends at y = 32, a distance of 8. To the right
        // of (8, 40), row 2's tile in column 3 starts at x = 48, a distance of 40.
        assertEquals(8, on("distanceUp", 72, 40));
        assertEquals(40, on("distanceRight", 8, 40));
        assertEquals(8, on("distanceLeft", 72, 40));
        // No tile lies left of (16, 10) in row 0, so the left map edge at 0 gives 16.
        assertEquals(16, on("distanceLeft", 16, 10));
        // Column 0 has one 16-pixel ground tile; column 2 has none.
        assertEquals(16, on("getGroundHeight", 8));
        assertEquals(0, on("getGroundHeight", 40));
        // Searching left (-1) from x = 40 in fixed point returns 16 << 8, the left edge of column
        // 1, which has ground.
        assertEquals(16 << 8, on("getRespawnX", 40 << 8, -1));
        // setTile takes pixel coordinates; tile 15 placed in the gap at (40, 50) makes
        // distanceDown from (40, 40) stop at y = 48.
        game.call(map, null, "setTile", 40, 50, 15);
        assertEquals(15, on("getTile", 40, 50));
        assertEquals(8, on("distanceDown", 40, 40));
    }

    @Test
    public void aCreatureWalkingLeftStopsAtAWallAtItsMidBody() throws Exception {
        // Column 0, row 1 becomes a wall and column 4, row 1 is cleared. The creature spans y 8 to
        // 40, so only its middle band, row 1, meets a tile, and the asserts show it stops there.
        game.call(map, null, "setTile", 8, 24, 1);
        game.call(map, null, "setTile", 72, 24, 0);
        Object creature = newInstance("Creature", 16, 32, 0);
        game.call(creature, null, "setMap", map);
        game.call(creature, null, "makeFloating");
        game.call(creature, null, "moveTo", 40 << 8, 8 << 8);
        // -81920 is -320 << 8. The positive speed afterwards shows the wall turned the creature
        // around.
        game.call(creature, null, "setSpeed", -81920, 0);
        game.call(creature, null, "applyPhysics", 100);
        assertEquals(12, x(creature));
        assertTrue(number(creature, "getSpeedX") > 0);
    }

    @Test
    public void objectsBlockAndTheNearestPlatformBelowIsFound() throws Exception {
        Object object = newInstance("Creature", 16, 16, 11);
        game.call(object, null, "moveTo", 32 << 8, 16 << 8);
        game.call(map, null, "addObject", object);
        // Map tile (40, 20) is empty, so the solid answer comes from the added object, whose top
        // at y = 16 also ends distanceDown from y = 8 after 8 pixels.
        assertEquals(1, on("isSolid", 40, 20));
        assertEquals(8, on("distanceDown", 40, 8));
        Object near = game.call(null, "Creature", "createPlatform", null, map);
        Object far = game.call(null, "Creature", "createPlatform", null, map);
        game.call(near, null, "setSize", 20, 8);
        game.call(far, null, "setSize", 20, 8);
        game.call(near, null, "moveTo", 0, 30 << 8);
        game.call(far, null, "moveTo", 0, 40 << 8);
        // The far platform is added first, so the nearer one must be chosen by distance, not by
        // order.
        game.call(map, null, "addPlatform", far);
        game.call(map, null, "addPlatform", near);
        // Both platforms are 20 wide at x = 0. From y = 20 the near top at 30 is 10 away. At x =
        // 30 neither is below, which gives 9999 and clears getPlatform.
        assertEquals(10, on("platformDistance", 5, 20));
        assertTrue(game.call(map, null, "getPlatform") == near);
        assertEquals(9999, on("platformDistance", 30, 20));
        assertNull(game.call(map, null, "getPlatform"));
    }

    @Test
    public void cameraKeepsToTheMapSidesFreezesWhileGrabbedAndLocksUntilItCatchesUp() throws Exception {
        Object player = newInstance("Player", null, map);
        game.call(player, null, "applySize", 34, 37);
        game.call(player, null, "moveTo", 70 << 8, 10 << 8);
        // The player stands at x = 70, and the camera x clamps to 40, the map width of 80 less the
        // view width of 40; at x = 0 it clamps to 0.
        Object camera = newInstance("Camera", player, map, 40, 32);
        assertEquals(40, x(camera));
        game.call(player, null, "moveTo", 0, 10 << 8);
        game.call(camera, null, "follow");
        assertEquals(0, x(camera));
        // While the player is in state 5, act sets the static frozen flag, and it stays set after
        // the player leaves that state and moves, until reset. After reset the camera is locked,
        // and 20 more acts of 100 unlock it back at the clamped x = 40.
        game.call(player, null, "setState", 5);
        game.call(camera, null, "act", 100);
        assertTrue((Boolean) game.call(null, "Camera", "isFrozen"));
        game.call(player, null, "setState", 0);
        game.call(player, null, "moveTo", 70 << 8, 10 << 8);
        game.call(camera, null, "act", 100);
        assertTrue((Boolean) game.call(null, "Camera", "isFrozen"));
        game.call(camera, null, "reset");
        game.call(camera, null, "act", 100);
        assertFalse((Boolean) game.call(null, "Camera", "isFrozen"));
        assertTrue((Boolean) game.call(camera, null, "isLocked"));
        for (int i = 0; i < 20; ++i) {
            game.call(camera, null, "act", 100);
        }
        assertFalse((Boolean) game.call(camera, null, "isLocked"));
        assertEquals(40, x(camera));
    }

    @Test
    public void shotsNeedGelEndAtWallsOrRangeAndHitShootableCreatures() throws Exception {
        game.call(null, "Shots", "init", newInstance("FrameSprite", "/shoot_all.png", 7, 4), map);
        Object shooter = newInstance("Creature", 16, 16, 0);
        game.call(shooter, null, "moveTo", 0, 34 << 8);
        game.set("GameState", "gelCount", 0);
        game.call(null, "Shots", "spawn", shooter);
        // The flying array is read once and its entries are asserted changing afterwards, so later
        // reads see each update.
        boolean[] flying = (boolean[]) game.get("Shots", "flying");
        assertFalse(flying[0]);
        game.set("GameState", "gelCount", 1);
        // The one gel is spent on the shot. At y = 34 the shot runs along row 2, where column 3 is
        // solid from x = 48, and it is gone after the second update.
        game.call(null, "Shots", "spawn", shooter);
        assertEquals(0, state("gelCount"));
        assertTrue(flying[0]);
        game.call(null, "Shots", "update", 100);
        assertTrue(flying[0]);
        game.call(null, "Shots", "update", 100);
        assertFalse(flying[0]);

        // At y = 2 row 0 has no tiles, so this shot can only end by hitting the bird at x = 30,
        // whose hit count goes to 1 of its 2.
        game.call(shooter, null, "moveTo", 0, 2 << 8);
        game.set("GameState", "gelCount", 1);
        game.call(null, "Shots", "spawn", shooter);
        Object bird = game.call(null, "Creature", "createType14", null, map);
        game.call(bird, null, "applySize", 16, 16);
        game.call(bird, null, "setMaxHits", 2);
        game.call(bird, null, "moveTo", 30 << 8, 2 << 8);
        game.call(null, "Shots", "update", 100);
        game.call(null, "Shots", "checkHit", bird);
        assertFalse(flying[0]);
        assertEquals(1, EmulatorHarness.read(bird, "hitCount"));
    }

    @Test
    public void progressRules() {
        game.set("GameState", "heartTotal", 4);
        game.set("GameState", "heartCount", 3);
        // 3 hearts of 4 give 75 percent.
        assertEquals(75, game.call(null, "GameState", "getCompletionPercent"));
        game.set("GameState", "currentLevel", 9);
        // Level 9 is completed at 75 percent and then at 25 percent, and the best kept is 75.
        game.call(null, "GameState", "completeLevel");
        game.set("GameState", "heartCount", 1);
        game.call(null, "GameState", "completeLevel");
        assertEquals(75, ((int[]) game.get("GameState", "bestPercent"))[9]);
        assertEquals(true, state("gameFinished"));
        assertEquals(7, game.call(null, "GameState", "getBonusPercent"));
        assertEquals(false, game.call(null, "GameState", "isGameComplete"));
        assertEquals(9, game.call(null, "GameState", "nextLevel"));
        assertEquals(false, game.call(null, "GameState", "isBonusUnlocked"));
        // Setting AppConfig's levelMask to 0x3fe turns isBonusUnlocked from false to true.
        game.set("AppConfig", "levelMask", 0x3fe);
        assertEquals(true, game.call(null, "GameState", "isBonusUnlocked"));

        game.set("GameState", "lives", 2);
        game.set("GameState", "score", 500);
        // With lives left, reset clears the hearts but keeps the score. With lives at 0, it
        // restores 3 lives and zeroes the score.
        game.call(null, "GameState", "reset");
        assertEquals(0, state("heartCount"));
        assertEquals(500, state("score"));
        game.set("GameState", "lives", 0);
        game.call(null, "GameState", "reset");
        assertEquals(3, state("lives"));
        assertEquals(0, state("score"));
        // After one enemy is killed, onRespawn brings the enemy count back to the total.
        game.call(null, "GameState", "onEnemyKilled");
        game.call(null, "GameState", "onRespawn");
        assertEquals(game.get("GameState", "enemyTotal"), state("enemyCount"));
    }

    @Test
    public void everyLanguageFileHoldsEveryTextAndCodesPickTheirFile() {
        // In all five language files text 106 is translated and text 107 starts with the TRANS
        // marker.
        for (int i = 0; i < 5; ++i) {
            game.call(null, "LanguageStrings", "loadLanguage", i);
            assertFalse(text(106).startsWith("TRANS"));
            assertTrue(text(107).startsWith("TRANS"));
        }
        // The code "de" selects file 2 and an unknown code falls back to file 0, as text 2 shows
        // in each.
        assertEquals(2, game.call(null, "LanguageStrings", "selectLanguage", "de"));
        assertEquals("Spielen", text(2));
        assertEquals(0, game.call(null, "LanguageStrings", "selectLanguage", "xx"));
        assertEquals("Play", text(2));
    }

    @Test
    public void everyLevelLoadsWithItsLayersAndTheFirstHoldsEveryCreature() throws Exception {
        // A resource that does not exist gives null rather than an exception.
        assertNull(game.call(null, "ResourceReader", "readBlocks", "/none.bin"));
        for (int level = 0; level < 10; ++level) {
            // Each of the ten levels loads at 240 by 320 with the false flag, and none of its
            // layers may be null.
            Object loaded = game.call(null, "GameLevel", "loadLevel", newInstance("Painter"), level, 240, 320, false);
            assertNotNull(loaded);
            for (Object layer : (Object[]) EmulatorHarness.read(loaded, "layers")) {
                assertNotNull(layer);
            }
        }
        Object[] points = (Object[]) game.call(game.call(null, "TileMap", "load",
                getClass().getResourceAsStream("/t11.fmp")), null, "getSpawnPoints");
        Set<Integer> types = new HashSet<>();
        for (Object point : points) {
            types.add(number(point, "getType"));
        }
        // Every listed type must appear among the first level's spawn points; types it has beyond
        // these are not checked.
        int[] expected = {1, 2, 3, 4, 5, 6, 16, 17, 18, 19, 32, 80, 48, 49, 70, 71, 72, 73, 93, 94, 95, 96, 97, 98,
            100, 101, 102, 103, 104, 105, 128, 144, 150, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169};
        for (int type : expected) {
            assertTrue("creature type " + type, types.contains(type));
        }
    }
}
