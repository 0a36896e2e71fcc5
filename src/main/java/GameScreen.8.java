import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] intPool;
    private static int frameCount;
    //PNG end chunk tag
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static boolean loaded;
    private static int frameDelay;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics bufferGraphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int lastTime;
    private static int currentTime;
    private static int deltaTime;
    private static int elapsed;
    private static byte[] progressFlags;
    private static int[] tuning;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    private static String[] texts = new String[180];
    private static boolean pointerPressed;
    private static int menuIndex;
    private static boolean[] settings = new boolean[75];
    private static boolean needsRepaint;
    private static boolean gameOver;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int itemHeight;
    private static int scrollOffset;
    private static int scrollMax;
    private static int pendingMenu;
    private static int[] levelThresholds;
    private static int languageIndex;
    private static int totalScore;
    private static byte stageGroup;
    private static byte stageLevel;
    private static byte rewardLevel;
    private static byte rewardsLeft;
    private static byte rewardProgress;
    private static int gameMode;
    private static boolean showBanner;
    private static boolean returnToMenu;
    private static byte scoreKind;
    private static int[] records;
    private static int slideOffset;
    private static boolean finished;
    //level goal
    private static int goalType;
    private static int goalTarget;
    private static int goalProgress;
    private static int thresholdIndex;
    private static int goalColor;
    //state machine
    private static int state;
    private static int nextState;
    //fall speed
    private static int baseSpeedLevel;
    private static int speedLevel;
    private static int tickAccumulator;
    private static int colorTimer;
    //score
    private static int score;
    private static int displayedScore;
    private static int scoreGap;
    private static boolean specialActive;
    private static boolean boardSettled;
    private static int stateTimer;
    private static boolean pendingRefresh;
    private static int hintTimer;
    private static short speedCounter;
    private static int rewardTimer;
    private static int[] messageQueue;
    private static int pauseState;
    private static short fallingCount;
    private static boolean goalChanged;
    //touch aux
    private static boolean moved;
    private static boolean dragDropped;
    private static int dragY;
    private static int[] groupIds;
    private static byte[] colorPool;
    private static int activeCell;
    private static boolean respawnPending;
    //board cells
    private static int[] cellOffsetY;
    private static int[] cellOffsetX;
    private static int[] cellTimer;
    private static byte[] cellColor;
    private static int[] cellDelay;
    private static int[] cellState;
    private static int colorCount;
    private static int landTimer;
    private static int[] cellSpecial;
    private static byte blastCount;
    private static boolean achievementUnlocked;
    private static int bannerTimer;
    private static byte[] popups;
    private static byte[] effects;
    private static int cellSize;
    private static int particleCount;

    /**
     * Runs one frame and returns false only once the game has ended (finished set, or the
     * game-over branch below), so the caller can stop its loop. State 11 only refreshes and
     * repaints and never reads input.
     */
    private static boolean update()
    {
        if (finished) {
            return false;
        }
        if (state == 11) {
            if (pendingRefresh) {
                refresh();
                pendingRefresh = false;
            }
            needsRepaint = true;
            return true;
        }
        updateInput();
        // While pauseState is 1 no board logic runs; only effects, particles and the timed sounds
        // keep going, so the board stays frozen but the screen keeps animating.
        if (pauseState == 1) {
            if (state != 4 && state != 10 && state != 6) {
                if (state == 2 && particleCount > 0) {
                    updateParticles();
                }
            } else {
                updateEffects();
                if (stateTimer >= 0 && (stateTimer += deltaTime) >= tuning[51]) {
                    stopSounds();
                    playSound(12, 200, 0, false);
                    stateTimer = -1;
                }
                if (particleCount > 0) {
                    updateParticles();
                }
            }
            // The hint sound fires once on the very first level while message 112 is showing;
            // setting hintTimer to -1 stops it from repeating.
            if (stageGroup == 0 && stageLevel == 0 && messageQueue[0] == 112 && hintTimer > -1 && (hintTimer += deltaTime) > tuning[46]) {
                playSound(5, 200, 0, false);
                hintTimer = -1;
            }
            needsRepaint = true;
            return true;
        }
        if (state == 0) {
            // bannerTimer works as a two-phase countdown: it is set to 1000, then goes through the
            // 1000-500 phase and the 500-0 phase. A value of -1 skips the banner entirely.
            if (bannerTimer == -1) {
                bannerTimer = 0;
                setState(1);
            }
            if (bannerTimer > 500) {
                if ((bannerTimer -= deltaTime) <= 500) {
                    bannerTimer = 500;
                    if (stageLevel < 9) {
                        showBanner = true;
                    } else {
                        showBanner = false;
                    }
                    setState(1);
                }
            } else if (bannerTimer > 0) {
                if ((bannerTimer -= deltaTime) <= 0) {
                    bannerTimer = 0;
                    showBanner = false;
                    setState(1);
                }
            } else if (stageLevel != 0) {
                bannerTimer = 1000;
            } else {
                setState(1);
            }
        } else if (state == 8) {
            // The slide offset grows linearly over one second and is stored with 8 fraction bits,
            // e.g. 500 ms on a 240-pixel-wide screen gives 120 << 8.
            slideOffset = (bannerTimer += deltaTime) * screenWidth / 1000 << 8;
            if (bannerTimer >= 1000) {
                bannerTimer = 0;
                showBanner = false;
                setState(1);
                slideOffset = 0;
            }
        } else if (state == 1) {
            // Drop-in animation: each cell waits out its cellDelay, then rises from a negative
            // offset to 0. fallingCount counts the cells still moving and never goes below zero.
            if (fallingCount > 0) {
                for (byte cell = 0; cell < 80; cell++) {
                    if (cellColor[cell] != -1) {
                        if (cellDelay[cell] == 0) {
                            if (cellOffsetY[cell] < 0) {
                                cellOffsetY[cell] += 180 * cellSize * deltaTime;
                                if (cellOffsetY[cell] >= 0) {
                                    cellOffsetY[cell] = 0;
                                    short remaining = 0;
                                    if (fallingCount > 0) {
                                        remaining = (short) (fallingCount - 1);
                                    }
                                    fallingCount = remaining;
                                }
                            }
                        } else {
                            cellDelay[cell] -= deltaTime;
                            if (cellDelay[cell] < 0) {
                                cellDelay[cell] = 0;
                            }
                        }
                        // Particles trail a cell only during the last stretch of its fall, when
                        // its offset is above minus screenHeight/16 pixels in 12-bit fixed point.
                        if (cellOffsetY[cell] < 0 && cellOffsetY[cell] > -(screenHeight >> 4) << 12) {
                            // Board origin: the 8-column grid is centred horizontally, and the 10
                            // rows are centred vertically in the space left after 102 pixels of
                            // bars, then shifted down 49. For example, a 320-pixel-high screen
                            // with cellSize 20 gives top = (320 - 200 - 102) / 2 + 49 = 58.
                            spawnParticles(2, 1, (screenWidth >> 1) - 8 * cellSize / 2 + cell % 8 * cellSize, (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + cell / 8 * cellSize,
                                    cellSize, cellSize, 3);
                        }
                        if (fallingCount == 0) {
                            cellOffsetY[cell] = 0;
                            cellOffsetX[cell] = 0;
                            cellDelay[cell] = 0;
                        }
                    }
                }
                if (fallingCount == 0) {
                    setState(2);
                }
            } else {
                setState(2);
            }
            updateParticles();
        } else if (state == 2) {
            if (goalType == 13 && goalProgress < goalTarget) {
                goalProgress += deltaTime;
                goalChanged = true;
            }
            // Play only advances when no popup or effect is queued in slot 0, so messages block
            // the board.
            if (popups[0] == -1 && effects[0] == -1) {
                //frame step capped at 150 ms
                int step = deltaTime > 150 ? 150 : deltaTime;
                tickAccumulator += step;
                // This reward timer counts only capped play time; 300000 ms is five minutes. The
                // final level of the last group never awards it.
                if (gameMode == 0 && rewardLevel > 0 && rewardsLeft > 0 && (stageGroup != 5 || stageLevel != 9) && (rewardTimer += step) >= 300000) {
                    rewardProgress = 0;
                    rewardTimer = -1;
                    showMessage(169);
                    rewardsLeft--;
                }
                if (scoreGap == 0 && displayedScore < score) {
                    scoreGap = score - displayedScore;
                } else if (scoreGap > 0) {
                    //count up faster the larger the gap
                    int speed = 1;
                    for (int gap = scoreGap; gap > 0; gap -= 1000) {
                        speed++;
                    }
                    if ((displayedScore += step * speed) >= score) {
                        displayedScore = score;
                        scoreGap = 0;
                    }
                }
                // landTimer starts at 1 when the active piece lands in the top row. If it is still
                // blocking there after 2 s, the game ends (state 5), unless other cells are still
                // clearing or the piece is a special of kind 0 or 1.
                if (landTimer > 0 && (landTimer += deltaTime) > 2000 && activeCell > -1 && cellState[activeCell] == 4) {
                    checkMatches();
                    int busy = 0;
                    if (cellSpecial[activeCell] != 0 && cellSpecial[activeCell] != 1) {
                        for (byte cell = 0; cell < 80; cell++) {
                            if (cellState[cell] == 5 || cellState[cell] == 6 || cellState[cell] == 7) {
                                landTimer = 0;
                                busy = 1;
                                break;
                            }
                        }
                    } else {
                        busy = 1;
                    }
                    if (busy == 0) {
                        nextState = 5;
                    } else {
                        landTimer = 0;
                    }
                }
                if (gameMode == 1) {
                    // In mode 1 one more colour is added every 60 s of play, up to 11. After that,
                    // colorTimer stays at -1.
                    if (colorTimer > -1 && (colorTimer += step) >= 60000) {
                        if (++colorCount > 11) {
                            colorCount = 11;
                            colorTimer = -1;
                        } else {
                            colorTimer = 0;
                        }
                    }
                    // When the score passes the current threshold, goalProgress and goalTarget are
                    // rebased to the band between the new threshold and the one above it. Index 0
                    // means the top band, which gets the effect but no new band.
                    if (thresholdIndex > 0 && goalProgress > goalTarget) {
                        if ((thresholdIndex = findThreshold(0, score)) > 0) {
                            int upper = levelThresholds[thresholdIndex - 1];
                            int lower = levelThresholds[thresholdIndex];
                            goalProgress = score - lower;
                            goalTarget = upper - lower;
                            for (byte slot = 0; slot < effects.length; slot++) {
                                if (effects[slot] == -1) {
                                    effects[slot] = 20;
                                    showEffect(3);
                                    break;
                                }
                            }
                        }
                        if (thresholdIndex == 0) {
                            for (byte slot = 0; slot < effects.length; slot++) {
                                if (effects[slot] == -1) {
                                    effects[slot] = 20;
                                    showEffect(3);
                                    break;
                                }
                            }
                        }
                    }
                }
                //fixed 15 ms logic ticks
                while (tickAccumulator > 15) {
                    updateCells();
                    checkGoal();
                    if (specialActive) {
                        updateSpecial();
                    }
                    updateChains();
                    // State changes requested during a tick are applied between ticks, so the next
                    // tick already runs in the new state.
                    if (state != nextState) {
                        setState(nextState);
                    }
                    tickAccumulator -= 15;
                }
                if (pointerPressed) {
                    int x = pointerX;
                    int y = pointerY;
                    if (x > (screenWidth >> 1) - 8 * cellSize / 2 && x < (screenWidth >> 1) - 8 * cellSize / 2 + 8 * cellSize
                            && y > (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 && y < (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + 10 * cellSize) {
                        // Column of the pointer inside the board. The active piece moves at most
                        // one column per frame toward it.
                        int column = (x - ((screenWidth >> 1) - 8 * cellSize / 2)) / cellSize;
                        int activeColumn;
                        if ((activeColumn = activeCell % 8) > column) {
                            moved = true;
                            moveCell(activeCell, 0);
                        } else if (activeColumn < column) {
                            moved = true;
                            moveCell(activeCell, 1);
                        }
                    }
                    // Dragging down by more than one cell drops the piece once. Another drop needs
                    // the pointer to go back up by more than a cell first; dragY follows the
                    // pointer downward so the reset is measured from its lowest point.
                    if (!dragDropped && y > dragY + cellSize) {
                        dropActive();
                        dragY = y;
                        moved = true;
                        dragDropped = true;
                    } else if (y < dragY - cellSize) {
                        dragY = y;
                        dragDropped = false;
                    }
                    if (dragDropped && y > dragY) {
                        dragY = y;
                    }
                }
            }
        } else if (state == 5) {
            stateTimer += deltaTime;
            updateEffects();
            if (stateTimer >= 2000) {
                setState(6);
            }
        } else if (state != 3 && state != 9) {
            if (state != 4 && state != 10) {
                if (state == 7) {
                    stopSounds();
                    playSound(4, 200, 0, false);
                    scoreKind = 1;
                    submitScore(totalScore);
                    saveProgress();
                    returnToMenu = true;
                    int menu = 13;
                    pendingMenu = 13;
                    finished = true;
                } else if (state == 6 && effects[0] == -1 && messageQueue[0] == -1) {
                    stopSounds();
                    playSound(4, 200, 0, false);
                    if (gameMode == 1) {
                        scoreKind = 0;
                        submitScore(score);
                    } else {
                        scoreKind = 1;
                        submitScore(totalScore + score);
                    }
                    returnToMenu = true;
                    int menu = 13;
                    pendingMenu = 13;
                    finished = true;
                    gameOver = true;
                    return false;
                }
            } else if (effects[0] == -1 && messageQueue[0] == -1) {
                //advance to the next level, or finish after the last one
                if (++stageLevel >= 10) {
                    if (++stageGroup >= 6) {
                        stageGroup = 5;
                        stageLevel = 9;
                        finishGame(false);
                        return true;
                    }
                    stageLevel = 0;
                }
                loadLevel(stageGroup, stageLevel, true);
                return true;
            }
        } else {
            // States 3 and 9 are shown for 1.5 s, then move on to 4 and 10 respectively.
            stateTimer += deltaTime;
            updateEffects();
            if (stateTimer > 1500) {
                stateTimer = 0;
                if (state == 3) {
                    setState(4);
                } else {
                    setState(10);
                }
            }
        }
        updateParticles();
        updateHud();
        if (pendingRefresh) {
            refresh();
            pendingRefresh = false;
        }
        needsRepaint = true;
        return true;
    }

    /**
     * Raises the fall speed, or requests the level-complete state 3 once the goal is met in mode
     * 0. Goal type 14 also needs the whole board to be settled first.
     */
    private static void checkGoal()
    {
        if (gameMode != 0 || goalProgress < goalTarget) {
            int quarter = 0;
            if (goalType == 16) {
                // Goal type 16 ignores quarters and adds one speed level for every 6 counted
                // events.
                if (speedCounter >= 6) {
                    speedLevel++;
                    speedCounter = 0;
                }
                return;
            }
            //speed up as the goal progress passes each quarter
            for (; quarter < 4; quarter++) {
                if (goalProgress <= quarter * (goalTarget / 4)) {
                    if (speedLevel < baseSpeedLevel + quarter) {
                        speedLevel = baseSpeedLevel + quarter;
                    }
                    return;
                }
            }
            return;
        }
        if (goalType != 14) {
            nextState = 3;
            return;
        }
        if (boardSettled) {
            nextState = 3;
        }
    }

    /**
     * Advances every cell by one 15 ms tick. Offsets are in 12-bit fixed point, and a cell moves
     * one row through moveCell each time its offset reaches 0.
     */
    private static void updateCells()
    {
        boardSettled = true;
        int slowSpeed = (17 + speedLevel * 10) * cellSize;
        int fastSpeed = (733 + speedLevel * 10) * cellSize;
        if (slowSpeed > fastSpeed) {
            fastSpeed = slowSpeed;
        }
        //walk the 8x10 board from the bottom
        for (int cell = 79; cell >= 0; cell--) {
            if (cellColor[cell] > -1) {
                if (cellState[cell] != 4) {
                    boardSettled = false;
                    if (landTimer > 0 && cell == activeCell) {
                        landTimer = 0;
                    }
                }
                // States 1 and 2 fall slowly and quickly. State 5 is removed after 200 ms, state 6
                // after 600 ms, and state 4 is settled.
                if (cellState[cell] != 1 && cellState[cell] != 2 && cellState[cell] != 3) {
                    if (cellState[cell] == 5) {
                        cellTimer[cell] += 15;
                        if (cellTimer[cell] > 200) {
                            cellTimer[cell] = 0;
                            removeCell(cell);
                        }
                    } else if (cellState[cell] == 6) {
                        cellTimer[cell] += 15;
                        if (cellTimer[cell] > 600) {
                            removeCell(cell);
                            spawnParticles(2, 2, (screenWidth >> 1) - 8 * cellSize / 2 + cell % 8 * cellSize, (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + cell / 8 * cellSize,
                                    cellSize, cellSize, 3);
                        }
                    } else if (cellState[cell] == 4) {
                        if (cellSpecial[cell] == -1 && cellTimer[cell] > 0) {
                            cellTimer[cell] -= 15;
                            if (cellTimer[cell] < 0) {
                                cellTimer[cell] = 0;
                            }
                        }
                        if (landTimer > 0 && cell == activeCell && cell + 8 < 80 && cellColor[cell + 8] == -1) {
                            landTimer = 0;
                            setCellState(activeCell, 1, false);
                        }
                    }
                } else {
                    if (groupIds[cell] > -1) {
                        // All lower-indexed cells sharing the group id take this cell's offset, so
                        // a linked group falls as one piece.
                        for (int other = cell - 1; other >= 0; other--) {
                            if (groupIds[other] == groupIds[cell]) {
                                cellOffsetY[other] = cellOffsetY[cell];
                            }
                        }
                    }
                    if (cellState[cell] == 1) {
                        cellOffsetY[cell] += slowSpeed;
                    } else {
                        cellOffsetY[cell] += fastSpeed;
                    }
                    if (cellOffsetY[cell] >= 0) {
                        // Crossing 0 moves the cell down one row and rewinds the offset by one
                        // cell height so the motion stays continuous.
                        cellOffsetY[cell] = cellOffsetY[cell] - (cellSize << 12);
                        int moveResult;
                        // Result 4 means the cell has landed. If the active piece lands in the top
                        // row, the game-over timer starts; anywhere lower, a new piece is
                        // requested.
                        if ((moveResult = moveCell(cell, 2)) == 4) {
                            setCellState(cell, moveResult, true);
                            if (cell == activeCell) {
                                if (activeCell < 8) {
                                    landTimer = 1;
                                } else {
                                    respawnPending = true;
                                }
                            }
                        } else if (cell == activeCell) {
                            activeCell += 8;
                        }
                    }
                    if (goalType == 13 && cellState[cell] == 2) {
                        goalProgress += 45;
                    }
                }
                if (cellSpecial[cell] > -1) {
                    int special = cell;
                    if (landTimer <= 0 || special != activeCell) {
                        if (cellState[special] == 2 || cellState[special] == 1) {
                            if (cellTimer[special] <= 0) {
                                spawnParticles(4, 1, (screenWidth >> 1) - 8 * cellSize / 2 + special % 8 * cellSize + (cellOffsetX[special] >> 12),
                                        (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + special / 8 * cellSize + (cellOffsetY[special] >> 12), cellSize, 1, 3);
                                cellTimer[special] = 31;
                            } else {
                                cellTimer[special] -= 15;
                            }
                        }
                        switch (cellSpecial[special]) {
                            case 0:
                                //blast the eight neighbours
                                if (cellState[special] != 1 && cellState[special] != 2 && cellState[special] != 0 && cellState[special] != 6) {
                                    blastCount = 0;
                                    int column = special % 8;
                                    blastCell(special - 8);
                                    // The column checks keep the diagonal and side neighbours from
                                    // wrapping into the next row.
                                    if (column + 1 < 8) {
                                        blastCell(special + 1);
                                    }
                                    if (column - 1 >= 0) {
                                        blastCell(special - 1);
                                    }
                                    blastCell(special + 8);
                                    if (column - 1 >= 0) {
                                        blastCell(special - 1 - 8);
                                    }
                                    if (column + 1 < 8) {
                                        blastCell(special + 1 - 8);
                                    }
                                    if (column - 1 >= 0) {
                                        blastCell(special - 1 + 8);
                                    }
                                    if (column + 1 < 8) {
                                        blastCell(special + 1 + 8);
                                    }
                                    setCellState(special, 6, false);
                                }
                                break;
                            case 1:
                                //clear every settled cell of the same colour
                                if (cellState[special] != 1 && cellState[special] != 2 && cellState[special] != 0) {
                                    int cleared = 0;
                                    for (int other = 79; other >= 0; other--) {
                                        if (cellColor[other] == cellColor[special] && cellState[other] == 4 && cellSpecial[other] != 2) {
                                            setCellState(other, 5, false);
                                            cleared++;
                                        }
                                    }
                                    // Achievement check for colour 4: the special must clear more
                                    // cells than the stored record.
                                    if (cellColor[special] == 4 && progressFlags[16] == 0 && cleared > records[12]) {
                                        achievementUnlocked = true;
                                    }
                                    addScore(cleared * 62);
                                    if (goalType >= 7 && goalType <= 12 && cellColor[special] == goalColor && (goalProgress += cleared) >= goalTarget) {
                                        goalProgress = goalTarget;
                                    }
                                    setCellState(special, 6, true);
                                }
                                break;
                            case 3:
                                if (cellState[special] == 5) {
                                    setCellState(special, 6, true);
                                    addScore(2000);
                                    break;
                                }
                                if (cellState[special] == 1) {
                                    cellDelay[special] = 5;
                                    break;
                                }
                                if (cellState[special] == 4 && cellDelay[special] <= 0) {
                                    cellDelay[special] = 0;
                                    // Special kind 3 turns back into an ordinary cell with a
                                    // random colour from the current pool once it has settled, and
                                    // matches are rechecked.
                                    cellColor[special] = colorPool[nextRandom() % colorCount];
                                    cellSpecial[special] = -1;
                                    checkMatches();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (groupIds[cell] > -1) {
                    //drop the group id when no linked neighbour shares it
                    int linked = 0;
                    short mask;
                    // Mask bits as used here: 8 is left, 2 is right, 1 is above and 4 is below.
                    if (((mask = neighborMask(cell)) & 8) != 0 && groupIds[cell - 1] == groupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0 && (mask & 2) != 0 && groupIds[cell + 1] == groupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0 && (mask & 1) != 0 && groupIds[cell - 8] == groupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0 && (mask & 4) != 0 && groupIds[cell + 8] == groupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0) {
                        groupIds[cell] = -1;
                    }
                }
            } else if (cell == activeCell) {
                spawnPiece();
            }
        }
        if (landTimer == 0 && respawnPending) {
            int blocked = 0;
            // A new piece waits until nothing in the top two rows is still moving.
            for (int cell = 0; cell < 16; cell++) {
                if (cellColor[cell] > -1 && cellState[cell] != 4 && cellState[cell] != 5 && cellState[cell] != 6) {
                    blocked = 1;
                    break;
                }
            }
            if (blocked == 0) {
                // Moves the active index to the top row of its column. For example, 27 becomes 3.
                if ((activeCell -= activeCell / 8 << 3) < 0) {
                    activeCell = 0;
                }
                if (cellColor[activeCell] > -1) {
                    int columnState = 0;
                    // Scans down the column: if a cell is clearing (state 5), the function retries
                    // later; if any cell is not settled, the piece falls; if every cell is
                    // settled, the piece is settled in place.
                    for (int below = activeCell; below < 80; below += 8) {
                        if (cellState[below] == 5) {
                            columnState = 1;
                            break;
                        }
                        if (cellState[below] != 4) {
                            columnState = 2;
                            break;
                        }
                    }
                    if (columnState == 0) {
                        respawnPending = false;
                        setCellState(activeCell, 4, false);
                        return;
                    }
                    if (columnState == 1) {
                        respawnPending = true;
                        return;
                    }
                    setCellState(activeCell, 1, false);
                    respawnPending = false;
                    return;
                }
                respawnPending = false;
                spawnPiece();
            }
            return;
        }
    }
}
