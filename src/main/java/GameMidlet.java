/*
 * Runs the front end of a MIDP game: the first screen, splash images, staged loading, the title
 * menu and its settings, save list, item list, text page and exit screens. At start it picks a
 * font and a memory profile and reads settings and save-slot summaries from the "setting" record
 * store. handleKeyEvent, updateState and paintScreen each switch on menuState: key handling builds
 * OptionList menus and moves between states, updateState advances timers and splashes, and
 * paintScreen draws the current state. loadResources does one loading step per call, chosen by
 * menuState. Static fields share fonts, strings, screen size and save summaries with other
 * classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Placed in hosts[0], with a BattleScreen in hosts[1]; startApp hands both to one Display2.
 */
public final class GameMidlet extends MIDlet implements Drawable {

	private static final int SOUND_COUNT = 24;
	/**
	 * Indexed by the sound number given to soundPlayer.play: this class plays 0 with -1 as the
	 * second argument whenever it returns to the title, 1 when a title entry is picked and 2 when
	 * the title menu returns -2.
	 */
	static final String[] musicFiles = new String[SOUND_COUNT];
	/**
	 * Every entry is set to 1 in the constructor; the array is passed with musicFiles to
	 * soundPlayer.initialize.
	 */
	static final int[] musicFormats = new int[SOUND_COUNT];

	/**
	 * Design size; onSizeChanged centres it on the real screen, so a 320x240 screen gives offsetX
	 * (320 - 240) >> 1 = 40 and offsetY (240 - 260) >> 1 = -10.
	 */
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 260;
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Set in the constructor to the first of large, medium and small whose height is at most 18
	 * pixels; the small font is used even if it is taller.
	 */
	static Font font;
	static final Random random = new Random();
	static final StringBuffer textBuffer = new StringBuffer();
	
	/**
	 * Filled once in startApp: this object first, then the battle screen.
	 */
	static final Drawable[] hosts = new Drawable[2];

	static Image tilesetImage;
	static GameMidlet instance;
	
	static boolean vibrationOn;
	/**
	 * True only when memProfile is 0; loadResources then loads the tileset image before anything
	 * else.
	 */
	static boolean highMemory;
	static boolean hintsOn;
	
	/**
	 * 0 for the largest heap, 1 for the middle band and 2 for the smallest; a profile of 2 can be
	 * raised to 1 by the platform check in loadSettings or by the memory check in loadResources.
	 */
	static int memProfile;
    
    /**
     * Set by onSizeChanged to the screen height minus one large-font line minus 1, so text drawn
     * from it ends one pixel above the bottom edge.
     */
    private static int statusBarY;
    
    static int screenWidth;
	static int screenHeight;
    static int offsetX;
    static int offsetY;
		
    /**
     * Loaded once from lang.pak by loadResources; every text on these screens is an index into it,
     * so any screen painted before the first load would fail.
     */
    static String[] strings;

    private Display2 canvas;
    /**
     * Wrapped lines of the text page shown in state 7; cursorIndex is the first visible line.
     */
    String[] pageLines;
    private ScriptReader resLoader;
    /**
     * States used here: 0 first screen, 1 splashes, 2 loading, 3 title, 4 settings, 5 clear-save
     * question, 6 item list, 7 text page, 8 start menu, 9 save list, 10 battle about to start, 11
     * exit question.
     */
    private int menuState;
    /**
     * Its meaning depends on menuState: the loading step in states 2 and 3 until the title menu
     * exists, the first visible line in state 7, and the last menu result in the menu states.
     */
    int cursorIndex;
    /**
     * Set at the end of a loadResources pass that does not return early; clearing it makes the
     * next call do another step.
     */
    boolean resourcesLoaded;
	
    /**
     * Set on the first key event of type 0 in state 3, after loadResources runs once more; until
     * then the title shows a blinking prompt instead of the menu and its keys pick nothing.
     */
    boolean initialized;
    
    /**
     * In states 2 and 3 it counts 0 to 10 and wraps, driving the prompt blink; state 1 increments
     * it and keys reset it.
     */
    private int stateTimer;
	
	BattleScreen battle;
	
	/**
	 * Number of the next /splash_N.png to load; it counts up from 0 until a file is missing.
	 */
	private int splashIndex;
	private Image splashImage;
	
	static ImageSet cursor;
	private Image backgroundImage;
	
	/**
	 * Lines of the text page that fit on screen, set when state 7 is entered.
	 */
	int linesPerPage;
    
	/**
	 * Summaries of at most 10 save slots, read from record 2 of the setting store; saveCount says
	 * how many leading entries are in use.
	 */
	static byte saveCount;
	static final byte[] saveSlotTypes = new byte[10];
	static final byte[] saveSlotLevels = new byte[10];
	static final int[] saveSlotValues = new int[10];
	
    /**
     * All four menus share the dialog, check and arrow images loaded in state 2; mainMenu is
     * rebuilt for the settings, start, save list, item list and exit screens.
     */
    final OptionList mainMenu = new OptionList();
    final OptionList saveMenu = new OptionList();
    final OptionList battleMenu = new OptionList();
    final OptionList titleMenu = new OptionList();
    
    /**
     * saveSettings copies the sound and vibration choices into it after each write.
     */
    static final Conversation conversation = new Conversation();
    
    static final AudioPlayer soundPlayer = new AudioPlayer("Primary");
    
	/**
	 * Sets instance first, then fills the sound table, reads stored settings and sets the memory
	 * profile, and last picks the font.
	 */
	public GameMidlet()
	{
		instance = this;
		
        musicFiles[0] = "bgm_ga.mid";
        musicFiles[1] = "aud_ok.mid";
        musicFiles[2] = "aud_cancel.mid";
        musicFiles[3] = "aud_select.mid";
        musicFiles[4] = "bgm_start.mid";
        musicFiles[5] = "bgm_victory.mid";
        musicFiles[6] = "aud_evolve.mid";
        musicFiles[7] = "bgm_common.mid";
        musicFiles[8] = "bgm_low.mid";
        musicFiles[9] = "bgm_breezy.mid";
        musicFiles[10] = "bgm_boss.mid";
        musicFiles[11] = "bgm_atwitter.mid";
        musicFiles[12] = "bgm_abort.mid";
        musicFiles[13] = "bgm_warboss.mid";
        musicFiles[14] = "aud_attk.mid";
        musicFiles[15] = "aud_sattk.mid";
        musicFiles[16] = "aud_cri.mid";
        musicFiles[17] = "aud_attked.mid";
        musicFiles[18] = "aud_item.mid";
        musicFiles[19] = "aud_laser.mid";
        musicFiles[20] = "aud_revive.mid";
        musicFiles[21] = "aud_mapattk.mid";
        musicFiles[22] = "aud_turn.mid";
        musicFiles[23] = "bgm_story.mid";
        
        for(int s = 0; s < SOUND_COUNT; s++)
        	musicFormats[s] = 1;

        loadSettings();
        
        // For example, with large at 22 pixels and medium at 16, the medium font is used.
        if(largeFont.getHeight() <= 18)
        {
        	font = largeFont;
        }
        else if(mediumFont.getHeight() <= 18)
        {
        	font = mediumFont;
        }
        else
        {
        	font = smallFont;
        }
	}
	
