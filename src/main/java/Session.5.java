import javax.microedition.lcdui.Canvas;

public final class Session extends Canvas implements Runnable { 

	public long frameTime;
	public Thread gameThread = null;
	public static int screenWidth = 0;
	public static int[] pixelBuffer;
	public static int[] countBuffer;
	public static int imageIndex = 0;
	public int state2 = -1; 

	public static short baseRange;
	public static short topRange;
	public static short fadeAlpha;
	public static short worldWidth;
	public static short modeFlags;
	public static short scaleDivisor = 2;
	public static short scaleFactor = 2; // Scaling for resolution
	
	public static short levelTimeLimit = 600; // Timers and counters
	public static short timeLeft = 600;
	public static short bonusCount2 = 0;
	public static short alertType = 0;
	public static short actionTimer = 0;
	
	public static short enemyCount = 70, barWidth2 = 50; // Entity management
	/**
	 * Columns: 0 x, 1 y, 2/3 sub-pixel x/y, 4 type (0 = free slot), 5/6 velocity, 7 frame/turn
	 * counter, 8 state (3 wander, 4 chase, 5 item, 6 friction, 7 airborne), 9 plan timer.
	 */
	public static short[][] enemies;
	/**
	 * Besides the columns set in initUnitTypes: 10 is the rolled score value, 12 the taken count
	 * per wave, and 13/14 the Y1/Y2 bounds in pixels.
	 */
	public static short[][] enemyTemplates; 
	/**
	 * Columns: 0 x, 1 y, 3 timer in 25..100, also used as a divisor.
	 */
	public static short[][] itemGrid;
	public static byte difficulty2 = 3;
	
	public static int score, flagB, coins2; // Gameplay stats
	public static int bonusTime;
	public static short bonusPoints, bonusValue,
						bonusFlags, bonusThreshold, bonusHits;
	public static short flashTimer = 0, lastBonus;
	public static short dangerLevel = 25, itemSpawnRate = 50;
	public static short pendingAction = 0, menuCursor = 0, nextSpawnTimer = 0;
	public static short liveTargets;
	public static short buildCost = 20;
	public static short dropRate = 200;
	public static short botCount = 2;
	public static short columnCount = 4;
	public static short cooldownA = 100, cooldownB = 100;
	public static byte currentItem = 1;
	public static byte comboLevel;
	public static short difficulty;
	public static boolean flagTimeout, bossAlive;
	public static boolean flagAnimating, flagSelected; // Control flags
	public static short attackRange, chainFlag;
	public static short levelIndex;
	public static short alpha, restartTimer;
	public static short bonusFactor;
	public static byte currentLevel = 1;
	public static short powerMax = 100; // Максимум до убийства в одной волне
	public static short defeatedCount = 0; // Количество убитых в течение волны
	public static short playerX = 0;
	public static short playerOffset = 6;
	
