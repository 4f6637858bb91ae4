import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet suite target/platformer.jar headless in the test JVM on MicroEmulator's "large"
 * device (240x320), through the emulator's own MIDlet class loader, as org.microemu.app.Headless does.
 * One emulator per JVM; each start() loads the jar in a new class loader, so MIDlet statics start
 * fresh. RecordStores live in memory for the whole JVM (clearRms() empties them).
 */
public final class EmulatorHarness {
    public static final String JAR = "target/platformer.jar";
    public static final String DEVICE = "org/microemu/device/large/device.xml";
    /** MIDP key codes of the large device; '0'..'9' are 48..57, '*' 42, '#' 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    private static Headless headless;
    private static Common common;
    private final MIDlet midlet;

    private EmulatorHarness(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the jar's MIDlet-1 (startApp runs in this thread) and waits until its events are handled. */
    public static synchronized EmulatorHarness start() {
        if (!new File(JAR).isFile()) {
            throw new IllegalStateException(JAR + " is missing: run the tests with mvn package or verify");
        }
        if (common == null) {
            headless = new Headless();
            common = (Common) field(Headless.class, "emulator", headless);
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", DEVICE, JAR)),
                    new DeviceEntry("Default", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        MIDlet m = null;
        // A MIDlet that ended itself brings up the emulator's launcher a moment later: start again then.
        for (int attempt = 0; attempt < 3 && (m == null || m.getClass().getName().startsWith("org.microemu.")); ++attempt) {
            sleep(attempt * 1000);
            common.initMIDlet(true);
            m = MIDletBridge.getCurrentMIDlet();
        }
        if (m == null || m.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("the MIDlet did not start: see target/surefire-reports/*-output.txt");
        }
        final EmulatorHarness h = new EmulatorHarness(m);
        // The emulator's launcher list was shown and destroyed just before; its event thread may still
        // be busy and could later put its "Start" command on a soft key. Wait for it, then redo ours.
        Thread mine = h.sync();
        long end = System.currentTimeMillis() + 3000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("event-thread".equals(t.getName()) && t != mine) {
                unchecked(() -> { t.join(Math.max(1, end - System.currentTimeMillis())); return null; });
            }
        }
        h.onEventThread(() -> {
            DisplayAccess da = h.displayAccess();
            if (da != null && da.getCurrentUI() != null) {
                CommandManager.getInstance().updateCommands(da.getCurrentUI().getCommandsUI());
            }
        });
        return h;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** A class of the MIDlet, from the MIDlet's class loader (not the test class path's copy). */
    public Class<?> cls(String name) {
        return unchecked(() -> Class.forName(name, true, midlet.getClass().getClassLoader()));
    }

    /** Static field of a MIDlet class, any visibility. */
    public Object get(String className, String name) {
        return field(cls(className), name, null);
    }

    public void set(String className, String name, Object value) {
        unchecked(() -> { findField(cls(className), name).set(null, value); return null; });
    }

    /** Field of an object, any visibility. */
    public static Object read(Object target, String name) {
        return field(target.getClass(), name, target);
    }

    public static void write(Object target, String name, Object value) {
        unchecked(() -> { findField(target.getClass(), name).set(target, value); return null; });
    }

    /** Calls a method by name and argument count on target, or a static one of className if target is null. */
    public Object call(Object target, String className, String name, Object... args) {
        for (Class<?> c = target != null ? target.getClass() : cls(className); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return unchecked(() -> m.invoke(target, args));
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** Key down via the emulator's input method, as from the skin; soft keys fire Commands unless full screen. */
    public void press(int keyCode) {
        key(keyCode, true);
    }

    /** Key up; this device has repeat events, so keyReleased reaches the MIDlet 50 ms later. */
    public void release(int keyCode) {
        key(keyCode, false);
    }

    /** press, hold holdMs, release, wait 100 ms and until the event thread has handled it all. */
    public void tap(int keyCode, long holdMs) {
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
        sleep(100);
        sync();
    }

    public void tap(int keyCode) {
        tap(keyCode, 60);
    }

    public static String keyName(int keyCode) {
        return DeviceFactory.getDevice().getInputMethod().getKeyName(keyCode);
    }

    /** Runs r on the MIDlet's event thread after the events queued so far, and waits; no-op once destroyed. */
    public Thread onEventThread(Runnable r) {
        if (displayAccess() == null) {
            return null;
        }
        FutureTask<Thread> task = new FutureTask<Thread>(() -> {
            r.run();
            return Thread.currentThread();
        });
        Display.getDisplay(midlet).callSerially(task);
        return unchecked(() -> task.get(60, TimeUnit.SECONDS));
    }

    /** Waits until the key, paint and show events queued so far are handled; returns the event thread. */
    public Thread sync() {
        return onEventThread(() -> { });
    }

    /** Current Displayable, or null once the MIDlet is destroyed. */
    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Copy of the last painted screen, 240x320 (soft key bar included unless full screen); null before any paint. */
    public BufferedImage screen() {
        EmulatorContext context = (EmulatorContext) field(Headless.class, "context", headless);
        MutableImage img = context.getDisplayComponent().getDisplayImage();
        if (img == null) {
            return null;
        }
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** True once the MIDlet is destroyed (stop(), or its own notifyDestroyed()). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * destroyApp(true) as the emulator does it; MIDlet threads get 5 s to end, then are interrupted.
     * A game loop that outlives that (as a phone would end it with the VM) is stopped, so it does
     * not slow the next start.
     */
    @SuppressWarnings("deprecation")
    public void stop() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c != null && c.getMIDletAccess() != null) {
            unchecked(() -> { c.getMIDletAccess().destroyApp(true); return null; });
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("MIDletThread")) {
                t.stop();
            }
        }
    }

    /** Deletes every RecordStore. */
    public static void clearRms() {
        if (common != null) {
            ((MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores();
        }
    }

    public static void sleep(long ms) {
        unchecked(() -> { Thread.sleep(ms); return null; });
    }

    private DisplayAccess displayAccess() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess ma = c == null ? null : c.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static void key(int keyCode, boolean down) {
        J2SEButton button = null;
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            button = ((J2SEButton) o).getKeyCode() == keyCode ? (J2SEButton) o : button;
        }
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        char c = button == null ? (char) keyCode : '\0';
        if (down) {
            im.buttonPressed(button, c);
        } else {
            im.buttonReleased(button, c);
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Object field(Class<?> c, String name, Object target) {
        return unchecked(() -> findField(c, name).get(target));
    }

    private static <T> T unchecked(Callable<T> step) {
        try {
            return step.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
