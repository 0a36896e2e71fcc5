import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.InputMethodImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet in MicroEmulator 2.0.4 headless, inside the test JVM, the way
 * {@code org.microemu.app.Headless} does: record stores in memory (never the user's home), a
 * resizable device of the given size with the target phone's raw key codes (UP 58 .. SOFT2 63,
 * src/device/phone/device.xml), the MIDlet's classes (target/classes) loaded by MicroEmulator's
 * MIDlet class loader.
 *
 * <p>Because of that class loader, the test's own {@code GameScreen} / {@code GameMidlet} classes
 * are NOT the ones that run: never touch them directly, read and write their statics with
 * {@link #getStaticField}, {@link #setStaticField} and {@link #invokeStatic}.
 *
 * <p>MicroEmulator keeps its state in statics, so one harness runs at a time per JVM
 * (surefire forks a fresh JVM per test class). Call {@link #stop()} when done.
 */
public final class HostHarness {

    /** Raw key codes of the device the harness runs (src/device/phone/device.xml: the resizable
     * device with the target phone's codes). The resizable device has no CLEAR button, so -8 only
     * ever comes from the harness. */
    public static final int KEY_UP = 58, KEY_DOWN = 59, KEY_LEFT = 60, KEY_RIGHT = 61, KEY_FIRE = -5,
            KEY_SOFT1 = 62, KEY_SOFT2 = 63, KEY_CLEAR = -8, KEY_STAR = 42, KEY_POUND = 35;
    /** Digits send their character: '0'..'9' = 48..57. */
    public static final int KEY_NUM0 = 48;

    /** The device descriptor, a resource on MicroEmulator's extension classpath (its --classpath
     * option; the same arguments as the pom's exec run). A file: URL ending in '/': a plain path
     * would be opened as a jar. */
    static final String DEVICE_DESCRIPTOR = "phone/device.xml";
    /**
     * File.toURI ends the URL with '/' only for an existing directory. Without basedir, the path
     * is taken from the working directory.
     */
    static final String DEVICE_CLASSPATH = new File(System.getProperty("basedir", "."), "src/device")
            .getAbsoluteFile().toURI().toString();

    /**
     * This is volatile because the logger appender reads it on whatever thread logs.
     */
    private static volatile HostHarness running;

    private final MIDlet midlet;
    private final ClassLoader loader;
    private final int width, height;
    private final RecordStoreManager recordStores;
    /**
     * This list is guarded by its own lock, because the appender adds to it from other threads.
     */
    private final List<String> problems = new ArrayList<String>();
    // Registered once: Logger's appender list must not change while another thread logs.
    static {
        // On destroy the host waits this long for MIDlet threads before interrupting them (a
        // thread inside flushGraphics/serviceRepaints never wakes up otherwise); default 5000.
        MIDletThread.graceTerminationPeriod = 1000;
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                // The field is read once, so a stop on another thread that sets it to null cannot
                // change h between the test and the use.
                HostHarness h = running;
                // Only WARN and above, or any event carrying a throwable, counts as a problem.
                if (h != null && (event.getLevel() >= LoggingEvent.WARN || event.getThrowable() != null)) {
                    String text = event.getMessage();
                    if (event.getThrowable() != null) {
                        StringWriter w = new StringWriter();
                        event.getThrowable().printStackTrace(new PrintWriter(w));
                        text += "\n" + w;
                    }
                    synchronized (h.problems) {
                        h.problems.add(text);
                    }
                }
            }
        });
    }

    private HostHarness(MIDlet midlet, int width, int height, RecordStoreManager recordStores) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.width = width;
        this.height = height;
        this.recordStores = recordStores;
    }

    /** Starts GameMidlet on a width x height screen with empty record stores; returns once its
     * startApp has returned. */
    public static HostHarness start(int width, int height) {
        return start("GameMidlet", width, height, new MemoryRecordStoreManager());
    }

    /**
     * Starts the named MIDlet class (found on the test classpath, i.e. target/classes), the way
     * org.microemu.app.Headless.main does, but with the given record stores (kept in memory).
     */
    public static synchronized HostHarness start(String midletClass, int width, int height,
            RecordStoreManager recordStores) {
        // MicroEmulator keeps its state in statics, so a harness that is still running is stopped
        // before a new one starts.
        if (running != null) {
            running.stop();
        }
        Headless app = new Headless();
        Common emulator;
        try {
            // Headless keeps its emulator in a private field. It is reached here so the record
            // stores can be set before the MIDlet is loaded.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(app);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // This has to come before initParams and initMIDlet, so the MIDlet opens these stores and
        // not files.
        emulator.setRecordStoreManager(recordStores);
        List<String> params = new ArrayList<String>();
        params.add("--resizableDevice");
        params.add(String.valueOf(width));
        params.add(String.valueOf(height));
        // After --resizableDevice (which picks the stock resizable descriptor, the size stays).
        params.add("--classpath");
        params.add(DEVICE_CLASSPATH);
        params.add("--device");
        params.add(DEVICE_DESCRIPTOR);
        params.add(midletClass);
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // MicroEmulator only logs a descriptor it cannot load and falls back to its default device.
        String descriptor = ((DeviceImpl) DeviceFactory.getDevice()).getDescriptorLocation();
        if (!DEVICE_DESCRIPTOR.equals(descriptor)) {
            throw new IllegalStateException("device " + DEVICE_DESCRIPTOR + " not loaded from " + DEVICE_CLASSPATH
                    + " (got " + descriptor + "); see the MicroEmulator log in the test output");
        }
        // Loads the class through a fresh MIDletClassLoader and calls startApp on this thread.
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A null MIDlet, or one of another class, means start failed; MicroEmulator only logs the
        // cause.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (current: " + m
                    + "); see the MicroEmulator log in the test output");
        }
        HostHarness h = new HostHarness(m, width, height, recordStores);
        // The harness is published only after a successful start, so problems are collected for a
        // running MIDlet only.
        running = h;
        return h;
    }

    /** Stops this MIDlet and starts a new instance (fresh classes and statics) on the same screen
     * size and the same record stores, as a player quitting and launching the game again. */
    public HostHarness restart() {
        stop();
        // The class name is the same under any loader. start loads it again through a new MIDlet
        // class loader.
        return start(midlet.getClass().getName(), width, height, recordStores);
    }

    public RecordStoreManager recordStores() {
        return recordStores;
    }

    /** The host's destroyApp(true), as its Exit does; waits up to 5 s for GameScreen.gameThread
     * to end. */
    public void stop() {
        // The thread is read before destroyApp runs GameScreen.shutdown. A MIDlet without the
        // field leaves thread null, and nothing is joined.
        Object thread = null;
        try {
            thread = getStaticField("gameThread");
        } catch (RuntimeException noSuchField) {
        }
        try {
            MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
            if (ma != null) {
                ma.destroyApp(true);
            }
            // The join is bounded at 5 s. A thread still alive after that is not reported here.
            if (thread instanceof Thread) {
                ((Thread) thread).join(5000);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // running is cleared only if it still points to this harness, so stopping an old
            // harness leaves a newer one registered.
            if (running == this) {
                running = null;
            }
        }
    }

    /** The host pausing the MIDlet (pauseApp) and resuming it (startApp again). */
    public void pause() {
        access().pauseApp();
    }

    public void resume() {
        try {
            access().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The MIDlet's class loader: load game classes through it. */
    public ClassLoader loader() {
        return loader;
    }

    public Class<?> gameClass(String name) {
        try {
            // The class is initialized through the MIDlet's loader, so its statics are the ones of
            // the running game.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of GameScreen, any visibility. */
    public Object getStaticField(String name) {
        return getStaticField("GameScreen", name);
    }

    public Object getStaticField(String className, String name) {
        try {
            // get(null) reads a static field; an instance field here throws NullPointerException.
            return field(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setStaticField(String name, Object value) {
        setStaticField("GameScreen", name, value);
    }

    public void setStaticField(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of GameScreen, any visibility, by name and argument types. */
    public Object invokeStatic(String name, Class<?>[] types, Object... args) {
        return invoke("GameScreen", name, null, types, args);
    }

    /** Calls a method (static when target is null) of a game class, any visibility. */
    public Object invoke(String className, String name, Object target, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            Method m = gameClass(className).getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is unwrapped so the game's own exception or error reaches the test
            // unchanged.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private Field field(String className, String name) {
        try {
            Field f = gameClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** The host display of the MIDlet (null once destroyed). */
    public DisplayAccess display() {
        MIDletAccess ma = access();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public Displayable current() {
        // This works only while the MIDlet runs: display() is null once it has been destroyed.
        return display().getCurrent();
    }

    // Keys go where the emulator's own key handling sends them (J2SEInputMethod ->
    // DisplayAccess): the current screen's keyPressed etc. on the event thread (a GameCanvas also
    // records them for getKeyStates(), which the game does not read). Presses and releases are
    // handed on as the host does, by deliver. These return at once; use waitFor to see the effect.
    public void keyPressed(int keyCode) {
        settle();
        deliver(() -> display().keyPressed(keyCode), new int[] {keyCode}, "keyPressed");
    }

    /** Lets the game finish what the last input started: waits (300 ms at most) until two more
     * passes of its main loop have begun, so that an input is not sent while a screen is being set
     * up, when the game clears its key queue. */
    private void settle() {
        // frameNumber counts passes of the game's main loop.
        int start = ((Number) getStaticField("frameNumber")).intValue();
        long end = System.currentTimeMillis() + 300;
        try {
            // Two passes, so at least one whole pass begins after this call. The 300 ms cap keeps
            // a stalled game from blocking input.
            while (((Number) getStaticField("frameNumber")).intValue() - start < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so a caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void keyReleased(int keyCode) {
        deliver(() -> display().keyReleased(keyCode), new int[] {keyCode}, "keyReleased");
    }

    /** Hands an event to the game's own methods on the host's event thread, as the host does, at a
     * moment when the game thread waits for its frame to be painted (frameDone false), which the
     * event thread paints: the game's key queue is not guarded, and an event that comes just as
     * the game thread ends its pass over the queue is lost (one in a few thousand, seen), and the
     * host runs the events queued behind a frame just then. Another screen (the name prompt), or
     * a game that paints no frame within 300 ms, gets the event the host's way. */
    private void deliver(Runnable hostWay, int[] args, String... methods) {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        DisplayAccess host = access == null ? null : access.getDisplayAccess();
        if (host == null) {
            return;                                            // destroyed (Exit): no screen to get it
        }
        Object game = getStaticField("instance");
        // Any other screen, such as the name prompt TextBox, gets the event through the host's own
        // handling.
        if (host.getCurrent() != game) {
            hostWay.run();
            return;
        }
        Display screen = host.getDisplay();
        // A method handle: reflection would soon make an accessor class, which the MIDlet's class
        // loader refuses to define.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        MethodHandle[] handles = new MethodHandle[methods.length];
        try {
            for (int i = 0; i < methods.length; i++) {
                // publicLookup finds only public methods of public classes, so the game class and
                // these handlers must be public.
                handles[i] = MethodHandles.publicLookup().findVirtual(game.getClass(), methods[i],
                        MethodType.methodType(void.class, types)).bindTo(game);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // invokeWithArguments takes the ints boxed.
        Object[] values = Arrays.stream(args).boxed().toArray();
        long end = System.currentTimeMillis() + 300;
        while (true) {
            // After 300 ms without a moment when frameDone is false, the event is handed on
            // anyway.
            boolean anyway = System.currentTimeMillis() > end;
            CompletableFuture<Boolean> handed = new CompletableFuture<Boolean>();
            // The frameDone check and the handler calls run in the same runnable on the event
            // thread, so no frame is painted between them.
            screen.callSerially(() -> {
                try {
                    boolean now = anyway || !(Boolean) getStaticField("frameDone");
                    for (int i = 0; now && i < handles.length; i++) {
                        handles[i].invokeWithArguments(values);
                    }
                    // false means it was not the moment: the loop waits 1 ms and queues a new
                    // runnable.
                    handed.complete(now);
                } catch (Throwable t) {
                    handed.completeExceptionally(t);
                }
            });
            // The event thread gets 5 s to run each queued runnable.
            long wait = System.currentTimeMillis() + 5000;
            while (!handed.isDone()) {
                // A MIDlet destroyed meanwhile never runs the runnable, so the loop stops waiting.
                if (MIDletBridge.getMIDletContext(midlet) == null) {
                    return;                                    // destroyed meanwhile (Exit)
                }
                if (System.currentTimeMillis() > wait) {
                    throw new AssertionError("the event thread did not hand on " + Arrays.toString(methods));
                }
                pause(1);
            }
            if (handed.join()) {
                return;
            }
            pause(1);
        }
    }

    public void keyRepeated(int keyCode) {
        // Repeats and drags bypass deliver and the frameDone timing.
        display().keyRepeated(keyCode);
    }

    /** Press then release, handed on together: both within one pass of the game, as the host's
     * two queued events mostly are (a key held over a pass scrolls a text page on). */
    public void key(int keyCode) {
        settle();
        deliver(() -> {
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
        }, new int[] {keyCode}, "keyPressed", "keyReleased");
    }

    /** Plays on as a player who only drops pieces, closing each message as it lands (60 s at most). */
    public void playUntil(String what, BooleanSupplier done) {
        int[] polls = {0};
        waitFor(what, 60000, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            // A key goes out every 5th poll, about every 50 ms, and only while the game screen is
            // current and a level runs.
            if (++polls[0] % 5 == 0 && current() == getStaticField("instance") && (Boolean) getStaticField("playingLevel")) {
                // FIRE closes an open message; otherwise DOWN drops the piece.
                key(((Number) getStaticField("messageOpen")).intValue() == 1 ? KEY_FIRE : KEY_DOWN);
            }
            return false;
        });
    }

    /** Answers the sound question with the key. The game drops a key that arrives while it lays out
     * the question (layoutText clears the key queue), so the answer is sent again until it has taken
     * effect. */
    public void answerSoundQuestion(int answer) {
        waitFor("the sound question", 20000, () -> (Boolean) getStaticField("confirmOpen"));
        keyUntil(answer, "the answer", () -> !(Boolean) getStaticField("confirmOpen"));
    }

    /** Answers the sound question with the key and leaves the title, which takes a key once it is
     * ready: the main menu. The game builds the menu and clears its key queue in the pass that
     * leaves the title; a key is safe once a pass of the menu has placed the highlight (highlightY). */
    public void toMainMenu(int answer) {
        answerSoundQuestion(answer);
        waitFor("the title ready", 5000, () -> (Boolean) getStaticField("titleReady"));
        keyUntil(KEY_FIRE, "the title left", () -> !(Boolean) getStaticField("onTitleScreen"));
        // The main menu is ready when it is the root menu (depth 0, id 0), it has items, and the
        // highlight has been placed.
        waitFor("the main menu", 5000, () -> ((Number) getStaticField("menuDepth")).intValue() == 0
                && ((int[]) getStaticField("menuIdStack"))[0] == 0 && ((Number) getStaticField("menuItemCount")).intValue() > 0
                && ((Number) getStaticField("highlightY")).intValue() >= 0);
    }

    /** Presses the key every 100 ms or so until done (for steps that the game may not take at once). */
    public void pressUntil(int key, BooleanSupplier done) {
        int[] polls = {0};
        waitFor("key " + key, 20000, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            // A key goes out every 10th poll, about every 100 ms.
            if (++polls[0] % 10 == 0) {
                key(key);
            }
            return false;
        });
    }

    /** Picks the name prompt's OK as the host does once the game thread waits for it: promptText
     * shows the box, then waits on the command, and an OK picked before that wakes nobody. */
    public Command pressOk() {
        Thread game = (Thread) getStaticField("gameThread");
        // WAITING means the game thread is blocked on the prompt's command, so an OK now wakes it.
        waitFor("the game waiting for the name", 5000, () -> game.getState() == Thread.State.WAITING);
        // The prompt's first command is taken as the OK.
        Command ok = ((CommandUI) display().getCurrentUI().getCommandsUI().get(0)).getCommand();
        display().commandAction(ok, current());
        return ok;
    }

    /** Press and release, again (twice at most) when the effect has not come within 2 s. */
    public void keyUntil(int keyCode, String effect, BooleanSupplier done) {
        until(() -> key(keyCode), effect, done);
    }

    /** Gives the input, again (twice at most) when the effect has not come within 2 s: the game
     * loses a key or a touch that arrives while it is busy inside its input handling (loading
     * sounds, laying out a text, say). */
    public void until(Runnable input, String effect, BooleanSupplier done) {
        // Two tries of 2 s each, then a last one with 5 s before failing: at most 2 + 2 + 5 = 9 s
        // of waiting.
        for (int tries = 0; tries < 2; tries++) {
            input.run();
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                pause(10);
            }
            if (done.getAsBoolean()) {
                return;
            }
        }
        input.run();
        waitFor(effect, 5000, done);
    }

    // Pointer events go through the device's input method, as a mouse on the emulator screen does
    // (screen coordinates; dropped if the device has no pointer events); presses and releases are
    // handed on by deliver, to the same method on the same thread.
    public void pointerPressed(int x, int y) {
        settle();
        deliver(() -> input().pointerPressed(x, y), new int[] {x, y}, "pointerPressed");
    }

    public void pointerDragged(int x, int y) {
        input().pointerDragged(x, y);
    }

    public void pointerReleased(int x, int y) {
        deliver(() -> input().pointerReleased(x, y), new int[] {x, y}, "pointerReleased");
    }

    private static InputMethodImpl input() {
        return (InputMethodImpl) DeviceFactory.getDevice().getInputMethod();
    }

    /** Press at (x, y), release there, handed on together as key does. */
    public void tap(int x, int y) {
        settle();
        deliver(() -> {
            input().pointerPressed(x, y);
            input().pointerReleased(x, y);
        }, new int[] {x, y}, "pointerPressed", "pointerReleased");
    }

    /** Waits until the event thread has handled every event sent so far (repaints included). */
    public void serviceRepaints() {
        display().serviceRepaints();
    }

    /** Paints the current screen (a GameCanvas paints its off-screen buffer) into an image. */
    public BufferedImage screenshot() {
        // The image covers the display's full width and height.
        int w = DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
        int h = DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
        J2SEMutableImage image = new J2SEMutableImage(w, h);
        display().paint(image.getGraphics());
        return (BufferedImage) image.getImage();
    }

    public void saveScreenshot(File png) throws IOException {
        // Missing parent directories are created, so the write does not fail on a fresh output
        // path.
        png.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", png);
    }

    /** Warnings, errors and swallowed exceptions the host logged since start (a game thread's
     * uncaught exception is only logged, at debug level, by MicroEmulator's MIDletThread). */
    public List<String> problems() {
        synchronized (problems) {
            // The list is copied under the lock, so the caller iterates without it while the
            // appender keeps adding.
            return new ArrayList<String>(problems);
        }
    }

    /** Sleeps, for polling loops. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Polls condition every 10 ms until it holds; fails with message after timeoutMillis. */
    public static void waitFor(String message, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is always tested at least once, even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for: " + message);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of a silent return.
                throw new AssertionError("interrupted waiting for: " + message);
            }
        }
    }

    /** Waits until GameScreen.name holds a value other than before (e.g. a counter moved on). */
    public void waitForChange(String name, Object before, long timeoutMillis) {
        // The values are compared as text, so null compares as "null" and numbers of different
        // boxed types with the same digits count as equal.
        waitFor("GameScreen." + name + " to change from " + before, timeoutMillis,
                () -> !String.valueOf(before).equals(String.valueOf(getStaticField(name))));
    }
}
