import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that also runs as a Runnable. Most game state lives in static short arrays indexed by
 * slot, with fixed column meanings per array.
 */
public final class Session extends Canvas implements Runnable {
    // Flags of an item: 1 left, 2 right, 4 centred, 8 vertically centred,
    // 16 scrolling text, 64 scrolling kept inside the box.
    public final void drawText(String[] lines, int item, int fontIndex, Graphics graphics, int color1, int color2, int color3) {
        // Per item, itemData holds ten shorts: 0 x, 1 y, 2 width, 3 height, 4 flags, 5 shown when
        // 1. Nothing is drawn unless column 5 is 1.
        if(itemData[item * 10 + 5] == 1) {
            short flags = itemData[item * 10 + 4];
            short boxX = itemData[item * 10 + 0];
            int boxY = itemData[item * 10 + 1];
            short boxWidth = itemData[item * 10 + 2];
            short boxHeight = itemData[item * 10 + 3];
            int lineHeight = Screen.lineHeight(fontIndex);
            if((flags & 8) == 8)
            {
                // Centres one line height, not the whole block. With box height 40 and line height
                // 12, y moves down by 14.
                boxY += (boxHeight - lineHeight) / 2;
            }

            String[] text = lines;

            int textHeight = lines.length * lineHeight;

            // Only the first line's width decides overflow and the wrap loop, so lines must hold
            // at least one string.
            int firstWidth = fonts[fontIndex].stringWidth(text[0]);

            boolean alignLeft = (flags & 1) == 1;
            boolean alignRight = (flags & 2) == 2;
            boolean alignCenter = (flags & 4) == 4;
            boolean scrolling = (flags & 16) == 16;
            boolean clamped = (flags & 64) == 64;
            int x = 0;
            // objectY holds three shorts per item: 0 horizontal speed, 1 vertical speed, 2 current
            // scroll offset. A nonzero horizontal speed makes the offset apply to x, otherwise to
            // y.
            boolean horizontal = objectY[item * 3 + 0] != 0;
            short speedX = objectY[item * 3 + 0];
            short speedY = objectY[item * 3 + 1];
            boolean overflow = false;
            // distance of the repeated copy of a line wider than the box, -1 for none
            int wrapGap = -1;
            if(!clamped) {
                if(scrolling) {
                    // Length of one full scroll cycle. A 120-pixel line in a 100-pixel box gives
                    // 2*120-100+40 = 180.
                    int loopLength = 2 * firstWidth - boxWidth + 40;
                    int offset;
                    // The offset is compared by magnitude, so scrolling in either direction wraps
                    // at the same length.
                    if((offset = objectY[item * 3 + 2]) < 0) {
                        offset = -offset;
                    }

                    if(firstWidth > boxWidth) {
                        overflow = true;
                        // The repeated copy starts 20 pixels after the first one ends. A 150-pixel
                        // line puts it 170 pixels to the right.
                        wrapGap = firstWidth + 20;
                    } else if(speedY == 0) {
                        objectY[item * 3 + 2] = 0;
                    }
                    if(speedY > 0) {
                        overflow = true;
                        if(textHeight <= offset) {
                            // Once the offset has covered the whole text height, it restarts at
                            // the box height.
                            objectY[item * 3 + 2] = boxHeight;
                        }
                    } else {
                        if(speedX == 0) {
                            objectY[item * 3 + 2] = 0;
                        }

                        if(offset >= loopLength) {
                            objectY[item * 3 + 2] = 0;
                        }
                    }
                }
            } else if(scrolling) {
                if(firstWidth > boxWidth) {
                    overflow = true;
                } else if(speedY == 0) {
                    objectY[item * 3 + 2] = 0;
                }

                if(textHeight > boxHeight) {
                    overflow = true;
                } else if(speedX == 0) {
                    objectY[item * 3 + 2] = 0;
                }
            }

            if(clamped && overflow) {
                short offset = objectY[item * 3 + 2];
                // The offset is kept between boxHeight - textHeight and 0. A 50-pixel box with 80
                // pixels of text allows offsets from -30 to 0.
                int minOffset = boxHeight - textHeight;
                // itemCounts records which limit was hit this frame: 0 neither, 1 the lower bound,
                // 2 the upper bound.
                this.itemCounts[item * 1 + 0] = 0;
                if(offset < minOffset) {
                    objectY[item * 3 + 2] = (short)minOffset;
                    this.itemCounts[item * 1 + 0] = 1;
                }
                if(offset > 0) {
                    objectY[item * 3 + 2] = 0;
                    this.itemCounts[item * 1 + 0] = 2;
                }
            }

            for(int line = 0; line < text.length; ++line) {
                int lineWidth = fonts[fontIndex].stringWidth(text[line]);
                if(alignLeft) {
                    x = boxX;
                } else if(alignRight) {
                    x = boxX + (boxWidth - lineWidth);
                } else if(alignCenter) {
                    // The subtraction binds before the shift. A 60-pixel line in a 100-pixel box
                    // starts 20 pixels in. A line wider than the box would go left of the box,
                    // which the next check prevents.
                    x = boxX + (boxWidth - lineWidth >> 1);
                    if(x < itemData[item * 10 + 0]) {
                        x = itemData[item * 10 + 0];
                    }
                }

                int y = boxY;
                if(horizontal) {
                    if((speedX = objectY[item * 3 + 0]) != 0) {
                        x += objectY[item * 3 + 2];
                        // When the repeated copy reaches the box's left edge, it occupies the spot
                        // where the first copy started. Resetting the offset to 0 then makes the
                        // loop seamless.
                        if(lineWidth > boxWidth && x + wrapGap <= itemData[item * 10 + 0] && wrapGap != -1) {
                            objectY[item * 3 + 2] = 0;
                        }
                    }
                } else {
                    y += objectY[item * 3 + 2];
                }

                Screen.drawString(graphics, x, y + line * lineHeight, text[line], fontIndex, 0, color1, color2, color3);

                if(wrapGap > 0) {
                    Screen.drawString(graphics, x + wrapGap, y + line * lineHeight, text[line], fontIndex, 0, color1, color2, color3);
                }
            }

            if(overflow) {
                fonts[fontIndex].stringWidth(text[0]);
                if(!clamped) {
                    if(speedX != 0) {
                        // Horizontal speed takes precedence. The vertical speed is only added when
                        // the horizontal one is 0.
                        objectY[item * 3 + 2] += speedX;
                        return;
                    }
                    objectY[item * 3 + 2] += speedY;
                }
            }
        }
    }
    public final void initBonuses() {
        bonuses = new short[10][11];
    }
    public final void resetBonuses() {
        if(currentLevel != 31) {
            // These two values bound the random speed that bonuses are given below. Level 31 uses
            // a single fixed 150.
            pickupRange = 100;
            chaseRange = 300;
        } else {
            pickupRange = 150;
            chaseRange = 150;
        }

        short bonus = 0;

        while(bonus < columnCount) {
            // Each of the first columnCount slots starts in state 1 with a random timer. When that
            // timer runs out, updateBonuses frees the slot and calls spawnBonus.
            bonuses[bonus][7] = 1;
            bonuses[bonus][8] = (short)Screen.randomBetween(cooldownA, cooldownB);
            ++bonus;
        }

    }

