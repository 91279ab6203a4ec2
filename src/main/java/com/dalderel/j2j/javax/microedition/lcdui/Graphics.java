package com.dalderel.j2j.javax.microedition.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Graphics context that forwards drawing operations to the native graphics
 * object and renders text with the raster fonts of {@link Font}.
 */
public final class Graphics
{
	//==============================================================================
	// constants
	//==============================================================================

	/** The HCENTER constant may be used to center text horizontally
	 *  or to center images within a specified region.
	 */
	public static final int	HCENTER	= 1 /*0x0001*/;

	/** The VCENTER constant may be used to center text vertically
	 *  or to center images within a specified region.
	 */
	public static final int	VCENTER	= 2 /*0x0002*/;

	/** The LEFT constant may be used to align text or images to be left justified. */
	public static final int	LEFT	= 4 /*0x0004*/;

	/** The RIGHT constant may be used to align text or images to be right justified. */
	public static final int	RIGHT	= 8 /*0x0008*/;

	/** The TOP constant may be used to align text or images to be top justified. */
	public static final int	TOP	= 16 /*0x0010*/;

	/** The BOTTOM constant may be used to align text or images to be bottom justified. */
	public static final int	BOTTOM = 32 /*0x0020*/;

	/** The BASELINE constant may be used to align text relative to its baseline. */
	public static final int	BASELINE = 64 /*0x0040*/;

	/**< SOLID style causes drawn lines to appear solid. */
	public static final int	SOLID = 0 /*0*/;

	/**< DOTTED style causes drawn lines to appear as a series of dots. */
	public static final int	DOTTED = 1 /*1*/;


	//==============================================================================
	// variables
	//==============================================================================

	final public javax.microedition.lcdui.Graphics nativeGraphics;
	private Font font;
	/**
	 * There is one save slot, so saves do not nest. A second _saveClip overwrites the first.
	 */
	private final int[] savedClip = new int[ 4 ];

	public final javax.microedition.lcdui.Graphics getNativeGraphics()
	{
		return nativeGraphics;
	}

	/**
	 * The argument is not checked. With null, every forwarding method throws NullPointerException.
	 */
	public Graphics( javax.microedition.lcdui.Graphics nativeGraphics )
	{
		this.nativeGraphics = nativeGraphics;
	}

	//==============================================================================
	// Graphics implementation
	//==============================================================================

	/**
	 * The coordinate system of a Graphics object is translated by the
	 * x and y values given in the arguments to this method.
	 */
	public final void translate( int x, int y )
	{
		// Translation lives only in the native object. Font's drawRegion calls go through it, so
		// text uses translated coordinates too.
		nativeGraphics.translate( x, y );
	}

	/**
	 * Gets the current X coordinate of the Graphics translation.
	 */
	public final int getTranslateX()
	{
		return nativeGraphics.getTranslateX();
	}

	/**
	 * Gets the current Y coordinate of the Graphics translation.
	 */
	public final int getTranslateY()
	{
		return nativeGraphics.getTranslateY();
	}

	/**
	 * Returns an 0x00RRGGBB int representing the current color.
	 */
	public final int getColor()
	{
		// Font masks this to 24 bits and uses it as the key for its tinted glyph sheets.
		return nativeGraphics.getColor();
	}

	/**
	 * Returns the red component of the current color.
	 */
	public final int getRedComponent()
	{
		return nativeGraphics.getRedComponent();
	}

	/**
	 * Returns the green component of the current color.
	 */
	public final int getGreenComponent()
	{
		return nativeGraphics.getGreenComponent();
	}

	/**
	 * Returns the blue component of the current color.
	 */
	public final int getBlueComponent()
	{
		return nativeGraphics.getBlueComponent();
	}

	/**
	 * Returns the current grayscale value of the color being used for rendering
	 * operations.
	 */
	public final int getGrayScale()
	{
		return nativeGraphics.getGrayScale();
	}

	/**
	 * Sets the current color to the specified RGB values. All subsequent rendering
	 * operations will use this specified color.
	 */
	public final void setColor( int red, int green, int blue )
	{
		nativeGraphics.setColor( red, green, blue );
	}

