package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public long timeStamp;
   public boolean paused = false;
   public char[] dialogText = null;
   public char[] currentText = null;
   public int animFrame = 0;
   public Graphics screenGraphics;
   public Graphics bufferGraphics;
   public int gameState = 0;
   public int itemCount = 0;
   public byte[] dataBytes;
   public short[] animData;
   public int keyState2 = 0;
   public static Font smallFont;
   public static StringBuffer[] hudText;
   public static Graphics currentGraphics;
   public static int clipX;
   public static int clipY;
   public static char[] alphabetChars = new char[64];
   public static char[] glyphBuffer = new char[64];
   public int[] animFrames;
   public int frameCursor;
   public Random random2;
   public int bulletCount;
   public int cameraY;
   public int mapWidth;
   public int maxPixelX;
   public int blockCount;
   public byte[] levelData;
   public byte[] mapData;
   public byte[] paletteData;
   public Image backBuffer;
   public int cursorCol = 1;
   public byte keyUpHeld = 0;
   public int playerX;
   public int bonusValue = 0;
   public int animTick;
   public int[] itemTable;
   public int initFlag = 1;
   public byte[] abilitySlots = new byte[6];
   public int[] colorMap;
   public long gameTime;
   public int clipCount = 0;
   public short cursorPos;
   public int hintIndex;
   public int bushCount;
   public int objectCount;
   public int[] drawOrder;
   public short[] gateTiles;
   public short[] doorTiles;
   public byte[] indexes;
   public byte[] animFrames2;
   public short[] animCounters;
   public int overlaySprite;
   public short[] shortTableB;
   public int[] linkData;
   public int[][] grid;
   public int gameState2 = 1;
   public int chapterIndex;
   public byte[] dirX = new byte[]{-1, 0, 1, 0};
   public int edgeFlags;
   public byte[] rawBytes;
   public short[][] frameOffsetX;
   public short[][] frameOffsetY;
   public short[][] frameRects;
   public short[][] frameCoords;
   public short[][] frameSizes;
   public short[][] frameAnchors;
   public Image[] images;
   public int clipX2;
   public int clipY2;
   public int clipWidth;
   public int clipHeight2;
   public int imageCount = 0;
   public byte imageFlags;
   public byte[] imageData;
   public char[][][] glyphTable;
   public int glyphCount = 0;
   public int[][] frameTable;
   public GameHost app;
   public boolean dirtyFlag = false;
   public int changeCounter = 0;

   public void drawObjects() {
      boolean needPlayer = false;
      boolean sorted = false;

      // bubble sort of the draw order: by depth layer, then by bottom edge, then by x
      while(!sorted && this.objectCount > 1) {
         sorted = true;

         for(int i = 0; i < this.objectCount - 1; ++i) {
            int idx0 = this.drawOrder[i];
            int idx1 = this.drawOrder[i + 1];
            int flag0 = this.grid[this.indexes[idx0]][2];
            int flag1 = this.grid[this.indexes[idx1]][2];
            int depth0 = flag0 & 48;
            int depth1 = flag1 & 48;
            // Within one depth layer, objects sort by bottom edge. Bit 4096 means the y position
            // is used as is, without adding the frame height.
            if (depth0 == depth1) {
               depth0 = this.doorTiles[idx0];
               depth1 = this.doorTiles[idx1];
               int frameIdx0 = this.grid[this.indexes[idx0]][0];
               if ((flag0 & 4096) == 0) {
                  depth0 += this.getFrameHeight(frameIdx0);
               }

               int frameIdx1 = this.grid[this.indexes[idx1]][0];
               if ((flag1 & 4096) == 0) {
                  depth1 += this.getFrameHeight(frameIdx1);
               }
            }

            // Swaps only on strict order, so equal objects keep their relative order.
            if (depth1 < depth0 || depth0 == depth1 && this.gateTiles[idx1] < this.gateTiles[idx0]) {
               sorted = false;
               this.drawOrder[i] = idx1;
               this.drawOrder[i + 1] = idx0;
            }
         }
      }

      for(int k = 0; k < this.objectCount; ++k) {
         int obj = this.drawOrder[k];
         int[] entry = this.grid[this.indexes[obj]];
         int frameIdx = entry[0];
         int currentFrame = entry[2] | this.animFrames2[obj];
         // The player is drawn once, just before the first object with nonzero depth bits. In
         // layer 16, objects whose bottom is above hintIndex are still drawn before the player.
         if (!needPlayer) {
            int depthMask = currentFrame & 48;
            if (depthMask != 0) {
               needPlayer = true;
               if (depthMask == 16) {
                  int doorDepth = this.doorTiles[obj];
                  if ((currentFrame & 4096) == 0) {
                     doorDepth += this.getFrameHeight(frameIdx);
                  }

                  if (doorDepth < this.hintIndex) {
                     needPlayer = false;
                  }
               }

               if (needPlayer) {
                  this.drawPlayer();
               }
            }
         }

         if ((currentFrame & 64) != 0) {
            // Loops through entry[3] frames, changing every 2 ticks. Adding obj keeps copies of
            // the same object out of step.
            frameIdx += ((this.animTick >> 1) + obj) % entry[3];
         } else if ((currentFrame & 128) != 0) {
            frameIdx += this.animCounters[obj] >> 1;
            // Plays the animation once. The counter advances once per draw and the frame is
            // counter>>1, so it holds at offset entry[3]. With entry[3] = 3 the offsets are
            // 0,0,1,1,2,2,3, then 3 from then on.
            if (this.animCounters[obj] != entry[3] << 1) {
               ++this.animCounters[obj];
            }
         } else if ((currentFrame & 1) == 0) {
            // With bit 1 clear, the frame at offset entry[3] is shown instead of the base frame.
            frameIdx += entry[3];
         }

         int drawX = this.gateTiles[obj];
         int drawY = this.doorTiles[obj];
         int effect;
         // Makes this frame jitter one pixel around a small circle, moving every 4 ticks. dirX is
         // -1,0,1,0, so the (x, y) steps are (-1,0), (0,1), (1,0), (0,-1).
         if (frameIdx == 458772 && (currentFrame & 1) != 0) {
            effect = (this.animTick >> 2) % 4;
            drawX += this.dirX[effect];
            drawY += this.dirX[((this.animTick >> 2) + 1) % 4];
         }

         this.drawSprite(drawX - this.bulletCount, drawY - this.cameraY, frameIdx, this.screenGraphics, this.bufferGraphics);
         // Adds an overlay frame cycling through offsets 1–5 every 2 ticks, with nothing drawn on
         // step 0.
         if (frameIdx == 458764 && (currentFrame & 1) != 0) {
            effect = (this.animTick >> 1) % 6;
            if (effect != 0) {
               this.drawSprite(drawX - this.bulletCount, drawY - this.cameraY, frameIdx + effect, this.screenGraphics, this.bufferGraphics);
            }
         }
      }

      // With no such object, the player goes on top of everything.
      if (!needPlayer) {
         this.drawPlayer();
      }

      if (this.gameState2 == 3 && this.overlaySprite != -1) {
         int sprite = this.overlaySprite;
         // Bit 16384 makes the overlay blink every 2 ticks. The high bit means the low byte
         // selects an entry in colorMap.
         if ((sprite & 16384) == 0 || (this.animTick >> 1 & 1) != 0) {
            if ((sprite & '耀') != 0) {
               sprite = this.colorMap[(sprite & 255) * 2];
            }

            this.drawSprite(5, 5, sprite, this.screenGraphics, this.bufferGraphics);
         }
      }
   }

   // Returns the collision flag of a sub-tile; positions outside the map count as blocked.
   public byte getTileFlag(int blockIndex, int tx, int ty) {
      // Steps into neighbouring blocks until tx and ty are 0..3. Stepping past the left or right
      // edge of a map row returns blocked. Stepping up or down is caught by the range check below.
      byte blocked;
      for(blocked = 1; tx < 0; tx += 4) {
         if (blockIndex % this.mapWidth == 0) {
            return blocked;
         }

         --blockIndex;
      }

      while(tx >= 4) {
         if (blockIndex % this.mapWidth == this.mapWidth - 1) {
            return blocked;
         }

         ++blockIndex;
         tx -= 4;
      }

      while(ty < 0) {
         blockIndex -= this.mapWidth;
         ty += 4;
      }

      while(ty >= 4) {
         blockIndex += this.mapWidth;
         ty -= 4;
      }

      if (blockIndex < 0) {
         return blocked;
      } else if (blockIndex >= this.blockCount) {
         return blocked;
      } else {
         // Each block is 4x4 sub-tiles of 16 entries in levelData. For block type 3, tx 2, ty 1
         // the offset is 48 + 2 + 4 = 54. Only the low 4 bits of the palette value are the
         // collision flag.
         int offset = (this.mapData[blockIndex] << 4) + tx + (ty << 2);
         return (byte)(this.paletteData[this.levelData[offset]] & 15);
      }
   }

   // edgeFlags: bit 1 = start of the span is free, bit 2 = end of the span is free
   public int checkEdgeCollision(int spanStart, int right, int y) {
      boolean hasCollision = false;
      int blockIndex = spanStart >> 4;
      int ySubTile = y >> 4;
      int localStart = blockIndex & 3;
      // Coordinates are pixels: a sub-tile is 16 pixels and a block 4 sub-tiles. For spanStart 70,
      // right 100 and y 40, block 1 is checked in sub-tile row 2, columns 0–2.
      int localEnd = (right - (blockIndex << 4) >> 4) + localStart;
      int ySubLocal = ySubTile & 3;
      int blockRight = (blockIndex >> 2) + (ySubTile >> 2) * this.mapWidth;
      this.edgeFlags = 0;

      for(int i = localStart; i <= localEnd; ++i) {
         // Only flag 1 counts as solid. Any other flag value lets the span pass.
         if (this.getTileFlag(blockRight, i, ySubLocal) == 1) {
            hasCollision = true;
         } else {
            if (i == localStart) {
               this.edgeFlags |= 1;
            }

            if (i == localEnd) {
               this.edgeFlags |= 2;
            }
         }
      }

      // When both ends of the span are blocked, the sub-tiles just outside it are checked. These
      // count as free only with flag 0.
      if (hasCollision && this.edgeFlags == 0) {
         if (this.getTileFlag(blockRight, localStart - 1, ySubLocal) == 0) {
            this.edgeFlags |= 1;
         }

         if (this.getTileFlag(blockRight, localEnd + 1, ySubLocal) == 0) {
            this.edgeFlags |= 2;
         }
      }

      return hasCollision ? 1 : 0;
   }

   /**
    * Vertical counterpart of checkEdgeCollision at column x. Bit 1 of edgeFlags marks the top as
    * free and bit 2 the bottom. x outside 0..maxPixelX is blocked.
    */
   public int checkPointBlocked(int x, int spanStart, int end) {
      boolean hasCollision = false;
      if (x >= 0 && x <= this.maxPixelX) {
         int blockIndex = x >> 4;
         int ySubTile = spanStart >> 4;
         int localStart = end - (ySubTile << 4) >> 4;
         int xSubLocal = blockIndex & 3;
         int ySubLocal = ySubTile & 3;
         int localEnd = localStart + ySubLocal;
         int blockRight = (blockIndex >> 2) + (ySubTile >> 2) * this.mapWidth;
         this.edgeFlags = 0;

         for(int i = ySubLocal; i <= localEnd; ++i) {
            if (this.getTileFlag(blockRight, xSubLocal, i) == 1) {
               hasCollision = true;
            } else {
               if (i == ySubLocal) {
                  this.edgeFlags |= 1;
               }

               if (i == localEnd) {
                  this.edgeFlags |= 2;
               }
            }
         }

         if (hasCollision && this.edgeFlags == 0) {
            if (this.getTileFlag(blockRight, xSubLocal, ySubLocal - 1) == 0) {
               this.edgeFlags |= 1;
            }

            if (this.getTileFlag(blockRight, xSubLocal, localEnd + 1) == 0) {
               this.edgeFlags |= 2;
            }
         }

         return hasCollision ? 1 : 0;
      } else {
         return 1;
      }
   }

   public void computeSpriteBounds(int[] out, int[] rect, int frame, int x, int y) {
      out[0] = x - this.getPivotX(frame);
      out[1] = y - this.getPivotY(frame);
      out[2] = this.getFrameWidth(frame);
      out[3] = this.getFrameHeight(frame);

      // linkData is records of 5 ints: frame, x offset, y offset, width, height. The first match
      // gives the hit rect; otherwise rect equals the drawn box.
      for(int i = 0; i < this.linkData.length; i += 5) {
         if (this.linkData[i] == frame) {
            rect[0] = -this.linkData[++i] + x;
            rect[1] = -this.linkData[++i] + y;
            rect[2] = this.linkData[++i];
            rect[3] = this.linkData[++i];
            return;
         }
      }

      rect[0] = out[0];
      rect[1] = out[1];
      rect[2] = out[2];
      rect[3] = out[3];
   }

   /**
    * Returns 1 only when both v and v1 lie in v2..v3, bounds included.
    */
   public int inRange(int v, int v1, int v2, int v3) {
      if (v > v3) {
         return 0;
      } else if (v < v2) {
         return 0;
      } else if (v1 > v3) {
         return 0;
      } else {
         return v1 < v2 ? 0 : 1;
      }
   }

   /**
    * Returns 2 when the box moved by (x, y) overlaps rect, with touching edges counting, else 0.
    */
   public int intersectsRect(int[] box, int x, int y, int[] rect) {
      int val = box[0] + x;
      if (rect[0] + rect[2] < val) {
         return 0;
      } else {
         int val2 = val + box[2];
         if (rect[0] > val2) {
            return 0;
         } else {
            val = box[1] + y;
            if (rect[1] + rect[3] < val) {
               return 0;
            } else {
               val2 = val + box[3];
               return rect[1] > val2 ? 0 : 2;
            }
         }
      }
   }

   public void resetState() {
   }

   public int getSlotCount() {
      return 35;
   }

   /**
    * Reloads one sheet per call into the slot it had, for spreading a reload over frames. Returns
    * true after all 35.
    */
   public boolean advanceLoad() {
      if (this.rawBytes[this.imageCount] >= 0) {
         this.loadSlot(this.imageCount, this.rawBytes[this.imageCount]);
      }

      ++this.imageCount;
      return this.imageCount == 35;
   }

   public void releaseAll() {
      for(int i = 0; i < 35; ++i) {
         this.images[i] = null;
         this.frameOffsetX[i] = this.frameOffsetY[i] = this.frameRects[i] = this.frameCoords[i] = this.frameSizes[i] = this.frameAnchors[i] = null;
         this.rawBytes[i] = -1;
      }

      System.gc();
   }

   public void releaseSlot(int index) {
      byte slot = this.rawBytes[index];
      if (slot >= 0) {
         this.images[slot] = null;
         this.frameOffsetX[slot] = this.frameOffsetY[slot] = this.frameRects[slot] = this.frameCoords[slot] = this.frameSizes[slot] = this.frameAnchors[slot] = null;
         this.rawBytes[index] = -1;
         System.gc();
      }
   }

   public int acquireSlot(int index) {
      // A sheet held only in slot 0 is not treated as cached. It is loaded into the first free
      // slot 1–34, and slot 0 is overwritten only when none is free.
      if (this.rawBytes[index] > 0) {
         return this.rawBytes[index];
      } else {
         for(int slot = 1; slot < 35; ++slot) {
            if (this.images[slot] == null) {
               return this.loadSlot(index, slot);
            }
         }

         return this.loadSlot(index, 0);
      }
   }

   // Loads sprite sheet 'index' into cache slot 'target' and returns the slot.
   public int loadSlot(int index, int target) {
      if (this.rawBytes[index] == (byte)target && this.images[target] != null) {
         return target;
      } else {
         // Whatever sheet held this slot loses its mapping before the slot is overwritten.
         for(int i = 0; i < 35; ++i) {
            if (this.rawBytes[i] == target) {
               this.rawBytes[i] = -1;
            }
         }

         this.images[target] = null;
         this.frameOffsetX[target] = this.frameOffsetY[target] = this.frameRects[target] = this.frameCoords[target] = this.frameSizes[target] = this.frameAnchors[target] = null;
         // The old arrays and image are dropped and collected before the new ones are allocated,
         // so both are never held at once.
         System.gc();
         InputStream spriteStream = openResource("D1");
         skipBytes(spriteStream, 0);
         int startAt = 0;

         for(int i = 0; i < index; ++i) {
            startAt += readShortStream(spriteStream);
         }

         short frameCount = readShortStream(spriteStream);

         // The header holds one short per sheet, 35 in all, as frame counts. The rest of it is
         // skipped byte by byte after this sheet's count.
         for(int i = 0; i < (35 - index - 1) * 2; ++i) {
            readUnsignedByte(spriteStream);
         }

         // Frame records follow the header, 12 bytes each, stored sheet after sheet. With counts
         // 10 and 4 before sheet 2, startAt is 14 and 168 bytes are skipped.
         skipBytes(spriteStream, startAt * 12);
         this.frameOffsetX[target] = new short[frameCount];
         this.frameOffsetY[target] = new short[frameCount];
         this.frameRects[target] = new short[frameCount];
         this.frameCoords[target] = new short[frameCount];
         this.frameSizes[target] = new short[frameCount];
         this.frameAnchors[target] = new short[frameCount];

         // Per frame: source x, source y, width (high bit marks mirroring), height, pivot x, pivot
         // y.
         for(int i = 0; i < frameCount; ++i) {
            this.frameOffsetX[target][i] = readShortStream(spriteStream);
            this.frameOffsetY[target][i] = readShortStream(spriteStream);
            this.frameRects[target][i] = readShortStream(spriteStream);
            this.frameCoords[target][i] = readShortStream(spriteStream);
            this.frameSizes[target][i] = readShortStream(spriteStream);
            this.frameAnchors[target][i] = readShortStream(spriteStream);
         }

         closeStream(spriteStream);
         this.images[target] = loadImage("BS" + index + ".png");
         // The sheet is mapped to its slot only after the whole load has finished.
         this.rawBytes[index] = (byte)target;
         return target;
      }
   }

   // Frame ids hold the sprite sheet in the high 16 bits and the frame in the low 16 bits.
   public int getPivotX(int frameIdx) {
      int slotIdx = frameIdx >> 16;
      int frameNum = frameIdx & '\uffff';
      int loaded = this.rawBytes[slotIdx];
      if (loaded < 0) {
         // A sheet that is not loaded is loaded into slot 0, evicting what is there. Frame id
         // 0x30005 is sheet 3, frame 5.
         loaded = this.loadSlot(slotIdx, 0);
      }

      return this.frameSizes[loaded][frameNum];
   }

   public int getPivotY(int frameIdx) {
      int slotIdx = frameIdx >> 16;
      int frameNum = frameIdx & '\uffff';
      int loaded = this.rawBytes[slotIdx];
      if (loaded < 0) {
         loaded = this.loadSlot(slotIdx, 0);
      }

      return this.frameAnchors[loaded][frameNum];
   }

   public int getFrameWidth(int frameIdx) {
      int slotIdx = frameIdx >> 16;
      int frameNum = frameIdx & '\uffff';
      int loaded = this.rawBytes[slotIdx];
      if (loaded < 0) {
         loaded = this.loadSlot(slotIdx, 0);
      }

      // The high bit is masked off because it carries the mirror flag, not width.
      return this.frameRects[loaded][frameNum] & 32767;
   }

   public int getFrameHeight(int frameIdx) {
      int slotIdx = frameIdx >> 16;
      int frameNum = frameIdx & '\uffff';
      int loaded = this.rawBytes[slotIdx];
      if (loaded < 0) {
         loaded = this.loadSlot(slotIdx, 0);
      }

      return this.frameCoords[loaded][frameNum] & 32767;
   }

   public void setClip(int x, int y, int width, int height) {
      this.clipX2 = x;
      this.clipY2 = y;
      this.clipWidth = width;
      this.clipHeight2 = height;
   }

   public void drawSpriteLimited(int x, int y, int frameIdx, Graphics dst0, Graphics dst1, int cropLeft, int cropTop, int newSX, int newSY) {
      int slotIdx = frameIdx >> 16;
      int frameNum = frameIdx & '\uffff';
      int loaded = this.rawBytes[slotIdx];
      if (loaded < 0) {
         loaded = this.loadSlot(slotIdx, 0);
      }

      // The crop is applied to frame tables shared by every draw of this frame, so it is undone
      // right after the draw. Width 40, cropLeft 10, newSX 20 gives source x + 10 and width 20.
      // The high bit is kept.
      if (cropLeft < 0) {
         cropLeft = 0;
      }

      if (cropTop < 0) {
         cropTop = 0;
      }

      short originalSX = this.frameRects[loaded][frameNum];
      short originalSY = this.frameCoords[loaded][frameNum];
      this.frameOffsetX[loaded][frameNum] += cropLeft;
      this.frameOffsetY[loaded][frameNum] += cropTop;
      this.frameRects[loaded][frameNum] = (short)(this.frameRects[loaded][frameNum] & '耀' | (this.frameRects[loaded][frameNum] & 32767) - cropLeft);
      this.frameCoords[loaded][frameNum] = (short)(this.frameCoords[loaded][frameNum] & '耀' | (this.frameCoords[loaded][frameNum] & 32767) - cropTop);
      if ((this.frameRects[loaded][frameNum] & 32767) > newSX) {
         this.frameRects[loaded][frameNum] = (short)(this.frameRects[loaded][frameNum] & '耀' | newSX);
      }

      if ((this.frameCoords[loaded][frameNum] & 32767) > newSY) {
         this.frameCoords[loaded][frameNum] = (short)(this.frameCoords[loaded][frameNum] & '耀' | newSY);
      }

      this.drawSprite(x, y, frameIdx, dst0, dst1);
      this.frameOffsetX[loaded][frameNum] -= cropLeft;
      this.frameOffsetY[loaded][frameNum] -= cropTop;
      this.frameRects[loaded][frameNum] = originalSX;
      this.frameCoords[loaded][frameNum] = originalSY;
   }

   public void drawSprite(int x, int y, int frameIdx, Graphics dst0, Graphics dst1) {
      int slotIdx = frameIdx >> 16;
      int frameNum = frameIdx & '\uffff';
      int loaded = this.rawBytes[slotIdx];
      if (loaded < 0) {
         loaded = this.loadSlot(slotIdx, 0);
      }

      // the high bit of the width marks a mirrored frame
      int transform = 0;
      if ((this.frameRects[loaded][frameNum] & '耀') != 0) {
         transform = 2;
      }

      int anchorX = this.frameSizes[loaded][frameNum];
      int anchorY = this.frameAnchors[loaded][frameNum];
      int drawX = x - anchorX;
      int drawY = y - anchorY;
      int originX = drawX;
      int originY = drawY;
      int drawW = this.frameRects[loaded][frameNum] & 32767;
      int drawH = this.frameCoords[loaded][frameNum] & 32767;
      int edge = drawX + drawW;
      int limit = this.clipX2 + this.clipWidth;
      if (edge > limit) {
         drawW -= edge - limit;
      }

      edge = drawY + drawH;
      limit = this.clipY2 + this.clipHeight2;
      if (edge > limit) {
         drawH -= edge - limit;
      }

      // The right and bottom are trimmed before the left and top move, so both use the unclipped
      // position.
      if (drawX < this.clipX2) {
         drawW -= this.clipX2 - drawX;
         drawX = this.clipX2;
      }

      if (drawY < this.clipY2) {
         drawH -= this.clipY2 - drawY;
         drawY = this.clipY2;
      }

      if (drawW > 0 && drawH > 0) {
         if (transform != 0) {
            // A mirrored frame is drawn flipped, so trimming its left edge on screen removes
            // columns from the right of the source. With full width 40, a 10-pixel left clip and
            // drawW 30, the source x is offset + (40 - 10) - 30 = offset, so source columns 0–29
            // land on screen columns 10–39.
            dst0.drawRegion(this.images[loaded], this.frameOffsetX[loaded][frameNum] + ((this.frameRects[loaded][frameNum] & 32767) - drawX + originX) - drawW, this.frameOffsetY[loaded][frameNum] + drawY - originY, drawW, drawH, transform, drawX, drawY, 0);
         } else {
            dst0.drawRegion(this.images[loaded], this.frameOffsetX[loaded][frameNum] + drawX - originX, this.frameOffsetY[loaded][frameNum] + drawY - originY, drawW, drawH, transform, drawX, drawY, 0);
         }
      }

   }

   /**
    * Loaded text depends on the stage, so every cached group is reread when it changes.
    */
   public void setStage(int index) {
      if (this.imageFlags != index) {
         this.releaseRecords();
         this.imageFlags = (byte)index;
         this.reloadRecords();
      }

   }

   public int getRecordCount() {
      return 10;
   }

   /**
    * Loads one text group per call and returns true after the tenth.
    */
   public boolean advanceRecordLoad() {
      if (this.imageData[this.glyphCount] != -1) {
         this.loadRecord(this.glyphCount, this.imageData[this.glyphCount]);
      }

      // The index data goes to slot 0.
      if (this.glyphCount == 0 && this.imageData[0] == -2) {
         this.loadIndexData();
      }

      ++this.glyphCount;
      return this.glyphCount == 10;
   }

   public void releaseRecords() {
      if (this.glyphTable != null) {
         for(int i = 0; i < 10; ++i) {
            if (this.glyphTable[i] != null) {
               for(int j = 0; j < this.glyphTable[i].length; ++j) {
                  this.glyphTable[i][j] = null;
               }

               this.glyphTable[i] = null;
            }
         }

         this.glyphTable = null;
         System.gc();
      }
   }

   public void reloadRecords() {
      for(int i = 0; i < 10; ++i) {
         if (this.imageData[i] != -1) {
            this.loadRecord(i, this.imageData[i]);
         }
      }

      if (this.imageData[0] == -2) {
         this.loadIndexData();
      }

   }

   public void releaseRecord(int index) {
      byte slot = this.imageData[index];
      if (slot != -1) {
         for(int j = 0; j < this.glyphTable[slot].length; ++j) {
            this.glyphTable[slot][j] = null;
         }

         this.glyphTable[slot] = null;
         this.imageData[index] = -1;
      }

      System.gc();
   }

   public int loadIndexData() {
      this.loadRecord(-2, 0);
      return 5;
   }

   /**
    * Text ids hold the group in the high 16 bits and the string in the low 16 bits. A missing
    * group is loaded into slot 0.
    */
   public char[] getRecordChars(int index) {
      int slotIdx = index >> 16;
      int textIdx = this.imageData[slotIdx];
      if (textIdx < 0) {
         textIdx = this.loadRecord(slotIdx, 0);
      }

      return this.glyphTable[textIdx][index & '\uffff'];
   }

   public String charsToString(char[] chars) {
      return new String(chars);
   }

   /**
    * Unlike acquireSlot, slot 0 counts as cached here. Otherwise the first free slot 1–9 is used,
    * then slot 0.
    */
   public int acquireRecord(int index) {
      if (this.imageData[index] != -1) {
         return this.imageData[index];
      } else {
         for(int slot = 1; slot < 10; ++slot) {
            if (this.glyphTable == null || this.glyphTable[slot] == null) {
               return this.loadRecord(index, slot);
            }
         }

         return this.loadRecord(index, 0);
      }
   }

   // Loads text group 'index' (-2 for the index data) into slot 'target'; strings are zero-terminated bytes.
   public int loadRecord(int index, int target) {
      if (this.glyphTable == null) {
         this.glyphTable = new char[10][][];
      }

      // Groups mapped to this slot lose their mapping before it is refilled.
      for(int i = 0; i < 10; ++i) {
         if (this.imageData[i] == target) {
            this.imageData[i] = -1;
         }
      }

      if (this.glyphTable[target] != null) {
         for(int i = 0; i < this.glyphTable[target].length; ++i) {
            this.glyphTable[target][i] = null;
         }

         this.glyphTable[target] = null;
         System.gc();
      }

      short offset = 0;
      int textIdx = 0;
      // The index data (index -2) takes its file from the first byte, with offset 0 and 5 strings.
      int count = 5;
      InputStream tableStream = openResource("D43");
      skipBytes(tableStream, 0);
      if (index != -2) {
         readUnsignedByte(tableStream);

         // Groups before index are read only to advance the stream. The last pass leaves count,
         // textIdx and offset for this group.
         for(int i = 0; i <= index; ++i) {
            count = readUnsignedByte(tableStream);

            int j;
            // Each group has 5 entries, one per stage, of (file byte, offset short). Reading up to
            // imageFlags keeps the entry for the current stage, so imageFlags must be 0..4 for the
            // skip loop to stay aligned.
            for(j = 0; j <= this.imageFlags; ++j) {
               textIdx = readUnsignedByte(tableStream);
               offset = readShortStream(tableStream);
            }

            for(; j < 5; ++j) {
               readUnsignedByte(tableStream);
               readShortStream(tableStream);
            }
         }
      } else {
         textIdx = readUnsignedByte(tableStream);
      }

      closeStream(tableStream);
      InputStream textStream = openResource("D" + Integer.toString(textIdx));
      skipBytes(textStream, offset);
      // Strings are zero-terminated, one byte per char, and each must fit in 1024 chars.
      char[] buffer = new char[1024];
      this.glyphTable[target] = new char[count][];

      for(int i = 0; i < count; ++i) {
         int len = 0;

         int ch;
         for(ch = readUnsignedByte(textStream); ch != 0; ch = readUnsignedByte(textStream)) {
            buffer[len++] = (char)ch;
         }

         this.glyphTable[target][i] = new char[len];
         System.arraycopy(buffer, 0, this.glyphTable[target][i], 0, len);
      }

      closeStream(textStream);
      // Index data is never recorded in imageData.
      if (index >= 0) {
         this.imageData[index] = (byte)target;
      }

      return target;
   }

   /**
    * Read once on first use: 11 animations at byte 161 of the table, each a count followed by
    * packed frame ids. animIdx must be 0..10.
    */
   public int[] getFrameTable(int animIdx) {
      if (this.frameTable == null) {
         this.frameTable = new int[11][];
         InputStream tableStream = openResource("D43");
         skipBytes(tableStream, 161);

         for(int i = 0; i < 11; ++i) {
            int count = readShortStream(tableStream);
            this.frameTable[i] = new int[count];

            for(int j = 0; j < count; ++j) {
               // The packed id moves to the sheet part of the frame id. 0x0C05 becomes 0x30005:
               // sheet 3, frame 5.
               int temp = readShortStream(tableStream);
               // top 6 bits move to the sheet part of the frame id, low 10 bits stay the frame
               this.frameTable[i][j] = (temp & 'ﰀ') << 6 | temp & 1023;
            }
         }

         closeStream(tableStream);
      }

      return this.frameTable[animIdx];
   }

   public GameScreen(GameHost app) {
      // false keeps key events delivered to the canvas.
      super(false);
      this.app = app;
   }

   /**
    * Hiding pauses the game, stops music and clears bit 0 of gameState.
    */
   protected void hideNotify() {
      this.paused = true;
      this.stopSong(true);
      this.gameState &= -2;
      this.itemCount = 0;
      this.dirtyFlag = true;
      this.animFrame = 0;
      ++this.changeCounter;
   }

   protected void showNotify() {
      this.gameState &= -2;
      this.keyState2 = 0;
      this.itemCount = 0;
      this.animFrame = 0;
      this.paused = false;
   }

}
