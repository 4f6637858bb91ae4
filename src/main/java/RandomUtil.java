/*
 * Loads two system fonts once and creates the shared Random that nextInRange draws from.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class RandomUtil {
    private static Random random;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
    }

    private static int nextNonNegative() {
        return Math.abs(random.nextInt());
    }

    public static int nextInRange(int min, int max) {
        // max must exceed min; nextInRange(3, 7) gives 3 to 6.
        return nextNonNegative() % (max - min) + min;
    }
}