	/**
	 * Sets the current color to the specified color specified in 0x00RRGGBB format.
	 */
	public final void setColor( int rgb )
	{
		// No color is kept here. Font reads it back through getColor, so changes made directly on
		// the public nativeGraphics field are seen too.
		nativeGraphics.setColor( rgb );
	}

	/**
	 * Sets the current grayscale to be used for rendering operations.
	 */
	public final void setGrayScale( int value )
	{
		// The red, green, and blue components are set to the grayscale value.
		nativeGraphics.setGrayScale( value );
	}

	/**
	 * Gets the current font being used for text rendering operations in this
	 * graphics context.
	 */
	public final Font getFont()
	{
		// The default font is loaded on first use, not in the constructor. A missing default font
		// resource raises IllegalArgumentException from here.
		if( font == null )
			font = Font.getDefaultFont();

		return font;
	}

	/**
	 * Sets the Stroke style used for drawing lines and outlines for geometrical
	 * figures.
	 */
	public final void setStrokeStyle( int style )
	{
		nativeGraphics.setStrokeStyle( style );
	}

	/**
	 * Returns the current Stroke style used for drawing operations.
	 */
	public final int getStrokeStyle()
	{
		return nativeGraphics.getStrokeStyle();
	}

	/**
	 * Sets the font to be used for text rendering operations. A null font
	 * selects the default font.
	 */
	public final void setFont( Font font )
	{
		// Null is resolved at once, so the font field is never null after a setFont call.
		if( font == null )
			font = Font.getDefaultFont();
		this.font = font;
	}

	/**
	 * Returns the current X offset of the clip rectangle.
	 */
	public final int getClipX()
	{
		return nativeGraphics.getClipX();
	}

	/**
	 * Returns the current Y offset of the clip rectangle.
	 */
	public final int getClipY()
	{
		return nativeGraphics.getClipY();
	}

	/**
	 * Returns the current width of the clip rectangle.
	 */
	public final int getClipWidth()
	{
		return nativeGraphics.getClipWidth();
	}

	/**
	 * Returns the current height of the clip rectangle.
	 */
	public final int getClipHeight()
	{
		return nativeGraphics.getClipHeight();
	}

	/**
	 * Intersects the current clip with the specified rectangle.
	 */
	public final void clipRect( int x, int y, int width, int height )
	{
		nativeGraphics.clipRect( x, y, width, height );
	}

	/**
	 * Sets the current clip to the rectangle specified by the given coordinates.
	 */
	public final void setClip( int x, int y, int width, int height )
	{
		nativeGraphics.setClip( x, y, width, height );
	}

	/**
	 * Draws a line from the point specified by the first coordinate pair to the
	 * point specified by the second. The line is drawn in the current color of the
	 * Graphics object.
	 */
	public final void drawLine( int x1, int y1, int x2, int y2 )
	{
		nativeGraphics.drawLine( x1, y1, x2, y2 );
	}

	/**
	 * Fills the specified rectangle with the current color.
	 */
	public final void fillRect( int x, int y, int width, int height )
	{
		nativeGraphics.fillRect( x, y, width, height );
	}

	/**
	 * Draws the outline of the specified rectangle using the current color and
	 * stroke style.
	 */
	public final void drawRect( int x, int y, int width, int height )
	{
		nativeGraphics.drawRect( x, y, width, height );
	}

	/**
	 * Draws the outline of the specified rounded corner rectangle using the
	 * current color and stroke style.
	 */
	public final void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
	{
		nativeGraphics.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
	}

	/**
	 * Fills the specified rounded corner rectangle with the current color.
	 */
	public final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
	{
		nativeGraphics.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
	}

