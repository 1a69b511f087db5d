/*
 * Plays one clip at a time out of a fixed set of audio clips, using MMAPI players. initialize
 * either reads every clip resource into memory or keeps its resource path, and maps each format
 * code to a MIME type. play stops and closes the current player, has preload build and realize a
 * new one in nextPlayer, makes that the current player, applies the stored volume and mute, and
 * starts it. playingIndex, preloadIndex, playing, volume and muted are shared by every method.
 * playerUpdate counts end-of-media events to clear playing once a finite loop count runs out, and
 * after close only a new initialize lets play work again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;


public final class AudioPlayer implements PlayerListener {
  /**
   * Indexed by the format codes passed to initialize: 0 is WAV, 1 is MIDI and 2 is MPEG. Any other
   * code throws ArrayIndexOutOfBoundsException while initialize builds types.
   */
  public static final String[] MIME_TYPES = new String[] {
    "audio/x-wav", "audio/midi", "audio/mpeg"
  };

  private String name;

  /**
   * Index of the clip owned by player, or -1 when no player is held.
   */
  int playingIndex;
  /**
   * preloadIndex is the clip held by nextPlayer, or -1. A volume of -1 means no level is known
   * yet, so the next play reads it from the device.
   */
  private int preloadIndex, volume, loopCount;
  private boolean initialized, playing, muted;
  private Player player, nextPlayer;
  private VolumeControl volumeControl;

  private ByteArrayInputStream[] streams;
  private String[] types, sources;

  public AudioPlayer(String name) { this.name = name; }

  public final void initialize(String[] sources, int[] sourceFormats) throws IOException {
    if (Config.debug) {
      if (sources.length != sourceFormats.length) {
        throw new IOException(
          "source.length != format.length : source.length=" + sources.length +
          "format.length=" + sourceFormats.length);
      }
    }
    // A second call returns here and keeps the first clip set and its types.
    if (initialized) return;
    playing = false;

    if (Config.bufferAudio) {
      byte[] buffer = new byte[128];
      streams = new ByteArrayInputStream[sources.length];
      // One output stream is reused for every clip, and it is reset after each copy so each array
      // holds only its own clip's bytes.
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      for (int i = 0; i < sources.length; i++) {
        InputStream inputStream = getClass().getResourceAsStream(sources[i]);
        int readBytes;
        while ((readBytes = inputStream.read(buffer, 0, 128)) != -1)
          outputStream.write(buffer, 0, readBytes);
        inputStream.close();
        streams[i] = new ByteArrayInputStream(outputStream.toByteArray());
        outputStream.reset();
      }
    } else {
      this.sources = sources;
    }

    this.types = new String[sourceFormats.length];
    for (int i = 0; i < sourceFormats.length; i++) this.types[i] = MIME_TYPES[sourceFormats[i]];
    // Resetting volume to -1 makes the first play take the device's current level instead of
    // forcing one.
    volume = -1;
    preloadIndex = playingIndex = -1;
    initialized = true;

    if (Config.debug) System.out.println("AudioSystem.initialize(String[], int[]):" + name + ": completed");
    System.gc();
  }

  public final boolean isInitialized() { return initialized; }

  public final void setMuted(boolean muted) {
    this.muted = muted;
    // volumeControl exists only after a play, so the flag is pushed to it only while playing.
    // Otherwise play applies the flag when it next starts a clip.
    if (playing) volumeControl.setMute(muted);
  }

  public final boolean isMuted() { return muted; }

  private boolean preload(int soundIndex) {
    if (Config.debug) System.out.println("AudioSystem.preload(" + soundIndex + "):" + name);
    // No new player is built when the clip is already current or prepared, or before initialize.
    if (((playingIndex == soundIndex) || (preloadIndex == soundIndex)) || (!initialized))
      return true;
    // At most one spare player is kept, so one prepared for another clip is closed first.
    if (nextPlayer != null) nextPlayer.close();
    try {
      InputStream inputStream;
      if ((Config.bufferAudio) || (Config.useAudioStreams)) {
        // Rewinding the shared buffered stream lets the same bytes be replayed on every later
        // play.
        streams[soundIndex].reset();
        inputStream = streams[soundIndex];
      } else {
        inputStream = getClass().getResourceAsStream(sources[soundIndex]);
      }
      nextPlayer = Manager.createPlayer(inputStream, types[soundIndex]);
      nextPlayer.realize();
    } catch (IOException ioe) {
      if (Config.debug) ioe.printStackTrace();
      // On failure preloadIndex is left unchanged and play reports the clip as not playing.
      return false;
    } catch (MediaException mediaException) {
      if (Config.debug) mediaException.printStackTrace();
      return false;
    }
    preloadIndex = soundIndex;
    // Registering the listener lets playerUpdate see this player's end-of-media events.
    nextPlayer.addPlayerListener(this);

    if (Config.debug) System.out.println("AudioSystem.preload(" + soundIndex + "):" + name + ": completed");
    return true;
  }

  public final void play(int soundIndex, int looping) {
    if (Config.debug) {
      System.out.println(
	"AudioSystem.play(" + soundIndex + ", " + looping + "):" + name +
	": isPlaying=" + playing + ", curPlayerIndex=" + playingIndex);
    }
    // While muted, play starts nothing. Clearing the mute later does not start the clip that was
    // asked for.
    if ((!initialized) || (muted)) return;
    // Asking again for the playing clip only updates the count that playerUpdate decrements. The
    // player keeps the loop count it was started with.
    if (playing && (playingIndex == soundIndex)) {
      loopCount = looping;
      return;
    }
    // The old player is stopped and closed before a new one is built, so no more than one clip
    // sounds at a time.
    if (playingIndex != -1) {
      if (Config.debug) {
        System.out.println(
	  "AudioSystem.play(" + soundIndex + ", " + looping + "):" + name +
	  ": deallocating track=" + playingIndex);
      }
      if (playing) {
        try {
	  player.stop();
	} catch (MediaException e) {
	  if (Config.debug) e.printStackTrace();
	}
      }
      player.close();
      playingIndex = -1;
    }
    loopCount = looping;
    if (!preload(soundIndex)) {
      playing = false;
      return;
    }
    if ((Config.debug) && (!Config.bufferAudio)) {
      System.out.println(
	"AudioSystem.play(" + soundIndex + ", " + looping + "):" + name +
	": preloaded=" + this.preloadIndex);
    }
    // Promotes the prepared player; a track that could not be loaded is not played.
    player = nextPlayer;
    playingIndex = soundIndex;
    nextPlayer = null;
    preloadIndex = -1;
    // The short name is the same control (MMAPI assumes the package); MicroEmulator knows only this form.
    volumeControl = (VolumeControl) player.getControl("VolumeControl");
    // A loop count of -1 loops forever. With the listener removed, playerUpdate never clears
    // playing for this clip.
    if (looping == -1) {
      if (Config.debug) {
        System.out.println(
	  "AudioSystem.play(" + soundIndex + ", " + looping + "):" + name +
	  ": removePlayerListener");
      }
      player.removePlayerListener(this);
    }
    if (volume == -1) {
      volume = volumeControl.getLevel();
      // Only the first play reads the device level. A reading outside 0..100, for example -1, is
      // replaced by 50, and later plays apply the stored value.
      if ((volume < 0) || (volume > 100)) volume = 50;
      if (Config.debug) System.out.println("AudioSystem.play(int, int):" + name + ": set volume=" + volume);
    } else {
      volumeControl.setLevel(volume);
    }
    volumeControl.setMute(muted);
    player.setLoopCount(looping);
    try {
      player.start();
      // playing becomes true only when start succeeds. If start fails, the player is still stored
      // with playingIndex set, so the next play closes it.
      playing = true;
    } catch (MediaException e) {
      if (Config.debug) e.printStackTrace();
    }
    if (Config.debug) {
      System.out.println(
	"AudioSystem.play(" + soundIndex + ", " + looping + "):" + name +
	": completed");
    }
  }

  public final boolean isPlaying() { return playing; }

  public final void stop() {
    if (Config.debug) System.out.println("AudioSystem.stop():" + name + ":isPlaying=" + playing);
    if (playing) {
      try {
        player.stop();
	player.setMediaTime(-1L);
      } catch (MediaException e) {
        if (Config.debug) e.printStackTrace();
      }
      playing = false;
    }
  }

  /**
   * Releases only the current player; a prepared nextPlayer is left as it is.
   */
  private void deallocate() {
    if (Config.debug) System.out.println("AudioSystem.deallocate():" + name);
    if (!initialized) return;
    if (playing) {
      stop();
      playing = false;
    }
    if (playingIndex >= 0) {
      player.close();
      player = null;
    }
    playingIndex = -1;
    if (Config.debug) System.out.println("AudioSystem.deallocate():" + name + ": completed");
  }

  public final void close() {
    deallocate();
    playingIndex = -1;
    volumeControl = null;
    // The clip data and tables are dropped and initialized is cleared, so play and preload do
    // nothing until initialize is called again.
    if (Config.bufferAudio) streams = null;
    sources = null;
    types = null;
    initialized = false;
    if (Config.debug) System.out.println("AudioSystem.close():" + name);
  }

  public final void setVolume(int level) {
    // A level outside 0..100 is ignored. A valid level is stored even with no clip loaded and is
    // applied by the next play.
    if ((level < 0) || (level > 100)) return;
    this.volume = level;
    if ((playingIndex != -1) && (volumeControl != null)) volumeControl.setLevel(level);
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    // Events from any player other than the current one are ignored.
    if ((playingIndex != -1) && (player == this.player)) {
      if (event == "endOfMedia") {
        // A positive loopCount counts the plays still to run. With looping 2, the second
        // endOfMedia brings it to 0 and clears playing, while 0 is left untouched.
        if (loopCount > 0) {
	  loopCount--;
	  if (loopCount == 0) playing = false;
	}
        if (Config.debug) {
          System.out.println(
	    "AudioSystem.playerUpdate(" + player + " " + event + " " +
	    eventData + "):" + name + ": processed");
        }
      }
    }
  }
}
