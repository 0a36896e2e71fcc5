import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	public static Thread	gameThread;

	private static int[]			imageOffsets;
	private static int				imageCount;
	private static int				imageDataSize;
	private static boolean			imagesLoaded;
	private static byte[]			pngEndTag = "IEND".getBytes();
	private static int				imageDataOffset;
	private static boolean			isPaused;
	private static int				frameCounter = 0;
	private static int				screenWidth;
	private static int				screenHeight;
	private static Font				defaultFont = Font.getFont( 0, 0, 8 );
	private static Graphics			graphics = null;
	private static int				currentTime;
	private static int				deltaTime;
	private static short[]			frameData;
	private static int[]			frameOffsets;
	private static String[]			labels = new String[180];
	private static boolean[]		optionFlags = new boolean[75];
	private static boolean			isMarkingRevert;
	private static GameMidlet		midlet;
	private static GameScreen		instance;
	private static int				currentState;
	private static int				nextState;
	private static int				stateTimer;
	private static int				stateDuration;
	private static int				stateParam;
	private static int				stateValue;
	private static int				health;
	private static int[]			highScores;
	private static String[]			highNames;
	private static int				cellX;
	private static int				scrollSpeed;
	private static int				scrollLimit;
	private static int				pageCount;
	private static int				panelBottomY;
	private static int				coinsLeft;
	private static int				contentY;
	private static int				firstLine;
	private static int				pageIndex;
	private static byte				worldIndex;
	private static byte				animFrame;
	private static short[]			enemyY;
	private static int				checkpoint;
	private static int				currentProgress;
	private static int				stageIndex;
	private static int				gameState;
	private static int[]			commandTimers;
	private static int[]			commandArgs;
	private static int[]			commandIds;
	private static int[]			commandFlags;
	private static int				bossPhase;
	private static int				bannerIndex;
	private static int				aiMode;
	private static byte[]			itemTable;
	private static byte[]			eventQueue;
	private static int				drawX;
	private static int				drawY;
	private static int				animTime;
	private static byte[]			bottomLane;
	private static int				cellSize2;
	private static int				cellGap;
	private static int				halfCellSize;
	private static boolean			isMapRotated;
	private static boolean			isGameOver2;
	private static int				panelY;
	private static int				panelX;
	private static int[]			startTimes;
	private static int[]			particleX;
	private static int[]			particleY;
	private static int[]			particleVX;
	private static int[]			particleVY;
	private static int[]			particleAge;
	private static int[]			particleFrame;
	private static int[]			particleSize;
	private static int				globalFlags;


	/**
	 * Draws the progress bar below the board. The bar's left end is at the board's left edge plus
	 * 2, and the bar is 8 * cellSize2 - 4 pixels wide. With cellSize2 = 26 that is 204 pixels.
	 */
	private static void	drawHud()
	{
		int y = ( screenHeight - 10 * cellSize2 - 98 - 4 ) / 2 + 49 + 10 * cellSize2 + 49 - 3;

		// While bossPhase is between 1 and 2499, the bar is shifted vertically by an entry of
		// enemyY, indexed with bossPhase / 2 and masked to the table's 512 entries.
		if ( bossPhase > 0 && bossPhase < 2500 )
			y += enemyY[bossPhase >> 1 & 0x1ff] >> 12;

		for ( int k = ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + 27; k < ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + ( 8 * cellSize2 - 4 ) - 27; k++ )
		{
			if ( worldIndex < 4 )
				drawFrame( 964, k, y, 20, 0 );
			else
				drawFrame( 965, k, y, 20, 0 );
		}

		if ( worldIndex < 4 )
		{
			drawFrame( 966, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2, y, 20, 0 );

			drawFrame( 966, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + ( 8 * cellSize2 - 4 ), y, 24, 4 );

			drawFrame( 968, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2, y + 3, 20, 0 );

			drawFrame( 968, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + ( 8 * cellSize2 - 4 ), y + 3, 24, 4 );
		}
		else
		{
			drawFrame( 967, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2, y, 20, 0 );

			drawFrame( 967, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + ( 8 * cellSize2 - 4 ), y, 24, 4 );

			drawFrame( 969, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2, y + 3, 20, 0 );

			drawFrame( 969, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + ( 8 * cellSize2 - 4 ), y + 3, 24, 4 );
		}

		// Fill width scales with currentProgress / checkpoint, so checkpoint must not be zero.
		// Example with cellSize2 = 26: (208 - 4 - 32) * 50 / 100 = 86. w keeps the unclamped
		// value.
		int k = ( 8 * cellSize2 - 4 - 32 ) * currentProgress / checkpoint;
		int w = k;

		// Clamps the fill so it stops short of the right end cap. With cellSize2 = 26 the limit is
		// 172 - 27 + 16 = 161.
		if ( k > 8 * cellSize2 - 4 - 32 - 27 + 16 )
			k = 8 * cellSize2 - 4 - 32 - 27 + 16;

		// The clip limits the repeated fill frames to the filled width. It must be reset before
		// anything else is drawn.
		setClipRect( ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + 16, y, k, 27 );

		drawFrame( 970 + aiMode, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + 27, y + 3, 24, 0 );

		for ( int x = ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + 27; x < ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + 16 + k; x += getFrameWidth( 985 + aiMode ) )
		{
			drawFrame( 985 + aiMode, x, y + 3, 20, 0 );
		}

		setClipRect( 0, 0, screenWidth, screenHeight );

		// When the fill passes the clamp, the right end cap is also drawn, clipped to the full
		// width w.
		if ( w > k )
		{
			setClipRect( ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + 16, y, w, 27 );

			drawFrame( 970 + aiMode, ( screenWidth >> 1 ) - 8 * cellSize2 / 2 + 2 + ( 8 * cellSize2 - 4 ) - 27, y + 3, 20, 4 );

			setClipRect( 0, 0, screenWidth, screenHeight );
		}
	} // end of drawHud()


	/**
	 * Draws a frame around the rectangle (x, y, z wide, w high). Edge pieces are placed every 6
	 * pixels, and the corners are drawn last so they cover the edge ends. The clip reaches 8
	 * pixels outside the rectangle so pieces anchored on the edges are not cut off.
	 */
	private static void	drawBorder( int x, int y, int z, int w )
	{
		setClipRect( x - 8, y - 8, z + 16, w + 16 );

		for ( int k = x; k < x + z; k += 6 )
		{
			drawFrame( 9, k, y, 36, 3 );

			drawFrame( 9, k, y + w, 20, 1 );
		}

		for ( int k = y; k < y + w; k += 6 )
		{
			drawFrame( 9, x, k, 24, 2 );

			drawFrame( 9, x + z, k, 20, 0 );
		}

		drawFrame( 8, x, y, 40, 0 );

		drawFrame( 8, x + z, y, 36, 1 );

		drawFrame( 8, x, y + w, 24, 3 );

		drawFrame( 8, x + z, y + w, 20, 2 );

		setClipRect( 0, 0, screenWidth, screenHeight );
	} // end of drawBorder()


	private static void	drawOverlay()
	{
		// A non-negative eventQueue[0] selects a 4-byte record in itemTable. Byte 2 is the id,
		// byte 3 the transform. Each id has 7 animation frames, advancing every 150 ms.
		if ( eventQueue[0] > -1 )
		{
			byte id = itemTable[ ( eventQueue[0] << 2 ) + 2 ];

			byte trans = itemTable[ ( eventQueue[0] << 2 ) + 3 ];

			if ( id == 0 )
				drawFrame( 10 + animTime / 150 % 7, drawX, drawY, 3, trans );
			else
				drawFrame( 1010 + ( id - 1 ) * 7 + animTime / 150 % 7, drawX, drawY, 3, trans );

			drawText( 4, labels[id + 132], screenWidth >> 1, screenHeight >> 1, 33 );
		}
		else if ( bottomLane[0] > -1 )
		{
			// The clip window grows from 62x62 by 72 pixels per side while animTime runs 0..625,
			// then holds at 206x206. From 2188 on it shrinks to nothing at 2500. At 2188, w = 312
			// * 103 / 312 = 103, which equals 31 + 72, so the two phases join with no jump.
			if ( animTime < 2188 )
			{
				int w;

				if ( ( w = animTime * 72 / 625 ) > 72 )
					w = 72;

				setClipRect( ( screenWidth >> 1 ) - 31 - w, ( screenHeight >> 1 ) - 31 - w, 62 + ( w << 1 ), 62 + ( w << 1 ) );
			}
			else
			{
				int w = ( 2500 - animTime ) * 103 / 312;

				setClipRect( ( screenWidth >> 1 ) - w, ( screenHeight >> 1 ) - w, w << 1, w << 1 );
			}

			// Twelve pieces sit around the centre. Each x uses a table index and its y uses the
			// index plus 0x80, a quarter of the 512-entry table.
			drawFrame( 1045, ( screenWidth >> 1 ) + ( enemyY[0x000] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x080] >> 9 ), 17, 2 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( enemyY[0x02A] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x0AA] >> 9 ), 20, 1 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( enemyY[0x054] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x0D4] >> 9 ), 20, 1 );

			drawFrame( 1045, ( screenWidth >> 1 ) + ( enemyY[0x07E] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x0FE] >> 9 ), 6, 1 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( enemyY[0x0A8] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x128] >> 9 ), 36, 0 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( enemyY[0x0D2] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x152] >> 9 ), 36, 0 );

			drawFrame( 1045, ( screenWidth >> 1 ) + ( enemyY[0x100] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x180] >> 9 ), 33, 0 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( enemyY[0x12A] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x1AA] >> 9 ), 40, 3 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( enemyY[0x154] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x1D4] >> 9 ), 40, 3 );

			drawFrame( 1045, ( screenWidth >> 1 ) + ( enemyY[0x17E] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x1FE] >> 9 ), 10, 3 );

			drawFrame( 1047, ( screenWidth >> 1 ) + ( enemyY[0x1A8] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x028] >> 9 ), 24, 2 );

			drawFrame( 1046, ( screenWidth >> 1 ) + ( enemyY[0x1D2] >> 9 ), ( screenHeight >> 1 ) + ( enemyY[0x052] >> 9 ), 24, 2 );

			// In the growing phase the clip is cleared before the text. In the shrinking phase the
			// text is drawn clipped too, and the clip is cleared afterwards.
			if ( animTime < 2188 )
				setClipRect( 0, 0, screenWidth, screenHeight );

			// Values below 20 pick a label from 53 and a frame from 34. Other values show the
			// stage number, which is 1-based.
			if ( bottomLane[0] < 20 )
			{
				drawText( 3, labels[131], screenWidth >> 1, ( screenHeight >> 1 ) - 31, 33 );

				drawText( 4, labels[53 + bottomLane[0]], screenWidth >> 1, ( screenHeight >> 1 ) + 31, 17 );

				drawFrame( 33, screenWidth >> 1, screenHeight >> 1, 3, 0 );

				drawFrame( 34 + bottomLane[0], screenWidth >> 1, screenHeight >> 1, 3, 0 );
			}
			else
			{
				drawText( 3, labels[130], screenWidth >> 1, ( screenHeight >> 1 ) - 31, 33 );

				drawFrame( 33, screenWidth >> 1, screenHeight >> 1, 3, 0 );

				drawText( 4, String.valueOf( stageIndex + 1 ), screenWidth >> 1, ( screenHeight >> 1 ) - ( getFontHeight( 3 ) >> 1 ), 17 );
			}

			if ( animTime >= 2188 )
				setClipRect( 0, 0, screenWidth, screenHeight );
		}

		for ( byte k = 0; k < 4; k++ )
		{
			// A non-negative commandTimers[k] is a label index shown at the fixed-point position
			// (commandIds, commandFlags). The shift by 12 converts it to pixels.
			if ( commandTimers[k] > -1 )
			{
				String 	s = null;

				int 	sc = 0;

				int 	starX = 0;

				if ( commandTimers[k] == 149 )
				{
					s = replacePlaceholder( labels[149], String.valueOf( commandArgs[k] ), 1 );

					sc = 500 * commandArgs[k];

					// For labels 148 and 149 the star index is the argument minus 3. A value below
					// 0 draws no star line.
					starX = commandArgs[k] - 3;
				}
				else if ( commandTimers[k] == 148 )
				{
					s = replacePlaceholder( labels[148], String.valueOf( commandArgs[k] ), 1 );

					sc = 500 * commandArgs[k];

					starX = commandArgs[k] - 3;
				}
				else if ( commandTimers[k] == 144 || commandTimers[k] == 145 )
				{
					s = labels[commandTimers[k]];

					sc = commandArgs[k] * 500;

					starX = commandArgs[k];
				}
				else
				{
					s = labels[commandTimers[k]];
				}

				drawText( 3, s, commandIds[k] >> 12, commandFlags[k] >> 12, 17 );

				// The score line is shown only for labels 144, 145, 148 and 149, worth 500 per
				// argument.
				if ( sc > 0 )
				{
					s = replacePlaceholder( labels[50], formatNumber( sc, labels[22] ), 1 );

					drawText( 4, s, commandIds[k] >> 12, ( commandFlags[k] >> 12 ) + getFontHeight( 4 ), 17 );
				}

				if ( starX >= 0 )
				{
					// Star labels run from 150 to 157, so the index is capped at 7.
					if ( starX > 7 )
						starX = 7;

					drawText( 3, labels[starX + 150], commandIds[k] >> 12, ( commandFlags[k] >> 12 ) + ( getFontHeight( 3 ) << 1 ), 17 );
				}
			}
		}

		// The banner rises from the bar's position by up to 3 cells as bossPhase goes from 0 to
		// 2500.
		if ( bossPhase > 0 && bannerIndex > -1 )
		{
			drawText( 3, labels[bannerIndex], screenWidth >> 1, ( screenHeight - 10 * cellSize2 - 98 - 4 ) / 2 + 49 + 10 * cellSize2 + 49 - 3 -

			bossPhase * cellSize2 * 3 / 2500, 33 );
		}
	} // end of drawOverlay()


	private static void	updateLayout()
	{
		// Landscape screens use 20-pixel cells and portrait screens 26-pixel cells. halfCellSize
		// is always half of cellSize2.
		if ( screenWidth > screenHeight )
		{
			isMapRotated = true;

			cellSize2 = 20;

			cellGap = 563;

			halfCellSize = 10;
		}
		else
		{
			isMapRotated = false;

			cellSize2 = 26;

			cellGap = 552;

			halfCellSize = 13;
		}
	} // end of updateLayout()


	private static void	drawHighScores()
	{
		loadScores( animFrame );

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

		clearScores();

		layoutText( 3, out.toString(),

		screenWidth >> 5, 119 + ( screenHeight >> 5 ),

		screenWidth - ( screenWidth >> 5 ) - ( screenWidth >> 5 ),

		screenHeight - 1 - getFontHeight( 4 ) - ( 119 + ( screenHeight >> 5 ) ),

		0, 0, 8, true );

		setPendingMode( -1, true );
	} // end of drawHighScores()


	private static void addHighScore( int score_ )
	{
		// Returns before prompting when the score does not rank.
		if ( getRankForScore( animFrame, score_ ) < 0 )
			return;

		String s = promptText( labels[130], "", 35, 8 );

		byte group = animFrame;

		// The table is reloaded when a different group is cached or nothing is loaded.
		if ( health != group || highScores == null )
		{
			loadScores( group );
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

		int ra = 1;

		int rs = -1;

		// Recomputes ranks. A row shares the previous rank only when its score equals the previous
		// score and its column 40 is non-zero. The new row has 0 there, so it always gets its own
		// position.
		for ( int k = 0; k < 10; k++ )
		{
			if ( highScores[k] == rs && highScores[k + 40] != 0 )
			{
				highScores[k + 10] = ra;
			}
			else
			{
				highScores[k + 10] = k + 1;

				ra = k + 1;

				rs = highScores[k];
			}
		}

		saveScores();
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

		isGameOver2 = showGameOver_;

		drawResultPanel2();

		setPendingMode( -1, true );

		resetInput();

		stopAllSounds();

		changeState( 5, 200, 0, false );
	} // end of showResultScreen()


	private static void drawResultPanel2()
	{
		String s = isGameOver2 ? labels[178] : labels[179];

		// The panel is at most 352 pixels wide and centred. Its top is clamped to 0 on short
		// screens.
		int w = ( 352 < screenWidth ) ? 352 : screenWidth;

		panelX = ( screenWidth - w ) >> 1;

		panelY = ( screenHeight - 1 - getFontHeight( 4 ) - 352 - ( getFontHeight( 3 ) << 1 ) - 32 ) >> 1;

		if ( panelY < 0 )
			panelY = 0;

		// The border inset is 8 when the panel has side margins, otherwise 2.
		int panelBorderSize = ( panelX > 0 ) ? 8 : 2;

		int textTop = panelY + 352;

		// The text area is kept above the soft-key line and two lines of font 3.
		if ( textTop > ( screenHeight - 1 - getFontHeight( 4 ) - ( getFontHeight( 3 ) << 1 ) ) )
			textTop = ( screenHeight - 1 - getFontHeight( 4 ) - ( getFontHeight( 3 ) << 1 ) );

		layoutText( 3, s, panelX, textTop, w, ( ( screenHeight - 1 ) -  getFontHeight( 4 ) ) - textTop, panelBorderSize, panelBorderSize, 15, true );
	} // end of drawResultPanel2()


	private static void	drawGameScene()
	{
		// The background is tiled in 96-pixel steps over the whole screen.
		for ( int y = 0; y < screenHeight; y += 96 )
		{
			for ( int x = 0; x < screenWidth; x += 96 )
				drawFrame( 1, x, y, 20, 0 );
		}

		int bgH = panelBottomY - panelY;

		setClipRect( panelX, panelY, ( 352 < screenWidth ) ? 352 : screenWidth, bgH );

		int i = 1048;

		if ( !isGameOver2 )
			i++;

		drawFrame( i, panelX, panelY, 20, 0 );

		setClipRect( 0, 0, screenWidth, screenHeight );

		// The border is drawn only when there is margin for it, and never closer than 8 pixels to
		// the screen edge.
		if ( panelX > 8 || panelY > 8 )
		{
			int x = ( panelX > 8 ) ? panelX : 8;

			int y = ( panelY > 8 ) ? panelY : 8;

			int h = ( panelY > 8 ) ? bgH : ( bgH - 8 );

			drawBorder( x, y, 352, h );
		}

		drawLines( firstLine, coinsLeft, contentY, cellX >> 10 );

		boolean showUp = false;

		// The up arrow shows when not on the first page or when scrolled within it.
		if ( pageIndex > 0 || cellX > 0 )
			showUp = true;

		boolean showDown = false;

		if ( pageIndex < pageCount - 1 )
			showDown = true;

		drawScrollArrows( showUp, showDown );

		drawSoftKeys( 35, 36 );
	} // end of drawGameScene()


	/**
	 * Adds n_ particles at a random offset within rx_ and ry_. rx_ and ry_ must be non-zero. Types
	 * 1 and 5 spread the particles evenly over half of the 512-entry table, so n_ must be non-zero
	 * for them. Positions are stored in 12-bit fixed point.
	 */
	private static void spawnParticles( int type_, int n_, int x0_, int y0_, int rx_, int ry_, int startCount_ )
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
				vx = enemyY[(int) ( 0x80 + ( 256 / n_ ) * k )] * 100 >> 12;

				vy = enemyY[(int) ( 0x00 + ( 0x80 ) + ( 256 / n_ ) * k ) & 0x1ff] * 100 >> 12;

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

				vx = enemyY[phase] * 50 >> 12;

				// A startCount_ of 3 makes type 4 start at age 0 with vertical velocity reversed.
				// Otherwise it starts at a random age below 500.
				if ( startCount_ == 3 )
				{
					vy = -( enemyY[phase + 0x80 & 0x1ff] * 50 >> 12 );

					age = 0;
				}
				else
				{
					vy = enemyY[phase + 0x80 & 0x1FF] * 50 >> 12;

					age = nextRandom() % 500;
				}

				frame = 958;
				break;

			case 5:
				vx = enemyY[(int) ( 0x80 + ( 256 / n_ ) * k )] * 100 >> 12;

				vy = enemyY[(int) ( 0x00 + ( 0x80 ) + ( 256 / n_ ) * k ) & 0x1FF] * 100 >> 12;

				frame = 958;
				break;

			default:
				age = 2000;
				break;
			}

			// At most 100 particles are kept, and extra ones are dropped without notice.
			if ( globalFlags < 100 )
			{
				startTimes[globalFlags] = type_;

				particleX[globalFlags] = x << 12;

				particleY[globalFlags] = y << 12;

				particleVX[globalFlags] = vx;

				particleVY[globalFlags] = vy;

				particleAge[globalFlags] = age;

				particleFrame[globalFlags] = frame;

				particleSize[globalFlags] = 0;

				globalFlags++;
			}
		}
	} // end of spawnParticles()


	private static void updateParticles()
	{
		for ( int k = 0; k < globalFlags; k++ )
		{
			particleAge[k] += deltaTime;

			boolean flag = false;

			// For types 2 and 6, particleVX is reused as a frame timer that steps every 2000 / 15
			// = 133 ms. particleVY is reused as a direction flag, so the frame runs 1000 to 1004
			// and back.
			switch ( startTimes[k] )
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

						particleY[k] += ( ( ( ( enemyY[phase] >> 5 ) * deltaTime ) ) >> 3 );

						particleX[k] += ( ( ( ( enemyY[phase] >> 5 ) * deltaTime ) ) >> 4 );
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
				startTimes[k] = 0;

				// move the last particle into the freed slot
				if ( k < globalFlags - 1 )
				{
					startTimes[k] = startTimes[globalFlags - 1];

					particleX[k] = particleX[globalFlags - 1];

					particleY[k] = particleY[globalFlags - 1];

					particleVX[k] = particleVX[globalFlags - 1];

					particleVY[k] = particleVY[globalFlags - 1];

					particleAge[k] = particleAge[globalFlags - 1];

					particleFrame[k] = particleFrame[globalFlags - 1];

					k--;
				}

				globalFlags--;
			}

			isMarkingRevert = true;
		}
	} // end of updateParticles()


	private static void drawParticles()
	{
		for ( int k = 0; k < globalFlags; k++ )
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
		for ( int k = 0; k < globalFlags; k++ )
		{
			if ( startTimes[k] != 6 )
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

} // end of class GameScreen
