import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] intTable;
   private static int auxCount;
   private static int auxIndex;
   private static byte[] pngEndTag = "IEND".getBytes();
   private static byte[] dataBuffer = new byte[126146];
   private static int auxOffset;
   private static int auxState;
   private static int auxTimer;
   private static int screenWidth;
   private static int screenHeight;
   private static int lastFontType = -1;
   private static int deltaTime;
   private static boolean pointerEnabled;
   private static int storedX;
   private static int storedY;
   private static int storedZ;
   private static int storedCount;
   private static int storedLimit;
   private static int storedStep;
   private static byte[] settings;
   private static short[] menu;
   private static boolean showLoadingText;
   private static int pointerX;
   private static int pointerY;
   private static String[] labels = new String[180];
   private static int[] keyQueue = new int[20];
   private static Graphics graphics2;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream byteIn;
   private static DataInputStream dataIn;
   private static boolean menuShown;
   private static boolean menuExpanded;
   private static boolean titleHidden;
   private static int[] iconTable = new int[5];
   private static int[] itemIds = new int[8];
   private static int stateIndex;
   private static int itemIndex;
   private static int titleLabel;
   private static int selectionY;
   private static int scrollOffset;
   private static int menuItemCount;
   private static int buttonY;
   private static int listY;
   private static int listHeight;
   private static int listX;
   private static int selectedItem;
   private static int slideOffset;
   private static int totalScore;
   private static byte worldIndex;
   private static byte stageIndex;
   private static byte livesLeft;
   private static byte retriesLeft;
   private static byte bonusLevel;
   private static int scoreBonus;
   private static short coinCount;
   private static byte bonusCount;
   private static boolean oddStage;
   private static boolean confirmMode;
   private static boolean hasSavedGrid;
   private static int[] gridCells;
   private static byte[] gridValues;
   private static boolean[] gridMarks;
   private static byte confirmChoice;
   private static byte galleryIndex;
   private static int galleryY;
   private static short[] levelTable;
   private static int[] achievementGoals;
   private static byte loadingStep;
   private static boolean effectStarted;
   private static int combo;
   private static byte[] shapeTable;
   private static int loadingTextWidth;
   private static int unitSize;

   // Fills a vertical gradient in horizontal bands, fading from a warm yellow towards black.
   private static void fillGradient(int x, int y, int width, int height, int reservedFrom, int reservedTo, int steps) {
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
            graphics2.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
            graphics2.fillRect(x, rowFixed >> 8, width, bandHeight);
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
      graphics2.setColor(5898248);
      graphics2.fillRect(0, 0, screenWidth, screenHeight);
      if (showLoadingText) {
         drawSprite(10 + loadingStep, screenWidth >> 1, screenHeight >> 1, 33, 0);
         // The width is measured once, using the full six-dot label, and cached. The text below is
         // then padded with spaces to a fixed length, so it stays left-aligned and does not jitter
         // as dots appear. Setting this back to -1 forces a new measurement.
         if (loadingTextWidth == -1) {
            loadingTextWidth = textWidth(3, new StringBuffer().append(labels[73]).append("......").toString());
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
         drawText(3, text, (screenWidth - loadingTextWidth) / 2, screenHeight >> 1, 20);
         return;
      }
      // Centres seven squares, each a sixteenth of the width, with six gaps of a thirty-second.
      // Example: a width of 240 gives 15px boxes and 7px gaps, a total of 147, so drawing starts
      // at x=46.
      int boxX = (screenWidth - 7 * (screenWidth >> 4) - 6 * (screenWidth >> 5)) / 2;
      for (byte box = 0; box < 7; box++) {
         // The box at the current loadingStep is drawn white and the others orange.
         graphics2.setColor(box == loadingStep ? 16777215 : 15900187);
         graphics2.fillRect(boxX, (screenHeight >> 1) - (screenHeight >> 1 >> 5), screenWidth >> 4, screenWidth >> 4);
         boxX += (screenWidth >> 4) + (screenWidth >> 5);
      }
   }

   private static void resetProgress() {
      worldIndex = 0;
      stageIndex = 0;
      livesLeft = 3;
      retriesLeft = 3;
      bonusLevel = 0;
      combo = 0;
      menu[1890] = 2;
      totalScore = 0;
      scoreBonus = 0;
      oddStage = false;
      coinCount = 0;
      bonusCount = 0;
      // Writes the cleared state to storage right away, so a later loadProgress also sees a new
      // game.
      saveProgress(stageIndex, worldIndex);
      menu[1802] = 2;
      menu[1805] = 0;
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
      livesLeft = 3;
      retriesLeft = 3;
      coinCount = 0;
      bonusCount = 0;
      // Clears the grid before reading, so stale cells never survive when the record has no grid
      // block.
      clearSavedGrid();
      if (record != null) {
         try {
            byteIn = new ByteArrayInputStream(record);
            // The field order must match saveProgress exactly: world, stage, score (int), coins
            // (short), bonus, lives, retries, the grid flag, and then the optional grid arrays.
            worldIndex = (dataIn = new DataInputStream(byteIn)).readByte();
            stageIndex = dataIn.readByte();
            totalScore = dataIn.readInt();
            coinCount = dataIn.readShort();
            bonusCount = dataIn.readByte();
            livesLeft = dataIn.readByte();
            retriesLeft = dataIn.readByte();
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
      // Odd stage numbers set oddStage. The value comes from the loaded stage, or 0 when nothing
      // was stored.
      if ((stageIndex & 1) == 1) {
         oddStage = true;
      } else {
         oddStage = false;
      }
      // menu[1805] appears to be set to 1 only when some progress exists beyond world 0, stage 0.
      // The same rule is used in saveProgress.
      if (stageIndex <= 0 && worldIndex <= 0) {
         menu[1805] = 0;
      } else {
         menu[1802] = 0;
         menu[1805] = 1;
      }
      menu[1890] = 2;
      levelTable = loadShorts(0, 1620, 470, (short[]) null);
      achievementGoals = loadInts(0, 2090, 80, (int[]) null);
   }

   private static void saveProgress(int stage, int world) {
      try {
         byteOut = new ByteArrayOutputStream();
         (dataOut = new DataOutputStream(byteOut)).writeByte(world);
         dataOut.writeByte(stage);
         dataOut.writeInt(totalScore);
         dataOut.writeShort(coinCount);
         dataOut.writeByte(bonusCount);
         dataOut.writeByte(livesLeft);
         dataOut.writeByte(retriesLeft);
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
         menu[1805] = 0;
         return;
      }
      menu[1805] = 1;
   }

   private static void drawMenuScreen() {
      for (int tileY = 0; tileY < screenHeight; tileY += 96) {
         for (int tileX = 0; tileX < screenWidth; tileX += 96) {
            drawSprite(1, tileX, tileY, 20, 0);
         }
      }
      if (selectionY > 0) {
         // Each menu entry takes four shorts starting at menu[1800]. Slot 0 is the item type, slot
         // 1 is its value or settings index, and slot 3 is its label index.
         int itemBase = itemIds[itemIndex] << 2;
         short itemValue = menu[1800 + (itemBase + 1)];
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(labels[menu[1800 + (itemBase + 3)]]);
         int contentWidth;
         if (menu[itemBase + 1800] == 4) {
            // on/off item
            buffer.append(" : ");
            buffer.append(settings[itemValue] != 0 ? labels[10] : labels[11]);
            contentWidth = textWidth(3, buffer.toString());
         } else if (menu[itemBase + 1800] == 5) {
            // item followed by a slider
            buffer.append(" : ");
            int labelWidth = textWidth(3, buffer.toString()) + (screenWidth >> 2) + 2 + (screenWidth >> 6);
            int knobSize;
            // The knob size is forced to be odd, probably so it has a centre pixel.
            if (((knobSize = fontHeight(3) >> 1) & 1) == 0) {
               knobSize++;
            }
            contentWidth = labelWidth + knobSize * 2;
         } else {
            contentWidth = textWidth(3, buffer.toString());
         }
         int boxWidth = contentWidth;
         int boxHeight = selectionY + fontHeight(3) - selectionY + (fontHeight(3) >> 2) + 2;
         int boxX = (screenWidth >> 1) - (boxWidth >> 1);
         int boxY = selectionY - (fontHeight(3) >> 4) - 2;
         graphics2.setColor(15716185);
         // The fill leaves 20px at the top and bottom for the corner and edge sprites drawn below.
         graphics2.fillRect(boxX, boxY + 20, boxWidth, boxHeight - 40);
         for (int row = boxY + 20; row <= boxY + boxHeight - 20; row++) {
            drawSprite(5, boxX, row, 24, 0);
            drawSprite(5, boxX + boxWidth, row, 20, 4);
         }
         // Clipped so the top and bottom edge tiles, stepped every 6px, do not overrun the box
         // width.
         setClip(boxX, boxY, boxWidth, boxHeight);
         for (int col = boxX; col <= (screenWidth >> 1) + (boxWidth >> 1); col += 6) {
            drawSprite(4, col, boxY, 20, 0);
            drawSprite(6, col, boxY + boxHeight, 36, 0);
         }
         setClip(0, 0, screenWidth, screenHeight);
         drawSprite(3, boxX, boxY, 24, 0);
         drawSprite(3, boxX + boxWidth, boxY, 20, 4);
         drawSprite(7, boxX, boxY + boxHeight, 40, 0);
         drawSprite(7, boxX + boxWidth, boxY + boxHeight, 36, 4);
      }
      if (iconTable[stateIndex] == 0) {
         drawSprite(0, screenWidth >> 1, screenHeight >> 6, 17, 0);
      }
      if (!titleHidden && iconTable[stateIndex] != 0 && iconTable[stateIndex] != 13) {
         graphics2.setColor(16711680);
         drawText(3, labels[titleLabel], screenWidth >> 1, 119 - fontHeight(3) >> 1, 17);
      }
   }

   private static void drawStateOverlay(int state) {
      if (state == 12) {
         // Below about mid-screen the gallery row moves up so it stays under the title.
         if ((galleryY = 119 + (screenHeight >> 5) + 31) * 100 / screenHeight >= 50) {
            galleryY = (119 - fontHeight(3) >> 1) + 62;
         }
         // slide the gallery back towards its resting position
         if (slideOffset > 0) {
            // slideOffset moves towards zero by deltaTime each frame from either side, and is
            // clamped so it never overshoots.
            if ((slideOffset -= deltaTime) < 0) {
               slideOffset = 0;
            }
         } else if (slideOffset < 0 && (slideOffset += deltaTime) > 0) {
            slideOffset = 0;
         }
         // Scales the slide to the 62px spacing, so an offset of 200 moves the gallery by 62px.
         // Example: an offset of 100 gives a shift of 31.
         int shift = slideOffset * 62 / 200;
         int clipX = (screenWidth >> 1) - 100;
         setClip(clipX, 0, screenWidth - (clipX << 1), screenHeight);
         // Draws the selected slot plus two neighbours on each side, skipping indices outside
         // 0..19.
         for (byte offset = -2; offset < 3; offset++) {
            int slot;
            if ((slot = galleryIndex + offset) >= 0 && slot < 20) {
               drawSprite(33, (screenWidth >> 1) + offset * 69 + shift, galleryY, 3, 0);
               // settings[4..23] record whether each of the 20 gallery items is unlocked. Items
               // not unlocked show sprite 516 in place of their own picture.
               if (settings[slot + 4] == 1) {
                  drawSprite(slot + 34, (screenWidth >> 1) + offset * 69 + shift, galleryY, 3, 0);
               } else {
                  drawSprite(516, (screenWidth >> 1) + offset * 69 + shift, galleryY, 3, 0);
               }
            }
         }
         setClip(0, 0, screenWidth, screenHeight);
         if (galleryIndex > 0) {
            drawSprite(2, 2, galleryY, 6, 1);
         }
         if (galleryIndex < 19) {
            drawSprite(2, screenWidth - 2, galleryY, 10, 6);
         }
         drawText(3, labels[53 + galleryIndex], screenWidth >> 1, galleryY + 31, 17);
         // scrollOffset is stored in 22.10 fixed point, so it is shifted down to whole rows here.
         drawList(listX, listY, listHeight, scrollOffset >> 10);
         boolean canScrollUp = false;
         if (selectedItem > 0 || scrollOffset > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (selectedItem < menuItemCount - 1) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
         drawSoftKeys(-1, 6);
         return;
      }
      if (state == 13) {
         drawText(3, labels[33 + confirmChoice], screenWidth >> 1, 119 - fontHeight(3) >> 1, 17);
         if (pointerEnabled) {
            if (confirmChoice == 0) {
               drawSprite(2, screenWidth - (screenWidth >> 5), 119 - fontHeight(3) >> 1, 24, 6);
            } else {
               drawSprite(2, screenWidth >> 5, 119 - fontHeight(3) >> 1, 20, 1);
            }
         }
         drawList(listX, listY, listHeight, scrollOffset >> 10);
         boolean canScrollUp = false;
         if (selectedItem > 0 || scrollOffset > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (selectedItem < menuItemCount - 1) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
         if (!confirmMode) {
            drawSoftKeys(-1, 6);
            return;
         }
         drawSoftKeys(35, -1);
      } else if (state == 14) {
         drawList(listX, listY, listHeight, scrollOffset >> 10);
         boolean canScrollUp = false;
         if (selectedItem > 0 || scrollOffset > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (selectedItem < menuItemCount - 1) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
         drawSoftKeys(37, 38);
      }
   }

   private static void drawItemDescription() {
      String text;
      if (galleryIndex >= 0 && galleryIndex <= 4) {
         text = formatLabel(labels[74], formatLabel(labels[50], formatNumber(achievementGoals[galleryIndex], labels[22]), 1), 1);
      } else if (galleryIndex >= 5 && galleryIndex <= 6) {
         text = formatLabel(labels[75], formatNumber(achievementGoals[galleryIndex], labels[22]), 1);
      } else if (galleryIndex >= 7 && galleryIndex <= 8) {
         text = formatLabel(labels[76], formatNumber(achievementGoals[galleryIndex], labels[22]), 1);
      } else if (galleryIndex == 19) {
         text = formatLabel(labels[87], formatLabel(labels[50], formatNumber(achievementGoals[galleryIndex], labels[22]), 1), 1);
      } else {
         // Items 9..18 use labels 77..86 in order, and galleryIndex must lie in 0..19 for
         // achievementGoals.
         text = formatLabel(labels[77 + galleryIndex - 9], formatNumber(achievementGoals[galleryIndex], labels[22]), 1);
      }
      int textTop = 119 + (screenHeight >> 5) + 31 + (fontHeight(3) << 1);
      drawWrappedText(3, text, screenWidth >> 5, textTop, screenWidth - (screenWidth >> 4), screenHeight - textTop - fontHeight(3), 0, 0, 15, true);
      updateTextScroll(-1, true);
   }

   private static int optionCount(int menuId) {
      if (menuId == 2) {
         return 4;
      }
      return 3;
   }

   // Hit test for the centred 112x32 button above the menu.
   private static boolean isButtonPressed() {
      int relX = pointerX - ((screenWidth >> 1) - 56);
      int relY = pointerY;
      if (relX >= 0 && relX <= 112) {
         // Reduces to menuShown && menuExpanded. When that holds, the hit band is the 32px above
         // buttonY - 8. Otherwise it is the band just above the gallery row.
         if (menuShown && (menuExpanded || !menuShown)) {
            if (relY >= buttonY - 32 - 8 && relY <= buttonY - 8) {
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

   private static void updateEffect(int setting) {
      if (setting == 2) {
         // Plays the effect once when setting 2 turns on. It plays again only after that setting
         // has gone back to zero.
         if (!effectStarted && settings[setting] > 0) {
            playEffect(4, 200, 0);
            effectStarted = true;
            return;
         }
         if (settings[setting] == 0) {
            effectStarted = false;
         }
      }
   }

   private static void buildShapeTable() {
      if (shapeTable != null) {
         shapeTable = null;
      }
      (shapeTable = new byte[64])[0] = (byte) (unitSize * 3 / 2);
      shapeTable[1] = (byte) unitSize;
      shapeTable[2] = 0;
      shapeTable[3] = 0;
      shapeTable[4] = 0;
      shapeTable[5] = (byte) (unitSize * 3 / 2);
      shapeTable[6] = 0;
      shapeTable[7] = 1;
      shapeTable[8] = (byte) (unitSize / 2);
      shapeTable[9] = (byte) unitSize;
      shapeTable[10] = 0;
      shapeTable[11] = 2;
      shapeTable[12] = (byte) unitSize;
      shapeTable[13] = (byte) (unitSize * 3 / 2);
      shapeTable[14] = 0;
      shapeTable[15] = 3;
      shapeTable[16] = (byte) (unitSize / 2);
      shapeTable[17] = (byte) (unitSize * 3 / 2);
      shapeTable[18] = 1;
      shapeTable[19] = 0;
      shapeTable[20] = (byte) unitSize;
      shapeTable[21] = (byte) (unitSize * 3 / 2);
      shapeTable[22] = 2;
      shapeTable[23] = 0;
      shapeTable[24] = (byte) (unitSize / 2);
      shapeTable[25] = (byte) (unitSize << 1);
      shapeTable[26] = 2;
      shapeTable[27] = 1;
      shapeTable[28] = (byte) (unitSize / 2);
      shapeTable[29] = (byte) (unitSize << 1);
      shapeTable[30] = 3;
      shapeTable[31] = 0;
      shapeTable[32] = (byte) unitSize;
      shapeTable[33] = (byte) (unitSize * 3 / 2);
      shapeTable[34] = 3;
      shapeTable[35] = 1;
      shapeTable[36] = (byte) (unitSize / 2);
      shapeTable[37] = (byte) (unitSize << 1);
      shapeTable[38] = 3;
      shapeTable[39] = 2;
      shapeTable[40] = 0;
      shapeTable[41] = (byte) (unitSize * 3 / 2);
      shapeTable[42] = 3;
      shapeTable[43] = 3;
      shapeTable[44] = (byte) (unitSize * 3 / 2);
      shapeTable[45] = (byte) (unitSize * 3 / 2);
      shapeTable[46] = 4;
      shapeTable[47] = 0;
      shapeTable[48] = (byte) (unitSize / 2);
      shapeTable[49] = (byte) (unitSize * 3 / 2);
      shapeTable[50] = 4;
      shapeTable[51] = 1;
      shapeTable[52] = (byte) (unitSize / 2);
      shapeTable[53] = (byte) (unitSize * 3 / 2);
      shapeTable[54] = 4;
      shapeTable[55] = 2;
      shapeTable[56] = (byte) (unitSize * 3 / 2);
      shapeTable[57] = (byte) (unitSize * 3 / 2);
      shapeTable[58] = 4;
      shapeTable[59] = 3;
      shapeTable[60] = (byte) unitSize;
      shapeTable[61] = (byte) unitSize;
      shapeTable[62] = 5;
      shapeTable[63] = 0;
   }
}