	// Columns: [1..3] AI weights (chase, item, wander), [4..5] vertical bounds in percent,
	// [6..7] speed values scaled by mode flags ([7] caps steering speed), [8..9] value range
	public static final void initUnitTypes() {
		enemyTemplates[1][0] = 25;
		enemyTemplates[1][2] = 25;
		enemyTemplates[1][1] = 50;
		enemyTemplates[1][3] = 25;
		enemyTemplates[1][4] = 0;
		enemyTemplates[1][5] = 100;
		enemyTemplates[1][6] = 50;
		enemyTemplates[1][7] = 100;
		enemyTemplates[1][8] = 6;
		enemyTemplates[1][9] = 9;
		
		enemyTemplates[2][0] = 10;
		enemyTemplates[2][2] = 50;
		enemyTemplates[2][1] = 75;
		enemyTemplates[2][3] = 50;
		enemyTemplates[2][4] = 40;
		enemyTemplates[2][5] = 100;
		enemyTemplates[2][6] = 100;
		enemyTemplates[2][7] = 200;
		enemyTemplates[2][8] = 7;
		enemyTemplates[2][9] = 11;
		
		enemyTemplates[3][0] = 10;
		enemyTemplates[3][2] = 75;
		enemyTemplates[3][1] = 50;
		enemyTemplates[3][3] = 75;
		enemyTemplates[3][4] = 70;
		enemyTemplates[3][5] = 100;
		enemyTemplates[3][6] = 50;
		enemyTemplates[3][7] = 100;
		enemyTemplates[3][8] = 9;
		enemyTemplates[3][9] = 14;
		
		enemyTemplates[4][0] = 10;
		enemyTemplates[4][2] = 90;
		enemyTemplates[4][1] = 60;
		enemyTemplates[4][3] = 50;
		enemyTemplates[4][4] = 0;
		enemyTemplates[4][5] = 40;
		enemyTemplates[4][6] = 150;
		enemyTemplates[4][7] = 300;
		enemyTemplates[4][8] = 11;
		enemyTemplates[4][9] = 14;
		
		enemyTemplates[5][0] = 10;
		enemyTemplates[5][2] = 25;
		enemyTemplates[5][1] = 35;
		enemyTemplates[5][3] = 15;
		enemyTemplates[5][4] = 30;
		enemyTemplates[5][5] = 70;
		enemyTemplates[5][6] = 100;
		enemyTemplates[5][7] = 200;
		enemyTemplates[5][8] = 13;
		enemyTemplates[5][9] = 19;
		
		enemyTemplates[6][0] = 10;
		enemyTemplates[6][2] = 50;
		enemyTemplates[6][1] = 75;
		enemyTemplates[6][3] = 50;
		enemyTemplates[6][4] = 0;
		enemyTemplates[6][5] = 100;
		enemyTemplates[6][6] = 150;
		enemyTemplates[6][7] = 300;
		enemyTemplates[6][8] = 17;
		enemyTemplates[6][9] = 23;
		
		enemyTemplates[7][0] = 10;
		enemyTemplates[7][2] = 80;
		enemyTemplates[7][1] = 80;
		enemyTemplates[7][3] = 75;
		enemyTemplates[7][4] = 50;
		enemyTemplates[7][5] = 95;
		enemyTemplates[7][6] = 50;
		enemyTemplates[7][7] = 100;
		enemyTemplates[7][8] = 21;
		enemyTemplates[7][9] = 27;
		
		enemyTemplates[8][0] = 10;
		enemyTemplates[8][2] = 50;
		enemyTemplates[8][1] = 15;
		enemyTemplates[8][3] = 70;
		enemyTemplates[8][4] = 0;
		enemyTemplates[8][5] = 100;
		enemyTemplates[8][6] = 100;
		enemyTemplates[8][7] = 200;
		enemyTemplates[8][8] = 30;
		enemyTemplates[8][9] = 40;
		
		enemyTemplates[9][0] = 10;
		enemyTemplates[9][2] = 25;
		enemyTemplates[9][1] = 25;
		enemyTemplates[9][3] = 15;
		enemyTemplates[9][4] = 50;
		enemyTemplates[9][5] = 95;
		enemyTemplates[9][6] = 150;
		enemyTemplates[9][7] = 300;
		enemyTemplates[9][8] = 35;
		enemyTemplates[9][9] = 45;
		
		enemyTemplates[10][0] = 10;
		enemyTemplates[10][2] = 50;
		enemyTemplates[10][1] = 10;
		enemyTemplates[10][3] = 50;
		enemyTemplates[10][4] = 60;
		enemyTemplates[10][5] = 90;
		enemyTemplates[10][6] = 150;
		enemyTemplates[10][7] = 300;
		enemyTemplates[10][8] = 45;
		enemyTemplates[10][9] = 55;
		
		enemyTemplates[11][0] = 10;
		enemyTemplates[11][2] = 10;
		enemyTemplates[11][1] = 10;
		enemyTemplates[11][3] = 85;
		enemyTemplates[11][4] = 70;
		enemyTemplates[11][5] = 100;
		enemyTemplates[11][6] = 50;
		enemyTemplates[11][7] = 100;
		enemyTemplates[11][8] = 80;
		enemyTemplates[11][9] = 95;
	}

