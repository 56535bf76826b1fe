import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Session extends Canvas implements Runnable {
    public boolean running = true;
    public Thread thread = null;
    public static int screenWidth = 0;
    public static int[] intBuffer;
    public static short facing = 0;
    public static short cellWidth;
    public static short worldWidth;
    public boolean initialized = false;
    /**
     * Pixel sizes are scaled by scaleFactor / scaleDivisor, so 2/2 leaves them unchanged.
     * scaleDivisor must never be 0.
     */
    public static short scaleDivisor = 2;
    public static short scaleFactor = 2;
    public static short levelTimeLimit = 600;
    public static short timeLeft = 600;
    public static short[][] shortTable;
    public static short enemyCount = 70;
    public static short[][] enemies;
    public static int score;
    public static int savedTime;
    public static int counter;
    public static int total;
    public static int bestScore2;
    public static byte bestLevel2;
    public static int bestScore;
    public static short bestDepth;
    public static short[][] animTable;
    public static short[][] bonuses;
    public static byte currentItem = 1;
    public static short ammoTier = 0;
    public static short switchState = 0;
    public static short cooldownTimer = 0;
    public static String statusText;
    public static boolean flagTimeout;
    public static boolean enemiesPaused;
    public static boolean flagRetry;
    public static boolean doorOpen;
    public static boolean bossAlive;
    public static boolean flagAnimating;
    public static boolean flagSelected;
    public static short attackRange;
    public static boolean flagSound;
    public static boolean canBlockLeft;
    public static boolean bossActive;
    public static boolean falling;
    public static boolean flagPaid;
    public static boolean ducking;
    public static boolean climbing;
    public static boolean flagRedraw;
    public static short hoverIndex;
    public static short deathTimer;
    public static short cameraLerp;
    public static short comboTimer2;
    public static short clickX;
    public static short chainFlag;
    public static short blinkPhase;
    public static boolean flagDrag;
    public static boolean flagHint;
    public static boolean flagAutoPlay;
    public static Object[] cachedObjects;
    public static int objectCount;
    public static int panelWidth2;
    public static int[] fontColors;
    public static short bonusMultiplier = 0;
    public static byte currentLevel = 1;
    public static byte bestLevel = 1;
    public static short gravity2;
    public static short maxPower = 800;
    public static short iconSize = 25;
    public static short iconSpacing = 45;
    public static short friction = 0;
    public static short menuColumns = 3;
    public static short direction = 0;
    public static short powerMax = 100;
    public static short defeatedCount = 0;
    public static short capacity = 100;
    public static short bestStage;
    public static short ownedFlags = 0;
    public static short playerX = 0;
    public static short exitY = 0;
    public static short combo = 0;
    public static short[][] gridCells2;
    public static short playerOffset = 6;
    public static short checkpointCount;
    public static short maxStage = 0;
    public static byte difficulty3 = 0;
    public static byte displayMode = 0;

    public static final void applyLevelConfig(short level) {
        // Columns are read as 0 maxPower, 1 iconSize, 2 iconSpacing, 3 capacity, 4 powerMax, 5
        // friction. Columns 3 and 4 are not in field order.
        short row = (short) mapLevelCode(level);
        maxPower = gridCells2[row][0];
        iconSize = gridCells2[row][1];
        iconSpacing = gridCells2[row][2];
        friction = gridCells2[row][5];
        powerMax = gridCells2[row][4];
        capacity = gridCells2[row][3];
        // Each owned upgrade bit raises one of the base stats.
        if ((ownedFlags & 1) == 1) {
            // Percentages use integer math and truncate. For example, 800 * 110 / 100 = 880, and
            // 25 * 115 / 100 = 28, not 28.75.
            maxPower = (short) (maxPower * 110 / 100);
            iconSize = (short) (iconSize * 115 / 100);
        }

        if ((ownedFlags & 2) == 2) {
            iconSpacing = (short) (iconSpacing * 115 / 100);
        }

        if ((ownedFlags & 4) == 4) {
            capacity = (short) (capacity * 120 / 100);
        }

        if ((ownedFlags & 8) == 8) {
            powerMax = (short) (powerMax * 120 / 100);
        }

        if ((ownedFlags & 16) == 16) {
            friction = (short) (friction + 10);
        }

        // Each 25 points of friction removes one column. Friction 0 gives 4 columns, 30 gives 3,
        // and 100 or more gives 0.
        menuColumns = (short) (4 - friction / 25);
        if (menuColumns < 0) {
            menuColumns = 0;
        }

    }

    /**
     * Maps a level to its row in gridCells2. Levels 0 to 3 keep their number, 5 becomes 4, 7
     * becomes 5, and 4, 6 or anything above 7 falls back to row 0.
     */
    public static final byte mapLevelCode(short level) {
        byte result = 0;
        if (level <= 3) {
            result = (byte) level;
        }

        if (level == 5) {
            result = 4;
        }

        if (level == 7) {
            result = 5;
        }

        return result;
    }

    /**
     * Undoes mapLevelCode for rows 4 and 5. For example, level 5 maps to row 4, and row 4 maps
     * back to 5.
     */
    public static final byte mapLevelCodeReverse(short level) {
        byte result = 0;
        if (level <= 3) {
            result = (byte) level;
        }

        if (level == 4) {
            result = 5;
        }

        if (level == 5) {
            result = 7;
        }

        return result;
    }

    public static final short computeSpeed(short level) {
        short result = 0;
        if (level == 1) {
            // Multiplying before dividing keeps precision. With the default 2/2 ratio the speeds
            // are -2, 2, 2 and 1. If scaleFactor is below scaleDivisor, level 5 truncates to 0.
            // Unlisted levels always give 0.
            result = (short) (-2 * scaleFactor / scaleDivisor);
        }

        if (level == 2) {
            result = (short) (2 * scaleFactor / scaleDivisor);
        }

        if (level == 3) {
            result = (short) (2 * scaleFactor / scaleDivisor);
        }

        if (level == 5) {
            result = (short) (1 * scaleFactor / scaleDivisor);
        }

        return result;
    }

    public static final void markSpecialTiles(short level) {
        if (level < 7) {
            // The layout uses rows of 10 entries, and this writes column 9. For example, level 3
            // sets 1179 and 1189.
            HG.layout[(114 + level) * 10 + 9] = 1;
            if (level > 2) {
                HG.layout[(114 + level + 1) * 10 + 9] = 1;
            }
        } else {
            // Rows 121 to 125, column 9, are the same cells the formula would give for levels 7 to
            // 11.
            HG.layout[1219] = 1;
            HG.layout[1229] = 1;
            HG.layout[1239] = 1;
            HG.layout[1249] = 1;
            HG.layout[1259] = 1;
        }

    }

    // Maps an upgrade index to its bit in ownedFlags.
    public static final byte toFlagBit(short index) {
        int flag = 0;
        if (index == 0) {
            flag = 1;
        }

        if (index == 1) {
            flag = 8;
        }

        if (index == 2) {
            flag = 4;
        }

        if (index == 3) {
            flag = 16;
        }

        if (index == 4) {
            flag = 2;
        }

        return (byte) flag;
    }

    public static final void saveProgress() {
        // Stored progress never exceeds stage 30, and loadProgress applies the same cap after
        // reading.
        if (maxStage > 30) {
            maxStage = 30;
        }

        try {
            HG.openOutput();
            // The write order here is the record layout: loadProgress reads the same eleven fields
            // in the same order and widths (short, byte, byte, int, short, int, short, int, byte,
            // int, short), so any change must be made in both places.
            HG.outStream.writeShort(maxStage);
            HG.outStream.writeByte(difficulty3);
            HG.outStream.writeByte(bestLevel);
            HG.outStream.writeInt(savedTime);
            HG.outStream.writeShort(combo);
            HG.outStream.writeInt(bestScore2);
            HG.outStream.writeShort(bestStage);
            HG.outStream.writeInt(HG.screenLevel);
            HG.outStream.writeByte(bestLevel2);
            HG.outStream.writeInt(bestScore);
            HG.outStream.writeShort(bestDepth);
            HG.closeRecord(3);
            HG.imageCache = null;
            HG.outStream = null;
            HG.tempStream = null;
            HG.inStream = null;
        } catch (Exception e) {
        }

    }

    public static final void loadProgress() {
        try {
            if (HG.hasRecord(3)) {
                HG.openRecord(3);
                // The reads must mirror saveProgress field for field. If a read throws, the fields
                // already read keep their new values and the rest keep their old ones.
                maxStage = HG.inStream.readShort();
                difficulty3 = HG.inStream.readByte();
                bestLevel = HG.inStream.readByte();
                savedTime = HG.inStream.readInt();
                combo = HG.inStream.readShort();
                bestScore2 = HG.inStream.readInt();
                bestStage = HG.inStream.readShort();
                HG.screenLevel = HG.inStream.readInt();
                bestLevel2 = HG.inStream.readByte();
                bestScore = HG.inStream.readInt();
                bestDepth = HG.inStream.readShort();
                HG.imageCache = null;
                HG.outStream = null;
                HG.tempStream = null;
                HG.inStream = null;
            } else {
                // Without record 3, only these five fields are reset. maxStage, bestLevel,
                // savedTime, combo, bestScore2 and bestStage keep whatever they already hold.
                difficulty3 = 0;
                HG.screenLevel = 0;
                bestDepth = 0;
                bestLevel2 = 0;
                bestScore = 0;
            }

            if (maxStage > 30) {
                maxStage = 30;
            }
        } catch (Exception e) {
        }

    }

    public static final void startStage(short stage_id, boolean show_menu) {
        cachedObjects = null;
        cachedObjects = createListState(panelWidth2, objectCount, 0, 142);
        setScroll(cachedObjects, 0, 0);
        bonusMultiplier = 0;
        flagAutoPlay = false;
        setScreen(21);
        blinkPhase = 15;
        if (!show_menu) {
            // Only these seven flags are cleared for every stage. Others such as flagSelected or
            // flagTimeout keep their values unless the stage sets them below.
            canBlockLeft = false;
            bossActive = false;
            falling = false;
            flagPaid = false;
            ducking = false;
            climbing = false;
            flagRedraw = false;
            // Stage 16 keeps its clickX and chainFlag counts across a restart.
            if (stage_id != 16) {
                clickX = 0;
                chainFlag = 0;
            }

            if (stage_id == 1) {
                falling = true;
                flagPaid = true;
                flagDrag = false;
                flagHint = false;
            }

            if (stage_id == 2) {
                flagPaid = true;
            }

            if (stage_id == 3) {
                ducking = true;
                flagSelected = false;
            }

            if (stage_id == 4 || stage_id == 5 || stage_id == 6) {
                ducking = true;
                flagSelected = false;
            }

            if (stage_id == 7) {
                ducking = true;
                flagSelected = false;
            }

            if (stage_id == 8) {
                flagPaid = true;
                flagSelected = false;
            }

            if (stage_id == 9) {
                flagPaid = true;
                flagSelected = false;
                falling = true;
                ducking = true;
                enemiesPaused = false;
            }

            if (stage_id == 11) {
                hoverIndex = 1;
                flagSelected = false;
            }

            if (stage_id == 12) {
                hoverIndex = 2;
                flagSelected = false;
                chainFlag = 5;
            }

            if (stage_id == 13) {
                hoverIndex = 3;
                flagSelected = false;
                timeLeft = 300;
                levelTimeLimit = 300;
            }

            if (stage_id == 14) {
                hoverIndex = 0;
                canBlockLeft = true;
                bossActive = true;
                bossAlive = false;
                // 30000 still fits in a short, since the largest short is 32767.
                timeLeft = 30000;
                levelTimeLimit = 30000;
            }

            if (stage_id == 15) {
                ducking = true;
                flagSelected = false;
                flagTimeout = true;
                flagDrag = true;
                flagHint = true;
            }

            // This must stay in step with the action_id 16 branch in updateAction, which applies
            // the same three-way choice.
            if (stage_id == 16) {
                flagSelected = false;
                if (!flagDrag && facing == 0) {
                    flagPaid = true;
                    falling = false;
                    ducking = false;
                } else if (!flagHint && facing == 1) {
                    flagPaid = false;
                    falling = true;
                    ducking = false;
                } else {
                    flagPaid = false;
                    falling = false;
                    ducking = true;
                }
            }

            if (stage_id == 17) {
                climbing = true;
                flagRedraw = true;
                flagAnimating = false;
                flagDrag = true;
                flagHint = true;
                currentItem = 2;
            }

            if (stage_id == 18) {
                flagRetry = false;
                flagTimeout = false;
                currentItem = 2;
            }

            if (stage_id == 19) {
                doorOpen = false;
                flagSelected = false;
                currentItem = 2;
            }

            if (stage_id == 21) {
                canBlockLeft = true;
                bossActive = true;
                bossAlive = false;
            }

            if (stage_id == 22) {
                ducking = true;
                flagSelected = false;
                currentItem = 17;
            }

            if (stage_id == 24) {
                clickX = 25;
                flagTimeout = true;
                flagSelected = true;
            }
        } else {
            // Alternate texts for stages 1, 2 and 7.
            if (stage_id == 1) {
                stage_id = 25;
            }

            if (stage_id == 2) {
                stage_id = 26;
            }

            if (stage_id == 7) {
                stage_id = 27;
            }
        }

        // String ids run consecutively from 65753 for stage 1, so stage 25 reads 65777. A new
        // stage id needs a matching string at this offset.
        String text = HG.loadString(65753 + stage_id - 1);
        addItem(cachedObjects, text, fontColors);
        deathTimer = 0;
        // Stages 18 and 19 fall in this range too, but the next check runs afterwards and raises
        // them to 300, so these two checks must stay in this order.
        if (stage_id >= 1 && stage_id <= 8 || stage_id >= 14 && stage_id <= 22 || stage_id >= 25 && stage_id <= 27) {
            deathTimer = 150;
        }

        if (stage_id == 9 || stage_id == 10 || stage_id == 18 || stage_id == 19) {
            deathTimer = 300;
        }

    }

    /**
     * Every successful action goes through here: it bumps attackRange, sets cooldownTimer to 5 and
     * switches to stage 6.
     */
    public static final void triggerBounce() {
        attackRange = (short) (attackRange + 1);
        flagAutoPlay = true;
        cameraLerp = 5;
        cooldownTimer = 5;
        setStage((short) 6);
    }

    public static final void updateAction(short action_id) {
        // Both timers tick down once per call, before any action runs. A comboTimer2 set to 15
        // therefore reaches 0 after 15 later calls.
        if (cooldownTimer > 0) {
            cooldownTimer = (short) (cooldownTimer - 1);
        }

        if (comboTimer2 > 0) {
            comboTimer2 = (short) (comboTimer2 - 1);
        }

        if (action_id == 1) {
            if (direction == 1) {
                // exitY accumulates each call, and once the total passes 1200 the hint is cleared
                // and stage 3 is selected.
                clickX = (short) (clickX + exitY);
                if (clickX > 1200) {
                    flagPaid = false;
                    setStage((short) 3);
                }
            }

            if (direction == 0) {
                chainFlag = (short) (chainFlag + exitY);
                if (chainFlag > 1200) {
                    falling = false;
                    setStage((short) 3);
                }
            }

            if (!flagPaid && !falling) {
                triggerBounce();
            }
        }

        if (action_id == 2) {
            if (direction == 1 && flagPaid && exitY > maxPower - 20) {
                flagPaid = false;
                falling = true;
                setStage((short) 3);
            }

            if (direction == 0 && falling && exitY < 20) {
                falling = false;
                triggerBounce();
            }
        }

        if (action_id == 3 && ammoTier > 0) {
            triggerBounce();
            cameraLerp = (short) (cameraLerp + 35);
            ducking = false;
        }

        if (action_id == 4) {
            if (clickX < 7 && ammoTier > 0) {
                triggerBounce();
                ducking = false;
                flagSelected = true;
                cameraLerp = (short) (cameraLerp + 25);
            }

            if (clickX > 15 && ammoTier > 0) {
                // Because triggerBounce also increments attackRange, this path adds 2 in total.
                attackRange = (short) (attackRange + 1);
                triggerBounce();
                ducking = false;
                flagSelected = true;
                cameraLerp = (short) (cameraLerp + 25);
            }
        }

        if (action_id == 5 && clickX > 15 && ammoTier > 0) {
            ducking = false;
            attackRange = (short) (attackRange + 1);
            triggerBounce();
            flagSelected = true;
            cameraLerp = (short) (cameraLerp + 25);
        }

        if (action_id == 6 && clickX < 7 && ammoTier > 0) {
            ducking = false;
            triggerBounce();
            flagSelected = true;
            cameraLerp = (short) (cameraLerp + 25);
        }

        if (action_id == 7) {
            if (clickX < 10 && ammoTier == 1) {
                chainFlag = (short) (chainFlag + 1);
                comboTimer2 = 15;
                // The stage advances every three taps: chainFlag 3 selects stage 7, and chainFlag
                // 6 selects stage 8.
                setStage((short) (6 + chainFlag / 3));
            }

            // On the same call as a tap, comboTimer2 is 15, so the chain only resets after the
            // taps stop.
            if (comboTimer2 == 0) {
                chainFlag = 0;
            }

            if (chainFlag == 5) {
                ducking = false;
                triggerBounce();
                flagSelected = true;
                cameraLerp = (short) (cameraLerp + 25);
            }
        }

        if (action_id == 8) {
            if (direction == 1 && flagPaid && exitY > maxPower - 20) {
                flagPaid = false;
                falling = true;
                setStage((short) 3);
            }

            if (facing == 0 && falling) {
                falling = false;
                ducking = true;
                setStage((short) 3);
            }

            if (facing == 0 && ducking && direction == 1 && ammoTier == 1) {
                ducking = false;
                triggerBounce();
                flagSelected = true;
                cameraLerp = (short) (cameraLerp + 25);
            }

            if (facing != 0 && ducking) {
                ducking = false;
                flagPaid = false;
                falling = true;
            }

            if (direction != 1 && ducking) {
                ducking = false;
                flagPaid = true;
                falling = false;
            }
        }

        if (action_id == 9 && clickX == 1) {
            ducking = false;
            flagPaid = false;
            falling = false;
            flagSelected = true;
            triggerBounce();
            flagSelected = true;
            cameraLerp = (short) (cameraLerp + 5);
        }

        short value;
        short offset;
        if (action_id == 10) {
            if (chainFlag == 0) {
                // Find the enemy of type 7.
                for (value = 0; enemies[value][8] != 7 && value < enemyCount - 1; ++value) {
                }

                // Signed distance from the player, wrapped around the world width.
                offset = (short) (playerX + playerOffset * scaleFactor / scaleDivisor - enemies[value][0]);
                // The wrap keeps the distance within half the world width. For example, with
                // worldWidth 1000, a raw 700 becomes -300.
                if (offset > worldWidth / 2) {
                    offset = (short) (offset - worldWidth);
                }

                if (offset < -worldWidth / 2) {
                    offset = (short) (offset + worldWidth);
                }

                // This dead zone of ±25 is compared in scaled units. Actions 18, 19 and 20 first
                // divide by the scale ratio.
                if (offset < -25) {
                    falling = false;
                    flagPaid = true;
                } else if (offset > 25) {
                    falling = true;
                    flagPaid = false;
                } else {
                    falling = false;
                    flagPaid = false;
                }
            } else {
                triggerBounce();
                flagSelected = true;
                cameraLerp = (short) (cameraLerp + 15);
                chainFlag = 0;
                falling = false;
                flagPaid = false;
            }
        }

        if (action_id == 11 && chainFlag >= 5) {
            triggerBounce();
        }

        if (action_id == 12 && chainFlag >= 10) {
            triggerBounce();
        }

        if (action_id == 13 && timeLeft <= 10) {
            triggerBounce();
            flagSelected = true;
            timeLeft = 300;
            levelTimeLimit = 300;
        }

        if (action_id == 14 && currentItem == 10) {
            bossAlive = true;
            flagTimeout = true;
            canBlockLeft = false;
            bossActive = false;
            triggerBounce();
            cameraLerp = (short) (cameraLerp + 15);
            chainFlag = 0;
            clickX = 0;
        }

        if (action_id == 15) {
            // The steps of 5 stop once 50 is reached when starting from a multiple of 5. A value
            // like 49 would still step to 54.
            if (clickX < 50) {
                clickX = (short) (clickX + 5);
            }

            if (chainFlag < 50) {
                chainFlag = (short) (chainFlag + 5);
            }

            // Action 15 succeeds once either flag is cleared, while action 17 needs both cleared.
            if (!flagDrag || !flagHint) {
                triggerBounce();
                flagSelected = true;
            }
        }

        if (action_id == 16) {
            if (!flagDrag && facing == 0) {
                flagPaid = true;
                falling = false;
                ducking = false;
            } else if (!flagHint && facing == 1) {
                flagPaid = false;
                falling = true;
                ducking = false;
            } else {
                flagPaid = false;
                falling = false;
                ducking = true;
            }

            if (!flagDrag && !flagHint) {
                flagPaid = false;
                falling = false;
                ducking = false;
                triggerBounce();
                flagSelected = true;
            }
        }

        if (action_id == 17) {
            if (clickX < 50) {
                clickX = (short) (clickX + 5);
            }

            if (chainFlag < 50) {
                chainFlag = (short) (chainFlag + 5);
            }

            if (!flagDrag && !flagHint) {
                triggerBounce();
                flagSelected = true;
            }

            if (!flagDrag) {
                climbing = false;
            }

            if (!flagHint) {
                flagRedraw = false;
            }
        }

        if (action_id == 18) {
            if (bonuses[0][7] != 1 && chainFlag == 0) {
                value = (short) (playerX + playerOffset * scaleFactor / scaleDivisor - bonuses[0][0]);
                if (value > worldWidth / 2) {
                    value = (short) (value - worldWidth);
                }

                if (value < -worldWidth / 2) {
                    value = (short) (value + worldWidth);
                }

                offset = (short) (value * scaleDivisor / scaleFactor);
                if (offset < -20) {
                    falling = false;
                    flagPaid = true;
                } else if (offset > 20) {
                    falling = true;
                    flagPaid = false;
                } else {
                    falling = false;
                    flagPaid = false;
                }

                // Within 60 units, the sign of the offset chooses which of flagRedraw and climbing
                // is set.
                if (offset > -60 && offset < 0) {
                    flagRedraw = true;
                    climbing = false;
                } else if (offset > 0 && offset < 60) {
                    flagRedraw = false;
                    climbing = true;
                } else {
                    climbing = false;
                    flagRedraw = false;
                }
            }

            if (chainFlag >= 1) {
                triggerBounce();
                flagSelected = true;
                cameraLerp = (short) (cameraLerp + 25);
                chainFlag = 0;
                climbing = false;
                flagRedraw = false;
                falling = false;
                flagPaid = false;
            }
        }

        if (action_id == 19 || action_id == 20) {
            if (chainFlag == 0) {
                // The target x is animTable[0][0] cells times cellWidth, plus half of layout[234].
                value = (short) (playerX + playerOffset * scaleFactor / scaleDivisor - (animTable[0][0] * cellWidth + HG.layout[234] / 2));
                if (value > worldWidth / 2) {
                    value = (short) (value - worldWidth);
                }

                if (value < -worldWidth / 2) {
                    value = (short) (value + worldWidth);
                }

                offset = (short) (value * scaleDivisor / scaleFactor);
                if (action_id == 19) {
                    if (offset < -50) {
                        falling = false;
                        flagPaid = true;
                        ducking = false;
                    } else if (offset > 50) {
                        falling = true;
                        flagPaid = false;
                        ducking = false;
                    } else {
                        falling = false;
                        flagPaid = false;
                        // Inside ±50 the player is not steered, and ducking is set only for
                        // offsets of 25 to 50 on either side.
                        if (offset > -25 && offset < 25) {
                            ducking = false;
                        } else {
                            ducking = true;
                        }
                    }
                }

                if (action_id == 20) {
                    if (offset < -8) {
                        falling = false;
                        flagPaid = true;
                    } else if (offset > 8) {
                        falling = true;
                        flagPaid = false;
                    } else {
                        // Inside ±8 only climbing and flagRedraw are cleared, and falling and
                        // flagPaid keep their values.
                        climbing = false;
                        flagRedraw = false;
                    }
                }
            } else {
                triggerBounce();
                flagSelected = true;
                chainFlag = 0;
            }
        }

        if (action_id == 21 && currentItem == 17) {
            bossAlive = true;
            canBlockLeft = false;
            bossActive = false;
            triggerBounce();
            chainFlag = 0;
            clickX = 0;
        }

        if (action_id == 22 && switchState == 1) {
            triggerBounce();
            cameraLerp = (short) (cameraLerp + 75);
            ducking = false;
        }

        if (action_id == 23) {
            triggerBounce();
            cameraLerp = (short) (cameraLerp + 15);
        }

        if (action_id == 24) {
            // Stage 24 starts clickX at 25, so this counts down 25 calls before deciding.
            if (clickX <= 0) {
                if (!flagSound) {
                    HG.resetScreen();
                    displayMode = -1;
                    HG.setMode(1);
                    HG.menuItems.removeAllElements();
                    HG.setStatus(0);
                    HG.refresh();
                    // Returns at once, so nothing after this branch runs on this call.
                    return;
                }

                currentLevel = 1;
                score = 0;
                setScreen(80);
            } else {
                clickX = (short) (clickX - 1);
            }
        }

    }

    /**
     * The score parameter hides the static score field, so the caller's value is what gets drawn.
     */
    public static final void drawHud(Graphics canvas, int score, boolean show_timer, boolean show_power, boolean show_dist) {
        HG.drawSprite(canvas, 0, 0, 137, 16697);
        short innerWidth = (short) (screenWidth - HG.layout[1374] * 2);
        // The tile count is the ceiling of innerWidth / tile width. For example, with width 100
        // and tiles of 16, this gives 7 tiles, covering 112 pixels.
        short tileCount = (short) ((innerWidth - 1) / HG.layout[1364] + 1);
        // The overflow is split evenly on both sides. In that example the tiles start 6 pixels
        // left of the inner edge.
        short tileStart = (short) ((innerWidth - tileCount * HG.layout[1364]) / 2 + HG.layout[1374]);

        for (int tile = 0; tile < tileCount; ++tile) {
            HG.drawSprite(canvas, tileStart + tile * HG.layout[1364], 0, 136, 0);
        }

        HG.drawSprite(canvas, screenWidth - HG.layout[1374], 0, 137, 16698);
        // spare is the width left after the three panels and five digit widths. The power panel is
        // offset by half of it, and the distance panel by a third from the right.
        short spare = (short) (screenWidth - HG.layout[1344] - HG.layout[1414] - HG.layout[1354] - HG.layout[784] * 5);
        short amount;
        if (show_timer) {
            HG.drawSprite(canvas, 0, 0, 134, 0);
            // Frame 0 is full time and 11 is none. For example, 600 of 600 gives -1, clamped to 0,
            // and 300 of 600 gives 5. levelTimeLimit must be nonzero.
            amount = (short) (11 - timeLeft * 12 / levelTimeLimit);
            if (amount < 0) {
                amount = 0;
            }

            if (amount > 11) {
                amount = 11;
            }

            // Blink the timer when little time is left.
            if (timeLeft > 0 && (timeLeft < 50 && timeLeft / 2 % 2 == 0 || timeLeft >= 50)) {
                HG.drawSprite(canvas, 8 * scaleFactor / scaleDivisor, 1 + 2 * scaleFactor / scaleDivisor, 79, amount);
            }

            if (hoverIndex == 3) {
                // The marker bobs through 5 heights driven by blinkPhase + timeLeft.
                HG.drawSprite(canvas, HG.layout[1344] / 2, HG.layout[1345] - 5 - (blinkPhase + timeLeft) % 5, 75, 0);
            }
        }

        if (show_power) {
            HG.drawSprite(canvas, HG.layout[1344] + (short) (spare / 2), 0, 140, 0);
            // The fill width is proportional to defeatedCount / powerMax, which must be nonzero.
            // Only that much of sprite 141 is shown through the clip.
            amount = (short) (defeatedCount * HG.layout[1414] / powerMax);
            canvas.clipRect(HG.layout[1344] + (short) (spare / 2), 0, amount, HG.layout[1415]);
            HG.drawSprite(canvas, HG.layout[1344] + (short) (spare / 2), 0, 141, 0);
            HG.flush(canvas);
            if (hoverIndex == 2) {
                HG.drawSprite(canvas, HG.layout[1344] + HG.layout[1414] / 2 + (short) (spare / 2), HG.layout[1415] - 5 - (blinkPhase + timeLeft) % 5, 75, 0);
            }
        }

        if (show_dist) {
            HG.drawSprite(canvas, screenWidth - HG.layout[1354] - (short) (spare / 3), 0, 135, 0);
            HG.drawString(canvas, screenWidth - HG.layout[1354] - (short) (spare / 3) - (short) (spare / 20), (HG.layout[1355] - HG.layout[785]) / 2, "" + score, 99, 2, 78, 0, 0);
            if (hoverIndex == 1) {
                HG.drawSprite(canvas, screenWidth - HG.layout[1354] - (short) (spare / 3), HG.layout[1355] - 5 - (blinkPhase + timeLeft) % 5, 75, 0);
            }
        }

    }
}
