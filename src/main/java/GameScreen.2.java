import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{	
	private static boolean firstRun = false;
	private static boolean boardChanged;
	private static boolean hasSounds;
	private static boolean bulletsHot;
	private static byte enemyDir;
	private static int enemiesAlive;
	private static GameScreen instance;
	
	private static int itemCount, screenWidth;
	private static int alpha, bonus, screenHeight;
	private static int[] arrowStates = new int[ 4 ];
		
	private static short[] fontData;
	private static int[] dataSizes;

	private static int clipX;
	private static int clipY;
	private static int cellSize3;
	private static int clipH;
	private static int deltaTime;
	private static int avgFrameTime;

	private static int lastFontTarget = -1;

	private static int cursorX;

	private static int cursorY2;
	private static int currentTime;

	private static boolean isCursorOn;

	private static boolean isPaused;

	private static int lastFontIndex = -1;
	private static Graphics lastFontGraphics = null;
		
	private static int accumulatedTime;
	
	private static int colCount;

	private static boolean timerStopped;

	// Time until which the current sound blocks lower priorities, and its priority
	private static int soundEndTime = 0;
	private static int soundPriority = 0;

	
	// Sounds
	// Per bank: 0 = not requested, 1 = requested, 2 = loaded
	private static byte sheetData[];
	private static Player musicPlayer;
	private static int volume = 100;
	private static Object menuItems[];
	private static boolean soundInitialized = false;
	
	private static int boxDepth;
	
	private static DataInputStream dataStream;
	
	private static int boxH;

	private static String[] labels = new String[ 180 ];

	private static int lastCellY;

	private static boolean dragging;
	private static int pointerY;
	
	private static int pointerX;
	private static boolean pointerChanged = false;
	
	public static boolean paused;
	private static boolean needsRepaint;
	
	private static int lastCellX;
	private static int layoutState;
	private static int[] keyQueue = new int[ 20 ];
	private static boolean[] flags = new boolean[ 20 + 50 + 5 ];
	
	private static byte[] levelData;
	
	private static byte[] objectFlags;

	
	private static int delayTicks = 0;
	
	private static int lives;
	
	private static boolean[] enabled = new boolean[ 20 ];
	
	private static boolean soundOn;
		
	private static boolean inputReceived;
		
	private static boolean busy2;
	
	private static Object lock = new Object();
	
	private static boolean hasCommand;
	
	private static int[] crcTable;
	
	private static int pngSize;
	
	private static byte[] chunkPlte = "PLTE".getBytes(), pngEndTag = "IEND".getBytes(), pngDataTag = "IDAT".getBytes();
		
	private static int colorType;
	
	private static short[][] palettes;
	
	private static byte[] buffer4k = new byte[ 4096 ];
	
	private static byte[] dataBuffer = new byte[ 126146 ];
	
	private static int dataLength;
	
	private static byte[] frameBufferB = new byte[ 126146 ];
	
	private static Image[] frameImages = new Image[ 1403 ];
	private static int[] frameCodes = new int[ 1403 ];
	
	private static Font font = Font.getFont( 64, 1, 16 );
	private static Font mediumFont = Font.getFont( 64, 1, 16 );
	private static Font largeFont = Font.getFont( 64, 1, 16 );
	private static Font smallFont = Font.getFont( 0, 0, 8 );
	private static Graphics graphics;
	
	private static void setVolume( int value )
	{
		if( !soundInitialized ) initSound();
		
		// value is scaled by 100/64 and clamped to 0..100, so 64 maps to full volume; for example
		// 32 gives 50, and 80 gives 125 before clamping to 100.
		int level = ( ( ( value * 100 ) >> 6 ) * 256 ) >> 8;
		if( level > 100 ) level = 100;
		else if( level < 0 ) level = 0;
		
		volume = level;
		
		for( int i = 0; i < 16; ++i )
		{
			if( menuItems[ i ] instanceof Player )
			{
				try
				{
					( ( VolumeControl ) ( ( Player ) menuItems[ i ] ).getControl( "VolumeControl" ) ).setLevel( volume );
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
		sheetData = new byte[ 2 ];
		menuItems = new Object[ 16 ];
		
		for( int i = 0; i < 2; ++i ) sheetData[ i ] = 0;
		
		soundInitialized = true;
	}
	
	private static void loadSounds()
	{
		if( !soundInitialized ) initSound();
		
		for( int bank = 0; bank < 2; ++bank )
		{
			if( sheetData[ bank ] != 1 ) continue;
			
			short first = fontData[ bank + 1680 ];
			short count = fontData[ bank + 1678 ];
			
			openResource( "s", dataSizes[ first + 6 ] );
			System.gc();
			
			for( int i = first; i < first + count; ++i )
			{
				tick( 3, i );
				
				byte type = objectFlags[ i + 1641 ];
				if( type == 0 ) continue;
				
				int size = dataSizes[ i + 64 ];
				short slot = fontData[ i + 1682 ];
				
				try
				{
					byte[] data = new byte[ size ];
					readFully( 0, size, data );
					
					try
					{
						if( type == 0 ) menuItems[ slot ] = null;
						else if( type != 3 ) menuItems[ slot ] = data;
						else
						{
							// Type 3 sounds keep a prefetched player
							menuItems[ slot ] = Manager.createPlayer( new ByteArrayInputStream( data ), getMimeType( type ) );
							( ( Player ) menuItems[ slot ] ).prefetch();
							
							try
							{
								( ( VolumeControl ) ( ( Player ) menuItems[ slot ] ).getControl( "VolumeControl" ) ).setLevel( volume );
							}
							catch( Exception ex ) {}
						}
					}
					catch( Exception ex ) {}
				}
				catch( Exception ex ) {}
			}
			
			// Marks the bank loaded even if single sounds failed to read or create a player.
			sheetData[ bank ] = 2;
		}
	}
	
	private static void requestSound( int bank )
	{
		if( !soundInitialized ) initSound();
		
		// A bank already requested or loaded is not requested again.
		if( sheetData[ bank ] > 0 ) return;
		
		sheetData[ bank ] = 1;
		
		// Loading happens right away only when levelData[0] is nonzero; otherwise the bank stays
		// requested.
		if( levelData[ 0 ] != 0 ) loadSounds();
	}
	
	private static void releaseSounds( int bank )
	{
		if( !soundInitialized ) return;
		
		stopSoundBank( 1 );
		
		// Only bank 1 is stopped and released, whatever bank is passed.
		if( sheetData[ 1 ] == 2 )
		{
			short first = fontData[ 1681 ];
			short count = fontData[ 1679 ];
			
			for( int i = first; i < first + count; ++i )
			{
				byte type = objectFlags[ i + 1641 ];
				if( type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15 )
				{
					short slot = fontData[ i + 1682 ];
					try
					{
						if( menuItems[ slot ] instanceof Player ) ( ( Player ) menuItems[ slot ] ).close();
						menuItems[ slot ] = null;
					}
					catch( Exception ex ) {}
				}
			}
		}
		
		sheetData[ 1 ] = 0;
	}
	
	private static void playSound( int sound, int priority, int loops )
	{
		byte type = objectFlags[ sound + 1641 ];
		
		if( levelData[ 0 ] == 0 || type == 0 ) return;
		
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
		
		short slot = fontData[ sound + 1682 ];
		
		if( type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15 )
		{
			try
			{
				if( menuItems[ slot ] instanceof Player )
				{
					if( loops != 1 )
					{
						try
						{
							( ( Player ) menuItems[ slot ] ).setLoopCount( loops == 0 ? -1 : loops );
						}
						catch( Exception ex ) {}
					}
					
					( ( Player ) menuItems[ slot ] ).setMediaTime( 0L );
					( ( Player ) menuItems[ slot ] ).start();
					return;
				}
				
				// Sounds stored as raw bytes share one music player, so starting one closes
				// whatever it was playing.
				if( musicPlayer != null ) musicPlayer.close();
				
				musicPlayer = Manager.createPlayer( new ByteArrayInputStream( ( byte[] ) menuItems[ slot ] ), getMimeType( type ) );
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
		if( sheetData[ bank ] != 2 ) return;
		
		short first = fontData[ bank + 1680 ];
		short count = fontData[ bank + 1678 ];
		
		for( int i = first; i < first + count; ++i )
		{
			short slot = fontData[ i + 1682 ];
			byte type = objectFlags[ i + 1641 ];
			
			if( soundInitialized && ( type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15 ) )
			{
				// Pushing the end time to the far past lets any priority play next.
				if( type != 3 ) soundEndTime = -2147483647;
				
				try
				{
					if( menuItems[ slot ] instanceof Player ) ( ( Player ) menuItems[ slot ] ).stop();
					else if( musicPlayer != null ) musicPlayer.close();
				}
				catch( Exception ex ) {}
			}
		}
	}
	
	private static void stopAllSounds()
	{
		if( !soundInitialized ) return;
		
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
		// graphics.drawString.
		if( ( style & 0x7f ) >= 3 )
		{
			x -= anchorOffsetX( anchor, stringWidth( style, text ) );
			y -= anchorOffsetY( anchor, getFontHeight( style ) );
		}
		
		if( ( style & 0x2000 ) != 0 ) text = text.toUpperCase();
		if( ( style & 0x4000 ) != 0 ) text = text.toLowerCase();
		
		int face = style & 0x7f;
		
		// setFont is skipped when graphics, colCount and face all match the last call; colCount
		// changes every frame, so the font is set again at least once per frame.
		if( lastFontGraphics != graphics || lastFontTarget != colCount || lastFontIndex != face )
		{
			lastFontGraphics = graphics;
			lastFontTarget = colCount;
			lastFontIndex = face;
			graphics.setFont( getFont( face ) );
		}
		
		if( face >= 3 )
		{
			// Bitmap font: every glyph is drawn as an image frame
			int penX = x;
			for( int i = 0; i < text.length(); ++i )
			{
				int glyph = getGlyphIndex( face, text.charAt( i ) );
				// fontData gives a 1-based frame number per glyph; 0 means the glyph has no image
				// but still advances the pen.
				short frame = fontData[ 1904 + ( fontData[ 1900 + ( face - 3 ) ] + glyph ) ];
				
				if( frame > 0 )
				{
					drawFrame( frame - 1, penX + objectFlags[ 546 + ( fontData[ 20 + ( face - 3 ) ] + glyph ) ], y + objectFlags[ 1092 + ( fontData[ 24 + ( face - 3 ) ] + glyph ) ], 20, 0 );
				}
				
				penX += objectFlags[ fontData[ 16 + ( face - 3 ) ] + glyph ];
			}
			return;
		}
		
		graphics.drawString( text, x, y, anchor );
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
				int glyph = getGlyphIndex( face, text.charAt( i ) );
				width += objectFlags[ fontData[ 16 + ( face - 3 ) ] + glyph ];
			}
			return width;
		}
		
		return getFont( style ).stringWidth( text );
	}
	
	private static Font getFont( int style )
	{
		switch( style & 0x7f )
		{
			case 0: return font;
			case 1: return mediumFont;
			case 2: return largeFont;
			case 16: return smallFont;
			default: return null;
		}
	}
	
	private static int getFontHeight( int style )
	{
		int face = style & 0x7f;
		
		if( face >= 3 ) return objectFlags[ 1638 + ( face - 3 ) ];
		
		switch( face )
		{
			case 0: return font.getHeight();
			case 1: return mediumFont.getHeight();
			case 2: return largeFont.getHeight();
			case 16: return smallFont.getHeight();
			default: return -1;
		}
	}
	
	private static void setClip( int x, int y, int width, int height )
	{
		clipX = x;
		clipY = y;
		cellSize3 = width;
		clipH = height;
		graphics.setClip( clipX, clipY, cellSize3, clipH );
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
		graphics.fillRect( x1, y, x2 - x1, 1 );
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
		colCount = 0;
		alpha = 0;
		deltaTime = 0;
		accumulatedTime = 0;
		timerStopped = false;
		currentTime = ( ( int ) System.currentTimeMillis() ) - bonus;
		
		for( int i = 0; i < 4; ++i ) arrowStates[ i ] = 0;
		
		isPaused = true;
		cursorX = 0;
	}
	
	private static void updateTimer()
	{
		colCount ++;

		// Calculate Delta
		lives = currentTime;
		cursorY2 = ( ( int ) System.currentTimeMillis() ) - bonus;
		int jitter = cursorY2 - lives;

		// Slide Results
		for( int i = 0; i < 3; ++ i ) arrowStates[ i ] = arrowStates[ i + 1 ];
		arrowStates[ 3 ] = cursorY2;

		// Count samples, at most four
		if( alpha < 4 ) ++ alpha;

		// Average the frame time
		if( alpha > 1 ) avgFrameTime = ( cursorY2 - arrowStates[ 4 - alpha ] ) / ( alpha - 1 );
		else avgFrameTime = 0;

		// Figure delta_time
		deltaTime = currentTime;
		currentTime += avgFrameTime;
		// The estimate is advanced by the average frame time, then pulled a quarter of the way
		// toward the real clock, which smooths jitter; for example 100 behind the clock closes by
		// 25.
		currentTime += ( cursorY2 - currentTime ) >> 2;
		deltaTime = currentTime - deltaTime;

		// Force delta into an acceptable range after a clock jump
		if( jitter < -1000 || jitter > 1000 )
		{
			deltaTime = 10;
		}
		if( deltaTime < 0 ) deltaTime = 0;

		// Only accumulates while isCursorOn is set, so this total excludes time spent with it off.
		if( isCursorOn ) accumulatedTime += deltaTime;

		// Toggle the blink flag every 300 ms
		if( currentTime - cursorX > 300 )
		{
			cursorX = currentTime;
			isPaused = !isPaused;
		}
	}
	
	private static void saveOptions()
	{
		byte[] amount = levelData;
		
		GameScreen.writeRecord( "ropt", amount );
	}
	
	public final void sizeChanged( int width, int height )
	{
		GameScreen.screenWidth = width;
		GameScreen.screenHeight = height;
		
		boardChanged = true;
		
		updateLayout();
		
		buildTileTable();

		if( busy2 && ( isCursorOn || !busy2 ) )
		{
			resetState();

			bulletsHot = true;
		}		

		if( !isCursorOn ) refreshMenu();
		
		
		if( hasSounds )
		{
			hasSounds = false;
			
			selectMenuItem( lastCellY );
		}
	}
	
	private static void tick( int section, int value )
	{
		if( !soundOn ) return;
		
		updateTimer();
				
		// If the stored time is ahead of the clock, as after a timer reset, it is moved back so
		// the 200 ms check below fires at once.
		if( enemiesAlive > currentTime ) enemiesAlive = currentTime - 1000;
		
		// At most every 200 ms this waits for a paint and steps enemyDir through 0..6.
		if( ( currentTime - enemiesAlive ) > 200 )
		{
			waitForPaint();
			enemiesAlive = currentTime;

			++ enemyDir;
			if( enemyDir >= 7 ) enemyDir = 0;
		}
		
		boardChanged = true;
	}
		
	public final void hideNotify()
	{
		if( GameScreen.hasCommand && !GameScreen.hasSounds )
		{
			instance.keyPressed( fontData[ 10 ] - 10 );
		}
		
		boardChanged = true;
		stopAllSounds();

		if( isCursorOn && !firstRun ) resetState();
		
		GameScreen.paused = true;
	}

	public final void showNotify()
	{
		GameScreen.resetInput();
		boardChanged = true;
		needsRepaint = true;
		
		if( GameScreen.hasCommand && !GameScreen.hasSounds )
		{
			instance.keyPressed( fontData[ 10 ] - 10 );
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

	private static int[] readIntTable( int sc, int offset, int length, int[] test )
	{
		// Four big-endian bytes form each int, so length should be a multiple of 4; e.g. bytes 00
		// 00 01 02 give 258.
		int[] ret = new int[ length >> 2 ];
		
		byte[] buffer = GameScreen.readBlock( 0, offset, length, ( byte[] ) null );

		for ( int i = 0; i < length; i += 4 )
		{
			ret[ i >> 2 ] = ( ( buffer[ i ] & 0xFF ) << 24 ) + ( ( buffer[ i + 1 ] & 0xFF ) << 16 ) + ( ( buffer[ i + 2 ] & 0xFF ) << 8 ) + ( buffer[ i + 3 ] & 0xFF ); 
		}
		
		return ret;
	}
	
	private static short[] readShortTable( int sc, int offset, int length, short[] test )
	{
		// Arguments other than the block number are not used; this always reads 470 bytes at
		// offset 1620 into 235 big-endian shorts.
		short[] ret = new short[ 235 ];
		
		byte[] buffer = GameScreen.readBlock( 0, 1620, 470, ( byte[] ) null );

		for ( int i = 0; i < 470; i += 2 )
		{
			ret[ i >> 1 ] = ( short ) ( ( ( buffer[ i ] & 0xFF ) << 8 ) + ( buffer[ i + 1 ] & 0xFF ) ); 
		}
		
		return ret;
	}
	
	private static void clearStrings( int lang )
	{
		int index = GameScreen.fontData[ 578 + lang ];
		int t = GameScreen.fontData[ 578 + ( lang + 1 ) ];
		
		// Clears the range fontData[578+lang] up to, but not including, the next language's start.
		for( int i = index; i < t; ++i )
		{
			GameScreen.labels[ i ] = null;
		}
	}
	
	private static void loadStrings( int lang )
	{
		// Strings for a language are loaded once; a non-null first entry means the range is
		// already filled.
		if( GameScreen.labels[ GameScreen.fontData[ 578 + lang ] ] != null ) return;
		
		try
		{
			GameScreen.openResource( "l", GameScreen.dataSizes[ lang ] );
			
			int index = GameScreen.fontData[ 578 + lang ];
			int t = GameScreen.fontData[ 578 + ( lang + 1 ) ];
			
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

	private static String replacePlaceholder( String text, String val, int i )
	{
		String sub = "%" + i;
		
		int pos = text.indexOf( sub );

		if( pos == -1 ) return text;

		// Only the first occurrence of "%i" is replaced, so a repeated placeholder keeps later
		// copies.
		return new StringBuffer().append( text.substring( 0, pos ) ).append( val ).append( text.substring( pos + sub.length(), text.length() ) ).toString();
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
		// itemCount.
		itemCount = boxDepth - y;

		pointerX = x;
		pointerY = y;
		pointerChanged = true;
	}

	public final void pointerPressed( int x, int y )
	{
		pointerX = x;
		pointerY = y;
		boxH = x;
		boxDepth = y;

		pointerChanged = true;

		itemCount = 0;

		// Presses outside the screen update the pointer but are not queued as key 47.
		if( pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight ) return;
		
		keyPressed( 47 );
	}

	public final void pointerReleased( int x, int y )
	{
		pointerX = x;
		pointerY = y;
		pointerChanged = true;

		dragging = false;
		itemCount = 0;

		if( pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight ) return;
		
		keyReleased( 47 );
	}
	
	private static void resetInput()
	{	
		delayTicks = 0;
		for( int i = 0; i < 75; ++i ) flags[ i ] = false;
		pointerX = -1;
		pointerY = -1;

		boxH = -1;
		boxDepth = -1;
	}
	
	public final void keyPressed( int key )
	{
		int repeatingKey;
		lastCellX = ( int ) System.currentTimeMillis();
		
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
		if( delayTicks >= keyQueue.length - 1 )
		{
			resetInput();
		}

		keyQueue[ delayTicks ] = repeatingKey;
		enabled[ delayTicks ] = true;
		++ delayTicks;
	}
}