	/**
	 * Templates are reloaded first so the multipliers apply to base values and never compound
	 * across calls. High nibble 1..3 multiplies columns 6 and 7 by 2..4. High nibble 4..6 divides
	 * them by 2..4 with truncation (50/3 = 16), and other values leave them unchanged.
	 */
	public static final void applyModeFlags() {
		initUnitTypes();
		
		// low nibble: unit type (0xF = all), high nibble: speed multiplier/divisor
		if ((modeFlags & 0xF) > 0 && (modeFlags & 0xF) <= 0xF) {
			short startIndex, endIndex;
			if ((modeFlags & 0xF) != 0xF) {
				endIndex = startIndex = (short) (modeFlags & 0xF);
			} else {
				startIndex = 1;
				endIndex = 0xC;
			}
			for (short i = startIndex; i <= endIndex; i++) {
				if ((modeFlags & 0xF0) == 0x10) {
					enemyTemplates[i][6] *= 2;
					enemyTemplates[i][7] *= 2;
				}
				if ((modeFlags & 0xF0) == 0x20) {
					enemyTemplates[i][6] *= 3;
					enemyTemplates[i][7] *= 3;
				}
				if ((modeFlags & 0xF0) == 0x30) {
					enemyTemplates[i][6] *= 4;
					enemyTemplates[i][7] *= 4;
				}
				if ((modeFlags & 0xF0) == 0x40) {
					enemyTemplates[i][6] /= 2;
					enemyTemplates[i][7] /= 2;
				}
				if ((modeFlags & 0xF0) == 0x50) {
					enemyTemplates[i][6] /= 3;
					enemyTemplates[i][7] /= 3;
				}
				if ((modeFlags & 0xF0) == 0x60) {
					enemyTemplates[i][6] /= 4;
					enemyTemplates[i][7] /= 4;
				}
			}
		}
	}

	public static final void initPickups(byte count) {
		for (byte i = 0; i < count; i++) {
			// Pixel constants are multiplied before dividing by scaleDivisor to keep precision:
			// 8*3/2 = 12.
			short itemY = (short) (HG.random(fadeAlpha) - 8
					* scaleFactor / scaleDivisor);
			// spread evenly across the world width
			short itemX = (short) (HG.random((worldWidth / count))
					+ (worldWidth / count * i)); 
			// itemDestX
			itemGrid[i][0] = itemX;
			// itemDestY
			itemGrid[i][1] = itemY;
			itemGrid[i][2] = 1;
			// timer
			itemGrid[i][3] = (short) HG.randomRange(25, 100);
		}
	}
	
	public static final void rollEnemyValues() {
		for (int i = 0; i < 12; i++) {
			enemyTemplates[i][10] = (short) HG.randomRange(enemyTemplates[i][8],
					enemyTemplates[i][9]);		
		}
	}

	public static final void updateUnitBounds() {
		for (int i = 0; i < 12; i++) {
			// Resets the per-type taken counter for the new wave.
			enemyTemplates[i][12] = 0;
			// Y1 and Y2 are percentages of the field height minus 8 scaled pixels. fadeAlpha 208
			// at 2/2 gives 200, so type 2 (40..100) gets 80..200.
			short y1 = (short) (fadeAlpha - 8 * scaleFactor / scaleDivisor);
			// Y2
			enemyTemplates[i][14] = (short) (y1 * enemyTemplates[i][5] / 100); 
			// Y1
			enemyTemplates[i][13] = (short) (y1 * enemyTemplates[i][4] / 100); 
		}
	}

