/*
 * Draws the game's screen on a full-screen canvas and manages its images, text and a loading
 * animation. Callers work either in screen pixels or in virtual units, where 65536 spans the
 * 176-pixel width. The *Virtual methods convert with convertToBuild or convertToVirtual and then
 * call their pixel versions. Images live in a 64-slot table addressed by index, filled from PNG
 * files by RFM_ILoad or from palette-indexed bytes by RFM_ILoadRAW. Renderer_initClass must run
 * before drawing, since it sets theApp, game and gameCanvasGraphics, and RFM_Open must run before
 * any text or measurement call because it creates the font. Frames are drawn into the canvas
 * buffer and shown by Renderer_Render.
 */
import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.lcdui.Font;
import com.dalderel.j2j.javax.microedition.lcdui.Graphics;
import com.dalderel.j2j.javax.microedition.lcdui.game.GameCanvas;

import javax.microedition.lcdui.Image;

public final class Renderer extends GameCanvas implements Runnable
{
    /**
     * Colour indices into colorTable, used by drawStringWithOutline and Renderer_DrawChar;
     * NUM_COLOURS is the exclusive upper bound.
     */
    public static final int WHITE = 0;
    public static final int RED = 1;
    public static final int BLUE = 2;
    public static final int GREEN = 3;
    public static final int GRAY = 4;
    public static final int BROWN = 5;
    public static final int YELLOW = 6;
    public static final int BLACK = 7;
    
    public static final int NUM_COLOURS = 8;
    
    public static final int[] colorTable = { 0x00FFFFFF, 0x00FF0000, 0x000000FF,
                                             0x0000FF00, 0x007f7f7f, 0x009f9f00,
                                             0x00FFFF00, 0x00000000 };
    
    public CompassMIDlet theApp;
    
    /**
     * An RGB value passed straight to setColor by Renderer_ClearScreen, not a colorTable index.
     */
    public int bgColor = 0;
    
    /** Scene display size */
    public static final int B_W = 176;
    /**
     * Not final: Renderer_translateScene switches it between 160 (letterbox) and the full 220, and
     * clipping, clearing and text alignment all follow the current value.
     */
    public static int B_H = 220;
    
    /** 
     * Base power of 2 for conversion to/from integer window
     * dimensions and virtual dimensions.
     */
    public static final int V_W = (1 << 16);
    public static final int V_SHIFT = 16;
    /**
     * Virtual height: (220 << 16) / 176 = 81920 at start, recomputed by Renderer_translateScene.
     */
    public static int V_H = (B_H << V_SHIFT) / B_W;
    
    /** Scene display border (width on each side) */
    public static final int BORDER = 4;
    
    /** Borders in virtual dimensions */
    public static final int virtualPixelWidth = 372;
    
    public static final int virtualScreenWidth = 1 << V_SHIFT;
    
    /** Border in virtual dimensions */
    public static final int virtualBorder = (BORDER * virtualScreenWidth / B_W);
    
    public Graphics gameCanvasGraphics;
    public Image pImage;
    
    public GameClass game;
    /**
     * Declared after B_H, so static initialisation captures the starting 220 here; it keeps the
     * full height after B_H changes, and the letterbox offsets are derived from it.
     */
    public static final int B_H_TEMP = B_H;
    /**
     * 65536 * 220 / 176 = 81920 until Renderer_translateScene reassigns it.
     */
    public static int virtualScreenHeight = (V_W * B_H_TEMP / B_W);
    public int physicalScreenWidth;
    
    public Renderer(boolean suppressKeyEvents)
    {
        super(suppressKeyEvents);
        setFullScreenMode(true);
    }
    
