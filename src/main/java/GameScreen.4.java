import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas
        implements Runnable, CommandListener {

    /**
     * Lookup table for the CRC-32 check over PNG chunks; built lazily, so it stays null until
     * first needed.
     */
    private static int[] crcTable;
    private static int chunkLength;
    private static int chunkType;
    private static boolean pngHeaderRead;
    /**
     * Chunk type tags matched byte for byte against the four type bytes of each PNG chunk header.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean pngLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    /**
     * Compressed and decoded image buffers share one fixed size, so an image whose data exceeds it
     * cannot be held in either buffer.
     */
    private static byte[] compressedData = new byte[126146];
    private static int compressedLength;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] decodedData = new byte[126146];
    private static int decodedLength;
    private static int bitBuffer;
    private static int currentSound = 0;
    private static int queuedSound = 0;
    private static Player player;
    private static int volume = 100;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * All three fonts are requested with the same arguments, so text measured with any of them
     * gets the same metrics.
     */
    private static Font FONT_SMALL  = Font.getFont(64, 1, 16);
    private static Font FONT_MEDIUM = Font.getFont(64, 1, 16);
    private static Font FONT_LARGE  = Font.getFont(64, 1, 16);
    private static int _lastFontIndex = -1;
    private static int frameStart;
    private static int frameEnd;
    private static int frameTime;
    private static int lastFrameTime;
    private static int gameTime;
    private static int frameCount;
    private static int frameDelta;
    private static int sleepTime;
    private static int progress;
    private static int _lives;
    private static int lastTime;
    private static byte[] _levelData;
    private static byte[] _jumpFlags;
    private static short[] _fontData;
    private static int[] _dataSizes;
    private static boolean _soundOn;
    private static boolean _musicOn;
    private static byte _dirCode;
    private static boolean _dirtyFlag;
    private static int pointerX;
    private static int pointerY;
    private static int pressY;
    private static boolean _ready;
    private static DataInputStream _dataStream;
    private static String[] _labels = new String[180];
    private static boolean _dragging;
    private static int dragOffset;
    private static boolean[] _flags = new boolean[75];
    private static boolean repaintPending;
    private static boolean _frameDone;
    private static boolean busy2;
    private static boolean inGame;
    private static boolean auxFlag;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean fullRedraw;
    private static GameMidlet midlet;
    public static Thread _gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object lock = new Object();
    private static boolean idleRequested;
    private static boolean leaveMenu;
    private static boolean showingTitle;
    private static boolean messageShown;
    private static boolean introDone;
    private static boolean hasScores;
    private static int pendingConfirmItem;
    private static String messageText;
    /**
     * Holds the item ids of the current menu; its size of 8 caps how many items one menu can list.
     */
    private static int[] menuItems = new int[8];
    private static int commandSelected;
    private static int menuSelected;
    private static int menuItemCount;
    private static int pointerMode;
    private static int menuTag;
    private static int menuTop;
    private static int startMenu;
    private static int returnMenu;
    private static int scrollPos;
    private static int visibleRows;
    private static int menuHint;
    private static int messageScroll;
    private static int scrollAnchor;
    private static int keyState;
    private static int panX;
    private static int panStart;
    private static int panAccum;
    private static int panVelocity;
    private static int panTarget;
    private static int controlFlags;
    private static int savedControlFlags;
    private static int popupControlFlags;
    private static boolean pointerHeld;
    private static int panBase;
    private static int lastPointerY;
    private static int pointerDelta;
    private static boolean flinging;
    private static String pendingText;
    private static int pageCount;
    private static int popupX;
    private static int scrollMax;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static String popupText;
    private static boolean popupFlag;
    private static int savedTextX;
    private static int savedTextY;
    private static int savedTextWidth;
    private static int savedTextHeight;
    private static int savedTextLine;
    private static int savedTextLines;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLine;
    private static int textLines;
    private static int page;
    private static Command waitCommand;
    private static int introTick;
    private static byte _stageIndex2;
    private static byte _stageIndex;
    private static byte bonusLevel;
    private static byte stepCount;
    private static int startMode;
    private static boolean gridChanged;
    private static boolean menuLocked;
    private static int[] grid;
    private static byte[] gridBytes;
    private static boolean[] slotFlags;
    private static byte selectionX;
    private static byte selectionY;
    private static int elapsed;
    private static int _coinsLeft;
    private static byte modeByte;
    private static boolean optionEnabled;
    private static int frameCounter;
    private static boolean restartRequested;
    private static short[] sineTable;
    private static int[] slotValues;
    private static int activeScreen;
    private static int[] mainTable;
    private static int targetIndex;
    private static boolean effectActive;
    private static int[] laneX;
    private static int[] laneY;
    private static int[] laneSpeed;
    private static int[] laneTimer;
    private static int[] laneState;
    private static int[] laneValue;
    private static boolean warningActive;
    private static boolean endActive;
    private static int particleCount;
    private static int baseSpeed;
    private static int speedLimit;
    private static boolean[] _menuEnabled;
    private static int[] _group;
    private static int[] _cellGroupIds;
    private static int[] extraTable;
    private static byte[] objectBytes;
    private static byte[] slotKinds;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectDir;
    private static byte[] _cellKind;
    private static int[] objectFrame;
    private static int[] objectTick;
    private static int[] objectValue;
    private static byte[] _eventQueue;
    private static byte[] _bottomLane;
    private static int highlightIndex;
    private static int[] _cellState;
    private static int[] _cellTimer;
    private static int[] _particleY;
    private static int[] particleX;
    private static int[] particleVx;
    private static int[] particleVy;
    private static int[] particleLife;
    private static int[] particleType;
    private static int particleHead;

    /**
     * Game thread body: loads the shared tables, restores options, builds the sine table, then
     * loops until _gameThread is set to null.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        _soundOn = false;
        keyState = -1;
        _frameDone = true;
        controlFlags = 0;
        // Scroll and pan state is reset before any resource is read, so the first frame draws from
        // a known origin.
        setScroll(0, 0);
        panX = 0;
        panTarget = 0;
        panAccum = 0;
        pendingText = null;
        try {
            // The resource is read in a fixed order: 1670 flag bytes, 2450 shorts, then 93 ints.
            // Reading out of that order would shift every later value.
            openResource("i", 0L);
            _jumpFlags = new byte[1670];
            readFully(0, 1670, _jumpFlags);
            _fontData = new short[2450];
            for (int i = 0; i < 2450; i++) {
                _fontData[i] = _dataStream.readShort();
            }
            _dataSizes = new int[93];
            for (int i = 0; i < 93; i++) {
                _dataSizes[i] = _dataStream.readInt();
            }
            closeStream();
        } catch (IOException ioexception) {
        }
        // The one-time setup runs only while _soundOn is still false, and _soundOn is set true
        // once it completes.
        if (!_soundOn) {
            lastTime = (int) System.currentTimeMillis();
            gameTime = 0;
            progress = 0;
            _lives = 0;
            resetTimer();

            // A missing options record, or one whose length is not exactly 34 bytes, is replaced
            // by defaults instead of being read partly.
            if ((_levelData = readRecord("ropt")) == null
                    || _levelData.length != 34) {
                _levelData = new byte[34];
                for (int j = 0; j < 34; j++) {
                    _levelData[j] = 0;
                }
                _levelData[0] = 1;
                _levelData[1] = 1;
                _levelData[2] = 0;
            }
            // Byte 0 is always cleared at startup whatever was stored. Byte 2 is moved into
            // _dirCode and zeroed, and menu item 9 later copies it back.
            _levelData[0] = 0;
            _dirCode = _levelData[2];
            _levelData[2] = 0;

            requestSound(0);
            showingTitle = true;
            startMenu = -1;
            introDone = false;
            hasScores = false;
            menuTag = -1;
            returnMenu = -1;
            menuHint = -1;
            messageShown = false;
            highlightIndex = -1;
            baseSpeed = 72;
            speedLimit = 131080;
            _coinsLeft = gameTime;
            modeByte = 0;

            int first = 1;
            int last = 14;

            // 512-entry sine table scaled by 16384, built with a cosine recurrence
            short[] table = new short[512];
            // Recurrence cos((k+1)x) = 2cos(x)cos(kx) - cos((k-1)x), kept in 2^30 fixed point.
            // 1073741824 is 2^30, which is cos 0. The multiplier 2147321946 is 2cos(x) scaled by
            // 2^30, so shifting the product right by 30 keeps the scale.
            long prev = 1073741824L;
            long cur = 1073660973L;
            // The table holds cosine from index 128 onward, so sin(i) sits at index i. Shifting
            // right by 16 turns 2^30 into 16384, and 16384 at index 128 is sin 90 degrees.
            table[128] = 16384;
            table[129] = 16382;
            for (int k = 2; k < 128; k++) {
                long next = (cur * 2147321946L >> 30) - prev;
                // The & 0x1ff mask wraps every index into 0..511, which makes the table cyclic
                // over one full turn.
                table[k + 128 & 0x1ff] = (short) (int) (next >> 16);
                prev = cur;
                cur = next;
            }
            // Mirrors the quarter wave: each entry from 384 down to 257 is the negated value from
            // 128 up to 255.
            for (int k = 127; k >= 0; k--) {
                table[384 - k & 0x1ff] = (short) -table[k + 128 & 0x1ff];
            }
            // Fills the second half as the negation of the first, because sin(x + 180 degrees) =
            // -sin(x). Index 0 ends up as the negation of index 256, which is zero.
            for (int k = 255; k > 0; k--) {
                table[k + 384 & 0x1ff] = (short) -table[k + 128 & 0x1ff];
            }
            sineTable = table;

            loadStrings(0);
            _soundOn = true;
            loadSpriteGroup(0);
            _musicOn = true;
        }

        busy2 = false;
        inGame = false;
        auxFlag = false;
        needsRepaint = false;
        fullRedraw = true;
        _dirtyFlag = false;
        paused = false;

        initMenu();
        resetInput();

        // One pass per frame. _gameThread is checked after every stage that may block or call out,
        // so shutdown() ends the thread within a single pass.
        mainLoop: while (true) {
            if (_gameThread == null) {
                return;
            }
            idleRequested = false;

            do {
                // While paused, the thread only sleeps for 100 ms per pass and does no timing,
                // input or drawing.
                if (!paused) {
                    updateTimer();
                    processKeyQueue();
                    if (_gameThread == null) {
                        return;
                    }

                    if (controlFlags != 0) {
                        if ((controlFlags & 1) != 0) {
                            if (isKeyDown(68) && !isScrolling()
                                    && (page > 0 || panX > 0)) {
                                // Keyboard paging moves 48 units per elapsed frame tick; going
                                // back is allowed only while there is an earlier page or a partial
                                // offset.
                                scrollBy(-frameDelta * 48);
                            }
                            if (isKeyDown(69) && !isScrolling()
                                    && page < pageCount - 1) {
                                scrollBy(frameDelta * 48);
                            }
                        }
                        if ((controlFlags & 2) != 0) {
                            if ((controlFlags & 4) != 0 && isKeyDown(57)
                                    && (isTouchOnPanel() || isTouchOnHeader())
                                    && !pointerHeld) {
                                if (isTouchOnPanel() && (page > 0 || panX > 0)) {
                                    scrollBy(-frameDelta * 48);
                                }
                                if (isTouchOnHeader() && page < pageCount - 1) {
                                    scrollBy(frameDelta * 48);
                                }
                                pointerHeld = false;
                            } else if (isKeyDown(57) && pointerHeld) {
                                // drag the view with the pointer
                                panX = panBase + (pressY - pointerY << 10);
                                clampPan();
                                panStart = panX;
                                panVelocity = 0;
                                pointerDelta = lastPointerY - pointerY;
                                lastPointerY = pointerY;
                                flinging = true;
                            } else if (flinging) {
                                // On release, the last per-frame pointer movement is passed to
                                // scrollBy as a fling, and only once, because flinging is cleared
                                // right after.
                                scrollBy(pointerDelta << 10);
                                flinging = false;
                            }
                        }
                    }

                    if (inGame) {
                        // A false result from update() ends the level: game arrays are set to null
                        // so their memory can be reclaimed, then the menu is rebuilt.
                        if (!update()) {
                            if (_gameThread == null) {
                                return;
                            }
                            // These two slots are restored here to the value 0 held before
                            // entering the game, where they were set to 2.
                            _fontData[1886] = 0;
                            _fontData[1830] = 0;
                            clearStrings(3);
                            unloadSpriteGroup(3);
                            unloadSpriteGroup(6 + _stageIndex2);
                            setState(1);
                            slotValues = null;
                            _menuEnabled = null;
                            _group = null;
                            _cellGroupIds = null;
                            objectX = null;
                            objectY = null;
                            objectDir = null;
                            _cellKind = null;
                            objectFrame = null;
                            objectTick = null;
                            objectValue = null;
                            objectBytes = null;
                            laneX = null;
                            _eventQueue = null;
                            _bottomLane = null;
                            laneY = null;
                            laneTimer = null;
                            laneState = null;
                            laneValue = null;
                            laneSpeed = null;
                            slotKinds = null;
                            mainTable = null;
                            extraTable = null;
                            _cellState = null;
                            _cellTimer = null;
                            _particleY = null;
                            particleX = null;
                            particleVx = null;
                            particleVy = null;
                            particleLife = null;
                            particleType = null;
                            clearLevel();
                            resetTimer();
                            busy2 = false;
                            inGame = false;
                            fullRedraw = true;
                            needsRepaint = false;
                            initMenu();
                            resetInput();
                        }
                    } else {
                        boolean stayInMenu;
                        if (showingTitle) {
                            if (!introDone && !messageShown) {
                                playSound(4, 200, 0);
                                introTick = 0;
                                introDone = true;
                            }
                            needsRepaint = true;
                            stayInMenu = true;
                        } else if (!leaveMenu) {
                            if (_ready) {
                                handleMenuTouch();
                            }
                            if (!_dragging) {
                                scrollAnchor = scrollPos;
                            } else if (pointerMode == 1) {
                                // Drag distance is turned into whole menu rows. Both the position
                                // and the anchor are clamped, so a drag past either end does not
                                // keep pushing further out.
                                int rows = dragOffset / fontHeight(3);
                                if ((scrollPos = scrollAnchor + rows) < 0) {
                                    scrollPos = 0;
                                    scrollAnchor = 0;
                                }
                                if (scrollPos > scrollMax) {
                                    scrollPos = scrollMax;
                                    scrollAnchor = scrollMax;
                                }
                            }
                            // Moves the window of visible rows so the selected item always lies
                            // within it.
                            while (menuTop > menuSelected) {
                                menuTop--;
                            }
                            while (menuTop + visibleRows <= menuSelected) {
                                menuTop++;
                            }
                            updateMenu();
                            needsRepaint = true;
                            stayInMenu = true;
                        } else {
                            stayInMenu = false;
                        }
                        if (!stayInMenu) {
                            if (_gameThread == null) {
                                return;
                            }
                            needsRepaint = false;
                            fullRedraw = true;
                            inGame = true;
                            // busy2 is true once the level arrays exist, so coming back from a
                            // popup menu reuses the running level instead of starting it again.
                            if (!busy2) {
                                unloadSpriteGroup(2);
                                clearStrings(2);
                                messageText = null;
                                resetTimer();
                                busy2 = true;
                                loadSounds();
                                _fontData[1886] = 2;
                                _fontData[1830] = 2;
                                _fontData[1890] = 2;
                                frameCounter = 0;
                                requestSound(1);
                                _menuEnabled = new boolean[80];
                                _group = new int[80];
                                _cellGroupIds = new int[80];
                                objectX = new int[80];
                                objectY = new int[80];
                                objectDir = new int[80];
                                _cellKind = new byte[80];
                                objectFrame = new int[80];
                                objectTick = new int[80];
                                objectValue = new int[80];
                                laneX = new int[4];
                                _eventQueue = new byte[4];
                                _bottomLane = new byte[4];
                                laneY = new int[4];
                                laneTimer = new int[4];
                                laneState = new int[4];
                                laneValue = new int[4];
                                laneSpeed = new int[4];
                                slotKinds = new byte[11];
                                slotValues = new int[11];
                                // The first 1200 table values go to mainTable and the next 420 to
                                // extraTable, read from the same source.
                                mainTable = readTable(0, 0, 1200, (int[]) null);
                                extraTable = readTable(0, 1200, 420, (int[]) null);
                                initLevelState();
                                targetIndex = -1;
                                effectActive = false;
                                warningActive = false;
                                endActive = false;
                                particleCount = 0;
                                particleHead = 0;
                                _cellState = new int[100];
                                _cellTimer = new int[100];
                                _particleY = new int[100];
                                particleX = new int[100];
                                particleVx = new int[100];
                                particleVy = new int[100];
                                particleLife = new int[100];
                                particleType = new int[100];
                                if (startMode == 0) {
                                    if (_stageIndex == 0 && _stageIndex2 == 0) {
                                        startNewGame(true);
                                    } else {
                                        loadStrings(3);
                                        loadSpriteGroup(3);
                                        startLevel(_stageIndex2, _stageIndex, false);
                                    }
                                } else {
                                    loadStrings(3);
                                    loadSpriteGroup(3);
                                    startLevel(_stageIndex2, _stageIndex, false);
                                }
                                restartRequested = false;
                                fullRedraw = true;
                            } else if (popupText != null) {
                                // Resuming a level with a popup open redraws it and restores the
                                // text layout and control flags that were saved when it opened.
                                showPopup(popupX, popupY, popupText,
                                        popupWidth, popupHeight, false, popupFlag);
                                textX = savedTextX;
                                textY = savedTextY;
                                textWidth = savedTextWidth;
                                textHeight = savedTextHeight;
                                textLine = savedTextLine;
                                textLines = savedTextLines;
                                controlFlags = popupControlFlags;
                            }
                            resetInput();
                        }
                    }
                    if (_gameThread == null) {
                        return;
                    }
                    updateScroll();

                    if (needsRepaint) {
                        instance.requestFrame();
                        // wait until the frame has been painted
                        do {
                            repaintPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!_frameDone || repaintPending);
                        needsRepaint = false;
                    } else {
                        if (_gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }

                    // The non-short-circuit & and the 10-second timeout mean the thread blocks
                    // only on the menu, when idle was requested and no wake-up happened in the
                    // last 10 s.
                    boolean idle = !inGame & idleRequested;
                    boolean timeout = false;
                    if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                        timeout = true;
                    }
                    if (idle & timeout) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception e) {
                                // lastWakeTime is refreshed only when the wait throws, so an
                                // interrupt postpones the next idle wait by a further 10 seconds.
                                lastWakeTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (_gameThread != null);
            return;
        }
    }

    /**
     * Clearing _gameThread is the stop signal that the run loop polls, and options are saved after
     * the music stops.
     */
    public static void shutdown() {
        _gameThread = null;
        stopMusic();
        saveOptions();
    }

    private static void leaveGame() {
        int flag = 1;
        stopMusic();
        inGame = false;
        fullRedraw = true;
        initMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Releases any thread waiting on waitCommand when that command is chosen.
        if (command == waitCommand) {
            synchronized (waitCommand) {
                waitCommand.notifyAll();
            }
        }
    }

    private static void initMenu() {
        // The title screen has its own sprites and strings, and it may open the confirmation for
        // item 9 straight away.
        if (showingTitle) {
            loadSpriteGroup(1);
            loadStrings(1);
            _levelData[0] = 0;
            checkConfirm(9);
            return;
        }
        leaveMenu = false;
        commandSelected = -1;
        // During a level, the menu shown is either the saved return menu, which is used once, or
        // menu 2.
        if (busy2) {
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(2);
            }
            stopMusic();
            return;
        }
        loadSpriteGroup(2);
        loadStrings(2);
        // Grid state is allocated only once per session, and hasScores guards against doing it
        // again.
        if (!hasScores && !hasScores) {
            selectionX = 0;
            selectionY = 0;
            elapsed = 0;
            gridChanged = false;
            stepCount = 0;
            grid = new int[576];
            gridBytes = new byte[97];
            slotFlags = new boolean[9];
            resetGrid();
            if (_levelData[2] > 0) {
                optionEnabled = true;
            } else {
                optionEnabled = false;
            }
            hasScores = true;
        }
        pushMenu(0);
        if (startMenu != -1) {
            pushMenu(startMenu);
            startMenu = -1;
        }
    }

    // Menu item data lives at _fontData[1800 + item * 4]:
    // type, value, disabled flag, label index.
    private static boolean handleMenuTouch() {
        int y = pointerY;
        int rowHeight = fontHeight(3);
        int row;
        short disabled;
        // The list starts 119 pixels plus 1/32 of the screen height from the top. A touch counts
        // only inside the visible rows, on an existing item, below that offset, and on an enabled
        // item.
        if ((row = (y - (119 + (screenHeight >> 5))) / rowHeight + menuTop) >= menuTop
                && row < visibleRows + menuTop && row < menuItemCount
                && y - (119 + (screenHeight >> 5)) > 0
                && (disabled = _fontData[1800 + ((menuItems[row] << 2) + 2)]) == 0) {
            menuSelected = row;
            // Only item 8 of type 5 acts as a slider, and a touch on it never counts as an
            // activation.
            if (_fontData[1800 + (menuItems[row] << 2)] == 5 && menuItems[row] == 8) {
                // slider item: map the pointer position to a value in steps of 8
                if (isKeyDown(57)) {
                    int labelWidth;
                    int total = (labelWidth = textWidth(3,
                            new StringBuffer().append(_labels[_fontData[1800 + ((menuItems[row] << 2) + 3)]])
                                    .append(" : ").toString()))
                            + (screenWidth >> 2);
                    int sliderX = (screenWidth >> 1) - (total >> 1) + labelWidth;
                    byte oldValue;
                    int value = oldValue = _levelData[2];
                    // A touch on the label sets the value to 0. A touch on the bar, which is a
                    // quarter of the screen wide, maps to (offset*8/barWidth + 1)*8. On a bar 60
                    // wide, an offset of 30 gives (4 + 1)*8 = 40.
                    if (pointerX >= sliderX - labelWidth && pointerX < sliderX) {
                        value = 0;
                    } else if (pointerX >= sliderX && pointerX < sliderX + (screenWidth >> 2)) {
                        int step;
                        value = (step = (pointerX - sliderX << 3) / (screenWidth >> 2) + 1) << 3;
                    }
                    if (value != oldValue) {
                        _levelData[2] = (byte) value;
                        adjustOption(0, 0);
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Shows a confirmation message for items that need one; returns true when the item may run now.
    private static boolean checkConfirm(int item) {
        // The second word of an item's entry marks whether the item needs a confirmation; 1 means
        // it does.
        short needsConfirm = _fontData[1800 + ((item << 2) + 1)];
        // Only one confirmation can be open at a time. The item and the current control flags are
        // saved so that the answer items 14 and 15 can resume.
        if (!messageShown && needsConfirm == 1) {
            messageShown = true;
            pendingConfirmItem = item;
            savedControlFlags = controlFlags;
            int id = item;
            if ((messageText = item == 1 ? _labels[102]
                    : id == 21 ? _labels[104]
                    : id == 22 ? formatText(_labels[51], new StringBuffer().append(bonusLevel).toString(), 1)
                    : null) == null) {
                messageText = formatText(_labels[4], _labels[_fontData[1800 + ((item << 2) + 3)]], 1);
            }
            layoutText(3, new StringBuffer("\u0016").append(messageText).toString(),
                    screenWidth >> 5, 119 + (screenHeight >> 5),
                    screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - fontHeight(4) - (119 + (screenHeight >> 5)),
                    0, 0, 0, false);
            setControlMode(-1, false);
            messageScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = _fontData[1800 + (item << 2)];
        short value = _fontData[1800 + ((item << 2) + 1)];
        // Action 1 activates an item. For type 5, actions 2 and 3 step the value by +1 and -1, and
        // action 1 passes 100 to adjustOption.
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // A type 4 item is a toggle: it flips option byte value between 0 and 1 and saves it
            // at once.
            _levelData[value] = (byte) (1 - _levelData[value]);
            saveOptions();
            if (value == 0) {
                stopMusic();
            }
            // Turning the option at index 1 on vibrates for 300 ms as feedback.
            if (value == 1 && _levelData[1] != 0) {
                int duration = 300;
                if (_levelData[1] != 0) {
                    GameMidlet.display.vibrate(300);
                }
            }
            applyOption(value);
        }
        if (type == 5) {
            if (action == 1) {
                adjustOption(value, 100);
            }
            if (action == 2) {
                adjustOption(value, 1);
            }
            if (action == 3) {
                adjustOption(value, -1);
            }
            if (value == 0 && _levelData[value] == 0) {
                stopMusic();
            }
            saveOptions();
            applyOption(value);
        }
        // Type 2 and type 3 items run only when checkConfirm allows it. The first press of an item
        // that needs a confirmation only opens the message.
        if (type == 2 && action == 1 && checkConfirm(item)) {
            int id = item;
            if (item == 11) {
                leaveMenu = true;
            }
            if (id == 5) {
                midlet.destroyApp(false);
            }
            if (id == 13) {
                showInfo();
            }
            if (id == 14) {
                // Item 14 confirms: it runs the saved item again, and because messageShown is
                // still true at that moment, the item skips a second confirmation.
                activateItem(pendingConfirmItem, 1);
                messageShown = false;
                setControlMode(savedControlFlags, false);
            }
            if (id == 15) {
                messageShown = false;
                setControlMode(savedControlFlags, false);
            }
            if (id == 7) {
                resetProgress();
                writeProgress();
                saveOptions();
            }
            if (id == 9) {
                // Item 9 brings back the volume saved at startup, using 32 when that was 0, then
                // switches music on.
                _levelData[2] = _dirCode;
                if (_levelData[2] == 0) {
                    _levelData[2] = 32;
                }
                _levelData[0] = 1;
                setVolume(_levelData[2]);
                startMusic();
            }
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            int id = item;
            if (item == 1) {
                startMode = 0;
                resetLevels();
                leaveMenu = true;
                _fontData[1802] = 0;
            } else if (id == 0) {
                startMode = 0;
                leaveMenu = true;
            } else if (id == 24) {
                if (menuLocked) {
                    pushMenu(14);
                } else {
                    startMode = 1;
                    leaveMenu = true;
                }
            } else if (id == 21) {
                resetProgress();
                // Item 21 clears option bytes 4 to 33 while keeping bytes 0 to 3.
                for (byte b = 0; b < 20; b++) {
                    _levelData[b + 4] = 0;
                }
                for (byte b = 0; b < 10; b++) {
                    _levelData[b + 24] = 0;
                }
                saveOptions();
                resetLevels();
                writeProgress();
            } else if (id == 22 && bonusLevel >= 1) {
                leaveMenu = true;
                startBonus();
            }
            if (id == 12) {
                leaveMenu = true;
                restartRequested = true;
                stopMusic();
                playSound(4, 200, 0);
            }
            if (id == 11) {
                leaveMenu = true;
                if (activeScreen == 11) {
                    restoreScreen();
                }
            }
        }
    }
}