	public static final void startWave() {
		updateUnitBounds();
		// worldWidth 1000 with scaleFactor equal to scaleDivisor gives 5 items. The count is at
		// least 1 and capped at 19.
		difficulty2 = (byte) (worldWidth * scaleDivisor / scaleFactor / 250 + 1);
		if (difficulty2 >= 20) {
			difficulty2 = (byte) (20 - 1); // itemCount
		}
		initPickups(difficulty2); // amount
		for (short unitType = 0; unitType < barWidth2; unitType++) {
			spawnEnemy(false);
		}
		menuCursor = dangerLevel;
		nextSpawnTimer = itemSpawnRate;
	}

	public static final void launchUnit(short unit) {
		enemies[unit][8] = 7; // airState
		enemies[unit][5] = 0; // velocityX
		// Negative velocityY moves the unit up, toward the top edge where units are counted as
		// taken.
		enemies[unit][6] = (short) (-35 * scaleFactor / scaleDivisor); // velocityY
	}

	/**
	 * Re-plans one unit unless it is airborne (state 7). A new plan is made when timer column 9
	 * runs out, and on every call while chasing (state 4) with time left. Weighted rolls pick
	 * chase (wins all ties), item (wins ties against wander) or wander.
	 */
	public static final void steerUnit(short unit) {
		int needSteer = 0;
		if (enemies[unit][8] != 7) { /* не в воздухе*/
			if (enemies[unit][8] == 4/*погоня*/ && enemies[unit][9] > 0) {
				needSteer = 1;
			}
			if (enemies[unit][8] == 6) {
				// In state 6 velocity shrinks by 5% per call: 100 becomes 95 and 19 becomes 18.
				enemies[unit][5] = (short) (enemies[unit][5] * 95/*трение воздуха*/ / 100);
				enemies[unit][6] = (short) (enemies[unit][6] * 95/*трение воздуха*/ / 100);
			}
			if (enemies[unit][9] <= 0/* таймер */|| needSteer != 0/*погоня*/) {
				enemies[unit][10] = 0;
				short ai1Rand = (short) HG.random(enemyTemplates[enemies[unit][4]][1]); //1weight
				short ai2Rand = (short) HG.random(enemyTemplates[enemies[unit][4]][2]); //2weight
				short ai3Rand = (short) HG.random(enemyTemplates[enemies[unit][4]][3]); //3weight
				if (ai1Rand >= ai2Rand && ai1Rand >= ai3Rand || needSteer != 0/*погоня*/) {
					
					// follow the nearest moving unit
					short nearestEnemyDist = 9999;
					short nearestEnemyIndex = 0;
					// Uses Manhattan distance and targets only wandering (3) or item-seeking (5)
					// units. Requiring dist above 10 skips the unit itself and close neighbours.
					// If none qualifies, unit 0's velocity is copied.
					for (short k = 0; k < enemyCount; k++) {
						if (enemies[k][8] == 3 || enemies[k][8] == 5) {
							if (enemies[unit][0] > enemies[k][0]) {
								short dist = (short) (enemies[unit][0] - enemies[k][0]);
								if (enemies[unit][1] > enemies[k][1]) {
									dist = (short) (dist + (short) (enemies[unit][1] - enemies[k][1]));
								} else {
									dist = (short) (dist + (short) (enemies[k][1] - enemies[unit][1]));
								}
								if (dist < nearestEnemyDist && dist > 10) {
									nearestEnemyDist = dist;
									nearestEnemyIndex = k;
								}
							} else {
								short dist = (short) (enemies[k][0] - enemies[unit][0]);
								if (enemies[unit][1] > enemies[k][1]) {
									dist = (short) (dist + (short) (enemies[unit][1] - enemies[k][1]));
								} else {
									dist = (short) (dist + (short) (enemies[k][1] - enemies[unit][1]));
								}
								if (dist < nearestEnemyDist && dist > 10) {
									nearestEnemyDist = dist;
									nearestEnemyIndex = k;
								}
							}
						}
					} // for
					short newVelX = enemies[nearestEnemyIndex][5];
					short newVelY = enemies[nearestEnemyIndex][6];
					
					if (newVelX > 0 && enemies[unit][5] < 0 || newVelX < 0
							&& enemies[unit][5] > 0) {
						enemies[unit][7] = 4; // turn around
					}
					enemies[unit][5] = newVelX;
					enemies[unit][6] = newVelY;
					enemies[unit][8] = 4; // погоня
					// A re-target during a chase keeps the running timer, so the chase still ends
					// on time.
					if (needSteer == 0/*погоня*/) {
						enemies[unit][9] = (short) ((100 - ai3Rand) * 1);
					}
				} else {
					if (ai2Rand >= ai1Rand && ai2Rand >= ai3Rand) {
						// pick an item at least 100 away and head for it
						short maxStrafe = 0;
						short i__ = 0;
						// Draws random items until one is at least 100 pixels away horizontally.
						// This needs difficulty2 above 0 and such an item to exist.
						while (maxStrafe < 100) {
							i__ = (short) HG.random(difficulty2/* itemCount */);
							if (enemies[unit][0] > itemGrid[i__][0]/*itemDestX*/) {
								maxStrafe = (short) (
										enemies[unit][0] - itemGrid[i__][0]//itemDestX
								);
							} else {
								maxStrafe = (short) (
										itemGrid[i__][0] - enemies[unit][0]//itemDestX
								);
							}
						}
						
						short strafeW = (short) (itemGrid[i__][0]//itemDestX
								- enemies[unit][0]
								); // dx
						
						short strafeH = (short) ((itemGrid[i__][1] /*itemDestY*/
								- enemies[unit][1])
								* 25 / itemGrid[i__][3]//timer
								); // dy
						
						// take the shorter way around the wrapping world
						if (strafeW > worldWidth / 2) {
						strafeW -= worldWidth;
						}
						if (strafeW < -worldWidth / 2) {
						strafeW += worldWidth;
						}
						
						// dx and dy are scaled by 25/timer, where timer is 25..100. dx 200 with
						// timer 50 gives 100.
						short strafeW25 = (short) (strafeW * 25 / itemGrid[i__][3]//timer
								); // dx25
						// moveDiv brings dx25 within the column 7 cap. With cap 100, 250 gives
						// 250/100+1 = 3, so 83, and -250 gives (-2-1)*-1 = 3.
						short moveDiv = 1;
						if (strafeW25/*dx25*/> enemyTemplates[enemies[unit][4]][7]) {//max jV2
							moveDiv = (short) (strafeW25/*dx25*/
									/ enemyTemplates[enemies[unit][4]][7] + 1);//max jV2
						}
						if (strafeW25/*dx25*/< -enemyTemplates[enemies[unit][4]][7]) {//-max jV2
							moveDiv = (short) ((strafeW25/*dx25*/
									/ enemyTemplates[enemies[unit][4]][7] - 1) * -1);//max jV2
						}
						short moveHorizontal = (short) (strafeW25
								/*dx25*/ / moveDiv);
						short moveVertical = (short) (strafeH/*dy*/ / moveDiv);
						short weightMoves = (short) (ai3Rand / moveDiv);
						// A second pass caps the vertical speed the same way. All three values are
						// divided again so the heading is kept.
						short moveDiv2 = 1;
						if (moveVertical > enemyTemplates[enemies[unit][4]][7]) {//max jV2
							moveDiv2 = (short) (moveVertical
									/ enemyTemplates[enemies[unit][4]][7] + 1);//max jV2
						}
						if (moveVertical < -enemyTemplates[enemies[unit][4]][7]) {//-max jV2
							moveDiv2 = (short) ((moveVertical
									/ enemyTemplates[enemies[unit][4]][7] - 1) * -1);//max jV2
						}
						short moveHorizontal2 = (short) (moveHorizontal
								/ moveDiv2);
						short strafeH2 = (short) (moveVertical
								/ moveDiv2);
						short weightMoves2 = (short) (weightMoves
								/ moveDiv2);
						if (moveHorizontal2 > 0 && enemies[unit][5] < 0/*velocity*/
								|| moveHorizontal2 < 0
										&& enemies[unit][5] > 0/*velocity*/) {
							enemies[unit][7] = 4; // turn around
						}
						enemies[unit][5] = moveHorizontal2;//velocity
						enemies[unit][6] = strafeH2;//velocity
						// Larger divisors shrink weightMoves2, so a unit sent far away keeps its
						// course longer.
						enemies[unit][9] = (short) ((100 - weightMoves2) * 1);//timer
						enemies[unit][8] = 5/* state */;
					} else {
						// двигается случайно
						short geX = (short) (HG.random(100) + 50);
						if (HG.random(2) == 0) {
							geX *= -1;
						}
						short geY = (short) HG.random(75);
						if (HG.random(2) == 0) {
							geY *= -1;
						}

						if (geX > 0 && enemies[unit][5] < 0 || geX < 0
								&& enemies[unit][5] > 0) {
							enemies[unit][7] = 4; // turn around
						}
						enemies[unit][5] = geX;
						enemies[unit][6] = geY;
						enemies[unit][9] = (short) ((100 - ai3Rand) * 1);
						enemies[unit][8] = 3/* state */;
					}
				}
			}
		}
	}

