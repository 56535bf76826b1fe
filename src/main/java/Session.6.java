import javax.microedition.lcdui.Canvas;

public final class Session extends Canvas implements Runnable {

  public long frameTime;
  public Thread gameThread= null;
  public static int screenWidth= 0;
  public static int[] pixelBuffer;
  public static int[] counts;
  public static long currentTime= 0L;
  public static byte[] keyBuffer= new byte[22];
  public short[] objectY= new short[30];
  public static short difficulty4;
  public static short fadeAlpha;
  public static short cellWidth;
  public static short worldWidth;
  public static short yOffset;
  public static short scaleDivisor= 2;
  public static short scaleFactor= 2;
  public static short bonusCount2= 0;
  public static short[][] collisionMap;
  public static short enemyCount= 70;
  public static short[][] enemies;
  public static short[][] enemyTemplates;
  public static short[][] itemGrid;
  public static short[][] explosions;
  public static short[][] effects;
  public static int camXLast;
  public static int flagB;
  public static byte bestLevel2;
  public static short bonusFlags;
  public static short bonusThreshold;
  public static short bonusHits;
  public static short moveSpeed= 75;
  public static short tileCount= 70;
  public static byte currentItem=1;
  public static short[] itemCounts2;
  public static short[][] bullets;
  public static short defaultItem=1;
  public static byte attackPhase2=0;
  public static short camX= 0;
  public static byte fontIndex=0;
  public static byte colorIndex=0;
  public static short[][] colorTable;
  public static short comboWindow= 50;
  public static short[] dialogIndices;
  public static short dialogId;
  public static byte[] gridCells;
  public static short attackRange;
  public static short[] bulletFlags;
  public static short exitY= 0;
  public static short deathCount;

  public static final void spawnEnemy(boolean avoidOverlap) {
    short slot;
    // Stops one short of the end so the index stays in range; if that last slot is also busy,
    // nothing spawns.
    for (slot= 0; enemies[slot][4] != 0 && slot < enemyCount - 1; slot++);
    if (enemies[slot][4] == 0) {
      short roll= (short) HG.randomInt(100);
      short template;
      // Column 11 holds cumulative thresholds, so roll 0..99 picks the first template whose value
      // is at least the roll; the last template's value must reach 99.
      for (template= 0; enemyTemplates[template][11] < roll; template++);
      // Counts hits only when bits 4-6 of bonusFlags equal 1; on exactly the threshold hit, the
      // low nibble forces the template.
      if ((bonusFlags & 0x70) == 16) {
        bonusHits++;
        if (bonusHits == bonusThreshold) {
          template= (short) (bonusFlags & 0xf);
        }
      }
      enemies[slot][2]= 0;
      enemies[slot][3]= 0;
      enemies[slot][4]= template;
      enemies[slot][7]= (short) HG.randomInt(4);
      if (HG.randomInt(100) < moveSpeed) { // movable
        short startY= (short) HG.randomInt(fadeAlpha);
        short x, dx;
        // Shifts x by one world width to within half a world of camX, e.g. worldWidth 1000, camX
        // 100, roll 800: dx 700 > 500, so x becomes -200.
        if ((dx= (short) ((x= (short) HG.randomInt(worldWidth)) - camX)) > worldWidth / 2) {
          x-= worldWidth;
        }
        if (dx < -worldWidth / 2) {
          x+= worldWidth;
        }
        // With avoidOverlap, rerolls while x falls strictly inside the visible span
        // camX..camX+screenWidth.
        while ((x > camX && x < camX + screenWidth && avoidOverlap)) {
          short nextDx;
          if ((nextDx= (short) ((x= (short) HG.randomInt(worldWidth)) - camX)) > worldWidth / 2) {
            x-= worldWidth;
          }
          if (nextDx < -worldWidth / 2) {
            x+= worldWidth;
          }
        }
        enemies[slot][0]= x;
        enemies[slot][1]= startY;
        enemies[slot][5]= (short) HG.randomBetween(enemyTemplates[template][6], enemyTemplates[template][7]);
        if (HG.randomInt(2) == 0) {
          enemies[slot][5]*= -1;
        }
        enemies[slot][6]= (short) HG.randomInt(enemyTemplates[template][7] / 2);
        if (HG.randomInt(2) == 0) {
          enemies[slot][6]*= -1;
        }
        enemies[slot][8]= 0;
        enemies[slot][9]= 0;
      } else { // !movable
        short startX;
        // Wraps through the grid with the modulo; at least one cell of type 12 or 13 must exist or
        // this never ends.
        for (startX= (short) HG.randomInt(tileCount); (gridCells[startX % tileCount] & 0xf) != 12 && (gridCells[startX % tileCount] & 0xf) != 13; startX++); // scan from a random cell to one of type 12 or 13
        short column= (short) (startX % tileCount);
        enemies[slot][0]= (short) (column * cellWidth + 0);
        // Reads column 5 of the template's 10-short spriteInfo record, records starting at 103 for
        // template 1.
        enemies[slot][1]= (short) (fadeAlpha - HG.spriteInfo[(103 + template - 1) * 10 + 5]);
        enemies[slot][5]= 0;
        enemies[slot][6]= 0;
        enemies[slot][8]= 1;
        // Gives 300..899.
        enemies[slot][9]= (short) (300 + HG.randomInt(600));
      }
    }
  }

