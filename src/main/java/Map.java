/**
 * Loads and queries the tile map of one stage area. Map_OpenArea reads the area's three layers and
 * layer 1's collision indices from the stage's .srn file and collects the distinct block IDs into
 * a metablock table. Map_BuildMetaBlocks then draws those metablocks into indexed sprites of 56
 * each, using a palette from pal_lib_v1.col. After loading, every layer entry is an index into
 * that table, which Map_drawBlock and Map_RenderLayer split into sprite, column and row. Collision
 * queries read layer 1's hit metablocks and hit_lib_v1.hit in 4 by 4 cells, plus up to five
 * rectangular boxes, while the camera eases toward a clamped target and the exit tables link
 * areas. Map_initClass must run first, and Map_OpenArea before the collision, camera and drawing
 * methods.
 */
public final class Map {
    public GameControl gamecontrol;
    public GameClass game;
    public Renderer renderer;
    public CompassMIDlet theApp;
    public AI ai;

    /**
     * Virtual width and height of layer 1 (blocks times blockWidth), set by Map_OpenArea only when
     * layer 1 is non-empty; Map_FloorInCentre is sampled from them.
     */
    public int layer1VirtualWidth;
    public int layer1VirtualHeight;

    public static final int ROL_KIND_NOP = 0;
    public static final int ROL_KIND_NORMAL = 1;
    public static final int ROL_KIND_HALF_LR = 2;
    public static final int ROL_KIND_OPTION_LR = 3;
    public static final int ROL_KIND_OPTION_UD = 4;
    public static final int ROL_KIND_OPTION_LRUD = 5;
    public static final int ROL_KIND_SPECIAL = 6;
    public static final int ROL_KIND_ICICLE = 7;

    public byte percenthi;
    public byte percentlo;

    /**
     * Five boxes stored flat, four ints each in X, Y, W, H order, so box n starts at n *
     * COLLISION_BOX_VAR_SIZE; a W of zero marks a slot as free.
     */
    public static final int NUM_COLLISION_BOXES = 5;
    public static final int COLLISION_BOX_X = 0;
    public static final int COLLISION_BOX_Y = 1;
    public static final int COLLISION_BOX_W = 2;
    public static final int COLLISION_BOX_H = 3;
    public static final int COLLISION_BOX_VAR_SIZE = 4;
    public static final int COLLISION_BOX_ARRAY_SIZE = (NUM_COLLISION_BOXES * COLLISION_BOX_VAR_SIZE);
    public int[] collisionBoxes = new int[COLLISION_BOX_ARRAY_SIZE];

    public static final int REMAP_BLOCKSET_MASK = 63;
    public static final int REMAP_BLOCKSET_SHIFT = 10;
    public static final int REMAP_STAGE_MASK = 15;
    public static final int REMAP_STAGE_SHIFT = 6;
    public static final int REMAP_AREA_MASK = 63;
    public static final int REMAP_AREA_SHIFT = 0;
    public int Map_FloorInCentre;

    public static final int MAX_STAGES = 11;
    public static final int DRAW_MAP_MULTIPLIER = 4;
    public static final int DRAW_MAP_X = 0;
    public static final int DRAW_MAP_Y = 1;
    public static final int DRAW_MAP_VAR_SIZE = 2;
    public static final String SRN_FILE_EXTENSION = "_v1.srn";
    public static final short END_OF_LINK_DATA = 0x7F;

    public static final short LINK_STAGE = 0;
    public static final short LINK_AREA = 1;
    public static final short LINK_CHECKX = 2;
    public static final short LINK_CHECKY = 3;
    public static final short LINK_OFFSETX = 4;
    public static final short LINK_OFFSETY = 5;
    public static final short LINK_NEWX = 6;
    public static final short LINK_NEWY = 7;
    public static final short LENGTH_OF_LINK_DATA = 8;
    /**
     * Collision flags from hit_lib_v1.hit, sixteen bytes per hit metablock, one byte for each cell
     * of its 4 x 4 grid, read by Map_GetCollision.
     */
    public byte[] hitArray;
    /**
     * One entry per layer 1 block, read big endian from the area data; each selects the
     * sixteen-byte group of hitArray used for that block.
     */
    public short hitMetaBlocks[];

    public int gbaVirtualScreenSize;
    public final static int SHAKE_AMOUNT = 500;

    public int pixelWidth;
    /**
     * blockWidth is the virtual size of one 16 pixel block and charWidth a sixteenth of it, the
     * step Map_GetFloor, Map_GetCeiling and Map_GetSlopeHeight scan and snap by.
     */
    public int blockWidth;
    public int charWidth;
    public int blockPixelWidth;
    public int charPixelWidth;
    public int blockImageWidth;

    /**
     * Block sprites are 8 metablocks across and 7 down, each 16 pixels square, giving 128 by 112
     * pixel images; the mask and shift split a metablock index into column (index & 7) and row
     * (index >> 3).
     */
    public static final int BLOCKS_ACROSS_IMAGE = 8;
    public static final int BLOCKS_ACROSS_IMAGE_MASK = 7;
    public static final int BLOCKS_ACROSS_IMAGE_SHIFT = 3;
    public static final int BLOCKS_DOWN_IMAGE = 7;
    public static final int PIXELS_ACROSS_METABLOCK_IMAGE = 128;
    public static final int PIXELS_PER_CHAR = 16;
    public static final int PIXELS_PER_METABLOCK = 128;
    public static final int PIXELS_ACROSS_METABLOCK = 16;
    public static final int CHARS_ACROSS_METABLOCK = 4;
    public static final int PIXELS_ACROSS_CHAR = 4;
    public static final int METABLOCK_PIXEL_SIZE = 256;
    public static final int NUM_LAYERS = 3;
    /**
     * Per-layer size in blocks from the area header; a zero width makes that layer's size zero and
     * leaves its array null.
     */
    public int[] layerWidth = new int[NUM_LAYERS];
    public int[] layerHeight = new int[NUM_LAYERS];
    public int[] layerSize = new int[NUM_LAYERS];
    /**
     * After Map_OpenArea each entry is an index into the metablock table built there, not the raw
     * block ID from the file.
     */
    public short layers[][];

    public int maxMapVirtualWidth;
    public int maxMapVirtualHeight;

    public int layer0GBAWidth;
    public int layer0GBAHeight;
    public int layer0Width;
    public int layer0Height;
    public int layer0Size;
    public int layer1Width;
    public int layer1Height;
    public int layer1Size;

    /**
     * Columns and rows drawn by Map_RenderLayer, set in Map_OpenArea; the virtual sizes are these
     * counts times blockWidth.
     */
    public int screenBlockWidth;
    public int screenBlockHeight;
    public int virtualScreenBlockWidth;
    public int virtualScreenBlockHeight;

    public static final int MAX_BLOCK_SPRITES = 56;
    /**
     * Renderer handles of the block sprites; slot n holds metablock indices n * 56 to n * 56 + 55.
     */
    public int[] blockSprites = new int[MAX_BLOCK_SPRITES];
    /**
     * Two ints per sprite give 64 bits, enough for one bit for each of its 56 metablocks;
     * Map_BuildMetaBlocks clears them and isNonEmptyBlock tests them.
     */
    public int[] nonEmptyBlock[] = new int[MAX_BLOCK_SPRITES][];
    /**
     * Holds the slot being loaded only while Map_BuildMetaBlocks runs; it is -1 before and after.
     */
    public int currentBlockSprite = -1;

    public static final int METABLOCKS_PER_SCREEN = 56;
    public static final int PIXELS_DOWN_METABLOCK_IMAGE = 112;
    public static final int METABLOCKS_PER_SCREEN_SHIFT = 6;

