import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] rgbData;
   private static int resourceOffset;
   private static byte[] pngEndChunk = "IEND".getBytes();
   private static byte[] resourceBuffer = new byte[126146];
   private static int resX;
   private static int resY;
   private static Graphics backBufferGraphics = null;
   private static int currentTime;
   private static int lastFrameTime;
   private static int deltaTime;
   private static int keyPressed;
   private static int keyReleased;
   private static int previousKeyPressed;
   private static byte episode;
   private static byte level;
   private static int mode;
   private static boolean gameSaved;
   private static int[] saveInts;
   private static byte[] saveBytes;
   private static boolean[] saveFlags;
   private static int progressGoal;
   private static int progress;
   private static int comboCount;
   private static int gameState;
   private static int moveCount;
   private static int bonusPoints;
   private static int timeBonus;
   private static int score;
   private static byte bonusType;
   private static int stateTimer;
   private static int currentTrack;
   private static byte bonusLevel;
   private static int levelTime;
   private static boolean bonusUnlocked;
   private static int idleTime;
   private static short chainCount;
   private static int paused;
   private static int shownProgress;
   private static int barPosition;
   private static int bannerIndex;
   private static boolean boardDirty;
   private static int[] cellAge2;
   private static byte[] inventory;
   private static int cursorIndex;
   private static boolean boardLocked;
   private static int[] cellAge3;
   private static int[] cellAux1;
   private static int[] cellAux2;
   private static byte[] cellKind2;
   private static int[] cellAux3;
   private static int[] cellAge;
   private static int lineCount;
   private static int clearedCount;
   private static int[] cellGroupIds;
   private static int coins;
   private static int lives;
   private static byte itemType;
   private static byte itemCount;
   private static boolean itemUnlocked;
   private static boolean itemActive;
   private static boolean specialUnlocked;
   private static byte specialType;
   private static byte specialCount;
   private static boolean specialActive;
   private static boolean hintUsed;
   private static boolean levelFailed;
   private static boolean levelCleared;
   private static int flashTimer;
   private static byte[] messageQueue;
   private static int queueTimer;
   private static byte[] eventQueue;
   private static int tileSize;


   private static void updateFrame() {
      if (flashTimer > 0) {
         flashTimer -= deltaTime;
         if (flashTimer <= 0) {
            flashTimer = 0;
            spawnParticles(3, 1, (resX >> 1) - 8 * tileSize / 2 + 8 * tileSize / 2 - (tileSize >> 1),
                    (resY - 10 * tileSize - 98 - 4) / 2 + 49 - 24 - (tileSize >> 1), tileSize, tileSize, 3);
         }

         boardDirty = true;
      }

      // queued messages advance every 1.5 s, queued events every 2.5 s
      if (messageQueue[0] != -1) {
         queueTimer += deltaTime;
         if (queueTimer > 1500) {
            queueTimer = 0;

            // Shift left by one; stops early once a -1 is copied down, since everything after it
            // is already empty.
            for (byte index = 0; index < messageQueue.length - 1; ++index) {
               messageQueue[index] = messageQueue[index + 1];
               if (messageQueue[index] == -1) {
                  break;
               }
            }

            // The last slot has no successor to copy from, so it is always emptied after a shift.
            messageQueue[messageQueue.length - 1] = -1;
         }
      } else if (eventQueue[0] != -1) {
         queueTimer += deltaTime;
         if (queueTimer > 2500) {
            queueTimer = 0;
            // Event 20 in mode 1 refills the top row and then snapshots the whole game, so a save
            // always holds a freshly refilled row.
            if (mode == 1 && eventQueue[0] == 20) {
               // refill empty cells of the top row
               for (int cell = 0; cell < 8; ++cell) {
                  if (cellKind2[cell] == -1) {
                     cellKind2[cell] = pickGemKind(false);
                     cellGroupIds[cell] = -1;
                     cellAge2[cell] = -1;
                     cellAge3[cell] = 0;
                     cellAux1[cell] = 0;
                     cellAux2[cell] = 0;
                     cellAux3[cell] = 0;
                     cellAge[cell] = 2;
                  }
               }
               // The write order below is the save layout: 16 ints, 6 bytes, 9 flags, then the
               // per-cell arrays of 80 each and 11 inventory bytes. Reading it back must follow
               // the same order.
               if (mode == 1) {
                  int intIndex = 0;
                  int byteIndex = 0;
                  saveInts[intIndex++] = score;
                  saveInts[intIndex++] = progressGoal;
                  saveInts[intIndex++] = progress;
                  saveInts[intIndex++] = comboCount;
                  saveInts[intIndex++] = moveCount;
                  saveInts[intIndex++] = bonusPoints;
                  saveInts[intIndex++] = timeBonus;
                  saveInts[intIndex++] = levelTime;
                  saveInts[intIndex++] = idleTime;
                  saveInts[intIndex++] = chainCount;
                  saveInts[intIndex++] = shownProgress;
                  saveInts[intIndex++] = cursorIndex;
                  saveInts[intIndex++] = lineCount;
                  saveInts[intIndex++] = clearedCount;
                  saveInts[intIndex++] = coins;
                  saveInts[intIndex++] = lives;
                  saveBytes[byteIndex++] = bonusType;
                  saveBytes[byteIndex++] = bonusLevel;
                  saveBytes[byteIndex++] = itemType;
                  saveBytes[byteIndex++] = itemCount;
                  saveBytes[byteIndex++] = specialType;
                  saveBytes[byteIndex++] = specialCount;
                  saveFlags[0] = bonusUnlocked;
                  saveFlags[1] = boardLocked;
                  saveFlags[2] = itemUnlocked;
                  saveFlags[3] = itemActive;
                  saveFlags[4] = specialUnlocked;
                  saveFlags[5] = specialActive;
                  saveFlags[6] = hintUsed;
                  saveFlags[7] = levelFailed;
                  saveFlags[8] = levelCleared;

                  // The board is 80 cells (10 rows of 8), matching the row and column loops
                  // elsewhere; index = row * 8 + column.
                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellAge2[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellAge3[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellAux1[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellAux2[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveBytes[byteIndex++] = cellKind2[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellAux3[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellAge[cell];
                  }

                  for (byte cell = 0; cell < 80; ++cell) {
                     saveInts[intIndex++] = cellGroupIds[cell];
                  }

                  for (byte slot = 0; slot < 11; ++slot) {
                     saveBytes[byteIndex++] = inventory[slot];
                  }

                  gameSaved = true;
                  saveGame(level, episode);
               }
            }

            for (byte index = 0; index < eventQueue.length - 1; ++index) {
               eventQueue[index] = eventQueue[index + 1];
               if (eventQueue[index] == -1) {
                  break;
               }
            }

            eventQueue[eventQueue.length - 1] = -1;
         }
      }

      // show a hint after 45 s without progress
      if (gameState == 2 && paused == 0) {
         // Idle time only accumulates while displayed progress equals real progress, so any gain
         // (including the bar still animating) resets it.
         if (shownProgress == progress) {
            idleTime += deltaTime;
            if (idleTime >= 45000) {
               startBanner(2);
               idleTime = 0;
            }
         } else {
            idleTime = 0;
         }
      }

      // Skipped while barPosition > 0 so a running banner is not restarted.
      if (progress < progressGoal && barPosition <= 0) {
         int half;
         // Rounds progressGoal / 2 up: a goal of 7 gives half = 4, a goal of 8 gives 4.
         for (half = progressGoal >> 1; half << 1 < progressGoal; ++half) {
         }

         // Each banner fires only on the frame progress crosses its threshold, tested against
         // shownProgress before it catches up. The 7/8 mark for a goal of 80 is 80 - 10 = 70.
         if (shownProgress < half && progress >= half) {
            changeState(22, 1, 1, false);
            startBanner(0);
         } else if (shownProgress < progressGoal - (progressGoal >> 3) && progress >= progressGoal - (progressGoal >> 3)) {
            startBanner(1);
         }
      }

      if (barPosition > 0) {
         // barPosition grows by deltaTime plus 1/32 of itself, so the bar accelerates;
         // shownProgress tracks it in steps of 100.
         barPosition += (barPosition >> 5) + deltaTime;
         if (shownProgress != barPosition / 100) {
            shownProgress = barPosition / 100;
            spawnParticles(3, 1, (resX >> 1) - 8 * tileSize / 2 + 2, (resY - 10 * tileSize - 98 - 4) / 2 + 49 + 10 * tileSize + 49 - 3, 8 * tileSize - 4, tileSize, 3);
            // The vertical offset scales 0..2500 onto 0..49 pixels; at barPosition 1250 it is 24.
            spawnParticles(4, 1, (resX >> 1) - (tileSize << 1), (resY - 10 * tileSize - 98 - 4) / 2 + 49 + 10 * tileSize + 49 - 3 - barPosition * 49 / 2500, tileSize << 2, tileSize >> 1, 2);
         }

         // The animation ends at 2500 or as soon as real progress reaches the goal, then snaps
         // shownProgress to progress.
         if (barPosition >= 2500 || progress >= progressGoal) {
            barPosition = 0;
            shownProgress = progress;
         }
      } else {
         shownProgress = progress;
      }

   }

   /**
    * Kinds 0, 1 and 3 start the bar animation with a fixed or random banner; any other kind,
    * including 2 used by the idle hint, leaves the state unchanged.
    */
   private static void startBanner(int kind) {
      if (kind == 0) {
         barPosition = 1;
         bannerIndex = 146;
      } else if (kind == 1) {
         barPosition = 1;
         bannerIndex = 147;
      } else if (kind == 3) {
         barPosition = 1;
         // Assumes nextRandom() is non-negative; a negative result would give an index below 150.
         bannerIndex = 150 + nextRandom() % 8;
      }

   }

   private static void updateEnemies() {
      int limit = 0;
      if (gameState == 5) {
         // In state 5, limit grows from 0 toward 18 as stateTimer rises; 1000 ms gives 9.
         limit = stateTimer * 18 / 2000;
         cellAux1[cursorIndex] = -1;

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
               while (cellAux1[offset + column] != -1) {
                  cellAux1[offset + column] = -1;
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
               if (cellAge[cell] == 5) {
                  cellAux2[cell] += deltaTime;
                  if (cellAux2[cell] > 93) {
                     clearCell(cell);
                  }
               } else if (cellKind2[cell] != -1 && row >= limit) {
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
            // cellAux1 enter it.
            if (cellAge[cell] == 7) {
               cellAux2[cell] += deltaTime;
               if (cellAux2[cell] > 600) {
                  clearCell(cell);
               }
            } else if (cellKind2[cell] > -1 && cellAux1[cell] == -1) {
               setCellState(cell, 7, false);
            }

            ++cell;
         }
      }

   }

   private static void playLevelMusic() {
      stopAllSounds();
      if (mode == 0) {
         // Level 9 and every non-zero mode share track 9; episode 0 level 0 uses track 11 with
         // repeat 1.
         if (level == 9) {
            changeState(9, 200, 0, false);
         } else {
            // Tracks cycle every 5 levels; slot 2 maps to track 4 and slots 3 and 4 shift down, so
            // tracks 5, 6, 7, 8 cover slots 0, 1, 3, 4.
            int track = level % 5;
            if (episode == 0 && level == 0) {
               changeState(11, 200, 1, false);
            } else if (track == 2) {
               changeState(4, 200, 0, false);
            } else {
               if (track > 2) {
                  --track;
               }

               changeState(track + 5, 200, 0, false);
            }
         }
      } else {
         changeState(9, 200, 0, false);
      }

   }

   /**
    * Type 200 is the music channel: a different track stops everything first, and the same track
    * restarts unless skipIfPlaying is set. Other types play without touching currentTrack.
    */
   private static void changeState(int track, int type, int repeat, boolean skipIfPlaying) {
      if (type == 200) {
         if (track != currentTrack) {
            stopAllSounds();
         } else if (skipIfPlaying) {
            return;
         }

         currentTrack = track;
         playSound(track, type, repeat);
      } else {
         playSound(track, type, repeat);
      }

   }

}