    public static final void knockBonusesNear(int x, short range) {
        short bonus = 0;

        while(bonus < columnCount) {
            int dx;
            // Shortest signed distance on a world that wraps at worldWidth. With width 1000, x 950
            // and bonus at 50, 900 becomes -100.
            if((dx = x - bonuses[bonus][0]) > worldWidth / 2) {
                dx -= worldWidth;
            }

            if(dx < -worldWidth / 2) {
                dx += worldWidth;
            }

            // Only slots in state 3 or higher can be knocked. Free slots (0) and slots counting
            // down (1, 2) are passed over.
            if((dx < range) && (dx > -range) && (bonuses[bonus][7] != 2) &&
                    (bonuses[bonus][7] != 1) && (bonuses[bonus][7] != 0)) {
                bonuses[bonus][7] = 2;
                bonuses[bonus][8] = 200;
                bonuses[bonus][3] -= 200;
                // A knocked bonus reverses its horizontal speed, gets a 200 upward kick and enters
                // phase 3. There updateBonuses applies drag and gravity.
                bonuses[bonus][2] *= -1;
                bonuses[bonus][9] = 3;
                // Bits 4 to 6 of bonusFlags must read exactly 100. The award fires once, when the
                // hit count equals the threshold exactly.
                if((bonusFlags & 112) == 64) {
                    ++bonusHits;
                    if(bonusHits == bonusThreshold) {
                        score += bonusValue;
                        flashTimer = 30;
                        setStage((short)7);
                        lastBonus = bonusValue;
                    }
                }

                if(attackRange == 18) {
                    chainFlag = 1;
                }
            }

            ++bonus;
        }

    }

