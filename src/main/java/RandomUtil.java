import java.util.Random;

import javax.microedition.lcdui.Font;

public final class RandomUtil {
    private static Random random;

    static {
        Font.getFont(0, 1, 0);
        Font.getFont(0, 0, 8);
        random = new Random();
    }

    private static int nextNonNegative() {
        return Math.abs(random.nextInt());
    }

    public static int nextInRange(int min, int max) {
        int value;
        // Result lies in [min, max); max equal to min throws ArithmeticException.
        return (value = nextNonNegative()) % (max - min) + min;
    }
}