    /**
     * Camera position in virtual units; Map_Update moves it toward the targets and keeps it within
     * 0..mapMaxX and mapMinY..mapMaxY.
     */
    public int mapX, mapY;
    public int mapTargetX, mapTargetY; // Target position for freelook

    /**
     * Set by Map_OpenArea so the first Map_setMapCoords after a load places the camera on its
     * target at once instead of easing.
     */
    public boolean mapSnap;
    /**
     * Rate passed to CompassMIDlet.moveTowards by Map_Update.
     */
    public int MAP_SMOOTH = 2;
    /**
     * Camera limits computed in Map_OpenArea; bottomOfMap is layer 1's height in virtual units.
     */
    public int mapMaxX, mapMaxY, mapMinY;
    public int bottomOfMap;

    /**
     * Bit flags in hitArray bytes; COLLISION_DEMON is the top bit, so any negative byte, including
     * the -1 Map_GetCollision returns for an index outside layer 1, has it set.
     */
    public static final byte COLLISION_NONE = 0;
    public static final byte COLLISION_SOLID = 1;
    public static final byte COLLISION_SOFT = (1 << 1);
    public static final byte COLLISION_ANGLETYPE = (1 << 2);
    public static final byte COLLISION_ANGLE = (1 << 3);
    public static final int COLLISION_DEMON = 0x80;
    public int numberOfMetaBlocks;
    public boolean metaBlocksLoaded;

    public boolean layer2drawInFront = false;

    public int pngImage;

    // Six bytes per exit:
    // from area, direction (0 - left, 1 - top, 2 - right, 3 - bottom, 4 - up centre, 5 - down centre),
    // x, y, to area, index of the matching exit in the destination area
    public static final byte[] jordan_exits = {
            0, 2, 20, 1, 1, 0,
            1, 0, 0, 3, 0, 0,
            1, 2, 0, 19, 2, 0,
            1, 2, 0, 3, 10, 1,
            2, 0, 0, 14, 1, 1,
            2, 2, 0, 14, 3, 0,
            3, 0, 0, 8, 2, 1,
            3, 2, 0, 8, 4, 0,
            4, 0, 0, 8, 3, 1,
            4, 2, 0, 8, 5, 0,
            5, 0, 0, 8, 4, 1,
            5, 2, 0, 8, 6, 0,
            6, 0, 0, 9, 5, 1,
            6, 0, 0, 3, 7, 0,
            7, 2, 0, 3, 6, 1,
            7, 0, 0, 3, 8, 0,
            8, 2, 0, 3, 7, 1,
            8, 0, 0, 3, 9, 0,
            9, 2, 0, 3, 8, 1,
            9, 0, 0, 8, 10, 0,
            10, 2, 0, 8, 9, 1,
            10, 0, 0, 3, 1, 2,
    };

    /**
     * Same six-byte layout as jordan_exits; directions 4 and 5 are centre exits, found by
     * Map_CheckCentreExits and Map_SetPlayerCentreExit rather than by the edge checks.
     */
    public static final byte[] trollsund_exits = {
            0, 4, 13, 8, 1, 0,
            0, 4, 49, 8, 1, 3,
            1, 5, 13, 8, 0, 0,
            1, 4, 19, 8, 2, 1,
            1, 4, 26, 8, 2, 2,
            1, 5, 48, 8, 0, 1,
            1, 4, 54, 8, 2, 5,
            2, 4, 13, 8, 3, 0,
            2, 5, 20, 8, 1, 1,
            2, 5, 33, 8, 1, 2,
            2, 4, 40, 8, 3, 1,
            2, 4, 54, 8, 3, 2,
            2, 5, 57, 8, 1, 4,
            3, 5, 10, 8, 2, 0,
            3, 5, 30, 8, 2, 3,
            3, 5, 41, 8, 2, 4,
    };

    public static final byte[] icesheet_exits = {
            0, 2, 3, 8, 1, 0,
            1, 0, 0, 8, 0, 0,
            1, 2, 10, 8, 2, 0,
            2, 0, 0, 8, 1, 0,
    };

    /**
     * Indexed by stage number; stages 1 and 3 have no table, so the exit methods require the
     * current stage to have a non-null entry.
     */
    public static final byte[][] stage_exits = {jordan_exits, null, trollsund_exits, null, icesheet_exits};
    /**
     * Starting area for each of stages 0 to 4, read by Map_SetupStage.
     */
    public byte[] startArea = {0, 1, 0, 2, 0};

    // stage/area pairs whose layer 2 is drawn in front
    public byte[] Layer2OnFront = {
            2, 0,
            2, 1,
            2, 2,
    };

    /**
     * Values of the direction byte in the exit tables, passed by Map_CheckExit to
     * Map_GetNextAreaAndExit.
     */
    public static final int EXIT_AT_LEFT = 0;
    public static final int EXIT_AT_TOP = 1;
    public static final int EXIT_AT_RIGHT = 2;
    public static final int EXIT_AT_BOTTOM = 3;

    public static final int[] pngTransparentArray = {
            0
    };

    /**
     * pal_lib_v1.col begins with a big-endian offset to its colour data, and its stage and area
     * entries start at PALETTE_HEADER_SIZE.
     */
    public static final int PALETTE_DATA_OFFSET = 0;
    public static final int PALETTE_NUMBER_OFFSET = 2;
    public static final int PALETTE_HEADER_SIZE = 4;

    public int temp;
    // bitwise sizes of the structure of a metablock
    public static final int B3_CHAR_FLIP_SHIFT = 4;
    public static final int B2_CHAR_FLIP_SHIFT = 6;
    /**
     * A block ID's top two bits (0xC000) hold its flips, shifted down by METABLOCK_FLIP_SHIFT into
     * FLIP_V and FLIP_H; the low 14 bits number the metablock definition in the _b3.mod file.
     */
    public static final int METABLOCK_FLIP_SHIFT = 14;
    public static final int FLIP_V = 0x1;
    public static final int FLIP_H = 0x2;

    /**
     * Each area in a .srn file starts with this eight-byte header: stage, area with its top bit
     * masked off, then a width and height byte for each of layers 0, 1 and 2.
     */
    public static final int SRNM_STAGE = 0;
    public static final int SRNM_AREA = 1;
    public static final int SRNM_LAYER_X_WIDTH = 2;
    public static final int SRNM_LAYER_X_HEIGHT = 3;
    public static final int SRNM_LAYER_Y_WIDTH = 4;
    public static final int SRNM_LAYER_Y_HEIGHT = 5;
    public static final int SRNM_LAYER_Z_WIDTH = 6;
    public static final int SRNM_LAYER_Z_HEIGHT = 7;
    public static final int SRNM_HEADER_SIZE = 8;

   /* =============================================================================
        Function : Map_initClass
        Purpose : stores references to the other game classes
    === */

    public final void Map_initClass(GameControl gc) {
        // Every other method reaches game state, the renderer, file loading or the player through
        // these fields, so this call must come before any of them.
        this.gamecontrol = gc;
        this.game = gc.game;
        this.renderer = gc.renderer;
        this.theApp = gc.theApp;
        this.ai = gc.ai;
    }

   /* =============================================================================
        Function : Map_SetupStage
        Purpose : sets default starting area for given stage
        Parameters : stage - stage number
    === */

    public final void Map_SetupStage(int stage) {
        // Negative stages are clamped to 0; stages from 5 up lie outside startArea.
        if (stage < 0) {
            stage = 0;
        }
        gamecontrol.stageNumber = (byte) stage;
        gamecontrol.areaNumber = startArea[stage];
        gamecontrol.forceNewStage = gamecontrol.stageNumber;
    }

   /* =============================================================================
        Function : Map_OpenArea
        Purpose : loads the layers, metablocks and collision data of the current area
    === */

