import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: paints the current screen and the in-game scene.
public final class Session extends Canvas implements Runnable {
    public boolean paused = false;
    public long frameTime;
    public Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] pixelBuffer;
    public static Font[] fonts;
    public static int[] counts;
    public static Image backgroundImage = null;
    public static int imageIndex = 0;
    public static PageLoader state;
    public int state2 = -1;
    public static byte[] keyBuffer = new byte[22];
    public short[] itemCounts = new short[10];
    public String[] labels = new String[1];
    public static short facing = 0;
    public short bounceOffset = 0;
    public short jumpY = 0;
    public short stateFlagC = 0;
    public short cardX;
    public short baseY;
    public short cardFrame;
    public static short cameraX;
    public static short boardWidth;
    public static short groundY;
    public static short bottomMargin;
    public static short columnsY;
    public static short scrollRemX;
    public static short cellHeight;
    public static short cellWidth2;
    public static short level;
    public static short distantY;
    public static short backScroll;
    public static short backTileWidth;
    public static short backParallax;
    public static short foreY;
    public static short baseRange;
    public static short distantOffX;
    public static short animFrame3;
    public static short animSpeed;
    public static short contentY;
    public static short bonusRange;
    public static short bandOffset;
    public static short bandW;
    public static short barWidth;
    public static short difficulty4;
    public static short fadeAlpha;
    public static short overlayY;
    public static short extraOffset;
    public static short floorY;
    public static short cellWidth;
    public static short floorScroll;
    /**
     * Period of the wrapping world. World x values are folded by it into about half a world either
     * side of the camera.
     */
    public static short worldWidth;
    public static short bottomY;
    public boolean paused2 = false;
    /**
     * Screen sizes are written as units * scaleFactor / scaleDivisor, so 2 / 2 maps one unit to
     * one pixel.
     */
    public static short scaleDivisor = 2;
    public static short scaleFactor = 2;
    public static short levelTimeLimit = 600;
    public static short timeLeft = 600;
    public static short bonusCount2 = 0;
    public static short alertType = 0;
    public static short animFrame = 0;
    public static short actionTimer = 0;
    public static short deathCount = 0;
    public static short bannerX = 0;
    public static short objCount = 50;
    public static short[][] collisionMap;
    public static short enemyCount = 70;
    public static short[][] enemies;
    public static short[][] explosions;
    /**
     * Rows hold x in column 0 and a level in column 3. The scene reads 100 rows, and a level of 0
     * marks an unused row.
     */
    public static short[][] effects;
    public static int score2;
    public static int counter;
    public static int cacheIndex;
    public static int flagB;
    public static int coins2;
    public static int distance;
    public static short bonusPoints;
    public static short bonusValue;
    public static short flashTimer = 0;
    public static short brightness = 2;
    public static short[][] animTable;
    public static short columnCount = 4;
    public static short[][] bonuses;
    public static short columns = 15;
    public static short tileCount = 70;
    public static byte currentItem = 1;
    public static short[] itemCounts2;
    public static short[][] bullets;
    public static byte attackPhase2 = 0;
    public static byte bannerOffY;
    public static byte comboLevel;
    public static short bossPhase;
    public static short slotCount;
    public static short difficulty;
    public static short chestCount = 0;
    public static short ammoTier = 0;
    public static short blockTimer = 0;
    public static short fireTimer = 0;
    public static short camX = 0;
    public static short entityCursor = 0;
    public static short frame = 0;
    public static byte fontIndex = 0;
    public static String hiScoreText;
    public static short cooldown;
    public static String statusText;
    public static short alertTimer;
    public static byte[] colorSequence;
    /**
     * High nibble picks the floor tile frame; low nibble picks the decoration.
     */
    public static byte[] gridCells;
    public static byte countdownDisplay = 0;
    public static short[][] coordinates;
    public static boolean doorOpen;
    public static boolean flagWon;
    public static short attackRange;
    public static short retryCount;
    public static short messageTimer;
    public static short restartTimer;
    public static short combatRating;
    public static short rankIndex;
    public static short enemiesKilled = 0;
    /**
     * Low byte is the item id; the count is the value divided by 256.
     */
    public static short[] inventory;
    public static short inventorySize;
    public static short itemRowSelection;
    public static short burstCount;
    public static short blinkFlag;
    public static short[] buttonStates;
    public static short shelfLift;
    public static short bonusFactor;
    public static Object[] leftPanel;
    public static int frameDuration;
    public static int frameLimit;
    public static Object[] cachedObjects;
    public static int colOffset;
    public static int panelY;
    public static boolean flagFinal;
    public static short dialogY;
    public static short armorValue;
    public static short armorMax;
    public static short bombCount;
    public static short bombRadius;
    public static short buttonY;
    public static short bottomBound;
    public static short bonusCount;
    public static short animFrame2;
    public static short enemySpeed;
    public static short enemySpawnTimer;
    public static short maxBonus = 3000;
    public static byte currentLevel = 1;
    public static boolean flagDemo;
    public static Object[] menuText;
    public static int elapsedFrames;
    public static int gameTimeMs;
    public static short gravity2;
    public static short menuShiftX;
    public static short menuShiftY;
    public static short direction = 0;
    public static short capacity = 100;
    public static short cursorRow = 0;
    public static short ownedFlags = 0;
    public static short cashDelta;
    public static short shopItemType;
    public static short playerX = 0;
    public static short armorTier = 0;
    public static short playerOffset = 6;
    public static short bumpBase = -5;
    public static short speedLevel = 0;
    public static short gravity3 = 0;
    public static short topLineY;
    public static short beamWidth;
    public static short lineY;
    public static short lineH;
    public static short checkpointCount;
    public static short gateX;
    public static short gateY;
    public static short buttonY2;
    public static short deathCount2;
    public static short bottomBarY;
    public static byte lineOffset;
    public static byte platformState;
    public static short endX;
    public static short endScore;
    public static short deathCount3;
    public static short endDir;
    public static short endTitleY;
    public static short endScoreY;
    public static short endArrowY;
    public static short endLabelY;
    public static short endValueY;
    public static short barY;
    public static short barH;
    public static short bridgeLength;
    public static short bridgeTimer;
    public static short arrowOff;
    public static boolean isTutorialDone;
    public static boolean isTutorialOpen;
    /**
     * Each row used here supplies a sprite id in column 5 and a frame in column 6.
     */
    public static int[][] histogram = null;
    /**
     * Bit 0x40000000 is held only while the pause screen is being drawn.
     */
    public static int dirtyFlags = 0;

    /**
     * Paints one frame: either the pause screen over the scene, or the scene plus any active
     * overlay. The clip is reset to the full screen first.
     */
    public final void paintFrame(Graphics g) {
        HG.setClip(g, 0, 0, screenWidth, screenHeight);
        // The pause screen shows only while no loader state is set. With a PageLoader present the
        // normal path runs, so loading keeps painting.
        if (paused && state == null) {
            // The bit is set just before it is tested, so this block runs on every paused paint.
            // It clears the bit again before returning.
            dirtyFlags |= 0x40000000;
            if ((dirtyFlags & 0x40000000) != 0) {
                // The scene goes under the overlay only when overlay flag bit 2 is set. An overlay
                // without that bit replaces the scene for this frame.
                if (!HG.overlayActive || HG.overlayId == -1 || (HG.overlayFlags & 2) != 0) {
                    paintScene(g, state2);
                }
                if (HG.overlayActive && HG.overlayId != -1) {
                    HG.paintOverlay(g, HG.overlayId);
                }
                // Reapply the full-screen clip, because the overlay may leave a narrower one that
                // would cut off the backdrop and text.
                HG.setClip(g, 0, 0, screenWidth, screenHeight);

                // darkened pause backdrop drawn as shaded diagonal lines
                g.setColor(8421504);
                // First set of diagonals. Each is the line x + y = u from the top edge to the left
                // edge, and only even sums are drawn so the scene shows between stripes. The grey
                // rises with u and stays below 128: screenWidth 240 and u 120 give 64, packed into
                // all three channels.
                for (int u = 0; u < screenWidth; u += 2) {
                    int shade = u * 128 / screenWidth;
                    g.setColor(shade << 16 | shade << 8 | shade);
                    g.drawLine(u, 0, 0, u);
                }
                // Second set of diagonals, from the right edge downward. Each line keeps x + y =
                // screenWidth + u, so starting at screenWidth & 1 keeps that sum even like the
                // first loop's, and the stripes stay two pixels apart across the seam. The shade
                // falls as u grows: screenHeight 320 and u 160 give 64.
                for (int u = screenWidth & 1; u < screenHeight; u += 2) {
                    int shade = (screenHeight - u) * 128 / screenHeight;
                    g.setColor(shade << 16 | shade << 8 | shade);
                    g.drawLine(screenWidth, u, 0, screenWidth + u);
                }
                // The two text lines sit half a font height above and below the centre, so the
                // pair stays vertically centred.
                HG.drawText(g, screenWidth / 2, screenHeight / 2 - HG.fontHeight(1) / 2, HG.text(77), 1, 1, 3, 0xffffff, 0);
                HG.drawText(g, screenWidth / 2, screenHeight / 2 + HG.fontHeight(1) / 2,
                        HG.text(89) + " " + HG.text(29), 1, 1, 3, 0xffffff, 0);
                // 0xbfffffff keeps every bit except 0x40000000.
                dirtyFlags &= 0xbfffffff;
                return;
            }
        } else {
            if (!HG.overlayActive || HG.overlayId == -1 || (HG.overlayFlags & 2) != 0) {
                paintScene(g, state2);
            }
            if (HG.overlayActive && HG.overlayId != -1) {
                HG.paintOverlay(g, HG.overlayId);
            }
        }
    }

    /**
     * Draws the screen for the given state. States not listed draw nothing. States 16, 19, 20 and
     * 21 share the game scene.
     */
    public final void paintScene(Graphics g, int state2) {
        switch (state2) {
            case 2:
                try {
                    // Colour table lookup at 20 + imageIndex - 1. Any exception here, such as a
                    // table shorter than the index or not yet created, falls back to white so the
                    // paint continues.
                    g.setColor(pixelBuffer[20 + imageIndex - 1]);
                } catch (Exception e) {
                    g.setColor(0xffffff);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Once the image is loaded the screen is finished; without it only the solid fill
                // is drawn.
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 5:
                g.setColor(8521746);
                g.fillRect(0, 0, screenWidth, screenHeight);
                HG.drawSprite(g, screenWidth >> 1, screenHeight >> 1, 0, 0);
                return;
            case 6:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (paused) {
                    setScroll(leftPanel, 0, 0);
                } else {
                    setScroll(leftPanel, 0, 1);
                }
                drawList(g, leftPanel, frameDuration, frameLimit, 20);
                return;
            case 9:
                if (state != null) {
                    int gw2 = screenWidth >> 1;
                    int gh2 = screenHeight >> 1;
                    switch (state.style) {
                        case 1:
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(6916527);
                            // The image is loaded lazily into the shared static, so later frames
                            // reuse it and state 2 draws it as well once it is set. A failed load
                            // is ignored and the screen is drawn without the picture.
                            try {
                                if (backgroundImage == null) {
                                    backgroundImage = Image.createImage("/s00.png");
                                }
                            } catch (Exception e) {
                            }
                            if (backgroundImage != null) {
                                g.drawImage(backgroundImage, gw2, gh2, Graphics.HCENTER | Graphics.VCENTER);
                                // With the picture in the middle, the progress bar moves down to
                                // two thirds of the screen height.
                                gh2 = screenHeight * 2 / 3 + 0;
                            }
                            break;
                        default: {
                            int fHeight = fonts[1].getHeight();
                            g.setColor(pixelBuffer[0]);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            try {
                                HG.drawText(g, gw2, gh2 - fHeight, HG.text(86), 1, 1, 1, pixelBuffer[10], pixelBuffer[6]);
                            } catch (Exception e) {
                            }
                            gh2 += 0;
                            g.setColor(pixelBuffer[10]);
                            break;
                        }
                    }
                    int w = 0, h = 0;
                    int progress = state.progress;
                    // Progress above 100 is clamped so the bar cannot overshoot its frame. Values
                    // below 0 pass through unchanged.
                    if (progress > 100) {
                        progress = 100;
                    }
                    // Styles other than 1 draw a sprite bar only when entry 54 is positive, and
                    // otherwise draw no bar at all. Only style 1 reaches the plain rectangle
                    // below.
                    if (state.style != 1) {
                        if (HG.spriteInfo[54] > 0) {
                            HG.drawSprite(g, gw2 - (screenWidth >> 1) / 2, gh2 + 2, 4, 0);
                            // c is the length still to fill: half the screen width minus the left
                            // cap, scaled by the remaining percentage. With screenWidth 240, a cap
                            // of 20 and progress 30: (120 - 20) * 70 / 100 = 70. spriteInfo[64] is
                            // the tile step and must not be zero.
                            int c = ((screenWidth >> 1) - HG.spriteInfo[44]) * (100 - progress) / 100;
                            for (int i = 0; i < c / HG.spriteInfo[64]; i++) {
                                HG.drawSprite(g, gw2 - (screenWidth >> 1) / 2 + HG.spriteInfo[44] + i * HG.spriteInfo[64],
                                        gh2 + scaleFactor * 13 / scaleDivisor, 6, 0);
                            }
                            // With less than one tile left, the trailing tile drawn next would
                            // reach left of the cap, so it is clipped to start at the cap.
                            if (c < HG.spriteInfo[64]) {
                                g.clipRect(gw2 - (screenWidth >> 1) / 2 + HG.spriteInfo[44], 0, screenWidth, screenHeight);
                            }
                            // The trailing tile ends exactly at c and covers the gap the whole
                            // tiles left.
                            HG.drawSprite(g, gw2 - (screenWidth >> 1) / 2 + HG.spriteInfo[44] + c - HG.spriteInfo[64],
                                    gh2 + scaleFactor * 13 / scaleDivisor, 6, 0);
                            HG.resetClip(g);
                            // End marker at the tip of the bar. Frame c % 2 alternates as the
                            // length changes.
                            HG.drawSprite(g, gw2 - (screenWidth >> 1) / 2 + HG.spriteInfo[44] + c - scaleFactor * 6 / scaleDivisor,
                                    gh2 + scaleFactor * 6 / scaleDivisor - 1, 5, c % 2);
                            return;
                        }
                        break;
                    }
                    // The outline is half the screen wide and 8 high. The fill is inset by 2 and
                    // spans ((screenWidth >> 1) - 3) * progress / 100, so screenWidth 240 and
                    // progress 50 give 58.
                    g.drawRect(gw2 - (screenWidth >> 1) / 2, gh2, screenWidth >> 1, 8);
                    g.fillRect(gw2 + 2 - (screenWidth >> 1) / 2, gh2 + 2, ((screenWidth >> 1) - 3) * progress / 100, 5);
                    return;
                }
                break;
            case 16:
            case 19:
            case 20:
            // Game scene for states 16, 19, 20 and 21. State 19 adds the aiming marker and swing
            // frames; state 21 hides the item bar and adds the panel.
            case 21: {
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(14332508);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, cameraX, screenWidth, boardWidth);
                g.setColor(9683950);
                g.fillRect(0, groundY - 5, screenWidth, bottomMargin / 2 + 5);
                g.setColor(12637169);
                g.fillRect(0, groundY + bottomMargin / 2, screenWidth, bottomMargin / 2 + 1);
                // These three are rebuilt every frame from the nearby effects, so they start from
                // zero here.
                bounceOffset = 0;
                jumpY = 0;
                stateFlagC = 0;
                // highest effects left of, under and right of the player
                short maxDistantLeft = 0;
                short maxDistantBack = 0;
                short maxDistantFront = 0;
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] > 0) {
                        short effectX = (short) (effects[k][0] + HG.spriteInfo[614] / 2);
                        // Distance in a world that wraps every worldWidth units, folded into about
                        // -worldWidth/2 to worldWidth/2. With worldWidth 1000, an effect at 950
                        // and the player at 30, the distance 920 becomes -80.
                        short distant = (short) (effectX - playerX);
                        if (distant > worldWidth / 2) {
                            distant -= worldWidth;
                        }
                        if (distant < -worldWidth / 2) {
                            distant += worldWidth;
                        }
                        short levelY = effects[k][3];
                        // Only effects at a positive distance count. They fall into three bands of
                        // cardX / 3 each: (0, cardX/3], (cardX/3, 2cardX/3] and (2cardX/3, cardX).
                        // Each distance lands in at most one band, and a distance of cardX or more
                        // is ignored.
                        if (distant > 0 && distant <= cardX / 3 && levelY > maxDistantLeft) {
                            maxDistantLeft = levelY;
                        }
                        if (distant > cardX / 3 && distant <= cardX * 2 / 3 && levelY > maxDistantBack) {
                            maxDistantBack = levelY;
                        }
                        if (distant > cardX * 2 / 3 && distant < cardX && levelY > maxDistantFront) {
                            maxDistantFront = levelY;
                        }
                    }
                }
                // The middle band lifts the sprite. jumpY is in screen pixels through the scale;
                // bounceOffset stays in unscaled units because the held-item offsets scale it
                // later.
                jumpY = (short) (-maxDistantBack * scaleFactor / scaleDivisor);
                bounceOffset = (short) -maxDistantBack;
                // With cardFrame 3 the sprite tilts toward an outer band only when that band is
                // strictly the lowest. Ties leave stateFlagC at 0. Direction 1 swaps which value
                // stands for which side.
                if (cardFrame == 3) {
                    if (maxDistantLeft < maxDistantBack && maxDistantLeft < maxDistantFront) {
                        if (direction == 1) {
                            stateFlagC = 1;
                        } else {
                            stateFlagC = 2;
                        }
                    }
                    if (maxDistantFront < maxDistantBack && maxDistantFront < maxDistantLeft) {
                        if (direction == 1) {
                            stateFlagC = 2;
                        } else {
                            stateFlagC = 1;
                        }
                    }
                }
                jumpY += computeSpeed(armorTier);
                // Tier 7 drops the effect lift and the speed term, keeping only a jitter around -4
                // scaled units.
                if (armorTier == 7) {
                    jumpY = (short) (-4 * scaleFactor / scaleDivisor + HG.random(2));
                }
                // One extra tile covers the partly visible tile at the right edge. spriteInfo[104]
                // must not be zero.
                for (short k = 0; k <= screenWidth / HG.spriteInfo[104]; k++) {
                    HG.drawSprite(g, k * HG.spriteInfo[104], groundY + (bottomMargin - HG.spriteInfo[105]) / 2, 10, 0);
                }
                for (short k = 0; k < objCount; k++) {
                    // These objects move at cellWidth2 / worldWidth of the camera speed and repeat
                    // every cellWidth2, so one shift by cellWidth2 brings a far object back near
                    // the screen.
                    int objX = collisionMap[k][0] - camX * cellWidth2 / worldWidth;
                    if (objX > screenWidth) {
                        objX -= cellWidth2;
                    }
                    if (objX < -screenWidth) {
                        objX += cellWidth2;
                    }
                    HG.drawSprite(g, objX, collisionMap[k][2], 55 + collisionMap[k][4], 0);
                }
                int columnsScroll;
                // The scroll position is computed once. Its remainder by cellHeight is the
                // sub-tile shift, and its quotient picks the first visible column. Adding columns
                // before the modulo keeps the index in range as long as the quotient plus k is not
                // below -columns.
                scrollRemX = (short) ((columnsScroll = camX * cellWidth2 / worldWidth) % cellHeight);
                for (short k = 0; k <= screenWidth / cellHeight + 1; k++) {
                    // Sequence entries of 3 or more leave that column empty.
                    if (colorSequence[(columnsScroll / cellHeight + k + columns) % columns] < 3) {
                        HG.drawSprite(g, k * cellHeight - scrollRemX, columnsY, 126 + brightness,
                                16683 + colorSequence[(columnsScroll / cellHeight + k + columns) % columns]);
                    }
                }
                // back parallax layer
                int backScrollPos;
                // The back layer scrolls at backParallax / worldWidth of the camera speed. With
                // worldWidth 1000, backParallax 250 and camX 400, the position is 100; with
                // backTileWidth 64 the shift is 36.
                backScroll = (short) ((backScrollPos = camX * backParallax / worldWidth) % backTileWidth);
                for (short k = 0; k <= screenWidth / backTileWidth + 1; k++) {
                    HG.drawSprite(g, k * backTileWidth - backScroll, level, histogram[0][5], histogram[0][6]);
                }
                short backBase;
                // timeLeft % 4 / 2 runs 0, 0, 1, 1 over four ticks, a one-pixel bob shared by
                // every effect on this layer.
                short backEffectY = (short) ((backBase = (short) (level - HG.spriteInfo[635])) + timeLeft % 4 / 2);
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] != 0) {
                        // Effect x is mapped from barWidth units into this layer's scroll range
                        // before the layer's scroll is subtracted.
                        int effectX = effects[k][0] * backParallax / barWidth - camX * backParallax / worldWidth;
                        if (effectX > worldWidth / 2) {
                            effectX -= animSpeed;
                        }
                        if (effectX < -worldWidth / 2) {
                            effectX += animSpeed;
                        }
                        HG.drawSprite(g, effectX, backEffectY + distantY / 2, 63, (effects[k][3] - 1) / 2);
                    }
                }
                // fore parallax layer
                int foreScrollPos;
                // Same scheme as the back layer, with animSpeed in place of backParallax and
                // animFrame3 as the tile width.
                distantOffX = (short) ((foreScrollPos = camX * animSpeed / worldWidth) % animFrame3);
                for (short k = 0; k <= screenWidth / animFrame3 + 1; k++) {
                    HG.drawSprite(g, k * animFrame3 - distantOffX, foreY, histogram[1][5], histogram[1][6]);
                }
                short foreBase;
                short foreEffectY = (short) ((foreBase = (short) (foreY - HG.spriteInfo[625])) + timeLeft % 4 / 2);
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] != 0) {
                        int effectX = effects[k][0] * animSpeed / barWidth - camX * animSpeed / worldWidth;
                        if (effectX > worldWidth / 2) {
                            effectX -= animSpeed;
                        }
                        if (effectX < -worldWidth / 2) {
                            effectX += animSpeed;
                        }
                        HG.drawSprite(g, effectX, foreEffectY + baseRange / 2, 62, (effects[k][3] - 1) / 2);
                    }
                }
                // No part of the player is drawn once flagWon is set.
                if (!flagWon) {
                    int armorX;
                    // With a direction set, the second sprite shifts by the difference between the
                    // two sprites' entries at id * 10 + 4, with speedLevel applied the other way.
                    // Tier 6 keeps the plain offset.
                    if (direction != 0 && armorTier != 6) {
                        armorX = playerX - camX + HG.spriteInfo[(114 + armorTier) * 10 + 4] - HG.spriteInfo[(114 + armorTier + 1) * 10 + 4]
                                - speedLevel * scaleFactor / scaleDivisor;
                    } else {
                        armorX = playerX - camX + speedLevel * scaleFactor / scaleDivisor;
                    }
                    if (armorX > worldWidth / 2) {
                        armorX -= worldWidth;
                    }
                    if (armorX < -worldWidth / 2) {
                        armorX += worldWidth;
                    }
                    // Tiers 3 to 5 draw the next sprite id before the held items and the body, so
                    // it ends up behind them.
                    if (armorTier >= 3 && armorTier <= 5) {
                        HG.drawSprite(g, armorX, contentY + jumpY + bonusRange / 2 - baseY + scaleFactor * gravity3 / scaleDivisor,
                                114 + armorTier + 1, 16669 + direction * cardFrame + stateFlagC);
                    }
                    if (armorTier == 7) {
                        drawTerrain(g, (short) (armorX + screenWidth / 2), (short) (contentY + jumpY + bonusRange / 2));
                    }
                    // b is the player's screen x relative to the camera, wrapped like other world
                    // x values. Every held item is placed from it.
                    int b = playerX - camX;
                    if (b > worldWidth / 2) {
                        b -= worldWidth;
                    }
                    if (b < -worldWidth / 2) {
                        b += worldWidth;
                    }
                    if (facing == 1) {
                        if (state2 != 19 && currentItem >= 1 && currentItem <= 9) {
                            if (ammoTier == 0) {
                                if (animFrame > 99) {
                                    HG.drawSprite(g, b + playerOffset * scaleFactor / scaleDivisor,
                                            contentY + (bumpBase + bounceOffset + 1) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                            histogram[11][5], histogram[11][6]);
                                } else if (attackPhase2 != 0) {
                                    HG.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                            contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                            28, 16425 + timeLeft % 2);
                                } else {
                                    HG.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                            contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                            histogram[3][5], histogram[3][6]);
                                }
                            } else if (currentItem >= 7 && currentItem <= 9) {
                                HG.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        28, 16425 + timeLeft % 2);
                            } else {
                                HG.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        25, 16407 - ammoTier);
                            }
                        }
                        if (state2 == 19 && currentItem >= 1 && currentItem <= 9) {
                            HG.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    25, 16403);
                        }
                    } else {
                        int yYY = -8;
                        if (state2 != 19 && currentItem >= 1 && currentItem <= 9) {
                            if (ammoTier == 0) {
                                if (animFrame > 99 && attackPhase2 == 0) {
                                    HG.drawSprite(g, b + playerOffset * scaleFactor / scaleDivisor,
                                            contentY + (bumpBase + bounceOffset + 1) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                            histogram[10][5], histogram[10][6]);
                                } else if (attackPhase2 != 0) {
                                    yYY = 4;
                                    HG.drawSprite(g, b + (playerOffset + 4) * scaleFactor / scaleDivisor,
                                            contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                            28, 16423 + timeLeft % 2);
                                } else {
                                    HG.drawSprite(g, b + (playerOffset - 8) * scaleFactor / scaleDivisor,
                                            contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                            histogram[4][5], histogram[4][6]);
                                }
                            } else if (currentItem >= 7 && currentItem <= 9) {
                                yYY = 4;
                                HG.drawSprite(g, b + (playerOffset + 4) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        28, 16423 + timeLeft % 2);
                            } else {
                                HG.drawSprite(g, b + (playerOffset - 8) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        25, 16401 - ammoTier);
                            }
                        }
                        if (state2 == 19 && currentItem >= 1 && currentItem <= 9) {
                            HG.drawSprite(g, b + (playerOffset + yYY) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    25, 16397);
                        }
                    }
                    // instruments
                    if (currentItem >= 10 && currentItem <= 12) {
                        int flute = 5;
                        int mirror = 0;
                        short fr = 0;
                        int sk = 0;
                        short noteX = 0;
                        short yflute = 0;
                        if ((currentItem == 10 || currentItem == 11) && fireTimer > 1 && fireTimer < 4
                                || currentItem == 12 && fireTimer % 2 == 1) {
                            sk = 2;
                        }
                        if (state2 == 19 || fireTimer > 0) {
                            short swing = chestCount;
                            if (swing < 0) {
                                swing *= -1;
                            }
                            // The frame step comes from the swing size, |chestCount| / 7;
                            // chestCount -15 gives 2.
                            fr = (short) (swing / 7);
                        }
                        if (facing == 1) {
                            mirror = 1;
                            flute = 2;
                        }
                        if (currentItem == 10) {
                            // (27 - sk * 2) * mirror moves the offset to the other side of the
                            // body when facing is 1. With mirror 0 the term drops out.
                            HG.drawSprite(g, b + (playerOffset + flute - 16 + sk + (27 - sk * 2) * mirror) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset + mirror - 4 + sk) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    29, 16427 + (HG.spriteInfo[291] * mirror + fr));
                        }
                        if (currentItem == 11) {
                            HG.drawSprite(g, b + (playerOffset + flute - 16 + sk + (27 - sk * 2) * mirror) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset + mirror - 1 + sk) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    30, 16433 + (HG.spriteInfo[301] * mirror + fr));
                            if (fireTimer > 0 && fireTimer < 5) {
                                // The target lands screenWidth / 2 * chestCount / 20 ahead, so
                                // chestCount 20 reaches half a screen; screenWidth 240 and
                                // chestCount 10 give 60. It is then wrapped like other world x
                                // values.
                                int xxx = playerX - camX + playerOffset * scaleFactor / scaleDivisor + (short) (screenWidth / 2 * chestCount / 20);
                                if (xxx > worldWidth / 2) {
                                    xxx -= worldWidth;
                                }
                                if (xxx < -worldWidth / 2) {
                                    xxx += worldWidth;
                                }
                                HG.drawSprite(g, xxx, bottomY, 66, 16515 - fireTimer);
                            }
                        }
                        if (currentItem == 12) {
                            // noteX starts at 1 only for item 12. The swing frame below pulls it
                            // back further.
                            noteX = 1;
                            HG.drawSprite(g, b + (playerOffset + flute - 19 + sk + (33 - sk * 2) * mirror) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset + mirror - 4 + sk) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    31, 16439 + (HG.spriteInfo[311] * mirror + fr));
                        }
                        HG.drawSprite(g, b + (playerOffset + flute) * scaleFactor / scaleDivisor,
                                contentY + (bumpBase + bounceOffset + mirror) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                histogram[8 + mirror][5], histogram[8 + mirror][6]);
                        if (sk > 0) {
                            if (fr == 1) {
                                noteX -= 8;
                                yflute = 5;
                            }
                            if (fr == 2) {
                                noteX -= 13;
                                yflute += 9;
                            }
                            if (currentItem < 12) {
                                HG.drawSprite(g, b + (playerOffset + flute - 11 + noteX + (26 - noteX * 2) * mirror) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + mirror - 14 + yflute) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        32, 0);
                            } else {
                                HG.drawSprite(g, b + (playerOffset + flute - 10 + noteX + (29 - noteX * 2) * mirror) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + mirror - 11 + yflute) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        32, 0);
                            }
                        }
                    }
                    // held weapons
                    if (state2 != 19 && currentItem >= 13) {
                        short fr = 5;
                        int mirror = 0;
                        if (currentItem == 14) {
                            fr = 2;
                        }
                        if (facing == 1) {
                            mirror = 1;
                            if (currentItem == 14) {
                                fr += 4;
                            }
                        }
                        // Items 14 and 15 are one sprite each. Every other held item is a base
                        // sprite plus its own attachment, and the attachment shows only while
                        // blockTimer is 0.
                        if (currentItem != 14 && currentItem != 15) {
                            if (blockTimer == 0) {
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        histogram[6 + mirror][5], histogram[6 + mirror][6]);
                            } else {
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        26, 16410 + mirror * HG.spriteInfo[261]);
                            }
                            if (currentItem == 13 && blockTimer == 0) {
                                fr += 2;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 5) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        histogram[12][5], histogram[12][6]);
                            }
                            if (currentItem == 19 && blockTimer == 0) {
                                fr += 2;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 5) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        histogram[13][5], histogram[13][6]);
                            }
                            if (currentItem == 18 && blockTimer == 0) {
                                fr += 4;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 8) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        41, 0);
                            }
                            if (currentItem == 16 && blockTimer == 0) {
                                fr += 3;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 12) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        39, 0);
                            }
                            if (currentItem == 17 && blockTimer == 0) {
                                fr += 0;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 8) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        40, 0);
                            }
                            if (currentItem == 20 && blockTimer == 0) {
                                HG.drawSprite(g, b + (playerOffset + (short) (fr - 10)) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 12) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        43, 0);
                            }
                        } else {
                            // Sprite 37 for item 14 and 38 for item 15. The mirrored frame adds
                            // that sprite's entry at id * 10 + 1.
                            HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    37 + currentItem - 14, 16460 + mirror * HG.spriteInfo[(37 + currentItem - 14) * 10 + 1]);
                        }
                    }
                    // Aiming variant of the held items. The base frame differs, most attachments
                    // sit one unit lower, and items 14 and 15 animate with chestCount.
                    if (state2 == 19 && currentItem >= 13) {
                        short fr = 5;
                        int mirror = 0;
                        if (currentItem == 14) {
                            fr = 2;
                        }
                        if (facing == 1) {
                            mirror = 1;
                            if (currentItem == 14) {
                                fr += 4;
                            }
                        }
                        if (currentItem != 14 && currentItem != 15) {
                            HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                    contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                    26, 16409 + mirror * HG.spriteInfo[261]);
                            if (currentItem == 13) {
                                fr += 2;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 6) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        histogram[12][5], histogram[12][6]);
                            }
                            if (currentItem == 19) {
                                fr += 2;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 6) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        histogram[13][5], histogram[13][6]);
                            }
                            if (currentItem == 18 && blockTimer == 0) {
                                fr += 4;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 9) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        41, 0);
                            }
                            if (currentItem == 16 && blockTimer == 0) {
                                fr += 3;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 13) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        39, 0);
                            }
                            if (currentItem == 17 && blockTimer == 0) {
                                fr += 0;
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 9) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        40, 0);
                            }
                            if (currentItem == 20 && blockTimer == 0) {
                                HG.drawSprite(g, b + (playerOffset + (short) (fr - 10)) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset + 13) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        43, 0);
                            }
                        } else {
                            if (currentItem == 14) {
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        37, 16461 + mirror * HG.spriteInfo[371] + chestCount % 2);
                            }
                            if (currentItem == 15) {
                                HG.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        contentY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + bonusRange / 2 - baseY,
                                        38, 16466 + mirror * HG.spriteInfo[381] + chestCount % 3);
                            }
                        }
                    }
                    // The body is drawn after the held items so it covers them. Tier 6 draws no
                    // body here.
                    if (armorTier <= 5) {
                        HG.drawSprite(g, b, contentY + jumpY + bonusRange / 2 - baseY, 114 + armorTier,
                                16669 + direction * cardFrame + stateFlagC);
                    }
                    if (armorTier == 7) {
                        // jumpY gets a fresh random offset here, so the skyline may sit
                        // differently from the terrain drawn above.
                        jumpY = (short) (-4 * scaleFactor / scaleDivisor + HG.random(2));
                        drawSkyline(g, (short) (b + screenWidth / 2), (short) (contentY + jumpY + bonusRange / 2));
                    }
                }
                // near layer
                short nearScrollPos;
                // The near layer scrolls at full camera speed, one bandW tile at a time.
                bandOffset = (short) ((nearScrollPos = camX) % bandW);
                for (short k = 0; k <= screenWidth / bandW + 1; k++) {
                    HG.drawSprite(g, k * bandW - bandOffset, contentY, histogram[2][5], histogram[2][6]);
                }
                short nearBase;
                short nearEffectY = (short) ((nearBase = (short) (contentY - HG.spriteInfo[615])) + timeLeft % 4 / 2);
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] != 0) {
                        int effectX = effects[k][0] - camX;
                        if (effectX > worldWidth / 2) {
                            effectX -= worldWidth;
                        }
                        if (effectX < -worldWidth / 2) {
                            effectX += worldWidth;
                        }
                        // The upper effect frame is skipped while the effect's level is no more
                        // than the bob, so level 1 effects flicker on the raised ticks.
                        if (effects[k][3] > timeLeft % 4 / 2) {
                            HG.drawSprite(g, effectX, nearEffectY + bonusRange / 2, 61, effects[k][3] - 1 - timeLeft % 4 / 2);
                        }
                        HG.drawSprite(g, effectX, nearEffectY + bonusRange + 2, 64, (effects[k][3] - 1) / 2);
                    }
                }
                HG.resetClip(g);
                g.setColor(1655878);
                if (countdownDisplay > 9 && countdownDisplay <= 15) {
                    // Blends the two packed colours with weights countdownDisplay - 10 and 20 -
                    // countdownDisplay, which always sum to 10. The blend works on the whole int,
                    // not per channel. At 10 the result is 0xFFFFFF; at 15 it is the plain
                    // midpoint of the two ints.
                    g.setColor((1655878 * (countdownDisplay - 10) + 16777215 * (20 - countdownDisplay)) / 10);
                }
                g.fillRect(0, difficulty4, screenWidth, fadeAlpha);
                for (short k = 0; k < enemyCount; k++) {
                    if (enemies[k][4] > 0) {
                        short fr = 0;
                        short kind = (short) (enemies[k][4] - 1);
                        if (kind != 5) {
                            // Enemy states fold into frame groups: 3 joins group 1, 4 and 5 become
                            // 3, and 6 becomes 4. Adding 6 picks the mirrored set when the sign of
                            // column 5 points against that group's default side.
                            if ((fr = enemies[k][7]) == 3) {
                                fr = 1;
                            }
                            if (fr == 4 || fr == 5) {
                                fr = 3;
                            }
                            if (fr == 6) {
                                fr = 4;
                            }
                            if (fr < 3 && enemies[k][5] > 0) {
                                fr += 6;
                            } else if (fr >= 3 && enemies[k][5] < 0) {
                                fr += 6;
                            }
                        }
                        // Kind 5 has its own map: 4 to 2, 5 to 1, 6 and 7 to 4, 8 to 5. Its
                        // mirrored set starts 6 or 7 further on.
                        if (kind == 5) {
                            if ((fr = enemies[k][7]) == 4) {
                                fr = 2;
                            }
                            if (fr == 5) {
                                fr = 1;
                            }
                            if (fr == 6 || fr == 7) {
                                fr = 4;
                            }
                            if (fr == 8) {
                                fr = 5;
                            }
                            if (fr < 4 && enemies[k][5] > 0) {
                                fr += 6;
                            } else if (fr >= 4 && enemies[k][5] < 0) {
                                fr += 7;
                            }
                        }
                        int enemyX = (short) (enemies[k][0] - camX);
                        if (enemyX > worldWidth / 2) {
                            enemyX -= worldWidth;
                        }
                        if (enemyX < -worldWidth / 2) {
                            enemyX += worldWidth;
                        }
                        if (enemies[k][8] != 7) {
                            HG.drawSprite(g, enemyX, enemies[k][1] + difficulty4, 103 + kind, 16535 + fr);
                            short hits = enemies[k][10];
                            // Hit marks show for 2 + hits ticks out of every 20, staggered by
                            // enemy index, so hits 1 shows on 3 ticks. The >= 0 test drops ticks
                            // where timeLeft + k is negative, because % then returns a negative
                            // value.
                            if (hits > 0 && (timeLeft + k) % 20 >= 0 && (timeLeft + k) % 20 < 2 + hits) {
                                short mark = (short) (hits - 1);
                                HG.drawSprite(g, enemyX, enemies[k][1] + difficulty4 - HG.spriteInfo[(45 + mark) * 10 + 5], 45 + mark,
                                        (k + timeLeft) % 20);
                            }
                        } else if (kind != 5) {
                            HG.drawSprite(g, enemyX, enemies[k][1] + difficulty4, 103 + kind, 16540);
                        } else {
                            HG.drawSprite(g, enemyX, enemies[k][1] + difficulty4, 108, 16601);
                        }
                        // On level 33 the cursor marker sits over the enemy at entityCursor while
                        // frame is 6 to 94. It is offset by half that enemy sprite's entry at id *
                        // 10 + 4.
                        if (currentLevel == 33 && k == entityCursor && frame < 95 && frame > 5) {
                            HG.drawSprite(g, enemyX + HG.spriteInfo[(103 + enemies[k][4] - 1) * 10 + 4] / 2,
                                    enemies[k][1] - HG.spriteInfo[755] + difficulty4 - 3 * scaleFactor / scaleDivisor, 75, 1);
                        }
                    }
                }
                for (short k = 0; k < columnCount; k++) {
                    // A bonus is drawn only when column 7 is above 1. When column 2 is positive, j
                    // = 1 picks the second frame pair.
                    if (bonuses[k][7] > 1) {
                        int j = 0;
                        int bonusX = (short) (bonuses[k][0] - camX);
                        if (bonuses[k][2] > 0) {
                            j = 1;
                        }
                        if (bonusX > worldWidth / 2) {
                            bonusX -= worldWidth;
                        }
                        if (bonusX < -worldWidth / 2) {
                            bonusX += worldWidth;
                        }
                        if (bonuses[k][9] != 0) {
                            if (bonuses[k][9] == 1) {
                                HG.drawSprite(g, bonusX, bonuses[k][1], 69, 16525 + j * 2 + timeLeft % 2);
                            } else if (bonuses[k][9] == 2) {
                                HG.drawSprite(g, bonusX, bonuses[k][1], 70, 16529 + j * 2 + timeLeft % 2);
                            }
                        } else {
                            HG.drawSprite(g, bonusX, bonuses[k][1], histogram[18 + j][5], histogram[18 + j][6]);
                        }
                        if (bonuses[k][9] == 3) {
                            HG.drawSprite(g, bonusX, bonuses[k][1], 71, 0);
                        }
                        // Column 10 adds a sprite on the bonus. 64 gives a fixed sprite, 6 the
                        // sprite kind 5 enemies use, and any other value enemy sprite 103 + value
                        // - 1, offset by half the difference of the two entries at id * 10 + 4.
                        if (bonuses[k][10] != 0) {
                            if (bonuses[k][10] == 64) {
                                HG.drawSprite(g, bonusX, bonuses[k][1], 34, 16451);
                            } else if (bonuses[k][10] != 6) {
                                HG.drawSprite(g, bonusX + (HG.spriteInfo[684] - HG.spriteInfo[(103 + bonuses[k][10] - 1) * 10 + 4]) / 2,
                                        bonuses[k][1], 103 + bonuses[k][10] - 1, 16540);
                            } else {
                                HG.drawSprite(g, bonusX, bonuses[k][1], 108, 16601);
                            }
                        }
                    }
                }
                // floor tiles
                short floorScrollPos;
                // Floor tiles scroll at camera speed. The high nibble of each grid byte picks the
                // frame as 16388 + cell / 16 - 1. gridCells holds bytes, so values above 127 read
                // as negative here.
                floorScroll = (short) ((floorScrollPos = camX) % cellWidth);
                for (short k = 0; k <= screenWidth / cellWidth + 1; k++) {
                    short cell = (short) gridCells[(floorScrollPos / cellWidth + k + tileCount) % tileCount];
                    HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll, floorY, 11, 16388 + cell / 16 - 1);
                }
                short floorPos = camX;
                // Decorations run from one cell left of the screen to two past it, so sprites
                // wider than a cell still show at both edges.
                for (short k = -1; k <= screenWidth / cellWidth + 2; k++) {
                    // The low nibble picks the decoration: 1-5 use sprites 12-16, 6-11 use 15-20,
                    // 12-13 use 21-22, and 14-15 are the animated blocks.
                    short cell = (short) (gridCells[(floorPos / cellWidth + k + tileCount) % tileCount] & 0xf);
                    if (cell >= 1 && cell <= 5) {
                        HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll - (HG.spriteInfo[114] - HG.spriteInfo[(12 + cell - 1) * 10 + 4]) / 2,
                                floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[(12 + cell - 1) * 10 + 5], 12 + cell - 1, 0);
                    }
                    if (cell >= 12 && cell <= 13) {
                        HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll - (HG.spriteInfo[114] - HG.spriteInfo[(21 + cell - 12) * 10 + 4]) / 2,
                                floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[(21 + cell - 12) * 10 + 5], 21 + cell - 12, 0);
                    }
                    // While doorOpen is set, neither animated block kind is drawn.
                    if (cell >= 14 && cell <= 15 && !doorOpen) {
                        // find the animation slot of this cell
                        short aV;
                        // No bound on this search. animTable must hold a row whose column 0 equals
                        // this cell's wrapped index, or the scan runs past the end and throws
                        // ArrayIndexOutOfBoundsException.
                        for (aV = 0; animTable[aV][0] != (floorPos / cellWidth + k + tileCount) % tileCount; aV++) {
                        }
                        // States 1, 4 and 5 draw the block sliding inside its own clip. Every
                        // other state draws it whole.
                        if (animTable[aV][2] != 1 && animTable[aV][2] != 4 && animTable[aV][2] != 5) {
                            HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[234]) / 2,
                                    floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[235], 23, 16391 + cell - 14);
                            if (attackRange == 19) {
                                HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[754]) / 2,
                                        floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[235] - HG.spriteInfo[755]
                                                - (6 - timeLeft % 5) * scaleFactor * 2 / scaleDivisor, 75, 1);
                            }
                            // State 3 raises a reward out of the block. Once column 1 is 20 or
                            // less it shows only on even ticks. Its rise is (100 - column 1)
                            // scaled, capped at fadeAlpha.
                            if (animTable[aV][2] == 3 && (animTable[aV][1] > 20 || timeLeft % 2 == 0)) {
                                short c = (short) ((100 - animTable[aV][1]) * scaleFactor / scaleDivisor);
                                if (c > fadeAlpha) {
                                    c = fadeAlpha;
                                }
                                HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[494]) / 2,
                                        floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[495] - c, histogram[17][5], histogram[17][6]);
                                // Column 3 encodes the reward. Below 1000 it is a number drawn as
                                // text; 1000 to 1999 is an item id after subtracting 1000; 2000
                                // and above is sprite 50 plus the excess.
                                if (animTable[aV][3] < 1000) {
                                    HG.drawText(g,
                                            k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[494]) / 2
                                                    + HG.spriteInfo[494] / 2,
                                            floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[495] - c
                                                    - (HG.spriteInfo[785] - HG.spriteInfo[495]) / 2,
                                            "" + animTable[aV][3], 99, 1, 78, 0, 0);
                                } else if (animTable[aV][3] < 2000) {
                                    short itemId = (short) (animTable[aV][3] - 1000);
                                    // Item frames are laid out five per row, with rows 16 ids
                                    // apart. Item 7 gives 1 + 1 * 16 = 17; item 1 gives 0.
                                    short fr = (short) ((itemId - 1) % 5 + (itemId - 1) / 5 * 16);
                                    HG.drawSprite(g,
                                            k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[494]) / 2
                                                    - (HG.spriteInfo[474] - HG.spriteInfo[494]) / 2,
                                            floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[495] - c
                                                    - (HG.spriteInfo[475] - HG.spriteInfo[495]) / 2, 47, fr);
                                } else if (animTable[aV][3] >= 2000) {
                                    HG.drawSprite(g,
                                            k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[494]) / 2
                                                    - (HG.spriteInfo[(50 + animTable[aV][3] - 2000) * 10 + 4] - HG.spriteInfo[494]) / 2,
                                            floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[495] - c
                                                    - (HG.spriteInfo[(50 + animTable[aV][3] - 2000) * 10 + 5] - HG.spriteInfo[495]) / 2,
                                            50 + animTable[aV][3] - 2000, 0);
                                }
                            }
                        } else {
                            // column sinking into or rising out of the floor
                            short c = (short) (animTable[aV][1] * scaleFactor / scaleDivisor);
                            // States 4 and 5 count the other way, starting from 16 scaled units.
                            // At scale 1, a column 1 value of 4 gives 4 for state 1 and 12 for
                            // states 4 and 5.
                            if (animTable[aV][2] == 4 || animTable[aV][2] == 5) {
                                c = (short) (16 * scaleFactor / scaleDivisor - c);
                            }
                            // Clip to the block's own cell so the part pushed below the floor line
                            // is hidden. The clip is reset right after.
                            g.clipRect(k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[234]) / 2,
                                    floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[235], HG.spriteInfo[234], HG.spriteInfo[235]);
                            HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll + (HG.spriteInfo[114] - HG.spriteInfo[234]) / 2,
                                    floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[235] + c, 23, 16391 + cell - 14);
                            HG.resetClip(g);
                        }
                    }
                    if (cell >= 6 && cell <= 11) {
                        HG.drawSprite(g, k * HG.spriteInfo[114] - floorScroll - (HG.spriteInfo[114] - HG.spriteInfo[(15 + cell - 6) * 10 + 4]) / 2,
                                floorY + HG.spriteInfo[115] / 2 - HG.spriteInfo[(15 + cell - 6) * 10 + 5], 15 + cell - 6, 0);
                    }
                }
                // All 25 bullet slots are walked. Column 4 holds an id from the same range as
                // currentItem, with 0 meaning empty; column 6 selects the phase.
                for (short k = 0; k < 25; k++) {
                    int bulletX = bullets[k][0] - camX;
                    if (bulletX > worldWidth / 2) {
                        bulletX -= worldWidth;
                    }
                    if (bulletX < -worldWidth / 2) {
                        bulletX += worldWidth;
                    }
                    short j = bullets[k][4];
                    if (j != 0) {
                        if (bullets[k][6] == 0) {
                            if (j >= 1 && j <= 9) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[5][5], histogram[5][6]);
                            }
                            if (j == 19) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[14][5], histogram[14][6]);
                            }
                            if (j == 18) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 41, 0);
                            }
                            if (j == 20) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 43, 0);
                            }
                            if (j == 17) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 40, 16480);
                            }
                            if (j == 13) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[12][5], histogram[12][6]);
                            }
                            if (j == 16) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 39, 16472);
                            }
                        }
                        if (bullets[k][6] == 1) {
                            if (j >= 1 && j <= 9) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 35, timeLeft % 2);
                            }
                            if (j == 19) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[14][5], histogram[14][6]);
                            }
                            if (j == 18) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 41, 0);
                            }
                            if (j == 20) {
                                HG.drawSprite(g, bulletX, bullets[k][1], 43, 0);
                            }
                            if (j == 13) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[12][5], histogram[12][6]);
                            }
                            if (j == 16) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[15][5], histogram[15][6]);
                            }
                            if (j == 17) {
                                HG.drawSprite(g, bulletX, bullets[k][1], histogram[16][5], histogram[16][6]);
                            }
                        }
                        if (bullets[k][6] == 2) {
                            // explosion
                            if (j >= 1 && j <= 9) {
                                if (j != 3 && j != 6 && j != 9) {
                                    // Explosion frames follow column 5, which runs negative. A
                                    // sprite shows while its entry at 651 or 661 is larger than
                                    // minus column 5. Items 3, 6 and 9 use the larger sprite 66.
                                    if (HG.spriteInfo[651] > bullets[k][5] * -1) {
                                        HG.drawSprite(g, bulletX, bullets[k][1], 65, 16507 - bullets[k][5]);
                                    }
                                } else if (HG.spriteInfo[661] > bullets[k][5] * -1) {
                                    HG.drawSprite(g, bulletX, bullets[k][1], 66, 16511 - bullets[k][5]);
                                }
                            }
                            if (j == 18 && HG.spriteInfo[661] > bullets[k][5] * -1) {
                                HG.drawSprite(g, bulletX - (short) ((HG.spriteInfo[664] - HG.spriteInfo[414]) / 2),
                                        bullets[k][1] - (HG.spriteInfo[665] - HG.spriteInfo[415]) / 2, 66,
                                        16511 + (4 - (4 + bullets[k][5]) % 20));
                            }
                            if ((j == 19 || j == 17) && HG.spriteInfo[661] > bullets[k][5] * -1) {
                                short fr = (short) (HG.spriteInfo[664] / 2);
                                // Items 19 and 17 draw five bursts, spread diagonally by -column 5
                                // * half / entry 661. With half 16, entry 661 of 8 and column 5 at
                                // -4, the spread is 8.
                                short sk = (short) (bullets[k][5] * -1 * fr / HG.spriteInfo[661]);
                                HG.drawSprite(g, bulletX - sk, bullets[k][1] - sk, 66, 16511 - bullets[k][5]);
                                HG.drawSprite(g, bulletX - sk, bullets[k][1] + sk, 66, 16511 - bullets[k][5]);
                                HG.drawSprite(g, bulletX + sk, bullets[k][1] - sk, 66, 16511 - bullets[k][5]);
                                HG.drawSprite(g, bulletX + sk, bullets[k][1] + sk, 66, 16511 - bullets[k][5]);
                                HG.drawSprite(g, bulletX, bullets[k][1], 66, 16511 - bullets[k][5]);
                            }
                        }
                    }
                }
                short explosionY = (short) (contentY + bonusRange / 2 - HG.spriteInfo[675]);
                for (short k = 0; k < 10; k++) {
                    int explosionX = explosions[k][0] - camX;
                    if (explosionX > worldWidth / 2) {
                        explosionX -= worldWidth;
                    }
                    if (explosionX < -worldWidth / 2) {
                        explosionX += worldWidth;
                    }
                    HG.drawSprite(g, explosionX, explosionY, 67, explosions[k][1] - 1);
                }
                // Full-screen flash only on even counts from 2 to 10, so it blinks. At 10 it is
                // pure white.
                if (countdownDisplay > 0 && countdownDisplay <= 10 && countdownDisplay % 2 == 0) {
                    g.setColor((16777215 * countdownDisplay + 16777152 * (10 - countdownDisplay)) / 10);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                // White flash on every other tick while messageTimer is above 40, and only once
                // retryCount is non-zero.
                if (messageTimer > 40 && messageTimer % 2 == 0 && retryCount != 0) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (flashTimer > 0) {
                    // Sounds start from painting, so they play on every paint that sees flashTimer
                    // at 29.
                    if (flashTimer == 29) {
                        HG.playEffect(26);
                        HG.playEffect(12);
                    }
                    // Blue stays at 255 and green takes flashTimer * 8, so 29 gives 232. Above 31
                    // the product carries into red.
                    HG.drawText(g, screenWidth / 2, difficulty4 + 2,
                            HG.text(65641) + " $" + bonusValue, 1, 1, 3,
                            255 + flashTimer * 8 * 256, 16711840 * (timeLeft % 2));
                } else if (cooldown > 0 && currentLevel != 33) {
                    // 65792 is 0x10100, so cooldown * 8 goes into both red and green and stays in
                    // range up to cooldown 31. The text slides down with cooldown.
                    HG.drawText(g, screenWidth / 2, difficulty4 + 2 + cooldown, "" + hiScoreText, 1, 1,
                            3, 255 + cooldown * 8 * 65792, 16711680 * (timeLeft % 2));
                }
                if (alertTimer > 0 && currentLevel != 33) {
                    if (alertTimer % 2 == 0) {
                        HG.drawText(g, screenWidth / 2, floorY + 2 + alertTimer, "" + statusText,
                                1, 33, 3, 16776960, 8421504 * (timeLeft % 2));
                    } else {
                        HG.drawText(g, screenWidth / 2, floorY + 2 + alertTimer, "" + statusText,
                                1, 33, 3, 14737408, 8421504 * (timeLeft % 2));
                    }
                }
                // aiming marker
                if (state2 == 19) {
                    // Uses the same target offset as the held instrument, so the marker follows
                    // chestCount: a crosshair for items 10-12 and a power bar for the rest.
                    int b = playerX - camX + playerOffset * scaleFactor / scaleDivisor;
                    if (b > worldWidth / 2) {
                        b -= worldWidth;
                    }
                    if (b < -worldWidth / 2) {
                        b += worldWidth;
                    }
                    short c = (short) (bottomY + bounceOffset);
                    g.setColor(255, 255, 255);
                    if (currentItem >= 10 && currentItem <= 12) {
                        short fr = (short) (screenWidth / 2 * chestCount / 20);
                        g.drawLine(b + fr + 8 * scaleFactor / scaleDivisor, c, b + fr + 8 * scaleFactor / scaleDivisor, c + 16 * scaleFactor / scaleDivisor);
                        g.drawLine(b + fr, c + 8 * scaleFactor / scaleDivisor, b + fr + 16 * scaleFactor / scaleDivisor, c + 8 * scaleFactor / scaleDivisor);
                    } else {
                        // The fill grows with chestCount and reaches the bar width minus 4 at 20.
                        // A bar of 40 with chestCount 10 gives 18.
                        short fr = (short) ((HG.spriteInfo[254] - 4) * chestCount / 20);
                        g.drawRect(b, c, HG.spriteInfo[254], 6 * scaleFactor / scaleDivisor);
                        g.fillRect(b + 2, c + 2, fr, 6 * scaleFactor / scaleDivisor - 4);
                    }
                }
                // The level title shows while timeLeft is within 50 of levelTimeLimit, except on
                // levels 31 to 33. c slides it: at timeLeft = levelTimeLimit it is 10 steps above
                // its rest position, it settles 10 ticks in, and it rises again after 40. Each
                // step is 2 * scaleFactor / scaleDivisor, rounded once.
                if (timeLeft > levelTimeLimit - 50 && currentLevel != 31 && currentLevel != 32 && currentLevel != 33) {
                    int c = 0;
                    if (timeLeft < levelTimeLimit - 40) {
                        c = (levelTimeLimit - 40 - timeLeft) * (2 * scaleFactor / scaleDivisor);
                    }
                    if (timeLeft > levelTimeLimit - 10) {
                        c = (levelTimeLimit - 10 - timeLeft) * (-2 * scaleFactor / scaleDivisor);
                    }
                    HG.drawText(g, screenWidth / 2 + rankIndex, groundY + 4 * scaleFactor / scaleDivisor - c,
                            HG.text(65644 + currentLevel), 2, 1, 3, 14737488,
                            14737568 - 263169 * (levelTimeLimit - timeLeft));
                    // The title scroll advances here during painting, 4 pixels per paint, so its
                    // speed follows the repaint rate. Pausing stops it.
                    if (combatRating > 0 && !paused) {
                        rankIndex -= 4;
                    }
                }
                // Level 32 retry banner, using the same slide with a 4-unit step. It sits above
                // its rest position while messageTimer is above 40 or below 10.
                if (currentLevel == 32 && messageTimer > 0) {
                    int c = 0;
                    if (messageTimer < 10) {
                        c = (10 - messageTimer) * (4 * scaleFactor / scaleDivisor);
                    }
                    if (messageTimer > 40) {
                        c = (40 - messageTimer) * (-4 * scaleFactor / scaleDivisor);
                    }
                    HG.drawText(g, screenWidth / 2, groundY + 4 * scaleFactor / scaleDivisor - c,
                            HG.text(6) + " " + (retryCount + 1), 1, 1, 3,
                            16769104, 14680064 - 262144 * messageTimer);
                    if (restartTimer > 0) {
                        HG.drawText(g, screenWidth / 2, HG.fontHeight(1) + groundY + 4 * scaleFactor / scaleDivisor - c,
                                HG.text(3), 1, 1, 3, 14737632, 14737568 - 263169 * messageTimer);
                    } else if (retryCount == 0) {
                        if (combatRating > 0 && !paused) {
                            rankIndex -= 4;
                        }
                        HG.drawText(g, screenWidth / 2 + rankIndex, HG.fontHeight(1) + groundY + 4 * scaleFactor / scaleDivisor - c,
                                HG.text(4), 1, 1, 3, 14737632, 14737568 - 263169 * messageTimer);
                    } else {
                        // bonusPoints / 10 whole units, shown between texts 1 and 2.
                        HG.drawText(g, screenWidth / 2, HG.fontHeight(1) + groundY + 4 * scaleFactor / scaleDivisor - c,
                                HG.text(1) + bonusPoints / 10 + HG.text(2),
                                1, 1, 3, 14737632, 14737568 - 263169 * messageTimer);
                    }
                }
                // Shown while bonusCount2 is 1 to 99 and restartTimer is 0. The count is shown in
                // tenths.
                if (bonusCount2 > 0 && bonusCount2 < 100 && restartTimer == 0) {
                    if (alertType == 1) {
                        HG.drawText(g, screenWidth / 2, groundY + 4 * scaleFactor / scaleDivisor, HG.text(65644), 2, 1, 3,
                                16776960 + 80 * (timeLeft % 3), 0);
                    }
                    if (alertType == 3) {
                        HG.drawText(g, screenWidth / 2, groundY + 4 * scaleFactor / scaleDivisor, HG.text(45), 2, 1, 3,
                                16776960 + 80 * (timeLeft % 3), 0);
                    }
                    if (alertType == 2) {
                        HG.drawText(g, screenWidth / 2, groundY + 4 * scaleFactor / scaleDivisor, HG.text(44), 2, 1, 3,
                                16776960 + 80 * (timeLeft % 3), 0);
                    }
                    HG.drawText(g, screenWidth / 2, groundY + 4 * scaleFactor / scaleDivisor + HG.fontHeight(2) + 2,
                            HG.text(43) + " " + bonusCount2 / 10, 2, 1, 3,
                            16776960 + 112 * (timeLeft % 2), 0);
                }
                // Level 33 hides the score. On level 31 the HUD parts switch on in steps as
                // attackRange reaches and passes 12.
                if (currentLevel == 33) {
                    drawHud(g, 0, false, false, false);
                } else if (currentLevel != 31) {
                    drawHud(g, score2, true, true, true);
                } else if (attackRange < 12) {
                    drawHud(g, score2, false, false, true);
                } else if (attackRange == 12) {
                    drawHud(g, score2, false, true, true);
                } else {
                    drawHud(g, score2, true, true, true);
                }
                if (paused2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, overlayY, screenWidth, extraOffset);
                    drawTopBar(g);
                }
                if (!flagWon) {
                    if (actionTimer == 0 && state2 != 21) {
                        // Slot for the current item, using the same five-per-row frame layout as
                        // the reward icons.
                        short fr = (short) ((currentItem - 1) % 5 + (currentItem - 1) / 5 * 16);
                        HG.drawSprite(g, 0, screenHeight - HG.spriteInfo[245], 24, 0);
                        HG.drawSprite(g, 1 * scaleFactor / scaleDivisor, screenHeight - HG.spriteInfo[245] + 4 * scaleFactor / scaleDivisor, 47, fr);
                        HG.drawText(g, HG.spriteInfo[244] - 2 * scaleFactor / scaleDivisor, screenHeight - 2 * scaleFactor / scaleDivisor,
                                "" + itemCounts2[currentItem], 99, 34, 77, 0, 0);
                    }
                    // item selection bar
                    if (actionTimer > 0 && state2 != 21) {
                        // The item name starts at x 2 while actionTimer is above 20, then moves
                        // left 4 pixels per paint.
                        if (actionTimer > 20) {
                            bannerX = 2;
                        } else {
                            bannerX -= 4;
                        }
                        short c = 0;
                        // Counts owned item types over ids 0 to 20, so itemCounts2 needs at least
                        // 21 entries.
                        for (short k = 0; k < 21; k++) {
                            if (itemCounts2[k] > 0) {
                                c++;
                            }
                        }
                        bossPhase = (short) (HG.spriteInfo[244] - 4 * scaleFactor / scaleDivisor);
                        // Slots that fit beside a 30-unit margin, at most one per owned type. With
                        // screenWidth 240, scale 1 and entry 244 of 24, the slot width is 20 and
                        // (240 - 30) / 20 = 10 slots.
                        slotCount = (short) ((screenWidth - 30 * scaleFactor / scaleDivisor) / bossPhase);
                        if (slotCount > c) {
                            slotCount = c;
                        }
                        // The bar opens over actionTimer 0-5 and closes over 25-30 by scaling the
                        // slot width. The cursor is lowered at both ends.
                        if (actionTimer <= 5) {
                            bossPhase = (short) (bossPhase * actionTimer / 5);
                            bannerOffY = (byte) (10 * scaleFactor / scaleDivisor);
                        } else if (actionTimer >= 25) {
                            bossPhase = (short) (bossPhase * (30 - actionTimer) / 5);
                            bannerOffY = (byte) ((5 - (30 - actionTimer)) * scaleFactor / scaleDivisor * 2);
                        } else {
                            bannerOffY = 0;
                        }
                        // Slots are drawn last to first, so each slot is drawn over the one to its
                        // right. k % 2 alternates the slot background.
                        for (short k = (short) (slotCount - 1); k >= 0; k--) {
                            byte item = nextTileSteps((byte) difficulty, (byte) k);
                            short fr = (short) ((item - 1) % 5 + (item - 1) / 5 * 16);
                            HG.drawSprite(g, k * bossPhase, screenHeight - HG.spriteInfo[245], 24, k % 2);
                            HG.drawSprite(g, 1 * scaleFactor / scaleDivisor + k * bossPhase,
                                    screenHeight - HG.spriteInfo[245] + 4 * scaleFactor / scaleDivisor, 47, fr);
                            HG.drawText(g, HG.spriteInfo[244] - 2 * scaleFactor / scaleDivisor + k * bossPhase,
                                    screenHeight - 2 * scaleFactor / scaleDivisor,
                                    "" + itemCounts2[item], 99, 34, 77, 0, 0);
                        }
                        // Keep the cursor inside the visible slots, then move it to the slot
                        // holding currentItem if it points elsewhere.
                        if (comboLevel > slotCount - 1) {
                            comboLevel = (byte) (slotCount - 1);
                        }
                        if (nextTileSteps((byte) difficulty, comboLevel) != currentItem) {
                            for (short k = 0; k < (short) (slotCount - 1); k++) {
                                if (nextTileSteps((byte) difficulty, (byte) k) == currentItem) {
                                    comboLevel = (byte) k;
                                }
                            }
                        }
                        HG.drawSprite(g, comboLevel * bossPhase + 2 * scaleFactor / scaleDivisor,
                                screenHeight - HG.spriteInfo[485] + bannerOffY, 48, 0);
                        if (messageTimer > 0 && currentLevel == 32 && retryCount > 0) {
                            HG.drawText(g, 0, screenHeight - HG.spriteInfo[245], HG.text(5), 1, 32, 0,
                                    16711680 + timeLeft % 2 * 65535, 16777215);
                        } else {
                            HG.drawText(g, bannerX, screenHeight - HG.spriteInfo[245], HG.text(92 + currentItem), 1, 32, 0,
                                    16777215, 16777215);
                        }
                    }
                    // fontIndex 9 replaces the fixed corner sprite with one cycling through
                    // timeLeft % 3.
                    if (fontIndex != 9) {
                        HG.drawSprite(g, screenWidth - HG.spriteInfo[724], screenHeight - HG.spriteInfo[725], 72, fontIndex);
                    } else {
                        HG.drawSprite(g, screenWidth - HG.spriteInfo[734], screenHeight - HG.spriteInfo[735], 73, timeLeft % 3);
                    }
                }
                if (attackRange > 0) {
                    drawMenuOptions(g, attackRange, (short) state2);
                }
                if (state2 == 21) {
                    drawLeftMarker(g);
                    drawPanel(g, attackRange);
                    return;
                }
                break;
            }
            case 22:
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                for (short k = 0; k < 40; k++) {
                    // 40 dots, each given a new grey every paint so they twinkle. coordinates
                    // needs at least 40 rows.
                    short b = (short) (HG.random(50) + 150);
                    g.setColor(b, b, b);
                    g.fillRect(coordinates[k][0], coordinates[k][1], 1, 1);
                }
                HG.drawSprite(g, screenWidth / 2, screenHeight / 2, 80, 0);
                // Frames count down as deathCount rises: 20 gives frame 0 and 5 gives frame 3.
                if (deathCount > 4 && deathCount < 21) {
                    HG.drawSprite(g, screenWidth / 2, screenHeight / 2, 81, (20 - deathCount) / 4);
                }
                drawHud(g, score2, true, true, true);
                return;
            case 33: {
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(15854814);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, armorValue);
                g.setColor(4546679);
                g.fillRect(0, armorValue, screenWidth, armorMax + bombRadius);
                // Tiles to cover the width, rounded up: screenWidth 240 with a tile of 50 gives 5.
                short c = (short) (screenWidth / HG.spriteInfo[924]);
                if (screenWidth % HG.spriteInfo[924] != 0) {
                    c++;
                }
                for (short k = 0; k < c; k++) {
                    HG.drawSprite(g, HG.spriteInfo[924] * k, armorValue, 92, 0);
                }
                HG.drawSprite(g, 0, bombCount, 93, 0);
                g.setColor(10447951);
                g.fillRect(HG.spriteInfo[934], bombCount, screenWidth - HG.spriteInfo[934], bombRadius);
                g.setColor(5124646);
                g.drawLine(HG.spriteInfo[934], bombCount - 1, screenWidth, bombCount - 1);
                HG.drawSprite(g, HG.spriteInfo[934] + screenWidth / 8, bombCount - 1, 94, 0);
                HG.drawSprite(g, screenWidth - HG.spriteInfo[904], armorValue + HG.spriteInfo[915], 90, 0);
                if (blinkFlag != 0 && !paused) {
                    HG.drawSprite(g, screenWidth - HG.spriteInfo[914] - 3 * scaleFactor / scaleDivisor, armorValue, 91, HG.random(3));
                } else {
                    HG.drawSprite(g, screenWidth - HG.spriteInfo[914] - 3 * scaleFactor / scaleDivisor, armorValue, 91, 0);
                }
                if (!isTutorialOpen) {
                    drawHud(g, counter, false, false, true);
                } else {
                    drawHud(g, counter, false, false, true);
                }
                // Shelf slots per row. This must be at least 1, because inventorySize / perRow
                // divides by it.
                short perRow = (short) ((screenWidth - HG.spriteInfo[934]) / (15 * scaleFactor / scaleDivisor));
                if (inventorySize > 0) {
                    // shelves slide up as more rows are filled
                    bonusFactor = (short) (inventorySize / perRow + 1);
                    if (bonusFactor == 1) {
                        // Each shelf row eases toward its target by a few scaled units per paint
                        // and is clamped there. Row 0 lifts to shelfLift once two rows are in use,
                        // and row 1 to half of it at three. Above three rows the offsets stay
                        // where they are.
                        if (buttonStates[0] > 0) {
                            buttonStates[0] -= scaleFactor * 4 / scaleDivisor;
                        }
                        if (buttonStates[0] < 0) {
                            buttonStates[0] = 0;
                        }
                        buttonStates[1] = 0;
                    }
                    if (bonusFactor == 2) {
                        if (buttonStates[0] < shelfLift) {
                            buttonStates[0] += scaleFactor * 4 / scaleDivisor;
                        }
                        if (buttonStates[0] > shelfLift) {
                            buttonStates[0] = shelfLift;
                        }
                        if (buttonStates[1] > 0) {
                            buttonStates[1] -= scaleFactor * 2 / scaleDivisor;
                        }
                        if (buttonStates[1] < 0) {
                            buttonStates[1] = 0;
                        }
                        buttonStates[2] = 0;
                    }
                    if (bonusFactor == 3) {
                        if (buttonStates[0] < shelfLift) {
                            buttonStates[0] += scaleFactor * 4 / scaleDivisor;
                        }
                        if (buttonStates[0] > shelfLift) {
                            buttonStates[0] = shelfLift;
                        }
                        if (buttonStates[1] < shelfLift / 2) {
                            buttonStates[1] += scaleFactor * 4 / scaleDivisor;
                        }
                        if (buttonStates[1] > shelfLift / 2) {
                            buttonStates[1] = (short) (shelfLift / 2);
                        }
                    }
                    // Each entry packs the item id in the low byte and the count above it, so 773
                    // (0x305) is item 5 times 3. buttonStates needs an entry for every row index k
                    // / perRow.
                    for (short k = 0; k < inventorySize; k++) {
                        short j = (short) (inventory[k] % 256);
                        short b = (short) (k / perRow);
                        HG.drawSprite(g, 10 * scaleFactor / scaleDivisor + k % perRow * (15 * scaleFactor) / scaleDivisor + buttonStates[b] / 2,
                                buttonY - HG.spriteInfo[975] - 2 * scaleFactor / scaleDivisor - buttonStates[b], 97, k % 3);
                        HG.drawSprite(g, 10 * scaleFactor / scaleDivisor + k % perRow * (15 * scaleFactor) / scaleDivisor + buttonStates[b] / 2 + 3 * scaleFactor / scaleDivisor,
                                buttonY - HG.spriteInfo[975] - 2 * scaleFactor / scaleDivisor - buttonStates[b] + 8 * scaleFactor / scaleDivisor, 47,
                                (j - 0 - 1) % 5 << 0 | (j - 0 - 1) / 5 << 4);
                        short amount = (short) (inventory[k] / 256);
                        HG.drawText(g, 10 * scaleFactor / scaleDivisor + k % perRow * (15 * scaleFactor) / scaleDivisor + buttonStates[b] / 2 + 9 * scaleFactor / scaleDivisor,
                                buttonY - HG.spriteInfo[975] - 2 * scaleFactor / scaleDivisor - buttonStates[b] + 10 * scaleFactor / scaleDivisor,
                                "" + amount, 99, 33, 77, 0, 0);
                    }
                }
                HG.drawSprite(g, 0, buttonY, 95, 0);
                short fr = (short) (screenWidth / HG.spriteInfo[954]);
                if (screenWidth % HG.spriteInfo[954] != 0) {
                    fr++;
                }
                for (short k = 1; k < fr; k++) {
                    HG.drawSprite(g, HG.spriteInfo[954] * k, buttonY, 95, 1);
                }
                HG.drawSprite(g, 0, bottomBound, 102, 16533);
                HG.drawSprite(g, screenWidth - HG.spriteInfo[1024], bottomBound, 102, 16534);
                drawList(g, leftPanel, frameDuration, frameLimit, 20);
                // The panel slides by enemySpeed and enemySpawnTimer per step while animFrame2 is
                // below 10. The cached list shows only at step 0.
                if (animFrame2 < 10 && !flagFinal) {
                    drawTiledArea(g, (short) (2 + animFrame2 * enemySpeed), (short) (dialogY + animFrame2 * enemySpawnTimer),
                            (short) (screenWidth - HG.spriteInfo[904] + scaleFactor * 12 / scaleDivisor), (short) (bombCount - scaleFactor * 15 / scaleDivisor));
                    HG.drawSprite(g, (short) (screenWidth - HG.spriteInfo[904] + scaleFactor * 11 / scaleDivisor), (short) (bombCount - scaleFactor * 25 / scaleDivisor), 100, 0);
                    if (animFrame2 == 0) {
                        drawList(g, cachedObjects, colOffset, panelY, 20);
                    }
                }
                // fill meter
                short meterHeight = HG.spriteInfo[965];
                // The meter fills in proportion to capacity, which must not be zero. cursorRow 25,
                // capacity 100 and a height of 40 give 10.
                short meterFill = (short) (cursorRow * meterHeight / capacity);
                HG.drawSprite(g, 0, 0, 96, 1);
                // The empty meter is drawn first, then the full one clipped to its bottom
                // meterFill rows, so it fills from the bottom up.
                g.clipRect(0, HG.spriteInfo[965] - meterFill, screenWidth, screenHeight);
                HG.drawSprite(g, 0, 0, 96, 0);
                HG.resetClip(g);
                HG.drawText(g, HG.spriteInfo[964] + 2, 0 + 1 * scaleFactor / scaleDivisor,
                        "" + cursorRow, 99, 0, 78, 0, 0);
                if (!isTutorialOpen) {
                    drawItemRow(g, bonusCount, burstCount, itemRowSelection);
                    return;
                }
                drawLeftMarker(g);
                return;
            }
            case 49:
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHud(g, endX, false, false, true);
                HG.drawText(g, screenWidth / 2, endTitleY, HG.text(65623), 2, 1, 3, 0xffffff, 0);
                HG.drawText(g, screenWidth / 2, endScoreY, "" + endScore, 99, 1, 78, 0, 0);
                if (isTutorialDone) {
                    if (endDir < 0) {
                        HG.drawSprite(g, screenWidth / 2, endArrowY, histogram[21][5], histogram[21][6]);
                    } else {
                        HG.drawSprite(g, arrowOff * 2 + screenWidth / 2, endArrowY, histogram[20][5], histogram[20][6]);
                    }
                }
                HG.drawText(g, screenWidth / 2, endLabelY, HG.text(65626), 2, 1, 3, 0xffffff, 0);
                HG.drawText(g, screenWidth / 2, endValueY, "" + deathCount3, 99, 1, 78, 0, 0);
                if (bridgeLength > 0) {
                    HG.drawSprite(g, bridgeLength, endValueY - scaleFactor * 8 / scaleDivisor, 49, bridgeTimer % 3);
                }
                // Bar colour: red when endDir is negative, otherwise one colour up to level 30 and
                // another above it.
                if (endDir < 0) {
                    g.setColor(16711680);
                } else if (currentLevel <= 30) {
                    g.setColor(5341118);
                } else {
                    g.setColor(16762880);
                }
                g.fillRect(2, barY, screenWidth - 4, barH);
                drawList(g, cachedObjects, colOffset, panelY, 20);
                drawTopBar(g);
                drawLeftMarker(g);
                break;
            case 65:
            case 70: {
                int j = 0;
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, screenHeight);
                short gw = (short) (HG.spriteInfo[895] + HG.spriteInfo[1385]);
                g.setColor(11057869);
                g.fillRect(0, gw, screenWidth, screenHeight - gw);
                g.setColor(6855102);
                g.drawLine(0, gw, screenWidth, gw);
                // Past half the screen, the wall row is lifted by entry 1385 and the top bar is
                // drawn.
                if (gravity2 > screenHeight / 2) {
                    drawWallRow(g, menuShiftX, (short) (menuShiftY - HG.spriteInfo[1385]));
                    drawTopBar(g);
                } else {
                    drawWallRow(g, menuShiftX, menuShiftY);
                }
                drawList(g, menuText, elapsedFrames, gameTimeMs, 20);
                if (state2 == 65) {
                    HG.drawSprite(g, screenWidth - HG.spriteInfo[894], gw - HG.spriteInfo[895], 89, 0);
                }
                if (state2 == 70) {
                    // State 70 shifts the corner sprite left by enemiesKilled.
                    HG.drawSprite(g, screenWidth - HG.spriteInfo[894] - enemiesKilled, gw - HG.spriteInfo[895], 89, 0);
                }
                if (state2 == 65) {
                    drawHud(g, 0, false, false, false);
                }
                if (state2 == 70) {
                    drawHud(g, score2, false, false, true);
                }
                drawLeftMarker(g);
                return;
            }
            case 81:
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (gravity2 > screenHeight / 2) {
                    drawWallRow(g, menuShiftX, (short) (menuShiftY - HG.spriteInfo[1385]));
                    drawTopBar(g);
                } else {
                    drawWallRow(g, menuShiftX, menuShiftY);
                }
                drawHud(g, 0, false, false, false);
                drawList(g, menuText, elapsedFrames, gameTimeMs, 20);
                if (!flagDemo) {
                    HG.drawSprite(g, 0, 0, 143, 0);
                    HG.drawSprite(g, HG.spriteInfo[1434], 4 * scaleFactor / scaleDivisor, 144, 0);
                    HG.drawText(g, HG.spriteInfo[1434] + HG.spriteInfo[1444], (HG.spriteInfo[1355] - HG.spriteInfo[785]) / 2, "" + maxBonus,
                            99, 0, 78, 0, 0);
                } else {
                    drawRightMarker(g);
                }
                drawLeftMarker(g);
                return;
            case 97: {
                HG.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(15854814);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(8829928);
                g.fillRect(0, 0, screenWidth, topLineY);
                for (short k = 0; k <= screenWidth / HG.spriteInfo[584]; k++) {
                    HG.drawSprite(g, k * HG.spriteInfo[584], topLineY, 60, lineOffset);
                    HG.drawSprite(g, k * HG.spriteInfo[584], beamWidth, 59, lineOffset);
                }
                // Types 3 and 5 draw sprite id + 1 before the main sprite so it sits behind. Type
                // 7 draws terrain and skyline instead.
                if (shopItemType == 3) {
                    HG.drawSprite(g, cashDelta + 20 * scaleFactor / scaleDivisor,
                            computeSpeed(shopItemType) + lineOffset + 10 * scaleFactor / scaleDivisor + lineY + lineH / 2
                                    - HG.spriteInfo[(114 + shopItemType) * 10 + 5], 114 + shopItemType + 1, 16672);
                }
                if (shopItemType == 5) {
                    HG.drawSprite(g, cashDelta + 6 * scaleFactor / scaleDivisor,
                            computeSpeed(shopItemType) + lineOffset + lineY + lineH / 2 - HG.spriteInfo[(114 + shopItemType) * 10 + 5],
                            114 + shopItemType + 1, 16672);
                }
                if (shopItemType <= 5) {
                    HG.drawSprite(g, cashDelta,
                            computeSpeed(shopItemType) + lineOffset + lineY + lineH / 2 - HG.spriteInfo[(114 + shopItemType) * 10 + 5],
                            114 + shopItemType, 16672);
                }
                if (shopItemType == 7) {
                    drawTerrain(g, cashDelta, (short) (lineOffset + lineY));
                    drawSkyline(g, cashDelta, (short) (lineOffset + lineY));
                }
                for (short k = 0; k <= screenWidth / HG.spriteInfo[584]; k++) {
                    HG.drawSprite(g, k * HG.spriteInfo[584], lineY, 58, platformState);
                }
                for (short k = 0; k <= screenWidth / HG.spriteInfo[844]; k++) {
                    HG.drawSprite(g, k * HG.spriteInfo[844], checkpointCount, 84, 0);
                    if (k == 2 || k == 5) {
                        HG.drawSprite(g, k * HG.spriteInfo[844] - 7 * scaleFactor / scaleDivisor, checkpointCount - 6 * scaleFactor / scaleDivisor, 85, 0);
                    }
                }
                g.setColor(8023414);
                g.fillRect(0, gateX, screenWidth, gateY + deathCount2);
                HG.drawSprite(g, screenWidth - HG.spriteInfo[824] - 2, buttonY2 - 2 * scaleFactor / scaleDivisor, 82, 0);
                short j;
                // Short-circuit evaluation calls random only when blinkFlag is positive and the
                // game is not paused. A value below 2 picks the frame; any other value draws
                // nothing this paint.
                if (blinkFlag > 0 && !paused && (j = (short) HG.random(3)) < 2) {
                    HG.drawSprite(g, screenWidth - HG.spriteInfo[824] - 2 + 8 * scaleFactor / scaleDivisor,
                            buttonY2 - 2 * scaleFactor / scaleDivisor + 14 * scaleFactor / scaleDivisor, 83, j);
                }
                HG.drawSprite(g, 0, bottomBarY, 102, 16533);
                HG.drawSprite(g, screenWidth - HG.spriteInfo[1024], bottomBarY, 102, 16534);
                // Bits map to shelf positions out of order: 0x01 to slot 0, 0x08 to slot 1, 0x04
                // to slot 2, 0x10 to slot 3 and 0x02 to slot 4. Each slot sits entry 864 minus 2
                // scaled units further right.
                if ((ownedFlags & 0x01) != 0) {
                    HG.drawSprite(g, 0, gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865], 86, 0);
                    HG.drawSprite(g, 5 * scaleFactor / scaleDivisor,
                            gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865] + 7 * scaleFactor / scaleDivisor, 101, 0);
                }
                if ((ownedFlags & 0x08) != 0) {
                    HG.drawSprite(g, HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor, gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865], 86, 0);
                    HG.drawSprite(g, 5 * scaleFactor / scaleDivisor + HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor,
                            gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865] + 7 * scaleFactor / scaleDivisor, 101, 1);
                }
                if ((ownedFlags & 0x04) != 0) {
                    HG.drawSprite(g, 2 * (HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor), gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865], 86, 0);
                    HG.drawSprite(g, 5 * scaleFactor / scaleDivisor + 2 * (HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor),
                            gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865] + 7 * scaleFactor / scaleDivisor, 101, 2);
                }
                if ((ownedFlags & 0x10) != 0) {
                    HG.drawSprite(g, 3 * (HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor), gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865], 86, 0);
                    HG.drawSprite(g, 5 * scaleFactor / scaleDivisor + 3 * (HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor),
                            gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865] + 7 * scaleFactor / scaleDivisor, 101, 3);
                }
                if ((ownedFlags & 0x02) != 0) {
                    HG.drawSprite(g, 4 * (HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor), gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865], 86, 0);
                    HG.drawSprite(g, 5 * scaleFactor / scaleDivisor + 4 * (HG.spriteInfo[864] - 2 * scaleFactor / scaleDivisor),
                            gateX + 2 * scaleFactor / scaleDivisor - HG.spriteInfo[865] + 7 * scaleFactor / scaleDivisor, 101, 4);
                }
                drawHud(g, counter, false, false, true);
                if (!isTutorialOpen) {
                    drawItemRow(g, bonusCount, burstCount, itemRowSelection);
                    drawList(g, leftPanel, frameDuration, frameLimit, 20);
                } else {
                    drawLeftMarker(g);
                }
                // Same slide as the other shelf screen, measured from gateX. At step 0 the cached
                // list is drawn and the paint ends.
                if (animFrame2 < 10 && !flagFinal) {
                    drawTiledArea(g, (short) (2 + animFrame2 * enemySpeed), (short) (gateX + 3 * scaleFactor / scaleDivisor + animFrame2 * enemySpawnTimer),
                            (short) (screenWidth - HG.spriteInfo[824] + scaleFactor * 0 / scaleDivisor), (short) (bottomBarY - scaleFactor * 8 / scaleDivisor));
                    HG.drawSprite(g, (short) (screenWidth - HG.spriteInfo[824] - scaleFactor * 1 / scaleDivisor), (short) (bottomBarY - scaleFactor * 25 / scaleDivisor), 100, 0);
                    if (animFrame2 == 0) {
                        drawList(g, cachedObjects, colOffset, panelY, 20);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
