import javax.microedition.lcdui.Canvas;

public final class Session extends Canvas implements Runnable {
    public long time;
    public Thread thread = null;
    public static int backPixelsize = 0;
    public static int[] buf;
    public static int[] spriteCache;
    public static short posYEnd;
    public static short dify;
    public static short fade;
    public static short floorY;
    public static short lineHeight;
    public static short cellWidth;
    public static short cellsCount;
    public static short items;
    /**
     * speedMultiplier and speedDivisor each serve as a divisor somewhere, so neither may be zero.
     */
    public static short speedDivisor = 2;
    public static short speedMultiplier = 2;
    public static short linesTimer = 600;
    public static short linesSpawnRate = 70;
    public static short[][] lines;
    public static short[][] linesDat;
    public static int score;
    public static int bonusValue;
    public static short z_wipe;
    public static short hint;
    public static short iter2;
    public static short count;
    public static short timer2 = 0;
    public static short comboTime;
    public static short bonusSpeed = 0;
    public static short bestCombo;
    public static short total;
    public static short[][] frags;
    public static short[][] bullets;
    public static byte b_stateStage2 = 0;
    public static short[][] comboLevels;
    public static short comboBase = 50;
    public static short[] kills2;
    public static String linesCount;
    public static short combo2;
    public static byte[] effects2;
    public static byte countdown = 0;
    public static short fragment2;
    public static short q_count;
    public static short item;
    public static short border = 800;
    public static short extraTime = 0;