    public final void Map_OpenArea() {
        // Loads the current area in two passes. The first copies the layers only to collect their
        // distinct block IDs and build the metablock images, then drops them; the second re-reads
        // just this area's bytes to fill hitMetaBlocks and the layers, whose entries are replaced
        // by table indices. It then loads the collision library and derives screen and camera
        // limits. gamecontrol.stageNumber and areaNumber must name an area present in the stage
        // file.
        int i, j, k;
        byte[] data;
        byte[] data1;
        int offset, dataLength;

        game.map = this;
        byte currentArea = gamecontrol.areaNumber;
        byte currentStage = gamecontrol.stageNumber;
        int area;
        byte stage;

        layer2drawInFront = false;

        // see if this level requires layer 2 to be drawn in front of layer 0
        for (i = 0; i < Layer2OnFront.length; i += 2) {
            if (Layer2OnFront[i + 0] == currentStage && Layer2OnFront[i + 1] == currentArea) {
                layer2drawInFront = true;
                break;
            }
        }

        layers = null;
        hitArray = null;
        hitMetaBlocks = null;
        gamecontrol.remapStageNumber = currentStage;
        gamecontrol.remapAreaNumber = currentArea;

        mapSnap = true;

        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;

        // Converts the 128 pixel width of a block image to virtual units and divides by its 8
        // columns, giving the virtual size of one 16 pixel block.
        blockWidth = Renderer.convertToVirtual(PIXELS_ACROSS_METABLOCK_IMAGE);
        blockWidth = CompassMIDlet.divideWithRemainder(blockWidth, BLOCKS_ACROSS_IMAGE);
        charWidth = blockWidth >> 4;
        pixelWidth = Renderer.virtualPixelWidth;

        // The stage is written as two digits, e.g. stage 4 gives "04_v1.srn". The first fileLoad
        // with a null buffer supplies the length used to size the array, and the second fills it.
        String fileName = "" + (currentStage / 10) + (currentStage % 10) + SRN_FILE_EXTENSION;
        data = new byte[theApp.fileLoad(fileName, null, true, 0, 0)];
        theApp.fileLoad(fileName, data, false, 0, 0);

        metaBlocksLoaded = true;
        // Starting one header back with all sizes zero makes the loop's first step land on offset
        // 0. Each later step skips the previous area: layer 1 counts four bytes per block because
        // its two-byte hit metablocks precede its two-byte layer entries. Example: sizes 100, 200
        // and 50 advance by 200 + 800 + 100 + 8 = 1108 bytes. No end marker is checked, so the
        // requested stage and area must be in the file or the scan indexes past the array.
        offset = -SRNM_HEADER_SIZE;
        layerSize[0] = 0;
        layerSize[1] = 0;
        layerSize[2] = 0;
        // find the offset for the required area given stage and area
        do {
            // skip the header and the data of the previous area
            offset += (layerSize[0] << 1) + (layerSize[1] << 2) + (layerSize[2] << 1) + SRNM_HEADER_SIZE;
            area = data[offset + SRNM_AREA] & 0x7F; // mask off the top bit
            stage = data[offset + SRNM_STAGE];
            for (i = 0; i < NUM_LAYERS; i++) {
                // Widths and heights are read as signed bytes; layer0GBAWidth and layer0GBAHeight
                // are layer 0's dimensions divided by 8, and mapMinY later depends on
                // layer0GBAHeight.
                layerWidth[i] = data[offset + SRNM_LAYER_X_WIDTH + (i << 1)];
                layerHeight[i] = data[offset + SRNM_LAYER_X_HEIGHT + (i << 1)];
                if (layerWidth[i] != 0) {
                    if (i == 0) {
                        layer0GBAWidth = layerWidth[i] >> 3;
                        layer0GBAHeight = layerHeight[i] >> 3;
                    }
                    layerSize[i] = layerWidth[i] * layerHeight[i];
                } else {
                    layerSize[i] = 0; // zero if empty
                }
            }
        } while ((area != currentArea) || (stage != currentStage));

        layers = new short[NUM_LAYERS][];
        for (i = 0; i < NUM_LAYERS; i++) {
            layers[i] = null;
            if (layerSize[i] != 0) {
                layers[i] = new short[layerSize[i]];
                if (i == 1) {
                    layer1VirtualWidth = layerWidth[i] * blockWidth;
                    layer1VirtualHeight = layerHeight[i] * blockWidth;
                }
            }
        }

        // offset now points past the header at the area's hit metablocks; dataStart marks where
        // the second, partial read begins.
        offset += SRNM_HEADER_SIZE;
        int dataStart = offset;
        // layer data follows the collision metablocks of layer 1
        int pos = offset + layerSize[1] * 2;
        // Layers are stored in order 0, 1, 2, empty ones taking no bytes, so dataLength covers the
        // hit data plus every layer. Example: sizes 100, 200 and 50 give 400 + 200 + 400 + 100 =
        // 1100 bytes.
        for (i = 0; i < NUM_LAYERS; i++) {
            if (layerSize[i] != 0) {
                Map_CopySRNData(i, data, pos);
                pos += layerSize[i] * 2;
            }
        }
        dataLength = pos - dataStart;

        // Build metablock table
        short[] metaTable = new short[layerSize[0] + layerSize[1] + layerSize[2]];
        // The table has room for one entry per block of all layers; unused slots hold -1, which
        // Map_BuildMetaBlocks skips. Slot 0 is kept for block 0, which Map_DrawMetablock leaves
        // blank.
        theApp.fillShortArray(metaTable, (short) -1);
        int metaTableRover = 1;
        metaTable[0] = (short) 0;  // blank metablock at the start of the table

        // A linear search collects each distinct block ID in first-seen order, appending only when
        // the search reaches metaTableRover, the current count. IDs keep their flip bits, so
        // differently flipped copies get separate entries. Empty layers have null arrays but size
        // 0, so their inner loop never runs.
        for (i = 0; i < NUM_LAYERS; i++) {
            short[] tempData = layers[i];
            for (j = 0; j < layerSize[i]; j++) {
                k = 0;
                while (metaTable[k] != tempData[j] && k < metaTableRover) {
                    k++;
                }
                if (k == metaTableRover) {
                    metaTable[metaTableRover++] = tempData[j];
                }
            }
        }

        // The raw layers are dropped before the images are built; the second pass re-creates them.
        for (i = 0; i < NUM_LAYERS; i++) {
            layers[i] = null;
        }
        // Rounds the count up to a multiple of 8 so the images fill whole rows of 8 metablocks;
        // e.g. 13 entries become 16, the extra slots holding -1.
        j = ((metaTableRover + 7) / 8) * 8;
        Map_BuildMetaBlocks(metaTable, j, currentStage, currentArea);

        // Now read the hit metablocks and the layers again
        data1 = new byte[dataLength];
        fileName = "" + (currentStage / 10) + (currentStage % 10) + SRN_FILE_EXTENSION;
        // This read is given dataLength and dataStart from the first pass, and the code below
        // indexes data1 from 0 at the area's hit metablocks.
        theApp.fileLoad(fileName, data1, false, dataLength, dataStart);
        hitMetaBlocks = new short[layerSize[1]];

        // Hit metablocks are big-endian shorts, two bytes per layer 1 block; e.g. bytes 0x01 0x2C
        // give 300.
        for (i = 0; i < (layerSize[1] << 1); i += 2) {
            hitMetaBlocks[i >> 1] = (short) (((data1[i] & 0xFF) << 8) + (data1[i + 1] & 0xFF));
        }
        // Layers follow the hit data in the same order and packing as in the first pass.
        int offsetStart = layerSize[1] * 2;
        for (i = 0; i < NUM_LAYERS; i++) {
            if (layerSize[i] != 0) {
                layers[i] = new short[layerSize[i]];
                Map_CopySRNData(i, data1, offsetStart);
                offsetStart = offsetStart + (layerSize[i] * 2);
            }
        }
        // replace each block by its index in the metablock table
        for (i = 0; i < NUM_LAYERS; i++) {
            // Every block value is in metaTable because the table was built from the same bytes,
            // so this unbounded search stops; the stored index is the block's position in the
            // sprites Map_BuildMetaBlocks made. Example: with a table of 0, 0x0123, 0x4123, block
            // 0x4123 becomes 2.
            short[] tempData = layers[i];
            for (j = 0; j < layerSize[i]; j++) {
                k = 0;
                short block = tempData[j];
                while (metaTable[k] != block) {
                    k++;
                }
                tempData[j] = (short) k;
            }
        }

        // The same collision library file is loaded for every area.
        String hitIn = "hit_lib_v1.hit";
        hitArray = new byte[theApp.fileLoad(hitIn, null, true, 0, 0)];
        theApp.fileLoad(hitIn, hitArray, false, 0, 0);

        // Columns are counted over 65536 virtual units, the same span subtracted from the map
        // width for mapMaxX.
        screenBlockWidth = CompassMIDlet.divideWithRemainder(65536, blockWidth) + 2;
        screenBlockHeight = CompassMIDlet.divideWithRemainder(Renderer.V_H, blockWidth) + 1;
        virtualScreenBlockHeight = screenBlockHeight * blockWidth;
        virtualScreenBlockWidth = screenBlockWidth * blockWidth;
        gbaVirtualScreenSize = blockWidth << 3;
        // Samples the floor at layer 1's horizontal centre one block above its bottom; this needs
        // hitMetaBlocks and hitArray, so it must follow their loading above.
        Map_FloorInCentre = Map_GetFloor(layer1VirtualWidth >> 1, layer1VirtualHeight - blockWidth, AI.COLLISIONTYPE_STANDARD);
        maxMapVirtualWidth = layerWidth[1] * blockWidth;
        maxMapVirtualHeight = layerHeight[1] * blockWidth;
        // Maps whose width or height leave no room to scroll make these limits negative, and they
        // are clamped to 0 below.
        mapMaxX = maxMapVirtualWidth - 65536 - (blockWidth >> 1);
        bottomOfMap = (layerHeight[1] * (blockWidth));
        mapMaxY = maxMapVirtualHeight - (((Renderer.B_H / 16) - 1) * (blockWidth));
        if (mapMaxY < 0) {
            mapMaxY = 0;
        }
        if (mapMaxX < 0) {
            mapMaxX = 0;
        }

        // mapMinY is one block when layer 0 is at least 16 blocks high (layer0GBAHeight above 1),
        // otherwise 0.
        if (layer0GBAHeight > 1) {
            mapMinY = (blockWidth);
        } else {
            mapMinY = (0);
        }

        // The camera is reset after the limits are set; mapSnap is still true, so the next
        // Map_setMapCoords places it directly.
        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;
    }// End Map_OpenArea

