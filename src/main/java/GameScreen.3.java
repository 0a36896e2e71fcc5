import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixelData;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static boolean resourcesLoaded = false;
    private static int chunkOffset;
    private static int chunkLength;
    private static byte[] resourceBuffer = new byte[126146];
    private static int resourceSize;
    private static int[] resourceOffsets = new int[1403];
    private static int loadStep = 0;
    private static int loadTotal = 0;
    private static Player player;
    private static int volume = 100;
    private static Object[] resourceCache;
    private static boolean soundEnabled = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font mainFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static int cachedColor = -1;
    private static int cachedFont = -1;
    private static int viewX;
    private static int viewY;
    private static int currentTime;
    private static int frameCounter;
    private static int lastTime;
    private static boolean menuChanged;
    private static int menuChangeTime;
    private static int scrollX;
    private static int scrollY;
    private static int[] clipRect = new int[4];
    private static short[] gameData;
    private static boolean showLoading;
    private static int loadingDots;
    private static int pointerX;
    private static int pointerY;
    private static boolean pressedThisFrame;
    private static String[] texts = new String[180];
    private static boolean pendingPress = false;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyStates = new boolean[75];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyEventPending;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean inGameplay;
    private static boolean loading;
    private static boolean initialized;
    private static boolean fullRedraw;
    private static GameScreen instance;
    private static boolean inputBlocked;
    private static boolean splashShown;
    private static boolean listMode;
    private static boolean splashReady;
    private static int[] menuStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int screenMode;
    private static int menuTop;
    private static int menuBottom;
    private static int menuSpacing;
    private static int listIndex;
    private static int listTop;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int scrollSpeed;
    private static int popupFlags;
    private static boolean dragging;
    private static int dragStartOffset;
    private static int dragStartY;
    private static int pageCount;
    private static int listSize;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int textX;
    private static int textY;
    private static int textIndex;
    private static int pageIndex;
    private static int slideOffset;
    private static int baseScore;
    private static byte animStep;
    private static int dialogResult;
    private static boolean confirmPending;
    private static byte optionToggle;
    private static byte sliderValue;
    private static int sliderY;
    private static int transitionOffset;
    private static boolean drawSuspended;
    private static short[] sineTable;
    private static int gameState;
    private static int levelScore;
    private static int elapsedTime;
    private static int[] popupData;
    private static int popupVisible;
    private static int revealCount;
    private static int revealTarget;
    private static boolean hudDirty;
    private static boolean statusDirty;
    private static int baseFrame;
    private static int targetFrame;
    private static int bounceAmount;
    private static int cellSize;

    public final void keyReleased(int keyCode) {
        // key codes are stored shifted by 10 so that negative codes fit the key tables
        boolean tooHigh = false;
        // Codes are stored as keyCode + 10, so only codes from -10 up to 64 fit the 75-entry key
        // tables; anything outside is dropped before it can index past either end.
        if (keyCode + 10 >= 75) {
            tooHigh = true;
        }
        boolean tooLow = false;
        if (keyCode < -10) {
            tooLow = true;
        }
        if (tooHigh | tooLow) {
            return;
        }
        keyEventPending = true;
        // The queue holds 20 entries, and flushing once 19 are waiting keeps the write below in
        // bounds whenever releases pile up faster than frames drain them.
        if (keyQueueSize >= 19) {
            flushInput();
        }
        keyCode += 10;
        keyQueue[keyQueueSize] = keyCode;
        // A false flag marks this entry as a release, so processKeyQueue clears the key state
        // instead of acting on a press.
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Runs once per frame. It replays queued key events in arrival order, so a press and release
     * made within one frame still count as a press followed by a release. The queue is emptied at
     * the end, even when an entry skipped the rest of the loop with continue.
     */
    private static void processKeyQueue() {
        // A pointer press is held back for one frame, so pressedThisFrame is true for exactly one
        // frame per press.
        if (pendingPress) {
            pendingPress = false;
            pressedThisFrame = true;
        } else {
            pressedThisFrame = false;
        }
        for (int index = 0; index < keyQueueSize; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyStates[key] = true;
                // An open popup gets first use of each key. Only a handled scroll key stops the
                // event here; anything else falls through to the menu or game handling below.
                if (popupFlags != 0) {
                    if (popupFlags == 0) {
                        continue;
                    }
                    boolean handled;
                    popupKeys: {
                        if ((popupFlags & 1) == 1) {
                            if (keyMatches(key, 68)) {
                                scrollPopup(4);
                                handled = true;
                                break popupKeys;
                            }
                            if (keyMatches(key, 69)) {
                                scrollPopup(2);
                                handled = true;
                                break popupKeys;
                            }
                        }
                        // Pressing inside the popup records where the drag starts. Presses on the
                        // scroll arrows record the start but leave dragging off, so an arrow tap
                        // never also scrolls by dragging.
                        if ((popupFlags & 2) == 2 && keyMatches(key, 57)) {
                            dragging = false;
                            if (pointerX > popupX && pointerY > popupY && pointerX < popupX + popupWidth
                                    && pointerY < popupY + popupHeight) {
                                if (!touchOnDownArrow() && !touchOnUpArrow()) {
                                    dragging = true;
                                }
                                dragStartOffset = scrollOffset;
                                dragStartY = pointerY;
                            }
                        }
                        handled = false;
                    }
                    if (handled) {
                        continue;
                    }
                }
                if (!inGameplay) {
                    if (!inputBlocked) {
                        if (listMode) {
                            if (keyMatches(key, 131082)) {
                                selectMenuItem(14, 1);
                            }
                            if (keyMatches(key, 131084)) {
                                selectMenuItem(15, 1);
                            }
                            // The list index is clamped at both ends and never wraps.
                            if (keyMatches(key, 68) && --listIndex < 0) {
                                listIndex = 0;
                            }
                            // The index is clamped to listSize - 1 once the increment reaches that
                            // value. If listSize is 0, the index can still end up at -1.
                            if (keyMatches(key, 69) && ++listIndex >= listSize - 1) {
                                listIndex = listSize - 1;
                            }
                        } else if (splashShown) {
                            // Leaving the splash page is possible only after splashReady is set.
                            // The queue is flushed so the key that closed the splash does not act
                            // on the new menu.
                            if (splashReady && keyMatches(key, 131086)) {
                                splashShown = false;
                                setMenu(1);
                                initScreen(1);
                                resetMenu();
                                flushInput();
                            }
                        } else {
                            switch (screenMode) {
                                case 0:
                                    {
                                        int step = 0;
                                        if (keyMatches(key, 68)) {
                                            step = -1;
                                        }
                                        if (keyMatches(key, 69)) {
                                            step = 1;
                                        }
                                        // move on until an item with a zero flag is reached
                                        while (step != 0) {
                                            menuChanged = true;
                                            menuChangeTime = currentTime;
                                            if ((selectedItem += step) < 0) {
                                                selectedItem = itemCount - 1;
                                            }
                                            if (selectedItem >= itemCount) {
                                                selectedItem = 0;
                                            }
                                            if (gameData[1800 + ((menuItems[selectedItem] << 2) + 2)] == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = menuItems[selectedItem];
                                        if (!keyMatches(key, 131082) && !keyMatches(key, 71) && !keyMatches(key, 70)) {
                                            break;
                                        }
                                        // The three keys choose variants 1, 2 and 3 of the same
                                        // item. The first spec listed takes precedence when one
                                        // key matches more than one.
                                        int variant = 1;
                                        if (!keyMatches(key, 131082)) {
                                            if (keyMatches(key, 71)) {
                                                variant = 2;
                                            } else if (keyMatches(key, 70)) {
                                                variant = 3;
                                            }
                                        }
                                        selectMenuItem(item, variant);
                                        break;
                                    }
                                case 2:
                                    {
                                        int menuId = menuStack[menuDepth];
                                        if (menuId == 13) {
                                            // Menu 13 is a two-state toggle. Each key only changes
                                            // the value when it is not already in the target
                                            // state, so applyToggle runs only on a real change.
                                            if (keyMatches(key, 131078)) {
                                                if (optionToggle == 0) {
                                                    optionToggle = 1;
                                                    applyToggle();
                                                }
                                            } else if (keyMatches(key, 131076) && optionToggle == 1) {
                                                optionToggle = 0;
                                                applyToggle();
                                            }
                                            // While a confirm is pending, only the confirm key
                                            // saves and closes. Otherwise the back key does the
                                            // same.
                                            if (confirmPending) {
                                                if (keyMatches(key, 131082)) {
                                                    saveSettings();
                                                    showMenu(0, true);
                                                    confirmPending = false;
                                                }
                                            } else if (keyMatches(key, 131084)) {
                                                saveSettings();
                                                showMenu(0, true);
                                            }
                                        }
                                        if (menuId == 12) {
                                            if (keyMatches(key, 131078)) {
                                                // slideOffset acts as a direction lock. A new step
                                                // is allowed only when the current slide is idle or
                                                // moving the same way, and each step resets it to
                                                // ±200. The value stays within 0 to 19.
                                                if (sliderValue < 19 && slideOffset >= 0) {
                                                    sliderValue++;
                                                    slideOffset = 200;
                                                    applySlider();
                                                }
                                            } else if (keyMatches(key, 131076) && sliderValue > 0 && slideOffset <= 0) {
                                                sliderValue--;
                                                slideOffset = -200;
                                                applySlider();
                                            }
                                            if (keyMatches(key, 131084)) {
                                                saveSettings();
                                                showMenu(0, true);
                                            }
                                        }
                                        if (menuId == 14) {
                                            if (keyMatches(key, 131082)) {
                                                dialogResult = 1;
                                                // inputBlocked stops every menu key until something
                                                // clears it, so a second press cannot reopen the
                                                // dialog while the result is being handled.
                                                inputBlocked = true;
                                                showMenu(0, true);
                                            }
                                            if (keyMatches(key, 131084)) {
                                                cancelDialog();
                                                dialogResult = 1;
                                                inputBlocked = true;
                                                showMenu(0, true);
                                            }
                                        }
                                        // In screen mode 2, the up and down keys only start the
                                        // change animation. The continue skips the generic back
                                        // handling below, so menu 2 screens handle back
                                        // themselves.
                                        if (!keyMatches(key, 68) && !keyMatches(key, 69)) {
                                            continue;
                                        }
                                        menuChanged = true;
                                        menuChangeTime = currentTime;
                                        continue;
                                    }
                                default:
                                    break;
                            }
                            // The back key's action depends on depth and game state. At the root
                            // it picks item 11 once a game has started and item 5 before that.
                            // Deeper in, it picks item 13.
                            if (keyMatches(key, 131084)) {
                                if (menuDepth == 0) {
                                    if (gameStarted) {
                                        selectMenuItem(11, 1);
                                    } else {
                                        selectMenuItem(5, 1);
                                    }
                                } else {
                                    selectMenuItem(13, 1);
                                }
                            }
                        }
                    }
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
                if (!inGameplay) {
                    // Touch actions run on release, not on press, so a press that is dragged away
                    // can still fall into another region.
                    if (screenMode == 2 && !keyMatches(key, 131084)) {
                        int menuId = menuStack[menuDepth];
                        if (menuId == 13) {
                            if (keyMatches(key, 57)) {
                                int touchY;
                                // The toggle row ends at 119 + screenHeight / 32 pixels. For
                                // example, on a 320-high screen it ends at 129. Each side takes a
                                // 56-pixel strip at the screen edge.
                                if ((touchY = pointerY) >= 0 && touchY <= 119 + (screenHeight >> 5)) {
                                    int touchX;
                                    if ((touchX = pointerX) <= 56 && optionToggle == 1) {
                                        optionToggle = 0;
                                        applyToggle();
                                    } else if (touchX >= screenWidth - 56 && optionToggle == 0) {
                                        optionToggle = 1;
                                        applyToggle();
                                    }
                                } else if (confirmPending && touchOnConfirmButton()) {
                                    saveSettings();
                                    flushInput();
                                    confirmPending = false;
                                } else if (!confirmPending && touchOnCancelButton()) {
                                    saveSettings();
                                    flushInput();
                                }
                            }
                        } else {
                            int touchY;
                            // The slider's touch band is 28 pixels either side of sliderY. The
                            // left strip is 58 wide and the right strip starts 58 from the right
                            // edge.
                            if (menuId == 12 && keyMatches(key, 57) && (touchY = pointerY) >= sliderY - 28
                                    && touchY <= sliderY + 28) {
                                int touchX;
                                if ((touchX = pointerX) <= 58) {
                                    if (sliderValue > 0) {
                                        sliderValue--;
                                        slideOffset = -200;
                                        applySlider();
                                    }
                                } else if (touchX >= screenWidth - 2 - 56 && sliderValue < 19) {
                                    sliderValue++;
                                    slideOffset = 200;
                                    applySlider();
                                }
                            }
                        }
                    }
                    // A pointer release is turned into ordinary key presses (58 to 63, or the code
                    // in gameData[10]) through keyPressed, so touch and keys share one path. Those
                    // synthetic presses are handled on a later frame, when the queue is drained
                    // again.
                    if (keyMatches(key, 57)) {
                        if (popupFlags == 0 && screenMode != 2) {
                            if (touchOnUpArrow()) {
                                instance.keyPressed(58);
                                continue;
                            }
                            if (touchOnDownArrow()) {
                                instance.keyPressed(59);
                                continue;
                            }
                        }
                        // The bottom strip is getLayoutSize(4) tall and is split left and right of
                        // a dead zone getLayoutSize(3) wide on each side of the centre.
                        if (pointerY > screenHeight - 1 - getLayoutSize(4) && !isCursorMode()) {
                            if (pointerX < (screenWidth >> 1) - getLayoutSize(3)) {
                                instance.keyPressed(62);
                            } else if (pointerX > (screenWidth >> 1) + getLayoutSize(3)) {
                                instance.keyPressed(63);
                            }
                            if (popupFlags == 0 && screenMode != 2) {
                                if (isTouchOnSoftKey(1)) {
                                    instance.keyPressed(61);
                                }
                                if (isTouchOnSoftKey(0)) {
                                    instance.keyPressed(60);
                                }
                            }
                        } else if (isTouchOnSoftKey(1)) {
                            instance.keyPressed(61);
                        } else if (isTouchOnSoftKey(0)) {
                            instance.keyPressed(60);
                        } else if (!listMode && screenMode == 0 && isCursorMode()) {
                            // gameData[10] holds a code already shifted by 10. It is unshifted
                            // before going back through keyPressed, which adds the shift again.
                            instance.keyPressed(gameData[10] - 10);
                            continue;
                        }
                        if (screenMode == 4) {
                            instance.keyPressed(gameData[10] - 10);
                        }
                    }
                } else {
                    gameKeyReleased(key);
                }
            }
        }
        keyQueueSize = 0;
    }

    /**
     * Key specs below 75 name a single key. Specs of 65536 and above pack a count into the high 16
     * bits and a gameData offset into the low 16 bits. For example, 131082 is 2 << 16 | 10,
     * meaning the two codes at gameData[10] and gameData[11]. Codes of 75 or more in that list are
     * skipped so they never index past keyStates.
     */
    private static boolean isKeyDown(int keySpec) {
        // from 65536 on, the high half is a list length and the low half an offset into gameData
        if (keySpec >= 65536) {
            for (int n = 0; n < keySpec >> 16; n++) {
                short code;
                if ((code = gameData[(keySpec & 0xFFFF) + n]) < 75 && keyStates[code]) {
                    return true;
                }
            }
            return false;
        }
        if (keySpec < 75) {
            return keyStates[keySpec];
        }
        return false;
    }

    /**
     * The packing is the same as in isKeyDown, but here the list codes are not range-checked
     * because they are only compared, never used as an index.
     */
    private static boolean keyMatches(int key, int keySpec) {
        if (keySpec < 65536) {
            return key == keySpec;
        }
        for (int n = 0; n < keySpec >> 16; n++) {
            if (gameData[(keySpec & 0xFFFF) + n] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceRepaints blocks until paint has run, so the caller sees the frame finished once this
     * returns. repaintRequested makes paint ignore system-triggered repaints.
     */
    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // The cached colour is reset on every paint because the Graphics object may differ between
        // calls.
        cachedColor = -1;
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        if (fullRedraw) {
            setClip(0, 0, screenWidth, screenHeight);
        }
        if (loading) {
            if (showLoading) {
                String message = texts[19];
                // This draws one to three dots, cycling as loadingDots grows. The box is sized
                // from the three-dot text plus a quarter, so its width stays the same while the
                // dots change.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    message = new StringBuffer().append(message).append('.').toString();
                }
                loadingDots++;
                int textWidth;
                int boxWidth = (textWidth = textWidth(0, new StringBuffer().append(texts[19]).append("...").toString()))
                        + (textWidth >> 2);
                int height = mainFont.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, message,
                        (screenWidth >> 1) - (textWidth(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1),
                        screenHeight >> 1, 36);
                showLoading = false;
            } else {
                drawLoadingProgress();
            }
        } else if (!inGameplay) {
            drawMenu();
        } else if (!drawSuspended) {
            if (gameState == 11) {
                drawEndScreen();
            } else {
                if (fullRedraw || transitionOffset > 0) {
                    graphics.setColor(5898248);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int offset = transitionOffset;
                    // transitionOffset is in 1/256 pixel. The board is 8 cells wide and 10 high,
                    // centred, with 98 + 4 pixels kept for the bars above and below. For example,
                    // with cellSize 20 and a 320-high screen, boardY is (320 - 200 - 102) / 2 + 49
                    // = 58. The second board one screen width to the right is the one sliding in.
                    int boardX = (screenWidth >> 1) - 8 * cellSize / 2 - (offset >> 8);
                    int boardY = (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49;
                    int boardWidth = 8 * cellSize;
                    int boardHeight = 10 * cellSize;
                    drawBackground(boardX, boardY, boardWidth, boardHeight);
                    drawBackground(boardX + screenWidth, boardY, boardWidth, boardHeight);
                }
                int offset = transitionOffset;
                int frame = baseFrame;
                int spriteX = (screenWidth >> 1) - 8 * cellSize / 2 + (8 * cellSize >> 1) - (offset >> 8);
                // Each pair of animStep values advances one frame. Odd steps below 9 show the next
                // frame early.
                int frameIndex = frame + animStep / 2;
                if (animStep % 2 == 1 && animStep < 9) {
                    frameIndex++;
                }
                if (offset > 0) {
                    frameIndex = targetFrame;
                }
                // bounceAmount is in thousandths of a column shift. For example, a shift of 40
                // with bounceAmount 500 moves the sprite by 20 pixels.
                int shift = columnShift(frameIndex) * bounceAmount / 1000;
                if (offset == 0 && animStep < 9) {
                    spriteX += shift;
                }
                // Clipping to the board keeps the shifted sprites from drawing over the
                // surrounding bars. The full clip is restored afterwards so later drawing is not
                // cut off.
                setClip((screenWidth >> 1) - 8 * cellSize / 2 - (offset >> 8), (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49,
                        8 * cellSize, 10 * cellSize);
                drawSprite(frameIndex, spriteX, (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + (10 * cellSize >> 1), 3, 0);
                if (bounceAmount > 0) {
                    drawSprite(frameIndex - 1, spriteX - columnShift(frameIndex),
                            (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + (10 * cellSize >> 1), 3, 0);
                }
                setClip(0, 0, screenWidth, screenHeight);
                if (offset > 0) {
                    setClip((screenWidth >> 1) - 8 * cellSize / 2 - (offset >> 8) + screenWidth,
                            (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49, 8 * cellSize, 10 * cellSize);
                    drawSprite(baseFrame, spriteX + screenWidth,
                            (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + (10 * cellSize >> 1), 3, 0);
                    setClip(0, 0, screenWidth, screenHeight);
                }
                drawBoard();
                if (gameState != 8) {
                    if (fullRedraw || statusDirty) {
                        drawStatus();
                        statusDirty = false;
                    }
                    if (fullRedraw || hudDirty) {
                        drawHud();
                        hudDirty = false;
                    }
                    if (fullRedraw) {
                        int total = 0;
                        // The score shown includes baseScore only while dialogResult is 0, and
                        // adds levelScore only in states 2, 3, 5, 6 and 9.
                        if (dialogResult == 0) {
                            total = 0 + baseScore;
                        }
                        if (gameState == 2 || gameState == 3 || gameState == 9 || gameState == 5 || gameState == 6) {
                            total += levelScore;
                        }
                        int titleY = (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 - 49 - 1;
                        int anchor = 33;
                        // If the title does not fit above the board, it is moved to the top edge
                        // and anchored by its top instead of its baseline.
                        if (titleY < getLayoutSize(5) - 2) {
                            titleY = 1;
                            anchor = 17;
                        }
                        drawText(5, replacePlaceholder(texts[50],
                                new StringBuffer().append(formatNumber(total, texts[22])).toString(), 1),
                                screenWidth >> 1, titleY, anchor);
                    }
                }
                drawEffects();
                drawOverlay();
                if (popupVisible == 1) {
                    int boxX = popupX;
                    int boxY = popupY;
                    int boxWidth = popupWidth;
                    int boxHeight = popupHeight;
                    boolean showText = true;
                    drawBackground(boxX, boxY, boxWidth, boxHeight);
                    fillGradient(boxX, boxY, boxWidth, boxHeight, 15910011, 13075791, boxHeight);
                    // For popup 109, the text stays hidden until the reveal count reaches its
                    // target.
                    if (popupData[0] == 109 && revealCount < revealTarget) {
                        showText = false;
                    }
                    graphics.setColor(16777215);
                    if (showText) {
                        // scrollOffset is kept in 1/1024 units, so it is shifted down to whole
                        // units for drawing.
                        drawWrappedText(textIndex, textX, textY, scrollOffset >> 10);
                        boolean canScrollUp = false;
                        if (pageIndex > 0 || scrollOffset > 0) {
                            canScrollUp = true;
                        }
                        boolean canScrollDown = false;
                        if (pageIndex < pageCount - 1) {
                            canScrollDown = true;
                        }
                        drawScrollArrows(canScrollUp, canScrollDown);
                    }
                    if (popupData[0] == 109) {
                        drawRevealProgress();
                    }
                    if (popupData[0] == 169) {
                        drawSoftKeys(37, 38);
                    } else {
                        drawSoftKeys(35, 36);
                    }
                } else {
                    int iconY = screenHeight - 2;
                    // From 43000 on, the icon bobs using a 512-entry sine table indexed by frame.
                    if (elapsedTime >= 43000) {
                        iconY += sineTable[frameCounter & 0x1ff] >> 12;
                    }
                    drawSprite(962, screenWidth - 2, screenHeight - 2, 40, 0);
                    drawSprite(963, 2, iconY, 36, 0);
                    drawSoftKeys(-1, -1);
                }
            }
        }
        paintDone = true;
    }

    /**
     * Does nothing unless the previous paint has finished. Otherwise the wait below could pass on
     * a stale paintDone before the loading frame is drawn.
     */
    private static void showLoadingScreen() {
        if (!paintDone) {
            return;
        }
        initialized = false;
        loading = true;
        instance.requestRepaint();
        // wait until the loading frame has been painted
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        // The screen behind the loading box is stale, so the next paint must redraw everything.
        loading = false;
        fullRedraw = true;
    }
}
