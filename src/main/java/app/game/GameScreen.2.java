package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
  public long startTime;
  public long elapsedTime;
  public long elapsedTime2 = 0L;
  public char[] dialogText = null;
  public char[] currentText = null;
  public int animFrame = 0;
  public Graphics screenGraphics;
  public int inputMode = 1;

  public byte currentSong;

  public byte levelCount;

  public Player[] players;

  public static Font smallFont;

  // widest line measured by the last drawWrappedText call
  public static int fontSize;
  public static StringBuffer[] hudText;

  public static Graphics currentGraphics;

  public static int spaceWidth;

  // line height used by drawWrappedText
  public static int clipX;

  // text colour
  public static int clipY2;

  // outline colour
  public static int clipWidth2;

  // maximum line width
  public static int frameCount;

  // maximum text block height when paging
  public static int maxLines;

  // offset at which drawWrappedText starts reading
  public static int coinCount;

  // offset at which the next page continues, 0 when the text is done
  public static int keyStates;

  public static char[] alphabetChars = new char[64];

  public static char[] glyphBuffer = new char[64];

  public static int imageWidth;

  public static int imageHeight;

  public int keyIndex;

  public int keyQueueTail;

  public int keyState;

  public int keyStateCombined;

  public int[] keyQueueDown;

  public int[] animFrames;

  public int frameCursor;

  public int heroY;

  public int keyState3;

  public int heroSpeed;

  public int heroHealth;

  public int heroScore;

  public int[] activeGrid;

  public int[] cellCopy;

  public int bulletCount;

  public int cameraY;

  public int coins;

  public int tileColumns;

  public int stageNumber;

  public int bufferWidth;

  public int bufferHeight;

  public int mapWidth;

  public int mapHeightBlocks;

  public int maxPixelX;

  public int jumpVelocity;

  public int blockCount;

  public byte[] levelData;

  public byte[] mapData;

  public byte[] paletteData;

  public int frameIndex;

  public int animFrame2;

  public Image mapBuffer;

  public Graphics bufferGraphics2;

  public Image backBuffer;

  public byte[] tileData2;

  public int maxVolume = 100;

  public byte keyFireHeld = 0;

  public Image logoImage;

  public int loaded = -1;

  public int animTick;

  public byte[] boardBytes;

  public byte initBits;

  public int saveLevel;

  public int[] highScores = new int[30];

  public int[] itemCounts;

  public int cameraTop;

  public int pressCount;

  public int bootLevel = 0;

  public int[] keyTable;

  public int chapterIndex;

  public int clipY;

  public int clipWidth;

  /*
   * Word-wraps and draws the text. ' ' ends a word, '\u00a7' is a non-breaking
   * space, '@' breaks the line, '\u00a4' ends the page and '&' followed by a digit
   * inserts the matching hudText entry.
   * Flag 1 draws an outline, flag 2 measures first and then draws vertically
   * centred, flag 4 stops at maxLines and keeps the resume offset in keyStates.
   */
  public static int drawWrappedText(char[] text, int x, int y, int anchor, int flags)
  {
    // Control bits in i4: 1 means a word is waiting to be placed, 2 ends the line, 4 ends the
    // page. A new character is read only when none of them is set.
    int i = text.length;
    int j = 0;

    // Reading resumes at the offset left by the previous page, so a paged text is shown by calling
    // again with coinCount set to the last keyStates.
    if (coinCount != 0)
    {
      j = coinCount;
    }
    int k = j;
    int m = 0;
    int n = 0;

    int i1 = 0;

    int i3 = 0;

    int i4 = 0;

    fontSize = 0;
    do
    {
      int i7;
      if ((i4 & 0x7) == 0)
      {
        char c = text[(k++)];
        switch (c) {
        case ' ':
          i4 |= 1;

          break;
        case '\u00a7':
          glyphBuffer[(n++)] = ' ';

          break;
        case '\u00a4':
          i4 |= 7;

          break;
        case '@':
          i4 |= 3;

          break;
        case '&':
          // The digit after '&' counts from '1', so "&1" inserts hudText[0].
          i7 = text[(k++)] - '1';
          int i8 = hudText[i7].length();
          hudText[i7].getChars(0, i8, glyphBuffer, n);
          n += i8;
          j = k;

          break;
        default:
          glyphBuffer[(n++)] = c;
        }
        if (k >= i)
        {
          i4 |= 3;
        }

      }

      if ((i4 & 0x1) != 0)
      {
        if (n != 0)
        {
          i7 = smallFont.charsWidth(glyphBuffer, 0, n) + 0 * n;
          // A word that does not fit sets only the line-end bit and stays in glyphBuffer, so it
          // opens the next line.
          if (i3 + i7 >= frameCount)
          {
            i4 |= 2;
          }
          else
          {
            if (m != 0)
            {
              alphabetChars[(m++)] = ' ';

              i3 += spaceWidth;
            }
            if (((flags & 0x2) == 0) && (currentGraphics != null))
            {
              System.arraycopy(glyphBuffer, 0, alphabetChars, m, n);
            }
            // j moves only after a whole word is committed, so a resume offset never splits a
            // word.
            j = k;

            i3 += i7;

            m += n;

            n = 0;

            i4 &= -2;
            if (k == i)
              i4 |= 2;
          }
        }
        else {
          j = k;

          i4 &= -2;
        }
      }

      if ((i4 & 0x6) != 0)
      {
        if (i3 > fontSize)
        {
          fontSize = i3;
        }
        if ((m != 0) && ((flags & 0x2) == 0) && (currentGraphics != null))
        {
          i7 = 0;

          if ((anchor & 0x1) != 0)
          {
            i7 = m * 0 >> 1;
          }

          // The outline draws the line at the eight surrounding one-pixel offsets, and the text
          // colour is then drawn on top.
          if ((flags & 0x1) != 0)
          {
            currentGraphics.setColor(clipWidth2);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7 - 1, y - 1, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7, y - 1, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7 + 1, y - 1, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7 - 1, y, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7 + 1, y, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7 - 1, y + 1, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7, y + 1, anchor);

            currentGraphics.drawChars(alphabetChars, 0, m, x - i7 + 1, y + 1, anchor);

          }

          currentGraphics.setColor(clipY2);

          currentGraphics.drawChars(alphabetChars, 0, m, x - i7, y, anchor);

        }

        m = 0;
        i3 = 0;

        y += clipX;
        i1 += clipX;

        i4 &= -3;

        if (((flags & 0x4) != 0) && (
          (i1 + clipX > maxLines) || (i4 == 4))) {
          break;
        }
      }
    } while ((j < i) || (i4 != 0));

    if ((flags & 0x2) != 0)
    {
      // The measuring pass has moved y down by the block height i1, so this starts half a block
      // above the original y. Example: 3 lines of 12 pixels gives i1 = 36, and drawing starts 18
      // pixels above.
      return drawWrappedText(text, x, y - i1 - (i1 >> 1), anchor, flags & -3);
    }
    if ((flags & 0x4) != 0)
    {
      keyStates = j >= i ? 0 : j;
    }
    else
    {
      keyStates = 0;
    }
    return y;
  }

  public static Image loadImage(String name)
  {
    String path = new StringBuffer().append("/BCII/").append(name).toString();
    try
    {
      Image image;
      imageWidth = (image = Image.createImage(path)).getWidth();

      imageHeight = image.getHeight();
      return image;
    }
    catch (Exception e) {
    }
    return null;
  }

  // Rebuilds a PNG from the bundle: the shared chunks, the selected variant chunk and the selected data chunk.
  public static Image loadImageFromBundle(byte[] bundle, int variant, int skip)
  {
    Image image = null;

    // The last 16 bytes hold three offsets: the slot for the variant chunk, the first data chunk
    // and the chunk copied after the data.
    int i = readInt(bundle, bundle.length - 16);
    int j = readInt(bundle, bundle.length - 12);
    int k = readInt(bundle, bundle.length - 8);

    // A PNG chunk takes its length field plus 12 bytes for length, type and CRC. Example: a length
    // of 768 copies 780 bytes.
    int m = (bundle[k] << 24 | (bundle[(k + 1)] + 256 & 0xFF) << 16 | (bundle[(k + 2)] + 256 & 0xFF) << 8 | bundle[(k + 3)] + 256 & 0xFF) + 12;

    int n = (bundle[i] << 24 | (bundle[(i + 1)] + 256 & 0xFF) << 16 | (bundle[(i + 2)] + 256 & 0xFF) << 8 | bundle[(i + 3)] + 256 & 0xFF) + 12;

    int i1;
    if (variant == 0)
    {
      i1 = i;
    }
    else {
      // Variant 0 keeps the chunk already in the header. Variant v ≥ 1 reads the v-th equal-sized
      // chunk stored after the trailing chunk.
      i1 = k + m + n * (variant - 1);
    }

    // Steps over skip whole chunks to pick the data chunk.
    for (; skip > 0; skip--) j += (bundle[j] << 24 | (bundle[(j + 1)] + 256 & 0xFF) << 16 | (bundle[(j + 2)] + 256 & 0xFF) << 8 | bundle[(j + 3)] + 256 & 0xFF) + 12;

    int i2 = (bundle[j] << 24 | (bundle[(j + 1)] + 256 & 0xFF) << 16 | (bundle[(j + 2)] + 256 & 0xFF) << 8 | bundle[(j + 3)] + 256 & 0xFF) + 12;

    int size = k + i2 + m;
    byte[] data = new byte[size];

    // Layout of the result: the header up to k, with the variant chunk written over its slot at i,
    // then the chosen data chunk, then the trailing chunk.
    System.arraycopy(bundle, 0, data, 0, k);

    System.arraycopy(bundle, i1, data, i, n);

    System.arraycopy(bundle, j, data, k, i2);

    System.arraycopy(bundle, k, data, k + i2, m);
    try
    {
      image = Image.createImage(data, 0, size);
    } catch (Exception e) {
    }
    System.gc();

    imageWidth = image.getWidth();

    imageHeight = image.getHeight();
    return image;
  }

  public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics g)
  {
    int i = width - 4;

    g.setColor(16777215);
    g.fillRect(x, y, width, height);

    g.setColor(borderColor);
    g.drawRect(x, y, width - 1, height - 1);

    // The fill is not clamped: value must lie in 0..max, and max must not be 0. Example: width 54,
    // value 30, max 60 gives a fill 25 pixels wide.
    int j = value * i / max;

    g.setColor(fillColor);
    g.fillRect(x + 2, y + 2, j, height - 4);
  }

  public static void fillRows(int x, int y, int width, int rows, int color, Graphics g)
  {
    int[] line = new int[width]; for (int i = width; i != 0; ) line[(--i)] = color;

    while (rows != 0)
    {
      g.drawRGB(line, 0, width, x, y++, width, 1, true);

      rows--;
    }
  }

  /**
   * The result indexes activeGrid, which needs at least 35 entries. 34 is the fallback for keys
   * with no mapping. Codes 48..57, 42 and 35 are the characters '0'..'9', '*' and '#'.
   */
  public int mapKeyToAction(int keyCode)
  {
    switch (keyCode) {
    case 48:
      return 0;
    case 49:
      return 1;
    case 50:
      return 2;
    case 51:
      return 3;
    case 52:
      return 4;
    case 53:
      return 5;
    case 54:
      return 6;
    case 55:
      return 7;
    case 56:
      return 8;
    case 57:
      return 9;
    case 42:
      return 10;
    case 35:
      return 11;
    case 32768:
      return 32;
    case 32769:
      return 33;
    case -3:
      return 20;
    case -4:
      return 21;
    case -1:
      return 18;
    case -2:
      return 19;
    case -6:
      return 15;
    case -7:
      return 16;
    case -10:
      return 12;
    case -8:
      return 14;
    } int i = getGameAction(keyCode);
    if (i == 1) {
      return 23;
    }
    if (i == 6) {
      return 24;
    }
    if (i == 2) {
      return 25;
    }
    if (i == 5) {
      return 26;
    }
    if (i == 8) {
      return 27;
    }
    if (i == 9) {
      return 28;
    }
    if (i == 10) {
      return 29;
    }
    if (i == 11) {
      return 30;
    }
    if (i == 12) {
      return 31;
    }
    return 34;
  }

  protected void keyReleased(int keyCode)
  {
    releaseKeys(this.activeGrid[mapKeyToAction(keyCode)]);
  }

  protected void keyPressed(int keyCode)
  {
    this.heroHealth = this.animFrame;

    // heroScore counts repeated presses of the same key and restarts at 1 when the key changes.
    if (this.heroSpeed == keyCode)
    {
      this.heroScore += 1;
    }
    else
    {
      this.heroScore = 1;
    }
    this.heroSpeed = keyCode;

    pressKeys(this.activeGrid[mapKeyToAction(keyCode)]);
  }

  /**
   * Each press or release takes its own slot in a 16-entry ring, so a press and a release between
   * two frames are both seen. With more than 16 pending events, bits are ORed into slots that are
   * still unread.
   */
  public void pressKeys(int bits)
  {
    this.keyState |= bits;

    int tail = this.keyQueueTail;

    this.keyQueueTail = (tail + 1);
    this.keyQueueDown[tail] |= bits;

    this.keyQueueTail &= 15;
  }

  public void releaseKeys(int bits)
  {
    this.keyState &= (-1 - bits);

    int tail = this.keyQueueTail;

    this.keyQueueTail = (tail + 1);
    this.animFrames[tail] |= bits;

    this.keyQueueTail &= 15;
  }

  /**
   * Reads the live key state and skips the queue. keyState3 holds only the bits newly pressed
   * since the previous call.
   */
  public void updateKeyState()
  {
    this.frameCursor = this.keyState;

    this.keyState3 = ((this.heroY ^ this.frameCursor) & this.frameCursor);

    this.heroY = this.frameCursor;
  }

  /**
   * One queued slot is applied per call. Releases are cleared before presses are set, so a press
   * wins when both share a slot.
   */
  public void advanceKeyQueue()
  {
    this.keyStateCombined &= (-1 - this.animFrames[this.keyIndex]);

    this.keyStateCombined |= this.keyQueueDown[this.keyIndex];

    this.animFrames[this.keyIndex] = (this.keyQueueDown[this.keyIndex] = 0);

    if (this.keyIndex != this.keyQueueTail) {
      this.keyIndex = (this.keyIndex + 1 & 0xF);
    }
    this.frameCursor = this.keyStateCombined;

    this.keyState3 = ((this.heroY ^ this.frameCursor) & this.frameCursor);

    this.heroY = this.frameCursor;
  }

  public void resetInput()
  {
    for (this.keyIndex = 0; this.keyIndex < 16; )
    {
      this.keyQueueDown[this.keyIndex] = (this.animFrames[this.keyIndex] = 0);

      this.keyIndex += 1;
    }
    this.heroScore = (this.heroHealth = this.heroSpeed = this.keyState3 = this.heroY = this.frameCursor = this.keyStateCombined = this.keyState = this.keyQueueTail = 0);

    // With the tail at 0, the first advanceKeyQueue consumes the empty slot 15 and then moves on
    // to slot 0.
    this.keyIndex = 15;
  }

  public void releaseImages()
  {
    this.mapData = null;

    this.mapBuffer = null;

    this.tileData2 = null;

    this.backBuffer = null;

    System.gc();
  }

  public void initBuffers()
  {
    // The buffer is a 16×20 tile ring (256×320 pixels). That is at least one tile larger than the
    // 240×297 view on each axis, so a newly exposed strip never overwrites visible pixels.
    this.tileColumns = 16;

    this.bufferWidth = (this.tileColumns * 16);

    this.frameIndex = 0;

    this.stageNumber = (19 + 1);

    this.bufferHeight = (this.stageNumber * 16);

    this.animFrame2 = 0;

    this.mapBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);

    this.bufferGraphics2 = this.mapBuffer.getGraphics();
  }

  public void loadMap(StringBuffer path, int offset)
  {
    InputStream stream = openResource(path.toString());

    skipBytes(stream, offset);

    this.mapWidth = readByteStream(stream);

    this.mapHeightBlocks = readByteStream(stream);

    this.blockCount = (this.mapWidth * this.mapHeightBlocks);

    this.mapData = new byte[this.blockCount];

    readBytes(stream, this.mapData, 0, this.blockCount);

    loadLevel(stream);

    closeStream(stream);

    // A map block is 4×4 tiles of 16 pixels, so 64 pixels. Example: mapWidth 30 gives 1920 pixels.
    this.maxPixelX = (this.mapWidth * 4 * 16);

    this.jumpVelocity = (this.mapHeightBlocks * 4 * 16);

    this.bulletCount = 0;

    this.cameraY = 0;
  }

  // Loads in steps: returns 20 after the tile image, 40 after the block data, 100 when the buffers are ready.
  public int loadStage(StringBuffer tilesPath, int tilesSize, int variant, StringBuffer blocksPath, int blocksOffset)
  {
    if (this.maxVolume == 100)
    {
      this.tileData2 = new byte[tilesSize];

      InputStream stream = openResource(tilesPath.toString());

      readBytes(stream, this.tileData2, 0, tilesSize);

      closeStream(stream);

      this.backBuffer = loadImageFromBundle(this.tileData2, variant, 0);

      this.maxVolume = 20;

      return 20;
    }

    if (this.maxVolume == 20)
    {
      InputStream stream = openResource(blocksPath.toString());

      skipBytes(stream, blocksOffset);

      // The block count is unsigned, 0..255. Each block holds 16 tile bytes, in rows of 4.
      int i = readByteStream(stream) + 256 & 0xFF;

      this.levelData = new byte[i * 4 * 4];
      for (int j = 0; j < i; j++)
      {
        readBytes(stream, this.levelData, j * 4 * 4, 16);
      }

      // The stored palette length is one less than the real length, so it ranges from 1 to 256.
      int j = toUnsigned(readByteStream(stream));
      j++;
      this.paletteData = new byte[j];
      readBytes(stream, this.paletteData, 0, j);

      closeStream(stream);

      this.maxVolume = 40;

      return 40;
    }

    initBuffers();

    this.maxVolume = 100;

    return 100;
  }

  public void setScrollClamped(int x, int y)
  {
    // This centres the 240×297 view on the point. The upper bound is applied before the lower, so
    // a map smaller than the view pins the view to 0.
    x -= 120;

    int i = y - 148;

    if (x > this.maxPixelX - 240)
    {
      x = this.maxPixelX - 240;
    }

    if (i > this.jumpVelocity - 297)
    {
      i = this.jumpVelocity - 297;
    }

    if (x < 0)
    {
      x = 0;
    }

    if (i < 0)
    {
      i = 0;
    }

    this.bulletCount = x;

    this.cameraY = i;

    redrawAll();
  }

  public void centerOn(int x, int y)
  {
    scrollTo(x - 120, y - 148);
  }

  // Scrolls at most 16 pixels per axis and redraws the newly exposed column and row.
  public void scrollTo(int x, int y)
  {
    int i = this.bulletCount;
    int j = this.cameraY;

    if (x < 0)
    {
      x = 0;
    }

    if (y < 0)
    {
      y = 0;
    }

    if (x > this.maxPixelX - 240)
    {
      x = this.maxPixelX - 240;
    }

    if (y > this.jumpVelocity - 297)
    {
      y = this.jumpVelocity - 297;
    }

    int k;
    // Each axis moves at most 16 pixels per call, so only one tile column and one tile row are
    // newly exposed. k is the leading edge: x + 240 when moving right, x when moving left.
    if (this.bulletCount <= x)
    {
      if (this.bulletCount + 16 < x)
      {
        x = this.bulletCount + 16;
      }

      k = x + 240;
    }
    else
    {
      if (this.bulletCount - 16 > x)
      {
        x = this.bulletCount - 16;
      }

      k = x;
    }

    this.bulletCount = x;

    int m;
    if (this.cameraY <= y)
    {
      if (this.cameraY + 16 < y)
      {
        y = this.cameraY + 16;
      }

      m = y + 297;
    }
    else
    {
      if (this.cameraY - 16 > y)
      {
        y = this.cameraY - 16;
      }

      m = y;
    }

    this.cameraY = y;

    drawColumn(k, this.cameraY);
    drawRow(this.bulletCount, m, -1);

    // Non-zero exactly when either axis moved.
    this.coins = (i - this.bulletCount | j - this.cameraY);
  }

  public void copyMapRegion(int srcX, int srcY, int dstX, int dstY, int width, int height)
  {
    int i = srcY * this.mapWidth + srcX;
    int j = dstX + dstY * this.mapWidth;
    int k;
    int m;
    int n;
    for (n = 0; n < height; n++)
    {
      for (k = 0; k < width; k++)
      {
        this.mapData[(j + k)] = this.mapData[(i + k)];
      }

      j += this.mapWidth;
      i += this.mapWidth;
    }

    // Block coordinates become pixels by multiplying by 64. Each block row covers 4 tile rows.
    int px = dstX << 6;
    int py = dstY << 6;
    k = width << 6;
    m = height << 2;
    if (px < this.bulletCount)
    {
      k -= this.bulletCount - px;
      px = this.bulletCount;
    }
    if (px + (k << 4) > this.bulletCount + this.bufferWidth)
    {
      k = this.bulletCount + this.bufferWidth - px;
    }
    n = k >> 4;
    while (m > 0)
    {
      // Rows above the buffered range are skipped, and the loop stops once it passes the buffer's
      // height.
      if (py >= this.cameraY - 16)
      {
        drawRow(px, py, n);
      }

      py += 16;
      m--;
      if (py >= this.cameraY + this.bufferHeight)
      {
        break;
      }
    }
  }

  public void redrawAll()
  {
    for (int i = 0; i < this.stageNumber; i++)
    {
      drawRow(this.bulletCount, this.cameraY + (i << 4), -1);
    }

    // Marks the view as changed, like a non-zero scroll delta.
    this.coins = 1;
  }

  public void drawColumn(int x, int y)
  {
    if (x < 0)
    {
      x = -x;
    }

    if (y < 0)
    {
      y = -y;
    }

    if (x >= this.maxPixelX)
    {
      x = this.maxPixelX - 1;
    }

    int i = x >> 4;
    int j = y >> 4;
    // k and m are the tile's slot in the buffer ring. The levelData index is block × 16 + row
    // within the block × 4 + column within the block.
    int k = i % this.tileColumns;
    int m = j % this.stageNumber;
    int n = i & 0x3;
    int i1 = j & 0x3;

    int i2 = (i >> 2) + (j >> 2) * this.mapWidth;

    int i3 = ((this.mapData[i2] + 256 & 0xFF) << 4) + n + (i1 << 2);

    // Limited to the tiles left before the map bottom, and at most one full ring height.
    int i4 = this.jumpVelocity - 1 - y >> 4;
    if (i4 >= this.stageNumber)
    {
      i4 = this.stageNumber;
    }
    for (int i5 = 0; i5 < i4; i5++)
    {
      drawTile(k, m, this.levelData[i3]);

      m++;
      if (m == this.stageNumber)
      {
        m = 0;
      }

      i1++;
      if (i1 == 4)
      {
        i2 += this.mapWidth;
        i1 = 0;

        i3 = ((this.mapData[i2] + 256 & 0xFF) << 4) + n + (i1 << 2);
      }
      else
      {
        i3 += 4;
      }
    }
  }

  public void drawRow(int x, int y, int count)
  {
    if (x < 0)
    {
      x = -x;
    }

    if (y < 0)
    {
      y = -y;
    }

    if (y >= this.jumpVelocity)
    {
      y = this.jumpVelocity - 1;
    }

    int i = x >> 4;
    int j = y >> 4;
    int k = i % this.tileColumns;
    int m = j % this.stageNumber;
    int n = i & 0x3;
    int i1 = (j & 0x3) << 2;

    int i2 = (i >> 2) + (j >> 2) * this.mapWidth;

    int i3 = ((this.mapData[i2] + 256 & 0xFF) << 4) + n + i1;
    if (count == -1)
    {
      count = this.maxPixelX - 1 - x >> 4;
      if (count >= this.tileColumns)
      {
        count = this.tileColumns;
      }

    }

    for (int i4 = 0; i4 < count; i4++)
    {
      drawTile(k, m, this.levelData[i3]);

      k++;
      if (k == this.tileColumns)
      {
        k = 0;
      }

      n++;
      if (n == 4)
      {
        i2++;
        n = 0;

        // Crossing into the next block re-reads its block number from mapData.
        i3 = ((this.mapData[i2] + 256 & 0xFF) << 4) + n + i1;
      }
      else
      {
        i3++;
      }
    }
  }

  public void drawTile(int column, int row, int tile)
  {
    // Tile bytes are signed, so this restores 0..255.
    if (tile < 0)
    {
      tile += 256;
    }

    column <<= 4;

    row <<= 4;

    // The sheet is 16 tiles wide. Example: tile 35 is sheet column 3, row 2, at source 48,32. The
    // clip keeps the whole-sheet draw inside one 16×16 cell.
    int i = (tile & 0xF) << 4;

    this.bufferGraphics2.setClip(column, row, 16, 16);

    this.bufferGraphics2.drawImage(this.backBuffer, -i + column, -(tile >> 4 << 4) + row, 16 | 4);
  }

  public void paintMap()
  {
    if ((this.dialogText == null) && (this.currentText == null))
    {
      this.screenGraphics.setClip(this.frameIndex, this.animFrame2, 240, 297);
    }
    else this.screenGraphics.setClip(this.frameIndex, this.animFrame2, 240, 297);

    // The ring buffer wraps, so up to four copies are drawn to cover the seams. Example:
    // bulletCount 300 gives i = 44, and 256 − 44 = 212 < 240 needs a second copy 256 pixels to the
    // right.
    int i = this.bulletCount % this.bufferWidth;
    int j = this.cameraY % this.bufferHeight;

    this.screenGraphics.drawImage(this.mapBuffer, this.frameIndex - i, this.animFrame2 - j, 16 | 4);

    if (this.bufferWidth - i < 240)
    {
      this.screenGraphics.drawImage(this.mapBuffer, this.frameIndex - i + this.bufferWidth, this.animFrame2 - j, 16 | 4);
    }

    if (this.bufferHeight - j < 297)
    {
      this.screenGraphics.drawImage(this.mapBuffer, this.frameIndex - i, this.animFrame2 - j + this.bufferHeight, 16 | 4);

      if (this.bufferWidth - i < 240)
      {
        this.screenGraphics.drawImage(this.mapBuffer, this.frameIndex - i + this.bufferWidth, this.animFrame2 - j + this.bufferHeight, 16 | 4);
      }
    }
  }

  public void saveState2()
  {
    // Record layout: length marker at 0, inputMode at 5, keyFireHeld at 6, initBits at 7,
    // saveLevel at 8, bootLevel at 12 and 2005 board bytes from 16. boardBytes must hold at least
    // 2005 bytes.
    byte[] data = new byte[2021];

    data[5] = (byte)this.inputMode;
    data[6] = this.keyFireHeld;
    data[7] = this.initBits;
    writeInt(this.saveLevel, data, 8);
    writeInt(this.bootLevel, data, 12);
    System.arraycopy(this.boardBytes, 0, data, 16, 2005);

    writeInt(2021, data, 0);
    // On a short write the marker is zeroed, so loadState rejects the partial record and uses the
    // defaults.
    if (saveRecord("S0", 0, 2021, data) != 2021)
    {
      writeInt(0, data, 0);
      saveRecord("S0", 0, 4, data);
    }
  }

  public void loadState()
  {
    // The record is read only once per instance. Later calls keep the fields already in memory.
    if (this.loaded == 1)
    {
      return;
    }
    this.loaded = 1;

    byte[] data = loadRecord("S0", 0);
    if ((data != null) && (readInt(data, 0) == 2021))
    {
      this.inputMode = data[5];
      this.keyFireHeld = data[6];
      this.initBits = data[7];
      this.saveLevel = readInt(data, 8);
      this.bootLevel = readInt(data, 12);
      System.arraycopy(data, 16, this.boardBytes, 0, 2005);
    }
    else
    {
      this.inputMode = 1;
      this.boardBytes[0] = -1;
      this.initBits = 0;
      this.saveLevel = 3;
      this.bootLevel = 0;
    }
  }

  public void releaseLogo()
  {
    this.logoImage = null;

    System.gc();
  }
}