    public final void spawnBonus() {
        short bonus;
        // The scan stops at the last slot, so the index stays in range. The check below is still
        // needed because that last slot may be busy too.
        for(bonus = 0; (bonuses[bonus][7] != 0) && (bonus < columnCount - 1); ++bonus) {
            ;
        }

        if(bonuses[bonus][7] == 0) {
            bonuses[bonus][0] = (short)Screen.random(worldWidth);
            bonuses[bonus][1] = 0;
            bonuses[bonus][2] = 200;
            bonuses[bonus][3] = 100;
            bonuses[bonus][6] = maxHealth2;
            bonuses[bonus][9] = 0;
            bonuses[bonus][7] = 3;
            bonuses[bonus][10] = 0;
            bonuses[bonus][8] = 50;
        }
    }

    public final void updateBonuses() {
        short bonus = 0;

        while(bonus < columnCount) {
            // bonuses columns: 0 x, 1 y, 2 and 3 speed in hundredths per frame, 4 and 5 the
            // carried fractions, 6 a value, 7 state, 8 timer, 9 phase, 10 what is carried.
            if(bonuses[bonus][7] != 0) {
                --bonuses[bonus][8];
                bonuses[bonus][6] += botCount;
                // The value grows by botCount every frame and is capped at bonusTarget.
                if(bonuses[bonus][6] > bonusTarget) {
                    bonuses[bonus][6] = bonusTarget;
                }

                // With the default 2/2 scale, a speed of 250 adds 250 hundredths. The loops below
                // then move x by 2 pixels and keep 50.
                bonuses[bonus][4] += bonuses[bonus][2] * scaleFactor / scaleDivisor;
                bonuses[bonus][5] += bonuses[bonus][3] * scaleFactor / scaleDivisor;

                while(bonuses[bonus][4] >= 100) {
                    bonuses[bonus][4] -= 100;
                    ++bonuses[bonus][0];
                }

                while(bonuses[bonus][4] <= -100) {
                    bonuses[bonus][4] += 100;
                    --bonuses[bonus][0];
                }

                while(bonuses[bonus][5] >= 100) {
                    bonuses[bonus][5] -= 100;
                    ++bonuses[bonus][1];
                }

                while(bonuses[bonus][5] <= -100) {
                    bonuses[bonus][5] += 100;
                    --bonuses[bonus][1];
                }

                // Adding worldWidth first keeps the % result non-negative for any x down to
                // -worldWidth.
                bonuses[bonus][0] = (short)((bonuses[bonus][0] + worldWidth) % worldWidth);

                // In phase 0, vertical movement is stopped at gapY from either side.
                if(bonuses[bonus][9] == 0 && bonuses[bonus][3] > 0 && bonuses[bonus][1] > gapY) {
                    bonuses[bonus][1] = gapY;
                }

                if(bonuses[bonus][9] == 0 && bonuses[bonus][3] < 0 && bonuses[bonus][1] < gapY) {
                    bonuses[bonus][1] = gapY;
                }

                if(bonuses[bonus][9] == 3 && bonuses[bonus][7] > 1) {
                    // In phase 3, horizontal speed loses 13% per frame and 35 is added to the
                    // vertical speed each frame.
                    bonuses[bonus][2] = (short)(bonuses[bonus][2] * 87 / 100);
                    bonuses[bonus][3] += 35;
                    if(bonuses[bonus][1] > contentY) {
                        bonuses[bonus][8] = 0;
                        spawnEffect(bonuses[bonus][0]);
                        if(bonuses[bonus][10] > 0 && bonuses[bonus][10] < 64) {
                            knockBonusesNear(bonuses[bonus][10], bonuses[bonus][0]);
                        }
                    }
                }

                if(bonuses[bonus][9] == 0 && bonuses[bonus][7] == 5) {
                    for(short enemy = 0; enemy < enemyCount; ++enemy) {
                        if(enemies[enemy][8] == 7 && enemies[enemy][4] != 0 && enemies[enemy][1] <= 0) {
                            int dx;
                            if((dx = enemies[enemy][0] - bonuses[bonus][0]) > worldWidth / 2) {
                                dx -= worldWidth;
                            }

                            if(dx < -worldWidth / 2) {
                                dx += worldWidth;
                            }

                            // A dive starts when a matching enemy is between bestTime - 5 and
                            // bestTime + 5 away on either side. Setting enemy to enemyCount ends
                            // the scan at the first match.
                            if(dx > bestTime - 5 && dx < bestTime + 5) {
                                bonuses[bonus][9] = 1;
                                bonuses[bonus][2] = chaseRange;
                                bonuses[bonus][3] = chaseRange;
                                enemy = enemyCount;
                            }

                            if(dx > -(bestTime + 5) && dx < -(bestTime - 5)) {
                                bonuses[bonus][9] = 1;
                                bonuses[bonus][2] = (short)(-chaseRange);
                                bonuses[bonus][3] = chaseRange;
                                enemy = enemyCount;
                            }
                        }
                    }
                }

                if(bonuses[bonus][9] == 0 && bonuses[bonus][7] == 6) {
                    int dx;
                    if((dx = playerX + (playerOffset + 5) * scaleFactor / scaleDivisor - bonuses[bonus][0]) > worldWidth / 2) {
                        dx -= worldWidth;
                    }

                    if(dx < -worldWidth / 2) {
                        dx += worldWidth;
                    }

                    if(dx > labelEndX - 5 && dx < labelEndX + 5) {
                        bonuses[bonus][9] = 1;
                        bonuses[bonus][2] = (short)(chaseRange * 2);
                        bonuses[bonus][3] = (short)(chaseRange * 2);
                    }

                    if(dx > -(labelEndX + 5) && dx < -(labelEndX - 5)) {
                        bonuses[bonus][9] = 1;
                        bonuses[bonus][2] = (short)(-chaseRange * 2);
                        bonuses[bonus][3] = (short)(chaseRange * 2);
                    }
                }

                // On reaching the dive depth, the bonus takes column 4 of the first enemy within
                // 10 pixels and clears it on the enemy. It turns back to phase 2 whether or not it
                // took anything.
                if(bonuses[bonus][9] == 1 && bonuses[bonus][7] == 5 && bonuses[bonus][1] >= difficulty4 - Screen.layoutData[685]) {
                    for(short enemy = 0; enemy < enemyCount; ++enemy) {
                        int dx;
                        if(enemies[enemy][8] == 7 && enemies[enemy][1] <= 0 &&
                                enemies[enemy][4] != 0 &&
                                (dx = enemies[enemy][0] - bonuses[bonus][0]) < 10 && dx > -10) {
                            ++pendingAction;
                            bonuses[bonus][10] = enemies[enemy][4];
                            enemies[enemy][4] = 0;
                            setStage((short)5);
                            enemy = enemyCount;
                        }
                    }

                    bonuses[bonus][9] = 2;
                    bonuses[bonus][3] *= -1;
                    spawnEffect(bonuses[bonus][0]);
                }

                if(bonuses[bonus][9] == 1 && bonuses[bonus][7] == 6 && bonuses[bonus][1] >= labelEndX + gapY) {
                    int dx;
                    if((dx = playerX + cardX / 2 - bonuses[bonus][0]) < cardX / 2 && dx > -cardX / 2) {
                        // The higher the value, the more likely it beats a threshold drawn from
                        // 7500 upward, so the second store is used.
                        short threshold = (short)(Screen.random(3500) + 7500);
                        if(bonuses[bonus][6] < threshold) {
                            short start = (short)Screen.random(12);
                            short step;

                            // Circular scan from a random start over template rows 1 to 12. If
                            // every count is 0, step ends at 12, the index returns to the start
                            // row, and the check below fails.
                            for(step = 0; (enemyTemplates[(start + step) % 12 + 1][12] == 0) && step < 12; ++step) {
                                ;
                            }

                            if(enemyTemplates[(start + step) % 12 + 1][12] > 0) {
                                --enemyTemplates[(start + step) % 12 + 1][12];
                                score -= enemyTemplates[(start + step) % 12 + 1][10];
                                --defeatedCount;
                                bonuses[bonus][10] = (short)((start + step) % 12 + 1);
                                setStage((short)5);
                            }
                        } else {
                            short start = (short)Screen.random(9);
                            short step;

                            // Same circular scan over itemCounts2 entries 1 to 9. A carried value
                            // of 64 marks an item taken here.
                            for(step = 0; (itemCounts2[(start + step) % 9 + 1] == 0) && step < 9; ++step) {
                                ;
                            }

                            if(itemCounts2[(start + step) % 9 + 1] > 0) {
                                --itemCounts2[(start + step) % 9 + 1];
                                bonuses[bonus][10] = 64;
                                setStage((short)5);
                            }
                        }
                    }

                    bonuses[bonus][9] = 2;
                    // Turning back halves both speeds and reverses the vertical one. A vertical
                    // speed of 600 becomes -300.
                    bonuses[bonus][3] /= -2;
                    bonuses[bonus][2] /= 2;
                }

                if(bonuses[bonus][9] == 2 && bonuses[bonus][1] <= gapY) {
                    bonuses[bonus][9] = 0;
                    bonuses[bonus][3] = 0;
                    // Zeroing the timer makes the block below choose a new behaviour on this same
                    // pass.
                    bonuses[bonus][8] = 0;
                    bonuses[bonus][10] = 0;
                }
            }

            if(bonuses[bonus][8] <= 0 && bonuses[bonus][7] != 0) {
                if(bonuses[bonus][7] == 1) {
                    bonuses[bonus][7] = 0;
                    spawnBonus();
                } else if(bonuses[bonus][7] == 2) {
                    bonuses[bonus][7] = 1;
                    bonuses[bonus][8] = (short)Screen.randomBetween(cooldownA, cooldownB);
                } else if(bonuses[bonus][9] == 0) {
                    if(bonuses[bonus][6] < 2500) {
                        bonuses[bonus][7] = 3;
                    }

                    if(bonuses[bonus][6] >= 2500 && bonuses[bonus][6] < 7500) {
                        short threshold = (short)(Screen.random(5000) + 2500);
                        if(bonuses[bonus][6] > threshold) {
                            bonuses[bonus][7] = 5;
                        } else {
                            bonuses[bonus][7] = 3;
                        }
                    }

                    if(bonuses[bonus][6] >= 7500) {
                        short threshold = (short)(Screen.random(2500) + 7500);
                        if(bonuses[bonus][6] > threshold) {
                            bonuses[bonus][7] = 6;
                        } else {
                            bonuses[bonus][7] = 5;
                        }
                    }

                    if(bonuses[bonus][7] == 5) {
                        // 99999 means no enemy qualified. The speed sign is then taken from the
                        // player's side instead, and the bonus drops back to state 3 with a timer
                        // of 20 plus random(20).
                        int nearest = 99999;
                        int side = 0;

                        for(short enemy = 0; enemy < enemyCount; ++enemy) {
                            if(enemies[enemy][8] == 7 && enemies[enemy][1] <= 0) {
                                int dx;
                                if((dx = enemies[enemy][0] - bonuses[bonus][0]) > worldWidth / 2) {
                                    dx -= worldWidth;
                                }

                                if(dx < -worldWidth / 2) {
                                    dx += worldWidth;
                                }

                                if(dx < nearest) {
                                    nearest = dx;
                                    side = 1;
                                }

                                if(-dx < nearest) {
                                    nearest = -dx;
                                    side = -1;
                                }
                            }
                        }

                        if(nearest == 99999) {
                            int dx;
                            if((dx = playerX - bonuses[bonus][0]) > worldWidth / 2) {
                                dx -= worldWidth;
                            }

                            if(dx < -worldWidth / 2) {
                                dx += worldWidth;
                            }

                            // Higher value adds speed. A value of 9000 adds 90 to the random base.
                            bonuses[bonus][2] = (short)(Screen.randomBetween(pickupRange, chaseRange) + bonuses[bonus][6] / 100);
                            if(dx < 0) {
                                bonuses[bonus][2] *= -1;
                            }

                            bonuses[bonus][3] = 0;
                            bonuses[bonus][9] = 0;
                            bonuses[bonus][8] = (short)(20 + Screen.random(20));
                            bonuses[bonus][7] = 3;
                        } else {
                            bonuses[bonus][2] = (short)(Screen.randomBetween(pickupRange, chaseRange) + bonuses[bonus][6] / 100);
                            bonuses[bonus][2] *= -side;
                            bonuses[bonus][3] = 0;
                            bonuses[bonus][9] = 0;
                            bonuses[bonus][8] = 200;
                        }
                    } else if(bonuses[bonus][7] == 3) {
                        bonuses[bonus][2] = (short)(Screen.randomBetween(pickupRange, chaseRange) + bonuses[bonus][6] / 100);
                        if(Screen.random(2) == 0) {
                            bonuses[bonus][2] *= -1;
                        }

                        bonuses[bonus][3] = 0;
                        bonuses[bonus][9] = 0;
                        // Higher value shortens the wander timer. A value of 9000 gives 100 - 45 =
                        // 55 frames.
                        bonuses[bonus][8] = (short)(100 - bonuses[bonus][6] / 200);
                    } else if(bonuses[bonus][7] == 6) {
                        int dx;
                        if((dx = playerX + playerOffset * scaleFactor / scaleDivisor - bonuses[bonus][0]) > worldWidth / 2) {
                            dx -= worldWidth;
                        }

                        if(dx < -worldWidth / 2) {
                            dx += worldWidth;
                        }

                        bonuses[bonus][2] = (short)(Screen.randomBetween(pickupRange, chaseRange) + bonuses[bonus][6] / 100);
                        if(dx < 0) {
                            bonuses[bonus][2] *= -1;
                        }

                        bonuses[bonus][3] = 0;
                        bonuses[bonus][9] = 0;
                        bonuses[bonus][8] = 200;
                    }
                }
            }

            ++bonus;
        }
    }
    public final void initCollisionMap() {
        collisionMap = new short[100][5];
    }
    public final void moveCollisionMap() {
        short obj = 0;

        while(obj < objCount) {
            // collisionMap columns: 0 x, 1 x fraction in hundredths, 2 y, 3 speed, 4 kind 0 to 2.
            // x wraps at cellWidth2, in the same way bonuses wrap at worldWidth.
            collisionMap[obj][1] += collisionMap[obj][3] * scaleFactor / scaleDivisor;

            while(collisionMap[obj][1] >= 100) {
                collisionMap[obj][1] -= 100;
                ++collisionMap[obj][0];
            }

            while(collisionMap[obj][1] <= -100) {
                collisionMap[obj][1] += 100;
                --collisionMap[obj][0];
            }

            collisionMap[obj][0] = (short)((collisionMap[obj][0] + cellWidth2) % cellWidth2);
            ++obj;
        }
    }
    public final void randomizeCollisionMap() {
        short obj = 0;

        while(obj < objCount) {
            collisionMap[obj][0] = (short)Screen.random(cellWidth2);
            collisionMap[obj][4] = (short)Screen.random(3);
            // The kind's layout entry is subtracted, so y can sit above groundY. That makes the
            // speed factor below exceed 1.
            collisionMap[obj][2] = (short)(Screen.random(bottomMargin) + groundY - Screen.layoutData[(55 + collisionMap[obj][4]) * 10 + 5]);
            // lower rows move slower
            int speed = (Screen.random(initialSpeed / 4) + initialSpeed) *
                       (bottomMargin - (collisionMap[obj][2] - groundY)) / bottomMargin;
            collisionMap[obj][3] = (short)speed;
            ++obj;
        }

    }