    /**
     * Order matters: theApp must be stored before setDisplay uses it, and setDisplay blocks until
     * the canvas is shown before the Graphics used by every drawing method is taken.
     */
    public final void Renderer_initClass(CompassMIDlet theApp)
    {
        this.theApp = theApp;
        this.game = this.theApp.game;
        this.setDisplay();
        gameCanvasGraphics = getGraphics();
        game = theApp.game;
    }
    
    
    /**
     * Letterbox sets B_H to 160 and moves the origin down by (220 - 160) / 2 = 30, centring the
     * scene; the other mode restores 220 and moves it up by 30. When calls alternate between the
     * modes, the +30 and -30 translations cancel.
     */
    public final void Renderer_translateScene(boolean letterbox)
    {
        if (letterbox)
        {
            B_H = 160;
            gameCanvasGraphics.translate(0, (B_H_TEMP - B_H) >> 1);
        }
        else
        {
            B_H = B_H_TEMP;
            gameCanvasGraphics.translate(0, -((B_H_TEMP - 160) >> 1));
        }
        
        // With B_H = 160 this gives 65536 * 160 / 176 = 59578.
        V_H = (V_W * B_H / B_W);
        virtualScreenHeight = (V_W * B_H / B_W);
    }
    
    /**
     * Paints black bars above and below the central 160 rows over the full-height canvas: rows
     * 0-29 and 190-219 for 220. For an odd full height, the bottom bar gets one extra row so that
     * the bars reach the last row.
     */
    public final void Renderer_drawIngameBackground()
    {
        gameCanvasGraphics.setColor(0x00000000);
        gameCanvasGraphics.setClip(0, 0, B_W, B_H_TEMP);
        gameCanvasGraphics.fillRect(0, 0, B_W, (B_H_TEMP - 160) >> 1);
        if (B_H_TEMP % 2 != 0)
            gameCanvasGraphics.fillRect(0, ((B_H_TEMP - 160) >> 1) + 160, B_W, ((B_H_TEMP - 160) >> 1) + 1);
        else
            gameCanvasGraphics.fillRect(0, ((B_H_TEMP - 160) >> 1) + 160, B_W, (B_H_TEMP - 160) >> 1);
    }
    
    
    
    /**
     * Blanks a 30x20 box at (0, 40) before writing "x,y" into it, so each call replaces the
     * previous text.
     */
    public final void RenderPlayerPosition(int x, int y)
    {
        gameCanvasGraphics.setClip(0, 0, B_W, B_H);
        gameCanvasGraphics.setColor(0x00000000);
        gameCanvasGraphics.fillRect(0, 40, 30, 20);
        
        gameCanvasGraphics.setColor(0x00FFFFFF); // white
        gameCanvasGraphics.drawString("" + x + "," + y, 0, 42, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Needs theApp already set. Polls isShown every 50 ms and returns only once the canvas is
     * shown, with no time limit; anything thrown by sleep is ignored.
     */
    public final void setDisplay()
    {
        Core.getDisplay(theApp);
        Core.setCurrent(this);
        while (!isShown())
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Throwable t)
            {
                
            }
        }
    }
    
