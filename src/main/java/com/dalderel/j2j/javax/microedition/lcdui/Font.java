package com.dalderel.j2j.javax.microedition.lcdui;

import com.dalderel.j2j.Core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Raster font read from a resource file. The glyphs sit in one palette image that is re-tinted per
 * draw color. Instances are shared through fontCache by resource path.
 */
public final class Font
{
	//==============================================================================
	// constants
	//==============================================================================

	public static final int STYLE_PLAIN = 0, STYLE_BOLD = 1, STYLE_ITALIC = 2,
		STYLE_UNDERLINED = 4;

	/**
	 * The size and face values use bits apart from the style bits. getFont only recognises exactly
	 * SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
	 */
	public static final int SIZE_MEDIUM = 0, SIZE_SMALL = 8, SIZE_LARGE = 16;

	public static final int FACE_SYSTEM = 0, FACE_MONOSPACE = 32, FACE_PROPORTIONAL = 64;

	/** The predefined static text font [ Font.FONT_STATIC_TEXT ]. */
	public static final int FONT_STATIC_TEXT = 0;

	/** The input text font. [ Font.FONT_INPUT_TEXT ] */
	public static final int FONT_INPUT_TEXT = 1;


	//==============================================================================
	// variables
	//==============================================================================

	private int style, size, height, baseline, paletteIndex, spacing, defaultAdvance;
	private byte[] imageBytes;

	private Image[] images = new Image[7];
	private int[] imageColors = new int[7];
	private int imageCounter;
	private String charMap;
	private byte[] advances;
	private short[] xOffsets, yOffsets;

	private static final Hashtable fontCache = new Hashtable();


	//==============================================================================
	// Font implementation
	//==============================================================================

	/**
	 * Gets an instance of a Font. The returned instance is created for the font
	 * closest matching family, style, and size parameters (specifically, size is
	 * interpreted according to the rules of getSize). If no match can be found,
	 * any font must be substituted. The effective values that match the returned
	 * Font must be available from it using its APIs.
	 */
	public static Font getFont( int face )
	{
		//!!! use face

		return getDefaultFont();
	}

	/**
	 * Gets the default font of the LCDUI Display.
	 */
	public static Font getDefaultFont()
	{
		return loadFont( "m.f", STYLE_PLAIN, SIZE_MEDIUM );
	}

	/**
	 * Gets an instance of a Font. The returned instance is created for the font
	 * closest matching family, style, and size parameters (specifically, size is
	 * interpreted according to the rules of getSize). If no match can be found,
	 * any font must be substituted. The effective values that match the returned
	 * Font must be available from it using its APIs.
	 */
	public static Font getFont( int face, int style, int size )
	{

		Font font;
		// Seven chars fit the longest name: '/', size, 'b', 'i', 'u', '.', 'f'.
		char buf[] = new char[ 7 ];
		int i = 0;

		// Resource name: "/" + size letter + style letters + ".f"
		buf[ i++ ] = '/';

		if (size == SIZE_SMALL)
			buf[ i ] = 's';

		if (size == SIZE_LARGE)
			buf[ i ] = 'l';

		if (size == SIZE_MEDIUM)
			buf[ i ] = 'm';

		// The size position is skipped even when size matches none of the three values.
		i++;

		if( (style & STYLE_BOLD) != 0 )
			buf[ i++ ] = 'b';

		if( (style & STYLE_ITALIC) != 0 )
			buf[ i++ ] = 'i';

		if( (style & STYLE_UNDERLINED) != 0 )
			buf[ i++ ] = 'u';

		buf[ i++ ] = '.';
		buf[ i++ ] = 'f';

		try
		{
			// If this load fails, the default font is used. If that also fails, its
			// IllegalArgumentException leaves this method.
			font = loadFont( new String( buf, 0, i ), style, size );
		}
		catch( Throwable e )
		{
			font = getDefaultFont();
		}

		return font;
	}


	/**
	 * Gets the face of this font. The return value will be one of FACE_MONOSPACE,
	 * FACE_PROPORTIONAL, or FACE_SYSTEM.
	 */
	public final int getFace()
	{
		return FACE_SYSTEM;
	}

	/**
	 * Gets the style of this font. The return value is either the bitwise OR of
	 * one or more of the style constants, e.g. STYLE_BOLD | STYLE_ITALIC, or
	 * STYLE_PLAIN.
	 */
	public final int getStyle()
	{
		return style;
	}

	/**
	 * Gets the size of this font. The return value will be one of SIZE_LARGE,
	 * SIZE_MEDIUM, or SIZE_SMALL. Size is interpreted relative to the platform
	 * default font for the Display. For example, using SIZE_LARGE for headings
	 * can increase the chances that the Font will have a distinct appearance.
	 */
	public final int getSize()
	{
		return size;
	}

	/**
	 * Tests whether this font's style includes the STYLE_BOLD attribute.
	 */
	public final boolean isBold()
	{
		if( (style & STYLE_BOLD) != 0 )
			return true;

		return false;
	}