    public final void Map_drawCollisionBlock(int mapXPixels, int mapYPixels, int totalBlocks) {
    }

    /* =============================================================================
    Function : Map_setMapCoords
    Purpose : sets the target map position, clamped to the map limits
=== */
    public final void Map_setMapCoords(int x, int y) {
        // Clamps to the limits from Map_OpenArea; with mapSnap set the camera jumps there once,
        // otherwise Map_Update eases toward it.
        mapTargetX = CompassMIDlet.limit(x, 0, mapMaxX);
        mapTargetY = CompassMIDlet.limit(y, mapMinY, mapMaxY);
        if (mapSnap)        // Do we want to snap?
        {
            mapX = mapTargetX; // Snap directly to the target coordinates
            mapY = mapTargetY;
            mapSnap = false; // Only do this once
        }
    }

    /**
     * Rounds y down to a multiple of blockWidth; e.g. 2500 with a blockWidth of 1024 gives 2048.
     */
    public final int Map_GetHeight(int x, int y) {
        return ((y / blockWidth) * (blockWidth));
    }

    /**
     * Turns a point into a row-major block index, clamping column and row so points outside the
     * layer map to the nearest edge block. Example: width 20, height 10, blockWidth 1024, x 5800
     * and y 12000 give row 11 clamped to 9 and column 5, so 185.
     */
    public final int Map_GetBlockIndex(int x, int y, int abWidth, int abHeight) {
        int blockIndex;
        blockIndex = CompassMIDlet.limit((y / blockWidth), 0, abHeight - 1) * abWidth;
        blockIndex += CompassMIDlet.limit((x / blockWidth), 0, abWidth - 1);
        return blockIndex;
    }

    /**
     * Scans down in charWidth steps to the first colliding cell, then up while cells stay solid,
     * and returns one step above the top solid cell. collisionType 0 ignores COLLISION_DEMON cells
     * on both scans, 1 counts them on both, and other non-zero values count them going down but
     * end the upward scan at once. Integer.MAX_VALUE means nothing was found before the bottom, or
     * the climb passed the top.
     */
    public final int Map_GetFloor(int x, int y, int collisionType) {
        // Returns the Floor Level at the given coordinates
        byte hit = 0;
        int j = (y / charWidth) * charWidth;     // snap to char boundary
        int maxy = layerHeight[1] * blockWidth - charWidth;

        // Goes down until a solid char is found; demon chars only count when collisionType is set
        while (hit == 0) {
            hit = Map_GetCollision(x, j);
            // A colliding cell ends the downward scan by leaving hit non-zero; for collisionType 0
            // a demon cell, including an out-of-range -1, counts as empty.
            if ((hit != 0) && ((collisionType != 0) || ((hit & COLLISION_DEMON) == 0))) {
                continue;
            }
            hit = 0;
            j = j + charWidth;
            if (j > maxy) {
                return Integer.MAX_VALUE;
            }
        }

        // Goes up so that you are on the map surface
        while (hit != 0) {
            hit = Map_GetCollision(x, j);
            // On a cell that does not count, the scan steps back down to the last solid cell and
            // leaves the loop.
            if ((hit != 0) && ((collisionType == 1) || ((collisionType == 0) && ((hit & COLLISION_DEMON) == 0)))) {
                j = j - charWidth;
                if (j < 0) {
                    return Integer.MAX_VALUE;
                }
                continue;
            }
            j = j + charWidth;
            hit = 0;
        }

        Map_GetCollision(x, j);
        // Example with charWidth 4 from y 10: j snaps to 8, cells 8 and 12 are empty and 16 is
        // solid, the upward scan finds 12 empty and returns to 16, and the result is 12.
        return ((j / charWidth) - 1) * charWidth;
    }

    /**
     * Of the active boxes spanning x whose bottom is at or below y, returns the smallest top, or
     * Integer.MAX_VALUE if none; a box whose top is below y still counts. Example: boxes with tops
     * 300 and 200 that both qualify give 200.
     */
    public final int Map_GetBoxFloor(int x, int y) {
        int floor = Integer.MAX_VALUE;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int i = 0;
        while (i < COLLISION_BOX_ARRAY_SIZE) {
            if (collisionBoxes[i + COLLISION_BOX_W] != 0) {
                left = collisionBoxes[i + COLLISION_BOX_X];
                right = collisionBoxes[i + COLLISION_BOX_X] + collisionBoxes[i + COLLISION_BOX_W];
                top = collisionBoxes[i + COLLISION_BOX_Y];
                bottom = collisionBoxes[i + COLLISION_BOX_Y] + collisionBoxes[i + COLLISION_BOX_H];
                if ((x >= left)
                        && (x <= right)
                        && (y <= bottom)) {
                    if (floor > top) {
                        floor = top;
                    }
                }
            }
            i += COLLISION_BOX_VAR_SIZE;
        }
        return floor;
    }

