/*
 * Reads the application descriptor properties from the running MIDlet into static fields once, at
 * start-up. Any absent property falls back to a default value, and so does any numeric property
 * that is not a valid number. Other classes read these fields afterwards.
 */
import javax.microedition.midlet.MIDlet;

public final class AppConfig {
    public static boolean debugMode = false;
    public static String version;
    public static String defaultLang;
    public static int levelMask;

    /**
     * Call this before anything reads the static fields; until then version and defaultLang are
     * null, and debugMode and levelMask keep their initial values.
     */
    public static void init(final MIDlet midlet) {
        AppConfig.version = stringOr(midlet.getAppProperty("MIDlet-Version"), "1.3.8");
        AppConfig.defaultLang = stringOr(midlet.getAppProperty("default-lang"), "en");
        intOr(midlet.getAppProperty("seed"), 0);
        // Any nonzero integer enables debug: "1" and "2" both give true, while "0", an absent
        // property or "abc" give false.
        AppConfig.debugMode = (intOr(midlet.getAppProperty("debug"), 0) != 0);
        AppConfig.levelMask = intOr(midlet.getAppProperty("levelmask"), 0);
        intOr(midlet.getAppProperty("backcol"), 0xFFFFFF);
    }

    private static String stringOr(final String value, final String fallback) {
        if (value == null) {
            return fallback;
        }
        return value;
    }

    /**
     * Trims the text before parsing, so " 7 " gives 7. Every parse failure, such as "x7" throwing
     * NumberFormatException, is caught and gives the fallback instead.
     */
    private static int intOr(final String value, final int fallback) {
        try {
            if (value != null && value != "") {
                return Integer.parseInt(value.trim());
            }
            return fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }
}
