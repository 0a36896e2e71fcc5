/*
 * Drives the real GameMidlet through a HostHarness that starts it at a given screen size, sends
 * key and pointer events, and reads, writes or invokes the game's static members by name. Each
 * test starts its own host, usually through toMainMenu, which answers the opening sound question
 * with the given key. The @After method stops that host unless the test has already ended it and
 * set host to null. Checks wait on field values with timeouts instead of reading them right after
 * an event, because the game works through queued input in its own loop. Tap positions are
 * computed from the layout the game uses: a list top at 119 plus a thirty-second of the screen
 * height, and rows one style-3 font height tall.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

/** The start, the menu lists, text pages, confirmations, the special screens and exit,
 * driven through the real GameMidlet with the host's keys and pointer events. */
public class MenuTest {
    static final int UP = HostHarness.KEY_UP, DOWN = HostHarness.KEY_DOWN, LEFT = HostHarness.KEY_LEFT,
            RIGHT = HostHarness.KEY_RIGHT, FIRE = HostHarness.KEY_FIRE, SOFT1 = HostHarness.KEY_SOFT1,
            SOFT2 = HostHarness.KEY_SOFT2;
    // Fresh main menu rows (Play hidden): New game, Second mode, Options, High scores, Achievements, Exit.
    static final int OPTIONS = 2, SCORES = 3, GALLERY = 4, EXIT = 5;
    /**
     * The harness of the running test; it is null when nothing is left for stop to shut down.
     */
    private HostHarness host;

    @After
    public void stop() {
        // Tests that destroy the MIDlet themselves clear host, so this skips a second stop on a
        // context that no longer exists.
        if (host != null) host.stop();
    }