    /**
     * Scans up from y in charWidth steps to the first cell with COLLISION_SOLID. Returns 0 when y
     * is below the map, -blockWidth when the scan passes the top, the slope height for a
     * COLLISION_ANGLE cell, and otherwise y snapped to a multiple of charWidth.
     */
    public final int Map_GetCeiling(int x, int y) {
        // Returns the Ceiling Level at the given coordinates
        byte slope;

        // if too low then return 0
        if (y > maxMapVirtualHeight) {
            return 0;
        }

        while ((Map_GetCollision(x, y) & COLLISION_SOLID) == 0) {
            // No ceiling
            if ((y -= charWidth) < 0) {
                return -(blockWidth);
            }
        }
        if (((slope = Map_GetCollision(x, y)) & COLLISION_ANGLE) != 0) {
            return Map_GetSlopeHeight(x, y, slope);
        }
        return (y / charWidth) * charWidth;
    }

    /**
     * Unloads every block sprite slot and drops the layers and the collision library; System.gc()
     * requests collection of the released arrays.
     */
    public final void Map_UnloadArea() {
        int i;
        for (i = 0; i < MAX_BLOCK_SPRITES; i++) {
            renderer.RFM_IUnload(blockSprites[i]);
            blockSprites[i] = 0;
        }
        layers = null;
        hitArray = null;
        System.gc();
    }

    // Returns the slope floor for the point given in the parameters
    public final int Map_GetSlopeHeight(int x, int y, byte slope) {
        // Starts from y snapped down to a multiple of charWidth and offsets it within that step.
        // Demon cells use bits 4 and 5 as a height in quarter steps, COLLISION_ANGLETYPE cells
        // subtract x % charWidth, and other cells subtract charWidth - x % charWidth. Example with
        // charWidth 64 and x % 64 = 10: ANGLETYPE adds 54 - 64 = -10, the other kind 10 - 64 =
        // -54, and a demon cell with bits of 2 adds 32 - 64 = -32.
        int height;
        int i;
        height = (((y / charWidth) * charWidth));
        if ((slope & COLLISION_DEMON) != 0) {
            i = (slope & 0x30) >> 4;
            height += ((i * charWidth) >> 2) - charWidth;
            return height;
        } else if ((slope & COLLISION_ANGLETYPE) != 0) {
            i = x % charWidth;
            i = charWidth - i;
            height += i - charWidth;
        } else {
            i = x % charWidth;
            height += i - charWidth;
        }
        return height;
    }

    /**
     * The block's hitMetaBlocks entry selects sixteen bytes of hitArray, and the point's
     * quarter-block column and row pick one. Example with blockWidth 1024: x 3000 gives column 952
     * / 256 = 3 and y 1500 gives row 476 / 256 = 1, so cell 7; a block entry of 5 reads
     * hitArray[87].
     */
    public final byte Map_GetCollision(int mapX, int mapY) {
        int index;
        int subIndex;
        int mapWidth = layerWidth[1];
        int mapHeight = layerHeight[1];
        index = Map_GetBlockIndex(mapX, mapY, mapWidth, mapHeight);
        // -1 has every flag bit set, including COLLISION_SOLID and COLLISION_DEMON.
        if ((index < 0) || (index >= mapWidth * mapHeight)) {
            return -1;
        }

        // each block holds 4 x 4 collision cells
        subIndex = mapX % blockWidth / (blockWidth >> 2) & 3;
        subIndex = subIndex + ((mapY % blockWidth / (blockWidth >> 2) & 3) << 2);

        index = hitMetaBlocks[index];
        subIndex = (index << 4) + subIndex;

        return hitArray[subIndex];
    }

    /**
     * Eases mapX and mapY toward the targets by MAP_SMOOTH through moveTowards, then clamps them
     * to the same limits Map_setMapCoords uses.
     */
    public final void Map_Update() {
        mapX = CompassMIDlet.moveTowards(mapTargetX, mapX, MAP_SMOOTH);
        mapY = CompassMIDlet.moveTowards(mapTargetY, mapY, MAP_SMOOTH);
        mapX = CompassMIDlet.limit(mapX, 0, mapMaxX);
        mapY = CompassMIDlet.limit(mapY, mapMinY, mapMaxY);
    }

    /* =============================================================================
    Function : Map_GetNextAreaAndExit
    Purpose : finds the exit nearest to the player in the given direction and sets up the next area
    === */
    public final void Map_GetNextAreaAndExit(int levelDirection) {
        // Among exits of the current area in levelDirection, picks the one nearest the player in
        // 16 pixel block units. Its byte 5 is the index, in table order, of the arrival exit among
        // the destination area's entries. The arrival point, one block below that exit, is
        // converted back to virtual units and stored with the new area in gamecontrol. With no
        // matching exit, only ai.playerOutOfMap is incremented.
        int i, j;
        byte[] exit_set = stage_exits[gamecontrol.stageNumber];

        int l = exit_set.length / 6; // six bytes per exit
        // Matching exits at a squared distance of 100000 or more are never chosen.
        int leastDistance = 100000;  // squared distance to the nearest matching exit
        int nearestExit = -1;        // index of the nearest matching exit
        byte destExit = 0;           // index of the matching exit in the destination area
        int distance;

        for (i = 0; i < l; i++) {
            if (exit_set[i * 6 + 0] == gamecontrol.areaNumber && exit_set[i * 6 + 1] == levelDirection) {
                // Player position in 16 pixel block coordinates; e.g. a build position of 80, 300
                // gives block 5, 18.
                int tempX = Renderer.convertToBuild(ai.playerMapX) / 16;
                int tempY = Renderer.convertToBuild(ai.playerMapY) / 16;

                int x = tempX - exit_set[i * 6 + 2];
                int y = tempY - exit_set[i * 6 + 3];

                distance = (x * x) + (y * y);
                if (distance < leastDistance) {
                    leastDistance = distance;
                    nearestExit = i;
                    destExit = exit_set[nearestExit * 6 + 5];
                }
            }
        }
        // if we are not at an area exit, do nothing else.
        if (nearestExit == -1) {
            ai.playerOutOfMap++;
            return;
        }

        int checkX = -1;
        int checkY = -1;
        int cnt = 0;
        // Example with jordan_exits: a player in area 1 at block (0, 5) heading right is nearest
        // the exit at (0, 3), squared distance 4 against 196, which leads to area 10 with index 1.
        // Area 10's entries in order are at (0, 8) and (0, 3), so index 1 gives (0, 3) and the
        // player arrives at block (0, 4).
        for (j = 0; j < l; j++) {
            if (exit_set[nearestExit * 6 + 4] == exit_set[j * 6 + 0]) {
                if (cnt == destExit) {
                    checkX = exit_set[j * 6 + 2];
                    checkY = exit_set[j * 6 + 3];
                    break;
                }
                cnt++;
            }
        }

        gamecontrol.forceNewStage = gamecontrol.stageNumber;
        gamecontrol.forceNewArea = exit_set[nearestExit * 6 + 4];

        // Arrival is one block below the listed row; multiplying by 16 turns blocks back into
        // build pixels before convertToVirtual.
        checkY++;
        checkX = Renderer.convertToVirtual(checkX * 16);
        checkY = Renderer.convertToVirtual(checkY * 16);
        gamecontrol.levelDirection = levelDirection;
        gamecontrol.newLevelPlayerScreenX = checkX;
        gamecontrol.newLevelPlayerScreenY = checkY;
    }