    public final void resetCollisionSpeeds() {
        short obj = 0;

        while(obj < objCount) {
            int speed;
            // The same formula as in randomizeCollisionMap. Positions and rows are kept and only
            // the speed is redrawn. bottomMargin must not be 0.
            speed = (Screen.random(initialSpeed / 4) + initialSpeed) *
                    (bottomMargin - (collisionMap[obj][2] - groundY)) / bottomMargin;
            collisionMap[obj][3] = (short)speed;
            ++obj;
        }

    }
    public static final void initEnemies() {
        enemies = new short[100][11];
        itemGrid = new short[20][4];
    }

    public static final void initEnemyTemplates() {
        // Row 0 is never reached by the steal scan in updateBonuses, which uses rows 1 to 12.
        enemyTemplates = new short[13][15];
        initUnitTypes();
    }

    public long frameTime;
    public Thread gameThread = null;
    public static short groundY;
    public static short bottomMargin;
    public static short cellWidth2;
    public static short contentY;
    public static short difficulty4;
    public static short worldWidth;
    /**
     * With both scale values at 2, the speed scale is 1.
     */
    public static short scaleFactor = 2;
    public static short scaleDivisor = 2;
    public static short objCount = 50;
    public static short[][] collisionMap;
    public static short enemyCount = 70;
    public static short[][] enemies;
    public static short[][] enemyTemplates;
    public static short[][] itemGrid;
    public static int score;
    public static short bestTime;
    public static short[][] bonuses;
    public static short[] itemCounts2;
    public static short frame = 0;
    public static boolean flagWon;
    public static short attackRange;
    public static boolean flagSound;
    public static boolean flagDone;
    public static short chainFlag;
    public static short pageIndex = 0;
    public static int coins2;
    public static short bonusValue;
    public static short bonusFlags;
    public static short bonusThreshold;
    public static short bonusHits;
    public static short flashTimer = 0;
    public static short lastBonus;
    public static short initialSpeed = 0;
    public static short pendingAction = 0;
    public static short lineCount = 10;
    public static short maxHealth2 = 1000;
    public static short bonusTarget = 9000;
    public static short pickupRange = 100;
    public static short chaseRange = 300;
    public static short botCount = 2;
    public static short columnCount = 4;
    public static short cooldownA = 100;
    public static short cooldownB = 100;
    public static int panelWidth;
    public static byte currentLevel = 1;
    public static short direction = 0;
    public static short defeatedCount = 0;
    public static short labelEndX;
    public static short gapY;
    public static short playerX = 0;
    public short cardX;
    public static short playerOffset = 6;
    public short itemData[] = new short[100];
    public short[] objectY = new short[30];
    public short[] itemCounts = new short[10];
    public static int[] pixelBuffer;
    public static Font[] fonts;
    public int state2 = -1;
}
