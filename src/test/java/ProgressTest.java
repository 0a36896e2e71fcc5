/*
 * Drives the game through HostHarness to check saved progress: a finished level resumes after a
 * restart, the two reset options clear the "gdd", "ropt" and "4200" records, an achievement
 * reached in play shows in the gallery, and the bonus item appears only once its timer has run
 * out. Each test arranges state by writing the game's static fields or by seeding an in-memory
 * record store, then waits on static fields such as menuIdStack, menuCursor and confirmOpen
 * instead of fixed delays. The helpers turn key presses and screenshots into menu moves and
 * picture checks. The shared host field is stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Saved progress ("gdd"), continue, reset, the achievements gallery and the bonus
 * level. */
public class ProgressTest {
    /**
     * The first test replaces this with the host returned by restart, so stop() ends whichever
     * instance is current.
     */
    private HostHarness host;

    @After
    public void stop() {
        // Still null when start fails before returning.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void aFinishedLevelContinuesAtTheNextLevelAfterARestart() {
        host = HostHarness.start(360, 640);
        host.toMainMenu(HostHarness.KEY_FIRE);
        host.key(HostHarness.KEY_FIRE);                                  // Play
        host.playUntil("the first level in play", () -> inLevel() && num("gameState") == 2);
        // Arranged: the level's goal reached (its gems cleared would take minutes of play).
        host.setStaticField("currentProgress", host.getStaticField("goalTarget"));
        // stageIndex 1 means stage 0 was left behind; the total score read here is what the
        // restarted game must bring back.
        host.playUntil("the next level", () -> num("stageIndex") == 1);
        int total = num("totalScore");

        // The restarted game must find the "gdd" record saved by the run before it.
        host = host.restart();
        host.toMainMenu(HostHarness.KEY_FIRE);
        // Row 0 holding item 0 (Play) is the sign that progress was found; without progress New
        // game (item 1) comes first.
        assertEquals("Play shows", 0, itemIds()[0]);
        // The tests read dataShorts[1805] as whether New game asks before discarding progress: 1
        // here, 0 once progress is reset.
        assertEquals("New game asks first", 1, dataShorts()[1805]);
        host.key(HostHarness.KEY_FIRE);                                  // Play
        host.playUntil("the saved level", () -> inLevel() && num("gameState") == 2);
        assertEquals(0, num("worldIndex"));
        assertEquals(1, num("stageIndex"));
        assertEquals(total, num("totalScore"));
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    @Test
    public void resetProgressAndResetAllAfterTheirQuestionStartTheNextGameFromTheBeginning() throws Exception {
        // Arranged: a game saved at world 3, stage 6, and every achievement and hint seen.
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Zero-based: world 2 and stage 5 are the third world and sixth stage named above, and
        // they come back as bytes 0 and 1 of the record.
        out.writeByte(2);          // world
        out.writeByte(5);          // stage
        out.writeInt(123456);      // total score
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(3);
        out.writeByte(3);
        out.writeByte(0);          // no saved grid
        write(stores, "gdd", bytes.toByteArray());
        // All 34 option bytes are set to 1, so the checks below can see which bytes Reset all
        // clears (4 to 33) and which it keeps (byte 1, vibration).
        byte[] options = new byte[34];
        java.util.Arrays.fill(options, (byte) 1);
        write(stores, "ropt", options);
        bytes.reset();                                                   // and a high score of 999,999
        // Only the first of the 50 ints is non-zero, so a reset can be seen putting it back to
        // 600000.
        for (int i = 0; i < 50; i++) {
            out.writeInt(i == 0 ? 999999 : 0);
        }
        for (int i = 0; i < 20; i++) {
            out.writeUTF("Zed");
        }
        write(stores, "4200", bytes.toByteArray());
        // The seeded stores are handed to the game, so it starts from these records instead of
        // empty ones.
        host = HostHarness.start("GameMidlet", 360, 640, stores);
        host.toMainMenu(HostHarness.KEY_FIRE);
        assertEquals("New game asks first", 1, dataShorts()[1805]);
        selectItem(2);                                                   // Options
        host.key(HostHarness.KEY_FIRE);
        HostHarness.waitFor("the options", 5000, () -> menu() == 1);

        // Reset progress zeroes world and stage in "gdd" but leaves optionBytes[4] (achievement 0)
        // at 1.
        selectItem(7);                                                   // Reset progress
        answerYes();
        byte[] progress = read("gdd");
        assertEquals("world", 0, progress[0]);
        assertEquals("stage", 0, progress[1]);
        assertEquals("achievements kept", 1, ((byte[]) host.getStaticField("optionBytes"))[4]);

        selectItem(21);                                                  // Reset all
        answerYes();
        // Read from the record store, so this checks what was saved and not only the game's
        // in-memory array.
        byte[] saved = read("ropt");
        for (int i = 4; i < 34; i++) {
            assertEquals("option byte " + i, 0, saved[i]);
        }
        assertEquals("vibration kept", 1, saved[1]);
        assertEquals("the high score back to its default", 600000,
                new java.io.DataInputStream(new java.io.ByteArrayInputStream(read("4200"))).readInt());

        // With the progress gone the main menu drops Play, so New game (item 1) moves to row 0 and
        // no longer asks first.
        host.key(HostHarness.KEY_SOFT2);                                 // back
        HostHarness.waitFor("the main menu", 5000, () -> menu() == 0);
        assertEquals("Play hidden, New game first", 1, itemIds()[0]);
        assertEquals("New game asks nothing", 0, dataShorts()[1805]);
        selectItem(1);
        host.key(HostHarness.KEY_FIRE);
        host.playUntil("the first level", () -> inLevel() && num("gameState") == 2);
        assertEquals(0, num("worldIndex"));
        assertEquals(0, num("stageIndex"));
        assertEquals(0, num("totalScore"));
    }

    @Test
    public void anAchievementReachedInPlayShowsUnlockedInTheGallery() throws Exception {
        host = HostHarness.start(360, 640);
        host.toMainMenu(HostHarness.KEY_FIRE);
        host.key(HostHarness.KEY_FIRE);
        host.playUntil("the level in play", () -> inLevel() && num("gameState") == 2);
        // Arranged: 5,000 points of earlier levels, the goal of achievement 0 (/b0).
        host.setStaticField("totalScore", 5000);
        // optionBytes[4] is achievement 0's flag, the same byte Reset progress kept.
        HostHarness.waitFor("achievement 0", 5000, () -> ((byte[]) host.getStaticField("optionBytes"))[4] == 1);
        // Opening the store while the game holds it can throw; that counts as not saved yet, so
        // the wait tries again.
        HostHarness.waitFor("achievement 0 saved", 5000, () -> {
            try {   // the game sets the byte, then saves: the record may not hold it yet
                return read("ropt")[4] == 1;
            } catch (Exception closedByTheGame) {
                return false;
            }
        });
        host.key(HostHarness.KEY_SOFT2);                                 // the level menu
        HostHarness.waitFor("the level menu", 5000, () -> !inLevel() && menu() == 2);
        selectItem(12);                                                  // Quit to menu
        host.key(HostHarness.KEY_FIRE);
        // Both fields are checked, so the gallery is opened only once the level has unloaded and
        // the main menu is on top.
        HostHarness.waitFor("the main menu", 10000, () -> !(Boolean) host.getStaticField("levelLoaded") && menu() == 0);
        selectItem(17);                                                  // Achievements
        host.key(HostHarness.KEY_FIRE);
        HostHarness.waitFor("the gallery", 5000, () -> menu() == 12);
        // galleryPicture returns '?' while the slide is still running, so the wait retries until
        // the picture is settled.
        HostHarness.waitFor("achievement 0 unlocked", 5000, () -> galleryPicture() == 'U');
        host.key(HostHarness.KEY_RIGHT);
        // The description and the locked picture are checked only after galleryIndex has moved to
        // 1.
        HostHarness.waitFor("achievement 1", 5000, () -> num("galleryIndex") == 1);
        HostHarness.waitFor("its description", 5000,
                () -> "Score 20,000 pts in one game.".equals(host.getStaticField("activeText")));
        HostHarness.waitFor("achievement 1 locked", 5000, () -> galleryPicture() == 'L');
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    @Test
    public void theBonusItemStartsTheBonusLevelOnceEarnedAndNotBefore() {
        host = HostHarness.start(360, 640);
        host.toMainMenu(HostHarness.KEY_FIRE);
        assertFalse("no bonus item yet", java.util.Arrays.asList(rows()).contains(22));
        host.key(HostHarness.KEY_FIRE);
        host.playUntil("the level in play", () -> inLevel() && num("gameState") == 2);
        // Arranged: 4 min 59 s of play (the reward timer).
        host.setStaticField("bonusOfferTimer", 299000);
        HostHarness.waitFor("the bonus message", 10000, () -> ((int[]) host.getStaticField("messageQueue"))[0] == 169);
        // No (back) closes it once it has landed: the bonus waits in the menu; back again leaves.
        host.pressUntil(HostHarness.KEY_SOFT2, () -> !inLevel() && menu() == 2);
        selectItem(12);                                                  // Quit to menu
        host.key(HostHarness.KEY_FIRE);
        HostHarness.waitFor("the main menu", 10000, () -> !(Boolean) host.getStaticField("levelLoaded") && menu() == 0);
        // Item 22 is the bonus row, which was absent from the main menu at the start.
        assertTrue("bonus item shown", java.util.Arrays.asList(rows()).contains(22));
        selectItem(22);
        host.key(HostHarness.KEY_FIRE);
        String question = "Play a bonus level? 2 left.";                 // set just after confirmOpen
        // Both fields are checked so that an older currentMessage is not taken as the bonus
        // question.
        HostHarness.waitFor("the bonus question: " + question, 5000, () -> (Boolean) host.getStaticField("confirmOpen")
                && question.equals(host.getStaticField("currentMessage")));
        host.key(HostHarness.KEY_FIRE);                                  // Yes
        host.playUntil("the bonus level", () -> inLevel() && num("gameState") == 2);
        // gameModeInt 2 is what the test reads as bonus mode.
        assertEquals("bonus mode", 2, num("gameModeInt"));
        // menu() >= 0 only needs some menu on the stack, since it returns -1 when menuDepth is
        // negative.
        host.playUntil("the menu after the bonus", () -> !(Boolean) host.getStaticField("levelLoaded") && menu() >= 0);
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    // ---- helpers

    private void answerYes() {
        // FIRE is repeated until the question opens and then until it closes with Yes, because a
        // single press can be dropped while the menu is rebuilt.
        host.pressUntil(HostHarness.KEY_FIRE, () -> (Boolean) host.getStaticField("confirmOpen"));   // the question
        host.pressUntil(HostHarness.KEY_FIRE, () -> !(Boolean) host.getStaticField("confirmOpen"));  // Yes
    }

    /** Moves the cursor row by row (a key sent while the menu is being built is dropped). */
    private void selectItem(int item) {
        // indexOf gives -1 when the item is not shown; the loop then keeps pressing up until its
        // tries run out, and the assertion below fails.
        int row = java.util.Arrays.asList(rows()).indexOf(item);
        // At most 30 presses, each given up to 500 ms to move the cursor.
        for (int tries = 0; tries < 30 && num("menuCursor") != row; tries++) {
            int before = num("menuCursor");
            host.key(row < before ? HostHarness.KEY_UP : HostHarness.KEY_DOWN);
            try {
                HostHarness.waitFor("the cursor to move", 500, () -> num("menuCursor") != before);
            } catch (AssertionError dropped) {
                // sent again
            }
        }
        // Fails when the item was absent or the cursor never reached its row.
        assertEquals("cursor row", row, num("menuCursor"));
    }

    /** The gallery's middle picture once its slide has ended: 'U' its own (placeholder
     * 0x80C080, green), 'L' the locked one (0x404040, grey), '?' a frame not drawn yet. */
    private char galleryPicture() {
        // A non-zero menuAnimTime means the slide is still moving.
        if (num("menuAnimTime") != 0) {
            return '?';
        }
        // Paint draws only when repaintPending is set, so a frame is requested before taking the
        // screenshot.
        host.setStaticField("repaintPending", true);
        // x 180 is the middle of the 360-pixel width the tests start with; galleryY gives the
        // picture's row.
        int rgb = host.screenshot().getRGB(180, num("galleryY"));
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // 0x80C080 gives r 128, g 192, b 128: g leads both by 64, so the result is 'U'.
        if (g > r + 40 && g > b + 40) {
            return 'U';
        }
        // 0x404040 gives all three at 64, which is within [0x30, 0x58) with no spread, so the
        // result is 'L'.
        return Math.abs(r - g) < 16 && Math.abs(g - b) < 16 && g >= 0x30 && g < 0x58 ? 'L' : '?';
    }

    /**
     * In a fresh store the added record gets id 1, which is the id read() fetches.
     */
    private static void write(MemoryRecordStoreManager stores, String name, byte[] data) throws Exception {
        RecordStore rs = stores.openRecordStore(name, true);
        rs.addRecord(data, 0, data.length);
    }

    private byte[] read(String name) throws Exception {
        // The stores the running game uses; false makes a missing store throw instead of creating
        // an empty one.
        return host.recordStores().openRecordStore(name, false).getRecord(1);
    }

    private Integer[] rows() {
        // Only the first menuItemCount entries of itemIds are live rows.
        Integer[] rows = new Integer[num("menuItemCount")];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = itemIds()[i];
        }
        return rows;
    }

    private int[] itemIds() {
        return (int[]) host.getStaticField("itemIds");
    }

    private short[] dataShorts() {
        return (short[]) host.getStaticField("dataShorts");
    }

    private int num(String field) {
        return ((Number) host.getStaticField(field)).intValue();
    }

    private boolean inLevel() {
        return (Boolean) host.getStaticField("playingLevel");
    }

    private int menu() {
        int depth = num("menuDepth");
        // The id at the top of the stack is the open menu: 0 main, 1 options, 2 level menu, 12
        // gallery in these tests.
        return depth < 0 ? -1 : ((int[]) host.getStaticField("menuIdStack"))[depth];
    }
}
