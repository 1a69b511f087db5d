/*
 * Reads a packed resource: a header followed by data blocks whose byte sizes are listed at the end
 * of the header. The constructor parses the optional text encoding, the conversation command
 * table, the language list with word-wrap flags, and the block size table. It also computes
 * baseSkip, the byte offset of block 0 from the start of the file. loadData can only move forward
 * through the stream, so asking for an earlier block reopens the resource. Strings are blocks
 * numbered from a per-language base set by selectLanguage. loadConversation turns five-byte
 * command records into the arrays of a Conversation, filling gaps in the numbering with string
 * entries.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;


public final class ScriptReader {
  /**
   * A cache of decoded strings shared by every reader. cachedKeys holds the string index and
   * cachedStrings the text in the same slot, and cacheCount is the number of slots in use, up to
   * 8.
   */
  static final String[] cachedStrings = new String[8];
  static final short[] cachedKeys = new short[8];
  private static short cacheCount;

  private String resourcePath;
  private DataInputStream stream;

  private String encoding;
  /**
   * Byte length of each data block, in file order.
   */
  short[] blockSizes;

  /**
   * curOffset is the index of the block the stream is positioned at, and baseSkip is the byte
   * offset of block 0. numStrings is the number of strings per language, and stringBase is the
   * first string block of the selected language.
   */
  private short curOffset, baseSkip, numStrings, stringBase;

  byte languageIndex;
  String[] languages;
  boolean[] wordWraps;

  short[] conversationOffsets;
  byte[] conversationCounts;
  byte[] commands;

  AudioPlayer audio;
  Display display;

  public ScriptReader(String resourcePath) throws IOException {
    if (stream != null) stream.close();

    curOffset = 0;
    this.resourcePath = resourcePath;

    stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
    stream.readInt();
    // baseSkip starts as the header's length field plus 4; two bytes for each size-table entry are
    // added after the table count is read.
    baseSkip = (short) (stream.readShort() + 4);

    int capabilityFlags = stream.readInt();
    System.out.println("capabilityFlags=" + capabilityFlags);

    // Flag bit 1 means strings and an encoding are present. Bit 2 means a language table is
    // present and is read only with bit 1, and bit 4 means a conversation table is present and is
    // read only with bit 2.
    if ((capabilityFlags & 1) > 0) {
      this.encoding = stream.readUTF();
      System.out.println("Capability=FLAG_HAS_STRING, encoding=" + encoding);

      if ((capabilityFlags & 2) > 0) {
        System.out.println("Capability=FLAG_LANG_TABLE");
        if ((capabilityFlags & 4) > 0) {
          System.out.println("Capability=FLAG_CONVO_SYSTEM");
          stream.readShort(); // Unknown word
          short conversationCount = stream.readShort();
          System.out.println("number of conversations=" + conversationCount);
          conversationOffsets = new short[conversationCount];
          for (int i = 0; i < conversationCount; i++) conversationOffsets[i] = stream.readShort();
          conversationCounts = new byte[conversationCount];
          for (int i = 0; i < conversationCount; i++) conversationCounts[i] = stream.readByte();
          // Each command record is five bytes: a two-byte ordinal value, a one-byte type and a
          // two-byte argument, as decoded in loadConversation.
          commands = new byte[stream.readShort() * 5];
          System.out.println("command buffer length=" + commands.length);
          for (int i = 0; i < commands.length; i++) commands[i] = stream.readByte();
        }

        numStrings = stream.readShort();
        languages = new String[stream.readByte()];
        wordWraps = new boolean[languages.length];
        System.out.println("numStrings=" + numStrings);
        for (int i = 0; i < languages.length; i++) {
          languages[i] = stream.readUTF();
          wordWraps[i] = stream.readBoolean();
        }
      }
    }

    blockSizes = new short[stream.readShort()];
    baseSkip += blockSizes.length << 1;
    System.out.println("baseSkip=" + baseSkip);
    System.out.println("# entries=" + blockSizes.length);

    // After this the stream is taken to sit at block 0, which matches curOffset 0, so the first
    // loadData skips only the sizes of earlier blocks.
    for (int i = 0; i < blockSizes.length; i++) blockSizes[i] = stream.readShort();
  }

  public final Conversation loadConversation(int conversationIndex, Conversation conversation) throws IOException {
    try {
      // The exception is thrown and caught only to print a trace, and it does not affect the
      // result.
      throw new IllegalStateException("loading conversation #" + conversationIndex);
    } catch (IllegalStateException e) {
      // prints the message together with the caller's stack
      e.printStackTrace();
    }
    int firstPos = conversationOffsets[conversationIndex] * 5;
    // Offsets and counts are in records, so multiplying by 5 gives byte positions. lastPos is the
    // start of the conversation's last record.
    int lastPos = firstPos + ((conversationCounts[conversationIndex] - 1) * 5);

    if (conversation == null) conversation = new Conversation();
    else conversation.reset(true);

    Conversation.wordWrap = wordWraps[0];
    conversation.audio = audio;
    conversation.display = display;

    int firstVal = (commands[firstPos] << 8) | (commands[firstPos + 1] & 0xff);
    int lastVal = (commands[lastPos] << 8) | (commands[lastPos + 1] & 0xff);
    // Counts the records plus the string entries placed in the gaps between their values. With 3
    // records whose first and last values are 10 and 14, this gives (14 - 10) + 2 = 6 entries.
    int numberEntries = (lastVal - firstVal) + (conversationCounts[conversationIndex] - 1);
    System.out.println("numberEntries=" + numberEntries);

    // The caller's arrays are reused when their length already fits.
    if ((conversation.commandTypes == null) || (conversation.commandTypes.length != numberEntries)) {
      conversation.commandTypes = new byte[numberEntries];
      conversation.commandArgs = new short[numberEntries];
      conversation.commandStrings = new String[numberEntries];
    }

    // Starting at Integer.MAX_VALUE means no gap strings are produced until a type 0 record sets
    // the ordinal.
    int ordinalIndex = Integer.MAX_VALUE;
    for (int i = 0, j = firstPos; i < numberEntries; i++) {
      int value = (commands[j++] << 8) | (commands[j++] & 0xff);

      // Fills every ordinal from ordinalIndex up to this record's value with a type 7 string
      // entry. With ordinalIndex 11 and value 14, strings 11, 12 and 13 take three slots before
      // the record itself.
      while (ordinalIndex < value) {
        conversation.commandStrings[i] = readString(ordinalIndex++);
        conversation.commandTypes[i] = 7;
        i++;
      }

      byte type = commands[j++];
      short arg = (short) ((commands[j++] << 8) | (commands[j++] & 0xff));
      if (type == 0) {
        // A type 0 record with argument -1 writes nothing into slot i, but the loop still advances
        // i. Any other type 0 record restarts gap filling at its own value and is stored as type
        // 8.
        if (arg == -1) continue;
        ordinalIndex = value;
        type = 8;
      } else if (type == 2) {
        // small string cache; when full, only the newer half is kept
        boolean isNotInCache = true;
        for (int k = 0; k < cacheCount; k++) {
          if (cachedKeys[k] == arg) {
            conversation.commandStrings[i] = cachedStrings[k];
            isNotInCache = false;
            break;
          }
        }
        // When all 8 slots are full, slots 4..7 move down to 0..3 and this argument's string is
        // read into slot 4, leaving 5 in use.
        if (cacheCount == cachedStrings.length) {
          cacheCount >>= 1;
          for (int k = 0; k < cacheCount; k++) {
            cachedStrings[k] = cachedStrings[k + cacheCount];
            cachedKeys[k] = cachedKeys[k + cacheCount];
          }
          cachedStrings[cacheCount] = this.readString(arg);
          cachedKeys[cacheCount] = arg;
          ++cacheCount;
        }
        if (isNotInCache) {
          cachedStrings[cacheCount] = readString(arg);
          cachedKeys[cacheCount] = arg;
          conversation.commandStrings[i] = cachedStrings[cacheCount];
          ++cacheCount;
        }
      }
      conversation.commandTypes[i] = type;
      conversation.commandArgs[i] = arg;
    }

    for (int i = 0; i < conversation.commandStrings.length; i++)
      System.out.println(i + ", " + conversation.commandStrings[i]);

    conversation.done = true;
    return conversation;
  }

  public final void selectLanguage(String language) {
    for (byte i = 0; i < languages.length; i++) {
      // Languages are matched by reference, so the argument must be the String object stored in
      // languages. An equal but distinct string leaves the selection unchanged.
      if (languages[i] == language) {
        languageIndex = i;
        // Language i's strings start at block i * numStrings; for example, 200 strings per
        // language puts language 2 at block 400.
        stringBase = (short) (i * numStrings);
        break;
      }
    }
  }

  public final Image loadImage(int position) throws IOException {
    byte[] data;
    return Image.createImage(data = loadData(position), 0, data.length);
  }

  private String readString(int index) throws IOException {
    byte[] data = loadData(index + stringBase);
    // An empty encoding decodes with the platform default charset.
    if (encoding.equals("")) return new String(data);
    return new String(data, encoding);
  }

  public final void readStrings(String[] array, int fromIndex) throws IOException {
    for (int i = 0; i < array.length; i++) array[i] = readString(i + fromIndex);
  }

  /**
   * When moving forward, skips the sizes of the blocks from curOffset up to position. For example,
   * curOffset 3 and position 5 skip sizes[3] + sizes[4]. When going back, it reopens the file and
   * also skips baseSkip.
   */
  private byte[] loadData(int position) throws IOException {
    System.out.println(resourcePath + ".loadData(" + position + "), curOffset=" + curOffset);
    int offset = 0;
    if (position < curOffset) {
      System.out.println("RESET:" + resourcePath);
      stream.close();
      stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
      offset = baseSkip;
      curOffset = 0;
    }
    for (int i = curOffset; i < position; i++) offset += blockSizes[i];
    while (offset > 0) {
      System.out.println("skipping " + offset + " bytes");
      // skip may move over fewer bytes than asked, so it repeats until the whole offset is passed.
      offset -= stream.skip(offset);
    }
    byte[] data = new byte[blockSizes[position]];
    System.out.println("data # " + position + " size=" + data.length);
    stream.readFully(data, 0, data.length);
    // Records that the stream now sits at the start of the next block.
    curOffset = (short) (position + 1);
    return data;
  }

  public final void close() {
    try { stream.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
    stream = null;
    blockSizes = null;
  }
}