  public static final void initEffects() {
    effects= new short[100][6];
  }

  public static final void updateEffects() {
    for (short idx= 0; idx < 100; idx++) {
      // [3] climbs by one per tick up to [4], then [4] is cleared and [3] drops by one every 8
      // ticks until 0 frees the slot.
      if (effects[idx][3] > 0) {
        effects[idx][5]--;
        if (effects[idx][5] <= 0) {
          if (effects[idx][3] < effects[idx][4]) {
            effects[idx][3]++;
            if (effects[idx][3] >= effects[idx][4]) {
              effects[idx][4]= 0;
              effects[idx][5]= 8;
            } else {
              effects[idx][5]= 1;
            }
          } else {
            effects[idx][3]--;
            effects[idx][5]= 8;
          }
        }
        // [1] is a fraction in hundredths carried into [0], e.g. [1] 80 plus speed 50 at scale 2/2
        // gives 130, so [0] rises by one and [1] keeps 30.
        effects[idx][1]+= (effects[idx][2] * scaleFactor / scaleDivisor);
        while (effects[idx][1] >= 100) {
          effects[idx][1]-= 100;
          effects[idx][0]++;
        }
        while (effects[idx][1] <= -100) {
          effects[idx][1]+= 100;
          effects[idx][0]--;
        }
      }
    }
  }

  public static final void addEffect(short x, short speed, short kind) {
    short idx;
    // Stops at 99 to stay in range; with all 100 slots busy, the effect is dropped.
    for (idx= 0; idx < 99 && effects[idx][3] > 0; idx++);
    if (effects[idx][3] == 0) {
      effects[idx][0]= x;
      effects[idx][2]= speed;
      effects[idx][3]= 1;
      effects[idx][4]= kind;
      effects[idx][5]= 1;
    }
  }


  public static final void initBullets() {
    bullets= new short[25][9];
    bulletFlags= new short[25];
  }

  public static final void initWeapons() {
    colorTable= new short[8][3];
    dialogIndices= new short[20];
    initWeaponTable();
  }

  public static final void initWeaponTable() {
    for (short i= 0; i < 8; i++) {
      colorTable[i][0]= 0;
    }
    for (short i= 0; i < 20; i++) {
      dialogIndices[i]= 0;
    }
    colorTable[0][1]= 2;
    // Column 2 scales with dialogId as it is when this runs, so dialogId must be set first.
    colorTable[0][2]= (short) (1 * dialogId);
    colorTable[1][1]= 4;
    colorTable[1][2]= (short) (3 * dialogId);
    colorTable[2][1]= 7;
    colorTable[2][2]= (short) (5 * dialogId);
    colorTable[3][1]= 10;
    colorTable[3][2]= (short) (8 * dialogId);
    colorTable[4][1]= 2;
    colorTable[4][2]= (short) (5 * dialogId);
    colorTable[5][1]= 3;
    colorTable[5][2]= (short) (7 * dialogId);
    colorTable[6][1]= 4;
    colorTable[6][2]= (short) (10 * dialogId);
    colorTable[7][1]= 5;
    colorTable[7][2]= (short) (15 * dialogId);
  }