	/**
	 * Fills the specified arc's interior with the current color.
	 */
	public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		nativeGraphics.fillArc( x, y, width, height, startAngle, arcAngle );
	}

	/**
	 * Draws the specified arc's outline with the current color.
	 */
	public final void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		nativeGraphics.drawArc( x, y, width, height, startAngle, arcAngle );
	}

	/**
	 * Renders the specified String using the current color and font of the
	 * Graphics context.
	 */
	public final void drawString( String str, int x, int y, int anchor )
	{
		// Text never uses the native drawString. It goes through the raster Font with this
		// wrapper, so native font settings have no effect and the glyph color is the native color
		// at draw time.
		getFont().drawString( this, str, x, y, anchor );
	}

	/**
	 * Renders the specified substring using the current color and font.
	 */
	public final void drawSubstring( String str, int offset, int len, int x, int y, int anchor )
	{
		getFont().drawSubstring( this, str, offset, len, x, y, anchor );
	}

	/**
	 * Renders the specified character using the current color and font.
	 */
	public final void drawChar( char character, int x, int y, int anchor )
	{
		getFont().drawChar( this, character, x, y, anchor );
	}

	/**
	 * Renders the specified characters using the current color and font.
	 */
	public final void drawChars( char c[], int offset, int len, int x, int y, int anchor )
	{
		getFont().drawChars( this, c, offset, len, x, y, anchor );
	}

	/**
	 * Draws an Image using the current <a href="#setClip(int, int, int, int)">clip</a>,
	 * <a href="#translate(int, int)">translation</a>, and <a href="#setGrayScale(int)">grayscale</a>.
	 */
	public final void drawImage( Image img, int x, int y, int anchor )
	{
		nativeGraphics.drawImage( img, x, y, anchor );
	}

	/**
	 * Copy a region of the specified image to this graphics destination.
	 */
	public final void drawRegion( Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor )
	{
		// The anchor is passed on unchanged, so this class's anchor constants must equal the
		// native ones. Font relies on TOP | LEFT meaning the same here.
		nativeGraphics.drawRegion( src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor );
	}

	/**
	 * Copy the source area on this graphics destination to the specified
	 * destination, clipping to the current clip and limiting the result to
	 * lie within the graphics destination image bounds.
	 */
	public final void copyArea( int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor )
	{
		nativeGraphics.copyArea( x_src, y_src, width, height, x_dest, y_dest, anchor );
	}

	/**
	 * Fills a triangle with the current color.
	 */
	public final void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		nativeGraphics.fillTriangle( x1, y1, x2, y2, x3, y3 );
	}

	/**
	 * Renders an RGB image within the specified region of the graphics context.
	 * The pixel data is stored in an array of integers in 0xAARRGGBB format.
	 * If the processAlpha flag is true, the high-order byte specifies opacity;
	 * otherwise all pixels are treated as fully opaque.
	 */
	public final void drawRGB( int[] rgbData, int rgbOffset, int scanlength, int x, int y, int width, int height, boolean processAlpha )
	{
		nativeGraphics.drawRGB( rgbData, rgbOffset, scanlength, x, y, width, height, processAlpha );
	}

	/**
	 * Returns the closest available color of the Graphics context which matches
	 * the specified color.
	 */
	public final int getDisplayColor( int color )
	{
		return nativeGraphics.getDisplayColor( color );
	}


	//==============================================================================
	// public utility functions
	//==============================================================================

	/**
	 * Returns the current clip rectangle.
	 * @return a 4-element array containing clip bounds info.
	 */
	public final int[] getClip()
	{
		// The order x, y, width, height matches setClip(int[]). A new array is returned each call,
		// so callers may keep it.
		return new int[]{getClipX(), getClipY(), getClipWidth(), getClipHeight()};
	}

	/**
	 * Sets the current clip rectangle using a 4-element array,
	 * as per {@link #getClip()}.
	 */
	public final void setClip( int[] clip )
	{
		// Needs at least four elements; further elements are ignored.
		setClip( clip[ 0 ], clip[ 1 ], clip[ 2 ], clip[ 3 ] );
	}

	//==============================================================================
	// internal utility functions
	//==============================================================================

	public final void _saveClip()
	{
		// Reads the native clip, so it also captures clips set directly on nativeGraphics.
		savedClip[ 0 ] = getClipX();
		savedClip[ 1 ] = getClipY();
		savedClip[ 2 ] = getClipWidth();
		savedClip[ 3 ] = getClipHeight();
	}

	public final void _restoreClip()
	{
		// Before any _saveClip, this sets a zero-size clip at 0,0, and nothing is drawn.
		setClip( savedClip );
	}
}
