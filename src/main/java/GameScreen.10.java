import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable,CommandListener{
    private static int[] scoreBuffer;
    private static int colCount;
    private static int rowCount;
    private static byte[] resourceData = new byte[126146];
    private static int cameraY;
    private static int frameIndex = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics graphics = null;
    private static int timerValue;
    private static int elapsedTime;
    private static int inputKey;
    private static int deltaTime;
    private static boolean paused;
    private static byte[] saveData;
    private static short[] iconTable;
    private static String[] labels = new String[180];
    private static int[] slotValues = new int[5];
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static int[] highScores;
    private static int boxX2;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int totalScore;
    private static byte worldIndex;
    private static byte stageIndex;
    private static byte bonusLevel;
    private static byte difficulty;
    private static short coinCount2;
    private static byte bonusCount;
    private static int[] achievementGoals;
    private static int phase;
    private static int checkpoint;
    private static int currentProgress;
    private static int gameState;
    private static int baseValue;
    private static boolean canMoveLeft;
    private static int[] commandQueue;
    private static int[] commandTimers;
    private static int[] commandArgs;
    private static int[] commandIds;
    private static int[] commandFlags;
    private static int[] commandCounts;
    private static int pauseTimer;
    private static int animOffset;
    private static int animVelocity;
    private static int ammoBonus;
    private static int animDone;
    private static int[] cellGroupIds;
    private static int cursorIndex;
    private static int[] cellAge2;
    private static int[] cellAux1;
    private static int[] cellAux2;
    private static byte[] cellKind;
    private static int[] cellAux3;
    private static int[] cellAge;
    private static int[] cellFlags;
    private static byte enemyCounter;
    private static byte chainCount2;
    private static boolean firstGoalFlag;
    private static boolean bonusFlagV;
    private static boolean bonusFlagW;
    private static byte bonusA;
    private static byte bonusB;
    private static boolean bonusFlagX;
    private static boolean bonusFlagY;
    private static boolean bonusFlagZ;
    private static boolean bonusFlagAa;
    private static byte[] bottomLane;
    private static int cellSize2;

    // Moves a cell of the 8x10 grid (0 left, 1 right, 2 down) and returns the resulting cell state.
    private static int moveCell(int cellIndex,int dir){
        int neighbor;
        if(gameState!=2){
        return cellAge[cellIndex];
        }
        switch(dir){

            case 0:
            if(cellIndex<0 ){
                break;
            }
            else if(cellIndex>0 && cursorIndex/8==(cursorIndex-1)/8) {

                if(cellKind[cellIndex-1]>-1){
                    return cellAge[cellIndex];
                }
                else{
                    if(cellIndex==cursorIndex){
                        cursorIndex--;
                    }
                    copyCell(cellIndex,cellIndex-1);
                    clearCell2(cellIndex);
                }
            }
            else{
                if(cellIndex==cursorIndex){
                    neighbor=cellIndex+8-1;
                    if(cellKind[neighbor]>-1){
                        return cellAge[cellIndex];
                    }
                    else{
                    copyCell(cellIndex,neighbor);
                    clearCell2(cellIndex);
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
                    return cellAge[cellIndex];
                    }
                    else{
                        if(cellIndex==cursorIndex){
                            cursorIndex++;
                        }
                        copyCell(cellIndex,cellIndex+1);
                        clearCell2(cellIndex);
                    }
                }
                else{
                    if(cellIndex==cursorIndex){
                        // Dividing by 8 and shifting left 3 gives the first cell of the row, so
                        // moving right from column 7 wraps to column 0.
                        neighbor=cellIndex/8;
                        neighbor<<=3;
                        if(cellKind[neighbor]>-1){
                        return cellAge[cellIndex];
                            }
                        else{
                        copyCell(cellIndex,neighbor);
                        clearCell2(cellIndex);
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
                            return cellAge[i];
                        }
                        int below=i+8;
                        if(below>=80){
                            return 4;
                        }
                        if(cellGroupIds[below]!=groupId && (cellAge[below]==4 ||
                                cellAge[below]==5 || cellAge[below]==1)){
                            return 4;
                        }
                    }
                }
                for(int i=79;i>-1;i--){

                    if(cellGroupIds[i]==groupId){
                    copyCell(i,i+8);
                    clearCell2(i);

                    }
                }
                return 3;

            }
            else{
                int below=cellIndex+8;
                if(below>=80){
                    return 4;
                }
                if(cellAge[below]==4 || cellAge[below]==5){
                    return 4;
                }
                else{
                copyCell(cellIndex,below);
                clearCell2(cellIndex);
                if(cellAge[below]==3){
                    return 3;
                }
                }
            }

            break;
            default:
            break;
        }

        return cellAge[cellIndex];

    }

    /**
     * A cell counts as blocked at the bottom row or when the cell below has state 4, 5 or 6.
     */
    private static boolean isBlocked(int index){
        int below=index+8;
        if(below>=80){
            return true;
        }
        if(cellAge[below]!=4 && cellAge[below]!=5 && cellAge[below]!=6){
            return false;
        }
        return true;
    }

    private static void settleCells(){
        // The scan runs bottom-up, so a cell that is freed lets the cells above it start falling
        // in the same pass.
        for(int i=79;i>=0;--i){
            if(i!=cursorIndex && cellKind[i]>-1 && cellAge[i]==4){
                if(!isBlocked(i)){
                    boolean blocked=false;
                    if(cellGroupIds[i]>-1){
                        for(int j=0;j<80;++j){
                            if(j!=i && cellGroupIds[j]==cellGroupIds[i]){
                                // A grouped cell starts falling only if no other member of its
                                // group is both non-falling and blocked.
                                if((getCellStatus(j)&4)==0 && isBlocked(j)){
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
            else if(cellKind[i]==-1 && cellAge[i]!=0){
                clearCell2(i);

            }
            else if(cellKind[i]>=-1 && cellAge[i]==0){
                clearCell2(i);

            }

        }
        // canMoveLeft is cleared last, since clearCell2 sets it during the scan.
        canMoveLeft=false;
    }

    private static void clearCell2(int index) {
        cellKind[index]=-1;
        cellAge2[index]=0;
        cellAux1[index]=0;
        cellAux2[index]=0;
        cellAux2[index]=0;
        cellAux3[index]=0;
        cellAge[index]=0;
        cellFlags[index]=-1;
        cellGroupIds[index]=-1;
        // Clearing any cell raises canMoveLeft, which settleCells later resets.
        canMoveLeft=true;
    
    
    }

    private static void copyCell(int from, int to) {
        cellKind[to]=cellKind[from];
        cellAge2[to]=cellAge2[from];
        cellAux1[to]=cellAux1[from];
        cellAux2[to]=cellAux2[from];
        cellAge[to]=cellAge[from];
        cellFlags[to]=cellFlags[from];
        cellAux3[to]=cellAux3[from];
        cellGroupIds[to]=cellGroupIds[from];
    }
    private static void checkAchievements() {
        boolean achieved;
        for(byte i=0;i<20;i++){
            if(saveData[4+i]!=0){
                continue;
            }
            achieved=false;
            switch(i){
                case 0:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addBonus(3000);
                }

                break;

                case 1:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addBonus(6000);
                }
                break;

                case 2:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addBonus(9000);
                }
                break;
                case 3:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addBonus(12000);
                }
                break;
                case 4:
                if(totalScore>=achievementGoals[i]){
                    achieved=true;
                    addBonus(15000);
                }
                break;

                case 5:
                if(chainCount2>=achievementGoals[i]){
                    achieved=true;
                    addBonus(5000);
                }
                break;

                case 6:
                if(chainCount2>=achievementGoals[i]){
                    achieved=true;
                    addBonus(8000);
                }
                break;


                case 7:
                if(bonusFlagY){
                    achieved=true;
                    addBonus(2000);
                }
                break;

                case 8:
                if(bonusFlagZ){
                    achieved=true;
                    addBonus(8000);
                }
                break;

                case 9:
                if(firstGoalFlag){
                    achieved=true;
                    addBonus(1000);
                }
                break;

                case 10:
                // This is the only goal that resets its counter when met, so enemyCounter starts
                // again from zero.
                if(enemyCounter>=achievementGoals[i]){
                    enemyCounter=0;
                    achieved=true;
                    addBonus(5000);
                }
                break;

                case 11:
                if(coinCount2>=achievementGoals[i]){
                    achieved=true;
                    addBonus(10000);
                }
                break;

                case 12:
                if(bonusFlagV){
                    achieved=true;
                    addBonus(4000);
                }
                break;

                case 13:
                if(bonusFlagW){
                    achieved=true;
                    addBonus(2000);
                }
                break;


                case 14:
                if(bonusA>=achievementGoals[i]){
                    achieved=true;
                    addBonus(5000);
                }
                break;

                case 15:
                if(bonusB>=achievementGoals[i]){
                    achieved=true;

                    addBonus(10000);
                }
                break;

                case 16:
                if(bonusFlagX){
                    achieved=true;
                    addBonus(7000);
                }
                break;

                case 17:
                if(bonusCount>=achievementGoals[i]){
                    achieved=true;
                    addBonus(10000);
                }
                break;

                case 18:
                if(bonusFlagAa){
                    achieved=true;
                    addBonus(8000);
                }
                break;


                case 19:
                if(baseValue>=achievementGoals[i]){
                    achieved=true;
                    addBonus(9000);
                }
                break;

            }
            if(achieved){
                // The achievement index goes into the first free (-1) slot of bottomLane. If every
                // slot is full, the index is dropped but the achievement is still recorded and
                // rewarded.
                for(byte b1=0;b1<bottomLane.length;b1++){
                    if(bottomLane[b1]==-1){
                        bottomLane[b1]=i;
                        break;
                    }
                }
                saveData[4+i]=1;
                loadOptions();
                // Indexes 0..6 use track 0, 7..14 use track 1 and 15..19 use track 2, so the state
                // passed on is 26, 27 or 28.
                int track=0;
                if(i>6){
                    track=1;
                }
                if(i>14){
                    track=2;
                }
               changeState(track+26,1,1,false);
            
            }
        }
    }
    
    private static void enqueueMessage(int messageId) {
        for(byte b1=0;b1<commandQueue.length;b1++) {
            if (commandQueue[b1] == -1) {
                commandQueue[b1] = messageId;
                return;
            }
        }
    }

    private static void spawnPopup(int popupType, int amount, int cellIndex) {
        // The grid is 10 rows tall and is centred vertically in the space left after a 98-pixel
        // band and a 4-pixel margin, with 49 added back to skip the top half of that band. For
        // example, with screenHeight 320 and cellSize2 20, row 0 sits at (320-200-102)/2+49 = 58.
        int popupY = (((((screenHeight - (10 * cellSize2)) - 98) - 4) / 2) + 49) + ((cellIndex / 8) * cellSize2);
        byte slot = 0;

        // Only the first 4 slots are used. If none is free (-1), no popup is shown.
        while (slot < 4) {
            int value;
            if (commandTimers[slot] == -1) {
                commandTimers[slot] = popupType;
                commandCounts[slot] = 0;
                // The 8-column grid is centred horizontally, and popupX is the left edge of the
                // cell's column. With screenWidth 240 and cellSize2 20, column 0 starts at 120-80
                // = 40.
                int popupX = ((screenWidth >> 1) - (8 * cellSize2 / 2)) + ((cellIndex % 8) * cellSize2);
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
                    value = measureText(3, labels[value + 150]) >> 1;
                    if (popupX - value < 0) {
                        popupX = value;
                    }
                    if (popupX + value > screenWidth) {
                        popupX = screenWidth - value;
                    }
                }
                int points = 0;
                String str = "";
                if (commandTimers[slot] == 149) {
                    str = replacePlaceholder(labels[149], amount + "", 1);
                    points = amount * 500;
                } else if (commandTimers[slot] == 148) {
                    str = replacePlaceholder(labels[148], amount + "", 1);
                    points = amount * 500;
                } else if (commandTimers[slot] == 144 || commandTimers[slot] == 145) {
                    str = replacePlaceholder(labels[148], amount + "", 1);
                    points = amount * 500;
                }
                value = measureText(3, str) >> 1;
                if (popupX - value < 0) {
                    popupX = value;
                }
                if (popupX + value > screenWidth) {
                    popupX = screenWidth - value;
                }
                value = measureText(3, replacePlaceholder(labels[50], formatNumber(points, labels[22]) + "", 1)) >> 1;
                if (popupX - value < 0) {
                    popupX = value;
                }
                if (popupX + value > screenWidth) {
                    popupX = screenWidth - value;
                }
                // Positions are stored as fixed point with 12 fractional bits, so the per-frame
                // drift in animateMessage can move them by less than a pixel.
                commandIds[slot] = popupX << 12;
                commandFlags[slot] = popupY << 12;
                commandArgs[slot] = amount;
                return;
            }
            // A busy slot whose popup starts near popupY pushes the new popup down three font
            // lines. If that would run off the bottom, it is pulled back up by one or two lines
            // picked at random.
            value = commandFlags[slot] >> 12;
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
        // A new message is opened only when no achievement is pending in bottomLane[0], no message
        // is currently open (pauseTimer 0), and the queue head holds an id.
        if (bottomLane[0] == -1 && pauseTimer == 0 && commandQueue[0] > -1) {
            String[] strArr;
            if (commandQueue[0] == 112) {
                strArr = new String[4];
                strArr[0] = ((worldIndex + 1) + "");
                strArr[1] = "6";
                strArr[2] = ((stageIndex + 1) + "");
                strArr[3] = "10";
                str = formatArgs(labels[112], strArr);
                // Phase 15 uses label 128 with the value wrapped by label 50. Any other phase
                // selects label phase+113.
                str = phase == 15 ? str + '\n' + replacePlaceholder(labels[128], replacePlaceholder(labels[50], formatNumber(checkpoint, labels[22]) + "", 1), 1) : str + '\n' + replacePlaceholder(labels[phase + 113], formatNumber(checkpoint, labels[22]) + "", 1);
            } else if (commandQueue[0] < 138 || commandQueue[0] > 142) {
                if (commandQueue[0] == 143) {
                    str = replacePlaceholder(labels[143], replacePlaceholder(labels[50], formatNumber(baseValue, labels[22]) + "", 1), 1);
                } else if (commandQueue[0] == 108) {
                    str = replacePlaceholder(labels[108], replacePlaceholder(labels[50], formatNumber(baseValue, labels[22]) + "", 1), 1);
                } else if (commandQueue[0] == 109) {
                    str = labels[commandQueue[0]];
                } else if (commandQueue[0] == 111) {
                    str = replacePlaceholder(labels[111], replacePlaceholder(labels[50], formatNumber(totalScore + baseValue, labels[22]) + "", 1), 1);
                    if (totalScore > highScores[9]) {
                        str = str + ("\n\n" + labels[130]);
                    }
                } else if (commandQueue[0] == 169) {
                    str = replacePlaceholder(labels[169], bonusLevel + "", 1);
                } else if (commandQueue[0] == 171) {
                    iconTable[1890] = 2;
                    str = replacePlaceholder(labels[171], replacePlaceholder(labels[50], formatNumber(totalScore, labels[22]) + "", 1), 1);
                } else {
                    str = labels[commandQueue[0]];
                }
            } else {
                strArr = new String[4];
                strArr[0] = ((worldIndex + 1) + "");
                strArr[1] = "6";
                strArr[2] = ((stageIndex + 1) + "");
                strArr[3] = "10";
                str = formatArgs(labels[112], strArr);
                if (commandQueue[0] == 140) {
                    // checkpoint and currentProgress are treated as milliseconds here, so dividing
                    // by 1000 gives whole seconds left, truncated toward zero.
                    int seconds = (checkpoint - currentProgress) / 1000;
                    strArr[0] = (seconds + "");
                    strArr[1] = "";
                } else if (commandQueue[0] == 142) {
                    strArr[0] = replacePlaceholder(labels[50], formatNumber(currentProgress, labels[22]) + "", 1);
                    strArr[1] = replacePlaceholder(labels[50], formatNumber(checkpoint, labels[22]) + "", 1);
                } else {
                    strArr[0] = (formatNumber(currentProgress, labels[22]) + "");
                    strArr[1] = (formatNumber(checkpoint, labels[22]) + "");
                }
                str = str + '\n' + formatArgs(labels[commandQueue[0]], strArr);
                if (commandQueue[0] == 142) {
                    str = str + ('\n' + replacePlaceholder(labels[phase + 113], replacePlaceholder(labels[50], formatNumber(checkpoint, labels[22]) + "", 1), 1));
                } else {
                    str = str + ('\n' + replacePlaceholder(labels[phase + 113], formatNumber(checkpoint, labels[22]) + "", 1));
                }
            }
            int top = screenHeight >> 3;
            // The top margin is one eighth of the screen height, but never less than 48 pixels.
            // Any smaller value is raised to 48.
            if (top - 32 - 16 < 0) {
                top = 48;
            }
            layoutText(3, str, screenWidth >> 4, top, screenWidth - (screenWidth >> 3), screenHeight - (top << 1), 8, 8, 12, true);
            // Ids outside 138..143 slide the box down from just above the screen to boxY, which
            // layoutText is expected to set. Ids 138..143 start already at their target, so they
            // appear without sliding.
            if (commandQueue[0] < 138 || commandQueue[0] > 143) {
                animOffset = -boxHeight;
                ammoBonus = boxY;
            } else {
                animOffset = ammoBonus;
            }
            animVelocity = 0;
            setPendingMode(-1, true);
            resetInput();
            pauseTimer = 1;
            changeState(17, 1, 1, false);
        } else if (pauseTimer == 1 && animOffset < ammoBonus) {
            // The velocity grows with deltaTime in 8.8 fixed point, so the box accelerates as it
            // falls. It is clamped exactly at its target, then marked done.
            animVelocity += deltaTime << 4;
            animOffset += animVelocity >> 8;
            if (animOffset >= ammoBonus) {
                animOffset = ammoBonus;
                animDone = 1;
            }
            // Id 109 gets particles along its four borders, 2 pixels thick, once the box has
            // landed.
            if (animOffset == ammoBonus && commandQueue[0] == 109) {
                spawnParticles(6, 2, boxX2, boxY, boxWidth, 2, 3);
                spawnParticles(6, 2, boxX2, boxY, 2, boxHeight, 3);
                spawnParticles(6, 2, (boxX2 + boxWidth) - 2, boxY, 2, boxHeight, 3);
                spawnParticles(6, 2, boxX2, (boxY + boxHeight) - 2, boxWidth, 2, 3);
            }
        }
        for (byte b = 0; b < 4; b++) {
            if (commandTimers[b] > -1) {
                commandCounts[b] += deltaTime;
                // Each popup rises faster the longer it lives, and stops at y 0. It is freed once
                // 1500 time units have passed.
                commandFlags[b] -= (commandCounts[b] * cellSize2) >> 2;
                if (commandFlags[b] < 0) {
                    commandFlags[b] = 0;
                }
                if (commandCounts[b] >= 1500) {
                    commandTimers[b] = -1;
                    commandCounts[b] = 0;
                }
                // Particles are spawned only in even 100-unit intervals of the popup's age, which
                // gives a blinking trail.
                if ((commandCounts[b] / 100 & 1) == 0) {
                    spawnParticles(4, 1, (commandIds[b] >> 12) - (screenWidth >> 2), (commandFlags[b] >> 12) + getFontHeight(4), screenWidth >> 1, cellSize2 >> 1, 2);
                }
            }
        }
    }

    private static int getTypeColor(int kind) {
        return kind == 0 ? 2555930 : (kind == 1 || kind == 4) ? 2555943 : kind == 2 ? 3407911 : kind == 3 ? 2555956 : kind == 5 ? 1703962 : kind == 21 ? 4259892 : kind == 22 ? 5963828 : (kind == 24 || kind == 23) ? 5963841 : kind == 25 ? 5963854 : kind == 26 ? 7667803 : kind == 17 ? ((measureText(4, replacePlaceholder(labels[50], formatNumber(baseValue, labels[22]) + "", 1)) << 16) | getFontHeight(3)) : kind == 18 ? ((measureText(4, replacePlaceholder(labels[50], formatNumber(totalScore, labels[22]) + "", 1)) << 16) | getFontHeight(3)) : 1703962;
    }

}
