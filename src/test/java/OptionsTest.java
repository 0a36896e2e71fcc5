import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/** Sound, vibration and volume from the options menu, kept in the "ropt" record (34
 * bytes: 0 sound on, 1 vibration, 2 volume) and read back at the next start. */
public class OptionsTest {
    private static final int W = 360, H = 640;
    // Options menu rows: Sound (item 10), Vibration (16), Volume (8), ...
    private static final int SOUND_ROW = 0, VIBRATION_ROW = 1, VOLUME_ROW = 2;
    private HostHarness host;
    private Device realDevice;

    @After
    public void stop() {
        // The real device is put back before the host stops, so later tests get MicroEmulator's
        // own device.
        if (realDevice != null) {
            DeviceFactory.setDevice(realDevice);
        }
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void onOffRowsFlipSaveAtOnceAndComeBackAtTheNextStart() {
        host = HostHarness.start(W, H);
        // The device is wrapped before the sound question, so any vibration from then on is
        // counted.
        List<Integer> vibrations = recordVibrations();
        answerSoundQuestion(true);
        openOptions();

        host.key(HostHarness.KEY_FIRE);                        // Sound: on -> off
        waitForSaved(0, 0);                                    // saved at once

        moveTo(VIBRATION_ROW);
        host.key(HostHarness.KEY_FIRE);                        // Vibration: on (default) -> off
        waitForSaved(1, 0);
        assertTrue("switching vibration off does not vibrate: " + vibrations, vibrations.isEmpty());
        host.key(HostHarness.KEY_FIRE);                        // off -> on: vibrates 300 ms
        waitForSaved(1, 1);
        assertEquals("Display.vibrate calls", Collections.singletonList(300), vibrations);
        host.key(HostHarness.KEY_FIRE);                        // on -> off, to be seen after the restart
        waitForSaved(1, 0);
        int rowH = (Integer) host.invokeStatic("getFontHeight", new Class<?>[] {int.class}, 3);
        tap(W / 2, 119 + (H >> 5) + SOUND_ROW * rowH + rowH / 2);   // a touch on Sound: off -> on
        waitForSaved(0, 1);
        assertEquals(34, savedOptions().length);

        // The restarted game gets the real device again. realDevice is cleared because it has
        // already been restored.
        DeviceFactory.setDevice(realDevice);
        realDevice = null;
        host = host.restart();
        waitForQuestion();
        assertEquals("vibration comes back off", 0, options()[1]);
        assertEquals("sound byte cleared at start", 0, options()[0]);
        assertEquals("volume held for the question", 32, savedVolume());
        assertEquals("volume byte cleared until the answer", 0, options()[2]);
        host.key(HostHarness.KEY_FIRE);                        // Yes
        waitForOption(2, 32);
        assertEquals("sound on after Yes", 1, options()[0]);
        assertEquals("vibration still off", 0, options()[1]);
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    @Test
    public void volumeStepsBy8WrapsAndSwitchesByKeysAndComesBackAtTheNextStart() {
        host = HostHarness.start(W, H);
        answerSoundQuestion(true);                             // no saved volume: Yes gives 32
        openOptions();
        moveTo(VOLUME_ROW);
        assertEquals(32, options()[2]);

        // Levels are truncated, for example 40 * 100 / 64 = 62.5 gives 62 and 56 gives 87.5, which
        // is 87.
        int[][] steps = { // key, volume after, sound byte after, player level (value * 100 / 64)
            {HostHarness.KEY_RIGHT, 40, 1, 62}, {HostHarness.KEY_RIGHT, 48, 1, 75},
            {HostHarness.KEY_RIGHT, 56, 1, 87}, {HostHarness.KEY_RIGHT, 64, 1, 100},
            {HostHarness.KEY_RIGHT, 0, 0, 0},   // 64 + 8 wraps to 0: sound off
            {HostHarness.KEY_LEFT, 64, 1, 100}, // 0 - 8 wraps to 64: sound on
            {HostHarness.KEY_LEFT, 56, 1, 87},
            {HostHarness.KEY_FIRE, 0, 0, 0},    // select: anything -> 0
            {HostHarness.KEY_FIRE, 64, 1, 100}, // select: 0 -> 64
        };
        for (int[] step : steps) {
            host.keyUntil(step[0], "volume " + step[1], () -> options()[2] == step[1]);
            waitForSaved(2, step[1]);                          // after the sound byte and level
            assertEquals("sound byte at volume " + step[1], step[2], options()[0]);
            assertEquals("player level at volume " + step[1], step[3], host.getStaticField("volume"));
        }

        host = host.restart();
        waitForQuestion();
        assertEquals("saved volume held for the question", 64, savedVolume());
        host.key(HostHarness.KEY_FIRE);                        // Yes
        waitForOption(2, 64);
        assertEquals("player level of the saved volume", 100, host.getStaticField("volume"));
    }

    @Test
    public void volumeByTouchOnBarLabelAndArrows() {
        host = HostHarness.start(W, H);
        answerSoundQuestion(true);
        openOptions();
        int rowH = (Integer) host.invokeStatic("getFontHeight", new Class<?>[] {int.class}, 3);
        int y = 119 + (H >> 5) + VOLUME_ROW * rowH + rowH / 2;
        String label = ((String[]) host.getStaticField("labels"))[14] + " : ";
        int labelW = (Integer) host.invokeStatic("stringWidth", new Class<?>[] {int.class, String.class}, 3, label);
        int barW = W >> 2;
        // Label and bar are centred together. The bar starts after the label: 180 - (labelW + 90)
        // / 2 + labelW.
        int barX = (W >> 1) - ((labelW + barW) >> 1) + labelW;

        // Held on the bar: a quarter in gives (2 + 1) * 8; the row is selected by the touch.
        hold(barX + barW / 4 + 1, y, 24);
        assertEquals("touched row selected", VOLUME_ROW, host.getStaticField("menuCursor"));
        hold(barX + barW - 1, y, 64);   // the right end: full
        // The middle of the label, left of the bar, gives volume 0.
        hold(barX - labelW / 2, y, 0);   // the label: 0, sound off
        waitForOption(0, 0);

        // The arrows beside the label and bar step the selected volume row.
        int arrow = (rowH + 1) >> 1, half = (labelW + barW + 2 + (W >> 6)) >> 1;
        int right = (W >> 1) + half + arrow / 2, left = (W >> 1) - half - arrow / 2;
        host.until(() -> tap(right, y), "volume 8", () -> options()[2] == 8);     // +8, sound on
        waitForSaved(2, 8);
        assertEquals("sound byte", 1, options()[0]);
        host.until(() -> tap(left, y), "volume 0", () -> options()[2] == 0);      // -8
        host.until(() -> tap(left, y), "volume 64", () -> options()[2] == 64);    // again: wraps to 64
        waitForSaved(2, 64);
        hold(barX + barW / 2 + 1, y, 40);   // the middle: (4 + 1) * 8
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
        host = host.restart();                                 // saved at the latest on exit
        HostHarness.waitFor("the sound question", 20000, () -> (Boolean) host.getStaticField("confirmOpen"));
        assertEquals("touched volume comes back", 40, savedVolume());
    }

    /** GameScreen.updateMenuMusic starts the menu tune (sound 4) once the volume goes from 0 to
     * above 0 and tracks that in menuTuneOn; only the volume row leads there. */
    @Test
    public void raisingTheVolumeFromZeroStartsTheMenuTune() {
        host = HostHarness.start(W, H);
        answerSoundQuestion(false);                            // No: volume 0, no tune
        assertEquals(0, options()[2]);
        assertEquals("no tune playing", false, host.getStaticField("menuTuneOn"));
        openOptions();
        moveTo(VOLUME_ROW);
        host.keyUntil(HostHarness.KEY_RIGHT, "volume 8", () -> options()[2] == 8);
        waitForSaved(2, 8);
        assertEquals("sound on", 1, options()[0]);
        HostHarness.waitFor("the menu tune to start", 2000, () -> (Boolean) host.getStaticField("menuTuneOn"));
    }

    /** playSound's priorities and blocking windows, kept for every sound but WAVs (type 3). */
    @Test
    public void aLowerPrioritySoundWaitsForTheBlockingWindow() {
        host = HostHarness.start(W, H);
        answerSoundQuestion(true);
        // The generated sounds are all WAVs, which playSound never blocks: make two of them MIDI
        // (resource data, not the behaviour under test).
        byte[] types = (byte[]) host.getStaticField("dataBytes");
        // Flipping these two type bytes to 1 takes sounds 2 and 4 out of type 3, so playSound
        // applies its blocking to them.
        types[1641 + 2] = 1;
        types[1641 + 4] = 1;
        // The length of sound 2, used for its 3 x length window.
        int ms = ((int[]) host.getStaticField("dataSizes"))[35 + 2];

        play(4, 200, 0);                                       // loops forever: blocks for good
        assertEquals(Integer.MAX_VALUE, host.getStaticField("soundEndTime"));
        play(2, 1, 3);                                         // lower priority: not played
        assertEquals(200, host.getStaticField("soundPriority"));
        host.invokeStatic("stopAllSounds", new Class<?>[0]);   // ends the window
        int before = (Integer) host.getStaticField("currentTime");
        play(2, 1, 3);                                         // now plays, blocking 3 x its length
        int after = (Integer) host.getStaticField("currentTime");
        assertEquals(1, host.getStaticField("soundPriority"));
        int end = (Integer) host.getStaticField("soundEndTime");
        // currentTime may move during the call, so the end is bounded by the times read before and
        // after.
        assertTrue("window " + end, end >= before + 3 * ms && end <= after + 3 * ms);
    }

    private void play(int sound, int priority, int loops) {
        host.invokeStatic("playSound", new Class<?>[] {int.class, int.class, int.class}, sound, priority, loops);
    }

    @Test
    public void aMissingOrOtherLengthRecordGivesTheDefaultsAndAFullOneIsRead() throws Exception {
        byte[] saved = new byte[34];
        saved[0] = 1;
        saved[1] = 0;
        saved[2] = 48;
        saved[5] = 1;                                          // an achievement
        byte[] expected = saved.clone();
        expected[0] = 0;                                       // cleared at start
        expected[2] = 0;                                       // held in savedVolume for the question
        byte[] defaults = new byte[34];
        defaults[1] = 1;                                       // sound 1 and volume 0, then cleared

        // {record or null, expected optionBytes, expected savedVolume}
        Object[][] cases = {{null, defaults, 0}, {Arrays.copyOf(saved, 33), defaults, 0},
            {Arrays.copyOf(saved, 35), defaults, 0}, {saved, expected, 48}};
        for (Object[] c : cases) {
            // A fresh store for each case, so no record carries over.
            MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
            if (c[0] != null) {
                byte[] record = (byte[]) c[0];
                RecordStore rs = stores.openRecordStore("ropt", true);
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
            }
            host = HostHarness.start("GameMidlet", W, H, stores);
            String which = c[0] == null ? "no record" : ((byte[]) c[0]).length + " bytes";
            HostHarness.waitFor("the sound question", 20000, () -> (Boolean) host.getStaticField("confirmOpen"));
            assertArrayEquals(which, (byte[]) c[1], options());
            assertEquals(which + ": savedVolume", c[2], savedVolume());
            // Each case stops its own game, and host is cleared so @After does not stop it again.
            host.stop();
            host = null;
        }
    }

    // ------------------------------------------------------------------ helpers

    private byte[] options() {
        return (byte[]) host.getStaticField("optionBytes");
    }

    /** The saved volume, held at start for the sound question. */
    private int savedVolume() {
        return ((Number) host.getStaticField("savedVolume")).intValue();
    }

    private void waitForOption(int index, int value) {
        HostHarness.waitFor("optionBytes[" + index + "] == " + value, 5000, () -> options()[index] == value);
    }

    /** optionBytes[index] holds value and the "ropt" record has it too. */
    private void waitForSaved(int index, int value) {
        HostHarness.waitFor("optionBytes[" + index + "] == " + value + " saved", 5000, () -> {
            // savedOptions throws AssertionError until record 1 exists. That is read here as not
            // saved yet, and the wait goes on.
            try {   // the store is listed from its creation on, before writeRecord adds record 1
                return options()[index] == value && savedOptions()[index] == value;
            } catch (AssertionError notYet) { return false; }
        });
    }

    /** The "ropt" record as stored by the host. Left open: the host's store has one open flag for
     * every handle, so closing it here could close the game's own handle in the middle of a save. */
    private byte[] savedOptions() {
        try {
            return host.recordStores().openRecordStore("ropt", false).getRecord(1);
        } catch (Exception e) {
            throw new AssertionError("no ropt record", e);
        }
    }

    private void answerSoundQuestion(boolean yes) {
        host.toMainMenu(yes ? HostHarness.KEY_FIRE : HostHarness.KEY_SOFT2);   // items 14 / 15
        assertEquals("no progress: Play (0) hidden", 6, host.getStaticField("menuItemCount"));
    }

    /** The question is up and the menu loop runs (run clears the key queue once after asking). */
    private void waitForQuestion() {
        HostHarness.waitFor("the sound question", 20000, () -> (Boolean) host.getStaticField("confirmOpen"));
        Object time = host.getStaticField("currentTime");
        host.waitForChange("currentTime", time, 5000);
    }

    /** Main menu: Options is item 2, found among the rows as built (itemIds). */
    private void openOptions() {
        int[] ids = (int[]) host.getStaticField("itemIds");
        // Only the first 8 rows are searched. getAsInt throws NoSuchElementException when Options
        // is not among them.
        moveTo(java.util.stream.IntStream.range(0, 8).filter(r -> ids[r] == 2).findFirst().getAsInt());
        host.key(HostHarness.KEY_FIRE);
        // Row 0 reading item 10 (Sound) shows the Options list has been built, not just that the
        // depth changed.
        HostHarness.waitFor("the options menu", 5000, () -> (Integer) host.getStaticField("menuDepth") == 1
                && ((int[]) host.getStaticField("itemIds"))[0] == 10);
    }

    private void moveTo(int row) {
        while ((Integer) host.getStaticField("menuCursor") != row) {
            int before = (Integer) host.getStaticField("menuCursor");
            host.key(HostHarness.KEY_DOWN);
            host.waitForChange("menuCursor", before, 5000);
        }
    }

    /** A finger held on the volume bar or its label until the volume reads value, then lifted. */
    private void hold(int x, int y, int value) {
        // A press that lands between the game's reading of its touch flag and of its key queue is
        // not seen as a touch: the finger is put down again then.
        for (int tries = 0; tries < 3 && options()[2] != value; tries++) {
            host.pointerPressed(x, y);
            long end = System.currentTimeMillis() + 1000;
            while (options()[2] != value && System.currentTimeMillis() < end) {
                HostHarness.pause(10);
            }
            if (options()[2] != value) {
                host.pointerReleased(x, y);
            }
        }
        waitForOption(2, value);
        host.pointerReleased(x, y);
        // keysDown[57] is what these helpers read as the finger being down.
        HostHarness.waitFor("the finger lifted", 5000, () -> !((boolean[]) host.getStaticField("keysDown"))[57]);
    }

    /** A tap on a row or an arrow: it acts when the finger is lifted. */
    private void tap(int x, int y) {
        host.pointerPressed(x, y);
        // The release waits for a frame that has seen the finger down. A press and release within
        // one frame could go unseen.
        HostHarness.waitFor("a frame with the finger down", 5000, () -> ((boolean[]) host.getStaticField("keysDown"))[57]);
        host.pointerReleased(x, y);
    }

    /** MicroEmulator's Display.vibrate goes to Device.vibrate (a no-op returning false):
     * wrap the host device to see the calls. */
    private List<Integer> recordVibrations() {
        List<Integer> calls = new ArrayList<Integer>();
        Device real = realDevice = DeviceFactory.getDevice();
        // Every call is passed on to the real device. Only vibrate's duration is recorded first.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        // The game thread adds to the list while the test thread reads it.
                        synchronized (calls) {
                            calls.add((Integer) args[0]);
                        }
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows what the real device threw rather than the reflection wrapper.
                        throw e.getCause();
                    }
                }));
        return calls;
    }
}
