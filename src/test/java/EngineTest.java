/*
 * Plays the first level and checks what its creatures do to the player: stomps, hits, pickups,
 * blocks, a moving platform, a cloud and a teleporter. Each test finds a creature by its spawn
 * type, moves the player next to it while the game loop sleeps between frames, then polls game
 * state until the loop has applied the effect. Positions are set in fixed point with 8 fractional
 * bits, so pixel values are shifted left by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The first level's creatures met in play: the player is put beside or above them and the game
 * loop does the rest.
 */
public class EngineTest extends GameDriver {
    @Before
    public void play() {
        playFirstLevel();
    }

    /** The creature spawned for the first spawn point of that type in the level's map. */
    private Object creature(int type) {
        Object[] points = (Object[]) game.call(game.call(player(), null, "getMap"), null, "getSpawnPoints");
        Object[] sprites = (Object[]) EmulatorHarness.read(level(), "sprites");
        // Spawn points and the level's sprites are matched by index, so sprites[i] is the creature
        // spawned at points[i]; the first match in map order wins.
        for (int i = 0; i < points.length; ++i) {
            if (number(points[i], "getType") == type) {
                return sprites[i];
            }
        }
        throw new IllegalArgumentException("no creature of type " + type);
    }

    /** Puts the player, standing still, centred over the creature and with its feet dy below its top. */
    private void placePlayer(Object creature, int dy) {
        betweenFrames(() -> {
            game.call(player(), null, "setSpeed", 0, 0);
            // Speed is zeroed first so the loop does not carry the player off; the offset 17
            // centres a 34 px wide box: a creature at x 100, width 30, gives 100 + 15 - 17 = 98.
            int x = x(creature) + number(creature, "getWidth") / 2 - 17;
            // Additions bind before <<, so the whole sum is shifted; the player's top is 37 px
            // above its feet, so dy -24 puts the feet 24 px above the creature's top.
            game.call(player(), null, "moveTo", x << 8, y(creature) + dy - 37 << 8);
        });
    }

    private int lives() {
        return (Integer) state("lives");
    }

    @Test
    public void stompingKillsAndBouncesAndThreeQuickStompsScoreACombo() {
        int[] dogs = {16, 17, 18};
        for (int type : dogs) {
            Object dog = creature(type);
            placePlayer(dog, -24);
            waitFor("stomp on " + type, () -> number(dog, "getState") == 1);
            assertTrue(number(player(), "getSpeedY") < 0);
        }
        // Three stomps make 300; the combo then adds another 300, announced as +300 with text 47.
        assertEquals(300, state("score"));
        waitFor("combo", () -> (Integer) state("score") == 600);
        assertEquals("+300 " + text(47), message());
    }

    @Test
    public void touchingAnEnemyCostsALifeAndTheFallRespawnsAtTheCheckpoint() {
        Object flag = creature(150);
        placePlayer(flag, 16);
        waitFor("the checkpoint", () -> game.get("Creature", "rightmostCreature") == flag);
        int before = lives();
        Object dog = creature(16);
        // The creature's top goes 20 px above the player's feet and 4 px right of its left edge,
        // meeting it from the side, not from above.
        betweenFrames(() -> game.call(dog, null, "moveTo", x(player()) + 4 << 8, y(player()) + 37 - 20 << 8));
        waitFor("the player hit", () -> number(player(), "getState") == 1);
        assertEquals(before - 1, lives());
        waitFor("respawn", () -> number(player(), "getState") == 3);
        assertEquals(x(flag), x(player()));
    }

    @Test
    public void heartsGelAndKarateArePickedUpAndKarateBeatsEnemiesByTouch() {
        placePlayer(creature(96), 12);
        waitFor("heart", () -> (Integer) state("heartCount") == 1);
        placePlayer(creature(101), 16);
        waitFor("gel", () -> (Integer) state("gelCount") == 5);
        assertEquals(text(45), message());
        placePlayer(creature(103), 16);
        waitFor("karate", () -> (Boolean) game.call(player(), null, "isInvulnerable"));
        assertEquals(text(46), message());
        assertTrue(number(player(), "getKarateLeft") > 0);
        int before = lives();
        Object dog = creature(18);
        placePlayer(dog, 20);
        waitFor("the dog beaten", () -> number(dog, "getState") == 1);
        assertEquals(before, lives());
    }

    @Test
    public void blocksHitFromBelowPayOut() {
        Object points = creature(104);
        // Feet 80 px below the block's top put the player under it; holding UP for 300 ms jumps
        // into it from below.
        placePlayer(points, 80);
        waitForStanding();
        hold(UP, 300);
        waitFor("points", () -> (Integer) state("score") == 50);
        Object gel = creature(100);
        for (int jump = 0; jump < 2; ++jump) {
            placePlayer(gel, 80);
            waitForStanding();
            hold(UP, 300);
            // remaining counts the hits left: 1 after the first jump, 0 after the second; hitsLeft
            // is a fresh copy the lambda can capture.
            int hitsLeft = 1 - jump;
            waitFor("hit " + (jump + 1), () -> (Integer) EmulatorHarness.read(gel, "remaining") == hitsLeft);
            waitForStanding();
        }
        waitFor("gel from the block, falling back onto the player", () -> (Integer) state("gelCount") == 5);
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() {
        Object platform = creature(97);
        placePlayer(platform, -2);
        waitFor("landing", () -> EmulatorHarness.read(platform, "grabbed") == player());
        int start = x(player());
        waitFrames(6);
        assertTrue(Math.abs(x(player()) - start) > 10);
        assertEquals(number(platform, "getPixelY"), y(player()) + 37 - 2, 3);
        // getFixedY is already fixed point, so only x is shifted; x + 40 puts the rider over the
        // platform's right half.
        betweenFrames(() -> game.call(player(), null, "moveTo", x(platform) + 40 << 8, number(player(), "getFixedY")));
        waitFrames(3);
        assertTrue("a rider over the right half", EmulatorHarness.read(platform, "grabbed") == player());
    }

    @Test
    public void aStrikingCloudCatchesThePlayer() {
        Object cloud = creature(70);
        // Written between frames so no frame under way overwrites the timer; one past phaseA moves
        // the cloud into its next phase.
        betweenFrames(() -> EmulatorHarness.write(cloud, "timer", (long) EmulatorHarness.read(cloud, "phaseA") + 1));
        int before = lives();
        placePlayer(cloud, 88);
        waitFor("caught", () -> lives() == before - 1);
    }

    @Test
    public void aTeleporterMovesThePlayerToItsPair() {
        placePlayer(creature(160), 16);
        waitFor("teleport", () -> text(38).equals(message()));
        assertTrue((Boolean) game.call(player(), null, "isGrabbed"));
        assertTrue((Boolean) game.call(null, "Camera", "isFrozen"));
        waitFor("arrival", () -> !(Boolean) game.call(player(), null, "isGrabbed"));
        assertEquals(x(creature(161)), x(player()));
    }
}