    @Test
    public void startReachesTheMainMenu() {
        host = HostHarness.start(240, 320);
        HostHarness.waitFor("the sound question", 20000, this::questionUp);
        assertTrue("on the title", b("onTitleScreen"));
        assertEquals("the question is item 9", 9, i("confirmItem"));
        host.answerSoundQuestion(SOFT1);                                         // Yes (item 14)
        assertEquals("sound on", 1, options()[0]);
        assertEquals("volume 32 when none was saved", 32, options()[2]);
        host.key(FIRE);                                        // leave the title
        // The title is left on a key press, and the root level then has depth 0 with menu id 0 at
        // the bottom of menuIdStack.
        HostHarness.waitFor("the main menu", 20000, () -> !b("onTitleScreen") && i("menuDepth") == 0);
        assertEquals(0, ((int[]) host.getStaticField("menuIdStack"))[0]);
        assertEquals("Play (0) and Bonus level (22) are hidden", 6, i("menuItemCount"));
        // itemIds can hold more entries than the rows shown, so only the first menuItemCount ids
        // are compared.
        assertArrayEquals(new int[] {1, 24, 2, 6, 17, 5}, Arrays.copyOf(itemIds(), 6));
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    @Test
    public void soundQuestionUsesTheVolumeSavedAtTheLastStart() {
        toMainMenu(240, 320, FIRE);
        openOptions();                                         // Options: Sound, Vibration, Volume, ...
        // Two rows down from Sound is the Volume row, where RIGHT adds 8.
        press(DOWN, 2);
        host.key(RIGHT);                                       // volume 32 -> 40 (saved at once)
        HostHarness.waitFor("volume 40", 5000, () -> options()[2] == 40);
        // The restarted host reads back the record saved above, so a Yes to the question gives the
        // saved 40 instead of the default 32.
        host = host.restart();
        host.answerSoundQuestion(FIRE);                                          // Yes
        assertEquals("the saved volume", 40, options()[2]);
        assertEquals(1, options()[0]);
        host = host.restart();
        // After No, the sound byte stays 0 whatever volume was saved.
        host.answerSoundQuestion(SOFT2);                                         // No (item 15)
        assertEquals("sound stays off", 0, options()[0]);
    }

    @Test
    public void movingAndSelectingOpensASubmenuAndBackReturnsWithTheSelection() {
        toMainMenu(240, 320, FIRE);
        // The Options row is looked up by its item id; with Play hidden it is row 2, which matches
        // OPTIONS.
        toRow(rowOf(2));
        assertEquals(OPTIONS, i("menuCursor"));
        host.key(FIRE);
        waitInt("menuDepth", 1);
        assertEquals("Options opened", 1, ((int[]) host.getStaticField("menuIdStack"))[1]);
        assertEquals("a new level starts at its first row", 0, i("menuCursor"));
        host.key(SOFT2);                                       // right soft key: back
        waitInt("menuDepth", 0);
        assertEquals("selection kept", OPTIONS, i("menuCursor"));
        host.key(SOFT1);                                       // left soft key selects too
        waitInt("menuDepth", 1);
        // UP on the first row wraps to the last one, so the expected cursor is the submenu's own
        // menuItemCount minus one.
        host.key(UP);                                          // wraps to the last row: Back (item 13)
        waitInt("menuCursor", i("menuItemCount") - 1);
        assertEquals(13, itemIds()[i("menuCursor")]);
        host.key(FIRE);
        waitInt("menuDepth", 0);
        assertEquals("selection kept", OPTIONS, i("menuCursor"));
    }

    @Test
    public void theHighlightMovesWithTheSelection() {
        toMainMenu(240, 320, FIRE);
        host.key(DOWN);
        waitInt("menuCursor", 1);
        // The list top is 119 + (320 >> 5) = 129, and row 1 lies one row height lower, at 129 +
        // fontHeight(3).
        waitInt("highlightY", 119 + (320 >> 5) + fontHeight(3));   // the highlight box's y: row 1
    }

    @Test
    public void selectionWrapsSkipsDisabledRowsAndStaysVisible() {
        // At this height only three rows fit, so moving past them makes the list scroll.
        toMainMenu(176, 208, FIRE);                            // three rows visible
        assertEquals(3, i("menuVisibleRows"));
        host.key(UP);                                          // wraps to Exit
        waitInt("menuCursor", EXIT);
        // With the cursor on row 5 and three rows visible, the scroll row is 5 - 2 = 3, which puts
        // Exit on the bottom visible row.
        waitInt("menuScrollRow", EXIT - 2);
        host.key(DOWN);                                        // wraps to New game
        waitInt("menuCursor", 0);
        waitInt("menuScrollRow", 0);
        // The shipped tables disable no item; mark Second mode (24, row 1) disabled.
        ((short[]) host.getStaticField("dataShorts"))[1800 + 24 * 4 + 2] = 1;
        // From row 0 the first DOWN skips the disabled row 1 and stops on 2, and the second
        // reaches 3; scroll row 1 then shows rows 1 to 3.
        press(DOWN, 2);
        waitInt("menuCursor", SCORES);
        waitInt("menuScrollRow", 1);
        host.key(UP);
        waitInt("menuCursor", OPTIONS);
        // The cursor stays on Options and the depth stays 0, so the touch neither selected nor
        // activated the disabled row.
        tapRow(1);                                             // a touch on the disabled row: nothing
        host.key(UP);                                          // skips it upwards too
        waitInt("menuCursor", 0);
        assertEquals(0, i("menuDepth"));
    }

    @Test
    public void touchAreas() {
        toMainMenu(240, 320, FIRE);
        int w = 240;
        // The scroll arrows where drawScrollArrows draws them: down at the bottom centre, up just
        // above the list (isBottomButtonPressed / isTopButtonPressed).
        host.tap(w / 2, 320 - 4);
        // One tap on the down arrow moves the cursor by one row, like a DOWN key.
        waitInt("menuCursor", 1);
        // y = 129 - 4 = 125 lands just above the list top, where the up arrow is drawn.
        host.tap(w / 2, 119 + (320 >> 5) - 4);
        waitInt("menuCursor", 0);
        tapRow(OPTIONS);                                       // a row: selects and activates it
        waitInt("menuDepth", 1);
        // Opening a level pushes the parent's cursor onto cursorStack, and back restores the
        // selection from there.
        assertEquals(OPTIONS, ((int[]) host.getStaticField("cursorStack"))[0]);
        // Both soft key areas sit in the bottom corners; 316 is 4 px above the bottom edge.
        host.tap(w - 4, 316);                                  // right soft key: back
        waitInt("menuDepth", 0);
        host.tap(4, 316);                                      // left soft key: select
        waitInt("menuDepth", 1);
        assertEquals(1, ((int[]) host.getStaticField("menuIdStack"))[1]);
        // Options, row Volume (a slider): its left and right arrows step it.
        toRow(2);
        String label = ((String[]) host.getStaticField("labels"))[14] + " : ";
        // Because + binds tighter than >>, the whole sum of label width, bar width (240 >> 2 =
        // 60), 2 and 240 >> 6 = 3 is halved. The arrows lie just outside centre ± halfWidth, and y
        // assumes 20 px rows, putting the tap in the middle of row 2.
        int halfWidth = stringWidth(label) + (w >> 2) + 2 + (w >> 6) >> 1, y = 119 + (320 >> 5) + 2 * 20 + 10;
        // The volume is read before the taps, so both checks are relative to it: +8 and then back.
        int volume = options()[2];
        host.tap(w / 2 + halfWidth + 2, y);
        HostHarness.waitFor("volume up", 5000, () -> options()[2] == volume + 8);
        host.tap(w / 2 - halfWidth - 2, y);
        HostHarness.waitFor("volume down", 5000, () -> options()[2] == volume);
        assertEquals(2, i("menuCursor"));
    }

    @Test
    public void textPageScrollsByKeysAndDrag() {
        toMainMenu(240, 320, FIRE);
        openOptions();
        // Help is found by its item id inside Options, not by a fixed row.
        toRow(rowOf(3));                                       // Help (item 3) is in Options
        host.key(FIRE);
        waitInt("menuType", 1);
        waitInt("textInputMode", -1);                               // the page laid out
        String[] labels = (String[]) host.getStaticField("labels");
        // The page text is label 91, a blank line, then label 92.
        assertEquals("label 92 added on menu 3", labels[91] + "\n\n" + labels[92], host.getStaticField("activeText"));
        int last = i("pageCount") - 1;
        assertTrue("longer than the page", last > 0);
        short[] tops = (short[]) host.getStaticField("lineTops");
        host.key(DOWN);                                        // one line
        HostHarness.waitFor("line 1 on top", 5000, () -> i("pageIndex") == 1 && i("textScroll") == tops[1] << 10);
        host.key(UP);
        HostHarness.waitFor("back to the top", 5000, () -> i("textScroll") == 0);
        // Pressing at 250 and dragging to 235 and then 220 moves the text by 15 and 30 px, which
        // is 15 << 10 = 15360 and 30 << 10 in textScroll units.
        host.pointerPressed(120, 250);                         // drag the text up by 30 px
        HostHarness.waitFor("the press", 5000, () -> b("textDragActive"));
        host.pointerDragged(120, 235);                         // (the host merges queued drags)
        HostHarness.waitFor("the drag scrolls", 5000, () -> i("textScroll") == 15 << 10);
        host.pointerDragged(120, 220);
        HostHarness.waitFor("the drag scrolls on", 5000, () -> i("textScroll") == 30 << 10);
        host.pointerReleased(120, 220);
        // keyPressed without a release keeps DOWN held until keyReleased.
        host.keyPressed(DOWN);                                 // held: flings to the end
        HostHarness.waitFor("the end", 10000, () -> i("pageIndex") == last);
        host.keyReleased(DOWN);
        host.key(SOFT2);
        waitInt("menuDepth", 1);
        // Back returns to Options with the cursor still on Help.
        assertEquals(3, itemIds()[i("menuCursor")]);
    }

    @Test
    public void confirmationNoKeepsTheMenuAndYesRunsTheItem() {
        toMainMenu(240, 320, SOFT2);                           // No: no record written yet
        // UP from row 0 wraps to Exit.
        host.key(UP);                                          // Exit
        host.key(FIRE);
        HostHarness.waitFor("the question", 5000, this::questionUp);
        String[] labels = (String[]) host.getStaticField("labels");
        assertEquals("label 4 with the item's label", labels[4].replace("%1", labels[101]),
                host.getStaticField("currentMessage"));
        host.key(SOFT2);                                       // No
        HostHarness.waitFor("closed", 5000, () -> !b("confirmOpen"));
        assertEquals(0, i("menuDepth"));
        assertEquals(EXIT, i("menuCursor"));
        assertEquals(0, i("textInputMode"));
        openOptions();
        toRow(4);                                              // Reset all (item 21), its own message
        host.key(FIRE);
        HostHarness.waitFor("the question", 5000, this::questionUp);
        assertEquals(labels[104], host.getStaticField("currentMessage"));
        // The progress store must not exist yet, so the later check shows that Yes created it.
        assertFalse(stores().contains("gdd"));
        host.key(FIRE);                                        // Yes: resets and saves
        HostHarness.waitFor("closed", 5000, () -> !b("confirmOpen"));
        assertTrue("progress saved", stores().contains("gdd"));
        assertTrue("options saved", stores().contains("ropt"));
        // Running Reset all leaves the Options level open.
        assertEquals(1, i("menuDepth"));
        assertEquals(0, i("textInputMode"));
    }

    @Test
    public void exitEndsTheMidletAndSavesTheOptions() throws Exception {
        toMainMenu(240, 320, SOFT2);                           // No: nothing saved yet
        assertFalse(stores().contains("ropt"));
        // The thread is taken before exiting because the game clears gameThread, as checked below.
        Thread thread = (Thread) host.getStaticField("gameThread");
        // At the root, the back soft key asks the Exit question (confirmItem 5) instead of going
        // back.
        host.key(SOFT2);                                       // back at the root: Exit (item 5)
        HostHarness.waitFor("the question", 5000, this::questionUp);
        assertEquals(5, i("confirmItem"));
        host.key(FIRE);
        // The timed join makes a hanging thread fail the assertion instead of blocking the test.
        thread.join(5000);
        assertFalse("game thread ended", thread.isAlive());
        assertNull(host.getStaticField("gameThread"));
        assertNotSame("MIDlet destroyed", host.midlet(), MIDletBridge.getCurrentMIDlet());
        // Exit writes the 34-byte options record even though the start question was answered No.
        assertEquals(34, host.recordStores().openRecordStore("ropt", false).getRecord(1).length);
        // Once the MIDlet is destroyed, stop may throw; the exception is ignored, and host is
        // cleared so @After does nothing.
        try {
            host.stop();                                       // only clears the harness: the MIDlet is gone
        } catch (RuntimeException noContext) {
        }
        host = null;
    }

    @Test
    public void theHostClosingTheGameEndsItsThreadWhileAFrameIsDue() throws Exception {
        toMainMenu(240, 320, FIRE);
        Thread thread = (Thread) host.getStaticField("gameThread");
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // This task occupies the display's serial queue until the latch opens, so the frame the
        // game asks for cannot be painted meanwhile.
        host.display().getDisplay().callSerially(() -> {       // the host paints nothing for now
            try { busy.await(); } catch (InterruptedException e) { }
        });
        host.setStaticField("needsRepaint", true);             // the game asks for a frame and waits
        // frameDone going false shows the game thread is waiting for that frame.
        HostHarness.waitFor("the game waiting for its frame", 5000, () -> !b("frameDone"));
        host.stop();                                           // destroyApp: shutdown
        busy.countDown();
        // The thread is checked without a join, so stop must already have ended it while the frame
        // was still unpainted.
        assertFalse("game thread ended", thread.isAlive());
        host = null;
    }

    @Test
    public void specialScreensHaveTheirKeysAndTouches() {
        toMainMenu(240, 320, FIRE);
        // SCORES is 3, so three DOWN presses reach High scores.
        press(DOWN, SCORES);
        host.key(FIRE);                                        // High scores: two tables
        waitInt("menuType", 2);
        host.key(RIGHT);
        waitInt("shownScoreTable", 1);
        host.key(LEFT);
        waitInt("shownScoreTable", 0);
        host.tap(230, 60);                                     // right end of the header
        waitInt("shownScoreTable", 1);
        // The back must act only once: after the queue drains, a repeated back at the root would
        // have opened the Exit question.
        host.tap(236, 316);                                    // right soft key: back, once
        waitInt("menuDepth", 0);
        host.serviceRepaints();
        HostHarness.waitFor("a few frames", 2000, () -> i("queuedKeyCount") == 0);
        assertFalse("no Exit question", b("confirmOpen"));
        assertEquals(SCORES, i("menuCursor"));
        host.key(DOWN);
        host.key(FIRE);                                        // Achievements: twenty items
        // Achievements opens menu 12 as level 1.
        HostHarness.waitFor("the gallery", 5000, () -> ((int[]) host.getStaticField("menuIdStack"))[1] == 12);
        host.key(RIGHT);
        waitInt("galleryIndex", 1);
        // The next tap waits until menuAnimTime is back to 0.
        HostHarness.waitFor("slide over", 5000, () -> i("menuAnimTime") == 0);
        // x = 10 hits the left strip at the gallery's own y, stepping back to item 0.
        host.tap(10, i("galleryY"));                          // left strip of the gallery
        waitInt("galleryIndex", 0);
        host.key(SOFT2);
        waitInt("menuDepth", 0);
        // A saved endless game takes minutes of play; mark one so Second mode asks (menu 14).
        host.setStaticField("hasSavedGrid", true);
        // From the Achievements row, GALLERY - rowOf(24) = 4 - 1 = 3 UP presses reach Second mode.
        press(UP, GALLERY - rowOf(24));                        // Second mode
        host.key(FIRE);
        HostHarness.waitFor("menu 14", 5000, () -> ((int[]) host.getStaticField("menuIdStack"))[1] == 14);
        host.key(SOFT1);                                       // Yes: continue the endless game
        HostHarness.waitFor("the game starts", 20000, () -> b("playingLevel"));
        // Continuing the endless game sets game mode 1.
        assertEquals(1, i("gameModeInt"));
    }

    @Test
    public void sizeChangeKeepsTheMenu() {
        toMainMenu(240, 320, FIRE);
        openOptions();
        press(DOWN, 2);
        waitInt("menuCursor", 2);
        // The host's resize (MicroEmulator's Main does the same for its resizable device).
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 320, 240));
        // sizeChanged tells the canvas about the new 320x240 rectangle, just as the host does
        // after a resize.
        host.display().sizeChanged();
        HostHarness.waitFor("landscape", 5000, () -> i("screenWidth") == 320 && b("isLandscape"));
        assertEquals(1, i("menuDepth"));
        assertEquals(1, ((int[]) host.getStaticField("menuIdStack"))[1]);
        assertEquals(2, i("menuCursor"));
        // The visible rows are what fits between the list top, 119 + (240 >> 5) = 126, and the
        // bottom bar of font style 4 plus one pixel, divided by the row height.
        assertEquals((240 - 1 - fontHeight(4) - (119 + (240 >> 5))) / fontHeight(3), i("menuVisibleRows"));
        host.key(DOWN);
        waitInt("menuCursor", 3);
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private void toMainMenu(int w, int h, int answer) {
        host = HostHarness.start(w, h);
        host.toMainMenu(answer);
    }