  public static final void setStage(short stage) {
    // Stages below the current fontIndex are ignored, except stages 0..2.
    if (stage >= fontIndex || stage < 3) {
      if (fontIndex >= 6 && stage <= 2) {
        if (fontIndex > 6) {
          fontIndex--;
        } else {
          fontIndex= 3;
        }
        colorIndex= 5;
      } else {
        fontIndex= (byte) stage;
        if (fontIndex <= 2) {
          colorIndex= 10;
        }
        if (fontIndex == 3) {
          colorIndex= 20;
        }
        if (fontIndex == 4) {
          colorIndex= 10;
        }
        if (fontIndex == 5) {
          colorIndex= 20;
        }
        if (fontIndex >= 6) {
          // The byte cast wraps comboWindow values above 127.
          colorIndex= (byte) comboWindow;
        }
      }
      if (attackRange > 0) {
        colorIndex/= 2;
      }
    }
  }

  public static final void initExplosions() {
    explosions= new short[10][2];
  }

  public static final void updateExplosions() {
    for (short idx= 0; idx < 10; idx++) {
      if (explosions[idx][1] != 0) {
        // Counts 1..4 and then frees the slot.
        explosions[idx][1]++;
        if (explosions[idx][1] > 4) {
          explosions[idx][1]= 0;
        }
      }
    }
  }

  public static final void addExplosion(short value) {
    short idx;
    for (idx= 0; explosions[idx][1] != 0 && idx < 9; idx++);
    if (explosions[idx][1] == 0) {
      explosions[idx][1]= 1;
      explosions[idx][0]= value;
    }
  }

  public static final void initHand() {
    itemCounts2= new short[21];
    defaultItem= 0;
    currentItem= 0;
  }

  public static final void sortHand() {
    short first;
    // No bound: at least one count must be nonzero.
    for (first= 0; itemCounts2[first] == 0; first++);
    currentItem= (byte) first;
    short second;
    for (second= 0; itemCounts2[second] == 0 && second <= 9; second++);
    if (second <= 9) {
      defaultItem= second;
    }
  }

  // steps forward to the next held index, wrapping 9 -> 13, 20 -> 10 and 12 -> 1
  public static final byte nextTile(byte from) {
    byte tile= from;
    short count= 0;
    for (short i= 1; i < 21; i++) {
      if (itemCounts2[i] > 0) {
        count++;
      }
    }
    if (count > 1) {
      while (itemCounts2[tile % 21] <= 0 || tile == from) {
        if (++tile % 21 == 10) {
          tile= 13;
        } else if (tile % 21 == 13) {
          tile= 1;
        } else if (tile % 21 == 0) {
          tile= 10;
        }
      }
      return (byte) (tile % 21);
    } else {
      return tile;
    }
  }

  public static final byte previousTile(byte from) {
    // Adding 21 keeps the decrement above zero during the first wrap; the steps mirror nextTile,
    // 13 -> 9, 10 -> 20 and 1 -> 12.
    byte tile= (byte) (from + 21);
    short count= 0;
    byte result;
    for (short i= 1; i < 21; i++) {
      if (itemCounts2[i] > 0) {
        count++;
      }
    }
    if (count > 1) {
      while (itemCounts2[tile % 21] <= 0 || tile == from + 21) {
        if (--tile % 21 == 20) {
          tile= 12;
        } else if (tile % 21 == 9) {
          tile= 20;
        } else {
          if (tile % 21 == 12) {
            tile= 9;
          }
        }
      }
    }
    result= (byte) (tile % 21);
    return result;
  }

  public static final byte firstTileIndex() {
    byte index;
    // Falls back to 10..12 only when 1..9 hold nothing; with nothing held there either, 13 is
    // returned.
    for (index= 1; itemCounts2[index] <= 0 && index < 10; index++);
    if (index > 9) {
      for (index= 10; itemCounts2[index] <= 0 && index <= 12; index++);
      defaultItem= index;
    }
    return index;
  }

