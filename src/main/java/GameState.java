/**
 * The game's state shared by the menus, the level and the saved settings. Completion is the share
 * of a level's hearts collected; the best completion of each level is kept, -1 until it is won.
 */
public final class GameState {
    static final int LEVEL_COUNT = 10;
    static final int START_LIVES = 3;
    static final int MAX_COUNT = 99;
    public static int score;
    public static int lives;
    public static int credits;
    public static int heartCount;
    public static int heartTotal;
    public static int gelCount;
    /**
     * Enemies of the level still alive.
     */
    public static int enemyCount;
    public static int currentLevel;
    public static int selectedLevel;
    public static int unlockedMask;
    public static boolean soundEnabled = true;
    public static boolean musicMode;
    public static int optionIndex;
    public static short startMenuVisits;
    public static boolean gameFinished;
    public static boolean levelWon;
    static int[] bestPercent = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static int enemyTotal;

    public static void addScore(int points) {
        score += points;
    }

    public static void collectItem() {
        gelCount = Math.min(MAX_COUNT, gelCount + 5);
    }

    public static void collectBonus() {
        ++heartCount;
    }

    public static void onEnemyKilled() {
        --enemyCount;
        addScore(100);
    }

    public static void onPlayerDeath() {
        if (lives > 0) {
            --lives;
        }
    }

    /**
     * The level's creatures are all back after the player respawns.
     */
    public static void onRespawn() {
        enemyCount = enemyTotal;
    }

    /**
     * Before a level spawns its creatures, which count enemies and hearts.
     */
    public static void clearLevelCounts() {
        enemyCount = 0;
        heartTotal = 0;
    }

    /**
     * Once a level has spawned: no hearts found yet, and a new game after a game over.
     */
    public static void reset() {
        enemyTotal = enemyCount;
        heartCount = 0;
        if (lives <= 0) {
            lives = START_LIVES;
            score = 0;
            gelCount = 0;
        }
    }

    /**
     * Bit n set when level n may be played; the first level always, and the levelmask property's.
     */
    public static int getUnlockedLevels() {
        return unlockedMask | AppConfig.levelMask | 1;
    }

    public static void unlockLevel(int level) {
        unlockedMask |= 1 << level;
    }

    public static void selectLevel(int level) {
        selectedLevel = level;
    }

    public static int nextLevel() {
        return Math.min(currentLevel + 1, LEVEL_COUNT - 1);
    }

    public static int getCompletionPercent() {
        return heartTotal == 0 ? 100 : heartCount * 100 / heartTotal;
    }

    /**
     * Keeps the level's best completion; winning the last level finishes the game.
     */
    public static void completeLevel() {
        bestPercent[currentLevel] = Math.max(bestPercent[currentLevel], getCompletionPercent());
        if (currentLevel == LEVEL_COUNT - 1) {
            gameFinished = true;
        }
    }

    /**
     * True once every level has been won.
     */
    public static boolean isGameComplete() {
        for (int i = 0; i < LEVEL_COUNT; ++i) {
            if (bestPercent[i] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every level is open to play.
     */
    public static boolean isBonusUnlocked() {
        int all = (1 << LEVEL_COUNT) - 1;
        return (getUnlockedLevels() & all) == all;
    }

    /**
     * The mean of every level's best completion, a level never won counting 0.
     */
    public static int getBonusPercent() {
        int sum = 0;
        for (int i = 0; i < LEVEL_COUNT; ++i) {
            sum += Math.max(0, bestPercent[i]);
        }
        return sum / LEVEL_COUNT;
    }

    /**
     * Locks the levels again and forgets the completions.
     */
    public static void resetProgress() {
        unlockedMask = 0;
        selectedLevel = 0;
        currentLevel = 0;
        gameFinished = false;
        for (int i = 0; i < LEVEL_COUNT; ++i) {
            bestPercent[i] = -1;
        }
    }

    public static void saveProgress() {
        Settings.getInstance().save();
    }
}
