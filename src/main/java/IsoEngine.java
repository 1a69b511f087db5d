/*
 * Runs an isometric tile view. It reads view and tile settings from a length-prefixed resource,
 * object and animation definitions from a stream, and then a TileMap whose placed objects are
 * copied from those definitions, with sheets loaded on demand through the ScriptReader and cached
 * by id. A camera, held as the world pixel of the view's top-left corner plus the tile at its
 * centre, either jumps or scrolls over a set number of update calls. setViewDimension builds a
 * mask of tiles near the centre that can reach the view, and render walks that mask row by row to
 * draw ground tiles and objects back to front, holding objects anchored elsewhere in a sorted draw
 * queue. A separate growable queue collects objects passed to addCompleted, tagged with their
 * mode, plus scroll-end markers; calls must run in the order loadFromResource, loadMapObjects,
 * setMap, setViewDimension, and cursor must be set before a full render.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoEngine
{
    /**
     * World pixel of the view's top-left corner; tileToPixel results minus these give
     * view-relative positions.
     */
    int leftX;
    int upperY;
    /**
     * Tile at the view centre; render centres the visibility mask on it.
     */
    int tileX;
    int tileY;
    short viewWidth;
    short viewHeight;
    int tileWidth;
    int tileHeight;
    /**
     * Half sizes come from a right shift, so an odd width or height loses its remainder.
     */
    int halfTileWidth;
    int halfTileHeight;
    /**
     * Size of the clip cell render uses for each ground tile draw.
     */
    int objClipWidth;
    int objClipHeight;
    /**
     * When true, render limits drawing to the view rectangle and puts the caller's clip back
     * afterwards.
     */
    boolean clipEnabled;
    /**
     * Screen position of the view's top-left corner, added whenever world pixels become screen
     * pixels.
     */
    short offsetX;
    short offsetY;
    /**
     * Screen-space right and bottom edges of the view, set by setViewDimension and used for
     * culling in render.
     */
    short boundRight;
    short boundBottom;
    TileMap map;
    /**
     * Visibility mask indexed [x][y]; render lines its middle up with tileX, tileY.
     */
    boolean[][] visible;
    /**
     * Objects held for sorted drawing during one render, ordered by originY and then originX. Its
     * size is read at load and never grows, so it must hold every object queued in one frame plus
     * the cursor.
     */
    MapObject[] drawQueue;
    int drawCount;
    /**
     * Drawn last on each full render while its visible flag is set; must be non-null before render
     * runs with forcedWidth 0.
     */
    public Cursor cursor;
    /**
     * Parallel arrays: queueKinds[i] is the mode of queueObjs[i], or 1 with a null object for a
     * finished scroll. Only the first queueCount entries are live.
     */
    MapObject[] queueObjs;
    byte[] queueKinds;
    int queueCount;
    /**
     * Stamp for the current render, compared with each object's drawnFrame and queuedFrame so that
     * an object on several tiles is handled once per frame.
     */
    int renderFrame;
    /**
     * Caller's clip, saved while clipEnabled so render can restore it.
     */
    int savedClipX;
    int savedClipY;
    int savedClipWidth;
    int savedClipHeight;
    /**
     * Scroll start and target are world pixels of the view centre, and the step sizes are 8.8
     * fixed point per step. scrollStep counts the steps taken, and a scrollSteps above 0 marks a
     * running scroll.
     */
    int scrollStartX;
    int scrollStartY;
    int scrollTargetX;
    int scrollTargetY;
    int scrollStepX;
    int scrollStepY;
    int scrollStep;
    int scrollSteps;
    /**
     * Tile sheets for the current map, indexed by position in map.imageIds; imageCols holds how
     * many tile frames fit across each sheet.
     */
    Image[] images;
    int[] imageCols;
    ScriptReader imageLoader;
    /**
     * Sheets keyed by Short image id, shared by setMap and getImage so that each id is loaded once
     * until clear.
     */
    final Hashtable imageCache;
    /**
     * animatorIds maps an ImageSet to the Short image id of its sheet, animatorsById maps a Short
     * animator id to its ImageSet, and objectsByType maps a Short type to the prototype object
     * that setMap copies.
     */
    final Hashtable animatorIds;
    final Hashtable objectsByType;
    final Hashtable animatorsById;
    /**
     * Static mask: any drawn object whose tileFlags share a bit with it also gets a
     * drawUnitOverlay call. Each load overwrites it for every instance.
     */
    private static int drawFlags;
    /**
     * Output buffers for the coordinate conversions, shared by every instance; each conversion
     * overwrites them, so a result must be read before the next call.
     */
    private static final int[] scratchCoords;
    private static final short[] scratchCoordsShort;
    /**
     * Tile area for render when forcedWidth is above 0, set through setRenderSize.
     */
    int forcedWidth;
    int forcedHeight;
    
    /**
     * Opens the resource through the class of a plain Object, parses it and closes the stream. A
     * missing resource makes getResourceAsStream return null, so loading then fails with
     * NullPointerException.
     */
    public static IsoEngine loadFromResource(final String path, final ScriptReader scriptReader, final int drawFlags) throws IOException {
        final InputStream inputStream;
        final IsoEngine engine = loadFromStream(inputStream = new Object().getClass().getResourceAsStream(path), scriptReader, drawFlags);
        inputStream.close();
        return engine;
    }
    
    /**
     * The body can hold at most 65535 bytes; one read call fills the buffer before it is parsed.
     */
    private static IsoEngine loadFromStream(final InputStream inputStream, final ScriptReader scriptReader, final int drawFlags) throws IOException {
        // two-byte big-endian length prefix
        final byte[] data = new byte[(inputStream.read() << 8) | inputStream.read()];
        inputStream.read(data, 0, data.length);
        return loadFromBytes(data, scriptReader, drawFlags);
    }
    
    /**
     * Parses the settings in a fixed order: tile width and height, clip cell width and height, two
     * ignored bytes, the clip flag, the screen offset, and then the draw-queue and completed-queue
     * capacities. Both capacities are signed bytes, so a value above 127 reads as negative and
     * array creation fails.
     */
    private static IsoEngine loadFromBytes(final byte[] data, final ScriptReader imageLoader, final int drawFlags) throws IOException {
        // Static, so this value applies to every engine until the next load.
        IsoEngine.drawFlags = drawFlags;
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        final IsoEngine engine;
        (engine = new IsoEngine()).imageLoader = imageLoader;
        engine.tileWidth = dataInputStream.readShort();
        engine.tileHeight = dataInputStream.readShort();
        engine.halfTileWidth = engine.tileWidth >> 1;
        engine.halfTileHeight = engine.tileHeight >> 1;
        engine.objClipWidth = dataInputStream.readShort();
        engine.objClipHeight = dataInputStream.readShort();
        // Two bytes are read and discarded to stay aligned with the format.
        dataInputStream.readByte();
        dataInputStream.readByte();
        engine.clipEnabled = dataInputStream.readBoolean();
        engine.offsetX = dataInputStream.readShort();
        engine.offsetY = dataInputStream.readShort();
        engine.drawQueue = new MapObject[dataInputStream.readByte()];
        engine.queueKinds = new byte[dataInputStream.readByte()];
        // queueObjs is sized to match queueKinds so the two stay parallel.
        engine.queueObjs = new MapObject[engine.queueKinds.length];
        dataInputStream.close();
        return engine;
    }
    
    /**
     * Installs a map in two steps. It resolves the map's tile sheets, then decodes its packed
     * object records and places a copy of the matching prototype for each one. Types listed as
     * keys in skippedTypes are decoded but not placed, and loadMapObjects must already have
     * defined every type the records use.
     */
    final void setMap(final TileMap map, final Hashtable skippedTypes) throws IOException {
        System.out.println(new StringBuffer().append("IsoEngine.setMap(").append(map).append(", ").append(skippedTypes).append(")").toString());
        this.map = map;
        map.tileSize = this.tileHeight;
        // Arrays are reused when the sheet count matches, so switching between maps with equal
        // sheet counts allocates nothing.
        if (this.images == null || this.images.length != map.imageIds.length) {
            this.images = new Image[map.imageIds.length];
        }
        if (this.imageCols == null || this.imageCols.length != this.images.length) {
            this.imageCols = new int[this.images.length];
        }
        for (int i = 0; i < this.images.length; ++i) {
            final Short key = new Short((short)map.imageIds[i]);
            // Cached sheets are reused; only missing ids go to the loader, and its result is
            // cached under the same Short key.
            this.images[i] = (Image)this.imageCache.get(key);
            if (this.images[i] == null) {
                this.images[i] = this.imageLoader.loadImage(map.imageIds[i]);
                this.imageCache.put(key, this.images[i]);
            }
            // Example: a 256-pixel-wide sheet with 32-pixel tiles holds 8 frames per row, which
            // render uses to turn a frame number into a source offset.
            this.imageCols[i] = this.images[i].getWidth() / this.tileWidth;
        }
        final byte[] initObjectsBuffer = map.initObjectsBuffer;
        System.out.println(new StringBuffer().append("map MO buffer size=").append(initObjectsBuffer.length).toString());
        // update advances only the first updateCount entries of map.updateObjects, so after this
        // none of the earlier entries are advanced.
        map.updateCount = 0;
        // small maps store object coordinates as single bytes
        final boolean byteCoords = map.width < 128 && map.height < 128;
        int pos = 0;
        // Each record is laid out as follows: a 2-byte type; if the high bit is set, a 4-byte
        // tileFlags follows; then a 2-byte instanceId; one slot byte for Cursor types; and then the
        // coordinates. The buffer must end exactly on a record boundary.
        while (pos < initObjectsBuffer.length) {
            short typeWord;
            MapObject mapObject;
            // With the high bit clear, the object keeps the tileFlags of its prototype.
            if (((typeWord = (short)(((initObjectsBuffer[pos++] & 0xFF) << 8) | (initObjectsBuffer[pos++] & 0xFF))) & 0x8000) == 0x0) {
                // getObject returns the shared prototype itself, not a copy.
                mapObject = this.getObject(typeWord);
            }
            else {
                (mapObject = this.getObject((short)(typeWord & 0x7FFF))).tileFlags = ((initObjectsBuffer[pos++] & 0xFF) << 24 | (initObjectsBuffer[pos++] & 0xFF) << 16 | (initObjectsBuffer[pos++] & 0xFF) << 8 | (initObjectsBuffer[pos++] & 0xFF));
            }
            // By this point a high-bit record has already written its flags into the shared
            // prototype, so later records of the same type without the high bit inherit those
            // flags too.
            this.loadObjectImages(mapObject);
            // Each placed object is its own copy; instanceId, slot and origin are set on the copy
            // only.
            final MapObject copy = mapObject.copy();
            copy.instanceId = (short)(((initObjectsBuffer[pos++] & 0xFF) << 8) | (initObjectsBuffer[pos++] & 0xFF));
            // The slot byte is present only for Cursor types, so the length of a record depends on
            // the prototype's class.
            if (copy instanceof Cursor) {
                ((Cursor)copy).cursorSlot = initObjectsBuffer[pos++];
            }
            // Single-byte coordinates are signed, which works because both map sides are below
            // 128.
            if (byteCoords) {
                copy.originX = initObjectsBuffer[pos++];
                copy.originY = initObjectsBuffer[pos++];
            }
            else {
                // Example: bytes 0x01 0x2C give an originX of 300 in the two-byte form.
                copy.originX = (short)(((initObjectsBuffer[pos++] & 0xFF) << 8) | (initObjectsBuffer[pos++] & 0xFF));
                copy.originY = (short)(((initObjectsBuffer[pos++] & 0xFF) << 8) | (initObjectsBuffer[pos++] & 0xFF));
            }
            // Skipped types are still fully decoded above, so pos lands on the next record.
            if (skippedTypes == null || skippedTypes.get(new Short(copy.type)) == null) {
                map.addObjectToTile(copy, copy.originX, copy.originY);
            }
        }
        System.gc();
    }
    
    /**
     * Returns the shared prototype for a type after making sure its images are loaded. An
     * undefined type gives null, and loadObjectImages then fails with NullPointerException.
     */
    public final MapObject getObject(final short type) throws IOException {
        final Short key = new Short(type);
        final MapObject mapObject = (MapObject)this.objectsByType.get(key);
        this.loadObjectImages(mapObject);
        return mapObject;
    }
    
    /**
     * Fills in the sheet of each ImageSet the object uses through getImage: the main set, the
     * overlay, and for Cursor objects every extra animator. A set that already holds an image is
     * skipped, so sets shared between types load once. Each set must be a key in animatorIds,
     * which loadMapObjects fills.
     */
    final void loadObjectImages(final MapObject obj) throws IOException {
        if (obj.frameSprite.image == null) {
            System.out.println(new StringBuffer().append("Loading image for MapObject ").append(obj.type).append(", image id=").append(this.animatorIds.get(obj.frameSprite)).toString());
            obj.frameSprite.image = this.getImage((Short)this.animatorIds.get(obj.frameSprite));
        }
        if (obj.overlaySprite != null && obj.overlaySprite.image == null) {
            System.out.println(new StringBuffer().append("Loading image for MapObject ").append(obj.type).append(", image id=").append(this.animatorIds.get(obj.frameSprite)).toString());
            obj.overlaySprite.image = this.getImage((Short)this.animatorIds.get(obj.overlaySprite));
        }
        if (obj instanceof Cursor) {
            final Cursor cursor;
            // A cursor without extra animators has nothing more to load.
            if ((cursor = (Cursor)obj).extAnimators == null) {
                return;
            }
            for (int i = 0; i < cursor.extAnimators.length; ++i) {
                if (cursor.extAnimators[i].image == null) {
                    System.out.println(new StringBuffer().append("Loading image for MapObject ").append(obj.type).append(", image id=").append(this.animatorIds.get(obj.frameSprite)).toString());
                    cursor.extAnimators[i].image = this.getImage((Short)this.animatorIds.get(cursor.extAnimators[i]));
                }
            }
        }
    }
    
    /**
     * Looks up the sheet by id in the cache shared with setMap and loads it on a miss. Short keys
     * compare by value, so a new Short for the same id finds the cached entry.
     */
    private Image getImage(final Short id) throws IOException {
        Image image;
        if ((image = (Image)this.imageCache.get(id)) == null) {
            System.out.println(new StringBuffer().append("IsoEngine.getImage() load from file, id=").append(id).toString());
            image = this.imageLoader.loadImage(id.shortValue());
            this.imageCache.put(id, image);
        }
        return image;
    }
    
    /**
     * Sets the view size and derives the screen bounds and the visibility mask. The mask starts as
     * an odd-sized grid around a middle tile and is then cut down at its edges. As a side effect
     * the camera is left on that middle tile, so it must be set again afterwards.
     */
    public final void setViewDimension(final short viewWidth, final short viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.boundRight = (short)(this.offsetX + this.viewWidth);
        this.boundBottom = (short)(this.offsetY + this.viewHeight);
        // rough integer square roots of the view and tile diagonals
        final int viewDiagSq = viewWidth * viewWidth + viewHeight * viewHeight;
        int viewSquare = 0;
        int viewDiag = 5;
        while (viewSquare < viewDiagSq) {
            viewSquare = viewDiag * viewDiag;
            ++viewDiag;
        }
        final int tileDiagSq = this.tileWidth * this.tileWidth + this.tileHeight * this.tileHeight;
        int tileSquare = 0;
        int tileDiag = 5;
        while (tileSquare < tileDiagSq) {
            tileSquare = tileDiag * tileDiag;
            ++tileDiag;
        }
        // Continuing the example: span is 274/37+2 = 9, and extra is the larger of (208-72)/16 = 8
        // and (176-144)/32 = 1. The grid is therefore 9+8+5 = 22, which is made odd as 23 by 23.
        final int span = viewDiag / tileDiag + 2;
        int extra = (viewHeight - (this.tileHeight * span >> 1)) / this.tileHeight;
        final int extraX = (viewWidth - (this.tileWidth * span >> 1)) / this.tileWidth;
        if (extra < extraX) {
            extra = extraX;
        }
        int gridWidth;
        int gridHeight = gridWidth = span + (extra + 2 + 3);
        // Odd sizes give one middle tile at index gridWidth >> 1.
        if (gridWidth % 2 == 0) {
            ++gridWidth;
        }
        if (gridHeight % 2 == 0) {
            ++gridHeight;
        }
        System.out.println(new StringBuffer().append("setViewDimension->(w, h)=(").append(gridWidth).append(", ").append(gridHeight).append(")").toString());
        if (this.visible == null || this.visible.length != gridWidth || this.visible[0].length != gridHeight) {
            this.visible = new boolean[gridWidth][gridHeight];
        }
        final int halfWidth = gridWidth >> 1;
        final int halfHeight = gridHeight >> 1;
        // The mask is measured with the grid's middle tile at the view centre. centerOnTile does
        // nothing while a scroll runs, so in that case the camera stays where it was.
        this.centerOnTile(halfWidth, halfHeight);
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                // Each tile's centre becomes the top-left of its cell in view-relative pixels.
                this.tileToPixel(IsoEngine.scratchCoords, x, y);
                IsoEngine.scratchCoords[0] += -this.leftX - this.halfTileWidth;
                IsoEngine.scratchCoords[1] += -this.upperY - this.halfTileHeight;
                // A cell is marked when it overlaps the view rectangle after being widened by
                // halfWidth and halfHeight pixels, and at the top by one more tile height.
                if (IsoEngine.scratchCoords[0] - halfWidth <= this.viewWidth && IsoEngine.scratchCoords[1] - halfHeight - this.tileHeight <= this.viewHeight && IsoEngine.scratchCoords[0] + this.tileWidth + halfWidth >= 0 && IsoEngine.scratchCoords[1] + this.tileHeight + halfHeight >= 0) {
                    this.visible[x][y] = true;
                }
            }
        }
        // trim fully visible border rows and columns from the mask
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        // startY is the first of the top three rows that holds any unmarked cell, and stays 0 when
        // none does.
        boolean searchStartY = true;
        for (int y = 0; y < 3; ++y) {
            if (searchStartY) {
                for (int x = 0; x < this.visible.length; ++x) {
                    if (!this.visible[x][y]) {
                        startY = y;
                        searchStartY = false;
                        break;
                    }
                }
            }
        }
        // endY is the last of the bottom three rows that holds any unmarked cell. It is used as an
        // exclusive bound, so that row itself is dropped.
        boolean searchEndY = true;
        final int endYLimit = this.visible[0].length - 4;
        for (int y = this.visible[0].length - 1; y > endYLimit; --y) {
            if (searchEndY) {
                for (int x = 0; x < this.visible.length; ++x) {
                    if (!this.visible[x][y]) {
                        endY = y;
                        searchEndY = false;
                        break;
                    }
                }
            }
        }
        // The same two scans run over columns to find startX and endX.
        boolean searchStartX = true;
        for (int x = 0; x < 3; ++x) {
            if (searchStartX) {
                for (int y = 0; y < this.visible[0].length; ++y) {
                    if (!this.visible[x][y]) {
                        startX = x;
                        searchStartX = false;
                        break;
                    }
                }
            }
        }
        boolean searchEndX = true;
        final int endXLimit = this.visible.length - 4;
        for (int x = this.visible.length - 1; x > endXLimit; --x) {
            if (searchEndX) {
                for (int y = 0; y < this.visible[0].length; ++y) {
                    if (!this.visible[x][y]) {
                        endX = x;
                        searchEndX = false;
                        break;
                    }
                }
            }
        }
        // Example: a 23-wide grid with startX 1 and endX 21 leaves a mask 20 wide, covering
        // columns 1 to 20.
        final int croppedWidth = endX - startX;
        final int croppedHeight = endY - startY;
        final boolean[][] visible = new boolean[croppedWidth][croppedHeight];
        for (int x = startX; x < endX; ++x) {
            for (int y = startY; y < endY; ++y) {
                visible[x - startX][y - startY] = this.visible[x][y];
            }
        }
        // The cropped mask replaces the full one; render then centres it on tileX, tileY using
        // half its length.
        this.visible = visible;
        System.out.println(new StringBuffer().append("startX=").append(startX).append(", endX=").append(endX).append("; startY=").append(startY).append(", endY=").append(endY).toString());
        // Debug dump of the cropped mask, with column numbers across the top and then one line per
        // y, showing O for a marked cell and - otherwise.
        final StringBuffer sb;
        (sb = new StringBuffer()).append("   ");
        for (int x = 0; x < croppedWidth; ++x) {
            sb.append(x);
            // Two-digit numbers get one space instead of two, keeping the columns roughly aligned.
            if (x > 9) {
                sb.append(" ");
            }
            else {
                sb.append("  ");
            }
        }
        sb.append("\n");
        for (int y = 0; y < croppedHeight; ++y) {
            sb.append(y);
            if (y > 9) {
                sb.append(" ");
            }
            else {
                sb.append("  ");
            }
            for (int x = 0; x < croppedWidth; ++x) {
                sb.append(visible[x][y] ? "O" : "-");
                sb.append("  ");
            }
            sb.append("\n");
        }
        System.out.println(sb.toString());
    }
    
    /**
     * Jumps the camera so that the given tile's centre sits at the view centre. It is ignored
     * while a scroll is running, so a scroll cannot be cut short this way.
     */
    public final void centerOnTile(final int tileX, final int tileY) {
        if (this.scrollSteps > 0) {
            return;
        }
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileToPixel(IsoEngine.scratchCoords, tileX, tileY);
        this.leftX = IsoEngine.scratchCoords[0] - (this.viewWidth >> 1);
        this.upperY = IsoEngine.scratchCoords[1] - (this.viewHeight >> 1);
        System.out.println(new StringBuffer().append("centerOnTile(").append(tileX).append(", ").append(tileY).append(")").append(",leftX=").append(this.leftX).append(", upperY=").append(this.upperY).append(", tileX=").append(tileX).append(", tileY=").append(tileY).toString());
    }
    
    // step sizes are 8.8 fixed point
    private void startScroll(final int scrollTargetX, final int scrollTargetY, final int scrollSteps) {
        // Starts a scroll from the current view centre toward a world-pixel target, spread over
        // scrollSteps calls to update. scrollSteps must be above 0, or the division throws
        // ArithmeticException. Example: start 100, target 150 and 4 steps give a step of 3200, so
        // steps 1 to 3 land on 112, 125 and 137, and step 4 snaps to 150. A call during a running
        // scroll restarts from where the view is now.
        this.scrollStep = 0;
        this.scrollSteps = scrollSteps;
        this.scrollStartX = this.leftX + (this.viewWidth >> 1);
        this.scrollStartY = this.upperY + (this.viewHeight >> 1);
        this.scrollTargetX = scrollTargetX;
        this.scrollTargetY = scrollTargetY;
        this.scrollStepX = (this.scrollTargetX - this.scrollStartX << 8) / scrollSteps;
        this.scrollStepY = (this.scrollTargetY - this.scrollStartY << 8) / scrollSteps;
    }
    
    /**
     * Scrolls so that the tile's centre ends at the view centre after the given number of update
     * calls.
     */
    public final void scrollTo(final int tileX, final int tileY, final int steps) {
        this.tileToPixel(IsoEngine.scratchCoords, tileX, tileY);
        this.startScroll(IsoEngine.scratchCoords[0], IsoEngine.scratchCoords[1], steps);
    }
    
    /**
     * Places the view centre on a world pixel and derives the centre tile from it; ignored while a
     * scroll runs.
     */
    public final void centerOnPixel(final int x, final int y) {
        if (this.scrollSteps > 0) {
            return;
        }
        this.leftX = x - (this.viewWidth >> 1);
        this.upperY = y - (this.viewHeight >> 1);
        this.pixelToTile(IsoEngine.scratchCoordsShort, x, y);
        this.tileX = IsoEngine.scratchCoordsShort[0];
        this.tileY = IsoEngine.scratchCoordsShort[1];
    }
    
    /**
     * Isometric projection from a tile to the world pixel of its centre; render subtracts half a
     * tile to get the cell's top-left. Example with 32x16 tiles: tile (3, 1) gives ((3-1)*32 >> 1,
     * (3+1)*16 >> 1) = (32, 32). The shift rounds toward negative infinity for negative sums.
     */
    public final void tileToPixel(final int[] out, final int tileX, final int tileY) {
        out[0] = (tileX - tileY) * this.tileWidth >> 1;
        out[1] = (tileX + tileY) * this.tileHeight >> 1;
    }
    
    // maps a world pixel to tile coordinates, correcting for the diamond tile edges
    private void pixelToTile(final short[] out, final int x, final int y) {
        // Inverse of tileToPixel. It makes a coarse guess from half-tile columns and the diagonal
        // row offset, moves it across the diamond edge of the cell, then checks it against the
        // left neighbour with the forward projection. Example with 32x16 tiles: pixel (16, 8)
        // gives rowOffset 8, row 0 and column 1, and edgeY 8 is not below cellY 0, so the result
        // is (1, 0), whose centre tileToPixel puts at (16, 8). It writes scratchCoords while
        // working.
        final int rowOffset = x / this.halfTileWidth * this.halfTileHeight;
        out[1] = (short)((y - rowOffset) / this.tileHeight);
        out[0] = (short)(x / this.halfTileWidth + out[1]);
        final int cellX = x % this.halfTileWidth;
        final int cellY = (y - rowOffset) % this.tileHeight;
        final int edgeY = -this.halfTileHeight + (this.tileWidth - cellX) * this.tileHeight / this.tileWidth;
        // A point past the edge line belongs to the next column; a point also beyond tileHeight -
        // edgeY moves to the next column and the next row.
        if (edgeY < cellY) {
            if (this.tileHeight - edgeY < cellY) {
                ++out[0];
                ++out[1];
            }
            else {
                ++out[0];
            }
        }
        this.tileToPixel(IsoEngine.scratchCoords, out[0], out[1]);
        // A point left of the guessed tile's centre and below its lower-left edge moves to the
        // next row, unless it lies above the upper-right edge of that tile, whose centre is half a
        // tile left and down.
        if (x < IsoEngine.scratchCoords[0] && y - IsoEngine.scratchCoords[1] > (IsoEngine.scratchCoords[0] - x) * this.tileHeight / this.tileWidth / 2) {
            ++out[1];
            IsoEngine.scratchCoords[0] -= this.halfTileWidth;
            IsoEngine.scratchCoords[1] += this.halfTileHeight;
            final int dx;
            final int dy;
            if ((dx = x - IsoEngine.scratchCoords[0]) > 0 && (dy = IsoEngine.scratchCoords[1] - y) > 0 && dy > (this.halfTileWidth - dx) * this.halfTileHeight / this.halfTileWidth) {
                --out[1];
            }
        }
    }
    
    /**
     * Converts a tile to the screen pixel of its centre, so the result follows both the camera and
     * the view's screen offset.
     */
    public final void tileToScreen(final int[] out, final int tileX, final int tileY) {
        this.tileToPixel(out, tileX, tileY);
        out[0] += -this.leftX + this.offsetX;
        out[1] += -this.upperY + this.offsetY;
    }
    
    /**
     * Writes the tile under the view centre into out, which needs at least two entries.
     */
    public final void screenCenterToTile(final short[] out) {
        this.pixelToTile(out, this.leftX + (this.viewWidth >> 1), this.upperY + (this.viewHeight >> 1));
    }
    
    /**
     * World pixel of the view centre, the same point a scroll starts from.
     */
    public final void getCenter(final int[] out) {
        out[0] = this.leftX + (this.viewWidth >> 1);
        out[1] = this.upperY + (this.viewHeight >> 1);
    }
    
    /**
     * Moves a running scroll on by one step, then advances the animation of each object in
     * map.updateObjects up to updateCount. setMap must have run first, since map is read without a
     * check.
     */
    public final void update() {
        if (this.scrollSteps > 0) {
            // On the last step the position snaps exactly to the target, which avoids rounding
            // drift from the fixed-point steps. A null entry of kind 1 is then queued to signal
            // that the scroll has finished; a full queue grows as in addCompleted.
            if (++this.scrollStep == this.scrollSteps) {
                this.leftX = this.scrollTargetX - (this.viewWidth >> 1);
                this.upperY = this.scrollTargetY - (this.viewHeight >> 1);
                this.pixelToTile(IsoEngine.scratchCoordsShort, this.scrollTargetX, this.scrollTargetY);
                this.tileX = IsoEngine.scratchCoordsShort[0];
                this.tileY = IsoEngine.scratchCoordsShort[1];
                if (this.queueCount == this.queueKinds.length) {
                    final byte[] queueKinds = new byte[this.queueCount + 16];
                    System.arraycopy(this.queueKinds, 0, queueKinds, 0, this.queueCount);
                    this.queueKinds = queueKinds;
                    final MapObject[] queueObjs = new MapObject[this.queueCount + 16];
                    System.arraycopy(this.queueObjs, 0, queueObjs, 0, this.queueCount);
                    this.queueObjs = queueObjs;
                }
                this.queueKinds[this.queueCount] = 1;
                this.queueObjs[this.queueCount++] = null;
                // Clearing scrollSteps ends the scroll, so centerOnTile and centerOnPixel take
                // effect again.
                this.scrollSteps = 0;
            }
            else {
                // The position is the start plus the step count times the fixed-point step,
                // shifted back by 8 bits.
                IsoEngine.scratchCoords[0] = this.scrollStartX + (this.scrollStep * this.scrollStepX >> 8);
                IsoEngine.scratchCoords[1] = this.scrollStartY + (this.scrollStep * this.scrollStepY >> 8);
                this.centerOnPixel(IsoEngine.scratchCoords[0], IsoEngine.scratchCoords[1]);
                // The camera fields are set directly here, because centerOnPixel makes no change
                // while scrollSteps is above 0.
                this.leftX = IsoEngine.scratchCoords[0] - (this.viewWidth >> 1);
                this.upperY = IsoEngine.scratchCoords[1] - (this.viewHeight >> 1);
                this.pixelToTile(IsoEngine.scratchCoordsShort, IsoEngine.scratchCoords[0], IsoEngine.scratchCoords[1]);
                this.tileX = IsoEngine.scratchCoordsShort[0];
                this.tileY = IsoEngine.scratchCoordsShort[1];
            }
        }
        final MapObject[] updateObjects = this.map.updateObjects;
        int i = 0;
        try {
            for (; i < this.map.updateCount; ++i) {
                updateObjects[i].advanceFrame(true);
            }
        }
        catch (RuntimeException ex) {
            // instanceId is logged for the failing object. The exception is then
            // rethrown unchanged.
            System.out.println(new StringBuffer().append(ex).append(", MO.type=").append(updateObjects[i].type).append(", MO.instanceId=").append(updateObjects[i].instanceId).toString());
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * Drops the cached sheets and the map. With all set it also drops every animator and object
     * definition and the visibility mask, so loadMapObjects and setViewDimension must run again
     * before the next render. It then empties the completed queue and resets the counters.
     */
    public final void clear(final boolean all) {
        System.out.println(">>>IsoEngine.clear()");
        this.imageCache.clear();
        this.map = null;
        if (all) {
            this.animatorIds.clear();
            this.objectsByType.clear();
            this.animatorsById.clear();
            this.visible = null;
        }
        this.clearQueue();
        this.reset();
    }
    
    /**
     * Zeroes the draw and completed counts and stops any scroll. It also nulls the per-map sheets
     * while keeping their array, so setMap must run again before render.
     */
    public final void reset() {
        System.out.println(">>>IsoEngine.reset()");
        this.drawCount = 0;
        this.queueCount = 0;
        this.scrollSteps = 0;
        this.scrollStep = 0;
        this.scrollStepY = 0;
        this.scrollStepX = 0;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }
        }
    }
    
    /**
     * Reads every animation set and object prototype from the stream and registers them in the
     * three tables that setMap, getObject and loadObjectImages read. A prototype whose type is
     * already present replaces the earlier one. The stream is closed only when closeStream is set.
     */
    public final void loadMapObjects(final DataInputStream dataInputStream, final boolean closeStream) throws IOException {
        System.gc();
        // A leading int is read and ignored.
        dataInputStream.readInt();
        final short animatorCount = dataInputStream.readShort();
        System.out.println(new StringBuffer().append("loadMapObjectDef: numObj=").append(animatorCount).toString());
        // Each set is a frame width and height, a count byte with that many (left, top) byte
        // pairs, then the frame count, delay and a loop flag, and finally its own animator id and
        // the image id of its sheet.
        for (int i = 0; i < animatorCount; ++i) {
            final ImageSet imageSet;
            (imageSet = new ImageSet()).frameWidth = dataInputStream.readShort();
            imageSet.frameHeight = dataInputStream.readShort();
            imageSet.leftFrames = new byte[dataInputStream.readByte()];
            imageSet.topFrames = new byte[imageSet.leftFrames.length];
            for (int j = 0; j < imageSet.leftFrames.length; ++j) {
                imageSet.leftFrames[j] = dataInputStream.readByte();
                imageSet.topFrames[j] = dataInputStream.readByte();
            }
            imageSet.frameCount = dataInputStream.readByte();
            imageSet.delay = dataInputStream.readByte();
            imageSet.loopable = dataInputStream.readBoolean();
            // Animator ids are looked up in both directions: id to set when building prototypes,
            // and set to image id when loading sheets.
            this.animatorsById.put(new Short(dataInputStream.readShort()), imageSet);
            this.animatorIds.put(imageSet, new Short(dataInputStream.readShort()));
        }
        System.out.println(new StringBuffer().append("animatorCache=").append(this.animatorsById).toString());
        final short objectCount = dataInputStream.readShort();
        System.out.println(new StringBuffer().append("# map objects=").append(objectCount).toString());
        // Objects created below reach this engine through the static engine field.
        MapObject.engine = this;
        MapObject.engine = this;
        // Each prototype starts with a kind byte: 1 gives MapObject, 2 gives Cursor, and any other
        // value gives ComplexDynamicObject. Kinds above 1 are later cast to Cursor for their extra
        // fields.
        for (int k = 0; k < objectCount; ++k) {
            final byte kind;
            MapObject mapObject;
            if ((kind = dataInputStream.readByte()) == 1) {
                mapObject = new MapObject();
            }
            else if (kind == 2) {
                mapObject = new Cursor();
            }
            else {
                mapObject = new ComplexDynamicObject();
            }
            mapObject.type = dataInputStream.readShort();
            System.out.println(new StringBuffer().append("objType=").append(mapObject.type).append(", ").append(mapObject).toString());
            this.objectsByType.put(new Short(mapObject.type), mapObject);
            mapObject.tileFlags = dataInputStream.readInt();
            mapObject.span = dataInputStream.readByte();
            mapObject.depth = dataInputStream.readByte();
            // An unknown animator id leaves frameSprite null, and loadObjectImages later
            // dereferences it.
            mapObject.frameSprite = (ImageSet)this.animatorsById.get(new Short(dataInputStream.readShort()));
            // Animation groups are a count byte, then for each group a frame-count byte, then for
            // each frame a short time and an int position.
            final short groupCount = (short)dataInputStream.readByte();
            mapObject.aniOneTimes = new short[groupCount][];
            mapObject.aniOnePosition = new int[groupCount][];
            for (int group = 0; group < groupCount; ++group) {
                final byte frames;
                mapObject.aniOneTimes[group] = new short[frames = dataInputStream.readByte()];
                mapObject.aniOnePosition[group] = new int[frames];
                for (int frame = 0; frame < frames; ++frame) {
                    mapObject.aniOneTimes[group][frame] = dataInputStream.readShort();
                    mapObject.aniOnePosition[group][frame] = dataInputStream.readInt();
                }
            }
            final short overlayId;
            // A negative overlay id means there is no overlay, and no overlay groups follow in the
            // stream.
            if ((overlayId = dataInputStream.readShort()) >= 0) {
                mapObject.overlaySprite = (ImageSet)this.animatorsById.get(new Short(overlayId));
                final short overlayGroups = (short)dataInputStream.readByte();
                mapObject.aniTwoTimes = new short[overlayGroups][];
                mapObject.aniTwoPosition = new int[overlayGroups][];
                for (int group = 0; group < overlayGroups; ++group) {
                    final byte frames;
                    mapObject.aniTwoTimes[group] = new short[frames = dataInputStream.readByte()];
                    mapObject.aniTwoPosition[group] = new int[frames];
                    for (int frame = 0; frame < frames; ++frame) {
                        mapObject.aniTwoTimes[group][frame] = dataInputStream.readShort();
                        mapObject.aniTwoPosition[group][frame] = dataInputStream.readInt();
                    }
                }
            }
            final byte extCount;
            // Extra animators are allowed only on Cursor objects, since the cast fails for kind 1.
            // An extra animator id that is not defined stops loading with IllegalStateException.
            if ((extCount = dataInputStream.readByte()) > 0) {
                final Cursor cursor;
                (cursor = (Cursor)mapObject).extKinds = new byte[extCount];
                cursor.extAnimators = new ImageSet[extCount];
                cursor.extFrames = new short[extCount][][];
                cursor.extPositions = new int[extCount][][];
                for (int ext = 0; ext < extCount; ++ext) {
                    final short aniId;
                    cursor.extAnimators[ext] = (ImageSet)this.animatorsById.get(new Short(aniId = dataInputStream.readShort()));
                    System.out.println(new StringBuffer().append("LOAD EXT ANIMATOR: DO type=").append(cursor.type).append(", ext=").append(ext).append(", aniId=").append(aniId).toString());
                    if (cursor.extAnimators[ext] == null) {
                        throw new IllegalStateException(new StringBuffer().append("dobj.extAnimators[").append(ext).append("] for DO type=").append(cursor.type).append(" is null.").toString());
                    }
                    final short extGroups = (short)dataInputStream.readByte();
                    cursor.extFrames[ext] = new short[extGroups][];
                    cursor.extPositions[ext] = new int[extGroups][];
                    for (int group = 0; group < extGroups; ++group) {
                        final byte frames;
                        cursor.extFrames[ext][group] = new short[frames = dataInputStream.readByte()];
                        cursor.extPositions[ext][group] = new int[frames];
                        for (int frame = 0; frame < frames; ++frame) {
                            cursor.extFrames[ext][group][frame] = dataInputStream.readShort();
                            cursor.extPositions[ext][group][frame] = dataInputStream.readInt();
                        }
                    }
                }
            }
            // Kind 3 builds four sets of tables. Set 0 reuses the position arrays: table 0 from
            // the main groups, table 1 from the overlay, and tables 2 onward from each extra
            // animator. Sets 1 to 3 copy that shape and are filled from the stream; for example,
            // two extra animators give four tables.
            if (kind == 3) {
                final ComplexDynamicObject complexDynamicObject;
                if ((complexDynamicObject = (ComplexDynamicObject)mapObject).overlaySprite == null) {
                    throw new IllegalStateException(new StringBuffer().append("MapObject with one Animator should not be a ComplexDynamicObject instance, type=").append(complexDynamicObject.type).toString());
                }
                int tableCount = 2;
                if (extCount > 0) {
                    tableCount = 2 + extCount;
                }
                // Every table is given as many groups as the main animation, so the overlay and
                // each extra animator must have at least that many groups.
                final int length = complexDynamicObject.aniOnePosition.length;
                final int[][][][] frameTables;
                (frameTables = new int[4][][][])[0] = new int[tableCount][][];
                frameTables[1] = new int[tableCount][length][];
                frameTables[2] = new int[tableCount][length][];
                frameTables[3] = new int[tableCount][length][];
                complexDynamicObject.frameTables = frameTables;
                // tableOrder starts as 0 to tableCount-1 in each of the four sets.
                complexDynamicObject.tableOrder = new int[4][tableCount];
                for (int table = 0; table < tableCount; ++table) {
                    for (int group = 0; group < length; ++group) {
                        int frames;
                        if (table == 0) {
                            frames = complexDynamicObject.aniOnePosition[group].length;
                        }
                        else if (table == 1) {
                            frames = complexDynamicObject.aniTwoPosition[group].length;
                        }
                        else {
                            frames = complexDynamicObject.extPositions[table - 2][group].length;
                        }
                        complexDynamicObject.frameTables[1][table][group] = new int[frames];
                        complexDynamicObject.frameTables[2][table][group] = new int[frames];
                        complexDynamicObject.frameTables[3][table][group] = new int[frames];
                    }
                    complexDynamicObject.tableOrder[0][table] = table;
                    complexDynamicObject.tableOrder[1][table] = table;
                    complexDynamicObject.tableOrder[2][table] = table;
                    complexDynamicObject.tableOrder[3][table] = table;
                }
                complexDynamicObject.frameTables[0][0] = complexDynamicObject.aniOnePosition;
                complexDynamicObject.frameTables[0][1] = complexDynamicObject.aniTwoPosition;
                if (extCount > 0) {
                    for (int table = 2; table < tableCount; ++table) {
                        complexDynamicObject.frameTables[0][table] = complexDynamicObject.extPositions[table - 2];
                    }
                }
                // Values are read set by set, then by table, group and frame, matching the shapes
                // built above.
                for (int set = 1; set < 4; ++set) {
                    final int[][][] tables = complexDynamicObject.frameTables[set];
                    for (int table = 0; table < tables.length; ++table) {
                        for (int group = 0; group < tables[table].length; ++group) {
                            final int frames = tables[table][group].length;
                            for (int frame = 0; frame < frames; ++frame) {
                                tables[table][group][frame] = dataInputStream.readInt();
                            }
                        }
                    }
                }
            }
            // One short is read and ignored before the loop settings.
            dataInputStream.readShort();
            mapObject.loopMode = dataInputStream.readByte();
            mapObject.loop = dataInputStream.readBoolean();
            mapObject.restartOnEnd = dataInputStream.readBoolean();
            mapObject.notifyOwner = dataInputStream.readBoolean();
            // Kinds above 1 carry two more flags for the Cursor fields.
            if (kind > 1) {
                final Cursor cursor;
                (cursor = (Cursor)mapObject).flagA = dataInputStream.readBoolean();
                cursor.flagB = dataInputStream.readBoolean();
            }
        }
        if (closeStream) {
            dataInputStream.close();
        }
    }
    
    /**
     * A width greater than 0 makes render cover a fixed tile area around the centre and skip the
     * cursor and the queued-object pass. Both sizes must fit within the visibility mask.
     */
    public final void setRenderSize(final int forcedWidth, final int forcedHeight) {
        // A negative width takes the mask-wide range as 0 does; however, the cursor and queue
        // passes test for exactly 0, so they are still skipped.
        this.forcedWidth = forcedWidth;
        this.forcedHeight = forcedHeight;
    }
    
    /**
     * Draws one frame: ground tiles and objects in row order across the masked area, then the
     * queued objects and the cursor. It then restores the clip and advances renderFrame. An object
     * is drawn when its origin tile is reached, so an object spread over several tiles is drawn
     * once.
     */
    public final void render(final Graphics graphics) {
        if (this.clipEnabled) {
            this.savedClipX = graphics.getClipX();
            this.savedClipY = graphics.getClipY();
            this.savedClipWidth = graphics.getClipWidth();
            this.savedClipHeight = graphics.getClipHeight();
            graphics.setClip(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
        }
        
        final boolean[][] visible = this.visible;
        
        int startX;
        int startY;
        int endX;
        int endY;
        // Example: a 21-wide mask with tileX 30 covers columns 20 to 40; with setRenderSize(9, 9)
        // it covers columns 26 to 34.
        if (this.forcedWidth > 0) {
            startX = this.tileX - (this.forcedWidth >> 1);
            startY = this.tileY - (this.forcedHeight >> 1);
            endX = this.forcedWidth + startX;
            endY = this.forcedHeight + startY;
        }
        else {
            startX = this.tileX - (visible.length >> 1);
            startY = this.tileY - (visible[0].length >> 1);
            endX = visible.length + startX;
            endY = visible[0].length + startY;
        }
        final TileMap map = this.map;
        // The range is clamped to the map here on the far side and to 0 on the near side below.
        // maskX and maskY still subtract the unclamped start, so they stay aligned with the mask.
        final int lastX = (endX > map.width) ? map.width : endX;
        final int lastY = (endY > map.height) ? map.height : endY;
        final byte[] tileCounts = map.tileCounts;
        // index of the next queued object still to be drawn
        int drawn = 0;
        boolean drawPlayer = false;
        // The cursor is drawn at most once for each time dirty is set, after all map objects. Its
        // flag is set again when it is queued.
        if (this.forcedWidth == 0 && this.cursor.visible) {
            this.cursor.visible = false;
            drawPlayer = true;
        }
        final Image[] images = this.images;
        final int[] imageCols = this.imageCols;
        Image image = null;
        int srcX = 0;
        int srcY = 0;
        final byte[][] tileImages = map.tileImages;
        // Tiles are stored row by row, so index is y * map.width + x; rowStart and rowEnd mark the
        // bounds of the current row.
        int rowStart;
        int rowEnd = (rowStart = ((startY >= 0) ? startY : 0) * map.width) + map.width;
        this.drawCount = 0;
        // -1 matches no frame, so the first ground tile always computes its source offset.
        byte lastFrame = -1;
        final int firstX = (startX >= 0) ? startX : 0;
        final int firstY = (startY >= 0) ? startY : 0;
        final int renderFrame = this.renderFrame;
        for (int y = firstY; y < lastY; ++y) {
            int index;
            for (int x = firstX; x < lastX && (index = rowStart + x) < rowEnd; ++x) {
                int maskX = x - startX;
                int maskY = y - startY;
                if (this.forcedWidth > 0) {
                    // In the forced case the smaller area is taken from the middle of the mask.
                    // Example: a mask of 21 and a forced width of 9 add 6, so the first forced
                    // column reads mask column 6.
                    maskX += visible.length - this.forcedWidth >> 1;
                    maskY += visible[0].length - this.forcedHeight >> 1;
                }
                if (visible[maskX][maskY]) {
                    this.tileToPixel(IsoEngine.scratchCoords, x, y);
                    final int screenX = IsoEngine.scratchCoords[0] - this.leftX + this.offsetX - this.halfTileWidth;
                    final int screenY = IsoEngine.scratchCoords[1] - this.upperY + this.offsetY - this.halfTileHeight;
                    // tileImages[0] holds the sheet index and tileImages[1] the frame number; a
                    // frame below 0 means the tile has no ground image.
                    byte frame;
                    //=== 绘制底层背景
                    if (screenX + this.tileWidth > this.offsetX && screenX < this.boundRight && screenY + this.tileHeight > this.offsetY && screenY < this.boundBottom && (frame = tileImages[1][index]) >= 0) {
                        // Source offsets are recomputed only when the frame number or the sheet
                        // changes, which saves the division on runs of the same frame.
                        if (lastFrame != frame || image != images[tileImages[0][index]]) {
                            lastFrame = frame;
                            final byte imageIndex = tileImages[0][index];
                            image = images[imageIndex];
                            final int cols = imageCols[imageIndex];
                            // Example: with 8 columns and 32x16 tiles, frame 10 is column 2, row
                            // 1, so srcX is 64 and srcY is 16.
                            srcX = frame % cols * this.tileWidth;
                            srcY = frame / cols * this.tileHeight;
                        }
                        // The current clip is saved for each tile because clipRect narrows it, and
                        // it must be undone before the next draw.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        // The clip is limited to one cell so that only the chosen frame of the
                        // sheet appears.
                        graphics.clipRect(screenX, screenY, this.objClipWidth, this.objClipHeight);
                        // Drawing the whole sheet shifted by the source offset places the chosen
                        // frame at screenX, screenY.
                        graphics.drawImage(image, screenX - srcX, screenY - srcY, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    
                    // tileCounts gives how many object slots this tile uses, and
                    // map.mapObjects[i][index] is the i-th object on the tile.
                    final byte objectCount = tileCounts[index];
                    final MapObject[][] mapObjects = map.mapObjects;
                    final int centerX = screenX + this.halfTileWidth;
                    final int centerY = screenY + this.halfTileHeight;
                    for (int i = 0; i < objectCount; ++i) {
                        final MapObject mapObject;
                        // A negative tick only stamps the object as queued for this frame, without
                        // drawing it, so later tiles skip it too. Otherwise an object already
                        // drawn or queued in this frame is skipped, which keeps multi-tile objects
                        // from being drawn twice.
                        if ((mapObject = mapObjects[i][index]).tick < 0) {
                            mapObject.queuedFrame = renderFrame;
                        }
                        else if (mapObject.drawnFrame != renderFrame && mapObject.queuedFrame != renderFrame) {
                            // An object is drawn only at its origin tile; its other tiles go to
                            // the queue check below.
                            if (mapObject.originX == x && mapObject.originY == y) {
                                // draw queued objects that sort before this one
                                for (; drawn < this.drawCount && (this.drawQueue[drawn].originY < mapObject.originY || this.drawQueue[drawn].originY == mapObject.originY && this.drawQueue[drawn].originX < mapObject.originX); ++drawn) {
                                    this.tileToPixel(IsoEngine.scratchCoords, this.drawQueue[drawn].originX, this.drawQueue[drawn].originY);
                                    final int queuedX = IsoEngine.scratchCoords[0] - this.leftX + this.offsetX;
                                    final int queuedY = IsoEngine.scratchCoords[1] - this.upperY + this.offsetY;
                                    this.drawQueue[drawn].draw(graphics, queuedX, queuedY);
                                }
                                // extraHeight extends the cull test upwards for objects taller than a
                                // tile.
                                if (centerX + this.halfTileWidth > this.offsetX && centerX - this.halfTileWidth < this.boundRight && centerY + this.halfTileHeight > this.offsetY && centerY - this.halfTileHeight - mapObject.extraHeight < this.boundBottom) {
                                    mapObject.draw(graphics, centerX, centerY);
                                    // Objects whose flags match the static drawFlags also get an
                                    // overlay from BattleScreen.instance.
                                    if ((mapObject.tileFlags & IsoEngine.drawFlags) != 0x0) {
                                        BattleScreen.instance.drawUnitOverlay(mapObject, graphics);
                                    }
                                }
                                // The stamp is set even when the object is culled, so its other
                                // tiles do not queue it.
                                mapObject.drawnFrame = renderFrame;
                            }
                            else {
                                // objects anchored outside the visible area are queued for sorted drawing
                                final boolean mustQueue = mapObject instanceof Cursor && ((Cursor)mapObject).busyCount > 0 || mapObject.originX < startX || mapObject.originX >= lastX || mapObject.originY < startY || mapObject.originY >= lastY || mapObject.originX < lastX && mapObject.originY < lastY && !visible[mapObject.originX - startX][mapObject.originY - startY];
                                // Queuing applies to a Cursor with busyCount above 0, or to an
                                // object whose origin lies outside the rendered range or on an
                                // unmarked mask cell; such an object is drawn from the queue
                                // rather than at its origin tile.
                                if (mustQueue) {
                                    boolean append = true;
                                    // The object sorts before the next pending entry, which the
                                    // message reports as added too late; it is still inserted
                                    // below.
                                    if (drawn < this.drawCount && (this.drawQueue[drawn].originY > mapObject.originY || (this.drawQueue[drawn].originY == mapObject.originY && this.drawQueue[drawn].originX > mapObject.originX))) {
                                        System.out.println(new StringBuffer().append("\n\n\nIsoEngine.render() Warning: An out-of-screen MapObject @(").append(mapObject.originX).append(", ").append(mapObject.originY).append((drawn > 0) ? new StringBuffer().append(") was added too late (already processed drawQueue to @(").append(this.drawQueue[drawn - 1].originX).append(", ").append(this.drawQueue[drawn - 1].originY).append(")\n\n\n").toString() : ") was added too late!\n\n\n").toString());
                                    }
                                    this.tileToPixel(IsoEngine.scratchCoords, mapObject.originX, mapObject.originY);
                                    final int objX = IsoEngine.scratchCoords[0];
                                    final int objY = IsoEngine.scratchCoords[1];
                                    if (mustQueue || (objX + this.halfTileWidth > this.offsetX && objX - this.halfTileWidth < this.boundRight && objY + this.halfTileHeight > this.offsetY && objY - this.halfTileHeight - mapObject.extraHeight < this.boundBottom)) {
                                        // Sorted insert by originY and then originX among the
                                        // pending entries only, shifting later entries up by one;
                                        // the array is not grown.
                                        for (int slot = drawn; slot < this.drawCount; ++slot) {
                                            if (this.drawQueue[slot].originY > mapObject.originY || (this.drawQueue[slot].originY == mapObject.originY && this.drawQueue[slot].originX > mapObject.originX)) {
                                                for (int move = this.drawCount; move > slot; --move) {
                                                    this.drawQueue[move] = this.drawQueue[move - 1];
                                                }
                                                mapObject.queuedFrame = renderFrame;
                                                this.drawQueue[slot] = mapObject;
                                                ++this.drawCount;
                                                append = false;
                                                break;
                                            }
                                        }
                                        // An object that sorts after every pending entry goes at
                                        // the end.
                                        if (append) {
                                            mapObject.queuedFrame = renderFrame;
                                            this.drawQueue[this.drawCount++] = mapObject;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            rowStart = rowEnd;
            rowEnd += map.width;
        }
        // Remaining queued objects, and then the cursor, are drawn after the tile pass in queue
        // order.
        if (this.forcedWidth == 0) {
            // The cursor goes last, so it appears above every object drawn in this frame.
            if (drawPlayer) {
                this.cursor.visible = true;
                this.drawQueue[this.drawCount++] = this.cursor;
            }
            for (; drawn < this.drawCount; ++drawn) {
                final MapObject mapObject = this.drawQueue[drawn];
                this.tileToPixel(IsoEngine.scratchCoords, mapObject.originX, mapObject.originY);
                // tileToPixel's centre minus the camera plus the offset is the same centre point
                // that objects get in the tile pass.
                mapObject.draw(graphics, IsoEngine.scratchCoords[0] - this.leftX + this.offsetX, IsoEngine.scratchCoords[1] - this.upperY + this.offsetY);
                if ((mapObject.tileFlags & IsoEngine.drawFlags) != 0x0) {
                    BattleScreen.instance.drawUnitOverlay(mapObject, graphics);
                }
            }
        }
        if (this.clipEnabled) {
            graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
        }
        // Advancing the stamp makes every drawnFrame and queuedFrame from this frame stale for the
        // next one.
        ++this.renderFrame;
    }
    
    /**
     * Appends an object tagged with its mode, growing both arrays by 16 when they are full. The
     * arrays are replaced on growth, so references taken earlier from getQueueKinds or
     * getQueueObjects do not see later entries.
     */
    public final void addCompleted(final MapObject mapObject) {
        if (this.queueCount == this.queueKinds.length) {
            System.out.println("Completed Q expanded");
            final byte[] queueKinds = new byte[this.queueCount + 16];
            System.arraycopy(this.queueKinds, 0, queueKinds, 0, this.queueCount);
            this.queueKinds = queueKinds;
            final MapObject[] queueObjs = new MapObject[this.queueCount + 16];
            System.arraycopy(this.queueObjs, 0, queueObjs, 0, this.queueCount);
            this.queueObjs = queueObjs;
        }
        this.queueKinds[this.queueCount] = mapObject.mode;
        this.queueObjs[this.queueCount++] = mapObject;
    }
    
    /**
     * The arrays are returned as held and are longer than their live part, so only the first
     * getQueueCount entries should be read. Entries that update adds when a scroll ends have kind
     * 1 and a null object.
     */
    public final byte[] getQueueKinds() {
        return this.queueKinds;
    }
    
    public final MapObject[] getQueueObjects() {
        return this.queueObjs;
    }
    
    public final int getQueueCount() {
        return this.queueCount;
    }
    
    /**
     * Nulls the live object references so they can be collected; the kind bytes stay but fall
     * outside the count.
     */
    public final void clearQueue() {
        for (int i = 0; i < this.queueCount; ++i) {
            this.queueObjs[i] = null;
        }
        this.queueCount = 0;
    }
    
    static {
        scratchCoords = new int[2];
        scratchCoordsShort = new short[2];
    }
    
    public IsoEngine() {
        // renderFrame starts at Integer.MIN_VALUE and counts up once per render.
        this.renderFrame = Integer.MIN_VALUE;
        this.imageCache = new Hashtable();
        this.animatorIds = new Hashtable();
        this.objectsByType = new Hashtable();
        this.animatorsById = new Hashtable();
    }
}