    /* =============================================================================
    Function : Map_CheckCentreExits
    Purpose : flags whether the player is near a centre exit of the area
=== */
    public final void Map_CheckCentreExits() {
        // Sets ai.playerCanExitUp or playerCanExitDown when a centre exit of the current area
        // (direction 4 up, 5 down) is within squared distance 4 of the block just above the
        // player. Both flags are cleared first, so they reflect only this call. Example: offsets
        // (1, 1) give 2 and qualify; (2, 0) gives 4 and does not.
        int i;
        byte[] exit_set = stage_exits[gamecontrol.stageNumber];
        int l = exit_set.length / 6;
        int tempX, tempY, x, y;
        ai.playerCanExitUp = false;
        ai.playerCanExitDown = false;
        for (i = 0; i < l; i++) {
            if ((gamecontrol.areaNumber == exit_set[i * 6 + 0])
                    && (exit_set[i * 6 + 1] >= 4)) {

                tempX = Renderer.convertToBuild(ai.playerMapX);
                tempX = tempX / 16;
                tempY = Renderer.convertToBuild(ai.playerMapY);
                tempY = tempY / 16;
                tempY--;
                byte exitX, exitY;
                exitX = exit_set[i * 6 + 2];
                exitY = exit_set[i * 6 + 3];
                x = tempX - exitX;
                y = tempY - exitY;
                if ((x * x) + (y * y) < 4) {
                    if (exit_set[i * 6 + 1] == 4) {
                        ai.playerCanExitUp = true;
                    }
                    if (exit_set[i * 6 + 1] == 5) {
                        ai.playerCanExitDown = true;
                    }
                }
            }
        }
    }

    /**
     * Uses the same proximity test as Map_CheckCentreExits, but each matching centre exit
     * overwrites destArea and destExit, so the last one in table order wins. The arrival point is
     * found as in Map_GetNextAreaAndExit, with levelDirection set to -1. If no centre exit is
     * near, destArea and destExit stay 0, and the first exit listed for area 0 supplies the
     * arrival point.
     */
    public final void Map_SetPlayerCentreExit() {
        // find the nearest centre exit and set up the area it leads to
        int i;
        byte destArea = 0;
        byte destExit = 0;
        int tempX, tempY, x, y;
        byte[] exit_set = stage_exits[gamecontrol.stageNumber];

        int l = exit_set.length / 6;

        for (i = 0; i < l; i++) {
            if ((gamecontrol.areaNumber == exit_set[i * 6 + 0])
                    && (exit_set[i * 6 + 1] >= 4)) {

                tempX = Renderer.convertToBuild(ai.playerMapX);
                tempX = tempX / 16;
                tempY = Renderer.convertToBuild(ai.playerMapY);
                tempY = tempY / 16;
                tempY--;
                byte exitX, exitY;
                exitX = exit_set[i * 6 + 2];
                exitY = exit_set[i * 6 + 3];
                x = tempX - exitX;
                y = tempY - exitY;
                if ((x * x) + (y * y) < 4) {
                    destArea = exit_set[i * 6 + 4];
                    destExit = exit_set[i * 6 + 5];
                }
            }
        }

        int checkX = -1;
        int checkY = -1;
        int cnt = 0;
        for (i = 0; i < l; i++) {
            if (destArea == exit_set[i * 6 + 0]) {
                if (cnt == destExit) {
                    checkX = exit_set[i * 6 + 2];
                    checkY = exit_set[i * 6 + 3];
                    break;
                }
                cnt++;
            }
        }

        gamecontrol.forceNewArea = destArea;
        gamecontrol.forceNewStage = gamecontrol.stageNumber;

        checkY++;
        checkX = Renderer.convertToVirtual(checkX * 16);
        checkY = Renderer.convertToVirtual(checkY * 16);
        gamecontrol.levelDirection = -1;
        gamecontrol.newLevelPlayerScreenX = checkX;
        gamecontrol.newLevelPlayerScreenY = checkY;
    }

    /* =============================================================================
    Function : Map_CheckExit
    Purpose : checks whether the player has left the area through one of its edges
    Returns : true or false
=== */
    public final boolean Map_CheckExit() {
        // Tests the player against layer 1's edges in the order right, left, top, bottom; the
        // first match is passed to Map_GetNextAreaAndExit and true is returned even if no exit is
        // found there. Otherwise the centre-exit flags are refreshed and false is returned.
        int playerX, playerY;
        playerX = ai.playerMapX;
        playerY = ai.playerMapY;
        // Right and bottom thresholds lie half a block into the last column or row, less 1200
        // virtual units; left and top lie half a block from 0. Example: 30 columns of 1024 give 29
        // * 1024 + 512 - 1200 = 29008.
        int rightLimit = ((((layerWidth[1] - 1)) * blockWidth) + ((blockWidth >> 1) - (1200)));
        int bottomLimit = ((((layerHeight[1] - 1)) * blockWidth) + ((blockWidth >> 1) - (1200)));
        if (playerX >= rightLimit) {
            Map_GetNextAreaAndExit(EXIT_AT_RIGHT);
            return true;
        } else if (playerX <= (blockWidth / 2)) {
            Map_GetNextAreaAndExit(EXIT_AT_LEFT);
            return true;
        } else if (playerY <= ((blockWidth / 2))) {
            Map_GetNextAreaAndExit(EXIT_AT_TOP);
            return true;
        } else if (playerY >= bottomLimit) {
            Map_GetNextAreaAndExit(EXIT_AT_BOTTOM);
            return true;
        }

        Map_CheckCentreExits();
        return false;
    }

    /* =============================================================================
    Function : AddMetablock
    Returns : new number of entries in the metablock table
=== */
    public final int Map_AddMetablock(short[] metaTable, short metaID, int sizeOver8) {
        // Same append-if-absent search as in Map_OpenArea: sizeOver8 is the current count, an
        // absent ID is stored at that slot and the count returned grows by one. The table needs a
        // free slot at index sizeOver8.
        int i = 0;
        while ((metaTable[i] != metaID) && (i < sizeOver8)) {
            {
                i++;
            }
        }// checks current list for current meta
        if (i == sizeOver8) {
            metaTable[i] = metaID;
            return sizeOver8 + 1;
        }
        return sizeOver8;
    }

    /**
     * Returns the index of metaID, searching from 0; the loop has no bound, so the ID must be
     * present.
     */
    public final short Map_FindMetablock(short[] metaTable, short metaID) {
        short i = 0;
        while (metaTable[i] != metaID) {
            {
                i++;
            }
        }
        return i;
    }

