/*
 * Drives the game through the host harness to check the two high-score tables: a ranking score
 * typed in at game over, a score equal to the 10th row that changes nothing, and the default table
 * written when none is stored. A table record holds 50 ints then 20 UTF strings, and the first ten
 * of each are the scores and names by rank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** The two high-score tables ("4200", "4201"), their screen (menu 13) and a new entry
 * typed in at the end of a game. */
public class HighScoreTest {
    private HostHarness host;

    /**
     * Stops the running game after each test so its threads do not outlive it; host stays null if
     * start failed.
     */
    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void aRankingScoreTypedInAtGameOverLandsAtItsRankAndSurvivesARestart() throws Exception {
        host = HostHarness.start(360, 640);
        host.toMainMenu(HostHarness.KEY_FIRE);
        host.key(HostHarness.KEY_FIRE);                       // Play
        // playUntil drops pieces and closes messages while it polls, until a level runs with
        // gameState 2.
        host.playUntil("the level in play", () -> inLevel() && num("gameState") == 2);
        // The points of a long campaign (minutes of play): 1,500,000 beats the default 1,300,000
        // (4th) of the campaign's table and not 1,600,000 (3rd).
        host.setStaticField("totalScore", 1500000);
        host.playUntil("the name prompt", () -> host.current() instanceof TextBox);
        TextBox box = (TextBox) host.current();
        assertEquals(label(130), box.getTitle());
        // The ranked score is the sum read once the prompt is up: 1,500,000 plus the stage's
        // points. It lands 4th while it stays below 1,600,000.
        int score = num("totalScore") + num("stageScore");
        box.setString("ZOE");
        // pressOk waits for the game thread to block on the prompt, then picks its first command,
        // whose label must be label 35.
        assertEquals(label(35), host.pressOk().getLabel());
        HostHarness.waitFor("the campaign's table after the game", 10000,
                () -> !inLevel() && menu() == 13 && host.current() != box);
        assertEquals("the campaign's table (scoreKind 1) shows", 1, num("shownScoreTable"));
        String rows = table();
        assertTrue(rows, rows.contains("4. ZOE " + points(score)));
        assertTrue(rows, rows.contains("5. " + label(26) + " " + points(1300000)));
        assertTrue(rows, rows.contains("10. " + label(31) + " " + points(70000)));
        // The table keeps ten rows: inserting ZOE at 4th moves 1,300,000 to 5th and drops the old
        // 10th entry, label 32 at 20,000.
        assertFalse("the old 10th row dropped out", rows.contains(label(32)));

        // A fresh MIDlet on the same in-memory record stores, so the rest is read back from
        // storage. Reassigning host lets stop() end the new instance.
        host = host.restart();
        host.toMainMenu(HostHarness.KEY_FIRE);
        int[] scores = new int[50];
        String[] names = new String[20];
        readTable("4201", scores, names);
        assertEquals(score, scores[3]);
        assertEquals("ZOE", names[3]);
        assertEquals("pushed down", 1300000, scores[4]);
        assertEquals(label(26), names[4]);
        // The ints at indexes 10 to 19 must read 1 to 10 in order, after the insertion as well.
        for (int rank = 0; rank < 10; rank++) {
            assertEquals("rank of row " + rank, rank + 1, scores[rank + 10]);
        }
        // The screen after the restart: High scores, then right (key) and left (touch) between
        // the two tables.
        selectItem(6);                                                   // High scores
        host.key(HostHarness.KEY_FIRE);
        HostHarness.waitFor("the high scores", 5000, () -> menu() == 13 && table().startsWith("1."));
        assertEquals(0, num("shownScoreTable"));
        // Right moves from table 0 to table 1. The wait also needs the text laid out with ZOE's
        // row.
        host.key(HostHarness.KEY_RIGHT);
        HostHarness.waitFor("the campaign's table, laid out", 5000,
                () -> num("shownScoreTable") == 1 && table().contains("4. ZOE " + points(score)));
        // A touch near the top left goes back to table 0, whose first row is the default 600,000
        // entry.
        host.tap(10, 60);
        HostHarness.waitFor("the other table by touch, laid out", 5000,
                () -> num("shownScoreTable") == 0 && table().startsWith("1. " + label(23) + " " + points(600000)));
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    @Test
    public void aScoreThatOnlyEqualsTheLastRowAsksNothingAndLeavesTheTable() throws Exception {
        host = HostHarness.start(360, 640);
        host.toMainMenu(HostHarness.KEY_FIRE);
        host.key(HostHarness.KEY_FIRE);
        host.playUntil("the level in play", () -> inLevel() && num("gameState") == 2);
        host.playUntil("the board topped out", () -> num("gameState") >= 5);
        // Arranged: a game total exactly equal to the 10th score (20,000): a score has to beat an
        // entry to take its place.
        host.setStaticField("totalScore", 20000 - num("stageScore"));
        boolean[] asked = {false};
        // The one-element array lets the lambda record a TextBox seen at any poll; |= keeps it
        // true once seen.
        host.playUntil("the table after the game", () -> {
            asked[0] |= host.current() instanceof TextBox;
            return !inLevel() && menu() == 13;
        });
        assertFalse("no name asked", asked[0]);
        int[] scores = new int[50];
        String[] names = new String[20];
        readTable("4201", scores, names);
        int[] defaults = {2500000, 2000000, 1600000, 1300000, 1000000, 500000, 200000, 100000, 70000, 20000};
        for (int rank = 0; rank < 10; rank++) {
            assertEquals(defaults[rank], scores[rank]);
            assertEquals(label(23 + rank), names[rank]);
        }
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    @Test
    public void aMissingRecordGivesTheDefaultTableWrittenAsFiftyIntsAndTwentyStrings() throws Exception {
        host = HostHarness.start(360, 640);
        host.toMainMenu(HostHarness.KEY_FIRE);
        // No store named 4200 exists before the screen opens. readTable below requires that one
        // exists once the table has been shown.
        assertNull(record("4200"));
        selectItem(6);                                                   // High scores
        host.key(HostHarness.KEY_FIRE);
        HostHarness.waitFor("the high scores", 5000, () -> menu() == 13 && table().startsWith("1."));
        String rows = table();
        int[] defaults = {600000, 550000, 500000, 450000, 400000, 300000, 200000, 100000, 80000, 30000};
        for (int rank = 0; rank < 10; rank++) {
            assertTrue(rows, rows.contains((rank + 1) + ". " + label(23 + rank) + " " + points(defaults[rank])));
        }
        int[] scores = new int[50];
        String[] names = new String[20];
        DataInputStream in = readTable("4200", scores, names);
        // available() on a byte-array stream counts the bytes left, so 0 means the record ends
        // right after the 20th string.
        assertEquals("nothing after the 20 strings", 0, in.available());
        assertEquals(defaults[9], scores[9]);
        assertEquals("", names[19]);
    }

    // ---- helpers

    /** Moves the cursor to the item's row (a key sent while the menu is being built is dropped,
     * so it is sent again). */
    private void selectItem(int item) {
        int[] ids = (int[]) host.getStaticField("itemIds");
        int row = 0;
        // The item id must be in itemIds, or the index runs past the array's end and the test
        // fails.
        while (ids[row] != item) {
            row++;
        }
        // At most 30 presses, each waiting up to 500 ms for the cursor to move. The loop stops
        // once the cursor is on the row.
        for (int tries = 0; tries < 30 && num("menuCursor") != row; tries++) {
            int before = num("menuCursor");
            host.key(HostHarness.KEY_DOWN);
            try {
                HostHarness.waitFor("the cursor to move", 500, () -> num("menuCursor") != before);
            } catch (AssertionError dropped) {
                // sent again
            }
        }
        assertEquals("cursor row", row, num("menuCursor"));
    }

    private DataInputStream readTable(String name, int[] scores, String[] names) throws Exception {
        byte[] data = record(name);
        assertTrue("record " + name, data != null);
        // Reads the fixed layout and returns the stream positioned after it, so a caller can check
        // what is left.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < 50; i++) {
            scores[i] = in.readInt();
        }
        for (int i = 0; i < 20; i++) {
            names[i] = in.readUTF();
        }
        return in;
    }

    private byte[] record(String name) throws Exception {
        try {
            // Opens the store without creating it and returns its first record. A missing store
            // gives null.
            return host.recordStores().openRecordStore(name, false).getRecord(1);
        } catch (javax.microedition.rms.RecordStoreNotFoundException missing) {
            return null;
        }
    }

    private String points(int score) {
        // US grouping, so 1500000 gives "1,500,000 pts".
        return String.format(java.util.Locale.US, "%,d pts", score);   // labels 50 and 22
    }

    private String table() {
        return String.valueOf(host.getStaticField("activeText"));
    }

    private String label(int index) {
        return ((String[]) host.getStaticField("labels"))[index];
    }

    private int num(String field) {
        return ((Number) host.getStaticField(field)).intValue();
    }

    private boolean inLevel() {
        return (Boolean) host.getStaticField("playingLevel");
    }

    private int menu() {
        int depth = num("menuDepth");
        // A negative depth gives -1; otherwise the id on top of menuIdStack, such as 13 for the
        // score screen.
        return depth < 0 ? -1 : ((int[]) host.getStaticField("menuIdStack"))[depth];
    }
}
