import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crc;
    private static int pngWritePos;
    private static int pngLength;
    private static boolean hasAlpha;
    private static byte[] chunkIhdr;
    private static byte[] chunkPlte;
    private static byte[] chunkTrns;
    private static byte[] pngEndTag;
    private static byte[] pngDataTag;
    private static short[][] palettes;
    private static boolean palettesLoaded;
    private static byte[] chunkPayload;
    private static byte[] dataBuffer;
    private static int colorType;
    private static boolean frameTransposed;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] rawPixelCopy;
    private static int rawPixelStart;
    private static Image[] frameImages;
    private static int[] frameCodes;
    private static int rawPrefixLen;
    private static int soundEndTime;
    private static int soundPriority;
    private static byte[] soundBankState;
    private static Player musicPlayer;
    private static int volume;
    private static Object[] soundSlots;
    private static boolean soundInited;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;
    private static Font font;
    private static int lastFontIndex;
    private static int lastFontFrame;
    private static Graphics lastFontGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int frameNumber;
    private static int currentTime;
    private static int accumulatedTime;
    private static int deltaTime;
    private static boolean blinkOn;
    private static int blinkStartTime;
    private static boolean frameLocked;
    private static int rawClockTime;
    private static int lastSmoothedTime;
    private static int clockSampleCount;
    private static int avgFrameTime;
    private static int clockBase;
    private static int[] clockSamples;
    private static byte[] optionBytes;
    private static byte[] dataBytes;
    private static short[] dataShorts;
    private static int[] dataSizes;
    private static boolean startupDone;
    private static boolean loadingArtReady;
    private static byte savedVolume;
    private static boolean textLayoutBusy;
    private static int waitDotCount;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerEventNow;
    private static DataInputStream dataStream;
    private static String[] labels;
    private static boolean pointerEventPending;
    private static boolean dragging;
    private static int dragDistance;
    private static int[] keyQueue;
    private static boolean[] keysDown;
    private static boolean[] queuedPress;
    private static int queuedKeyCount;
    private static boolean inputReceived;
    private static Graphics paintGraphics;
    private static boolean repaintPending;
    private static boolean frameDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean levelLoaded;
    private static boolean playingLevel;
    private static boolean loading;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean fullRedraw;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyPressTime;
    private static Object lock;
    private static boolean drawingList;
    private static boolean leavingMenu;
    private static boolean onTitleScreen;
    private static boolean confirmOpen;
    private static boolean titleReady;
    private static boolean progressLoaded;
    private static int confirmItem;
    private static String currentMessage;
    private static int[] menuIdStack;
    private static int[] cursorStack;
    private static int[] itemIds;
    private static int menuDepth;
    private static int menuCursor;
    private static int menuItemCount;
    private static int menuType;
    private static int menuTitleLabel;
    private static int menuScrollRow;
    private static int pendingMenu;
    private static int pendingLevelMenu;
    private static int textDragRow;
    private static int menuVisibleRows;
    private static int highlightY;
    private static int confirmLine;
    private static int textDragAnchor;
    private static int loadedScoreTable;
    private static int[] highScores;
    private static String[] highNames;
    private static int textScroll;
    private static int scrollBase;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDelta;
    private static int flingMomentum;
    private static int frameAccum;
    private static int textInputMode;
    private static int confirmSavedMode;
    private static int savedMode;
    private static boolean textDragActive;
    private static int dragStartScroll;
    private static int lastDragY;
    private static int dragStepY;
    private static boolean dragFlingPending;
    private static String activeText;
    private static short[] lineLayout;
    private static short[] lineTops;
    private static short[] itemLayout;
    private static int lineLayoutSize;
    private static int itemLayoutSize;
    private static int pageCount;
    private static int textLineCount;
    private static int textViewHeight;
    private static int contentHeight;
    private static int layoutDrawFont;
    private static int savedDrawFont;
    private static int linesPerPage;
    private static int boxPageCount;
    private static int maxPageIndex;
    private static int savedLayoutFont;
    private static int savedLayoutWidth;
    private static int savedLayoutHeight;
    private static String savedLayoutText;
    private static boolean savedLayoutCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedContentX;
    private static int savedContentY;
    private static int textBoxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int contentX;
    private static int contentY;
    private static int widestLine;
    private static int textBoxFont;
    private static int pageIndex;
    private static boolean textLayoutReady;
    private static boolean textPromptOpen;
    private static Command promptOkCommand;
    private static Random random;
    private static int menuAnimTime;
    private static int totalScore;
    private static byte worldIndex;
    private static byte stageIndex;
    private static byte gameMode;
    private static byte bonusLevelsLeft;
    private static byte difficulty;
    private static int gameModeInt;
    private static short bombedGems;
    private static byte squareShapeCount;
    private static boolean flashing;
    private static boolean scoresAfterGame;
    private static boolean hasSavedGrid;
    private static int[] gridCells;
    private static byte[] gridValues;
    private static boolean[] gridMarks;
    private static byte shownScoreTable;
    private static byte galleryIndex;
    private static int galleryY;
    private static short[] cellTable;
    private static int[] achievementGoals;
    private static int loadingStepTime;
    private static byte loadingStep;
    private static boolean menuTuneOn;
    private static int boardSlideX;
    private static boolean leavingLevel;
    private static short[] sineTable;
    private static int[] clearedKinds;
    private static int levelNumber;
    private static int goalType;
    private static int goalTarget;
    private static int currentProgress;
    private static int endlessRank;
    private static int goalKind;
    private static int cameraLimit;
    private static byte shapesMadeMask;
    private static int gameState;
    private static int nextState;
    private static int baseSpeed;
    private static int speedLevel;
    private static int tickAccum;
    private static int addColorTimer;
    private static int stageScore;
    private static int countUpScore;
    private static int countUpGap;
    private static byte nextKind;
    private static boolean needsSettle;
    private static boolean allSettled;
    private static int[] levelTable;
    private static int stateTimer;
    private static int musicTrack;
    private static boolean needsRefresh;
    private static byte chainStreak;
    private static int landedCell;
    private static boolean landedPending;
    private static int idleTimer;
    private static short speedMatchCount;
    private static int bonusOfferTimer;
    private static int[] messageQueue;
    private static int[] popupTypes;
    private static int[] popupAmounts;
    private static int[] popupPosX;
    private static int[] popupPosY;
    private static int[] popupAges;
    private static int messageOpen;
    private static int messageSlideY;
    private static int messageSlideSpeed;
    private static int messageTargetY;
    private static short dropInCount;
    private static int lastProgress;
    private static int bannerRiseTime;
    private static int bannerIndex;
    private static int tallyPhase;
    private static int tallyProgress;
    private static int barStyle;
    private static boolean hudDirty;
    private static boolean nextPieceDirty;
    private static int backgroundFrame;
    private static int prevBackgroundFrame;
    private static boolean dragMoved;
    private static boolean dragDropped;
    private static int dragAnchorY;
    private static int swapKey;
    private static int dropKey;
    private static boolean[] matchVisited;
    private static int[] group;
    private static short groupSize;
    private static int[] cellGroupIds;
    private static int[] shapeCellTable;
    private static byte[] shapeInfo;
    private static byte[] gemPool;
    private static int cursorIndex;
    private static boolean pieceReleased;
    private static int[] cellOffsetY;
    private static int[] cellOffsetX;
    private static int[] cellAnimTimer;
    private static byte[] cellKind;
    private static int[] cellCounter;
    private static int[] cellState;
    private static int kindCount;
    private static int topOutTimer;
    private static int specialCooldown;
    private static int[] cellSpecial;
    private static int nextSpecial;
    private static int prevNextSpecial;
    private static byte blastPopCount;
    private static byte comboCount;
    private static boolean bigMatchFlag;
    private static boolean colorSweepFlag;
    private static boolean timerGemMatchFlag;
    private static byte lineShapeCount;
    private static byte shapeMatchCount;
    private static boolean bigShapeFlag;
    private static boolean wildColorsFlag;
    private static boolean wildManyColorsFlag;
    private static boolean chainShapeFlag;
    private static int stageIntroTimer;
    private static int swapSlideTimer;
    private static int prevNextKind;
    private static byte[] shapeQueue;
    private static int shapeNoticeX;
    private static int shapeNoticeY;
    private static int animTime;
    private static byte[] awardQueue;
    private static int loadingTextWidth;
    private static int boardCellSize;
    private static int gemFrameBase;
    private static int halfCellSize;
    private static boolean isLandscape;
    private static boolean resultIsGameOver;
    private static int resultPanelY;
    private static int resultPanelX;
    private static int[] particleType;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleAge;
    private static int[] particleFrame;
    private static int[] particleUnused;
    private static int particleCount;

    // CRC-32 over PNG chunk data; the lookup table is built on first use.
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];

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

                crcTable[index] = value;
            }
        }

        for (int index = 0; index < length; index++) {
            // The running crc must be preset to 0xFFFFFFFF by the caller and inverted afterwards;
            // writeChunk does both.
            crc = crcTable[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes value big-endian into chunkPayload, the byte order PNG uses for all multi-byte fields.
     */
    private static void putInt(int offset, int value) {
        chunkPayload[offset] = (byte) (value >> 24);
        chunkPayload[offset + 1] = (byte) (value >>> 16);
        chunkPayload[offset + 2] = (byte) (value >>> 8);
        chunkPayload[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            // pngWritePos is the write cursor into dataBuffer; every append advances it, and
            // encodePng resets it to 0.
            dataBuffer[pngWritePos++] = data[index];
        }
    }

    private static void appendInt(int value) {
        dataBuffer[pngWritePos++] = (byte) (value >> 24);
        dataBuffer[pngWritePos++] = (byte) (value >>> 16);
        dataBuffer[pngWritePos++] = (byte) (value >>> 8);
        dataBuffer[pngWritePos++] = (byte) value;
    }

    // Appends a PNG chunk whose payload is the first length bytes of chunkPayload.
    private static void writeChunk(byte[] type, int length) {
        // The chunk CRC covers the type and payload but not the length field, so the length is
        // appended without updating crc.
        crc = 0xFFFFFFFF;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkPayload, length);
        updateCrc(type, 4);
        updateCrc(chunkPayload, length);
        // The final CRC is the bitwise complement of the running value.
        appendInt(~crc);
    }

    // Builds a PNG at the start of dataBuffer from the raw pixels at pos, using
    // uncompressed deflate blocks; returns the position after the pixels read.
    private static int encodePng(int pos) {
        pngWritePos = 0;
        // Fixed eight-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // After a transpose the stored pixels are frameHeight wide, so the image dimensions swap.
        int width = frameTransposed ? frameHeight : frameWidth;
        int height = frameTransposed ? frameWidth : frameHeight;
        int mode = colorType;
        putInt(0, width);
        putInt(4, height);
        // IHDR bytes 8..12 are the bit depth 8, the colour type, and compression, filter and
        // interlace methods all 0.
        chunkPayload[8] = 8;
        // Colour type 255 marks 4-byte RGBA pixels (PNG type 6); any other value selects a palette
        // and 1-byte indices (PNG type 3).
        hasAlpha = mode == 255;

        if (hasAlpha) {
            chunkPayload[9] = 6;
        } else {
            chunkPayload[9] = 3;
        }

        chunkPayload[10] = 0;
        chunkPayload[11] = 0;
        chunkPayload[12] = 0;
        writeChunk(chunkIhdr, 13);

        if (mode != 255) {
            // Palette entry 0 is never read from the palettes array; writing starts at
            // chunkPayload[3], so slot 0 keeps whatever bytes remain from the IHDR payload.
            for (int index = 1; index < palettes[mode].length; index++) {
                int entry = palettes[mode][index];
                // Expands RGB565 to 8 bits per channel by replicating the high bits into the low
                // bits, so 31 maps to 255 and 63 maps to 255.
                int red = entry >> 11 & 31;
                chunkPayload[index * 3] = (byte) ((red << 3) + (red >> 2));
                int green = entry >> 5 & 63;
                chunkPayload[index * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = entry & 31;
                chunkPayload[index * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }

            // The chunk covers entry 0 plus length-1 stored entries, so it is length*3 bytes.
            writeChunk(chunkPlte, palettes[mode].length * 3);
            // A one-byte tRNS gives only palette entry 0 an alpha, taken from chunkPayload[0], and
            // leaves the other entries opaque.
            writeChunk(chunkTrns, 1);
        }

        // Records how many raw bytes are read from pos; the transform copies later use rawPrefixLen
        // as the pixel byte count.
        rawPrefixLen = pos - rawPixelStart;
        // zlib header 0x78 0xDA. It is sent as its own IDAT chunk, and the stored deflate blocks
        // follow in later IDAT chunks.
        chunkPayload[0] = 120;
        chunkPayload[1] = -38;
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
            // at 1015 so that the output (at most 4060 plus the 5-byte header) fits in chunkPayload.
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

                        chunkPayload[outIdx + 5] = (byte) blue;
                        int lowA = adlerLow + blue;
                        int highA = adlerHigh + lowA;
                        // The char literal is 65521 (0xFFF1), the Adler-32 modulus; reducing after
                        // every byte keeps both sums in int range.
                        adlerLow = lowA % '￱';
                        adlerHigh = highA % '￱';
                        outIdx++;
                        chunkPayload[outIdx + 5] = (byte) green;
                        int lowB = adlerLow + green;
                        int highB = adlerHigh + lowB;
                        adlerLow = lowB % '￱';
                        adlerHigh = highB % '￱';
                        outIdx++;
                        chunkPayload[outIdx + 5] = (byte) red;
                        int lowC = adlerLow + red;
                        int highC = adlerHigh + lowC;
                        adlerLow = lowC % '￱';
                        adlerHigh = highC % '￱';
                        outIdx++;
                    }

                    rowPos++;
                    // In the filter-byte branch pixel is 0; otherwise it is the fourth byte,
                    // written after the three colour bytes.
                    chunkPayload[outIdx + 5] = (byte) pixel;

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
                    chunkPayload[j + 5] = (byte) value;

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
                chunkPayload[0] = 1;
            } else {
                chunkPayload[0] = 0;
            }

            // LEN is little-endian, followed by NLEN, its ones' complement; decoders reject the
            // block if NLEN is not the complement of LEN.
            chunkPayload[1] = (byte) chunkLen;
            chunkPayload[2] = (byte) (chunkLen >>> 8);
            chunkPayload[3] = (byte) ('\uffff' - chunkLen);
            chunkPayload[4] = (byte) ('\uffff' - chunkLen >>> 8);
            writeChunk(pngDataTag, chunkLen + 5);
        } while (remaining > 0);

        // The zlib trailer is the big-endian Adler-32 of all raw bytes, sent as a final IDAT chunk
        // before IEND.
        putInt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(pngDataTag, 4);
        writeChunk(pngEndTag, 0);
        // pngLength holds the total PNG length, which is the byte count passed to decodeImage.
        pngLength = pngWritePos;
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
        frameTransposed = false;
        int step = 1;
        int skip = 0;
        // The frame's original pixels sit in rawPixelCopy from index 0. The destination starts
        // after the rawPrefixLen bytes already restored at rawPixelStart.
        int dstPos = rawPrefixLen + rawPixelStart;
        int srcPos = rawPrefixLen;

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
                dataBuffer[dstPos] = rawPixelCopy[srcPos];

                if (hasAlpha) {
                    dataBuffer[dstPos + 1] = rawPixelCopy[srcPos + 1];
                    dataBuffer[dstPos + 2] = rawPixelCopy[srcPos + 2];
                    dataBuffer[dstPos + 3] = rawPixelCopy[srcPos + 3];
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
        frameTransposed = true;
        // Each source pixel along a row moves down one output row, that is, frameHeight bytes or
        // pixels in the transposed layout.
        int stepRow = frameHeight;
        int colStep = -frameHeight * frameWidth + 1;
        int dstPos = rawPrefixLen + rawPixelStart;
        int srcPos = rawPrefixLen;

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
                dataBuffer[dstPos] = rawPixelCopy[srcPos];

                if (hasAlpha) {
                    dataBuffer[dstPos + 1] = rawPixelCopy[srcPos + 1];
                    dataBuffer[dstPos + 2] = rawPixelCopy[srcPos + 2];
                    dataBuffer[dstPos + 3] = rawPixelCopy[srcPos + 3];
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
        // dataShorts from offset 598 holds each frame's base image index. Variants follow it in load
        // order.
        int index = dataShorts[baseIndex + 598];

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
        // dataShorts from offset 585 holds the first image index of each group; the next group's
        // entry bounds this group.
        int start = dataShorts[group + 585];

        if (!palettesLoaded) {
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

                palettesLoaded = true;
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
            for (; start < dataShorts[585 + (group + 1)]; start = readFrame(start)) {
                tick(2, start);
            }

            closeStream();
        } catch (Exception ex) {
        }
    }

    private static void unloadSpriteGroup(int group) {
        for (int frame = dataShorts[group + 585]; frame < dataShorts[585 + (group + 1)]; frame++) {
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
            frameTransposed = false;
            int length = size;
            int src = offset;
            rawPixelStart = offset;

            // Saves the untouched pixels; each transform rebuilds its variant from this copy after
            // the previous PNG has overwritten dataBuffer.
            for (int k = 0; k < length; k++) {
                rawPixelCopy[k] = dataBuffer[k + src];
            }

            encodePng(offset);
            frameImages[frameIdx] = decodeImage(dataBuffer, 0, pngLength);
            int transformCount;

            // The low nibble of the flag byte counts the transformed variants stored after this
            // frame, up to 15.
            if ((transformCount = dataStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[transformCount];

                for (int t = 0; t < transformCount; t++) {
                    transforms[t] = dataStream.readByte();
                }

                int t = 0;

                while (t < transformCount) {
                    final int code = transforms[t];
                    int pos = 0;

                    // Restores the rawPrefixLen bytes of the source region before the transform
                    // writes its part.
                    while (true) {
                        if (pos >= rawPrefixLen) {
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

                            encodePng(rawPixelStart);
                            frameImages[frameIdx + 1] = decodeImage(dataBuffer, 0, pngLength);
                            // The code is stored at the slot of the image before the variant,
                            // which is the slot findFrame checks while advancing to it.
                            frameCodes[frameIdx] = transforms[t];
                            frameIdx++;
                            t++;
                            break;
                        }

                        dataBuffer[pos + rawPixelStart] = rawPixelCopy[pos];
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
        int frameIdx = findFrame(frame, 0);
        int height = frameImages[frameIdx].getHeight();

        // Codes 1, 3, 6 and 7 are the transposing variants, so alignment uses swapped width and
        // height.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int temp = width;
            width = height;
            height = temp;
        }

        int drawX = x - anchorOffsetX(anchor, width);
        int drawY = y - anchorOffsetY(anchor, height);
        int transformedIdx = findFrame(frame, transform);
        // The anchor is already applied through anchorOffsetX and anchorOffsetY, so the image is drawn top-left
        // (anchor 0).
        paintGraphics.drawImage(frameImages[transformedIdx], drawX, drawY, 0);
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
        palettesLoaded = false;
        chunkPayload = new byte[4096];
        // This size must match the 126146 used in readFrame, which places raw pixels at the end of
        // the buffer.
        dataBuffer = new byte[126146];
        rawPixelCopy = new byte[126146];
        frameImages = new Image[1403];
        frameCodes = new int[1403];
        soundEndTime = 0;
        soundPriority = 0;
        volume = 100;
        soundInited = false;
        smallFont = Font.getFont(64, 1, 16);
        mediumFont = Font.getFont(64, 1, 16);
        largeFont = Font.getFont(64, 1, 16);
        font = Font.getFont(0, 0, 8);
        lastFontIndex = -1;
        lastFontFrame = -1;
        lastFontGraphics = null;
        clockSamples = new int[4];
        labels = new String[180];
        pointerEventPending = false;
        keyQueue = new int[20];
        keysDown = new boolean[75];
        queuedPress = new boolean[20];
        queuedKeyCount = 0;
        repaintPending = false;
        lock = new Object();
        menuIdStack = new int[5];
        cursorStack = new int[5];
        itemIds = new int[8];
        lineLayout = new short[1800];
        lineTops = new short[300];
        itemLayout = new short[80];
        textPromptOpen = false;
    }

	private static void setVolume( int value )
	{
		if( !soundInited ) initSound();
		
		// value is scaled by 100/64 and clamped to 0..100, so 64 maps to full volume; for example
		// 32 gives 50, and 80 gives 125 before clamping to 100.
		int level = ( ( ( value * 100 ) >> 6 ) * 256 ) >> 8;
		if( level > 100 ) level = 100;
		else if( level < 0 ) level = 0;
		
		volume = level;
		
		for( int i = 0; i < 16; ++i )
		{
			if( soundSlots[ i ] instanceof Player )
			{
				try
				{
					( ( VolumeControl ) ( ( Player ) soundSlots[ i ] ).getControl( "VolumeControl" ) ).setLevel( volume );
				}
				catch( Exception ex ) {}
			}
		}
		
		if( musicPlayer != null )
		{
			try
			{
				( ( VolumeControl ) musicPlayer.getControl( "VolumeControl" ) ).setLevel( volume );
			}
			catch( Exception ex ) {}
		}
	}
	
	private static void initSound()
	{
		soundBankState = new byte[ 2 ];
		soundSlots = new Object[ 16 ];
		
		for( int i = 0; i < 2; ++i ) soundBankState[ i ] = 0;
		
		soundInited = true;
	}
	
	private static void loadSounds()
	{
		if( !soundInited ) initSound();
		
		for( int bank = 0; bank < 2; ++bank )
		{
			if( soundBankState[ bank ] != 1 ) continue;
			
			short first = dataShorts[ bank + 1680 ];
			short count = dataShorts[ bank + 1678 ];
			
			openResource( "s", dataSizes[ first + 6 ] );
			System.gc();
			
			for( int i = first; i < first + count; ++i )
			{
				tick( 3, i );
				
				byte type = dataBytes[ i + 1641 ];
				if( type == 0 ) continue;
				
				int size = dataSizes[ i + 64 ];
				short slot = dataShorts[ i + 1682 ];
				
				try
				{
					byte[] data = new byte[ size ];
					readFully( 0, size, data );
					
					try
					{
						if( type == 0 ) soundSlots[ slot ] = null;
						else if( type != 3 ) soundSlots[ slot ] = data;
						else
						{
							// Type 3 sounds keep a prefetched player
							soundSlots[ slot ] = Manager.createPlayer( new ByteArrayInputStream( data ), getMimeType( type ) );
							( ( Player ) soundSlots[ slot ] ).prefetch();
							
							try
							{
								( ( VolumeControl ) ( ( Player ) soundSlots[ slot ] ).getControl( "VolumeControl" ) ).setLevel( volume );
							}
							catch( Exception ex ) {}
						}
					}
					catch( Exception ex ) {}
				}
				catch( Exception ex ) {}
			}
			
			// Marks the bank loaded even if single sounds failed to read or create a player.
			soundBankState[ bank ] = 2;
		}
	}
	
	private static void requestSound( int bank )
	{
		if( !soundInited ) initSound();
		
		// A bank already requested or loaded is not requested again.
		if( soundBankState[ bank ] > 0 ) return;
		
		soundBankState[ bank ] = 1;
		
		// Loading happens right away only when optionBytes[0] is nonzero; otherwise the bank stays
		// requested.
		if( optionBytes[ 0 ] != 0 ) loadSounds();
	}
	
	private static void releaseSounds( int bank )
	{
		if( !soundInited ) return;
		
		stopSoundBank( 1 );
		
		// Only bank 1 is stopped and released, whatever bank is passed.
		if( soundBankState[ 1 ] == 2 )
		{
			short first = dataShorts[ 1681 ];
			short count = dataShorts[ 1679 ];
			
			for( int i = first; i < first + count; ++i )
			{
				byte type = dataBytes[ i + 1641 ];
				if( type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15 )
				{
					short slot = dataShorts[ i + 1682 ];
					try
					{
						if( soundSlots[ slot ] instanceof Player ) ( ( Player ) soundSlots[ slot ] ).close();
						soundSlots[ slot ] = null;
					}
					catch( Exception ex ) {}
				}
			}
		}
		
		soundBankState[ 1 ] = 0;
	}
	
	private static void playSound( int sound, int priority, int loops )
	{
		byte type = dataBytes[ sound + 1641 ];
		
		if( optionBytes[ 0 ] == 0 || type == 0 ) return;
		
		// A lower priority sound does not interrupt one still playing
		if( type != 3 && priority < soundPriority && currentTime < soundEndTime ) return;
		
		if( type != 3 )
		{
			// loops of 0 means play forever, so the blocking window never ends; otherwise it lasts
			// the per-sound duration times the loop count, e.g. 400 with 3 loops gives 1200 past
			// now.
			soundEndTime = loops == 0 ? Integer.MAX_VALUE : currentTime + dataSizes[ sound + 35 ] * loops;
			soundPriority = priority;
		}
		
		short slot = dataShorts[ sound + 1682 ];
		
		if( type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15 )
		{
			try
			{
				if( soundSlots[ slot ] instanceof Player )
				{
					if( loops != 1 )
					{
						try
						{
							( ( Player ) soundSlots[ slot ] ).setLoopCount( loops == 0 ? -1 : loops );
						}
						catch( Exception ex ) {}
					}
					
					( ( Player ) soundSlots[ slot ] ).setMediaTime( 0L );
					( ( Player ) soundSlots[ slot ] ).start();
					return;
				}
				
				// Sounds stored as raw bytes share one music player, so starting one closes
				// whatever it was playing.
				if( musicPlayer != null ) musicPlayer.close();
				
				musicPlayer = Manager.createPlayer( new ByteArrayInputStream( ( byte[] ) soundSlots[ slot ] ), getMimeType( type ) );
				musicPlayer.realize();
				
				try
				{
					( ( VolumeControl ) musicPlayer.getControl( "VolumeControl" ) ).setLevel( volume );
				}
				catch( Exception ex ) {}
				
				musicPlayer.prefetch();
				if( loops != 1 ) musicPlayer.setLoopCount( loops == 0 ? -1 : loops );
				musicPlayer.setMediaTime( 0L );
				musicPlayer.start();
			}
			catch( Exception ex )
			{
			}
		}
	}
	
	private static void stopSoundBank( int bank )
	{
		if( soundBankState[ bank ] != 2 ) return;
		
		short first = dataShorts[ bank + 1680 ];
		short count = dataShorts[ bank + 1678 ];
		
		for( int i = first; i < first + count; ++i )
		{
			short slot = dataShorts[ i + 1682 ];
			byte type = dataBytes[ i + 1641 ];
			
			if( soundInited && ( type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15 ) )
			{
				// Pushing the end time to the far past lets any priority play next.
				if( type != 3 ) soundEndTime = -2147483647;
				
				try
				{
					if( soundSlots[ slot ] instanceof Player ) ( ( Player ) soundSlots[ slot ] ).stop();
					else if( musicPlayer != null ) musicPlayer.close();
				}
				catch( Exception ex ) {}
			}
		}
	}
	
	private static void stopAllSounds()
	{
		if( !soundInited ) return;
		
		for( int bank = 0; bank < 2; ++bank ) stopSoundBank( bank );
	}
	
	private static int anchorOffsetX( int anchor, int width )
	{
		if( ( anchor & 1 ) != 0 ) return width >> 1;
		if( ( anchor & 8 ) != 0 ) return width;
		return 0;
	}
	
	private static int anchorOffsetY( int anchor, int height )
	{
		if( ( anchor & 2 ) != 0 ) return height >> 1;
		if( ( anchor & 0x20 ) != 0 ) return height;
		return 0;
	}
	
	private static void drawString( int style, String text, int x, int y, int anchor )
	{
		// Only bitmap faces (3 and up) apply the anchor by hand; platform fonts take it in
		// Graphics.drawString.
		if( ( style & 0x7f ) >= 3 )
		{
			x -= anchorOffsetX( anchor, stringWidth( style, text ) );
			y -= anchorOffsetY( anchor, getFontHeight( style ) );
		}
		
		if( ( style & 0x2000 ) != 0 ) text = text.toUpperCase();
		if( ( style & 0x4000 ) != 0 ) text = text.toLowerCase();
		
		int face = style & 0x7f;
		
		// setFont is skipped when lastFontGraphics, frameNumber and face all match the last call; frameNumber
		// changes every frame, so the font is set again at least once per frame.
		if( lastFontGraphics != paintGraphics || lastFontFrame != frameNumber || lastFontIndex != face )
		{
			lastFontGraphics = paintGraphics;
			lastFontFrame = frameNumber;
			lastFontIndex = face;
			// the bitmap faces have no platform font, and the host refuses a null one
			if( face < 3 ) paintGraphics.setFont( getFont( face ) );
		}
		
		if( face >= 3 )
		{
			// Bitmap font: every glyph is drawn as an image frame
			int penX = x;
			for( int i = 0; i < text.length(); ++i )
			{
				int glyph = charIndex( face, text.charAt( i ) );
				// dataShorts gives a 1-based frame number per glyph; 0 means the glyph has no image
				// but still advances the pen.
				short frame = dataShorts[ 1904 + ( dataShorts[ 1900 + ( face - 3 ) ] + glyph ) ];
				
				if( frame > 0 )
				{
					drawFrame( frame - 1, penX + dataBytes[ 546 + ( dataShorts[ 20 + ( face - 3 ) ] + glyph ) ], y + dataBytes[ 1092 + ( dataShorts[ 24 + ( face - 3 ) ] + glyph ) ], 20, 0 );
				}
				
				penX += dataBytes[ dataShorts[ 16 + ( face - 3 ) ] + glyph ];
			}
			return;
		}
		
		paintGraphics.drawString( text, x, y, anchor );
	}
	
	private static int stringWidth( int style, String text )
	{
		if( ( style & 0x2000 ) != 0 ) text = text.toUpperCase();
		if( ( style & 0x4000 ) != 0 ) text = text.toLowerCase();
		
		if( ( style & 0x7f ) >= 3 )
		{
			int face = style & 0x7f;
			int width = 0;
			for( int i = 0; i < text.length(); ++i )
			{
				int glyph = charIndex( face, text.charAt( i ) );
				width += dataBytes[ dataShorts[ 16 + ( face - 3 ) ] + glyph ];
			}
			return width;
		}
		
		return getFont( style ).stringWidth( text );
	}
	
	private static Font getFont( int style )
	{
		switch( style & 0x7f )
		{
			case 0: return smallFont;
			case 1: return mediumFont;
			case 2: return largeFont;
			case 16: return font;
			default: return null;
		}
	}
	
	private static int getFontHeight( int style )
	{
		int face = style & 0x7f;
		
		if( face >= 3 ) return dataBytes[ 1638 + ( face - 3 ) ];
		
		switch( face )
		{
			case 0: return smallFont.getHeight();
			case 1: return mediumFont.getHeight();
			case 2: return largeFont.getHeight();
			case 16: return font.getHeight();
			default: return -1;
		}
	}
	
	private static void setClip( int x, int y, int width, int height )
	{
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		paintGraphics.setClip( clipX, clipY, clipW, clipH );
	}
	
	private static void drawHLine( int x1, int y, int x2 )
	{
		if( x2 < x1 )
		{
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		
		// Spans are one pixel short of x2 on the right, and a zero-width span draws nothing.
		paintGraphics.fillRect( x1, y, x2 - x1, 1 );
	}
	
	private static void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		int tmp;
		
		// Sort the corners by y
		if( y2 < y1 )
		{
			tmp = y2; y2 = y1; y1 = tmp;
			tmp = x2; x2 = x1; x1 = tmp;
		}
		if( y3 < y2 )
		{
			tmp = y3; y3 = y2; y2 = tmp;
			tmp = x3; x3 = x2; x2 = tmp;
		}
		if( y2 < y1 )
		{
			tmp = y2; y2 = y1; y1 = tmp;
			tmp = x2; x2 = x1; x1 = tmp;
		}
		
		// Triangles wholly above the screen or below its bottom are skipped; partly visible ones
		// are drawn in full and left to the clip.
		if( y3 < 0 || y1 > screenHeight ) return;
		
		int h12 = y2 - y1;
		int h13 = y3 - y1;
		int h23 = y3 - y2;
		
		// Edge slopes in 8.8 fixed point
		int slope12 = 0;
		int slope13 = 0;
		int slope23 = 0;
		
		// Slopes are shifted left by 8 before dividing so the per-row step keeps a fraction; a run
		// of 3 over 4 rows gives 192, i.e. 0.75 pixels per row.
		if( h12 != 0 ) slope12 = ( ( x2 - x1 ) << 8 ) / h12;
		if( h13 != 0 ) slope13 = ( ( x3 - x1 ) << 8 ) / h13;
		if( h23 != 0 ) slope23 = ( ( x3 - x2 ) << 8 ) / h23;
		
		int offShort = 0;
		int offLong = 0;
		
		// The top half spans the short edge 1-2 against the long edge 1-3; the bottom half keeps
		// offLong running so the long edge stays continuous.
		for( int y = y1; y < y2; ++y )
		{
			drawHLine( x1 + ( offShort >> 8 ), y, x1 + ( offLong >> 8 ) );
			offShort += slope12;
			offLong += slope13;
		}
		
		offShort = 0;
		for( int y = y2; y < y3; ++y )
		{
			drawHLine( x2 + ( offShort >> 8 ), y, x1 + ( offLong >> 8 ) );
			offShort += slope23;
			offLong += slope13;
		}
	}
	
	private static void resetTimer()
	{
		frameNumber = 0;
		clockSampleCount = 0;
		deltaTime = 0;
		accumulatedTime = 0;
		frameLocked = false;
		currentTime = ( ( int ) System.currentTimeMillis() ) - clockBase;
		
		for( int i = 0; i < 4; ++i ) clockSamples[ i ] = 0;
		
		blinkOn = true;
		blinkStartTime = 0;
	}
	
	private static void updateTimer()
	{
		frameNumber ++;

		// Calculate Delta
		lastSmoothedTime = currentTime;
		rawClockTime = ( ( int ) System.currentTimeMillis() ) - clockBase;
		int jitter = rawClockTime - lastSmoothedTime;

		// Slide Results
		for( int i = 0; i < 3; ++ i ) clockSamples[ i ] = clockSamples[ i + 1 ];
		clockSamples[ 3 ] = rawClockTime;

		// Count samples, at most four
		if( clockSampleCount < 4 ) ++ clockSampleCount;

		// Average the frame time
		if( clockSampleCount > 1 ) avgFrameTime = ( rawClockTime - clockSamples[ 4 - clockSampleCount ] ) / ( clockSampleCount - 1 );
		else avgFrameTime = 0;

		// Figure delta_time
		deltaTime = currentTime;
		currentTime += avgFrameTime;
		// The estimate is advanced by the average frame time, then pulled a quarter of the way
		// toward the real clock, which smooths jitter; for example 100 behind the clock closes by
		// 25.
		currentTime += ( rawClockTime - currentTime ) >> 2;
		deltaTime = currentTime - deltaTime;

		// Force delta into an acceptable range after a clock jump
		if( jitter < -1000 || jitter > 1000 )
		{
			deltaTime = 10;
		}
		if( deltaTime < 0 ) deltaTime = 0;

		// Only accumulates while playingLevel is set, so this total excludes time spent with it off.
		if( playingLevel ) accumulatedTime += deltaTime;

		// Toggle the blink flag every 300 ms
		if( currentTime - blinkStartTime > 300 )
		{
			blinkStartTime = currentTime;
			blinkOn = !blinkOn;
		}
	}
	
	private static void saveOptions()
	{
		byte[] amount = optionBytes;
		
		GameScreen.writeRecord( "ropt", amount );
	}
	
	public final void sizeChanged( int width, int height )
	{
		GameScreen.screenWidth = width;
		GameScreen.screenHeight = height;
		
		fullRedraw = true;
		
		updateLayout();
		
		buildShapeTable();

		if( levelLoaded && ( playingLevel || !levelLoaded ) )
		{
			leaveGame();

			needsRefresh = true;
		}		

		if( !playingLevel ) buildMenu();
		
		
		if( confirmOpen )
		{
			confirmOpen = false;
			
			checkConfirm( confirmItem );
		}
	}
	
	private static void tick( int section, int value )
	{
		if( !startupDone ) return;
		
		updateTimer();
				
		// If the stored time is ahead of the clock, as after a timer reset, it is moved back so
		// the 200 ms check below fires at once.
		if( loadingStepTime > currentTime ) loadingStepTime = currentTime - 1000;
		
		// At most every 200 ms this waits for a paint and steps loadingStep through 0..6.
		if( ( currentTime - loadingStepTime ) > 200 )
		{
			showLoadingScreen();
			loadingStepTime = currentTime;

			++ loadingStep;
			if( loadingStep >= 7 ) loadingStep = 0;
		}
		
		fullRedraw = true;
	}
		
	public final void hideNotify()
	{
		if( GameScreen.onTitleScreen && !GameScreen.confirmOpen )
		{
			instance.keyPressed( dataShorts[ 10 ] - 10 );
		}
		
		fullRedraw = true;
		stopAllSounds();

		if( playingLevel && !textPromptOpen ) leaveGame();
		
		GameScreen.paused = true;
	}

	public final void showNotify()
	{
		GameScreen.resetInput();
		fullRedraw = true;
		needsRepaint = true;
		
		if( GameScreen.onTitleScreen && !GameScreen.confirmOpen )
		{
			instance.keyPressed( dataShorts[ 10 ] - 10 );
		}
		
		GameScreen.paused = false;
	}

	private static boolean isLeftButtonHit()
	{
		if( pointerY > ( screenHeight - 1 ) - getFontHeight( 4 ) && pointerX < ( screenWidth >> 1 ) - ( getFontHeight( 3 ) << 1 ) ) return true;

		return false;
	}

	private static boolean isRightButtonHit()
	{
		if( pointerY > ( screenHeight - 1 ) - getFontHeight( 4 ) && pointerX > ( screenWidth >> 1 ) + ( getFontHeight( 3 ) << 1 ) ) return true;

		return false;
	}
	
	private static byte[] readRecord( String recordStoreName )
	{
		RecordStore rs = null;
		byte ret[] = null;
		try
		{
			rs = RecordStore.openRecordStore( recordStoreName, false );
			// Returns null when the store does not exist or the record cannot be read.
			ret = rs.getRecord( 1 );
		}
		catch( Exception ex ) {}

		try
		{
			if( rs != null ) rs.closeRecordStore();
		}
		catch( Exception ex ) {}

		return ret;
	}

	private static boolean writeRecord( String file, byte[] data )
	{
		RecordStore rs = null;
		boolean bRet = true;
		try
		{
			rs = RecordStore.openRecordStore( file, true );
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write( data, 0, data.length );
			byte output[] = bos.toByteArray();
			// The store holds one record: the first write adds record 1, later writes overwrite
			// it.
			if( rs.getNumRecords() == 0 ) rs.addRecord( output, 0, output.length );
			else rs.setRecord( 1, output, 0, output.length );
		}
		catch( Exception ex )
		{
			bRet = false;
		}

		try
		{
			if( rs != null ) rs.closeRecordStore();
		}
		catch( Exception ex ) {}

		return bRet;
	}

	private static void closeStream()
	{
		if( GameScreen.dataStream == null ) return;
		
		try
		{
			GameScreen.dataStream.close();
		}
		catch( Exception ex )
		{
		}
		
		GameScreen.dataStream = null;
	}

	private static void openResource( String resource, long offset )
	{
		try
		{
			tick( 4, ( int ) offset );
			
			closeStream();

			DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( resource ).toString() ) );
			
			while( offset > 0 ) offset -= dis.skip( offset );

			GameScreen.dataStream = dis;
		}
		catch( Exception ex )
		{
		}
	}
	
	private static void readFully( int offset, int length, byte[] b ) throws IOException
	{
		// read may return fewer bytes than requested; the loop keeps going until length is filled.
		while( length > 0 )
		{
			int x = GameScreen.dataStream.read( b, offset, length );
			offset += x;
			length -= x;
		}
	}
	
	private static byte[] readBlock( int block, int offset, int length, byte[] b )
	{
		byte[] output = new byte[ length ];
		
		try
		{
			openResource( new StringBuffer().append( "b" ).append( block ).toString(), ( long ) offset );
			
			readFully( 0, length, output );
			
			closeStream();
		}
		catch( IOException ioex )
		{
		}
		
		return output;
	}

	private static int[] readIntTable( int blockNum, int offset, int length, int[] outTable )
	{
		// Four big-endian bytes form each int, so length should be a multiple of 4; e.g. bytes 00
		// 00 01 02 give 258.
		int[] ret = new int[ length >> 2 ];
		
		byte[] buffer = GameScreen.readBlock( 0, offset, length, null );

		for ( int i = 0; i < length; i += 4 )
		{
			ret[ i >> 2 ] = ( ( buffer[ i ] & 0xFF ) << 24 ) + ( ( buffer[ i + 1 ] & 0xFF ) << 16 ) + ( ( buffer[ i + 2 ] & 0xFF ) << 8 ) + ( buffer[ i + 3 ] & 0xFF ); 
		}
		
		return ret;
	}
	
	private static short[] readShortTable( int blockNum, int offset, int length, short[] outTable )
	{
		// Arguments other than the block number are not used; this always reads 470 bytes at
		// offset 1620 into 235 big-endian shorts.
		short[] ret = new short[ 235 ];
		
		byte[] buffer = GameScreen.readBlock( 0, 1620, 470, null );

		for ( int i = 0; i < 470; i += 2 )
		{
			ret[ i >> 1 ] = ( short ) ( ( ( buffer[ i ] & 0xFF ) << 8 ) + ( buffer[ i + 1 ] & 0xFF ) ); 
		}
		
		return ret;
	}
	
	private static void clearStrings( int textGroup )
	{
		int index = GameScreen.dataShorts[ 578 + textGroup ];
		int t = GameScreen.dataShorts[ 578 + ( textGroup + 1 ) ];
		
		// Clears the range dataShorts[578+textGroup] up to, but not including, the next group's start.
		for( int i = index; i < t; ++i )
		{
			GameScreen.labels[ i ] = null;
		}
	}
	
	private static void loadStrings( int textGroup )
	{
		// Strings for a group are loaded once; a non-null first entry means the range is
		// already filled.
		if( GameScreen.labels[ GameScreen.dataShorts[ 578 + textGroup ] ] != null ) return;
		
		try
		{
			GameScreen.openResource( "l", GameScreen.dataSizes[ textGroup ] );
			
			int index = GameScreen.dataShorts[ 578 + textGroup ];
			int t = GameScreen.dataShorts[ 578 + ( textGroup + 1 ) ];
			
			for( int i = index; i < t; ++i )
			{
				GameScreen.labels[ i ] = GameScreen.dataStream.readUTF();
			}
			
			GameScreen.closeStream();
		}
		catch( Exception ex )
		{
		}
	}

	private static String replacePlaceholder( String text, String replacement, int argNumber )
	{
		String sub = "%" + argNumber;
		
		int pos = text.indexOf( sub );

		if( pos == -1 ) return text;

		// Only the first occurrence of "%" + argNumber is replaced, so a repeated placeholder keeps later
		// copies.
		return new StringBuffer().append( text.substring( 0, pos ) ).append( replacement ).append( text.substring( pos + sub.length(), text.length() ) ).toString();
	}

	private static String formatArgs( String text, String[] args )
	{
		for( int i = 0; i < args.length; ++i )
		{
			// Placeholders are numbered from 1, so args[0] fills "%1".
			text = GameScreen.replacePlaceholder( text, args[ i ], i + 1 );
		}

		return text;
	}

	public final void pointerDragged( int x, int y )
	{
		dragging = true;
		// Drag distance is measured upward from the press point, so dragging up gives a positive
		// dragDistance.
		dragDistance = pressY - y;

		pointerX = x;
		pointerY = y;
		pointerEventPending = true;
	}

	public final void pointerPressed( int x, int y )
	{
		pointerX = x;
		pointerY = y;
		pressX = x;
		pressY = y;

		pointerEventPending = true;

		dragDistance = 0;

		// Presses outside the screen update the pointer but are not queued as key 47.
		if( pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight ) return;
		
		keyPressed( 47 );
	}

	public final void pointerReleased( int x, int y )
	{
		pointerX = x;
		pointerY = y;
		pointerEventPending = true;

		dragging = false;
		dragDistance = 0;

		if( pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight ) return;
		
		keyReleased( 47 );
	}
	
	private static void resetInput()
	{	
		queuedKeyCount = 0;
		for( int i = 0; i < 75; ++i ) keysDown[ i ] = false;
		pointerX = -1;
		pointerY = -1;

		pressX = -1;
		pressY = -1;
	}
	
	public final void keyPressed( int key )
	{
		int repeatingKey;
		lastKeyPressTime = ( int ) System.currentTimeMillis();
		
		synchronized ( lock )
		{
			// Wakes any thread waiting on lock so it sees input right away.
			lock.notifyAll();
		}

		// Keys are shifted by 10 so codes -10..64 map to 0..74; anything outside is dropped.
		if( ( ( repeatingKey = key + 10 ) >= 75 ) || ( repeatingKey < 0 ) ) return;
		
		inputReceived = true;

		// When the queue is almost full it is cleared, dropping pending keys rather than
		// overflowing.
		if( queuedKeyCount >= keyQueue.length - 1 )
		{
			resetInput();
		}

		keyQueue[ queuedKeyCount ] = repeatingKey;
		queuedPress[ queuedKeyCount ] = true;
		++ queuedKeyCount;
	}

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
        inputReceived = true;
        // The queue holds 20 entries, and flushing once 19 are waiting keeps the write below in
        // bounds whenever releases pile up faster than frames drain them.
        if (queuedKeyCount >= 19) {
            resetInput();
        }
        keyCode += 10;
        keyQueue[queuedKeyCount] = keyCode;
        // A false flag marks this entry as a release, so processKeyQueue clears the key state
        // instead of acting on a press.
        queuedPress[queuedKeyCount] = false;
        queuedKeyCount++;
    }

    /**
     * Runs once per frame. It replays queued key events in arrival order, so a press and release
     * made within one frame still count as a press followed by a release. The queue is emptied at
     * the end, even when an entry skipped the rest of the loop with continue.
     */
    private static void processKeyQueue() {
        // A pointer press is held back for one frame, so pointerEventNow is true for exactly one
        // frame per press.
        if (pointerEventPending) {
            pointerEventPending = false;
            pointerEventNow = true;
        } else {
            pointerEventNow = false;
        }
        for (int index = 0; index < queuedKeyCount; index++) {
            int key = keyQueue[index];
            if (queuedPress[index]) {
                keysDown[key] = true;
                // An open popup gets first use of each key. Only a handled scroll key stops the
                // event here; anything else falls through to the menu or game handling below.
                if (textInputMode != 0) {
                    if (textInputMode == 0) {
                        continue;
                    }
                    boolean handled;
                    popupKeys: {
                        if ((textInputMode & 1) == 1) {
                            if (keyMatches(key, 68)) {
                                scrollText(4);
                                handled = true;
                                break popupKeys;
                            }
                            if (keyMatches(key, 69)) {
                                scrollText(2);
                                handled = true;
                                break popupKeys;
                            }
                        }
                        // Pressing inside the popup records where the drag starts. Presses on the
                        // scroll arrows record the start but leave dragging off, so an arrow tap
                        // never also scrolls by dragging.
                        if ((textInputMode & 2) == 2 && keyMatches(key, 57)) {
                            textDragActive = false;
                            if (pointerX > textBoxX && pointerY > boxY && pointerX < textBoxX + boxWidth
                                    && pointerY < boxY + boxHeight) {
                                if (!isBottomButtonPressed() && !isTopButtonPressed()) {
                                    textDragActive = true;
                                }
                                dragStartScroll = textScroll;
                                lastDragY = pointerY;
                            }
                        }
                        handled = false;
                    }
                    if (handled) {
                        continue;
                    }
                }
                if (!playingLevel) {
                    if (!leavingMenu) {
                        if (confirmOpen) {
                            if (keyMatches(key, 131082)) {
                                activateItem(14, 1);
                            }
                            if (keyMatches(key, 131084)) {
                                activateItem(15, 1);
                            }
                            // The list index is clamped at both ends and never wraps.
                            if (keyMatches(key, 68) && --confirmLine < 0) {
                                confirmLine = 0;
                            }
                            // The index is clamped to textLineCount - 1 once the increment reaches that
                            // value. If textLineCount is 0, the index can still end up at -1.
                            if (keyMatches(key, 69) && ++confirmLine >= textLineCount - 1) {
                                confirmLine = textLineCount - 1;
                            }
                        } else if (onTitleScreen) {
                            // Leaving the splash page is possible only after titleReady is set.
                            // The queue is flushed so the key that closed the splash does not act
                            // on the new menu.
                            if (titleReady && keyMatches(key, 131086)) {
                                onTitleScreen = false;
                                clearStrings(1);
                                unloadSpriteGroup(1);
                                initMenu();
                                resetInput();
                            }
                        } else {
                            switch (menuType) {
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
                                            blinkOn = true;
                                            blinkStartTime = currentTime;
                                            if ((menuCursor += step) < 0) {
                                                menuCursor = menuItemCount - 1;
                                            }
                                            if (menuCursor >= menuItemCount) {
                                                menuCursor = 0;
                                            }
                                            if (dataShorts[1800 + ((itemIds[menuCursor] << 2) + 2)] == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = itemIds[menuCursor];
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
                                        activateItem(item, variant);
                                        break;
                                    }
                                case 2:
                                    {
                                        int menuId = menuIdStack[menuDepth];
                                        if (menuId == 13) {
                                            // Menu 13 is a two-state toggle. Each key only changes
                                            // the value when it is not already in the target
                                            // state, so layoutHighScores runs only on a real change.
                                            if (keyMatches(key, 131078)) {
                                                if (shownScoreTable == 0) {
                                                    shownScoreTable = 1;
                                                    layoutHighScores();
                                                }
                                            } else if (keyMatches(key, 131076) && shownScoreTable == 1) {
                                                shownScoreTable = 0;
                                                layoutHighScores();
                                            }
                                            // While a confirm is pending, only the confirm key
                                            // saves and closes. Otherwise the back key does the
                                            // same.
                                            if (scoresAfterGame) {
                                                if (keyMatches(key, 131082)) {
                                                    popMenu();
                                                    setTextInputMode(0, true);
                                                    scoresAfterGame = false;
                                                }
                                            } else if (keyMatches(key, 131084)) {
                                                popMenu();
                                                setTextInputMode(0, true);
                                            }
                                        }
                                        if (menuId == 12) {
                                            if (keyMatches(key, 131078)) {
                                                // menuAnimTime acts as a direction lock. A new step
                                                // is allowed only when the current slide is idle or
                                                // moving the same way, and each step resets it to
                                                // ±200. The value stays within 0 to 19.
                                                if (galleryIndex < 19 && menuAnimTime >= 0) {
                                                    galleryIndex++;
                                                    menuAnimTime = 200;
                                                    layoutAchievementText();
                                                }
                                            } else if (keyMatches(key, 131076) && galleryIndex > 0 && menuAnimTime <= 0) {
                                                galleryIndex--;
                                                menuAnimTime = -200;
                                                layoutAchievementText();
                                            }
                                            if (keyMatches(key, 131084)) {
                                                popMenu();
                                                setTextInputMode(0, true);
                                            }
                                        }
                                        if (menuId == 14) {
                                            if (keyMatches(key, 131082)) {
                                                gameModeInt = 1;
                                                // leavingMenu stops every menu key until something
                                                // clears it, so a second press cannot reopen the
                                                // dialog while the result is being handled.
                                                leavingMenu = true;
                                                setTextInputMode(0, true);
                                            }
                                            if (keyMatches(key, 131084)) {
                                                discardSavedGame();
                                                gameModeInt = 1;
                                                leavingMenu = true;
                                                setTextInputMode(0, true);
                                            }
                                        }
                                        // In screen mode 2, the up and down keys only start the
                                        // change animation. The continue skips the generic back
                                        // handling below, so menu 2 screens handle back
                                        // themselves.
                                        if (!keyMatches(key, 68) && !keyMatches(key, 69)) {
                                            continue;
                                        }
                                        blinkOn = true;
                                        blinkStartTime = currentTime;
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
                                    if (levelLoaded) {
                                        activateItem(11, 1);
                                    } else {
                                        activateItem(5, 1);
                                    }
                                } else {
                                    activateItem(13, 1);
                                }
                            }
                        }
                    }
                } else {
                    gameKeyPressed(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                if (!playingLevel) {
                    // Touch actions run on release, not on press, so a press that is dragged away
                    // can still fall into another region.
                    if (menuType == 2 && !keyMatches(key, 131084)) {
                        int menuId = menuIdStack[menuDepth];
                        if (menuId == 13) {
                            if (keyMatches(key, 57)) {
                                int touchY;
                                // The toggle row ends at 119 + screenHeight / 32 pixels. For
                                // example, on a 320-high screen it ends at 129. Each side takes a
                                // 56-pixel strip at the screen edge.
                                if ((touchY = pointerY) >= 0 && touchY <= 119 + (screenHeight >> 5)) {
                                    int touchX;
                                    if ((touchX = pointerX) <= 56 && shownScoreTable == 1) {
                                        shownScoreTable = 0;
                                        layoutHighScores();
                                    } else if (touchX >= screenWidth - 56 && shownScoreTable == 0) {
                                        shownScoreTable = 1;
                                        layoutHighScores();
                                    }
                                } else if (scoresAfterGame && isLeftButtonHit()) {
                                    popMenu();
                                    resetInput();
                                    scoresAfterGame = false;
                                } else if (!scoresAfterGame && isRightButtonHit()) {
                                    popMenu();
                                    resetInput();
                                }
                            }
                        } else {
                            int touchY;
                            // The slider's touch band is 28 pixels either side of galleryY. The
                            // left strip is 58 wide and the right strip starts 58 from the right
                            // edge.
                            if (menuId == 12 && keyMatches(key, 57) && (touchY = pointerY) >= galleryY - 28
                                    && touchY <= galleryY + 28) {
                                int touchX;
                                if ((touchX = pointerX) <= 58) {
                                    if (galleryIndex > 0) {
                                        galleryIndex--;
                                        menuAnimTime = -200;
                                        layoutAchievementText();
                                    }
                                } else if (touchX >= screenWidth - 2 - 56 && galleryIndex < 19) {
                                    galleryIndex++;
                                    menuAnimTime = 200;
                                    layoutAchievementText();
                                }
                            }
                        }
                    }
                    // A pointer release is turned into ordinary key presses (58 to 63, or the code
                    // in dataShorts[10]) through keyPressed, so touch and keys share one path. Those
                    // synthetic presses are handled on a later frame, when the queue is drained
                    // again.
                    if (keyMatches(key, 57)) {
                        if (textInputMode == 0 && menuType != 2) {
                            if (isTopButtonPressed()) {
                                instance.keyPressed(58);
                                continue;
                            }
                            if (isBottomButtonPressed()) {
                                instance.keyPressed(59);
                                continue;
                            }
                        }
                        // The bottom strip is getFontHeight(4) tall and is split left and right of
                        // a dead zone getFontHeight(3) wide on each side of the centre.
                        if (pointerY > screenHeight - 1 - getFontHeight(4) && !handleMenuTouch()) {
                            if (pointerX < (screenWidth >> 1) - getFontHeight(3)) {
                                instance.keyPressed(62);
                            } else if (pointerX > (screenWidth >> 1) + getFontHeight(3)) {
                                instance.keyPressed(63);
                            }
                            if (textInputMode == 0 && menuType != 2) {
                                if (isTouched(1)) {
                                    instance.keyPressed(61);
                                }
                                if (isTouched(0)) {
                                    instance.keyPressed(60);
                                }
                            }
                        } else if (isTouched(1)) {
                            instance.keyPressed(61);
                        } else if (isTouched(0)) {
                            instance.keyPressed(60);
                        } else if (!confirmOpen && menuType == 0 && handleMenuTouch()) {
                            // dataShorts[10] holds a code already shifted by 10. It is unshifted
                            // before going back through keyPressed, which adds the shift again.
                            instance.keyPressed(dataShorts[10] - 10);
                            continue;
                        }
                        if (menuType == 4) {
                            instance.keyPressed(dataShorts[10] - 10);
                        }
                    }
                } else {
                    gameKeyReleased(key);
                }
            }
        }
        queuedKeyCount = 0;
    }

    /**
     * Key specs below 75 name a single key. Specs of 65536 and above pack a count into the high 16
     * bits and a dataShorts offset into the low 16 bits. For example, 131082 is 2 << 16 | 10,
     * meaning the two codes at dataShorts[10] and dataShorts[11]. Codes of 75 or more in that list are
     * skipped so they never index past flags.
     */
    private static boolean isKeyDown(int keySpec) {
        // from 65536 on, the high half is a list length and the low half an offset into dataShorts
        if (keySpec >= 65536) {
            for (int n = 0; n < keySpec >> 16; n++) {
                short code;
                if ((code = dataShorts[(keySpec & 0xFFFF) + n]) < 75 && keysDown[code]) {
                    return true;
                }
            }
            return false;
        }
        if (keySpec < 75) {
            return keysDown[keySpec];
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
            if (dataShorts[(keySpec & 0xFFFF) + n] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceRepaints blocks until paint has run, so the caller sees the frame finished once this
     * returns. repaintPending makes paint ignore system-triggered repaints.
     */
    private void requestRepaint() {
        frameDone = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // The cached colour is reset on every paint because the Graphics object may differ between
        // calls.
        lastFontIndex = -1;
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        paintGraphics = g;
        if (fullRedraw) {
            setClip(0, 0, screenWidth, screenHeight);
        }
        if (loading) {
            if (textLayoutBusy) {
                String message = labels[19];
                // This draws one to three dots, cycling as boxX grows. The box is sized
                // from the three-dot text plus a quarter, so its width stays the same while the
                // dots change.
                for (int dot = 0; dot < 1 + waitDotCount % 3; dot++) {
                    message = new StringBuffer().append(message).append('.').toString();
                }
                waitDotCount++;
                int textWidth;
                int boxWidth = (textWidth = stringWidth(0, new StringBuffer().append(labels[19]).append("...").toString()))
                        + (textWidth >> 2);
                int height = smallFont.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                paintGraphics.setColor(0);
                paintGraphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                paintGraphics.setColor(7829367);
                paintGraphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                paintGraphics.setColor(16777215);
                paintGraphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawString(0, message,
                        (screenWidth >> 1) - (stringWidth(0, new StringBuffer().append(labels[19]).append("...").toString()) >> 1),
                        screenHeight >> 1, 36);
                textLayoutBusy = false;
            } else {
                drawLoading();
            }
        } else if (!playingLevel) {
            paintMenu();
        } else if (!leavingLevel) {
            if (gameState == 11) {
                drawResultScreen();
            } else {
                if (fullRedraw || boardSlideX > 0) {
                    paintGraphics.setColor(5898248);
                    paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    int offset = boardSlideX;
                    // boardSlideX is in 1/256 pixel. The board is 8 cells wide and 10 high,
                    // centred, with 98 + 4 pixels kept for the bars above and below. For example,
                    // with boardCellSize 20 and a 320-high screen, boardY is (320 - 200 - 102) / 2 + 49
                    // = 58. The second board one screen width to the right is the one sliding in.
                    int boardX = (screenWidth >> 1) - 8 * boardCellSize / 2 - (offset >> 8);
                    int boardY = (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49;
                    int boardWidth = 8 * boardCellSize;
                    int boardHeight = 10 * boardCellSize;
                    drawBorder(boardX, boardY, boardWidth, boardHeight);
                    drawBorder(boardX + screenWidth, boardY, boardWidth, boardHeight);
                }
                int offset = boardSlideX;
                int frame = backgroundFrame;
                int spriteX = (screenWidth >> 1) - 8 * boardCellSize / 2 + (8 * boardCellSize >> 1) - (offset >> 8);
                // Each pair of stageIndex values advances one frame. Odd steps below 9 show the next
                // frame early.
                int frameIndex = frame + stageIndex / 2;
                if (stageIndex % 2 == 1 && stageIndex < 9) {
                    frameIndex++;
                }
                if (offset > 0) {
                    frameIndex = prevBackgroundFrame;
                }
                // stageIntroTimer is in thousandths of a column shift. For example, a shift of 40
                // with stageIntroTimer 500 moves the sprite by 20 pixels.
                int shift = getFrameWidth(frameIndex) * stageIntroTimer / 1000;
                if (offset == 0 && stageIndex < 9) {
                    spriteX += shift;
                }
                // Clipping to the board keeps the shifted sprites from drawing over the
                // surrounding bars. The full clip is restored afterwards so later drawing is not
                // cut off.
                setClip((screenWidth >> 1) - 8 * boardCellSize / 2 - (offset >> 8), (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49,
                        8 * boardCellSize, 10 * boardCellSize);
                drawFrame(frameIndex, spriteX, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + (10 * boardCellSize >> 1), 3, 0);
                if (stageIntroTimer > 0) {
                    drawFrame(frameIndex - 1, spriteX - getFrameWidth(frameIndex),
                            (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + (10 * boardCellSize >> 1), 3, 0);
                }
                setClip(0, 0, screenWidth, screenHeight);
                if (offset > 0) {
                    setClip((screenWidth >> 1) - 8 * boardCellSize / 2 - (offset >> 8) + screenWidth,
                            (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49, 8 * boardCellSize, 10 * boardCellSize);
                    drawFrame(backgroundFrame, spriteX + screenWidth,
                            (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + (10 * boardCellSize >> 1), 3, 0);
                    setClip(0, 0, screenWidth, screenHeight);
                }
                drawBoard();
                if (gameState != 8) {
                    if (fullRedraw || nextPieceDirty) {
                        drawNextPiece();
                        nextPieceDirty = false;
                    }
                    if (fullRedraw || hudDirty) {
                        drawHud();
                        hudDirty = false;
                    }
                    if (fullRedraw) {
                        int total = 0;
                        // The score shown includes totalScore only while gameModeInt is 0, and
                        // adds stageScore only in states 2, 3, 5, 6 and 9.
                        if (gameModeInt == 0) {
                            total = 0 + totalScore;
                        }
                        if (gameState == 2 || gameState == 3 || gameState == 9 || gameState == 5 || gameState == 6) {
                            total += stageScore;
                        }
                        int titleY = (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 - 49 - 1;
                        int anchor = 33;
                        // If the title does not fit above the board, it is moved to the top edge
                        // and anchored by its top instead of its baseline.
                        if (titleY < getFontHeight(5) - 2) {
                            titleY = 1;
                            anchor = 17;
                        }
                        drawString(5, replacePlaceholder(labels[50],
                                new StringBuffer().append(formatNumber(total, labels[22])).toString(), 1),
                                screenWidth >> 1, titleY, anchor);
                    }
                }
                drawParticles();
                drawOverlay();
                if (messageOpen == 1) {
                    int popupBoxX = textBoxX;
                    int popupBoxY = boxY;
                    int popupBoxWidth = boxWidth;
                    int popupBoxHeight = boxHeight;
                    boolean showText = true;
                    drawBorder(popupBoxX, popupBoxY, popupBoxWidth, popupBoxHeight);
                    fillGradient(popupBoxX, popupBoxY, popupBoxWidth, popupBoxHeight, 15910011, 13075791, popupBoxHeight);
                    // For popup 109, the text stays hidden until the reveal count reaches its
                    // target.
                    if (messageQueue[0] == 109 && messageSlideY < messageTargetY) {
                        showText = false;
                    }
                    paintGraphics.setColor(16777215);
                    if (showText) {
                        // textScroll is kept in 1/1024 units, so it is shifted down to whole
                        // units for drawing.
                        drawLayout(textBoxFont, contentX, contentY, textScroll >> 10);
                        boolean canScrollUp = false;
                        if (pageIndex > 0 || textScroll > 0) {
                            canScrollUp = true;
                        }
                        boolean canScrollDown = false;
                        if (pageIndex < pageCount - 1) {
                            canScrollDown = true;
                        }
                        drawScrollArrows(canScrollUp, canScrollDown);
                    }
                    if (messageQueue[0] == 109) {
                        drawSpecialParticles();
                    }
                    if (messageQueue[0] == 169) {
                        drawSoftKeys(37, 38);
                    } else {
                        drawSoftKeys(35, 36);
                    }
                } else {
                    int iconY = screenHeight - 2;
                    // From 43000 on, the icon bobs using a 512-entry sine table indexed by frame.
                    if (idleTimer >= 43000) {
                        iconY += sineTable[accumulatedTime & 0x1ff] >> 12;
                    }
                    drawFrame(962, screenWidth - 2, screenHeight - 2, 40, 0);
                    drawFrame(963, 2, iconY, 36, 0);
                    drawSoftKeys(-1, -1);
                }
            }
        }
        frameDone = true;
    }

    /**
     * Does nothing unless the previous paint has finished. Otherwise the wait below could pass on
     * a stale frameDone before the loading frame is drawn.
     */
    private static void showLoadingScreen() {
        if (!frameDone) {
            return;
        }
        needsRepaint = false;
        loading = true;
        instance.requestRepaint();
        // wait until the loading frame has been painted, or the game has been shut down
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!frameDone && gameThread != null);
        // The screen behind the loading box is stale, so the next paint must redraw everything.
        loading = false;
        fullRedraw = true;
    }

    /**
     * Game thread body: loads the shared tables, restores options, builds the sine table, then
     * loops until gameThread is set to null.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        updateLayout();
        startupDone = false;
        loadedScoreTable = -1;
        frameDone = true;
        textInputMode = 0;
        // Scroll and pan state is reset before any resource is read, so the first frame draws from
        // a known origin.
        startScroll(0, 0);
        textScroll = 0;
        frameAccum = 0;
        scrollDuration = 0;
        activeText = null;
        try {
            // The resource is read in a fixed order: 1670 flag bytes, 2450 shorts, then 93 ints.
            // Reading out of that order would shift every later value.
            openResource("i", 0L);
            dataBytes = new byte[1670];
            readFully(0, 1670, dataBytes);
            dataShorts = new short[2450];
            for (int i = 0; i < 2450; i++) {
                dataShorts[i] = dataStream.readShort();
            }
            dataSizes = new int[93];
            for (int i = 0; i < 93; i++) {
                dataSizes[i] = dataStream.readInt();
            }
            closeStream();
        } catch (IOException ioexception) {
        }
        // The one-time setup runs only while startupDone is still false, and startupDone is set true
        // once it completes.
        if (!startupDone) {
            clockBase = (int) System.currentTimeMillis();
            currentTime = 0;
            rawClockTime = 0;
            lastSmoothedTime = 0;
            resetTimer();

            // A missing options record, or one whose length is not exactly 34 bytes, is replaced
            // by defaults instead of being read partly.
            if ((optionBytes = readRecord("ropt")) == null
                    || optionBytes.length != 34) {
                optionBytes = new byte[34];
                for (int j = 0; j < 34; j++) {
                    optionBytes[j] = 0;
                }
                optionBytes[0] = 1;
                optionBytes[1] = 1;
                optionBytes[2] = 0;
            }
            // Byte 0 is always cleared at startup whatever was stored. Byte 2 is moved into
            // savedVolume and zeroed, and menu item 9 later copies it back.
            optionBytes[0] = 0;
            savedVolume = optionBytes[2];
            optionBytes[2] = 0;

            requestSound(0);
            onTitleScreen = true;
            pendingMenu = -1;
            titleReady = false;
            progressLoaded = false;
            menuTitleLabel = -1;
            pendingLevelMenu = -1;
            highlightY = -1;
            confirmOpen = false;
            loadingTextWidth = -1;
            swapKey = 72;
            dropKey = 131080;
            loadingStepTime = currentTime;
            loadingStep = 0;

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
            startupDone = true;
            loadSpriteGroup(0);
            loadingArtReady = true;
        }

        levelLoaded = false;
        playingLevel = false;
        loading = false;
        needsRepaint = false;
        fullRedraw = true;
        textLayoutBusy = false;
        paused = false;

        initMenu();
        resetInput();

        // One pass per frame. gameThread is checked after every stage that may block or call out,
        // so shutdown() ends the thread within a single pass.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            drawingList = false;

            do {
                // While paused, the thread only sleeps for 100 ms per pass and does no timing,
                // input or drawing.
                if (!paused) {
                    updateTimer();
                    processKeyQueue();
                    if (gameThread == null) {
                        return;
                    }

                    if (textInputMode != 0) {
                        if ((textInputMode & 1) != 0) {
                            if (isKeyDown(68) && !isScrollAnimating()
                                    && (pageIndex > 0 || textScroll > 0)) {
                                // Keyboard paging moves 48 units per elapsed frame tick; going
                                // back is allowed only while there is an earlier page or a partial
                                // offset.
                                flingScroll(-deltaTime * 48);
                            }
                            if (isKeyDown(69) && !isScrollAnimating()
                                    && pageIndex < pageCount - 1) {
                                flingScroll(deltaTime * 48);
                            }
                        }
                        if ((textInputMode & 2) != 0) {
                            if ((textInputMode & 4) != 0 && isKeyDown(57)
                                    && (isTopButtonPressed() || isBottomButtonPressed())
                                    && !textDragActive) {
                                if (isTopButtonPressed() && (pageIndex > 0 || textScroll > 0)) {
                                    flingScroll(-deltaTime * 48);
                                }
                                if (isBottomButtonPressed() && pageIndex < pageCount - 1) {
                                    flingScroll(deltaTime * 48);
                                }
                                textDragActive = false;
                            } else if (isKeyDown(57) && textDragActive) {
                                // drag the view with the pointer
                                textScroll = dragStartScroll + (pressY - pointerY << 10);
                                clampScroll();
                                scrollBase = textScroll;
                                scrollDelta = 0;
                                dragStepY = lastDragY - pointerY;
                                lastDragY = pointerY;
                                dragFlingPending = true;
                            } else if (dragFlingPending) {
                                // On release, the last per-frame pointer movement is passed to
                                // flingScroll as a fling, and only once, because flinging is cleared
                                // right after.
                                flingScroll(dragStepY << 10);
                                dragFlingPending = false;
                            }
                        }
                    }

                    if (playingLevel) {
                        // A false result from update() ends the level: game arrays are set to null
                        // so their memory can be reclaimed, then the menu is rebuilt.
                        if (!update()) {
                            if (gameThread == null) {
                                return;
                            }
                            // These two slots are restored here to the value 0 held before
                            // entering the game, where they were set to 2.
                            dataShorts[1886] = 0;
                            dataShorts[1830] = 0;
                            clearStrings(3);
                            unloadSpriteGroup(3);
                            unloadSpriteGroup(6 + worldIndex);
                            releaseSounds(1);
                            clearedKinds = null;
                            matchVisited = null;
                            group = null;
                            cellGroupIds = null;
                            cellOffsetY = null;
                            cellOffsetX = null;
                            cellAnimTimer = null;
                            cellKind = null;
                            cellCounter = null;
                            cellState = null;
                            cellSpecial = null;
                            shapeInfo = null;
                            messageQueue = null;
                            shapeQueue = null;
                            awardQueue = null;
                            popupTypes = null;
                            popupPosX = null;
                            popupPosY = null;
                            popupAges = null;
                            popupAmounts = null;
                            gemPool = null;
                            levelTable = null;
                            shapeCellTable = null;
                            particleType = null;
                            particleX = null;
                            particleY = null;
                            particleVX = null;
                            particleVY = null;
                            particleAge = null;
                            particleFrame = null;
                            particleUnused = null;
                            freeHighScores();
                            resetTimer();
                            levelLoaded = false;
                            playingLevel = false;
                            fullRedraw = true;
                            needsRepaint = false;
                            initMenu();
                            resetInput();
                        }
                    } else {
                        boolean stayInMenu;
                        if (onTitleScreen) {
                            if (!titleReady && !confirmOpen) {
                                playSound(4, 200, 0);
                                menuAnimTime = 0;
                                titleReady = true;
                            }
                            needsRepaint = true;
                            stayInMenu = true;
                        } else if (!leavingMenu) {
                            if (pointerEventNow) {
                                handleMenuTouch();
                            }
                            if (!dragging) {
                                textDragAnchor = textDragRow;
                            } else if (menuType == 1) {
                                // Drag distance is turned into whole menu rows. Both the position
                                // and the anchor are clamped, so a drag past either end does not
                                // keep pushing further out.
                                int rows = dragDistance / getFontHeight(3);
                                if ((textDragRow = textDragAnchor + rows) < 0) {
                                    textDragRow = 0;
                                    textDragAnchor = 0;
                                }
                                if (textDragRow > linesPerPage) {
                                    textDragRow = linesPerPage;
                                    textDragAnchor = linesPerPage;
                                }
                            }
                            // Moves the window of visible rows so the selected item always lies
                            // within it.
                            while (menuScrollRow > menuCursor) {
                                menuScrollRow--;
                            }
                            while (menuScrollRow + menuVisibleRows <= menuCursor) {
                                menuScrollRow++;
                            }
                            updateCursor();
                            needsRepaint = true;
                            stayInMenu = true;
                        } else {
                            stayInMenu = false;
                        }
                        if (!stayInMenu) {
                            if (gameThread == null) {
                                return;
                            }
                            needsRepaint = false;
                            fullRedraw = true;
                            playingLevel = true;
                            // levelLoaded is true once the level arrays exist, so coming back from a
                            // popup menu reuses the running level instead of starting it again.
                            if (!levelLoaded) {
                                unloadSpriteGroup(2);
                                clearStrings(2);
                                currentMessage = null;
                                resetTimer();
                                levelLoaded = true;
                                loadSounds();
                                dataShorts[1886] = 2;
                                dataShorts[1830] = 2;
                                dataShorts[1890] = 2;
                                boardSlideX = 0;
                                requestSound(1);
                                matchVisited = new boolean[80];
                                group = new int[80];
                                cellGroupIds = new int[80];
                                cellOffsetY = new int[80];
                                cellOffsetX = new int[80];
                                cellAnimTimer = new int[80];
                                cellKind = new byte[80];
                                cellCounter = new int[80];
                                cellState = new int[80];
                                cellSpecial = new int[80];
                                messageQueue = new int[4];
                                shapeQueue = new byte[4];
                                awardQueue = new byte[4];
                                popupTypes = new int[4];
                                popupPosX = new int[4];
                                popupPosY = new int[4];
                                popupAges = new int[4];
                                popupAmounts = new int[4];
                                gemPool = new byte[11];
                                clearedKinds = new int[11];
                                // The first 1200 table values go to levelTable and the next 420 to
                                // shapeCellTable, read from the same source.
                                levelTable = readIntTable(0, 0, 1200, null);
                                shapeCellTable = readIntTable(0, 1200, 420, null);
                                loadProgress();
                                landedCell = -1;
                                landedPending = false;
                                dragMoved = false;
                                dragDropped = false;
                                dragAnchorY = 0;
                                particleCount = 0;
                                particleType = new int[100];
                                particleX = new int[100];
                                particleY = new int[100];
                                particleVX = new int[100];
                                particleVY = new int[100];
                                particleAge = new int[100];
                                particleFrame = new int[100];
                                particleUnused = new int[100];
                                if (gameModeInt == 0) {
                                    if (stageIndex == 0 && worldIndex == 0) {
                                        startNewGame(true);
                                    } else {
                                        loadStrings(3);
                                        loadSpriteGroup(3);
                                        startLevel(worldIndex, stageIndex, false);
                                    }
                                } else {
                                    loadStrings(3);
                                    loadSpriteGroup(3);
                                    startLevel(worldIndex, stageIndex, false);
                                }
                                leavingLevel = false;
                                fullRedraw = true;
                            } else if (savedLayoutText != null) {
                                // Resuming a level with a popup open redraws it and restores the
                                // text layout and control flags that were saved when it opened.
                                layoutText(savedDrawFont, savedLayoutFont, savedLayoutText,
                                        savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
                                textBoxX = savedBoxX;
                                boxY = savedBoxY;
                                boxWidth = savedBoxWidth;
                                boxHeight = savedBoxHeight;
                                contentX = savedContentX;
                                contentY = savedContentY;
                                textInputMode = savedMode;
                            }
                            resetInput();
                        }
                    }
                    if (gameThread == null) {
                        return;
                    }
                    updateScroll();

                    if (needsRepaint) {
                        instance.requestRepaint();
                        // wait until the frame has been painted, or the game has been shut down
                        do {
                            inputReceived = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while ((!frameDone || inputReceived) && gameThread != null);
                        needsRepaint = false;
                    } else {
                        if (gameThread == null) {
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
                    boolean idle = !playingLevel & drawingList;
                    boolean timeout = false;
                    if (lastKeyPressTime + 10000 < (int) System.currentTimeMillis()) {
                        timeout = true;
                    }
                    if (idle & timeout) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception e) {
                                // lastKeyPressTime is refreshed only when the wait throws, so an
                                // interrupt postpones the next idle wait by a further 10 seconds.
                                lastKeyPressTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Clearing gameThread is the stop signal that the run loop polls, and options are saved after
     * the music stops.
     */
    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void leaveGame() {
        stopAllSounds();
        playingLevel = false;
        fullRedraw = true;
        initMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Releases any thread waiting on promptOkCommand when that command is chosen.
        if (command == promptOkCommand) {
            synchronized (promptOkCommand) {
                promptOkCommand.notifyAll();
            }
        }
    }

    private static void initMenu() {
        // The title screen has its own sprites and strings, and it may open the confirmation for
        // item 9 straight away.
        if (onTitleScreen) {
            loadSpriteGroup(1);
            loadStrings(1);
            optionBytes[0] = 0;
            checkConfirm(9);
            return;
        }
        leavingMenu = false;
        menuDepth = -1;
        // During a level, the menu shown is either the saved return menu, which is used once, or
        // menu 2.
        if (levelLoaded) {
            if (pendingLevelMenu != -1) {
                pushMenu(pendingLevelMenu);
                pendingLevelMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadSpriteGroup(2);
        loadStrings(2);
        // Grid state is allocated only once per session, and progressLoaded guards against doing it
        // again.
        if (!progressLoaded && !progressLoaded) {
            shownScoreTable = 0;
            galleryIndex = 0;
            galleryY = 0;
            scoresAfterGame = false;
            difficulty = 0;
            gridCells = new int[576];
            gridValues = new byte[97];
            gridMarks = new boolean[9];
            loadProgress();
            if (optionBytes[2] > 0) {
                menuTuneOn = true;
            } else {
                menuTuneOn = false;
            }
            progressLoaded = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    // Menu item data lives at dataShorts[1800 + item * 4]:
    // type, value, disabled flag, label index.
    private static boolean handleMenuTouch() {
        int y = pointerY;
        int rowHeight = getFontHeight(3);
        int row;
        // The list starts 119 pixels plus 1/32 of the screen height from the top. A touch counts
        // only inside the visible rows, on an existing item, below that offset, and on an enabled
        // item.
        if ((row = (y - (119 + (screenHeight >> 5))) / rowHeight + menuScrollRow) >= menuScrollRow
                && row < menuVisibleRows + menuScrollRow && row < menuItemCount
                && y - (119 + (screenHeight >> 5)) > 0
                && dataShorts[1800 + ((itemIds[row] << 2) + 2)] == 0) {
            menuCursor = row;
            // Only item 8 of type 5 acts as a slider, and a touch on it never counts as an
            // activation.
            if (dataShorts[1800 + (itemIds[row] << 2)] == 5 && itemIds[row] == 8) {
                // slider item: map the pointer position to a value in steps of 8
                if (isKeyDown(57)) {
                    int labelWidth;
                    int total = (labelWidth = stringWidth(3,
                            new StringBuffer().append(labels[dataShorts[1800 + ((itemIds[row] << 2) + 3)]])
                                    .append(" : ").toString()))
                            + (screenWidth >> 2);
                    int sliderX = (screenWidth >> 1) - (total >> 1) + labelWidth;
                    byte oldValue;
                    int value = oldValue = optionBytes[2];
                    // A touch on the label sets the value to 0. A touch on the bar, which is a
                    // quarter of the screen wide, maps to (offset*8/barWidth + 1)*8. On a bar 60
                    // wide, an offset of 30 gives (4 + 1)*8 = 40.
                    if (pointerX >= sliderX - labelWidth && pointerX < sliderX) {
                        value = 0;
                    } else if (pointerX >= sliderX && pointerX < sliderX + (screenWidth >> 2)) {
                        value = ((pointerX - sliderX << 3) / (screenWidth >> 2) + 1) << 3;
                    }
                    if (value != oldValue) {
                        optionBytes[2] = (byte) value;
                        changeOption(0, 0);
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
        short needsConfirm = dataShorts[1800 + ((item << 2) + 1)];
        // Only one confirmation can be open at a time. The item and the current control flags are
        // saved so that the answer items 14 and 15 can resume.
        if (!confirmOpen && needsConfirm == 1) {
            confirmOpen = true;
            confirmItem = item;
            confirmSavedMode = textInputMode;
            int id = item;
            if ((currentMessage = item == 1 ? labels[102]
                    : id == 21 ? labels[104]
                    : id == 22 ? replacePlaceholder(labels[51], new StringBuffer().append(bonusLevelsLeft).toString(), 1)
                    : null) == null) {
                currentMessage = replacePlaceholder(labels[4], labels[dataShorts[1800 + ((item << 2) + 3)]], 1);
            }
            setupTextBox(3, new StringBuffer("\u0016").append(currentMessage).toString(),
                    screenWidth >> 5, 119 + (screenHeight >> 5),
                    screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - getFontHeight(4) - (119 + (screenHeight >> 5)),
                    0, 0, 0, false);
            setTextInputMode(-1, false);
            confirmLine = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = dataShorts[1800 + (item << 2)];
        short value = dataShorts[1800 + ((item << 2) + 1)];
        // Action 1 activates an item. For type 5, actions 2 and 3 step the value by +1 and -1, and
        // action 1 passes 100 to changeOption.
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // A type 4 item is a toggle: it flips option byte value between 0 and 1 and saves it
            // at once.
            optionBytes[value] = (byte) (1 - optionBytes[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
            // Turning the option at index 1 on vibrates for 300 ms as feedback.
            if (value == 1 && optionBytes[1] != 0) {
                if (optionBytes[1] != 0) {
                    GameMidlet.display.vibrate(300);
                }
            }
            updateMenuMusic(value);
        }
        if (type == 5) {
            if (action == 1) {
                changeOption(value, 100);
            }
            if (action == 2) {
                changeOption(value, 1);
            }
            if (action == 3) {
                changeOption(value, -1);
            }
            if (value == 0 && optionBytes[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
            updateMenuMusic(2);
        }
        // Type 2 and type 3 items run only when checkConfirm allows it. The first press of an item
        // that needs a confirmation only opens the message.
        if (type == 2 && action == 1 && checkConfirm(item)) {
            int id = item;
            if (item == 11) {
                leavingMenu = true;
            }
            if (id == 5) {
                midlet.destroyApp(false);
            }
            if (id == 13) {
                popMenu();
            }
            if (id == 14) {
                // Item 14 confirms: it runs the saved item again, and because confirmOpen is
                // still true at that moment, the item skips a second confirmation.
                activateItem(confirmItem, 1);
                confirmOpen = false;
                setTextInputMode(confirmSavedMode, false);
            }
            if (id == 15) {
                confirmOpen = false;
                setTextInputMode(confirmSavedMode, false);
            }
            if (id == 7) {
                resetProgress();
                saveProgress(stageIndex, worldIndex);
                saveOptions();
            }
            if (id == 9) {
                // Item 9 brings back the volume saved at startup, using 32 when that was 0, then
                // switches music on.
                optionBytes[2] = savedVolume;
                if (optionBytes[2] == 0) {
                    optionBytes[2] = 32;
                }
                optionBytes[0] = 1;
                setVolume(optionBytes[2]);
                loadSounds();
            }
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            int id = item;
            if (item == 1) {
                gameModeInt = 0;
                resetProgress();
                leavingMenu = true;
                dataShorts[1802] = 0;
            } else if (id == 0) {
                gameModeInt = 0;
                leavingMenu = true;
            } else if (id == 24) {
                if (hasSavedGrid) {
                    pushMenu(14);
                } else {
                    gameModeInt = 1;
                    leavingMenu = true;
                }
            } else if (id == 21) {
                resetAllHighScores();
                // Item 21 clears option bytes 4 to 33 while keeping bytes 0 to 3.
                for (byte b = 0; b < 20; b++) {
                    optionBytes[b + 4] = 0;
                }
                for (byte b = 0; b < 10; b++) {
                    optionBytes[b + 24] = 0;
                }
                saveOptions();
                resetProgress();
                saveProgress(stageIndex, worldIndex);
            } else if (id == 22 && bonusLevelsLeft >= 1) {
                leavingMenu = true;
                startBonus();
            }
            if (id == 12) {
                leavingMenu = true;
                leavingLevel = true;
                stopAllSounds();
                playSound(4, 200, 0);
            }
            if (id == 11) {
                leavingMenu = true;
                if (gameState == 11) {
                    layoutResultPanel();
                }
            }
        }
    }

    // Menu items are stored as 4 shorts from offset 1800: kind, value, state (0 enabled, 1 disabled, 2 hidden), label.
    private static void buildMenu() {
        int menuId = menuIdStack[menuDepth];
        short menuOffset = dataShorts[menuId + 1785];
        menuType = dataShorts[menuOffset + 1711];
        menuTitleLabel = dataShorts[1711 + (menuOffset + 1)];
        menuItemCount = 0;
        menuScrollRow = 0;
        setTextInputMode(0, false);
        int rowHeight = getFontHeight(3);
        menuVisibleRows = (screenHeight - 1 - getFontHeight(4) - (119 + (screenHeight >> 5))) / rowHeight;
        // Moves the window so the restored selection stays visible; menuScrollRow was just reset to 0,
        // so only the second loop can run.
        while (menuScrollRow > menuCursor) {
            menuScrollRow--;
        }
        while (menuScrollRow + menuVisibleRows <= menuCursor) {
            menuScrollRow++;
        }
        if (menuType == 0) {
            int firstEnabled = -1;
            // Slot 2 of the menu record holds the number of item slots that follow from slot 3; -1
            // marks an empty slot and hidden items are left out.
            for (int i = 3; i < dataShorts[1711 + (menuOffset + 2)] + 3; i++) {
                short item;
                if ((item = dataShorts[1711 + (menuOffset + i)]) != -1 && dataShorts[1800 + ((item << 2) + 2)] != 2) {
                    itemIds[menuItemCount] = item;
                    if (firstEnabled == -1 && dataShorts[1800 + ((item << 2) + 2)] == 0) {
                        firstEnabled = menuItemCount;
                    }
                    menuItemCount++;
                }
            }
            // When the remembered selection points at a disabled item, it moves to the first
            // enabled one; it stays put if none is enabled.
            if (dataShorts[1800 + ((itemIds[menuCursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                menuCursor = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = dataShorts[1711 + (menuOffset + 2)];
            short textId = dataShorts[1711 + (menuOffset + 3)];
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
            setupTextBox(3, text, screenWidth >> 5, 119 + (screenHeight >> 5),
                    screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                    screenHeight - 1 - getFontHeight(4) - (119 + (screenHeight >> 5)), 0, 0, 0, false);
            setTextInputMode(-1, false);
            textDragRow = 0;
            // A text page counts as a single item.
            menuItemCount++;
        } else if (menuType == 2) {
            if (menuId == 13) {
                layoutHighScores();
            } else if (menuId == 12) {
                menuAnimTime = 0;
                layoutAchievementText();
            } else if (menuId == 14) {
                setupTextBox(3, labels[103], screenWidth >> 5, 119 + (screenHeight >> 5),
                        screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
                        screenHeight - 1 - getFontHeight(4) - (119 + (screenHeight >> 5)), 0, 0, 8, true);
                setTextInputMode(-1, true);
            }
        }
        updateCursor();
    }

    /**
     * keyPressed keeps the cursor of each level so popMenu can restore it. The stacks hold
     * five levels, so the depth must stay within 0..4.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = menuCursor;
        }
        menuDepth++;
        menuIdStack[menuDepth] = menuId;
        menuCursor = 0;
        buildMenu();
    }

    private static void popMenu() {
        // Needs menuDepth >= 1; popping from the root would index -1.
        menuDepth--;
        menuCursor = cursorStack[menuDepth];
        buildMenu();
    }

    // Areas: 0 left arrow, 1 right arrow, 2 upper soft key half, 3 lower soft key half.
    private static boolean isTouched(int area) {
        boolean leftArrow = false;
        boolean rightArrow = false;
        boolean upperHalf = false;
        boolean lowerHalf = false;
        if (menuTitleLabel != -1) {
            int item = itemIds[menuCursor];
            short kind = dataShorts[1800 + (item << 2)];
            if (pointerY <= screenHeight - 1 - getFontHeight(4) && (kind == 5 || kind == 6)) {
                int labelWidth = stringWidth(3,
                        new StringBuffer().append(labels[dataShorts[1800 + ((item << 2) + 3)]]).append(kind == 5 ? " : " : "")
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
                if ((x < (screenWidth >> 1) - halfWidth || x < getFontHeight(3) + 1 >> 1)
                        && x >= (screenWidth >> 1) - halfWidth - (getFontHeight(3) + 1 >> 1)) {
                    leftArrow = true;
                }
                if ((x > (screenWidth >> 1) + halfWidth || x > screenWidth - (getFontHeight(3) + 1 >> 1))
                        && x <= (screenWidth >> 1) + halfWidth + (getFontHeight(3) + 1 >> 1)) {
                    rightArrow = true;
                }
            }
        }
        // The centre hit box is one row height wide, centred in the soft-key bar; a touch exactly
        // on the middle line counts as neither half.
        if (pointerY > screenHeight - 1 - getFontHeight(4) && pointerX > (screenWidth >> 1) - (getFontHeight(3) >> 1)
                && pointerX < (screenWidth >> 1) + (getFontHeight(3) >> 1)) {
            if (pointerY < screenHeight - 1 - getFontHeight(4) + (getFontHeight(3) >> 1)) {
                upperHalf = true;
            }
            if (pointerY > screenHeight - 1 - getFontHeight(4) + (getFontHeight(3) >> 1)) {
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
            int rowHeight = getFontHeight(3);
            // textDragRow is the top of the selected row relative to the visible window; -1 means no
            // cursor, used for text pages and the info text.
            highlightY = 119 + (screenHeight >> 5) + (menuCursor - menuScrollRow) * rowHeight;
        } else {
            highlightY = -1;
        }
        if (confirmOpen) {
            highlightY = -1;
        }
    }

    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (textLayoutBusy) {
            return;
        }
        if (canScrollUp) {
            // During the in-game pause overlay, the up arrow sits just above the overlay rather
            // than at the top of the list.
            if (levelLoaded && playingLevel) {
                drawFrame(2, screenWidth >> 1, boxY - 8, 33, 5);
            } else {
                drawFrame(2, screenWidth >> 1, 119 + (screenHeight >> 5), 33, 5);
            }
        }
        if (canScrollDown) {
            drawFrame(2, screenWidth >> 1, screenHeight - 2, 33, 0);
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (textLayoutBusy) {
            return;
        }
        boolean leftPressed = false;
        boolean rightPressed = false;
        // A touch in the bar further than one row height left or right of the centre highlights
        // that soft key; the middle band belongs to isTouched.
        if (pointerY > screenHeight - 1 - getFontHeight(4) && pointerY < screenHeight) {
            if (pointerX < (screenWidth >> 1) - getFontHeight(3)) {
                leftPressed = true;
            } else if (pointerX > (screenWidth >> 1) + getFontHeight(3)) {
                rightPressed = true;
            }
        }
        paintGraphics.setColor(15592080);
        if (leftPressed) {
            paintGraphics.setColor(16777215);
        }
        if (leftLabel != -1) {
            drawString(4, labels[leftLabel], screenWidth >> 6, screenHeight - 1 - getFontHeight(4), 20);
        }
        paintGraphics.setColor(15592080);
        if (rightPressed) {
            paintGraphics.setColor(16777215);
        }
        if (rightLabel != -1) {
            drawString(4, labels[rightLabel], screenWidth - (screenWidth >> 6), screenHeight - 1 - getFontHeight(4), 24);
        }
    }

    private static void paintMenu() {
        setClip(0, 0, screenWidth, screenHeight);
        if (confirmOpen) {
            drawMenuScreen();
            int textY = contentY;
            paintGraphics.setColor(11184810);
            drawLayout(3, contentX, textY, textScroll >> 10);
            boolean canScrollUp = false;
            if (pageIndex > 0 || textScroll > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (pageIndex < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(2, 3);
            return;
        }
        if (onTitleScreen) {
            if (menuAnimTime < 2000) {
                paintGraphics.setColor(16777215);
                paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                drawFrame(512, screenWidth >> 1, screenHeight >> 1, 3, 0);
            } else if (menuAnimTime < 4000) {
                for (int x = 0; x < screenWidth; x += 67) {
                    drawFrame(515, x, screenHeight, 36, 0);
                }
                for (int y = screenHeight - 224; y >= 0; y -= 112) {
                    for (int x = 0; x < screenWidth; x += 67) {
                        drawFrame(514, x, y, 36, 0);
                    }
                }
                drawFrame(513, screenWidth >> 1, screenHeight >> 1, 3, 0);
            }
            // The splash shows one image for 2 s, then a tiled screen until 4 s, then nothing
            // until 6 s, when it closes itself.
            if (menuAnimTime >= 6000) {
                menuAnimTime = 0;
                // Leaves the splash by simulating the key stored in the data table.
                instance.keyPressed(dataShorts[10] - 10);
            } else {
                menuAnimTime += deltaTime;
            }
            drawSoftKeys(89, -1);
            return;
        }
        drawingList = true;
        drawMenuScreen();
        int rowY = 119 + (screenHeight >> 5);
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // The right soft key is back in submenus, otherwise depends on whether a game is running.
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (levelLoaded) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0:
                for (int row = menuScrollRow; row < menuItemCount && row - menuScrollRow < menuVisibleRows; row++) {
                    int itemBase = itemIds[row] << 2;
                    short kind = dataShorts[itemBase + 1800];
                    short value = dataShorts[1800 + (itemBase + 1)];
                    short state = dataShorts[1800 + (itemBase + 2)];
                    short labelId = dataShorts[1800 + (itemBase + 3)];
                    String text = labels[labelId];
                    int color = 16053221;
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        // On/off rows show label 10 when the setting byte is 1 and label 11
                        // otherwise.
                        if (optionBytes[value] == 1) {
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
                            drawVolumeBar(barX, rowY, screenWidth >> 2, getFontHeight(3), optionBytes[2]);
                        } else {
                            drawVolumeBar(barX, rowY, screenWidth >> 2, getFontHeight(3), optionBytes[value]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == menuCursor) {
                        color = 16777215;
                        if (kind == 4) {
                            leftKey = 7;
                        } else if (kind == 5) {
                            if (value == 0) {
                                int enabled = 0;
                                if (optionBytes[2] != 0) {
                                    enabled = 1;
                                }
                                // The hint is label 10 or 11 depending on whether the value is
                                // nonzero.
                                leftKey = enabled + 10;
                            } else {
                                int enabled = 0;
                                if (optionBytes[value] != 0) {
                                    enabled = 1;
                                }
                                leftKey = enabled + 10;
                            }
                        } else {
                            leftKey = 5;
                        }
                    }
                    paintGraphics.setColor(color);
                    drawString(3, text, textX, rowY, 17);
                    if ((kind == 5 || kind == 6) && row == menuCursor) {
                        int labelWidth = stringWidth(3,
                                new StringBuffer().append(labels[dataShorts[1800 + (itemBase + 3)]])
                                .append(kind == 5 ? " : " : "").toString());
                        int barWidth = 1;
                        if (kind == 5) {
                            barWidth = screenWidth >> 2;
                        }
                        int totalWidth = labelWidth + barWidth + 2 + (screenWidth >> 6);
                        if (!textLayoutBusy) {
                            int centerY = rowY + (getFontHeight(3) >> 1);
                            int halfHeight = getFontHeight(3) >> 1;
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
                            // blinkOn is set.
                            if (!clipped || blinkOn) {
                                paintGraphics.setColor(isTouched(0) ? 16777215 : 16053221);
                                fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1,
                                        centerY + halfHeight);
                                paintGraphics.setColor(isTouched(1) ? 16777215 : 16053221);
                                fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1,
                                        centerY + halfHeight);
                            }
                        }
                    }
                    rowY += getFontHeight(3);
                }
                if (menuScrollRow > 0) {
                    canScrollUp = true;
                }
                // More rows lie below when the window does not reach the last item.
                if (menuScrollRow < menuItemCount - menuVisibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                {
                    paintGraphics.setColor(16053221);
                    drawLayout(3, screenWidth >> 5, 119 + (screenHeight >> 5), textScroll >> 10);
                    boolean textCanScrollUp = false;
                    if (pageIndex > 0 || textScroll > 0) {
                        textCanScrollUp = true;
                    }
                    boolean textCanScrollDown = false;
                    if (pageIndex < pageCount - 1) {
                        textCanScrollDown = true;
                    }
                    drawScrollArrows(textCanScrollUp, textCanScrollDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                }
            case 2:
                drawCustomMenu(menuIdStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    // Option 0 is the volume: settings[2] holds it (0..64), settings[0] whether sound is on.
    private static void changeOption(int option, int delta) {
        if (option == 0) {
            byte oldVolume = optionBytes[2];
            // A delta of 100 toggles between mute and full volume 64; steps of 8 wrap around, so
            // 64 + 8 becomes 0 and 0 - 8 becomes 64.
            if (delta == 100) {
                if (optionBytes[2] > 0) {
                    optionBytes[2] = 0;
                } else {
                    optionBytes[2] = 64;
                }
            } else if (delta > 0) {
                if ((optionBytes[2] += 8) > 64) {
                    optionBytes[2] = 0;
                }
            } else if (delta < 0 && (optionBytes[2] -= 8) < 0) {
                optionBytes[2] = 64;
            }
            if (optionBytes[2] == 0) {
                optionBytes[0] = 0;
            } else {
                optionBytes[0] = 1;
                loadSounds();
            }
            // The sound plays only when the volume crosses to or from zero.
            if (optionBytes[2] == 0 && oldVolume != 0 || optionBytes[2] != 0 && oldVolume == 0) {
                playSound(2, 1, 1);
            }
            setVolume(optionBytes[2]);
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // The segment width is in 8-bit fixed point, so a 60 px bar gives 7 px segments (7.5
        // truncated), each with a 1 px gap.
        int segmentWidth = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            // Level 0..64 maps to 0..8 lit segments; level 8 lights one segment.
            if (level << 3 >> 6 > segment) {
                paintGraphics.setColor(-1);
            } else {
                paintGraphics.setColor(5898248);
            }
            paintGraphics.fillRect(x + segment * (segmentWidth >> 8), y + 1 + (height >> 4) - 1, (segmentWidth >> 8) - 1,
                    height - 2 - (height >> 3));
        }
    }

    private static int getHighScoreRank(int table, int score) {
        if (loadedScoreTable != table || highScores == null) {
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
        loadedScoreTable = table;
        byte[] record;
        // The record name is "420" followed by the table number. A record that is present but
        // fails to parse still returns true, leaving partly read values.
        if ((record = readRecord(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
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
        // loadedScoreTable < 0 means no table is selected, and nothing is written.
        if (loadedScoreTable < 0) {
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
            return writeRecord(new StringBuffer("420").append(loadedScoreTable).toString(), record);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetAllHighScores() {
        // Resetting switches loadedScoreTable to each table in turn, so the caller's table is restored
        // afterwards.
        int previousTable = loadedScoreTable;
        for (int table = 0; table < 2; table++) {
            resetHighScores(table);
        }
        loadedScoreTable = previousTable;
    }

    // highScores: 0-9 scores, 10-19 ranks, 20-29 and 40-49 zeroed, 30-39 timestamps in seconds.
    private static void resetHighScores(int table) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        loadedScoreTable = table;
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
        if (loadedScoreTable != table) {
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
        scrollBase = textScroll;
        scrollStartTime = currentTime;
        scrollDelta = delta;
        scrollDuration = duration;
        flingMomentum = 0;
    }

    /**
     * A fling adds to any velocity already running and cancels the pending timed delta.
     */
    private static void flingScroll(int velocity) {
        flingMomentum += velocity;
        scrollDelta = 0;
    }

    private static void clampScroll() {
        if (textScroll < 0) {
            textScroll = 0;
            return;
        }
        // The upper limit is the top of the last line, so the text can scroll until that line
        // reaches the top; needs pageCount >= 1.
        if (textScroll > lineTops[pageCount - 1] << 10) {
            textScroll = lineTops[pageCount - 1] << 10;
        }
    }

    // Scroll position is fixed point (<< 10); eases a timed scroll, or decays a fling in 10 ms steps.
    private static void updateScroll() {
        if (activeText == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
            int offset;
            // Ease in-out over the timed scroll: offset is the signed time from the midpoint,
            // distance its size, e.g. duration 400 and elapsed 100 give offset -100, distance 100.
            int distance = (offset = currentTime - scrollStartTime - (scrollDuration >> 1)) < 0 ? -offset : offset;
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
            textScroll = scrollBase + easedTime * scrollDelta / scrollDuration;
            return;
        }
        if (flingMomentum != 0) {
            frameAccum += deltaTime;
            // Each 10 ms step moves by the velocity and then scales it by 920/1024 (about 0.9);
            // once it falls within -9..9 it snaps to 0, so a fling always stops.
            while (frameAccum > 10) {
                // scrollBase follows the position so that a later non-animated frame, which sets
                // textScroll = scrollBase + scrollDelta with flingScroll's delta of 0, does not
                // jump back.
                scrollBase = textScroll += flingMomentum;
                if ((flingMomentum = flingMomentum * 920 >> 10) > -10 && flingMomentum < 10) {
                    flingMomentum = 0;
                }
                clampScroll();
                frameAccum -= 10;
            }
        } else {
            textScroll = scrollBase + scrollDelta;
        }
        // The timed branch returns before this point, so eased positions are neither clamped nor
        // mapped to a line here.
        clampScroll();
        // Finds the line whose top is at or above the pixel offset; reads lineTops[line + 1], so
        // lineTops needs an entry past the last line.
        for (int line = 0; line < pageCount; line++) {
            if (lineTops[line] <= textScroll >> 10 && lineTops[line + 1] > textScroll >> 10) {
                pageIndex = line;
                return;
            }
        }
    }

    private static void setTextInputMode(int mode, boolean save) {
        if (save) {
            savedMode = mode;
        }
        textInputMode = mode;
    }

    // Breaks the text into lines and places words and icons, filling lineLayout, itemLayout and lineTops.
    private static void layoutText(int drawFont, int font, String text, int width, int height, boolean remember, boolean centered) {
        pageIndex = 0;
        textLineCount = 0;
        resetInput();
        textScroll = 0;
        startScroll(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        textLayoutReady = false;
        if (remember) {
            savedDrawFont = drawFont;
            savedLayoutFont = font;
            savedLayoutWidth = width;
            savedLayoutHeight = height;
            savedLayoutText = text;
            savedLayoutCentered = centered;
        }
        layoutDrawFont = drawFont;
        activeText = null;
        activeText = text;
        textViewHeight = height;
        lineLayoutSize = 0;
        pageCount = 0;
        widestLine = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(font);
        int spaceWidth = stringWidth(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int leftMargin = 0;
        int rightMargin = width;
        int floatBottom = -1;
        int iconVAlignPos = 0;
        int iconAlignPos = 0;
        int wordWidth = 0;
        int wordVAlignPos = 0;
        int alignChanged = 0;
        int wordAlignPos = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // keep the screen alive while a long text is laid out
            if ((!levelLoaded || !playingLevel && levelLoaded) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                textLayoutBusy = true;
                showLoadingScreen();
                lastYield = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            switch (c) {
                case '\n':
                    // A line break moves the next line below any floating icon still beside the
                    // text, so text never runs under it.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // control code followed by a number and ':'
                        int codeStart = pos - 1;
                        int code = 0;
                        // The number is read as decimal digits up to the next ':', for example
                        // "12:" gives 12. A ':' must follow the code in the text.
                        for (; text.charAt(pos) != ':'; pos++) {
                            code = code * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (c != '\u0019' && c != '\u001c') {
                            if (c == '\u001b') {
                                // Color codes are stored as -(code + 1 + 16383), so code 2 becomes
                                // -16386. drawLayout tells them apart from style codes by that
                                // offset. Style codes must therefore stay below 16383.
                                lineLayout[wordPos++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            // Style codes are stored as -(code + 1), so code 0 becomes -1 and is
                            // never mistaken for a word start, which is always 0 or more.
                            // drawLayout maps code 0 back to the caller's base font.
                            lineLayout[wordPos++] = (short) -(code + 1);
                            spaceWidth = stringWidth(font = fontForStyle(code), " ");
                            lineHeight = getFontHeight(font);
                            // A style change at the start of a line sets that row's height to the
                            // new font, not the old one.
                            if (cursorX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        int packedSize = getIconSize(code);
                        // Width is packed in the high 16 bits and height in the low 16. For
                        // example, 0x0020001A is 32 wide and 26 high.
                        int iconWidth = packedSize >> 16 & 0xffff;
                        int iconHeight = packedSize & 0xffff;
                        if (c == '\u0019') {
                            // inline icon
                            itemX = cursorX;
                            // An icon that does not fit rewinds pos to its control code, so it is
                            // read again on the next line. The width >= iconWidth check keeps an
                            // icon wider than the whole box from being rewound forever; such an
                            // icon is placed and overflows instead.
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                pos = codeStart;
                                lineBreak = 1;
                                break;
                            }
                            itemLayout[iconPos++] = (short) code;
                            itemLayout[iconPos++] = (short) itemX;
                            itemLayout[iconPos++] = (short) lineY;
                            itemLayout[iconPos++] = (short) iconHeight;
                            if (rowHeight < iconHeight) {
                                rowHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (pos == length) {
                                lineBreak = 1;
                            }
                            break;
                        }
                        // floating icon, only at the start of a line
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    // For a left float, text on the following lines starts to the
                                    // right of the icon until lineY passes floatBottom.
                                    leftMargin = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int shifted = width - iconWidth;
                                        itemX = shifted;
                                        rightMargin = shifted;
                                        rightEdge = shifted;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    rowHeight = iconHeight;
                                    lineBreak = 1;
                                    // A centered float takes whole rows. One line top is added for
                                    // each lineHeight step the icon covers, so line-by-line
                                    // scrolling can stop inside it.
                                    for (int offset = lineHeight; offset < iconHeight; offset += lineHeight) {
                                        lineTops[lineIndex] = (short) (lineY + offset);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            // Lines stay narrowed until lineY passes this bottom, which sits 2
                            // pixels below the icon.
                            floatBottom = lineY + iconHeight + 2;
                            itemLayout[iconPos++] = (short) code;
                            itemLayout[iconPos++] = (short) itemX;
                            itemLayout[iconPos++] = (short) lineY;
                            itemLayout[iconPos++] = (short) iconHeight;
                            iconVAlignPos = iconPos;
                            iconAlignPos = iconPos;
                            break;
                        }
                        lineBreak = 1;
                        pos = codeStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: left, right, center
                    alignChanged = 1;
                    // Codes 0x14, 0x15 and 0x16 give 0, 1 and 2, which are left, right and center.
                    nextAlign = c - 20;
                    // Leaving right or center alignment with text already on the line closes the
                    // segment first, so each aligned part is shifted on its own.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    // A space before any text on a line adds no width. A run of spaces counts as
                    // one.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int available = rightEdge - cursorX;
                        int forceBreak = 0;
                        int fullWidth = rightMargin - leftMargin;
                        for (; pos <= length; pos++) {
                            int next;
                            // A word ends at a space, newline, tab, any control code from 19 to
                            // 28, or the end of the text (-1).
                            if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int measured;
                                if ((measured = stringWidth(font, text.substring(wordStart, pos))) > available) {
                                    // When the word does not fit, it breaks at the last boundary
                                    // that still fitted.
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        if (next == 32 && measured - wordWidth < fullWidth) {
                                            forceBreak = 1;
                                        }
                                        break;
                                    }
                                    // A word that would fit on a fresh full-width line is moved
                                    // whole to the next line.
                                    if (available < fullWidth && measured < fullWidth) {
                                        pos = wordStart;
                                        lineBreak = 1;
                                        break;
                                    }
                                    // word wider than the line: split it
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int prevWidth = partWidth = stringWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = stringWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        prevWidth = partWidth;
                                    }
                                    wordWidth = prevWidth;
                                    if (wordStart == --pos) {
                                        if (partWidth < fullWidth) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = stringWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                wordWidth = measured;
                                if (next != 32) {
                                    // Trailing spaces before a non-space boundary are left out of
                                    // the measured width.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = stringWidth(font, text.substring(wordStart, pos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        // Each word takes 6 shorts: start, length, x, y, width and row-relative
                        // height.
                        if (lineBreak == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            lineLayout[wordPos++] = (short) wordStart;
                            lineLayout[wordPos++] = (short) (pos - wordStart);
                            lineLayout[wordPos++] = (short) itemX;
                            lineLayout[wordPos++] = (short) lineY;
                            lineLayout[wordPos++] = (short) wordWidth;
                            lineLayout[wordPos++] = (short) lineHeight;
                            if (forceBreak != 0) {
                                lineBreak = 1;
                            }
                            if (rowHeight < lineHeight) {
                                rowHeight = lineHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (widestLine < cursorX) {
                    widestLine = cursorX;
                }
                // shift the finished segment for right or center alignment
                if (align != 0) {
                    // The slack is the free space right of the segment. Center alignment takes
                    // half of it, rounded up. For example, rightEdge 100 and lineEndX 61 give 39
                    // for right alignment and 20 for center.
                    int slack = rightEdge - lineEndX;
                    if (align == 2) {
                        slack = (slack + 1) / 2;
                    }
                    // Only entries not yet shifted are moved. Negative one-short codes are
                    // skipped, and word records are skipped 6 at a time.
                    while (wordAlignPos < wordPos) {
                        if (lineLayout[wordAlignPos] >= 0) {
                            lineLayout[wordAlignPos + 2] += slack;
                            wordAlignPos += 6;
                            continue;
                        }
                        wordAlignPos++;
                    }
                    for (; iconAlignPos < iconPos; iconAlignPos += 4) {
                        itemLayout[iconAlignPos + 1] += slack;
                    }
                    // After a right-aligned segment, the room left for following text ends where
                    // the shifted text begins.
                    if (align == 1) {
                        widestLine = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + slack;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    // With left alignment nothing moves, so the shift cursors simply catch up.
                    wordAlignPos = wordPos;
                    iconAlignPos = iconPos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // center items vertically within the row
                while (wordVAlignPos < wordPos) {
                    if (lineLayout[wordVAlignPos] >= 0) {
                        // Items are centered vertically in their row. For example, a row of 20
                        // with an icon of 14 moves the icon down by 3.
                        lineLayout[wordVAlignPos + 3] += (rowHeight - lineLayout[wordVAlignPos + 5]) / 2;
                        wordVAlignPos += 6;
                        continue;
                    }
                    wordVAlignPos++;
                }
                for (; iconVAlignPos < iconPos; iconVAlignPos += 4) {
                    itemLayout[iconVAlignPos + 2] += (rowHeight - itemLayout[iconVAlignPos + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = lineHeight;
                // Once the line is below the float, the full width returns. Otherwise the next
                // line keeps the float's margins.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                } else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineTops[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // The line list is extended past a float that reaches below the last text, so scrolling
        // can reveal all of it.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineTops[lineIndex] = (short) lineY;
            lineIndex++;
        }
        contentHeight = lineY;
        lineLayoutSize = wordPos;
        itemLayoutSize = iconPos;
        textLineCount = lineIndex;
        // This searches backward for the first line from which the rest of the text fits in
        // height. That line becomes pageCount, the furthest useful scroll start.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineTops[textLineCount - 1] - lineTops[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        pageCount = lineIndex;
        textLayoutReady = true;
        textLayoutBusy = false;
    }

    /**
     * Draws the laid-out words and icons at x, y, offset upward by scroll pixels. The clip is
     * narrowed to the text box, and the clip and color are restored at the end.
     */
    private static void drawLayout(int font, int x, int y, int scroll) {
        if (!textLayoutReady) {
            return;
        }
        int savedColor = paintGraphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipW;
        int oldClipHeight = clipH;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top = y - 1;
        int right = 0 + screenWidth;
        // The visible bottom is the box height less the top and bottom inset of the text, plus a
        // 2-pixel margin. It is then intersected with the current clip.
        int bottom = top + boxHeight - (contentY - boxY << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClip(left, clipTop, (right < clipRight ? right : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (index < lineLayoutSize) {
            if (lineLayout[index] >= 0) {
                int wordY;
                // Words are stored in layout order. The first one found entirely below the view
                // ends the loop.
                if ((wordY = lineLayout[index + 3] - scroll) > -lineLayout[index + 5] && wordY <= textViewHeight) {
                    int drawY = wordY + y;
                    int drawX = x + lineLayout[index + 2];
                    short start = lineLayout[index];
                    drawString(font, activeText.substring(start, start + lineLayout[index + 1]), drawX, drawY, 20);
                } else if (wordY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int code;
            if ((code = -lineLayout[index] - 1) < 16383) {
                font = code == 0 ? baseFont : fontForStyle(code);
            } else {
                code -= 16383;
                Graphics g = paintGraphics;
                int newColor;
                // Color code 0 restores the color that was active when drawing began.
                if (code == 0) {
                    newColor = savedColor;
                } else {
                    newColor = code == 2 ? 14525476 : 16053221;
                }
                g.setColor(newColor);
            }
            index++;
        }
        for (int iconIndex = 0; iconIndex < itemLayoutSize; iconIndex += 4) {
            int iconY;
            if ((iconY = itemLayout[iconIndex + 2] - scroll) >= -itemLayout[iconIndex + 3] && iconY < textViewHeight) {
                int iconX = x + itemLayout[iconIndex + 1];
                short iconId = itemLayout[iconIndex];
                int drawY = iconY + y;
                int drawX = iconX;
                short id = iconId;
                int savedClipX = clipX;
                int savedClipY = clipY;
                int savedClipWidth = clipW;
                int savedClipHeight = clipH;
                // Icons are clipped to the whole box, not to the text area, and the outer clip is
                // restored after each one.
                setClip(textBoxX, boxY, boxWidth, boxHeight);
                if (id == 0) {
                    drawFrame(23, drawX, drawY, 20, 0);
                    drawFrame(23, drawX + 13, drawY, 20, 0);
                    drawFrame(23, drawX + 26, drawY, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 13, 20, 0);
                } else if (id == 1) {
                    drawFrame(23, drawX + 13, drawY, 20, 0);
                    drawFrame(23, drawX, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 26, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 26, 20, 0);
                } else if (id == 2) {
                    drawFrame(23, drawX + 13, drawY, 20, 0);
                    drawFrame(23, drawX + 26, drawY, 20, 0);
                    drawFrame(23, drawX, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 26, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 39, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 26, 20, 0);
                    drawFrame(23, drawX + 26, drawY + 26, 20, 0);
                } else if (id == 3) {
                    drawFrame(23, drawX + 13, drawY, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 13, 20, 0);
                    drawFrame(23, drawX, drawY + 26, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 26, 20, 0);
                    drawFrame(23, drawX + 26, drawY + 26, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 39, 20, 0);
                } else if (id == 4) {
                    drawFrame(23, drawX, drawY, 20, 0);
                    drawFrame(23, drawX + 26, drawY, 20, 0);
                    drawFrame(23, drawX, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 26, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 26, 20, 0);
                } else if (id == 5) {
                    drawFrame(23, drawX, drawY, 20, 0);
                    drawFrame(23, drawX + 13, drawY, 20, 0);
                    drawFrame(23, drawX, drawY + 13, 20, 0);
                    drawFrame(23, drawX + 13, drawY + 13, 20, 0);
                } else if (id >= 7 && id <= 12) {
                    drawFrame(id + 552 - 7, drawX, drawY, 20, 0);
                } else if (id == 27) {
                    drawFrame(17, drawX, drawY, 20, 0);
                } else if (id == 19) {
                    drawFrame(22, drawX, drawY, 20, 0);
                } else if (id == 28) {
                    drawFrame(26, drawX, drawY, 20, 0);
                    drawFrame(21, drawX + 13, drawY + 13, 3, 0);
                } else if (id == 20) {
                    drawFrame(26, drawX, drawY, 20, 0);
                    drawFrame(32, drawX + 13, drawY + 13, 3, 0);
                } else if (id >= 21 && id >= 21) {
                    // shape from cellTable: entries are chained by their end offset, then column count and cells
                    int cellStart = 0;
                    short shapeEnd = 0;
                    short shapeOffset = 0;
                    short columns = 0;
                    for (int shape = 0; shape <= id - 21; shape++) {
                        shapeEnd = cellTable[shapeOffset];
                        columns = cellTable[shapeOffset + 1];
                        cellStart = shapeOffset + 2;
                        shapeOffset = shapeEnd;
                    }
                    int cellIndex = 0;
                    for (int cell = cellStart; cell < shapeEnd; cell++) {
                        // Cells in the right half of the grid are shifted by one extra 13-pixel
                        // step. Cell value 4 uses its own sprite with a 6-pixel offset, and cell
                        // value 0 draws nothing.
                        int halfShift = cellIndex % columns >= columns >> 1 ? 13 : 0;
                        if (cellTable[cell] == 4) {
                            drawFrame(27, drawX + cellIndex % columns * 13 + 6, drawY + cellIndex / columns * 13, 20, 0);
                        } else if (cellTable[cell] - 1 >= 0) {
                            drawFrame(23 + cellTable[cell] - 1, drawX + cellIndex % columns * 13 + halfShift, drawY + cellIndex / columns * 13, 20, 0);
                        }
                        cellIndex++;
                    }
                } else if (id == 17) {
                    // The gained amount counts up over 1000 ms of deltaTime. For example, 500
                    // gained at progress 400 shows 200. Reaching 1000 hands over to phase 2.
                    int shown = stageScore;
                    if (tallyPhase == 1) {
                        if ((tallyProgress += deltaTime) >= 1000) {
                            tallyProgress = 1000;
                            tallyPhase = 2;
                        }
                        shown = tallyProgress * stageScore / 1000;
                    }
                    drawString(4, replacePlaceholder(labels[50], new StringBuffer().append(formatNumber(shown, labels[22])).toString(), 1), drawX, drawY, 20);
                } else if (id == 18) {
                    // During phase 2 the remaining amount counts back up toward the total as
                    // progress falls to 0, and then the tally goes idle (phase 0). During phase 1
                    // it already shows the total less the gain, never below 0.
                    int remaining = totalScore;
                    if (tallyPhase == 1) {
                        if ((remaining -= stageScore) < 0) {
                            remaining = 0;
                        }
                    } else if (tallyPhase == 2) {
                        if ((tallyProgress -= deltaTime) < 0) {
                            tallyProgress = 0;
                            tallyPhase = 0;
                        }
                        remaining = totalScore - tallyProgress * stageScore / 1000;
                    }
                    drawString(4, replacePlaceholder(labels[50], new StringBuffer().append(formatNumber(remaining, labels[22])).toString(), 1), drawX, drawY, 20);
                }
                setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            } else if (iconY >= 0) {
                break;
            }
        }
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        paintGraphics.setColor(savedColor);
    }

    // align: 1 and 2 position horizontally, 4 and 8 vertically when the text fits on one page
    private static void setupTextBox(int style, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
        boolean rememberLayout = remember;
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        String content = text;
        int font = 3;
        layoutText(-1, font, content, innerWidth - 2, innerHeight, rememberLayout, true);
        // At least one line per page is kept, even when the box is shorter than one line.
        if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        boxPageCount = 1;
        // Pages are counted by moving pageIndex to each page start. pageIndex is reset to 0
        // below.
        for (int line = 1; line < textLineCount; line++) {
            if (lineTops[line] - lineTops[pageIndex] >= textViewHeight) {
                pageIndex = line - 1;
                boxPageCount++;
            }
        }
        maxPageIndex = pageCount - 1;
        textBoxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        contentX = textBoxX;
        contentY = boxY;
        int layoutHeight;
        if ((layoutHeight = contentHeight) < boxHeight) {
            // Text shorter than the box is centered vertically.
            contentY += boxHeight - layoutHeight >> 1;
        }
        if (align != 0) {
            if (boxPageCount == 1) {
                // Vertical alignment applies only when everything fits on one page.
                int spare = height - (padY << 1) - layoutHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    boxY = contentY = boxY + boxHeight - layoutHeight;
                    boxHeight = layoutHeight;
                } else if ((align & 8) != 0) {
                    contentY = boxY;
                    boxHeight = layoutHeight;
                }
            }
            int spare = width - (padX << 1) - widestLine;
            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += spare >> 1;
                boxWidth -= spare;
            } else if ((align & 1) != 0) {
                textBoxX += spare >> 1;
                boxWidth -= spare >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spare >> 1;
            }
        }
        // The padding is added back, so the stored box includes it.
        textBoxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textBoxFont = 3;
        pageIndex = 0;
        if (remember) {
            savedBoxX = textBoxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedContentX = contentX;
            savedContentY = contentY;
        }
    }

    // Scrolls the text by one line for keys 2 and 4; returns false at the ends.
    private static boolean scrollText(int key) {
        // Scrolling up while resting between lines first snaps to the current line's top instead
        // of moving a line.
        if (key == 4 && (textScroll & 0x3ff) != 0 && !isScrollAnimating()) {
            startScroll(250, -(textScroll - (lineTops[pageIndex] << 10)));
            return true;
        }
        if (key == 2 && ++pageIndex > maxPageIndex) {
            pageIndex = maxPageIndex;
            return false;
        }
        if (key == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        startScroll(250, (lineTops[pageIndex] << 10) - textScroll);
        return true;
    }

    // Shows a text box and blocks until its command is chosen.
    private static String promptText(String title, String text, int maxLength, int mode) {
        textPromptOpen = true;
        // The box holds at most 8 characters, and 0 means any input is allowed.
        TextBox box = new TextBox(title, text, 8, 0);
        promptOkCommand = new Command(labels[35], 4, 0);
        box.addCommand(promptOkCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try {
            synchronized (promptOkCommand) {
                promptOkCommand.wait();
            }
        } catch (InterruptedException e) {
            textPromptOpen = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        promptOkCommand = null;
        textPromptOpen = false;
        resetInput();
        return box.getString();
    }

    // A style code in a text is the font style itself: a face number with the case flags.
    private static int fontForStyle(int code) {
        return code;
    }

    /**
     * The font offset table starts at index 28, with fonts numbered from 3. Each font's characters
     * sit at 32 plus its start offset. An unknown character gives index 0.
     */
    private static int charIndex(int font, char c) {
        for (int index = 0; index < dataShorts[28 + (font + 1 - 3)] - dataShorts[28 + (font - 3)]; index++) {
            if (dataShorts[32 + (dataShorts[28 + (font - 3)] + index)] == c) {
                return index;
            }
        }
        return 0;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // The sign bit is cleared, so the result is 0 to 2^31 - 1. The generator is created on
        // first use.
        return random.nextInt() & 0x7fffffff;
    }

   // Fills a vertical gradient in horizontal bands, fading from a warm yellow towards black.
   private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
      // Nothing is drawn when the rectangle lies wholly off screen or has a negative size. steps
      // must be non-zero, or the divisions below throw.
      if (x < screenWidth && x + width >= 0 && y < screenHeight && y + height >= 0 && width >= 0 && height >= 0) {
         int stepHeight;
         // Band positions are 8.8 fixed point, so steps bands share the height without rounding
         // drift. Each band is drawn one pixel taller than its step to leave no gaps between
         // bands. Example: height 100 in 8 steps gives stepHeight 3200 (12.5 rows) and bandHeight
         // 13.
         int bandHeight = ((stepHeight = (height << 8) / steps) >> 8) + 1;
         // Colour channels are also 8.8 fixed point, and these totals are spread evenly over the
         // bands. Red falls from 242 by 43 in all, green from 196 by 63, and blue from 123 by 44.
         int redStep = -11008 / steps;
         int greenStep = -16128 / steps;
         int blueStep = -11264 / steps;
         int red = 242 << 8;
         int green = 196 << 8;
         int blue = 31488;
         for (int rowFixed = y << 8; rowFixed < y + height << 8; rowFixed += stepHeight) {
            // Bands are drawn top to bottom, so once a band starts below the screen no later band
            // can be visible.
            if (rowFixed >> 8 >= screenHeight) {
               return;
            }
            // Packs the fixed-point channels into 0xRRGGBB. Red is shifted up by 8, green is
            // already in place, and blue is shifted down by 8.
            paintGraphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
            paintGraphics.fillRect(x, rowFixed >> 8, width, bandHeight);
            red += redStep;
            green += greenStep;
            blue += blueStep;
         }
      }
   }

   // Inserts the separator between every group of three digits.
   private static String groupDigits(String digits, String separator) {
      StringBuffer buffer = new StringBuffer();
      int length;
      // The leading group takes the remainder digits so that every later group is exactly three.
      // For "1234567" this gives "1" + sep + "234" + sep + "567". With a length that is a multiple
      // of 3 the first group is empty, and no separator comes before it.
      int pos = (length = digits.length()) % 3;
      buffer.append(digits.substring(0, pos));
      for (; pos < length; pos += 3) {
         if (pos > 0) {
            buffer.append(separator);
         }
         buffer.append(digits.substring(pos, pos + 3));
      }
      return buffer.toString();
   }

   private static String formatNumber(int value, String separator) {
      // A negative value keeps its '-' sign inside the first group. For example, -123456 becomes
      // "-12" + sep + "345" + sep + "6" because the sign counts as a digit.
      return groupDigits(new StringBuffer().append(value).toString(), separator);
   }

   private static void drawLoading() {
      paintGraphics.setColor(5898248);
      paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
      if (loadingArtReady) {
         drawFrame(10 + loadingStep, screenWidth >> 1, screenHeight >> 1, 33, 0);
         // The width is measured once, using the full six-dot label, and cached. The text below is
         // then padded with spaces to a fixed length, so it stays left-aligned and does not jitter
         // as dots appear. Setting this back to -1 forces a new measurement.
         if (loadingTextWidth == -1) {
            loadingTextWidth = stringWidth(3, new StringBuffer().append(labels[73]).append("......").toString());
         }
         String text = labels[73];
         // Always builds seven characters after the label: one dot per step up to loadingStep,
         // then spaces.
         for (byte dot = 0; dot < 7; dot++) {
            if (dot <= loadingStep) {
               text = new StringBuffer().append(text).append('.').toString();
            } else {
               text = new StringBuffer().append(text).append(' ').toString();
            }
         }
         drawString(3, text, (screenWidth - loadingTextWidth) / 2, screenHeight >> 1, 20);
         return;
      }
      // Centres seven squares, each a sixteenth of the width, with six gaps of a thirty-second.
      // Example: a width of 240 gives 15px boxes and 7px gaps, a total of 147, so drawing starts
      // at x=46.
      int boxX = (screenWidth - 7 * (screenWidth >> 4) - 6 * (screenWidth >> 5)) / 2;
      for (byte box = 0; box < 7; box++) {
         // The box at the current loadingStep is drawn white and the others orange.
         paintGraphics.setColor(box == loadingStep ? 16777215 : 15900187);
         paintGraphics.fillRect(boxX, (screenHeight >> 1) - (screenHeight >> 1 >> 5), screenWidth >> 4, screenWidth >> 4);
         boxX += (screenWidth >> 4) + (screenWidth >> 5);
      }
   }

   private static void resetProgress() {
      worldIndex = 0;
      stageIndex = 0;
      gameMode = 3;
      bonusLevelsLeft = 3;
      difficulty = 0;
      boardSlideX = 0;
      dataShorts[1890] = 2;
      totalScore = 0;
      gameModeInt = 0;
      flashing = false;
      bombedGems = 0;
      squareShapeCount = 0;
      // Writes the cleared state to storage right away, so a later loadProgress also sees a new
      // game.
      saveProgress(stageIndex, worldIndex);
      dataShorts[1802] = 2;
      dataShorts[1805] = 0;
   }

   private static void clearSavedGrid() {
      hasSavedGrid = false;
      for (short i = 0; i < gridCells.length; i++) {
         gridCells[i] = 0;
      }
      for (short i = 0; i < gridValues.length; i++) {
         gridValues[i] = 0;
      }
      for (short i = 0; i < gridMarks.length; i++) {
         gridMarks[i] = false;
      }
   }

   private static void loadProgress() {
      // Defaults are set first, so a missing record, or one that fails part way through reading,
      // still leaves a usable fresh game. Fields read before the failure keep their read values.
      byte[] record = readRecord("gdd");
      worldIndex = 0;
      stageIndex = 0;
      totalScore = 0;
      gameMode = 3;
      bonusLevelsLeft = 3;
      bombedGems = 0;
      squareShapeCount = 0;
      // Clears the grid before reading, so stale cells never survive when the record has no grid
      // block.
      clearSavedGrid();
      if (record != null) {
         try {
            byteIn = new ByteArrayInputStream(record);
            // The field order must match saveProgress exactly: world, stage, score (int), bombedGems
            // (short), squareShapeCount, gameMode, bonusLevelsLeft, the grid flag, and then the optional grid arrays.
            worldIndex = (dataIn = new DataInputStream(byteIn)).readByte();
            stageIndex = dataIn.readByte();
            totalScore = dataIn.readInt();
            bombedGems = dataIn.readShort();
            squareShapeCount = dataIn.readByte();
            gameMode = dataIn.readByte();
            bonusLevelsLeft = dataIn.readByte();
            boolean gridSaved = false;
            if (dataIn.readByte() == 1) {
               gridSaved = true;
            }
            hasSavedGrid = gridSaved;
            if (gridSaved) {
               // The grid arrays are read using their current lengths. They must be allocated with
               // the same sizes as when the record was written.
               for (short i = 0; i < gridCells.length; i++) {
                  gridCells[i] = dataIn.readInt();
               }
               for (short i = 0; i < gridValues.length; i++) {
                  gridValues[i] = dataIn.readByte();
               }
               for (short i = 0; i < gridMarks.length; i++) {
                  boolean marked = false;
                  if (dataIn.readByte() == 1) {
                     marked = true;
                  }
                  gridMarks[i] = marked;
               }
            }
            byteIn = null;
            dataIn = null;
         } catch (Exception e) {}
      }
      // Odd stage numbers set flashing. The value comes from the loaded stage, or 0 when nothing
      // was stored.
      if ((stageIndex & 1) == 1) {
         flashing = true;
      } else {
         flashing = false;
      }
      // menu[1805] appears to be set to 1 only when some progress exists beyond world 0, stage 0.
      // The same rule is used in saveProgress.
      if (stageIndex <= 0 && worldIndex <= 0) {
         dataShorts[1805] = 0;
      } else {
         dataShorts[1802] = 0;
         dataShorts[1805] = 1;
      }
      dataShorts[1890] = 2;
      cellTable = readShortTable(0, 1620, 470, null);
      achievementGoals = readIntTable(0, 2090, 80, null);
   }

   private static void saveProgress(int stage, int world) {
      try {
         byteOut = new ByteArrayOutputStream();
         (dataOut = new DataOutputStream(byteOut)).writeByte(world);
         dataOut.writeByte(stage);
         dataOut.writeInt(totalScore);
         dataOut.writeShort(bombedGems);
         dataOut.writeByte(squareShapeCount);
         dataOut.writeByte(gameMode);
         dataOut.writeByte(bonusLevelsLeft);
         // The flag is written as 1 or 0, and the grid arrays are appended only when it is 1.
         dataOut.writeByte(hasSavedGrid ? 1 : 0);
         if (hasSavedGrid) {
            for (short i = 0; i < gridCells.length; i++) {
               dataOut.writeInt(gridCells[i]);
            }
            for (short i = 0; i < gridValues.length; i++) {
               dataOut.writeByte(gridValues[i]);
            }
            for (short i = 0; i < gridMarks.length; i++) {
               dataOut.writeByte(gridMarks[i] ? 1 : 0);
            }
         }
         byte[] record = byteOut.toByteArray();
         byteOut = null;
         dataOut = null;
         writeRecord("gdd", record);
      } catch (Exception e) {}
      if (world == 0 && stage == 0) {
         dataShorts[1805] = 0;
         return;
      }
      dataShorts[1805] = 1;
   }

   private static void drawMenuScreen() {
      for (int tileY = 0; tileY < screenHeight; tileY += 96) {
         for (int tileX = 0; tileX < screenWidth; tileX += 96) {
            drawFrame(1, tileX, tileY, 20, 0);
         }
      }
      if (highlightY > 0) {
         // Each menu entry takes four shorts starting at menu[1800]. Slot 0 is the item type, slot
         // 1 is its value or settings index, and slot 3 is its label index.
         int itemBase = itemIds[menuCursor] << 2;
         short itemValue = dataShorts[1800 + (itemBase + 1)];
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(labels[dataShorts[1800 + (itemBase + 3)]]);
         int contentWidth;
         if (dataShorts[itemBase + 1800] == 4) {
            // on/off item
            buffer.append(" : ");
            buffer.append(optionBytes[itemValue] != 0 ? labels[10] : labels[11]);
            contentWidth = stringWidth(3, buffer.toString());
         } else if (dataShorts[itemBase + 1800] == 5) {
            // item followed by a slider
            buffer.append(" : ");
            int labelWidth = stringWidth(3, buffer.toString()) + (screenWidth >> 2) + 2 + (screenWidth >> 6);
            int knobSize;
            // The knob size is forced to be odd, probably so it has a centre pixel.
            if (((knobSize = getFontHeight(3) >> 1) & 1) == 0) {
               knobSize++;
            }
            contentWidth = labelWidth + knobSize * 2;
         } else {
            contentWidth = stringWidth(3, buffer.toString());
         }
         int boxWidth = contentWidth;
         int boxHeight = highlightY + getFontHeight(3) - highlightY + (getFontHeight(3) >> 2) + 2;
         int boxX = (screenWidth >> 1) - (boxWidth >> 1);
         int boxY = highlightY - (getFontHeight(3) >> 4) - 2;
         paintGraphics.setColor(15716185);
         // The fill leaves 20px at the top and bottom for the corner and edge sprites drawn below.
         paintGraphics.fillRect(boxX, boxY + 20, boxWidth, boxHeight - 40);
         for (int row = boxY + 20; row <= boxY + boxHeight - 20; row++) {
            drawFrame(5, boxX, row, 24, 0);
            drawFrame(5, boxX + boxWidth, row, 20, 4);
         }
         // Clipped so the top and bottom edge tiles, stepped every 6px, do not overrun the box
         // width.
         setClip(boxX, boxY, boxWidth, boxHeight);
         for (int col = boxX; col <= (screenWidth >> 1) + (boxWidth >> 1); col += 6) {
            drawFrame(4, col, boxY, 20, 0);
            drawFrame(6, col, boxY + boxHeight, 36, 0);
         }
         setClip(0, 0, screenWidth, screenHeight);
         drawFrame(3, boxX, boxY, 24, 0);
         drawFrame(3, boxX + boxWidth, boxY, 20, 4);
         drawFrame(7, boxX, boxY + boxHeight, 40, 0);
         drawFrame(7, boxX + boxWidth, boxY + boxHeight, 36, 4);
      }
      if (menuIdStack[menuDepth] == 0) {
         drawFrame(0, screenWidth >> 1, screenHeight >> 6, 17, 0);
      }
      if (!confirmOpen && menuIdStack[menuDepth] != 0 && menuIdStack[menuDepth] != 13) {
         paintGraphics.setColor(16711680);
         drawString(3, labels[menuTitleLabel], screenWidth >> 1, 119 - getFontHeight(3) >> 1, 17);
      }
   }

   private static void drawCustomMenu(int customMenuId) {
      if (customMenuId == 12) {
         // Below about mid-screen the gallery row moves up so it stays under the title.
         if ((galleryY = 119 + (screenHeight >> 5) + 31) * 100 / screenHeight >= 50) {
            galleryY = (119 - getFontHeight(3) >> 1) + 62;
         }
         // slide the gallery back towards its resting position
         if (menuAnimTime > 0) {
            // menuAnimTime moves towards zero by deltaTime each frame from either side, and is
            // clamped so it never overshoots.
            if ((menuAnimTime -= deltaTime) < 0) {
               menuAnimTime = 0;
            }
         } else if (menuAnimTime < 0 && (menuAnimTime += deltaTime) > 0) {
            menuAnimTime = 0;
         }
         // Scales the slide to the 62px spacing, so an offset of 200 moves the gallery by 62px.
         // Example: an offset of 100 gives a shift of 31.
         int shift = menuAnimTime * 62 / 200;
         int clipX = (screenWidth >> 1) - 100;
         setClip(clipX, 0, screenWidth - (clipX << 1), screenHeight);
         // Draws the selected slot plus two neighbours on each side, skipping indices outside
         // 0..19.
         for (byte offset = -2; offset < 3; offset++) {
            int slot;
            if ((slot = galleryIndex + offset) >= 0 && slot < 20) {
               drawFrame(33, (screenWidth >> 1) + offset * 69 + shift, galleryY, 3, 0);
               // settings[4..23] record whether each of the 20 gallery items is unlocked. Items
               // not unlocked show sprite 516 in place of their own picture.
               if (optionBytes[slot + 4] == 1) {
                  drawFrame(slot + 34, (screenWidth >> 1) + offset * 69 + shift, galleryY, 3, 0);
               } else {
                  drawFrame(516, (screenWidth >> 1) + offset * 69 + shift, galleryY, 3, 0);
               }
            }
         }
         setClip(0, 0, screenWidth, screenHeight);
         if (galleryIndex > 0) {
            drawFrame(2, 2, galleryY, 6, 1);
         }
         if (galleryIndex < 19) {
            drawFrame(2, screenWidth - 2, galleryY, 10, 6);
         }
         drawString(3, labels[53 + galleryIndex], screenWidth >> 1, galleryY + 31, 17);
         // textScroll is stored in 22.10 fixed point, so it is shifted down to whole rows here.
         drawLayout(textBoxFont, contentX, contentY, textScroll >> 10);
         boolean canScrollUp = false;
         if (pageIndex > 0 || textScroll > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (pageIndex < pageCount - 1) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
         drawSoftKeys(-1, 6);
         return;
      }
      if (customMenuId == 13) {
         drawString(3, labels[33 + shownScoreTable], screenWidth >> 1, 119 - getFontHeight(3) >> 1, 17);
         if (blinkOn) {
            if (shownScoreTable == 0) {
               drawFrame(2, screenWidth - (screenWidth >> 5), 119 - getFontHeight(3) >> 1, 24, 6);
            } else {
               drawFrame(2, screenWidth >> 5, 119 - getFontHeight(3) >> 1, 20, 1);
            }
         }
         drawLayout(textBoxFont, contentX, contentY, textScroll >> 10);
         boolean canScrollUp = false;
         if (pageIndex > 0 || textScroll > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (pageIndex < pageCount - 1) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
         if (!scoresAfterGame) {
            drawSoftKeys(-1, 6);
            return;
         }
         drawSoftKeys(35, -1);
      } else if (customMenuId == 14) {
         drawLayout(textBoxFont, contentX, contentY, textScroll >> 10);
         boolean canScrollUp = false;
         if (pageIndex > 0 || textScroll > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (pageIndex < pageCount - 1) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
         drawSoftKeys(37, 38);
      }
   }

   private static void layoutAchievementText() {
      String text;
      if (galleryIndex >= 0 && galleryIndex <= 4) {
         text = replacePlaceholder(labels[74], replacePlaceholder(labels[50], formatNumber(achievementGoals[galleryIndex], labels[22]), 1), 1);
      } else if (galleryIndex >= 5 && galleryIndex <= 6) {
         text = replacePlaceholder(labels[75], formatNumber(achievementGoals[galleryIndex], labels[22]), 1);
      } else if (galleryIndex >= 7 && galleryIndex <= 8) {
         text = replacePlaceholder(labels[76], formatNumber(achievementGoals[galleryIndex], labels[22]), 1);
      } else if (galleryIndex == 19) {
         text = replacePlaceholder(labels[87], replacePlaceholder(labels[50], formatNumber(achievementGoals[galleryIndex], labels[22]), 1), 1);
      } else {
         // Items 9..18 use labels 77..86 in order, and galleryIndex must lie in 0..19 for
         // achievementGoals.
         text = replacePlaceholder(labels[77 + galleryIndex - 9], formatNumber(achievementGoals[galleryIndex], labels[22]), 1);
      }
      int textTop = 119 + (screenHeight >> 5) + 31 + (getFontHeight(3) << 1);
      setupTextBox(3, text, screenWidth >> 5, textTop, screenWidth - (screenWidth >> 4), screenHeight - textTop - getFontHeight(3), 0, 0, 15, true);
      setTextInputMode(-1, true);
   }

   private static int optionCount(int menuId) {
      if (menuId == 2) {
         return 4;
      }
      return 3;
   }

   // Hit test for the centred 112x32 button above the menu.
   private static boolean isTopButtonPressed() {
      int relX = pointerX - ((screenWidth >> 1) - 56);
      int relY = pointerY;
      if (relX >= 0 && relX <= 112) {
         // Reduces to levelLoaded && playingLevel. When that holds, the hit band is the 32px above
         // boxY - 8. Otherwise it is the band just above the gallery row.
         if (levelLoaded && (playingLevel || !levelLoaded)) {
            if (relY >= boxY - 32 - 8 && relY <= boxY - 8) {
               return true;
            }
         } else if (relY >= 119 + (screenHeight >> 5) - 32 && relY <= 119 + (screenHeight >> 5)) {
            return true;
         }
      }
      return false;
   }

   // Hit test for the centred 112x32 button at the bottom of the screen.
   private static boolean isBottomButtonPressed() {
      int relX = pointerX - ((screenWidth >> 1) - 56);
      int relY = pointerY - (screenHeight - 2 - 32);
      // The bounds are inclusive, so the hit area is in effect 113x33 pixels.
      if (relX >= 0 && relX <= 112 && relY >= 0 && relY <= 32) {
         return true;
      }
      return false;
   }

   private static void updateMenuMusic(int setting) {
      if (setting == 2) {
         // Plays the effect once when setting 2 turns on. It plays again only after that setting
         // has gone back to zero.
         if (!menuTuneOn && optionBytes[setting] > 0) {
            playSound(4, 200, 0);
            menuTuneOn = true;
            return;
         }
         if (optionBytes[setting] == 0) {
            menuTuneOn = false;
         }
      }
   }

   private static void buildShapeTable() {
      if (shapeInfo != null) {
         shapeInfo = null;
      }
      (shapeInfo = new byte[64])[0] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[1] = (byte) boardCellSize;
      shapeInfo[2] = 0;
      shapeInfo[3] = 0;
      shapeInfo[4] = 0;
      shapeInfo[5] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[6] = 0;
      shapeInfo[7] = 1;
      shapeInfo[8] = (byte) (boardCellSize / 2);
      shapeInfo[9] = (byte) boardCellSize;
      shapeInfo[10] = 0;
      shapeInfo[11] = 2;
      shapeInfo[12] = (byte) boardCellSize;
      shapeInfo[13] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[14] = 0;
      shapeInfo[15] = 3;
      shapeInfo[16] = (byte) (boardCellSize / 2);
      shapeInfo[17] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[18] = 1;
      shapeInfo[19] = 0;
      shapeInfo[20] = (byte) boardCellSize;
      shapeInfo[21] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[22] = 2;
      shapeInfo[23] = 0;
      shapeInfo[24] = (byte) (boardCellSize / 2);
      shapeInfo[25] = (byte) (boardCellSize << 1);
      shapeInfo[26] = 2;
      shapeInfo[27] = 1;
      shapeInfo[28] = (byte) (boardCellSize / 2);
      shapeInfo[29] = (byte) (boardCellSize << 1);
      shapeInfo[30] = 3;
      shapeInfo[31] = 0;
      shapeInfo[32] = (byte) boardCellSize;
      shapeInfo[33] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[34] = 3;
      shapeInfo[35] = 1;
      shapeInfo[36] = (byte) (boardCellSize / 2);
      shapeInfo[37] = (byte) (boardCellSize << 1);
      shapeInfo[38] = 3;
      shapeInfo[39] = 2;
      shapeInfo[40] = 0;
      shapeInfo[41] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[42] = 3;
      shapeInfo[43] = 3;
      shapeInfo[44] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[45] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[46] = 4;
      shapeInfo[47] = 0;
      shapeInfo[48] = (byte) (boardCellSize / 2);
      shapeInfo[49] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[50] = 4;
      shapeInfo[51] = 1;
      shapeInfo[52] = (byte) (boardCellSize / 2);
      shapeInfo[53] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[54] = 4;
      shapeInfo[55] = 2;
      shapeInfo[56] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[57] = (byte) (boardCellSize * 3 / 2);
      shapeInfo[58] = 4;
      shapeInfo[59] = 3;
      shapeInfo[60] = (byte) boardCellSize;
      shapeInfo[61] = (byte) boardCellSize;
      shapeInfo[62] = 5;
      shapeInfo[63] = 0;
   }


    /**
     * Runs one frame and returns false only once the game has ended (finished set, or the
     * game-over branch below), so the caller can stop its loop. State 11 only refreshes and
     * repaints and never reads input.
     */
    private static boolean update()
    {
        if (leavingLevel) {
            return false;
        }
        if (gameState == 11) {
            if (needsRefresh) {
                refreshResultPanel();
                needsRefresh = false;
            }
            needsRepaint = true;
            return true;
        }
        animateMessage();
        // While messageOpen is 1 no board logic runs; only effects, particles and the timed sounds
        // keep going, so the board stays frozen but the screen keeps animating.
        if (messageOpen == 1) {
            if (gameState != 4 && gameState != 10 && gameState != 6) {
                if (gameState == 2 && particleCount > 0) {
                    updateParticles();
                }
            } else {
                updateBoardWipe();
                if (stateTimer >= 0 && (stateTimer += deltaTime) >= dataSizes[51]) {
                    stopAllSounds();
                    playTrack(12, 200, 0, false);
                    stateTimer = -1;
                }
                if (particleCount > 0) {
                    updateParticles();
                }
            }
            // The hint sound fires once on the very first level while message 112 is showing;
            // setting idleTimer to -1 stops it from repeating.
            if (worldIndex == 0 && stageIndex == 0 && messageQueue[0] == 112 && idleTimer > -1 && (idleTimer += deltaTime) > dataSizes[46]) {
                playTrack(5, 200, 0, false);
                idleTimer = -1;
            }
            needsRepaint = true;
            return true;
        }
        if (gameState == 0) {
            // stageIntroTimer works as a two-phase countdown: it is set to 1000, then goes through the
            // 1000-500 phase and the 500-0 phase. A value of -1 skips the banner entirely.
            if (stageIntroTimer == -1) {
                stageIntroTimer = 0;
                setState(1);
            }
            if (stageIntroTimer > 500) {
                if ((stageIntroTimer -= deltaTime) <= 500) {
                    stageIntroTimer = 500;
                    if (stageIndex < 9) {
                        flashing = true;
                    } else {
                        flashing = false;
                    }
                    setState(1);
                }
            } else if (stageIntroTimer > 0) {
                if ((stageIntroTimer -= deltaTime) <= 0) {
                    stageIntroTimer = 0;
                    flashing = false;
                    setState(1);
                }
            } else if (stageIndex != 0) {
                stageIntroTimer = 1000;
            } else {
                setState(1);
            }
        } else if (gameState == 8) {
            // The slide offset grows linearly over one second and is stored with 8 fraction bits,
            // e.g. 500 ms on a 240-pixel-wide screen gives 120 << 8.
            boardSlideX = (stageIntroTimer += deltaTime) * screenWidth / 1000 << 8;
            if (stageIntroTimer >= 1000) {
                stageIntroTimer = 0;
                flashing = false;
                setState(1);
                boardSlideX = 0;
            }
        } else if (gameState == 1) {
            // Drop-in animation: each cell waits out its cellCounter, then rises from a negative
            // offset to 0. dropInCount counts the cells still moving and never goes below zero.
            if (dropInCount > 0) {
                for (byte cell = 0; cell < 80; cell++) {
                    if (cellKind[cell] != -1) {
                        if (cellCounter[cell] == 0) {
                            if (cellOffsetY[cell] < 0) {
                                cellOffsetY[cell] += 180 * boardCellSize * deltaTime;
                                if (cellOffsetY[cell] >= 0) {
                                    cellOffsetY[cell] = 0;
                                    short remaining = 0;
                                    if (dropInCount > 0) {
                                        remaining = (short) (dropInCount - 1);
                                    }
                                    dropInCount = remaining;
                                }
                            }
                        } else {
                            cellCounter[cell] -= deltaTime;
                            if (cellCounter[cell] < 0) {
                                cellCounter[cell] = 0;
                            }
                        }
                        // Particles trail a cell only during the last stretch of its fall, when
                        // its offset is above minus screenHeight/16 pixels in 12-bit fixed point.
                        if (cellOffsetY[cell] < 0 && cellOffsetY[cell] > -(screenHeight >> 4) << 12) {
                            // Board origin: the 8-column grid is centred horizontally, and the 10
                            // rows are centred vertically in the space left after 102 pixels of
                            // bars, then shifted down 49. For example, a 320-pixel-high screen
                            // with boardCellSize 20 gives top = (320 - 200 - 102) / 2 + 49 = 58.
                            spawnParticles(2, 1, (screenWidth >> 1) - 8 * boardCellSize / 2 + cell % 8 * boardCellSize, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + cell / 8 * boardCellSize,
                                    boardCellSize, boardCellSize, 3);
                        }
                        if (dropInCount == 0) {
                            cellOffsetY[cell] = 0;
                            cellOffsetX[cell] = 0;
                            cellCounter[cell] = 0;
                        }
                    }
                }
                if (dropInCount == 0) {
                    setState(2);
                }
            } else {
                setState(2);
            }
            updateParticles();
        } else if (gameState == 2) {
            if (goalType == 13 && currentProgress < goalTarget) {
                currentProgress += deltaTime;
                hudDirty = true;
            }
            // Play only advances when no popup or effect is queued in slot 0, so messages block
            // the board.
            if (shapeQueue[0] == -1 && awardQueue[0] == -1) {
                //frame step capped at 150 ms
                int step = deltaTime > 150 ? 150 : deltaTime;
                tickAccum += step;
                // This reward timer counts only capped play time; 300000 ms is five minutes. The
                // final level of the last group never awards it.
                if (gameModeInt == 0 && gameMode > 0 && bonusLevelsLeft > 0 && (worldIndex != 5 || stageIndex != 9) && (bonusOfferTimer += step) >= 300000) {
                    difficulty = 0;
                    bonusOfferTimer = -1;
                    enqueueMessage(169);
                    bonusLevelsLeft--;
                }
                if (countUpGap == 0 && countUpScore < stageScore) {
                    countUpGap = stageScore - countUpScore;
                } else if (countUpGap > 0) {
                    //count up faster the larger the gap
                    int speed = 1;
                    for (int gap = countUpGap; gap > 0; gap -= 1000) {
                        speed++;
                    }
                    if ((countUpScore += step * speed) >= stageScore) {
                        countUpScore = stageScore;
                        countUpGap = 0;
                    }
                }
                // topOutTimer starts at 1 when the active piece lands in the top row. If it is still
                // blocking there after 2 s, the game ends (state 5), unless other cells are still
                // clearing or the piece is a special of kind 0 or 1.
                if (topOutTimer > 0 && (topOutTimer += deltaTime) > 2000 && cursorIndex > -1 && cellState[cursorIndex] == 4) {
                    findMatches();
                    int busy = 0;
                    if (cellSpecial[cursorIndex] != 0 && cellSpecial[cursorIndex] != 1) {
                        for (byte cell = 0; cell < 80; cell++) {
                            if (cellState[cell] == 5 || cellState[cell] == 6 || cellState[cell] == 7) {
                                topOutTimer = 0;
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
                        topOutTimer = 0;
                    }
                }
                if (gameModeInt == 1) {
                    // In mode 1 one more colour is added every 60 s of play, up to 11. After that,
                    // addColorTimer stays at -1.
                    if (addColorTimer > -1 && (addColorTimer += step) >= 60000) {
                        if (++kindCount > 11) {
                            kindCount = 11;
                            addColorTimer = -1;
                        } else {
                            addColorTimer = 0;
                        }
                    }
                    // When the score passes the current threshold, currentProgress and goalTarget are
                    // rebased to the band between the new threshold and the one above it. Index 0
                    // means the top band, which gets the effect but no new band.
                    if (endlessRank > 0 && currentProgress > goalTarget) {
                        if ((endlessRank = getHighScoreRank(0, stageScore)) > 0) {
                            int upper = highScores[endlessRank - 1];
                            int lower = highScores[endlessRank];
                            currentProgress = stageScore - lower;
                            goalTarget = upper - lower;
                            for (byte slot = 0; slot < awardQueue.length; slot++) {
                                if (awardQueue[slot] == -1) {
                                    awardQueue[slot] = 20;
                                    startBanner(3);
                                    break;
                                }
                            }
                        }
                        if (endlessRank == 0) {
                            for (byte slot = 0; slot < awardQueue.length; slot++) {
                                if (awardQueue[slot] == -1) {
                                    awardQueue[slot] = 20;
                                    startBanner(3);
                                    break;
                                }
                            }
                        }
                    }
                }
                //fixed 15 ms logic ticks
                while (tickAccum > 15) {
                    updateCells();
                    checkGoal();
                    if (needsSettle) {
                        settleCells();
                    }
                    checkAchievements();
                    // State changes requested during a tick are applied between ticks, so the next
                    // tick already runs in the new state.
                    if (gameState != nextState) {
                        setState(nextState);
                    }
                    tickAccum -= 15;
                }
                if (dragging) {
                    int x = pointerX;
                    int y = pointerY;
                    if (x > (screenWidth >> 1) - 8 * boardCellSize / 2 && x < (screenWidth >> 1) - 8 * boardCellSize / 2 + 8 * boardCellSize
                            && y > (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 && y < (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + 10 * boardCellSize) {
                        // Column of the pointer inside the board. The active piece moves at most
                        // one column per frame toward it.
                        int column = (x - ((screenWidth >> 1) - 8 * boardCellSize / 2)) / boardCellSize;
                        int activeColumn;
                        if ((activeColumn = cursorIndex % 8) > column) {
                            dragMoved = true;
                            moveCell(cursorIndex, 0);
                        } else if (activeColumn < column) {
                            dragMoved = true;
                            moveCell(cursorIndex, 1);
                        }
                    }
                    // Dragging down by more than one cell drops the piece once. Another drop needs
                    // the pointer to go back up by more than a cell first; dragAnchorY follows the
                    // pointer downward so the reset is measured from its lowest point.
                    if (!dragDropped && y > dragAnchorY + boardCellSize) {
                        dropPiece();
                        dragAnchorY = y;
                        dragMoved = true;
                        dragDropped = true;
                    } else if (y < dragAnchorY - boardCellSize) {
                        dragAnchorY = y;
                        dragDropped = false;
                    }
                    if (dragDropped && y > dragAnchorY) {
                        dragAnchorY = y;
                    }
                }
            }
        } else if (gameState == 5) {
            stateTimer += deltaTime;
            updateBoardWipe();
            if (stateTimer >= 2000) {
                setState(6);
            }
        } else if (gameState != 3 && gameState != 9) {
            if (gameState != 4 && gameState != 10) {
                if (gameState == 7) {
                    stopAllSounds();
                    playTrack(4, 200, 0, false);
                    shownScoreTable = 1;
                    addHighScore(totalScore);
                    saveProgress(stageIndex, worldIndex);
                    scoresAfterGame = true;
                    pendingMenu = 13;
                    leavingLevel = true;
                } else if (gameState == 6 && awardQueue[0] == -1 && messageQueue[0] == -1) {
                    stopAllSounds();
                    playTrack(4, 200, 0, false);
                    if (gameModeInt == 1) {
                        shownScoreTable = 0;
                        addHighScore(stageScore);
                    } else {
                        shownScoreTable = 1;
                        addHighScore(totalScore + stageScore);
                    }
                    scoresAfterGame = true;
                    pendingMenu = 13;
                    leavingLevel = true;
                    fullRedraw = true;
                    return false;
                }
            } else if (awardQueue[0] == -1 && messageQueue[0] == -1) {
                //advance to the next level, or finish after the last one
                if (++stageIndex >= 10) {
                    if (++worldIndex >= 6) {
                        worldIndex = 5;
                        stageIndex = 9;
                        showResultScreen(false);
                        return true;
                    }
                    stageIndex = 0;
                }
                startLevel(worldIndex, stageIndex, true);
                return true;
            }
        } else {
            // States 3 and 9 are shown for 1.5 s, then move on to 4 and 10 respectively.
            stateTimer += deltaTime;
            updateBoardWipe();
            if (stateTimer > 1500) {
                stateTimer = 0;
                if (gameState == 3) {
                    setState(4);
                } else {
                    setState(10);
                }
            }
        }
        updateParticles();
        updateFrame();
        if (needsRefresh) {
            refreshResultPanel();
            needsRefresh = false;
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
        if (gameModeInt != 0 || currentProgress < goalTarget) {
            int quarter = 0;
            if (goalType == 16) {
                // Goal type 16 ignores quarters and adds one speed level for every 6 counted
                // events.
                if (speedMatchCount >= 6) {
                    speedLevel++;
                    speedMatchCount = 0;
                }
                return;
            }
            //speed up as the goal progress passes each quarter
            for (; quarter < 4; quarter++) {
                if (currentProgress <= quarter * (goalTarget / 4)) {
                    if (speedLevel < baseSpeed + quarter) {
                        speedLevel = baseSpeed + quarter;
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
        if (allSettled) {
            nextState = 3;
        }
    }

    /**
     * Enters a level state and restarts its timer: 0 banner, 1 drop-in, 2 play, 3 and 4 goal
     * reached, 5 and 6 game over, 7 game finished, 8 slide to the next stage group, 9 and 10 goal
     * reached without the tally message (9 clears the board for 1.5 s, then 10 goes on to the next
     * level as 4 does), 11 the result screen of showResultScreen, which a select key ends (7).
     */
    private static void setState(int newState)
    {
        if (gameState == 8 && newState == 1) {
            // the previous stage group's background has slid out
            unloadSpriteGroup(5 + worldIndex);
        }
        gameState = newState;
        nextState = newState;
        stateTimer = 0;
        fullRedraw = true;
        if (newState == 0 || newState == 8) {
            stageIntroTimer = 0;
        } else if (newState == 4) {
            // the level's points join the total before the tally message shows both
            totalScore += stageScore;
            enqueueMessage(108);
        } else if (newState == 6) {
            // the bonus level ends with its own total
            enqueueMessage(gameModeInt == 2 ? 171 : 111);
        }
    }

    // A new game starts at the first level of the first stage group.
    private static void startNewGame(boolean clearScore)
    {
        worldIndex = 0;
        stageIndex = 0;
        if (clearScore) {
            totalScore = 0;
        }
        loadStrings(3);
        loadSpriteGroup(3);
        startLevel(worldIndex, stageIndex, false);
    }

    /**
     * Sets up a level from the level tables (5 ints a level in levelTable: goal type, goal, goal
     * colour, base speed, colour count; 17 ints a stage group after the achievement goals in /b0:
     * background frame, bar style, filled rows, the 11 colours; then colour count, base speed and
     * filled rows of the second mode), fills the board and starts the banner. A next level of a
     * new stage group slides in (state 8).
     */
    private static void startLevel(int world, int stage, boolean next)
    {
        int oldFrame = backgroundFrame + stageIndex / 2;
        if (next) {
            saveProgress(stage, world);
        }
        worldIndex = (byte) world;
        stageIndex = (byte) stage;
        loadSpriteGroup(6 + world);
        levelNumber = world * 10 + stage;
        int row = levelNumber * 5;
        goalType = levelTable[row];
        goalTarget = levelTable[row + 1];
        goalKind = levelTable[row + 2];
        baseSpeed = levelTable[row + 3];
        kindCount = levelTable[row + 4];
        // the stage groups follow the achievement goals in /b0: 17 ints a group, then the second
        // mode's colour count, speed and filled rows (shapeCellTable is resolveMatch's shape table)
        int[] groupData = readIntTable(0, 2170, 420, null);
        int groupRow = world * 17;
        backgroundFrame = groupData[groupRow];
        barStyle = groupData[groupRow + 1];
        int filledRows = groupData[groupRow + 2];
        for (byte slot = 0; slot < 11; slot++) {
            gemPool[slot] = (byte) groupData[groupRow + 3 + slot];
        }
        endlessRank = 0;
        addColorTimer = -1;
        if (gameModeInt == 1) {
            // the second mode climbs through the score table, adding a colour every minute
            goalType = 16;
            kindCount = groupData[102];
            baseSpeed = groupData[103];
            filledRows = groupData[104];
            loadHighScores(0);
            endlessRank = 10;
            goalTarget = highScores[9];
            addColorTimer = 0;
        } else if (gameModeInt == 2) {
            goalType = 15;
        }
        speedLevel = baseSpeed;
        currentProgress = 0;
        lastProgress = 0;
        bannerRiseTime = 0;
        shapesMadeMask = 0;
        stageScore = 0;
        countUpScore = 0;
        countUpGap = 0;
        tickAccum = 0;
        idleTimer = 0;
        speedMatchCount = 0;
        topOutTimer = 0;
        pieceReleased = false;
        specialCooldown = 0;
        nextSpecial = -1;
        prevNextSpecial = -1;
        landedCell = -1;
        landedPending = false;
        chainStreak = 0;
        blastPopCount = 0;
        comboCount = 0;
        swapSlideTimer = 0;
        bigMatchFlag = false;
        colorSweepFlag = false;
        timerGemMatchFlag = false;
        bigShapeFlag = false;
        wildColorsFlag = false;
        wildManyColorsFlag = false;
        chainShapeFlag = false;
        leavingLevel = false;
        scoresAfterGame = false;
        messageOpen = 0;
        particleCount = 0;
        animTime = 0;
        for (byte slot = 0; slot < 4; slot++) {
            messageQueue[slot] = -1;
            popupTypes[slot] = -1;
            shapeQueue[slot] = -1;
            awardQueue[slot] = -1;
        }
        buildShapeTable();
        for (byte cell = 0; cell < 80; cell++) {
            clearCell(cell);
        }
        dropInCount = 0;
        if (gameModeInt == 1 && hasSavedGrid) {
            restoreGrid();
        } else {
            // the bottom rows start filled with settled gems that match no neighbour
            for (int cell = 79; cell >= 80 - filledRows * 8; cell--) {
                cellKind[cell] = randomNonMatchingGem(cell);
                cellState[cell] = 4;
            }
            cursorIndex = 3;
            nextKind = randomGem(false);
        }
        // every gem drops in from above the board, the lower rows and left columns first
        for (byte cell = 0; cell < 80; cell++) {
            if (cellKind[cell] > -1) {
                cellOffsetY[cell] = -(10 * boardCellSize << 12);
                cellCounter[cell] = (cell % 8) * 30 + (9 - cell / 8) * 40;
                dropInCount++;
            }
        }
        hudDirty = true;
        nextPieceDirty = true;
        playLevelMusic();
        enqueueMessage(112);
        if (next && stage == 0) {
            prevBackgroundFrame = oldFrame;
            setState(8);
        } else {
            setState(0);
        }
    }

    // Puts back the second mode's game that updateFrame saved, in the order it was written.
    private static void restoreGrid()
    {
        int intIndex = 0;
        int byteIndex = 0;
        stageScore = gridCells[intIndex++];
        goalTarget = gridCells[intIndex++];
        currentProgress = gridCells[intIndex++];
        endlessRank = gridCells[intIndex++];
        baseSpeed = gridCells[intIndex++];
        speedLevel = gridCells[intIndex++];
        addColorTimer = gridCells[intIndex++];
        landedCell = gridCells[intIndex++];
        idleTimer = gridCells[intIndex++];
        speedMatchCount = (short) gridCells[intIndex++];
        lastProgress = gridCells[intIndex++];
        cursorIndex = gridCells[intIndex++];
        kindCount = gridCells[intIndex++];
        specialCooldown = gridCells[intIndex++];
        nextSpecial = gridCells[intIndex++];
        prevNextSpecial = gridCells[intIndex++];
        nextKind = gridValues[byteIndex++];
        chainStreak = gridValues[byteIndex++];
        blastPopCount = gridValues[byteIndex++];
        comboCount = gridValues[byteIndex++];
        lineShapeCount = gridValues[byteIndex++];
        shapeMatchCount = gridValues[byteIndex++];
        landedPending = gridMarks[0];
        pieceReleased = gridMarks[1];
        bigMatchFlag = gridMarks[2];
        colorSweepFlag = gridMarks[3];
        timerGemMatchFlag = gridMarks[4];
        bigShapeFlag = gridMarks[5];
        wildColorsFlag = gridMarks[6];
        wildManyColorsFlag = gridMarks[7];
        chainShapeFlag = gridMarks[8];
        for (byte cell = 0; cell < 80; ++cell) {
            cellGroupIds[cell] = gridCells[intIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellOffsetY[cell] = gridCells[intIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellOffsetX[cell] = gridCells[intIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellAnimTimer[cell] = gridCells[intIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellKind[cell] = gridValues[byteIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellCounter[cell] = gridCells[intIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellState[cell] = gridCells[intIndex++];
        }
        for (byte cell = 0; cell < 80; ++cell) {
            cellSpecial[cell] = gridCells[intIndex++];
        }
        for (byte slot = 0; slot < 11; ++slot) {
            gemPool[slot] = gridValues[byteIndex++];
        }
    }

    // No to going on with the saved game of the second mode: it is dropped for good.
    private static void discardSavedGame()
    {
        clearSavedGrid();
        saveProgress(stageIndex, worldIndex);
    }

    // The bonus level: a points level that runs until the board tops out.
    private static void startBonus()
    {
        gameModeInt = 2;
        if (levelLoaded) {
            startLevel(worldIndex, stageIndex, false);
        }
    }

    /**
     * Keys during a level: the back keys open the level menu, an open message closes once it has
     * landed (message 169 starts the bonus level on the select keys), the result screen ends the
     * game, and in play the piece moves, drops and swaps with the next one.
     */
    private static void gameKeyPressed(int key)
    {
        if (gameState == 11) {
            if (keyMatches(key, 131082) || keyMatches(key, 57)) {
                setState(7);
            }
            return;
        }
        boolean accept = keyMatches(key, 131082) || keyMatches(key, 57);
        if (messageOpen == 1) {
            if (messageSlideY >= messageTargetY && (accept || keyMatches(key, 131084))) {
                int message = messageQueue[0];
                for (byte index = 0; index < messageQueue.length - 1; index++) {
                    messageQueue[index] = messageQueue[index + 1];
                }
                messageQueue[messageQueue.length - 1] = -1;
                messageOpen = 0;
                setTextInputMode(0, true);
                if (message == 169) {
                    // an earned bonus level can be played now or later from the menu
                    dataShorts[1890] = 0;
                    if (accept) {
                        startBonus();
                    }
                }
            }
            return;
        }
        if (keyMatches(key, 131084)) {
            leaveGame();
            return;
        }
        if (gameState != 2) {
            return;
        }
        if (keyMatches(key, 131076)) {
            moveCell(cursorIndex, 0);
        }
        if (keyMatches(key, 131078)) {
            moveCell(cursorIndex, 1);
        }
        if (keyMatches(key, dropKey)) {
            dropPiece();
        }
        if (keyMatches(key, swapKey)) {
            swapNextPiece();
        }
        if (keyMatches(key, 57)) {
            dragAnchorY = pointerY;
        }
    }

    // A touch released on the bottom strip is the soft key of its side, as in the menus.
    private static void gameKeyReleased(int key)
    {
        if (keyMatches(key, 57)) {
            if (pointerY > screenHeight - 1 - getFontHeight(4)) {
                if (pointerX < screenWidth >> 1) {
                    instance.keyPressed(62);
                } else {
                    instance.keyPressed(63);
                }
            }
            dragMoved = false;
            dragDropped = false;
        }
    }

    // After a size change the result text is laid out again for the new screen.
    private static void refreshResultPanel()
    {
        if (gameState == 11) {
            layoutResultPanel();
        }
    }

    /**
     * Advances every cell by one 15 ms tick. Offsets are in 12-bit fixed point, and a cell moves
     * one row through moveCell each time its offset reaches 0.
     */
    private static void updateCells()
    {
        allSettled = true;
        int slowSpeed = (17 + speedLevel * 10) * boardCellSize;
        int fastSpeed = (733 + speedLevel * 10) * boardCellSize;
        if (slowSpeed > fastSpeed) {
            fastSpeed = slowSpeed;
        }
        //walk the 8x10 board from the bottom
        for (int cell = 79; cell >= 0; cell--) {
            if (cellKind[cell] > -1) {
                if (cellState[cell] != 4) {
                    allSettled = false;
                    if (topOutTimer > 0 && cell == cursorIndex) {
                        topOutTimer = 0;
                    }
                }
                // States 1 and 2 fall slowly and quickly. State 5 is removed after 200 ms, state 6
                // after 600 ms, and state 4 is settled.
                if (cellState[cell] != 1 && cellState[cell] != 2 && cellState[cell] != 3) {
                    if (cellState[cell] == 5) {
                        cellAnimTimer[cell] += 15;
                        if (cellAnimTimer[cell] > 200) {
                            cellAnimTimer[cell] = 0;
                            clearCell(cell);
                        }
                    } else if (cellState[cell] == 6) {
                        cellAnimTimer[cell] += 15;
                        if (cellAnimTimer[cell] > 600) {
                            clearCell(cell);
                            spawnParticles(2, 2, (screenWidth >> 1) - 8 * boardCellSize / 2 + cell % 8 * boardCellSize, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + cell / 8 * boardCellSize,
                                    boardCellSize, boardCellSize, 3);
                        }
                    } else if (cellState[cell] == 4) {
                        if (cellSpecial[cell] == -1 && cellAnimTimer[cell] > 0) {
                            cellAnimTimer[cell] -= 15;
                            if (cellAnimTimer[cell] < 0) {
                                cellAnimTimer[cell] = 0;
                            }
                        }
                        if (topOutTimer > 0 && cell == cursorIndex && cell + 8 < 80 && cellKind[cell + 8] == -1) {
                            topOutTimer = 0;
                            setCellState(cursorIndex, 1, false);
                        }
                    }
                } else {
                    if (cellGroupIds[cell] > -1) {
                        // All lower-indexed cells sharing the group id take this cell's offset, so
                        // a linked group falls as one piece.
                        for (int other = cell - 1; other >= 0; other--) {
                            if (cellGroupIds[other] == cellGroupIds[cell]) {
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
                        cellOffsetY[cell] = cellOffsetY[cell] - (boardCellSize << 12);
                        int moveResult;
                        // Result 4 means the cell has landed. If the active piece lands in the top
                        // row, the game-over timer starts; anywhere lower, a new piece is
                        // requested.
                        if ((moveResult = moveCell(cell, 2)) == 4) {
                            setCellState(cell, moveResult, true);
                            if (cell == cursorIndex) {
                                if (cursorIndex < 8) {
                                    topOutTimer = 1;
                                } else {
                                    pieceReleased = true;
                                }
                            }
                        } else if (cell == cursorIndex) {
                            cursorIndex += 8;
                        }
                    }
                    if (goalType == 13 && cellState[cell] == 2) {
                        currentProgress += 45;
                    }
                }
                if (cellSpecial[cell] > -1) {
                    int special = cell;
                    if (topOutTimer <= 0 || special != cursorIndex) {
                        if (cellState[special] == 2 || cellState[special] == 1) {
                            if (cellAnimTimer[special] <= 0) {
                                spawnParticles(4, 1, (screenWidth >> 1) - 8 * boardCellSize / 2 + special % 8 * boardCellSize + (cellOffsetX[special] >> 12),
                                        (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + special / 8 * boardCellSize + (cellOffsetY[special] >> 12), boardCellSize, 1, 3);
                                cellAnimTimer[special] = 31;
                            } else {
                                cellAnimTimer[special] -= 15;
                            }
                        }
                        switch (cellSpecial[special]) {
                            case 0:
                                //blast the eight neighbours
                                if (cellState[special] != 1 && cellState[special] != 2 && cellState[special] != 0 && cellState[special] != 6) {
                                    blastPopCount = 0;
                                    int column = special % 8;
                                    popCell(special - 8);
                                    // The column checks keep the diagonal and side neighbours from
                                    // wrapping into the next row.
                                    if (column + 1 < 8) {
                                        popCell(special + 1);
                                    }
                                    if (column - 1 >= 0) {
                                        popCell(special - 1);
                                    }
                                    popCell(special + 8);
                                    if (column - 1 >= 0) {
                                        popCell(special - 1 - 8);
                                    }
                                    if (column + 1 < 8) {
                                        popCell(special + 1 - 8);
                                    }
                                    if (column - 1 >= 0) {
                                        popCell(special - 1 + 8);
                                    }
                                    if (column + 1 < 8) {
                                        popCell(special + 1 + 8);
                                    }
                                    setCellState(special, 6, false);
                                }
                                break;
                            case 1:
                                //clear every settled cell of the same colour
                                if (cellState[special] != 1 && cellState[special] != 2 && cellState[special] != 0) {
                                    int cleared = 0;
                                    for (int other = 79; other >= 0; other--) {
                                        if (cellKind[other] == cellKind[special] && cellState[other] == 4 && cellSpecial[other] != 2) {
                                            setCellState(other, 5, false);
                                            cleared++;
                                        }
                                    }
                                    // Achievement check for colour 4: the special must clear more
                                    // cells than the stored record.
                                    if (cellKind[special] == 4 && optionBytes[16] == 0 && cleared > achievementGoals[12]) {
                                        colorSweepFlag = true;
                                    }
                                    addScore(cleared * 62);
                                    if (goalType >= 7 && goalType <= 12 && cellKind[special] == goalKind && (currentProgress += cleared) >= goalTarget) {
                                        currentProgress = goalTarget;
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
                                    cellCounter[special] = 5;
                                    break;
                                }
                                if (cellState[special] == 4 && cellCounter[special] <= 0) {
                                    cellCounter[special] = 0;
                                    // Special kind 3 turns back into an ordinary cell with a
                                    // random colour from the current pool once it has settled, and
                                    // matches are rechecked.
                                    cellKind[special] = gemPool[nextRandom() % kindCount];
                                    cellSpecial[special] = -1;
                                    findMatches();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (cellGroupIds[cell] > -1) {
                    //drop the group id when no linked neighbour shares it
                    int linked = 0;
                    short mask;
                    // Mask bits as used here: 8 is left, 2 is right, 1 is above and 4 is below.
                    if (((mask = linkMask(cell)) & 8) != 0 && cellGroupIds[cell - 1] == cellGroupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0 && (mask & 2) != 0 && cellGroupIds[cell + 1] == cellGroupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0 && (mask & 1) != 0 && cellGroupIds[cell - 8] == cellGroupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0 && (mask & 4) != 0 && cellGroupIds[cell + 8] == cellGroupIds[cell]) {
                        linked = 1;
                    }
                    if (linked == 0) {
                        cellGroupIds[cell] = -1;
                    }
                }
            } else if (cell == cursorIndex) {
                placePiece();
            }
        }
        if (topOutTimer == 0 && pieceReleased) {
            int blocked = 0;
            // A new piece waits until nothing in the top two rows is still moving.
            for (int cell = 0; cell < 16; cell++) {
                if (cellKind[cell] > -1 && cellState[cell] != 4 && cellState[cell] != 5 && cellState[cell] != 6) {
                    blocked = 1;
                    break;
                }
            }
            if (blocked == 0) {
                // Moves the active index to the top row of its column. For example, 27 becomes 3.
                if ((cursorIndex -= cursorIndex / 8 << 3) < 0) {
                    cursorIndex = 0;
                }
                if (cellKind[cursorIndex] > -1) {
                    int columnState = 0;
                    // Scans down the column: if a cell is clearing (state 5), the function retries
                    // later; if any cell is not settled, the piece falls; if every cell is
                    // settled, the piece is settled in place.
                    for (int below = cursorIndex; below < 80; below += 8) {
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
                        pieceReleased = false;
                        setCellState(cursorIndex, 4, false);
                        return;
                    }
                    if (columnState == 1) {
                        pieceReleased = true;
                        return;
                    }
                    setCellState(cursorIndex, 1, false);
                    pieceReleased = false;
                    return;
                }
                pieceReleased = false;
                placePiece();
            }
            return;
        }
    }

	private static void resolveMatch(int matchLen, int kind) {
		if (matchLen >= 4) {
			addScore(1000);
			addScore((matchLen - 4) * 500);
			if (goalType >= 7 && goalType <= 12) {
				if (kind == goalKind) {
					currentProgress += matchLen;
					if (currentProgress >= goalTarget) {
						currentProgress = goalTarget;
					}
				}
			}
			hudDirty = true;
			int tmp;
			// Bubble sort of the group by cell index, so the smallest index comes first and the
			// offsets below can be compared against the shape table in order.
			for (int i = 0; i < groupSize; i++) {
				for (int t = 0; t < groupSize - 1; t++) {
					if (group[t] > group[t + 1]) {
						tmp = group[t];
						group[t] = group[t + 1];
						group[t + 1] = tmp;
					}
				}
			}
			// Offsets are taken relative to the smallest cell, so the same shape matches wherever
			// it sits on the board. Example: cells 9, 10, 17, 18 become 0, 1, 8, 9.
			int first = group[0];
			for (int i = 0; i < groupSize; i++) {
				group[i] -= first;
			}
			// Look the sorted group up in the shape table: each entry is a cell count followed
			// by that many cell offsets.
			int index = 0;
			int m = 0, v;
			int found = -1;
			// Each table entry is a count v followed by v offsets; m is advanced past the count
			// before comparing, then by v to reach the next entry, and index counts entries to
			// pick the text position and progress branch.
			while (m < shapeCellTable.length) {
				v = shapeCellTable[m];
				m++;
				if (groupSize == v) {
					boolean shapeMatches = true;
					for (int i = 0; i < v; i++) {
						if (group[i] != shapeCellTable[i + m]) {
							shapeMatches = false;
							break;
						}
					}
					if (shapeMatches) {
						if (v >= achievementGoals[16]) {
							bigShapeFlag = true;
						}
						// Converts the top-left cell of the matched shape into screen pixels: the
						// board is centred horizontally and placed 49 pixels below the vertical
						// centre of the space left by 98+4 pixels of chrome. Example with boardCellSize
						// 20 on a 240x320 screen: cell 10 gives x = 120 - 80 + 2*20 = 80.
						shapeNoticeX = (screenWidth >> 1) - 8 * boardCellSize / 2 + first % 8 * boardCellSize;
						shapeNoticeY = (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + first / 8 * boardCellSize;
						// Each shape has four bytes in shapeInfo; the first two shift the bonus
						// text position.
						shapeNoticeX += shapeInfo[index << 2];
						shapeNoticeY += shapeInfo[(index << 2) + 1];
						found = index;
						break;
					}
				}
				m += v;
				index++;
			}
			// found stays -1 when no table entry has the same size and offsets, and then no shape
			// bonus or progress is given.
			index = found;
			if (index > -1) {
				int score;
				// The shape bonus is on top of the plain 1000 + 500 per cell beyond four already
				// added above, e.g. a five-cell shape adds 2000 + 5000.
				score = 2000 + (groupSize * 1000);
				addScore(score);
				if (goalType == 6) {
					if (index >= 0 && index <= 3) {
						// For goalType 6 each shape family counts toward progress only once, tracked
						// by one bit per family in shapesMadeMask.
						if ((shapesMadeMask & 0x00000001) == 0) {
							shapesMadeMask |= 0x00000001;
							currentProgress++;
						}
					} else {
						if (index == 4) {
							if ((shapesMadeMask & 0x00000002) == 0) {
								shapesMadeMask |= 0x00000002;
								currentProgress++;
							}
						} else {
							if (index >= 5 && index <= 6) {
								if ((shapesMadeMask & 0x00000004) == 0) {
									shapesMadeMask |= 0x00000004;
									currentProgress++;
								}
							} else {
								if (index >= 7 && index <= 10) {
									if ((shapesMadeMask & 0x00000008) == 0) {
										shapesMadeMask |= 0x00000008;
										currentProgress++;
									}
								} else {
									if (index >= 11 && index <= 14) {
										if ((shapesMadeMask & 0x00000010) == 0) {
											shapesMadeMask |= 0x00000010;
											currentProgress++;
										}
									} else {
										if (index == 15) {
											if ((shapesMadeMask & 0x00000020) == 0) {
												shapesMadeMask |= 0x00000020;
												currentProgress++;
											}
										}
									}
								}
							}
						}
					}
				}
				{
					if (index == 0 || index == 1 || index == 2 || index == 3) {
						if (goalType == 0) {
							currentProgress++;
						}
						if (optionBytes[18] == 0) {
							lineShapeCount++;
						}
						if (goalType == 13) {
							currentProgress += 2000;
						}
					} else {
						if (index == 4) {
							if (goalType == 1) {
								currentProgress++;
							}
							if (goalType == 13) {
								currentProgress += 5000;
							}
						} else {
							if (index == 5 || index == 6) {
								if (goalType == 2) {
									currentProgress++;
								}
								if (goalType == 13) {
									currentProgress += 10000;
								}
							} else {
								if (index == 7 || index == 8 || index == 9 || index == 10) {
									if (goalType == 3) {
										currentProgress++;
									}
									if (goalType == 13) {
										currentProgress += 6000;
									}
								} else {
									if (index == 11 || index == 12 || index == 13 || index == 14) {
										if (goalType == 4) {
											currentProgress++;
										}
										if (optionBytes[22] == 0) {
											if (chainStreak >= achievementGoals[18]) {
												chainShapeFlag = true;
											}
										}
										if (goalType == 13) {
											currentProgress += 4000;
										}
									} else {
										if (index == 15) {
											if (goalType == 5) {
												currentProgress++;
											}
											if (optionBytes[21] == 0) {
												squareShapeCount++;
											}
											if (goalType == 13) {
												currentProgress += 3000;
											}
										}
									}
								}
							}
						}
					}
					if (optionBytes[19] == 0) {
						shapeMatchCount++;
					}
					// Records the shape index in the first free slot, marked by -1; when all slots
					// are taken nothing is recorded.
					for (byte slot = 0; slot < shapeQueue.length; slot++) {
						if (shapeQueue[slot] == -1) {
							shapeQueue[slot] = (byte) index;
							break;
						}
					}
					// Selects one of three sounds, 23 to 25, according to the shape index range.
					int soundOffset = 0;
					if (index > 5) {
						soundOffset = 1;
					}
					if (index > 11) {
						soundOffset = 2;
					}
					playTrack(23 + soundOffset, 1, 1, false);
				}
			}
		}
	}

	/**
	 * All score gains go through here so that phases 15 and 16 can also count points as goal
	 * progress.
	 */
	private static void addScore(int scoreGain) {
		stageScore += scoreGain;
		if (goalType == 15 || goalType == 16) {
			currentProgress += scoreGain;
		}
	}

	private static void dropPiece() {
		if (topOutTimer > 0) {
			return;
		}
		if (cursorIndex >= 0 && !pieceReleased && animTime == 0) {
			setCellState(cursorIndex, 2, true);
			// Move the cursor to the top row of its column.
			if ((cursorIndex -= cursorIndex / 8 << 3) < 0) {
				cursorIndex = 0;
			}
			pieceReleased = true;
			playTrack(15, 1, 1, false);
		}
	}

	private static void placePiece() {
		// No more pieces once the goal is reached in mode 0; input must be in state 2 with nothing
		// dropping or locked.
		if (gameModeInt == 0 && currentProgress >= goalTarget) {
			return;
		}
		if (gameState != 2) {
			return;
		}
		if (pieceReleased) {
			return;
		}
		if (topOutTimer > 0) {
			return;
		}
		if ((cursorIndex -= cursorIndex / 8 << 3) < 0) {
			cursorIndex = 0;
		}
		// If the cell below the top cell holds a settled gem (state 4), the placed piece lands
		// already settled and placing is locked.
		if (cursorIndex + 8 < 80 && cellKind[cursorIndex + 8] > -1 && cellState[cursorIndex + 8] == 4) {
			topOutTimer = 1;
		}
		if (goalType == 14) {
			hudDirty = true;
			// For goalType 14 each placement counts as progress; reaching the goalTarget ends placing
			// before the gem is set down.
			if (++currentProgress >= goalTarget) {
				currentProgress = goalTarget;
				return;
			}
		}
		setCellState(cursorIndex, 0, true);
		cellKind[cursorIndex] = nextKind;
		cellSpecial[cursorIndex] = nextSpecial;
		cellGroupIds[cursorIndex] = -1;
		cellOffsetY[cursorIndex] = 0;
		cellOffsetX[cursorIndex] = 0;
		cellAnimTimer[cursorIndex] = 0;
		cellCounter[cursorIndex] = 0;
		if (topOutTimer == 1) {
			cellState[cursorIndex] = 4;
		} else {
			cellState[cursorIndex] = 1;
		}
		checkSpecialHints();
		byte gem = randomGem(true);
		// A plain gem is never followed by the same gem.
		if (cellSpecial[cursorIndex] == -1) {
			// Rerolls until the gem differs, relying on the pool holding more than one gem.
			for (; gem == cellKind[cursorIndex]; gem = randomGem(true)) {
			}
		}
		nextKind = gem;
		inputReceived = true;
	}

	private static void swapNextPiece() {
		if (gameModeInt == 0 && currentProgress >= goalTarget) {
			return;
		}
		if (gameState != 2) {
			return;
		}
		if (pieceReleased) {
			return;
		}
		if (nextKind > -1 && cursorIndex > -1) {
			prevNextKind = nextKind;
			prevNextSpecial = nextSpecial;
			byte gem = cellKind[cursorIndex];
			int special = cellSpecial[cursorIndex];
			cellKind[cursorIndex] = nextKind;
			cellSpecial[cursorIndex] = nextSpecial;
			nextKind = gem;
			nextSpecial = special;
			swapSlideTimer = 500;
			checkSpecialHints();
		}
	}

	private static byte randomGem(boolean allowSpecial) {
		byte gem;
		// In phases 0 to 12, a gem other than the first pool entry is replaced by the first entry
		// 25% of the time, so that gem comes up more often.
		if ((gem = gemPool[nextRandom() % kindCount]) != gemPool[0] && (goalType >= 7 && goalType <= 12 || goalType >= 0 && goalType <= 6)
				&& nextRandom() % 100 < 25) {
			gem = gemPool[0];
		}
		if (allowSpecial) {
			// Only one special may be pending at a time, none during the cooldown set below, none
			// on a cell already holding a special, and never in phases 0 to 6.
			if (specialCooldown > 0 || nextSpecial > -1 || cellSpecial[cursorIndex] > -1) {
				allowSpecial = false;
			}
			if (goalType >= 0 && goalType <= 6) {
				allowSpecial = false;
			}
		}
		// About 15% of eligible draws try for a special; a kind not yet unlocked yields none.
		if (allowSpecial && nextRandom() % 100 >= 85) {
			int special = nextRandom() % 4;
			boolean available = false;
			if (gameModeInt == 1) {
				available = true;
			}
			// Each special kind becomes available from a certain level on.
			if (special == 0 && levelNumber >= 2) {
				available = true;
			} else if (special == 1 && levelNumber >= 12) {
				available = true;
			} else if (special == 2 && levelNumber >= 22) {
				available = true;
			} else if (special == 3 && levelNumber >= 32) {
				available = true;
			}
			if (available) {
				nextSpecial = (byte) special;
				// Cooldown of 3 is counted down each time a cell is cleared to state 0 in
				// setCellState.
				specialCooldown = 3;
			} else {
				nextSpecial = -1;
			}
		} else {
			nextSpecial = -1;
		}
		return gem;
	}

	private static byte randomNonMatchingGem(int cell) {
		byte gem = randomGem(false);
		boolean retry = true;
		byte triesLeft = 100;
		// Rerolls while the gem equals a neighbouring gem; the byte counter gives up after about a
		// hundred tries, and then the last gem is kept even if it matches.
		while (retry) {
			retry = false;
			if (cell - 8 >= 0 && cellKind[cell - 8] == gem) {
				retry = true;
			} else if (cell + 1 < 80 && cellKind[cell + 1] == gem) {
				retry = true;
			} else if (cell + 8 < 80 && cellKind[cell + 8] == gem) {
				retry = true;
			} else if (cell - 1 + 8 < 80 && cellKind[cell - 1 + 8] == gem) {
				retry = true;
			} else if (cell - 2 >= 0 && gem == cellKind[cell - 2]) {
				retry = true;
			} else if (cell - 1 - 8 >= 0 && cellKind[cell - 1 - 8] == gem) {
				retry = true;
			}
			if (retry) {
				gem = randomGem(false);
			}
			byte tries = triesLeft;
			triesLeft = (byte) (tries - 1);
			if (tries < 0) {
				retry = false;
			}
		}
		return gem;
	}

	// Shows the hint for a special gem the first time one is placed.
	private static void checkSpecialHints() {
		// Each hint is shown once; its flag in optionBytes is set and saved right away so it is not
		// shown again.
		if (cellSpecial[cursorIndex] == 0 && optionBytes[30] == 0) {
			enqueueMessage(160);
			optionBytes[30] = 1;
			saveOptions();
		}
		if (cellSpecial[cursorIndex] == 1 && optionBytes[33] == 0) {
			enqueueMessage(163);
			optionBytes[33] = 1;
			saveOptions();
		}
		if (cellSpecial[cursorIndex] == 2 && optionBytes[31] == 0) {
			enqueueMessage(161);
			optionBytes[31] = 1;
			saveOptions();
		}
		if (cellSpecial[cursorIndex] == 3 && optionBytes[32] == 0) {
			enqueueMessage(162);
			optionBytes[32] = 1;
			saveOptions();
		}
	}

	private static void setCellState(int cell, int state, boolean wholeGroup) {
		if (cell < 0) {
			return;
		}
		boolean updateCounters = true;
		// A cell that was in state 3 does not tick the counters of other cells when it settles.
		if (cellState[cell] == 3) {
			updateCounters = false;
		}
		// A falling or fresh piece that settles into state 4 starts a new chain: the combo resets
		// and the cell is kept for the chain check in findMatches.
		if ((cellState[cell] == 2 || cellState[cell] == 1) && state == 4) {
			comboCount = 0;
			landedPending = true;
			landedCell = cell;
			if (cellState[cell] == 1) {
				playTrack(15, 1, 1, false);
			}
		}
		cellState[cell] = state;
		// With wholeGroup, every cell sharing the group id takes the same state and side effects.
		if (wholeGroup && cellGroupIds[cell] > -1) {
			for (int i = 0; i < 80; i++) {
				if (cellGroupIds[i] == cellGroupIds[cell]) {
					cellState[i] = state;
					if (state == 4) {
						cellOffsetY[i] = 0;
					} else if (state == 0) {
						clearCell(i);
					} else if (state == 5) {
						cellAnimTimer[i] = 0;
						spawnParticles(1, 2, (screenWidth >> 1) - 8 * boardCellSize / 2 + i % 8 * boardCellSize,
								(screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + i / 8 * boardCellSize, boardCellSize, boardCellSize, 3);
					}
				}
			}
		}
		if (state == 4) {
			cellOffsetY[cell] = 0;
			if (cellGroupIds[cell] == -1 && cellSpecial[cell] == -1) {
				cellAnimTimer[cell] = 200;
			}
		} else if (state == 0) {
			if (specialCooldown > 0) {
				specialCooldown--;
			}
			clearCell(cell);
		} else if (state == 5) {
			cellAnimTimer[cell] = 0;
			if (!wholeGroup) {
				spawnParticles(1, 2, (screenWidth >> 1) - 8 * boardCellSize / 2 + cell % 8 * boardCellSize,
						(screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + cell / 8 * boardCellSize, boardCellSize, boardCellSize, 3);
			}
		} else if (state == 7) {
			spawnParticles(5, 1, (screenWidth >> 1) - 8 * boardCellSize / 2 + cell % 8 * boardCellSize,
					(screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + cell / 8 * boardCellSize, boardCellSize, boardCellSize, 3);
			// A cell entering state 7 gets a random counter from 0 to 3.
			cellCounter[cell] = nextRandom() % 4;
		}
		if (updateCounters && state == 4) {
			for (int i = 0; i < 80; i++) {
				// Every other settled type-3 special counts down by one each time a cell settles,
				// stopping at zero.
				if (cellKind[i] > -1 && cell != i && cellSpecial[i] == 3 && cellState[i] == 4 && cellCounter[i] > 0) {
					cellCounter[i]--;
				}
			}
		}
		needsSettle = true;
		if (state == 4) {
			if (cellSpecial[cell] == 2) {
				playTrack(18, 1, 1, false);
			} else if (cellSpecial[cell] == 3) {
				playTrack(21, 1, 1, false);
			} else if (cellSpecial[cell] == 1) {
				playTrack(20, 1, 1, false);
			} else if (cellSpecial[cell] == 0) {
				playTrack(19, 1, 1, false);
			}
			// Each settle triggers a full match scan, which returns early while any cell is in
			// state 3.
			findMatches();
		}
	}

	private static void popCell(int cell) {
		if (cell >= 0 && cell < 80) {
			// The cell under the cursor, empty cells and cells not settled are never popped.
			if (cell == cursorIndex) {
				return;
			}
			if (cellKind[cell] == -1) {
				return;
			}
			if (cellState[cell] != 4) {
				return;
			}
			addScore(125);
			if (goalType >= 7 && goalType <= 12 && cellKind[cell] == goalKind && ++currentProgress >= goalTarget) {
				currentProgress = goalTarget;
			}
			if (optionBytes[15] == 0) {
				bombedGems++;
			}
			if (optionBytes[14] == 0) {
				blastPopCount++;
			}
			cellGroupIds[cell] = -1;
			setCellState(cell, 6, false);
			return;
		}
	}

	private static void findMatches() {
		boolean busy = false;
		for (int i = 0; i < 80; i++) {
			matchVisited[i] = false;
			// Matching waits until no cell is in state 3, so groups are not judged mid-move.
			if (cellState[i] == 3) {
				busy = true;
			}
		}
		if (busy) {
			return;
		}
		boolean chainHit = false;
		boolean hasWildcard = false;
		int comboCell = -1;
		int cell = 0;
		for (int row = 0; row < 10; row++) {
			int col = 0;
			while (col < 8) {
				// Type 0 and type 2 specials never start a group, although type 2 can join one
				// through countConnected.
				if (cellKind[cell] > -1 && cellSpecial[cell] != 2 && cellSpecial[cell] != 0
						&& (cellState[cell] == 4 || cellSpecial[cell] == 2 && cellState[cell] == 5)) {
					group[0] = cell;
					groupSize = 1;
					matchVisited[cell] = true;
					int count = 1 + countConnected(cellKind[cell], col - 1, row, 1) + countConnected(cellKind[cell], col + 1, row, 0)
							+ countConnected(cellKind[cell], col, row - 1, 2) + countConnected(cellKind[cell], col, row + 1, 3);
					// Two or more connected cells share a group id so they move and clear
					// together; an existing id in the group is reused, otherwise a free one is
					// chosen.
					if (count >= 2) {
						// Join the connected cells into one group, reusing an existing group id if any.
						int groupId = -1;
						for (int i = 0; i < groupSize; i++) {
							if (cellGroupIds[group[i]] > groupId && cellKind[cell] == cellKind[group[i]]) {
								groupId = cellGroupIds[group[i]];
							}
						}
						if (groupId == -1) {
							int lowestFree = 0;
							int highestFree = 0;
							for (int i = 0; i < 80; i++) {
								if (cellGroupIds[i] > -1) {
									if (cellGroupIds[i] <= lowestFree) {
										lowestFree = cellGroupIds[i];
										lowestFree--;
									}
									if (cellGroupIds[i] >= highestFree) {
										highestFree = cellGroupIds[i];
										highestFree++;
									}
								}
							}
							// lowestFree ends below the smallest id in use, or stays 0 when 0 is
							// unused; if it went negative the next id above the highest is used
							// instead.
							if (lowestFree > -1) {
								groupId = lowestFree;
							} else {
								groupId = highestFree;
							}
						}
						for (int i = 0; i < groupSize; i++) {
							if (cellKind[cell] == cellKind[group[i]]) {
								cellGroupIds[group[i]] = groupId;
							}
						}
					}
					// Four or more connected cells clear: each goes to state 5 and resolveMatch
					// scores the match.
					if (count >= 4) {
						if (landedPending && landedCell > -1) {
							for (int i = 0; i < groupSize; i++) {
								if (group[i] == landedCell) {
									// chainStreak counts successive chains that include the last
									// settled cell; the bonus starts at the second, e.g. the third
									// pays 1500.
									if (++chainStreak > 1) {
										addScore(chainStreak * 500);
										spawnPopup(148, chainStreak, landedCell);
									}
									chainHit = true;
									break;
								}
							}
						}
						// A second and later match in one scan raises the combo and notes the
						// middle cell for the combo text.
						if (++comboCount > 1) {
							comboCell = group[groupSize / 2];
						}
						for (int i = 0; i < groupSize; i++) {
							if (cellSpecial[group[i]] == 3) {
								if (count >= achievementGoals[13]) {
									timerGemMatchFlag = true;
								}
							} else if (cellSpecial[group[i]] == 2) {
								hasWildcard = true;
							}
						}
						if (optionBytes[13] == 0 && count >= achievementGoals[9]) {
							bigMatchFlag = true;
						}
						for (int i = 0; i < groupSize; i++) {
							setCellState(group[i], 5, false);
						}
						if (count >= 8) {
							spawnPopup(145, count - 4, group[groupSize / 2]);
						} else if (count >= 6) {
							spawnPopup(144, count - 4, group[groupSize / 2]);
						}
						resolveMatch(count, cellKind[cell]);
						if (goalType == 16) {
							speedMatchCount++;
						}
					}
				}
				col++;
				cell++;
			}
		}
		// A wildcard gets 1000 per distinct colour cleared in this scan, only when more than one.
		if (hasWildcard) {
			// Count the distinct gem colours cleared together with a wildcard.
			byte colors = 0;
			for (byte i = 0; i < 80; i++) {
				if (cellState[i] == 5 && cellSpecial[i] != 2) {
					boolean isNew = true;
					for (byte j = 0; j < colors; j++) {
						if (clearedKinds[j] == cellKind[i]) {
							isNew = false;
							break;
						}
					}
					if (isNew) {
						clearedKinds[colors] = cellKind[i];
						colors++;
					}
				}
			}
			if (colors > 1) {
				addScore(colors * 1000);
			}
			if (optionBytes[12] == 0) {
				if (colors >= achievementGoals[7]) {
					wildColorsFlag = true;
				}
				if (colors >= achievementGoals[8]) {
					wildManyColorsFlag = true;
				}
			}
		}
		if (landedPending) {
			landedPending = false;
			// The chain streak resets when the settled cell did not take part in a clear.
			if (!chainHit) {
				chainStreak = 0;
			}
		}
		if (comboCount > 1 && comboCell > -1) {
			spawnPopup(149, comboCount, comboCell);
			addScore(comboCount * 500);
			// comboCount is above 1 here, so sound 13 always plays and the line after is never
			// reached.
			if (comboCount > 1) {
				playTrack(13, 1, 1, false);
				return;
			}
			playTrack(14, 1, 1, false);
		}
	}

	// Counts the cells of the given colour connected to (col, row), not going back the way it came.
	private static int countConnected(int color, int col, int row, int fromDir) {
		if (col >= 0 && col < 8 && row >= 0 && row < 10) {
			int cell = (row << 3) + col;
			if (matchVisited[cell]) {
				return 0;
			}
			if (cellKind[cell] < 0) {
				return 0;
			}
			// Type 0 and type 1 specials stop the search; a type 2 wildcard joins any colour and
			// is left unvisited so it can join several groups.
			if (cellSpecial[cell] != 1 && cellSpecial[cell] != 0) {
				if (cellSpecial[cell] != 2 && cellKind[cell] != color) {
					return 0;
				}
				int found = 0;
				if (cellState[cell] == 4 || cellSpecial[cell] == 2 && cellState[cell] == 5) {
					boolean isNew = true;
					for (byte i = 0; i < groupSize; i++) {
						if (group[i] == cell) {
							isNew = false;
							break;
						}
					}
					if (isNew) {
						group[groupSize] = cell;
						groupSize++;
						if (cellSpecial[cell] != 2) {
							matchVisited[cell] = true;
						}
						found++;
						// fromDir is the side it came from: 0 right, 1 left, 2 below, 3 above;
						// that side is not searched again.
						if (fromDir != 0) {
							// Assigning here instead of adding keeps the same total, since found
							// is exactly 1 at this point.
							found = 1 + countConnected(color, col - 1, row, 1);
						}
						if (fromDir != 1) {
							found += countConnected(color, col + 1, row, 0);
						}
						if (fromDir != 3) {
							found += countConnected(color, col, row - 1, 2);
						}
						if (fromDir != 2) {
							return found + countConnected(color, col, row + 1, 3);
						}
					}
					return found;
				}
				return found;
			}
			return 0;
		}
		return 0;
	}

    // Moves a cell of the 8x10 grid (0 left, 1 right, 2 down) and returns the resulting cell state.
    private static int moveCell(int cellIndex,int dir){
        int neighbor;
        if(gameState!=2){
        return cellState[cellIndex];
        }
        switch(dir){

            case 0:
            if(cellIndex<0 ){
                break;
            }
            else if(cellIndex>0 && cellIndex/8==(cellIndex-1)/8) {

                if(cellKind[cellIndex-1]>-1){
                    return cellState[cellIndex];
                }
                else{
                    if(cellIndex==cursorIndex){
                        cursorIndex--;
                    }
                    copyCell(cellIndex,cellIndex-1);
                    clearCell(cellIndex);
                }
            }
            else{
                if(cellIndex==cursorIndex){
                    neighbor=cellIndex+8-1;
                    if(cellKind[neighbor]>-1){
                        return cellState[cellIndex];
                    }
                    else{
                    copyCell(cellIndex,neighbor);
                    clearCell(cellIndex);
                    cursorIndex=neighbor;
                    }
                }
                else{
                    return 4;
                }

            }
            
            break;
            case 1:
            // Index 79 is the last cell, so it never moves right.
            if(cellIndex<79){
                if(cellIndex/8==(cellIndex+1)/8){
                    if(cellKind[cellIndex+1]>-1){
                    return cellState[cellIndex];
                    }
                    else{
                        if(cellIndex==cursorIndex){
                            cursorIndex++;
                        }
                        copyCell(cellIndex,cellIndex+1);
                        clearCell(cellIndex);
                    }
                }
                else{
                    if(cellIndex==cursorIndex){
                        // Dividing by 8 and shifting left 3 gives the first cell of the row, so
                        // moving right from column 7 wraps to column 0.
                        neighbor=cellIndex/8;
                        neighbor<<=3;
                        if(cellKind[neighbor]>-1){
                        return cellState[cellIndex];
                            }
                        else{
                        copyCell(cellIndex,neighbor);
                        clearCell(cellIndex);
                        cursorIndex=neighbor;
                        }

                    }
                    else{
                        return 4;
                    }

                }

            }
            else{
                break;
            }
            
            break;
            case 2:
            // A grouped cell moves down only if every member can move. Members are scanned from
            // the bottom up, so lower cells are copied before the cells above overwrite them.
            if(cellGroupIds[cellIndex]>-1){
                int groupId=cellGroupIds[cellIndex];
                for(int i=79;i>-1;i--){
                    if(cellGroupIds[i]==groupId){
                        // If a member lies in a lower row than cellIndex, the move is handed to
                        // that lower member's state instead.
                        if(i/8>cellIndex/8){
                            return cellState[i];
                        }
                        int below=i+8;
                        if(below>=80){
                            return 4;
                        }
                        if(cellGroupIds[below]!=groupId && (cellState[below]==4 ||
                                cellState[below]==5 || cellState[below]==1)){
                            return 4;
                        }
                    }
                }
                for(int i=79;i>-1;i--){

                    if(cellGroupIds[i]==groupId){
                    copyCell(i,i+8);
                    clearCell(i);

                    }
                }
                return 3;

            }
            else{
                int below=cellIndex+8;
                if(below>=80){
                    return 4;
                }
                if(cellState[below]==4 || cellState[below]==5){
                    return 4;
                }
                else{
                copyCell(cellIndex,below);
                clearCell(cellIndex);
                if(cellState[below]==3){
                    return 3;
                }
                }
            }

            break;
            default:
            break;
        }

        return cellState[cellIndex];

    }

    /**
     * A cell counts as blocked at the bottom row or when the cell below has state 4, 5 or 6.
     */
    private static boolean isBlocked(int index){
        int below=index+8;
        if(below>=80){
            return true;
        }
        if(cellState[below]!=4 && cellState[below]!=5 && cellState[below]!=6){
            return false;
        }
        return true;
    }

    private static void settleCells(){
        // The scan runs bottom-up, so a cell that is freed lets the cells above it start falling
        // in the same pass.
        for(int i=79;i>=0;--i){
            if(i!=cursorIndex && cellKind[i]>-1 && cellState[i]==4){
                if(!isBlocked(i)){
                    boolean blocked=false;
                    if(cellGroupIds[i]>-1){
                        for(int j=0;j<80;++j){
                            if(j!=i && cellGroupIds[j]==cellGroupIds[i]){
                                // A grouped cell starts falling only if no other member of its
                                // group is both non-falling and blocked.
                                if((linkMask(j)&4)==0 && isBlocked(j)){
                                blocked=true;
                                break;
                                }

                            }
                        }
                    }
                    if(!blocked){
                    setCellState(i,3,true);
                    }

                }

            }
            else if(cellKind[i]==-1 && cellState[i]!=0){
                clearCell(i);

            }
            else if(cellKind[i]>=-1 && cellState[i]==0){
                clearCell(i);

            }

        }
        // needsSettle is cleared last, since clearCell sets it during the scan.
        needsSettle=false;
    }

    private static void clearCell(int index) {
        cellKind[index]=-1;
        cellOffsetY[index]=0;
        cellOffsetX[index]=0;
        cellAnimTimer[index]=0;
        cellAnimTimer[index]=0;
        cellCounter[index]=0;
        cellState[index]=0;
        cellSpecial[index]=-1;
        cellGroupIds[index]=-1;
        // Clearing any cell raises needsSettle, which settleCells later resets.
        needsSettle=true;
    
    
    }

    private static void copyCell(int from, int to) {
        cellKind[to]=cellKind[from];
        cellOffsetY[to]=cellOffsetY[from];
        cellOffsetX[to]=cellOffsetX[from];
        cellAnimTimer[to]=cellAnimTimer[from];
        cellState[to]=cellState[from];
        cellSpecial[to]=cellSpecial[from];
        cellCounter[to]=cellCounter[from];
        cellGroupIds[to]=cellGroupIds[from];
    }
    private static void checkAchievements() {
        boolean achieved;
        for(byte i=0;i<20;i++){
            if(optionBytes[4+i]!=0){
                continue;
            }
            achieved=false;
            switch(i){
                case 0:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addScore(3000);
                }

                break;

                case 1:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addScore(6000);
                }
                break;

                case 2:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addScore(9000);
                }
                break;
                case 3:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addScore(12000);
                }
                break;
                case 4:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addScore(15000);
                }
                break;

                case 5:
                if(comboCount>=achievementGoals[i]){
                    achieved=true;
                    addScore(5000);
                }
                break;

                case 6:
                if(comboCount>=achievementGoals[i]){
                    achieved=true;
                    addScore(8000);
                }
                break;


                case 7:
                if(wildColorsFlag){
                    achieved=true;
                    addScore(2000);
                }
                break;

                case 8:
                if(wildManyColorsFlag){
                    achieved=true;
                    addScore(8000);
                }
                break;

                case 9:
                if(bigMatchFlag){
                    achieved=true;
                    addScore(1000);
                }
                break;

                case 10:
                // This is the only goal that resets its counter when met, so blastPopCount starts
                // again from zero.
                if(blastPopCount>=achievementGoals[i]){
                    blastPopCount=0;
                    achieved=true;
                    addScore(5000);
                }
                break;

                case 11:
                if(bombedGems>=achievementGoals[i]){
                    achieved=true;
                    addScore(10000);
                }
                break;

                case 12:
                if(colorSweepFlag){
                    achieved=true;
                    addScore(4000);
                }
                break;

                case 13:
                if(timerGemMatchFlag){
                    achieved=true;
                    addScore(2000);
                }
                break;


                case 14:
                if(lineShapeCount>=achievementGoals[i]){
                    achieved=true;
                    addScore(5000);
                }
                break;

                case 15:
                if(shapeMatchCount>=achievementGoals[i]){
                    achieved=true;

                    addScore(10000);
                }
                break;

                case 16:
                if(bigShapeFlag){
                    achieved=true;
                    addScore(7000);
                }
                break;

                case 17:
                if(squareShapeCount>=achievementGoals[i]){
                    achieved=true;
                    addScore(10000);
                }
                break;

                case 18:
                if(chainShapeFlag){
                    achieved=true;
                    addScore(8000);
                }
                break;


                case 19:
                if(stageScore>=achievementGoals[i]){
                    achieved=true;
                    addScore(9000);
                }
                break;

            }
            if(achieved){
                // The achievement index goes into the first free (-1) slot of awardQueue. If every
                // slot is full, the index is dropped but the achievement is still recorded and
                // rewarded.
                for(byte b1=0;b1<awardQueue.length;b1++){
                    if(awardQueue[b1]==-1){
                        awardQueue[b1]=i;
                        break;
                    }
                }
                optionBytes[4+i]=1;
                saveOptions();
                // Indexes 0..6 use track 0, 7..14 use track 1 and 15..19 use track 2, so the state
                // passed on is 26, 27 or 28.
                int track=0;
                if(i>6){
                    track=1;
                }
                if(i>14){
                    track=2;
                }
               playTrack(track+26,1,1,false);
            
            }
        }
    }
    
    private static void enqueueMessage(int messageId) {
        for(byte b1=0;b1<messageQueue.length;b1++) {
            if (messageQueue[b1] == -1) {
                messageQueue[b1] = messageId;
                return;
            }
        }
    }

    private static void spawnPopup(int popupType, int amount, int cellIndex) {
        // The grid is 10 rows tall and is centred vertically in the space left after a 98-pixel
        // band and a 4-pixel margin, with 49 added back to skip the top half of that band. For
        // example, with screenHeight 320 and boardCellSize 20, row 0 sits at (320-200-102)/2+49 = 58.
        int popupY = (((((screenHeight - (10 * boardCellSize)) - 98) - 4) / 2) + 49) + ((cellIndex / 8) * boardCellSize);
        byte slot = 0;

        // Only the first 4 slots are used. If none is free (-1), no popup is shown.
        while (slot < 4) {
            int value;
            if (popupTypes[slot] == -1) {
                popupTypes[slot] = popupType;
                popupAges[slot] = 0;
                // The 8-column grid is centred horizontally, and popupX is the left edge of the
                // cell's column. With screenWidth 240 and boardCellSize 20, column 0 starts at 120-80
                // = 40.
                int popupX = ((screenWidth >> 1) - (8 * boardCellSize / 2)) + ((cellIndex % 8) * boardCellSize);
                if (popupType == 144 || popupType == 145) {
                    value = amount;
                } else {
                    value = amount - 3;
                }
                // A popup type other than 144/145 reduces amount by 3 before this check. The label
                // index is capped at 150+7, and a negative value skips this first clamp.
                if (value >= 0) {
                    if (value > 7) {
                        value = 7;
                    }
                    // Each clamp below uses half the text width, so the centred popup stays inside
                    // 0..screenWidth. Later clamps can override earlier ones.
                    value = stringWidth(3, labels[value + 150]) >> 1;
                    if (popupX - value < 0) {
                        popupX = value;
                    }
                    if (popupX + value > screenWidth) {
                        popupX = screenWidth - value;
                    }
                }
                int points = 0;
                String str = "";
                if (popupTypes[slot] == 149) {
                    str = replacePlaceholder(labels[149], amount + "", 1);
                    points = amount * 500;
                } else if (popupTypes[slot] == 148) {
                    str = replacePlaceholder(labels[148], amount + "", 1);
                    points = amount * 500;
                } else if (popupTypes[slot] == 144 || popupTypes[slot] == 145) {
                    str = replacePlaceholder(labels[148], amount + "", 1);
                    points = amount * 500;
                }
                value = stringWidth(3, str) >> 1;
                if (popupX - value < 0) {
                    popupX = value;
                }
                if (popupX + value > screenWidth) {
                    popupX = screenWidth - value;
                }
                value = stringWidth(3, replacePlaceholder(labels[50], formatNumber(points, labels[22]) + "", 1)) >> 1;
                if (popupX - value < 0) {
                    popupX = value;
                }
                if (popupX + value > screenWidth) {
                    popupX = screenWidth - value;
                }
                // Positions are stored as fixed point with 12 fractional bits, so the per-frame
                // drift in animateMessage can move them by less than a pixel.
                popupPosX[slot] = popupX << 12;
                popupPosY[slot] = popupY << 12;
                popupAmounts[slot] = amount;
                return;
            }
            // A busy slot whose popup starts near popupY pushes the new popup down three font
            // lines. If that would run off the bottom, it is pulled back up by one or two lines
            // picked at random.
            value = popupPosY[slot] >> 12;
            if (popupY >= value && popupY <= value + (getFontHeight(4) <<1)) {
                popupY += getFontHeight(4) * 3;
                if (popupY + (getFontHeight(4) <<1) > screenHeight) {
                    popupY -= getFontHeight(4) * (1 + (nextRandom() % 2));
                }
            }
            slot ++;
        }
    }

    private static void animateMessage() {
        String str;
        // A new message is opened only when no achievement is pending in awardQueue[0], no message
        // is currently open (messageOpen 0), and the queue head holds an id.
        if (awardQueue[0] == -1 && messageOpen == 0 && messageQueue[0] > -1) {
            String[] strArr;
            if (messageQueue[0] == 112) {
                strArr = new String[4];
                strArr[0] = ((worldIndex + 1) + "");
                strArr[1] = "6";
                strArr[2] = ((stageIndex + 1) + "");
                strArr[3] = "10";
                str = formatArgs(labels[112], strArr);
                // goalType 15 uses label 128 with the value wrapped by label 50. Any other goalType
                // selects label goalType+113.
                str = goalType == 15 ? str + '\n' + replacePlaceholder(labels[128], replacePlaceholder(labels[50], formatNumber(goalTarget, labels[22]) + "", 1), 1) : str + '\n' + replacePlaceholder(labels[goalType + 113], formatNumber(goalTarget, labels[22]) + "", 1);
            } else if (messageQueue[0] < 138 || messageQueue[0] > 142) {
                if (messageQueue[0] == 143) {
                    str = replacePlaceholder(labels[143], replacePlaceholder(labels[50], formatNumber(stageScore, labels[22]) + "", 1), 1);
                } else if (messageQueue[0] == 108) {
                    str = replacePlaceholder(labels[108], replacePlaceholder(labels[50], formatNumber(stageScore, labels[22]) + "", 1), 1);
                } else if (messageQueue[0] == 109) {
                    str = labels[messageQueue[0]];
                } else if (messageQueue[0] == 111) {
                    str = replacePlaceholder(labels[111], replacePlaceholder(labels[50], formatNumber(totalScore + stageScore, labels[22]) + "", 1), 1);
                    if (getHighScoreRank(gameModeInt == 1 ? 0 : 1, gameModeInt == 1 ? stageScore : totalScore + stageScore) > -1) {
                        str = str + ("\n\n" + labels[130]);
                    }
                } else if (messageQueue[0] == 169) {
                    str = replacePlaceholder(labels[169], bonusLevelsLeft + "", 1);
                } else if (messageQueue[0] == 171) {
                    dataShorts[1890] = 2;
                    str = replacePlaceholder(labels[171], replacePlaceholder(labels[50], formatNumber(totalScore, labels[22]) + "", 1), 1);
                } else {
                    str = labels[messageQueue[0]];
                }
            } else {
                strArr = new String[4];
                strArr[0] = ((worldIndex + 1) + "");
                strArr[1] = "6";
                strArr[2] = ((stageIndex + 1) + "");
                strArr[3] = "10";
                str = formatArgs(labels[112], strArr);
                if (messageQueue[0] == 140) {
                    // goalTarget and currentProgress are treated as milliseconds here, so dividing
                    // by 1000 gives whole seconds left, truncated toward zero.
                    int seconds = (goalTarget - currentProgress) / 1000;
                    strArr[0] = (seconds + "");
                    strArr[1] = "";
                } else if (messageQueue[0] == 142) {
                    strArr[0] = replacePlaceholder(labels[50], formatNumber(currentProgress, labels[22]) + "", 1);
                    strArr[1] = replacePlaceholder(labels[50], formatNumber(goalTarget, labels[22]) + "", 1);
                } else {
                    strArr[0] = (formatNumber(currentProgress, labels[22]) + "");
                    strArr[1] = (formatNumber(goalTarget, labels[22]) + "");
                }
                str = str + '\n' + formatArgs(labels[messageQueue[0]], strArr);
                if (messageQueue[0] == 142) {
                    str = str + ('\n' + replacePlaceholder(labels[goalType + 113], replacePlaceholder(labels[50], formatNumber(goalTarget, labels[22]) + "", 1), 1));
                } else {
                    str = str + ('\n' + replacePlaceholder(labels[goalType + 113], formatNumber(goalTarget, labels[22]) + "", 1));
                }
            }
            int top = screenHeight >> 3;
            // The top margin is one eighth of the screen height, but never less than 48 pixels.
            // Any smaller value is raised to 48.
            if (top - 32 - 16 < 0) {
                top = 48;
            }
            setupTextBox(3, str, screenWidth >> 4, top, screenWidth - (screenWidth >> 3), screenHeight - (top << 1), 8, 8, 12, true);
            // Ids outside 138..143 slide the box down from just above the screen to boxY, which
            // layoutText is expected to set. Ids 138..143 start already at their target, so they
            // appear without sliding.
            if (messageQueue[0] < 138 || messageQueue[0] > 143) {
                messageSlideY = -boxHeight;
                messageTargetY = boxY;
            } else {
                messageSlideY = messageTargetY;
            }
            messageSlideSpeed = 0;
            setTextInputMode(-1, true);
            resetInput();
            messageOpen = 1;
            playTrack(17, 1, 1, false);
        } else if (messageOpen == 1 && messageSlideY < messageTargetY) {
            // The velocity grows with deltaTime in 8.8 fixed point, so the box accelerates as it
            // falls. It is clamped exactly at its target, then marked done.
            messageSlideSpeed += deltaTime << 4;
            messageSlideY += messageSlideSpeed >> 8;
            if (messageSlideY >= messageTargetY) {
                messageSlideY = messageTargetY;
                tallyPhase = 1;
            }
            // Id 109 gets particles along its four borders, 2 pixels thick, once the box has
            // landed.
            if (messageSlideY == messageTargetY && messageQueue[0] == 109) {
                spawnParticles(6, 2, textBoxX, boxY, boxWidth, 2, 3);
                spawnParticles(6, 2, textBoxX, boxY, 2, boxHeight, 3);
                spawnParticles(6, 2, (textBoxX + boxWidth) - 2, boxY, 2, boxHeight, 3);
                spawnParticles(6, 2, textBoxX, (boxY + boxHeight) - 2, boxWidth, 2, 3);
            }
        }
        for (byte b = 0; b < 4; b++) {
            if (popupTypes[b] > -1) {
                popupAges[b] += deltaTime;
                // Each popup rises faster the longer it lives, and stops at y 0. It is freed once
                // 1500 time units have passed.
                popupPosY[b] -= (popupAges[b] * boardCellSize) >> 2;
                if (popupPosY[b] < 0) {
                    popupPosY[b] = 0;
                }
                if (popupAges[b] >= 1500) {
                    popupTypes[b] = -1;
                    popupAges[b] = 0;
                }
                // Particles are spawned only in even 100-unit intervals of the popup's age, which
                // gives a blinking trail.
                if ((popupAges[b] / 100 & 1) == 0) {
                    spawnParticles(4, 1, (popupPosX[b] >> 12) - (screenWidth >> 2), (popupPosY[b] >> 12) + getFontHeight(4), screenWidth >> 1, boardCellSize >> 1, 2);
                }
            }
        }
    }

    private static int getIconSize(int iconCode) {
        return iconCode == 0 ? 2555930 : (iconCode == 1 || iconCode == 4) ? 2555943 : iconCode == 2 ? 3407911 : iconCode == 3 ? 2555956 : iconCode == 5 ? 1703962 : iconCode == 21 ? 4259892 : iconCode == 22 ? 5963828 : (iconCode == 24 || iconCode == 23) ? 5963841 : iconCode == 25 ? 5963854 : iconCode == 26 ? 7667803 : iconCode == 17 ? ((stringWidth(4, replacePlaceholder(labels[50], formatNumber(stageScore, labels[22]) + "", 1)) << 16) | getFontHeight(3)) : iconCode == 18 ? ((stringWidth(4, replacePlaceholder(labels[50], formatNumber(totalScore, labels[22]) + "", 1)) << 16) | getFontHeight(3)) : 1703962;
    }

   private static void updateFrame() {
      if (swapSlideTimer > 0) {
         swapSlideTimer -= deltaTime;
         if (swapSlideTimer <= 0) {
            swapSlideTimer = 0;
            spawnParticles(3, 1, (screenWidth >> 1) - 8 * boardCellSize / 2 + 8 * boardCellSize / 2 - (boardCellSize >> 1),
                    (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 - 24 - (boardCellSize >> 1), boardCellSize, boardCellSize, 3);
         }

         nextPieceDirty = true;
      }

      // queued messages advance every 1.5 s, queued events every 2.5 s
      if (shapeQueue[0] != -1) {
         animTime += deltaTime;
         if (animTime > 1500) {
            animTime = 0;

            // Shift left by one; stops early once a -1 is copied down, since everything after it
            // is already empty.
            for (byte index = 0; index < shapeQueue.length - 1; ++index) {
               shapeQueue[index] = shapeQueue[index + 1];
               if (shapeQueue[index] == -1) {
                  break;
               }
            }

            // The last slot has no successor to copy from, so it is always emptied after a shift.
            shapeQueue[shapeQueue.length - 1] = -1;
         }
      } else if (awardQueue[0] != -1) {
         animTime += deltaTime;
         if (animTime > 2500) {
            animTime = 0;
            // Event 20 in mode 1 refills the top row and then snapshots the whole game, so a save
            // always holds a freshly refilled row.
            if (gameModeInt == 1 && awardQueue[0] == 20) {
               // refill empty cells of the top row
               for (int cell = 0; cell < 8; ++cell) {
                  if (cellKind[cell] == -1) {
                     cellKind[cell] = randomGem(false);
                     cellSpecial[cell] = -1;
                     cellGroupIds[cell] = -1;
                     cellOffsetY[cell] = 0;
                     cellOffsetX[cell] = 0;
                     cellAnimTimer[cell] = 0;
                     cellCounter[cell] = 0;
                     cellState[cell] = 2;
                  }
               }
               // The write order below is the save layout: 16 ints, 6 bytes, 9 flags, then the
               // per-cell arrays of 80 each and 11 inventory bytes. Reading it back must follow
               // the same order.
               if (gameModeInt == 1) {
                  int intIndex = 0;
                  int byteIndex = 0;
                  gridCells[intIndex++] = stageScore;
                  gridCells[intIndex++] = goalTarget;
                  gridCells[intIndex++] = currentProgress;
                  gridCells[intIndex++] = endlessRank;
                  gridCells[intIndex++] = baseSpeed;
                  gridCells[intIndex++] = speedLevel;
                  gridCells[intIndex++] = addColorTimer;
                  gridCells[intIndex++] = landedCell;
                  gridCells[intIndex++] = idleTimer;
                  gridCells[intIndex++] = speedMatchCount;
                  gridCells[intIndex++] = lastProgress;
                  gridCells[intIndex++] = cursorIndex;
                  gridCells[intIndex++] = kindCount;
                  gridCells[intIndex++] = specialCooldown;
                  gridCells[intIndex++] = nextSpecial;
                  gridCells[intIndex++] = prevNextSpecial;
                  gridValues[byteIndex++] = nextKind;
                  gridValues[byteIndex++] = chainStreak;
                  gridValues[byteIndex++] = blastPopCount;
                  gridValues[byteIndex++] = comboCount;
                  gridValues[byteIndex++] = lineShapeCount;
                  gridValues[byteIndex++] = shapeMatchCount;
                  gridMarks[0] = landedPending;
                  gridMarks[1] = pieceReleased;
                  gridMarks[2] = bigMatchFlag;
                  gridMarks[3] = colorSweepFlag;
                  gridMarks[4] = timerGemMatchFlag;
                  gridMarks[5] = bigShapeFlag;
                  gridMarks[6] = wildColorsFlag;
                  gridMarks[7] = wildManyColorsFlag;
                  gridMarks[8] = chainShapeFlag;

                  // The board is 80 cells (10 rows of 8), matching the row and column loops
                  // elsewhere; index = row * 8 + column.
                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellGroupIds[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellOffsetY[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellOffsetX[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellAnimTimer[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridValues[byteIndex++] = cellKind[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellCounter[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellState[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     gridCells[intIndex++] = cellSpecial[cell];
                  }

                  for (byte slot = 0; slot < 11; ++slot) {
                     gridValues[byteIndex++] = gemPool[slot];
                  }

                  hasSavedGrid = true;
                  saveProgress(stageIndex, worldIndex);
               }
            }

            for (byte index = 0; index < awardQueue.length - 1; ++index) {
               awardQueue[index] = awardQueue[index + 1];
               if (awardQueue[index] == -1) {
                  break;
               }
            }

            awardQueue[awardQueue.length - 1] = -1;
         }
      }

      // show a hint after 45 s without progress
      if (gameState == 2 && messageOpen == 0) {
         // Idle time only accumulates while displayed progress equals real progress, so any gain
         // (including the bar still animating) resets it.
         if (lastProgress == currentProgress) {
            idleTimer += deltaTime;
            if (idleTimer >= 45000) {
               startBanner(2);
               idleTimer = 0;
            }
         } else {
            idleTimer = 0;
         }
      }

      // Skipped while bannerRiseTime > 0 so a running banner is not restarted.
      if (currentProgress < goalTarget && bannerRiseTime <= 0) {
         int half;
         // Rounds goalTarget / 2 up: a goal of 7 gives half = 4, a goal of 8 gives 4.
         for (half = goalTarget >> 1; half << 1 < goalTarget; ++half) {
         }

         // Each banner fires only on the frame progress crosses its threshold, tested against
         // lastProgress before it catches up. The 7/8 mark for a goal of 80 is 80 - 10 = 70.
         if (lastProgress < half && currentProgress >= half) {
            playTrack(22, 1, 1, false);
            startBanner(0);
         } else if (lastProgress < goalTarget - (goalTarget >> 3) && currentProgress >= goalTarget - (goalTarget >> 3)) {
            startBanner(1);
         }
      }

      if (bannerRiseTime > 0) {
         // bannerRiseTime grows by deltaTime plus 1/32 of itself, so the bar accelerates;
         // lastProgress tracks it in steps of 100.
         bannerRiseTime += (bannerRiseTime >> 5) + deltaTime;
         if (lastProgress != bannerRiseTime / 100) {
            lastProgress = bannerRiseTime / 100;
            spawnParticles(3, 1, (screenWidth >> 1) - 8 * boardCellSize / 2 + 2, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + 10 * boardCellSize + 49 - 3, 8 * boardCellSize - 4, boardCellSize, 3);
            // The vertical offset scales 0..2500 onto 0..49 pixels; at bannerRiseTime 1250 it is 24.
            spawnParticles(4, 1, (screenWidth >> 1) - (boardCellSize << 1), (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + 10 * boardCellSize + 49 - 3 - bannerRiseTime * 49 / 2500, boardCellSize << 2, boardCellSize >> 1, 2);
         }

         // The animation ends at 2500 or as soon as real progress reaches the goal, then snaps
         // lastProgress to progress.
         if (bannerRiseTime >= 2500 || currentProgress >= goalTarget) {
            bannerRiseTime = 0;
            lastProgress = currentProgress;
         }
      } else {
         lastProgress = currentProgress;
      }

   }

   /**
    * Kinds 0, 1 and 3 start the bar animation with a fixed or random banner; any other kind,
    * including 2 used by the idle hint, leaves the state unchanged.
    */
   private static void startBanner(int kind) {
      if (kind == 0) {
         bannerRiseTime = 1;
         bannerIndex = 146;
      } else if (kind == 1) {
         bannerRiseTime = 1;
         bannerIndex = 147;
      } else if (kind == 3) {
         bannerRiseTime = 1;
         // Assumes nextRandom() is non-negative; a negative result would give an index below 150.
         bannerIndex = 150 + nextRandom() % 8;
      }

   }

   private static void updateBoardWipe() {
      int limit = 0;
      if (gameState == 5) {
         // In state 5, limit grows from 0 toward 18 as stateTimer rises; 1000 ms gives 9.
         limit = stateTimer * 18 / 2000;
         cellOffsetX[cursorIndex] = -1;

         for (byte column = 0; column < 8; ++column) {
            int distance = column - cursorIndex;
            if (distance < 0) {
               distance = -distance;
            }

            int steps = 1;
            if (distance != 0) {
               steps = distance;
            }

            int offset;
            // Row offset (limit - steps) * 8 capped at row 9 (72); columns farther from
            // cursorIndex start later, giving a spreading wave.
            if ((offset = (limit << 3) - (steps << 3)) >= 72) {
               offset = 72;
            }

            // Offset 0 is excluded, so row 0 is never entered by the loop; cursorIndex itself is
            // marked directly above.
            if (offset > 0 && offset < 80) {
               // Walks upward marking cells with -1 until one is already marked or row 0 is
               // passed.
               while (cellOffsetX[offset + column] != -1) {
                  cellOffsetX[offset + column] = -1;
                  offset -= 8;
                  if (offset < 0) {
                     break;
                  }
               }
            }
         }
      } else if (gameState == 3 || gameState == 9) {
         // In states 3 and 9 limit shrinks from 10 toward 0 over 1500 ms, so rows at or below it
         // start clearing bottom-up.
         limit = 10 - stateTimer * 10 / 1500;
      }

      if (gameState != 5 && gameState != 6) {
         byte cell = 79;

         // Bottom-to-top scan with cell counting down from 79 keeps cell equal to row * 8 +
         // column.
         for (byte row = 9; row >= 0; --row) {
            for (byte column = 7; column >= 0; --column) {
               // State 5 cells are removed after more than 93 ms; other occupied cells enter state
               // 5 once their row reaches limit.
               if (cellState[cell] == 5) {
                  cellAnimTimer[cell] += deltaTime;
                  if (cellAnimTimer[cell] > 93) {
                     clearCell(cell);
                  }
               } else if (cellKind[cell] != -1 && row >= limit) {
                  setCellState(cell, 5, false);
               }

               --cell;
            }
         }
         return;
      }

      byte cell = 0;

      for (byte row = 0; row < 10; ++row) {
         for (byte column = 0; column < 8; ++column) {
            // State 7 cells linger 600 ms before removal; only occupied cells marked -1 in
            // cellOffsetX enter it.
            if (cellState[cell] == 7) {
               cellAnimTimer[cell] += deltaTime;
               if (cellAnimTimer[cell] > 600) {
                  clearCell(cell);
               }
            } else if (cellKind[cell] > -1 && cellOffsetX[cell] == -1) {
               setCellState(cell, 7, false);
            }

            ++cell;
         }
      }

   }

   private static void playLevelMusic() {
      stopAllSounds();
      if (gameModeInt == 0) {
         // Level 9 and every non-zero mode share track 9; episode 0 level 0 uses track 11 with
         // repeat 1.
         if (stageIndex == 9) {
            playTrack(9, 200, 0, false);
         } else {
            // Tracks cycle every 5 levels; slot 2 maps to track 4 and slots 3 and 4 shift down, so
            // tracks 5, 6, 7, 8 cover slots 0, 1, 3, 4.
            int track = stageIndex % 5;
            if (worldIndex == 0 && stageIndex == 0) {
               playTrack(11, 200, 1, false);
            } else if (track == 2) {
               playTrack(4, 200, 0, false);
            } else {
               if (track > 2) {
                  --track;
               }

               playTrack(track + 5, 200, 0, false);
            }
         }
      } else {
         playTrack(9, 200, 0, false);
      }

   }

   /**
    * Type 200 is the music channel: a different track stops everything first, and the same track
    * restarts unless skipIfPlaying is set. Other types play without touching musicTrack.
    */
   private static void playTrack(int track, int trackPriority, int repeat, boolean skipIfPlaying) {
      if (trackPriority == 200) {
         if (track != musicTrack) {
            stopAllSounds();
         } else if (skipIfPlaying) {
            return;
         }

         musicTrack = track;
         playSound(track, trackPriority, repeat);
      } else {
         playSound(track, trackPriority, repeat);
      }

   }

    // Draws the 8x10 board: the cells first, then the link, block and effect overlays.
    private static void drawBoard() {
        if (gameState != 0 && gameState != 8) {
            // The board is 8 columns by 10 rows, centred horizontally; the top edge leaves a
            // 49-pixel band above for the preview. All later board drawing is clipped to this
            // rectangle until the clip is reset at the end.
            setClip((screenWidth >> 1) - 8 * boardCellSize / 2, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49, 8 * boardCellSize, 10 * boardCellSize);
            // Cells are indexed row-major, so cell = row * 8 + column and the index runs 0..79; it
            // advances in step with column below.
            int cell = 0;
            for (int row = 0; row < 10; row++) {
                int column = 0;
                while (column < 8) {
                    // A cell is drawn when it holds a kind, or when it is the active cell while
                    // gameState is 2, even if its kind is -1.
                    if (cellKind[cell] > -1 || cell == cursorIndex && gameState == 2) {
                        // Offsets are kept in 20.12 fixed point, so shifting by 12 gives whole
                        // pixels; an offset of 0x3000 moves the cell 3 pixels.
                        int x = column * boardCellSize + ((screenWidth >> 1) - 8 * boardCellSize / 2) + (cellOffsetX[cell] >> 12);
                        int y = row * boardCellSize + ((screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49) + (cellOffsetY[cell] >> 12);
                        if (cell == cursorIndex && gameState == 2) {
                            // find the first settled cell below the active one
                            int below;
                            // Walks down the column in steps of 8 until it reaches a cell in state
                            // 4 or runs off the board at 80. The marker is then drawn at the top
                            // of that cell's row, or at the bottom edge if none was found (80 / 8
                            // = row 10).
                            for (below = cell + 8; below < 80 && cellState[below] != 4; below += 8) {}
                            drawFrame(isLandscape ? 774 : 951, x, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 + below / 8 * boardCellSize, 36, 0);
                        }
                        // The active cell blinks with blinkOn while topOutTimer runs. Otherwise it
                        // is hidden when pieceReleased is set or its kind is -1; every other cell
                        // always passes this test.
                        if (cell != cursorIndex || (topOutTimer > 0 ? !blinkOn : !pieceReleased && cellKind[cell] != -1)) {
                            if (cellSpecial[cell] == -1) {
                                // Cells in states 3, 4 and 5 take the linked-tile path. States 6
                                // and 7 draw nothing here and are drawn by the overlay pass
                                // instead.
                                if (cellState[cell] != 4 && cellState[cell] != 3 && cellState[cell] != 5) {
                                    int visible = 1;
                                    if (cellState[cell] == 6 || cellState[cell] == 7) {
                                        visible = 0;
                                    }
                                    if (visible != 0) {
                                        // Cells in state 2 also get an extra frame centred half a
                                        // cell below, anchored at the same x.
                                        if (cellState[cell] == 2) {
                                            drawFrame(isLandscape ? 772 : 517, x, y + boardCellSize / 2, 36, 0);
                                        }
                                        drawFrame(gemFrameBase + cellKind[cell], x, y, 20, 0);
                                    }
                                } else {
                                    // Only the four orthogonal bits of the link mask pick the tile
                                    // here; the diagonal bits are used by the block outline pass.
                                    short links = linkMask(cell);
                                    int leftBit = 0;
                                    if ((links & 8) != 0) {
                                        leftBit = 1;
                                    }
                                    int left = leftBit;
                                    int rightBit = 0;
                                    if ((links & 2) != 0) {
                                        rightBit = 1;
                                    }
                                    int right = rightBit;
                                    int upBit = 0;
                                    if ((links & 1) != 0) {
                                        upBit = 1;
                                    }
                                    int up = upBit;
                                    int downBit = 0;
                                    if ((links & 4) != 0) {
                                        downBit = 1;
                                    }
                                    int down = downBit;
                                    int frameBase = gemFrameBase;
                                    int frame;
                                    // linked cells use a tile chosen by which neighbours share the colour
                                    if (((up ^ 1) & (left ^ 1) & (right ^ 1) & (down ^ 1)) == 0 && cellGroupIds[cell] != -1) {
                                        // The branches below pick a base frame for each up, left,
                                        // right and down combination, with two parallel tables
                                        // selected by isLandscape. Some combinations match no branch,
                                        // for example up with both left and right but not down,
                                        // and keep gemFrameBase as the base.
                                        if (up != 0) {
                                            if (left != 0) {
                                                if (isLandscape) {
                                                    if (((right ^ 1) & (down ^ 1)) != 0) {
                                                        frameBase = 579;
                                                    } else if ((right & (down ^ 1)) != 0) {
                                                        frameBase = 587;
                                                    } else if (((right ^ 1) & down) != 0) {
                                                        frameBase = 580;
                                                    } else if ((right & down) != 0) {
                                                        frameBase = 588;
                                                    }
                                                } else if (((right ^ 1) & (down ^ 1)) != 0) {
                                                    frameBase = 791;
                                                } else if ((right & (down ^ 1)) != 0) {
                                                    frameBase = 799;
                                                } else if (((right ^ 1) & down) != 0) {
                                                    frameBase = 792;
                                                } else if ((right & down) != 0) {
                                                    frameBase = 800;
                                                }
                                            } else if (right != 0) {
                                                if (isLandscape) {
                                                    if (((left ^ 1) & (down ^ 1)) != 0) {
                                                        frameBase = 585;
                                                    } else if (((left ^ 1) & down) != 0) {
                                                        frameBase = 586;
                                                    }
                                                } else if (((left ^ 1) & (down ^ 1)) != 0) {
                                                    frameBase = 797;
                                                } else if (((left ^ 1) & down) != 0) {
                                                    frameBase = 798;
                                                }
                                            } else if (down != 0) {
                                                if (isLandscape && ((left ^ 1) & (right ^ 1)) != 0) {
                                                    frameBase = 578;
                                                } else if (((left ^ 1) & (right ^ 1)) != 0) {
                                                    frameBase = 790;
                                                }
                                            } else if (isLandscape) {
                                                frameBase = 577;
                                            } else {
                                                frameBase = 789;
                                            }
                                        } else if (left != 0) {
                                            if (isLandscape) {
                                                if ((right & (down ^ 1)) != 0) {
                                                    frameBase = 583;
                                                } else if (((right ^ 1) & down) != 0) {
                                                    frameBase = 576;
                                                } else if (((right ^ 1) & (down ^ 1)) != 0) {
                                                    frameBase = 575;
                                                } else if ((right & down) != 0) {
                                                    frameBase = 584;
                                                }
                                            } else if ((right & (down ^ 1)) != 0) {
                                                frameBase = 795;
                                            } else if (((right ^ 1) & down) != 0) {
                                                frameBase = 788;
                                            } else if (((right ^ 1) & (down ^ 1)) != 0) {
                                                frameBase = 787;
                                            } else if ((right & down) != 0) {
                                                frameBase = 796;
                                            }
                                        } else if (right != 0) {
                                            if (isLandscape) {
                                                if (down != 0) {
                                                    frameBase = 582;
                                                } else {
                                                    frameBase = 581;
                                                }
                                            } else if (down != 0) {
                                                frameBase = 794;
                                            } else {
                                                frameBase = 793;
                                            }
                                        } else if (isLandscape) {
                                            frameBase = 574;
                                        } else {
                                            frameBase = 786;
                                        }
                                        // Linked tiles for each colour are 15 frames apart, so
                                        // kind 2 with base 791 gives frame 821. Unlinked tiles use
                                        // consecutive frames after gemFrameBase.
                                        frame = frameBase + cellKind[cell] * 15;
                                    } else {
                                        frame = frameBase + cellKind[cell];
                                    }
                                    drawFrame(frame, x, y, 20, 0);
                                }
                            } else {
                                switch (cellSpecial[cell]) {
                                    case 0:
                                        if (cellState[cell] != 6) {
                                            int frame = isLandscape ? 775 : 17;
                                            if (topOutTimer == 0) {
                                                // The scan looks one cell ahead normally and three
                                                // cells ahead in state 2. It picks the animation
                                                // phase from how close the cell above is to landing
                                                // on a settled cell.
                                                int span = cellState[cell] == 2 ? 3 : 1;
                                                for (byte step = 0; step <= span; step++) {
                                                    int target;
                                                    // (step + 1 << 3) is (step + 1) * 8 because + binds
                                                    // tighter than <<, so target is step + 1 rows below.
                                                    if ((target = cell + (step + 1 << 3)) < 80 && cellKind[target] > -1 && cellState[target] == 4) {
                                                        int phase;
                                                        // Phase runs from 4 down as the gap narrows and is
                                                        // clamped to 0..3. For example, with boardCellSize 16,
                                                        // step 0, span 1 and offset 0, ((0 - 0 + 4) << 2) /
                                                        // 16 = 1, so phase = 3.
                                                        if ((phase = 4 - (boardCellSize * step - (cellOffsetY[cell] >> 12) + (boardCellSize >> 2) << 2)
                                                                / (boardCellSize * span)) < 0) {
                                                            phase = 0;
                                                        }
                                                        if (phase >= 4) {
                                                            phase = 3;
                                                        }
                                                        frame = (isLandscape ? 775 : 17) + phase;
                                                        // Only the first settled cell found below sets the
                                                        // frame; frames for farther cells are not computed.
                                                        break;
                                                    }
                                                }
                                            }
                                            drawFrame(frame, x, y, 20, 0);
                                        }
                                        break;
                                    case 1:
                                        if (cellState[cell] != 6) {
                                            drawFrame(gemFrameBase + cellKind[cell], x, y, 20, 0);
                                            drawFrame(isLandscape ? 779 : 21, x, y, 20, 0);
                                        }
                                        break;
                                    case 2:
                                        if (cellState[cell] != 6) {
                                            drawFrame(isLandscape ? 780 : 22, x, y, 20, 0);
                                        }
                                        break;
                                    case 3:
                                        if (cellState[cell] != 6) {
                                            drawFrame(gemFrameBase + cellKind[cell], x, y, 20, 0);
                                            // Digit 4 is shown while the cell is falling or
                                            // active. Once settled (state 3 or 4), the shown digit
                                            // is cellCounter - 1, and it is skipped when that is
                                            // negative, for example when the counter is 0.
                                            int digit = 4;
                                            if ((cellState[cell] == 4 || cellState[cell] == 3) && cursorIndex != cell) {
                                                digit = cellCounter[cell] - 1;
                                            }
                                            if (digit >= 0) {
                                                // Anchor 3 centres the digit frame on the cell; the
                                                // numbers are frame offsets from a base of 28 (or
                                                // 781).
                                                drawFrame((isLandscape ? 781 : 28) + digit, x + (boardCellSize >> 1), y + (boardCellSize >> 1), 3, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    column++;
                    cell++;
                }
            }
            // A second pass is drawn after all tiles so the fill edges, block outlines and effects
            // sit on top of neighbouring cells. It ignores cellOffsetX.
            int overlayCell = 0;
            for (int row = 0; row < 10; row++) {
                int column = 0;
                while (column < 8) {
                    int x = column * boardCellSize + ((screenWidth >> 1) - 8 * boardCellSize / 2);
                    int y = row * boardCellSize + ((screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49);
                    short links = linkMask(overlayCell);
                    int leftBit = 0;
                    if ((links & 8) != 0) {
                        leftBit = 1;
                    }
                    int left = leftBit;
                    int rightBit = 0;
                    if ((links & 2) != 0) {
                        rightBit = 1;
                    }
                    int right = rightBit;
                    int upBit = 0;
                    if ((links & 1) != 0) {
                        upBit = 1;
                    }
                    int up = upBit;
                    int downBit = 0;
                    if ((links & 4) != 0) {
                        downBit = 1;
                    }
                    int down = downBit;
                    if (cellState[overlayCell] == 4 && cellAnimTimer[overlayCell] > 0 && cellSpecial[overlayCell] == -1) {
                        // settled cell filling up: draw the edges and a clipped tile
                        int fill = cellAnimTimer[overlayCell] * boardCellSize / 200;
                        // Edge frames are positioned 12 pixels up and to the left of the cell's
                        // corner, so they are drawn with top-left anchor 20 from that shifted
                        // point.
                        int edgeX = x - 12;
                        int edgeY = y - 12;
                        int clipX = x;
                        int clipY = y;
                        int clipWidth = boardCellSize;
                        int clipHeight = boardCellSize;
                        if (left != 0) {
                            // Each linked side shrinks the clip by the unfilled part, so the tile
                            // is revealed from that neighbour's side as fill grows.
                            clipHeight -= boardCellSize - fill;
                            drawFrame(952, edgeX, edgeY + fill, 20, 0);
                        }
                        if (right != 0) {
                            clipY += boardCellSize - fill;
                            clipHeight -= boardCellSize - fill;
                            drawFrame(952, edgeX + boardCellSize, edgeY + boardCellSize - fill, 20, 0);
                        }
                        if (up != 0) {
                            clipX += boardCellSize - fill;
                            clipWidth -= boardCellSize - fill;
                            drawFrame(952, edgeX + boardCellSize - fill, edgeY, 20, 0);
                        }
                        if (down != 0) {
                            clipWidth -= boardCellSize - fill;
                            drawFrame(952, edgeX + fill, edgeY + boardCellSize, 20, 0);
                        }
                        setClip(clipX, clipY, clipWidth, clipHeight);
                        drawFrame(gemFrameBase + cellKind[overlayCell], x, y, 20, 0);
                        // Restores the board clip so the next cell's overlays are not cut to this
                        // cell's partial rectangle.
                        setClip((screenWidth >> 1) - 8 * boardCellSize / 2, (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49, 8 * boardCellSize, 10 * boardCellSize);
                    } else if (cellState[overlayCell] == 5) {
                        // outline of a linked block: corners, edge halves and inner corners
                        int blockY = y + (cellOffsetY[overlayCell] >> 12);
                        int upLeftBit = 0;
                        if ((links & 0x20) != 0) {
                            upLeftBit = 1;
                        }
                        int upLeft = upLeftBit;
                        int upRightBit = 0;
                        if ((links & 0x10) != 0) {
                            upRightBit = 1;
                        }
                        int upRight = upRightBit;
                        int downLeftBit = 0;
                        if ((links & 0x80) != 0) {
                            downLeftBit = 1;
                        }
                        int downLeft = downLeftBit;
                        int downRightBit = 0;
                        if ((links & 0x40) != 0) {
                            downRightBit = 1;
                        }
                        int downRight = downRightBit;
                        int edgeFrame;
                        // Each kind owns three consecutive frames: the edge frame, then the outer
                        // corner, then the inner corner. Kind 1 with the 519 base uses frames 522,
                        // 523 and 524.
                        int cornerFrame = (edgeFrame = (isLandscape ? 739 : 519) + cellKind[overlayCell] * 3) + 1;
                        int innerFrame = edgeFrame + 2;
                        int topEdgeLeft = 0;
                        int topEdgeRight = 0;
                        int bottomEdgeLeft = 0;
                        int bottomEdgeRight = 0;
                        int leftEdgeTop = 0;
                        int leftEdgeBottom = 0;
                        int rightEdgeTop = 0;
                        int rightEdgeBottom = 0;
                        // An outer corner goes where both adjacent sides lack a link. The corners
                        // mark both half-edges next to them as set (1) so the same half is not
                        // drawn again as a plain edge.
                        if (left == 0 && up == 0) {
                            drawFrame(cornerFrame, x, blockY, 40, 0);
                            leftEdgeTop = 1;
                            topEdgeLeft = 1;
                        }
                        if (right == 0 && up == 0) {
                            drawFrame(cornerFrame, x + boardCellSize, blockY, 36, 1);
                            rightEdgeTop = 1;
                            topEdgeRight = 1;
                        }
                        if (left == 0 && down == 0) {
                            drawFrame(cornerFrame, x, blockY + boardCellSize, 24, 3);
                            bottomEdgeLeft = 1;
                            leftEdgeBottom = 1;
                        }
                        if (right == 0 && down == 0) {
                            drawFrame(cornerFrame, x + boardCellSize, blockY + boardCellSize, 20, 2);
                            bottomEdgeRight = 1;
                            rightEdgeBottom = 1;
                        }
                        // Value 2 marks an inner corner: the side itself is open, but the
                        // orthogonal and diagonal neighbours close the notch. These checks run
                        // after the outer corners and can overwrite a 1 set by them.
                        if (((left ^ 1) & down & downLeft) != 0) {
                            leftEdgeBottom = 2;
                        }
                        if (((right ^ 1) & down & downRight) != 0) {
                            rightEdgeBottom = 2;
                        }
                        if (((down ^ 1) & right & downRight) != 0) {
                            bottomEdgeRight = 2;
                        }
                        if (((down ^ 1) & left & downLeft) != 0) {
                            bottomEdgeLeft = 2;
                        }
                        // A half-edge is drawn only where the side is open, it is still unset, and
                        // the diagonal is not linked. A linked diagonal leaves a gap that the
                        // inner-corner frame covers instead.
                        if (up != 0) {
                            if (left == 0) {
                                int noDiagonal = upLeft ^ 1;
                                int unset = 0;
                                if (leftEdgeTop == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    leftEdgeTop = 1;
                                }
                            }
                            if (right == 0) {
                                int noDiagonal = upRight ^ 1;
                                int unset = 0;
                                if (rightEdgeTop == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    rightEdgeTop = 1;
                                }
                            }
                        }
                        if (down != 0) {
                            if (left == 0) {
                                int noDiagonal = downLeft ^ 1;
                                int unset = 0;
                                if (leftEdgeBottom == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    leftEdgeBottom = 1;
                                }
                            }
                            if (right == 0) {
                                int noDiagonal = downRight ^ 1;
                                int unset = 0;
                                if (rightEdgeBottom == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    rightEdgeBottom = 1;
                                }
                            }
                        }
                        if (left != 0) {
                            if (up == 0) {
                                int noDiagonal = upLeft ^ 1;
                                int unset = 0;
                                if (topEdgeLeft == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    topEdgeLeft = 1;
                                }
                            }
                            if (down == 0) {
                                int noDiagonal = downLeft ^ 1;
                                int unset = 0;
                                if (bottomEdgeLeft == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    bottomEdgeLeft = 1;
                                }
                            }
                        }
                        if (right != 0) {
                            if (up == 0) {
                                int noDiagonal = upRight ^ 1;
                                int unset = 0;
                                if (topEdgeRight == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    topEdgeRight = 1;
                                }
                            }
                            if (down == 0) {
                                int noDiagonal = downRight ^ 1;
                                int unset = 0;
                                if (bottomEdgeRight == 0) {
                                    unset = 1;
                                }
                                if ((noDiagonal & unset) != 0) {
                                    bottomEdgeRight = 1;
                                }
                            }
                        }
                        if (topEdgeLeft == 1) {
                            drawFrame(edgeFrame, x, blockY, 36, 0);
                        }
                        if (topEdgeRight == 1) {
                            // halfCellSize is the x or y shift of the second half of each edge
                            // within the cell.
                            drawFrame(edgeFrame, x + halfCellSize, blockY, 36, 0);
                        }
                        if (bottomEdgeLeft == 1) {
                            drawFrame(edgeFrame, x, blockY + boardCellSize, 20, 2);
                        }
                        if (bottomEdgeRight == 1) {
                            drawFrame(edgeFrame, x + halfCellSize, blockY + boardCellSize, 20, 2);
                        }
                        if (leftEdgeTop == 1) {
                            drawFrame(edgeFrame, x, blockY, 24, 3);
                        }
                        if (leftEdgeBottom == 1) {
                            drawFrame(edgeFrame, x, blockY + halfCellSize, 24, 3);
                        }
                        if (rightEdgeTop == 1) {
                            drawFrame(edgeFrame, x + boardCellSize, blockY, 20, 1);
                        }
                        if (rightEdgeBottom == 1) {
                            drawFrame(edgeFrame, x + boardCellSize, blockY + halfCellSize, 20, 1);
                        }
                        // Inner corners are drawn only along the bottom and lower sides. Top-side
                        // inner corners are never produced above, because only the bottom-side
                        // fields can become 2.
                        if (bottomEdgeLeft == 2) {
                            drawFrame(innerFrame, x, blockY + boardCellSize, 20, 2);
                        }
                        if (bottomEdgeRight == 2) {
                            drawFrame(innerFrame, x + boardCellSize, blockY + boardCellSize, 24, 3);
                        }
                        if (leftEdgeBottom == 2) {
                            drawFrame(innerFrame, x, blockY + boardCellSize, 40, 0);
                        }
                        if (rightEdgeBottom == 2) {
                            drawFrame(innerFrame, x + boardCellSize, blockY + boardCellSize, 36, 1);
                        }
                    } else if (cellState[overlayCell] == 6) {
                        int stage;
                        // State 6 plays five stages over 600 timer units: timer * 6 / 600 reaches
                        // 5 at 500, and from there it is clamped to the last stage, 4.
                        if ((stage = cellAnimTimer[overlayCell] * 6 / 600) >= 5) {
                            stage = 4;
                        }
                        drawFrame(stage + 953, x + (boardCellSize >> 1), y + (boardCellSize >> 1), 3, 0);
                    } else if (cellState[overlayCell] == 7) {
                        int stage;
                        // State 7 uses the same five frames at a slower rate, timer * 5 / 600.
                        // cellCounter 1 to 3 picks the transform passed to drawFrame; any other
                        // value uses 0.
                        if ((stage = cellAnimTimer[overlayCell] * 5 / 600) >= 5) {
                            stage = 4;
                        }
                        int transform = 0;
                        if (cellCounter[overlayCell] == 1) {
                            transform = 1;
                        } else if (cellCounter[overlayCell] == 2) {
                            transform = 2;
                        } else if (cellCounter[overlayCell] == 3) {
                            transform = 3;
                        }
                        drawFrame(stage + 953, x + (boardCellSize >> 1), y + (boardCellSize >> 1), 3, transform);
                    }
                    column++;
                    overlayCell++;
                }
            }
            // Resets the clip to the full screen so later drawing outside the board is not cut
            // off.
            setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    // Bit mask of same-coloured linked neighbours: 1 up, 2 right, 4 down, 8 left,
    // 0x10 up-right, 0x20 up-left, 0x40 down-right, 0x80 down-left.
    private static short linkMask(int cell) {
        // In gameState 1 nothing links, so every cell draws as a plain tile.
        if (gameState == 1) {
            return 0;
        }
        if (cellSpecial[cell] > -1) {
            return 0;
        }
        // The row and column bounds checks keep the neighbour indices within 0..79 and stop links
        // from wrapping across row ends; for example, cell 7 has no right neighbour.
        int row = cell / 8;
        int column = cell % 8;
        short mask = 0;
        byte kind = cellKind[cell];
        if (row > 0) {
            // A neighbour links only if it has the same kind, is not special, and is in state 3, 4
            // or 5. Falling or vanishing cells never link.
            if (cellKind[cell - 8] == kind && cellSpecial[cell - 8] == -1 && (cellState[cell - 8] == 5 || cellState[cell - 8] == 4 || cellState[cell - 8] == 3)) {
                mask = 1;
            }
            if (column > 0 && cellKind[cell - 1 - 8] == kind && cellSpecial[cell - 1 - 8] == -1
                    && (cellState[cell - 1 - 8] == 5 || cellState[cell - 1 - 8] == 4 || cellState[cell - 1 - 8] == 3)) {
                mask |= 0x20;
            }
            if (column < 7 && cellKind[cell + 1 - 8] == kind && cellSpecial[cell + 1 - 8] == -1
                    && (cellState[cell + 1 - 8] == 5 || cellState[cell + 1 - 8] == 4 || cellState[cell + 1 - 8] == 3)) {
                mask |= 0x10;
            }
        }
        if (row < 9) {
            if (cellKind[cell + 8] == kind && cellSpecial[cell + 8] == -1 && (cellState[cell + 8] == 5 || cellState[cell + 8] == 4 || cellState[cell + 8] == 3)) {
                mask |= 4;
            }
            if (column > 0 && cellKind[cell - 1 + 8] == kind && cellSpecial[cell - 1 + 8] == -1
                    && (cellState[cell - 1 + 8] == 5 || cellState[cell - 1 + 8] == 4 || cellState[cell - 1 + 8] == 3)) {
                mask |= 0x80;
            }
            if (column < 7 && cellKind[cell + 1 + 8] == kind && cellSpecial[cell + 1 + 8] == -1
                    && (cellState[cell + 1 + 8] == 5 || cellState[cell + 1 + 8] == 4 || cellState[cell + 1 + 8] == 3)) {
                mask |= 0x40;
            }
        }
        if (column > 0 && cellKind[cell - 1] == kind && cellSpecial[cell - 1] == -1
                && (cellState[cell - 1] == 5 || cellState[cell - 1] == 4 || cellState[cell - 1] == 3)) {
            mask |= 8;
        }
        if (column < 7 && cellKind[cell + 1] == kind && cellSpecial[cell + 1] == -1
                && (cellState[cell + 1] == 5 || cellState[cell + 1] == 4 || cellState[cell + 1] == 3)) {
            mask |= 2;
        }
        return mask;
    }

    // Draws the next piece above the board, sliding out the previous one while swapSlideTimer runs.
    private static void drawNextPiece() {
        // The preview is one cell centred horizontally, 24 pixels above the board top. The area is
        // marked for repaint and cleared to black before drawing, so the previous frame never
        // shows through.
        setClip((screenWidth >> 1) - 8 * boardCellSize / 2 + 8 * boardCellSize / 2 - (boardCellSize >> 1), (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 - 24 - (boardCellSize >> 1), boardCellSize, boardCellSize);
        paintGraphics.setColor(0);
        paintGraphics.fillRect((screenWidth >> 1) - 8 * boardCellSize / 2 + 8 * boardCellSize / 2 - (boardCellSize >> 1), (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 - 24 - (boardCellSize >> 1),
                boardCellSize, boardCellSize);
        // The preview shows only while a next kind exists and currentProgress is below goalTarget,
        // unless gameModeInt is 1.
        if (nextKind > -1 && (currentProgress < goalTarget || gameModeInt == 1)) {
            int x = (screenWidth >> 1) - 8 * boardCellSize / 2 + 8 * boardCellSize / 2;
            int count = 1;
            if (swapSlideTimer > 0) {
                setClip((screenWidth >> 1) - 8 * boardCellSize / 2 + 8 * boardCellSize / 2 - (boardCellSize >> 1), (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 - 24 - (boardCellSize >> 1), boardCellSize,
                        boardCellSize);
                // swapSlideTimer counts down from 500 to 0 across one cell width: at 250 the new
                // piece sits half a cell right. The old piece is drawn one cell to its left, and
                // the clip hides whatever leaves the cell.
                x += boardCellSize * swapSlideTimer / 500;
                count = 2;
            }
            for (byte index = 0; index < count; index++) {
                int kind = nextKind;
                int special = nextSpecial;
                if (index == 1) {
                    kind = prevNextKind;
                    x -= boardCellSize;
                    special = prevNextSpecial;
                }
                int y = (screenHeight - 10 * boardCellSize - 98 - 4) / 2 + 49 - 24;
                int frame = gemFrameBase + kind;
                // Specials 0 and 2 replace the tile entirely; specials 1 and 3 draw an overlay on
                // top of the coloured tile.
                if (special > -1) {
                    if (special == 0) {
                        frame = isLandscape ? 775 : 17;
                    } else if (special == 2) {
                        frame = isLandscape ? 780 : 22;
                    }
                }
                // Anchor 3 centres the piece on the preview position.
                drawFrame(frame, x, y, 3, 0);
                if (special > -1) {
                    if (special == 1) {
                        drawFrame(isLandscape ? 779 : 21, x, y, 3, 0);
                    } else if (special == 3) {
                        // The preview countdown piece always shows the digit frame at offset 4,
                        // the same one used on the board for a countdown cell that has not
                        // settled.
                        drawFrame((isLandscape ? 781 : 28) + 5 - 1, x, y, 3, 0);
                    }
                }
            }
            if (swapSlideTimer > 0) {
                setClip(0, 0, screenWidth, screenHeight);
            }
            return;
        }
    }

	/**
	 * Draws the progress bar below the board. The bar's left end is at the board's left edge plus
	 * 2, and the bar is 8 * boardCellSize - 4 pixels wide. With boardCellSize = 26 that is 204 pixels.
	 */
	private static void	drawHud()
	{
		int y = ( screenHeight - 10 * boardCellSize - 98 - 4 ) / 2 + 49 + 10 * boardCellSize + 49 - 3;

		// While bannerRiseTime is between 1 and 2499, the bar is shifted vertically by an entry of
		// sineTable, indexed with bannerRiseTime / 2 and masked to the table's 512 entries.
		if ( bannerRiseTime > 0 && bannerRiseTime < 2500 )
			y += sineTable[bannerRiseTime >> 1 & 0x1ff] >> 12;

		for ( int k = ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + 27; k < ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + ( 8 * boardCellSize - 4 ) - 27; k++ )
		{
			if ( worldIndex < 4 )
				drawFrame( 964, k, y, 20, 0 );
			else
				drawFrame( 965, k, y, 20, 0 );
		}

		if ( worldIndex < 4 )
		{
			drawFrame( 966, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2, y, 20, 0 );

			drawFrame( 966, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + ( 8 * boardCellSize - 4 ), y, 24, 4 );

			drawFrame( 968, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2, y + 3, 20, 0 );

			drawFrame( 968, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + ( 8 * boardCellSize - 4 ), y + 3, 24, 4 );
		}
		else
		{
			drawFrame( 967, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2, y, 20, 0 );

			drawFrame( 967, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + ( 8 * boardCellSize - 4 ), y, 24, 4 );

			drawFrame( 969, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2, y + 3, 20, 0 );

			drawFrame( 969, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + ( 8 * boardCellSize - 4 ), y + 3, 24, 4 );
		}

		// Fill width scales with currentProgress / goalTarget, so goalTarget must not be zero.
		// Example with boardCellSize = 26: (208 - 4 - 32) * 50 / 100 = 86. w keeps the unclamped
		// value.
		int k = ( 8 * boardCellSize - 4 - 32 ) * currentProgress / goalTarget;
		int w = k;

		// Clamps the fill so it stops short of the right end cap. With boardCellSize = 26 the limit is
		// 172 - 27 + 16 = 161.
		if ( k > 8 * boardCellSize - 4 - 32 - 27 + 16 )
			k = 8 * boardCellSize - 4 - 32 - 27 + 16;

		// The clip limits the repeated fill frames to the filled width. It must be reset before
		// anything else is drawn.
		setClip( ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + 16, y, k, 27 );

		drawFrame( 970 + barStyle, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + 27, y + 3, 24, 0 );

		for ( int x = ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + 27; x < ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + 16 + k; x += getFrameWidth( 985 + barStyle ) )
		{
			drawFrame( 985 + barStyle, x, y + 3, 20, 0 );
		}

		setClip( 0, 0, screenWidth, screenHeight );

		// When the fill passes the clamp, the right end cap is also drawn, clipped to the full
		// width w.
		if ( w > k )
		{
			setClip( ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + 16, y, w, 27 );

			drawFrame( 970 + barStyle, ( screenWidth >> 1 ) - 8 * boardCellSize / 2 + 2 + ( 8 * boardCellSize - 4 ) - 27, y + 3, 20, 4 );

			setClip( 0, 0, screenWidth, screenHeight );
		}
	} // end of drawHud()


	/**
	 * Draws a frame around the rectangle (x, y, z wide, w high). Edge pieces are placed every 6
	 * pixels, and the corners are drawn last so they cover the edge ends. The clip reaches 8
	 * pixels outside the rectangle so pieces anchored on the edges are not cut off.
	 */
	private static void	drawBorder( int x, int y, int borderWidth, int borderHeight )
	{
		setClip( x - 8, y - 8, borderWidth + 16, borderHeight + 16 );

		for ( int k = x; k < x + borderWidth; k += 6 )
		{
			drawFrame( 9, k, y, 36, 3 );

			drawFrame( 9, k, y + borderHeight, 20, 1 );
		}

		for ( int k = y; k < y + borderHeight; k += 6 )
		{
			drawFrame( 9, x, k, 24, 2 );

			drawFrame( 9, x + borderWidth, k, 20, 0 );
		}

		drawFrame( 8, x, y, 40, 0 );

		drawFrame( 8, x + borderWidth, y, 36, 1 );

		drawFrame( 8, x, y + borderHeight, 24, 3 );

		drawFrame( 8, x + borderWidth, y + borderHeight, 20, 2 );

		setClip( 0, 0, screenWidth, screenHeight );
	} // end of drawBorder()


	private static void	drawOverlay()
	{
		// A non-negative shapeQueue[0] selects a 4-byte record in shapeInfo. Byte 2 is the id,
		// byte 3 the transform. Each id has 7 animation frames, advancing every 150 ms.
		if ( shapeQueue[0] > -1 )
		{
			byte id = shapeInfo[ ( shapeQueue[0] << 2 ) + 2 ];

			byte trans = shapeInfo[ ( shapeQueue[0] << 2 ) + 3 ];

			if ( id == 0 )
				drawFrame( 10 + animTime / 150 % 7, shapeNoticeX, shapeNoticeY, 3, trans );
			else
				drawFrame( 1010 + ( id - 1 ) * 7 + animTime / 150 % 7, shapeNoticeX, shapeNoticeY, 3, trans );

			drawString( 4, labels[id + 132], screenWidth >> 1, screenHeight >> 1, 33 );
		}
		else if ( awardQueue[0] > -1 )
		{
			// The clip window grows from 62x62 by 72 pixels per side while animTime runs 0..625,
			// then holds at 206x206. From 2188 on it shrinks to nothing at 2500. At 2188, w = 312
			// * 103 / 312 = 103, which equals 31 + 72, so the two phases join with no jump.
			if ( animTime < 2188 )
			{
				int w;

				if ( ( w = animTime * 72 / 625 ) > 72 )
					w = 72;

				setClip( ( screenWidth >> 1 ) - 31 - w, ( screenHeight >> 1 ) - 31 - w, 62 + ( w << 1 ), 62 + ( w << 1 ) );
			}
			else
			{
				int w = ( 2500 - animTime ) * 103 / 312;

				setClip( ( screenWidth >> 1 ) - w, ( screenHeight >> 1 ) - w, w << 1, w << 1 );
			}

			// Twelve pieces sit around the centre. Each x uses a table index and its y uses the
			// index plus 0x80, a quarter of the 512-entry table.
			drawFrame( 1045, ( screenWidth >> 1 ) + ( sineTable[0x000] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x080] >> 9 ), 17, 2 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( sineTable[0x02A] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x0AA] >> 9 ), 20, 1 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( sineTable[0x054] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x0D4] >> 9 ), 20, 1 );

			drawFrame( 1045, ( screenWidth >> 1 ) + ( sineTable[0x07E] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x0FE] >> 9 ), 6, 1 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( sineTable[0x0A8] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x128] >> 9 ), 36, 0 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( sineTable[0x0D2] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x152] >> 9 ), 36, 0 );

			drawFrame( 1045, ( screenWidth >> 1 ) + ( sineTable[0x100] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x180] >> 9 ), 33, 0 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( sineTable[0x12A] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x1AA] >> 9 ), 40, 3 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( sineTable[0x154] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x1D4] >> 9 ), 40, 3 );

			drawFrame( 1045, ( screenWidth >> 1 ) + ( sineTable[0x17E] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x1FE] >> 9 ), 10, 3 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( sineTable[0x1A8] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x028] >> 9 ), 24, 2 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( sineTable[0x1D2] >> 9 ), ( screenHeight >> 1 ) + ( sineTable[0x052] >> 9 ), 24, 2 );

			// In the growing phase the clip is cleared before the text. In the shrinking phase the
			// text is drawn clipped too, and the clip is cleared afterwards.
			if ( animTime < 2188 )
				setClip( 0, 0, screenWidth, screenHeight );

			// Values below 20 pick a label from 53 and a frame from 34. Other values show the
			// stage number, which is 1-based.
			if ( awardQueue[0] < 20 )
			{
				drawString( 3, labels[131], screenWidth >> 1, ( screenHeight >> 1 ) - 31, 33 );

				drawString( 4, labels[53 + awardQueue[0]], screenWidth >> 1, ( screenHeight >> 1 ) + 31, 17 );

				drawFrame( 33, screenWidth >> 1, screenHeight >> 1, 3, 0 );

				drawFrame( 34 + awardQueue[0], screenWidth >> 1, screenHeight >> 1, 3, 0 );
			}
			else
			{
				drawString( 3, labels[130], screenWidth >> 1, ( screenHeight >> 1 ) - 31, 33 );

				drawFrame( 33, screenWidth >> 1, screenHeight >> 1, 3, 0 );

				drawString( 4, String.valueOf( endlessRank + 1 ), screenWidth >> 1, ( screenHeight >> 1 ) - ( getFontHeight( 3 ) >> 1 ), 17 );
			}

			if ( animTime >= 2188 )
				setClip( 0, 0, screenWidth, screenHeight );
		}

		for ( byte k = 0; k < 4; k++ )
		{
			// A non-negative popupTypes[k] is a label index shown at the fixed-point position
			// (popupPosX, popupPosY). The shift by 12 converts it to pixels.
			if ( popupTypes[k] > -1 )
			{
				String 	s = null;

				int 	popupScore = 0;

				int 	starX = 0;

				if ( popupTypes[k] == 149 )
				{
					s = replacePlaceholder( labels[149], String.valueOf( popupAmounts[k] ), 1 );

					popupScore = 500 * popupAmounts[k];

					// For labels 148 and 149 the star index is the argument minus 3. A value below
					// 0 draws no star line.
					starX = popupAmounts[k] - 3;
				}
				else if ( popupTypes[k] == 148 )
				{
					s = replacePlaceholder( labels[148], String.valueOf( popupAmounts[k] ), 1 );

					popupScore = 500 * popupAmounts[k];

					starX = popupAmounts[k] - 3;
				}
				else if ( popupTypes[k] == 144 || popupTypes[k] == 145 )
				{
					s = labels[popupTypes[k]];

					popupScore = popupAmounts[k] * 500;

					starX = popupAmounts[k];
				}
				else
				{
					s = labels[popupTypes[k]];
				}

				drawString( 3, s, popupPosX[k] >> 12, popupPosY[k] >> 12, 17 );

				// The score line is shown only for labels 144, 145, 148 and 149, worth 500 per
				// argument.
				if ( popupScore > 0 )
				{
					s = replacePlaceholder( labels[50], formatNumber( popupScore, labels[22] ), 1 );

					drawString( 4, s, popupPosX[k] >> 12, ( popupPosY[k] >> 12 ) + getFontHeight( 4 ), 17 );
				}

				if ( starX >= 0 )
				{
					// Star labels run from 150 to 157, so the index is capped at 7.
					if ( starX > 7 )
						starX = 7;

					drawString( 3, labels[starX + 150], popupPosX[k] >> 12, ( popupPosY[k] >> 12 ) + ( getFontHeight( 3 ) << 1 ), 17 );
				}
			}
		}

		// The banner rises from the bar's position by up to 3 cells as bannerRiseTime goes from 0 to
		// 2500.
		if ( bannerRiseTime > 0 && bannerIndex > -1 )
		{
			drawString( 3, labels[bannerIndex], screenWidth >> 1, ( screenHeight - 10 * boardCellSize - 98 - 4 ) / 2 + 49 + 10 * boardCellSize + 49 - 3 -

			bannerRiseTime * boardCellSize * 3 / 2500, 33 );
		}
	} // end of drawOverlay()


	private static void	updateLayout()
	{
		// Landscape screens use 20-pixel cells and portrait screens 26-pixel cells. halfCellSize
		// is always half of boardCellSize.
		if ( screenWidth > screenHeight )
		{
			isLandscape = true;

			boardCellSize = 20;

			gemFrameBase = 563;

			halfCellSize = 10;
		}
		else
		{
			isLandscape = false;

			boardCellSize = 26;

			gemFrameBase = 552;

			halfCellSize = 13;
		}
	} // end of updateLayout()


	private static void	layoutHighScores()
	{
		loadHighScores( shownScoreTable );

		StringBuffer out = new StringBuffer();

		// highScores holds five columns of 10 ints each: score, rank, a zero column, time in
		// seconds, and a tie flag. highNames holds two columns of 10.
		for ( int k = 0; k < 10; k++ )
		{
			String s = replacePlaceholder( labels[106], String.valueOf( highScores[k + 10] ), 1 );

			s = replacePlaceholder( s, highNames[k], 2 );

			s = replacePlaceholder( s, replacePlaceholder( labels[50], formatNumber( highScores[k], labels[22] ), 1 ), 3 );

			out.append( s + "\n" );
		}

		freeHighScores();

		setupTextBox( 3, out.toString(),

		screenWidth >> 5, 119 + ( screenHeight >> 5 ),

		screenWidth - ( screenWidth >> 5 ) - ( screenWidth >> 5 ),

		screenHeight - 1 - getFontHeight( 4 ) - ( 119 + ( screenHeight >> 5 ) ),

		0, 0, 8, true );

		setTextInputMode( -1, true );
	} // end of layoutHighScores()


	private static void addHighScore( int score_ )
	{
		// Returns before prompting when the score does not rank.
		if ( getHighScoreRank( shownScoreTable, score_ ) < 0 )
			return;

		String s = promptText( labels[130], "", 35, 8 );

		byte group = shownScoreTable;

		// The table is reloaded when a different group is cached or nothing is loaded.
		if ( loadedScoreTable != group || highScores == null )
		{
			loadHighScores( group );
		}

		int pos = -1;

		// Entries are kept in descending order. A score equal to an existing one goes below it.
		for ( int k = 0; k < 10; k++ )
		{
			if ( score_ > highScores[k] )
			{
				// shift the lower entries down by one row in every column
				for ( int m = 8; m >= k; m-- )
				{
					for ( int n = 0; n < 5; n++ )
					{
						highScores[m + 1 + n + n * 9] = highScores[m + n + n * 9];
					}

					for ( int n = 0; n < 2; n++ )
					{
						highNames[m + 1 + n * 10] = highNames[m + n * 10];
					}
				}

				highScores[k] = score_;

				highScores[k + 10] = k;

				highScores[k + 20] = 0;

				highScores[k + 30] = (int) ( System.currentTimeMillis() / 1000L );

				highScores[k + 40] = 0;

				highNames[k] = s;

				highNames[k + 10] = "";

				pos = k;

				break;
			}
		}

		if ( pos < 0 )
			return;

		int rank = 1;

		int rankScore = -1;

		// Recomputes ranks. A row shares the previous rank only when its score equals the previous
		// score and its column 40 is non-zero. The new row has 0 there, so it always gets its own
		// position.
		for ( int k = 0; k < 10; k++ )
		{
			if ( highScores[k] == rankScore && highScores[k + 40] != 0 )
			{
				highScores[k + 10] = rank;
			}
			else
			{
				highScores[k + 10] = k + 1;

				rank = k + 1;

				rankScore = highScores[k];
			}
		}

		saveHighScores();
	} // end of addHighScore()


	private static void	showResultScreen( boolean showGameOver_ )
	{
		// Strings and sprites for the chosen screen are loaded before the panel text is laid out.
		if ( showGameOver_ )
		{
			loadStrings( 4 );

			loadSpriteGroup( 4 );
		}
		else
		{
			loadStrings( 5 );

			loadSpriteGroup( 5 );
		}

		gameState = 11;

		resultIsGameOver = showGameOver_;

		layoutResultPanel();

		setTextInputMode( -1, true );

		resetInput();

		stopAllSounds();

		playTrack( 5, 200, 0, false );
	} // end of showResultScreen()


	private static void layoutResultPanel()
	{
		String s = resultIsGameOver ? labels[178] : labels[179];

		// The panel is at most 352 pixels wide and centred. Its top is clamped to 0 on short
		// screens.
		int w = ( 352 < screenWidth ) ? 352 : screenWidth;

		resultPanelX = ( screenWidth - w ) >> 1;

		resultPanelY = ( screenHeight - 1 - getFontHeight( 4 ) - 352 - ( getFontHeight( 3 ) << 1 ) - 32 ) >> 1;

		if ( resultPanelY < 0 )
			resultPanelY = 0;

		// The border inset is 8 when the panel has side margins, otherwise 2.
		int panelBorderSize = ( resultPanelX > 0 ) ? 8 : 2;

		int textTop = resultPanelY + 352;

		// The text area is kept above the soft-key line and two lines of font 3.
		if ( textTop > ( screenHeight - 1 - getFontHeight( 4 ) - ( getFontHeight( 3 ) << 1 ) ) )
			textTop = ( screenHeight - 1 - getFontHeight( 4 ) - ( getFontHeight( 3 ) << 1 ) );

		setupTextBox( 3, s, resultPanelX, textTop, w, ( ( screenHeight - 1 ) -  getFontHeight( 4 ) ) - textTop, panelBorderSize, panelBorderSize, 15, true );
	} // end of layoutResultPanel()


	private static void	drawResultScreen()
	{
		// The background is tiled in 96-pixel steps over the whole screen.
		for ( int y = 0; y < screenHeight; y += 96 )
		{
			for ( int x = 0; x < screenWidth; x += 96 )
				drawFrame( 1, x, y, 20, 0 );
		}

		int bgH = boxY - resultPanelY;

		setClip( resultPanelX, resultPanelY, ( 352 < screenWidth ) ? 352 : screenWidth, bgH );

		int i = 1048;

		if ( !resultIsGameOver )
			i++;

		drawFrame( i, resultPanelX, resultPanelY, 20, 0 );

		setClip( 0, 0, screenWidth, screenHeight );

		// The border is drawn only when there is margin for it, and never closer than 8 pixels to
		// the screen edge.
		if ( resultPanelX > 8 || resultPanelY > 8 )
		{
			int x = ( resultPanelX > 8 ) ? resultPanelX : 8;

			int y = ( resultPanelY > 8 ) ? resultPanelY : 8;

			int h = ( resultPanelY > 8 ) ? bgH : ( bgH - 8 );

			drawBorder( x, y, 352, h );
		}

		drawLayout( textBoxFont, contentX, contentY, textScroll >> 10 );

		boolean showUp = false;

		// The up arrow shows when not on the first page or when scrolled within it.
		if ( pageIndex > 0 || textScroll > 0 )
			showUp = true;

		boolean showDown = false;

		if ( pageIndex < pageCount - 1 )
			showDown = true;

		drawScrollArrows( showUp, showDown );

		drawSoftKeys( 35, 36 );
	} // end of drawResultScreen()


	/**
	 * Adds n_ particles at a random offset within rx_ and ry_. rx_ and ry_ must be non-zero. Types
	 * 1 and 5 spread the particles evenly over half of the 512-entry table, so n_ must be non-zero
	 * for them. Positions are stored in 12-bit fixed point.
	 */
	private static void spawnParticles( int type_, int n_, int x0_, int y0_, int rx_, int ry_, int startMode_ )
	{
		for ( int k = 0; k < n_; k++ )
		{
			int x = x0_ + nextRandom() % rx_;

			int y = y0_ + nextRandom() % ry_;

			int age = 0;

			int vx = 0;

			int vy = 0;

			int frame = 1000;

			switch ( type_ )
			{
			case 1:
				age = 1000;

				// The largest index is 0x80 + 255, which stays inside the 512-entry table without
				// masking.
				vx = sineTable[ 0x80 + ( 256 / n_ ) * k ] * 100 >> 12;

				vy = sineTable[( 0x00 + ( 0x80 ) + ( 256 / n_ ) * k ) & 0x1ff] * 100 >> 12;

				frame = 1004;
				break;

			case 2:
			case 6:
				frame = 1000 + nextRandom() % 5;
				break;

			case 3:
				frame = 1005;
				break;

			case 4:
				int phase = nextRandom() % 0x200;

				vx = sineTable[phase] * 50 >> 12;

				// A startMode_ of 3 makes type 4 start at age 0 with vertical velocity reversed.
				// Otherwise it starts at a random age below 500.
				if ( startMode_ == 3 )
				{
					vy = -( sineTable[phase + 0x80 & 0x1ff] * 50 >> 12 );

					age = 0;
				}
				else
				{
					vy = sineTable[phase + 0x80 & 0x1FF] * 50 >> 12;

					age = nextRandom() % 500;
				}

				frame = 958;
				break;

			case 5:
				vx = sineTable[ 0x80 + ( 256 / n_ ) * k ] * 100 >> 12;

				vy = sineTable[( 0x00 + ( 0x80 ) + ( 256 / n_ ) * k ) & 0x1FF] * 100 >> 12;

				frame = 958;
				break;

			default:
				age = 2000;
				break;
			}

			// At most 100 particles are kept, and extra ones are dropped without notice.
			if ( particleCount < 100 )
			{
				particleType[particleCount] = type_;

				particleX[particleCount] = x << 12;

				particleY[particleCount] = y << 12;

				particleVX[particleCount] = vx;

				particleVY[particleCount] = vy;

				particleAge[particleCount] = age;

				particleFrame[particleCount] = frame;

				particleUnused[particleCount] = 0;

				particleCount++;
			}
		}
	} // end of spawnParticles()


	private static void updateParticles()
	{
		for ( int k = 0; k < particleCount; k++ )
		{
			particleAge[k] += deltaTime;

			boolean flag = false;

			// For types 2 and 6, particleVX is reused as a frame timer that steps every 2000 / 15
			// = 133 ms. particleVY is reused as a direction flag, so the frame runs 1000 to 1004
			// and back.
			switch ( particleType[k] )
			{
			case 2:
			case 6:
				// A type 2 or 6 particle is removed once it is at least 1000 ms old while showing
				// frame 1000.
				if ( particleAge[k] >= 1000 && particleFrame[k] == 1000 )
				{
					flag = true;
					break;
				}

				particleVX[k] += deltaTime;

				if ( particleVX[k] > ( 2000 / 15 ) )
				{
					particleVX[k] = 0;

					if ( particleVY[k] == 0 )
					{
						particleFrame[k]++;

						if ( particleFrame[k] >= 1005 )
						{
							particleFrame[k] = 1004;

							particleVY[k] = 1;
						}
					}
					else
					{
						particleFrame[k]--;

						if ( particleFrame[k] < 1000 )
						{
							if ( particleAge[k] >= 2000 )
							{
								flag = true;

								particleFrame[k] = 1000;
							}

							particleFrame[k] = 1001;

							particleVY[k] = 0;
						}
					}
				}
				break;

			case 1:
				// Types 1 and 5 fall under a constant pull and lose speed at deltaTime / 500 per
				// frame. The type 1 frame counts down from 1004 over 2000 ms.
				if ( particleAge[k] < 2000 )
				{
					particleVY[k] += deltaTime >> 2;

					particleVX[k] -= ( particleVX[k] * deltaTime ) / 500;

					particleVY[k] -= ( particleVY[k] * deltaTime ) / 500;

					particleX[k] += particleVX[k] * deltaTime;

					particleY[k] += particleVY[k] * deltaTime;

					particleFrame[k] = 1004  - ( particleAge[k] * 5 / 2000 );
				}
				else
				{
					flag = true;
				}
				break;

			case 5:
				if ( particleAge[k] < 1000 )
				{
					particleVY[k] += deltaTime >> 2;

					particleVX[k] -= ( particleVX[k] * deltaTime ) / 500;

					particleVY[k] -= ( particleVY[k] * deltaTime ) / 500;

					particleX[k] += particleVX[k] * deltaTime;

					particleY[k] += particleVY[k] * deltaTime;

					particleFrame[k] = 958 + ( ( particleAge[k] << 2 ) / 1000 );
				}
				else
				{
					flag = true;
				}
				break;

			case 4:
				if ( particleAge[k] < 2000 )
				{
					if ( particleAge[k] < 500 )
					{
						particleVY[k] += deltaTime >> 3;

						particleVY[k] -= ( particleVY[k] * deltaTime ) / 500;

						particleVX[k] -= ( particleVX[k] * deltaTime ) / 500 * 2;

						particleY[k] += particleVY[k] * deltaTime;

						particleX[k] += particleVX[k] * deltaTime;
					}
					else
					{
						// After 500 ms, type 4 drifts by the table entry at age / 100. The x drift
						// is half the y drift.
						int phase = ( particleAge[k] / 100 ) & 0x1FF;

						particleY[k] += ( ( ( ( sineTable[phase] >> 5 ) * deltaTime ) ) >> 3 );

						particleX[k] += ( ( ( ( sineTable[phase] >> 5 ) * deltaTime ) ) >> 4 );
					}

					particleFrame[k] = 958 + ( ( particleAge[k] << 2 ) / 2000 );
				}
				else
				{
					flag = true;
				}
				break;

			case 3:
				if ( particleAge[k] < 1000 )
				{
					if ( particleAge[k] < 500 )
					{
						// Type 3 counts up from frame 1005 for 500 ms, then back down, and is
						// removed at 1000 ms.
						particleFrame[k] = 1005 + ( ( particleAge[k] * 5 ) / 500 );
					}
					else
					{
						particleFrame[k] = 1009 - ( ( particleAge[k] - 500 ) * 5 ) / 500;
					}
				}
				else
				{
					flag = true;
				}
				break;

			default:
				break;
			}

			if ( flag )
			{
				particleType[k] = 0;

				// move the last particle into the freed slot
				if ( k < particleCount - 1 )
				{
					particleType[k] = particleType[particleCount - 1];

					particleX[k] = particleX[particleCount - 1];

					particleY[k] = particleY[particleCount - 1];

					particleVX[k] = particleVX[particleCount - 1];

					particleVY[k] = particleVY[particleCount - 1];

					particleAge[k] = particleAge[particleCount - 1];

					particleFrame[k] = particleFrame[particleCount - 1];

					k--;
				}

				particleCount--;
			}

			needsRepaint = true;
		}
	} // end of updateParticles()


	private static void drawParticles()
	{
		for ( int k = 0; k < particleCount; k++ )
		{
			int x = particleX[k] >> 12;

			int y = particleY[k] >> 12;

			drawFrame( particleFrame[k], x, y, 3, 0 );
		}
	} // end of drawParticles()


	/**
	 * Draws only type 6 particles, so they can be drawn in a separate pass.
	 */
	private static void drawSpecialParticles()
	{
		for ( int k = 0; k < particleCount; k++ )
		{
			if ( particleType[k] != 6 )
				continue;

			int x = particleX[k] >> 12;

			int y = particleY[k] >> 12;

			drawFrame( particleFrame[k], x, y, 3, 0 );
		}
	} // end of drawSpecialParticles()


	public	GameScreen()
	{
		super( false );
	} // end of GameScreen()


	public	GameScreen( GameMidlet midlet_ )
	{
		super( false );

		midlet = midlet_;

		instance = this;

		// The thread is created here but not started.
		setFullScreenMode( true );

		gameThread = new Thread( this );
	} // end of GameScreen()
}
