import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] values;
    private static int status;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean blinkOn;
    private static String[] texts = new String[180];
    private static Graphics graphics;
    private static int timer;
    private static int previewMode;
    private static int spawnLimit;
    private static int spawnCount;
    private static int boardState;
    private static byte nextKind;
    private static int[] cellGroup;
    private static int activeCell;
    private static boolean activeHidden;
    private static int[] cellOffsetY;
    private static int[] cellOffsetX;
    private static int[] cellTimer;
    private static byte[] cellKind;
    private static int[] cellCounter;
    private static int[] cellState;
    private static int flashTimer;
    private static int[] cellSpecial;
    private static int nextSpecial;
    private static int previousSpecial;
    private static int previewSlide;
    private static int previousKind;
    private static int cellSize;
    private static int tileFrameBase;
    private static int cornerOffset;
    private static boolean altSkin;

    // Draws the 8x10 board: the cells first, then the link, block and effect overlays.
    private static void drawBoard() {
        if (boardState != 0 && boardState != 8) {
            // The board is 8 columns by 10 rows, centred horizontally; the top edge leaves a
            // 49-pixel band above for the preview. All later board drawing is clipped to this
            // rectangle until the clip is reset at the end.
            setClip((screenWidth >> 1) - 8 * cellSize / 2, (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49, 8 * cellSize, 10 * cellSize);
            // Cells are indexed row-major, so cell = row * 8 + column and the index runs 0..79; it
            // advances in step with column below.
            int cell = 0;
            for (int row = 0; row < 10; row++) {
                int column = 0;
                while (column < 8) {
                    // A cell is drawn when it holds a kind, or when it is the active cell while
                    // boardState is 2, even if its kind is -1.
                    if (cellKind[cell] > -1 || cell == activeCell && boardState == 2) {
                        // Offsets are kept in 20.12 fixed point, so shifting by 12 gives whole
                        // pixels; an offset of 0x3000 moves the cell 3 pixels.
                        int x = column * cellSize + ((screenWidth >> 1) - 8 * cellSize / 2) + (cellOffsetX[cell] >> 12);
                        int y = row * cellSize + ((screenHeight - 10 * cellSize - 98 - 4) / 2 + 49) + (cellOffsetY[cell] >> 12);
                        if (cell == activeCell && boardState == 2) {
                            // find the first settled cell below the active one
                            int below;
                            // Walks down the column in steps of 8 until it reaches a cell in state
                            // 4 or runs off the board at 80. The marker is then drawn at the top
                            // of that cell's row, or at the bottom edge if none was found (80 / 8
                            // = row 10).
                            for (below = cell + 8; below < 80 && cellState[below] != 4; below += 8) {}
                            drawFrame(altSkin ? 774 : 951, x, (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + below / 8 * cellSize, 36, 0);
                        }
                        // The active cell blinks with blinkOn while flashTimer runs. Otherwise it
                        // is hidden when activeHidden is set or its kind is -1; every other cell
                        // always passes this test.
                        if (cell != activeCell || (flashTimer > 0 ? !blinkOn : !activeHidden && cellKind[cell] != -1)) {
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
                                            drawFrame(altSkin ? 772 : 517, x, y + cellSize / 2, 36, 0);
                                        }
                                        drawFrame(tileFrameBase + cellKind[cell], x, y, 20, 0);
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
                                    int frameBase = tileFrameBase;
                                    int frame;
                                    // linked cells use a tile chosen by which neighbours share the colour
                                    if (((up ^ 1) & (left ^ 1) & (right ^ 1) & (down ^ 1)) == 0 && cellGroup[cell] != -1) {
                                        // The branches below pick a base frame for each up, left,
                                        // right and down combination, with two parallel tables
                                        // selected by altSkin. Some combinations match no branch,
                                        // for example up with both left and right but not down,
                                        // and keep tileFrameBase as the base.
                                        if (up != 0) {
                                            if (left != 0) {
                                                if (altSkin) {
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
                                                if (altSkin) {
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
                                                if (altSkin && ((left ^ 1) & (right ^ 1)) != 0) {
                                                    frameBase = 578;
                                                } else if (((left ^ 1) & (right ^ 1)) != 0) {
                                                    frameBase = 790;
                                                }
                                            } else if (altSkin) {
                                                frameBase = 577;
                                            } else {
                                                frameBase = 789;
                                            }
                                        } else if (left != 0) {
                                            if (altSkin) {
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
                                            if (altSkin) {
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
                                        } else if (altSkin) {
                                            frameBase = 574;
                                        } else {
                                            frameBase = 786;
                                        }
                                        // Linked tiles for each colour are 15 frames apart, so
                                        // kind 2 with base 791 gives frame 821. Unlinked tiles use
                                        // consecutive frames after tileFrameBase.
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
                                            int frame = altSkin ? 775 : 17;
                                            if (flashTimer == 0) {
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
                                                        // clamped to 0..3. For example, with cellSize 16,
                                                        // step 0, span 1 and offset 0, ((0 - 0 + 4) << 2) /
                                                        // 16 = 1, so phase = 3.
                                                        if ((phase = 4 - (cellSize * step - (cellOffsetY[cell] >> 12) + (cellSize >> 2) << 2)
                                                                / (cellSize * span)) < 0) {
                                                            phase = 0;
                                                        }
                                                        if (phase >= 4) {
                                                            phase = 3;
                                                        }
                                                        frame = (altSkin ? 775 : 17) + phase;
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
                                            drawFrame(tileFrameBase + cellKind[cell], x, y, 20, 0);
                                            drawFrame(altSkin ? 779 : 21, x, y, 20, 0);
                                        }
                                        break;
                                    case 2:
                                        if (cellState[cell] != 6) {
                                            drawFrame(altSkin ? 780 : 22, x, y, 20, 0);
                                        }
                                        break;
                                    case 3:
                                        if (cellState[cell] != 6) {
                                            drawFrame(tileFrameBase + cellKind[cell], x, y, 20, 0);
                                            // Digit 4 is shown while the cell is falling or
                                            // active. Once settled (state 3 or 4), the shown digit
                                            // is cellCounter - 1, and it is skipped when that is
                                            // negative, for example when the counter is 0.
                                            int digit = 4;
                                            if ((cellState[cell] == 4 || cellState[cell] == 3) && activeCell != cell) {
                                                digit = cellCounter[cell] - 1;
                                            }
                                            if (digit >= 0) {
                                                // Anchor 3 centres the digit frame on the cell; the
                                                // numbers are frame offsets from a base of 28 (or
                                                // 781).
                                                drawFrame((altSkin ? 781 : 28) + digit, x + (cellSize >> 1), y + (cellSize >> 1), 3, 0);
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
            int cell2 = 0;
            for (int row = 0; row < 10; row++) {
                int column = 0;
                while (column < 8) {
                    int x = column * cellSize + ((screenWidth >> 1) - 8 * cellSize / 2);
                    int y = row * cellSize + ((screenHeight - 10 * cellSize - 98 - 4) / 2 + 49);
                    short links = linkMask(cell2);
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
                    if (cellState[cell2] == 4 && cellTimer[cell2] > 0 && cellSpecial[cell2] == -1) {
                        // settled cell filling up: draw the edges and a clipped tile
                        int fill = cellTimer[cell2] * cellSize / 200;
                        // Edge frames are positioned 12 pixels up and to the left of the cell's
                        // corner, so they are drawn with top-left anchor 20 from that shifted
                        // point.
                        int edgeX = x - 12;
                        int edgeY = y - 12;
                        int clipX = x;
                        int clipY = y;
                        int clipWidth = cellSize;
                        int clipHeight = cellSize;
                        if (left != 0) {
                            // Each linked side shrinks the clip by the unfilled part, so the tile
                            // is revealed from that neighbour's side as fill grows.
                            clipHeight -= cellSize - fill;
                            drawFrame(952, edgeX, edgeY + fill, 20, 0);
                        }
                        if (right != 0) {
                            clipY += cellSize - fill;
                            clipHeight -= cellSize - fill;
                            drawFrame(952, edgeX + cellSize, edgeY + cellSize - fill, 20, 0);
                        }
                        if (up != 0) {
                            clipX += cellSize - fill;
                            clipWidth -= cellSize - fill;
                            drawFrame(952, edgeX + cellSize - fill, edgeY, 20, 0);
                        }
                        if (down != 0) {
                            clipWidth -= cellSize - fill;
                            drawFrame(952, edgeX + fill, edgeY + cellSize, 20, 0);
                        }
                        setClip(clipX, clipY, clipWidth, clipHeight);
                        drawFrame(tileFrameBase + cellKind[cell2], x, y, 20, 0);
                        // Restores the board clip so the next cell's overlays are not cut to this
                        // cell's partial rectangle.
                        setClip((screenWidth >> 1) - 8 * cellSize / 2, (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49, 8 * cellSize, 10 * cellSize);
                    } else if (cellState[cell2] == 5) {
                        // outline of a linked block: corners, edge halves and inner corners
                        int blockY = y + (cellOffsetY[cell2] >> 12);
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
                        int cornerFrame = (edgeFrame = (altSkin ? 739 : 519) + cellKind[cell2] * 3) + 1;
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
                            drawFrame(cornerFrame, x + cellSize, blockY, 36, 1);
                            rightEdgeTop = 1;
                            topEdgeRight = 1;
                        }
                        if (left == 0 && down == 0) {
                            drawFrame(cornerFrame, x, blockY + cellSize, 24, 3);
                            bottomEdgeLeft = 1;
                            leftEdgeBottom = 1;
                        }
                        if (right == 0 && down == 0) {
                            drawFrame(cornerFrame, x + cellSize, blockY + cellSize, 20, 2);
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
                            // cornerOffset is the x or y shift of the second half of each edge
                            // within the cell.
                            drawFrame(edgeFrame, x + cornerOffset, blockY, 36, 0);
                        }
                        if (bottomEdgeLeft == 1) {
                            drawFrame(edgeFrame, x, blockY + cellSize, 20, 2);
                        }
                        if (bottomEdgeRight == 1) {
                            drawFrame(edgeFrame, x + cornerOffset, blockY + cellSize, 20, 2);
                        }
                        if (leftEdgeTop == 1) {
                            drawFrame(edgeFrame, x, blockY, 24, 3);
                        }
                        if (leftEdgeBottom == 1) {
                            drawFrame(edgeFrame, x, blockY + cornerOffset, 24, 3);
                        }
                        if (rightEdgeTop == 1) {
                            drawFrame(edgeFrame, x + cellSize, blockY, 20, 1);
                        }
                        if (rightEdgeBottom == 1) {
                            drawFrame(edgeFrame, x + cellSize, blockY + cornerOffset, 20, 1);
                        }
                        // Inner corners are drawn only along the bottom and lower sides. Top-side
                        // inner corners are never produced above, because only the bottom-side
                        // fields can become 2.
                        if (bottomEdgeLeft == 2) {
                            drawFrame(innerFrame, x, blockY + cellSize, 20, 2);
                        }
                        if (bottomEdgeRight == 2) {
                            drawFrame(innerFrame, x + cellSize, blockY + cellSize, 24, 3);
                        }
                        if (leftEdgeBottom == 2) {
                            drawFrame(innerFrame, x, blockY + cellSize, 40, 0);
                        }
                        if (rightEdgeBottom == 2) {
                            drawFrame(innerFrame, x + cellSize, blockY + cellSize, 36, 1);
                        }
                    } else if (cellState[cell2] == 6) {
                        int stage;
                        // State 6 plays five stages over 600 timer units: timer * 6 / 600 reaches
                        // 5 at 500, and from there it is clamped to the last stage, 4.
                        if ((stage = cellTimer[cell2] * 6 / 600) >= 5) {
                            stage = 4;
                        }
                        drawFrame(stage + 953, x + (cellSize >> 1), y + (cellSize >> 1), 3, 0);
                    } else if (cellState[cell2] == 7) {
                        int stage;
                        // State 7 uses the same five frames at a slower rate, timer * 5 / 600.
                        // cellCounter 1 to 3 picks the transform passed to drawFrame; any other
                        // value uses 0.
                        if ((stage = cellTimer[cell2] * 5 / 600) >= 5) {
                            stage = 4;
                        }
                        int transform = 0;
                        if (cellCounter[cell2] == 1) {
                            transform = 1;
                        } else if (cellCounter[cell2] == 2) {
                            transform = 2;
                        } else if (cellCounter[cell2] == 3) {
                            transform = 3;
                        }
                        drawFrame(stage + 953, x + (cellSize >> 1), y + (cellSize >> 1), 3, transform);
                    }
                    column++;
                    cell2++;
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
        // In boardState 1 nothing links, so every cell draws as a plain tile.
        if (boardState == 1) {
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

    // Draws the next piece above the board, sliding out the previous one while previewSlide runs.
    private static void drawNextPiece() {
        // The preview is one cell centred horizontally, 24 pixels above the board top. The area is
        // marked for repaint and cleared to black before drawing, so the previous frame never
        // shows through.
        invalidateArea((screenWidth >> 1) - 8 * cellSize / 2 + 8 * cellSize / 2 - (cellSize >> 1), (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 - 24 - (cellSize >> 1), cellSize, cellSize);
        graphics.setColor(0);
        graphics.fillRect((screenWidth >> 1) - 8 * cellSize / 2 + 8 * cellSize / 2 - (cellSize >> 1), (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 - 24 - (cellSize >> 1),
                cellSize, cellSize);
        // The preview shows only while a next kind exists and spawnCount is below spawnLimit,
        // unless previewMode is 1.
        if (nextKind > -1 && (spawnCount < spawnLimit || previewMode == 1)) {
            int x = (screenWidth >> 1) - 8 * cellSize / 2 + 8 * cellSize / 2;
            int count = 1;
            if (previewSlide > 0) {
                setClip((screenWidth >> 1) - 8 * cellSize / 2 + 8 * cellSize / 2 - (cellSize >> 1), (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 - 24 - (cellSize >> 1), cellSize,
                        cellSize);
                // previewSlide counts down from 500 to 0 across one cell width: at 250 the new
                // piece sits half a cell right. The old piece is drawn one cell to its left, and
                // the clip hides whatever leaves the cell.
                x += cellSize * previewSlide / 500;
                count = 2;
            }
            for (byte index = 0; index < count; index++) {
                int kind = nextKind;
                int special = nextSpecial;
                if (index == 1) {
                    kind = previousKind;
                    x -= cellSize;
                    special = previousSpecial;
                }
                int y = (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 - 24;
                int pieceX = x;
                int pieceSpecial = special;
                int pieceKind = kind;
                // Anchor 3 centres the piece on the preview position.
                int anchor = 3;
                int pieceY = y;
                int drawX = pieceX;
                int drawSpecial = pieceSpecial;
                int frame = tileFrameBase + kind;
                // Specials 0 and 2 replace the tile entirely; specials 1 and 3 draw an overlay on
                // top of the coloured tile.
                if (drawSpecial > -1) {
                    if (drawSpecial == 0) {
                        frame = altSkin ? 775 : 17;
                    } else if (drawSpecial == 2) {
                        frame = altSkin ? 780 : 22;
                    }
                }
                drawFrame(frame, drawX, pieceY, 3, 0);
                if (drawSpecial > -1) {
                    if (drawSpecial == 1) {
                        drawFrame(altSkin ? 779 : 21, drawX, pieceY, 3, 0);
                    } else if (drawSpecial == 3) {
                        // The preview countdown piece always shows the digit frame at offset 4,
                        // the same one used on the board for a countdown cell that has not
                        // settled.
                        drawFrame((altSkin ? 781 : 28) + 5 - 1, drawX, pieceY, 3, 0);
                    }
                }
            }
            if (previewSlide > 0) {
                setClip(0, 0, screenWidth, screenHeight);
            }
            return;
        }
    }
}
