import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Session extends Canvas implements Runnable {
  
  public boolean paused;
  public Thread gameThread;
  public static int screenWidth           = 0;
  public static int[] pixelBuffer;
  public static long elapsedTime          = 0L;
  public static Image backgroundImage     = null;
  public int state2                       = -1;
  /**
   * Slot values of 20 are read as a press. Slots 6 to 14 and 16 carry digits while paused.
   */
  public static byte[] keyBuffer          = new byte[22];
  public String[] labels                  = new String[1];
  public static short reserveCount        = 0;
  public static short facing              = 0;
  public static short lastFacing;
  public short baseY;
  public static short currentStage;
  public static short contentY;
  public static short bonusRange;
  public static short worldWidth;
  /**
   * Scaled sizes are value * scaleFactor / scaleDivisor, with integer division last.
   */
  public static short scaleDivisor        = 2;
  public static short scaleFactor         = 2;
  public static short animFrame           = 0;
  public static short actionTimer         = 0;
  public static short[][] enemies;
  public static int score;
  public static int counter;
  public static int distance;
  public static short bestDepth;
  public static short bonusThreshold;
  public static short bonusMul            = 5;
  public static short maxHealth2          = 1000;
  public static short bonusTarget         = 9000;
  public static short botCount            = 2;
  public static short columnCount         = 4;
  public static short cooldownA           = 100;
  public static short cooldownB           = 100;
  public static byte currentItem          = 1;
  public static short[] itemCounts2;
  public static short defaultItem         = 1;
  public static short savedItem           = 0;
  public static byte attackPhase2         = 0;
  public static byte comboLevel;
  public static short slotCount;
  public static short difficulty;
  public static short chestCount          = 0;
  public static short ammoTier            = 0;
  public static short blockTimer          = 0;
  public static short fireTimer           = 0;
  public static short cooldownTimer       = 0;
  public static short attackPhase         = 0;
  public static short respawnIndex        = 0;
  public static short camX                = 0;
  public static short entityCursor        = 0;
  public static short frame               = 0;
  public static boolean flagTimeout;
  public static boolean bossAlive;
  public static boolean flagAnimating;
  public static boolean flagSelected;
  public static boolean flagWon;
  public static short attackRange;
  public static boolean canBlockLeft;
  public static boolean bossActive;
  public static boolean falling;
  public static boolean flagPaid;
  public static boolean ducking;
  public static boolean climbing;
  public static boolean flagRedraw;
  public static short clickX;
  public static short chainFlag;
  public static short blinkPhase;
  public static boolean flagDrag;
  public static boolean flagHint;
  public static boolean[] cellVisible;
  public static Entity[] entities;
  public static byte[] audioBuffer;
  public static short[] bulletFlags;
  public static short[] itemWeights;
  public static short[] inventory;
  public static short inventorySize;
  public static short[] shopItems;
  public static short cursorRow;
  public static short burstCount;
  public static short flashTimer2;
  public static short maxCount;
  public static short bombCount2;
  public static boolean flagPending;
  public static boolean flagConfirm;
  public static Object[] cachedObjects;
  public static boolean flagTextReady;
  public static boolean flagFinal;
  public static short buttonGap;
  public static byte ammoCount            = 0;
  public static byte bombCount3            ;
  public static short blinkTimer          ;
  public static short animFrame2          ;
  public static short enemyHealth         ;
  public static short bonusMultiplier     = 0;
  public static byte currentLevel         = 1;
  public static boolean flagDemo          ;
  public static byte pauseIndex           ;
  public static byte hintIndex            ;
  public static Object[] menuText         ;
  public static short maxPower            = 800;
  public static short iconSize            = 25;
  public static short iconSpacing         = 45;
  public static short direction           = 0;
  public static short capacity            = 100;
  public static short bestItem            = 0;
  public static short ownedFlags          = 0;
  public static short playerX             = 0;
  public static short exitY               = 0;
  public static short armorTier           = 0;
  public static short playerOffset        = 6;
  public static short bumpBase            = -5;
  public static boolean isBossDefeated    ;
  public static short endX                ;
  public static short endScore            ;
  public static short deathCount3         ;
  public static short endDir              ;
  public static short bridgeLength        ;
  public static boolean finished          ;
  public static short maxStage            = 0;
  public static byte difficulty3            = 0;
  public static boolean isTutorialOpen    ;
  public static int cheatFlags            = 0;
  public static int cheatIndex            = 0;
  public static byte displayMode           = 0;
  public static long codeSequence         = 0L;
  public static byte[][] fontData         = (byte[][]) null;
  
  /**
   * Handles one tick of input. Paused and running states read keys differently, and
   * updateKeyStates always runs at the end.
   */
  public final void handleInput() {
    if (this.paused) {
      int key = -1;
      // Key 90 toggles: it calls restartGame while paused and pauseGame while running.
      if (isAvailable(90)) { restartGame(); } else
      {
        if (isAvailable(85) && (this.state2 > 9 || (Screen.menuOpen && Screen.selection != -1))) {
          boolean action = true;
          if (Screen.menuOpen && Screen.selection != -1) {
            // Only selection 15 continues from an open menu. It pushes selection, savedX and
            // savedY, so a reader pops Y first. Any other selection leaves the game paused.
            switch (Screen.selection) {
              case 15:
              Screen.stack.push(new Integer(Screen.selection));
              Screen.stack.push(new Integer(Screen.savedX));
              Screen.stack.push(new Integer(Screen.savedY));
              action = true;
              break;
              default:
              action = false;
              break;
              }
          }
          else {
            Screen.stack.removeAllElements();
          }
          if (action) {
            this.paused = false;
            restartGame();
            Screen.openScreen(13);
            Screen.refresh();
          }
        }
        else if (keyBuffer[16] == 20) key = 0;
          else if (keyBuffer[6] == 20) key = 1;
          else if (keyBuffer[7] == 20) key = 2;
          else if (keyBuffer[8] == 20) key = 3;
          else if (keyBuffer[9] == 20) key = 4;
          else if (keyBuffer[10] == 20) key = 5;
          else if (keyBuffer[11] == 20) key = 6;
          else if (keyBuffer[12] == 20) key = 7;
          else if (keyBuffer[13] == 20) key = 8;
          else if (keyBuffer[14] == 20) key = 9;
        // Digits entered while paused are shifted into a code; known codes unlock cheats.
        if (key > -1) {
          boolean action = true;
          // Each digit takes 4 bits. Pressing 1 then 2 from zero gives 0x12 = 18. A long holds the
          // last 16 digits, and older digits shift out of the top.
          codeSequence <<= 4;
          codeSequence |= (long)key;
          // The whole value is compared, so earlier nonzero digits still held in the upper bits
          // prevent a match until enough new digits push them out.
          if (codeSequence == 626341941L) {
            maxStage = 30;
            if (difficulty3 == 0) difficulty3 = 1;
          }
          if (codeSequence == 36905588L) score += 1000;
          if (codeSequence == 41362547L) {
            maxHealth2 = 95;
            bonusTarget = 100;
            botCount = 40;
            cooldownA = 0;
            cooldownB = 1;
            columnCount = 10;
          } else {
            action = false;
          }
        }
      }
    }
    else
    {
      if (isAvailable(90)) { pauseGame(); } else
      {
        if (Screen.menuOpen && Screen.selection != -1) {
          if (isAvailable(56)) Screen.moveUp();
          if (isAvailable(55)) Screen.moveDown();
          if (isAvailable(80)) {
            // A negative target index means there is no neighbour, so the press cancels or
            // confirms instead.
            if (Screen.upIndex >= 0) {
              Screen.select(Screen.upIndex, 0);
            }
            else { Screen.cancel(); }
          }
          if (isAvailable(65)) {
            if (Screen.downIndex >= 0) {
              Screen.select(Screen.downIndex, 0);
            }
            else { Screen.cancel(); }
          }
          if (isAvailable(85)) {
            if (Screen.rightIndex >= 0) {
              Screen.select(Screen.rightIndex, 0);
            }
            else {
              Screen.confirm();
            }
          }
        }
        else if (isAvailable(85) && this.state2 > 9) {
          this.paused = false;
          Screen.stack.removeAllElements();
          Screen.openScreen(13);
          Screen.refresh();
        }
        else
        {
          if (isAvailable(99))
            switch (this.state2) {
            case 5:
              clearStatus();
              elapsedTime = 0L;
              break;
              case 6:
              Screen.openScreen(14);
              Screen.refresh();
              break;
              default:
              break;
            }
          // Gameplay keys are skipped while bit cheatIndex of cheatFlags is set and cheatIndex is
          // nonzero. An open menu selection overrides this.
          if (cheatIndex == 0 || (cheatFlags & 1 << cheatIndex) == 0 || (Screen.menuOpen && Screen.selection != -1)) {
            switch (this.state2) {
            case 16:
              if (isAvailable(20) && !bossAlive) {
                // Switching is ignored while any of these timers runs, but the cellVisible marks
                // below are still set.
                if (ammoTier == 0 && blockTimer == 0 && fireTimer == 0) {
                  if (attackPhase2 != 0) { cancelPending(); }
                  // A first press records the start item in difficulty and opens a 30-tick window,
                  // and it moves only when reserveCount is positive. Presses inside the window
                  // always move. comboLevel counts the steps between difficulty and currentItem,
                  // and at 0 difficulty is dragged along.
                  if (actionTimer == 0) {
                    difficulty = (short)currentItem;
                    comboLevel = 0;
                    actionTimer = 30;
                    if (reserveCount > 0) currentItem = previousTile(currentItem);
                  } else {
                    actionTimer = 25;
                    currentItem = previousTile(currentItem);
                    if (comboLevel > 0) comboLevel = (byte)(comboLevel - 1); else
                      difficulty = (short)previousTile((byte)difficulty);
                  }
                  animFrame = 0; }
                if (bossActive)
                cellVisible[8] = true;
                if (canBlockLeft)
                cellVisible[2] = true; }
              if (isAvailable(15) && !bossAlive) {
                if (ammoTier == 0 && blockTimer == 0 && fireTimer == 0) {
                  if (attackPhase2 != 0) { cancelPending(); }
                  if (actionTimer == 0) {
                    difficulty = (short)currentItem;
                    comboLevel = 0;
                    actionTimer = 30;
                    if (reserveCount > 0) currentItem = nextTile(currentItem);
                  } else {
                    actionTimer = 25;
                    currentItem = nextTile(currentItem);
                    // comboLevel stops at slotCount - 1, after which difficulty follows. With
                    // slotCount 4, difficulty trails by at most 3 steps.
                    if (comboLevel < slotCount - 1) comboLevel = (byte)(comboLevel + 1); else
                      difficulty = (short)nextTile((byte)difficulty);
                  }
                  animFrame = 0; }
                if (canBlockLeft)
                cellVisible[2] = true;
                if (bossActive)
                cellVisible[8] = true; }
              if (isAvailable(25) && !flagWon) {
                facing = 0;
                if (falling)
                cellVisible[4] = true;
                // Pressing along the current direction builds exitY by iconSize up to maxPower.
                // Pressing against it drains by iconSpacing, and at 0 the direction flips. With
                // the defaults that is 32 presses to the cap and 18 to reverse from it.
                if (direction == 0 && !flagTimeout) {
                  exitY += iconSize;
                  if (exitY >= maxPower) exitY = maxPower;
                }
                else if (direction == 1 && !flagTimeout) {
                  exitY -= iconSpacing;
                  if (exitY <= 0) {
                    direction = 0;
                    exitY = 0;
                  }
                }
              }
              if (isAvailable(30) && !flagWon) {
                facing = 1;
                if (flagPaid)
                cellVisible[6] = true;
                if (direction == 1 && !flagTimeout) {
                  exitY += iconSize;
                  if (exitY >= maxPower) exitY = maxPower;
                }
                else if (direction == 0 && !flagTimeout) {
                  exitY -= iconSpacing;
                  if (exitY <= 0) {
                    direction = 1;
                    exitY = 0;
                  }
                } }
              if (isAvailable(36) && !flagAnimating)
              {
                if (climbing)
                cellVisible[1] = true;
                // The thrown item is the best stocked of 12, 11 and 10, with 10 as the fallback
                // even when empty. savedItem and lastFacing keep the previous state. respawnIndex
                // -1 is left and +1 is right, so chestCount becomes -3 or 3.
                if (ammoTier == 0 && blockTimer == 0 && fireTimer == 0) {
                  lastFacing = facing;
                  facing = 0;
                  attackPhase = 1;
                  savedItem = (short)currentItem;
                  if ((this.itemCounts2)[12] > 0) {
                    currentItem = 12;
                  } else if ((this.itemCounts2)[11] > 0) {
                    currentItem = 11;
                  }
                  else {
                    currentItem = 10;
                  }
                  chestCount = 0;
                  respawnIndex = -1;
                  chestCount = (short)(3 * respawnIndex);
                  setScreen(19);
                }
              }
              if (isAvailable(37) && !flagAnimating) {
                if (flagRedraw)
                cellVisible[3] = true;
                if (ammoTier == 0 && blockTimer == 0 && fireTimer == 0) {
                  lastFacing = facing;
                  facing = 1;
                  attackPhase = 1;
                  savedItem = (short)currentItem;
                  if ((this.itemCounts2)[12] > 0) {
                    currentItem = 12;
                  } else if ((this.itemCounts2)[11] > 0) {
                    currentItem = 11;
                  }
                  else {
                    currentItem = 10;
                  }
                  chestCount = 0;
                  respawnIndex = 1;
                  chestCount = (short)(3 * respawnIndex);
                  setScreen(19);
                }
              }
              if (isAvailable(35) && !flagSelected) {
                if (ducking)
                cellVisible[5] = true;
                // Use requires no pending action and every timer at zero.
                if (attackPhase2 == 0 && ammoTier == 0 && blockTimer == 0 && fireTimer == 0 && cooldownTimer == 0) {
                  chestCount = 0;
                  if ((this.itemCounts2)[currentItem] > 0) {
                    if (this.currentLevel == 33) {
                      ammoTier = 25;
                      useSpecial(entityCursor);
                      // bestDepth keeps the largest frame reached before frame restarts at 0.
                      if (bestDepth < frame) bestDepth = frame;
                      frame = 0;
                    }
                    else {
                      if (currentItem >= 10 && currentItem <= 12) {
                        if (facing == 1) respawnIndex = 1; else
                          respawnIndex = -1;
                        chestCount = (short)(3 * respawnIndex);
                      }
                      setScreen(19);
                    }
                  } else {
                    // These checks run in sequence, so an index above 9 from firstTileIndex is
                    // re-checked against defaultItem.
                    if (currentItem >= 1 && currentItem <= 9)
                    currentItem = firstTileIndex();
                    if (currentItem > 9)
                    if ((this.itemCounts2)[defaultItem] > 0) { currentItem = (byte)defaultItem; }
                    else
                    currentItem = firstTileIndex();
                  } }
                if (attackPhase2 != 0)
                cancelPending();
              }
              // This is the same forward switch as key 15, but fireTimer is not checked, and a
              // pending action is cancelled instead.
              if (isAvailable(80) && !bossAlive) {
                animFrame = 0;
                if (attackPhase2 == 0) {
                  if (ammoTier == 0 && blockTimer == 0) {
                    if (actionTimer == 0) {
                      difficulty = (short)currentItem;
                      comboLevel = 0;
                      actionTimer = 30;
                      if (reserveCount > 0) currentItem = nextTile(currentItem);
                    } else {
                      actionTimer = 25;
                      currentItem = nextTile(currentItem);
                      if (comboLevel < slotCount - 1) comboLevel = (byte)(comboLevel + 1); else
                        difficulty = (short)nextTile((byte)difficulty);
                    }
                  }
                }
                else cancelPending();
              } break;
            case 19:
              // The action is carried out only in a frame where keys 35, 36 and 37 all test false.
              if (!isAvailable(35) && !isAvailable(36) && !isAvailable(37)) {
                short offX = 5;
                int offY = 0;
                // Items 10 to 12 are not consumed from itemCounts2 here.
                if (((this.currentItem < 10) || (this.currentItem > 12)))
                (this.itemCounts2)[currentItem]--;
                if (currentItem >= 1 && currentItem <= 9) {
                  defaultItem = (short)currentItem;
                  ammoTier = 4;
                  if (attackRange > 3 && attackRange < 7) clickX = chestCount;
                  // With attackRange above 0, the item just used is given back.
                  if (attackRange > 0) { (this.itemCounts2)[currentItem]++; }
                  Screen.playSound(17);
                }
                if (currentItem >= 10 && currentItem <= 12) {
                  int power = 0;
                  if (currentItem == 10) {
                    fireTimer = 4;
                    power = 10;
                    Screen.playSound(13);
                  }
                  if (currentItem == 12) {
                    fireTimer = 8;
                    power = 30;
                    Screen.playSound(15);
                  }
                  if (currentItem == 11) {
                    fireTimer = 6;
                    power = 20;
                    Screen.playSound(14);
                  }
                  // Multiplying before dividing keeps precision. The defaults 2/2 give size =
                  // power, and scaleFactor 3 over scaleDivisor 2 turns power 30 into 45.
                  short size = (short)(power * scaleFactor / scaleDivisor);
                  // chestCount is plus or minus 3 here, shifting the spawn by 3/20 of half the
                  // screen. A 240-pixel screen gives 18 pixels.
                  spawnUnit(this.playerX + this.playerOffset * scaleFactor / scaleDivisor + (short)(screenWidth / 2 * this.chestCount / 20), size);
                  if (attackRange >= 15 && attackRange <= 17) {
                    short gap = (short)(50 * scaleFactor / scaleDivisor);
                    int base = (short)(screenWidth / 2 * this.chestCount / 20) + 8 * scaleFactor / scaleDivisor;
                    // rel is wrapped into plus or minus half of worldWidth, so a target across the
                    // seam is measured the short way. With worldWidth 1000, rel 700 becomes -300.
                    int rel = this.playerX - this.camX + this.playerOffset * scaleFactor / scaleDivisor;
                    if (rel > this.worldWidth / 2) rel -= this.worldWidth;
                    if (rel < -this.worldWidth / 2) rel += this.worldWidth;
                    // A flag is cleared when the shot lands within size/2 of a point gap pixels
                    // left (flagDrag) or right (flagHint) of screen centre.
                    if (this.flagDrag && base + rel >= -gap + screenWidth / 2 - size / 2 && base + rel <= -gap + screenWidth / 2 + size / 2) this.flagDrag = false;
                    if (this.flagHint && base + rel >= gap + screenWidth / 2 - size / 2 && base + rel <= gap + screenWidth / 2 + size / 2) this.flagHint = false;
                  }
                }
                if (currentItem > 12) blockTimer = 6;
                if (currentItem == 20) {
                  offX = -7;
                  offY = 5;
                }
                if (currentItem == 18) offX = 8;
                if (currentItem == 16) offY = 5;
                if (currentItem == 17) {
                  offY = 1;
                  offX--;
                }
                if (currentItem == 19)
                Screen.playSound(18);
                // Items 10, 11, 12, 14 and 15 fire no bullet here. The sign of chestCount follows
                // facing.
                if (currentItem != 15 && currentItem != 14 && currentItem != 10 && currentItem != 11 && currentItem != 12)
                {
                  if (facing == 1)
                  addBullet(currentItem, (byte)chestCount, (short)(playerX + (playerOffset + offX) * scaleFactor / scaleDivisor), (short)(contentY + (bumpBase + offY) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY));
                  if (facing == 0)
                  addBullet(currentItem, (byte)-chestCount, (short)(playerX + (playerOffset + offX) * scaleFactor / scaleDivisor), (short)(contentY + (bumpBase + offY) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY)); }
                if (currentItem == 15 && currentItem == 14) {
                  blockTimer = 6;
                  (this.itemCounts2)[currentItem]--;
                  if (currentItem == 14)
                  currentItem = (byte)defaultItem;
                }
                setScreen(16);
              }
              if (isAvailable(80)) {}
              break;
            case 21:
              if (isAvailable(80) || (isAvailable(35) && this.blinkPhase == 0)) {
                setScreen(16);
                this.blinkPhase = 0;
              }
              if (isAvailable(51)) {
                // The value moves toward -8, and a positive value drops by 2, so reversing is
                // faster. Starting at 3 it goes 1, 0, -1, -2 and on to -8. With neither key, it
                // decays by one per call toward 0.
                bonusMultiplier--;
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < -8) bonusMultiplier = -8;
                setScroll(cachedObjects, 0, bonusMultiplier); } else
              if (isAvailable(52)) {
                bonusMultiplier++;
                if (bonusMultiplier < 0) bonusMultiplier++;
                if (bonusMultiplier > 8) bonusMultiplier = 8;
                setScroll(cachedObjects, 0, bonusMultiplier); }
              else {
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < 0) bonusMultiplier++;
                setScroll(cachedObjects, 0, bonusMultiplier);
              } break;
            case 33:
              if (isAvailable(51)) {
                bonusMultiplier--;
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < -8) bonusMultiplier = -8;
                setScroll(cachedObjects, 0, bonusMultiplier); } else
              if (isAvailable(52)) {
                bonusMultiplier++;
                if (bonusMultiplier < 0) bonusMultiplier++;
                if (bonusMultiplier > 8) bonusMultiplier = 8;
                setScroll(cachedObjects, 0, bonusMultiplier); }
              else if (cachedObjects != null) {
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < 0) bonusMultiplier++;
                setScroll(cachedObjects, 0, bonusMultiplier);
              }
              // The chosen entry is cursorRow + burstCount, where cursorRow is the visible row and
              // burstCount the scroll offset. Going up from the top wraps to the last entry. For
              // example, flashTimer2 12 and maxCount 5 give cursorRow 4 and burstCount 7.
              if (isAvailable(25) && this.blinkTimer == 0 && !this.isTutorialOpen) {
                this.flagPending = false;
                this.flagConfirm = false;
                if (this.cursorRow + this.burstCount > 0) {
                  bonusMultiplier = 0;
                  if (this.cursorRow > 0) { this.cursorRow = (short)(this.cursorRow - 1); } else
                  this.burstCount = (short)(this.burstCount - 1);
                  // The first step of a hold waits 6 ticks and later steps wait 2. enemyHealth
                  // counts the steps and is cleared once no key in the group tests true.
                  if (this.enemyHealth == 0) { this.blinkTimer = 6; }
                  else
                  this.blinkTimer = 2;
                  this.enemyHealth = (short)(this.enemyHealth + 1);
                } else {
                  this.blinkTimer = 4;
                  this.cursorRow = (short)(this.flashTimer2 - 1);
                  if (this.cursorRow > this.maxCount - 1) {
                    short span = (short)(this.cursorRow - (this.maxCount - 1));
                    this.cursorRow = (short)(this.cursorRow - span);
                    this.burstCount = span;
                  } else {
                    this.burstCount = 0;
                  }
                }
              }
              if (isAvailable(30) && this.blinkTimer == 0 && !this.isTutorialOpen) {
                this.flagPending = false;
                this.flagConfirm = false;
                // Going down past the last entry wraps to the first, with the scroll reset.
                if (this.cursorRow + this.burstCount < this.flashTimer2 - 1) {
                  bonusMultiplier = 0;
                  if (this.cursorRow < this.maxCount - 1) { this.cursorRow = (short)(this.cursorRow + 1); } else
                  this.burstCount = (short)(this.burstCount + 1);
                  if (this.enemyHealth == 0) { this.blinkTimer = 6; }
                  else
                  this.blinkTimer = 2;
                  this.enemyHealth = (short)(this.enemyHealth + 1);
                } else {
                  this.blinkTimer = 4;
                  this.cursorRow = 0;
                  this.burstCount = 0;
                }
              }
              // Closing the tutorial sets blinkTimer, so the purchase test below, which needs
              // blinkTimer 0, cannot fire on the same press.
              if ((isAvailable(35) || isAvailable(80)) && this.isTutorialOpen) {
                this.blinkTimer = 4;
                this.isTutorialOpen = false;
                this.flagTextReady = true;
                this.animFrame2 = 0;
                bonusMultiplier = 0; }
              if ((isAvailable(35) || (isAvailable(80) && this.shopItems[this.cursorRow + this.burstCount] == 44)) && this.blinkTimer == 0 && !this.isTutorialOpen) {
                this.flagPending = false;
                this.flagConfirm = false;
                // Shop ids 1 to 20 keep their remaining stock in the low 5 bits of audioBuffer[id
                // - 1]. The price is bulletFlags[id] and the weight is itemWeights[id]. Too little
                // counter sets flagConfirm; too much weight sets flagPending.
                if (this.shopItems[this.cursorRow + this.burstCount] > 0 && this.shopItems[this.cursorRow + this.burstCount] < 21 && (this.audioBuffer[this.shopItems[this.cursorRow + this.burstCount] - 1] & 0x1F) > 0) {
                  if (this.counter >= this.bulletFlags[this.shopItems[this.cursorRow + this.burstCount]]) {
                    if (this.bestItem + this.itemWeights[this.shopItems[this.cursorRow + this.burstCount]] <= capacity) {
                      Screen.playSound(28);
                      pushHistory((byte)this.shopItems[this.cursorRow + this.burstCount]);
                      this.counter -= this.bulletFlags[this.shopItems[this.cursorRow + this.burstCount]];
                      this.audioBuffer[this.shopItems[this.cursorRow + this.burstCount] - 1] = (byte)(this.audioBuffer[this.shopItems[this.cursorRow + this.burstCount] - 1] - 1);
                      // Units per purchase: ids 1 to 3 give 10, ids 4 to 6 give 8, ids 7 to 9 give
                      // 5, and ids above 9 give 1. The undo branch below recomputes the same
                      // table, so both must change together.
                      int offY = 10;
                      if (this.shopItems[this.cursorRow + this.burstCount] <= 9) {
                        if (this.shopItems[this.cursorRow + this.burstCount] >= 7) { offY = 5; } else
                        if (this.shopItems[this.cursorRow + this.burstCount] >= 4) { offY = 8; } }
                      else
                      {
                        offY = 1;
                      }
                      // Inventory entries pack the item id in the low byte and the quantity in the
                      // high byte. Buying id 5 twice gives 5 + 256*8 = 2053, then 4101. The last
                      // slot with a matching id wins; with no match the entry is appended at
                      // inventorySize.
                      short matchSlot = this.inventorySize;
                      for (short idx = 0; idx < this.inventorySize; idx = (short)(idx + 1))
                      if (this.inventory[idx] % 256 == this.shopItems[this.cursorRow + this.burstCount]) matchSlot = idx;
                      if (matchSlot < this.inventorySize) { this.inventory[matchSlot] = (short)(this.inventory[matchSlot] + 256 * offY); }
                      else
                      {
                        this.inventory[this.inventorySize] = (short)(this.shopItems[this.cursorRow + this.burstCount] + 256 * offY);
                        this.inventorySize = (short)(this.inventorySize + 1);
                      }
                      (this.itemCounts2)[this.shopItems[this.cursorRow + this.burstCount]] += offY;
                      this.blinkTimer = 4;
                      this.flagTextReady = true;
                      this.animFrame2 = 0; }
                    else {
                      this.flagPending = true;
                      this.blinkTimer = 3;
                      this.flagTextReady = true;
                      this.animFrame2 = 0;
                    }
                  }
                  else {
                    this.flagConfirm = true;
                    this.blinkTimer = 3;
                    this.flagTextReady = true;
                    this.animFrame2 = 0;
                  }
                }
                if (this.shopItems[this.cursorRow + this.burstCount] == 40 && this.bombCount2 == 0) {
                  Screen.playSound(28);
                  autoSpend();
                  this.bombCount2 = 1;
                  this.flagFinal = true; }
                if (this.shopItems[this.cursorRow + this.burstCount] == 42) {
                  Screen.playSound(24);
                  this.bombCount2 = 0;
                  // ammoCount gates popHistory. The refund mirrors the purchase: it takes back the
                  // units, the price and one stock, and lowers the packed inventory quantity.
                  if (ammoCount > 0) {
                    byte top = popHistory();
                    int offY = 10;
                    if (top <= 9) {
                      if (top >= 7) { offY = 5; } else
                      if (top >= 4) { offY = 8; } }
                    else
                    {
                      offY = 1;
                    }
                    (this.itemCounts2)[top] -= offY;
                    this.counter += this.bulletFlags[top];
                    this.audioBuffer[top - 1] = (byte)(this.audioBuffer[top - 1] + 1);
                    short idx = 0;
                    while (this.inventory[idx] % 256 != top) idx++;
                    this.inventory[idx] -= 256 * offY;
                    // A packed value under 256 means the quantity is zero, so the size shrinks by
                    // one.
                    if (this.inventory[idx] < 256) { this.inventorySize = (short)(this.inventorySize - 1); }
                    this.blinkTimer = 3;
                  }
                }
                // Owning item 11 or 12 empties the stock of item 10 before screen 96 opens.
                if (this.shopItems[this.cursorRow + this.burstCount] == 44 && this.bombCount3 > 0)
                {
                  if ((this.itemCounts2)[11] > 0 || (this.itemCounts2)[12] > 0)
                  (this.itemCounts2)[10] = 0;
                  setScreen(96);
                } 
              }
              if (!isAvailable(25) && !isAvailable(30) && !isAvailable(52) && !isAvailable(51) && !isAvailable(35) && !isAvailable(80)) {
                this.blinkTimer = 0;
                this.enemyHealth = 0;
              }
              break;
            case 49:
              if (isAvailable(65) || isAvailable(80)) {
                // The first press settles the results and sets finished. The next press leaves,
                // and above level 30 it saves and returns to screen 0.
                if (this.finished) {
                  if (this.endDir < 0) { setScreen(80); }
                  else {
                    if (this.currentLevel <= 30) { setScreen(80); }
                    else {
                      saveProgress();
                      Screen.stopMusic();
                      this.displayMode = -1;
                      Screen.playSound(1);
                      Screen.stack.removeAllElements();
                      Screen.openScreen(0);
                      Screen.refresh();
                    }
                  }
                }
                else {
                  this.bridgeLength = 0;
                  this.finished = true;
                  // endX is paid out of endScore, and any shortfall is added to deathCount3. endX
                  // 30 against endScore 20 leaves endScore 0 and adds 10.
                  if (this.endX > 0) {
                    short paid = this.endX;
                    this.endX -= paid;
                    this.endScore -= paid;
                    if (this.endScore < 0) {
                      this.deathCount3 -= this.endScore;
                      this.endScore = 0;
                    }
                  }
                  // Only levels below 30 add the per-level bonus fontData[level - 1][43] * 10.
                  if (this.currentLevel < 30 && this.deathCount3 >= 0 && this.endScore <= 0) {
                    this.deathCount3 = (short)(this.deathCount3 + (short)(this.fontData[this.currentLevel - 1][43] * 10)); }
                  if (this.deathCount3 < 0) this.deathCount3 = 0;
                }
              }
              break;
            case 65:
              if (isAvailable(51)) {
                bonusMultiplier--;
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < -8) bonusMultiplier = -8;
                setScroll(menuText, 0, bonusMultiplier); } else
              if (isAvailable(52)) {
                bonusMultiplier++;
                if (bonusMultiplier < 0) bonusMultiplier++;
                if (bonusMultiplier > 8) bonusMultiplier = 8;
                setScroll(menuText, 0, bonusMultiplier); }
              else if (menuText != null) {
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < 0) bonusMultiplier++;
                setScroll(menuText, 0, bonusMultiplier);
              }
              if (isAvailable(35)) setScreen(17);
              if (isAvailable(80)) setScreen(17);
              break;
            case 70:
              if (isAvailable(51)) {
                bonusMultiplier--;
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < -8) bonusMultiplier = -8;
                setScroll(menuText, 0, bonusMultiplier); } else
              if (isAvailable(52)) {
                bonusMultiplier++;
                if (bonusMultiplier < 0) bonusMultiplier++;
                if (bonusMultiplier > 8) bonusMultiplier = 8;
                setScroll(menuText, 0, bonusMultiplier); }
              else if (menuText != null) {
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < 0) bonusMultiplier++;
                setScroll(menuText, 0, bonusMultiplier);
              }
              if (isAvailable(35)) setScreen(48);
              if (isAvailable(80)) setScreen(48);
              break;
            case 81:
              if (isAvailable(51)) {
                bonusMultiplier--;
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < -8) bonusMultiplier = -8;
                setScroll(menuText, 0, bonusMultiplier); } else
              if (isAvailable(52)) {
                bonusMultiplier++;
                if (bonusMultiplier < 0) bonusMultiplier++;
                if (bonusMultiplier > 8) bonusMultiplier = 8;
                setScroll(menuText, 0, bonusMultiplier); }
              else if (menuText != null) {
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < 0) bonusMultiplier++;
                setScroll(menuText, 0, bonusMultiplier);
              }
              if (isAvailable(35) || isAvailable(80)) {
                if (!flagDemo) {
                  setScreen(32);
                } else {
                  // In demo mode each press advances pauseIndex, and reaching hintIndex ends at
                  // screen 0.
                  this.pauseIndex = (byte)(this.pauseIndex + 1);
                  if (this.pauseIndex == this.hintIndex) {
                    Screen.stopMusic();
                    this.displayMode = -1;
                    Screen.playSound(1);
                    Screen.stack.removeAllElements();
                    Screen.openScreen(0);
                    Screen.refresh();
                  }
                  else {
                    setScreen(80);
                  }
                }
              }
              break;
            case 97:
              if (isAvailable(51)) {
                bonusMultiplier--;
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < -8) bonusMultiplier = -8;
                setScroll(cachedObjects, 0, bonusMultiplier); } else
              if (isAvailable(52)) {
                bonusMultiplier++;
                if (bonusMultiplier < 0) bonusMultiplier++;
                if (bonusMultiplier > 8) bonusMultiplier = 8;
                setScroll(cachedObjects, 0, bonusMultiplier); }
              else if (cachedObjects != null) {
                if (bonusMultiplier > 0) bonusMultiplier--;
                if (bonusMultiplier < 0) bonusMultiplier++;
                setScroll(cachedObjects, 0, bonusMultiplier);
              }
              if (isAvailable(25) && this.blinkTimer == 0 && !this.isTutorialOpen) {
                if (this.cursorRow + this.burstCount > 0) {
                  bonusMultiplier = 0;
                  if (this.cursorRow > 0) { this.cursorRow = (short)(this.cursorRow - 1); } else
                  this.burstCount = (short)(this.burstCount - 1);
                  if (this.enemyHealth == 0) { this.blinkTimer = 6; }
                  else
                  this.blinkTimer = 2;
                  this.enemyHealth = (short)(this.enemyHealth + 1);
                } else {
                  this.blinkTimer = 4;
                  this.cursorRow = (short)(this.flashTimer2 - 1);
                  if (this.cursorRow > this.maxCount - 1) {
                    short span = (short)(this.cursorRow - (this.maxCount - 1));
                    this.cursorRow = (short)(this.cursorRow - span);
                    this.burstCount = span;
                  } else {
                    this.burstCount = 0;
                  }
                }
              }
              if (isAvailable(30) && this.blinkTimer == 0 && !this.isTutorialOpen) {
                if (this.cursorRow + this.burstCount < this.flashTimer2 - 1) {
                  bonusMultiplier = 0;
                  if (this.cursorRow < this.maxCount - 1) { this.cursorRow = (short)(this.cursorRow + 1); } else
                  this.burstCount = (short)(this.burstCount + 1);
                  if (this.enemyHealth == 0) { this.blinkTimer = 6; }
                  else
                  this.blinkTimer = 2;
                  this.enemyHealth = (short)(this.enemyHealth + 1);
                } else {
                  this.blinkTimer = 4;
                  this.cursorRow = 0;
                  this.burstCount = 0;
                }
              }
              if ((isAvailable(35) || isAvailable(80)) && this.isTutorialOpen) {
                this.blinkTimer = 3;
                this.isTutorialOpen = false;
                this.flagTextReady = true;
                this.animFrame2 = 0;
                bonusMultiplier = 0; }
              if ((isAvailable(35) || (isAvailable(80) && this.shopItems[this.cursorRow + this.burstCount] == 44)) && this.blinkTimer == 0 && !this.isTutorialOpen) {
                // Armor prices come from bulletFlags[21..25] scaled by the level code plus one. A
                // base of 50 at level code 2 costs 150.
                if (this.shopItems[this.cursorRow + this.burstCount] >= 30 && this.shopItems[this.cursorRow + this.burstCount] <= 34 && this.counter >= this.bulletFlags[this.shopItems[this.cursorRow + this.burstCount] - 30 + 21] * (mapLevelCode(this.armorTier) + 1)) {
                  int offY = 0;
                  if (this.shopItems[this.cursorRow + this.burstCount] == 30) offY = 1;
                  if (this.shopItems[this.cursorRow + this.burstCount] == 31) offY = 8;
                  if (this.shopItems[this.cursorRow + this.burstCount] == 32) offY = 4;
                  if (this.shopItems[this.cursorRow + this.burstCount] == 33) offY = 16;
                  if (this.shopItems[this.cursorRow + this.burstCount] == 34) offY = 2;
                  // Each armor id owns one bit of ownedFlags: 30 is 1, 34 is 2, 32 is 4, 31 is 8
                  // and 33 is 16. All five together make 31. A bit already set blocks a second
                  // purchase.
                  if ((this.ownedFlags & offY) == 0) {
                    Screen.playSound(29);
                    pushHistory((byte)this.shopItems[this.cursorRow + this.burstCount]);
                    this.counter -= this.bulletFlags[this.shopItems[this.cursorRow + this.burstCount] - 30 + 21] * (mapLevelCode(this.armorTier) + 1);
                    this.ownedFlags |= offY;
                    this.blinkTimer = 3;
                    this.flagTextReady = true;
                    this.animFrame2 = 0;
                  }
                }
                if (this.shopItems[this.cursorRow + this.burstCount] == 42 && ammoCount > 0) {
                  int offY = 0;
                  byte top;
                  if ((top = popHistory()) == 30) offY = 1;
                  if (top == 31) offY = 8;
                  if (top == 32) offY = 4;
                  if (top == 33) offY = 16;
                  if (top == 34) offY = 2;
                  Screen.playSound(24);
                  // The refund uses the same armorTier as the purchase. An upgrade in between
                  // would change the amount.
                  this.counter += this.bulletFlags[top - 30 + 21] * (mapLevelCode(this.armorTier) + 1);
                  this.ownedFlags -= offY;
                  this.blinkTimer = 3;
                }
                // An upgrade needs all five pieces and isBossDefeated still false. It clears the
                // pieces and ammoCount, and ammoCount gates the undo branch above.
                if (this.shopItems[this.cursorRow + this.burstCount] == 43 && this.ownedFlags == 31 && !this.isBossDefeated && this.counter >= this.bulletFlags[26] * (mapLevelCode(this.armorTier) + 1)) {
                  this.counter -= (short)(this.bulletFlags[26] * (mapLevelCode(this.armorTier) + 1));
                  this.ownedFlags = 0;
                  ammoCount = 0;
                  // armorTier goes through mapLevelCode, is raised by one, and comes back through
                  // mapLevelCodeReverse.
                  this.armorTier = (short)mapLevelCodeReverse((short)(byte)(mapLevelCode(this.armorTier) + 1));
                  this.blinkTimer = 3;
                  this.isBossDefeated = true;
                  Screen.playSound(26);
                  Screen.playSound(11);
                  this.flagTextReady = true;
                  this.animFrame2 = 0; }
                if (this.shopItems[this.cursorRow + this.burstCount] == 44)
                  setScreen(64); } 
              if (!isAvailable(25) && !isAvailable(30) && !isAvailable(52) && !isAvailable(51) && !isAvailable(35) && !isAvailable(80)) {
                this.blinkTimer = 0;
                this.enemyHealth = 0; } break;
            default:
              break;
            }
          }
        }
      } 
    }  updateKeyStates();
  } }