    public static final void updateActor(byte s) {
        byte z = (byte) bullets[s][4];
        // Velocities in [7] and [8] are hundredths per tick, scaled by speedMultiplier /
        // speedDivisor. The defaults of 2 and 2 give a scale of 1. Integer division truncates, so
        // a velocity of 1 at a 1:2 ratio adds nothing.
        bullets[s][2] += bullets[s][7] * speedMultiplier / speedDivisor;
        bullets[s][3] += bullets[s][8] * speedMultiplier / speedDivisor;
        // bonusSpeed beyond 150 either way drifts only flying bullets: 170 adds 60 hundredths to x
        // this tick.
        if (bullets[s][6] == 0 && bonusSpeed > 150) bullets[s][2] += (bonusSpeed - 150) * 3;
        if (bullets[s][6] == 0 && bonusSpeed < -150) bullets[s][2] += (bonusSpeed + 150) * 3;
        // Positions are split into whole units in [0] and [1] and a hundredths remainder in [2]
        // and [3]. These loops carry whole units out so each remainder stays strictly between -100
        // and 100. Example: 250 moves x by 2 and leaves 50; -250 moves it by -2 and leaves -50.
        while (bullets[s][2] >= 100) {
            bullets[s][2] -= 100;
            bullets[s][0]++;
        }
        while (bullets[s][2] <= -100) {
            bullets[s][2] += 100;
            bullets[s][0]--;
        }
        while (bullets[s][3] >= 100) {
            bullets[s][3] -= 100;
            bullets[s][1]++;
        }
        while (bullets[s][3] <= -100) {
            bullets[s][3] += 100;
            bullets[s][1]--;
        }
        bullets[s][5]--;
        //spec expl
        if (z == 20 && bullets[s][5] <= 20) {
            // countdown mirrors the lifetime during the last 20 ticks. The mass launch happens at
            // exactly 10.
            countdown = (byte) bullets[s][5];
            if (bullets[s][5] == 10) {
                for (short n = 0; n < linesSpawnRate; n++) {
                    if (lines[n][8] != 7 && lines[n][4] != 0) {
                        if ((
                                ((items & 0x000F) != 0x000F) && ((items & 0x000F) != lines[n][4])) || ((z - 16) * 16 == (items & 0x00F0))) {
                            launchUnit(n);
                            kills2[(linesTimer / comboBase) % 20]++;
                            if ((hint & 0x0070) == 0x0060) {
                                if (z == 13 + (hint & 0x000F)) {
                                    count++;
                                    if (count == iter2) {
                                        if (count == iter2) {
                                            score += z_wipe;
                                            timer2 = 30;
                                            setStage((short) 7);
                                            comboTime = z_wipe;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    setScreen(22);
                }
                extraTime = border;
                // The 100 effects are spaced evenly across the wrapped width: with cellsCount 2000
                // they fall every 20 units. Below 100, integer division puts them all at 0.
                short dist = (short) (cellsCount / 100);
                for (short i = 0; i < 100; i++) {
                    addEffect((short) (dist * i), (short) (-500), (short) (HG.random(5) + 1));
                }
                setStage((short) 9);
            }
        }


        //bullet that bursts on contact
        if (bullets[s][4] >= 4 && bullets[s][4] <= 6) {
            int dist1;
            short rad = (short) (HG.spriteData[344] / 2);
            short rad2 = (short) (rad * 8);
            for (short n = 0; n < linesSpawnRate; n++) {
                if (lines[n][4] != 0 && lines[n][8] != 7) {
                    // A line of type t reads the ten-value record at spriteData[(102 + t) * 10].
                    // Halves of its entries 4 and 5 give the centre offset, so type 1 reads
                    // indices 1034 and 1035. Type 0 marks an empty slot and is skipped.
                    dist1 = (short) ((bullets[s][0] + rad) - (lines[n][0] + HG.spriteData[(103 + (lines[n][4] - 1)) * 10 + 4] / 2));
                    // The horizontal axis wraps every cellsCount units, so the gap is folded into
                    // about half of that either way. With cellsCount 1000, a gap of 700 becomes
                    // -300.
                    if (dist1 > cellsCount / 2) dist1 -= cellsCount;
                    if (dist1 < -cellsCount / 2) dist1 += cellsCount;
                    dist1 *= dist1;
                    if (dist1 < rad2) {
                        short dy = (short) ((bullets[s][1] - dify + rad) - (lines[n][1] + HG.spriteData[(103 + (lines[n][4] - 1)) * 10 + 5] / 2));
                        int dist2 = dist1 + dy * dy;
                        if (lines[n][8] != 1 && dist2 < rad2) {
                            // Zeroing the lifetime lets the explosion block below fire in this
                            // same tick. Setting n to linesSpawnRate ends the scan after the first
                            // line touched.
                            if (bullets[s][5] > 0) bullets[s][5] = 0;
                            n = linesSpawnRate;
                            continue;
                        }
                    }
                }
            }
        }


        //pull enemies toward the bullet
        if ((bullets[s][4] == 16 || bullets[s][4] == 17) && bullets[s][6] == 1) {
            for (short n = 0; n < linesSpawnRate; n++) {
                if (lines[n][8] != 7 && lines[n][4] != 0) {
                    short d1 = (short) (bullets[s][0] - lines[n][0]);
                    short d2 = (short) ((bullets[s][1] - dify) - lines[n][1]);
                    if (d1 > cellsCount / 2) d1 -= cellsCount;
                    if (d1 < -cellsCount / 2) d1 += cellsCount;
                    if (d1 > -backPixelsize && d1 < backPixelsize) {
                        short d3 = 1;
                        // Each axis of the pull step is divided down to about linesDat[type][7]
                        // per tick. Example: d1 = 50 with a limit of 10 gives d3 = 6 and a step of
                        // 8.
                        if (d1 > linesDat[lines[n][4]][7]) d3 = (short) (d1 / linesDat[lines[n][4]][7] + 1);
                        if (d1 < -linesDat[lines[n][4]][7]) d3 = (short) (0 - (d1 / linesDat[lines[n][4]][7] - 1));
                        d1 /= d3;
                        d2 /= d3;
                        d3 = 1;
                        if (d2 > linesDat[lines[n][4]][7]) d3 = (short) (d2 / linesDat[lines[n][4]][7] + 1);
                        if (d2 < -linesDat[lines[n][4]][7]) d3 = (short) (0 - (d2 / linesDat[lines[n][4]][7] - 1));
                        d1 /= d3;
                        d2 /= d3;
                        // A pull that reverses the line's x direction sets [7] to 4.
                        if ((d1 > 0 && lines[n][5] < 0) || (d1 < 0 && lines[n][5] > 0)) lines[n][7] = 4;
                        lines[n][8] = 3;
                        lines[n][10] = 2;
                        lines[n][9] = 10;
                        lines[n][5] = d1;
                        lines[n][6] = d2;

                    }
                }
            }
        }

        //zamroz aureola
        if ((bullets[s][4] == 13 || bullets[s][4] == 16 || bullets[s][4] == 17) && bullets[s][5] % 2 == 0) {
            // The aura applies only on even lifetime ticks. It tests the squared horizontal gap
            // and requires the bullet centre, shifted by dify, to lie below the line's y.
            short rad = 0;
            if (bullets[s][4] == 13) rad = HG.spriteData[364];
            if (bullets[s][4] == 16 || bullets[s][4] == 17) rad = (short) (HG.spriteData[404] * 2);
            short rad2 = (short) (rad / 2);
            for (short n = 0; n < linesSpawnRate; n++) {
                if (lines[n][4] != 0 && lines[n][8] != 7) {
                    int dist1 = (short) ((bullets[s][0] + rad2) - (lines[n][0] + HG.spriteData[(103 + (lines[n][4] - 1)) * 10 + 4] / 2));
                    if (dist1 > cellsCount / 2) dist1 -= cellsCount;
                    if (dist1 < -cellsCount / 2) dist1 += cellsCount;
                    dist1 *= dist1;
                    int dist2 = dist1;
                    if (dist1 < rad * 3 && bullets[s][1] - dify + rad2 > lines[n][1]) {
                        lines[n][9] = 5;
                        lines[n][5] /= 2;
                        lines[n][6] = (short) (lines[n][6] * 75 / 100);

                        if (bullets[s][4] == 13) lines[n][10] = 1;
                        // For type 16, lines in the inner range also stop moving sideways.
                        if (dist2 < rad * 2 && z == 16) lines[n][5] = 0;
                    }
                }
            }
        }


        // The lifetime in [5] drops by one each tick, and the bullet explodes when it reaches 0.
        // Type 18 also bursts at every multiple of 20. The bullet is removed at -4, so it spends
        // four ticks in the exploded state.
        if (bullets[s][5] == 0 || bullets[s][5] % 20 == 0 && z == 18) {
            //expl
            bullets[s][6] = 2;
            bullets[s][7] = 0;
            bullets[s][8] /= 2;
            short exp_r = 0;
            short exp_r2 = 0;
            if (z >= 1 && z <= 9) {
                if (z == 1 || z == 2 || z == 4 || z == 5 || z == 7 || z == 8) {
                    // The burst sprite differs in size from the bullet sprite, so the position
                    // moves by half the difference to keep the burst centred on the bullet.
                    bullets[s][0] -= (HG.spriteData[654] - HG.spriteData[344]) / 2;
                    bullets[s][1] -= (HG.spriteData[655] - HG.spriteData[345]) / 2;
                    exp_r = HG.spriteData[654];
                }
                if (z == 3 || z == 6 || z == 9) {
                    bullets[s][0] -= (HG.spriteData[664] - HG.spriteData[344]) / 2;
                    bullets[s][1] -= (HG.spriteData[665] - HG.spriteData[345]) / 2;
                    exp_r = HG.spriteData[664];
                }
                exp_r2 = (short) (exp_r / 2);
                // exp_r becomes a squared radius so it can be compared with squared distances.
                // Types 2, 5 and 8 first grow the radius by a quarter: 40 becomes 50, then 2500.
                if (z == 2 || z == 5 || z == 8) exp_r += exp_r / 4;
                exp_r *= exp_r;
                if (z >= 7 && z <= 9) b_stateStage2 = 0;
            }
            if (z == 19 || z == 17) {
                bullets[s][0] -= (HG.spriteData[664] - HG.spriteData[424]) / 2;
                bullets[s][1] -= (HG.spriteData[665] - HG.spriteData[425]) / 2;
                exp_r = (short) (HG.spriteData[664] * 2);
                exp_r2 = (short) (exp_r / 4);
                exp_r *= exp_r;
            }
            if (z == 18) {
                exp_r = HG.spriteData[664];
                exp_r2 = (short) (exp_r / 2);
                exp_r *= exp_r;
            }
            // Only fragments in state 2 react. Their x is column frags[n][0] times cellWidth, and
            // their y is fixed at fade. A hit moves a fragment to state 3, lowers total and counts
            // in effects2 by column.
            for (short n = 0; n < bestCombo; n++) {
                if (frags[n][2] == 2) {
                    int dist1 = (short) ((bullets[s][0] + exp_r2) - (frags[n][0] * cellWidth + HG.spriteData[234] / 2));
                    if (dist1 > cellsCount / 2) dist1 -= cellsCount;
                    if (dist1 < -cellsCount / 2) dist1 += cellsCount;
                    int dist2 = dist1 * dist1;
                    if (dist2 < exp_r * 4) {
                        short dy = (short) ((bullets[s][1] - dify + exp_r2) - (fade - HG.spriteData[235] / 2));
                        dist2 += dy * dy;
                        if (dist2 < exp_r * 2) {
                            if (fragment2 == 19) item = 1;
                            frags[n][2] = 3;
                            frags[n][1] = 100;

                            if ((hint & 0x0070) == 0x0030) {
                                count++;
                                if (count == iter2)
                                    frags[n][3] = (short) (2000 + (hint & 0x000F) - 1);
                            }

                            total--;
                            effects2[frags[n][0]]++;

                        }
                    }
                }
            }
            short temp = 0;
            for (short n = 0; n < linesSpawnRate; n++) {
                if (lines[n][4] != 0 && lines[n][8] != 7) {
                    int dist1 = (short) ((bullets[s][0] + exp_r2) - (lines[n][0] + HG.spriteData[(103 + (lines[n][4] - 1)) * 10 + 4] / 2));
                    if (dist1 > cellsCount / 2) dist1 -= cellsCount;
                    if (dist1 < -cellsCount / 2) dist1 += cellsCount;
                    int dist2 = dist1 * dist1;
                    if (dist2 < exp_r * 10) {
                        short dy = (short) ((bullets[s][1] - dify + exp_r2) - (lines[n][1] + HG.spriteData[(103 + (lines[n][4] - 1)) * 10 + 5] / 2));
                        dist2 += dy * dy;
                        // There are three rings. Inside exp_r a line is destroyed if the items
                        // filter lets it through. Inside three times exp_r it is knocked away at
                        // double speed. A state 1 line inside four times exp_r is thrown with a
                        // random speed from its linesDat range. State 1 lines are never destroyed
                        // here.
                        if (lines[n][8] != 1 && dist2 < exp_r) {
                            boolean ok = false;
                            // A line is hit when the low nibble of items is neither 0xF nor the
                            // line's type, or when the high nibble equals (z - 16) * 16. With
                            // items 0x4F only type 20 passes, since (20 - 16) * 16 is 0x40.
                            if (((items & 0x000F) != 0x000F && (items & 0x000F) != lines[n][4]) || ((z - 16) * 16 == (items & 0x00F0))) ok = true;
                            if (ok) {
                                launchUnit(n);
                                temp++;
                                if (fragment2 == 9) q_count = 1;
                                // Only a hint whose bits 0x70 equal 0x60 counts here, and only
                                // kills by bullet type 13 plus its low nibble. The z_wipe award is
                                // paid once, when count first equals iter2.
                                if ((hint & 0x0070) == 0x0060) {
                                    if (z == 13 + (hint & 0x000F)) {
                                        count++;
                                        if (count == iter2) {
                                            if (count == iter2) {
                                                score += z_wipe;
                                                timer2 = 30;
                                                setStage((short) 7);
                                                comboTime = z_wipe;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (lines[n][8] != 1 && dist2 < exp_r * 3) {
                            dist1 = (short) (bullets[s][0] - lines[n][0]);
                            if (dist1 > cellsCount / 2) dist1 -= cellsCount;
                            if (dist1 < -cellsCount / 2) dist1 += cellsCount;

                            // The x velocity flips only when the line is heading toward the
                            // bullet, so every knocked line moves away from the blast.
                            if ((dist1 > 0 && lines[n][5] > 0) || (dist1 < 0 && lines[n][5] < 0)) {
                                lines[n][5] *= -1;
                                lines[n][7] = 4;
                            }
                            lines[n][5] *= 2;
                            lines[n][6] *= 2;
                            lines[n][8] = 6;
                            lines[n][9] = 20;
                        } else if (lines[n][8] == 1 && dist2 < exp_r * 4) {
                            lines[n][5] = (short) HG.randomRange(linesDat[lines[n][4]][6], linesDat[lines[n][4]][7]);
                            if (HG.random(2) == 0) lines[n][5] *= -1;
                            lines[n][6] = (short) -HG.randomRange(linesDat[lines[n][4]][6], linesDat[lines[n][4]][7]);
                            lines[n][5] *= 2;
                            lines[n][8] = 6;
                            lines[n][9] = 20;
                        }
                    }
                }
            }
            addExplosion((short) (bullets[s][0] + (exp_r2 - HG.spriteData[674] / 2)));
            if (temp > 0) {
                HG.playSound(22);
                // kills2 is bucketed by (linesTimer / comboBase) % 20, so comboBase must be
                // non-zero. With linesTimer 600 and comboBase 50, kills go to bucket 12.
                kills2[(linesTimer / comboBase) % 20] += temp;
                if (temp > 0 && temp <= comboLevels[0][1])
                    setStage((short) 3);
                // Each comboLevels row holds a counter in [0], a kill threshold in [1] and a score
                // award in [2].
                if (temp >= comboLevels[0][1] && temp < comboLevels[1][1]) {
                    comboLevels[0][0]++;
                    score += comboLevels[0][2];
                    setStage((short) 6);
                    linesCount = HG.getText(9);
                    combo2 = 20;

                }
                if (temp >= comboLevels[1][1] && temp < comboLevels[2][1]) {
                    comboLevels[1][0]++;
                    score += comboLevels[1][2];
                    setStage((short) 7);
                    linesCount = HG.getText(8);
                    combo2 = 20;

                }
                if (temp >= comboLevels[2][1] && temp < comboLevels[3][1]) {
                    comboLevels[2][0]++;
                    score += comboLevels[2][2];
                    setStage((short) 8);
                    linesCount = HG.getText(14);
                    combo2 = 20;

                }
                if (temp >= comboLevels[3][1]) {
                    comboLevels[3][0]++;
                    score += comboLevels[3][2];
                    setStage((short) 9);
                    linesCount = HG.getText(7);
                    combo2 = 20;
                    HG.playSound(11);
                    HG.playSound(26);
                }
            } else HG.playSound(23);


            if (z == 1 || z == 4 || z == 7) {
                // Debris spreads 2 * speedMultiplier * speedDivisor either side, which is plus or
                // minus 8 with the defaults. Larger blast types use stronger vertical values and a
                // larger last argument.
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (-250), (short) 2);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (-250), (short) 2);
                addEffect((short) (bullets[s][0]), (short) (-250), (short) 3);
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (250), (short) 2);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (250), (short) 2);
                addEffect((short) (bullets[s][0]), (short) (250), (short) 3);
            }
            if (z == 2 || z == 5 || z == 8 || z == 18) {
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (-300), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (-300), (short) 3);
                addEffect((short) (bullets[s][0]), (short) (-300), (short) 4);
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (300), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (300), (short) 3);
                addEffect((short) (bullets[s][0]), (short) (300), (short) 4);
            }
            if (z == 3 || z == 6 || z == 9) {
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (-350), (short) 4);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (-350), (short) 4);
                addEffect((short) (bullets[s][0]), (short) (-350), (short) 5);
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (350), (short) 4);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (350), (short) 4);
                addEffect((short) (bullets[s][0]), (short) (350), (short) 5);
            }
            if (z == 19 || z == 17) {
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (-400), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (-400), (short) 3);
                addEffect((short) (bullets[s][0] - 1 * speedMultiplier * speedDivisor), (short) (-400), (short) 4);
                addEffect((short) (bullets[s][0] + 1 * speedMultiplier * speedDivisor), (short) (-400), (short) 4);
                addEffect((short) (bullets[s][0]), (short) (-400), (short) 5);
                addEffect((short) (bullets[s][0] - 2 * speedMultiplier * speedDivisor), (short) (400), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * speedMultiplier * speedDivisor), (short) (400), (short) 3);
                addEffect((short) (bullets[s][0] - 1 * speedMultiplier * speedDivisor), (short) (400), (short) 4);
                addEffect((short) (bullets[s][0] + 1 * speedMultiplier * speedDivisor), (short) (400), (short) 4);
                addEffect((short) (bullets[s][0]), (short) (400), (short) 5);
            }
        }

        //usun
        if (bullets[s][5] == -4) clearCell(s);

        if (z >= 1 && z <= 9) {

            // A flying bullet (state 0) that passes posYEnd lands in state 1. Its y speed is 5 *
            // fade multiplied by speedDivisor / speedMultiplier, which cancels the scaling in the
            // move step, so the rebound is the same at any speed ratio.
            if (bullets[s][1] > posYEnd && bullets[s][6] == 0) {
                bullets[s][6] = 1;
                bullets[s][8] = (short) (5 * fade * speedDivisor / speedMultiplier);
                addExplosion(bullets[s][0]);
                HG.playSound(21);
            }


            if (bullets[s][6] == 0) {
                // In flight, gravity adds 60 hundredths per tick and drag keeps 98% of x speed.
                // bonusSpeed beyond 150 either way pushes x: 200 adds 10.
                bullets[s][8] += 60;
                bullets[s][7] = (short) (bullets[s][7] * 98 / 100);
                if (bonusSpeed > 150) bullets[s][7] += (bonusSpeed - 150) / 5;
                if (bonusSpeed < -150) bullets[s][7] += (bonusSpeed + 150) / 5;
            }

            if (bullets[s][6] == 1) {
                bullets[s][8] = (short) (bullets[s][8] * 97 / 100);
                bullets[s][7] /= 2;
            }
            // The bullet is clamped so its lower edge sits at floorY + lineHeight / 2, and both
            // speeds are zeroed.
            if (bullets[s][1] > floorY + lineHeight / 2 - HG.spriteData[345]) {
                bullets[s][1] = (short) (floorY + lineHeight / 2 - HG.spriteData[345]);
                bullets[s][7] = 0;
                bullets[s][8] = 0;
            }
        }

        if (z >= 13) {

            if (bullets[s][1] > posYEnd && bullets[s][6] == 0) {
                bullets[s][6] = 1;
                bullets[s][8] = (short) (4 * fade * speedDivisor / speedMultiplier);
                addExplosion(bullets[s][0]);
                HG.playSound(21);

                if (z == 20) {
                    addExplosion((short) (bullets[s][0] + HG.spriteData[674]));
                    addExplosion((short) (bullets[s][0] + HG.spriteData[674] * 2));
                }
            }


            if (bullets[s][6] == 0) {
                bullets[s][8] += 60;
                bullets[s][7] = (short) (bullets[s][7] * 98 / 100);
            }

            if (bullets[s][6] == 1) {
                bullets[s][8] = (short) (bullets[s][8] * 97 / 100);
                if (z == 16 || z == 17) bullets[s][8] = (short) (bullets[s][8] * 98 / 100);
                if (z == 18 && bullets[s][5] <= 60) bullets[s][7] = (short) (bullets[s][7] * 97 / 100);
                else bullets[s][7] = (short) (bullets[s][7] * 7 / 10);

                if (z == 19) {
                    // In state 1, type 19's y speed drops by 40 for lifetimes 9 to 4, then rises
                    // by 50 for 3 to 1.
                    if (bullets[s][5] < 10 && bullets[s][5] > 3) bullets[s][8] -= 40;
                    if (bullets[s][5] < 4 && bullets[s][5] > 0) bullets[s][8] += 50;
                }

            }
            // On each lifetime equal to 16 modulo 20, type 18 relaunches in state 1. Its x speed
            // is HG.random(400) minus 200, and its y speed is 150, negated only at lifetime 36. At
            // lifetime 56 it also spawns two type 18 bullets, 5 units to either side.
            if (bullets[s][6] == 2 && z == 18 && bullets[s][5] % 20 == 16) {
                bullets[s][6] = 1;
                bullets[s][7] = (short) (HG.random(200 + 200) - 200);
                bullets[s][8] = 100 + 50;
                if (bullets[s][5] / 20 == 1) bullets[s][8] *= -1;
                if (bullets[s][5] == 56) {
                    addBullet(z, (byte) -99, (short) (bullets[s][0] + 5), bullets[s][1]);
                    addBullet(z, (byte) -99, (short) (bullets[s][0] - 5), bullets[s][1]);
                }
            }

            // The floor clamp reads the record at (40 + z - 17) * 10: z = 17 uses index 405, and z
            // = 13 uses 365.
            if (bullets[s][1] > floorY + lineHeight / 2 - HG.spriteData[(40 + z - 17) * 10 + 5]) {
                bullets[s][1] = (short) (floorY + lineHeight / 2 - HG.spriteData[(40 + z - 17) * 10 + 5]);
                bullets[s][7] = 0;
                bullets[s][8] = 0;
            }
        }

    }
}