	/**
	 * Tests whether this font's style includes the STYLE_ITALIC attribute.
	 */
	public final boolean isItalic()
	{
		if( (style & STYLE_ITALIC) != 0 )
			return true;

		return false;
	}

	/**
	 * Tests whether this font's style includes the STYLE_PLAIN attribute. i.e.,
	 * that the font is plain.
	 */
	public final boolean isPlain()
	{
		if( style == STYLE_PLAIN )
			return true;

		return false;
	}

	/**
	 * Tests whether this font's style includes the STYLE_UNDERLINED attribute.
	 */
	public final boolean isUnderlined()
	{
		if( (style & STYLE_UNDERLINED) != 0 )
			return true;

		return false;
	}

	/**
	 * Gets the standard height of a line of text in this font. This value includes
	 * sufficient spacing to ensure that strings drawn in the same font and consecutive
	 * lines will be vertically separated according to the designer of the font.
	 */
	public final int getHeight()
	{
		// The line height adds one pixel below the glyph rows. Drawing uses the raw height.
		return height + 1;
	}

	/**
	 * Returns the distance in pixels from the top of the text to the text's baseline.
	 * Note that the height of a Font may not be equal to (ascent + descent). Lower
	 * case letters in a font may extend above the font's "ascent," and the bottoms
	 * of letters such as 'y' and 'g' may extend below the font's "descent."
	 * Note that this value is defined only for text rendered according to LATIN-1
	 * writing system conventions and may not be defined for other writing systems.
	 */
	public final int getBaselinePosition()
	{
		return baseline;
	}

	/**
	 * Gets the advance width of the specified character in this Font.
	 */
	public final int charWidth( char ch )
	{
		return glyphWidth( ch ) + spacing;
	}

	/** Returns the total width of the given characters in pixels, including
	 * the spacing after each character.
	 */
	private int textWidth( char []chars, int offset, int len )
	{
		int totalWidth = 0, max = offset + len;
		for( int i = offset ; i < max; i++ )
			totalWidth += glyphWidth( chars[ i ] );

		// Spacing follows every character, including the last. For example, advances 5 and 6 with
		// spacing 1 give 13.
		return totalWidth + len*spacing;
	}

	/**
	 * Gets the total advance width for showing the specified array of characters
	 * in this Font.
	 */
	public final int charsWidth( char[] buf, int offset, int len )
	{

		return textWidth( buf, offset, len );
	}

	/**
	 * Gets the total advance width for showing the specified String in this Font.
	 */
	public final int stringWidth( String str )
	{
		char[] buf = str.toCharArray();
		return textWidth( buf, 0, buf.length );
	}

	/**
	 * Gets the total advance width for showing the specified substring in this Font.
	 */
	public final int substringWidth( String str, int offset, int len )
	{

		return textWidth( str.toCharArray(), offset, len );
	}


	//==============================================================================
	// private internals
	//==============================================================================

	private Font( String fname, int fstyle, int fsize )
	throws IOException
	{
		InputStream fis;
		if( (fis = Core.getResourceAsStream( fname )) == null )
			throw new IOException();
		try
		{
			DataInputStream dis = new DataInputStream( fis );
			style = fstyle;
			size = fsize;
			// Fields are read in file order: four signed bytes, the palette index, the sheet
			// width, the UTF character list, one skipped short, one advance byte per character,
			// then the image length and bytes.
			height = dis.readByte();
			baseline = dis.readByte();
			spacing = dis.readByte();
			defaultAdvance = dis.readByte();
			paletteIndex = dis.readShort();

			// Width of the glyph sheet; glyphs wrap to a new row beyond it.
			short maxwidth = dis.readShort();

			// Get the list of supported characters.
			String str = dis.readUTF();
			int count = str.length();
			dis.readShort();   // unused

			charMap = str;
			advances = new byte[ count ];
			dis.readFully( advances );
			xOffsets = new short[ count ];
			yOffsets = new short[ count ];
			// Glyphs are packed left to right in charMap order, and a glyph that would pass
			// maxwidth starts a new row height pixels lower. For example, with maxwidth 20 and
			// advances 8, 8, 8 the offsets are (0,0), (8,0), (0,height). The sheet image must be
			// laid out the same way.
			for( int i = 0, startX = 0, startY = 0; i < count; i++ )
			{
				int width = advances[ i ];
				if( startX + width > maxwidth )
				{
					startX = 0;
					startY += height;
				}
				xOffsets[ i ] = (short) startX;
				yOffsets[ i ] = (short) startY;
				startX += width;
			}

			// The length is a signed short, so the image data must be under 32768 bytes.
			byte[] fdata = new byte[dis.readShort()];
			dis.readFully( fdata );
			imageBytes = fdata;
		}
		finally
		{
			fis.close();
		}

		// -1 marks an empty color slot. getImage masks colors to 24 bits, so no real color can
		// equal it.
		for( int i = 0; i < 7; i++ )
			imageColors[ i ] = -1;
	}