    /* =============================================================================
    Function : Map_BuildMetaBlocks
    Purpose : To build the metablocks for the map and load the appropriate palette
=== */
    public final void Map_BuildMetaBlocks(short[] metaTable, int size, int stage, int area) {
        // Draws each table entry into a flat indexed image 128 pixels wide, builds a 256-colour
        // palette for the stage and area, then loads the image into block sprites of 56 metablocks
        // each. size is the entry count rounded to a multiple of 8, and slots holding -1 stay
        // blank. Each metablock takes METABLOCK_PIXEL_SIZE bytes, 16 by 16 pixels.
        int i;
        int x = 0;

        // Both files share the stage's two-digit prefix: _4x4.csr holds the chars and _b3.mod the
        // metablock definitions.
        String name = "" + (stage / 10) + (stage % 10);
        String fileName = name + "_4x4.csr";
        byte[] charData = new byte[theApp.fileLoad(fileName, null, true, 0, 0)];
        theApp.fileLoad(fileName, charData, false, 0, 0);

        fileName = name + "_b3.mod";
        byte[] metablockData = new byte[theApp.fileLoad(fileName, null, true, 0, 0)];
        theApp.fileLoad(fileName, metablockData, false, 0, 0);

        byte[] imageData = new byte[size * METABLOCK_PIXEL_SIZE];
        for (i = 0; i < size; i++) {
            if (metaTable[i] != -1) {
                // The low 14 bits select the metablock definition and the top two bits carry its
                // flips; entry i is drawn at image slot i.
                Map_DrawMetablock(metablockData, (metaTable[i] & 0x3FFF), charData, imageData, i, (metaTable[i] & 0xC000));
            }
        }

        // 768 bytes is 256 colours of three bytes; banks that are not written stay zero.
        byte[] palette = new byte[768];
        String filename = "pal_lib_v1.col";
        byte[] palData = new byte[theApp.fileLoad(filename, null, true, 0, 0)];
        theApp.fileLoad(filename, palData, false, 0, 0);

        int palBase = ((palData[0] & 0xFF) << 8) + (palData[1] & 0xFF); // base location of palette data

        // stage 16 uses the palette entries of stage 0
        if (stage == 16) {
            stage = 0;
        }

        // find the palette entry for this stage and area; each entry is followed by its palette indices
        int offset = PALETTE_HEADER_SIZE;
        // Each entry is an area byte, then a byte with the stage in its low nibble and the bank
        // count in its high nibble, then that many bank bytes; adding pal_num from the previous
        // entry skips its bank bytes. Example: bytes 3, 0x21 are area 3, stage 1 with two banks. A
        // stage and area with no entry make the scan run past the data.
        int pal_num = 0;
        int areaCopy;
        int stageCopy;
        do {
            offset += pal_num;
            areaCopy = palData[offset++] & 0xFF;
            stageCopy = palData[offset] & 0x0F;
            pal_num = palData[offset++] >> 4 & 0x0F;
        } while ((area != areaCopy) || (stage != stageCopy));

        // Banks fill the palette in order, 16 colours each, so bank k matches the pixel values k *
        // 16 to k * 16 + 15 written by Map_DrawChar. Index n reads 32 bytes at palBase + n * 32,
        // while 255 skips a bank. Each colour keeps bits 0-4, 5-9 and 10-14 at the top of red,
        // green and blue; e.g. 0x7FFF gives 248, 248, 248.
        for (i = 0; i < pal_num; i++) {
            int palIndex = palData[offset++] & 255;
            if (palIndex != 255) {
                int pos = (palIndex << 5) + palBase; // 32 bytes per palette
                for (int y = 0; y < 16; y++) {
                    // 15 bit colour to 24 bit RGB
                    int value = ((palData[pos++] & 0xFF) << 8) + (palData[pos++] & 0xFF);
                    palette[x++] = (byte) ((value << 3) & 0xF8);
                    palette[x++] = (byte) ((value >> 2) & 0xF8);
                    palette[x++] = (byte) ((value >> 7) & 0xF8);
                }
            } else {
                x += 48;
            }
        }

        if ((stage == 1) && (area == 5)) {
            palette[158 * 3] = 40;
            palette[158 * 3 + 1] = 40;
            palette[158 * 3 + 2] = 40;
        }

        // Each pass loads the next 56 metablocks, 7 rows of 8, replacing any sprite already in the
        // slot. The last sprite is only as tall as its rows: e.g. size 72 gives one sprite 112
        // pixels high, then one of 16 / 8 * 16 = 32. The last argument is the slot's byte offset
        // in imageData, 128 * 112 per sprite.
        currentBlockSprite = 0;

        while (size > 0) {
            // Unload this sprite if it exists
            if (blockSprites[currentBlockSprite] != 0) {
                renderer.RFM_IUnload(blockSprites[currentBlockSprite]);
            }

            if (nonEmptyBlock[currentBlockSprite] == null) {
                nonEmptyBlock[currentBlockSprite] = new int[2];
            }
            // Clears this sprite's 64 bits, which isNonEmptyBlock reads.
            theApp.fillIntArray(nonEmptyBlock[currentBlockSprite], 0);

            // Height of this blockset sprite
            int totalSpriteHeight = size < METABLOCKS_PER_SCREEN ? size / BLOCKS_ACROSS_IMAGE * PIXELS_ACROSS_METABLOCK : PIXELS_DOWN_METABLOCK_IMAGE;
            blockSprites[currentBlockSprite] = renderer.RFM_ILoadRAW(PIXELS_ACROSS_METABLOCK_IMAGE, totalSpriteHeight, 256,
                    imageData, palette, 0xFF, currentBlockSprite * PIXELS_ACROSS_METABLOCK_IMAGE * PIXELS_DOWN_METABLOCK_IMAGE);
            size -= METABLOCKS_PER_SCREEN;
            currentBlockSprite++;
        }

        // Set the current block sprite to invalid
        currentBlockSprite = (-1);
    }// end Map_BuildMetaBlocks

/* =============================================================================
*    Map_DrawChar
*    draws a char (4 pixels x 4 pixels) to position given within the image data
*
*    \parm charset = the charset as read in from the char file
*    \parm charIndex = index of the char in the charset (each char is 8 bytes - two bytes per row)
*    \parm destImage linear array image data to be processed
*    \parm metaBlockOffset, offset of the metablock within the image data
*    \parm cellNo  - the position of the char within the metablock
*    \parm pal - the palette index
*    \parm charFlip - flips describing if the char has been vertically or horizontally flipped
===*/

    public final void Map_DrawChar(byte[] charset, int charIndex, byte[] destImage, int metaBlockOffset, int cellNo, int pal, int charFlip) {
        // Each char is 8 bytes, two per row, each byte holding two 4-bit pixels with the high
        // nibble first; a pixel becomes bank * 16 + nibble, e.g. bank 2 and nibble 5 give 37. The
        // char's top-left is at column (cellNo % 4) * 4 and row (cellNo / 4) * 4 of the metablock,
        // with rows 128 bytes apart. FLIP_V starts at the fourth row and walks upward; FLIP_H
        // writes each row's pixels right to left.
        int x = charIndex * 8;
        int u;

        // add the palette to each pixel
        pal = pal << 4;

        // pos of where in the image the char is to be drawn.
        int dest = metaBlockOffset + ((cellNo % CHARS_ACROSS_METABLOCK) * PIXELS_ACROSS_CHAR) + ((cellNo / CHARS_ACROSS_METABLOCK) * 4 * PIXELS_ACROSS_METABLOCK_IMAGE);

        int ysign;
        if ((charFlip & FLIP_V) != 0) {
            // start at the bottom row and go up
            ysign = -PIXELS_ACROSS_METABLOCK_IMAGE;
            dest += (PIXELS_ACROSS_METABLOCK_IMAGE * 3);
        } else {
            ysign = PIXELS_ACROSS_METABLOCK_IMAGE;
        }

        if ((charFlip & FLIP_H) != 0) {
            for (int y = 0; y < 4; y++) {
                u = charset[x++];
                destImage[dest + 3] = (byte) ((((u >> 4) & 0xF) + pal) & 255);
                destImage[dest + 2] = (byte) ((((u) & 0xF) + pal) & 255);
                u = charset[x++];
                destImage[dest + 1] = (byte) ((((u >> 4) & 0xF) + pal) & 255);
                destImage[dest + 0] = (byte) ((((u) & 0xF) + pal) & 255);
                //next pixel row
                dest = dest + ysign;
            }
        } else {
            for (int y = 0; y < 4; y++) {
                u = charset[x++];
                destImage[dest + 0] = (byte) ((((u >> 4) & 0xF) + pal) & 255);
                destImage[dest + 1] = (byte) ((((u) & 0xF) + pal) & 255);
                u = charset[x++];
                destImage[dest + 2] = (byte) ((((u >> 4) & 0xF) + pal) & 255);
                destImage[dest + 3] = (byte) ((((u) & 0xF) + pal) & 255);
                //next pixel row
                dest = dest + ysign;
            }
        }
    }

