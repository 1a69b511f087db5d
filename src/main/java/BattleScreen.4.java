import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Drawable {
	
	
	static final Font				smallFont	= GameMidlet.largeFont, largeFont = GameMidlet.mediumFont,
									defaultFont = Font.getFont(64, 0, 0);
	
	static MenuPanel			menuPanel;
	
	
	static Font				menuFont;
	static int						screenWidth;
	
	static int						screenHeight, offsetX;
	
	MapObject[]						buildings						= new MapObject[8];
	
	int								buildingCount;
	
	private boolean					initialized2;
	
	
	private int						gameState2						= 0;
	
	int								gameState						= -1;
	
	private ScriptReader			imageLoader, imageCacheB, convoPak;
	
	private Conversation			settings						= GameMidlet.settings;
	
	private boolean					hidden;
	
	boolean							gameOver;
	
	private ImageSet				menuA, mapCache;
	
	Image							bannerA;
	
	GameMidlet						midlet							= GameMidlet.instance;
	
	String[]						strings;
	
	IsoEngine						map;
	
	
	
	
	int								scrollDirX, scrollDirY, comboCount, cameraX, cameraY;
	
	private int						labelIndex, offsetY;
	
	final OptionList				menuMain						= midlet.mainMenu;
	
	final OptionList				menuConfirm						= new OptionList(),
									confirmMenu						= new OptionList(),
									hintPanel						= new OptionList();
	
	private int						menuItemColor;
	
	
	
	/**
	 * Loads conversation i into the shared settings object and binds it to the current display,
	 * fonts and dialog art; sound is enabled only when the panel is not muted.
	 */
	private void switchState(int i, int cmd) throws IOException {
		settings = convoPak.loadConversation(i, settings);
		settings.setup(menuPanel, Display.getDisplay(midlet), imageLoader, defaultFont, menuMain.imgDialog,
				menuMain.imgArrow, screenWidth, screenHeight, !menuPanel.isMuted(),
				GameMidlet.soundOn, cmd);
	}
	
	
	
	/**
	 * Frees per-level memory. With hero false the images under keys 0, 10 to 20 and 1 stay cached,
	 * so they need not be reloaded; keys 8 and 32 to 44 are always dropped.
	 */
	private void releaseCache(boolean hero) {
		
		Cursor lamp;
		// Only cursor objects under keys 70 to 85 have their pixel data cleared, and only those
		// whose sprite still holds data.
		for (int j = 70; j <= 85; j++) {
			if ((lamp = (Cursor) this.map.objects.get(new Short((short) j))) == null)
				continue;
			if (lamp.sprite != null && lamp.sprite.data != null) {
				lamp.sprite.data = null;
				if (lamp.overlay != null)
					lamp.overlay.data = null;
				if (lamp.frames != null) {
					for (int i = 0; i < lamp.frames.length; i++) {
						lamp.frames[i].data = null;
					}
				}
			}
		}
		
		this.map.map = null;
		
		IsoEngine dm = this.map;
		Hashtable images = dm.imageCache;
		
		switch (GameMidlet.memProfile) {
		case 2:
			if (hero) {
				images.remove(new Short((short) 0));
				
				for (short i = 10; i < 21; i++) {
					images.remove(new Short(i));
				}
			}
			// falls through: the lower profiles' sets are released as well
		case 0:
		case 1:
			if (hero) {
				images.remove(new Short((short) 1));
			}
			images.remove(new Short((short) 8));
			
			for (short i = 32; i <= 44; i++) {
				images.remove(new Short(i));
			}
		}
		// Runs after the cache entries are removed and the map is nulled, so the engine releases
		// what remains before reset.
		this.map.releaseResources();
		
		this.map.reset();
	}
	
	
	
	/**
	 * Builds the engine once; later calls do nothing while map is set. Images already in the cache
	 * are kept, not reloaded.
	 */
	private void initEngine() throws IOException {
		if (this.map == null) {
			System.out.println(">>>Initializing IsoEngine!");
			this.map = IsoEngine.loadFromResource("/iso.config", imageCacheB, 402653184);
			
			Hashtable imageCache = this.map.imageCache;
			
			int start, end;
			// High memory caches the preloaded tileset under key 0 plus keys 1 to 31; otherwise
			// only keys 10 to 20 are loaded.
			if (GameMidlet.highMemory) {
				Short key;
				if (imageCache.get(key = new Short((short) 0)) == null) {
					imageCache.put(key, GameMidlet.tilesetImage);
				}
				start = 1;
				end = 32;
			} else {
				start = 10;
				end = 21;
			}
			new Short((short) 1);
			Image tileset = null;
			for (short i = (short) start; i < end; i++) {
				// Key 2 is never loaded here.
				if (i == 2) {
					continue;
				}
				Short key;
				if (imageCache.get(key = new Short(i)) == null) {
					imageCache.put(key, imageCacheB.loadImage(i));
				}
			}
		}
	}
	
	
	private void loadIcons() throws IOException {
		this.hintPanel.imgDialog = this.menuConfirm.imgDialog = this.confirmMenu.imgDialog = this.menuMain.imgDialog;
		this.hintPanel.imgCheck = this.menuConfirm.imgCheck = this.confirmMenu.imgCheck = this.menuMain.imgCheck;
		this.hintPanel.imgArrow = this.menuConfirm.imgArrow = this.confirmMenu.imgArrow = this.menuMain.imgArrow;
		
		// Reuses the banner from the shared icon cache when icon 3 is already there, so it is
		// loaded at most once.
		if (this.bannerA == null) {
			boolean addToIcons = true;
			for (int i = 0; i < 4; i++) {
				if (Conversation.iconIds[i] == 3) {
					this.bannerA = Conversation.icons[i];
					addToIcons = false;
					break;
				}
			}
			if (addToIcons) {
				this.bannerA = imageLoader.loadImage(3);
				
				// the icon cache holds 4 entries; when full, the last one is replaced
				if (Conversation.iconCount == 4) {
					Conversation.iconCount--;
				}
				Conversation.iconIds[Conversation.iconCount] = 3;
				Conversation.icons[Conversation.iconCount] = this.bannerA;
				Conversation.iconCount++;
			}
		}
	}
	
	
	private void initMenuStrings() {
		String[] labels = new String[8];
		int[] colors = new int[8];
		int[] flags = new int[8];
		// Slots 1 to 5 are filled; label 5 comes from string 19, the rest from strings 305 to 308.
		// Slots 0, 6 and 7 stay null.
		for (int i = 1; i < 6; i++) {
			labels[i] = strings[i == 5 ? 19 : 304 + i];
			flags[i] = 0x40000001;
			colors[i] = 0xFEFEFE;
		}
		
		final int x0 = 18;
		
		this.menuMain.setup(menuFont, 6, 1, null, null, labels, flags, colors, 1, 0x7F7F7F, -1, -1,
				0, x0, 102);
	}
	
	
	
	public final boolean isActive() {
		return this.active;
	}
	
	private boolean active;
	
	
	public final void initialize() {
		System.out.println("GameCanvalet.initializeVariables()");
		
		// Lower memory profiles give unset caches a placeholder size of 20 by 20 and 18 by 18 with
		// one-byte arrays.
		if (GameMidlet.memProfile < 2 && this.mapCache.width == 0) {
			this.mapCache.width = 20;
			this.mapCache.height = 20;
			this.mapCache.tiles = new byte[1];
			this.mapCache.flags = new byte[1];
			
			this.menuA.width = 18;
			this.menuA.height = 18;
			this.menuA.tiles = new byte[1];
			this.menuA.flags = new byte[1];
		}
		
		// index of the last non-empty building slot, or -1 when there is none
		this.buildingCount = 0;
		while (this.buildingCount < this.buildings.length
				&& (this.buildings[this.buildingCount] != null)) {
			this.buildingCount++;
		}
		this.buildingCount--;
		
		// A gameState of -1 falls back to gameState2.
		final int state = (this.gameState == -1 ? this.gameState2 : this.gameState);
		switch (state) {
		case 2:
			this.labelIndex = 0;
			// Fixed-point value with 8 fraction bits; for a height of 320 this is 200 << 8 =
			// 51200.
			this.offsetY = (this.screenHeight - 120) << 8;
			break;
		case 5:
			this.menuItemColor = this.screenHeight - 60 - 30;
			
			this.scrollDirY = 1;
			this.scrollDirX = 1;
			this.cameraY = this.cameraX = -1;
			this.comboCount = 0;
			
			this.gameOver = false;
			
			this.hidden = true;
			
			// Screens up to 240 wide reserve 30 pixels at the bottom, so the map view is 30 pixels
			// shorter.
			this.map.setViewDimension((short) this.screenWidth,
					(short) (this.screenWidth > 240 ? this.screenHeight : (this.screenHeight - 30)));
			break;
		}
		
		
		
		
		this.initialized2 = true;
	}
	
	
	
	public final boolean isInitialized() {
		return this.initialized2;
	}
}
