package app.game;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Sprite interaction and trigger script handling.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public long startTime;
   public long elapsedTime;
   public long lastTime = 0L;
   public char[] currentText = null;
   public byte[] dataBuffer;
   public int tickCount = 0;
   public static int clipWidth2;
   public int keyState;
   public int keyState3;
   public Random random;
   public byte[] levelData;
   public long firstTime;
   public int cursorCol = 1;
   public int cursorRow = 1;
   public int bonusLevel;
   public byte keyDownHeld = 0;
   public int pendingCode = 0;
   public int bonusCount = 0;
   public int[] keyBuffer;
   public int[] actionSlots = new int[6];
   public int actionTarget;
   public int initFlag = 1;
   public int[] itemCounts;
   public long lastKeyTime;
   public int textIndex;
   public int textLength;
   public byte[] tileData;
   public int[] fontWidths;
   public int[] animPairs;
   public int playerLevel;
   public int[] buttonStates;
   public int cursorIndex;
   public int inputDelay;
   public int hintIndex;
   public int hintTimer;
   public int introTimer;
   public int creditsIndex;
   public int creditsTimer;
   public int fadeTimer;
   public int fadeDir;
   public int animCounter;
   public int focusSprite;
   public int actionIndex;
   public int cloudX;
   public int cloudY;
   public int mountainX;
   public int mountainY;
   public int[] keyTable;
   public int objectCount;
   public short[] gateTiles;
   public short[] doorTiles;
   public byte[] indexes;
   public byte[] animFrames2;
   public short[] animCounters;
   public byte[] dataB;
   public short[] shadowTiles;
   public int hitSprite;
   public int overlaySprite;
   public int chestCount;
   public int keyCount;
   public int background;
   public int scriptSprite;
   public int pendingTrigger;
   public int animSprite;
   public int animStartX;
   public int animStartY;
   public int animDuration;
   public int dataCount2;
   public short[] triggerX;
   public short[] triggerY;
   public short[] triggerWidth;
   public short[] triggerHeight;
   public byte[] spriteActive;
   public byte[] flagArr;
   public short[] triggerValues;
   public short[] triggerActions;
   public byte[] scriptData;
   public int activeSprite;
   public int lastSprite;
   public int[][] grid;
   public int gameState2 = 1;
   public int[] dirCounts = new int[4];
   public int[] dirFlags = new int[4];
   public int[] dirSpeeds = new int[4];
   public int[] cursorBox = new int[4];
   public int[] dirOffsets = new int[4];
   public int[] dirAngles = new int[4];
   public int[] dirRadii = new int[4];
   public int[] dirPhases = new int[4];
   public int[] dirWeights = new int[4];
   public int[] octantWeights = new int[8];

   /**
    * Runs once per frame. It resolves cursor movement against sprites, picks the sprite the cursor
    * interacts with, and moves a held sprite. creditsIndex and creditsTimer carry the x and y
    * deltas and are zeroed when blocked. hintTimer and introTimer carry the requested deltas.
    */
   public void updateSprites() {
      int prevFocus = this.focusSprite;
      int overlapX = 0;
      int overlapY = 0;
      int push = 0;
      int hit = 0;
      int prevOverlay = this.overlaySprite;
      this.hitSprite = -1;
      this.chestCount = -1;
      this.overlaySprite = -1;
      int cursorFrame = this.buttonStates[this.cursorIndex];
      this.dirCounts[0] = this.inputDelay - getPivotX(cursorFrame);
      this.dirCounts[1] = this.hintIndex - getPivotY(cursorFrame);
      this.dirCounts[2] = getFrameWidth(cursorFrame);
      this.dirCounts[3] = getFrameHeight(cursorFrame);
      // The cursor box is 10 wide and 2 tall around (inputDelay, hintIndex). The 20 by 12 box
      // below is the reach used for nearHit.
      this.cursorBox[0] = this.inputDelay - 5;
      this.cursorBox[1] = this.hintIndex - 1;
      this.cursorBox[2] = 10;
      this.cursorBox[3] = 2;
      this.dirSpeeds[0] = this.inputDelay - 10;
      this.dirSpeeds[1] = this.hintIndex - 6;
      this.dirSpeeds[2] = 20;
      this.dirSpeeds[3] = 12;

      for (int slot = 0; slot < this.objectCount; slot++) {
         int sprite = this.keyTable[slot];
         int[] def = this.grid[this.indexes[sprite]];
         int behavior = def[1];
         int frame = def[0];
         int flags = def[2] | this.animFrames2[sprite];
         // This behavior uses a fixed 64 by 64 box centred on the sprite position instead of its
         // frame bounds.
         if (def[1] == 21042) {
            this.dirOffsets[0] = this.gateTiles[sprite] - 32;
            this.dirOffsets[1] = this.doorTiles[sprite] - 32;
            this.dirOffsets[2] = 64;
            this.dirOffsets[3] = 64;
         } else {
            computeSpriteBounds(this.dirFlags, this.dirOffsets, frame, this.gateTiles[sprite], this.doorTiles[sprite]);
         }

         int centerX = this.dirOffsets[0] + (this.dirOffsets[2] >> 1);
         int centerY = this.dirOffsets[1] + (this.dirOffsets[3] >> 1);
         if ((flags & 256) == 256) {
            // solid sprite: stop the cursor's movement into it
            if (this.focusSprite != sprite) {
               // The held sprite is skipped, so it never blocks the cursor that pushes it.
               if (this.creditsIndex != 0 && intersectsRect(this.cursorBox, this.creditsIndex, 0, this.dirOffsets) != 0) {
                  this.creditsIndex = 0;
               }

               // The vertical test uses the horizontal delta as already resolved, so a diagonal
               // move blocked only on x can still slide along y.
               if (this.creditsTimer != 0 && intersectsRect(this.cursorBox, this.creditsIndex, this.creditsTimer, this.dirOffsets) != 0) {
                  this.creditsTimer = 0;
               }
            }
         } else if ((flags & 513) == 513 && intersectsRect(this.cursorBox, this.hintTimer, this.introTimer, this.dirOffsets) != 0) {
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if (this.hintTimer != this.creditsIndex && inRange(this.hintIndex - 1, this.hintIndex + 1, this.doorTiles[sprite], this.doorTiles[sprite] + height) != 0) {
               short edge = this.gateTiles[sprite];
               int target = this.inputDelay + this.hintTimer;
               if (this.hintTimer > 0) {
                  target += 5;
                  target = edge + width - target;
               } else {
                  target -= 5;
                  target = -(edge - target);
               }

               if (target >= 0) {
                  this.creditsIndex = this.hintTimer;
               }
            }

            if (this.introTimer != this.creditsTimer && inRange(this.inputDelay - 5, this.inputDelay + 5, this.gateTiles[sprite], this.gateTiles[sprite] + width) != 0) {
               short edge = this.doorTiles[sprite];
               int target = this.hintIndex + this.introTimer;
               if (this.introTimer > 0) {
                  target++;
                  target = edge + height - target;
               } else {
                  target--;
                  target = -(edge - target);
               }

               if (target >= 0) {
                  this.creditsTimer = this.introTimer;
               }
            }
         }

         int nearHit = intersectsRect(this.dirSpeeds, 0, 0, this.dirOffsets);
         // `&` binds tighter than `|`, so this tests behavior bits 16 or 64, or flag 2048.
         if ((behavior & 80 | flags & 2048) != 0) {
            push = 0;
            overlapX = inRange(this.inputDelay, this.inputDelay, this.dirOffsets[0], this.dirOffsets[0] + this.dirOffsets[2]);
            overlapY = inRange(this.hintIndex, this.hintIndex, this.dirOffsets[1], this.dirOffsets[1] + this.dirOffsets[3]);
            if (this.fadeTimer != 0 && overlapY != 0) {
               // push is negative when the sign in fadeTimer or fadeDir points from the cursor
               // toward the sprite's centre. For example, a cursor 10 left of centre with
               // fadeTimer 1 gives -10. When both apply, fadeDir wins.
               push = (this.inputDelay - centerX) * this.fadeTimer;
            }

            if (this.fadeDir != 0 && overlapX != 0) {
               push = (this.hintIndex - centerY) * this.fadeDir;
            }
         }

         // Interactions are evaluated only while nothing has been hit and nothing is held this
         // frame. Behaviors 8 and 16384 are the exception and are always checked.
         if (this.hitSprite == -1 && this.focusSprite == -1 || (behavior & 16392) != 0) {
            hit = 0;
            if ((behavior & 32) != 0) {
               hit = nearHit;
            }

            if ((behavior & 16) != 0) {
               hit |= overlapX * overlapY;
            }

            if ((behavior & 8) != 0 && hit == 0) {
               int linked = 0;
               // animCounters means something different for each behavior. For bit 8 it is the
               // linked resting sprite. For bit 16384 it holds three packed slot nibbles. For bit
               // 8192 it is a target sprite index.
               short link = this.animCounters[sprite];
               if (link == -1) {
                  // look for a sprite flagged 2048 lying on this one
                  for (int other = 0; other < this.objectCount; other++) {
                     int otherSprite = this.keyTable[other];
                     if (otherSprite != sprite) {
                        int[] otherDef = this.grid[this.indexes[otherSprite]];
                        if ((otherDef[2] & 2048) != 0) {
                           computeSpriteBounds(this.dirAngles, this.dirRadii, otherDef[0], this.gateTiles[otherSprite], this.doorTiles[otherSprite]);
                           linked = intersectsRect(this.dirOffsets, 0, 0, this.dirRadii);
                           if (linked != 0) {
                              this.animCounters[sprite] = (short)otherSprite;
                              break;
                           }
                        }
                     }
                  }
               } else {
                  int[] otherDef = this.grid[this.indexes[link]];
                  computeSpriteBounds(this.dirAngles, this.dirRadii, otherDef[0], this.gateTiles[link], this.doorTiles[link]);
                  linked = intersectsRect(this.dirOffsets, 0, 0, this.dirRadii);
                  if (linked != 0) {
                     // A sprite whose cached link still overlaps skips the rest of this pass, grab
                     // check included. The plate therefore reacts only on the frame the object
                     // first lands on it and again when it leaves.
                     continue;
                  }

                  // The resting sprite has left, so the link is dropped. With behavior 1024 the
                  // sprite also gains bit 2, which lets the release branch below run its action
                  // with state 0.
                  this.animCounters[sprite] = -1;
                  if ((behavior & 1024) != 0) {
                     behavior |= 2;
                  }
               }

               hit |= linked;
            }

            if (hit != 0) {
               if ((behavior & 4) != 0) {
                  // Behavior 4 counts only while the sprite still has an item or an action to
                  // give. It then also needs the button, like behavior 1.
                  if (mapItem(this.dataB[sprite]) == -1 && this.shadowTiles[sprite] == -1) {
                     hit = 0;
                  } else {
                     behavior |= 1;
                  }
               }

               if ((behavior & 1) != 0) {
                  // A hit needs keyState3 bits 8208 pressed while the prompt shows. Behaviors 512
                  // and 8192 stay silent unless flag bit 0 is set.
                  if ((behavior & 8704) != 0 && (flags & 1) == 0) {
                     hit = 0;
                  } else {
                     this.overlaySprite = 2031667;
                     if ((this.keyState3 & 8208) != 0) {
                        hit = 1;
                     } else {
                        hit = 0;
                     }
                  }
               } else if ((behavior & 2) != 0 && (flags & 1) == 0) {
                  hit = 0;
               }

               // def[4] names a required item. overlaySprite becomes that item with bit 15 set,
               // plus bit 14 when none is held, which also blocks the hit. On a hit, the item is
               // consumed further down.
               if (def[4] != -1) {
                  this.overlaySprite = def[4];
                  if (this.itemCounts[this.overlaySprite] == 0) {
                     hit = 0;
                     this.overlaySprite |= 16384;
                  }

                  this.overlaySprite |= 32768;
               }

               // Behavior 64 needs push below zero, meaning the cursor faces the sprite's centre.
               if ((behavior & 64) != 0 && push >= 0) {
                  hit = 0;
                  this.overlaySprite = -1;
               }

               if (hit != 0) {
                  // Each of the three low nibbles stores a slot value plus one, so a 0 nibble
                  // leaves its slot at -1; e.g. 0x0321 gives slots 0, 1, 2. All twelve bits set
                  // marks the sprite as used, and the OR at the end makes this fire only once.
                  if ((behavior & 16384) != 0 && (this.animCounters[sprite] & 4095) != 4095) {
                     this.actionSlots[0] = (this.animCounters[sprite] >> 0 & 15) - 1;
                     this.actionSlots[1] = (this.animCounters[sprite] >> 4 & 15) - 1;
                     this.actionSlots[2] = (this.animCounters[sprite] >> 8 & 15) - 1;
                     this.actionSlots[3] = -1;
                     this.actionSlots[4] = -1;
                     this.actionSlots[5] = -1;
                     this.actionTarget = this.fontWidths[this.actionIndex * 12 + 8];
                     this.gameState2 = 4;
                     this.animCounters[sprite] |= 4095;
                     // hitSprite is left at 0 here, not at this sprite's index.
                     this.hitSprite = 0;
                     this.animSprite = -1;
                     this.creditsTimer = 0;
                     this.creditsIndex = 0;
                     return;
                  }

                  this.hitSprite = sprite;
                  // The target point is the sprite named in animCounters, offset by half of this
                  // sprite's size.
                  if ((behavior & 8192) != 0) {
                     this.gameState2 = 5;
                     this.animCounter = 0;
                     this.mountainX = this.gateTiles[this.animCounters[sprite]] + (this.dirOffsets[2] >> 1);
                     this.mountainY = this.doorTiles[this.animCounters[sprite]] + (this.dirOffsets[3] >> 1);
                     return;
                  }

                  if (this.overlaySprite != -1 && (this.overlaySprite & 32768) != 0) {
                     consumeCount(this.overlaySprite & 255);
                  }

                  if ((behavior & 16384) != 0 && (this.animCounters[sprite] & 4096) != 0) {
                     behavior = -4097;
                  }

                  if ((behavior & 4096) != 0) {
                     this.animFrames2[sprite] ^= 2;
                  }

                  if (mapItem(this.dataB[sprite]) != -1) {
                     this.animSprite = mapItem(this.dataB[sprite]);
                     this.animStartX = centerX;
                     this.animStartY = this.dirOffsets[1];
                     this.animDuration = 45;
                     this.dataB[sprite] = -1;
                     applyItem(this.animSprite);
                  }

                  // The action receives bit 0 as it was before the toggle below, so successive
                  // presses pass 1, 0, 1. Behavior 256 keeps the bit fixed instead.
                  hit = this.animFrames2[sprite] & 1;
                  if ((behavior & 256) == 0) {
                     this.animFrames2[sprite] ^= 1;
                  }

                  // Starting an action stops the cursor's movement for this frame and ends the
                  // scan.
                  if (this.shadowTiles[sprite] != -1) {
                     this.overlaySprite = -1;
                     startAction(this.shadowTiles[sprite], hit);
                     this.creditsTimer = 0;
                     this.creditsIndex = 0;
                     return;
                  }
               }
            } else if ((behavior & 2) != 0 && (behavior & 1024) != 0 && (this.animFrames2[sprite] & 1) == 0) {
               this.animFrames2[sprite] |= 1;
               if (this.shadowTiles[sprite] != -1) {
                  startAction(this.shadowTiles[sprite], 0);
               }
            }
         }

         // A movable sprite (flag 1024) can be grabbed only when it is near, faced and not already
         // hit. The press sets focusSprite, but the sprite does not move until the next frame.
         if (this.focusSprite == -1 && hit == 0 && (flags & 1024) != 0 && nearHit != 0 && push < 0) {
            this.overlaySprite = 2031668;
            if ((this.keyState3 & 8208) != 0) {
               this.focusSprite = sprite;
            }
         }
      }

      // Only a sprite already held before this call is moved, so on the grab frame it stays in
      // place.
      if (this.focusSprite == prevFocus && this.focusSprite != -1) {
         // move the held sprite unless something blocks it
         this.overlaySprite = 2031669;
         int frame = this.grid[this.indexes[this.focusSprite]][0];
         computeSpriteBounds(this.dirAngles, this.dirRadii, frame, this.gateTiles[this.focusSprite], this.doorTiles[this.focusSprite]);
         // Only the leading edge is tested: the bottom when moving down, the top otherwise. The
         // horizontal test below then uses the vertically resolved position.
         if (this.creditsTimer != 0) {
            int extent = 0;
            if (this.creditsTimer > 0) {
               extent = this.dirRadii[3];
            }

            if (checkEdgeCollision(this.dirRadii[0], this.dirRadii[0] + this.dirRadii[2], this.dirRadii[1] + this.creditsTimer + extent) != 0) {
               this.creditsTimer = 0;
            }
         }

         if (this.creditsIndex != 0) {
            int extent = 0;
            if (this.creditsIndex > 0) {
               extent = this.dirRadii[2];
            }

            if (checkPointBlocked(this.dirRadii[0] + this.creditsIndex + extent, this.dirRadii[1] + this.creditsTimer, this.dirRadii[1] + this.creditsTimer + this.dirRadii[3]) != 0) {
               this.creditsIndex = 0;
            }
         }

         for (int slot = 0; slot < this.objectCount && (this.creditsIndex != 0 || this.creditsTimer != 0); slot++) {
            int other = this.keyTable[slot];
            if (other != this.focusSprite) {
               int[] def = this.grid[this.indexes[other]];
               int otherFrame = def[0];
               if ((def[2] & 256) != 0) {
                  computeSpriteBounds(this.dirFlags, this.dirOffsets, otherFrame, this.gateTiles[other], this.doorTiles[other]);
                  if (this.creditsIndex != 0 && intersectsRect(this.dirRadii, this.creditsIndex, 0, this.dirOffsets) != 0) {
                     this.creditsIndex = 0;
                  }

                  if (this.creditsTimer != 0 && intersectsRect(this.dirRadii, this.creditsIndex, this.creditsTimer, this.dirOffsets) != 0) {
                     this.creditsTimer = 0;
                  }
               }
            }
         }

         // The held sprite takes whatever deltas survive the blocking checks. A press while
         // holding lets go.
         this.gateTiles[this.focusSprite] += this.creditsIndex;
         this.doorTiles[this.focusSprite] += this.creditsTimer;
         if ((this.keyState3 & 8208) != 0) {
            this.focusSprite = -1;
         }
      }

      // initFlag is raised only when the prompt value differs from the one at the start of this
      // call.
      if (prevOverlay != this.overlaySprite) {
         this.initFlag = 1;
      }
   }

   /**
    * Keeps the current zone while the cursor overlaps it and it is still enabled. Otherwise it
    * picks the first enabled zone in index order and runs its script with state 1. A script that
    * clears activeSprite lets the search continue.
    */
   public void checkActiveSprite() {
      if (this.activeSprite != -1) {
         if ((this.flagArr[this.activeSprite] & 1) != 0) {
            this.dirPhases[0] = this.triggerX[this.activeSprite];
            this.dirPhases[1] = this.triggerY[this.activeSprite];
            this.dirPhases[2] = this.triggerWidth[this.activeSprite];
            this.dirPhases[3] = this.triggerHeight[this.activeSprite];
            if (intersectsRect(this.cursorBox, 0, 0, this.dirPhases) != 0) {
               return;
            }
         }

         this.activeSprite = -1;
      }

      for (int index = 0; index < this.dataCount2 && this.activeSprite == -1; index++) {
         if ((this.spriteActive[index] & 1) != 0 && (this.flagArr[index] & 1) != 0) {
            this.dirPhases[0] = this.triggerX[index];
            this.dirPhases[1] = this.triggerY[index];
            this.dirPhases[2] = this.triggerWidth[index];
            this.dirPhases[3] = this.triggerHeight[index];
            if (intersectsRect(this.cursorBox, 0, 0, this.dirPhases) != 0) {
               this.activeSprite = index;
               runSpriteScript(index << 8, 1);
            }
         }
      }
   }

   /**
    * Layout of code: bits 8-15 are the index, and bit 7 selects a trigger script over a sprite.
    * For a sprite, bit 5 leads to state 5. Otherwise state 8 is used, with code and state kept in
    * chestCount and keyCount.
    */
   public void startAction(int code, int state) {
      if ((code & 128) == 0) {
         int sprite = code >> 8 & 255;
         int frame = this.grid[this.indexes[sprite]][0];
         short x = this.gateTiles[sprite];
         short y = this.doorTiles[sprite];
         // Both outputs go to one array, and only entries 2 and 3 are read afterwards.
         computeSpriteBounds(this.dirWeights, this.dirWeights, frame, x, y);
         this.mountainX = x + (this.dirWeights[2] >> 1);
         this.cloudX = this.mountainX;
         this.mountainY = y + (this.dirWeights[3] >> 1);
         this.cloudY = this.mountainY;
         if ((code & 32) != 0) {
            this.gameState2 = 5;
            this.animCounter = 0;
         } else {
            this.gameState2 = 8;
            this.chestCount = code;
            this.keyCount = state;
         }
      } else {
         runSpriteScript(code, state);
      }
   }

   /**
    * Op bits 0-1 drive flag bit 1 (3 toggles, 2 sets, 1 clears). Op bits 2-3 drive flag bit 0 (12
    * toggles, 4 sets, 8 clears). State 0 swaps set and clear and leaves toggles alone. For
    * example, 0x0502 sets bit 1 of sprite 5, and with state 0 clears it.
    */
   public void setSpriteFlags(int code, int state) {
      int sprite = code >> 8 & 255;
      // Bit 16 clears both bits on this sprite, then applies the op to its linked sprite with op
      // bit 2 added.
      if ((code & 16) != 0) {
         this.animFrames2[sprite] &= -4;
         sprite = this.animCounters[sprite];
         code |= 2;
      }

      if (state == 0) {
         if ((code & 3) != 0 && (code & 3) != 3) {
            code ^= 3;
         }

         if ((code & 12) != 0 && (code & 12) != 12) {
            code ^= 12;
         }
      }

      int bits = this.animFrames2[sprite] & 15;
      this.animFrames2[sprite] &= -16;
      if ((code & 3) == 3) {
         bits ^= 2;
      } else if ((code & 2) != 0) {
         bits |= 2;
      } else if ((code & 1) != 0) {
         bits &= -3;
      }

      if ((code & 12) == 12) {
         bits ^= 1;
      } else if ((code & 4) != 0) {
         bits |= 1;
      } else if ((code & 8) != 0) {
         bits &= -2;
      }

      this.animFrames2[sprite] |= bits;
   }

   /**
    * Returns -1 when the trigger is disabled (flagArr bit 0 clear) or when a level test fails with
    * no fallback. Otherwise returns the index. The type byte is read as unsigned.
    */
   public int runSpriteScript(int code, int state) {
      int index = code >> 8 & 255;
      int type = this.spriteActive[index] + 256 & 255;
      if ((this.flagArr[index] & 1) == 0) {
         return -1;
      }

      if ((this.pendingTrigger >> 8 & 255) == index) {
         this.pendingTrigger = -1;
      }

      // Flag 4 makes a trigger one-shot by disabling it before it runs. A counter carrying this
      // flag never counts, because the check below then fails.
      if ((this.flagArr[index] & 4) != 0) {
         this.flagArr[index] &= -2;
      }

      if (type == 10) {
         this.scriptSprite = index;
         // Type 10 plays a list from scriptData. The low byte of triggerWidth is the start offset
         // and the high byte is the step, reset to 0 here. Each byte names a sprite to act on, and
         // -1 ends the list.
         this.triggerWidth[index] &= 255;
         int nextByte = nextScriptByte(index);
         if (nextByte != -1) {
            // Bit 7 is cleared so each step acts on a sprite; the other low bits of code are kept.
            startAction(code & -129 & 255 | nextByte << 8, state);
         }
      } else if (type == 21) {
         // compare the player level against the stored limit
         boolean passed = false;
         short value = this.triggerValues[index];
         int limit = value & 63;
         int next = this.triggerActions[index];
         // The combined masks must be tested before the single bits. The low 6 bits are the limit;
         // e.g. 0x8085 means level >= 5.
         if ((value & 32896) == 32896) {
            passed = this.playerLevel >= limit;
         } else if ((value & 32832) == 32832) {
            passed = this.playerLevel <= limit;
         } else if ((value & 32768) == 32768) {
            passed = this.playerLevel == limit;
         } else if ((value & 64) == 64) {
            passed = this.playerLevel < limit;
         } else if ((value & 128) == 128) {
            passed = this.playerLevel > limit;
         }

         if (!passed) {
            // Bits 8-14 name the trigger to run on failure. All of them set means there is no
            // fallback.
            int jump = value & 32512;
            if (jump == 32512) {
               return -1;
            }

            next = jump | 128 | 4;
         }

         startAction(next, state);
      } else if (type == 22) {
         short value = this.triggerValues[index];
         // This raises playerLevel but never lowers it.
         if (this.playerLevel < value) {
            this.playerLevel = value;
         }

         if (this.triggerActions[index] != -1) {
            startAction(this.triggerActions[index], 1);
         } else {
            this.gameState2 = 3;
         }
      } else if (type == 1) {
         this.flagArr[index] &= -2;
         startAction(this.triggerActions[index], state);
      } else if (type == 3) {
         if ((this.flagArr[index] & 1) != 0) {
            if (state != 0) {
               // A nonzero state counts down and zero counts up. The trigger fires and disables
               // itself only on reaching exactly 0.
               this.triggerValues[index]--;
            } else {
               this.triggerValues[index]++;
            }

            if (this.triggerValues[index] == 0) {
               this.flagArr[index] &= -2;
               startAction(this.triggerActions[index], state);
            }
         }
      } else if (type == 7) {
         this.overlaySprite = 2031671;
         if ((this.keyState3 & 8208) != 0) {
            this.gameState2 = 1;
            this.cursorRow = 13;
            this.cursorCol = 13;
            this.bonusCount = 24;
            this.pendingCode = 10;
            this.bonusLevel = 0;
            this.lastSprite = index;
         }

         // This is cleared every time, so the zone is re-entered and the prompt shown again on
         // each call while the cursor stays inside.
         this.activeSprite = -1;
      } else if (type == 9) {
         int pair = this.triggerValues[index] & 255;
         int target = this.triggerValues[index] >> 8 & 255;
         if (target == 255) {
            this.cloudX = this.mountainX = this.inputDelay;
            this.cloudY = this.mountainY = this.hintIndex;
            this.gameState2 = 8;
         } else {
            startAction(target << 8, 1);
         }

         // gameState2 ends as 10 whichever branch above ran.
         this.gameState2 = 10;
         int pairIndex = pair << 1;
         this.startAnim(this.animPairs[pairIndex], this.animPairs[pairIndex + 1]);
         this.scriptSprite = index;
      } else if (type == 12) {
         // sequence lock: codes must arrive in the stored order
         if (state == 1) {
            // Up to four codes are packed two per short, high byte first, and 255 ends a shorter
            // list. triggerValues counts the matches so far. For example, triggerX 0x0102 with
            // triggerY 0x03FF expects 1, 2, 3.
            this.octantWeights[0] = this.triggerX[index] >> 8 & 255;
            this.octantWeights[1] = this.triggerX[index] & 255;
            this.octantWeights[2] = this.triggerY[index] >> 8 & 255;
            this.octantWeights[3] = this.triggerY[index] & 255;
            if (this.octantWeights[this.triggerValues[index]] == (code & 255)) {
               this.triggerValues[index]++;
               // The == 4 test comes first, so no fifth entry is ever read as a terminator.
               if (this.triggerValues[index] == 4 || this.octantWeights[this.triggerValues[index]] == 255) {
                  startAction(this.triggerActions[index], 1);
                  this.triggerValues[index] = 0;
                  this.flagArr[index] &= -2;
               }
            } else {
               // A wrong code restarts the sequence but may itself count as the first step.
               this.triggerValues[index] = 0;
               if (this.octantWeights[this.triggerValues[index]] == (code & 255)) {
                  this.triggerValues[index]++;
               }
            }
         }
      } else if (type == 14) {
         // fires when the watched sprites' states match the stored pattern
         this.octantWeights[0] = this.triggerX[index] >> 8 & 255;
         this.octantWeights[1] = this.triggerX[index] & 255;
         this.octantWeights[2] = this.triggerY[index] >> 8 & 255;
         this.octantWeights[3] = this.triggerY[index] & 255;
         // The high byte gives the expected bit 0 of each watched sprite, lowest bit first. The
         // low byte names a follow-up trigger, or 255 for none.
         int expected = this.triggerValues[index] >> 8 & 255;
         int next = this.triggerValues[index] & 255;
         boolean matched = true;

         for (int pos = 0; pos < 4 && this.octantWeights[pos] != 255; pos++) {
            if ((this.animFrames2[this.octantWeights[pos]] & 1) != (expected & 1) * 1) {
               matched = false;
               break;
            }

            expected >>= 1;
         }

         int change = -1;
         if (matched) {
            // Bit 15 remembers the last result, so the action runs only on a change: state 1 when
            // the pattern starts matching, 0 when it stops.
            if ((this.triggerValues[index] & 32768) == 0) {
               change = 1;
            }

            this.triggerValues[index] |= 32768;
         } else {
            if ((this.triggerValues[index] & 32768) != 0) {
               change = 0;
            }

            this.triggerValues[index] &= -32769;
         }

         int followUp;
         if (next != 255) {
            followUp = next << 8 | 128 | 4;
         } else {
            followUp = -1;
         }

         if (change != -1) {
            // When the action fires, the follow-up is queued rather than run.
            this.pendingTrigger = followUp;
            startAction(this.triggerActions[index], change);
         } else if (followUp != -1) {
            startAction(followUp, 1);
         }
      } else if (type == 16) {
         this.octantWeights[0] = this.triggerX[index] >> 8 & 255;
         this.octantWeights[1] = this.triggerX[index] & 255;
         this.octantWeights[2] = this.triggerY[index] >> 8 & 255;
         this.octantWeights[3] = this.triggerY[index] & 255;
         this.octantWeights[4] = this.triggerWidth[index] >> 8 & 255;
         this.octantWeights[5] = this.triggerWidth[index] & 255;
         this.octantWeights[6] = this.triggerHeight[index] >> 8 & 255;
         this.octantWeights[7] = this.triggerHeight[index] & 255;
         // The incoming code's low byte, with bit 7 cleared, is added to or removed from
         // triggerValues depending on state.
         int bitCode = code & -129;
         if (state == 1) {
            this.triggerValues[index] |= bitCode & 255;
         } else {
            this.triggerValues[index] &= ~(bitCode & 255);
         }

         // Up to eight listed sprites, with 255 ending the list. Only the one at position
         // triggerValues gets state 1; the others get the inverted op.
         for (int pos = 0; pos < 8 && this.octantWeights[pos] != 255; pos++) {
            int selected = 0;
            if (pos == this.triggerValues[index]) {
               selected = 1;
            }

            this.setSpriteFlags(this.triggerActions[index] & 255 | this.octantWeights[pos] << 8, selected);
         }
      } else if (type == 18) {
         // On the first pass this centres the view on the zone, queues itself in pendingTrigger
         // and sets flags 1 and 4. The second pass finds flag 4 set, is disabled above, and copies
         // the map region.
         if ((this.flagArr[index] & 4) == 0) {
            // Zone values are scaled by 64 here; x 3 with width 2 gives 3*64 + 64 = 256.
            this.cloudX = this.mountainX = this.triggerX[index] * 16 * 4 + (this.triggerWidth[index] * 16 * 4 >> 1);
            this.cloudY = this.mountainY = this.triggerY[index] * 16 * 4 + (this.triggerHeight[index] * 16 * 4 >> 1);
            this.gameState2 = 8;
            this.chestCount = -1;
            this.scriptSprite = -1;
            this.pendingTrigger = index << 8 | 128;
            this.flagArr[index] |= 1;
            this.flagArr[index] |= 4;
         } else {
            this.copyMapRegion(this.triggerValues[index] >> 8 & 255, this.triggerValues[index] & 255, this.triggerX[index], this.triggerY[index], this.triggerWidth[index], this.triggerHeight[index]);
            if (this.triggerActions[index] != -1) {
               startAction(this.triggerActions[index], 1);
            } else {
               this.background = 5;
            }
         }
      }

      return index;
   }

   public int nextScriptByte(int index) {
      // For example, triggerWidth 0x0310 reads scriptData[19] and becomes 0x0410. The byte is
      // signed, so only 0xFF gives the -1 end marker.
      int offset = (this.triggerWidth[index] >> 8) + (this.triggerWidth[index] & 255);
      byte value = this.scriptData[offset];
      this.triggerWidth[index] += 256;
      return value;
   }
}