    /**
     * Draws table entry i from sprite i / 56, at column i & 7 and row (i >> 3) % 7 within it; e.g.
     * entry 60 is sprite 1, column 4, row 0.
     */
    public final void Map_drawBlock(int x, int y, int i, int data4) {
        int metaMapX = i & BLOCKS_ACROSS_IMAGE_MASK;
        int metaMapY = (i >> BLOCKS_ACROSS_IMAGE_SHIFT) % BLOCKS_DOWN_IMAGE;

        renderer.Renderer_DrawClippedIndexedBmp(blockSprites[(i / METABLOCKS_PER_SCREEN)], x, y, 16, 16, metaMapX * PIXELS_ACROSS_METABLOCK, metaMapY * PIXELS_ACROSS_METABLOCK, false);
    }

    /*===========================================================================
    Map_DrawMetablock
    Function : draws the 4 x 4 chars of a metablock into the image data
=== */
    public final void Map_DrawMetablock(byte[] metablockData, int i, byte[] charData, byte[] destImage, int metaBlockNum, int flipandbase) {
        // Copies metablock i's 16 chars into destImage at slot metaBlockNum. Definitions start at
        // byte 4 of the file and take 48 bytes each, three per char. A flipped metablock visits
        // its cells mirrored: FLIP_H runs each row from cell 3 down, FLIP_V starts at row 3 and
        // steps back. Each char's own flips are XORed with the metablock's so the two combine.
        // Metablock 0 is left blank.
        int plusY = 4;

        if (i == 0) {
            return; // blank
        }
        // Each char entry is 3 bytes: flips in the high nibble and palette in the low nibble,
        // followed by the char index.
        int metaBlockFlip = (flipandbase >> METABLOCK_FLIP_SHIFT) & 3;

        int startPos;
        int xscale;
        if ((metaBlockFlip & FLIP_H) != 0) {
            startPos = 3;
            xscale = -1;
        } else {
            startPos = 0;
            xscale = 1;
        }
        if ((metaBlockFlip & FLIP_V) != 0) {
            startPos += 12;
            plusY = -4;
        }
        // Slots are 16 pixels apart in rows of 8, with image rows 128 bytes apart; e.g. slot 9
        // starts at 1 * 16 + 1 * 16 * 128 = 2064.
        int x = (metaBlockNum & BLOCKS_ACROSS_IMAGE_MASK) * PIXELS_ACROSS_METABLOCK
                + (metaBlockNum >> BLOCKS_ACROSS_IMAGE_SHIFT) * PIXELS_ACROSS_METABLOCK * PIXELS_ACROSS_METABLOCK_IMAGE;
        int pos = 4 + i * 48;

        for (int outer = 0; outer < 4; outer++) {
            int cell = startPos;
            for (int inner = 0; inner < 4; inner++) {
                // The flag byte is signed, but Map_DrawChar tests only the FLIP_V and FLIP_H bits,
                // so sign extension has no effect.
                int charFlip = metablockData[pos] >> 4 ^ metaBlockFlip;
                int pal = metablockData[pos++] & 0xF;
                Map_DrawChar(charData, ((metablockData[pos++] & 0xFF) << 8) + (metablockData[pos++] & 0xFF), destImage, x, cell, pal, charFlip);
                cell += xscale;
            }
            startPos += plusY;
        }
    }

    /**
     * Draws the visible part of one layer from the block under mapX, mapY, for screenBlockWidth
     * columns and screenBlockHeight rows in 16 pixel steps, with each row advancing the index by
     * the layer width. Layers other than 1 stop after layerHeight[1] - 1 rows, and drawing ends
     * once the index reaches the layer size. Blocks are drawn only when isNonEmptyBlock reports
     * them.
     */
    public final void Map_RenderLayer(int layer) {
        int size = layerSize[layer];
        int width = layerWidth[layer];
        int height = layerHeight[layer];
        short[] tempData = layers[layer];
        if (size != 0) {
            int mapX = this.mapX;
            int mapY = this.mapY;
            int index;
            if ((index = Map_GetBlockIndex(mapX, mapY, width, height)) > size) {
                return;
            }
            // The origin is the negative remainder of the camera within its block, converted to
            // pixels, so the first block starts partly off screen.
            int screenX = Renderer.convertToBuild(-(mapX % blockWidth));
            int screenY = Renderer.convertToBuild(-(mapY % blockWidth));
            for (int row = 0; row < screenBlockHeight; row++) {
                int x = screenX;
                if (layer != 1 && row > layerHeight[1] - 2) {
                    return;
                }
                if (index < 0) {
                    index = 0;
                }
                int rowIndex = index;
                for (int column = 0; column < screenBlockWidth; column++) {
                    if (rowIndex >= size) {
                        return;
                    }
                    short block = tempData[rowIndex++];
                    if (isNonEmptyBlock(block)) {
                        Map_drawBlock(x, screenY, block, 0);
                    }
                    x += 16;
                }
                screenY += 16;
                index += width;
            }
        }
    }

    /**
     * Bit num of the sprite's mask lies in word num >> 5 at bit num & 31; e.g. block 60 is sprite
     * 1, num 4, bit 4 of word 0.
     */
    public final boolean isNonEmptyBlock(int i) {
        int sprite = i / METABLOCKS_PER_SCREEN;
        int num = i % METABLOCKS_PER_SCREEN;
        // one bit per block of the sprite
        if ((nonEmptyBlock[sprite][num >> 5] & 1 << (num & 0x1F)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the box in the first slot whose width is zero; when all five are in use the box is
     * not stored, and a box of zero width leaves its slot free.
     */
    public final void Map_AddCollisionBox(int x, int y, int w, int h) {
        for (int i = 0; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE) {
            // a box with zero width is free
            if (collisionBoxes[i + COLLISION_BOX_W] == 0) {
                collisionBoxes[i + COLLISION_BOX_X] = x;
                collisionBoxes[i + COLLISION_BOX_Y] = y;
                collisionBoxes[i + COLLISION_BOX_W] = w;
                collisionBoxes[i + COLLISION_BOX_H] = h;
                return;
            }
        }
    }

    /**
     * Zeroing only the W entries is enough, since a zero width marks a slot free for
     * Map_AddCollisionBox and makes the scans skip it.
     */
    public final void Map_ClearCollisionBoxes() {
        for (int i = COLLISION_BOX_W; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE) {
            collisionBoxes[i] = 0;
        }
    }

    /**
     * True when the point lies in any active box, edges included; e.g. a box at 100, 200 sized 50
     * by 20 contains 150, 220 but not 151, 220.
     */
    public final boolean Map_ScanBoxes(int x, int y) {
        for (int i = 0; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE) {
            if (collisionBoxes[i + COLLISION_BOX_W] != 0) {
                int left = collisionBoxes[i + COLLISION_BOX_X];
                int right = collisionBoxes[i + COLLISION_BOX_W] + left;
                int top = collisionBoxes[i + COLLISION_BOX_Y];
                int bottom = top + collisionBoxes[i + COLLISION_BOX_H];
                if (x >= left && x <= right && y <= bottom && y >= top) {
                    return true;
                }
            }
        }
        return false;
    }

    // copies a layer of big endian shorts from the srn data
    public final void Map_CopySRNData(int layer, byte[] data, int offset) {
        // Fills the already allocated layers[layer] with width * height big-endian shorts read row
        // by row from offset. Any exception, such as data shorter than the layer, ends the copy
        // early and leaves the remaining entries as they were.
        short[] tempData = layers[layer];
        int width = layerWidth[layer];
        int height = layerHeight[layer];
        int index = 0;
        try {
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    tempData[index] = (short) (((data[offset + (index << 1)] & 0xFF) << 8) + (data[offset + (index << 1) + 1] & 0xFF));
                    index++;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