  public static final boolean isAllHonors() {
    boolean all= true;
    for (short i= 1; i < 21; i++) {
      // True when every held index is 10..14 or 16, including an empty hand.
      if (itemCounts2[i] > 0 && ((i < 10 || i > 12) && i != 13 && i != 14 && i != 16)) {
        all= false;
      }
    }
    return all;
  }

  public static final byte nextTileSteps(byte from, byte steps) {
    byte tile= from;
    for (byte step= 0; step < steps; step++) {
      tile= nextTile(tile);
    }
    return tile;
  }

  public static final void copyFromSprite(short sprite) {
    bullets[0][0]= enemies[sprite][0];
    bullets[0][1]= (short) (enemies[sprite][1] + difficulty4);
    bullets[0][2]= 0;
    bullets[0][3]= 0;
    bullets[0][4]= 1;
    bullets[0][5]= 2;
    bullets[0][6]= 1;
  }

  public static final void addBullet(byte kind, byte power, short startX, short startY) {
    byte slot;
    for (slot= 0; slot < 24 && bullets[slot][4] != 0; slot++);
    if (bullets[slot][4] == 0) {
      bullets[slot][0]= startX;
      bullets[slot][1]= startY;
      bullets[slot][2]= 0;
      bullets[slot][3]= 0;
      bullets[slot][4]= kind;
      bullets[slot][6]= 0;
      if (kind >= 1 && kind <= 3) {
        bullets[slot][5]= 30;
        // Either sign shortens the life by half the magnitude, e.g. power 10 or -10 both give 25.
        if (power > 0)
          bullets[slot][5]-= (power / 2);
        else
          bullets[slot][5]+= (power / 2);
      }
      if (kind >= 7 && kind <= 9) {
        // Stores slot + 1 so that 0 can mean no such bullet.
        attackPhase2= (byte) (slot + 1);
      }
      if (kind >= 4 && kind <= 9) {
        bullets[slot][5]= 80;
      }
      if (kind >= 1 && kind <= 9) {
        if (power > 0) {
          // Negative power mirrors these, e.g. power 10, exitY 5 gives [7] = 406, [8] = -100;
          // power -10 gives -406 and -100.
          bullets[slot][7]= (short) (300 + power * 10 + (short) (exitY * 12 / 10));
          bullets[slot][8]= (short) (-power * 400 / 20 + 100);
          bullets[slot][0]+= (7 * scaleFactor / scaleDivisor);
        } else {
          bullets[slot][7]= (short) (-300 + power * 10 + (short) (-exitY * 12 / 10));
          bullets[slot][8]= (short) (power * 400 / 20 + 100);
          bullets[slot][0]-= (3 * scaleFactor / scaleDivisor);
        }
      }
      if (kind == 13 || kind == 19 || kind == 18 || kind == 20 || kind == 16 || kind == 17) {
        bullets[slot][1]+= (5 * scaleFactor / scaleDivisor);
        if (kind == 13) {
          bullets[slot][5]= 300;
        }
        if (kind == 19) {
          bullets[slot][5]= 40;
        }
        if (kind == 16) {
          bullets[slot][5]= 100;
        }
        if (kind == 17) {
          bullets[slot][5]= 60;
        }
        if (kind == 18) {
          bullets[slot][5]= 80;
          // Power -99 lies outside the ±20 range below, so the random [7] and [8] set here are
          // kept.
          if (power == -99) {
            bullets[slot][5]= (short) (59 - HG.randomInt(6));
            bullets[slot][6]= 1;
            bullets[slot][7]= (short) (HG.randomInt(600) - 300);
            bullets[slot][8]= 120;
          }
        }
        if (kind == 20) {
          bullets[slot][5]= 100;
        }
        if (power > 0 && power <= 20) {
          bullets[slot][7]= (short) (exitY * 12 / 10);
          bullets[slot][8]= (short) (power * -250 / 20);
        } else if (power <= 0 && power >= -20) {
          bullets[slot][7]= (short) (-exitY * 12 / 10);
          bullets[slot][8]= (short) (power * 250 / 20);
        }
      }
    }
  }

  public static final void updateBullets() {
    for (byte idx= 0; idx < 25; idx++) {
      if (bullets[idx][4] != 0) {
        updateActor(idx);
      }
    }
  }
}