    /**
     * Sets memProfile and highMemory from the heap size, then reads record 1 (vibration and hints)
     * and, only when the store holds exactly two records, record 2 with the save summaries. An
     * empty store gets the defaults written back through saveSettings. Any failure after the store
     * opens closes it, deletes the setting and save stores, and calls this method again, so the
     * retry normally finds an empty store and takes the defaults path.
     */
    private void loadSettings() {
        System.gc(); //Let System collect garbage as we decide if the phone has high memory or not
        long totalMemory;
        // totalMemory is read after the gc call; the two fixed byte thresholds split devices into
        // profiles 0, 1 and 2.
        if((totalMemory = Runtime.getRuntime().totalMemory()) >= 1150976L)
        {
            memProfile = 0;
            highMemory = true;
        }
        else
        {
        	if(totalMemory < 819200L)
        	{
				memProfile = 2;
        	}
        	else
        	{
				memProfile = 1;
        	}
        	String platform;
			// On profile 2 only, a platform string with one maker's prefix lifts the device to
			// profile 1.
			if(memProfile == 2 && (platform = System.getProperty("microedition.platform")) != null)
			{
				//Sony Ericsson
				if(platform.toLowerCase().startsWith("sonyericsson"))
					memProfile = 1;
			}
        }

        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("setting", true);
            System.out.println("rs.getNumRecords()=" + store.getNumRecords());
            if(store.getNumRecords() > 0)
            {

                System.out.println("Load settings, # records=" +
                		store.getNumRecords() +
                        ", record size=" +
                        store.getSize());
                DataInputStream in = new DataInputStream(
                		new ByteArrayInputStream(store.getRecord(1)));
                vibrationOn = in.readBoolean();
                hintsOn = in.readBoolean();
                // A store with one record has no save summaries, so saveCount keeps its earlier
                // value, 0 on a first start.
                if(store.getNumRecords() == 2)
                {
                	in = new DataInputStream(
                			new ByteArrayInputStream(store.getRecord(2)));
	                saveCount = in.readByte();
	                // Only saveCount entries are read, though saveSaveSlots writes all ten; the
	                // rest of the record is left unread.
	                for (int i = 0; i < saveCount; i++)
	                {
	                	saveSlotTypes[i] = in.readByte();
	                	saveSlotLevels[i] = in.readByte();
	                	saveSlotValues[i] = in.readInt();
	                }
                }
            }
            else
            {
            	vibrationOn = true;
            	hintsOn = true;
            	saveSettings();
            }
            // Every successful load starts the state machine on the first screen.
            menuState = 0;
            store.closeRecordStore();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // A store that cannot be opened is not deleted and tried again: the defaults stay.
            if(store == null)
            	return;
			// A record store cannot be deleted while it is open, so it is closed before both
			// deletes.
			try
			{
				store.closeRecordStore();
		        RecordStore.deleteRecordStore("setting");
		        RecordStore.deleteRecordStore("save");
			}
			catch (RecordStoreException rse)
			{
				rse.printStackTrace();
			}
            
            loadSettings(); //Try again
        }
    }

    public final void setCanvas(
        Display2 canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Does one step per call, chosen by menuState. The first call loads the strings and opens
     * menu.pak. In state 2 it starts the sound, loads the shared menu images, moves to state 3 and
     * returns without setting resourcesLoaded. In state 3 it loads the background, builds the
     * title menu when cursorIndex is 0, sets it to 1 and returns; the next call falls through to
     * the memory check and marks the resources loaded.
     */
    public final void loadResources()
        throws IOException
    {
        if(resourcesLoaded)
        	return;

        System.out.println("allocateResources()=" + menuState);
        
		if(strings == null)
		{
			System.out.println("Init ResLoader lang.pak");
			ScriptReader languagePak;
			(languagePak = new ScriptReader("lang.pak")).selectLanguage(languagePak.languages[0]);
			Conversation.wordWrap = languagePak.wordWraps[languagePak.languageIndex];
			// The pack's 344 string slots are divided among its languages; with one language all
			// 344 are kept, and buildMainMenu reads entries up to index 341.
			strings = new String[344/languagePak.languages.length];
			languagePak.readStrings(strings, 0);
			languagePak.close();
			// The same two strings are drawn as the soft-key labels on the first screen.
			OptionList.toggleLabels[0] = strings[25];
			OptionList.toggleLabels[1] = strings[24];
		}
        if(resLoader == null)
        {

        	// The tileset is read from its own pack, which is closed before resLoader is reused
        	// for menu.pak.
        	if(GameMidlet.highMemory)
        	{
				resLoader = new ScriptReader("tilesets.pak");
	            GameMidlet.tilesetImage = resLoader.loadImage(0);
				resLoader.close();
        	}
			System.out.println("Init ResLoader menu.pak");
	        resLoader = new ScriptReader("menu.pak");
        }

        // States 0 and 10 have nothing to load; they only reach the end and mark the resources
        // loaded.
        switch(menuState)
        {
	        case 0:
	        case 10:
	        	break;
	        case 2:
	        	
	        	// Moving to state 3 before returning makes the next call build the title menu,
	        	// with cursorIndex 0 selecting that step.
	        	this.menuState = 3;
	            this.cursorIndex = 0;
	            this.stateTimer = 0;
				this.splashImage = null;
	            soundPlayer.initialize(musicFiles, musicFormats);
				soundPlayer.setVolume(100);
		        soundPlayer.play(0, -1);
		        
		        // The images are loaded once and shared by all four menus; releaseResources clears
		        // mainMenu's references, so this block runs again on the next pass through state
		        // 2.
		        if(mainMenu.imgDialog == null)
		        {
			        battleMenu.imgDialog = 
			        	titleMenu.imgDialog = 
			        	mainMenu.imgDialog = 
			        	saveMenu.imgDialog = resLoader.loadImage(0);
			        battleMenu.imgCheck = 
			        	titleMenu.imgCheck = 
			        	mainMenu.imgCheck = 
			        	saveMenu.imgCheck = resLoader.loadImage(1);
			        battleMenu.imgArrow = 
			        	titleMenu.imgArrow = 
			        	mainMenu.imgArrow = 
			        	saveMenu.imgArrow = resLoader.loadImage(2);
		        }
	            
	        	return;
	        case 3: //Initialize title menu
	        	
				if(backgroundImage == null)
					backgroundImage = resLoader.loadImage(3);
	            
	            if(cursorIndex == 0)
	            {
	            	if(cursor == null)
	            	{
	            		cursor = new ImageSet();
	            		cursor.image = resLoader.loadImage(4);
	    	            // The cursor sheet holds five frames side by side, so a 60-pixel-wide
	    	            // image gives 12-pixel frames.
	    	            cursor.frameWidth = (byte) (cursor.image.getWidth() / 5);
	    	            cursor.frameHeight = (byte) cursor.image.getHeight();
	    				cursor.leftFrames = new byte[1];
	    				cursor.topFrames = new byte[1];
	            	}
	            	
		            // Row 0 is a header with no label, rows 1 to 5 are the five title entries with
		            // ids 0 to 4, and two empty rows with ids 0 and 4 close the list, as in every
		            // menu built in this class.
		            String[] labels = new String[8];
		            int[] colors = new int[8];
		            int[] flags = new int[8];
		            short[] ids = new short[8];
		            
		            ids[0] = -1;
		            
		            labels[1] = strings[6];
		            flags[1] = 0x40000001;
		            colors[1] = 0xFFFFFF;
		            ids[1] = 0;

		            labels[2] = strings[9];
		            flags[2] = 0x40000001;
		            colors[2] = 0xFFFFFF;
		            ids[2] = 1;
		            
		            labels[3] = strings[10];
		            flags[3] = 0x40000001;
		            colors[3] = 0xFFFFFF;
		            ids[3] = 2;
		            
		            labels[4] = strings[8];
		            flags[4] = 0x40000001;
		            colors[4] = 0xFFFFFF;
		            ids[4] = 3;
		            
		            labels[5] = strings[11];
		            flags[5] = 0x40000001;
		            colors[5] = 0xFFFFFF;
		            ids[5] = 4;
		            
		            labels[6] = "";
		            ids[6] = 0;
		            
		            labels[7] = "";
		            ids[7] = 4;
	            	titleMenu.setup(font, 6,
						1,
						cursor, ids,
						labels, flags, colors, 1, 0xFF7F7F, -1, -1, -255, -255, 0);
					// Pins the menu 8 pixels from the right edge; on a 240-wide screen a 100-wide
					// menu goes to x 132.
					titleMenu.shift(screenWidth - titleMenu.width - 8, titleMenu.top);
					// A non-zero cursorIndex makes the next state-3 call skip the build and reach
					// the memory check.
					cursorIndex = 1;
					return;
	            }
	            // Once the title menu exists, go on to the memory check below
	        default:
	        	System.out.println("GameMidlet default allocate");

	        	System.gc();
	        	boolean measureGrowth = false;
				int usedMem = 0;
				// usedMem is sampled only on profile 2 when no background image is held.
				if(memProfile == 2)
				{
					if(backgroundImage == null)
					{
						measureGrowth = true;
						usedMem = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
					}
				}
		    	if(measureGrowth)
		    	{
					// If used memory is not at least 32768 bytes above the sample, the profile is
					// raised from 2 to 1.
					if((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < usedMem + 32768)
					{
						memProfile = 1;

						System.out.println("Reseting memProfile to MEMORY_MEDIUM!");
					}
		    	}

	        	break;
        }
        resourcesLoaded = true;
    }

    public final boolean isResourcesLoaded()
    {
        return resourcesLoaded;
    }
    
    public final void initializeVariables()
    {
    	System.out.println("initializeVariables()=" + menuState);
    }
    
    public final boolean isReady()
    {
		return true;
    }

    /**
     * An event whose type is not 0 forwards the key to the current state's menu without acting on
     * its result, except that state 7 scrolls or leaves here. Type 0 forwards the key and then
     * acts on what the menu returns: a row position, -2 or another negative value.
     */
    public final void handleKeyEvent(
        int type,
        int key,
        int keyCode)
    {
		System.out.println("keyEvent=" + type + "/" + key + "/" + keyCode);

		if(type != 0)
        {
	    	switch(menuState)
	    	{
		    	case 3:
		            titleMenu.handleKey(type, key, keyCode);
		            break;
		    	case 4:
		    	case 8:
		    	case 9:
		    	case 11:
		            mainMenu.handleKey(type, key, keyCode);
		    		break;
		    	case 5:
		            saveMenu.handleKey(type, key, keyCode);
		    		break;
		    	case 6:
		    		// skipInput swallows exactly one event after an item popup opens, whichever
		    		// type arrives first.
		    		if(battle.skipInput)
		    		{
		    			battle.skipInput = false;
		    			return;
		    		}
		    		OptionList menu;
		    		if(battle.popupState == -1)
		    			menu = battleMenu;
		    		else
		    			menu = mainMenu;
		            menu.handleKey(type, key, keyCode);
		    		break;
		    	case 7:
		    		if(keyCode == Canvas.KEY_NUM2 || canvas.getGameAction(keyCode) == Canvas.UP)
		    		{
		            	if(cursorIndex > 0)
		            	{
		            		cursorIndex--;
		            	}
		    			break;
		    		}
		    		if(keyCode == Canvas.KEY_NUM8 || canvas.getGameAction(keyCode) == Canvas.DOWN)
		    		{
		    			// Scrolling stops once the last line is visible; with 20 lines and 8 per
		    			// page, cursorIndex can reach 12.
		    			if(cursorIndex + linesPerPage < pageLines.length)
		    				cursorIndex++;
		    			break;
		    		}
		            // This key code leaves the text page, restarting sound 0 and returning to the
		            // title.
		            if(key == -49588)
		            {
	            		cursorIndex = 0;
				        soundPlayer.play(0, -1);
				        menuState = 3;
		            }
		    		break;
	    	}
            return;
        }
        
        switch(menuState)
        {
        	case 0:
        		// On the first screen, the left soft key (-49587) or fire turns sound on and
        		// -49588 turns it off. Any other key leaves sound as it was, and every key moves
        		// on to the splash screens.
        		if((key == -49587) || (key == Canvas.FIRE))
        		{
        			soundPlayer.setMuted(false);
        		}
        		else if(key == -49588)
        		{
        			soundPlayer.setMuted(true);
        		}
        		// Every key moves on to the splash screens, whatever it did to sound.
        		menuState = 1;
        		stateTimer = 0;
        		break;
        		
        	case 1:
        		// updateState loads a new splash on every tick, so this reset does not change when
        		// the next splash appears.
        		stateTimer = 0;
        		break;

	    	case 3:
	    		if(initialized)
	        	{
	    			// The sound cue depends on the result: 2 for -2, 1 for any row picked, none
	    			// otherwise; -2 and row 5 both open the exit question.
	    			int selected = titleMenu.handleKey(type, key, keyCode);
	    			if(selected == -2)
	    				soundPlayer.play(2, 1);
	    			else if(selected > 0)
	    				soundPlayer.play(1, 1);
	    			boolean confirmExit = false;
		            switch(selected)
		            {
		                case -2:
		                	confirmExit = true;
		                    break;
		
		                case 1:
		                	// With saves present, Start opens the start menu; otherwise a new
		                	// battle is set up and state 10 hands over on the next tick.
		                	if(saveCount > 0)
		                	{
		                		showStartMenu();
		                		break;
		                	}
		                    battle.setup(0, false, (byte) 0);
		                	menuState = 10;
		                    break;
		                case 2:
		                	menuState = 4;
		                	cursorIndex = 0;
		                	buildSettingsMenu(mainMenu, true);
		                    break;
		                case 3:

		                	menuState = 6;
		                	buildMainMenu(mainMenu);
		                	cursorIndex = 0;
		                	
		                    break;	
		                case 4:
		                	menuState = 7;
		                	// With a 16-pixel medium font, (260 - 26) / (16 + 2) gives 13 lines
		                	// per page.
		                	linesPerPage = (screenHeight - 26) / (mediumFont.getHeight() + 2);
		                	pageLines = Conversation.wrapText(strings[12], mediumFont, 240);
		                	cursorIndex = 0;
		                	break;
		                case 5:
		                	confirmExit = true;
		                	break;
		            }
		            if(confirmExit)
		            {
	                	menuState = 11;
		                String[] questionLines = Conversation.wrapText(strings[14], font, screenWidth - 12); //Keep width allowances, deduct 6 from each side
		                
		                // The layout is a header, the wrapped question lines, two choices and the
		                // two empty closing rows.
		                String[] labels = new String[questionLines.length + 5];
			            int[] colors = new int[labels.length];
			            int[] flags = new int[labels.length];
			            short[] ids = new short[labels.length];
			            
			            labels[0] = strings[11];
						
			            colors[0] = 0xFFFFFF;
			            
			            flags[0] = 1;
			            
			            ids[0] = 4;
			            
			            // Fills rows questionLines.length down to 1, so the question keeps its
			            // order below the header.
			            for(int i = questionLines.length; i > 0; i--)
			            {
			            	labels[i] = questionLines[i - 1];
			            	colors[i] = 0xFEFEFE;
			            	flags[i] = 1;
			            	ids[i] = -1;
			            }
			            
			            int i = questionLines.length + 1;
			            
			            labels[i] = strings[2];
			            flags[i] = 0x40000001;
			            ids[i] = -1;
			            colors[i++] = 0xFFFFFF;
			            
			            labels[i] = strings[3];
			            flags[i] = 0x40000001;
			            ids[i] = -1;
			            colors[i++] = 0xFFFFFF;
			            
			            labels[i] = "";
			            ids[i++] = 0;
			            
			            labels[i] = "";
			            ids[i] = 4;
			            
			            // Starts on the second choice; with two question lines the list has 7
			            // rows, the choices sit at 3 and 4, and cursorIndex is 4. State 11 exits
			            // only on row items.length - 4, the first choice.
			            cursorIndex = labels.length - 3;
			            
			            mainMenu.setup(font, 6,
		            		1,
		            		cursor, ids,
		            		labels, flags, colors, cursorIndex, 0xFF7F7F, -1, -1, -255, -255, 0);
		            }
		            return;
	        	}
	        	else
	        	{
	        		// Clearing the flag forces loadResources to run a step even though loading
	        		// already finished; an IOException here is ignored and the title still counts
	        		// as initialized.
	        		resourcesLoaded = false;
	        		try
	        		{
	        			loadResources();
	        		}
	        		catch(IOException e)
	        		{
	        			
	        		}
	        		initialized = true;
	        	}
	    		break;
	    			
	    	case 4:
            	boolean apply = false;
            	// Rows are 0 header, 1 vibration, 2 sound, 3 hints, 4 clear saves, 5 back; after
            	// the decrement, clear saves is 3 and back is 4.
            	cursorIndex = mainMenu.handleKey(type, key, keyCode);
            	if(cursorIndex == -2)
            	{
            		apply = true;
            	}
            	else if(cursorIndex >= 0)
            	{
	            	cursorIndex--;
	            	if(cursorIndex == 3) //Clear save
	            	{
	            		menuState = 5;
	                    String[] questionLines = Conversation.wrapText(strings[29], font, 176);
	                    String[] labels = new String[questionLines.length + 5];
	                    int[] colors = new int[labels.length];
	                    int[] flags = new int[labels.length];
	                    short[] ids = new short[labels.length];
	                    
	                    labels[0] = strings[28];
	                    flags[0] = 1;
	                    ids[0] = -1;
	                    
	                    colors[0] = 0xFFFFFF;
	                    
	                    for(int i = questionLines.length; i > 0; i--)
	                    {
	                    	labels[i] = questionLines[i - 1];
	                    	flags[i] = 0;
	                    	colors[i] = 0xFEFEFE;
	                    	ids[i] = -1;
	                    }
	                    
	                    int i = questionLines.length + 1;
	                    
	                    labels[i] = strings[2];
	                    flags[i] = 0x40000001;
	                    ids[i] = -1;
	                    colors[i++] = 0xFFFFFF;
	                    
	                    labels[i] = strings[3];
	                    flags[i] = 0x40000001;
	                    ids[i] = -1;
	                    colors[i++] = 0xFFFFFF;
	                    
	                    labels[i] = "";
	                    ids[i++] = 0;
	                    
	                    labels[i] = "";
	                    ids[i] = 4;
	                    
	                	// The question is wrapped to 176 pixels and starts on its second choice,
	                	// as in the exit question.
	                	saveMenu.setup(
	                			font,
	                			6,
	                			1,
	                			cursor, ids,
	                			labels, flags, colors,
	                			labels.length - 3,
	                			0xFF7F7F, 200, -1, 0, 0, 51);
	            	}
	            	else if(cursorIndex == 4)
	            	{
	            		apply = true;
	                }
            	}
            	if(apply)
            	{
            		// A toggle row is on when any of bits 16 to 23 of its flags is set, matching
            		// the 0x010000 written by buildSettingsMenu.
            		vibrationOn = (mainMenu.flags[1] & 0xFF0000) != 0;
            		soundPlayer.setMuted((mainMenu.flags[2] & 0xFF0000) == 0);
        			hintsOn = (mainMenu.flags[3] & 0xFF0000) != 0;
        			saveSettings();
		            soundPlayer.play(0, -1);
            		menuState = 3;
            		stateTimer = 0;
		            cursorIndex = 2;
            	}
	    		break;
	    	case 5:
            	cursorIndex = saveMenu.handleKey(type, key, keyCode);
            	if(cursorIndex == -2)
            	{
            		menuState = 4;
            		return;
            	}
            	if(cursorIndex != -1)
            	{
	            	// items.length - 4 is the first choice; confirming resets vibration and hints
	            	// to on, empties the save list and writes both records.
	            	if(cursorIndex == saveMenu.items.length - 4)
	            	{
	                	vibrationOn = true;
	                	hintsOn = true;
	            		saveCount = 0;
	            		saveSaveSlots();
	                	saveSettings();
	                	System.out.println("Clearing Saves!");
	            	}
	            	// The settings menu is rebuilt so its toggles show the reset values, and
	            	// selected 4 puts the cursor back on the clear-saves row.
	            	buildSettingsMenu(mainMenu, true);
	            	menuState = 4;
	            	mainMenu.selected = 4;
            	}
	    		break;
	    	case 6:
	    		// popupState -1 means the item popup is open, so keys go to battleMenu;
	    		// buildMainMenu sets -2 for the plain list.
	    		if(battle.popupState == -1)
	    		{
		    		if(battle.skipInput)
		    		{
		    			battle.skipInput = false;
		    			return;
		    		}
		    		// Any key other than 2, 8, up or down closes the popup and returns to the
		    		// list.
		    		battleMenu.handleKey(type, key, keyCode);
			        // Any key other than '2', '8', up or down closes the battle menu and
			        // returns to the item list (popupState -2).
			        if(keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && key != Canvas.UP && key != Canvas.DOWN)
					{
		                battle.popupState = -2;
						return;
					}
		    		break;
	    		}

	            cursorIndex = mainMenu.handleKey(type, key, keyCode);
	            // Row 12 is the back entry and row 13 an empty row; the -49588 key code also
	            // returns to the title.
	            if(cursorIndex == 13 || cursorIndex == 12 || key == -49588)
	            {
	            	soundPlayer.play(0, -1);
	            	menuState = 3;
	            	return;
	            }
	            else if(cursorIndex > 0)
	            {
	            	// Row 1 has flags 0x40014101, so (0x40014101 & 0x00FFFF00) >> 8 is 0x0141,
	            	// which is 321, the same strings index as its label.
	            	int equipIndex = (mainMenu.flags[cursorIndex] & 0x00FFFF00) >> 8;
	            	battle.strings = strings;
	            	battle.showItemStats(equipIndex, equipIndex + 1, null);
	            	// The next key event in state 6 only clears this flag, so the key that closes
	            	// the popup does not also act on the list.
	            	battle.skipInput = true;
	            	return;
	            }
	    		break;
	    	case 8:
            	cursorIndex = mainMenu.handleKey(type, key, keyCode);
            	if(cursorIndex == -2)
            	{
            		cursorIndex = 1;
            		soundPlayer.play(0, -1);
	            	menuState = 3;
	            	stateTimer = 0;
	            	return;
            	}
            	if(cursorIndex >= 0)
            	{
	            	// Row 1 opens the save list, row 2 starts a new battle, row 3 goes back; other
	            	// rows do nothing.
	            	switch(cursorIndex) 
	            	{
		                case 1:
		                	stateTimer = 0;
		                	menuState = 9;
		                	buildSaveMenu(mainMenu, false);
		                   	break;
		                case 2:
		                	battle.setup(0, false, (byte) 0);
		                	menuState = 10;
		                	cursorIndex = 0;
		                	break;
		                case 3:
		                	cursorIndex = 1;
				            soundPlayer.play(0, -1);
			            	menuState = 3;
			            	stateTimer = 0;
			            	return;
		                default:
		                	return;
	            	}
            	}
	    		break;
	    	case 9:

            	cursorIndex = mainMenu.handleKey(type, key, keyCode);
            	// With getSaveOption false, items.length - 3 is the back row; going back from the
            	// save list returns to the start menu when saves exist, else to the title.
            	if(cursorIndex == -2 || cursorIndex == mainMenu.items.length - 3)
            	{
            		if(saveCount > 0)
            		{
            			mainMenu.selected = 2;
                    	showStartMenu();
                    	return;
            		}
	            	soundPlayer.play(0, -1);
	            	menuState = 3;
	            	stateTimer = 0;
	            	cursorIndex = 1;
	            	return;
            	}
            	if(cursorIndex >= 0)
            	{
            		// Keys are disabled before the battle is set up; setInputEnabled turns them on
            		// again only in states 0, 3, 4 and 6.
            		this.canvas.setKeysEnabled(false);
            		// Removes the header row, so the first slot at row 1 loads slot 0.
            		cursorIndex--;
                	battle.setup(0, true, (byte) cursorIndex);
                	menuState = 10;
            	}
	    		break;
	    	case 11:
            	cursorIndex = mainMenu.handleKey(type, key, keyCode);
            	// -2 and any non-negative row other than the first choice return to the title with
            	// the cursor on row 5, the exit entry; other negative results leave the question
            	// open.
            	if(cursorIndex != -2)
            	{
            		if(cursorIndex < 0)
            			break;
            		if(cursorIndex == mainMenu.items.length - 4)
            		{
						this.canvas.setKeysEnabled(false);
		    		    canvas.setLifecycle(2);
		            	return;
            		}
            	}
	            soundPlayer.play(0, -1);
        		menuState = 3;
	            cursorIndex = 5;
	    		break;
	            
	    	}
    }

    /**
     * Builds the 15-row item list: header, eleven item rows whose flags carry their string index,
     * back at row 12 and the two empty closing rows.
     */
    final void buildMainMenu(OptionList target)
    {
        battle.popupState = -2;
        String[] labels = new String[15];
        
        int[] colors = new int[15];
        int[] flags = new int[15];
        short[] ids = new short[15];
        labels[0] = strings[10];
        flags[0] = 1;
        colors[0] = 0xFFFFFF;
        ids[0] = 2;
        for(int i = 1; i < 13; i++) 
        {
        	colors[i] = 0xFFFFFF;
        	ids[i] = 2;
        }
        // Bits 8-23 of each entry's flags hold the index of its text in strings
        labels[1] = strings[321];
        flags[1] = 0x40014101;
        labels[2] = strings[331];
        flags[2] = 0x40014B01;
        labels[3] = strings[333];
        flags[3] = 0x40014D01;
        labels[4] = strings[335];
        flags[4] = 0x40014F01;
        labels[5] = strings[323];
        flags[5] = 0x40014301;
        labels[6] = strings[325];
        flags[6] = 0x40014501;
        labels[7] = strings[337];
        flags[7] = 0x40015101;
        labels[8] = strings[327];
        flags[8] = 0x40014701;
        labels[9] = strings[339];
        flags[9] = 0x40015301;
        labels[10] = strings[329];
        flags[10] = 0x40014901;
        labels[11] = strings[341];
        flags[11] = 0x40015501;
        labels[12] = strings[16];
        flags[12] = 0x40000001;
        colors[12] = 0xFFFFFF;
        ids[12] = 4;
        labels[13] = "";
        ids[13] = 0;
        labels[14] = "";
        ids[14] = 4;
        target.setup(font, 6,
    		1,
    		cursor, ids, labels, flags, colors, 1, 0xFF7F7F, -1, -1, -255, -255, 0);
    }

    /**
     * The full form adds a clear-saves row, giving 8 rows instead of 7; the back row is then at 5
     * instead of 4. Toggle rows get bit 0x010000 when their setting is on.
     */
    static void buildSettingsMenu(OptionList target, boolean full)
    {
        String[] labels = new String[5 + (full ? 3 : 2)];
        int[] colors = new int[5 + (full ? 3 : 2)];
        int[] flags = new int[5 + (full ? 3 : 2)];
        short[] ids = new short[5 + (full ? 3 : 2)];
        
        labels[0] = strings[9];
        flags[0] = 1;
        ids[0] = -1;
        colors[0] = 0xFFFFFF;
        labels[1] = strings[23];
        flags[1] = 0x60000000 | (GameMidlet.vibrationOn ? 0x010000 : 0);
        ids[1] = -1;
        colors[1] = 0xFFFFFF;
        labels[2] = strings[26];
        // The sound row is on when the player is not muted, the inverse of the stored flag.
        flags[2] = 0x60000000 | (GameMidlet.soundPlayer.isMuted() ? 0 : 0x010000);
        ids[2] = -1;
        colors[2] = 0xFFFFFF;
        labels[3] = strings[27];
        flags[3] = 0x60000000 | (GameMidlet.hintsOn ? 0x010000 : 0);
        ids[3] = -1;
        colors[3] = 0xFFFFFF;
        if(full)
        {
	        labels[4] = strings[28];
	        flags[4] = 0x40000001;
	        ids[4] = -1;
	        colors[4] = 0xFFFFFF;
        }
        
        labels[full ? 5 : 4] = strings[16];
        flags[full ? 5 : 4] = 0x40000001;
        ids[full ? 5 : 4] = 4;
        colors[full ? 5 : 4] = 0xFFFFFF;

        labels[full ? 6 : 5] = "";
        ids[full ? 6 : 5] = 0;
        labels[full ? 7 : 6] = "";
        ids[full ? 7 : 6] = 4;
        target.setup(font, 6,
    		1,
    		GameMidlet.cursor, ids,
    		labels, flags, colors, 1, 0xFF7F7F, 200, -1, -255, -255, 0);
    }
    /**
     * Rows: header, 1 the save list, 2 a new game and 3 back; handled in state 8.
     */
    private void showStartMenu()
    {
    	menuState = 8;
        String[] labels = new String[6];
        
        int[] colors = new int[6];
        int[] flags = new int[6];
        short[] ids = new short[6];

        labels[0] = strings[7];
        flags[0] = 1;
		ids[0] = -1;
        colors[0] = 0xFFFFFF;
        
        labels[1] = strings[18];
        flags[1] = 0x40000001;
		ids[1] = -1;
        colors[1] = 0xFFFFFF;
        
        labels[2] = strings[22];
        flags[2] = 0x40000001;
		ids[2] = -1;
        colors[2] = 0xFFFFFF;
        
        labels[3] = strings[16];
        flags[3] = 0x40000001;
        ids[3] = 4;
        colors[3] = 0xFFFFFF;
        
        labels[4] = "";
        ids[4] = 0;
        
        labels[5] = "";
        ids[5] = 4;
        
        mainMenu.setup(font, 6,
    		1,
    		cursor, ids,
    		labels, flags, colors, 1, 0xFF7F7F, 200, -1, -255, -255, 0);
    }
	/**
	 * Rewrites record 1 as two booleans, vibration then hints, adding it when the store is empty.
	 * Sound is not stored here. A store or stream error is rethrown unchecked, and the
	 * conversation copy happens only after a successful write.
	 */
	static void saveSettings()
	{
		try
		{
			RecordStore store = null;
			store = RecordStore.openRecordStore("setting", true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(vibrationOn);
			out.writeBoolean(hintsOn);
			byte[] record = buffer.toByteArray();
			if(store.getNumRecords() == 0)
			{
				store.addRecord(record, 0, record.length);
			}
			else
			{
				store.setRecord(1, record, 0, record.length);
			}
    		store.closeRecordStore();
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();
            throw new RuntimeException(rse.getMessage());
			
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new RuntimeException(ioe.getMessage());
		}
		conversation.soundEnabled = !soundPlayer.isMuted();
		conversation.vibrateEnabled = vibrationOn;
	}
	/**
	 * Writes record 2 of the setting store: the count byte, then all ten slots as type byte, level
	 * byte and int value, 61 bytes in all. It is added when the store holds one record, otherwise
	 * overwritten; errors are rethrown unchecked.
	 */
	static void saveSaveSlots()
	{
		try
		{
			RecordStore store = null;
            store = RecordStore.openRecordStore("setting", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeByte(saveCount);
			for (int i = 0; i < 10; i++)
			{
				out.writeByte(saveSlotTypes[i]);
				out.writeByte(saveSlotLevels[i]);
				out.writeInt(saveSlotValues[i]);
			}
			byte[] record = buffer.toByteArray();
			if(store.getNumRecords() == 1)
			{
				store.addRecord(record, 0, record.length);
			}
			else
			{
				store.setRecord(2, record, 0, record.length);
			}
    		store.closeRecordStore();
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();
            throw new RuntimeException(rse.getMessage());
			
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new RuntimeException(ioe.getMessage());
		}
	}

    /**
     * Drops the splash and shared menu images; clearing resourcesLoaded lets the next
     * loadResources call do a loading step again.
     */
    public final void releaseResources(
        boolean release)
    {
        if(release)
        {
			splashImage = null;
        	this.mainMenu.imgDialog = saveMenu.imgDialog = null;

        	this.mainMenu.imgCheck = saveMenu.imgDialog = null;

        	this.mainMenu.imgArrow = saveMenu.imgDialog = null;

			resourcesLoaded = false;
        }
    }

    public final void onHide()
    {
        System.out.println("hideNotify()");
        // Closing the sound player here is why onShow initializes it again.
        canvas.setLifecycle(0);
        soundPlayer.close();

    }

    public final void onShow()
    {
        System.out.println("showNotify()");
        this.canvas.setLifecycle(1);
    	// Sound is restarted only for states 3 to 9; the first screen, splashes, loading, state 10
    	// and the exit question stay silent.
    	switch(menuState)
    	{	
	    	case 3:
	    	case 4:
	    	case 5:
	    	case 6:
	    	case 7:
	    	case 8:
	    	case 9:
	            
		        try
		        {
		        	soundPlayer.initialize(musicFiles, musicFormats);
		        }
		        catch (IOException e)
		        {
		        	e.printStackTrace();

		        }
				soundPlayer.setVolume(100);
		        soundPlayer.play(0, -1);
	            break;
	    }
    }
    	
    public final void paintScreen(
        Graphics g)
    {
    	// OptionList gets the screen size on the first paint if onSizeChanged has not given it
    	// yet.
    	if(OptionList.canvasWidth == 0)
    	{
    		OptionList.canvasWidth = screenWidth;
    		OptionList.canvasHeight = screenHeight;
    	}

        switch(menuState)
        {
        	case 0:
        		g.setColor(0);
        		g.fillRect(0, 0, screenWidth, screenHeight);
        		
        		g.setFont(largeFont);
		        g.setColor(0xFFFFFF);
        		// The soft-key labels hang from statusBarY, so they end one pixel above the bottom
        		// edge.
        		g.drawString(strings[1], screenWidth >> 1, (screenHeight - largeFont.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
        		g.drawString(strings[24], 1, statusBarY, Graphics.TOP | Graphics.LEFT);
        		g.drawString(strings[25], screenWidth - largeFont.stringWidth(strings[25]) - 1, statusBarY, Graphics.TOP | Graphics.LEFT);
        		break;
        		
        	case 1:
        		g.setColor(0);
        		g.fillRect(0, 0, screenWidth, screenHeight);
        		g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        		break;
        		
            case 2:
            case 3:
        		g.setColor(0);
        		g.fillRect(0, 0, screenWidth, screenHeight);
        	    // State 2, and state 3 before loading finishes, show the loading bar with
        	    // cursorIndex as step 0 or 1 of 2.
        	    if((menuState == 3) && (resourcesLoaded))
        	    {
        	    	g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        	    	
        	    	
        	    	if(initialized)
        	    	{
        	    		titleMenu.paint(g, true);
        	    		return;
        	    	}
        	    	// stateTimer runs 0 to 10 in updateState, so the prompt shows on 10 of every
        	    	// 11 ticks.
        	    	if(stateTimer < 10)
        	    	{
    			        g.setFont(smallFont);
    			        int printX = (screenWidth - smallFont.stringWidth(strings[5])) >> 1;
    			        int printY = screenHeight - smallFont.getHeight() - 3;
    			        g.setColor(0);
    			        // The black copy one pixel down and right gives the prompt a shadow over
    			        // the background.
    			        g.drawString(strings[5], printX + 1, printY + 1, Graphics.TOP | Graphics.LEFT);
    			        g.setColor(0xFFFFFF);
    			        g.drawString(strings[5], printX, printY, Graphics.TOP | Graphics.LEFT);
        	    	}
        	    	break;
        	    }
        	    
        	    drawLoadingBar(g, cursorIndex, 2, 0x777777);
        	    return;
        	    
            case 4:
            case 5:
            case 8:
            case 9:
            case 11:
        		g.setColor(0);
        		g.fillRect(0, 0, screenWidth, screenHeight);
        	    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                // While the clear-save question is open, mainMenu is drawn with false and saveMenu
                // on top of it.
                mainMenu.paint(g, menuState != 5);
	            if(menuState == 5)
	            {
	                saveMenu.paint(g, true);
	            }
                break;
            case 6:
            case 7:
        		g.setColor(0);
        		g.fillRect(0, 0, screenWidth, screenHeight);
        	    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        	    if(menuState == 7)
        	    {
        	    	int pageEndIndex = cursorIndex + linesPerPage;
						if(pageEndIndex > pageLines.length) {
							pageEndIndex = pageLines.length;
						}
        	    	g.setFont(mediumFont);
    				int yPosition = 14;
					for(int i = cursorIndex; i < pageEndIndex; i++)
					{
	        	    	// Each line is centred; the four black copies one pixel off on each
	        	    	// diagonal form an outline behind the white text.
	        	    	int xPosition = (screenWidth - mediumFont.stringWidth(pageLines[i])) / 2;
	        	        
	        	        g.setColor(0);
	    		        g.drawString(pageLines[i], xPosition - 1, yPosition - 1, Graphics.TOP | Graphics.LEFT);
	    		        g.drawString(pageLines[i], xPosition - 1, yPosition + 1, Graphics.TOP | Graphics.LEFT);
	    		        g.drawString(pageLines[i], xPosition + 1, yPosition - 1, Graphics.TOP | Graphics.LEFT);
	    		        g.drawString(pageLines[i], xPosition + 1, yPosition + 1, Graphics.TOP | Graphics.LEFT);
	    		        g.setColor(0xFFFFFF);
	    		        g.drawString(pageLines[i], xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
	    		        yPosition += mediumFont.getHeight() + 2;
					}

					if(cursorIndex > 0)
					{
						// The clip shows one 13x13 cell of the arrow image; the draw position
						// picks which cell appears above the text.
						int clipX = (screenWidth - 13) >> 1;
						g.setClip(clipX, 0, 13, 13);
						g.drawImage(mainMenu.imgArrow, clipX,  -13, Graphics.TOP | Graphics.LEFT);
					}
					if(pageEndIndex < pageLines.length)
					{
						int clipX = (screenWidth - 13) >> 1;
						// The lower arrow sits just below the last drawn line, with a different
						// cell chosen by the shifted position.
						g.setClip(clipX, yPosition, 13, 13);
						clipX -= 13;
						g.drawImage(mainMenu.imgArrow, clipX,  yPosition - 13, Graphics.TOP | Graphics.LEFT);
					}
					
					// The clip is reset so the cursor frame in the corner is not cut off.
					g.setClip(0, 0, screenWidth, screenHeight);
					cursor.draw(g,
							screenWidth - cursor.frameWidth - 1, screenHeight - cursor.frameHeight - 1,
							(byte) 0, 4, 0);
        	    	break;
        	    }
        	    if(battle.popupState == -1)
        	    	battleMenu.paint(g, true);
        	    else
        	    	mainMenu.paint(g, true);
        	    break;
        }
    }
    /**
     * Clears the whole screen on every call, then draws the loading text and an outlined bar 218
     * pixels down.
     */
    static void drawLoadingBar(Graphics g, int step, int steps, int color) {
		g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(largeFont);
		
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(strings[4], screenWidth >> 1, (screenHeight - largeFont.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 218, screenWidth - 40, 8);
        // The bar holds the given number of steps. For example, on a 240-wide screen with 2 steps,
        // step 1 fills (196 / 2) * 1 = 98 pixels, and the colour scales with the step.
        step++;
        if(step > steps)
        	step = steps;
        // The colour is step times color, so step 2 of 0x777777 gives 0xEEEEEE.
        g.setColor(step * color);
		g.fillRect(22, 220, ((screenWidth - 44)/steps) * step, 4);
		
    }
    

    /**
     * Rows: a header, one per save slot, an optional new-save row when asked for and fewer than 10
     * slots exist, then back and the two empty rows. With 3 saves and getSaveOption true that is 8
     * rows: slots at 1 to 3, new save at 4, back at 5.
     */
    static void buildSaveMenu(OptionList target, boolean getSaveOption)
    {
        String[] labels = new String[saveCount + ((getSaveOption && (saveCount < 10)) ? 5 : 4)];
        short[] ids = new short[labels.length];
        int[] colors = new int[labels.length];
        int[] flags = new int[labels.length];
        labels[0] = strings[getSaveOption ? 32 : 21];
		ids[0] = -1;
        colors[0] = 0xFFFFFF;
        flags[0] = 1;
        for(int i = 1; i <= saveCount; i++) 
        {
        	textBuffer.setLength(0);
        	textBuffer.append(getChapterTitle(saveSlotLevels[i - 1]));
        	// Type 0 slots show " $: ", others strings[165] and a space; level 2, type 0, value
        	// 500 gives "II.  $: 500".
        	textBuffer.append((saveSlotTypes[i - 1] == 0 ?
 	        		" $: " : new StringBuffer().append(strings[165]).append(' ').toString()));
        	textBuffer.append(saveSlotValues[i - 1]);
        	labels[i] = textBuffer.toString();
			ids[i] = -1;
            flags[i] = 0x40000000;
            colors[i] = 0xFEFEFE;
        }
        // Without the new-save row this index points at the last slot, which is left as it is.
        int index = labels.length - 4;
        if(getSaveOption && (saveCount < 10))
        {
	        labels[index] = strings[34];
			ids[index] = -1;
	        flags[index] = 0x40000001;
	        colors[index] = 0xFEFEFE;
        }
        index++;
        labels[index] = strings[169];
		ids[index] = -1;
        flags[index] = 0x40000001;
        colors[index] = 0xFEFEFE;
        index++;
        labels[index] = "";
        ids[index++] = 0;
        labels[index] = "";
        ids[index] = 4;
        
        target.setup(font,
        	6, 
        	1,
        	GameMidlet.cursor, ids,
        	labels, flags, colors, 1, 0xFF7F7F, 190, -1, -255, -255, 0);
    }
    /**
     * Used only to log state changes once each.
     */
    private int lastMenuState;
	public final void updateState()
    {
        if(menuState != lastMenuState)
        {
        	lastMenuState = menuState;
        	System.out.println("New menuState=" + lastMenuState);
        }
    	switch(menuState)
    	{
            case 1: //SHOW SPLASH ONLY
                stateTimer += 1;
                // stateTimer is at least 1 after the increment, so a new splash is tried on every
                // call.
                if (stateTimer >= 1)
                {
                	textBuffer.setLength(0);
                	textBuffer.append("/splash_").append(splashIndex).append(".png");
    	            InputStream ris;
                	if((ris = getClass().getResourceAsStream(textBuffer.toString())) == null)
                	{
                		// A missing splash ends the sequence and moves to loading, with
                		// resourcesLoaded cleared so the state-2 step runs.
                		splashImage = null;
                		menuState = 2;
                		System.gc();
                		resourcesLoaded = false;
                		break;
                	}
                	try
                	{
						splashImage = null;
	    	            splashImage = Image.createImage(ris);
	    				ris.close();
						splashIndex++;
						stateTimer = 0;
                	}
                	catch (IOException e)
                	{
        	            e.printStackTrace();
    	            	menuState = 2;
	    				resourcesLoaded = false;
	    				break;
                	}
    	            
                }
                break;
	        case 2: //LOAD IMAGERY
            case 3: //NORMAL TITLE
            	// Once the title menu is live it ticks; before that only the blink timer runs.
            	if(initialized)
            	{
                    titleMenu.tick();
                    break;
            	}
				stateTimer++;
				if(stateTimer > 10)
					stateTimer = 0;
            	return;
	        case 7:
	        	return;
	        case 10:
	        	// The return state is set before the battle starts, so the title is shown when
	        	// control comes back to this screen.
	        	menuState = 3;
	        	stateTimer = 0;
	        	cursorIndex = 0;
	        	battle.initCommanders();
	    		canvas.scheduleTransition((byte) 1, 33);
    			return;
            default:
            	// Every other state ticks mainMenu, and the clear-save question also ticks
            	// saveMenu.
            	mainMenu.tick();
            	if(menuState == 5)
            	{
                	saveMenu.tick();
            	}
            	break;
    	}
    }

    /**
     * Stores the new size both here and in OptionList and recomputes the design-area offsets and
     * the soft-key label row.
     */
    public final void onSizeChanged(
        int w,
        int h)
    {
    	OptionList.canvasWidth = screenWidth = w;
    	OptionList.canvasHeight = screenHeight = h;
    	offsetX = (screenWidth - SCREEN_WIDTH) >> 1;
    	offsetY = (screenHeight - SCREEN_HEIGHT) >> 1;
        statusBarY = screenHeight - largeFont.getHeight() - 1;
    }

    /**
     * The flag is not used: keys are enabled only in states 0, 3, 4 and 6 and disabled in all
     * others.
     */
    public final void setInputEnabled(
        boolean flag)
    {
		switch(menuState)
		{
	        case 0:
	        case 3: //Title screen
	        case 4:
	        case 6:
				this.canvas.setKeysEnabled(true);
				break;
				
			default:
				this.canvas.setKeysEnabled(false);
				break;
		}
    }

    /**
     * The first call creates the battle screen and canvas, reads soft-key codes from the lsf and
     * rsf properties (a non-numeric value throws NumberFormatException) and schedules transition
     * 0. Later calls only resume the canvas.
     */
    public final void startApp()
    {
    	if(canvas == null)
    	{
	        hosts[0] = this;
	        hosts[1] = (battle = new BattleScreen());
	        this.canvas = new Display2(this, false, hosts);
	        String str;
	        if((str = getAppProperty("lsf")) != null)
	        	this.canvas.leftSoftKey = Integer.parseInt(str);
	        if((str = getAppProperty("rsf")) != null)
	        	this.canvas.rightSoftKey = Integer.parseInt(str);
	        try
	        {
				Thread.sleep(5L);
	        }
	        catch(InterruptedException ie) { }
	    	this.canvas.scheduleTransition((byte) 0, 100);
			return;
    	}
	    canvas.setLifecycle(1);
    }

    public final void pauseApp()
    {
        canvas.setLifecycle(0);
    }

    public final void destroyApp(
        boolean unconditional)
    {
		if(soundPlayer.isInitialized())
		{
			soundPlayer.close();
		}
		canvas.setLifecycle(2);
    }
    /**
     * Levels 2 to 16 map to the chapter labels below; level 1 and any other value give "I. ".
     */
    static String getChapterTitle(int level) {
        String chapterNumber = "I. ";
        switch(level)
        {
        case 2:
        	chapterNumber = "II. ";
        	break;
        case 3:
        	chapterNumber = "III. ";
        	break;
        case 4:
        	chapterNumber = "IV-I. ";
        	break;
        case 5:
        	chapterNumber = "IV-II. ";
        	break;
        case 6:
        	chapterNumber = "V-I. ";
        	break;
        case 7:
        	chapterNumber = "V-II. ";
        	break;
        case 8:
        	chapterNumber = "VI. ";
        	break;
        case 9:
        	chapterNumber = "VII. ";
        	break;
        case 10:
        	chapterNumber = "VIII-I. ";
        	break;
        case 11:
        	chapterNumber = "VIII-II. ";
        	break;
        case 12:
        	chapterNumber = "IX. ";
        	break;
        case 13:
        	chapterNumber = "X-I. ";
        	break;
        case 14:
        	chapterNumber = "X-II. ";
        	break;
        case 15:
        	chapterNumber = "XI. ";
        	break;
        case 16:
        	chapterNumber = "XII. ";
        	break;
        }
		return chapterNumber;
	}
	/**
	 * True for the three levels where getNextStage adds the branch index.
	 */
	static boolean isBranchStage(int level)
	{
        switch(level)
        {
	        case 3:
	    	case 9:
	    	case 12:
	        	return true;
        }
        return false;
    }
    /**
     * Returns the level that follows: 1 to 2 to 3, then 4 or 5 by index; 4 goes to 6 and 5 to 7;
     * both 6 and 7 go to 8, then 9, then 10 or 11; both go to 12, then 13 or 14, then 15 and 16.
     * Level 16 and unknown levels give -1. For example, level 3 with index 1 gives 5.
     */
    static byte getNextStage(byte level, int index)
    {
    	switch(level)
    	{
	    	case 1:
	    	case 2:
	    	case 8:
	    	case 15:
    			return (byte) (level + 1);
	    	case 3:
	    	case 9:
	    	case 12:
	    		return (byte) (level + 1 + index);
	    	case 4:
	    	case 5:
	    		return (byte) (level + 2);
	    	case 6:
	    	case 7:
	    		return (byte) (8);
	    	case 10:
	    	case 11:
	    		return (byte) 12;
	    	case 13:
	    	case 14:
	    		return (byte) 15;
    	}
		return -1;
	}
}
