import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] scoreBuffer;
    private static int crc;
    private static int frameTime;
    private static int frameCount;
    private static boolean hasAlpha;
    private static byte[] chunkIhdr;
    private static byte[] chunkPlte;
    private static byte[] chunkTrns;
    private static byte[] pngEndTag;
    private static byte[] pngDataTag;
    private static short[][] palettes;
    private static boolean sheetLoaded;
    private static byte[] buffer4k;
    private static byte[] dataBuffer;
    private static int colorType;
    private static boolean flipped;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] frameBufferB;
    private static int cursorPhase;
    private static Image[] frameImages;
    private static int[] frameCodes;
    private static int gameTicks;
    private static int tickCounter;
    private static int cursorRow;
    private static byte[] sheetData;
    private static Player musicPlayer;
    private static int volume;
    private static Object[] menuItems;
    private static boolean keyHeld;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;
    private static Font font;
    private static int lastFontIndex;
    private static int lastFontTarget;
    private static Graphics graphics;
    private static int clipX;
    private static int clipY;
    private static int cellSize3;
    private static int clipH;
    private static int colCount;
    private static int currentTime;
    private static int accumulatedTime;
    private static int deltaTime;
    private static boolean isPaused;
    private static int cursorX;
    private static boolean frameLocked;
    private static int cursorY2;
    private static int lives;
    private static int alpha;
    private static int avgFrameTime;
    private static int bonus;
    private static int[] arrowStates;
    private static byte[] levelData;
    private static byte[] objectFlags;
    private static short[] fontData;
    private static int[] dataSizes;
    private static boolean soundOn;
    private static boolean musicOn;
    private static byte dirCode;
    private static boolean dirtyFlag;
    private static int boxX;
    private static int pointerX;
    private static int pointerY;
    private static int boxH;
    private static int boxDepth;
    private static boolean ready;
    private static DataInputStream dataStream;
    private static String[] labels;
    private static boolean debugOn;
    private static boolean dragging;
    private static int itemCount;
    private static int[] keyQueue;
    private static boolean[] flags;
    private static boolean[] enabled;
    private static int delayTicks;
    private static boolean inputReceived;
    private static Graphics graphics2;
    private static boolean repaintPending;
    private static boolean frameDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean busy2;
    private static boolean dirty;
    private static boolean loading;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean boardChanged;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastCellX;
    private static Object lock;
    private static boolean drawingList;
    private static boolean hasMap;
    private static boolean hasCommand;
    private static boolean hasSounds;
    private static boolean hasMenu;
    private static boolean hasScores;
    private static int lastCellY;
    private static String currentMessage;
    private static int[] iconTable;
    private static int[] keyPressed;
    private static int[] itemIds;
    private static int bonus2;
    private static int bonusScore;
    private static int cameraY;
    private static int menuType;
    private static int energy;
    private static int rowCount;
    private static int countdown;
    private static int coinCount;
    private static int cursorY;
    private static int cellSize;
    private static int cellGap;
    private static int lastSelection;
    private static int panelX;
    private static int health;
    private static int[] highScores;
    private static String[] highNames;
    private static int cellX;
    private static int cellY;
    private static int combo;
    private static int flingStartTime;
    private static int flingVelocity;
    private static int flingMomentum;
    private static int frameAccum;
    private static int frameTop;
    private static int frameBottom;
    private static int savedMode;
    private static boolean layoutFlag;
    private static int bgOffset;
    private static int bgSpeed;
    private static int bgIndex;
    private static boolean waiting;
    private static String activeText;
    private static short[] lineLayout;
    private static short[] pageStarts;
    private static short[] itemLayout;
    private static int hudX;
    private static int hudY;
    private static int pageCount;
    private static int deathTimer;
    private static int spawnX;
    private static int contentHeight;
    private static int boxWidth2;
    private static int boxX3;
    private static int keyCount;
    private static int doorCount;
    private static int enemyCount;
    private static int boxY2;
    private static int boxHeight2;
    private static int hitFlash;
    private static String levelName;
    private static boolean titleShown;
    private static int brightness;
    private static int fadeStep;
    private static int fadeTimer;
    private static int savedHeight;
    private static int savedContentX;
    private static int savedContentY;
    private static int boxX2;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int coinsLeft;
    private static int contentY;
    private static int bossHp;
    private static int bossPhase;
    private static int pageIndex;
    private static boolean bossAlive;
    private static boolean firstRun;
    private static Command backCommand;
    private static Random random;
    private static int seed;
    private static int totalScore;
    private static byte worldIndex;
    private static byte stageIndex;
    private static byte gameMode;
    private static byte bonusLevel;
    private static byte difficulty;
    private static int gameModeInt;
    private static short coinCount2;
    private static byte bonusCount;
    private static boolean flashing;
    private static boolean isTutorial;
    private static boolean hasSavedGrid;
    private static int[] gridCells;
    private static byte[] gridValues;
    private static boolean[] gridMarks;
    private static byte animFrame;
    private static byte animSpeed;
    private static int animDelay;
    private static short[] cellTable;
    private static int[] achievementGoals;
    private static int enemiesAlive;
    private static byte enemyDir;
    private static boolean onGround;
    private static int airTime;
    private static boolean canJump;
    private static short[] enemyY;
    private static int[] clearedKinds;
    private static int coinY;
    private static int phase;
    private static int checkpoint;
    private static int currentProgress;
    private static int activeCheckpoint;
    private static int firstMove;
    private static int cameraLimit;
    private static byte collectedMask;
    private static int gameState;
    private static int nextState;
    private static int laserLength;
    private static int bombCount;
    private static int bombCount2;
    private static int alertTimer;
    private static int baseValue;
    private static int chainCount;
    private static int chainTimer;
    private static byte nextKind;
    private static boolean canMoveLeft;
    private static boolean allClear;
    private static int[] itemTable;
    private static int bulletY;
    private static int bulletCount;
    private static boolean bulletsHot;
    private static byte bulletDir;
    private static int explosionTimer;
    private static boolean explosionOn;
    private static int clearedRows;
    private static short cascadeRuns;
    private static int debrisCount;
    private static int[] rowSpan;
    private static int[] colSpan;
    private static int[] rowStart;
    private static int[] colStart;
    private static int[] rowEnd;
    private static int[] colEnd;
    private static int pauseTimer;
    private static int animOffset;
    private static int animVelocity;
    private static int ammoBonus;
    private static short laneTop;
    private static int bulletCount2;
    private static int barPosition;
    private static int bannerIndex;
    private static int animDone;
    private static int animValue;
    private static int aiMode;
    private static boolean bombAlert;
    private static boolean hasBoost;
    private static int screenTop;
    private static int screenBottom;
    private static boolean dirty2Unused;
    private static boolean dirtyRow;
    private static int menuSelect;
    private static int menuScroll;
    private static int menuCount;
    private static boolean[] menuEnabled;
    private static int[] group;
    private static short groupSize;
    private static int[] cellGroupIds;
    private static int[] menuH;
    private static byte[] stripBuffer;
    private static byte[] byteTable;
    private static int cursorIndex;
    private static boolean needsBusy;
    private static int[] cellAge2;
    private static int[] cellAux1;
    private static int[] cellAux2;
    private static byte[] cellKind;
    private static int[] cellAux3;
    private static int[] cellAge;
    private static int kindCount;
    private static int fallDelay;
    private static int saveCount;
    private static int[] cellFlags;
    private static int markType;
    private static int lastSpawn;
    private static byte rowKind;
    private static byte colKind;
    private static boolean firstGoalFlag;
    private static boolean bonusFlagV;
    private static boolean bonusFlagW;
    private static byte bonusA;
    private static byte bonusB;
    private static boolean bonusFlagX;
    private static boolean bonusFlagY;
    private static boolean bonusFlagZ;
    private static boolean bonusFlagAa;
    private static int bannerTimer;
    private static int bestTime;
    private static int countdownTimer;
    private static byte[] eventQueue;
    private static int drawX;
    private static int drawY;
    private static int animTime;
    private static byte[] outputBuffer;
    private static int outputPos;
    private static int cellSize2;
    private static int checksum;
    private static int layoutPad;
    private static boolean dirty2;
    private static boolean gameOver2;
    private static int bgColor;
    private static int fgColor;
    private static int[] colorTable;
    private static int[] gammaTable;
    private static int[] particleY;
    private static int[] cosTable;
    private static int[] distTable;
    private static int[] angleTable;
    private static int[] alphaTable;
    private static int[] blendTable;
    private static int globalFlags;

    // CRC-32 over PNG chunk data; the lookup table is built on first use.
    private static void updateCrc(byte[] data, int length) {
        if (scoreBuffer == null) {
            scoreBuffer = new int[256];

            for (int index = 0; index < 256; index++) {
                int value = index;

                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // Reflected CRC-32 polynomial; each table entry is the CRC of one byte
                        // processed LSB-first, as PNG requires.
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }

                scoreBuffer[index] = value;
            }
        }

        for (int index = 0; index < length; index++) {
            // The running crc must be preset to 0xFFFFFFFF by the caller and inverted afterwards;
            // writeChunk does both.
            crc = scoreBuffer[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes value big-endian into buffer4k, the byte order PNG uses for all multi-byte fields.
     */
    private static void putInt(int offset, int value) {
        buffer4k[offset] = (byte) (value >> 24);
        buffer4k[offset + 1] = (byte) (value >>> 16);
        buffer4k[offset + 2] = (byte) (value >>> 8);
        buffer4k[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            // frameTime is the write cursor into dataBuffer; every append advances it, and
            // encodePng resets it to 0.
            dataBuffer[frameTime++] = data[index];
        }
    }

    private static void appendInt(int value) {
        dataBuffer[frameTime++] = (byte) (value >> 24);
        dataBuffer[frameTime++] = (byte) (value >>> 16);
        dataBuffer[frameTime++] = (byte) (value >>> 8);
        dataBuffer[frameTime++] = (byte) value;
    }

    // Appends a PNG chunk whose payload is the first length bytes of buffer4k.
    private static void writeChunk(byte[] type, int length) {
        // The chunk CRC covers the type and payload but not the length field, so the length is
        // appended without updating crc.
        crc = 0xFFFFFFFF;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(buffer4k, length);
        updateCrc(type, 4);
        updateCrc(buffer4k, length);
        // The final CRC is the bitwise complement of the running value.
        appendInt(~crc);
    }

    // Builds a PNG at the start of dataBuffer from the raw pixels at pos, using
    // uncompressed deflate blocks; returns the position after the pixels read.
    private static int encodePng(int pos) {
        frameTime = 0;
        // Fixed eight-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // After a transpose the stored pixels are frameHeight wide, so the image dimensions swap.
        int width = flipped ? frameHeight : frameWidth;
        int height = flipped ? frameWidth : frameHeight;
        int mode = colorType;
        putInt(0, width);
        putInt(4, height);
        // IHDR bytes 8..12 are the bit depth 8, the colour type, and compression, filter and
        // interlace methods all 0.
        buffer4k[8] = 8;
        // Colour type 255 marks 4-byte RGBA pixels (PNG type 6); any other value selects a palette
        // and 1-byte indices (PNG type 3).
        hasAlpha = mode == 255;

        if (hasAlpha) {
            buffer4k[9] = 6;
        } else {
            buffer4k[9] = 3;
        }

        buffer4k[10] = 0;
        buffer4k[11] = 0;
        buffer4k[12] = 0;
        writeChunk(chunkIhdr, 13);

        if (mode != 255) {
            // Palette entry 0 is never read from the palettes array; writing starts at
            // buffer4k[3], so slot 0 keeps whatever bytes remain from the IHDR payload.
            for (int index = 1; index < palettes[mode].length; index++) {
                int entry = palettes[mode][index];
                // Expands RGB565 to 8 bits per channel by replicating the high bits into the low
                // bits, so 31 maps to 255 and 63 maps to 255.
                int red = entry >> 11 & 31;
                buffer4k[index * 3] = (byte) ((red << 3) + (red >> 2));
                int green = entry >> 5 & 63;
                buffer4k[index * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = entry & 31;
                buffer4k[index * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }

            // The chunk covers entry 0 plus length-1 stored entries, so it is length*3 bytes plus
            // the three bytes of entry 0.
            writeChunk(chunkPlte, palettes[mode].length * 3 + 3);
            // A one-byte tRNS gives only palette entry 0 an alpha, taken from buffer4k[0], and
            // leaves the other entries opaque.
            writeChunk(chunkTrns, 1);
        }

        // Records how many raw bytes are read from pos; the transform copies later use gameTicks
        // as the pixel byte count.
        gameTicks = pos - cursorPhase;
        // zlib header 0x78 0xDA. It is sent as its own IDAT chunk, and the stored deflate blocks
        // follow in later IDAT chunks.
        buffer4k[0] = 120;
        buffer4k[1] = -38;
        writeChunk(pngDataTag, 2);
        int adlerLow = 1;
        int adlerHigh = 0;
        // Each scanline carries one leading filter-type byte, so an image 10 pixels wide and 4
        // high holds 44 raw bytes.
        int rawTotal = (width + 1) * height;
        int remaining = rawTotal;
        int rowPos = 0;

        do {
            int chunkLen = remaining;

            // In RGBA mode one input byte can expand to four output bytes, so the block is capped
            // at 1015 so that the output (at most 4060 plus the 5-byte header) fits in buffer4k.
            if (mode == 255 && chunkLen > 1015) {
                chunkLen = 1015;
            } else if (chunkLen > 4087) {
                chunkLen = 4087;
            }

            remaining -= chunkLen;

            if (mode == 255) {
                int outIdx = 0;

                for (int k = 0; k < chunkLen; k++) {
                    int pixel;

                    // The first byte of every scanline is filter type 0 (None); no pixel is
                    // consumed for it.
                    if (rowPos % (width + 1) == 0) {
                        pixel = 0;
                    } else {
                        // Source pixels are read as four bytes and written as blue, green, red and
                        // then the fourth byte, so the source order is the reverse of PNG's RGBA.
                        int red = dataBuffer[pos];
                        pos++;
                        int green = dataBuffer[pos];
                        pos++;
                        int blue = dataBuffer[pos];
                        pos++;
                        pixel = dataBuffer[pos];
                        pos++;

                        // Java bytes are signed; adding 256 gives the unsigned 0..255 value that
                        // Adler-32 needs.
                        if (pixel < 0) {
                            pixel += 256;
                        }

                        if (blue < 0) {
                            blue += 256;
                        }

                        if (green < 0) {
                            green += 256;
                        }

                        if (red < 0) {
                            red += 256;
                        }

                        buffer4k[outIdx + 5] = (byte) blue;
                        int lowA = adlerLow + blue;
                        int highA = adlerHigh + lowA;
                        // The char literal is 65521 (0xFFF1), the Adler-32 modulus; reducing after
                        // every byte keeps both sums in int range.
                        adlerLow = lowA % '￱';
                        adlerHigh = highA % '￱';
                        outIdx++;
                        buffer4k[outIdx + 5] = (byte) green;
                        int lowB = adlerLow + green;
                        int highB = adlerHigh + lowB;
                        adlerLow = lowB % '￱';
                        adlerHigh = highB % '￱';
                        outIdx++;
                        buffer4k[outIdx + 5] = (byte) red;
                        int lowC = adlerLow + red;
                        int highC = adlerHigh + lowC;
                        adlerLow = lowC % '￱';
                        adlerHigh = highC % '￱';
                        outIdx++;
                    }

                    rowPos++;
                    // In the filter-byte branch pixel is 0; otherwise it is the fourth byte,
                    // written after the three colour bytes.
                    buffer4k[outIdx + 5] = (byte) pixel;

                    if (pixel < 0) {
                        pixel += 256;
                    }

                    int lowD = adlerLow + pixel;
                    int highD = adlerHigh + lowD;
                    adlerLow = lowD % '￱';
                    adlerHigh = highD % '￱';
                    outIdx++;
                }

                // The stored block length is the bytes actually produced, which in RGBA mode
                // exceeds the count of input bytes consumed.
                chunkLen = outIdx;
            } else {
                for (int j = 0; j < chunkLen; j++) {
                    int value;

                    if (rowPos % (width + 1) == 0) {
                        value = 0;
                    } else {
                        value = dataBuffer[pos];
                        pos++;
                    }

                    rowPos++;
                    buffer4k[j + 5] = (byte) value;

                    if (value < 0) {
                        value += 256;
                    }

                    int lowE = adlerLow + value;
                    int highE = adlerHigh + lowE;
                    adlerLow = lowE % '￱';
                    adlerHigh = highE % '￱';
                }
            }

            // A stored-block header byte of 1 sets BFINAL on the last block; 0 means more blocks
            // follow.
            if (remaining == 0) {
                buffer4k[0] = 1;
            } else {
                buffer4k[0] = 0;
            }

            // LEN is little-endian, followed by NLEN, its ones' complement; decoders reject the
            // block if NLEN is not the complement of LEN.
            buffer4k[1] = (byte) chunkLen;
            buffer4k[2] = (byte) (chunkLen >>> 8);
            buffer4k[3] = (byte) ('\uffff' - chunkLen);
            buffer4k[4] = (byte) ('\uffff' - chunkLen >>> 8);
            writeChunk(pngDataTag, chunkLen + 5);
        } while (remaining > 0);

        // The zlib trailer is the big-endian Adler-32 of all raw bytes, sent as a final IDAT chunk
        // before IEND.
        putInt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(pngDataTag, 4);
        writeChunk(pngEndTag, 0);
        // frameCount holds the total PNG length, which is the byte count passed to decodeImage.
        frameCount = frameTime;
        return pos;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        // The PNG is always built at the start of dataBuffer, so offset is ignored and decoding
        // begins at index 0.
        Image image = Image.createImage(data, 0, length);
        return image;
    }

    // Copies the saved frame pixels back into dataBuffer, mirrored horizontally and/or vertically.
    private static void copyFlipped(boolean flipX, boolean flipY) {
        flipped = false;
        int step = 1;
        int skip = 0;
        // The frame's original pixels sit in frameBufferB from index 0. The destination starts
        // after the gameTicks bytes already restored at cursorPhase.
        int dstPos = gameTicks + cursorPhase;
        int srcPos = gameTicks;

        if (flipX) {
            step = -1;
            // A horizontal mirror starts at the last pixel of the first row and walks backwards.
            // The skip of 2*width then jumps to the end of the next row.
            dstPos += hasAlpha ? frameWidth - 1 << 2 : frameWidth - 1;

            if (!flipY) {
                skip = frameWidth << 1;
            }
        }

        if (flipY) {
            // A vertical mirror starts at the first pixel of the last row. The skip of -2*width
            // undoes the row just walked and moves up one row.
            dstPos += hasAlpha ? frameWidth * (frameHeight - 1) << 2 : frameWidth * (frameHeight - 1);

            if (!flipX) {
                skip = -frameWidth << 1;
            }
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                dataBuffer[dstPos] = frameBufferB[srcPos];

                if (hasAlpha) {
                    dataBuffer[dstPos + 1] = frameBufferB[srcPos + 1];
                    dataBuffer[dstPos + 2] = frameBufferB[srcPos + 2];
                    dataBuffer[dstPos + 3] = frameBufferB[srcPos + 3];
                    dstPos += step << 2;
                    srcPos += 4;
                } else {
                    dstPos += step;
                    srcPos++;
                }
            }

            // When both flips are set, skip stays 0 and the backwards walk from the final pixel
            // reverses the whole buffer, which is a 180-degree turn.
            dstPos += hasAlpha ? skip << 2 : skip;
        }
    }

    // Copies the saved frame pixels back into dataBuffer transposed, so width and height swap.
    private static void copyRotated(boolean flipX, boolean flipY) {
        // The image encoded next is frameHeight wide; encodePng reads this flag to swap its
        // dimensions.
        flipped = true;
        // Each source pixel along a row moves down one output row, that is, frameHeight bytes or
        // pixels in the transposed layout.
        int stepRow = frameHeight;
        int colStep = -frameHeight * frameWidth + 1;
        int dstPos = gameTicks + cursorPhase;
        int srcPos = gameTicks;

        if (flipX && flipY) {
            stepRow = -frameHeight;
            colStep = frameHeight * frameWidth - 1;
            dstPos += hasAlpha ? frameHeight * frameWidth - 1 << 2 : frameHeight * frameWidth - 1;
        } else if (flipX) {
            colStep = -frameHeight * frameWidth - 1;
            dstPos += hasAlpha ? frameHeight - 1 << 2 : frameHeight - 1;
        } else if (flipY) {
            colStep = frameHeight * frameWidth + 1;
            stepRow = -frameHeight;
            dstPos += hasAlpha ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1);
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                dataBuffer[dstPos] = frameBufferB[srcPos];

                if (hasAlpha) {
                    dataBuffer[dstPos + 1] = frameBufferB[srcPos + 1];
                    dataBuffer[dstPos + 2] = frameBufferB[srcPos + 2];
                    dataBuffer[dstPos + 3] = frameBufferB[srcPos + 3];
                    dstPos += stepRow << 2;
                    srcPos += 4;
                } else {
                    dstPos += stepRow;
                    srcPos++;
                }
            }

            // After a full source row, colStep rewinds frameHeight*frameWidth and shifts one
            // output column, for example +1 for a plain transpose.
            dstPos += hasAlpha ? colStep << 2 : colStep;
        }
    }

    // Returns the image index of a frame's variant with the given transform code; 15 ends the list.
    private static int findFrame(int baseIndex, int code) {
        // fontData from offset 598 holds each frame's base image index. Variants follow it in load
        // order.
        int index = fontData[baseIndex + 598];

        if (code != 0) {
            int frameCode;

            do {
                // Code 15 ends a frame's variant list; reaching it returns that index, so an
                // unknown code does not run past the frame.
                if ((frameCode = frameCodes[index]) == 15) {
                    return index;
                }

                index++;
            } while (frameCode != code);

            return index;
        }

        return index;
    }

    private static int getFrameWidth(int frame) {
        int frameIdx = findFrame(frame, 0);
        return frameImages[frameIdx].getWidth();
    }

    private static void loadSpriteGroup(int group) {
        // fontData from offset 585 holds the first image index of each group; the next group's
        // entry bounds this group.
        int start = fontData[group + 585];

        if (!sheetLoaded) {
            try {
                openResource("p", 0L);
                int count;

                // The palette count is a signed byte made unsigned, so it ranges 0..255.
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }

                palettes = new short[count][];

                for (int i = 0; i < count; i++) {
                    int len;

                    if ((len = dataStream.readByte()) < 0) {
                        len += 256;
                    }

                    palettes[i] = new short[len];

                    // Palette slot 0 is left unread and stays 0; encodePng also skips it.
                    for (int j = 1; j < len; j++) {
                        palettes[i][j] = dataStream.readShort();
                    }
                }

                sheetLoaded = true;
            } catch (Exception ex) {
            }
        }

        // Groups load as a whole, so a non-null first image means the group is already resident.
        if (frameImages[start] != null) {
            return;
        }

        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);

            // readFrame returns the next free image index, which is one past the frame and its
            // transformed variants.
            for (; start < fontData[585 + (group + 1)]; start = readFrame(start)) {
                tick(2, start);
            }

            closeStream();
        } catch (Exception ex) {
        }
    }

    private static void unloadSpriteGroup(int group) {
        for (int frame = fontData[group + 585]; frame < fontData[585 + (group + 1)]; frame++) {
            frameImages[frame] = null;
        }
    }

    // Reads one frame and its transformed variants; returns the next free image index.
    private static int readFrame(int frameIdx) {
        try {
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            // The pixel size is 4 bytes per pixel for RGBA (mode 255) and 1 byte otherwise.
            int size = ((colorType = dataStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            int offset;
            // Raw pixels are read into the tail of dataBuffer so that encodePng can write the PNG
            // from index 0 up while consuming them.
            readFully(offset = 126146 - size - 1, size, dataBuffer);
            flipped = false;
            int length = size;
            int src = offset;
            cursorPhase = offset;

            // Saves the untouched pixels; each transform rebuilds its variant from this copy after
            // the previous PNG has overwritten dataBuffer.
            for (int k = 0; k < length; k++) {
                frameBufferB[k] = dataBuffer[k + src];
            }

            encodePng(offset);
            frameImages[frameIdx] = decodeImage(dataBuffer, 0, frameCount);
            byte flagByte;
            int transformCount;

            // The low nibble of the flag byte counts the transformed variants stored after this
            // frame, up to 15.
            if ((transformCount = (flagByte = dataStream.readByte()) & 0xf) > 0) {
                int[] transforms = new int[transformCount];

                for (int t = 0; t < transformCount; t++) {
                    transforms[t] = dataStream.readByte();
                }

                int t = 0;

                while (t < transformCount) {
                    final int code = transforms[t];
                    int pos = 0;

                    // Restores the gameTicks bytes of the source region before the transform
                    // writes its part.
                    while (true) {
                        if (pos >= gameTicks) {
                            switch (code) {
                                case 1:
                                    copyRotated(true, false);
                                    break;

                                case 2:
                                    copyFlipped(true, true);
                                    break;

                                case 3:
                                    copyRotated(false, true);
                                    break;

                                case 4:
                                    copyFlipped(true, false);
                                    break;

                                case 5:
                                    copyFlipped(false, true);
                                    break;

                                case 6:
                                    copyRotated(false, false);
                                    break;

                                case 7:
                                    copyRotated(true, true);
                                    break;

                                default:
                                    break;
                            }

                            encodePng(cursorPhase);
                            frameImages[frameIdx + 1] = decodeImage(dataBuffer, 0, frameCount);
                            // The code is stored at the slot of the image before the variant,
                            // which is the slot findFrame checks while advancing to it.
                            frameCodes[frameIdx] = transforms[t];
                            frameIdx++;
                            t++;
                            break;
                        }

                        dataBuffer[pos + cursorPhase] = frameBufferB[pos];
                        pos++;
                    }
                }

                // Ends this frame's variant list. A frame with no variants gets no terminator, and
                // findFrame relies on code 0 in that case.
                frameCodes[frameIdx] = 15;
            }
        } catch (Exception ex) {
        }

        return frameIdx + 1;
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int width = getFrameWidth(frame);
        int index = frame;
        int frameIdx = findFrame(frame, 0);
        int height = frameImages[frameIdx].getHeight();

        // Codes 1, 3, 6 and 7 are the transposing variants, so alignment uses swapped width and
        // height.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int temp = width;
            width = height;
            height = temp;
        }

        int drawX = x - alignX(anchor, width);
        int drawY = y - alignY(anchor, height);
        int transformedIdx = findFrame(frame, transform);
        // The anchor is already applied through alignX and alignY, so the image is drawn top-left
        // (anchor 0).
        graphics2.drawImage(frameImages[transformedIdx], drawX, drawY, 0);
    }

    private static String getMimeType(int format) {
        // Maps numeric sound format codes to MIME types for the Player; an unknown code yields
        // null.
        switch (format) {
            case 1:
                return "audio/midi";

            case 3:
                return "audio/x-wav";

            case 4:
                return "audio/amr";

            case 9:
                return "audio/mpeg";

            case 15:
                return "audio/aac";

            case 16:
                return "audio/mp4";

            default:
                return null;
        }
    }

    static {
        chunkIhdr = "IHDR".getBytes();
        chunkPlte = "PLTE".getBytes();
        chunkTrns = "tRNS".getBytes();
        pngEndTag = "IEND".getBytes();
        pngDataTag = "IDAT".getBytes();
        sheetLoaded = false;
        buffer4k = new byte[4096];
        // This size must match the 126146 used in readFrame, which places raw pixels at the end of
        // the buffer.
        dataBuffer = new byte[126146];
        frameBufferB = new byte[126146];
        frameImages = new Image[1403];
        frameCodes = new int[1403];
        tickCounter = 0;
        cursorRow = 0;
        volume = 100;
        keyHeld = false;
        smallFont = Font.getFont(64, 1, 16);
        mediumFont = Font.getFont(64, 1, 16);
        largeFont = Font.getFont(64, 1, 16);
        font = Font.getFont(0, 0, 8);
        lastFontIndex = -1;
        lastFontTarget = -1;
        graphics = null;
        arrowStates = new int[4];
        labels = new String[180];
        debugOn = false;
        keyQueue = new int[20];
        flags = new boolean[75];
        enabled = new boolean[20];
        delayTicks = 0;
        repaintPending = false;
        lock = new Object();
        iconTable = new int[5];
        keyPressed = new int[5];
        itemIds = new int[8];
        lineLayout = new short[1800];
        pageStarts = new short[300];
        itemLayout = new short[80];
        firstRun = false;
    }
}
