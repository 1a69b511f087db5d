import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that Display2 runs: GameMidlet (host 0) and BattleScreen (host 1). Display2 calls
 * loadResources until isResourcesLoaded, then initializeVariables until isReady, and after that
 * updateState once per tick.
 */
interface Drawable {
	/**
	 * Called each time Display2 switches to this host, before onSizeChanged and before any load
	 * step.
	 */
	void setCanvas(Display2 canvas);

	void loadResources() throws IOException;

	boolean isResourcesLoaded();

	void initializeVariables();

	boolean isReady();

	/** type 0 is a press and 2 a release; key is the game action or a soft-key code. */
	void handleKeyEvent(int type, int key, int keyCode);

	void releaseResources(boolean release);

	void onHide();

	void onShow();

	void paintScreen(Graphics g);

	/**
	 * Called at most once per tick, and only while the host stays loaded and ready.
	 */
	void updateState();

	void onSizeChanged(int width, int height);

	/**
	 * Display2 calls this with true once per switch, on the first ready tick, before that tick's
	 * keys are handed over.
	 */
	void setInputEnabled(boolean enabled);
}