    private void press(int key, int times) {
        // Keys are sent back to back without waiting; callers wait on the result afterwards.
        for (int n = 0; n < times; n++) host.key(key);
    }

    /**
     * Each DOWN waits for menuCursor to change before the next is sent, so every press moves one
     * row; with wrapping, any enabled row is reached.
     */
    private void toRow(int row) {
        while (i("menuCursor") != row) {
            int before = i("menuCursor");
            host.key(DOWN);
            host.waitForChange("menuCursor", before, 5000);
        }
    }

    /**
     * itemIds is searched from row 0 with no upper bound, so an id missing from the array ends in
     * an array index exception, not a result.
     */
    private int rowOf(int item) { for (int row = 0; ; row++) if (itemIds()[row] == item) return row; }

    private void openOptions() { toRow(rowOf(2)); host.key(FIRE); waitInt("menuDepth", 1); }

    private void tapRow(int row) {
        int h = i("screenHeight"), rh = fontHeight(3);
        // The y is the list top plus the row's offset from menuScrollRow, plus half a row; for
        // example, row 2 at scroll 0 on 240x320 is 129 + 2.5 row heights.
        host.tap(i("screenWidth") / 2, 119 + (h >> 5) + (row - i("menuScrollRow")) * rh + rh / 2);
    }

