/**
 * The 180 labels of /l, by label index, grouped the way loadStrings loads them (see
 * ResourceGenerator.LABEL_GROUPS): group 0 [0, 100) stays loaded for good (soft keys, the items of
 * the in-game menu and options, fonts' loading text, achievement names and descriptions, the
 * title's soft key, the help page and the menu items' labels, which Options shows in play too),
 * group 1 (the title) is empty, group 2 [100, 108) the main-menu-only texts, group 3 [108, 178) the
 * level texts, group 4 = 178 (game over result) and group 5 = 179 (finished result). "%1".."%4" are
 * filled by the code (replacePlaceholder / formatArgs). Indexes no code shows are "".
 */
final class GameTexts {
    private GameTexts() {
    }

    /**
     * Returns a new array of exactly 180 entries, written to /l in index order. An index fixes
     * both the label number and the group it loads with, so moving a text across 100, 108, 178 or
     * 179 changes when it is in memory.
     */
    static String[] labels() {
        String[] l = new String[180];
        // Every slot must be non-null, because DataOutputStream.writeUTF throws
        // NullPointerException on null. Each "" still costs 2 bytes (a zero length) in /l.
        java.util.Arrays.fill(l, "");
        // ---- group 0: always loaded ----
        l[0] = "Options";            // item 2 and the options menu's title (menu param)
        l[1] = "Paused";             // in-game menu title (menu 2 param)
        l[2] = "Yes";                // confirmation soft keys (paintMenu: drawSoftKeys(2, 3))
        l[3] = "No";
        l[4] = "%1?";                // checkConfirm: %1 = the item's label
        l[5] = "Select";             // left soft key on a list row
        l[6] = "Back";               // right soft key in submenus
        l[7] = "Change";             // left soft key on an on/off row
        l[8] = "Exit";               // right soft key at the main menu root
        l[9] = "Resume";             // right soft key at the in-game menu root
        l[10] = "On";
        l[11] = "Off";
        l[12] = "Sound";             // item 10 (kind 4, option 0)
        l[13] = "Vibration";         // item 16 (kind 4, option 1)
        l[14] = "Volume";            // item 8 (slider)
        l[15] = "Reset progress";    // item 7 (asks: "Reset progress?")
        l[16] = "Reset all";         // item 21 (asks with label 104)
        l[17] = "Back";              // item 13
        l[18] = "Resume";            // item 11
        l[19] = "Loading";           // paint: loading box (platform font)
        l[20] = "Quit to menu";      // item 12
        l[21] = "Play with sound";   // item 9: the start question "Play with sound?"
        l[22] = ",";                 // thousands separator of formatNumber
        // The ten names fill 23..32. A longer array would overwrite the table titles at 33.
        String[] names = {"Ann", "Ben", "Cat", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jo"};
        for (int i = 0; i < 10; i++) {
            l[23 + i] = names[i];    // default high-score names
        }
        l[33] = "Endless";           // high-score table titles (menu 13, shownScoreTable 0/1: table 0
        l[34] = "Classic";           // belongs to the second mode, table 1 to the campaign)
        l[35] = "OK";                // in-game message soft keys
        l[36] = "Menu";
        l[37] = "Yes";               // second-mode resume question / bonus message soft keys
        l[38] = "No";
        l[50] = "%1 pts";            // score line
        l[51] = "Play a bonus level? %1 left.";
        // The twenty names fill 53..72, so achievement i has label 53 + i.
        String[] achievements = {"Beginner", "Scorer", "Big scorer", "High scorer", "Top scorer",
            "Chain", "Long chain", "Colourful", "Rainbow", "Crowd", "Row clearer", "Collector",
            "Bomber", "Mass clear", "Shape fan", "Shape master", "Big shape", "Bonus hunter",
            "Special chain", "Level star"};
        for (int i = 0; i < 20; i++) {
            l[53 + i] = achievements[i];
        }
        l[73] = "Loading";           // drawLoading (bitmap face 3), dots appended
        l[74] = "Score %1 in one game.";
        l[75] = "Make a chain of %1.";
        l[76] = "Clear %1 colours in one move.";
        l[77] = "Clear %1 gems at once.";
        l[78] = "Clear %1 rows in one level.";
        l[79] = "Collect %1 stars.";
        l[80] = "Clear %1 gems with one bomb.";
        l[81] = "Clear %1 gems in one group.";
        l[82] = "Make %1 shapes of one kind.";
        l[83] = "Make %1 shapes of another kind.";
        l[84] = "Make a shape of %1 gems.";
        l[85] = "Play %1 bonus levels.";
        l[86] = "Chain %1 specials.";
        l[87] = "Score %1 in one level.";
        // ---- title (group 0) ----
        l[89] = "Skip";              // splash soft key
        // ---- menu items and help (group 0) ----
        l[91] = "Drop the gems and match colours to clear them. Reach the level goal to go on.\n"
                + "Left and right move the piece, down drops it.";   // menu 3 text
        // This is a group 0 label. Keeping it below 100 keeps it loaded in play, where Options
        // shows the help page.
        l[92] = "Placeholder build, version 1.0.";   // appended to the help text (no room for an About row)
        l[93] = "Play";              // item 0
        l[94] = "New game";          // item 1
        l[95] = "Endless mode";      // item 24, menu 14 title
        l[96] = "Bonus level";       // item 22
        l[97] = "High scores";       // item 6, menu 13 title
        l[98] = "Achievements";      // item 17, menu 12 title
        l[99] = "Help";              // item 3, menu 3 title
        // ---- group 2: main menu ----
        l[101] = "Exit";             // item 5 (asks: "Exit?")
        l[102] = "Start a new game? Your progress will be lost.";
        l[103] = "Continue the saved endless game?";
        l[104] = "Reset all progress, scores and achievements?";
        l[106] = "%1. %2 %3";        // high-score table row: rank, name, score
        // ---- group 3: in the level ----
        l[108] = "Level complete!\n%1";
        l[109] = "Well done!";
        l[110] = "Get ready";
        l[111] = "Game over\nTotal %1";
        l[112] = "World %1/%2 - Level %3/%4";
        // Goal type t (0..5) reads label 113 + t, so "line" is 113 and "square" is 118. The array
        // order must follow the goal types.
        String[] shapes = {"line", "cross", "big cross", "T", "U", "square"};
        for (int i = 0; i < 6; i++) {
            l[113 + i] = "Make %1 " + shapes[i] + " shapes";   // goal types 0..5
        }
        l[119] = "Make every shape %1 times";                  // goal type 6
        // Goal type 7 + c reads label 120 + c. The level table built by ResourceGenerator only
        // uses colours 0..3, that is 120..123.
        String[] colours = {"red", "blue", "green", "yellow", "purple", "orange"};
        for (int i = 0; i < 6; i++) {
            l[120 + i] = "Clear %1 " + colours[i] + " gems";   // goal types 7..12
        }
        l[126] = "Survive %1 ms";                              // 13
        l[127] = "Place %1 pieces";                            // 14
        l[128] = "Score %1";                                   // 15
        l[129] = "Beat %1";                                    // 16, second mode
        l[130] = "New high score!";
        l[131] = "Achievement unlocked!";
        l[132] = "Bonus!";                                     // drawOverlay id 0..5
        // The loop starts at 1 because 132 is the plain "Bonus!" of overlay id 0. Ids 1..5 take
        // the first five shapes, e.g. l[133] = "Line shape!" and l[137] = "U shape!", so "square"
        // gets no message.
        for (int i = 1; i < 6; i++) {
            l[132 + i] = capitalise(shapes[i - 1]) + " shape!";
        }
        l[138] = "Cleared %1 of %2";
        l[139] = "Shapes %1 of %2";
        l[140] = "%1 seconds left";
        l[141] = "Pieces %1 of %2";
        l[142] = "Score %1 of %2";
        l[143] = "Bonus %1";
        l[144] = "Shape bonus";
        l[145] = "Big shape bonus";
        l[146] = "Hurry up!";
        l[147] = "Almost there!";
        l[148] = "Chain x%1";
        l[149] = "Combo x%1";
        String[] praise = {"Good", "Great", "Super", "Excellent", "Amazing", "Fantastic", "Superb",
            "Unbelievable"};
        // Fills 150..157; 158 and 159 stay "".
        for (int i = 0; i < 8; i++) {
            l[150 + i] = praise[i] + "!";
        }
        l[160] = "A bomb clears the gems around it.";
        l[161] = "A stone breaks when gems next to it clear.";
        l[162] = "A counter gem clears when its count runs out.";
        l[163] = "A star gem clears every gem of its colour.";
        l[169] = "Bonus level! %1 left.";
        l[171] = "Bonus over\nTotal %1";
        // ---- groups 4 and 5: result screens ----
        l[178] = "Game over";
        l[179] = "Congratulations! You finished every level.";
        return l;
    }

    /**
     * s must be non-empty: charAt(0) throws StringIndexOutOfBoundsException on "".
     */
    private static String capitalise(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