	public static final void updateUnits() {
		short playerLeft = (short) (playerX + playerOffset * scaleFactor
				/ scaleDivisor);

		for (short j = 0; j < enemyCount; j++) {
			if (enemies[j][4]/* type */!= 0) {
				int airDiv = 0;
				if (enemies[j][4] == 6/* type */) {
					airDiv = 2;
				}
				enemies[j][9]--/*timer*/;
				// Column 7 is both the walk-frame counter and the turn pause. Below 4 (6 for type
				// 6) the unit moves and the counter wraps at that limit. At or above the limit the
				// unit stands still and the counter wraps at limit + 3. For other types, 0..3 move
				// and 4, 5, 6 stand, then it returns to 0.
				if (enemies[j][7] < 4 + (airDiv)) {
					enemies[j][7] = (short) (
							(enemies[j][7] + 1) 
							% (4 + (airDiv))
							);
					enemies[j][2]/* subX*/ += (enemies[j][5]/* velocityX*/
							* scaleFactor / scaleDivisor);
					enemies[j][3]/* subY*/ += (enemies[j][6]/* velocityY*/
							* scaleFactor / scaleDivisor);
				} else {
					enemies[j][7] = (short) (
							(enemies[j][7] + 1) % (4 + (airDiv)
									+ 2 + (1))
							);
				}
				// carry sub-pixel movement into the position
				while (enemies[j][2] >= 100) {
					enemies[j][2] -= 100;
					enemies[j][0]/* x */++;
				}
				while (enemies[j][2] <= -100) {
					enemies[j][2] += 100;
					enemies[j][0]/* x */--;
				}
				while (enemies[j][3] >= 100) {
					enemies[j][3] -= 100;
					enemies[j][1]/* y */++;
				}
				while (enemies[j][3] <= -100) {
					enemies[j][3] += 100;
					enemies[j][1]/* y */--;
				}
				// left/right world edge
				enemies[j][0]/* x */= (short) ((enemies[j][0]/* x */
						+ worldWidth) % worldWidth);
				// top/bottom world edge
				if (enemies[j][1]/* y */< enemyTemplates[enemies[j][4]][13]/* Y1 */&& enemies[j][6] < 0) {
					// Units that are not airborne just reverse upward speed at Y1. Airborne units
					// (state 7) are measured against half the sprite height stored in
					// HG.spriteData for their type.
					if (enemies[j][8]/* state */!= 7) {
						enemies[j][6] *= -1;
					} else if (enemies[j][1]/* y */<= -HG.spriteData[(103 +
								(enemies[j][4]/* type */- 1)
								) * 10 + 
		5] / 2) {
							
						// Within 2 pixels of that edge the unit is snapped onto it. It is kicked
						// back down only near the player and only while defeatedCount is below
						// powerMax.
						if (enemies[j][1]/* y */+ 2 >= -HG.spriteData[(103 +
								(enemies[j][4]/* type */- 1)
								) * 10 + 
				5] / 2) {
							enemies[j][1]/* y */= (short)(
							-HG.spriteData[(103 +
									(enemies[j][4]/* type */- 1)
									) * 10 + 
					5] / 2
							); 
							
							// bounce when the unit is at the player's position (world wraps)
							if ( (
									(enemies[j][0]/* x */< playerLeft + 12 * scaleFactor / scaleDivisor 
										&& enemies[j][0]/* x */> playerLeft - 12 * scaleFactor / scaleDivisor) 
									|| 
									(
									enemies[j][0]/* x */- worldWidth < playerLeft + 12 * scaleFactor / scaleDivisor
									&&	
									enemies[j][0]/* x */- worldWidth > playerLeft - 12 * scaleFactor / scaleDivisor	
									) 
									|| 
										(enemies[j][0]/* x */+ worldWidth < playerLeft + 12 * scaleFactor / scaleDivisor 
											&& enemies[j][0]/* x */+ worldWidth > playerLeft - 12 * scaleFactor / scaleDivisor)
									)
							     && defeatedCount < powerMax
							   ) {
							
								// The division runs before the multiplication, so the kick is a
								// multiple of 100. topRange + baseRange = 23 gives -4, then -400.
								enemies[j][6] = (short) (100 * 
								((
										-topRange
										-baseRange 
										)/5));
								// This moves the unit past the 2-pixel snap band, so the next tick
								// does not clamp and kick it again.
								enemies[j][1]/* y */-= 3;
							}
						}
						
						else if (enemies[j][1]/* y */< -(
									topRange
									+ baseRange)
							) {
							// unit passed the top edge
							enemyTemplates[enemies[j][4]/*type*/][12]++;
							score += enemyTemplates[enemies[j][4]/*type*/][10];
							
							if (attackRange >= 10 
									&& attackRange <= 12) {
								chainFlag++;
							}	
							
							setStage((short) 4);
							// Bits 4..6 of bonusFlags pick the bonus rule and the low nibble picks
							// the unit type. Rules 0x20 and 0x50 pay once, when bonusHits reaches
							// bonusThreshold exactly. Rule 0x10 pays on every taken unit of that
							// type.
							if (((bonusFlags & 0x70) == 0x20 || (bonusFlags & 0x70) == 0x50)
									&& enemies[j][4] == (bonusFlags & 0xF)) {
								bonusHits++;
								
								if (bonusHits == bonusThreshold) {	
									score += bonusValue;
									flashTimer = 30;
									setStage((short) 7);
									lastBonus = bonusValue;
								}
							}
							
							if ((bonusFlags & 0x70) == 0x10 
									&& enemies[j][4] == (bonusFlags & 0xF)) {
								score += bonusValue;
								flashTimer = 30;
								setStage((short) 7);
								lastBonus = bonusValue;
							}
							
							defeatedCount++;
							pendingAction++;
							enemies[j][4] = 0;

							// Levels other than 31 and 32 only start the 50-tick countdown, kept
							// below timeLeft. Level 32 advances to the next stage right here.
							if (defeatedCount >= powerMax) {
								if (currentLevel != 31) {
									if (currentLevel != 32 && bonusCount2 == 0) {
										bonusCount2 = 50;
										alertType = (short) (1);
										if (bonusCount2 >= timeLeft) {
											bonusCount2 = (short) (timeLeft - 1);
										}
									} else if (currentLevel == 32) {
										bonusCount2 = 0;
										alertType = 0;
										restartTimer = 0;
										flagTimeout = false;
										flagSelected = false;
										flagAnimating = false;
										bossAlive = false;
										defeatedCount = 0;
										bonusPoints = 0;
										// time bonus for the finished stage
										if (levelIndex < 10) {
											bonusPoints += 600 - (levelIndex * 50);
										} else {
											bonusPoints += 150;
										}
										if (levelIndex == 0) {
											bonusPoints += 150;
										}
										if (levelIndex == 1) {
											bonusPoints += 100;
										}
										if (levelIndex == 2) {
											bonusPoints += 50;
										}
										timeLeft += bonusPoints;
										if (timeLeft > levelTimeLimit) {
											timeLeft = levelTimeLimit;
										}									
										
										// Starting from 70 this grows by 4 up to 98, so enemies
										// needs at least 98 rows.
										if (enemyCount < 96 && levelIndex > 2) {
											enemyCount = (short) (enemyCount + 4);
										}
										
										if (dangerLevel > 0) {
											--dangerLevel;
										}
										
										if (cooldownA > 0) {
											--cooldownA;
										}
										if (cooldownB > 0) {
											--cooldownB;
										}
										
										if (levelIndex % 2 == 0) {
											if (columnCount < 10) {
												++columnCount;
											}
											++botCount;
										}
										
										// This runs after the decrement above and overrides it
										// when levelIndex is above 2. It uses levelIndex before
										// the increment, so levelIndex 5 gives 10.
										if ( levelIndex > 2 ) {
											if (levelIndex % 3 == 2 ) {
												dangerLevel = (short) (levelIndex * 2);
											} else {
												dangerLevel = 0;
											}
										}

										levelIndex++;
										
										actionTimer = 30;
										addTally(levelIndex);
										difficulty = currentItem;
										comboLevel = 0;
										alpha = 50;
										liveTargets = buildCost;
										buildCost = (short) 10;
										if (dropRate > 50) {
											dropRate -= 10;
										}
										
										HG.playSound(26);
									}
								}
							}
						}
					}
				}

				if (enemies[j][1]/* y */> enemyTemplates[enemies[j][4]][14]/* Y2 */&& enemies[j][6] > 0) {
					enemies[j][6] *= -1;
				}

				// only every fifth unit is steered per tick
				if (j % 5 == timeLeft % 5) {
					steerUnit(j);
				}
				
			}
		}

		// Handle random items
		for (short j = 0; j < difficulty2/* itemCount */; j++) {
			// Item timers are re-rolled once they drop below 25. steerUnit divides by this value,
			// so it must never reach 0.
			itemGrid[j][3] -= 1;
			if (itemGrid[j][3] < 25) {
				itemGrid[j][3] = (short) (HG.randomRange(25, 100));
			}
		}

		// One unit spawns every itemSpawnRate ticks. One more spawns every dangerLevel ticks for
		// each pendingAction, and every taken unit adds one pendingAction.
		if (--nextSpawnTimer <= 0) {
			nextSpawnTimer = itemSpawnRate;
			spawnEnemy(true);
		}

		if (pendingAction > 0) {
			if (--menuCursor <= 0) {
				menuCursor = dangerLevel;
				spawnEnemy(true);
				pendingAction--;
			}
		}
	}

	public static final void spawnUnit(short n, short x) {
		short j = 0;
		// Takes the first free slot (type 0) below enemyCount. If all are used, nothing spawns. n
		// must be nonzero, since 0 marks a free slot and the sprite index uses n - 1.
		while (enemies[j][4]/* type */!= 0 && j < enemyCount - 1) {
			j++;
		}
		if (enemies[j][4]/* type */== 0) {
			enemies[j][4]/* type */= n;
			enemies[j][8]/* state */= 7;
			enemies[j][9]/* timer */= 0;
			enemies[j][0]/* x */= x;
			enemies[j][1]/* y */= (short) (-HG.spriteData[(103 +
					(enemies[j][4]/* type */- 1)
					) * 10 + 
	5] / 2);
			enemies[j][10] = 0;
			enemies[j][5]/* velocityX */= 0;
			enemies[j][6]/* velocityY */= (short) (-20 * scaleFactor / scaleDivisor);
			enemies[j][7] = 0;
		}
	}
}