	private static Font loadFont( String path, int style, int size )
	{
		// The key is the path alone, so the style and size of the first load stay with that path.
		// "m.f" and "/m.f" are separate entries.
		Font font = (Font) fontCache.get( path );
		if( font == null )
		{
			try
			{
				font = new Font( path, style, size );
				// Failed loads are not cached, so a missing file is tried again on every call.
				fontCache.put( path, font );
			}
			catch( Throwable e )
			{
			}
		}
		if( font == null )
			throw new IllegalArgumentException( "Raster font not found: " + path );

		return font;
	}


	private int glyphWidth( char ch )
	{
		int index = charMap.indexOf( ch );
		// Characters not in charMap measure as defaultAdvance. If a character repeats, its first
		// entry wins.
		return index == -1 ? defaultAdvance : advances[ index ];
	}

	/**
	 * Keeps up to 7 tinted sheets, one per color. It is synchronized because the slot arrays, the
	 * counter and the shared imageBytes are all changed here.
	 */
	private synchronized Image getImage( int color )
	{
		color &= 0x00ffffff;
		int n = -1;
		// The whole table is scanned for a match before a slot is picked. When several slots are
		// empty, the highest one is used.
		for( int i = 0; i < 7; i++ )
		{
			if( color == imageColors[ i ] )
				return images[ i ];
			if( imageColors[ i ] == -1 )
				n = i;
		}
		// With every slot taken, slots are reused in turn: 0, 1, ... 6, 0.
		if( n == -1 )
			n = imageCounter++ % 7;
		// imageBytes is passed with the color before decoding, so the decode must come after this
		// call.
		Core.replacePNGpallete( imageBytes, this.paletteIndex, color );
		images[ n ] = Image.createImage( imageBytes, 0, imageBytes.length );
		imageColors[ n ] = color;
		return images[ n ];
	}

	private static int alignOffset( int align, int regionWidth )
	{
		int xOffset = 0;
		if( (align & Graphics.RIGHT) != 0 )
			xOffset = regionWidth;
		// HCENTER is tested after RIGHT, so it wins when both are set. Width 13 centers at 6.
		if( (align & Graphics.HCENTER) != 0 )
			xOffset = regionWidth >> 1;
		return xOffset;
	}

	private final int verticalOffset( int anchor )
	{
		int offset = 0;
		if( (anchor & Graphics.BOTTOM) != 0 )
			offset = getHeight();
		if( (anchor & Graphics.VCENTER) != 0 )
			offset = getHeight() >> 1;
		// Precedence is BASELINE, then VCENTER, then BOTTOM. TOP or no vertical bit gives 0.
		if( (anchor & Graphics.BASELINE) != 0 )
			offset = getBaselinePosition();
		return offset;
	}

	/**
	 * Renders the specified character onto the graphics context of the current
	 * Display.
	 */
	public final void drawChar( Graphics g, char ch, int x, int y, int anchor )
	{
		int index = charMap.indexOf( ch );
		if( index == -1 )
			return;
		// This aligns on the bare advance without spacing, while charWidth adds spacing. A
		// character not in charMap draws nothing.
		x -= alignOffset( anchor, advances[ index ] );
		y -= verticalOffset( anchor );
		// The anchor is already applied above, so the region is always drawn from its top-left.
		g.drawRegion( getImage( g.getColor() ), xOffsets[ index ], yOffsets[ index ], advances[ index ], height, 0, x, y, Graphics.TOP | Graphics.LEFT );
	}


	private void drawCharArray( Graphics g, char[] chars, int offset, int len, int x, int y, int anchor )
	{

		int totalWidth = charsWidth( chars, offset, len );
		y -= verticalOffset( anchor );
		x -= alignOffset( anchor, totalWidth );
		Image image = getImage( g.getColor() );
		for( ; len-- > 0; )
		{
			char ch = chars[ offset++ ];
			int index = charMap.indexOf( ch );
			if( index != -1 )
			{
				g.drawRegion( image, xOffsets[ index ], yOffsets[ index ], advances[ index ], height, 0, x, y, Graphics.TOP | Graphics.LEFT );
				x += advances[ index ];
			}
			else
				x += defaultAdvance;

			x += spacing;
		}
	}


	/**
	 * Renders the specified array of characters onto the graphics context of the
	 * current Display.
	 */
	public final void drawChars( Graphics g, char[] data, int offset, int len, int x, int y, int anchor )
	{
		drawCharArray( g, data, offset, len, x, y, anchor );
	}

	/**
	 * Renders the specified String onto the graphics context of the current Display.
	 */
	public final void drawString( Graphics g, String str, int x, int y, int anchor )
	{
		char[] buf = str.toCharArray();

		drawCharArray( g, buf, 0, buf.length, x, y, anchor );
	}

	/**
	 * Renders the specified substring onto the graphics context of the current Display.
	 */
	public final void drawSubstring( Graphics g, String str, int offset, int len, int x, int y, int anchor )
	{
		drawCharArray( g, str.toCharArray(), offset, len, x, y, anchor );
	}
}
