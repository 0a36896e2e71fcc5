import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pngTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int tickCount;
    private static boolean paused;
    private static int gameState;
    private static int progress = 0;
    private static int progressMax = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int heldKey = -1;
    private static int repeatKey = -1;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragLastX;
    private static int dragLastY;
    private static int dragState;
    private static int currentTime;
    private static int lastTime;
    private static int frameTime;
    private static boolean showClippedArrows;
    private static int cursorFrame;
    private static int cursorTimer;
    private static int[] clipBounds = new int[4];
    private static byte[] settings;
    private static short[] data;
    private static int[] extraData;
    private static boolean hideControls;
    private static int pointerX;
    private static int pointerY;
    private static String[] labels = new String[180];
    private static boolean[] flags = new boolean[20];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameRunning;
    private static boolean pauseOverlay;
    private static GameScreen instance;
    private static boolean menuDrawn;
    private static boolean splashVisible;
    private static boolean showInfoText;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int selection;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int scrollTop;
    private static int textPage;
    private static int visibleRows;
    private static int cursorY;
    private static int cursorX;
    private static int scoreTable;
    private static int[] highScores;
    private static String[] highNames;
    private static int scrollPos;
    private static int scrollStart;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDelta;
    private static int scrollVelocity;
    private static int scrollAccum;
    private static int pendingMode;
    private static int savedMode;
    private static String activeText;
    private static short[] lineTops = new short[300];
    private static int lineCount;
    private static int overlayTop;
    private static int infoTextX;
    private static int infoTextY;
    private static int currentLine;
    private static int splashTimer;

    // Menu items are stored as 4 shorts from offset 1800: kind, value, state (0 enabled, 1 disabled, 2 hidden), label.
    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = data[menuId + 1785];
        menuType = data[menuOffset + 1711];
        menuParam = data[1711 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        setPendingMode(0, false);
        int rowHeight = fontHeight(3);
        visibleRows = (screenHeight - 1 - fontHeight(4) - (119 + (screenHeight >> 5))) / rowHeight;
        // Moves the window so the restored selection stays visible; scrollTop was just reset to 0,
        // so only the second loop can run.
        while (scrollTop > selection) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selection) {
            scrollTop++;
        }
        if (menuType == 0) {
            int firstEnabled = -1;
            // Slot 2 of the menu record holds the number of item slots that follow from slot 3; -1
            // marks an empty slot and hidden items are left out.
            for (int i = 3; i < data[1711 + (menuOffset + 2)] + 3; i++) {
                short item;
                if ((item = data[1711 + (menuOffset + i)]) != -1 && data[1800 + ((item << 2) + 2)] != 2) {
                    menuItems[itemCount] = item;
                    if (firstEnabled == -1 && data[1800 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // When the remembered selection points at a disabled item, it moves to the first
            // enabled one; it stays put if none is enabled.
            if (data[1800 + ((menuItems[selection] << 2) + 2)] != 0 && firstEnabled > -1) {
                selection = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = data[1711 + (menuOffset + 2)];
            short textId = data[1711 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = labels[textId];
                    if (menuId == 3) {
                        // Menu 3 gets an extra paragraph from label 92 appended after its own
                        // text.
                        text = new StringBuffer().append(text).append("\n\n").append(labels[92]).toString();
                    }
                    break;
                case 2:
                    // Source 2 shows a high-score table; ids from 256 up leave the text empty.
                    if (textId < 256) {
                        text = formatHighScores(textId);
                    }
                    break;
                default:
                    break;
            }
            layoutText(3, text, screenWidth >> 5, 119 + (screenHeight >> 5),
                    screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - fontHeight(4) - (119 + (screenHeight >> 5)), 0, 0, 0, false);
            setPendingMode(-1, false);
            textPage = 0;
            // A text page counts as a single item.
            itemCount++;
        } else if (menuType == 2) {
            if (menuId == 13) {
                resumeGame();
            } else if (menuId == 12) {
                splashTimer = 0;
                openSplash();
            } else if (menuId == 14) {
                layoutText(3, labels[103], screenWidth >> 5, 119 + (screenHeight >> 5),
                        screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                        screenHeight - 1 - fontHeight(4) - (119 + (screenHeight >> 5)), 0, 0, 8, true);
                setPendingMode(-1, true);
            }
        }
        updateCursor();
    }

    /**
     * selectionStack keeps the cursor of each level so popMenu can restore it. The stacks hold
     * five levels, so the depth must stay within 0..4.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selection;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selection = 0;
        buildMenu();
    }

    private static void popMenu() {
        // Needs menuDepth >= 1; popping from the root would index -1.
        menuDepth--;
        selection = selectionStack[menuDepth];
        buildMenu();
    }

    // Areas: 0 left arrow, 1 right arrow, 2 upper soft key half, 3 lower soft key half.
    private static boolean isTouched(int area) {
        boolean leftArrow = false;
        boolean rightArrow = false;
        boolean upperHalf = false;
        boolean lowerHalf = false;
        if (menuParam != -1) {
            int item = menuItems[selection];
            short kind = data[1800 + (item << 2)];
            if (pointerY <= screenHeight - 1 - fontHeight(4) && (kind == 5 || kind == 6)) {
                int labelWidth = stringWidth(3,
                        new StringBuffer().append(labels[data[1800 + ((item << 2) + 3)]]).append(kind == 5 ? " : " : "")
                        .toString());
                int barWidth = 1;
                if (kind == 5) {
                    barWidth = screenWidth >> 2;
                }
                // Half the width of the label plus bar plus margin; for a kind 6 row the bar
                // counts as 1 px.
                int halfWidth = labelWidth + barWidth + 2 + (screenWidth >> 6) >> 1;
                int x = pointerX;
                // An arrow is hit within one half row height outside the value area; the
                // screen-edge term also catches arrows clamped onto the edge when the row is wider
                // than the screen.
                if ((x < (screenWidth >> 1) - halfWidth || x < fontHeight(3) + 1 >> 1)
                        && x >= (screenWidth >> 1) - halfWidth - (fontHeight(3) + 1 >> 1)) {
                    leftArrow = true;
                }
                if ((x > (screenWidth >> 1) + halfWidth || x > screenWidth - (fontHeight(3) + 1 >> 1))
                        && x <= (screenWidth >> 1) + halfWidth + (fontHeight(3) + 1 >> 1)) {
                    rightArrow = true;
                }
            }
        }
        // The centre hit box is one row height wide, centred in the soft-key bar; a touch exactly
        // on the middle line counts as neither half.
        if (pointerY > screenHeight - 1 - fontHeight(4) && pointerX > (screenWidth >> 1) - (fontHeight(3) >> 1)
                && pointerX < (screenWidth >> 1) + (fontHeight(3) >> 1)) {
            if (pointerY < screenHeight - 1 - fontHeight(4) + (fontHeight(3) >> 1)) {
                upperHalf = true;
            }
            if (pointerY > screenHeight - 1 - fontHeight(4) + (fontHeight(3) >> 1)) {
                lowerHalf = true;
            }
        }
        if (area == 0 && leftArrow) {
            return true;
        }
        if (area == 1 && rightArrow) {
            return true;
        }
        if (area == 2 && upperHalf) {
            return true;
        }
        if (area == 3 && lowerHalf) {
            return true;
        }
        return false;
    }

    private static void updateCursor() {
        if (menuType == 0) {
            int rowHeight = fontHeight(3);
            // cursorY is the top of the selected row relative to the visible window; -1 means no
            // cursor, used for text pages and the info text.
            cursorY = 119 + (screenHeight >> 5) + (selection - scrollTop) * rowHeight;
        } else {
            cursorY = -1;
        }
        if (showInfoText) {
            cursorY = -1;
        }
    }

    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (hideControls) {
            return;
        }
        if (canScrollUp) {
            // During the in-game pause overlay, the up arrow sits just above the overlay rather
            // than at the top of the list.
            if (gameRunning && pauseOverlay) {
                drawSprite(2, screenWidth >> 1, overlayTop - 8, 33, 5);
            } else {
                drawSprite(2, screenWidth >> 1, 119 + (screenHeight >> 5), 33, 5);
            }
        }
        if (canScrollDown) {
            drawSprite(2, screenWidth >> 1, screenHeight - 2, 33, 0);
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (hideControls) {
            return;
        }
        boolean leftPressed = false;
        boolean rightPressed = false;
        // A touch in the bar further than one row height left or right of the centre highlights
        // that soft key; the middle band belongs to isTouched.
        if (pointerY > screenHeight - 1 - fontHeight(4) && pointerY < screenHeight) {
            if (pointerX < (screenWidth >> 1) - fontHeight(3)) {
                leftPressed = true;
            } else if (pointerX > (screenWidth >> 1) + fontHeight(3)) {
                rightPressed = true;
            }
        }
        graphics.setColor(15592080);
        if (leftPressed) {
            graphics.setColor(16777215);
        }
        if (leftLabel != -1) {
            drawString(4, labels[leftLabel], screenWidth >> 6, screenHeight - 1 - fontHeight(4), 20);
        }
        graphics.setColor(15592080);
        if (rightPressed) {
            graphics.setColor(16777215);
        }
        if (rightLabel != -1) {
            drawString(4, labels[rightLabel], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(4), 24);
        }
    }

    private static void paintMenu() {
        setClip(0, 0, screenWidth, screenHeight);
        if (showInfoText) {
            drawBackground();
            int textY = infoTextY;
            graphics.setColor(11184810);
            drawTextPage(3, infoTextX, textY, scrollPos >> 10);
            boolean canScrollUp = false;
            if (currentLine > 0 || scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (currentLine < lineCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(2, 3);
            return;
        }
        if (splashVisible) {
            if (splashTimer < 2000) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(512, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else if (splashTimer < 4000) {
                for (int x = 0; x < screenWidth; x += 67) {
                    drawSprite(515, x, screenHeight, 36, 0);
                }
                for (int y = screenHeight - 224; y >= 0; y -= 112) {
                    for (int x = 0; x < screenWidth; x += 67) {
                        drawSprite(514, x, y, 36, 0);
                    }
                }
                drawSprite(513, screenWidth >> 1, screenHeight >> 1, 3, 0);
            }
            // The splash shows one image for 2 s, then a tiled screen until 4 s, then nothing
            // until 6 s, when it closes itself.
            if (splashTimer >= 6000) {
                splashTimer = 0;
                // Leaves the splash by simulating the key stored in the data table.
                instance.keyPressed(data[10] - 10);
            } else {
                splashTimer += frameTime;
            }
            drawSoftKeys(89, -1);
            return;
        }
        menuDrawn = true;
        drawBackground();
        int rowY = 119 + (screenHeight >> 5);
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // The right soft key is back in submenus, otherwise depends on whether a game is running.
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (gameRunning) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0:
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int itemBase = menuItems[row] << 2;
                    short kind = data[itemBase + 1800];
                    short value = data[1800 + (itemBase + 1)];
                    short state = data[1800 + (itemBase + 2)];
                    short labelId = data[1800 + (itemBase + 3)];
                    String text = labels[labelId];
                    int color = 16053221;
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        // On/off rows show label 10 when the setting byte is 1 and label 11
                        // otherwise.
                        if (settings[value] == 1) {
                            text = new StringBuffer().append(prefix).append(labels[10]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(labels[11]).toString();
                        }
                    }
                    int textX = screenWidth >> 1;
                    if (kind == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int labelWidth;
                        int totalWidth = (labelWidth = stringWidth(3, text)) + (screenWidth >> 2);
                        int barX;
                        // Centres label and bar together: the bar starts at barX right after the
                        // label, and the label is centred at half its width before barX.
                        textX = (barX = (screenWidth >> 1) - (totalWidth >> 1) + labelWidth) - (labelWidth >> 1);
                        // Value 0 refers to the volume, which is stored in settings[2] rather than
                        // settings[0].
                        if (value == 0) {
                            drawVolumeBar(barX, rowY, screenWidth >> 2, fontHeight(3), settings[2]);
                        } else {
                            drawVolumeBar(barX, rowY, screenWidth >> 2, fontHeight(3), settings[value]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == selection) {
                        color = 16777215;
                        if (kind == 4) {
                            leftKey = 7;
                        } else if (kind == 5) {
                            if (value == 0) {
                                int enabled = 0;
                                if (settings[2] != 0) {
                                    enabled = 1;
                                }
                                // The hint is label 10 or 11 depending on whether the value is
                                // nonzero.
                                leftKey = enabled + 10;
                            } else {
                                int enabled = 0;
                                if (settings[value] != 0) {
                                    enabled = 1;
                                }
                                leftKey = enabled + 10;
                            }
                        } else {
                            leftKey = 5;
                        }
                    }
                    graphics.setColor(color);
                    drawString(3, text, textX, rowY, 17);
                    if ((kind == 5 || kind == 6) && row == selection) {
                        int labelWidth = stringWidth(3,
                                new StringBuffer().append(labels[data[1800 + (itemBase + 3)]])
                                .append(kind == 5 ? " : " : "").toString());
                        int barWidth = 1;
                        if (kind == 5) {
                            barWidth = screenWidth >> 2;
                        }
                        int totalWidth = labelWidth + barWidth + 2 + (screenWidth >> 6);
                        if (!hideControls) {
                            int centerY = rowY + (fontHeight(3) >> 1);
                            int halfHeight = fontHeight(3) >> 1;
                            int halfWidth = totalWidth >> 1;
                            int leftX = (screenWidth >> 1) - halfWidth;
                            int rightX = (screenWidth >> 1) + halfWidth;
                            // The arrow width is the half height rounded up to an odd number, so
                            // the triangle tip falls on a whole pixel.
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                                clipped = true;
                            }
                            if (rightX + arrowWidth >= screenWidth) {
                                rightX = screenWidth - arrowWidth;
                                clipped = true;
                            }
                            // Arrows pushed onto the screen edge are drawn only when
                            // showClippedArrows is set.
                            if (!clipped || showClippedArrows) {
                                graphics.setColor(isTouched(0) ? 16777215 : 16053221);
                                fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1,
                                        centerY + halfHeight);
                                graphics.setColor(isTouched(1) ? 16777215 : 16053221);
                                fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1,
                                        centerY + halfHeight);
                            }
                        }
                    }
                    rowY += fontHeight(3);
                }
                if (scrollTop > 0) {
                    canScrollUp = true;
                }
                // More rows lie below when the window does not reach the last item.
                if (scrollTop < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                {
                    graphics.setColor(16053221);
                    drawTextPage(3, screenWidth >> 5, 119 + (screenHeight >> 5), scrollPos >> 10);
                    boolean textCanScrollUp = false;
                    if (currentLine > 0 || scrollPos > 0) {
                        textCanScrollUp = true;
                    }
                    boolean textCanScrollDown = false;
                    if (currentLine < lineCount - 1) {
                        textCanScrollDown = true;
                    }
                    drawScrollArrows(textCanScrollUp, textCanScrollDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                }
            case 2:
                drawMenuScreen(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    // Option 0 is the volume: settings[2] holds it (0..64), settings[0] whether sound is on.
    private static void changeOption(int option, int delta) {
        if (option == 0) {
            byte oldVolume = settings[2];
            // A delta of 100 toggles between mute and full volume 64; steps of 8 wrap around, so
            // 64 + 8 becomes 0 and 0 - 8 becomes 64.
            if (delta == 100) {
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 64;
                }
            } else if (delta > 0) {
                if ((settings[2] += 8) > 64) {
                    settings[2] = 0;
                }
            } else if (delta < 0 && (settings[2] -= 8) < 0) {
                settings[2] = 64;
            }
            if (settings[2] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
                startSound();
            }
            // The sound plays only when the volume crosses to or from zero.
            if (settings[2] == 0 && oldVolume != 0 || settings[2] != 0 && oldVolume == 0) {
                playSound(2);
            }
            setVolume(settings[2]);
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // The segment width is in 8-bit fixed point, so a 60 px bar gives 7 px segments (7.5
        // truncated), each with a 1 px gap.
        int segmentWidth = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            // Level 0..64 maps to 0..8 lit segments; level 8 lights one segment.
            if (level << 3 >> 6 > segment) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(5898248);
            }
            graphics.fillRect(x + segment * (segmentWidth >> 8), y + 1 + (height >> 4) - 1, (segmentWidth >> 8) - 1,
                    height - 2 - (height >> 3));
        }
    }

    private static int getHighScoreRank(int table, int score) {
        if (scoreTable != table || highScores == null) {
            loadHighScores(table);
        }
        for (int rank = 0; rank < 10; rank++) {
            // Scores are kept in descending order; a score must beat an entry, not just equal it,
            // to take its rank. -1 means it missed the top 10.
            if (score > highScores[rank]) {
                return rank;
            }
        }
        return -1;
    }

    private static boolean loadHighScores(int table) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        scoreTable = table;
        byte[] record;
        // The record name is "420" followed by the table number. A record that is present but
        // fails to parse still returns true, leaving partly read values.
        if ((record = readRecord(new StringBuffer("420").append(scoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = dataIn.readInt();
                }
                for (int i = 0; i < highNames.length; i++) {
                    highNames[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        // Without a stored record, the defaults are written out so that later loads find them.
        resetHighScores(table);
        return false;
    }

    private static boolean saveHighScores() {
        // scoreTable < 0 means no table is selected, and nothing is written.
        if (scoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < highNames.length; i++) {
                dataOut.writeUTF(highNames[i]);
            }
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            // The layout is 50 ints followed by 20 UTF strings; it has to match loadHighScores
            // exactly.
            return writeRecord(new StringBuffer("420").append(scoreTable).toString(), record);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetAllHighScores() {
        // Resetting switches scoreTable to each table in turn, so the caller's table is restored
        // afterwards.
        int previousTable = scoreTable;
        for (int table = 0; table < 2; table++) {
            resetHighScores(table);
        }
        scoreTable = previousTable;
    }

    // highScores: 0-9 scores, 10-19 ranks, 20-29 and 40-49 zeroed, 30-39 timestamps in seconds.
    private static void resetHighScores(int table) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        scoreTable = table;
        for (int i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            int defaultScore;
            switch (i) {
                case 0:
                    defaultScore = table == 0 ? 600000 : 2500000;
                    break;
                case 1:
                    defaultScore = table == 0 ? 550000 : 2000000;
                    break;
                case 2:
                    defaultScore = table == 0 ? 500000 : 1600000;
                    break;
                case 3:
                    defaultScore = table == 0 ? 450000 : 1300000;
                    break;
                case 4:
                    defaultScore = table == 0 ? 400000 : 1000000;
                    break;
                case 5:
                    defaultScore = table == 0 ? 300000 : 500000;
                    break;
                case 6:
                    defaultScore = 200000;
                    break;
                case 7:
                    defaultScore = 100000;
                    break;
                case 8:
                    defaultScore = table == 0 ? 80000 : 70000;
                    break;
                case 9:
                    defaultScore = table == 0 ? 30000 : 20000;
                    break;
                default:
                    defaultScore = 10000;
                    break;
            }
            highScores[i] = defaultScore;
            highScores[i + 20] = 0;
            // Default names come from labels 23..32; the second name block, 10..19, is cleared to
            // empty strings.
            highNames[i] = labels[i + 23];
            highScores[i + 40] = 0;
            // Every default entry is stamped with the same current time in whole seconds.
            highScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            highNames[i + 10] = "";
        }
        saveHighScores();
    }

    private static void freeHighScores() {
        if (highScores != null) {
            // Drops the string references before releasing the arrays; the next load or reset
            // allocates them again.
            for (int i = 0; i < 20; i++) {
                highNames[i] = null;
            }
            highScores = null;
            highNames = null;
        }
    }

    private static String formatHighScores(int table) {
        // Unlike getHighScoreRank, this does not check for freed arrays, so highScores must
        // already be allocated when the table matches.
        if (scoreTable != table) {
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append('\u0014');
            buffer.append(highScores[i + 10]);
            buffer.append(' ');
            buffer.append(highNames[i]);
            buffer.append('\u0015');
            buffer.append(highScores[i]);
        }
        return buffer.toString();
    }

    private static boolean isScrollAnimating() {
        boolean animating = false;
        // A scroll is animating while its start time plus duration is ahead of currentTime; a zero
        // duration is never animating.
        if (scrollStartTime + scrollDuration > currentTime) {
            animating = true;
        }
        return animating;
    }

    /**
     * Starts a timed scroll from the current position; setting velocity to 0 stops any fling so
     * the two modes never run together.
     */
    private static void startScroll(int duration, int delta) {
        scrollStart = scrollPos;
        scrollStartTime = currentTime;
        scrollDelta = delta;
        scrollDuration = duration;
        scrollVelocity = 0;
    }

    /**
     * A fling adds to any velocity already running and cancels the pending timed delta.
     */
    private static void flingScroll(int velocity) {
        scrollVelocity += velocity;
        scrollDelta = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        // The upper limit is the top of the last line, so the text can scroll until that line
        // reaches the top; needs lineCount >= 1.
        if (scrollPos > lineTops[lineCount - 1] << 10) {
            scrollPos = lineTops[lineCount - 1] << 10;
        }
    }

    // Scroll position is fixed point (<< 10); eases a timed scroll, or decays a fling in 10 ms steps.
    private static void updateScroll() {
        if (activeText == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
            int elapsed;
            int offset;
            // Ease in-out over the timed scroll: offset is the signed time from the midpoint,
            // distance its size, e.g. duration 400 and elapsed 100 give offset -100, distance 100.
            int distance = (offset = (elapsed = currentTime - scrollStartTime) - (scrollDuration >> 1)) < 0 ? -offset : offset;
            int remaining;
            // Quadratic easing: with half-duration 200 and distance 100, remaining is 100 and
            // eased is 100*100/200 = 50, so shift becomes 150 and is negated before the midpoint.
            int eased = (remaining = (scrollDuration >> 1) - distance) * remaining / (scrollDuration >> 1);
            int shift = (scrollDuration >> 1) - eased;
            if (offset < 0) {
                shift = -shift;
            }
            // Maps elapsed time to eased time in 0..duration; in the example -150 + 200 = 50, so a
            // quarter of the time covers only an eighth of scrollDelta.
            int easedTime = shift + (scrollDuration >> 1);
            // Multiplies before dividing to keep precision; easedTime * scrollDelta must stay
            // within int range.
            scrollPos = scrollStart + easedTime * scrollDelta / scrollDuration;
            return;
        }
        if (scrollVelocity != 0) {
            scrollAccum += frameTime;
            // Each 10 ms step moves by the velocity and then scales it by 920/1024 (about 0.9);
            // once it falls within -9..9 it snaps to 0, so a fling always stops.
            while (scrollAccum > 10) {
                // scrollStart follows the position so that a later non-animated frame, which sets
                // scrollPos = scrollStart + scrollDelta with flingScroll's delta of 0, does not
                // jump back.
                scrollStart = scrollPos += scrollVelocity;
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollAccum -= 10;
            }
        } else {
            scrollPos = scrollStart + scrollDelta;
        }
        // The timed branch returns before this point, so eased positions are neither clamped nor
        // mapped to a line here.
        clampScroll();
        // Finds the line whose top is at or above the pixel offset; reads lineTops[line + 1], so
        // lineTops needs an entry past the last line.
        for (int line = 0; line < lineCount; line++) {
            if (lineTops[line] <= scrollPos >> 10 && lineTops[line + 1] > scrollPos >> 10) {
                currentLine = line;
                return;
            }
        }
    }

    private static void setPendingMode(int mode, boolean save) {
        if (save) {
            savedMode = mode;
        }
        pendingMode = mode;
    }
}
