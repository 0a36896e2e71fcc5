import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Playing a level, through the real GameMidlet from the main menu. */
public class PlayTest {
    private static final int FIRE = HostHarness.KEY_FIRE;
    private HostHarness host;

    @After
    public void stop() {
        if (host != null) {
            // host stays null if start() failed, and then there is nothing to stop.
            host.stop();
        }
    }

    private int num(String name) {
        // Number accepts byte, short and int fields alike.
        return ((Number) host.getStaticField(name)).intValue();
    }

    private boolean flag(String name) {
        return (Boolean) host.getStaticField(name);
    }

    private byte[] kinds() {
        return (byte[]) host.getStaticField("cellKind");
    }

    private int[] states() {
        return (int[]) host.getStaticField("cellState");
    }

    private void waitFor(String what, java.util.function.BooleanSupplier check) {
        HostHarness.waitFor(what, 15000, check);
    }

    private boolean empty(int... cells) {
        for (int cell : cells) {
            // -1 marks an empty cell.
            if (kinds()[cell] != -1) {
                return false;
            }
        }
        return true;
    }

    private void assertNoProblems() {
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    /** Start, answer the sound question, leave the title: the main menu. */
    private void mainMenu() {
        host = HostHarness.start(360, 640);
        host.toMainMenu(FIRE);
    }

    /** Closes the open message once it has landed. */
    private void closeMessage(int id) {
        // The press waits until this message is first in the queue and has slid fully into place.
        // Otherwise FIRE could reach an earlier message or one still moving.
        waitFor("message " + id, () -> num("messageOpen") == 1 && ((int[]) host.getStaticField("messageQueue"))[0] == id
                && num("messageSlideY") >= num("messageTargetY"));
        host.keyUntil(FIRE, "message " + id + " closed", () -> {
            int[] queue = (int[]) host.getStaticField("messageQueue");   // null once the level has ended
            return queue == null || queue[0] != id;
        });
    }

    /** Main menu, Play (item 0), the level banner closed: play with a piece at the top. */
    private void play() {
        mainMenu();
        host.key(FIRE);
        closeMessage(112);
        waitFor("play with an active piece", () -> num("gameState") == 2 && num("cursorIndex") > -1
                && kinds()[num("cursorIndex")] > -1);
    }

    @Test
    public void newGameReachesPlayWithAFullBoardAndAnActivePiece() {
        mainMenu();
        host.key(HostHarness.KEY_DOWN);      // New game (item 1): no saved progress, so no question
        host.key(FIRE);
        waitFor("the level", () -> flag("playingLevel") && flag("levelLoaded"));
        assertEquals("stage group", 0, num("worldIndex"));
        assertEquals("level", 0, num("stageIndex"));
        assertEquals("total score", 0, num("totalScore"));
        closeMessage(112);
        waitFor("play with an active piece", () -> num("gameState") == 2 && kinds()[num("cursorIndex")] > -1);
        byte[] kinds = kinds();
        int[] states = states();
        // Cells 64 to 79 are rows 8 and 9 of the 80-cell board.
        for (int cell = 64; cell < 80; cell++) {   // stage group 0 starts with 2 filled rows
            assertTrue("filled cell " + cell, kinds[cell] > -1 && states[cell] == 4);
        }
        // Below 16 means row 0 or row 1.
        assertTrue("an active piece in the top rows", num("cursorIndex") < 16);
        assertTrue("a next piece", num("nextKind") > -1);
        assertNoProblems();
    }

    /** Screen x of a board column's centre / y of a board row's centre (drawBoard's layout). */
    private int columnX(int column) {
        int size = num("boardCellSize");
        // The 8 columns are centred, so the left edge is half the width minus 4 cells. With a
        // width of 360 and a cell size of 30, the edge is 60 and column 0's centre is 75.
        return (num("screenWidth") >> 1) - 4 * size + column * size + size / 2;
    }

    private int rowY(int row) {
        int size = num("boardCellSize");
        // Ten rows plus 102 pixels are centred, then moved down by 49. With a height of 640 and a
        // cell size of 30, row 0 starts at 168 and its centre is 183.
        return (num("screenHeight") - 10 * size - 102) / 2 + 49 + row * size + size / 2;
    }

    @Test
    public void keysAndTouchMoveAndDropThePiece() {
        play();
        int start = num("cursorIndex");
        int column = start % 8 == 0 ? 1 : start % 8;   // room to go left by one
        if (start % 8 == 0) {
            host.key(HostHarness.KEY_RIGHT);
            waitFor("moved right", () -> num("cursorIndex") % 8 == 1);
        }
        host.key(HostHarness.KEY_LEFT);
        waitFor("moved left", () -> num("cursorIndex") % 8 == column - 1);
        // Touch: press on the piece, drag sideways: the piece follows the pointer's column.
        int target = column - 1 < 4 ? 6 : 1;
        int y = rowY(num("cursorIndex") / 8);
        host.pointerPressed(columnX(column - 1), y);
        host.pointerDragged(columnX(target), y);
        waitFor("the piece follows the pointer", () -> num("cursorIndex") % 8 == target);
        int colour = kinds()[num("cursorIndex")];
        // Drag down by more than a cell: the piece drops and settles on the filled rows.
        host.pointerDragged(columnX(target), y + 2 * num("boardCellSize"));
        // 56 + target is row 7, just above the filled rows 8 and 9.
        int landed = 56 + target;   // on top of the two filled rows
        waitFor("the piece settles on the stack", () -> kinds()[landed] == colour && states()[landed] == 4);
        host.pointerReleased(columnX(target), y + 2 * num("boardCellSize"));
        waitFor("a new piece at the top", () -> num("cursorIndex") < 16 && kinds()[num("cursorIndex")] > -1);
        assertNoProblems();
    }

    /**
     * Arranges three gems of the active piece's colour in row 8 under and beside its column, so
     * that the piece, dropped by the drop key, completes a group of four. Returns the cells.
     */
    private int[] arrangeGroupUnderPiece(int colour) {
        int column = num("cursorIndex") % 8;
        // Columns below 6 leave room for two cells to the right, so the group never wraps into the
        // next row.
        int side = column < 6 ? 1 : -1;
        // Only the first three cells are coloured. The fourth, in row 7, is where the piece lands,
        // and it is returned so that callers also check it is cleared.
        int[] cells = {64 + column, 64 + column + side, 64 + column + 2 * side, 56 + column};
        byte[] kinds = kinds();
        for (int i = 0; i < 3; i++) {
            kinds[cells[i]] = (byte) colour;
        }
        return cells;
    }

    @Test
    public void aMatchOfConnectedGemsClearsThemAndRaisesTheScore() {
        play();
        int colour = kinds()[num("cursorIndex")];
        int[] cells = arrangeGroupUnderPiece(colour);
        host.key(HostHarness.KEY_DOWN);
        waitFor("the group of four clears", () -> empty(cells));
        // A group of four is expected to score at least 1000.
        assertTrue("score " + num("stageScore"), num("stageScore") >= 1000);
        waitFor("the score line counts up to the score", () -> num("countUpScore") == num("stageScore"));
        assertNoProblems();
    }

    @Test
    public void aReachedGoalClearsTheBoardAndMovesOnToTheNextLevel() {
        play();
        assertEquals("level 1 collects gems of one colour", 7, num("goalType"));
        int colour = kinds()[num("cursorIndex")];
        // Arranged: ten gems of the goal colour would take minutes of play, so the goal is one
        // gem away and its colour is the piece's; the match below then reaches it.
        host.setStaticField("goalKind", colour);
        // One gem short of the goal, so the next match reaches it.
        host.setStaticField("currentProgress", num("goalTarget") - 1);
        arrangeGroupUnderPiece(colour);
        host.key(HostHarness.KEY_DOWN);
        waitFor("the goal reached", () -> num("gameState") == 3);
        int levelScore = num("stageScore");
        int[] board = new int[80];
        // Every index from 0 to 79, so empty() checks the whole board.
        java.util.Arrays.setAll(board, i -> i);
        waitFor("the board cleared", () -> num("gameState") == 4 && empty(board));
        assertEquals("the level's points join the total", levelScore, num("totalScore"));
        closeMessage(108);
        // The level closes with message 108, and the next level opens with the 112 banner.
        waitFor("the next level", () -> num("stageIndex") == 1);
        assertEquals("stage group", 0, num("worldIndex"));
        closeMessage(112);
        waitFor("play on the next level", () -> num("gameState") == 2 && kinds()[num("cursorIndex")] > -1);
        assertEquals("a fresh level score", 0, num("stageScore"));
        assertEquals("the total kept", levelScore, num("totalScore"));
        assertNoProblems();
    }

    /** Reaches the level's goal with the next drop (arranged as in the test above). */
    private void reachGoal() {
        if (num("messageOpen") == 1) {                          // a hint for a special gem
            closeMessage(((int[]) host.getStaticField("messageQueue"))[0]);
        }
        int piece = num("cursorIndex");
        int colour = kinds()[piece];
        ((int[]) host.getStaticField("cellSpecial"))[piece] = -1;   // a plain gem
        host.setStaticField("goalType", 7);
        host.setStaticField("goalKind", colour);
        host.setStaticField("currentProgress", num("goalTarget") - 1);
        // three gems of its colour in the row it lands on (the stage groups fill more rows)
        byte[] kinds = kinds();
        // Walks down the piece's column to the first filled cell, which is the row the piece lands
        // on.
        int support = piece + 8;
        while (kinds[support] == -1) {
            support += 8;
        }
        // The side is chosen so that the three gems stay in that row. From column 6 or 7 they go
        // left.
        int side = piece % 8 < 6 ? 1 : -1;
        for (int i = 0; i < 3; i++) {
            // i = 0 recolours the supporting cell itself, so the landing piece touches all three.
            kinds[support + i * side] = (byte) colour;
        }
        // fire drops the piece, and also closes a hint that the next piece, a special, may open;
        // the drop waits while a shape or an achievement from the level before is still shown
        host.pressUntil(FIRE, () -> num("gameState") == 3);
        closeMessage(108);
    }

    @Test
    public void theLastLevelOfAGroupSlidesOnAndTheLastOfAllFinishesTheGame() {
        play();
        // Arranged: the tenth level of the first group, and later of the last, which take hours.
        host.setStaticField("stageIndex", (byte) 9);
        reachGoal();
        // In state 8 the next group slides in.
        waitFor("the next group slides in", () -> num("worldIndex") == 1 && num("gameState") == 8);
        closeMessage(112);
        waitFor("play in the next group", () -> num("gameState") == 2 && kinds()[num("cursorIndex")] > -1);
        host.setStaticField("worldIndex", (byte) 5);
        host.setStaticField("stageIndex", (byte) 9);
        host.setStaticField("totalScore", 900000);              // and a whole campaign's points
        reachGoal();
        waitFor("the result screen", () -> num("gameState") == 11);
        host.key(FIRE);
        waitFor("the name prompt", () -> host.current() instanceof javax.microedition.lcdui.TextBox);
        host.pressOk();
        waitFor("the high scores after the game", () -> {
            int depth = num("menuDepth");
            // Id 13 on top of the menu stack is the high score table.
            return !flag("playingLevel") && depth >= 0 && ((int[]) host.getStaticField("menuIdStack"))[depth] == 13;
        });
        assertNoProblems();
    }

    @Test
    public void aToppedOutBoardEndsTheGame() {
        play();
        int size = num("boardCellSize");
        // Wait for the slow piece to be early in its row, so the column below it can be filled.
        waitFor("the piece early in its row", () -> ((int[]) host.getStaticField("cellOffsetY"))[num("cursorIndex")] < -(size << 11));
        int piece = num("cursorIndex");
        int colour = kinds()[piece];
        // Arranged: a column stacked up to just under the piece, which play would take a while
        // to build; gems of two other colours in turn, so nothing in it matches.
        byte[] kinds = kinds();
        int[] states = states();
        // a and b differ from the piece's colour and from each other, for colours 0 to 3.
        int a = (colour + 1) % 4, b = (colour + 2) % 4;
        // The column is filled from row 7 up to the cell just below the piece, with a and b taking
        // turns, so no two neighbours match.
        for (int cell = 56 + piece % 8, n = 0; cell > piece; cell -= 8, n++) {
            kinds[cell] = (byte) (n % 2 == 0 ? a : b);
            states[cell] = 4;
        }
        host.key(HostHarness.KEY_DOWN);
        waitFor("the game-over wave", () -> num("gameState") == 5);
        waitFor("game over", () -> num("gameState") == 6);
        closeMessage(111);
        // Depth 1 is the high scores, shown over the main menu.
        waitFor("back in the menus", () -> !flag("levelLoaded") && !flag("playingLevel") && num("menuDepth") == 1);
        int[] menus = (int[]) host.getStaticField("menuIdStack");
        int depth = num("menuDepth");
        assertEquals("the high scores over the main menu", 13, menus[depth]);
        assertEquals("main menu below", 0, menus[depth - 1]);
        assertNoProblems();
    }

    private void assertInGameMenu() {
        waitFor("the in-game menu", () -> !flag("playingLevel") && num("menuDepth") == 0
                && ((int[]) host.getStaticField("menuIdStack"))[0] == 2);
        int[] rows = (int[]) host.getStaticField("itemIds");
        assertEquals("rows", 3, num("menuItemCount"));
        assertEquals("Resume", 11, rows[0]);
        assertEquals("Quit to menu", 12, rows[2]);
        assertTrue("the level kept", flag("levelLoaded"));
    }

    @Test
    public void theInGameMenuResumesAndLeaves() {
        play();
        // Rows 8 and 9 are kept, to show that resuming leaves the board as it was.
        byte[] settled = java.util.Arrays.copyOfRange(kinds(), 64, 80);
        host.key(HostHarness.KEY_SOFT2);            // back key
        assertInGameMenu();
        host.key(FIRE);                             // Resume
        waitFor("play again", () -> flag("playingLevel") && num("gameState") == 2);
        assertTrue("the same board", java.util.Arrays.equals(settled, java.util.Arrays.copyOfRange(kinds(), 64, 80)));
        host.key(HostHarness.KEY_DOWN);             // the drop key drops, as before the menu
        waitFor("the piece drops", () -> flag("pieceReleased"));
        // Another screen over the game (hideNotify) pauses play into the menu; back (showNotify)
        // the thread runs again, on the menu.
        javax.microedition.lcdui.Displayable game = host.current();
        // Any other screen works here. Replacing the game screen is what triggers hideNotify.
        host.display().setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor("paused", () -> flag("paused"));
        assertInGameMenu();
        host.display().setCurrent(game);
        waitFor("running", () -> !flag("paused"));
        host.key(FIRE);                             // Resume
        waitFor("play again", () -> flag("playingLevel") && num("gameState") == 2);
        // A shape found just before: its overlay is timed, then the level is left.
        ((byte[]) host.getStaticField("shapeQueue"))[0] = 0;
        waitFor("the shape timed", () -> num("animTime") > 0);
        // Touch: the right end of the bottom strip is the back soft key.
        host.tap(num("screenWidth") - 4, num("screenHeight") - 2);
        assertInGameMenu();
        host.key(HostHarness.KEY_DOWN);
        host.key(HostHarness.KEY_DOWN);
        host.key(FIRE);                             // Quit to menu
        waitFor("the main menu", () -> !flag("levelLoaded") && !flag("playingLevel") && num("menuDepth") == 0
                && ((int[]) host.getStaticField("menuIdStack"))[0] == 0);
        host.key(FIRE);                             // Play: the next level drops with the drop key
        closeMessage(112);
        waitFor("play with an active piece", () -> num("gameState") == 2 && kinds()[num("cursorIndex")] > -1);
        host.key(HostHarness.KEY_DOWN);
        waitFor("the piece drops", () -> flag("pieceReleased"));
        assertNoProblems();
    }

    @Test
    public void optionsFromThePausedGameHaveALabelOnEveryRowAndPaint() {
        play();
        host.key(HostHarness.KEY_SOFT2);
        assertInGameMenu();
        host.key(HostHarness.KEY_DOWN);
        host.key(FIRE);                             // Options
        waitFor("the options", () -> num("menuDepth") == 1 && ((int[]) host.getStaticField("menuIdStack"))[1] == 1);
        String[] labels = (String[]) host.getStaticField("labels");
        short[] items = (short[]) host.getStaticField("dataShorts");
        int[] rows = (int[]) host.getStaticField("itemIds");
        for (int row = 0; row < num("menuItemCount"); row++) {
            // Each item id has four shorts from 1800 on, and the fourth indexes labels. Item 11,
            // for example, reads dataShorts[1847].
            assertNotNull("label of item " + rows[row], labels[items[1800 + (rows[row] << 2) + 3]]);
        }
        // Forces a full paint, so that the screenshot runs the options drawing code. Anything it
        // throws would show up in problems.
        host.setStaticField("repaintPending", true);
        host.screenshot();
        assertNoProblems();
    }

    // ---- the rules play rests on, called with the level paused in its menu (update() does not
    // run there, so the board holds still while a position is arranged).

    private void pausedLevelWithEmptyBoard() {
        play();
        host.key(HostHarness.KEY_SOFT2);
        assertInGameMenu();
        clearBoard();
    }

    private void clearBoard() {
        for (int cell = 0; cell < 80; cell++) {
            place(-1, cell);
        }
    }

    /** Puts settled gems of one colour (-1: empty cells) on the given cells. */
    private void place(int kind, int... cells) {
        for (int cell : cells) {
            kinds()[cell] = (byte) kind;
            // An empty cell gets state 0 and a gem gets state 4, which is settled.
            states()[cell] = kind == -1 ? 0 : 4;
            ((int[]) host.getStaticField("cellGroupIds"))[cell] = -1;
            ((int[]) host.getStaticField("cellSpecial"))[cell] = -1;
        }
    }

    private Object call(String name, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        // Every argument is passed as an int, so call() reaches only static methods whose
        // parameters are all ints.
        java.util.Arrays.fill(types, int.class);
        return host.invokeStatic(name, types, args);
    }

    @Test
    public void connectedGroupsAndBlocking() {
        pausedLevelWithEmptyBoard();
        place(1, 72, 73, 74, 66);   // an L of four: clears
        place(1, 57);               // touches the L only at a corner
        place(2, 77, 69, 61);       // three in a column: linked, stay
        place(1, 78);               // colour 1 next to colour 2
        call("findMatches");
        int[] states = states();
        int[] groups = (int[]) host.getStaticField("cellGroupIds");
        for (int cell : new int[] {72, 73, 74, 66}) {
            assertEquals("L cell " + cell + " clears", 5, states[cell]);
        }
        assertEquals("a corner does not connect", 4, states[57]);
        assertEquals("another colour does not connect", 4, states[78]);
        for (int cell : new int[] {77, 69, 61}) {
            assertEquals("three stay", 4, states[cell]);
        }
        assertTrue("three linked", groups[77] > -1 && groups[69] == groups[77] && groups[61] == groups[77]);
        assertTrue("four score", num("stageScore") >= 1000);
        // A cell is blocked at the bottom and above a settled (4), clearing (5) or popping (6)
        // cell; not above an empty or a falling one.
        place(0, 40);
        // State 1 makes cell 40 a falling gem, for the check on cell 32 above it.
        states()[40] = 1;
        // 79 is in the bottom row. 53 is above the settled 61, 64 is above the clearing 72, and 20
        // is above the empty 28.
        assertEquals(true, call("isBlocked", 79));
        assertEquals("above a settled gem", true, call("isBlocked", 53));
        assertEquals("above a clearing gem", true, call("isBlocked", 64));
        assertEquals("above an empty cell", false, call("isBlocked", 20));
        assertEquals("above a falling gem", false, call("isBlocked", 32));
    }

    @Test
    public void aGemStepsLeftWithinItsOwnRow() {
        pausedLevelWithEmptyBoard();
        // 19 is row 2, column 3, and 16 is row 2, column 0. Where the piece sits decides whether
        // the gem at the row's left end may step.
        host.setStaticField("cursorIndex", 19);          // the piece in mid-row
        place(0, 64);                                    // a gem at the left end of row 8
        call("moveCell", 64, 0);
        assertEquals("it stays at the left end", 0, kinds()[64]);
        assertEquals("not into row 7", -1, kinds()[63]);
        host.setStaticField("cursorIndex", 16);          // the piece at the left end of its row
        place(0, 66);                                    // a gem in mid-row
        call("moveCell", 66, 0);
        assertEquals("it steps left", 0, kinds()[65]);
    }

    @Test
    public void linkedTilesOfEveryColourHaveTheirOwnImages() {
        pausedLevelWithEmptyBoard();
        Object[] images = (Object[]) host.getStaticField("frameImages");
        short[] firstImage = (short[]) host.getStaticField("dataShorts");   // findFrame: from 598 on
        // drawBoard: a linked tile is base (574..588 landscape, 786..800 portrait) + colour * 15
        for (int base : new int[] {574, 786}) {
            // Frames run from base up to base + 165. That is 15 frames for each colour offset 0 to
            // 10. Landscape tiles are 20 pixels wide and portrait tiles 26.
            for (int frame = base; frame < base + 15 + 10 * 15; frame++) {
                int image = firstImage[598 + frame];
                assertEquals("frame " + frame, base == 574 ? 20 : 26,
                        ((javax.microedition.lcdui.Image) images[image]).getWidth());
            }
        }
    }

    @Test
    public void goalChecks() {
        pausedLevelWithEmptyBoard();
        host.setStaticField("goalTarget", 100);
        host.setStaticField("baseSpeed", 1);            // the level's base speed
        host.setStaticField("currentProgress", 60);
        call("checkGoal");
        assertEquals("short of the goal: no change of state", 2, num("nextState"));
        // Progress is 60 out of 100, which is past half, so 1 + 3 = 4.
        assertEquals("past half the goal the speed is base + 3", 4, num("speedLevel"));
        host.setStaticField("currentProgress", 100);
        host.setStaticField("goalType", 14);
        host.setStaticField("allSettled", false);
        call("checkGoal");
        // Progress equals the target, but this goal type still waits for allSettled.
        assertEquals("goal type 14 waits for a settled board", 2, num("nextState"));
        host.setStaticField("allSettled", true);
        call("checkGoal");
        assertEquals("reached", 3, num("nextState"));
        // nextState is set back to 2 so that the next call is seen on its own.
        host.setStaticField("nextState", 2);
        host.setStaticField("gameModeInt", 1);
        host.setStaticField("goalType", 16);
        call("checkGoal");
        assertEquals("the second mode never ends on its goal", 2, num("nextState"));
    }

    /** The table resolveMatch looks groups up in: a gem count, then that many sorted offsets. */
    private static final String SHAPE_TABLE = "shapeCellTable";
    /**
     * These are the shape indices tested, the first of each family. They must stay sorted in
     * ascending order, because they are looked up with binarySearch.
     */
    private static final int[] FAMILY_STARTS = {0, 4, 5, 7, 11, 15};

    @Test
    public void shapesInTheShapeTableGiveTheirBonus() {
        pausedLevelWithEmptyBoard();
        int[] table = (int[]) host.getStaticField(SHAPE_TABLE);
        int shapes = 0;
        // Each table entry is a gem count followed by that many offsets, so the next entry starts
        // 1 + count further on. The walk stops at a count of zero or at the end of the table.
        for (int at = 0; at < table.length && table[at] > 0; at += 1 + table[at], shapes++) {
            int count = table[at];
            assertTrue("shape " + shapes + ": " + count + " gems", count >= 4 && count <= 8 && at + count < table.length);
            assertEquals("shape " + shapes + " starts at its first cell", 0, table[at + 1]);
            for (int i = 2; i <= count; i++) {
                assertTrue("shape " + shapes + " offsets sorted", table[at + i] > table[at + i - 1]);
            }
            // The first shape of each family (buildShapeTable), placed as settled gems of one
            // colour, clears with its bonus and index.
            if (java.util.Arrays.binarySearch(FAMILY_STARTS, shapes) < 0) {
                continue;
            }
            clearBoard();
            for (int i = 1; i <= count; i++) {
                // 19 is row 2, column 3 (2 * 8 + 3) on the 8-wide board.
                place(0, 19 + table[at + i]);   // from row 2, column 3: no row wrap
            }
            host.setStaticField("stageScore", 0);
            host.setStaticField("comboCount", (byte) 0);
            java.util.Arrays.fill((byte[]) host.getStaticField("shapeQueue"), (byte) -1);
            call("findMatches");
            assertEquals("shape " + shapes + " found", shapes, ((byte[]) host.getStaticField("shapeQueue"))[0]);
            // Expected score for one shape: with 4 gems this is 1000 + 0 + 2000 + 4000 = 7000, and
            // each further gem adds 1500. stageScore and comboCount are reset first so that only
            // this shape counts.
            assertEquals("shape " + shapes + " bonus", 1000 + (count - 4) * 500 + 2000 + count * 1000, num("stageScore"));
        }
        assertEquals("shapes (buildShapeTable's 16 text positions)", 16, shapes);
    }
}