    private void waitInt(String name, int value) {
        HostHarness.waitFor(name + " == " + value, 5000, () -> i(name) == value);
    }

    private int fontHeight(int style) {
        // Calls the game's own getFontHeight by reflection, so the expected positions follow
        // whatever fonts the host gives.
        return (Integer) host.invokeStatic("getFontHeight", new Class<?>[] {int.class}, style);
    }

    private int stringWidth(String text) {
        // Measures with style 3, the font the menu rows use.
        return (Integer) host.invokeStatic("stringWidth", new Class<?>[] {int.class, String.class}, 3, text);
    }

    private java.util.List<String> stores() {
        String[] names = host.recordStores().listRecordStores();
        // Under MIDP, listRecordStores returns null when no store exists, which is turned into an
        // empty list here.
        return names == null ? java.util.Collections.<String>emptyList() : Arrays.asList(names);
    }

    /**
     * Byte 0 is the sound switch and byte 2 the volume, as the tests above read them.
     */
    private byte[] options() { return (byte[]) host.getStaticField("optionBytes"); }

    private int[] itemIds() { return (int[]) host.getStaticField("itemIds"); }

    /** A question is up once its box is set: checkConfirm sets confirmOpen first, then the item,
     * the message and the box (textInputMode -1). */
    private boolean questionUp() {
        return b("confirmOpen") && i("textInputMode") == -1;
    }

    /**
     * Going through Number lets byte, short and int fields all be read the same way.
     */
    private int i(String name) { return ((Number) host.getStaticField(name)).intValue(); }

    private boolean b(String name) { return (Boolean) host.getStaticField(name); }
}
