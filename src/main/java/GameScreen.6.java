import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intTable;
    private static int stateValue;
    private static int modeValue;
    private static byte[] buffer4k = new byte[4096];
    private static int timerValue;
    private static int indexValue;
    private static int tickCount = 0;
    private static boolean flagSet = false;
    private static int screenWidth;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameDelta;
    private static short[] fontData;
    private static boolean layoutBusy;
    private static String[] texts = new String[180];
    private static int[] styleFonts = new int[20];
    private static Graphics graphics;
    private static boolean stateActive;
    private static boolean stateDrawn;
    private static GameScreen instance;
    private static int[] iconSizes = new int[5];
    private static int scrollPos;
    private static String layoutString;
    // per word: start, length, x, y, width, height; negative entries are style or color codes
    private static short[] wordData = new short[1800];
    private static short[] lineTops = new short[300];
    // per icon: id, x, y, height
    private static short[] iconData = new short[80];
    private static int wordDataLength;
    private static int iconDataLength;
    private static int lastPageLine;
    private static int lineCount;
    private static int viewHeight;
    private static int textHeight;
    private static int layoutDrawFont;
    private static int savedDrawFont;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxScrollLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int boxState;
    private static int scrollLine;
    private static boolean layoutReady;
    private static boolean textInputActive = false;
    private static Command okCommand;
    private static Random random;
    private static int totalAmount;
    private static short[] gridShapes;
    private static int gainedAmount;
    private static int tallyPhase;
    private static int tallyProgress;

    // Breaks the text into lines and places words and icons, filling wordData, iconData and lineTops.
    private static void layoutText(int drawFont, int font, String text, int width, int height, boolean remember, boolean centered) {
        scrollLine = 0;
        lineCount = 0;
        clearKeys();
        scrollPos = 0;
        startScroll(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedDrawFont = drawFont;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutDrawFont = drawFont;
        layoutString = null;
        layoutString = text;
        viewHeight = height;
        wordDataLength = 0;
        lastPageLine = 0;
        maxLineWidth = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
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
            if ((!stateActive || !stateDrawn && stateActive) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                layoutBusy = true;
                repaintNow();
                lastYield = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            int newLine = 0;
            switch (c) {
                case '\n':
                    // A line break moves the next line below any floating icon still beside the
                    // text, so text never runs under it.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    newLine = 1;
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
                                wordData[wordPos++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            // Style codes are stored as -(code + 1), so code 0 becomes -1 and is
                            // never mistaken for a word start, which is always 0 or more.
                            // drawLayout maps code 0 back to the caller's base font.
                            wordData[wordPos++] = (short) -(code + 1);
                            spaceWidth = textWidth(font = fontForStyle(code), " ");
                            lineHeight = fontHeight(font);
                            // A style change at the start of a line sets that row's height to the
                            // new font, not the old one.
                            if (cursorX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        int packedSize = iconSize(code);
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
                            iconData[iconPos++] = (short) code;
                            iconData[iconPos++] = (short) itemX;
                            iconData[iconPos++] = (short) lineY;
                            iconData[iconPos++] = (short) iconHeight;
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
                                    newLine = 1;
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
                            iconData[iconPos++] = (short) code;
                            iconData[iconPos++] = (short) itemX;
                            iconData[iconPos++] = (short) lineY;
                            iconData[iconPos++] = (short) iconHeight;
                            iconVAlignPos = iconPos;
                            iconAlignPos = iconPos;
                            break;
                        }
                        lineBreak = 1;
                        newLine = 1;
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
                                if ((measured = textWidth(font, text.substring(wordStart, pos))) > available) {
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
                                    int prevWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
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
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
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
                                        trimmedWidth = textWidth(font, text.substring(wordStart, pos));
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
                            wordData[wordPos++] = (short) wordStart;
                            wordData[wordPos++] = (short) (pos - wordStart);
                            wordData[wordPos++] = (short) itemX;
                            wordData[wordPos++] = (short) lineY;
                            wordData[wordPos++] = (short) wordWidth;
                            wordData[wordPos++] = (short) lineHeight;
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
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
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
                        if (wordData[wordAlignPos] >= 0) {
                            wordData[wordAlignPos + 2] += slack;
                            wordAlignPos += 6;
                            continue;
                        }
                        wordAlignPos++;
                    }
                    for (; iconAlignPos < iconPos; iconAlignPos += 4) {
                        iconData[iconAlignPos + 1] += slack;
                    }
                    // After a right-aligned segment, the room left for following text ends where
                    // the shifted text begins.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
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
                    if (wordData[wordVAlignPos] >= 0) {
                        // Items are centered vertically in their row. For example, a row of 20
                        // with an icon of 14 moves the icon down by 3.
                        wordData[wordVAlignPos + 3] += (rowHeight - wordData[wordVAlignPos + 5]) / 2;
                        wordVAlignPos += 6;
                        continue;
                    }
                    wordVAlignPos++;
                }
                for (; iconVAlignPos < iconPos; iconVAlignPos += 4) {
                    iconData[iconVAlignPos + 2] += (rowHeight - iconData[iconVAlignPos + 3]) / 2;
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
        textHeight = lineY;
        wordDataLength = wordPos;
        iconDataLength = iconPos;
        lineCount = lineIndex;
        // This searches backward for the first line from which the rest of the text fits in
        // height. That line becomes lastPageLine, the furthest useful scroll start.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineTops[lineCount - 1] - lineTops[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        lastPageLine = lineIndex;
        layoutReady = true;
        layoutBusy = false;
    }

    /**
     * Draws the laid-out words and icons at x, y, offset upward by scroll pixels. The clip is
     * narrowed to the text box, and the clip and color are restored at the end.
     */
    private static void drawLayout(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top = y - 1;
        int right = 0 + screenWidth;
        // The visible bottom is the box height less the top and bottom inset of the text, plus a
        // 2-pixel margin. It is then intersected with the current clip.
        int bottom = top + boxHeight - (textY - boxY << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClip(left, clipTop, (right < clipRight ? right : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (index < wordDataLength) {
            if (wordData[index] >= 0) {
                int wordY;
                // Words are stored in layout order. The first one found entirely below the view
                // ends the loop.
                if ((wordY = wordData[index + 3] - scroll) > -wordData[index + 5] && wordY <= viewHeight) {
                    int drawY = wordY + y;
                    int drawX = x + wordData[index + 2];
                    short start = wordData[index];
                    drawText(font, layoutString.substring(start, start + wordData[index + 1]), drawX, drawY, 20);
                } else if (wordY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int code;
            if ((code = -wordData[index] - 1) < 16383) {
                font = code == 0 ? baseFont : fontForStyle(code);
            } else {
                code -= 16383;
                Graphics g = graphics;
                int newColor;
                // Color code 0 restores the color that was active when drawing began.
                if (code == 0) {
                    newColor = savedColor;
                } else {
                    int style = code;
                    newColor = code == 2 ? 14525476 : 16053221;
                }
                g.setColor(newColor);
            }
            index++;
        }
        for (int iconIndex = 0; iconIndex < iconDataLength; iconIndex += 4) {
            int iconY;
            if ((iconY = iconData[iconIndex + 2] - scroll) >= -iconData[iconIndex + 3] && iconY < viewHeight) {
                int iconX = x + iconData[iconIndex + 1];
                short iconId = iconData[iconIndex];
                int drawY = iconY + y;
                int drawX = iconX;
                short id = iconId;
                int savedClipX = clipX;
                int savedClipY = clipY;
                int savedClipWidth = clipWidth;
                int savedClipHeight = clipHeight;
                // Icons are clipped to the whole box, not to the text area, and the outer clip is
                // restored after each one.
                setClip(boxX, boxY, boxWidth, boxHeight);
                if (id == 0) {
                    drawSprite(23, drawX, drawY, 20, 0);
                    drawSprite(23, drawX + 13, drawY, 20, 0);
                    drawSprite(23, drawX + 26, drawY, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 13, 20, 0);
                } else if (id == 1) {
                    drawSprite(23, drawX + 13, drawY, 20, 0);
                    drawSprite(23, drawX, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 26, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 26, 20, 0);
                } else if (id == 2) {
                    drawSprite(23, drawX + 13, drawY, 20, 0);
                    drawSprite(23, drawX + 26, drawY, 20, 0);
                    drawSprite(23, drawX, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 26, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 39, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 26, 20, 0);
                    drawSprite(23, drawX + 26, drawY + 26, 20, 0);
                } else if (id == 3) {
                    drawSprite(23, drawX + 13, drawY, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 13, 20, 0);
                    drawSprite(23, drawX, drawY + 26, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 26, 20, 0);
                    drawSprite(23, drawX + 26, drawY + 26, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 39, 20, 0);
                } else if (id == 4) {
                    drawSprite(23, drawX, drawY, 20, 0);
                    drawSprite(23, drawX + 26, drawY, 20, 0);
                    drawSprite(23, drawX, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 26, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 26, 20, 0);
                } else if (id == 5) {
                    drawSprite(23, drawX, drawY, 20, 0);
                    drawSprite(23, drawX + 13, drawY, 20, 0);
                    drawSprite(23, drawX, drawY + 13, 20, 0);
                    drawSprite(23, drawX + 13, drawY + 13, 20, 0);
                } else if (id >= 7 && id <= 12) {
                    drawSprite(id + 552 - 7, drawX, drawY, 20, 0);
                } else if (id == 27) {
                    drawSprite(17, drawX, drawY, 20, 0);
                } else if (id == 19) {
                    drawSprite(22, drawX, drawY, 20, 0);
                } else if (id == 28) {
                    drawSprite(26, drawX, drawY, 20, 0);
                    drawSprite(21, drawX + 13, drawY + 13, 3, 0);
                } else if (id == 20) {
                    drawSprite(26, drawX, drawY, 20, 0);
                    drawSprite(32, drawX + 13, drawY + 13, 3, 0);
                } else if (id >= 21 && id >= 21) {
                    // shape from gridShapes: entries are chained by their end offset, then column count and cells
                    int cellStart = 0;
                    short shapeEnd = 0;
                    short shapeOffset = 0;
                    short columns = 0;
                    for (int shape = 0; shape <= id - 21; shape++) {
                        shapeEnd = gridShapes[shapeOffset];
                        columns = gridShapes[shapeOffset + 1];
                        cellStart = shapeOffset + 2;
                        shapeOffset = shapeEnd;
                    }
                    int cellIndex = 0;
                    for (int cell = cellStart; cell < shapeEnd; cell++) {
                        // Cells in the right half of the grid are shifted by one extra 13-pixel
                        // step. Cell value 4 uses its own sprite with a 6-pixel offset, and cell
                        // value 0 draws nothing.
                        int halfShift = cellIndex % columns >= columns >> 1 ? 13 : 0;
                        if (gridShapes[cell] == 4) {
                            drawSprite(27, drawX + cellIndex % columns * 13 + 6, drawY + cellIndex / columns * 13, 20, 0);
                        } else if (gridShapes[cell] - 1 >= 0) {
                            drawSprite(23 + gridShapes[cell] - 1, drawX + cellIndex % columns * 13 + halfShift, drawY + cellIndex / columns * 13, 20, 0);
                        }
                        cellIndex++;
                    }
                } else if (id == 17) {
                    // The gained amount counts up over 1000 ms of frameDelta. For example, 500
                    // gained at progress 400 shows 200. Reaching 1000 hands over to phase 2.
                    int shown = gainedAmount;
                    if (tallyPhase == 1) {
                        if ((tallyProgress += frameDelta) >= 1000) {
                            tallyProgress = 1000;
                            tallyPhase = 2;
                        }
                        shown = tallyProgress * gainedAmount / 1000;
                    }
                    drawText(4, formatText(texts[50], new StringBuffer().append(formatNumber(shown, texts[22])).toString(), 1), drawX, drawY, 20);
                } else if (id == 18) {
                    // During phase 2 the remaining amount counts back up toward the total as
                    // progress falls to 0, and then the tally goes idle (phase 0). During phase 1
                    // it already shows the total less the gain, never below 0.
                    int remaining = totalAmount;
                    if (tallyPhase == 1) {
                        if ((remaining -= gainedAmount) < 0) {
                            remaining = 0;
                        }
                    } else if (tallyPhase == 2) {
                        if ((tallyProgress -= frameDelta) < 0) {
                            tallyProgress = 0;
                            tallyPhase = 0;
                        }
                        remaining = totalAmount - tallyProgress * gainedAmount / 1000;
                    }
                    drawText(4, formatText(texts[50], new StringBuffer().append(formatNumber(remaining, texts[22])).toString(), 1), drawX, drawY, 20);
                }
                setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            } else if (iconY >= 0) {
                break;
            }
        }
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(savedColor);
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
        if ((linesPerPage = innerHeight / fontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // Pages are counted by moving scrollLine to each page start. scrollLine is reset to 0
        // below.
        for (int line = 1; line < lineCount; line++) {
            if (lineTops[line] - lineTops[scrollLine] >= viewHeight) {
                scrollLine = line - 1;
                pageCount++;
            }
        }
        maxScrollLine = lastPageLine - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int layoutHeight;
        if ((layoutHeight = textHeight) < boxHeight) {
            // Text shorter than the box is centered vertically.
            textY += boxHeight - layoutHeight >> 1;
        }
        if (align != 0) {
            if (pageCount == 1) {
                // Vertical alignment applies only when everything fits on one page.
                int spare = height - (padY << 1) - layoutHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    boxY = textY = boxY + boxHeight - layoutHeight;
                    boxHeight = layoutHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = layoutHeight;
                }
            }
            int spare = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare;
            } else if ((align & 1) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spare >> 1;
            }
        }
        // The padding is added back, so the stored box includes it.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxState = 3;
        scrollLine = 0;
        if (remember) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedTextX = textX;
            savedTextY = textY;
        }
    }

    // Scrolls the text by one line for keys 2 and 4; returns false at the ends.
    private static boolean scrollText(int key) {
        // Scrolling up while resting between lines first snaps to the current line's top instead
        // of moving a line.
        if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPos - (lineTops[scrollLine] << 10)));
            return true;
        }
        if (key == 2 && ++scrollLine > maxScrollLine) {
            scrollLine = maxScrollLine;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        startScroll(250, (lineTops[scrollLine] << 10) - scrollPos);
        return true;
    }

    // Shows a text box and blocks until its command is chosen.
    private static String promptText(String title, String text, int maxLength, int mode) {
        textInputActive = true;
        // The box holds at most 8 characters, and 0 means any input is allowed.
        TextBox box = new TextBox(title, text, 8, 0);
        okCommand = new Command(texts[35], 4, 0);
        box.addCommand(okCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try {
            synchronized (okCommand) {
                okCommand.wait();
            }
        } catch (InterruptedException e) {
            textInputActive = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        textInputActive = false;
        clearKeys();
        return box.getString();
    }

    /**
     * The font offset table starts at index 28, with fonts numbered from 3. Each font's characters
     * sit at 32 plus its start offset. An unknown character gives index 0.
     */
    private static int charIndex(int font, char c) {
        for (int index = 0; index < fontData[28 + (font + 1 - 3)] - fontData[28 + (font - 3)]; index++) {
            if (fontData[32 + (fontData[28 + (font - 3)] + index)] == c) {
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
}
