final class Config {

	static final boolean showTickTime = true;
	static final boolean disabledFeature = false;
	static final boolean disabledOption = false;
	static final boolean disabledMode = false;
	static final boolean debug = true;
	static final int maxSlots = 16;
	static final boolean disabledSetting = false;
	static final int maxItems = 50;
	public static boolean bufferAudio = false;
	/**
	 * The value is fixed when the class initialises; later changes to bufferAudio do not update
	 * it.
	 */
	public static boolean useAudioStreams = false | bufferAudio;
}