    public final void Renderer_DrawClippedIndexedBmp(int tex, int x, int y, int width, int height, int srcX, int srcY, boolean bFlipTexture)
    {
        // NOTE: direct usage of physical dimensions here w/o int conversion
        int clipX = x;
        int clipY = y;
        int clipW = width;
        int clipH = height;
        
        // Index 0 means no image: RFM_IFindSlot never hands out slot 0.
        if (tex == 0)
        {
            return;
        }
        
        // Skips the draw only when the rectangle lies entirely outside the screen; partly visible
        // regions are drawn and left to the Graphics clip.
        if ((clipX + clipW < 0) || (clipX >= B_W) || (clipY + clipH < 0) || (clipY >= B_H))
        {
            return;
        }
        
        // 2 mirrors the region horizontally, 0 leaves it untransformed
        int transform = (bFlipTexture ? 2 : 0);
        gameCanvasGraphics.drawRegion(RFIimage[tex], srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void Renderer_DrawBmp(int index, int x, int y)
    {
        gameCanvasGraphics.drawImage(RFIimage[index], x, y, 0);
    }
    
    public final void Renderer_DrawBmpVirtual(int index, int x, int y)
    {
        // x and y are virtual and are rounded to the nearest pixel.
        gameCanvasGraphics.drawImage(RFIimage[index], convertToBuild(x), convertToBuild(y), 0);
    }
    
    public final void drawImage(Image img, int x, int y, int anchor)
    {
        gameCanvasGraphics.drawImage(img, x, y, anchor);
    }
    
    public final void drawRegion(int index, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        gameCanvasGraphics.drawRegion(RFIimage[index], srcX, srcY, width, height, transform, x, y, anchor);
    }
    
    // Drawing HUD text with colours.
    public final void Renderer_DrawText(String str, int alignment, int colour, int x, int y)
    {
        Renderer_GetStringWidth(str);
        
        // Flags combine. XC is tested after XR and so overrides it, and the vertical tests run YC,
        // YB, YSB in turn, so the last flag set wins. XR places the text's right edge on the
        // screen's right edge.
        if ((alignment & Renderer.RTA_XR) != 0)
        {
            x = B_W - Renderer_GetStringWidth(str);
        }
        if ((alignment & Renderer.RTA_XC) != 0)
        {
            // -1 makes drawStringWithOutline centre the text horizontally
            x = -1;
        }
        // YC treats y as an input: with B_H 220, y = 0 gives 110 and y = 20 gives 100.
        if ((alignment & Renderer.RTA_YC) != 0)
        {
            y = (B_H - y) >> 1;
        }
        if ((alignment & Renderer.RTA_YB) != 0)
        {
            // With a 12-pixel font this is 220 - 18 = 202; RTA_YSB below gives 220 - 24 = 196.
            y = B_H - Renderer_GetFontHeight()*3/2;
        }
        if ((alignment & Renderer.RTA_YSB) != 0)
        {
            y = B_H - (Renderer_GetFontHeight()*2);
        }
        
        drawStringWithOutline(str, x, y, gameCanvasGraphics, colour);
    }
    
    public final void Renderer_DrawTextVirtual(String str, int alignment, int colour, int x, int y)
    {
        Renderer_DrawText(str, alignment, colour, convertToBuild(x), convertToBuild(y));
    }
    
    /**
     * Packs width into the high 16 bits and virtual height into the low 16. For example, a
     * 12-pixel font is 4468 virtual units, so three lines give 13404. A single line reports the
     * string's virtual width; several lines report maxWidth as passed. The masks truncate values
     * above 0xFFFF.
     */
    public final int Renderer_CalcTextWH(String str, int maxWidth)
    {
        int fontHeight = Renderer_GetFontHeightVirtual();
        
        int newLines = 0;
        int newHeight = 0;
        int newWidth = 0;

        // Splits into the shared outputStrings buffer, overwriting what a previous call left
        // there.
        newLines = createSplitStrings(str, outputStrings, maxWidth);

        if (newLines > 1)
        {
            newHeight = (fontHeight * newLines);
            newWidth = maxWidth;
        }
        else
        {
            newHeight = fontHeight;
            newWidth = Renderer_GetStringLength(str);
        }

        return ((newWidth << 16) & 0xFFFF0000) | (newHeight & 0xFFFF);
    }
    
    public final int Renderer_GetSpriteWidthVirtual(int index)
    {
        return convertToVirtual(RFIimage[index].getWidth());
    }
    
    public final int Renderer_GetSpriteHeightVirtual(int index)
    {
        return convertToVirtual(RFIimage[index].getHeight());
    }
    
    public final int Renderer_GetSpriteWidth(int index)
    {
        return RFIimage[index].getWidth();
    }
    
    public final int Renderer_GetSpriteHeight(int index)
    {
        return RFIimage[index].getHeight();
    }
    
    /**
     * Alignment flags for Renderer_DrawText. The X and Y groups use separate bits and can be ORed,
     * e.g. RTA_YC | RTA_XC centres on both axes. RTA_X and RTA_Y are zero, meaning the given
     * coordinate is kept.
     */
    public static final int RTA_X = 0;
    public static final int RTA_XC = 1;
    public static final int RTA_XR = 2;
    public static final int RTA_Y = 0;
    public static final int RTA_YC = 4;
    public static final int RTA_YB = 8;
    public static final int RTA_YSB = 16;
    
    public static final int RF_IIMAGE = 0;
    public static final int RF_RESID = 1;
    /**
     * Size of the image table; only slots 1 to 63 are ever handed out.
     */
    public static final int RF_IMAX = 64;
    
    public Image[] RFIimage = new Image[RF_IMAX];
    public int LoadedNotification;
    /**
     * Holds the image built by create until RFM_ILoadRAW moves it into the table.
     */
    public Image loadedSprite;
    /**
     * Shared 20-line buffer filled by Renderer_CalcTextWH.
     */
    public String[] outputStrings = new String[20];
    
    /**
     * Clears every slot and creates the font.
     */
    public final void RFM_Open()
    {
        RFM_IEmptyLib();
        Renderer_FontOpen();
    }
    
    public final int RFM_ILoad(String fileName)
    {
        Image Img = loadImage(fileName);
        // When all slots are taken this is 0xFFFF, and the store below throws
        // ArrayIndexOutOfBoundsException.
        int index = RFM_IFindSlot();
        RFIimage[index] = Img;
        return index;
    }
    
    public final int RFM_ILoadRAW(int sX, int sY, int colors, byte[] data, byte[] palette, int pixelCount, int offset)
    {
        // Order matters: create leaves its image in loadedSprite, which is then moved into a free
        // slot and cleared. The pixelCount argument is overridden inside create by sX * sY.
        create(sX, sY, colors, data,
               palette, pixelCount, offset);
        
        int index = RFM_IFindSlot();
        
        RFIimage[index] = loadedSprite;
        loadedSprite = null;
        
        return index;
    }
    
    public final void RFM_IUnload(int index)
    {
        
        
        if (RFIimage[index] == null)
        {
            return;
        }
        
        RFIimage[index] = null;
    }
    
    /**
     * Linear scan from slot 1 for the first empty entry. The 0xFFFF returned when none is free is
     * not a valid index.
     */
    public final int RFM_IFindSlot()
    {
        int r;
        for (r = 1; r < RF_IMAX; r++)
        {
            if (RFIimage[r] == null)
            {
                return r;
            }
        }
        
        return 0xFFFF;
    }
    
    public final void RFM_IEmptyLib()
    {
        int i = RF_IMAX;
        // Counts down from 63 to 0, so slot 0 is cleared as well.
        while (i-- != 0)
        {
            RFIimage[i] = null;
        }
    }
    
    
    
    
    /**
     * Rounds a virtual value to the nearest pixel. After multiplying by 176, bit 15 of the product
     * is the half-pixel bit, and adding 0x10000 when it is set rounds up before the shift. For
     * example, 372 * 176 = 65472 (0xFFC0) has bit 15 set, so 0x1FFC0 >> 16 = 1, while 32768 gives
     * exactly 88. Products overflow an int beyond about 12.2 million virtual units.
     */
    public final int convertXToBuild(int x)
    {
        x *= B_W;
        if ((x & 0x8000) != 0)
        {
            x += 0x10000;
        }
        return x >> 16;
    }
    
    /**
     * Same arithmetic as convertXToBuild; Y is also scaled by B_W, because virtual units have the
     * same size on both axes.
     */
    public final int convertYToBuild(int x)
    {
        x *= B_W;
        if ((x & 0x8000) != 0)
        {
            x += 0x10000;
        }
        return x >> 16;
    }
    
    public void keyPressed(int key)
    {
        // Key events are dropped until Renderer_initClass has set game.
        if (game != null)
        {
            game.keyPressed(key);
        }
    }
    
    public void keyReleased(int key)
    {
        if (game != null)
        {
            game.keyReleased(key);
        }
    }
    
    /**
     * Static form of the same rounding, used by every *Virtual method.
     */
    public static final int convertToBuild(int x)
    {
        x *= B_W;
        if ((x & 0x8000) != 0)
        {
            x += 0x10000;
        }
        return x >> 16;
    }
    
    public final Image loadImage(String fileName)
    {
        // ".png" is appended to the name. fileLoad is called twice: first without a buffer, with
        // its result taken as the byte count, then to fill an array of that size, which is decoded
        // as a PNG.
        String arg = fileName + ".png";
        int i = theApp.fileLoad(arg, null, true, 0, 0);
        byte data[] = new byte[i];
        theApp.fileLoad(arg, data, false, i, 0);
        
        return Image.createImage(data, 0, data.length);
    }
    
    public boolean isGameScreenShown()
    {
        return isShown();
    }
    
    public static final int convertToVirtual(int x)
    {
        // Truncating division: 176 gives 65536 and 10 gives 3723. convertToBuild(3723) rounds back
        // to 10, since 3723 * 176 = 0x9FF90 has bit 15 set.
        return ((x << 16) / B_W);
    }
    
    public void Renderer_ClearScreen()
    {
        // Fills only rows 0 to B_H - 1 in the current, possibly translated, coordinates.
        gameCanvasGraphics.setColor(bgColor);
        gameCanvasGraphics.fillRect(0, 0, B_W, B_H);
    }
    
    public void create(int width, int height, int paletteColours, byte[] data, byte[] paletteData, int length, int offset)
    {
        // Builds an image from 8-bit palette indices. Palette entries are three bytes in blue,
        // green, red order. Colour-key entries, and any index beyond paletteColours, stay 0 in
        // argb, which is fully transparent. Reads width * height bytes from data[offset]. Needs
        // game set, because it also records which 16x16 cells hold opaque pixels.
        int[] argb = new int[256];
        int pc = paletteColours * 3;
        int rgb = 0;
        for (int i = 0, j = 0; i < pc; i += 3, j++)
        {
            byte r = paletteData[i + 2];
            byte g = paletteData[i + 1];
            byte b = paletteData[i];
            
            
            if (r >= -8 && r <= -1 && g >= 0 && g <= 8 && b >= -8 && b <= -1)
            {
                // magenta colour key stays transparent
            }
            else
            {
                rgb = 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
                argb[j] = rgb;
            }
        }
        
        length = width * height;
        int[] tmpargb = new int[length];
        
        int tX = 0;
        int tY = 0;
        
        for (int i = 0, j = offset; i < length; i++, j++)
        {
            // Masking turns the signed byte into an index 0 to 255 into the 256-entry table.
            int ir = argb[data[j] & 0xFF];
            tmpargb[i] = ir;
            
            // marks the 16x16 cells (8 per row) that hold opaque pixels
            if (game.map.currentBlockSprite != -1)
            {
                // Cell number is row * 8 + column of the 16x16 cell, and its flag is bit (index &
                // 31) of int word index >> 5. For example, pixel (40, 20) is cell 10, word 0, bit
                // 10, and pixel (0, 64) is cell 32, word 1, bit 0.
                int index = ((tY / 16) * 8) + (tX / 16);
                int val = 1 << (index & 31);
                int word = (index >> 5);
                int col = (ir & 0xFF000000);
                
                // Pixels with zero alpha leave the mask untouched.
                if (col != 0)
                {
                    game.map.nonEmptyBlock[game.map.currentBlockSprite][word] |= val;
                }
            }
            
            // tX and tY follow the column and row of pixel i.
            tX++;
            if (tX >= width)
            {
                tX = 0;
                tY++;
            }
        }
        
        // The alpha flag keeps the zero-alpha palette entries transparent.
        loadedSprite = Image.createRGBImage(tmpargb, width, height, true);
    }
    
    public void Renderer_DrawClippedIndexedBmpVirtual(int tex, int x, int y, int width, int height, int srcX, int srcY, boolean bFlipTexture)
    {
        // Each of the six values is rounded to pixels independently.
        Renderer_DrawClippedIndexedBmp(tex, convertToBuild(x), convertToBuild(y),
                                       convertToBuild(width), convertToBuild(height),
                                       convertToBuild(srcX), convertToBuild(srcY),
                                       bFlipTexture);
        
    }
    
    public void Renderer_FillRect(int x, int y, int width, int length, int color)
    {
        gameCanvasGraphics.setColor(color);
        gameCanvasGraphics.fillRect(x, y, width, length);
    }
    
    public void Renderer_FillTri(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        gameCanvasGraphics.setColor(color);
        gameCanvasGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    public void Renderer_DrawLine(int x1, int y1, int x2, int y2, int color)
    {
        gameCanvasGraphics.setColor(color);
        gameCanvasGraphics.drawLine(x1, y1, x2, y2);
    }
    
    public void Renderer_DrawLineVirtual(int x1, int y1, int x2, int y2, int color)
    {
        Renderer_DrawLine(convertToBuild(x1), convertToBuild(y1), convertToBuild(x2), convertToBuild(y2), color);
    }
    
    public void Renderer_DrawRect(int x, int y, int w, int h, int color)
    {
        gameCanvasGraphics.setColor(color);
        gameCanvasGraphics.drawRect(x, y, w, h);
    }
    
    public void Renderer_FillRectVirtual(int x, int y, int w, int h, int color)
    {
        Renderer_FillRect(convertToBuild(x), convertToBuild(y), convertToBuild(w), convertToBuild(h), color);
        
    }
    
    public void Renderer_FillTriVirtual(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        Renderer_FillTri(convertToBuild(x1), convertToBuild(y1), convertToBuild(x2), convertToBuild(y2), convertToBuild(x3), convertToBuild(y3), color);
        
    }
    
    public void Renderer_DrawRectVirtual(int x, int y, int w, int h, int color)
    {
        Renderer_DrawRect(convertToBuild(x), convertToBuild(y), convertToBuild(w), convertToBuild(h), color);
        
    }
    
    public int Renderer_GetStringLength(String str)
    {
        int length = Renderer_GetStringWidth(str);
        // Pixel width of the string, in virtual units.
        return convertToVirtual(length);
    }
    
    public int Renderer_GetFontHeightVirtual()
    {
        int height = Renderer_GetFontHeight();
        return convertToVirtual(height);
    }
    
    public int Renderer_GetFontHeight()
    {
        return font.getHeight();
    }
    
    public Font font = null;
    
    public void Renderer_FontOpen()
    {
        // Until this runs, font is null and every text or measurement method throws
        // NullPointerException.
        font = Font.getFont(0, 0, 0);
    }
    
    public int Renderer_GetStringWidth(String str)
    {
        return font.stringWidth(str);
    }
    
    public void Renderer_DrawChar(int x, int y, int code, int color, Graphics g)
    {
        g.setFont(font);
        // colour here is a colorTable index, unlike Renderer_FillRect, which takes RGB; there is
        // no range check, so an out-of-range index throws.
        g.setColor(colorTable[color]);
        g.drawChar((char)code, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    //Flags used by the HUD text rendering
    public boolean anyKeyPressed = false;
    /**
     * Read by drawStringWithOutline on every call, so outline and flash apply to all text until
     * they are reset.
     */
    public boolean outline = false;
    public boolean flash = false;
    /**
     * Subtracted from the line step in Renderer_DrawTextMultiple to tighten spacing.
     */
    public int subFontHeight = 0;
    
    public void drawStringWithOutline(String arg, int ax, int ay, Graphics g, int color)
    {
        // Text is hidden while bit 3 of frameCounter is 0, so it is hidden for frames 0-7, shown
        // for 8-15, and so on.
        if (flash && ((game.frameCounter & 8) == 0))
        {
            return;
        }
        
        // For example, run() passes 0xFFFFFF, which is out of range and so is drawn in WHITE.
        if (color >= NUM_COLOURS || color < 0)
        {
            color = WHITE;
        }
        
        int rgbColor = colorTable[color];
        
        int xStart = ax;
        
        if (ax == -1)
        {
            // Centring measures arg before '%' is replaced.
            xStart = (B_W - Renderer_GetStringWidth(arg)) >> 1;
        }
        
        g.setFont(font);
        
        // '%' becomes ':' only at draw time, after createSplitStrings has treated colons as line
        // breaks, so it shows as a colon without splitting the line.
        int pos = arg.indexOf('%');
        if (pos >= 0)
        {
            arg = arg.replace('%', ':');
        }
        
        // Eight copies at the neighbouring one-pixel offsets, in a dark colour, form the outline
        // beneath the final text; (x | y) is 0 only for the centre offset.
        if (outline)
        {
            g.setColor(0x00550000);
            for (int y = -1; y <= 1; y++)
            {
                for (int x = -1; x <= 1; x++)
                {
                    if ((x | y) == 0)
                    {
                        continue;
                    }
                    g.drawString(arg, xStart + x, ay + y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        g.setColor(rgbColor);
        g.drawString(arg, xStart, ay, Graphics.TOP | Graphics.LEFT);
        
    }
    
    public int Renderer_GetCharWidth(int code)
    {
        return font.charWidth((char)code);
    }
    
    
    public void Renderer_SetClipFullScreen()
    {
        gameCanvasGraphics.setClip(0, 0, B_W, B_H);
    }
    
    public int Renderer_DrawTextMultipleVirtual(String str, int flags, int color, int x, int y, int width)
    {
        // Inputs are converted to pixels, and the returned next-line y is converted back to
        // virtual units.
        return convertToVirtual(Renderer_DrawTextMultiple(str, flags, color, convertToBuild(x), convertToBuild(y), convertToBuild(width)));
    }
    
    public int Renderer_DrawTextMultiple(String str, int flags, int color, int x, int y, int width)
    {
        // Each line is drawn with the same flags and colour, and y advances by fontHeight + 1 -
        // subFontHeight; the y below the last line is returned. It uses its own 20-entry array,
        // leaving outputStrings untouched.
        int fontHeight = Renderer_GetFontHeight();
        
        String[] re = new String[20];
        int newLines = createSplitStrings(str, re, width);
        
        for (int i = 0; i < newLines; i++)
        {
            Renderer_DrawText(re[i], flags, color, x, y);
            y += ((fontHeight + 1) - subFontHeight);
        }
        
        return y;
    }
    
    public int createSplitStrings(String str, String[] re, int width)
    {
        // Greedy wrap: fills re from index 0, clears the rest to null and returns the line count;
        // a width of 0 means B_W. Spaces and colons are break points and are dropped, and a colon
        // ends the line at once, so "TIME:10" gives "TIME" and "10". More than 20 lines throws
        // ArrayIndexOutOfBoundsException.
        String checkStr = str;
        String currStr;
        
        int currNum = 0;
        boolean finished = false;
        
        for (int i = re.length; i-- != 0; )
        {
            re[i] = null;
        }
        if (width == 0)
        {
            width = B_W;
        }
        
        while (!finished)
        {
            currStr = "";
            int lastSpace = 0;
            int i;
            
            boolean breakAtColon = false;
            
            // Width is checked before each character is added, so a line can end up one character
            // wider than width.
            for (i = 0; Renderer_GetStringWidth(currStr) < width && i < checkStr.length() && !breakAtColon; i++)
            {
                char c = checkStr.charAt(i);
                currStr += c;
                
                if (c == ' ' || c == ':')
                {
                    lastSpace = i;
                }
                if (c == ':')
                {
                    breakAtColon = true;
                }
            }
            
            // A lastSpace of 0 means no break was recorded, so this rescans the collected
            // characters for a colon, resetting i.
            if (lastSpace == 0)
            {
                i = 0;
                breakAtColon = false;
                for (; i < currStr.length() && !breakAtColon; i++)
                {
                    char c = currStr.charAt(i);
                    if (c == ':')
                    {
                        lastSpace = i;
                        breakAtColon = true;
                    }
                }
            }
            
            // All the remaining text was collected, so it becomes the final line.
            if (i >= checkStr.length())
            {
                lastSpace = checkStr.length();
                finished = true;
            }
            else if (lastSpace == 0 && !breakAtColon)
            {
                // a word wider than the line: cut it where the line ends, dropping no character
                lastSpace = Math.max(currStr.length() - 1, 1);
                re[currNum++] = currStr.substring(0, lastSpace);
                checkStr = checkStr.substring(lastSpace);
                continue;
            }
            
            // For example, "HELLO WORLD" stopping after "HELLO WO" has lastSpace 5, giving the
            // line "HELLO"; checkStr resumes at "WORLD", skipping the space.
            currStr = currStr.substring(0, lastSpace);
            if (!finished)
            {
                checkStr = checkStr.substring(lastSpace + 1, checkStr.length());
            }
            re[currNum++] = currStr;
        }
        
        return currNum;
    }
    
    public void Renderer_Render()
    {
        gameCanvasGraphics.setColor(0x00000000);
        // flushGraphics copies the canvas's off-screen buffer to the display.
        flushGraphics();
    }
    
    /** 
     * Draws the softkeys whose indices are packed in softKeys
     * in the given colour.
     */
    public void Renderer_DrawSoftKeys(int softKeys, int colour)
    {
        int justify;
        
        theApp.menu.Menu_SetupSoftKeys(softKeys);
        
        // Walks the soft-key indices from left to right inclusive, skipping entries whose string
        // is null. IIF_TEXT_RIGHT is tested last, so it wins over IIF_TEXT_LEFT.
        for (int i = Menu.eMenu_SoftKeyLeft; i <= Menu.eMenu_SoftKeyRight; i++)
        {
            if (theApp.menu.Menu_Strings[i] != null)
            {
                justify = RTA_X;
                if ((theApp.menu.Menu_flags[i] & Menu.IIF_TEXT_LEFT) != 0)
                {
                    justify = RTA_X;
                }
                if ((theApp.menu.Menu_flags[i] & Menu.IIF_TEXT_RIGHT) != 0)
                {
                    justify = RTA_XR;
                }
                
                // The y position is shifted by 500 virtual units, about 1.3 pixels before
                // rounding.
                Renderer_DrawTextVirtual(theApp.menu.Menu_Strings[i], justify, colour, theApp.menu.Menu_x[i], (theApp.menu.Menu_y[i] + 500));
            }
        }
    }
    
    
    /**
     * The thread running the loading animation; run() keeps looping only while its own thread is
     * the one stored here.
     */
    public Thread actionThread = null;
    
    /**
     * Replacing actionThread also makes any earlier animation thread leave its loop after its
     * current frame.
     */
    public void beginLongOperation()
    {
        this.actionThread = new Thread(this);
        actionThread.start();
    }
    
    public void endLongOperation()
    {
        // Ends run()'s loop after its current frame, without waiting for it.
        this.actionThread = null;
    }
    
    public void run()
    {
        // The text starts with three dots and progressCount at 2, so the first pass trims it to
        // one dot, after which it cycles through one, two and three dots.
        StringBuffer progressStr = new StringBuffer(game.gameStrings[GameClass.TEXT_LOADING] + "...");
        int progressCount = 2;
        
        Thread currentThread = Thread.currentThread();
        while(currentThread == this.actionThread)
        {
            if(progressCount ==2)
            {
                progressCount = 0;
                progressStr.delete(progressStr.length()-2, progressStr.length());
            } else {
                progressCount++;
                progressStr.append('.');
            }
            
            // Colour 0xFFFFFF is out of colorTable's range and is drawn as WHITE; RTA_YC with y 0
            // puts the text's top at B_H / 2, and RTA_XC centres it.
            bgColor = 0;
            Renderer_ClearScreen();
            Renderer_DrawText(progressStr.toString(), RTA_YC | RTA_XC, 0xFFFFFF, 0, 0);
            
            Renderer_Render();
        }
    }
}
