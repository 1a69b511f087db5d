/*
 * Loads a tile map from a length-prefixed binary resource, then tracks which objects sit on each
 * tile and which objects receive updates. loadFromResource reads the whole record into memory
 * through readStream. parseMap then decodes the header, image ids, a key-to-flags table, two image
 * bytes per tile and extra flag entries, reusing a previous map's arrays when their sizes match.
 * Each tile holds up to mapObjects.length objects ordered by depth, with tileCounts giving how
 * many are used and tileFlags holding OR-ed flag bits. removeObject finds tiles from the object's
 * stored origin and span, so those must be unchanged since placeObject.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class TileMap {
	/**
	 * The stream is always closed after reading, since autoClose is passed as true.
	 */
	public static TileMap loadFromResource(String resName, TileMap reuseMap) throws IOException {
		InputStream input = new Object().getClass().getResourceAsStream(resName);
		return readStream(input, true, reuseMap);
	}
	
	private static TileMap readStream(InputStream input, boolean autoClose, TileMap reuseMap) throws IOException {
		// The record length is a big-endian unsigned 16-bit prefix; for bytes 0x01 and 0x2C it is
		// 256 + 44 = 300.
		int dataLength = 0;
		
		dataLength |= (input.read() << 8);
		dataLength |= input.read();
	
		byte[] mapData = new byte[dataLength];
	
		// The buffer is filled completely, so the stream is closed before parsing and parsing
		// starts from memory.
		new DataInputStream(input).readFully(mapData, 0, mapData.length);
		
		if (autoClose) {
			input.close();
		}
	
		return parseMap(mapData, reuseMap);
	}
	
	/**
	 * Fields are read in a fixed order, so changing one read shifts every later one; mapId is read
	 * only to step past it.
	 */
	private static TileMap parseMap(byte[] mapData, TileMap reuseMap) throws IOException {
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(mapData));
		TileMap map = new TileMap();		
		
		byte mapId = dataIn.readByte();
		map.width = dataIn.readShort();
		map.height = dataIn.readShort();
		
		map.missionFlags = dataIn.readInt();
	
		int tileCount = map.width * map.height;
		short updateObjSize = dataIn.readShort();
	
		// A reused array comes from reuseMap as it is, entries included; otherwise a fresh array
		// of the stored size is made. The new map's updateCount starts at zero either way.
		if (reuseMap != null && reuseMap.updateObjects.length == updateObjSize) {
			map.updateObjects = reuseMap.updateObjects;
		} else {
			map.updateObjects = new MapObject[updateObjSize];
		}
	
		int layerCount = dataIn.readByte();
	
		// mapObjects is indexed [slot][tile], so layerCount is the most objects one tile can hold.
		if (reuseMap != null && reuseMap.mapObjects[0].length == tileCount && reuseMap.mapObjects.length == layerCount) {
			map.mapObjects = reuseMap.mapObjects;	
			System.out.println("Reusing mapObjects from oldmap.");
		} else {
			map.mapObjects = new MapObject[layerCount][tileCount];
		}
	
		System.out.println("map.mapObjects.length=" + map.mapObjects.length);
	
		int imageCount = dataIn.readByte();
	
		if (reuseMap != null && reuseMap.imageIds.length == imageCount) {
			map.imageIds = reuseMap.imageIds;
		} else {
			map.imageIds = new byte[imageCount];
		}
	
		Hashtable flagTable = new Hashtable();
		int idx = 0;
	
		for (idx = 0; idx < map.imageIds.length; idx++) {
			map.imageIds[idx] = dataIn.readByte();
			System.out.println("index i is imageId " + map.imageIds[idx]);
		}
	
		// Each table entry maps a 16-bit key, built from a tile's two image bytes, to its flag
		// bits.
		short flagCount = dataIn.readShort();
	
		for (idx = 0; idx < flagCount; idx++) {
			short key = dataIn.readShort();
			int flags = dataIn.readInt();
			flagTable.put(new Short(key), new Integer(flags));
		}
		
		tileCount = map.width * map.height;
		map.tileCounts = new byte[tileCount];
		map.tileFlags = new int[tileCount];
		map.tileImages = new byte[2][tileCount];
		
		System.out.println("width=" + map.width + ", height=" + map.height + ", " + tileCount);
	
		for (idx = 0; idx < tileCount; idx++) {
			map.tileImages[0][idx] = dataIn.readByte();
			map.tileImages[1][idx] = dataIn.readByte();
			
			// both bytes together form the key into the flag table
			if (map.tileImages[0][idx] != -1) {
				// The second byte is masked so its sign does not spread into the high byte; bytes
				// 0x01 and 0xF0 give key 0x01F0. A first byte of -1 marks a tile with no table
				// flags, and a key missing from the table makes get return null, so intValue
				// throws NullPointerException.
				map.tileFlags[idx] |= ((Integer)flagTable.get(new Short((short) ((map.tileImages[0][idx] << 8) | (map.tileImages[1][idx] & 0xff))))).intValue();
			}
		}

		flagCount = dataIn.readShort();
	
		for (idx = 0; idx < flagCount; idx++) {
			// Each entry is a tile index followed by flag bits OR-ed onto that tile, on top of any
			// table flags.
			map.tileFlags[dataIn.readShort()] |= dataIn.readInt();
		}
	
		flagCount = dataIn.readShort();
		
		// these entries are read but not used
		for (idx = 0; idx < flagCount; idx++) {
			int index = dataIn.readShort();
		}
		
		int initObjSize = dataIn.readShort();
		
		if (reuseMap != null && reuseMap.initObjectsBuffer.length == initObjSize) {
			map.initObjectsBuffer = reuseMap.initObjectsBuffer;
			System.out.println("Reusing initObjectsBuffer from oldmap.");
		} else {
			map.initObjectsBuffer = new byte[initObjSize];
		}
		
		dataIn.read(map.initObjectsBuffer);		
		dataIn.close();
		
		return map;
	}	

	/**
	 * Throws IllegalStateException once the tile already holds mapObjects.length objects; the
	 * message lists the type in each slot.
	 */
	final void addObjectToTile(MapObject object, int x, int y) {
		int index = x + (y * width);
		int count;

		count = tileCounts[index];
		if (!(count < mapObjects.length)) {
			StringBuffer sb;
			(sb = new StringBuffer()).append("More than the allowed number of objects is being added to tile (");
			sb.append(x);
			sb.append(", ");
			sb.append(y);
			sb.append("):\n");
			for (int idx = 0; idx < mapObjects.length; idx++) {
				sb.append(idx);
				sb.append(": ");
				sb.append(mapObjects[idx][index].type);
				sb.append("\n");
			}
			
			throw new IllegalStateException(sb.toString());
		}
	
		byte flipMode = object.depth;
		boolean append = true;
		int i;
	
		// insert before the first object with a higher depth, else append
		for (i = 0; i < count; i++) {
		 	// Only a strictly higher depth triggers the shift, so objects of equal depth keep
		 	// insertion order. For example, with depths 1 and 3 a new depth 2 moves 3 to slot 2
		 	// and takes slot 1.
		 	if (flipMode < mapObjects[i][index].depth) {
				for (int j = count; j > i; j--) {
					mapObjects[j][index] = mapObjects[j - 1][index];
				}
	
				mapObjects[i][index] = object;
				append = false;
				
				break;
			}
		}
	
		if (append) {
			// When the loop ends without a break, i equals count, the first free slot.
			mapObjects[i][index] = object;
		}
	
		// The object's tileFlags bits mark the tile, and removal clears those same bits.
		tileFlags[index] |= object.tileFlags;
	
		tileCounts[index]++;
	}
	
	/**
	 * Tiles are stored row by row: with width 10, tile (3, 2) is index 23.
	 */
	final int getTileFlags(int mask, int x, int y) {
		return tileFlags[x + (y * width)] & mask;
	}
	
	final int getTileFlagsAt(int mask, int index) {
		return tileFlags[index] & mask;
	}
	
	final boolean hasTileFlags(int mask, int x, int y) {
		if ((tileFlags[x + (y * width)] & mask) != 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * The At variants take an index already computed as x + y * width.
	 */
	final boolean hasTileFlagsAt(int mask, int index) {
		if ((tileFlags[index] & mask) != 0) {
			return true;
		}
		
		return false;
	}
	
	public final void placeObject(MapObject o, short tx, short ty) {
		// Only objects with loop set join the update list here.
		if (o.loop) {
			addUpdateObject(o);
		}

		o.originX = tx;
		o.originY = ty;
		
		addObjectToTile(o, tx, ty);
		
		// Objects with span above 1 also occupy the tile span steps up and left, when
		// that tile exists.
		if (o.span <= 0) {
			return;
		}
		
		// For example a span of 2 with a tileSize of 16 gives an extraHeight of 32.
		o.extraHeight = o.span * tileSize;
		
		if (o.span > 1) {
			int nX = tx - o.span;
			int nY = ty - o.span;
			
			if (nX >= 0 && nY >= 0) {
				addObjectToTile(o, nX, nY);
			}
		}
	}

	/**
	 * The object is matched by reference; later entries move down one slot so the list stays
	 * packed and depth-ordered.
	 */
	final void removeObjectFromTile(MapObject o, int tx, int ty) {
		int index = tx + (ty * width);
		int len = tileCounts[index];
		boolean removed = false;

		for (int i = 0; i < len; i++) {
			if (mapObjects[i][index] == o) {
				for (int j = i; j < len - 1; j++) {
					mapObjects[j][index] = mapObjects[j + 1][index];
				}

				mapObjects[len - 1][index] = null;
				removed = true;
				
				break;
			}
		}
		
		if (removed) {
			// Clearing the tileFlags bits also clears any of those bits set by the map data or by
			// other objects on the tile.
			tileFlags[index] &= ~o.tileFlags;
			tileCounts[index]--;
		}

		// A missing object is only reported through a printed stack trace; the method returns
		// normally and changes nothing.
		if (!removed) {
			try {
				throw new IllegalStateException("The mobj (type=" + o.type + ") to remove was not found at tile (" + tx + ", " + ty + "), its true location=(" + o.originX + ", " + o.originY + ")");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public final void removeObject(MapObject o, boolean unregister) {
		// Cursor objects are unregistered even when loop is false.
		if (unregister && (o.loop || o instanceof Cursor)) {
			removeUpdateObject(o);
		}
		removeObjectFromTile(o, o.originX, o.originY);

		// This check runs after the object has left the update list and its origin tile, so the
		// exception does not undo those removals.
		if (o instanceof Cursor) {
			if (((Cursor) o).busyCount > 0) {
				throw new IllegalStateException("Cannot remove object while it's moving");
			}
		}

		// Uses the same span > 1 rule and offset as placeObject, so the second tile it was added
		// to is cleared too.
		if (o.span > 1) {
			int nX = o.originX - o.span;
			int nY = o.originY - o.span;

			if (nX >= 0 && nY >= 0) {
				removeObjectFromTile(o, nX, nY);
			}
		}
	}
	
	/**
	 * Registering an object already in the list does nothing; the check is a linear scan by
	 * reference.
	 */
	public final void addUpdateObject(MapObject o) {
		for (int idx = 0; idx < updateCount; idx++) {
			if (updateObjects[idx] == o) {
				return;
			}
		}

		// A full list grows by 8 slots, copying the used part; a full list of 8 becomes length 16.
		if (updateCount == updateObjects.length) {
			MapObject[] newArr = new MapObject[updateCount + 8];
			System.arraycopy(updateObjects, 0, newArr, 0, updateCount);
			updateObjects = newArr;
		
			System.out.println("Expanding updateObjects");
		}
		
		// maxInstanceId only ever grows; removals do not lower it.
		updateObjects[updateCount++] = o;

		if (o.instanceId > maxInstanceId) {
			maxInstanceId = o.instanceId;
		}
	}

	/**
	 * Later entries shift down one to keep their order; an object not in the list leaves
	 * everything unchanged.
	 */
	public final void removeUpdateObject(MapObject o) {
		for (int idx = 0; idx < updateCount; idx++) {
			if (o == updateObjects[idx]) {
				updateCount--;
				
				for (int j = idx; j < updateCount; j++) {
					updateObjects[j] = updateObjects[j + 1];
				}
		
				updateObjects[updateCount] = null;
				
				break;
			}
		}
	}
	
	
	/**
	 * Objects registered for updates; only the first updateCount slots are in use.
	 */
	MapObject updateObjects[];
	short updateCount;
	int missionFlags;
	int width;
	int height;
	int tileSize;
	/**
	 * Number of used slots in mapObjects for each tile.
	 */
	byte[] tileCounts;
	byte[] imageIds;
	byte[][] tileImages;	// two bytes per tile; together they key the flag table
	/**
	 * Flag bits per tile from the map data, plus those OR-ed in by objects on it.
	 */
	int[] tileFlags;
	MapObject[][] mapObjects;
	byte[] initObjectsBuffer;
	/**
	 * Highest instanceId registered through addUpdateObject.
	 */
	int maxInstanceId;
}
