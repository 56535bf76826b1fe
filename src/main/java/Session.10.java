import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Session extends Canvas implements Runnable {
    public long timeStamp;
    public Thread gameThread = null;
    public static int screenWidth = 0,
                      screenHeight = 0;
    public static int pixelBuffer[];
    public static byte keyBuffer[] = new byte[22];
    public static short groundY;
    public static short textY;
    public static short gapY;
    public static short modeFlags;
    public static short touchY;
    /**
     * Offsets throughout are written as n * scaleFactor / scaleDivisor, multiplied first so
     * integer division loses less. The divisor must be nonzero.
     */
    public static short scaleDivisor = 2;
    public static short scaleFactor = 2;
    public static short levelTimeLimit = 600;
    public static short timeLeft = 600;
    public static short enemyCount = 70;
    public static short barWidth2 = 50;
    public static short enemyTemplates[][];
    public static short pickupDelay = 0;
    public static int bonusTime;
    public static short bonusValue;
    public static short bonusFlags;
    public static short bonusThreshold;
    public static short blinkRate = 10;
    public static short initialSpeed = 0;
    public static short maxHealth = 100;
    public static short maxEnergy = 150;
    public static short energyRegen = 50;
    public static short moveSpeed = 75;
    public static short dangerLevel = 25;
    public static short itemSpawnRate = 50;
    public static short brightness = 2;
    public static short fpsCap = 50;
    public static short baseSpeed = 5;
    public static short lineCount = 10;
    public static short hintCount = 5;
    public static short hintTimer = 10;
    public static short flashCount = 7;
    public static short lastStage = 5;
    public static short buildCost = 20;
    public static short dropRate = 200;
    public static short bulletSpeed = 40;
    public static short hitRange = 5;
    public static short bonusMul = 5;
    public static short dustRate = 25;
    public static short itemOffsetY = 25;
    public static short itemSpacing = 25;
    public static short maxHealth2 = 1000;
    public static short bonusTarget = 9000;
    public static short botCount = 2;
    public static short columnCount = 4;
    public static short cooldownA = 100;
    public static short cooldownB = 100;
    public static short columns = 15;
    public static short tileCount = 70;
    public static short dialogId;
    public static boolean canBlockLeft;
    public static boolean bossActive;
    public static boolean falling;
    public static boolean flagPaid;
    public static boolean ducking;
    public static boolean climbing;
    public static boolean flagRedraw;
    public static short cameraLerp;
    public static short clickX;
    public static short chainFlag;
    public static boolean flagDrag;
    public static boolean flagHint;
    public static boolean cellVisible[];
    public static byte audioBuffer[];
    public static short shopItems[];
    public static short flashTimer2;
    public static byte ammoCount = 0;
    public static byte bombCount3;
    public static short maxBonus = 3000;
    public static boolean flagReturn = false;
    public static short ownedFlags = 0;
    public static short dashTimer = 0;
    public static byte startRow;
    public static short maxCount;
    public static boolean isWaveActive;
    public static short bombCount2;
    public static Object cachedObjects[];
    public static int objectCount;
    public static int panelWidth2;
    public static int colOffset;
    public static int panelY;
    public static byte fontData[][] = (byte[][]) null;



    public static final void drawTopBar(Graphics g)
    {
        short y = (short) (screenHeight - Screen.constants[1395]);
        Screen.drawSprite(g, 0, y, 139, 16699);
        // This is the count of middle tiles, rounded up so the gap between the caps is covered.
        // For example, width 240, cap 20 and tile 30 give 7 tiles spanning 210 pixels. startX is
        // then 15, so the row overhangs each cap by 5 pixels and stays centred.
        short temp = (short) ((screenWidth - Screen.constants[1394] * 2 - 1) / Screen.constants[1384] + 1);
        short startX = (short) ((screenWidth - Screen.constants[1394] * 2 - temp * Screen.constants[1384]) / 2 + Screen.constants[1394]);
        for(short i = 0; i < temp; i++)
            Screen.drawSprite(g, startX + i * Screen.constants[1384], y, 138, 0);

        Screen.drawSprite(g, screenWidth - Screen.constants[1394], y, 139, 16700);
    }

    public static final void drawLeftMarker(Graphics g)
    {
        short x = 0,
              y = (short) (screenHeight - Screen.constants[25]);
        Screen.drawSprite(g, x + 2, y - 1, 2, 0);
    }

    public static final void drawRightMarker(Graphics g)
    {
        short x = (short) (screenWidth - 1 - Screen.constants[24]),
              y = (short) (screenHeight - Screen.constants[25]);
        Screen.drawSprite(g, x, y, 2, 2);
    }

    public static final void drawWallRow(Graphics g, short y1, short y2)
    {
        short tempH = (short) (y2 - y1);
        short size = Screen.constants[1305];
        // This is the span between the side pieces plus 10 scaled pixels. xCount counts one extra
        // column for the partial remainder, and that column is dropped when the span divides
        // evenly.
        short xSetcion = (short) (screenWidth - Screen.constants[1334] * 2 + 10 * scaleFactor / scaleDivisor);
        short xCount = (short) (xSetcion / size + 1);
        short lastDX = (short) (xSetcion % size);
        short x1 = (short) (11 * scaleFactor / scaleDivisor);
        short sectionCount = (short) (tempH / size);
        if(tempH % size != 0)
            sectionCount++;

        if(lastDX == 0)
            xCount--;

        // Branch order matters. With two columns, xCount / 2 is the last column, so it gets the
        // centre piece instead of the end cap.
        for(short x = 0; x < xCount; x++)
        {
            if(x == 0) {
                Screen.drawSprite(g, x1, y1, 131, 0);
            } else if(x == xCount / 2) {
                Screen.drawSprite(g, x1 + size * x, y1, 132, 2);
            } else if(x == xCount / 2 + 1) {
                Screen.drawSprite(g, x1 + size * x, y1, 132, 3);
            } else if(x == xCount - 1) {
                // The last column is pulled left by the unused part of a tile, so its right edge
                // lands exactly on the span end.
                Screen.drawSprite(g, x1 - (size - lastDX) + size * x, y1, 131, 1);
            } else {
                Screen.drawSprite(g, x1 + size * x, y1, 132, x % 2);
            }
        }

        // Row 0 is the top edge. Row 1 uses the 131 frames 16 and 17, and deeper rows use sprite
        // 130. sectionCount is rounded up, so the wall can extend past y2.
        for(short y = 1; y < sectionCount; y++)
        {
            for(short x = 0; x < xCount; x++)
            {
                if(x == 0) {
                    if(y > 1) {
                        Screen.drawSprite(g, x1 + x * size, y1 + y * size, 130, 0);
                    } else {
                        Screen.drawSprite(g, x1 + x * size, y1 + y * size, 131, 16);
                    }
                    continue;
                }
                if(x == xCount - 1) {
                    if(y > 1) {
                        Screen.drawSprite(g, x1 - (size - lastDX) + x * size, y1 + y * size, 130, 2);
                    } else {
                        Screen.drawSprite(g, x1 - (size - lastDX) + x * size, y1 + y * size, 131, 17);
                    }
                } else {
                    Screen.drawSprite(g, x1 + x * size, y1 + y * size, 130, 1);
                }
            }

        }

        Screen.drawSprite(g, 0, y2 - Screen.constants[1335], 133, 16696);
        Screen.drawSprite(g, screenWidth - Screen.constants[1334], y2 - Screen.constants[1335], 133, 16695);
    }

    public static final void drawItemRow(Graphics g, short y, short position, short highlightIndex) {
        short offsetX = 0;

        if (isWaveActive) {
            if (position > 0) {
                Screen.drawSprite(g, 1, y + 4 * scaleFactor / scaleDivisor, 142, 2);
            }
            offsetX += Screen.constants[1424];
            offsetX += (screenWidth - Screen.constants[1424] * 2 - maxCount * Screen.constants[984]) / 2;
        }

        Screen.drawSprite(g, offsetX + highlightIndex * Screen.constants[984], y, 98, 1);

        short iconSpacing = 0;

        // This reads shopItems[position] through shopItems[position + maxCount - 1], so the array
        // must reach that far.
        for (short i = 0; i < maxCount; i++) {
            short itemId = shopItems[position + i];

            if (itemId > 0 && itemId < 21) {
                if ((audioBuffer[itemId - 1] & 0x1F) <= 0) {
                    Screen.drawSprite(g, iconSpacing + offsetX, y, 98, 0);
                }

                // frame column from id % 5, row from id / 5
                Screen.drawSprite(
                        g,
                        iconSpacing + offsetX + scaleFactor / scaleDivisor,
                        y + scaleFactor / scaleDivisor,
                        47,
                        0
                                | (itemId - 0 - 1) % 5  << 0
                                | (itemId - 0 - 1) / 5  << 4
                );
            }

            if (itemId >= 30 && itemId < 35) {
                // Each id from 30 to 34 maps to one ownedFlags bit: 30 to bit 0, 34 to bit 1, 32
                // to bit 2, 31 to bit 3, and 33 to bit 4. The dimmed backdrop marks an owned one.
                boolean isUsed =
                        (itemId == 30 && (ownedFlags & 0x1) == 1)
                                || (itemId == 34 && (ownedFlags & 0x2) == 2)
                                || (itemId == 32 && (ownedFlags & 0x4) == 4)
                                || (itemId == 31 && (ownedFlags & 0x8) == 8)
                                || (itemId == 33 && (ownedFlags & 0x10) == 16);

                if (isUsed) {
                    Screen.drawSprite(g, iconSpacing + offsetX, y, 98, 0);
                }

                Screen.drawSprite(
                        g,
                        iconSpacing + offsetX + scaleFactor / scaleDivisor,
                        y + scaleFactor / scaleDivisor,
                        101,
                        0 | (itemId - 30) << 0
                );
            }

            // The condition is inverted here: the backdrop is drawn when the condition is false.
            // Id 43 counts as set only when all five owned bits are present.
            if (itemId >= 40 && itemId <= 44) {
                boolean isUsed =
                        (itemId == 44 && bombCount3 > 0)
                                || (itemId == 42 && ammoCount > 0)
                                || (itemId == 43 && (ownedFlags & 0x1F) == 31)
                                || (itemId == 40 && bombCount2 == 0);

                if (!isUsed) {
                    Screen.drawSprite(g, iconSpacing + offsetX, y, 98, 0);
                }

                Screen.drawSprite(
                        g,
                        iconSpacing + offsetX + scaleFactor / scaleDivisor,
                        y + scaleFactor / scaleDivisor,
                        101,
                        0 | 16 | (itemId - 40) << 0
                );
            }

            iconSpacing += Screen.constants[984];
        }

        // The highlight frame is drawn both before and after the icons, so it shows under and over
        // them.
        Screen.drawSprite(g, offsetX + highlightIndex * Screen.constants[984], y, 98, 1);

        // The right arrow appears only while items remain past the visible window, that is, while
        // position + maxCount is less than flashTimer2.
        if (!isWaveActive || position >= flashTimer2 - maxCount) {
            return;
        }

        Screen.drawSprite(g, screenWidth - Screen.constants[1424] - 1, y + 4 * scaleFactor / scaleDivisor, 142, 3);
    }

    public static final void drawTiledArea(Graphics g, short xStart, short yStart, short xEnd, short yEnd)
    {
        short xSection = (short) (xEnd - xStart);
        short ySection = (short) (yEnd - yStart);
        short lastDX = (short) (xSection % Screen.constants[994]);
        short lastDY = (short) (ySection % Screen.constants[995]);
        short xCount = (short) (xSection / Screen.constants[994]);
        short yCount = (short) (ySection / Screen.constants[995]);

        if(lastDX != 0)
            xCount++;
        else
            lastDX = Screen.constants[994];

        if(lastDY != 0)
            yCount++;
        else
            lastDY = Screen.constants[995];

        short y = yStart;
        for(short _y = 0; _y < yCount; _y++)
        {
            short x = xStart;
            for(short _x = 0; _x < xCount; _x++)
            {
                // low bits pick the column piece, +16/+32 pick the row piece
                short index = 0;

                // A single column or row gets the last piece, because the second test overrides
                // the first.
                if(_x > 0 && _x < xCount - 1)
                    index = 1;
                if(_x == xCount - 1)
                    index = 2;

                if(_y > 0 && _y < yCount - 1)
                    index += 16;
                if(_y == yCount - 1)
                    index += 32;

                Screen.drawSprite(g, x, y, 99, index);

                // Only the second step uses the partial size, so the short tile sits second and
                // the rest stay on full steps. For example, width 50 with 16-pixel tiles draws at
                // 0, 16, 18 and 34, and the last tile ends at 50.
                if(_x != 1)
                    x += Screen.constants[994];
                else
                    x += lastDX;
            }

            if(_y != 1)
                y += Screen.constants[995];
            else
                y += lastDY;
        }

    }

    public static final void drawSkyline(Graphics g, short screenX, short screenY)
    {
        int x = screenX - Screen.constants[1214];
        Screen.drawSprite(g, x, screenY - Screen.constants[1215], 121, 0);
        // The step comes before each draw, so tiles run leftward from one width before the start.
        // The last tile drawn has a negative x and covers the left edge.
        while(x >= 0)
        {
            x -= Screen.constants[1234];
            Screen.drawSprite(g, x, screenY - Screen.constants[1235], 123, 0);
        }

    }

    public static final void drawTerrain(Graphics g, short screenX, short screenY)
    {
        int y = screenY - Screen.constants[1235] + 6 * scaleFactor / scaleDivisor;
        int x = screenX - Screen.constants[1214] - 12 * scaleFactor / scaleDivisor;
        int index = 0;
        Screen.drawSprite(g, x, y - Screen.constants[1225], 122, index);
        int j = 0;
        for(; x >= 0; j++)
        {
            x -= Screen.constants[1244];
            // The pattern repeats as frame 0 twice, then frame 1.
            if(j % 3 < 2)
                Screen.drawSprite(g, x, y - Screen.constants[1245], 124, 0);
            else
                Screen.drawSprite(g, x, y - Screen.constants[1245], 124, 1);
        }

        // Each layer sits on top of the previous one by subtracting that layer's tile height.
        y = y - Screen.constants[1245];
        x = screenX - Screen.constants[1254] - 38 * scaleFactor / scaleDivisor;
        Screen.drawSprite(g, x, y - Screen.constants[1255], 125, 2);
        int k = 0;
        for(; x >= 0; k++)
        {
            x -= Screen.constants[1254];
            // Every fourth tile, starting with the first one drawn in the loop, uses frame 1.
            if(k % 4 == 0)
                Screen.drawSprite(g, x, y - Screen.constants[1255], 125, 1);
            else
                Screen.drawSprite(g, x, y - Screen.constants[1255], 125, 0);
        }

        y = y - Screen.constants[1255];
        x = screenX - Screen.constants[1224] - 35 * scaleFactor / scaleDivisor;
        Screen.drawSprite(g, x, y - Screen.constants[1225], 122, 0);
        int m = 0;
        for(; x >= 0; m++)
        {
            x -= Screen.constants[1244];
            if(m % 3 < 2)
                Screen.drawSprite(g, x, y - Screen.constants[1245], 124, 0);
            else
                Screen.drawSprite(g, x, y - Screen.constants[1245], 124, 1);
        }

    }

    public static final void drawPanel(Graphics g, short width)
    {
        // The tiled frame extends 2 scaled pixels beyond the panel on every side, and objectCount
        // serves as the panel height.
        drawTiledArea(g, (short) (colOffset - 2 * scaleFactor / scaleDivisor), (short) (panelY - 2 * scaleFactor / scaleDivisor), (short) (colOffset + panelWidth2 + 2 * scaleFactor / scaleDivisor), (short) (panelY + objectCount + 2 * scaleFactor / scaleDivisor));
        drawList(g, cachedObjects, colOffset, panelY, 20);
    }

    public static final void drawMenuOptions(Graphics g, short topOffset, short visibleCount)
    {
        short heightShift = 0;
        for(short y = 0; y < 3; y++)
        {
            boolean isCanceled = true;
            for(short x = 0; x < 3; x++)
            {
                boolean empth = false;
                if((ducking && x == 0 && y == 0) || (falling && x == 1 && y == 0) || (flagRedraw && x == 2 && y == 0) || (climbing && x == 0 && y == 1) || (bossActive && x == 1 && y == 1) || (flagPaid && x == 2 && y == 1) || (canBlockLeft && x == 1 && y == 2))
                    empth = true;
                if(empth)
                {
                    // cells not yet visible blink with the timer
                    if(cellVisible[x + y * 3 + 1] || timeLeft % 10 < 5 || visibleCount == 21)
                    {
                        int xx = screenWidth / 2 + (x - 1) * Screen.constants[764];
                        int yy = groundY + 8 * scaleFactor / scaleDivisor + y * Screen.constants[765] - heightShift;
                        Screen.drawSprite(g, xx, yy, 76, 0);
                        Screen.drawText(g, screenWidth / 2 + (x - 1) * Screen.constants[764], (groundY + 7 * scaleFactor / scaleDivisor) + y * Screen.constants[765] - heightShift, x + 1 + y * 3 + "", 99, 17, 77, 0, 0);
                    }
                    isCanceled = false;
                }
            }

            // A row with no enabled cell takes no space, and later rows move up by one row height.
            if(isCanceled)
                heightShift += Screen.constants[765];
        }

        if((topOffset == 7 || topOffset == 11 || topOffset == 12) && chainFlag > 0 && cameraLerp == 0)
            Screen.drawText(g, screenWidth / 2, textY + 2 * scaleFactor / scaleDivisor, chainFlag + "", 99, 1, 78, 0, 0);
        if(flagDrag)
            Screen.drawSprite(g, screenWidth / 2 - 50 * scaleFactor / scaleDivisor, gapY + (clickX - 47) * scaleFactor / scaleDivisor, 74, 0);
        if(flagHint)
            Screen.drawSprite(g, screenWidth / 2 + 50 * scaleFactor / scaleDivisor, gapY + (chainFlag - 47) * scaleFactor / scaleDivisor, 74, 0);
    }

    /**
     * Level numbers start at 1: level 1 reads row 0 of the table, and level 0 would index row -1
     * and throw. A row must hold at least 68 bytes.
     */
    public static final void loadLevel(byte levelIndex)
    {
        byte level = (byte) (levelIndex - 1);
        brightness = fontData[level][0];
        tileCount = (short) (fontData[level][1] + 50);
        columns = (short) (tileCount / 5);
        // Table bytes are signed, so each scaled field keeps the sign of its byte. The largest
        // byte, 127, times 100 is 12700, which still fits in a short.
        levelTimeLimit = (short) (fontData[level][2] * 100);
        // One byte packs two fields. The tens give the energy values and the units give blinkRate.
        // For example, byte 46 gives energyRegen 100, maxEnergy 140, blinkRate 6, and maxHealth
        // 120.
        energyRegen = (short) (fontData[level][3] / 10 * 25);
        maxEnergy = (short) (fontData[level][3] / 10 * 35);
        maxHealth = initialSpeed = (short) ((energyRegen + maxEnergy) / 2);
        blinkRate = (short) (fontData[level][3] % 10);
        maxBonus = (short) (fontData[level][4] * 100);
        bonusValue = (short) (fontData[level][5] * 50);
        bonusFlags = fontData[level][6];
        bonusThreshold = fontData[level][7];
        // The threshold is multiplied by ten only when bits 4 to 6 of bonusFlags equal 001. Other
        // values in those bits keep the raw byte.
        if((bonusFlags & 0x70) == 16)
            bonusThreshold = (short) (bonusThreshold * 10);
        pickupDelay = (short) (fontData[level][8] * 10);
        dashTimer = fontData[level][9];
        baseSpeed = lineCount = fontData[level][10];
        hintCount = hintTimer = fontData[level][11];
        fpsCap = fontData[level][12];
        hitRange = (short) (fontData[level][13] * 5);
        bulletSpeed = (short) (fontData[level][14] * 5);
        lastStage = flashCount = fontData[level][15];
        buildCost = fontData[level][16];
        dropRate = (short) (fontData[level][17] * 10);
        dustRate = fontData[level][18];
        itemOffsetY = fontData[level][19];
        itemSpacing = fontData[level][20];
        bonusMul = fontData[level][21];
        columnCount = fontData[level][22];
        maxHealth2 = (short) (fontData[level][23] * 100);
        bonusTarget = (short) (fontData[level][24] * 100);
        botCount = fontData[level][25];
        cooldownA = (short) (fontData[level][26] * 10);
        cooldownB = (short) (fontData[level][27] * 10);
        enemyCount = fontData[level][28];
        barWidth2 = fontData[level][29];
        dangerLevel = (short) (fontData[level][30] * 10);
        // The byte 127 is a marker that gives 30000 instead of the 1270 the scaling would give.
        if(fontData[level][30] == 127)
            dangerLevel = 30000;
        itemSpawnRate = (short) (fontData[level][31] * 10);
        if(fontData[level][31] == 127)
            itemSpawnRate = 30000;
        moveSpeed = fontData[level][32];
        short sum = 0;
        enemyTemplates[0][11] = 0;
        enemyTemplates[11][11] = 0;
        // Column 11 of templates 1 to 10 becomes a running total of the ten weights. A template
        // with weight 0 stores 0 even though the total carries on. For example, weights 3, 0, 5
        // store 3, 0, 8. Templates 0 and 11 are always 0.
        for(short i = 0; i < 10; i++)
        {
            sum += fontData[level][33 + i];
            if(fontData[level][33 + i] != 0)
                enemyTemplates[i + 1][11] = sum;
            else
                enemyTemplates[i + 1][11] = 0;
        }

        bonusTime = (short) (fontData[level][43] * 10);
        for(short i = 0; i < 20; i++)
        {
            audioBuffer[i] = fontData[level][44 + i];
            // The result is that any entry with a nonzero count in its low five bits leaves with
            // bit 0x20 set. An entry that already had 0x20 keeps it.
            if((audioBuffer[i] & 0x1f) > 0 || (audioBuffer[i] & 0x20) != 0)
                audioBuffer[i] = (byte) (audioBuffer[i] | 0x20);
        }

        dialogId = fontData[level][64];
        modeFlags = fontData[level][65];
        touchY = fontData[level][66];
        startRow = fontData[level][67];
        // This must follow the levelTimeLimit assignment, so the clock starts from the new level's
        // limit.
        timeLeft = levelTimeLimit;
    }

    // resource layout: row count, then per row its length and bytes
    public static final void loadLevelTable()
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(Screen.midlet.getClass().getResourceAsStream("/leveltable"));
            fontData = new byte[in.readShort()][];
            for(short i = 0; i < fontData.length; i++)
            {
                short size = in.readShort();
                fontData[i] = new byte[size];
                in.read(fontData[i]);
            }

        }
        catch(Exception ex) { }
        finally
        {
            try
            {
                in.close();
            }
            catch(Exception e) { }
        }
    }

    public Session(Screen midlet)
    {
        // Full-screen mode is set before the size is read, so the stored width and height cover
        // the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void paint(Graphics g)
    {
        paintFrame(g);
    }

}
