import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session extends Canvas implements Runnable {


    public static int slideIndex = 0;
    public int gameState = -1;
    public static short diffLevel;
    public boolean initialized = false;
    public static short endCountdown = 0;
    public static short endReason = 0;
    public static short timeCycle = 0;
    public static short introTimer = 0;
    public static short enemies[][];
    public static int score;
    public static int frameCount;
    public static int tickCount;
    public static int totalTime;
    public static byte bestStreak;
    public static short windGustiness = 10;
    public static short windTimer;
    public static short wind = 0;
    public static short windTarget = 100;
    public static short windMax = 150;
    public static short windMin = 50;
    public static short weaponAnim = 0;
    public static short fireDelay = 0;
    public static short shotTimer = 0;
    public static short powerupTimer = 0;
    public static short restorePending = 0;
    public static short cameraSpeed = 0;
    public static short cameraTarget = 0;
    public static byte reactionTimer = 0;
    public static short comboTable[][];
    public static short comboPeriod = 50;
    public static short killCounts[];
    public static String message;
    public static short messageTimer;
    public static String comboText;
    public static short comboTextTimer;
    public static boolean inputLocked;
    public static boolean unitsPaused;
    public static boolean itemsPaused;
    public static boolean trapsPaused;
    public static boolean moveLocked;
    public static boolean fireLocked;
    public static boolean spawnLocked;
    public static short stageId;
    public static boolean stageCleared;
    public static short stageDelay;
    public static short stageTimer;
    public static short waitTimer;
    public static boolean stageRunning;
    public static short streak;
    public static short bannerTimer;
    public static short endTimer;
    public static short levelTextTicks;
    public static short prices[];
    public static short inventory[];
    public static short shopSlot;
    public static short lastShopSlot;
    public static short shopOffset;
    public static short lastShopOffset;
    public static short saleItemCount;
    public static boolean inventoryFull;
    public static boolean noMoney;
    public static Object titleBox[];
    public static int titleHeight;
    public static int titleWidth;
    public static int titleColorsAlt[];
    public static int titleColors[];
    public static Object descBox[];
    public static boolean shopRefresh;
    public static boolean itemSelectable;
    public static byte weaponCount;
    public static String text;
    public static short maxSpeed = 800;
    public static short windResist = 0;
    public static short friction = 3;
    public static short direction = 0;
    public static short upgrades = 0;
    public static short garageOffset;
    public static short garageSpeed;
    public static short garageShown;
    public static short garageNext;
    public static short playerSubX = 0;
    public static short speed = 0;
    public static short vehicleType = 0;
    public static short cameraLead = 20;
    public static boolean maxUpgrade;
    public static short extraLives;
    public static byte sparkleX;
    public static byte sparkleY;
    public static short tallyRemaining;
    public static short tallyTime;
    public static short tallyBonus;
    public static short tallySlide;
    public static short tallyFrame;
    public static boolean tallyDone;
    public static boolean showHint;
    public static byte levelData[][] = null;

    // The one state setter: static code and the loader thread call it as well as the canvas.
    // An entry state whose page is not the one loaded (displayMode tells) loads it first, and
    // the loader lands on the state through Screen.showPage.
    public static final void setState(int state) {
        int page = 0, mode = 0;
        switch (state) {
        case 17: page = 3; mode = 32; break;
        case 32: page = 5; mode = 4; break;
        case 48: page = 2; mode = 96; break;
        case 64: page = 8; mode = 112; break;
        case 69: page = 7; mode = 117; break;
        case 80: page = 4; mode = 48; break;
        case 96: page = 6; mode = 80; break;
        }
        switch (state) {
        case 6:
            // The intro text scrolls up from under the screen until its end shows, then the menu
            // opens.
            titleBox = createListState(screenWidth, screenHeight - titleY, 0, 0);
            String text = Screen.getString(65549);
            for (int k = (screenHeight - titleY) / fonts[fontColors[3]].getHeight(); k >= 0; k--)
                text = "\n" + text;
            addItem(titleBox, text, fontColors);
            break;
        case 17:
            // Level start; a mode picked in the menu starts a fresh run first (also when the
            // menu was opened from a level text).
            if (Screen.session.gameState != 65 || displayMode < 0)
                startRun();
            Screen.session.initLevel();
            break;
        case 32:
            // Shop: this level's stock, the vehicle's load limit, and the hand on the shelf
            // (without the free item 10, which the shop does not sell).
            buildOptions();
            applyVehicleStats(vehicleType);
            saleItemCount = (short) (shopItemCount - 3);
            autoSpendUsed = 0;
            inventorySize = 0;
            for (short n = 1; n < 21; n++) {
                if (n != 10 && ammo[n] > 0)
                    inventory[inventorySize++] = (short) (n + 256 * ammo[n]);
            }
            openShop(65705);
            break;
        case 48:
            // Tally: the money earned pays the target first, the rest is the profit. A met
            // target moves on to the next level.
            tallyRemaining = (short) score;
            tallyTime = levelTarget;
            tallyBonus = 0;
            tallySlide = tallyFrame = (short) screenWidth;
            tallyDone = false;
            endDir = (short) (score < levelTarget ? -1 : 1);
            score = 0;
            if (endDir > 0)
                currentLevel++;
            descBox = createListState(descWidth, descHeight, 0, 142);
            addItem(descBox, Screen.getString(endDir < 0 ? 65554 : currentLevel > 30 ? 65555 : 65553), fontColors);
            break;
        case 64:
            // Level text: the level's title and what to do.
            openText(Screen.getString(65644 + currentLevel), Screen.getString(65551));
            break;
        case 69:
            // After the level: why it ended and what it earned.
            openText(Screen.getString(endReason == 1 ? 65644 : endReason == 2 ? 44 : 45), Screen.getString(65552) + score);
            break;
        case 80:
            // Briefing. From the menu (or the tutorial's end) a campaign starts with fresh tables
            // and the start money; after a tally its profit goes to the shop.
            if (Screen.session.gameState != 49 || displayMode < 0) {
                startRun();
                money = 500;
                if (currentLevel == 1)
                    vehicleType = 0;
            } else {
                money += tallyBonus;
            }
            loadLevel(currentLevel);
            if (currentLevel > maxStage)
                maxStage = currentLevel;
            saveProgress();
            openText(Screen.getString(65644 + currentLevel), Screen.getString(65623) + ": $" + levelTarget + "\n" + Screen.getString(65550));
            break;
        case 96:
            // Garage: upgrades 30-34, undo, one new vehicle a visit, continue.
            buildGarageOptions();
            maxUpgrade = false;
            garageShown = garageNext = vehicleType;
            garageOffset = (short) -Screen.sprites[(114 + vehicleType) * 10 + 4];
            garageSpeed = 6;
            openShop(65675);
            break;
        }
        if (page != 0 && displayMode != mode)
            new PageLoader(Screen.session, page, 0);
        else
            Screen.session.gameState = state;
    }

    // A run started from the menu: fresh shop and vehicle tables, no upgrades, and a hand that
    // holds only the free item 10.
    public static final void startRun() {
        initTables();
        initShopTable();
        initEnemyTemplates();
        initHand();
        ammo[10] = 1;
        upgrades = 0;
    }

    // Shop and garage: the cursor on the first entry, the level's hint first, no undo history,
    // and as many item boxes as fit (more entries scroll between two arrows).
    public static final void openShop(int hint) {
        historySize = 0;
        shopSlot = shopOffset = 0;
        showHint = Screen.getString(hint + currentLevel - 1).length() > 0;
        shopRefresh = true;
        // Empty panels until the first tick fills them.
        titleBox = createListState(titleWidth, titleHeight, 5, 0);
        descBox = createListState(descWidth, descHeight, 0, 142);
        noMoney = inventoryFull = false;
        keyDelay = bubbleStep = talkTimer = scrollSpeed = 0;
        visibleBoxCount = (short) (screenWidth / Screen.sprites[984]);
        itemRowScrolls = shopItemCount > visibleBoxCount;
        if (itemRowScrolls)
            visibleBoxCount = (short) ((screenWidth - 2 * Screen.sprites[1424]) / Screen.sprites[984]);
        else
            visibleBoxCount = shopItemCount;
    }

    // The text of states 65, 70 and 81: a title over a wrapped text.
    public static final void openText(String title, String text) {
        menuText = createListState(screenWidth - 2 * menuTextX, screenHeight - menuTextY, 0, 0);
        addItem(menuText, title, titleColors);
        addItem(menuText, text, fontColors);
        scrollSpeed = 0;
    }

    // Level start (state 17): the level's row, the vehicle's stats, fresh play tables and
    // nothing left over from the last level's end.
    public final void initLevel() {
        loadLevel(currentLevel);
        applyVehicleStats(vehicleType);
        applyModeFlags();
        rollEnemyValues();
        initEnemies();
        initThieves();
        resetThieves();
        initClouds();
        scatterClouds();
        initEffects();
        initBullets();
        initCombos();
        initExplosions();
        initGrid();
        fillGrid();
        // One background column per ground column; 3 and above leave it empty.
        colorSequence = new byte[columns];
        for (short k = 0; k < columns; k++)
            colorSequence[k] = (byte) Screen.random(4);
        endCountdown = endReason = endTimer = 0;
        inputLocked = spawnLocked = fireLocked = moveLocked = false;
        speed = playerSubX = 0;
        fireDelay = shotTimer = powerupTimer = restorePending = cooldownTimer = 0;
        pendingBullet = 0;
        caughtCount = bonusHits = streak = stageId = 0;
        stageRunning = false;
        // The tutorial starts still and locked, with the bomb, whistle and big vortex its steps
        // use; the steps free the parts one by one (startStage). Survival opens with its banner
        // and the first wave's stock; target mode counts its ticks anew and follows its first
        // creature again.
        unitsPaused = itemsPaused = trapsPaused = currentLevel == 31;
        if (currentLevel == 31) {
            spawnLocked = fireLocked = moveLocked = true;
            cellVisible = new boolean[10];
            ammo[2] = ammo[17] = 1;
            advanceStage();
        }
        if (currentLevel == 32) {
            bannerTimer = 50;
            addWaveStock(streak);
        }
        frame = cameraTarget = 0;
        startWave();
        selectFirstItem();
    }

    public final void update()
    {
        // All non-null timer arrays are advanced every tick before any state logic runs.
        if(animations != null)
        {
            int length = animations.length;
            while(--length >= 0)
            {
                if(animations[length] != null)
                    Screen.updateTimer(animations[length]);
            }
        }
        switch(gameState)
        {
        // shownAtMs at 0 means nothing has been loaded yet, so the first image loads without
        // waiting.
        case 2:
            // shows the next numbered image at most every 3 seconds
            if(System.currentTimeMillis() < shownAtMs + 3000L && shownAtMs != 0L)
                break;
            shownAtMs = System.currentTimeMillis();
            try
            {
                // Names are zero-padded to two digits. Example: 7 gives "/s07.png" and 12 gives
                // "/s12.png".
                if(slideIndex < 10)
                    backgroundImage = Image.createImage((new StringBuffer()).append("/s0").append(slideIndex).append(".").append("png").toString());
                else
                    backgroundImage = Image.createImage((new StringBuffer()).append("/s").append(slideIndex).append(".").append("png").toString());
                slideIndex++;
                return;
            }
            catch(Exception exception)
            {
                // A failed load leaves slideIndex unchanged, so the same file is tried again 3
                // seconds later.
                backgroundImage = null;
                return;
            }

        case 3:
            Screen.midlet.destroyApp(false);
            break;

        case 6:
            if(titleBox != null && isAtEnd(titleBox))
            {
                Screen.setScreen(14);
                Screen.applyScreen();
                return;
            }
            break;

        case 16:
        case 19:
        case 20:
            if(timeLeft > 0)
            {
                timeLeft--;
                timeCycle++;
                // On level 33 the clock is topped up by 1000 whenever it drops below 100, so once
                // it has been 100 or more it never reaches the time-out below 50.
                if(currentLevel == 33 && timeLeft < 100)
                    timeLeft += 1000;
            }
            if(endTimer > 0)
                endTimer--;
            // endCountdown is the end countdown. 0 means none is pending; it is set to 50 here or
            // to 120 when out of ammo, then counts down and holds at 1, which starts the end
            // sequence below. The == 0 test keeps the first reason in endReason. Level 31 never
            // ends on time.
            if(timeLeft < 50 && endCountdown == 0 && currentLevel != 31)
            {
                endCountdown = 50;
                endReason = 3;
            }
            if(endCountdown > 1)
                endCountdown--;
            // timeCycle stays within 0 to 110.
            if(timeCycle > 110)
                timeCycle = 0;
            if(fireDelay > 0)
            {
                fireDelay--;
                if(fireDelay == 0)
                {
                    // This runs only on the tick the delay reaches zero. An empty weapon is
                    // swapped first, so the out-of-ammo test sees the new choice.
                    if(ammo[currentItem] <= 0)
                        currentItem = firstHeldItem();
                    if(isOutOfAmmo() && endCountdown == 0 && currentLevel != 33)
                    {
                        endCountdown = 120;
                        endReason = 2;
                        // Keeps the ammo countdown shorter than the time left. Example: timeLeft
                        // 90 gives endCountdown 89.
                        if(endCountdown >= timeLeft)
                            endCountdown = (short) (timeLeft - 1);
                    }
                }
            }
            if(stageRunning)
            {
                // Stage 15 also bleeds 25 speed per tick while it runs.
                stageTimer--;
                if(stageId == 15 && speed > 0)
                {
                    speed -= 25;
                    if(speed < 0)
                        speed = 0;
                }
                if(stageTimer <= 0)
                    startStage(stageId, false);
            } else
            if(currentLevel == 31)
            {
                updateAction(stageId);
                if(stageDelay > 0)
                {
                    stageDelay--;
                    if(stageDelay == 0)
                        startStage(stageId, true);
                }
            }
            if(currentLevel == 33)
            {
                // the camera follows the current target enemy, skipping removed ones
                frame++;
                // A target whose field 8 is 7 is passed over. The index is wrapped only for the
                // lookups in the loop and is reduced into range afterwards. The search stops after
                // one round, where every creature is launched and the camera stays.
                if(enemies[cameraTarget][8] == 7)
                {
                    short lap = (short) (cameraTarget + enemyCount);
                    while(enemies[cameraTarget % enemyCount][8] == 7 && cameraTarget < lap)
                        cameraTarget++;
                    cameraTarget %= enemyCount;
                } else
                {
                    short dx;
                    // dx is the shortest signed distance on the wrapping world. Example:
                    // worldWidth 1000 and a raw dx of 700 give -300.
                    if((dx = (short) (enemies[cameraTarget][0] - (camX + screenWidth / 2))) > worldWidth / 2)
                        dx -= worldWidth;
                    if(dx < -worldWidth / 2)
                        dx += worldWidth;
                    // The camera speed steps by 2 toward dx / 10 and is capped there so it cannot
                    // overshoot. Example: dx 300 lets the speed rise to 30 by steps of 2, and it
                    // shrinks again as dx closes.
                    if(dx > 0 && cameraSpeed < dx / 10)
                        cameraSpeed += 2;
                    if(dx < 0 && cameraSpeed > dx / 10)
                        cameraSpeed -= 2;
                    if(dx > 0 && cameraSpeed > dx / 10)
                        cameraSpeed = (short) (dx / 10);
                    if(dx < 0 && cameraSpeed < dx / 10)
                        cameraSpeed = (short) (dx / 10);
                    camX += cameraSpeed;
                }
            }
            if(shotTimer > 0)
            {
                shotTimer--;
                if(shotTimer == 3 && ammo[currentItem] <= 0)
                    currentItem = (byte) defaultItem;
                if(shotTimer == 1)
                {
                    if(currentItem == 13 || currentItem == 16 || currentItem == 17 || currentItem == 20)
                        currentItem = (byte) defaultItem;
                    if(isOutOfAmmo() && endCountdown == 0 && currentLevel != 33)
                    {
                        endCountdown = 120;
                        endReason = 2;
                        if(endCountdown >= timeLeft)
                            endCountdown = (short) (timeLeft - 1);
                    }
                }
            }
            if(powerupTimer > 0)
            {
                powerupTimer--;
                if(restorePending > 0 && powerupTimer == 0)
                {
                    restorePending = 0;
                    currentItem = (byte) savedItem;
                    if(ammo[currentItem] == 0)
                        currentItem = nextHeldItem(currentItem);
                    facing = lastFacing;
                }
                if(isOutOfAmmo() && endCountdown == 0 && currentLevel != 33)
                {
                    endCountdown = 120;
                    endReason = 2;
                    if(endCountdown >= timeLeft)
                        endCountdown = (short) (timeLeft - 1);
                }
            }
            if(messageTimer > 0)
            {
                messageTimer--;
                if(messageTimer <= 0)
                    message = "";
            }
            if(bannerTimer > 0)
                bannerTimer--;
            if(comboTextTimer > 0)
            {
                comboTextTimer--;
                if(comboTextTimer <= 0)
                    comboText = "";
            }
            if(flashTimer > 0)
                flashTimer--;
            if(itemBarTimer > 0)
                itemBarTimer--;
            if(windTimer > 0)
                windTimer--;
            else
            {
                // Example: gustiness 10 and a draw of 6 give a next change after 250 - 150 = 100
                // ticks.
                windTimer = (short) (250 - Screen.random(windGustiness / 2, windGustiness) * 25);
                windTarget = (short) Screen.random(windMin, windMax);
                // The target can flip negative only while the wind currently blows positive.
                if(Screen.random(10) < windGustiness && wind > 0)
                    windTarget *= -1;
            }
            // The wind eases toward its target by windMax / 20 per tick (7 with the default 150)
            // and is clamped so it lands on the target exactly. applyWind is called only while the
            // wind is still changing.
            if(windTarget != wind)
            {
                if(wind < windTarget)
                {
                    wind += windMax / 20;
                    if(wind > windTarget)
                        wind = windTarget;
                }
                if(wind > windTarget)
                {
                    wind -= windMax / 20;
                    if(wind < windTarget)
                        wind = windTarget;
                }
                resetCloudSpeeds();
            }
            moveClouds();
            if(!unitsPaused)
                updateUnits();
            if(!itemsPaused)
                updateThieves();
            if(!trapsPaused)
                updatePicks();
            updateBullets();
            updateExplosions();
            updateEffects();
            // strong wind pushes the player depending on the driving direction
            if(wind > 100)
            {
                // Only the part of the wind above 100 pushes, reduced twice by windResist.
                // Example: wind 150 and resist 20 give (50 - 20) * 80 / 100 / 5 = 4, which slows
                // direction 0 and speeds up direction 1. A resist of 50 or more leaves no push.
                short push = (short) (wind - 100);
                push = (short) (push - windResist);
                push = (short) ((push * (100 - windResist)) / 100);
                push = (short) (push / 5);
                if(push > 0 && direction == 0)
                    speed -= push;
                else
                if(push > 0 && direction == 1)
                    speed += push;
            } else
            if(wind < -100)
            {
                // Mirror of the case above. Example: wind -150 and resist 20 give -4, which slows
                // direction 1 and speeds up direction 0.
                short push = (short) (wind + 100);
                push = (short) (push + windResist);
                push = (short) ((push * (100 - windResist)) / 100);
                push = (short) (push / 5);
                if(push < 0 && direction == 1)
                    speed += push;
                else
                if(push < 0 && direction == 0)
                    speed -= push;
            }
            // After the clamp and friction, speed stays between 0 and maxSpeed minus friction.
            if(speed >= maxSpeed)
                speed = maxSpeed;
            if(speed > 0)
                speed -= friction;
            if(speed < 0)
                speed = 0;
            // playerSubX holds hundredths of a world unit; whole units carry into playerX.
            // Example: speed 250 at scale 2/2 adds 250, giving playerX + 2 with 50 left over.
            if(direction == 1)
                playerSubX += (speed * scaleFactor) / scaleDivisor;
            else
                playerSubX -= (speed * scaleFactor) / scaleDivisor;
            while(playerSubX >= 100)
            {
                playerSubX -= 100;
                playerX++;
            }
            while(playerSubX <= -100)
            {
                playerSubX += 100;
                playerX--;
            }
            // Faster driving spawns sparks more often and in bigger groups, with a velocity
            // against the direction of travel. Example: speed 450 gives one burst every 5 ticks of
            // timeLeft and a visibleBoxCount of 4. The interval never falls below 3, and the group size
            // is capped at 5.
            if(speed > 100)
            {
                short interval;
                if((interval = (short) ((1000 - speed) / 100)) < 3)
                    interval = 3;
                short maxSparks;
                if((maxSparks = (short) (speed / 100)) > 5)
                    maxSparks = 5;
                short count = (short) (Screen.random(maxSparks) + 1);
                if(timeLeft % interval == 0)
                {
                    if(direction == 1)
                        addEffect(playerX, (short) (-speed / 2), count);
                    else
                        addEffect((short) (playerX + vehicleWidth - Screen.sprites[614]), (short) (speed / 2), count);
                }
            }
            // Level 33 keeps the camera set by the enemy follow above; the speed lead below still
            // applies there.
            if(currentLevel != 33)
                camX = (short) (playerX - (screenWidth - Screen.sprites[(114 + vehicleType) * 10 + 4]) / 2);
            // The view leads ahead in proportion to speed. Example: width 240, cameraLead 20,
            // scale 2/2, speed 400 and maxSpeed 800 shift it by (120 - 20) * 400 / 800 = 50.
            if(direction == 0)
                camX -= (screenWidth / 2 - (cameraLead * scaleFactor) / scaleDivisor) * speed / maxSpeed;
            if(direction == 1)
                camX += (screenWidth / 2 - (cameraLead * scaleFactor) / scaleDivisor) * speed / maxSpeed;
            // Adding worldWidth before % keeps the result in 0 to worldWidth - 1 as long as the
            // value is not below -worldWidth.
            playerX = (short) ((playerX + worldWidth) % worldWidth);
            camX = (short) ((camX + worldWidth) % worldWidth);
            reactionTimer--;
            if(reactionTimer <= 0)
                setReaction((short) Screen.random(3));
            // Runs once per comboPeriod ticks and never during the end sequence. Because
            // timeLeft counts down, slot period holds the kills of the period now ending,
            // (period + 1) % 20 the one before it, and (period + 19) % 20 the one about to start,
            // which is emptied here before it collects kills. Example: comboPeriod 50 and
            // timeLeft 600 give period 12, and slot 11 is cleared for timeLeft 599 down to
            // 550.
            if(timeLeft % comboPeriod == 0 && endTimer == 0)
            {
                // kills are counted per period in a ring of 20 slots; several busy periods in a row give a combo
                short period = (short) (timeLeft / comboPeriod % 20);
                killCounts[(period + 20 - 1) % 20] = 0;
                if(killCounts[period] >= comboTable[4][1])
                {
                    int combo = 0;
                    if(killCounts[(period + 1) % 20] >= comboTable[4][1])
                        combo = 4;
                    // Tiers are tested from low to high, so the highest one met wins. Each higher
                    // tier needs a longer run of busy past periods, with thresholds taken from
                    // column 1 of comboTable rows 4 to 7.
                    if(killCounts[period] >= comboTable[5][1] && killCounts[(period + 1) % 20] >= comboTable[4][1] && killCounts[(period + 2) % 20] >= comboTable[4][1])
                        combo = 5;
                    if(killCounts[period] >= comboTable[6][1] && killCounts[(period + 1) % 20] >= comboTable[5][1] && killCounts[(period + 2) % 20] >= comboTable[4][1]
                            && killCounts[(period + 3) % 20] >= comboTable[4][1])
                        combo = 6;
                    if(killCounts[period] >= comboTable[7][1] && killCounts[(period + 1) % 20] >= comboTable[6][1] && killCounts[(period + 2) % 20] >= comboTable[5][1]
                            && killCounts[(period + 3) % 20] >= comboTable[4][1] && killCounts[(period + 4) % 20] >= comboTable[4][1])
                        combo = 7;
                    if(combo >= 4)
                    {
                        // In row combo of comboTable, column 0 counts how often the tier was
                        // awarded and column 2 is added to the score. Tiers 4 to 7 map to
                        // reactions 6 to 9.
                        comboTable[combo][0]++;
                        score += comboTable[combo][2];
                        setReaction((short) (6 + combo - 4));
                        if(combo == 4)
                            comboText = Screen.getString(10);
                        if(combo == 5)
                            comboText = Screen.getString(13);
                        if(combo == 6)
                            comboText = Screen.getString(12);
                        if(combo == 7)
                        {
                            comboText = Screen.getString(11);
                            Screen.playSound(26);
                            Screen.playSound(11);
                        }
                        comboTextTimer = 20;
                    }
                }
            }
            if(gameState == 19)
            {
                // Weapons 10 to 12 swing weaponAnim between -20 and 20, and the pose follows its
                // sign.
                if(currentItem >= 10 && currentItem <= 12)
                {
                    weaponAnim += swingStep;
                    if(weaponAnim >= 20)
                        swingStep = -1;
                    if(weaponAnim <= -20)
                        swingStep = 1;
                    if(weaponAnim > 0)
                        facing = 1;
                    else
                        facing = 0;
                } else
                {
                    // Other weapons ramp up to 20 and stop there. Weapons 1 to 9 take two steps
                    // per tick, so they arrive in about 10 ticks instead of 20.
                    if(weaponAnim < 20)
                        weaponAnim++;
                    if(weaponAnim < 20 && currentItem >= 1 && currentItem <= 9)
                        weaponAnim++;
                }
                // Weapons 14 and 15 fire once their animation reaches 20: the state returns to 16,
                // one ammo is spent and shotTimer starts at 6.
                if((currentItem == 15 || currentItem == 14) && weaponAnim == 20)
                {
                    setState(16);
                    shotTimer = 6;
                    ammo[currentItem]--;
                    if(currentItem == 14)
                        currentItem = (byte) defaultItem;
                }
                // Weapon 14 is swapped back to the default above on the tick its animation reaches
                // 20, so the pull runs only on the ticks before that.
                if(currentItem == 14)
                {
                    // pulls every active enemy towards the player
                    if(weaponAnim % 2 == 0)
                        Screen.playSound(19);
                    for(short idx = 0; idx < enemyCount; idx++)
                    {
                        if(enemies[idx][8] != 7 && enemies[idx][4] != 0)
                        {
                            // The pull target is the player position plus a scaled playerOffset,
                            // on the shortest wrapped path.
                            short dx = (short) (playerX + (playerOffset * scaleFactor) / scaleDivisor - enemies[idx][0]);
                            short dy = (short) (0 - enemies[idx][1]);
                            if(dx > worldWidth / 2)
                                dx -= worldWidth;
                            if(dx < -worldWidth / 2)
                                dx += worldWidth;
                            // Splits the distance into enough steps that each one stays within the
                            // enemy type's cap in field 7, which must be positive here. Example:
                            // dx 50 with cap 8 gives 7 steps of 7. The vertical part is split the
                            // same way again.
                            short stepsX = 1;
                            if(dx > enemyTemplates[enemies[idx][4]][7])
                                stepsX = (short) (dx / enemyTemplates[enemies[idx][4]][7] + 1);
                            if(dx < -enemyTemplates[enemies[idx][4]][7])
                                stepsX = (short) ((dx / enemyTemplates[enemies[idx][4]][7] - 1) * -1);
                            short stepX = (short) (dx / stepsX);
                            short stepY = (short) (dy / stepsX);
                            short stepsY = 1;
                            if(stepY > enemyTemplates[enemies[idx][4]][7])
                                stepsY = (short) (stepY / enemyTemplates[enemies[idx][4]][7] + 1);
                            if(stepY < -enemyTemplates[enemies[idx][4]][7])
                                stepsY = (short) ((stepY / enemyTemplates[enemies[idx][4]][7] - 1) * -1);
                            short vx = (short) (stepX / stepsY);
                            short vy = (short) (stepY / stepsY);
                            // Field 7 is set to 4 only when the new horizontal velocity reverses
                            // the sign of the old one in field 5.
                            if((vx > 0 && enemies[idx][5] < 0) || (vx < 0 && enemies[idx][5] > 0))
                                enemies[idx][7] = 4;
                            enemies[idx][8] = 3;
                            enemies[idx][10] = 2;
                            enemies[idx][9] = (short) (50 + Screen.random(50));
                            enemies[idx][5] = vx;
                            enemies[idx][6] = vy;
                        }
                    }
                }
                // Fires on every third animation value.
                if(currentItem == 15 && weaponAnim % 3 == 0)
                {
                    // hits the first enemy within half a screen of the view centre
                    for(short idx = 0; idx < enemyCount; idx++)
                    {
                        if(enemies[idx][4] != 0 && enemies[idx][8] != 7)
                        {
                            short dist;
                            if((dist = (short) (camX + screenWidth / 2
                                    - (enemies[idx][0] + Screen.sprites[(103 + (enemies[idx][4] - 1)) * 10 + 4] / 2))) > worldWidth / 2)
                                dist -= worldWidth;
                            if(dist < -worldWidth / 2)
                                dist += worldWidth;
                            if(dist < 0)
                                dist *= -1;
                            // The distance is measured from the view centre to the middle of the
                            // enemy, wrapped and made absolute.
                            if(dist < screenWidth / 2)
                            {
                                launchUnit(idx);
                                Screen.playSound(20);
                                killCounts[timeLeft / comboPeriod % 20]++;
                                setReaction((short) 3);
                                // Ends the loop, so at most one enemy is hit per shot.
                                idx = enemyCount;
                            }
                        }
                    }
                }
            }
            // The first tick with endCountdown at 1 locks all input and sets endTimer: 60 with a
            // banner on level 32, otherwise 30. endTimer then drops by one per tick at the top of
            // this case while speed bleeds away by 15 a tick, and the finish runs when it is 2 or
            // 1.
            if(endCountdown == 1)
            {
                if(endTimer == 0)
                {
                    inputLocked = true;
                    spawnLocked = true;
                    fireLocked = true;
                    moveLocked = true;
                    endTimer = 30;
                    if(currentLevel == 32)
                    {
                        endTimer = 60;
                        bannerTimer = 50;
                        return;
                    }
                    break;
                }
                // Levels below 31 move to state 69. Level 32 records the high score and best
                // streak, saves, and returns to screen 0 with the screen history emptied. Other
                // levels only wait here.
                if(endTimer > 0 && endTimer < 3)
                {
                    if(currentLevel < 31)
                        setState(69);
                    if(currentLevel == 32)
                    {
                        if(score > bestScore)
                            bestScore = score;
                        if(streak > bestStreak)
                            bestStreak = (byte) streak;
                        saveProgress();
                        Screen.stopSounds();
                        displayMode = -1;
                        Screen.playSound(1);
                        Screen.history.removeAllElements();
                        Screen.setScreen(0);
                        Screen.applyScreen();
                        return;
                    }
                    break;
                }
                if(speed > 0)
                    speed -= 15;
                if(speed < 0)
                {
                    speed = 0;
                    return;
                }
            }
            break;

        // This state and the other single-line cases below only hand over to the following state
        // on the next tick.
        case 17:
            setState(16);
            return;

        case 21:
            if(waitTimer > 0)
            {
                waitTimer--;
                return;
            }
            break;

        case 22:
            if(introTimer > 0)
                introTimer--;
            if(introTimer == 20)
                Screen.playSound(27);
            if(introTimer == 0)
            {
                Screen.playSound(26);
                Screen.playSound(11);
                setState(16);
                return;
            }
            break;

        case 32:
            setState(33);
            return;

        case 33:
            {
                if(keyDelay > 0)
                    keyDelay--;
                if(bubbleStep > 0)
                    bubbleStep--;
                if(talkTimer > 0)
                    talkTimer--;
                carriedWeight = computeCarriedWeight();
                short lastWeaponSlot = 0;
                // weaponCount is one past the last slot whose low byte is an item from 1 to 9,
                // not a count of such items. Example: low bytes 3, 12, 5, 0 give 3.
                for(short slot = 0; slot < inventorySize; slot++)
                {
                    if(inventory[slot] % 256 > 0 && inventory[slot] % 256 <= 9)
                        lastWeaponSlot = (short) (slot + 1);
                }
                weaponCount = (byte) lastWeaponSlot;
                // The panels are rebuilt only when the cursor or scroll moves or a refresh is
                // asked for. A refresh keeps the current bubbleStep, while a cursor move resets
                // it.
                if(shopSlot != lastShopSlot || shopOffset != lastShopOffset || shopRefresh)
                {
                    lastShopSlot = shopSlot;
                    lastShopOffset = shopOffset;
                    if(shopRefresh)
                        shopRefresh = false;
                    else
                        bubbleStep = 0;
                    itemSelectable = false;
                    titleBox = null;
                    titleBox = createListState(titleWidth, titleHeight, 5, 0);
                    setScrollSpeed(titleBox, 4, 0);
                    descBox = null;
                    descBox = createListState(descWidth, descHeight, 0, 142);
                    setScrollSpeed(descBox, 0, 0);
                    // Only one message is shown, in the order hint, full inventory, not enough
                    // money, then the item itself.
                    if(showHint)
                    {
                        text = Screen.getString(65705 + currentLevel - 1);
                        addItem(descBox, text, fontColors);
                        talkTimer = 80;
                    } else
                    if(inventoryFull)
                    {
                        text = Screen.getString(65798);
                        addItem(descBox, text, fontColors);
                        talkTimer = 20;
                    } else
                    if(noMoney)
                    {
                        text = Screen.getString(65788);
                        addItem(descBox, text, fontColors);
                        talkTimer = 20;
                    } else
                    if(shopItems[shopSlot + shopOffset] <= 21)
                    {
                        text = (new StringBuffer()).append(" ").append(Screen.getString(93 + shopItems[shopSlot + shopOffset] - 1)).append(" ").toString();
                        addItem(titleBox, text, titleColors);
                        if(shopItems[shopSlot + shopOffset] <= 9)
                            text = (new StringBuffer()).append(Screen.getString(65792)).append(" $").append(prices[shopItems[shopSlot + shopOffset]]).append("\n").toString();
                        else
                            text = (new StringBuffer()).append(Screen.getString(65791)).append(" $").append(prices[shopItems[shopSlot + shopOffset]]).append("\n").toString();
                        // The low five bits of itemStock give a number shown after the label;
                        // zero picks a different text instead.
                        if((itemStock[shopItems[shopSlot + shopOffset] - 1] & 0x1f) == 0)
                            text = (new StringBuffer()).append(text).append(Screen.getString(65789)).toString();
                        else
                            text = (new StringBuffer()).append(text).append(Screen.getString(65790)).append(" ").append(itemStock[shopItems[shopSlot + shopOffset] - 1] & 0x1f).toString();
                        addItem(descBox, text, fontColors);
                        text = (new StringBuffer()).append("\n").append(Screen.getString(65799 + shopItems[shopSlot + shopOffset] - 1)).toString();
                        addItem(descBox, text, fontColors);
                        talkTimer = 40;
                    } else
                    if(shopItems[shopSlot + shopOffset] >= 40 && shopItems[shopSlot + shopOffset] <= 44)
                    {
                        text = (new StringBuffer()).append(" ").append(Screen.getString(65793 + shopItems[shopSlot + shopOffset] - 40)).append(" ").toString();
                        addItem(titleBox, text, titleColors);
                        if(shopItems[shopSlot + shopOffset] == 44)
                        {
                            // Item 44 needs a filled weapon slot and item 40 needs saleItemCount
                            // above zero; otherwise a message replaces the selection.
                            if(weaponCount == 0)
                            {
                                text = Screen.getString(65787);
                                addItem(descBox, text, fontColors);
                                talkTimer = 40;
                            } else
                            {
                                itemSelectable = true;
                            }
                        } else
                        if(shopItems[shopSlot + shopOffset] == 40)
                        {
                            if(saleItemCount == 0)
                            {
                                text = Screen.getString(65783);
                                addItem(descBox, text, fontColors);
                                talkTimer = 40;
                            } else
                            {
                                itemSelectable = true;
                            }
                        } else
                        {
                            itemSelectable = true;
                        }
                    }
                }
                // A selectable entry shows no description, so its timer is cleared.
                if(itemSelectable)
                {
                    talkTimer = 0;
                    return;
                }
                break;
            }

        case 48:
            setState(49);
            return;

        case 49:
            // counts the remaining time down into the bonus
            if(tallyRemaining > 0)
            {
                int step;
                if(tallyRemaining > 100)
                    step = 50;
                else
                if(tallyRemaining > 10)
                    step = 5;
                else
                    step = 1;
                tallyRemaining -= step;
                tallyTime -= step;
                if(tallyTime < 0)
                {
                    tallyBonus -= tallyTime;
                    tallyTime = 0;
                }
            }
            if(tallyRemaining <= 0)
            {
                if(tallyTime == 0)
                {
                    // Once both counts are done, the panel slides by a scaled 3 per tick until it
                    // passes half the width, then snaps to 0.
                    if(tallySlide > screenWidth / 2)
                    {
                        tallySlide -= (3 * scaleFactor) / scaleDivisor;
                        tallyFrame--;
                        return;
                    }
                    // The tallySlide test lets the per-level bonus from levelData be added only
                    // once, and only for levels up to 30.
                    if(tallySlide != 0)
                    {
                        tallySlide = 0;
                        tallyDone = true;
                        if(currentLevel <= 30)
                        {
                            tallyBonus += levelData[currentLevel - 1][43] * 10;
                            return;
                        }
                    }
                    break;
                }
                // If time is still left when the remainder runs out, the tally ends at once
                // without the slide.
                tallyDone = true;
                return;
            }
            break;

        case 64:
            setState(65);
            return;

        case 65:
            levelTextTicks--;
            // levelTextTicks wraps by 10000 and never stays negative.
            if(levelTextTicks < 0)
            {
                levelTextTicks += 10000;
                return;
            }
            break;

        case 69:
            setState(70);
            return;

        case 70:
            return;

        case 80:
            setState(81);
            return;

        case 81:
            return;

        case 96:
            setState(97);
            return;

        case 97:
            sparkleX = (byte) Screen.random(2);
            sparkleY = (byte) Screen.random(2);
            if(keyDelay > 0)
                keyDelay--;
            if(bubbleStep > 0)
                bubbleStep--;
            if(talkTimer > 0)
                talkTimer--;
            // slides the shown vehicle out and the selected one in
            garageOffset += (garageSpeed * scaleFactor) / scaleDivisor;
            // Vehicle 7 moves three times as fast, stops at a scaled 400 instead of 20, and plays
            // a sound while the offset is in the first 50 of every 400.
            if(garageShown == 7 && garageOffset % 400 < 50)
                Screen.playSound(29);
            if(garageShown < 7 && garageSpeed > 0 && garageOffset > (20 * scaleFactor) / scaleDivisor)
                garageSpeed = 0;
            if(garageShown == 7 && garageSpeed > 0 && garageOffset > (400 * scaleFactor) / scaleDivisor)
                garageSpeed = 0;
            // Once the shown vehicle has slid fully off, the motion reverses and the next vehicle
            // slides in.
            if(garageSpeed < 0 && garageOffset < -Screen.sprites[(114 + garageShown) * 10 + 4])
            {
                garageSpeed *= -1;
                garageShown = garageNext;
            }
            if(shopItems[shopSlot + shopOffset] == 43 && !maxUpgrade)
            {
                // While item 43 is on offer, the garage previews the vehicle after the current one
                // in tierOfVehicle order.
                if(garageSpeed == 0 && garageShown == vehicleType)
                {
                    garageNext = vehicleOfTier((byte) (tierOfVehicle(vehicleType) + 1));
                    garageSpeed = -6;
                    if(garageShown == 7)
                        garageSpeed *= 3;
                }
            } else
            {
                if(vehicleType != garageShown)
                {
                    garageNext = vehicleType;
                    garageSpeed = -6;
                    if(garageShown == 7)
                        garageSpeed *= 3;
                }
                if(vehicleType == garageShown)
                {
                    garageSpeed = 6;
                    if(garageShown < 7 && garageOffset > (20 * scaleFactor) / scaleDivisor)
                        garageSpeed = 0;
                    if(garageShown == 7 && garageOffset > (400 * scaleFactor) / scaleDivisor)
                        garageSpeed = 0;
                }
            }
            if(shopSlot == lastShopSlot && shopOffset == lastShopOffset && !shopRefresh)
                break;
            lastShopSlot = shopSlot;
            lastShopOffset = shopOffset;
            if(shopRefresh)
                shopRefresh = false;
            else
                bubbleStep = 0;
            itemSelectable = false;
            titleBox = null;
            titleBox = createListState(titleWidth, titleHeight, 5, 0);
            setScrollSpeed(titleBox, 4, 0);
            descBox = null;
            descBox = createListState(descWidth, descHeight, 0, 142);
            setScrollSpeed(descBox, 0, 0);
            if(showHint)
            {
                text = Screen.getString(65675 + currentLevel - 1);
                addItem(descBox, text, fontColors);
                talkTimer = 80;
                return;
            }
            if(shopItems[shopSlot + shopOffset] >= 30 && shopItems[shopSlot + shopOffset] <= 34)
            {
                text = (new StringBuffer()).append(" ").append(Screen.getString(65543 + shopItems[shopSlot + shopOffset] - 30)).append(" ").toString();
                addItem(titleBox, text, titleColors);
                // Each item from 30 to 34 owns one bit of upgrades. Its price rises with the
                // vehicle's code. Example: item 32 with code 2 costs prices[23] * 3.
                if((upgrades & toFlagBit((byte) (shopItems[shopSlot + shopOffset] - 30))) == 0)
                    text = (new StringBuffer()).append(Screen.getString(65548)).append(" $")
                            .append(prices[shopItems[shopSlot + shopOffset] - 30 + 21] * (tierOfVehicle(vehicleType) + 1)).toString();
                else
                    text = Screen.getString(65542);
                addItem(descBox, text, fontColors);
                text = (new StringBuffer()).append("\n").append(Screen.getString(65537 + shopItems[shopSlot + shopOffset] - 30)).toString();
                addItem(descBox, text, fontColors);
                talkTimer = 40;
                return;
            }
            if(shopItems[shopSlot + shopOffset] >= 40 && shopItems[shopSlot + shopOffset] <= 44)
            {
                text = (new StringBuffer()).append(" ").append(Screen.getString(65793 + shopItems[shopSlot + shopOffset] - 40)).append(" ").toString();
                addItem(titleBox, text, titleColorsAlt);
                if(shopItems[shopSlot + shopOffset] == 44)
                    itemSelectable = true;
                else
                if(shopItems[shopSlot + shopOffset] == 43)
                {
                    // Item 43 is offered at a price only when all five upgrade bits are set and
                    // maxUpgrade is not yet reached.
                    if((upgrades & 0x1f) == 31 && !maxUpgrade)
                        text = (new StringBuffer()).append(Screen.getString(65786)).append(" $").append((tierOfVehicle(vehicleType) + 1) * prices[26]).toString();
                    else
                    if(maxUpgrade)
                        text = Screen.getString(65784);
                    else
                        text = Screen.getString(65785);
                    addItem(descBox, text, fontColors);
                    talkTimer = 40;
                } else
                {
                    itemSelectable = true;
                }
                if(itemSelectable)
                {
                    talkTimer = 0;
                    return;
                }
            }
            break;

        default:
            break;
        }
    }


    public boolean paused = false;
    public long frameTime;
    public Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] palette;
    public static Font[] fonts;
    public static int[] counts;
    public static Image backgroundImage = null;
    public static PageLoader pageLoader;
    public static byte[] keyBuffer = new byte[22];
    public short[] scrollLimitHit = new short[10];
    public String[] labels = new String[1];
    public static short facing = 0;
    public short bounceOffset = 0;
    public short jumpY = 0;
    public short tiltFrame = 0;
    public short vehicleWidth;
    public short vehicleHeight;
    public short vehicleFrames;
    public static short hudY;
    public static short hudHeight;
    public static short skyTopY;
    public static short cloudBandHeight;
    public static short columnsY;
    public static short scrollRemX;
    public static short columnWidth;
    public static short columnsParallax;
    public static short horizonY;
    public static short backHeight;
    public static short backScroll;
    public static short backTileWidth;
    public static short backParallax;
    public static short foreY;
    public static short foreHeight;
    public static short foreScroll;
    public static short foreTileWidth;
    public static short foreParallax;
    public static short nearY;
    public static short nearHeight;
    public static short nearScroll;
    public static short nearTileWidth;
    public static short nearParallax;
    public static short fieldY;
    public static short fieldHeight;
    public static short overlayY;
    public static short overlayHeight;
    public static short floorY;
    public static short cellWidth;
    public static short floorScroll;
    /**
     * Period of the wrapping world. World x values are folded by it into about half a world either
     * side of the camera.
     */
    public static short worldWidth;
    public static short aimY;
    /**
     * Screen sizes are written as units * scaleFactor / scaleDivisor, so 2 / 2 maps one unit to
     * one pixel.
     */
    public static short scaleDivisor = 2;
    public static short scaleFactor = 2;
    public static short levelTimeLimit = 600;
    public static short timeLeft = 600;
    public static short itemBarTimer = 0;
    public static short itemNameX = 0;
    public static short objCount = 50;
    public static short[][] clouds;
    public static short enemyCount = 70;
    public static short[][] explosions;
    /**
     * Rows hold x in column 0 and a level in column 3. The scene reads 100 rows, and a level of 0
     * marks an unused row.
     */
    public static short[][] effects;
    public static int cacheIndex;
    public static int flagB;
    public static int coins2;
    public static int distance;
    public static short timeBonus;
    public static short bonusValue;
    public static short flashTimer = 0;
    public static short brightness = 2;
    public static short thiefCount = 4;
    public static short[][] thieves;
    public static short columns = 15;
    public static short tileCount = 70;
    public static byte currentItem = 1;
    public static short[] ammo;
    public static short[][] bullets;
    public static byte cursorOffY;
    public static byte barCursor;
    public static short slotWidth;
    public static short slotCount;
    public static short barFirstItem;
    public static short camX = 0;
    public static short frame = 0;
    public static byte reaction = 0;
    public static byte[] colorSequence;
    /**
     * High nibble picks the floor tile frame; low nibble picks the decoration.
     */
    public static byte[] gridCells;
    public static byte countdownDisplay = 0;
    public static short[][] starPositions;
    public static boolean flagWon;
    public static short titleScrollOn;
    public static short titleScrollX;
    public static short speakerShiftX = 0;
    /**
     * Low byte is the item id; the count is the value divided by 256.
     */
    public static short inventorySize;
    public static short talkTimer;
    public static short shelfLift;
    public static short shelfRows;
    public static int titleX;
    public static int titleY;
    public static int panelX;
    public static int panelY;
    public static short dialogY;
    public static short wallY;
    public static short sellerHeight;
    public static short counterY;
    public static short counterHeight;
    public static short shelfY;
    public static short bottomBound;
    public static short itemRowY;
    public static short bubbleStep;
    public static short bubbleStepX;
    public static short bubbleStepY;
    public static short levelTarget = 3000;
    public static byte currentLevel = 1;
    public static boolean flagDemo;
    public static Object[] menuText;
    public static int menuTextX;
    public static int menuTextY;
    public static short boardReachY;
    public static short boardTopY;
    public static short boardBottomY;
    public static short capacity = 100;
    public static short playerX = 0;
    public static short playerOffset = 6;
    public static short bumpBase = -5;
    public static short speedLevel = 0;
    public static short backSpriteOffsetY = 0;
    public static short topLineY;
    public static short garageForeY;
    public static short lineY;
    public static short lineH;
    public static short garageDockY;
    public static short garageGroundY;
    public static short garageGroundHeight;
    public static short mechanicY;
    public static short cornerHeight;
    public static short bottomBarY;
    public static short endDir;
    public static short endTitleY;
    public static short endScoreY;
    public static short endArrowY;
    public static short endLabelY;
    public static short endValueY;
    public static short barY;
    public static short barH;
    public static short arrowOff;
    /**
     * Each row used here supplies a sprite id in column 5 and a frame in column 6.
     */
    public static int[][] animations = null;
    /**
     * Bit 0x40000000 is held only while the pause screen is being drawn.
     */
    public static int dirtyFlags = 0;

    /**
     * Paints one frame: either the pause screen over the scene, or the scene plus any active
     * overlay. The clip is reset to the full screen first.
     */
    public final void paintFrame(Graphics g) {
        Screen.setClip(g, 0, 0, screenWidth, screenHeight);
        // The pause screen shows only while no page loader is set. With a PageLoader present the
        // normal path runs, so loading keeps painting.
        if (paused && pageLoader == null) {
            // The bit is set just before it is tested, so this block runs on every paused paint.
            // It clears the bit again before returning.
            dirtyFlags |= 0x40000000;
            if ((dirtyFlags & 0x40000000) != 0) {
                // The scene goes under the overlay only when overlay flag bit 2 is set. An overlay
                // without that bit replaces the scene for this frame.
                if (!Screen.menuVisible || Screen.currentScreen == -1 || (Screen.screenFlags & 2) != 0) {
                    paintScene(g, gameState);
                }
                if (Screen.menuVisible && Screen.currentScreen != -1) {
                    Screen.paintOverlay(g, Screen.currentScreen);
                }
                // Reapply the full-screen clip, because the overlay may leave a narrower one that
                // would cut off the backdrop and text.
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);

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
                Screen.drawText(g, screenWidth / 2, screenHeight / 2 - Screen.fontHeight(1) / 2, Screen.getString(77), 1, 1, 3, 0xffffff, 0);
                Screen.drawText(g, screenWidth / 2, screenHeight / 2 + Screen.fontHeight(1) / 2,
                        Screen.getString(89) + " " + Screen.getString(29), 1, 1, 3, 0xffffff, 0);
                // 0xbfffffff keeps every bit except 0x40000000.
                dirtyFlags &= 0xbfffffff;
                return;
            }
        } else {
            if (!Screen.menuVisible || Screen.currentScreen == -1 || (Screen.screenFlags & 2) != 0) {
                paintScene(g, gameState);
            }
            if (Screen.menuVisible && Screen.currentScreen != -1) {
                Screen.paintOverlay(g, Screen.currentScreen);
            }
        }
    }

    /**
     * Draws the screen for the given state. States not listed draw nothing. States 16, 19, 20 and
     * 21 share the game scene.
     */
    public final void paintScene(Graphics g, int sceneState) {
        switch (sceneState) {
            case 2:
                try {
                    // Colour table lookup at 20 + slideIndex - 1. Any exception here, such as a
                    // table shorter than the index or not yet created, falls back to white so the
                    // paint continues.
                    g.setColor(palette[20 + slideIndex - 1]);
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
                Screen.drawSprite(g, screenWidth >> 1, screenHeight >> 1, 0, 0);
                return;
            case 6:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (paused) {
                    setScrollSpeed(titleBox, 0, 0);
                } else {
                    setScrollSpeed(titleBox, 0, 1);
                }
                drawList(g, titleBox, titleX, titleY, 20);
                return;
            case 9:
                if (pageLoader != null) {
                    int centerX = screenWidth >> 1;
                    int progressY = screenHeight >> 1;
                    switch (pageLoader.page) {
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
                                g.drawImage(backgroundImage, centerX, progressY, Graphics.HCENTER | Graphics.VCENTER);
                                // With the picture in the middle, the progress bar moves down to
                                // two thirds of the screen height.
                                progressY = screenHeight * 2 / 3 + 0;
                            }
                            break;
                        default: {
                            int fHeight = fonts[1].getHeight();
                            g.setColor(palette[0]);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            try {
                                Screen.drawText(g, centerX, progressY - fHeight, Screen.getString(86), 1, 1, 1, palette[10], palette[6]);
                            } catch (Exception e) {
                            }
                            progressY += 0;
                            g.setColor(palette[10]);
                            break;
                        }
                    }
                    int progress = pageLoader.progress;
                    // Progress above 100 is clamped so the bar cannot overshoot its frame. Values
                    // below 0 pass through unchanged.
                    if (progress > 100) {
                        progress = 100;
                    }
                    // Styles other than 1 draw a sprite bar only when entry 54 is positive, and
                    // otherwise draw no bar at all. Only style 1 reaches the plain rectangle
                    // below.
                    if (pageLoader.page != 1) {
                        if (Screen.sprites[54] > 0) {
                            Screen.drawSprite(g, centerX - (screenWidth >> 1) / 2, progressY + 2, 4, 0);
                            // c is the length still to fill: half the screen width minus the left
                            // cap, scaled by the remaining percentage. With screenWidth 240, a cap
                            // of 20 and progress 30: (120 - 20) * 70 / 100 = 70. spriteInfo[64] is
                            // the tile step and must not be zero.
                            int c = ((screenWidth >> 1) - Screen.sprites[44]) * (100 - progress) / 100;
                            for (int i = 0; i < c / Screen.sprites[64]; i++) {
                                Screen.drawSprite(g, centerX - (screenWidth >> 1) / 2 + Screen.sprites[44] + i * Screen.sprites[64],
                                        progressY + scaleFactor * 13 / scaleDivisor, 6, 0);
                            }
                            // With less than one tile left, the trailing tile drawn next would
                            // reach left of the cap, so it is clipped to start at the cap.
                            if (c < Screen.sprites[64]) {
                                g.clipRect(centerX - (screenWidth >> 1) / 2 + Screen.sprites[44], 0, screenWidth, screenHeight);
                            }
                            // The trailing tile ends exactly at c and covers the gap the whole
                            // tiles left.
                            Screen.drawSprite(g, centerX - (screenWidth >> 1) / 2 + Screen.sprites[44] + c - Screen.sprites[64],
                                    progressY + scaleFactor * 13 / scaleDivisor, 6, 0);
                            Screen.resetClip(g);
                            // End marker at the tip of the bar. Frame c % 2 alternates as the
                            // length changes.
                            Screen.drawSprite(g, centerX - (screenWidth >> 1) / 2 + Screen.sprites[44] + c - scaleFactor * 6 / scaleDivisor,
                                    progressY + scaleFactor * 6 / scaleDivisor - 1, 5, c % 2);
                            return;
                        }
                        break;
                    }
                    // The outline is half the screen wide and 8 high. The fill is inset by 2 and
                    // spans ((screenWidth >> 1) - 3) * progress / 100, so screenWidth 240 and
                    // progress 50 give 58.
                    g.drawRect(centerX - (screenWidth >> 1) / 2, progressY, screenWidth >> 1, 8);
                    g.fillRect(centerX + 2 - (screenWidth >> 1) / 2, progressY + 2, ((screenWidth >> 1) - 3) * progress / 100, 5);
                    return;
                }
                break;
            case 16:
            case 19:
            case 20:
            // Game scene for states 16, 19, 20 and 21. State 19 adds the aiming marker and swing
            // frames; state 21 hides the item bar and adds the panel.
            case 21: {
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(14332508);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, hudY, screenWidth, hudHeight);
                g.setColor(9683950);
                g.fillRect(0, skyTopY - 5, screenWidth, cloudBandHeight / 2 + 5);
                g.setColor(12637169);
                g.fillRect(0, skyTopY + cloudBandHeight / 2, screenWidth, cloudBandHeight / 2 + 1);
                // These three are rebuilt every frame from the nearby effects, so they start from
                // zero here.
                bounceOffset = 0;
                jumpY = 0;
                tiltFrame = 0;
                // highest effects left of, under and right of the player
                short maxDistantLeft = 0;
                short maxDistantBack = 0;
                short maxDistantFront = 0;
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] > 0) {
                        short effectX = (short) (effects[k][0] + Screen.sprites[614] / 2);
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
                        // vehicleWidth / 3 each: (0, 1/3], (1/3, 2/3] and (2/3, 1) of vehicleWidth.
                        // Each distance lands in at most one band, and a distance of vehicleWidth or more
                        // is ignored.
                        if (distant > 0 && distant <= vehicleWidth / 3 && levelY > maxDistantLeft) {
                            maxDistantLeft = levelY;
                        }
                        if (distant > vehicleWidth / 3 && distant <= vehicleWidth * 2 / 3 && levelY > maxDistantBack) {
                            maxDistantBack = levelY;
                        }
                        if (distant > vehicleWidth * 2 / 3 && distant < vehicleWidth && levelY > maxDistantFront) {
                            maxDistantFront = levelY;
                        }
                    }
                }
                // The middle band lifts the sprite. jumpY is in screen pixels through the scale;
                // bounceOffset stays in unscaled units because the held-item offsets scale it
                // later.
                jumpY = (short) (-maxDistantBack * scaleFactor / scaleDivisor);
                bounceOffset = (short) -maxDistantBack;
                // With vehicleFrames 3 the sprite tilts toward an outer band only when that band is
                // strictly the lowest. Ties leave tiltFrame at 0. Direction 1 swaps which value
                // stands for which side.
                if (vehicleFrames == 3) {
                    if (maxDistantLeft < maxDistantBack && maxDistantLeft < maxDistantFront) {
                        if (direction == 1) {
                            tiltFrame = 1;
                        } else {
                            tiltFrame = 2;
                        }
                    }
                    if (maxDistantFront < maxDistantBack && maxDistantFront < maxDistantLeft) {
                        if (direction == 1) {
                            tiltFrame = 2;
                        } else {
                            tiltFrame = 1;
                        }
                    }
                }
                jumpY += vehicleYOffset(vehicleType);
                // Tier 7 drops the effect lift and the speed term, keeping only a jitter around -4
                // scaled units.
                if (vehicleType == 7) {
                    jumpY = (short) (-4 * scaleFactor / scaleDivisor + Screen.random(2));
                }
                // One extra tile covers the partly visible tile at the right edge. spriteInfo[104]
                // must not be zero.
                for (short k = 0; k <= screenWidth / Screen.sprites[104]; k++) {
                    Screen.drawSprite(g, k * Screen.sprites[104], skyTopY + (cloudBandHeight - Screen.sprites[105]) / 2, 10, 0);
                }
                for (short k = 0; k < objCount; k++) {
                    // These objects move at columnsParallax / worldWidth of the camera speed and repeat
                    // every columnsParallax, so one shift by columnsParallax brings a far object back near
                    // the screen.
                    int objX = clouds[k][0] - camX * columnsParallax / worldWidth;
                    if (objX > screenWidth) {
                        objX -= columnsParallax;
                    }
                    if (objX < -screenWidth) {
                        objX += columnsParallax;
                    }
                    Screen.drawSprite(g, objX, clouds[k][2], 55 + clouds[k][4], 0);
                }
                int columnsScroll;
                // The scroll position is computed once. Its remainder by columnWidth is the
                // sub-tile shift, and its quotient picks the first visible column. Adding columns
                // before the modulo keeps the index in range as long as the quotient plus k is not
                // below -columns.
                scrollRemX = (short) ((columnsScroll = camX * columnsParallax / worldWidth) % columnWidth);
                for (short k = 0; k <= screenWidth / columnWidth + 1; k++) {
                    // Sequence entries of 3 or more leave that column empty.
                    if (colorSequence[(columnsScroll / columnWidth + k + columns) % columns] < 3) {
                        Screen.drawSprite(g, k * columnWidth - scrollRemX, columnsY, 126 + brightness,
                                16683 + colorSequence[(columnsScroll / columnWidth + k + columns) % columns]);
                    }
                }
                // back parallax layer
                // The back layer scrolls at backParallax / worldWidth of the camera speed. With
                // worldWidth 1000, backParallax 250 and camX 400, the position is 100; with
                // backTileWidth 64 the shift is 36.
                backScroll = (short) ((camX * backParallax / worldWidth) % backTileWidth);
                for (short k = 0; k <= screenWidth / backTileWidth + 1; k++) {
                    Screen.drawSprite(g, k * backTileWidth - backScroll, horizonY, animations[0][5], animations[0][6]);
                }
                // timeLeft % 4 / 2 runs 0, 0, 1, 1 over four ticks, a one-pixel bob shared by
                // every effect on this layer.
                short backEffectY = (short) (horizonY - Screen.sprites[635] + timeLeft % 4 / 2);
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] != 0) {
                        // Effect x is mapped from nearParallax units into this layer's scroll range
                        // before the layer's scroll is subtracted.
                        int effectX = effects[k][0] * backParallax / nearParallax - camX * backParallax / worldWidth;
                        if (effectX > worldWidth / 2) {
                            effectX -= foreParallax;
                        }
                        if (effectX < -worldWidth / 2) {
                            effectX += foreParallax;
                        }
                        Screen.drawSprite(g, effectX, backEffectY + backHeight / 2, 63, (effects[k][3] - 1) / 2);
                    }
                }
                // fore parallax layer
                // Same scheme as the back layer, with foreParallax in place of backParallax and
                // foreTileWidth as the tile width.
                foreScroll = (short) ((camX * foreParallax / worldWidth) % foreTileWidth);
                for (short k = 0; k <= screenWidth / foreTileWidth + 1; k++) {
                    Screen.drawSprite(g, k * foreTileWidth - foreScroll, foreY, animations[1][5], animations[1][6]);
                }
                short foreEffectY = (short) (foreY - Screen.sprites[625] + timeLeft % 4 / 2);
                for (short k = 0; k < 100; k++) {
                    if (effects[k][3] != 0) {
                        int effectX = effects[k][0] * foreParallax / nearParallax - camX * foreParallax / worldWidth;
                        if (effectX > worldWidth / 2) {
                            effectX -= foreParallax;
                        }
                        if (effectX < -worldWidth / 2) {
                            effectX += foreParallax;
                        }
                        Screen.drawSprite(g, effectX, foreEffectY + foreHeight / 2, 62, (effects[k][3] - 1) / 2);
                    }
                }
                // No part of the player is drawn once flagWon is set.
                if (!flagWon) {
                    int armorX;
                    // With a direction set, the second sprite shifts by the difference between the
                    // two sprites' entries at id * 10 + 4, with speedLevel applied the other way.
                    // Tier 6 keeps the plain offset.
                    if (direction != 0 && vehicleType != 6) {
                        armorX = playerX - camX + Screen.sprites[(114 + vehicleType) * 10 + 4] - Screen.sprites[(114 + vehicleType + 1) * 10 + 4]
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
                    if (vehicleType >= 3 && vehicleType <= 5) {
                        Screen.drawSprite(g, armorX, nearY + jumpY + nearHeight / 2 - vehicleHeight + scaleFactor * backSpriteOffsetY / scaleDivisor,
                                114 + vehicleType + 1, 16669 + direction * vehicleFrames + tiltFrame);
                    }
                    if (vehicleType == 7) {
                        drawVehicle7Back(g, (short) (armorX + screenWidth / 2), (short) (nearY + jumpY + nearHeight / 2));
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
                        if (sceneState != 19 && currentItem >= 1 && currentItem <= 9) {
                            if (fireDelay == 0) {
                                if (timeCycle > 99) {
                                    Screen.drawSprite(g, b + playerOffset * scaleFactor / scaleDivisor,
                                            nearY + (bumpBase + bounceOffset + 1) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                            animations[11][5], animations[11][6]);
                                } else if (pendingBullet != 0) {
                                    Screen.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                            nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                            28, 16425 + timeLeft % 2);
                                } else {
                                    Screen.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                            nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                            animations[3][5], animations[3][6]);
                                }
                            } else if (currentItem >= 7 && currentItem <= 9) {
                                Screen.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        28, 16425 + timeLeft % 2);
                            } else {
                                Screen.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        25, 16407 - fireDelay);
                            }
                        }
                        if (sceneState == 19 && currentItem >= 1 && currentItem <= 9) {
                            Screen.drawSprite(g, b + (playerOffset + 0) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    25, 16403);
                        }
                    } else {
                        int aimOffsetX = -8;
                        if (sceneState != 19 && currentItem >= 1 && currentItem <= 9) {
                            if (fireDelay == 0) {
                                if (timeCycle > 99 && pendingBullet == 0) {
                                    Screen.drawSprite(g, b + playerOffset * scaleFactor / scaleDivisor,
                                            nearY + (bumpBase + bounceOffset + 1) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                            animations[10][5], animations[10][6]);
                                } else if (pendingBullet != 0) {
                                    aimOffsetX = 4;
                                    Screen.drawSprite(g, b + (playerOffset + 4) * scaleFactor / scaleDivisor,
                                            nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                            28, 16423 + timeLeft % 2);
                                } else {
                                    Screen.drawSprite(g, b + (playerOffset - 8) * scaleFactor / scaleDivisor,
                                            nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                            animations[4][5], animations[4][6]);
                                }
                            } else if (currentItem >= 7 && currentItem <= 9) {
                                aimOffsetX = 4;
                                Screen.drawSprite(g, b + (playerOffset + 4) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        28, 16423 + timeLeft % 2);
                            } else {
                                Screen.drawSprite(g, b + (playerOffset - 8) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        25, 16401 - fireDelay);
                            }
                        }
                        if (sceneState == 19 && currentItem >= 1 && currentItem <= 9) {
                            Screen.drawSprite(g, b + (playerOffset + aimOffsetX) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    25, 16397);
                        }
                    }
                    // instruments
                    if (currentItem >= 10 && currentItem <= 12) {
                        int instrumentX = 5;
                        int mirror = 0;
                        short fr = 0;
                        int shiftAmount = 0;
                        short noteX = 0;
                        short noteY = 0;
                        if ((currentItem == 10 || currentItem == 11) && powerupTimer > 1 && powerupTimer < 4
                                || currentItem == 12 && powerupTimer % 2 == 1) {
                            shiftAmount = 2;
                        }
                        if (sceneState == 19 || powerupTimer > 0) {
                            short swing = weaponAnim;
                            if (swing < 0) {
                                swing *= -1;
                            }
                            // The frame step comes from the swing size, |weaponAnim| / 7;
                            // weaponAnim -15 gives 2.
                            fr = (short) (swing / 7);
                        }
                        if (facing == 1) {
                            mirror = 1;
                            instrumentX = 2;
                        }
                        if (currentItem == 10) {
                            // (27 - sk * 2) * mirror moves the offset to the other side of the
                            // body when facing is 1. With mirror 0 the term drops out.
                            Screen.drawSprite(g, b + (playerOffset + instrumentX - 16 + shiftAmount + (27 - shiftAmount * 2) * mirror) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset + mirror - 4 + shiftAmount) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    29, 16427 + (Screen.sprites[291] * mirror + fr));
                        }
                        if (currentItem == 11) {
                            Screen.drawSprite(g, b + (playerOffset + instrumentX - 16 + shiftAmount + (27 - shiftAmount * 2) * mirror) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset + mirror - 1 + shiftAmount) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    30, 16433 + (Screen.sprites[301] * mirror + fr));
                            if (powerupTimer > 0 && powerupTimer < 5) {
                                // The target lands screenWidth / 2 * weaponAnim / 20 ahead, so
                                // weaponAnim 20 reaches half a screen; screenWidth 240 and
                                // weaponAnim 10 give 60. It is then wrapped like other world x
                                // values.
                                int targetX = playerX - camX + playerOffset * scaleFactor / scaleDivisor + (short) (screenWidth / 2 * weaponAnim / 20);
                                if (targetX > worldWidth / 2) {
                                    targetX -= worldWidth;
                                }
                                if (targetX < -worldWidth / 2) {
                                    targetX += worldWidth;
                                }
                                Screen.drawSprite(g, targetX, aimY, 66, 16515 - powerupTimer);
                            }
                        }
                        if (currentItem == 12) {
                            // noteX starts at 1 only for item 12. The swing frame below pulls it
                            // back further.
                            noteX = 1;
                            Screen.drawSprite(g, b + (playerOffset + instrumentX - 19 + shiftAmount + (33 - shiftAmount * 2) * mirror) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset + mirror - 4 + shiftAmount) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    31, 16439 + (Screen.sprites[311] * mirror + fr));
                        }
                        Screen.drawSprite(g, b + (playerOffset + instrumentX) * scaleFactor / scaleDivisor,
                                nearY + (bumpBase + bounceOffset + mirror) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                animations[8 + mirror][5], animations[8 + mirror][6]);
                        if (shiftAmount > 0) {
                            if (fr == 1) {
                                noteX -= 8;
                                noteY = 5;
                            }
                            if (fr == 2) {
                                noteX -= 13;
                                noteY += 9;
                            }
                            if (currentItem < 12) {
                                Screen.drawSprite(g, b + (playerOffset + instrumentX - 11 + noteX + (26 - noteX * 2) * mirror) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + mirror - 14 + noteY) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        32, 0);
                            } else {
                                Screen.drawSprite(g, b + (playerOffset + instrumentX - 10 + noteX + (29 - noteX * 2) * mirror) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + mirror - 11 + noteY) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        32, 0);
                            }
                        }
                    }
                    // held weapons
                    if (sceneState != 19 && currentItem >= 13) {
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
                        // shotTimer is 0.
                        if (currentItem != 14 && currentItem != 15) {
                            if (shotTimer == 0) {
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        animations[6 + mirror][5], animations[6 + mirror][6]);
                            } else {
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        26, 16410 + mirror * Screen.sprites[261]);
                            }
                            if (currentItem == 13 && shotTimer == 0) {
                                fr += 2;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 5) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        animations[12][5], animations[12][6]);
                            }
                            if (currentItem == 19 && shotTimer == 0) {
                                fr += 2;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 5) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        animations[13][5], animations[13][6]);
                            }
                            if (currentItem == 18 && shotTimer == 0) {
                                fr += 4;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 8) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        41, 0);
                            }
                            if (currentItem == 16 && shotTimer == 0) {
                                fr += 3;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 12) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        39, 0);
                            }
                            if (currentItem == 17 && shotTimer == 0) {
                                fr += 0;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 8) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        40, 0);
                            }
                            if (currentItem == 20 && shotTimer == 0) {
                                Screen.drawSprite(g, b + (playerOffset + (short) (fr - 10)) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 12) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        43, 0);
                            }
                        } else {
                            // Sprite 37 for item 14 and 38 for item 15. The mirrored frame adds
                            // that sprite's entry at id * 10 + 1.
                            Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    37 + currentItem - 14, 16460 + mirror * Screen.sprites[(37 + currentItem - 14) * 10 + 1]);
                        }
                    }
                    // Aiming variant of the held items. The base frame differs, most attachments
                    // sit one unit lower, and items 14 and 15 animate with weaponAnim.
                    if (sceneState == 19 && currentItem >= 13) {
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
                            Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                    nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                    26, 16409 + mirror * Screen.sprites[261]);
                            if (currentItem == 13) {
                                fr += 2;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 6) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        animations[12][5], animations[12][6]);
                            }
                            if (currentItem == 19) {
                                fr += 2;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 6) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        animations[13][5], animations[13][6]);
                            }
                            if (currentItem == 18 && shotTimer == 0) {
                                fr += 4;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 9) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        41, 0);
                            }
                            if (currentItem == 16 && shotTimer == 0) {
                                fr += 3;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 13) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        39, 0);
                            }
                            if (currentItem == 17 && shotTimer == 0) {
                                fr += 0;
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 9) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        40, 0);
                            }
                            if (currentItem == 20 && shotTimer == 0) {
                                Screen.drawSprite(g, b + (playerOffset + (short) (fr - 10)) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset + 13) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        43, 0);
                            }
                        } else {
                            if (currentItem == 14) {
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        37, 16461 + mirror * Screen.sprites[371] + weaponAnim % 2);
                            }
                            if (currentItem == 15) {
                                Screen.drawSprite(g, b + (playerOffset + fr) * scaleFactor / scaleDivisor,
                                        nearY + (bumpBase + bounceOffset) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight,
                                        38, 16466 + mirror * Screen.sprites[381] + weaponAnim % 3);
                            }
                        }
                    }
                    // The body is drawn after the held items so it covers them. Tier 6 draws no
                    // body here.
                    if (vehicleType <= 5) {
                        Screen.drawSprite(g, b, nearY + jumpY + nearHeight / 2 - vehicleHeight, 114 + vehicleType,
                                16669 + direction * vehicleFrames + tiltFrame);
                    }
                    if (vehicleType == 7) {
                        // jumpY gets a fresh random offset here, so the skyline may sit
                        // differently from the terrain drawn above.
                        jumpY = (short) (-4 * scaleFactor / scaleDivisor + Screen.random(2));
                        drawVehicle7Body(g, (short) (b + screenWidth / 2), (short) (nearY + jumpY + nearHeight / 2));
                    }
                }
                // near layer
                // The near layer scrolls at full camera speed, one nearTileWidth tile at a time.
                nearScroll = (short) (camX % nearTileWidth);
                for (short k = 0; k <= screenWidth / nearTileWidth + 1; k++) {
                    Screen.drawSprite(g, k * nearTileWidth - nearScroll, nearY, animations[2][5], animations[2][6]);
                }
                short nearEffectY = (short) (nearY - Screen.sprites[615] + timeLeft % 4 / 2);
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
                            Screen.drawSprite(g, effectX, nearEffectY + nearHeight / 2, 61, effects[k][3] - 1 - timeLeft % 4 / 2);
                        }
                        Screen.drawSprite(g, effectX, nearEffectY + nearHeight + 2, 64, (effects[k][3] - 1) / 2);
                    }
                }
                Screen.resetClip(g);
                g.setColor(1655878);
                if (countdownDisplay > 9 && countdownDisplay <= 15) {
                    // Blends the two packed colours with weights countdownDisplay - 10 and 20 -
                    // countdownDisplay, which always sum to 10. The blend works on the whole int,
                    // not per channel. At 10 the result is 0xFFFFFF; at 15 it is the plain
                    // midpoint of the two ints.
                    g.setColor((1655878 * (countdownDisplay - 10) + 16777215 * (20 - countdownDisplay)) / 10);
                }
                g.fillRect(0, fieldY, screenWidth, fieldHeight);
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
                            Screen.drawSprite(g, enemyX, enemies[k][1] + fieldY, 103 + kind, 16535 + fr);
                            short hits = enemies[k][10];
                            // Hit marks show for 2 + hits ticks out of every 20, staggered by
                            // enemy index, so hits 1 shows on 3 ticks. The >= 0 test drops ticks
                            // where timeLeft + k is negative, because % then returns a negative
                            // value.
                            if (hits > 0 && (timeLeft + k) % 20 >= 0 && (timeLeft + k) % 20 < 2 + hits) {
                                short mark = (short) (hits - 1);
                                Screen.drawSprite(g, enemyX, enemies[k][1] + fieldY - Screen.sprites[(45 + mark) * 10 + 5], 45 + mark,
                                        (k + timeLeft) % 20);
                            }
                        } else if (kind != 5) {
                            Screen.drawSprite(g, enemyX, enemies[k][1] + fieldY, 103 + kind, 16540);
                        } else {
                            Screen.drawSprite(g, enemyX, enemies[k][1] + fieldY, 108, 16601);
                        }
                        // On level 33 the cursor marker sits over the enemy at cameraTarget while
                        // frame is 6 to 94. It is offset by half that enemy sprite's entry at id *
                        // 10 + 4.
                        if (currentLevel == 33 && k == cameraTarget && frame < 95 && frame > 5) {
                            Screen.drawSprite(g, enemyX + Screen.sprites[(103 + enemies[k][4] - 1) * 10 + 4] / 2,
                                    enemies[k][1] - Screen.sprites[755] + fieldY - 3 * scaleFactor / scaleDivisor, 75, 1);
                        }
                    }
                }
                for (short k = 0; k < thiefCount; k++) {
                    // A bonus is drawn only when column 7 is above 1. When column 2 is positive, j
                    // = 1 picks the second frame pair.
                    if (thieves[k][7] > 1) {
                        int j = 0;
                        int bonusX = (short) (thieves[k][0] - camX);
                        if (thieves[k][2] > 0) {
                            j = 1;
                        }
                        if (bonusX > worldWidth / 2) {
                            bonusX -= worldWidth;
                        }
                        if (bonusX < -worldWidth / 2) {
                            bonusX += worldWidth;
                        }
                        if (thieves[k][9] != 0) {
                            if (thieves[k][9] == 1) {
                                Screen.drawSprite(g, bonusX, thieves[k][1], 69, 16525 + j * 2 + timeLeft % 2);
                            } else if (thieves[k][9] == 2) {
                                Screen.drawSprite(g, bonusX, thieves[k][1], 70, 16529 + j * 2 + timeLeft % 2);
                            }
                        } else {
                            Screen.drawSprite(g, bonusX, thieves[k][1], animations[18 + j][5], animations[18 + j][6]);
                        }
                        if (thieves[k][9] == 3) {
                            Screen.drawSprite(g, bonusX, thieves[k][1], 71, 0);
                        }
                        // Column 10 adds a sprite on the bonus. 64 gives a fixed sprite, 6 the
                        // sprite kind 5 enemies use, and any other value enemy sprite 103 + value
                        // - 1, offset by half the difference of the two entries at id * 10 + 4.
                        if (thieves[k][10] != 0) {
                            if (thieves[k][10] == 64) {
                                Screen.drawSprite(g, bonusX, thieves[k][1], 34, 16451);
                            } else if (thieves[k][10] != 6) {
                                Screen.drawSprite(g, bonusX + (Screen.sprites[684] - Screen.sprites[(103 + thieves[k][10] - 1) * 10 + 4]) / 2,
                                        thieves[k][1], 103 + thieves[k][10] - 1, 16540);
                            } else {
                                Screen.drawSprite(g, bonusX, thieves[k][1], 108, 16601);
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
                    short cell = gridCells[(floorScrollPos / cellWidth + k + tileCount) % tileCount];
                    Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll, floorY, 11, 16388 + cell / 16 - 1);
                }
                short floorPos = camX;
                // Decorations run from one cell left of the screen to two past it, so sprites
                // wider than a cell still show at both edges.
                for (short k = -1; k <= screenWidth / cellWidth + 2; k++) {
                    // The low nibble picks the decoration: 1-5 use sprites 12-16, 6-11 use 15-20,
                    // 12-13 use 21-22, and 14-15 are the animated blocks.
                    short cell = (short) (gridCells[(floorPos / cellWidth + k + tileCount) % tileCount] & 0xf);
                    if (cell >= 1 && cell <= 5) {
                        Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll - (Screen.sprites[114] - Screen.sprites[(12 + cell - 1) * 10 + 4]) / 2,
                                floorY + Screen.sprites[115] / 2 - Screen.sprites[(12 + cell - 1) * 10 + 5], 12 + cell - 1, 0);
                    }
                    if (cell >= 12 && cell <= 13) {
                        Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll - (Screen.sprites[114] - Screen.sprites[(21 + cell - 12) * 10 + 4]) / 2,
                                floorY + Screen.sprites[115] / 2 - Screen.sprites[(21 + cell - 12) * 10 + 5], 21 + cell - 12, 0);
                    }
                    // While trapsPaused is set, neither animated block kind is drawn.
                    if (cell >= 14 && cell <= 15 && !trapsPaused) {
                        // find the animation slot of this cell
                        short pickIndex;
                        // No bound on this search. picks must hold a row whose column 0 equals
                        // this cell's wrapped index, or the scan runs past the end and throws
                        // ArrayIndexOutOfBoundsException.
                        for (pickIndex = 0; picks[pickIndex][0] != (floorPos / cellWidth + k + tileCount) % tileCount; pickIndex++) {
                        }
                        // States 1, 4 and 5 draw the block sliding inside its own clip. Every
                        // other state draws it whole.
                        if (picks[pickIndex][2] != 1 && picks[pickIndex][2] != 4 && picks[pickIndex][2] != 5) {
                            Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[234]) / 2,
                                    floorY + Screen.sprites[115] / 2 - Screen.sprites[235], 23, 16391 + cell - 14);
                            if (stageId == 19) {
                                Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[754]) / 2,
                                        floorY + Screen.sprites[115] / 2 - Screen.sprites[235] - Screen.sprites[755]
                                                - (6 - timeLeft % 5) * scaleFactor * 2 / scaleDivisor, 75, 1);
                            }
                            // State 3 raises a reward out of the block. Once column 1 is 20 or
                            // less it shows only on even ticks. Its rise is (100 - column 1)
                            // scaled, capped at fieldHeight.
                            if (picks[pickIndex][2] == 3 && (picks[pickIndex][1] > 20 || timeLeft % 2 == 0)) {
                                short c = (short) ((100 - picks[pickIndex][1]) * scaleFactor / scaleDivisor);
                                if (c > fieldHeight) {
                                    c = fieldHeight;
                                }
                                Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[494]) / 2,
                                        floorY + Screen.sprites[115] / 2 - Screen.sprites[495] - c, animations[17][5], animations[17][6]);
                                // Column 3 encodes the reward. Below 1000 it is a number drawn as
                                // text; 1000 to 1999 is an item id after subtracting 1000; 2000
                                // and above is sprite 50 plus the excess.
                                if (picks[pickIndex][3] < 1000) {
                                    Screen.drawText(g,
                                            k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[494]) / 2
                                                    + Screen.sprites[494] / 2,
                                            floorY + Screen.sprites[115] / 2 - Screen.sprites[495] - c
                                                    - (Screen.sprites[785] - Screen.sprites[495]) / 2,
                                            "" + picks[pickIndex][3], 99, 1, 78, 0, 0);
                                } else if (picks[pickIndex][3] < 2000) {
                                    short itemId = (short) (picks[pickIndex][3] - 1000);
                                    // Item frames are laid out five per row, with rows 16 ids
                                    // apart. Item 7 gives 1 + 1 * 16 = 17; item 1 gives 0.
                                    short fr = (short) ((itemId - 1) % 5 + (itemId - 1) / 5 * 16);
                                    Screen.drawSprite(g,
                                            k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[494]) / 2
                                                    - (Screen.sprites[474] - Screen.sprites[494]) / 2,
                                            floorY + Screen.sprites[115] / 2 - Screen.sprites[495] - c
                                                    - (Screen.sprites[475] - Screen.sprites[495]) / 2, 47, fr);
                                } else if (picks[pickIndex][3] >= 2000) {
                                    Screen.drawSprite(g,
                                            k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[494]) / 2
                                                    - (Screen.sprites[(50 + picks[pickIndex][3] - 2000) * 10 + 4] - Screen.sprites[494]) / 2,
                                            floorY + Screen.sprites[115] / 2 - Screen.sprites[495] - c
                                                    - (Screen.sprites[(50 + picks[pickIndex][3] - 2000) * 10 + 5] - Screen.sprites[495]) / 2,
                                            50 + picks[pickIndex][3] - 2000, 0);
                                }
                            }
                        } else {
                            // column sinking into or rising out of the floor
                            short c = (short) (picks[pickIndex][1] * scaleFactor / scaleDivisor);
                            // States 4 and 5 count the other way, starting from 16 scaled units.
                            // At scale 1, a column 1 value of 4 gives 4 for state 1 and 12 for
                            // states 4 and 5.
                            if (picks[pickIndex][2] == 4 || picks[pickIndex][2] == 5) {
                                c = (short) (16 * scaleFactor / scaleDivisor - c);
                            }
                            // Clip to the block's own cell so the part pushed below the floor line
                            // is hidden. The clip is reset right after.
                            g.clipRect(k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[234]) / 2,
                                    floorY + Screen.sprites[115] / 2 - Screen.sprites[235], Screen.sprites[234], Screen.sprites[235]);
                            Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll + (Screen.sprites[114] - Screen.sprites[234]) / 2,
                                    floorY + Screen.sprites[115] / 2 - Screen.sprites[235] + c, 23, 16391 + cell - 14);
                            Screen.resetClip(g);
                        }
                    }
                    if (cell >= 6 && cell <= 11) {
                        Screen.drawSprite(g, k * Screen.sprites[114] - floorScroll - (Screen.sprites[114] - Screen.sprites[(15 + cell - 6) * 10 + 4]) / 2,
                                floorY + Screen.sprites[115] / 2 - Screen.sprites[(15 + cell - 6) * 10 + 5], 15 + cell - 6, 0);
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
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[5][5], animations[5][6]);
                            }
                            if (j == 19) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[14][5], animations[14][6]);
                            }
                            if (j == 18) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 41, 0);
                            }
                            if (j == 20) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 43, 0);
                            }
                            if (j == 17) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 40, 16480);
                            }
                            if (j == 13) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[12][5], animations[12][6]);
                            }
                            if (j == 16) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 39, 16472);
                            }
                        }
                        if (bullets[k][6] == 1) {
                            if (j >= 1 && j <= 9) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 35, timeLeft % 2);
                            }
                            if (j == 19) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[14][5], animations[14][6]);
                            }
                            if (j == 18) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 41, 0);
                            }
                            if (j == 20) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], 43, 0);
                            }
                            if (j == 13) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[12][5], animations[12][6]);
                            }
                            if (j == 16) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[15][5], animations[15][6]);
                            }
                            if (j == 17) {
                                Screen.drawSprite(g, bulletX, bullets[k][1], animations[16][5], animations[16][6]);
                            }
                        }
                        if (bullets[k][6] == 2) {
                            // explosion
                            if (j >= 1 && j <= 9) {
                                if (j != 3 && j != 6 && j != 9) {
                                    // Explosion frames follow column 5, which runs negative. A
                                    // sprite shows while its entry at 651 or 661 is larger than
                                    // minus column 5. Items 3, 6 and 9 use the larger sprite 66.
                                    if (Screen.sprites[651] > bullets[k][5] * -1) {
                                        Screen.drawSprite(g, bulletX, bullets[k][1], 65, 16507 - bullets[k][5]);
                                    }
                                } else if (Screen.sprites[661] > bullets[k][5] * -1) {
                                    Screen.drawSprite(g, bulletX, bullets[k][1], 66, 16511 - bullets[k][5]);
                                }
                            }
                            if (j == 18 && Screen.sprites[661] > bullets[k][5] * -1) {
                                Screen.drawSprite(g, bulletX - (Screen.sprites[664] - Screen.sprites[414]) / 2,
                                        bullets[k][1] - (Screen.sprites[665] - Screen.sprites[415]) / 2, 66,
                                        16511 + (4 - (4 + bullets[k][5]) % 20));
                            }
                            if ((j == 19 || j == 17) && Screen.sprites[661] > bullets[k][5] * -1) {
                                short fr = (short) (Screen.sprites[664] / 2);
                                // Items 19 and 17 draw five bursts, spread diagonally by -column 5
                                // * half / entry 661. With half 16, entry 661 of 8 and column 5 at
                                // -4, the spread is 8.
                                short shiftAmount = (short) (bullets[k][5] * -1 * fr / Screen.sprites[661]);
                                Screen.drawSprite(g, bulletX - shiftAmount, bullets[k][1] - shiftAmount, 66, 16511 - bullets[k][5]);
                                Screen.drawSprite(g, bulletX - shiftAmount, bullets[k][1] + shiftAmount, 66, 16511 - bullets[k][5]);
                                Screen.drawSprite(g, bulletX + shiftAmount, bullets[k][1] - shiftAmount, 66, 16511 - bullets[k][5]);
                                Screen.drawSprite(g, bulletX + shiftAmount, bullets[k][1] + shiftAmount, 66, 16511 - bullets[k][5]);
                                Screen.drawSprite(g, bulletX, bullets[k][1], 66, 16511 - bullets[k][5]);
                            }
                        }
                    }
                }
                short explosionY = (short) (nearY + nearHeight / 2 - Screen.sprites[675]);
                for (short k = 0; k < 10; k++) {
                    int explosionX = explosions[k][0] - camX;
                    if (explosionX > worldWidth / 2) {
                        explosionX -= worldWidth;
                    }
                    if (explosionX < -worldWidth / 2) {
                        explosionX += worldWidth;
                    }
                    Screen.drawSprite(g, explosionX, explosionY, 67, explosions[k][1] - 1);
                }
                // Full-screen flash only on even counts from 2 to 10, so it blinks. At 10 it is
                // pure white.
                if (countdownDisplay > 0 && countdownDisplay <= 10 && countdownDisplay % 2 == 0) {
                    g.setColor((16777215 * countdownDisplay + 16777152 * (10 - countdownDisplay)) / 10);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                // White flash on every other tick while bannerTimer is above 40, and only once
                // streak is non-zero.
                if (bannerTimer > 40 && bannerTimer % 2 == 0 && streak != 0) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (flashTimer > 0) {
                    // Sounds start from painting, so they play on every paint that sees flashTimer
                    // at 29.
                    if (flashTimer == 29) {
                        Screen.playSound(26);
                        Screen.playSound(12);
                    }
                    // Blue stays at 255 and green takes flashTimer * 8, so 29 gives 232. Above 31
                    // the product carries into red.
                    Screen.drawText(g, screenWidth / 2, fieldY + 2,
                            Screen.getString(65641) + " $" + bonusValue, 1, 1, 3,
                            255 + flashTimer * 8 * 256, 16711840 * (timeLeft % 2));
                } else if (messageTimer > 0 && currentLevel != 33) {
                    // 65792 is 0x10100, so messageTimer * 8 goes into both red and green and stays in
                    // range up to messageTimer 31. The text slides down with messageTimer.
                    Screen.drawText(g, screenWidth / 2, fieldY + 2 + messageTimer, "" + message, 1, 1,
                            3, 255 + messageTimer * 8 * 65792, 16711680 * (timeLeft % 2));
                }
                if (comboTextTimer > 0 && currentLevel != 33) {
                    if (comboTextTimer % 2 == 0) {
                        Screen.drawText(g, screenWidth / 2, floorY + 2 + comboTextTimer, "" + comboText,
                                1, 33, 3, 16776960, 8421504 * (timeLeft % 2));
                    } else {
                        Screen.drawText(g, screenWidth / 2, floorY + 2 + comboTextTimer, "" + comboText,
                                1, 33, 3, 14737408, 8421504 * (timeLeft % 2));
                    }
                }
                // aiming marker
                if (sceneState == 19) {
                    // Uses the same target offset as the held instrument, so the marker follows
                    // weaponAnim: a crosshair for items 10-12 and a power bar for the rest.
                    int b = playerX - camX + playerOffset * scaleFactor / scaleDivisor;
                    if (b > worldWidth / 2) {
                        b -= worldWidth;
                    }
                    if (b < -worldWidth / 2) {
                        b += worldWidth;
                    }
                    short c = (short) (aimY + bounceOffset);
                    g.setColor(255, 255, 255);
                    if (currentItem >= 10 && currentItem <= 12) {
                        short fr = (short) (screenWidth / 2 * weaponAnim / 20);
                        g.drawLine(b + fr + 8 * scaleFactor / scaleDivisor, c, b + fr + 8 * scaleFactor / scaleDivisor, c + 16 * scaleFactor / scaleDivisor);
                        g.drawLine(b + fr, c + 8 * scaleFactor / scaleDivisor, b + fr + 16 * scaleFactor / scaleDivisor, c + 8 * scaleFactor / scaleDivisor);
                    } else {
                        // The fill grows with weaponAnim and reaches the bar width minus 4 at 20.
                        // A bar of 40 with weaponAnim 10 gives 18.
                        short fr = (short) ((Screen.sprites[254] - 4) * weaponAnim / 20);
                        g.drawRect(b, c, Screen.sprites[254], 6 * scaleFactor / scaleDivisor);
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
                    Screen.drawText(g, screenWidth / 2 + titleScrollX, skyTopY + 4 * scaleFactor / scaleDivisor - c,
                            Screen.getString(65644 + currentLevel), 2, 1, 3, 14737488,
                            14737568 - 263169 * (levelTimeLimit - timeLeft));
                    // The title scroll advances here during painting, 4 pixels per paint, so its
                    // speed follows the repaint rate. Pausing stops it.
                    if (titleScrollOn > 0 && !paused) {
                        titleScrollX -= 4;
                    }
                }
                // Level 32 retry banner, using the same slide with a 4-unit step. It sits above
                // its rest position while bannerTimer is above 40 or below 10.
                if (currentLevel == 32 && bannerTimer > 0) {
                    int c = 0;
                    if (bannerTimer < 10) {
                        c = (10 - bannerTimer) * (4 * scaleFactor / scaleDivisor);
                    }
                    if (bannerTimer > 40) {
                        c = (40 - bannerTimer) * (-4 * scaleFactor / scaleDivisor);
                    }
                    Screen.drawText(g, screenWidth / 2, skyTopY + 4 * scaleFactor / scaleDivisor - c,
                            Screen.getString(6) + " " + (streak + 1), 1, 1, 3,
                            16769104, 14680064 - 262144 * bannerTimer);
                    if (endTimer > 0) {
                        Screen.drawText(g, screenWidth / 2, Screen.fontHeight(1) + skyTopY + 4 * scaleFactor / scaleDivisor - c,
                                Screen.getString(3), 1, 1, 3, 14737632, 14737568 - 263169 * bannerTimer);
                    } else if (streak == 0) {
                        if (titleScrollOn > 0 && !paused) {
                            titleScrollX -= 4;
                        }
                        Screen.drawText(g, screenWidth / 2 + titleScrollX, Screen.fontHeight(1) + skyTopY + 4 * scaleFactor / scaleDivisor - c,
                                Screen.getString(4), 1, 1, 3, 14737632, 14737568 - 263169 * bannerTimer);
                    } else {
                        // timeBonus / 10 whole units, shown between texts 1 and 2.
                        Screen.drawText(g, screenWidth / 2, Screen.fontHeight(1) + skyTopY + 4 * scaleFactor / scaleDivisor - c,
                                Screen.getString(1) + timeBonus / 10 + Screen.getString(2),
                                1, 1, 3, 14737632, 14737568 - 263169 * bannerTimer);
                    }
                }
                // Shown while endCountdown is 1 to 99 and endTimer is 0. The count is shown in
                // tenths.
                if (endCountdown > 0 && endCountdown < 100 && endTimer == 0) {
                    if (endReason == 1) {
                        Screen.drawText(g, screenWidth / 2, skyTopY + 4 * scaleFactor / scaleDivisor, Screen.getString(65644), 2, 1, 3,
                                16776960 + 80 * (timeLeft % 3), 0);
                    }
                    if (endReason == 3) {
                        Screen.drawText(g, screenWidth / 2, skyTopY + 4 * scaleFactor / scaleDivisor, Screen.getString(45), 2, 1, 3,
                                16776960 + 80 * (timeLeft % 3), 0);
                    }
                    if (endReason == 2) {
                        Screen.drawText(g, screenWidth / 2, skyTopY + 4 * scaleFactor / scaleDivisor, Screen.getString(44), 2, 1, 3,
                                16776960 + 80 * (timeLeft % 3), 0);
                    }
                    Screen.drawText(g, screenWidth / 2, skyTopY + 4 * scaleFactor / scaleDivisor + Screen.fontHeight(2) + 2,
                            Screen.getString(43) + " " + endCountdown / 10, 2, 1, 3,
                            16776960 + 112 * (timeLeft % 2), 0);
                }
                // Level 33 hides the score. On level 31 the HUD parts switch on in steps as
                // stageId reaches and passes 12.
                if (currentLevel == 33) {
                    drawHud(g, 0, false, false, false);
                } else if (currentLevel != 31) {
                    drawHud(g, score, true, true, true);
                } else if (stageId < 12) {
                    drawHud(g, score, false, false, true);
                } else if (stageId == 12) {
                    drawHud(g, score, false, true, true);
                } else {
                    drawHud(g, score, true, true, true);
                }
                if (initialized) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, overlayY, screenWidth, overlayHeight);
                    drawBottomBar(g);
                }
                if (!flagWon) {
                    if (itemBarTimer == 0 && sceneState != 21) {
                        // Slot for the current item, using the same five-per-row frame layout as
                        // the reward icons.
                        short fr = (short) ((currentItem - 1) % 5 + (currentItem - 1) / 5 * 16);
                        Screen.drawSprite(g, 0, screenHeight - Screen.sprites[245], 24, 0);
                        Screen.drawSprite(g, 1 * scaleFactor / scaleDivisor, screenHeight - Screen.sprites[245] + 4 * scaleFactor / scaleDivisor, 47, fr);
                        Screen.drawText(g, Screen.sprites[244] - 2 * scaleFactor / scaleDivisor, screenHeight - 2 * scaleFactor / scaleDivisor,
                                "" + ammo[currentItem], 99, 34, 77, 0, 0);
                    }
                    // item selection bar
                    if (itemBarTimer > 0 && sceneState != 21) {
                        // The item name starts at x 2 while itemBarTimer is above 20, then moves
                        // left 4 pixels per paint.
                        if (itemBarTimer > 20) {
                            itemNameX = 2;
                        } else {
                            itemNameX -= 4;
                        }
                        short c = 0;
                        // Counts owned item types over ids 0 to 20, so ammo needs at least
                        // 21 entries.
                        for (short k = 0; k < 21; k++) {
                            if (ammo[k] > 0) {
                                c++;
                            }
                        }
                        slotWidth = (short) (Screen.sprites[244] - 4 * scaleFactor / scaleDivisor);
                        // Slots that fit beside a 30-unit margin, at most one per owned type. With
                        // screenWidth 240, scale 1 and entry 244 of 24, the slot width is 20 and
                        // (240 - 30) / 20 = 10 slots.
                        slotCount = (short) ((screenWidth - 30 * scaleFactor / scaleDivisor) / slotWidth);
                        if (slotCount > c) {
                            slotCount = c;
                        }
                        // The bar opens over itemBarTimer 0-5 and closes over 25-30 by scaling the
                        // slot width. The cursor is lowered at both ends.
                        if (itemBarTimer <= 5) {
                            slotWidth = (short) (slotWidth * itemBarTimer / 5);
                            cursorOffY = (byte) (10 * scaleFactor / scaleDivisor);
                        } else if (itemBarTimer >= 25) {
                            slotWidth = (short) (slotWidth * (30 - itemBarTimer) / 5);
                            cursorOffY = (byte) ((5 - (30 - itemBarTimer)) * scaleFactor / scaleDivisor * 2);
                        } else {
                            cursorOffY = 0;
                        }
                        // Slots are drawn last to first, so each slot is drawn over the one to its
                        // right. k % 2 alternates the slot background.
                        for (short k = (short) (slotCount - 1); k >= 0; k--) {
                            byte item = heldItemAfter((byte) barFirstItem, (byte) k);
                            short fr = (short) ((item - 1) % 5 + (item - 1) / 5 * 16);
                            Screen.drawSprite(g, k * slotWidth, screenHeight - Screen.sprites[245], 24, k % 2);
                            Screen.drawSprite(g, 1 * scaleFactor / scaleDivisor + k * slotWidth,
                                    screenHeight - Screen.sprites[245] + 4 * scaleFactor / scaleDivisor, 47, fr);
                            Screen.drawText(g, Screen.sprites[244] - 2 * scaleFactor / scaleDivisor + k * slotWidth,
                                    screenHeight - 2 * scaleFactor / scaleDivisor,
                                    "" + ammo[item], 99, 34, 77, 0, 0);
                        }
                        // Keep the cursor inside the visible slots, then move it to the slot
                        // holding currentItem if it points elsewhere.
                        if (barCursor > slotCount - 1) {
                            barCursor = (byte) (slotCount - 1);
                        }
                        if (heldItemAfter((byte) barFirstItem, barCursor) != currentItem) {
                            for (short k = 0; k < (short) (slotCount - 1); k++) {
                                if (heldItemAfter((byte) barFirstItem, (byte) k) == currentItem) {
                                    barCursor = (byte) k;
                                }
                            }
                        }
                        Screen.drawSprite(g, barCursor * slotWidth + 2 * scaleFactor / scaleDivisor,
                                screenHeight - Screen.sprites[485] + cursorOffY, 48, 0);
                        if (bannerTimer > 0 && currentLevel == 32 && streak > 0) {
                            Screen.drawText(g, 0, screenHeight - Screen.sprites[245], Screen.getString(5), 1, 32, 0,
                                    16711680 + timeLeft % 2 * 65535, 16777215);
                        } else {
                            Screen.drawText(g, itemNameX, screenHeight - Screen.sprites[245], Screen.getString(92 + currentItem), 1, 32, 0,
                                    16777215, 16777215);
                        }
                    }
                    // reaction 9 replaces the fixed corner sprite with one cycling through
                    // timeLeft % 3.
                    if (reaction != 9) {
                        Screen.drawSprite(g, screenWidth - Screen.sprites[724], screenHeight - Screen.sprites[725], 72, reaction);
                    } else {
                        Screen.drawSprite(g, screenWidth - Screen.sprites[734], screenHeight - Screen.sprites[735], 73, timeLeft % 3);
                    }
                }
                if (stageId > 0) {
                    drawKeyHints(g, stageId, (short) sceneState);
                }
                if (sceneState == 21) {
                    drawLeftMarker(g);
                    drawPanel(g, stageId);
                    return;
                }
                break;
            }
            case 22:
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                for (short k = 0; k < 40; k++) {
                    // 40 dots, each given a new grey every paint so they twinkle. starPositions
                    // needs at least 40 rows.
                    short b = (short) (Screen.random(50) + 150);
                    g.setColor(b, b, b);
                    g.fillRect(starPositions[k][0], starPositions[k][1], 1, 1);
                }
                Screen.drawSprite(g, screenWidth / 2, screenHeight / 2, 80, 0);
                // Frames count down as introTimer rises: 20 gives frame 0 and 5 gives frame 3.
                if (introTimer > 4 && introTimer < 21) {
                    Screen.drawSprite(g, screenWidth / 2, screenHeight / 2, 81, (20 - introTimer) / 4);
                }
                drawHud(g, score, true, true, true);
                return;
            case 33: {
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(15854814);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, wallY);
                g.setColor(4546679);
                g.fillRect(0, wallY, screenWidth, sellerHeight + counterHeight);
                // Tiles to cover the width, rounded up: screenWidth 240 with a tile of 50 gives 5.
                short c = (short) (screenWidth / Screen.sprites[924]);
                if (screenWidth % Screen.sprites[924] != 0) {
                    c++;
                }
                for (short k = 0; k < c; k++) {
                    Screen.drawSprite(g, Screen.sprites[924] * k, wallY, 92, 0);
                }
                Screen.drawSprite(g, 0, counterY, 93, 0);
                g.setColor(10447951);
                g.fillRect(Screen.sprites[934], counterY, screenWidth - Screen.sprites[934], counterHeight);
                g.setColor(5124646);
                g.drawLine(Screen.sprites[934], counterY - 1, screenWidth, counterY - 1);
                Screen.drawSprite(g, Screen.sprites[934] + screenWidth / 8, counterY - 1, 94, 0);
                Screen.drawSprite(g, screenWidth - Screen.sprites[904], wallY + Screen.sprites[915], 90, 0);
                if (talkTimer != 0 && !paused) {
                    Screen.drawSprite(g, screenWidth - Screen.sprites[914] - 3 * scaleFactor / scaleDivisor, wallY, 91, Screen.random(3));
                } else {
                    Screen.drawSprite(g, screenWidth - Screen.sprites[914] - 3 * scaleFactor / scaleDivisor, wallY, 91, 0);
                }
                if (!showHint) {
                    drawHud(g, money, false, false, true);
                } else {
                    drawHud(g, money, false, false, true);
                }
                // Shelf slots per row. This must be at least 1, because inventorySize / perRow
                // divides by it.
                short perRow = (short) ((screenWidth - Screen.sprites[934]) / (15 * scaleFactor / scaleDivisor));
                if (inventorySize > 0) {
                    // shelves slide up as more rows are filled
                    shelfRows = (short) (inventorySize / perRow + 1);
                    if (shelfRows == 1) {
                        // Each shelf row eases toward its target by a few scaled units per paint
                        // and is clamped there. Row 0 lifts to shelfLift once two rows are in use,
                        // and row 1 to half of it at three. Above three rows the offsets stay
                        // where they are.
                        if (shelfRowLifts[0] > 0) {
                            shelfRowLifts[0] -= scaleFactor * 4 / scaleDivisor;
                        }
                        if (shelfRowLifts[0] < 0) {
                            shelfRowLifts[0] = 0;
                        }
                        shelfRowLifts[1] = 0;
                    }
                    if (shelfRows == 2) {
                        if (shelfRowLifts[0] < shelfLift) {
                            shelfRowLifts[0] += scaleFactor * 4 / scaleDivisor;
                        }
                        if (shelfRowLifts[0] > shelfLift) {
                            shelfRowLifts[0] = shelfLift;
                        }
                        if (shelfRowLifts[1] > 0) {
                            shelfRowLifts[1] -= scaleFactor * 2 / scaleDivisor;
                        }
                        if (shelfRowLifts[1] < 0) {
                            shelfRowLifts[1] = 0;
                        }
                        shelfRowLifts[2] = 0;
                    }
                    if (shelfRows == 3) {
                        if (shelfRowLifts[0] < shelfLift) {
                            shelfRowLifts[0] += scaleFactor * 4 / scaleDivisor;
                        }
                        if (shelfRowLifts[0] > shelfLift) {
                            shelfRowLifts[0] = shelfLift;
                        }
                        if (shelfRowLifts[1] < shelfLift / 2) {
                            shelfRowLifts[1] += scaleFactor * 4 / scaleDivisor;
                        }
                        if (shelfRowLifts[1] > shelfLift / 2) {
                            shelfRowLifts[1] = (short) (shelfLift / 2);
                        }
                    }
                    // Each entry packs the item id in the low byte and the count above it, so 773
                    // (0x305) is item 5 times 3. shelfRowLifts needs an entry for every row index k
                    // / perRow.
                    for (short k = 0; k < inventorySize; k++) {
                        short j = (short) (inventory[k] % 256);
                        short b = (short) (k / perRow);
                        Screen.drawSprite(g, 10 * scaleFactor / scaleDivisor + k % perRow * (15 * scaleFactor) / scaleDivisor + shelfRowLifts[b] / 2,
                                shelfY - Screen.sprites[975] - 2 * scaleFactor / scaleDivisor - shelfRowLifts[b], 97, k % 3);
                        Screen.drawSprite(g, 10 * scaleFactor / scaleDivisor + k % perRow * (15 * scaleFactor) / scaleDivisor + shelfRowLifts[b] / 2 + 3 * scaleFactor / scaleDivisor,
                                shelfY - Screen.sprites[975] - 2 * scaleFactor / scaleDivisor - shelfRowLifts[b] + 8 * scaleFactor / scaleDivisor, 47,
                                (j - 0 - 1) % 5 << 0 | (j - 0 - 1) / 5 << 4);
                        short amount = (short) (inventory[k] / 256);
                        Screen.drawText(g, 10 * scaleFactor / scaleDivisor + k % perRow * (15 * scaleFactor) / scaleDivisor + shelfRowLifts[b] / 2 + 9 * scaleFactor / scaleDivisor,
                                shelfY - Screen.sprites[975] - 2 * scaleFactor / scaleDivisor - shelfRowLifts[b] + 10 * scaleFactor / scaleDivisor,
                                "" + amount, 99, 33, 77, 0, 0);
                    }
                }
                Screen.drawSprite(g, 0, shelfY, 95, 0);
                short fr = (short) (screenWidth / Screen.sprites[954]);
                if (screenWidth % Screen.sprites[954] != 0) {
                    fr++;
                }
                for (short k = 1; k < fr; k++) {
                    Screen.drawSprite(g, Screen.sprites[954] * k, shelfY, 95, 1);
                }
                Screen.drawSprite(g, 0, bottomBound, 102, 16533);
                Screen.drawSprite(g, screenWidth - Screen.sprites[1024], bottomBound, 102, 16534);
                drawList(g, titleBox, titleX, titleY, 20);
                // The panel slides by bubbleStepX and bubbleStepY per step while bubbleStep is
                // below 10. The cached list shows only at step 0.
                if (bubbleStep < 10 && !itemSelectable) {
                    drawTiledArea(g, (short) (2 + bubbleStep * bubbleStepX), (short) (dialogY + bubbleStep * bubbleStepY),
                            (short) (screenWidth - Screen.sprites[904] + scaleFactor * 12 / scaleDivisor), (short) (counterY - scaleFactor * 15 / scaleDivisor));
                    Screen.drawSprite(g, (short) (screenWidth - Screen.sprites[904] + scaleFactor * 11 / scaleDivisor), (short) (counterY - scaleFactor * 25 / scaleDivisor), 100, 0);
                    if (bubbleStep == 0) {
                        drawList(g, descBox, panelX, panelY, 20);
                    }
                }
                // fill meter
                short meterHeight = Screen.sprites[965];
                // The meter fills in proportion to capacity, which must not be zero. carriedWeight 25,
                // capacity 100 and a height of 40 give 10.
                short meterFill = (short) (carriedWeight * meterHeight / capacity);
                Screen.drawSprite(g, 0, 0, 96, 1);
                // The empty meter is drawn first, then the full one clipped to its bottom
                // meterFill rows, so it fills from the bottom up.
                g.clipRect(0, Screen.sprites[965] - meterFill, screenWidth, screenHeight);
                Screen.drawSprite(g, 0, 0, 96, 0);
                Screen.resetClip(g);
                Screen.drawText(g, Screen.sprites[964] + 2, 0 + 1 * scaleFactor / scaleDivisor,
                        "" + carriedWeight, 99, 0, 78, 0, 0);
                if (!showHint) {
                    drawItemRow(g, itemRowY, shopOffset, shopSlot);
                    return;
                }
                drawLeftMarker(g);
                return;
            }
            case 49:
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHud(g, tallyRemaining, false, false, true);
                Screen.drawText(g, screenWidth / 2, endTitleY, Screen.getString(65623), 2, 1, 3, 0xffffff, 0);
                Screen.drawText(g, screenWidth / 2, endScoreY, "" + tallyTime, 99, 1, 78, 0, 0);
                if (tallyDone) {
                    if (endDir < 0) {
                        Screen.drawSprite(g, screenWidth / 2, endArrowY, animations[21][5], animations[21][6]);
                    } else {
                        Screen.drawSprite(g, arrowOff * 2 + screenWidth / 2, endArrowY, animations[20][5], animations[20][6]);
                    }
                }
                Screen.drawText(g, screenWidth / 2, endLabelY, Screen.getString(65626), 2, 1, 3, 0xffffff, 0);
                Screen.drawText(g, screenWidth / 2, endValueY, "" + tallyBonus, 99, 1, 78, 0, 0);
                if (tallySlide > 0) {
                    Screen.drawSprite(g, tallySlide, endValueY - scaleFactor * 8 / scaleDivisor, 49, tallyFrame % 3);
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
                drawList(g, descBox, panelX, panelY, 20);
                drawBottomBar(g);
                drawLeftMarker(g);
                break;
            case 65:
            case 70: {
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, screenHeight);
                short groundLineY = (short) (Screen.sprites[895] + Screen.sprites[1385]);
                g.setColor(11057869);
                g.fillRect(0, groundLineY, screenWidth, screenHeight - groundLineY);
                g.setColor(6855102);
                g.drawLine(0, groundLineY, screenWidth, groundLineY);
                // Past half the screen, the wall row is lifted by entry 1385 and the top bar is
                // drawn.
                if (boardReachY > screenHeight / 2) {
                    drawWallRow(g, boardTopY, (short) (boardBottomY - Screen.sprites[1385]));
                    drawBottomBar(g);
                } else {
                    drawWallRow(g, boardTopY, boardBottomY);
                }
                drawList(g, menuText, menuTextX, menuTextY, 20);
                if (sceneState == 65) {
                    Screen.drawSprite(g, screenWidth - Screen.sprites[894], groundLineY - Screen.sprites[895], 89, 0);
                }
                if (sceneState == 70) {
                    // State 70 shifts the corner sprite left by speakerShiftX.
                    Screen.drawSprite(g, screenWidth - Screen.sprites[894] - speakerShiftX, groundLineY - Screen.sprites[895], 89, 0);
                }
                if (sceneState == 65) {
                    drawHud(g, 0, false, false, false);
                }
                if (sceneState == 70) {
                    drawHud(g, score, false, false, true);
                }
                drawLeftMarker(g);
                return;
            }
            case 81:
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(9093358);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (boardReachY > screenHeight / 2) {
                    drawWallRow(g, boardTopY, (short) (boardBottomY - Screen.sprites[1385]));
                    drawBottomBar(g);
                } else {
                    drawWallRow(g, boardTopY, boardBottomY);
                }
                drawHud(g, 0, false, false, false);
                drawList(g, menuText, menuTextX, menuTextY, 20);
                if (!flagDemo) {
                    Screen.drawSprite(g, 0, 0, 143, 0);
                    Screen.drawSprite(g, Screen.sprites[1434], 4 * scaleFactor / scaleDivisor, 144, 0);
                    Screen.drawText(g, Screen.sprites[1434] + Screen.sprites[1444], (Screen.sprites[1355] - Screen.sprites[785]) / 2, "" + levelTarget,
                            99, 0, 78, 0, 0);
                } else {
                    drawRightMarker(g);
                }
                drawLeftMarker(g);
                return;
            case 97: {
                Screen.setClip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(15854814);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(8829928);
                g.fillRect(0, 0, screenWidth, topLineY);
                for (short k = 0; k <= screenWidth / Screen.sprites[584]; k++) {
                    Screen.drawSprite(g, k * Screen.sprites[584], topLineY, 60, sparkleX);
                    Screen.drawSprite(g, k * Screen.sprites[584], garageForeY, 59, sparkleX);
                }
                // Types 3 and 5 draw sprite id + 1 before the main sprite so it sits behind. Type
                // 7 draws terrain and skyline instead.
                if (garageShown == 3) {
                    Screen.drawSprite(g, garageOffset + 20 * scaleFactor / scaleDivisor,
                            vehicleYOffset(garageShown) + sparkleX + 10 * scaleFactor / scaleDivisor + lineY + lineH / 2
                                    - Screen.sprites[(114 + garageShown) * 10 + 5], 114 + garageShown + 1, 16672);
                }
                if (garageShown == 5) {
                    Screen.drawSprite(g, garageOffset + 6 * scaleFactor / scaleDivisor,
                            vehicleYOffset(garageShown) + sparkleX + lineY + lineH / 2 - Screen.sprites[(114 + garageShown) * 10 + 5],
                            114 + garageShown + 1, 16672);
                }
                if (garageShown <= 5) {
                    Screen.drawSprite(g, garageOffset,
                            vehicleYOffset(garageShown) + sparkleX + lineY + lineH / 2 - Screen.sprites[(114 + garageShown) * 10 + 5],
                            114 + garageShown, 16672);
                }
                if (garageShown == 7) {
                    drawVehicle7Back(g, garageOffset, (short) (sparkleX + lineY));
                    drawVehicle7Body(g, garageOffset, (short) (sparkleX + lineY));
                }
                for (short k = 0; k <= screenWidth / Screen.sprites[584]; k++) {
                    Screen.drawSprite(g, k * Screen.sprites[584], lineY, 58, sparkleY);
                }
                for (short k = 0; k <= screenWidth / Screen.sprites[844]; k++) {
                    Screen.drawSprite(g, k * Screen.sprites[844], garageDockY, 84, 0);
                    if (k == 2 || k == 5) {
                        Screen.drawSprite(g, k * Screen.sprites[844] - 7 * scaleFactor / scaleDivisor, garageDockY - 6 * scaleFactor / scaleDivisor, 85, 0);
                    }
                }
                g.setColor(8023414);
                g.fillRect(0, garageGroundY, screenWidth, garageGroundHeight + cornerHeight);
                Screen.drawSprite(g, screenWidth - Screen.sprites[824] - 2, mechanicY - 2 * scaleFactor / scaleDivisor, 82, 0);
                short j;
                // Short-circuit evaluation calls random only when talkTimer is positive and the
                // game is not paused. A value below 2 picks the frame; any other value draws
                // nothing this paint.
                if (talkTimer > 0 && !paused && (j = (short) Screen.random(3)) < 2) {
                    Screen.drawSprite(g, screenWidth - Screen.sprites[824] - 2 + 8 * scaleFactor / scaleDivisor,
                            mechanicY - 2 * scaleFactor / scaleDivisor + 14 * scaleFactor / scaleDivisor, 83, j);
                }
                Screen.drawSprite(g, 0, bottomBarY, 102, 16533);
                Screen.drawSprite(g, screenWidth - Screen.sprites[1024], bottomBarY, 102, 16534);
                // Bits map to shelf positions out of order: 0x01 to slot 0, 0x08 to slot 1, 0x04
                // to slot 2, 0x10 to slot 3 and 0x02 to slot 4. Each slot sits entry 864 minus 2
                // scaled units further right.
                if ((upgrades & 0x01) != 0) {
                    Screen.drawSprite(g, 0, garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865], 86, 0);
                    Screen.drawSprite(g, 5 * scaleFactor / scaleDivisor,
                            garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865] + 7 * scaleFactor / scaleDivisor, 101, 0);
                }
                if ((upgrades & 0x08) != 0) {
                    Screen.drawSprite(g, Screen.sprites[864] - 2 * scaleFactor / scaleDivisor, garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865], 86, 0);
                    Screen.drawSprite(g, 5 * scaleFactor / scaleDivisor + Screen.sprites[864] - 2 * scaleFactor / scaleDivisor,
                            garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865] + 7 * scaleFactor / scaleDivisor, 101, 1);
                }
                if ((upgrades & 0x04) != 0) {
                    Screen.drawSprite(g, 2 * (Screen.sprites[864] - 2 * scaleFactor / scaleDivisor), garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865], 86, 0);
                    Screen.drawSprite(g, 5 * scaleFactor / scaleDivisor + 2 * (Screen.sprites[864] - 2 * scaleFactor / scaleDivisor),
                            garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865] + 7 * scaleFactor / scaleDivisor, 101, 2);
                }
                if ((upgrades & 0x10) != 0) {
                    Screen.drawSprite(g, 3 * (Screen.sprites[864] - 2 * scaleFactor / scaleDivisor), garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865], 86, 0);
                    Screen.drawSprite(g, 5 * scaleFactor / scaleDivisor + 3 * (Screen.sprites[864] - 2 * scaleFactor / scaleDivisor),
                            garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865] + 7 * scaleFactor / scaleDivisor, 101, 3);
                }
                if ((upgrades & 0x02) != 0) {
                    Screen.drawSprite(g, 4 * (Screen.sprites[864] - 2 * scaleFactor / scaleDivisor), garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865], 86, 0);
                    Screen.drawSprite(g, 5 * scaleFactor / scaleDivisor + 4 * (Screen.sprites[864] - 2 * scaleFactor / scaleDivisor),
                            garageGroundY + 2 * scaleFactor / scaleDivisor - Screen.sprites[865] + 7 * scaleFactor / scaleDivisor, 101, 4);
                }
                drawHud(g, money, false, false, true);
                if (!showHint) {
                    drawItemRow(g, itemRowY, shopOffset, shopSlot);
                    drawList(g, titleBox, titleX, titleY, 20);
                } else {
                    drawLeftMarker(g);
                }
                // Same slide as the other shelf screen, measured from garageGroundY. At step 0 the cached
                // list is drawn and the paint ends.
                if (bubbleStep < 10 && !itemSelectable) {
                    drawTiledArea(g, (short) (2 + bubbleStep * bubbleStepX), (short) (garageGroundY + 3 * scaleFactor / scaleDivisor + bubbleStep * bubbleStepY),
                            (short) (screenWidth - Screen.sprites[824] + scaleFactor * 0 / scaleDivisor), (short) (bottomBarY - scaleFactor * 8 / scaleDivisor));
                    Screen.drawSprite(g, (short) (screenWidth - Screen.sprites[824] - scaleFactor * 1 / scaleDivisor), (short) (bottomBarY - scaleFactor * 25 / scaleDivisor), 100, 0);
                    if (bubbleStep == 0) {
                        drawList(g, descBox, panelX, panelY, 20);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

	
	
	// Key bindings: {action id, 15 = also true while held, key slots...}. Slots: 0 up, 1 left,
	// 2 right, 3 down, 4 fire, 5-14 digits 0-9, 15 #, 16 *, 17 right soft, 18 left soft.
	public static final byte[][] keyBindings = {
		{ 25, 15, 1, 9 },
		{ 30, 15, 2, 11 },
		{ 35, 15, 4, 10 },
		{ 36, 15, 6 },
		{ 37, 15, 8 },
		{ 20, 0, 0, 7 },
		{ 15, 0, 3, 13 },
		{ 51, 15, 0, 7 },
		{ 52, 15, 3, 13 },
		{ 56, 0, 0, 7 },
		{ 55, 0, 3, 13 },
		{ 80, 0, 18 },
		{ 65, 0, 4, 10 },
		{ 85, 0, 17 },
		{ 90, 0, 5 },
		{ 99, 0, 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 },
	};
	public static int bindingCount = keyBindings.length;	
		
	public static byte[] statusFlags = new byte[bindingCount];
	public static byte[] pendingKeyRelease = new byte[22];
	public short[] itemData = new short[100];
	public short[]itemScroll=new short[30];
	public static short currentStage=0;
	public static byte pickupCount=3;

	public static int money=0;

	
	
	
	
	public final void keyPressed(int k) {
		int f = -1;
		// Before the new key is recorded, every slot is released, so only one key is tracked at a
		// time.
		resetKeys();
		updateKeyStates();
		
		// raw device key codes mapped to key buffer slots
		switch(k) {
		case KEY_NUM0:f=5;break;
		case KEY_NUM1:f=6;break;
		case KEY_NUM2:f=7;break;
		case KEY_NUM3:f=8;break;
		case KEY_NUM4:f=9;break;
		case KEY_NUM5:f=10;break;
		case KEY_NUM6:f=11;break;
		case KEY_NUM7:f=12;break;
		case KEY_NUM8:f=13;break;
		case KEY_NUM9:f=14;break;
		case KEY_STAR:f=16;break;
		case KEY_POUND:f=15;break;
		case -7:f=17;break;
		case -6:f=18;break;
		case -3:f=1;break;
		case -4:f=2;break;
		case -2:f=3;break;
		case -5:f=4;break;
		case -1:f=0;break;
		default:
		}
		if(f>=0){
			// In gameState 1 or 2 a mapped key only resets shownAtMs; the release of all slots above has
			// still happened.
			if(
					gameState==2||gameState==1
			){
				shownAtMs =0;
				return;
			}
			else{
				keyBuffer[f]=20;
				pendingKeyRelease[f]=0;}
		
		}}
	
	public final void keyRepeated(int k) {
		
		
		
	}
	
	
	
	public final void keyReleased(int k) {
		
		switch(k) {
		case KEY_NUM0:pendingKeyRelease[5]=10;break;
		case KEY_NUM1:pendingKeyRelease[6]=10;break;
		case KEY_NUM2:pendingKeyRelease[7]=10;break;
		case KEY_NUM3:pendingKeyRelease[8]=10;break;
		case KEY_NUM4:pendingKeyRelease[9]=10;break;
		case KEY_NUM5:pendingKeyRelease[10]=10;break;
		case KEY_NUM6:pendingKeyRelease[11]=10;break;
		case KEY_NUM7:pendingKeyRelease[12]=10;break;
		case KEY_NUM8:pendingKeyRelease[13]=10;break;
		case KEY_NUM9:pendingKeyRelease[14]=10;break;
		case KEY_STAR:pendingKeyRelease[16]=10;break;
		case KEY_POUND:pendingKeyRelease[15]=10;break;
		case -7:pendingKeyRelease[17]=10;break;
		case -6:pendingKeyRelease[18]=10;break;
		case -1:pendingKeyRelease[0]=10;break;
		case -3:pendingKeyRelease[1]=10;break;
		case -4:pendingKeyRelease[2]=10;break;
		case -2:pendingKeyRelease[3]=10;break;
		case -5:pendingKeyRelease[4]=10;break;
		}}
	
	
	
	/**
	 * Marks every slot for release, so the next updateKeyStates returns every slot to 10 (idle).
	 */
	public static final void resetKeys() {
		for(int i = 0; i < 22; i++) {
			pendingKeyRelease[i] = 10;}}
	
	/**
	 * Key slots go 20 (pressed) to 30 (held) to 10 (idle). Each record is id, a flag, then key
	 * slots; its status becomes 5 if any slot was just pressed, else 10 if any is held, else 0.
	 */
	public static final void updateKeyStates() {
		for(int i = 0; i < bindingCount; i++) {

			byte[] r = keyBindings[i];
			// With duplicate ids, every such record writes the status of the last one.
			int f = findRecordIndex(r[0]);
			int k;
			boolean pressed = false;
			boolean anyHeld = false;
			for(int j = 2, p = r.length; j < p; ++j) {
				k = r[j];
				if(keyBuffer[k] == 20)										pressed = true;
				else if(keyBuffer[k] == 30) 									anyHeld = true;  
			}
			
		
			if(pressed)
				statusFlags[f]=5;
				else if(anyHeld)
						statusFlags[f]=10;
				else
				statusFlags[f] = 0;
			}
		
		// Runs after the statuses are set, so a press reads as 5 for exactly one update before
		// aging to 30.
		for(int i = 0; i < 22; i++) {
			if(keyBuffer[i] == 20)		keyBuffer[i] = 30;
			// A release noted in pendingKeyRelease (10, or 40) takes effect here, not in keyReleased
			// itself.
			if(pendingKeyRelease[i] == 10||
					pendingKeyRelease[i] == 40) {
				keyBuffer[i] = 10;
				pendingKeyRelease[i] = 0;
			}
		}
	}
	
	
	/**
	 * Scans from the end, so the highest matching index wins; -1 when the id is absent.
	 */
	public static final int findRecordIndex(int id) {
		int result = -1;
		for(int i = bindingCount - 1; i >= 0; --i) {
			if(id == keyBindings[i][0]) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * True on the update a key is pressed; while held, only if the record's flag byte is 15. False
	 * for unknown ids.
	 */
	public static final boolean isActionPressed(int id) {
		int k;
		boolean usable = false;
		if((k = findRecordIndex(id)) >= 0&& !(
				usable = (statusFlags[k] == 5))) {
			byte[] status=keyBindings[k];
			if(statusFlags[k] == 10)
				usable = status[1]==15;
		}
		
		return usable;
	}
	public static final void clearStatus() {
		for(int i = 0, l = statusFlags.length; i < l; ++i) {
			statusFlags[i] = 0;
		}
	}
	/**
	 * Only the last record with this id is described. Slots 17 and 21 share one label, as do 18
	 * and 20; other unlisted slots are skipped. Gives "" when nothing matches.
	 */
	public static final String describeRecord(int id) {
		String	result = null;
		int i = keyBindings.length; 
		while(--i >= 0) {
			byte[] status;
			if((status = keyBindings[i])[0] != id) continue;
			for(int j = 2, l = status.length, key; j < l; ++j) {
				key = status[j];
				int labelIndex = -1;
				// key buffer slot to its label index
				switch(key) {
				case 0:labelIndex = 28;break;
				case 1:labelIndex = 26;break;
				case 2:labelIndex = 27;break;
				case 3:labelIndex = 25;break;
				case 4:labelIndex = 24;break;
				case 5:labelIndex = 		29;break;
				case 6:labelIndex = 		30;break;
				case 7:labelIndex = 		31;break;
				case 8:labelIndex = 		32;break;
				case 9:labelIndex = 		33;break;
				case 10:labelIndex = 		34;break;
				case 11:labelIndex = 		35;break;
				case 12:labelIndex = 		36;break;
				case 13:labelIndex = 		37;break;
				case 14:labelIndex = 		38;break;
				case 15:labelIndex = 39;break;
				case 16:labelIndex = 		40;break;
				case 17:
				case 21:labelIndex = 42;break;
				case 18:
				case 20:labelIndex = 41;break;
				}
				if(labelIndex != -1) {
					if(result == null) result = "";
					else	 result += ", ";
					result += Screen.getString(labelIndex);
				}
				
			}
			break;
		}
		if(result == null)result = "";
		return result;
	}
	
	
	
	public static final Object[] createListState(int width, int	height, int flags, int scrollIcon) {
		Object[] listState					= new Object[3];
		// 0 flags, 1 scroll icon, 2 width, 3 height, 4/5 scroll position, 6/7 scroll speed, 8/9 content size
		int[] data						= new int[10];
		data[0]					= flags;
		// Room for the scroll icon; multiplied before dividing, so with scale 2/2 this takes 6.
		data[2]					= width; if(scrollIcon != 0)
			data[2]					-= 6 * scaleFactor / scaleDivisor;
		data[3]					= height;
		data[1] = scrollIcon;
		Vector	items							= new Vector();
		Vector	itemInfo						= new Vector();
		listState[0]						= data;
		listState[1]						= items;
		listState[2]						= itemInfo;
		return listState;
	}
	
	/**
	 * info holds align flags, width, height, font index, then three values passed to
	 * Screen.drawText; this method fills width and height.
	 */
	public static final void addItem(Object[] state, Object item, int[] info) {
		synchronized(state) {
			int[] data       = (int[]) state[0];
			Vector items     = (Vector) state[1];
			Vector itemInfo  = (Vector) state[2];
			if(item instanceof String) {
				int 
				h = fonts[info[3]].getHeight();
				
				// Bit 1 keeps the string on one line; with bit 4 too, items run side by side, so
				// widths add and height is the tallest.
				if((data[0] & 1) ==1) {
					items.addElement(item);
					itemInfo.addElement(info);
					int w = fonts[info[3]].stringWidth((String) item);
					info[1] = w;
					info[2] = h; 
					if((data[0] & 5) == 5) {
						data[8] += w;
						data[9] = Math.max(data[9], h);
					} 
					else {
						data[8] = Math.max(data[8], w);
						data[9] += h;
					}
					
				}
				else {
				     // Every wrapped line shares the same info array, each counted at the full
				     // list width.
				     String[] lines = Screen.wrapText((String) item, fonts[info[3]],
						 data[2], 0);
					 int w2 = data[2];
					 info[1] = w2;
					 info[2] = h; 
					 for(int i = 0; i < lines.length; ++i) {
							items.addElement(lines[i]);
							itemInfo.addElement(info);
							
							data[9] += h;
						}
					 
					 data[8] = Math.max(data[8], w2);
				}
			}
			if(item instanceof Byte) {
				int w = 0;
				byte spacerHeight = ((Byte) item).byteValue();
				items.addElement(item);
				itemInfo.addElement(info);
				info[1] = w;
				info[2] = spacerHeight;

			}
			if(item instanceof Integer) {
				short iconId = ((Integer) item).shortValue();
				// itemTable has 10 shorts per icon: offset 4 is width, 5 is height.
				short h =  Screen.sprites[iconId*10+5];
				info[1] = Screen.sprites[iconId*10+4];
				info[2] = h;
				data[8] = Math.max(data[8], info[1]);
				data[9]+=h;
			
				items.addElement(item);
				itemInfo.addElement(info);
			}
			if(item instanceof Entity) {
				Entity entity = (Entity) item;
				short id = entity.id;
				String label = entity.name;
				// Row height is the taller of icon and font.
				short h =Screen.sprites[id*10+5];
				int h2 = fonts[info[3]].getHeight();
				if(h2 > h) h = (short) h2;
				int w = Screen.sprites[id*10+4] + fonts[info[3]].stringWidth(label);
				info[1] = w;
				info[2] = h;
				data[8] = Math.max(data[8], w);
				data[9] += h;
				items.addElement(item);
				itemInfo.addElement(info);

			}
			
			
		}
	}
	
	public static final void drawList(Graphics g, Object[] state, int x, int y, int align) {
		synchronized(state) {
			int[] data       = (int[]) state[0];
			// Also keeps the modulo below from dividing by zero.
			if(data[8] == 0 || data[9] == 0) return;
			// When everything fits and no scrolling happens, half the icon margin centres the
			// content.
			if(data[3] >= data[9] && data[1] != 0)  x += 6 * scaleFactor / (scaleDivisor * 2);
			Vector items     = (Vector) state[1];
			Vector itemInfo  = (Vector) state[2];
			if(align != 0) {
				if((align & 1) == 1) {
					x -= data[2] / 2;
				}
				else if((align & 8) == 8) {
					x -= data[2];
				}
				if((align & 2) == 2) {
					y -= data[3] / 2;
				}
				else if((align & 0x20) == 32) {
					y -= data[3];
				}
			}
			// Scroll speed is applied once per draw, and not while paused.
			if(!Screen.session.paused) {
				data[4] += data[6];
				data[5] += data[7];
			}
			// Java's % keeps the dividend's sign, so negative offsets are brought back into
			// 0..size-1.
			if((data[0] & 2) == 2) {
				data[4] %= data[8];
				data[5] %= data[9];
				if(data[4] < 0) data[4] += data[8];
				if(data[5] < 0) data[5] += data[9];
			}
			else if((data[0] & 5) == 5) {
				if(data[8] > data[2]) data[4] %= data[8];
				else {
					data[4] = 0;
					data[6] = 0;
				}
				
			}
			
			
			
			else if((data[0] & 8) == 8) {
				// Bounce mode: speed flips once the offset leaves either end.
				if(data[4] > data[8] - data[2] || data[4] < 0) data[6] *= -1;
				if(data[5] > data[9] - data[3] || data[5] < 0) data[7] *= -1;
			}
			
			else {
				// clamp takes the lower bound second and the upper bound third.
				data[4] = clamp(data[4], 0, data[8] - data[2]);
				if(data[9] > data[3])data[5] = clamp(data[5], 0, data[9] - data[3]);
				else {
					data[5] = 0;
					data[7] = 0;
				}
			} 
			int  cx = g.getClipX();	
			int  cy = g.getClipY();
			int  clipHeight = g.getClipHeight();
			int  clipWidth = g.getClipWidth();
			// visible area: the list's box cut by the current clip; the content keeps its origin
			int  cw =  Math.min(cx - x + clipWidth, data[2]);
			int  ch = Math.min(cy - y + clipHeight, data[3]);
		    int  clipX = Math.max(cx, x);
		    int  clipY = Math.max(cy, y);
		 

			if(x + cw <= clipX || y + ch <= clipY) return;
			
			g.setClip(clipX, clipY, x + cw - clipX, y + ch - clipY);
			
			// Zero horizontal speed means vertical layout; otherwise items are laid out left to
			// right.
			if(data[6] == 0) { 
				int vOffset = data[5];
				int s = vOffset + data[3];
				vOffset = -vOffset;
				
				for(int i = 0; i < items.size(); ++i) {
					
					Object item = items.elementAt(i);
					int[] info = (int[]) itemInfo.elementAt(i);
					
					int start = vOffset + y;
					// Rows entirely above the top are skipped, only advancing the offset.
					if(vOffset + info[2] < 0) {
						vOffset += info[2];
						continue;
					}
					if(item instanceof String) {
						int textX;
						int anchor;
						switch(info[0] & 0xd) {
						case 1:textX = x + cw / 2;anchor = 1;break;
						case 8:textX = x + cw;anchor = 2;break;
						default:textX = x;anchor = 0;break;
						}
						Screen.drawText(g,textX, start, (String) item, info[3], anchor, info[4], info[5], info[6]);
					}
					
					if(item instanceof Integer) {
						short iconSprite = ((Integer) item).shortValue();
						int textX;
						switch(info[0] & 0xd) {
						case 1:textX = x + (cw - info[1]) / 2;break;
						case 8:textX = x + cw - info[1];break;
						default:textX = x;break;
						}
						Screen.drawSprite(g,textX, start, iconSprite, 0);
					}
					
					
					if(item instanceof Entity) {
						Entity entity = (Entity) item;
						short id = entity.id;
						String label = entity.name;
						short iconOffset = (short) ((info[2] - Screen.sprites[id*10+5])/2);
						short labelOffset = (short) ((info[2] - fonts[info[3]].getHeight())/2);
						int textX;
						switch(info[0] & 0xd) {
						case 1:textX = x + (cw - info[1]) / 2;break;
						case 8:textX = x + cw - info[1];break;
						default:textX = x;break;
						}
						Screen.drawSprite(g,textX, start+iconOffset, id, 0);
					
						Screen.drawText(g,
								textX + Screen.sprites[id*10+4],start+labelOffset, 
								label, info[3], 0, 
								info[4], info[5], info[6]);
					}
					
	
					vOffset += info[2];
					
					if(vOffset > s) break;
				}
			}
			else {
				
				int hOffset = data[4];
				int s = hOffset + data[2];
				hOffset =  -hOffset;
				for(int i = 0; i < items.size(); ++i) {
					Object item = items.elementAt(i);
					int[] info = (int[]) itemInfo.elementAt(i);
					int start = hOffset + x;
					if(hOffset + info[1] < 0) {
						hOffset += info[1];
						continue;
					}
					if(item instanceof String) {
						int textY;
						int anchor;
						switch(info[0] & 0x32) {
						case 2:textY = y + ch / 2;anchor = 16;break;
						case 16:textY = y;anchor = 0;break;
						default:textY = y + ch;anchor = 32;break;
						}
						String label = (String) item;
						if(data[6] == 0)label = label + label;
						// Drawing the text twice lets a wrapping marquee show its start again
						// after its end.
						Screen.drawText(g,start, textY, label + label, info[3], anchor, info[4], info[5], info[6]);
					}
					hOffset += info[1];
					if(hOffset > s) break;
				}
			}
			// Icons are drawn outside the list's clip; the caller's clip is restored at the end.
			Screen.resetClip(g);
			if(data[1] != 0) {
				int d = Screen.sprites[data[1]*10+5];
				// Top arrow while scrolled down; frame 1 at the bottom while content remains
				// below.
				if(data[5] > 0)
					Screen.drawSprite(g,x + cw - 1, y, data[1], 0);
				if(data[3] < data[9] - data[5])
					Screen.drawSprite(g,x + cw - 1, y + ch - d, data[1], 1);
			}
			g.setClip(cx, cy, clipWidth, clipHeight);
		}
	}
	
	private static final int clamp(int k, int minValue, int maxValue) {
		if(k < minValue) return minValue;
		if(k > maxValue) return maxValue;
		return k;
	}

	

	public static final void setScrollSpeed(Object[] state, int x, int y) {
		synchronized(state) {
			int[] data  = (int[]) state[0];
			data[6] = x;
			data[7] = y;
		}
	}

	public static final boolean isAtEnd(Object[] state) {
		synchronized(state) {
			int[] data  = (int[]) state[0];
			// Also true for a list with no content.
			return data[3] >= data[9] - data[5];
		}
	}
	
	public final void setItemShown(int index, boolean showing) {
		if(showing) itemData[index * 10 + 5] = 1;
		else							itemData[index * 10 + 5] = 0;
	}
	
	/**
	 * itemData holds 10 shorts per index: 0-3 bounds, 4 align, 5 shown flag, 6-9 these values; 100
	 * shorts give indices 0-9.
	 */
	public final void setItemExtra(int index, int a, int b, int c, int d) {
		itemData[index * 10 + 6] = (short) a;
		itemData[index * 10 + 7] = (short) b;
		itemData[index * 10 + 8] = (short) c;
		itemData[index * 10 + 9] = (short) d;
	}
	
	public final void setItemBounds(int index, int x, int y, int w, int h, int align) {
		itemData[index * 10 + 0] = (short) x;
		itemData[index * 10 + 1] = (short) y;
		itemData[index * 10 + 2] = (short) w;
		itemData[index * 10 + 3] = (short) h;
		itemData[index * 10 + 4] = (short) align;
		setItemShown(index, true);
	}
	
	
	/**
	 * Three shorts per slot, so 30 give slots 0-9; the third is always reset to 0.
	 */
	public final void setItemScroll(int slot, int scrollSpeedX, int scrollSpeedY) {
		itemScroll[slot * 3 + 0] = (short) scrollSpeedX;
		itemScroll[slot * 3 + 1] = (short) scrollSpeedY;
		
		itemScroll[slot * 3 + 2] = 0;
	}
	
	public final void drawText(String label, int index, int type, Graphics g, int x, int y, int align) {
		// Drawn only while the shown flag is set.
		if(itemData[index * 10 + 5] == 1) {
			String[] textLines;
			// wrap to the item's width when its align flags ask for it
			if(
					(itemData[index * 10 + 4] & 0x20) == 32
			) {
				textLines =
						Screen.wrapText(label, fonts[type], itemData[index * 10 + 2], 0);
			}
			else {
				// Reuses the one-element labels array, overwriting it on each call.
				textLines = labels;
				textLines[0] = label;
			}

			
			drawText(textLines, index, type, g, x, y, align);
		}

		
	}


    // Flags of an item: 1 left, 2 right, 4 centred, 8 vertically centred,
    // 16 scrolling text, 64 scrolling kept inside the box.
    public final void drawText(String[] lines, int item, int fontIndex, Graphics graphics, int textStyle, int textColor, int textEdgeColor) {
        // Per item, itemData holds ten shorts: 0 x, 1 y, 2 width, 3 height, 4 flags, 5 shown when
        // 1. Nothing is drawn unless column 5 is 1.
        if(itemData[item * 10 + 5] == 1) {
            short flags = itemData[item * 10 + 4];
            short boxX = itemData[item * 10 + 0];
            int boxY = itemData[item * 10 + 1];
            short boxWidth = itemData[item * 10 + 2];
            short boxHeight = itemData[item * 10 + 3];
            int lineHeight = Screen.fontHeight(fontIndex);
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
            // itemScroll holds three shorts per item: 0 horizontal speed, 1 vertical speed, 2 current
            // scroll offset. A nonzero horizontal speed makes the offset apply to x, otherwise to
            // y.
            boolean horizontal = itemScroll[item * 3 + 0] != 0;
            short speedX = itemScroll[item * 3 + 0];
            short speedY = itemScroll[item * 3 + 1];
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
                    if((offset = itemScroll[item * 3 + 2]) < 0) {
                        offset = -offset;
                    }

                    if(firstWidth > boxWidth) {
                        overflow = true;
                        // The repeated copy starts 20 pixels after the first one ends. A 150-pixel
                        // line puts it 170 pixels to the right.
                        wrapGap = firstWidth + 20;
                    } else if(speedY == 0) {
                        itemScroll[item * 3 + 2] = 0;
                    }
                    if(speedY > 0) {
                        overflow = true;
                        if(textHeight <= offset) {
                            // Once the offset has covered the whole text height, it restarts at
                            // the box height.
                            itemScroll[item * 3 + 2] = boxHeight;
                        }
                    } else {
                        if(speedX == 0) {
                            itemScroll[item * 3 + 2] = 0;
                        }

                        if(offset >= loopLength) {
                            itemScroll[item * 3 + 2] = 0;
                        }
                    }
                }
            } else if(scrolling) {
                if(firstWidth > boxWidth) {
                    overflow = true;
                } else if(speedY == 0) {
                    itemScroll[item * 3 + 2] = 0;
                }

                if(textHeight > boxHeight) {
                    overflow = true;
                } else if(speedX == 0) {
                    itemScroll[item * 3 + 2] = 0;
                }
            }

            if(clamped && overflow) {
                short offset = itemScroll[item * 3 + 2];
                // The offset is kept between boxHeight - textHeight and 0. A 50-pixel box with 80
                // pixels of text allows offsets from -30 to 0.
                int minOffset = boxHeight - textHeight;
                // scrollLimitHit records which limit was hit this frame: 0 neither, 1 the lower bound,
                // 2 the upper bound.
                this.scrollLimitHit[item * 1 + 0] = 0;
                if(offset < minOffset) {
                    itemScroll[item * 3 + 2] = (short)minOffset;
                    this.scrollLimitHit[item * 1 + 0] = 1;
                }
                if(offset > 0) {
                    itemScroll[item * 3 + 2] = 0;
                    this.scrollLimitHit[item * 1 + 0] = 2;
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
                    if((speedX = itemScroll[item * 3 + 0]) != 0) {
                        x += itemScroll[item * 3 + 2];
                        // When the repeated copy reaches the box's left edge, it occupies the spot
                        // where the first copy started. Resetting the offset to 0 then makes the
                        // loop seamless.
                        if(lineWidth > boxWidth && x + wrapGap <= itemData[item * 10 + 0] && wrapGap != -1) {
                            itemScroll[item * 3 + 2] = 0;
                        }
                    }
                } else {
                    y += itemScroll[item * 3 + 2];
                }

                Screen.drawText(graphics, x, y + line * lineHeight, text[line], fontIndex, 0, textStyle, textColor, textEdgeColor);

                if(wrapGap > 0) {
                    Screen.drawText(graphics, x + wrapGap, y + line * lineHeight, text[line], fontIndex, 0, textStyle, textColor, textEdgeColor);
                }
            }

            if(overflow) {
                fonts[fontIndex].stringWidth(text[0]);
                if(!clamped) {
                    if(speedX != 0) {
                        // Horizontal speed takes precedence. The vertical speed is only added when
                        // the horizontal one is 0.
                        itemScroll[item * 3 + 2] += speedX;
                        return;
                    }
                    itemScroll[item * 3 + 2] += speedY;
                }
            }
        }
    }
    public final void initThieves() {
        thieves = new short[10][11];
    }
    public final void resetThieves() {
        if(currentLevel != 31) {
            // These two values bound the random speed that thieves are given below. Level 31 uses
            // a single fixed 150.
            thiefMinSpeed = 100;
            thiefMaxSpeed = 300;
        } else {
            thiefMinSpeed = 150;
            thiefMaxSpeed = 150;
        }

        short thief = 0;

        while(thief < thiefCount) {
            // Each of the first thiefCount slots starts in state 1 with a random timer. When that
            // timer runs out, updateThieves frees the slot and calls spawnThief.
            thieves[thief][7] = 1;
            thieves[thief][8] = (short)Screen.random(thiefDelayMin, thiefDelayMax);
            ++thief;
        }

    }

    public static final void knockThievesNear(int x, short range) {
        short thief = 0;

        while(thief < thiefCount) {
            int dx;
            // Shortest signed distance on a world that wraps at worldWidth. With width 1000, x 950
            // and thief at 50, 900 becomes -100.
            if((dx = x - thieves[thief][0]) > worldWidth / 2) {
                dx -= worldWidth;
            }

            if(dx < -worldWidth / 2) {
                dx += worldWidth;
            }

            // Only slots in state 3 or higher can be knocked. Free slots (0) and slots counting
            // down (1, 2) are passed over.
            if((dx < range) && (dx > -range) && (thieves[thief][7] != 2) &&
                    (thieves[thief][7] != 1) && (thieves[thief][7] != 0)) {
                thieves[thief][7] = 2;
                thieves[thief][8] = 200;
                thieves[thief][3] -= 200;
                // A knocked thief reverses its horizontal speed, gets a 200 upward kick and enters
                // phase 3. There updateThieves applies drag and gravity.
                thieves[thief][2] *= -1;
                thieves[thief][9] = 3;
                // Bits 4 to 6 of bonusFlags must read exactly 100. The award fires once, when the
                // hit count equals the threshold exactly.
                if((bonusFlags & 112) == 64) {
                    ++bonusHits;
                    if(bonusHits == bonusThreshold) {
                        score += bonusValue;
                        flashTimer = 30;
                        setReaction((short)7);
                        lastBonus = bonusValue;
                    }
                }

                if(stageId == 18) {
                    stepCount = 1;
                }
            }

            ++thief;
        }

    }

    public final void spawnThief() {
        short thief;
        // The scan stops at the last slot, so the index stays in range. The check below is still
        // needed because that last slot may be busy too.
        for(thief = 0; (thieves[thief][7] != 0) && (thief < thiefCount - 1); ++thief) {
            ;
        }

        if(thieves[thief][7] == 0) {
            thieves[thief][0] = (short)Screen.random(worldWidth);
            thieves[thief][1] = 0;
            thieves[thief][2] = 200;
            thieves[thief][3] = 100;
            thieves[thief][6] = thiefAggressionStart;
            thieves[thief][9] = 0;
            thieves[thief][7] = 3;
            thieves[thief][10] = 0;
            thieves[thief][8] = 50;
        }
    }

    public final void updateThieves() {
        short thief = 0;

        while(thief < thiefCount) {
            // thieves columns: 0 x, 1 y, 2 and 3 speed in hundredths per frame, 4 and 5 the
            // carried fractions, 6 a value, 7 state, 8 timer, 9 phase, 10 what is carried.
            if(thieves[thief][7] != 0) {
                --thieves[thief][8];
                thieves[thief][6] += thiefAggressionRate;
                // The value grows by thiefAggressionRate every frame and is capped at thiefAggressionMax.
                if(thieves[thief][6] > thiefAggressionMax) {
                    thieves[thief][6] = thiefAggressionMax;
                }

                // With the default 2/2 scale, a speed of 250 adds 250 hundredths. The loops below
                // then move x by 2 pixels and keep 50.
                thieves[thief][4] += thieves[thief][2] * scaleFactor / scaleDivisor;
                thieves[thief][5] += thieves[thief][3] * scaleFactor / scaleDivisor;

                while(thieves[thief][4] >= 100) {
                    thieves[thief][4] -= 100;
                    ++thieves[thief][0];
                }

                while(thieves[thief][4] <= -100) {
                    thieves[thief][4] += 100;
                    --thieves[thief][0];
                }

                while(thieves[thief][5] >= 100) {
                    thieves[thief][5] -= 100;
                    ++thieves[thief][1];
                }

                while(thieves[thief][5] <= -100) {
                    thieves[thief][5] += 100;
                    --thieves[thief][1];
                }

                // Adding worldWidth first keeps the % result non-negative for any x down to
                // -worldWidth.
                thieves[thief][0] = (short)((thieves[thief][0] + worldWidth) % worldWidth);

                // In phase 0, vertical movement is stopped at cruiseY from either side.
                if(thieves[thief][9] == 0 && thieves[thief][3] > 0 && thieves[thief][1] > cruiseY) {
                    thieves[thief][1] = cruiseY;
                }

                if(thieves[thief][9] == 0 && thieves[thief][3] < 0 && thieves[thief][1] < cruiseY) {
                    thieves[thief][1] = cruiseY;
                }

                if(thieves[thief][9] == 3 && thieves[thief][7] > 1) {
                    // In phase 3, horizontal speed loses 13% per frame and 35 is added to the
                    // vertical speed each frame.
                    thieves[thief][2] = (short)(thieves[thief][2] * 87 / 100);
                    thieves[thief][3] += 35;
                    if(thieves[thief][1] > nearY) {
                        thieves[thief][8] = 0;
                        addExplosion(thieves[thief][0]);
                        if(thieves[thief][10] > 0 && thieves[thief][10] < 64) {
                            spawnUnit(thieves[thief][10], thieves[thief][0]);
                        }
                    }
                }

                if(thieves[thief][9] == 0 && thieves[thief][7] == 5) {
                    for(short enemy = 0; enemy < enemyCount; ++enemy) {
                        if(enemies[enemy][8] == 7 && enemies[enemy][4] != 0 && enemies[enemy][1] <= 0) {
                            int dx;
                            if((dx = enemies[enemy][0] - thieves[thief][0]) > worldWidth / 2) {
                                dx -= worldWidth;
                            }

                            if(dx < -worldWidth / 2) {
                                dx += worldWidth;
                            }

                            // A dive starts when a matching enemy is between creatureDiveDistance - 5 and
                            // creatureDiveDistance + 5 away on either side. Setting enemy to enemyCount ends
                            // the scan at the first match.
                            if(dx > creatureDiveDistance - 5 && dx < creatureDiveDistance + 5) {
                                thieves[thief][9] = 1;
                                thieves[thief][2] = thiefMaxSpeed;
                                thieves[thief][3] = thiefMaxSpeed;
                                enemy = enemyCount;
                            }

                            if(dx > -(creatureDiveDistance + 5) && dx < -(creatureDiveDistance - 5)) {
                                thieves[thief][9] = 1;
                                thieves[thief][2] = (short)(-thiefMaxSpeed);
                                thieves[thief][3] = thiefMaxSpeed;
                                enemy = enemyCount;
                            }
                        }
                    }
                }

                if(thieves[thief][9] == 0 && thieves[thief][7] == 6) {
                    int dx;
                    if((dx = playerX + (playerOffset + 5) * scaleFactor / scaleDivisor - thieves[thief][0]) > worldWidth / 2) {
                        dx -= worldWidth;
                    }

                    if(dx < -worldWidth / 2) {
                        dx += worldWidth;
                    }

                    if(dx > diveDistance - 5 && dx < diveDistance + 5) {
                        thieves[thief][9] = 1;
                        thieves[thief][2] = (short)(thiefMaxSpeed * 2);
                        thieves[thief][3] = (short)(thiefMaxSpeed * 2);
                    }

                    if(dx > -(diveDistance + 5) && dx < -(diveDistance - 5)) {
                        thieves[thief][9] = 1;
                        thieves[thief][2] = (short)(-thiefMaxSpeed * 2);
                        thieves[thief][3] = (short)(thiefMaxSpeed * 2);
                    }
                }

                // On reaching the dive depth, the thief takes column 4 of the first enemy within
                // 10 pixels and clears it on the enemy. It turns back to phase 2 whether or not it
                // took anything.
                if(thieves[thief][9] == 1 && thieves[thief][7] == 5 && thieves[thief][1] >= fieldY - Screen.sprites[685]) {
                    for(short enemy = 0; enemy < enemyCount; ++enemy) {
                        int dx;
                        if(enemies[enemy][8] == 7 && enemies[enemy][1] <= 0 &&
                                enemies[enemy][4] != 0 &&
                                (dx = enemies[enemy][0] - thieves[thief][0]) < 10 && dx > -10) {
                            ++pendingSpawns;
                            thieves[thief][10] = enemies[enemy][4];
                            enemies[enemy][4] = 0;
                            setReaction((short)5);
                            enemy = enemyCount;
                        }
                    }

                    thieves[thief][9] = 2;
                    thieves[thief][3] *= -1;
                    addExplosion(thieves[thief][0]);
                }

                if(thieves[thief][9] == 1 && thieves[thief][7] == 6 && thieves[thief][1] >= diveDistance + cruiseY) {
                    int dx;
                    if((dx = playerX + vehicleWidth / 2 - thieves[thief][0]) < vehicleWidth / 2 && dx > -vehicleWidth / 2) {
                        // The higher the value, the more likely it beats a threshold drawn from
                        // 7500 upward, so the second store is used.
                        short threshold = (short)(Screen.random(3500) + 7500);
                        if(thieves[thief][6] < threshold) {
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
                                --caughtCount;
                                thieves[thief][10] = (short)((start + step) % 12 + 1);
                                setReaction((short)5);
                            }
                        } else {
                            short start = (short)Screen.random(9);
                            short step;

                            // Same circular scan over ammo entries 1 to 9. A carried value
                            // of 64 marks an item taken here.
                            for(step = 0; (ammo[(start + step) % 9 + 1] == 0) && step < 9; ++step) {
                                ;
                            }

                            if(ammo[(start + step) % 9 + 1] > 0) {
                                --ammo[(start + step) % 9 + 1];
                                thieves[thief][10] = 64;
                                setReaction((short)5);
                            }
                        }
                    }

                    thieves[thief][9] = 2;
                    // Turning back halves both speeds and reverses the vertical one. A vertical
                    // speed of 600 becomes -300.
                    thieves[thief][3] /= -2;
                    thieves[thief][2] /= 2;
                }

                if(thieves[thief][9] == 2 && thieves[thief][1] <= cruiseY) {
                    thieves[thief][9] = 0;
                    thieves[thief][3] = 0;
                    // Zeroing the timer makes the block below choose a new behaviour on this same
                    // pass.
                    thieves[thief][8] = 0;
                    thieves[thief][10] = 0;
                }
            }

            if(thieves[thief][8] <= 0 && thieves[thief][7] != 0) {
                if(thieves[thief][7] == 1) {
                    thieves[thief][7] = 0;
                    spawnThief();
                } else if(thieves[thief][7] == 2) {
                    thieves[thief][7] = 1;
                    thieves[thief][8] = (short)Screen.random(thiefDelayMin, thiefDelayMax);
                } else if(thieves[thief][9] == 0) {
                    if(thieves[thief][6] < 2500) {
                        thieves[thief][7] = 3;
                    }

                    if(thieves[thief][6] >= 2500 && thieves[thief][6] < 7500) {
                        short threshold = (short)(Screen.random(5000) + 2500);
                        if(thieves[thief][6] > threshold) {
                            thieves[thief][7] = 5;
                        } else {
                            thieves[thief][7] = 3;
                        }
                    }

                    if(thieves[thief][6] >= 7500) {
                        short threshold = (short)(Screen.random(2500) + 7500);
                        if(thieves[thief][6] > threshold) {
                            thieves[thief][7] = 6;
                        } else {
                            thieves[thief][7] = 5;
                        }
                    }

                    if(thieves[thief][7] == 5) {
                        // 99999 means no enemy qualified. The speed sign is then taken from the
                        // player's side instead, and the thief drops back to state 3 with a timer
                        // of 20 plus random(20).
                        int nearest = 99999;
                        int side = 0;

                        for(short enemy = 0; enemy < enemyCount; ++enemy) {
                            if(enemies[enemy][8] == 7 && enemies[enemy][1] <= 0) {
                                int dx;
                                if((dx = enemies[enemy][0] - thieves[thief][0]) > worldWidth / 2) {
                                    dx -= worldWidth;
                                }

                                if(dx < -worldWidth / 2) {
                                    dx += worldWidth;
                                }

                                if(dx >= 0 && dx < nearest) {
                                    nearest = dx;
                                    side = 1;
                                }

                                if(dx < 0 && -dx < nearest) {
                                    nearest = -dx;
                                    side = -1;
                                }
                            }
                        }

                        if(nearest == 99999) {
                            int dx;
                            if((dx = playerX - thieves[thief][0]) > worldWidth / 2) {
                                dx -= worldWidth;
                            }

                            if(dx < -worldWidth / 2) {
                                dx += worldWidth;
                            }

                            // Higher value adds speed. A value of 9000 adds 90 to the random base.
                            thieves[thief][2] = (short)(Screen.random(thiefMinSpeed, thiefMaxSpeed) + thieves[thief][6] / 100);
                            if(dx < 0) {
                                thieves[thief][2] *= -1;
                            }

                            thieves[thief][3] = 0;
                            thieves[thief][9] = 0;
                            thieves[thief][8] = (short)(20 + Screen.random(20));
                            thieves[thief][7] = 3;
                        } else {
                            thieves[thief][2] = (short)(Screen.random(thiefMinSpeed, thiefMaxSpeed) + thieves[thief][6] / 100);
                            thieves[thief][2] *= side;
                            thieves[thief][3] = 0;
                            thieves[thief][9] = 0;
                            thieves[thief][8] = 200;
                        }
                    } else if(thieves[thief][7] == 3) {
                        thieves[thief][2] = (short)(Screen.random(thiefMinSpeed, thiefMaxSpeed) + thieves[thief][6] / 100);
                        if(Screen.random(2) == 0) {
                            thieves[thief][2] *= -1;
                        }

                        thieves[thief][3] = 0;
                        thieves[thief][9] = 0;
                        // Higher value shortens the wander timer. A value of 9000 gives 100 - 45 =
                        // 55 frames.
                        thieves[thief][8] = (short)(100 - thieves[thief][6] / 200);
                    } else if(thieves[thief][7] == 6) {
                        int dx;
                        if((dx = playerX + playerOffset * scaleFactor / scaleDivisor - thieves[thief][0]) > worldWidth / 2) {
                            dx -= worldWidth;
                        }

                        if(dx < -worldWidth / 2) {
                            dx += worldWidth;
                        }

                        thieves[thief][2] = (short)(Screen.random(thiefMinSpeed, thiefMaxSpeed) + thieves[thief][6] / 100);
                        if(dx < 0) {
                            thieves[thief][2] *= -1;
                        }

                        thieves[thief][3] = 0;
                        thieves[thief][9] = 0;
                        thieves[thief][8] = 200;
                    }
                }
            }

            ++thief;
        }
    }
    public final void initClouds() {
        clouds = new short[100][5];
    }
    public final void moveClouds() {
        short obj = 0;

        while(obj < objCount) {
            // clouds columns: 0 x, 1 x fraction in hundredths, 2 y, 3 speed, 4 kind 0 to 2.
            // x wraps at columnsParallax, in the same way thieves wrap at worldWidth.
            clouds[obj][1] += clouds[obj][3] * scaleFactor / scaleDivisor;

            while(clouds[obj][1] >= 100) {
                clouds[obj][1] -= 100;
                ++clouds[obj][0];
            }

            while(clouds[obj][1] <= -100) {
                clouds[obj][1] += 100;
                --clouds[obj][0];
            }

            clouds[obj][0] = (short)((clouds[obj][0] + columnsParallax) % columnsParallax);
            ++obj;
        }
    }
    public final void scatterClouds() {
        short obj = 0;

        while(obj < objCount) {
            clouds[obj][0] = (short)Screen.random(columnsParallax);
            clouds[obj][4] = (short)Screen.random(3);
            // The kind's layout entry is subtracted, so y can sit above skyTopY. That makes the
            // speed factor below exceed 1.
            clouds[obj][2] = (short)(Screen.random(cloudBandHeight) + skyTopY - Screen.sprites[(55 + clouds[obj][4]) * 10 + 5]);
            // lower rows move slower
            int speed = (Screen.random(wind / 4) + wind) *
                       (cloudBandHeight - (clouds[obj][2] - skyTopY)) / cloudBandHeight;
            clouds[obj][3] = (short)speed;
            ++obj;
        }

    }

    public final void resetCloudSpeeds() {
        short obj = 0;

        while(obj < objCount) {
            int speed;
            // The same formula as in scatterClouds. Positions and rows are kept and only
            // the speed is redrawn. cloudBandHeight must not be 0.
            speed = (Screen.random(wind / 4) + wind) *
                    (cloudBandHeight - (clouds[obj][2] - skyTopY)) / cloudBandHeight;
            clouds[obj][3] = (short)speed;
            ++obj;
        }

    }
    public static final void initEnemies() {
        enemies = new short[100][11];
        pickups = new short[20][4];
    }

    public static final void initEnemyTemplates() {
        // Row 0 is never reached by the steal scan in updateThieves, which uses rows 1 to 12.
        enemyTemplates = new short[13][15];
        initUnitTypes();
    }

    /**
     * With both scale values at 2, the speed scale is 1.
     */
    public static short[][] enemyTemplates;
    public static short[][] pickups;
    public static short creatureDiveDistance;
    public static boolean playAfterTutorial;
    public static boolean flagDone;
    public static short stepCount;
    public static short pageIndex = 0;
    public static short bonusFlags;
    public static short bonusThreshold;
    public static short bonusHits;
    public static short lastBonus;
    public static short pendingSpawns = 0;
    public static short thiefAggressionStart = 1000;
    public static short thiefAggressionMax = 9000;
    public static short thiefMinSpeed = 100;
    public static short thiefMaxSpeed = 300;
    public static short thiefAggressionRate = 2;
    public static short thiefDelayMin = 100;
    public static short thiefDelayMax = 100;
    public static int panelWidth;
    public static short caughtCount = 0;
    public static short diveDistance;
    public static short cruiseY;
 


	public static short topRange;
	public static short modeFlags;
	
	
	public static short waveStartEnemies = 50; // Entity management
	/**
	 * Columns: 0 x, 1 y, 2/3 sub-pixel x/y, 4 type (0 = free slot), 5/6 velocity, 7 frame/turn
	 * counter, 8 state (3 wander, 4 chase, 5 item, 6 friction, 7 airborne), 9 plan timer.
	 */
	/**
	 * Besides the columns set in initUnitTypes: 10 is the rolled score value, 12 the taken count
	 * per wave, and 13/14 the Y1/Y2 bounds in pixels.
	 */
	/**
	 * Columns: 0 x, 1 y, 3 timer in 25..100, also used as a divisor.
	 */
	
	public static int bonusTime;
	public static short extraSpawnInterval = 25, unitSpawnInterval = 50;
	public static short extraSpawnTimer = 0, nextSpawnTimer = 0;
	public static short powerMax = 100; // Максимум до убийства в одной волне
	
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
			short itemY = (short) (Screen.random(fieldHeight) - 8
					* scaleFactor / scaleDivisor);
			// spread evenly across the world width
			short itemX = (short) (Screen.random((worldWidth / count))
					+ (worldWidth / count * i)); 
			// itemDestX
			pickups[i][0] = itemX;
			// itemDestY
			pickups[i][1] = itemY;
			pickups[i][2] = 1;
			// timer
			pickups[i][3] = (short) Screen.random(25, 100);
		}
	}
	
	public static final void rollEnemyValues() {
		for (int i = 0; i < 12; i++) {
			enemyTemplates[i][10] = (short) Screen.random(enemyTemplates[i][8],
					enemyTemplates[i][9]);		
		}
	}

	public static final void updateUnitBounds() {
		for (int i = 0; i < 12; i++) {
			// Resets the per-type taken counter for the new wave.
			enemyTemplates[i][12] = 0;
			// Y1 and Y2 are percentages of the field height minus 8 scaled pixels. fieldHeight 208
			// at 2/2 gives 200, so type 2 (40..100) gets 80..200.
			short usableHeight = (short) (fieldHeight - 8 * scaleFactor / scaleDivisor);
			// Y2
			enemyTemplates[i][14] = (short) (usableHeight * enemyTemplates[i][5] / 100); 
			// Y1
			enemyTemplates[i][13] = (short) (usableHeight * enemyTemplates[i][4] / 100); 
		}
	}

	public static final void startWave() {
		updateUnitBounds();
		// worldWidth 1000 with scaleFactor equal to scaleDivisor gives 5 items. The count is at
		// least 1 and capped at 19.
		pickupCount = (byte) (worldWidth * scaleDivisor / scaleFactor / 250 + 1);
		if (pickupCount >= 20) {
			pickupCount = 20 - 1; // itemCount
		}
		initPickups(pickupCount); // amount
		for (short spawnIndex = 0; spawnIndex < waveStartEnemies; spawnIndex++) {
			spawnEnemy(false);
		}
		extraSpawnTimer = extraSpawnInterval;
		nextSpawnTimer = unitSpawnInterval;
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
				short chaseRoll = (short) Screen.random(enemyTemplates[enemies[unit][4]][1]); //1weight
				short itemRoll = (short) Screen.random(enemyTemplates[enemies[unit][4]][2]); //2weight
				short wanderRoll = (short) Screen.random(enemyTemplates[enemies[unit][4]][3]); //3weight
				if (chaseRoll >= itemRoll && chaseRoll >= wanderRoll || needSteer != 0/*погоня*/) {
					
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
									dist = (short) (dist + (enemies[unit][1] - enemies[k][1]));
								} else {
									dist = (short) (dist + (enemies[k][1] - enemies[unit][1]));
								}
								if (dist < nearestEnemyDist && dist > 10) {
									nearestEnemyDist = dist;
									nearestEnemyIndex = k;
								}
							} else {
								short dist = (short) (enemies[k][0] - enemies[unit][0]);
								if (enemies[unit][1] > enemies[k][1]) {
									dist = (short) (dist + (enemies[unit][1] - enemies[k][1]));
								} else {
									dist = (short) (dist + (enemies[k][1] - enemies[unit][1]));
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
						enemies[unit][9] = (short) ((100 - wanderRoll) * 1);
					}
				} else {
					if (itemRoll >= chaseRoll && itemRoll >= wanderRoll) {
						// pick an item at least 100 away and head for it
						short itemDistX = 0;
						short itemIndex = 0;
						// Draws random items until one is at least 100 pixels away horizontally.
						// This needs pickupCount above 0 and such an item to exist.
						while (itemDistX < 100) {
							itemIndex = (short) Screen.random(pickupCount/* itemCount */);
							if (enemies[unit][0] > pickups[itemIndex][0]/*itemDestX*/) {
								itemDistX = (short) (
										enemies[unit][0] - pickups[itemIndex][0]//itemDestX
								);
							} else {
								itemDistX = (short) (
										pickups[itemIndex][0] - enemies[unit][0]//itemDestX
								);
							}
						}
						
						short itemDx = (short) (pickups[itemIndex][0]//itemDestX
								- enemies[unit][0]
								); // dx
						
						short paceY = (short) ((pickups[itemIndex][1] /*itemDestY*/
								- enemies[unit][1])
								* 25 / pickups[itemIndex][3]//timer
								); // dy
						
						// take the shorter way around the wrapping world
						if (itemDx > worldWidth / 2) {
						itemDx -= worldWidth;
						}
						if (itemDx < -worldWidth / 2) {
						itemDx += worldWidth;
						}
						
						// dx and dy are scaled by 25/timer, where timer is 25..100. dx 200 with
						// timer 50 gives 100.
						short paceX = (short) (itemDx * 25 / pickups[itemIndex][3]//timer
								); // dx25
						// moveDiv brings dx25 within the column 7 cap. With cap 100, 250 gives
						// 250/100+1 = 3, so 83, and -250 gives (-2-1)*-1 = 3.
						short moveDiv = 1;
						if (paceX/*dx25*/> enemyTemplates[enemies[unit][4]][7]) {//max jV2
							moveDiv = (short) (paceX/*dx25*/
									/ enemyTemplates[enemies[unit][4]][7] + 1);//max jV2
						}
						if (paceX/*dx25*/< -enemyTemplates[enemies[unit][4]][7]) {//-max jV2
							moveDiv = (short) ((paceX/*dx25*/
									/ enemyTemplates[enemies[unit][4]][7] - 1) * -1);//max jV2
						}
						short moveHorizontal = (short) (paceX
								/*dx25*/ / moveDiv);
						short moveVertical = (short) (paceY/*dy*/ / moveDiv);
						short weightMoves = (short) (wanderRoll / moveDiv);
						// A second pass caps the vertical speed the same way. All three values are
						// divided again so the heading is kept.
						short moveDivY = 1;
						if (moveVertical > enemyTemplates[enemies[unit][4]][7]) {//max jV2
							moveDivY = (short) (moveVertical
									/ enemyTemplates[enemies[unit][4]][7] + 1);//max jV2
						}
						if (moveVertical < -enemyTemplates[enemies[unit][4]][7]) {//-max jV2
							moveDivY = (short) ((moveVertical
									/ enemyTemplates[enemies[unit][4]][7] - 1) * -1);//max jV2
						}
						short finalVelX = (short) (moveHorizontal
								/ moveDivY);
						short finalVelY = (short) (moveVertical
								/ moveDivY);
						short finalWeight = (short) (weightMoves
								/ moveDivY);
						if (finalVelX > 0 && enemies[unit][5] < 0/*velocity*/
								|| finalVelX < 0
										&& enemies[unit][5] > 0/*velocity*/) {
							enemies[unit][7] = 4; // turn around
						}
						enemies[unit][5] = finalVelX;//velocity
						enemies[unit][6] = finalVelY;//velocity
						// Larger divisors shrink weightMoves2, so a unit sent far away keeps its
						// course longer.
						enemies[unit][9] = (short) ((100 - finalWeight) * 1);//timer
						enemies[unit][8] = 5/* state */;
					} else {
						// двигается случайно
						short randVelX = (short) (Screen.random(100) + 50);
						if (Screen.random(2) == 0) {
							randVelX *= -1;
						}
						short randVelY = (short) Screen.random(75);
						if (Screen.random(2) == 0) {
							randVelY *= -1;
						}

						if (randVelX > 0 && enemies[unit][5] < 0 || randVelX < 0
								&& enemies[unit][5] > 0) {
							enemies[unit][7] = 4; // turn around
						}
						enemies[unit][5] = randVelX;
						enemies[unit][6] = randVelY;
						enemies[unit][9] = (short) ((100 - wanderRoll) * 1);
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
					// Screen.sprites for their type.
					if (enemies[j][8]/* state */!= 7) {
						enemies[j][6] *= -1;
					} else if (enemies[j][1]/* y */<= -Screen.sprites[(103 +
								(enemies[j][4]/* type */- 1)
								) * 10 + 
		5] / 2) {
							
						// Within 2 pixels of that edge the unit is snapped onto it. It is kicked
						// back down only near the player and only while caughtCount is below
						// powerMax.
						if (enemies[j][1]/* y */+ 2 >= -Screen.sprites[(103 +
								(enemies[j][4]/* type */- 1)
								) * 10 + 
				5] / 2) {
							enemies[j][1]/* y */= (short)(
							-Screen.sprites[(103 +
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
							     && caughtCount < powerMax
							   ) {
							
								// The division runs before the multiplication, so the kick is a
								// multiple of 100. topRange + foreHeight = 23 gives -4, then -400.
								enemies[j][6] = (short) (100 * 
								((
										-topRange
										-foreHeight 
										)/5));
								// This moves the unit past the 2-pixel snap band, so the next tick
								// does not clamp and kick it again.
								enemies[j][1]/* y */-= 3;
							}
						}
						
						else if (enemies[j][1]/* y */< -(
									topRange
									+ foreHeight)
							) {
							// unit passed the top edge
							enemyTemplates[enemies[j][4]/*type*/][12]++;
							score += enemyTemplates[enemies[j][4]/*type*/][10];
							
							if (stageId >= 10 
									&& stageId <= 12) {
								stepCount++;
							}	
							
							setReaction((short) 4);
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
									setReaction((short) 7);
									lastBonus = bonusValue;
								}
							}
							
							if ((bonusFlags & 0x70) == 0x10 
									&& enemies[j][4] == (bonusFlags & 0xF)) {
								score += bonusValue;
								flashTimer = 30;
								setReaction((short) 7);
								lastBonus = bonusValue;
							}
							
							caughtCount++;
							pendingSpawns++;
							enemies[j][4] = 0;

							// Levels other than 31, 32 and 33 (target mode, which never ends)
							// only start the 50-tick countdown, kept below timeLeft. Level 32
							// advances to the next stage right here.
							if (caughtCount >= powerMax) {
								if (currentLevel != 31 && currentLevel != 33) {
									if (currentLevel != 32 && endCountdown == 0) {
										endCountdown = 50;
										endReason = 1;
										if (endCountdown >= timeLeft) {
											endCountdown = (short) (timeLeft - 1);
										}
									} else if (currentLevel == 32) {
										endCountdown = 0;
										endReason = 0;
										endTimer = 0;
										inputLocked = false;
										spawnLocked = false;
										fireLocked = false;
										moveLocked = false;
										caughtCount = 0;
										timeBonus = 0;
										// time bonus for the finished stage
										if (streak < 10) {
											timeBonus += 600 - (streak * 50);
										} else {
											timeBonus += 150;
										}
										if (streak == 0) {
											timeBonus += 150;
										}
										if (streak == 1) {
											timeBonus += 100;
										}
										if (streak == 2) {
											timeBonus += 50;
										}
										timeLeft += timeBonus;
										if (timeLeft > levelTimeLimit) {
											timeLeft = levelTimeLimit;
										}									
										
										// Starting from 70 this grows by 4 up to 98, so enemies
										// needs at least 98 rows.
										if (enemyCount < 96 && streak > 2) {
											enemyCount = (short) (enemyCount + 4);
										}
										
										if (extraSpawnInterval > 0) {
											--extraSpawnInterval;
										}
										
										if (thiefDelayMin > 0) {
											--thiefDelayMin;
										}
										if (thiefDelayMax > 0) {
											--thiefDelayMax;
										}
										
										if (streak % 2 == 0) {
											if (thiefCount < 10) {
												++thiefCount;
												// The new thief slot starts counting down as
												// resetThieves starts the first ones.
												thieves[thiefCount - 1][7] = 1;
												thieves[thiefCount - 1][8] = (short) Screen.random(thiefDelayMin, thiefDelayMax);
											}
											++thiefAggressionRate;
										}
										
										// This runs after the decrement above and overrides it
										// when streak is above 2. It uses streak before
										// the increment, so streak 5 gives 10.
										if ( streak > 2 ) {
											if (streak % 3 == 2 ) {
												extraSpawnInterval = (short) (streak * 2);
											} else {
												extraSpawnInterval = 0;
											}
										}

										streak++;
										
										itemBarTimer = 30;
										addWaveStock(streak);
										barFirstItem = currentItem;
										barCursor = 0;
										bannerTimer = 50;
										picksLeft = totalPicks;
										totalPicks = 10;
										if (pickLifetime > 50) {
											pickLifetime -= 10;
										}
										
										Screen.playSound(26);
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
		for (short j = 0; j < pickupCount/* itemCount */; j++) {
			// Item timers are re-rolled once they drop below 25. steerUnit divides by this value,
			// so it must never reach 0.
			pickups[j][3] -= 1;
			if (pickups[j][3] < 25) {
				pickups[j][3] = (short) (Screen.random(25, 100));
			}
		}

		// One unit spawns every unitSpawnInterval ticks. One more spawns every extraSpawnInterval ticks for
		// each pendingSpawns, and every taken unit adds one pendingSpawns.
		if (--nextSpawnTimer <= 0) {
			nextSpawnTimer = unitSpawnInterval;
			spawnEnemy(true);
		}

		if (pendingSpawns > 0) {
			if (--extraSpawnTimer <= 0) {
				extraSpawnTimer = extraSpawnInterval;
				spawnEnemy(true);
				pendingSpawns--;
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
			enemies[j][1]/* y */= (short) (-Screen.sprites[(103 +
					(enemies[j][4]/* type */- 1)
					) * 10 + 
	5] / 2);
			enemies[j][10] = 0;
			enemies[j][5]/* velocityX */= 0;
			enemies[j][6]/* velocityY */= (short) (-20 * scaleFactor / scaleDivisor);
			enemies[j][7] = 0;
		}
	}


  public static long shownAtMs= 0L;
  public static short yOffset;
  public static int camXLast;
  public static short movableChance= 75;
  public static short defaultItem=1;
  public static short comboScoreUnit;
  public static short[] bulletFlags;
  public static short deathCount;

  public static final void spawnEnemy(boolean avoidOverlap) {
    short slot;
    // Stops one short of the end so the index stays in range; if that last slot is also busy,
    // nothing spawns.
    for (slot= 0; enemies[slot][4] != 0 && slot < enemyCount - 1; slot++);
    if (enemies[slot][4] == 0) {
      short roll= (short) Screen.random(100);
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
      enemies[slot][7]= (short) Screen.random(4);
      if (Screen.random(100) < movableChance) { // movable
        short startY= (short) Screen.random(fieldHeight);
        short x, dx;
        // Shifts x by one world width to within half a world of camX, e.g. worldWidth 1000, camX
        // 100, roll 800: dx 700 > 500, so x becomes -200.
        if ((dx= (short) ((x= (short) Screen.random(worldWidth)) - camX)) > worldWidth / 2) {
          x-= worldWidth;
        }
        if (dx < -worldWidth / 2) {
          x+= worldWidth;
        }
        // With avoidOverlap, rerolls while x falls strictly inside the visible span
        // camX..camX+screenWidth.
        while ((x > camX && x < camX + screenWidth && avoidOverlap)) {
          short nextDx;
          if ((nextDx= (short) ((x= (short) Screen.random(worldWidth)) - camX)) > worldWidth / 2) {
            x-= worldWidth;
          }
          if (nextDx < -worldWidth / 2) {
            x+= worldWidth;
          }
        }
        enemies[slot][0]= x;
        enemies[slot][1]= startY;
        enemies[slot][5]= (short) Screen.random(enemyTemplates[template][6], enemyTemplates[template][7]);
        if (Screen.random(2) == 0) {
          enemies[slot][5]*= -1;
        }
        enemies[slot][6]= (short) Screen.random(enemyTemplates[template][7] / 2);
        if (Screen.random(2) == 0) {
          enemies[slot][6]*= -1;
        }
        enemies[slot][8]= 0;
        enemies[slot][9]= 0;
      } else { // !movable
        short startX;
        // Wraps through the grid with the modulo; at least one cell of type 12 or 13 must exist or
        // this never ends.
        for (startX= (short) Screen.random(tileCount); (gridCells[startX % tileCount] & 0xf) != 12 && (gridCells[startX % tileCount] & 0xf) != 13; startX++); // scan from a random cell to one of type 12 or 13
        short column= (short) (startX % tileCount);
        enemies[slot][0]= (short) (column * cellWidth + 0);
        // Reads column 5 of the template's 10-short spriteInfo record, records starting at 103 for
        // template 1.
        enemies[slot][1]= (short) (fieldHeight - Screen.sprites[(103 + template - 1) * 10 + 5]);
        enemies[slot][5]= 0;
        enemies[slot][6]= 0;
        enemies[slot][8]= 1;
        // Gives 300..899.
        enemies[slot][9]= (short) (300 + Screen.random(600));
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

  public static final void initCombos() {
    comboTable= new short[8][3];
    killCounts= new short[20];
    resetComboTable();
  }

  public static final void resetComboTable() {
    for (short i= 0; i < 8; i++) {
      comboTable[i][0]= 0;
    }
    for (short i= 0; i < 20; i++) {
      killCounts[i]= 0;
    }
    comboTable[0][1]= 2;
    // Column 2 scales with comboScoreUnit as it is when this runs, so comboScoreUnit must be set first.
    comboTable[0][2]= (short) (1 * comboScoreUnit);
    comboTable[1][1]= 4;
    comboTable[1][2]= (short) (3 * comboScoreUnit);
    comboTable[2][1]= 7;
    comboTable[2][2]= (short) (5 * comboScoreUnit);
    comboTable[3][1]= 10;
    comboTable[3][2]= (short) (8 * comboScoreUnit);
    comboTable[4][1]= 2;
    comboTable[4][2]= (short) (5 * comboScoreUnit);
    comboTable[5][1]= 3;
    comboTable[5][2]= (short) (7 * comboScoreUnit);
    comboTable[6][1]= 4;
    comboTable[6][2]= (short) (10 * comboScoreUnit);
    comboTable[7][1]= 5;
    comboTable[7][2]= (short) (15 * comboScoreUnit);
  }

  public static final void setReaction(short stage) {
    // Stages below the current reaction are ignored, except stages 0..2.
    if (stage >= reaction || stage < 3) {
      if (reaction >= 6 && stage <= 2) {
        if (reaction > 6) {
          reaction--;
        } else {
          reaction= 3;
        }
        reactionTimer= 5;
      } else {
        reaction= (byte) stage;
        if (reaction <= 2) {
          reactionTimer= 10;
        }
        if (reaction == 3) {
          reactionTimer= 20;
        }
        if (reaction == 4) {
          reactionTimer= 10;
        }
        if (reaction == 5) {
          reactionTimer= 20;
        }
        if (reaction >= 6) {
          // The byte cast wraps comboPeriod values above 127.
          reactionTimer= (byte) comboPeriod;
        }
      }
      if (stageId > 0) {
        reactionTimer/= 2;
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
    ammo= new short[21];
    defaultItem= 0;
    currentItem= 0;
  }

  public static final void selectFirstItem() {
    short first;
    // No bound: at least one count must be nonzero.
    for (first= 0; ammo[first] == 0; first++);
    currentItem= (byte) first;
    short second;
    for (second= 0; ammo[second] == 0 && second <= 9; second++);
    if (second <= 9) {
      defaultItem= second;
    }
  }

  // steps forward to the next held index, wrapping 9 -> 13, 20 -> 10 and 12 -> 1
  public static final byte nextHeldItem(byte from) {
    byte item= from;
    short count= 0;
    for (short i= 1; i < 21; i++) {
      if (ammo[i] > 0) {
        count++;
      }
    }
    if (count > 1) {
      while (ammo[item % 21] <= 0 || item == from) {
        if (++item % 21 == 10) {
          item= 13;
        } else if (item % 21 == 13) {
          item= 1;
        } else if (item % 21 == 0) {
          item= 10;
        }
      }
      return (byte) (item % 21);
    } else {
      return item;
    }
  }

  public static final byte previousHeldItem(byte from) {
    // Adding 21 keeps the decrement above zero during the first wrap; the steps mirror nextHeldItem,
    // 13 -> 9, 10 -> 20 and 1 -> 12 (0 after a wrap has brought item below 21).
    byte item= (byte) (from + 21);
    short count= 0;
    byte result;
    for (short i= 1; i < 21; i++) {
      if (ammo[i] > 0) {
        count++;
      }
    }
    if (count > 1) {
      while (ammo[item % 21] <= 0 || item == from + 21) {
        if (--item % 21 == 20 || item == 0) {
          item= 12;
        } else if (item % 21 == 9) {
          item= 20;
        } else {
          if (item % 21 == 12) {
            item= 9;
          }
        }
      }
    }
    result= (byte) (item % 21);
    return result;
  }

  public static final byte firstHeldItem() {
    byte index;
    // Falls back to 10..12 only when 1..9 hold nothing; with nothing held there either, 13 is
    // returned.
    for (index= 1; ammo[index] <= 0 && index < 10; index++);
    if (index > 9) {
      for (index= 10; ammo[index] <= 0 && index <= 12; index++);
      defaultItem= index;
    }
    return index;
  }

  public static final boolean isOutOfAmmo() {
    boolean all= true;
    for (short i= 1; i < 21; i++) {
      // True when every held index is 10..14 or 16, including an empty hand.
      if (ammo[i] > 0 && ((i < 10 || i > 12) && i != 13 && i != 14 && i != 16)) {
        all= false;
      }
    }
    return all;
  }

  public static final byte heldItemAfter(byte from, byte steps) {
    byte item= from;
    for (byte step= 0; step < steps; step++) {
      item= nextHeldItem(item);
    }
    return item;
  }

  public static final void blastEnemy(short enemyIndex) {
    bullets[0][0]= enemies[enemyIndex][0];
    bullets[0][1]= (short) (enemies[enemyIndex][1] + fieldY);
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
        pendingBullet= (byte) (slot + 1);
      }
      if (kind >= 4 && kind <= 9) {
        bullets[slot][5]= 80;
      }
      if (kind >= 1 && kind <= 9) {
        if (power > 0) {
          // Negative power mirrors these, e.g. power 10, speed 5 gives [7] = 406, [8] = -100;
          // power -10 gives -406 and -100.
          bullets[slot][7]= (short) (300 + power * 10 + speed * 12 / 10);
          bullets[slot][8]= (short) (-power * 400 / 20 + 100);
          bullets[slot][0]+= (7 * scaleFactor / scaleDivisor);
        } else {
          bullets[slot][7]= (short) (-300 + power * 10 + (-speed * 12 / 10));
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
            bullets[slot][5]= (short) (59 - Screen.random(6));
            bullets[slot][6]= 1;
            bullets[slot][7]= (short) (Screen.random(600) - 300);
            bullets[slot][8]= 120;
          }
        }
        if (kind == 20) {
          bullets[slot][5]= 100;
        }
        if (power > 0 && power <= 20) {
          bullets[slot][7]= (short) (speed * 12 / 10);
          bullets[slot][8]= (short) (power * -250 / 20);
        } else if (power <= 0 && power >= -20) {
          bullets[slot][7]= (short) (-speed * 12 / 10);
          bullets[slot][8]= (short) (power * 250 / 20);
        }
      }
    }
  }

  public static final void updateBullets() {
    for (byte idx= 0; idx < 25; idx++) {
      if (bullets[idx][4] != 0) {
        updateBullet(idx);
      }
    }
  }

    public static short waterLineY;
    public static short floorHeight;
    /**
     * scaleFactor and scaleDivisor each serve as a divisor somewhere, so neither may be zero.
     */
    public static int bonusTotal;

    public static final void updateBullet(byte s) {
        byte z = (byte) bullets[s][4];
        // Velocities in [7] and [8] are hundredths per tick, scaled by scaleFactor /
        // scaleDivisor. The defaults of 2 and 2 give a scale of 1. Integer division truncates, so
        // a velocity of 1 at a 1:2 ratio adds nothing.
        bullets[s][2] += bullets[s][7] * scaleFactor / scaleDivisor;
        bullets[s][3] += bullets[s][8] * scaleFactor / scaleDivisor;
        // wind beyond 150 either way drifts only flying bullets: 170 adds 60 hundredths to x
        // this tick.
        if (bullets[s][6] == 0 && wind > 150) bullets[s][2] += (wind - 150) * 3;
        if (bullets[s][6] == 0 && wind < -150) bullets[s][2] += (wind + 150) * 3;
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
            // countdownDisplay mirrors the lifetime during the last 20 ticks. The mass launch happens at
            // exactly 10.
            countdownDisplay = (byte) bullets[s][5];
            if (bullets[s][5] == 10) {
                for (short n = 0; n < enemyCount; n++) {
                    if (enemies[n][8] != 7 && enemies[n][4] != 0) {
                        if ((
                                ((modeFlags & 0x000F) != 0x000F) && ((modeFlags & 0x000F) != enemies[n][4])) || ((z - 16) * 16 == (modeFlags & 0x00F0))) {
                            launchUnit(n);
                            killCounts[(timeLeft / comboPeriod) % 20]++;
                            if ((bonusFlags & 0x0070) == 0x0060) {
                                if (z == 13 + (bonusFlags & 0x000F)) {
                                    bonusHits++;
                                    if (bonusHits == bonusThreshold) {
                                        if (bonusHits == bonusThreshold) {
                                            score += bonusValue;
                                            flashTimer = 30;
                                            setReaction((short) 7);
                                            lastBonus = bonusValue;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    setState(22);
                    introTimer = 30;
                }
                speed = maxSpeed;
                // The 100 effects are spaced evenly across the wrapped width: with worldWidth 2000
                // they fall every 20 units. Below 100, integer division puts them all at 0.
                short dist = (short) (worldWidth / 100);
                for (short i = 0; i < 100; i++) {
                    addEffect((short) (dist * i), (short) (-500), (short) (Screen.random(5) + 1));
                }
                setReaction((short) 9);
            }
        }


        //bullet that bursts on contact
        if (bullets[s][4] >= 4 && bullets[s][4] <= 6) {
            int dist1;
            short rad = (short) (Screen.sprites[344] / 2);
            short rad2 = (short) (rad * 8);
            for (short n = 0; n < enemyCount; n++) {
                if (enemies[n][4] != 0 && enemies[n][8] != 7) {
                    // A line of type t reads the ten-value record at spriteData[(102 + t) * 10].
                    // Halves of its entries 4 and 5 give the centre offset, so type 1 reads
                    // indices 1034 and 1035. Type 0 marks an empty slot and is skipped.
                    dist1 = (short) ((bullets[s][0] + rad) - (enemies[n][0] + Screen.sprites[(103 + (enemies[n][4] - 1)) * 10 + 4] / 2));
                    // The horizontal axis wraps every worldWidth units, so the gap is folded into
                    // about half of that either way. With worldWidth 1000, a gap of 700 becomes
                    // -300.
                    if (dist1 > worldWidth / 2) dist1 -= worldWidth;
                    if (dist1 < -worldWidth / 2) dist1 += worldWidth;
                    dist1 *= dist1;
                    if (dist1 < rad2) {
                        short dy = (short) ((bullets[s][1] - fieldY + rad) - (enemies[n][1] + Screen.sprites[(103 + (enemies[n][4] - 1)) * 10 + 5] / 2));
                        int dist2 = dist1 + dy * dy;
                        if (enemies[n][8] != 1 && dist2 < rad2) {
                            // Zeroing the lifetime lets the explosion block below fire in this
                            // same tick. Setting n to enemyCount ends the scan after the first
                            // line touched.
                            if (bullets[s][5] > 0) bullets[s][5] = 0;
                            n = enemyCount;
                            continue;
                        }
                    }
                }
            }
        }


        //pull enemies toward the bullet
        if ((bullets[s][4] == 16 || bullets[s][4] == 17) && bullets[s][6] == 1) {
            for (short n = 0; n < enemyCount; n++) {
                if (enemies[n][8] != 7 && enemies[n][4] != 0) {
                    short d1 = (short) (bullets[s][0] - enemies[n][0]);
                    short d2 = (short) ((bullets[s][1] - fieldY) - enemies[n][1]);
                    if (d1 > worldWidth / 2) d1 -= worldWidth;
                    if (d1 < -worldWidth / 2) d1 += worldWidth;
                    if (d1 > -screenWidth && d1 < screenWidth) {
                        short d3 = 1;
                        // Each axis of the pull step is divided down to about enemyTemplates[type][7]
                        // per tick. Example: d1 = 50 with a limit of 10 gives d3 = 6 and a step of
                        // 8.
                        if (d1 > enemyTemplates[enemies[n][4]][7]) d3 = (short) (d1 / enemyTemplates[enemies[n][4]][7] + 1);
                        if (d1 < -enemyTemplates[enemies[n][4]][7]) d3 = (short) (0 - (d1 / enemyTemplates[enemies[n][4]][7] - 1));
                        d1 /= d3;
                        d2 /= d3;
                        d3 = 1;
                        if (d2 > enemyTemplates[enemies[n][4]][7]) d3 = (short) (d2 / enemyTemplates[enemies[n][4]][7] + 1);
                        if (d2 < -enemyTemplates[enemies[n][4]][7]) d3 = (short) (0 - (d2 / enemyTemplates[enemies[n][4]][7] - 1));
                        d1 /= d3;
                        d2 /= d3;
                        // A pull that reverses the line's x direction sets [7] to 4.
                        if ((d1 > 0 && enemies[n][5] < 0) || (d1 < 0 && enemies[n][5] > 0)) enemies[n][7] = 4;
                        enemies[n][8] = 3;
                        enemies[n][10] = 2;
                        enemies[n][9] = 10;
                        enemies[n][5] = d1;
                        enemies[n][6] = d2;

                    }
                }
            }
        }

        //zamroz aureola
        if ((bullets[s][4] == 13 || bullets[s][4] == 16 || bullets[s][4] == 17) && bullets[s][5] % 2 == 0) {
            // The aura applies only on even lifetime ticks. It tests the squared horizontal gap
            // and requires the bullet centre, shifted by fieldY, to lie below the line's y.
            short rad = 0;
            if (bullets[s][4] == 13) rad = Screen.sprites[364];
            if (bullets[s][4] == 16 || bullets[s][4] == 17) rad = (short) (Screen.sprites[404] * 2);
            short rad2 = (short) (rad / 2);
            for (short n = 0; n < enemyCount; n++) {
                if (enemies[n][4] != 0 && enemies[n][8] != 7) {
                    int dist1 = (short) ((bullets[s][0] + rad2) - (enemies[n][0] + Screen.sprites[(103 + (enemies[n][4] - 1)) * 10 + 4] / 2));
                    if (dist1 > worldWidth / 2) dist1 -= worldWidth;
                    if (dist1 < -worldWidth / 2) dist1 += worldWidth;
                    dist1 *= dist1;
                    if (dist1 < rad * 3 && bullets[s][1] - fieldY + rad2 > enemies[n][1]) {
                        enemies[n][9] = 5;
                        enemies[n][5] /= 2;
                        enemies[n][6] = (short) (enemies[n][6] * 75 / 100);

                        if (bullets[s][4] == 13) enemies[n][10] = 1;
                        // For type 16, lines in the inner range also stop moving sideways.
                        if (dist1 < rad * 2 && z == 16) enemies[n][5] = 0;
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
            short blastRadius = 0;
            short blastOffset = 0;
            if (z >= 1 && z <= 9) {
                if (z == 1 || z == 2 || z == 4 || z == 5 || z == 7 || z == 8) {
                    // The burst sprite differs in size from the bullet sprite, so the position
                    // moves by half the difference to keep the burst centred on the bullet.
                    bullets[s][0] -= (Screen.sprites[654] - Screen.sprites[344]) / 2;
                    bullets[s][1] -= (Screen.sprites[655] - Screen.sprites[345]) / 2;
                    blastRadius = Screen.sprites[654];
                }
                if (z == 3 || z == 6 || z == 9) {
                    bullets[s][0] -= (Screen.sprites[664] - Screen.sprites[344]) / 2;
                    bullets[s][1] -= (Screen.sprites[665] - Screen.sprites[345]) / 2;
                    blastRadius = Screen.sprites[664];
                }
                blastOffset = (short) (blastRadius / 2);
                // exp_r becomes a squared radius so it can be compared with squared distances.
                // Types 2, 5 and 8 first grow the radius by a quarter: 40 becomes 50, then 2500.
                if (z == 2 || z == 5 || z == 8) blastRadius += blastRadius / 4;
                blastRadius *= blastRadius;
                if (z >= 7 && z <= 9) pendingBullet = 0;
            }
            if (z == 19 || z == 17) {
                bullets[s][0] -= (Screen.sprites[664] - Screen.sprites[424]) / 2;
                bullets[s][1] -= (Screen.sprites[665] - Screen.sprites[425]) / 2;
                blastRadius = (short) (Screen.sprites[664] * 2);
                blastOffset = (short) (blastRadius / 4);
                blastRadius *= blastRadius;
            }
            if (z == 18) {
                blastRadius = Screen.sprites[664];
                blastOffset = (short) (blastRadius / 2);
                blastRadius *= blastRadius;
            }
            // Only fragments in state 2 react. Their x is column picks[n][0] times cellWidth, and
            // their y is fixed at fieldHeight. A hit moves a fragment to state 3, lowers picksLeft and counts
            // in gridCells by column.
            for (short n = 0; n < pickCount; n++) {
                if (picks[n][2] == 2) {
                    int dist1 = (short) ((bullets[s][0] + blastOffset) - (picks[n][0] * cellWidth + Screen.sprites[234] / 2));
                    if (dist1 > worldWidth / 2) dist1 -= worldWidth;
                    if (dist1 < -worldWidth / 2) dist1 += worldWidth;
                    int dist2 = dist1 * dist1;
                    if (dist2 < blastRadius * 4) {
                        short dy = (short) ((bullets[s][1] - fieldY + blastOffset) - (fieldHeight - Screen.sprites[235] / 2));
                        dist2 += dy * dy;
                        if (dist2 < blastRadius * 2) {
                            if (stageId == 19) stepCount = 1;
                            picks[n][2] = 3;
                            picks[n][1] = 100;

                            if ((bonusFlags & 0x0070) == 0x0030) {
                                bonusHits++;
                                if (bonusHits == bonusThreshold)
                                    picks[n][3] = (short) (2000 + (bonusFlags & 0x000F) - 1);
                            }

                            picksLeft--;
                            gridCells[picks[n][0]]++;

                        }
                    }
                }
            }
            short blastKills = 0;
            for (short n = 0; n < enemyCount; n++) {
                if (enemies[n][4] != 0 && enemies[n][8] != 7) {
                    int dist1 = (short) ((bullets[s][0] + blastOffset) - (enemies[n][0] + Screen.sprites[(103 + (enemies[n][4] - 1)) * 10 + 4] / 2));
                    if (dist1 > worldWidth / 2) dist1 -= worldWidth;
                    if (dist1 < -worldWidth / 2) dist1 += worldWidth;
                    int dist2 = dist1 * dist1;
                    if (dist2 < blastRadius * 10) {
                        short dy = (short) ((bullets[s][1] - fieldY + blastOffset) - (enemies[n][1] + Screen.sprites[(103 + (enemies[n][4] - 1)) * 10 + 5] / 2));
                        dist2 += dy * dy;
                        // There are three rings. Inside exp_r a line is destroyed if the modeFlags
                        // filter lets it through. Inside three times exp_r it is knocked away at
                        // double speed. A state 1 line inside four times exp_r is thrown with a
                        // random speed from its enemyTemplates range. State 1 lines are never destroyed
                        // here.
                        if (enemies[n][8] != 1 && dist2 < blastRadius) {
                            boolean ok = false;
                            // A line is hit when the low nibble of modeFlags is neither 0xF nor the
                            // line's type, or when the high nibble equals (z - 16) * 16. With
                            // modeFlags 0x4F only type 20 passes, since (20 - 16) * 16 is 0x40.
                            if (((modeFlags & 0x000F) != 0x000F && (modeFlags & 0x000F) != enemies[n][4]) || ((z - 16) * 16 == (modeFlags & 0x00F0))) ok = true;
                            if (ok) {
                                launchUnit(n);
                                blastKills++;
                                if (stageId == 9) stepValue = 1;
                                // Only a bonusFlags value whose bits 0x70 equal 0x60 counts here, and only
                                // kills by bullet type 13 plus its low nibble. The bonusValue award is
                                // paid once, when bonusHits first equals bonusThreshold.
                                if ((bonusFlags & 0x0070) == 0x0060) {
                                    if (z == 13 + (bonusFlags & 0x000F)) {
                                        bonusHits++;
                                        if (bonusHits == bonusThreshold) {
                                            if (bonusHits == bonusThreshold) {
                                                score += bonusValue;
                                                flashTimer = 30;
                                                setReaction((short) 7);
                                                lastBonus = bonusValue;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (enemies[n][8] != 1 && dist2 < blastRadius * 3) {
                            dist1 = (short) (bullets[s][0] - enemies[n][0]);
                            if (dist1 > worldWidth / 2) dist1 -= worldWidth;
                            if (dist1 < -worldWidth / 2) dist1 += worldWidth;

                            // The x velocity flips only when the line is heading toward the
                            // bullet, so every knocked line moves away from the blast.
                            if ((dist1 > 0 && enemies[n][5] > 0) || (dist1 < 0 && enemies[n][5] < 0)) {
                                enemies[n][5] *= -1;
                                enemies[n][7] = 4;
                            }
                            enemies[n][5] *= 2;
                            enemies[n][6] *= 2;
                            enemies[n][8] = 6;
                            enemies[n][9] = 20;
                        } else if (enemies[n][8] == 1 && dist2 < blastRadius * 4) {
                            enemies[n][5] = (short) Screen.random(enemyTemplates[enemies[n][4]][6], enemyTemplates[enemies[n][4]][7]);
                            if (Screen.random(2) == 0) enemies[n][5] *= -1;
                            enemies[n][6] = (short) -Screen.random(enemyTemplates[enemies[n][4]][6], enemyTemplates[enemies[n][4]][7]);
                            enemies[n][5] *= 2;
                            enemies[n][8] = 6;
                            enemies[n][9] = 20;
                        }
                    }
                }
            }
            addExplosion((short) (bullets[s][0] + (blastOffset - Screen.sprites[674] / 2)));
            if (blastKills > 0) {
                Screen.playSound(22);
                // kills2 is bucketed by (timeLeft / comboPeriod) % 20, so comboPeriod must be
                // non-zero. With timeLeft 600 and comboPeriod 50, kills go to bucket 12.
                killCounts[(timeLeft / comboPeriod) % 20] += blastKills;
                if (blastKills > 0 && blastKills <= comboTable[0][1])
                    setReaction((short) 3);
                // Each comboTable row holds a counter in [0], a kill threshold in [1] and a score
                // award in [2].
                if (blastKills >= comboTable[0][1] && blastKills < comboTable[1][1]) {
                    comboTable[0][0]++;
                    score += comboTable[0][2];
                    setReaction((short) 6);
                    comboText = Screen.getString(9);
                    comboTextTimer = 20;

                }
                if (blastKills >= comboTable[1][1] && blastKills < comboTable[2][1]) {
                    comboTable[1][0]++;
                    score += comboTable[1][2];
                    setReaction((short) 7);
                    comboText = Screen.getString(8);
                    comboTextTimer = 20;

                }
                if (blastKills >= comboTable[2][1] && blastKills < comboTable[3][1]) {
                    comboTable[2][0]++;
                    score += comboTable[2][2];
                    setReaction((short) 8);
                    comboText = Screen.getString(14);
                    comboTextTimer = 20;

                }
                if (blastKills >= comboTable[3][1]) {
                    comboTable[3][0]++;
                    score += comboTable[3][2];
                    setReaction((short) 9);
                    comboText = Screen.getString(7);
                    comboTextTimer = 20;
                    Screen.playSound(11);
                    Screen.playSound(26);
                }
            } else Screen.playSound(23);


            if (z == 1 || z == 4 || z == 7) {
                // Debris spreads 2 * scaleFactor * scaleDivisor either side, which is plus or
                // minus 8 with the defaults. Larger blast types use stronger vertical values and a
                // larger last argument.
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (-250), (short) 2);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (-250), (short) 2);
                addEffect(bullets[s][0], (short) (-250), (short) 3);
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (250), (short) 2);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (250), (short) 2);
                addEffect(bullets[s][0], (short) (250), (short) 3);
            }
            if (z == 2 || z == 5 || z == 8 || z == 18) {
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (-300), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (-300), (short) 3);
                addEffect(bullets[s][0], (short) (-300), (short) 4);
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (300), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (300), (short) 3);
                addEffect(bullets[s][0], (short) (300), (short) 4);
            }
            if (z == 3 || z == 6 || z == 9) {
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (-350), (short) 4);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (-350), (short) 4);
                addEffect(bullets[s][0], (short) (-350), (short) 5);
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (350), (short) 4);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (350), (short) 4);
                addEffect(bullets[s][0], (short) (350), (short) 5);
            }
            if (z == 19 || z == 17) {
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (-400), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (-400), (short) 3);
                addEffect((short) (bullets[s][0] - 1 * scaleFactor * scaleDivisor), (short) (-400), (short) 4);
                addEffect((short) (bullets[s][0] + 1 * scaleFactor * scaleDivisor), (short) (-400), (short) 4);
                addEffect(bullets[s][0], (short) (-400), (short) 5);
                addEffect((short) (bullets[s][0] - 2 * scaleFactor * scaleDivisor), (short) (400), (short) 3);
                addEffect((short) (bullets[s][0] + 2 * scaleFactor * scaleDivisor), (short) (400), (short) 3);
                addEffect((short) (bullets[s][0] - 1 * scaleFactor * scaleDivisor), (short) (400), (short) 4);
                addEffect((short) (bullets[s][0] + 1 * scaleFactor * scaleDivisor), (short) (400), (short) 4);
                addEffect(bullets[s][0], (short) (400), (short) 5);
            }
        }

        //usun
        if (bullets[s][5] == -4) removeBullet(s);

        if (z >= 1 && z <= 9) {

            // A flying bullet (state 0) that passes waterLineY lands in state 1. Its y speed is 5 *
            // fade multiplied by scaleDivisor / scaleFactor, which cancels the scaling in the
            // move step, so the rebound is the same at any speed ratio.
            if (bullets[s][1] > waterLineY && bullets[s][6] == 0) {
                bullets[s][6] = 1;
                bullets[s][8] = (short) (5 * fieldHeight * scaleDivisor / scaleFactor);
                addExplosion(bullets[s][0]);
                Screen.playSound(21);
            }


            if (bullets[s][6] == 0) {
                // In flight, gravity adds 60 hundredths per tick and drag keeps 98% of x speed.
                // wind beyond 150 either way pushes x: 200 adds 10.
                bullets[s][8] += 60;
                bullets[s][7] = (short) (bullets[s][7] * 98 / 100);
                if (wind > 150) bullets[s][7] += (wind - 150) / 5;
                if (wind < -150) bullets[s][7] += (wind + 150) / 5;
            }

            if (bullets[s][6] == 1) {
                bullets[s][8] = (short) (bullets[s][8] * 97 / 100);
                bullets[s][7] /= 2;
            }
            // The bullet is clamped so its lower edge sits at floorY + floorHeight / 2, and both
            // speeds are zeroed.
            if (bullets[s][1] > floorY + floorHeight / 2 - Screen.sprites[345]) {
                bullets[s][1] = (short) (floorY + floorHeight / 2 - Screen.sprites[345]);
                bullets[s][7] = 0;
                bullets[s][8] = 0;
            }
        }

        if (z >= 13) {

            if (bullets[s][1] > waterLineY && bullets[s][6] == 0) {
                bullets[s][6] = 1;
                bullets[s][8] = (short) (4 * fieldHeight * scaleDivisor / scaleFactor);
                addExplosion(bullets[s][0]);
                Screen.playSound(21);

                if (z == 20) {
                    addExplosion((short) (bullets[s][0] + Screen.sprites[674]));
                    addExplosion((short) (bullets[s][0] + Screen.sprites[674] * 2));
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
            // is Screen.random(400) minus 200, and its y speed is 150, negated only at lifetime 36. At
            // lifetime 56 it also spawns two type 18 bullets, 5 units to either side.
            if (bullets[s][6] == 2 && z == 18 && bullets[s][5] % 20 == 16) {
                bullets[s][6] = 1;
                bullets[s][7] = (short) (Screen.random(200 + 200) - 200);
                bullets[s][8] = 100 + 50;
                if (bullets[s][5] / 20 == 1) bullets[s][8] *= -1;
                if (bullets[s][5] == 56) {
                    addBullet(z, (byte) -99, (short) (bullets[s][0] + 5), bullets[s][1]);
                    addBullet(z, (byte) -99, (short) (bullets[s][0] - 5), bullets[s][1]);
                }
            }

            // The floor clamp reads the record at (40 + z - 17) * 10: z = 17 uses index 405, and z
            // = 13 uses 365.
            if (bullets[s][1] > floorY + floorHeight / 2 - Screen.sprites[(40 + z - 17) * 10 + 5]) {
                bullets[s][1] = (short) (floorY + floorHeight / 2 - Screen.sprites[(40 + z - 17) * 10 + 5]);
                bullets[s][7] = 0;
                bullets[s][8] = 0;
            }
        }

    }


    public static short gravity;
    public static short gameDifficulty;
    public static short catchHeight;
    public static short[][] layout;
    public static int totalScore;
    public static short roundScore;
    public static short gemChance = 50;
    public static short minBombs = 5;
    public static short maxBombs = 10;
    public static short bombs;
    public static short minSpades = 5;
    public static short maxSpades = 10;
    public static short spadeCount;
    public static short minPicks = 5;
    public static short maxPicks = 7;
    public static short pickCount;
    public static short picksLeft;
    public static short totalPicks = 20;
    public static short pickLifetime = 200;
    // per pick: [0] board position, [1] timer, [2] state, [3] value (<1000 points, 1000+ item, 2000+ bonus gem)
    public static short[][] picks;
    public static short maxPickValue = 40;
    public static short minPickValue = 5;
    public static short lowItemChance = 25;
    public static short highItemChance = 25;
    public static byte pendingBullet = 0;
    public static boolean dirty;
    // per item: 0x40 available as pick, 0x20 listed in shopItems, 0x1f count left
    public static byte[] history;
    public static short[] weights;
    // per slot: item id in the low byte, amount in multiples of 256
    public static short[] shelfRowLifts;
    public static boolean shieldActive;
    public static short bonusLevel;
    public static byte historySize = 0;
    public static short[] gemRows;
    public static short gemRowCount;
    public static short carriedWeight = 0;
    public static short[][] vehicleStats;

    public static final void removeBullet(byte index) {
        bullets[index][4] = 0;
    }

    public static final void detonateRemote() {
        if (pendingBullet != 0) {
            // pendingBullet is 1-based, with 0 meaning none, so row pendingBullet-1 is flagged.
            bullets[pendingBullet-1][5] = 1;
            pendingBullet = 0;
            fireDelay = 5;
        }
    }

    public static final void addWaveStock(short n) {
        // Number of draws is 4 - n/5, at least 1: n 0-4 gives 4 and n 15 or more gives 1. The
        // amount per draw is 10 - n/5, at least 5.
        int drawCount = 4 - n / 5;
        if (drawCount < 1) {
            drawCount = 1;
        }
        for (short s = 0; s < drawCount; ++s) {
            // Each draw goes to slot Screen.random(2)*3+3. All stock is capped at 99 except slot 20.
            int drawSlot = Screen.random(2) * 3 + 3;
            int tally = 10 - n / 5;
            if (tally < 5) {
                tally = 5;
            }

            ammo[drawSlot]+=tally;
            if (ammo[drawSlot] > 99) {
                ammo[drawSlot] = 99;
            }
        }

        for (short s = 0; s < 2; ++s) {
            int extraSlot = Screen.random(3) + 17;
            ++ammo[extraSlot];
            if (ammo[extraSlot] > 99) {
                ammo[extraSlot] = 99;
            }
        }

        // Slot 20 gets one extra unit at n 5, 10, 20 and 30, and at multiples of 15 between 41 and
        // 99 (45, 60, 75, 90).
        if (n == 5) {
            ++ammo[20];
        }

        if (n >= 10 && n <= 30 && n % 10 == 0) {
            ++ammo[20];
        }
        if (n > 40 && n < 100) {
            if (n % 15 == 0) {
                ++ammo[20];
            }
        }
    }

    public static final void initGrid() {
        gridCells = new byte[tileCount];
        picks = new short[20][4];
        // picksLeft counts every pick of the round, including the ones fillGrid places.
        picksLeft = totalPicks;
    }

    //create gem board
    public static final void fillGrid() {
        for (short n=0; n<tileCount; n++) {
            // Each cell byte keeps its colour in bits 0x30 (16, 32 or 48) and its content in the
            // low nibble: 0 plain, 1-3 gem, 6-11 spade, 12-13 bomb, 14 pick.
            gridCells[n]=(byte)(((Screen.random(3)+1)*16));
            // Shifts the colour to the next one when it matches the left neighbour: 16 becomes 32,
            // 32 becomes 48, and 48 wraps to 16 because 48%48 is 0. This is exact only before the
            // gem is added below.
            if (n>0 && n<tileCount-1 && ((gridCells[n]&48)==(gridCells[n-1]&48))) {
                gridCells[n]=(byte)((gridCells[n]%48)+16);
            }
            // The board wraps around, so the last cell is also checked against cell 0. If the
            // first shift lands on the left neighbour's colour, a second shift reaches the third
            // colour, which differs from both.
            if (n==tileCount-1 && ((gridCells[n]&48)==(gridCells[0]&48))) {
                gridCells[n]=(byte)((gridCells[n]%48)+16);
                if ((gridCells[n]&48)==(gridCells[n-1]&48)) {
                    gridCells[n]=(byte)((gridCells[n]%48)+16);
                }
            }

            short roll=(short)Screen.random(100);
            if (roll<gemChance)  {
                gridCells[n]+=Screen.random(3)+1;
            }
        }

        spadeCount=(short)Screen.random(minSpades,maxSpades);
        short kindCycle=(short)Screen.random(6);
        for (short n=0; n<spadeCount; n++) {
            short pos=(short)Screen.random(tileCount);
            // Only cells with content 0-5 may be overwritten, so spades, bombs and picks never
            // replace each other. Stepping uses pos%tileCount, so the search wraps to cell 0.
            while ((gridCells[pos%tileCount]&15)>5) {
                pos++;
            }
            pos%=tileCount;
            gridCells[pos]&=48;
            // n2 cycles 0-5 from a random start, spreading spades evenly over contents 6-11.
            gridCells[pos]+=6+kindCycle;
            kindCycle=(short)((kindCycle+1)%6);
        }

        bombs=(short)Screen.random(minBombs,maxBombs);
        kindCycle = (short) Screen.random(2);
        for (short n=0; n<bombs; n++) {
            short pos=(short)Screen.random(tileCount);
            while ((gridCells[pos%tileCount]&15)>5) {
                pos++;
            }
            pos%=tileCount;
            gridCells[pos]&=48;
            gridCells[pos]+=12+kindCycle;
            kindCycle=(short)((kindCycle+1)%2);
        }

        //add picks
        pickCount=(short)Screen.random(minPicks,maxPicks);
        // picks has 20 rows, and rows past pickCount stay in state 0. Capping at 19 keeps the last
        // row free, so the free-slot search in addPick always stops inside the array.
        if (pickCount>19) {
            pickCount=19;
        }
        for (short n=0; n<pickCount; n++) {
            picks[n][2]=0;
            addPick();
            picksLeft--;
        }

    }

    //add a single pick
    public static final void addPick() {
        //find open slot
        short f=0;
        // Finds the first row in state 0. A row at or past pickCount is free but never used.
        while (picks[f][2]!=0) {
            f++;
        }
        if (f<pickCount) {
            short pos=(short)Screen.random(tileCount);
            while ((gridCells[pos%tileCount]&15)>5) {
                pos++;
            }
            pos%=tileCount;
            gridCells[pos]&=48;
            gridCells[pos]+=14;

            picks[f][0]=pos;
            picks[f][2]=1;
            picks[f][1]=10;

            // Always a multiple of 5. With the defaults 5 and 40 this is randomRange(1, 9)*5.
            short pointValue=(short)(Screen.random(minPickValue/5, maxPickValue/5+1)*5);

            // The roll splits 0-99 into bands: low item, high item, bonus gem, and plain points
            // for the rest. With 25 each, every band gets a quarter.
            short n2 = (short)Screen.random(100);
            if (n2<lowItemChance) {
                n2=(short)Screen.random(9);
                // Walks forward to an id whose 0x40 flag is set. It gives up once n2 reaches 50
                // and falls back to points if the id it stopped on is unavailable. itemStock is
                // indexed by id-1.
                while ((itemStock[n2%9]&64)!=64 && n2<50) {
                    n2++;
                }
                n2=(short)((n2%9)+1);
                if ((itemStock[n2-1]&64)==64) {
                    picks[f][3]=(short)(n2+1000);
                } else {
                    picks[f][3]=pointValue;
                }
            } else if (n2>=lowItemChance && n2<lowItemChance+highItemChance) {
                n2=(short)Screen.random(8);
                // Same search over high item ids 13-20, whose flags are at index id-1, i.e. 12-19.
                while ((itemStock[(n2%8)+13-1]&64)!=64 && n2<50) {
                    n2++;
                }
                n2=(short)((n2%8)+13);
                if ((itemStock[n2-1]&64)==64) {
                    picks[f][3]=(short)(n2+1000);
                } else {
                    picks[f][3]=pointValue;
                }
            } else if (n2>=lowItemChance+highItemChance && n2<lowItemChance+highItemChance+bonusGemChance) {
                n2=(short)Screen.random(5);
                // While a bonus target of kind 0x30 is set, the gem whose k+1 equals its low
                // nibble is never spawned. It is moved to the next gem, wrapping 4 to 0.
                if ((bonusFlags&112)==48 && (bonusFlags&15)==n2+1) {
                    n2=(short)((n2+1)%5);
                }
                picks[f][3]=(short)(n2+2000);
            } else {
                picks[f][3]=pointValue;
            }
        }
    }

    public static final void updatePicks() {
        for(short n=0; n<pickCount; n++) {
            // State 6 is parked: its timer no longer runs.
            if (picks[n][2]!=6) {
                picks[n][1]--;
            }
            // While a tool is in use, timers about to run out get 10 added back, so picks past
            // state 1 cannot expire.
            if (picks[n][1]<2) {
                if (picks[n][2]!=1 && stageId!=0) {
                    picks[n][1]+=10;
                }
            }
            if (picks[n][2]==3) {
                // Height rises as the timer falls and is scaled by scaleFactor/scaleDivisor. Timer
                // 40 at 2/2 gives 60.
                short riseHeight = (short)((100-picks[n][1])*scaleFactor/scaleDivisor);
                short catchX = (short)(playerX+(playerOffset*scaleFactor/scaleDivisor));
                short pickDx = (short)((picks[n][0]*cellWidth)-catchX);
                // The board is circular, so the distance is folded into plus or minus half the
                // world width. With worldWidth 700, 650 becomes -50.
                if (pickDx>worldWidth/2) {
                    pickDx-=worldWidth;
                }
                if (pickDx<-(worldWidth/2)) {
                    pickDx+=worldWidth;
                }
                // pick reached the catch line near the cursor: collect it
                if (riseHeight>catchHeight && pickDx<12*scaleFactor/scaleDivisor && pickDx>-(12*scaleFactor/scaleDivisor)) {
                    Screen.playSound(24);
                    picks[n][2]=5;
                    picks[n][1]=0;
                    if (stageId==20) {
                        stepCount=1;
                    }
                    // Values are encoded by range: below 1000 are points, 1000+id is an item,
                    // 2000+k is bonus gem k.
                    if (picks[n][3]<1000) {
                        score+=picks[n][3];
                        roundScore+=picks[n][3];
                    } else if (picks[n][3]<2000) {

                        // Pack sizes 10/8/5 for ids 1-3/4-6/7-9 must match autoSpend and
                        // computeCarriedWeight.
                        if (picks[n][3]-1000>=1 && picks[n][3]-1000<=3) {
                            ammo[picks[n][3]-1000]+=10;
                        }

                        if (picks[n][3]-1000>=4 && picks[n][3]-1000<=6) {
                            ammo[picks[n][3]-1000]+=8;
                        }

                        if (picks[n][3]-1000>=7 && picks[n][3]-1000<=9) {
                            ammo[picks[n][3]-1000]+=5;
                        }

                        if (picks[n][3]-1000>=13) {
                            ammo[picks[n][3]-1000]++;
                        }

                        if (endCountdown<120 && endCountdown>0 && timeLeft>50 && endReason==2) {
                            endCountdown=0;
                            endReason=0;
                        }
                    } else {
                        // A bonus gem is worth (k+2)*bonusMul. Gem 0 with multiplier 5
                        // gives 10.
                        score+=(picks[n][3]-2000+2)*bonusMul;
                        roundScore+=(picks[n][3]-2000+2)*bonusMul;
                        if ((bonusFlags&112)==48 && ((bonusFlags&15))==(picks[n][3]-2000+1)) {
                            score+=bonusValue;
                            flashTimer=30;
                            setReaction((short)7);
                            lastBonus=bonusValue;
                        }
                    }
                }
            }

            // Lifecycle: 1 appearing, then 2 live for pickLifetime-10 plus Screen.random(20) ticks.
            // After that, 2 goes to 4 and 3 goes to 5, each fading for 16 ticks. Then the cell is
            // cleared to its colour.
            if (picks[n][1]<=0) {
                if (picks[n][2]==1) {
                    picks[n][2]=2;
                    picks[n][1]=(short)(pickLifetime-10+Screen.random(20));
                } else if (picks[n][2]==2 || picks[n][2]==3) {
                    if (picks[n][2]==2) {
                        picks[n][2]=4;
                    }
                    if (picks[n][2]==3) {
                        picks[n][2]=5;
                    }
                    picks[n][1]=16;
                } else if (picks[n][2]==4 || picks[n][2]==5) {
                        gridCells[picks[n][0]]&=48;
                        // An expired pick (state 4) is always replaced. A collected one is
                        // replaced only while picksLeft is above 0, and otherwise parked in state
                        // 6.
                        if (picksLeft>0 || picks[n][2] == 4) {
                            picks[n][2]=0;
                            addPick();
                        } else {
                            picks[n][2]=6;
                        }
                }
            }
        }
    }

    public static final void initGemRows() {
        // 30 entries cover every distinct id 0-29 that pickValues can produce.
        gemRows = new short[30];
    }

    /**
     * Splits t into gem rows worth 1000 (ids 0-4), 500 (5-9), 200 (10-19), 100 (20-24) or 50
     * (25-29), with no id repeated. 350 becomes 200, 100 and 50. A remainder below 50 still takes
     * one 50 row and ends with t negative.
     */
    public static final void pickValues(short t) {
        short s=0;
        gemRowCount = 0;
        while (t>0) {
            short r=(short)Screen.random(2);
            boolean b=true;

            // Between 1000 and 1500 a 1000 row is taken only on r==0 and only while there are
            // fewer than 5 rows. The 500 band is gated the same way below 10 rows.
            if (t<=1500 && (t<1000 || r!=0 || gemRowCount>=5)) {
                if (t<=7500 && (t<500 || r!=0 || gemRowCount>=10)) {
                    if (t<=300 && (t<200 || r!=0)) {
                        if (t<=100 && (t<100 || r!=0)) {
                            if (t>0) {
                                while (b) {
                                    s=(short)(Screen.random(5)+25);
                                    b=false;
                                    for (short n=0; n<gemRowCount; n++) {
                                        if (s==gemRows[n]) {
                                           b=true;
                                        }
                                    }
                                }
                                gemRows[gemRowCount]= s;
                                gemRowCount++;
                                t-=50;
                            }
                        } else {
                            while (b) {
                                    s=(short)(Screen.random(5)+20);
                                    b=false;
                                    for (short n=0; n<gemRowCount; n++) {
                                        if (s==gemRows[n]) {
                                           b=true;
                                        }
                                    }
                                }
                            gemRows[gemRowCount] = s;
                            gemRowCount++;
                            t-=100;
                        }
                    } else {
                        while (b) {
                            s=(short)(Screen.random(10)+10);
                            b=false;
                            for (short n=0; n<gemRowCount; n++) {
                                if (s==gemRows[n]) {
                                   b=true;
                                }
                            }
                        }
                        gemRows[gemRowCount] = s;
                        gemRowCount++;
                        t-=200;
                    }
                } else {
                    while (b) {
                            s=(short)(Screen.random(5)+5);
                            b=false;
                            for (short n=0; n<gemRowCount; n++) {
                                if (s==gemRows[n]) {
                                   b=true;
                                }
                            }
                        }
                    gemRows[gemRowCount] = s;
                    gemRowCount++;
                    t-=500;
                }
            } else {
                while (b) {
                    s=(short)Screen.random(5);
                    b=false;
                    for (short n=0; n<gemRowCount; n++) {
                        if (s==gemRows[n]) {
                            b=true;
                        }
                    }
                }
                gemRows[gemRowCount] = s;
                gemRowCount++;
                t-=1000;
            }
        }
    }

    public static final void initTables() {
        itemStock = new byte[21];
        history = new byte[100];
        prices = new short[27];
        weights = new short[22]; //weight per item
        inventory = new short[21];
        shelfRowLifts = new short[3];
        shopItems = new short[27];
        historySize=0;
        inventorySize = 0;
        buildCosts();
    }

    public static final void buildCosts() {
        // prices is the price autoSpend charges for each item id, and weights is the carried
        // weight. Id 10 costs and weighs nothing. Ids 21-26 have a price but no weight.
        prices[1]=50; weights[1]=3;
        prices[2]=75; weights[2]=5;
        prices[3]=100; weights[3]=7;
        prices[4]=50; weights[4]=3;

        prices[5]=75; weights[5]=5;
        prices[6]=100; weights[6]=7;
        prices[7]=50; weights[7]=3;
        prices[8]=75; weights[8] =5;
        prices[9]=100; weights[9]=7;
        prices[10] = 0; weights[10] =0;
        prices[11]=75; weights[11]=4;
        prices[12]=150; weights[12]=8;
        prices[13]=20; weights[13]=1;
        prices[14]=30; weights[14]=3;
        prices[15]=30; weights[15]=4;
        prices[16]=30; weights[16]=4;
        prices[17]=50; weights[17]=8;
        prices[18]=50; weights[18]=8;
        prices[19]=50; weights[19]=6;
        prices[20]=200; weights[20]=25;
        prices[21]=350;
        prices[22]=250;
        prices[23]=250;
        prices[24]=200;
        prices[25]=150;
        prices[26]=400;
    }

    public static final void buildOptions() {
        for (short n=0; n<26; n++) {
            shopItems[n]=0;
        }
        shopItemCount=0;
        for (short n=1; n<21; n++) {
            // Id 10 is never listed. At most 19 items plus 3 fixed entries fit in the 27 slots.
            if ((itemStock[n-1]&32)!=0) {
                if (n!=10) {
                    shopItems[shopItemCount]=(short)(0+n);
                    shopItemCount++;
                }
            }
        }
        shopItems[shopItemCount]=40;
        shopItemCount++;
        shopItems[shopItemCount]=42;
        shopItemCount++;
        shopItems[shopItemCount]=44;
        shopItemCount++;
    }

    public static final void autoSpend() {
        short total = 0;
        short available = (short) money;
        if (available>0) {
            // Phase 1 buys at most one pack of each id from 9 down to 1 per pass, until ids 1-9
            // hold 30+currentLevel units. A pass that buys nothing sets total to 9999 to end the
            // loop.
            while (total<30+currentLevel*1) {
                total=0;
                for (short n=1; n<=9; n++) {
                    total+=ammo[n];
                }
                if (total<30+currentLevel*1) {
                    int boughtAny = 0;
                    for (short r=9; r>=1; r--) {
                        // An item is bought only if its count in the low five bits is above 0, it
                        // fits under capacity and it is affordable. Because the count is checked
                        // first, the decrement below never reaches bits 0x20 or 0x40.
                        if ((itemStock[r-1]&31)>0
                                && weights[r]+carriedWeight<=capacity
                                && available>=prices[r]
                                ) {
                            boughtAny=1;
                            money -= prices[r];
                            available -= prices[r];
                            int extra=10;
                            if (r>=7) {
                                extra=5;
                            } else if (r>=4) {
                                extra=8;
                            }
                            //find existing inventory slot for this item
                            short cur=inventorySize;
                            for (short i=0; i<inventorySize; i++) {
                                // The amount sits in the upper byte, so one slot holds at most 127
                                // before the short turns negative.
                                if (inventory[i]%256==r) {
                                    cur=i;
                                }
                            }
                            if (cur<inventorySize) {
                                inventory[cur]+=extra*256;
                            } else {
                                inventory[inventorySize]=(short)(r+(extra*256));
                                inventorySize++;
                            }
                            ammo[r]+=extra;
                            carriedWeight+=weights[r];
                            // Every purchase is recorded in history in buying order.
                            pushHistory((byte)r);
                            itemStock[r-1]--;
                        }
                    }
                    if (boughtAny==0) {
                        total=9999; //can't buy anything anymore
                    }
                }
            }

            // Phase 2 makes up to 10 passes over ids 20 down to 11, buying one unit per id per
            // pass.
            for (short s=0; s<10; s++) {
                for (short r=20; r>=11; r--) {
                    if ((itemStock[r-1]&31)>0
                            && weights[r]+carriedWeight<=capacity
                            && available>=prices[r]
                            ) {
                        money -= prices[r];
                        available -= prices[r];
                        short cur=inventorySize;
                        for (short i=0; i<inventorySize; i++) {
                            if (inventory[i]%256==r) {
                                cur=i;
                            }
                        }
                        if (cur<inventorySize) {
                            inventory[cur]+=1*256;
                        } else {
                            inventory[inventorySize]=(short)(r+(1*256));
                            inventorySize++;
                        }
                        ammo[r]+=1;
                        carriedWeight+=weights[r];
                        pushHistory((byte)r);
                        itemStock[r-1]--;
                    }
                }
            }
        }
    }

    public static final void buildGarageOptions() {
        for (short n=0; n<26; n++) {
            shopItems[n]=0;
        }
        shopItemCount=0;
        for (short n=30; n<=34; n++) {
                shopItems[shopItemCount]=n;
                shopItemCount++;
        }

        shopItems[shopItemCount]=42;
            shopItemCount++;

        // Entry 43 is offered only while vehicleType is below 7.
        if (vehicleType<7) {
            shopItems[shopItemCount]=43;
            shopItemCount++;

        }

        shopItems[shopItemCount]=44;
            shopItemCount++;
    }

    public static final void pushHistory(byte r) {
        history[historySize]=r;
        historySize++;
    }

    /**
     * This is LIFO. With historySize 0 this throws ArrayIndexOutOfBoundsException, as a push past
     * 100 entries would.
     */
    public static final byte popHistory() {
        historySize--;
        return history[historySize];
    }

    public static final void initShopTable() {
        vehicleStats = new short[6][6];
        vehicleStats[0][0]= 400;
        vehicleStats[0][1]=20;
        vehicleStats[0][2]=25;
        vehicleStats[0][5]=10;
        vehicleStats[0][3]=15;
        vehicleStats[0][4]=50;

        vehicleStats[1][0]= 450;
        vehicleStats[1][1]=27;
        vehicleStats[1][2]=33;
        vehicleStats[1][5]=25;
        vehicleStats[1][3]=25;
        vehicleStats[1][4]=60;

        vehicleStats[2][0]= 525;
        vehicleStats[2][1]=35;
        vehicleStats[2][2]=45;
        vehicleStats[2][5]=45;
        vehicleStats[2][3]=35;
        vehicleStats[2][4]=75;

        vehicleStats[3][0]= 600;
        vehicleStats[3][1]=43;
        vehicleStats[3][2]=55;
        vehicleStats[3][5]=65;
        vehicleStats[3][3]=50;
        vehicleStats[3][4]=90;

        vehicleStats[4][0]= 700;
        vehicleStats[4][1]=50;
        vehicleStats[4][2]=65;
        vehicleStats[4][5]=75;
        vehicleStats[4][3]=75;
        vehicleStats[4][4]=110;

        vehicleStats[5][0]= 800;
        vehicleStats[5][1]=58;
        vehicleStats[5][2]=80;
        vehicleStats[5][5]=80;
        vehicleStats[5][3]=100;
        vehicleStats[5][4]=135;

    }

    public static final short computeCarriedWeight() {
        short val=0;
        for (short n=1; n<21; n++) {
            if (n>=1 && n<=3) {
                // Weight counts whole packs only: 25 units of id 2 are 2 packs, giving 2*5 = 10.
                val+=(ammo[n]/10)*weights[n];
            } else if (n>=4 && n<=6) {
                val+=(ammo[n]/8)*weights[n];
            } else if (n>=7 && n<=9) {
                val+=(ammo[n]/5)*weights[n];
            } else {
                val+=ammo[n]*weights[n];
            }
        }
        return val;
    }


    public boolean running = true;
    /**
     * Pixel sizes are scaled by scaleFactor / scaleDivisor, so 2/2 leaves them unchanged.
     * scaleDivisor must never be 0.
     */
    public static int savedTime;
    public static int total;
    public static int bestScore2;
    public static int bestScore;
    public static short bestDepth;
    public static short switchState = 0;
    public static short cooldownTimer = 0;
    public static boolean hintKey2;
    public static boolean hintKey8;
    public static boolean hintKey4;
    public static boolean hintKey6;
    public static boolean hintKey5;
    public static boolean hintKey1;
    public static boolean hintKey3;
    public static short hoverIndex;
    public static short tapChainTimer;
    public static short stepValue;
    public static boolean leftTargetShown;
    public static boolean rightTargetShown;
    public static int descHeight;
    public static int descWidth;
    public static int[] fontColors;
    public static short scrollSpeed = 0;
    public static byte bestLevel = 1;
    public static short acceleration = 25;
    public static short braking = 45;
    public static short bestStage;
    public static short maxStage = 0;
    public static byte difficulty3 = 0;
    public static byte displayMode = 0;

    public static final void applyVehicleStats(short level) {
        // Columns are read as 0 maxSpeed, 1 acceleration, 2 braking, 3 capacity, 4 powerMax, 5
        // windResist. Columns 3 and 4 are not in field order.
        short row = tierOfVehicle(level);
        maxSpeed = vehicleStats[row][0];
        acceleration = vehicleStats[row][1];
        braking = vehicleStats[row][2];
        windResist = vehicleStats[row][5];
        powerMax = vehicleStats[row][4];
        capacity = vehicleStats[row][3];
        // Each owned upgrade bit raises one of the base stats.
        if ((upgrades & 1) == 1) {
            // Percentages use integer math and truncate. For example, 800 * 110 / 100 = 880, and
            // 25 * 115 / 100 = 28, not 28.75.
            maxSpeed = (short) (maxSpeed * 110 / 100);
            acceleration = (short) (acceleration * 115 / 100);
        }

        if ((upgrades & 2) == 2) {
            braking = (short) (braking * 115 / 100);
        }

        if ((upgrades & 4) == 4) {
            capacity = (short) (capacity * 120 / 100);
        }

        if ((upgrades & 8) == 8) {
            powerMax = (short) (powerMax * 120 / 100);
        }

        if ((upgrades & 16) == 16) {
            windResist = (short) (windResist + 10);
        }

        // Each 25 points of windResist removes one column. windResist 0 gives 4 columns, 30 gives 3,
        // and 100 or more gives 0.
        friction = (short) (4 - windResist / 25);
        if (friction < 0) {
            friction = 0;
        }

    }

    /**
     * Maps a vehicle type to its row in vehicleStats. Types 0 to 3 keep their number, 5 becomes 4, 7
     * becomes 5, and 4, 6 or anything above 7 falls back to row 0.
     */
    public static final byte tierOfVehicle(short vehicle) {
        byte result = 0;
        if (vehicle <= 3) {
            result = (byte) vehicle;
        }

        if (vehicle == 5) {
            result = 4;
        }

        if (vehicle == 7) {
            result = 5;
        }

        return result;
    }

    /**
     * Undoes tierOfVehicle for rows 4 and 5. For example, vehicle 5 maps to row 4, and row 4 maps
     * back to 5.
     */
    public static final byte vehicleOfTier(short tier) {
        byte result = 0;
        if (tier <= 3) {
            result = (byte) tier;
        }

        if (tier == 4) {
            result = 5;
        }

        if (tier == 5) {
            result = 7;
        }

        return result;
    }

    public static final short vehicleYOffset(short level) {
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

    public static final void markVehicleSprites(short level) {
        if (level < 7) {
            // The layout uses rows of 10 entries, and this writes column 9. For example, level 3
            // sets 1179 and 1189.
            Screen.sprites[(114 + level) * 10 + 9] = 1;
            if (level > 2) {
                Screen.sprites[(114 + level + 1) * 10 + 9] = 1;
            }
        } else {
            // Rows 121 to 125, column 9, are the same cells the formula would give for levels 7 to
            // 11.
            Screen.sprites[1219] = 1;
            Screen.sprites[1229] = 1;
            Screen.sprites[1239] = 1;
            Screen.sprites[1249] = 1;
            Screen.sprites[1259] = 1;
        }

    }

    // Maps an upgrade index to its bit in upgrades.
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
            Screen.openOutput();
            // The write order here is the record layout: loadProgress reads the same eleven fields
            // in the same order and widths (short, byte, byte, int, short, int, short, int, byte,
            // int, short), so any change must be made in both places.
            Screen.outStream.writeShort(maxStage);
            Screen.outStream.writeByte(difficulty3);
            Screen.outStream.writeByte(bestLevel);
            Screen.outStream.writeInt(savedTime);
            Screen.outStream.writeShort(vehicleType);
            Screen.outStream.writeInt(bestScore2);
            Screen.outStream.writeShort(bestStage);
            Screen.outStream.writeInt(Screen.optionBits);
            Screen.outStream.writeByte(bestStreak);
            Screen.outStream.writeInt(bestScore);
            Screen.outStream.writeShort(bestDepth);
            Screen.writeRecord(3);
            Screen.recordData = null;
            Screen.outStream = null;
            Screen.tempStream = null;
            Screen.inStream = null;
        } catch (Exception e) {
        }

    }

    public static final void loadProgress() {
        try {
            if (Screen.hasRecord(3)) {
                Screen.openRecord(3);
                // The reads must mirror saveProgress field for field. If a read throws, the fields
                // already read keep their new values and the rest keep their old ones.
                maxStage = Screen.inStream.readShort();
                difficulty3 = Screen.inStream.readByte();
                bestLevel = Screen.inStream.readByte();
                savedTime = Screen.inStream.readInt();
                vehicleType = Screen.inStream.readShort();
                bestScore2 = Screen.inStream.readInt();
                bestStage = Screen.inStream.readShort();
                Screen.optionBits = Screen.inStream.readInt();
                bestStreak = Screen.inStream.readByte();
                bestScore = Screen.inStream.readInt();
                bestDepth = Screen.inStream.readShort();
                Screen.recordData = null;
                Screen.outStream = null;
                Screen.tempStream = null;
                Screen.inStream = null;
            } else {
                // Without record 3, only these five fields are reset. maxStage, bestLevel,
                // savedTime, vehicleType, bestScore2 and bestStage keep whatever they already hold.
                difficulty3 = 0;
                Screen.optionBits = 0;
                bestDepth = 0;
                bestStreak = 0;
                bestScore = 0;
            }

            if (maxStage > 30) {
                maxStage = 30;
            }
        } catch (Exception e) {
        }

    }

    public static final void startStage(short stageNum, boolean isRepeat) {
        descBox = null;
        descBox = createListState(descWidth, descHeight, 0, 142);
        setScrollSpeed(descBox, 0, 0);
        scrollSpeed = 0;
        stageRunning = false;
        setState(21);
        waitTimer = 15;
        if (!isRepeat) {
            // Only these seven flags are cleared for every stage. Others such as spawnLocked or
            // inputLocked keep their values unless the stage sets them below.
            hintKey2 = false;
            hintKey8 = false;
            hintKey4 = false;
            hintKey6 = false;
            hintKey5 = false;
            hintKey1 = false;
            hintKey3 = false;
            // Stage 16 keeps its stepValue and stepCount counts across a restart.
            if (stageNum != 16) {
                stepValue = 0;
                stepCount = 0;
            }

            if (stageNum == 1) {
                hintKey4 = true;
                hintKey6 = true;
                leftTargetShown = false;
                rightTargetShown = false;
            }

            if (stageNum == 2) {
                hintKey6 = true;
            }

            if (stageNum == 3) {
                hintKey5 = true;
                spawnLocked = false;
            }

            if (stageNum == 4 || stageNum == 5 || stageNum == 6) {
                hintKey5 = true;
                spawnLocked = false;
            }

            if (stageNum == 7) {
                hintKey5 = true;
                spawnLocked = false;
            }

            if (stageNum == 8) {
                hintKey6 = true;
                spawnLocked = false;
            }

            if (stageNum == 9) {
                hintKey6 = true;
                spawnLocked = false;
                hintKey4 = true;
                hintKey5 = true;
                unitsPaused = false;
            }

            if (stageNum == 11) {
                hoverIndex = 1;
                spawnLocked = false;
            }

            if (stageNum == 12) {
                hoverIndex = 2;
                spawnLocked = false;
                stepCount = 5;
            }

            if (stageNum == 13) {
                hoverIndex = 3;
                spawnLocked = false;
                timeLeft = 300;
                levelTimeLimit = 300;
            }

            if (stageNum == 14) {
                hoverIndex = 0;
                hintKey2 = true;
                hintKey8 = true;
                moveLocked = false;
                // 30000 still fits in a short, since the largest short is 32767.
                timeLeft = 30000;
                levelTimeLimit = 30000;
            }

            if (stageNum == 15) {
                hintKey5 = true;
                spawnLocked = false;
                inputLocked = true;
                leftTargetShown = true;
                rightTargetShown = true;
            }

            // This must stay in step with the action_id 16 branch in updateAction, which applies
            // the same three-way choice.
            if (stageNum == 16) {
                spawnLocked = false;
                if (!leftTargetShown && facing == 0) {
                    hintKey6 = true;
                    hintKey4 = false;
                    hintKey5 = false;
                } else if (!rightTargetShown && facing == 1) {
                    hintKey6 = false;
                    hintKey4 = true;
                    hintKey5 = false;
                } else {
                    hintKey6 = false;
                    hintKey4 = false;
                    hintKey5 = true;
                }
            }

            if (stageNum == 17) {
                hintKey1 = true;
                hintKey3 = true;
                fireLocked = false;
                leftTargetShown = true;
                rightTargetShown = true;
                currentItem = 2;
            }

            if (stageNum == 18) {
                itemsPaused = false;
                inputLocked = false;
                currentItem = 2;
            }

            if (stageNum == 19) {
                trapsPaused = false;
                spawnLocked = false;
                currentItem = 2;
            }

            if (stageNum == 21) {
                hintKey2 = true;
                hintKey8 = true;
                moveLocked = false;
            }

            if (stageNum == 22) {
                hintKey5 = true;
                spawnLocked = false;
                currentItem = 17;
            }

            if (stageNum == 24) {
                stepValue = 25;
                inputLocked = true;
                spawnLocked = true;
            }
        } else {
            // Alternate texts for stages 1, 2 and 7.
            if (stageNum == 1) {
                stageNum = 25;
            }

            if (stageNum == 2) {
                stageNum = 26;
            }

            if (stageNum == 7) {
                stageNum = 27;
            }
        }

        // String ids run consecutively from 65753 for stage 1, so stage 25 reads 65777. A new
        // stage id needs a matching string at this offset.
        String text = Screen.getString(65753 + stageNum - 1);
        addItem(descBox, text, fontColors);
        stageDelay = 0;
        // Stages 18 and 19 fall in this range too, but the next check runs afterwards and raises
        // them to 300, so these two checks must stay in this order.
        if (stageNum >= 1 && stageNum <= 8 || stageNum >= 14 && stageNum <= 22 || stageNum >= 25 && stageNum <= 27) {
            stageDelay = 150;
        }

        if (stageNum == 9 || stageNum == 10 || stageNum == 18 || stageNum == 19) {
            stageDelay = 300;
        }

    }

    /**
     * Every successful action goes through here: it bumps stageId, sets cooldownTimer to 5 and
     * switches to stage 6.
     */
    public static final void advanceStage() {
        stageId = (short) (stageId + 1);
        stageRunning = true;
        stageTimer = 5;
        cooldownTimer = 5;
        setReaction((short) 6);
    }

    public static final void updateAction(short actionId) {
        // Both timers tick down once per call, before any action runs. A tapChainTimer set to 15
        // therefore reaches 0 after 15 later calls.
        if (cooldownTimer > 0) {
            cooldownTimer = (short) (cooldownTimer - 1);
        }

        if (tapChainTimer > 0) {
            tapChainTimer = (short) (tapChainTimer - 1);
        }

        if (actionId == 1) {
            if (direction == 1) {
                // speed accumulates each call, and once the total passes 1200 the hint is cleared
                // and stage 3 is selected.
                stepValue = (short) (stepValue + speed);
                if (stepValue > 1200) {
                    hintKey6 = false;
                    setReaction((short) 3);
                }
            }

            if (direction == 0) {
                stepCount = (short) (stepCount + speed);
                if (stepCount > 1200) {
                    hintKey4 = false;
                    setReaction((short) 3);
                }
            }

            if (!hintKey6 && !hintKey4) {
                advanceStage();
            }
        }

        if (actionId == 2) {
            if (direction == 1 && hintKey6 && speed > maxSpeed - 20) {
                hintKey6 = false;
                hintKey4 = true;
                setReaction((short) 3);
            }

            if (direction == 0 && hintKey4 && speed < 20) {
                hintKey4 = false;
                advanceStage();
            }
        }

        if (actionId == 3 && fireDelay > 0) {
            advanceStage();
            stageTimer = (short) (stageTimer + 35);
            hintKey5 = false;
        }

        if (actionId == 4) {
            if (stepValue < 7 && fireDelay > 0) {
                advanceStage();
                hintKey5 = false;
                spawnLocked = true;
                stageTimer = (short) (stageTimer + 25);
            }

            if (stepValue > 15 && fireDelay > 0) {
                // Because advanceStage also increments stageId, this path adds 2 in total.
                stageId = (short) (stageId + 1);
                advanceStage();
                hintKey5 = false;
                spawnLocked = true;
                stageTimer = (short) (stageTimer + 25);
            }
        }

        if (actionId == 5 && stepValue > 15 && fireDelay > 0) {
            hintKey5 = false;
            stageId = (short) (stageId + 1);
            advanceStage();
            spawnLocked = true;
            stageTimer = (short) (stageTimer + 25);
        }

        if (actionId == 6 && stepValue < 7 && fireDelay > 0) {
            hintKey5 = false;
            advanceStage();
            spawnLocked = true;
            stageTimer = (short) (stageTimer + 25);
        }

        if (actionId == 7) {
            if (stepValue < 10 && fireDelay == 1) {
                stepCount = (short) (stepCount + 1);
                tapChainTimer = 15;
                // The stage advances every three taps: stepCount 3 selects stage 7, and stepCount
                // 6 selects stage 8.
                setReaction((short) (6 + stepCount / 3));
            }

            // On the same call as a tap, tapChainTimer is 15, so the chain only resets after the
            // taps stop.
            if (tapChainTimer == 0) {
                stepCount = 0;
            }

            if (stepCount == 5) {
                hintKey5 = false;
                advanceStage();
                spawnLocked = true;
                stageTimer = (short) (stageTimer + 25);
            }
        }

        if (actionId == 8) {
            if (direction == 1 && hintKey6 && speed > maxSpeed - 20) {
                hintKey6 = false;
                hintKey4 = true;
                setReaction((short) 3);
            }

            if (facing == 0 && hintKey4) {
                hintKey4 = false;
                hintKey5 = true;
                setReaction((short) 3);
            }

            if (facing == 0 && hintKey5 && direction == 1 && fireDelay == 1) {
                hintKey5 = false;
                advanceStage();
                spawnLocked = true;
                stageTimer = (short) (stageTimer + 25);
            }

            if (facing != 0 && hintKey5) {
                hintKey5 = false;
                hintKey6 = false;
                hintKey4 = true;
            }

            if (direction != 1 && hintKey5) {
                hintKey5 = false;
                hintKey6 = true;
                hintKey4 = false;
            }
        }

        if (actionId == 9 && stepValue == 1) {
            hintKey5 = false;
            hintKey6 = false;
            hintKey4 = false;
            spawnLocked = true;
            advanceStage();
            spawnLocked = true;
            stageTimer = (short) (stageTimer + 5);
        }

        short value;
        short offset;
        if (actionId == 10) {
            if (stepCount == 0) {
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
                    hintKey4 = false;
                    hintKey6 = true;
                } else if (offset > 25) {
                    hintKey4 = true;
                    hintKey6 = false;
                } else {
                    hintKey4 = false;
                    hintKey6 = false;
                }
            } else {
                advanceStage();
                spawnLocked = true;
                stageTimer = (short) (stageTimer + 15);
                stepCount = 0;
                hintKey4 = false;
                hintKey6 = false;
            }
        }

        if (actionId == 11 && stepCount >= 5) {
            advanceStage();
        }

        if (actionId == 12 && stepCount >= 10) {
            advanceStage();
        }

        if (actionId == 13 && timeLeft <= 10) {
            advanceStage();
            spawnLocked = true;
            timeLeft = 300;
            levelTimeLimit = 300;
        }

        if (actionId == 14 && currentItem == 10) {
            moveLocked = true;
            inputLocked = true;
            hintKey2 = false;
            hintKey8 = false;
            advanceStage();
            stageTimer = (short) (stageTimer + 15);
            stepCount = 0;
            stepValue = 0;
        }

        if (actionId == 15) {
            // The steps of 5 stop once 50 is reached when starting from a multiple of 5. A value
            // like 49 would still step to 54.
            if (stepValue < 50) {
                stepValue = (short) (stepValue + 5);
            }

            if (stepCount < 50) {
                stepCount = (short) (stepCount + 5);
            }

            // Action 15 succeeds once either flag is cleared, while action 17 needs both cleared.
            if (!leftTargetShown || !rightTargetShown) {
                advanceStage();
                spawnLocked = true;
            }
        }

        if (actionId == 16) {
            if (!leftTargetShown && facing == 0) {
                hintKey6 = true;
                hintKey4 = false;
                hintKey5 = false;
            } else if (!rightTargetShown && facing == 1) {
                hintKey6 = false;
                hintKey4 = true;
                hintKey5 = false;
            } else {
                hintKey6 = false;
                hintKey4 = false;
                hintKey5 = true;
            }

            if (!leftTargetShown && !rightTargetShown) {
                hintKey6 = false;
                hintKey4 = false;
                hintKey5 = false;
                advanceStage();
                spawnLocked = true;
            }
        }

        if (actionId == 17) {
            if (stepValue < 50) {
                stepValue = (short) (stepValue + 5);
            }

            if (stepCount < 50) {
                stepCount = (short) (stepCount + 5);
            }

            if (!leftTargetShown && !rightTargetShown) {
                advanceStage();
                spawnLocked = true;
            }

            if (!leftTargetShown) {
                hintKey1 = false;
            }

            if (!rightTargetShown) {
                hintKey3 = false;
            }
        }

        if (actionId == 18) {
            if (thieves[0][7] != 1 && stepCount == 0) {
                value = (short) (playerX + playerOffset * scaleFactor / scaleDivisor - thieves[0][0]);
                if (value > worldWidth / 2) {
                    value = (short) (value - worldWidth);
                }

                if (value < -worldWidth / 2) {
                    value = (short) (value + worldWidth);
                }

                offset = (short) (value * scaleDivisor / scaleFactor);
                if (offset < -20) {
                    hintKey4 = false;
                    hintKey6 = true;
                } else if (offset > 20) {
                    hintKey4 = true;
                    hintKey6 = false;
                } else {
                    hintKey4 = false;
                    hintKey6 = false;
                }

                // Within 60 units, the sign of the offset chooses which of hintKey3 and hintKey1
                // is set.
                if (offset > -60 && offset < 0) {
                    hintKey3 = true;
                    hintKey1 = false;
                } else if (offset > 0 && offset < 60) {
                    hintKey3 = false;
                    hintKey1 = true;
                } else {
                    hintKey1 = false;
                    hintKey3 = false;
                }
            }

            if (stepCount >= 1) {
                advanceStage();
                spawnLocked = true;
                stageTimer = (short) (stageTimer + 25);
                stepCount = 0;
                hintKey1 = false;
                hintKey3 = false;
                hintKey4 = false;
                hintKey6 = false;
            }
        }

        if (actionId == 19 || actionId == 20) {
            if (stepCount == 0) {
                // The target x is picks[0][0] cells times cellWidth, plus half of layout[234].
                value = (short) (playerX + playerOffset * scaleFactor / scaleDivisor - (picks[0][0] * cellWidth + Screen.sprites[234] / 2));
                if (value > worldWidth / 2) {
                    value = (short) (value - worldWidth);
                }

                if (value < -worldWidth / 2) {
                    value = (short) (value + worldWidth);
                }

                offset = (short) (value * scaleDivisor / scaleFactor);
                if (actionId == 19) {
                    if (offset < -50) {
                        hintKey4 = false;
                        hintKey6 = true;
                        hintKey5 = false;
                    } else if (offset > 50) {
                        hintKey4 = true;
                        hintKey6 = false;
                        hintKey5 = false;
                    } else {
                        hintKey4 = false;
                        hintKey6 = false;
                        // Inside ±50 the player is not steered, and ducking is set only for
                        // offsets of 25 to 50 on either side.
                        if (offset > -25 && offset < 25) {
                            hintKey5 = false;
                        } else {
                            hintKey5 = true;
                        }
                    }
                }

                if (actionId == 20) {
                    if (offset < -8) {
                        hintKey4 = false;
                        hintKey6 = true;
                    } else if (offset > 8) {
                        hintKey4 = true;
                        hintKey6 = false;
                    } else {
                        // Inside ±8 only hintKey1 and hintKey3 are cleared, and hintKey4 and
                        // hintKey6 keep their values.
                        hintKey1 = false;
                        hintKey3 = false;
                    }
                }
            } else {
                advanceStage();
                spawnLocked = true;
                stepCount = 0;
            }
        }

        if (actionId == 21 && currentItem == 17) {
            moveLocked = true;
            hintKey2 = false;
            hintKey8 = false;
            advanceStage();
            stepCount = 0;
            stepValue = 0;
        }

        if (actionId == 22 && shotTimer == 1) {
            advanceStage();
            stageTimer = (short) (stageTimer + 75);
            hintKey5 = false;
        }

        if (actionId == 23) {
            advanceStage();
            stageTimer = (short) (stageTimer + 15);
        }

        if (actionId == 24) {
            // Stage 24 starts stepValue at 25, so this counts down 25 calls before deciding.
            if (stepValue <= 0) {
                if (!playAfterTutorial) {
                    Screen.stopSounds();
                    displayMode = -1;
                    Screen.playSound(1);
                    Screen.history.removeAllElements();
                    Screen.setScreen(0);
                    Screen.applyScreen();
                    // Returns at once, so nothing after this branch runs on this call.
                    return;
                }

                currentLevel = 1;
                score = 0;
                setState(80);
            } else {
                stepValue = (short) (stepValue - 1);
            }
        }

    }

    /**
     * The score parameter hides the static score field, so the caller's value is what gets drawn.
     */
    public static final void drawHud(Graphics canvas, int score, boolean showTimer, boolean showPower, boolean showDist) {
        Screen.drawSprite(canvas, 0, 0, 137, 16697);
        short innerWidth = (short) (screenWidth - Screen.sprites[1374] * 2);
        // The tile count is the ceiling of innerWidth / tile width. For example, with width 100
        // and tiles of 16, this gives 7 tiles, covering 112 pixels.
        short hudTileCount = (short) ((innerWidth - 1) / Screen.sprites[1364] + 1);
        // The overflow is split evenly on both sides. In that example the tiles start 6 pixels
        // left of the inner edge.
        short tileStart = (short) ((innerWidth - hudTileCount * Screen.sprites[1364]) / 2 + Screen.sprites[1374]);

        for (int tile = 0; tile < hudTileCount; ++tile) {
            Screen.drawSprite(canvas, tileStart + tile * Screen.sprites[1364], 0, 136, 0);
        }

        Screen.drawSprite(canvas, screenWidth - Screen.sprites[1374], 0, 137, 16698);
        // spare is the width left after the three panels and five digit widths. The power panel is
        // offset by half of it, and the distance panel by a third from the right.
        short spare = (short) (screenWidth - Screen.sprites[1344] - Screen.sprites[1414] - Screen.sprites[1354] - Screen.sprites[784] * 5);
        short amount;
        if (showTimer) {
            Screen.drawSprite(canvas, 0, 0, 134, 0);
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
                Screen.drawSprite(canvas, 8 * scaleFactor / scaleDivisor, 1 + 2 * scaleFactor / scaleDivisor, 79, amount);
            }

            if (hoverIndex == 3) {
                // The marker bobs through 5 heights driven by waitTimer + timeLeft.
                Screen.drawSprite(canvas, Screen.sprites[1344] / 2, Screen.sprites[1345] - 5 - (waitTimer + timeLeft) % 5, 75, 0);
            }
        }

        if (showPower) {
            Screen.drawSprite(canvas, Screen.sprites[1344] + spare / 2, 0, 140, 0);
            // The fill width is proportional to caughtCount / powerMax, which must be nonzero.
            // Only that much of sprite 141 is shown through the clip.
            amount = (short) (caughtCount * Screen.sprites[1414] / powerMax);
            canvas.clipRect(Screen.sprites[1344] + spare / 2, 0, amount, Screen.sprites[1415]);
            Screen.drawSprite(canvas, Screen.sprites[1344] + spare / 2, 0, 141, 0);
            Screen.resetClip(canvas);
            if (hoverIndex == 2) {
                Screen.drawSprite(canvas, Screen.sprites[1344] + Screen.sprites[1414] / 2 + spare / 2, Screen.sprites[1415] - 5 - (waitTimer + timeLeft) % 5, 75, 0);
            }
        }

        if (showDist) {
            Screen.drawSprite(canvas, screenWidth - Screen.sprites[1354] - spare / 3, 0, 135, 0);
            Screen.drawText(canvas, screenWidth - Screen.sprites[1354] - spare / 3 - spare / 20, (Screen.sprites[1355] - Screen.sprites[785]) / 2, "" + score, 99, 2, 78, 0, 0);
            if (hoverIndex == 1) {
                Screen.drawSprite(canvas, screenWidth - Screen.sprites[1354] - spare / 3, Screen.sprites[1355] - 5 - (waitTimer + timeLeft) % 5, 75, 0);
            }
        }

    }

    public static short textY;
    public static short touchY;
    /**
     * Offsets throughout are written as n * scaleFactor / scaleDivisor, multiplied first so
     * integer division loses less. The divisor must be nonzero.
     */
    public static short pickupDelay = 0;
    public static short bonusMul = 5;
    public static short bonusGemChance = 25;
    public static boolean cellVisible[];
    public static byte itemStock[];
    public static short shopItems[];
    public static short shopItemCount;
    public static boolean flagReturn = false;
    public static short dashTimer = 0;
    public static byte startRow;
    public static short visibleBoxCount;
    public static boolean itemRowScrolls;
    public static short autoSpendUsed;



    public static final void drawBottomBar(Graphics g)
    {
        short y = (short) (screenHeight - Screen.sprites[1395]);
        Screen.drawSprite(g, 0, y, 139, 16699);
        // This is the count of middle tiles, rounded up so the gap between the caps is covered.
        // For example, width 240, cap 20 and tile 30 give 7 tiles spanning 210 pixels. startX is
        // then 15, so the row overhangs each cap by 5 pixels and stays centred.
        short middleTiles = (short) ((screenWidth - Screen.sprites[1394] * 2 - 1) / Screen.sprites[1384] + 1);
        short startX = (short) ((screenWidth - Screen.sprites[1394] * 2 - middleTiles * Screen.sprites[1384]) / 2 + Screen.sprites[1394]);
        for(short i = 0; i < middleTiles; i++)
            Screen.drawSprite(g, startX + i * Screen.sprites[1384], y, 138, 0);

        Screen.drawSprite(g, screenWidth - Screen.sprites[1394], y, 139, 16700);
    }

    public static final void drawLeftMarker(Graphics g)
    {
        short x = 0,
              y = (short) (screenHeight - Screen.sprites[25]);
        Screen.drawSprite(g, x + 2, y - 1, 2, 0);
    }

    public static final void drawRightMarker(Graphics g)
    {
        short x = (short) (screenWidth - 1 - Screen.sprites[24]),
              y = (short) (screenHeight - Screen.sprites[25]);
        Screen.drawSprite(g, x, y, 2, 2);
    }

    public static final void drawWallRow(Graphics g, short y1, short y2)
    {
        short wallHeight = (short) (y2 - y1);
        short size = Screen.sprites[1305];
        // This is the span between the side pieces plus 10 scaled pixels. xCount counts one extra
        // column for the partial remainder, and that column is dropped when the span divides
        // evenly.
        short xSpan = (short) (screenWidth - Screen.sprites[1334] * 2 + 10 * scaleFactor / scaleDivisor);
        short xCount = (short) (xSpan / size + 1);
        short lastDX = (short) (xSpan % size);
        short x1 = (short) (11 * scaleFactor / scaleDivisor);
        short sectionCount = (short) (wallHeight / size);
        if(wallHeight % size != 0)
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

        Screen.drawSprite(g, 0, y2 - Screen.sprites[1335], 133, 16696);
        Screen.drawSprite(g, screenWidth - Screen.sprites[1334], y2 - Screen.sprites[1335], 133, 16695);
    }

    public static final void drawItemRow(Graphics g, short y, short position, short highlightIndex) {
        short offsetX = 0;

        if (itemRowScrolls) {
            if (position > 0) {
                Screen.drawSprite(g, 1, y + 4 * scaleFactor / scaleDivisor, 142, 2);
            }
            offsetX += Screen.sprites[1424];
            offsetX += (screenWidth - Screen.sprites[1424] * 2 - visibleBoxCount * Screen.sprites[984]) / 2;
        }

        Screen.drawSprite(g, offsetX + highlightIndex * Screen.sprites[984], y, 98, 1);

        short iconX = 0;

        // This reads shopItems[position] through shopItems[position + visibleBoxCount - 1], so the array
        // must reach that far.
        for (short i = 0; i < visibleBoxCount; i++) {
            short itemId = shopItems[position + i];

            if (itemId > 0 && itemId < 21) {
                if ((itemStock[itemId - 1] & 0x1F) <= 0) {
                    Screen.drawSprite(g, iconX + offsetX, y, 98, 0);
                }

                // frame column from id % 5, row from id / 5
                Screen.drawSprite(
                        g,
                        iconX + offsetX + scaleFactor / scaleDivisor,
                        y + scaleFactor / scaleDivisor,
                        47,
                        0
                                | (itemId - 0 - 1) % 5  << 0
                                | (itemId - 0 - 1) / 5  << 4
                );
            }

            if (itemId >= 30 && itemId < 35) {
                // Each id from 30 to 34 maps to one upgrades bit: 30 to bit 0, 34 to bit 1, 32
                // to bit 2, 31 to bit 3, and 33 to bit 4. The dimmed backdrop marks an owned one.
                boolean isUsed =
                        (itemId == 30 && (upgrades & 0x1) == 1)
                                || (itemId == 34 && (upgrades & 0x2) == 2)
                                || (itemId == 32 && (upgrades & 0x4) == 4)
                                || (itemId == 31 && (upgrades & 0x8) == 8)
                                || (itemId == 33 && (upgrades & 0x10) == 16);

                if (isUsed) {
                    Screen.drawSprite(g, iconX + offsetX, y, 98, 0);
                }

                Screen.drawSprite(
                        g,
                        iconX + offsetX + scaleFactor / scaleDivisor,
                        y + scaleFactor / scaleDivisor,
                        101,
                        0 | (itemId - 30) << 0
                );
            }

            // The condition is inverted here: the backdrop is drawn when the condition is false.
            // Id 43 counts as set only when all five owned bits are present.
            if (itemId >= 40 && itemId <= 44) {
                boolean isUsed =
                        (itemId == 44 && weaponCount > 0)
                                || (itemId == 42 && historySize > 0)
                                || (itemId == 43 && (upgrades & 0x1F) == 31)
                                || (itemId == 40 && autoSpendUsed == 0);

                if (!isUsed) {
                    Screen.drawSprite(g, iconX + offsetX, y, 98, 0);
                }

                Screen.drawSprite(
                        g,
                        iconX + offsetX + scaleFactor / scaleDivisor,
                        y + scaleFactor / scaleDivisor,
                        101,
                        0 | 16 | (itemId - 40) << 0
                );
            }

            iconX += Screen.sprites[984];
        }

        // The highlight frame is drawn both before and after the icons, so it shows under and over
        // them.
        Screen.drawSprite(g, offsetX + highlightIndex * Screen.sprites[984], y, 98, 1);

        // The right arrow appears only while items remain past the visible window, that is, while
        // position + visibleBoxCount is less than shopItemCount.
        if (!itemRowScrolls || position >= shopItemCount - visibleBoxCount) {
            return;
        }

        Screen.drawSprite(g, screenWidth - Screen.sprites[1424] - 1, y + 4 * scaleFactor / scaleDivisor, 142, 3);
    }

    public static final void drawTiledArea(Graphics g, short xStart, short yStart, short xEnd, short yEnd)
    {
        short xSection = (short) (xEnd - xStart);
        short ySection = (short) (yEnd - yStart);
        short lastDX = (short) (xSection % Screen.sprites[994]);
        short lastDY = (short) (ySection % Screen.sprites[995]);
        short xCount = (short) (xSection / Screen.sprites[994]);
        short yCount = (short) (ySection / Screen.sprites[995]);

        if(lastDX != 0)
            xCount++;
        else
            lastDX = Screen.sprites[994];

        if(lastDY != 0)
            yCount++;
        else
            lastDY = Screen.sprites[995];

        short y = yStart;
        for(short tileRow = 0; tileRow < yCount; tileRow++)
        {
            short x = xStart;
            for(short tileCol = 0; tileCol < xCount; tileCol++)
            {
                // low bits pick the column piece, +16/+32 pick the row piece
                short index = 0;

                // A single column or row gets the last piece, because the second test overrides
                // the first.
                if(tileCol > 0 && tileCol < xCount - 1)
                    index = 1;
                if(tileCol == xCount - 1)
                    index = 2;

                if(tileRow > 0 && tileRow < yCount - 1)
                    index += 16;
                if(tileRow == yCount - 1)
                    index += 32;

                Screen.drawSprite(g, x, y, 99, index);

                // Only the second step uses the partial size, so the short tile sits second and
                // the rest stay on full steps. For example, width 50 with 16-pixel tiles draws at
                // 0, 16, 18 and 34, and the last tile ends at 50.
                if(tileCol != 1)
                    x += Screen.sprites[994];
                else
                    x += lastDX;
            }

            if(tileRow != 1)
                y += Screen.sprites[995];
            else
                y += lastDY;
        }

    }

    public static final void drawVehicle7Body(Graphics g, short screenX, short screenY)
    {
        int x = screenX - Screen.sprites[1214];
        Screen.drawSprite(g, x, screenY - Screen.sprites[1215], 121, 0);
        // The step comes before each draw, so tiles run leftward from one width before the start.
        // The last tile drawn has a negative x and covers the left edge.
        while(x >= 0)
        {
            x -= Screen.sprites[1234];
            Screen.drawSprite(g, x, screenY - Screen.sprites[1235], 123, 0);
        }

    }

    public static final void drawVehicle7Back(Graphics g, short screenX, short screenY)
    {
        int y = screenY - Screen.sprites[1235] + 6 * scaleFactor / scaleDivisor;
        int x = screenX - Screen.sprites[1214] - 12 * scaleFactor / scaleDivisor;
        int index = 0;
        Screen.drawSprite(g, x, y - Screen.sprites[1225], 122, index);
        int j = 0;
        for(; x >= 0; j++)
        {
            x -= Screen.sprites[1244];
            // The pattern repeats as frame 0 twice, then frame 1.
            if(j % 3 < 2)
                Screen.drawSprite(g, x, y - Screen.sprites[1245], 124, 0);
            else
                Screen.drawSprite(g, x, y - Screen.sprites[1245], 124, 1);
        }

        // Each layer sits on top of the previous one by subtracting that layer's tile height.
        y = y - Screen.sprites[1245];
        x = screenX - Screen.sprites[1254] - 38 * scaleFactor / scaleDivisor;
        Screen.drawSprite(g, x, y - Screen.sprites[1255], 125, 2);
        int k = 0;
        for(; x >= 0; k++)
        {
            x -= Screen.sprites[1254];
            // Every fourth tile, starting with the first one drawn in the loop, uses frame 1.
            if(k % 4 == 0)
                Screen.drawSprite(g, x, y - Screen.sprites[1255], 125, 1);
            else
                Screen.drawSprite(g, x, y - Screen.sprites[1255], 125, 0);
        }

        y = y - Screen.sprites[1255];
        x = screenX - Screen.sprites[1224] - 35 * scaleFactor / scaleDivisor;
        Screen.drawSprite(g, x, y - Screen.sprites[1225], 122, 0);
        int m = 0;
        for(; x >= 0; m++)
        {
            x -= Screen.sprites[1244];
            if(m % 3 < 2)
                Screen.drawSprite(g, x, y - Screen.sprites[1245], 124, 0);
            else
                Screen.drawSprite(g, x, y - Screen.sprites[1245], 124, 1);
        }

    }

    public static final void drawPanel(Graphics g, short width)
    {
        // The tiled frame extends 2 scaled pixels beyond the panel on every side, and descHeight
        // serves as the panel height.
        drawTiledArea(g, (short) (panelX - 2 * scaleFactor / scaleDivisor), (short) (panelY - 2 * scaleFactor / scaleDivisor), (short) (panelX + descWidth + 2 * scaleFactor / scaleDivisor), (short) (panelY + descHeight + 2 * scaleFactor / scaleDivisor));
        drawList(g, descBox, panelX, panelY, 20);
    }

    public static final void drawKeyHints(Graphics g, short activeStage, short activeState)
    {
        short heightShift = 0;
        for(short y = 0; y < 3; y++)
        {
            boolean rowEmpty = true;
            for(short x = 0; x < 3; x++)
            {
                boolean cellEnabled = false;
                if((hintKey1 && x == 0 && y == 0) || (hintKey2 && x == 1 && y == 0) || (hintKey3 && x == 2 && y == 0) || (hintKey4 && x == 0 && y == 1) || (hintKey5 && x == 1 && y == 1) || (hintKey6 && x == 2 && y == 1) || (hintKey8 && x == 1 && y == 2))
                    cellEnabled = true;
                if(cellEnabled)
                {
                    // cells not yet visible blink with the timer
                    if(cellVisible[x + y * 3 + 1] || timeLeft % 10 < 5 || activeState == 21)
                    {
                        int cellX = screenWidth / 2 + (x - 1) * Screen.sprites[764];
                        int cellY = skyTopY + 8 * scaleFactor / scaleDivisor + y * Screen.sprites[765] - heightShift;
                        Screen.drawSprite(g, cellX, cellY, 76, 0);
                        Screen.drawText(g, screenWidth / 2 + (x - 1) * Screen.sprites[764], (skyTopY + 7 * scaleFactor / scaleDivisor) + y * Screen.sprites[765] - heightShift, x + 1 + y * 3 + "", 99, 17, 77, 0, 0);
                    }
                    rowEmpty = false;
                }
            }

            // A row with no enabled cell takes no space, and later rows move up by one row height.
            if(rowEmpty)
                heightShift += Screen.sprites[765];
        }

        if((activeStage == 7 || activeStage == 11 || activeStage == 12) && stepCount > 0 && stageTimer == 0)
            Screen.drawText(g, screenWidth / 2, textY + 2 * scaleFactor / scaleDivisor, stepCount + "", 99, 1, 78, 0, 0);
        if(leftTargetShown)
            Screen.drawSprite(g, screenWidth / 2 - 50 * scaleFactor / scaleDivisor, cruiseY + (stepValue - 47) * scaleFactor / scaleDivisor, 74, 0);
        if(rightTargetShown)
            Screen.drawSprite(g, screenWidth / 2 + 50 * scaleFactor / scaleDivisor, cruiseY + (stepCount - 47) * scaleFactor / scaleDivisor, 74, 0);
    }

    /**
     * Level numbers start at 1: level 1 reads row 0 of the table, and level 0 would index row -1
     * and throw. A row must hold at least 68 bytes.
     */
    public static final void loadLevel(byte levelIndex)
    {
        byte level = (byte) (levelIndex - 1);
        brightness = levelData[level][0];
        tileCount = (short) (levelData[level][1] + 50);
        columns = (short) (tileCount / 5);
        // The world is a ring of the level's ground cells.
        worldWidth = (short) (tileCount * cellWidth);
        // The near layer scrolls with the camera, so its range is the whole world.
        nearParallax = worldWidth;
        // The back and fore layers scroll a quarter and a half of that, in whole tiles.
        backParallax = (short) (tileCount / 4 * backTileWidth);
        foreParallax = (short) (tileCount / 2 * foreTileWidth);
        // The columns repeat every columns tiles, and the clouds wrap with them.
        columnsParallax = (short) (columns * columnWidth);
        // Table bytes are signed, so each scaled field keeps the sign of its byte. The largest
        // byte, 127, times 100 is 12700, which still fits in a short.
        levelTimeLimit = (short) (levelData[level][2] * 100);
        // One byte packs two fields. The tens give the energy values and the units give windGustiness.
        // For example, byte 46 gives windMin 100, windMax 140, windGustiness 6, and windTarget
        // 120.
        windMin = (short) (levelData[level][3] / 10 * 25);
        windMax = (short) (levelData[level][3] / 10 * 35);
        windTarget = wind = (short) ((windMin + windMax) / 2);
        windGustiness = (short) (levelData[level][3] % 10);
        levelTarget = (short) (levelData[level][4] * 100);
        bonusValue = (short) (levelData[level][5] * 50);
        bonusFlags = levelData[level][6];
        bonusThreshold = levelData[level][7];
        // The threshold is multiplied by ten only when bits 4 to 6 of bonusFlags equal 001. Other
        // values in those bits keep the raw byte.
        if((bonusFlags & 0x70) == 16)
            bonusThreshold = (short) (bonusThreshold * 10);
        pickupDelay = (short) (levelData[level][8] * 10);
        dashTimer = levelData[level][9];
        minBombs = maxBombs = levelData[level][10];
        minSpades = maxSpades = levelData[level][11];
        gemChance = levelData[level][12];
        minPickValue = (short) (levelData[level][13] * 5);
        maxPickValue = (short) (levelData[level][14] * 5);
        minPicks = maxPicks = levelData[level][15];
        totalPicks = levelData[level][16];
        pickLifetime = (short) (levelData[level][17] * 10);
        lowItemChance = levelData[level][18];
        highItemChance = levelData[level][19];
        bonusGemChance = levelData[level][20];
        bonusMul = levelData[level][21];
        thiefCount = levelData[level][22];
        thiefAggressionStart = (short) (levelData[level][23] * 100);
        thiefAggressionMax = (short) (levelData[level][24] * 100);
        thiefAggressionRate = levelData[level][25];
        thiefDelayMin = (short) (levelData[level][26] * 10);
        thiefDelayMax = (short) (levelData[level][27] * 10);
        enemyCount = levelData[level][28];
        waveStartEnemies = levelData[level][29];
        extraSpawnInterval = (short) (levelData[level][30] * 10);
        // The byte 127 is a marker that gives 30000 instead of the 1270 the scaling would give.
        if(levelData[level][30] == 127)
            extraSpawnInterval = 30000;
        unitSpawnInterval = (short) (levelData[level][31] * 10);
        if(levelData[level][31] == 127)
            unitSpawnInterval = 30000;
        movableChance = levelData[level][32];
        short sum = 0;
        enemyTemplates[0][11] = 0;
        enemyTemplates[11][11] = 0;
        // Column 11 of templates 1 to 10 becomes a running total of the ten weights. A template
        // with weight 0 stores 0 even though the total carries on. For example, weights 3, 0, 5
        // store 3, 0, 8. Templates 0 and 11 are always 0.
        for(short i = 0; i < 10; i++)
        {
            sum += levelData[level][33 + i];
            if(levelData[level][33 + i] != 0)
                enemyTemplates[i + 1][11] = sum;
            else
                enemyTemplates[i + 1][11] = 0;
        }

        bonusTime = levelData[level][43] * 10;
        for(short i = 0; i < 20; i++)
        {
            itemStock[i] = levelData[level][44 + i];
            // The result is that any entry with a nonzero count in its low five bits leaves with
            // bit 0x20 set. An entry that already had 0x20 keeps it.
            if((itemStock[i] & 0x1f) > 0 || (itemStock[i] & 0x20) != 0)
                itemStock[i] = (byte) (itemStock[i] | 0x20);
        }

        comboScoreUnit = levelData[level][64];
        modeFlags = levelData[level][65];
        touchY = levelData[level][66];
        startRow = levelData[level][67];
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
            levelData = new byte[in.readShort()][];
            for(short i = 0; i < levelData.length; i++)
            {
                short size = in.readShort();
                levelData[i] = new byte[size];
                in.read(levelData[i]);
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


  
  /**
   * Slot values of 20 are read as a press. Slots 6 to 14 and 16 carry digits while paused.
   */
  public static short reserveCount        = 0;
  public static short lastFacing;
  /**
   * Scaled sizes are value * scaleFactor / scaleDivisor, with integer division last.
   */
  public static short savedItem           = 0;
  public static short swingStep        = 0;
  public static Entity[] entities;
  public static short buttonGap;
  public static short keyDelay          ;
  public static short keyRepeatCount         ;
  public static byte demoStep           ;
  public static byte demoEndStep            ;
  public static int cheatFlags            = 0;
  public static int cheatIndex            = 0;
  public static long codeSequence         = 0L;
  
  /**
   * Handles one tick of input. Paused and running states read keys differently, and
   * updateKeyStates always runs at the end.
   */
  public final void handleInput() {
    if (this.paused) {
      int key = -1;
      // Key 90 toggles: it calls resumeGame while paused and pauseGame while running.
      if (isActionPressed(90)) { resumeGame(); } else
      {
        if (isActionPressed(85) && (this.gameState > 9 || (Screen.menuVisible && Screen.currentScreen != -1))) {
          boolean action = true;
          if (Screen.menuVisible && Screen.currentScreen != -1) {
            // Only selection 15 continues from an open menu. It pushes selection, firstVisibleEntry and
            // highlightedEntry, so a reader pops Y first. Any other selection leaves the game paused.
            switch (Screen.currentScreen) {
              case 15:
              Screen.history.push(new Integer(Screen.currentScreen));
              Screen.history.push(new Integer(Screen.firstVisibleEntry));
              Screen.history.push(new Integer(Screen.highlightedEntry));
              action = true;
              break;
              default:
              action = false;
              break;
              }
          }
          else {
            Screen.history.removeAllElements();
          }
          if (action) {
            this.paused = false;
            resumeGame();
            Screen.setScreen(13);
            Screen.applyScreen();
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
          // Each digit takes 4 bits. Pressing 1 then 2 from zero gives 0x12 = 18. A long holds the
          // last 16 digits, and older digits shift out of the top.
          codeSequence <<= 4;
          codeSequence |= key;
          // The whole value is compared, so earlier nonzero digits still held in the upper bits
          // prevent a match until enough new digits push them out.
          if (codeSequence == 626341941L) {
            maxStage = 30;
            if (difficulty3 == 0) difficulty3 = 1;
          }
          if (codeSequence == 36905588L) score += 1000;
          if (codeSequence == 41362547L) {
            thiefAggressionStart = 95;
            thiefAggressionMax = 100;
            thiefAggressionRate = 40;
            thiefDelayMin = 0;
            thiefDelayMax = 1;
            thiefCount = 10;
          }
        }
      }
    }
    else
    {
      if (isActionPressed(90)) { pauseGame(); } else
      {
        if (Screen.menuVisible && Screen.currentScreen != -1) {
          if (isActionPressed(56)) Screen.moveUp();
          if (isActionPressed(55)) Screen.moveDown();
          if (isActionPressed(80)) {
            // A negative target index means there is no neighbour, so the press cancels or
            // confirms instead.
            if (Screen.upIndex >= 0) {
              Screen.select(Screen.upIndex, 0);
            }
            else { Screen.cancel(); }
          }
          if (isActionPressed(65)) {
            if (Screen.downIndex >= 0) {
              Screen.select(Screen.downIndex, 0);
            }
            else { Screen.cancel(); }
          }
          if (isActionPressed(85)) {
            if (Screen.rightIndex >= 0) {
              Screen.select(Screen.rightIndex, 0);
            }
            else {
              Screen.confirm();
            }
          }
        }
        else if (isActionPressed(85) && this.gameState > 9) {
          this.paused = false;
          Screen.history.removeAllElements();
          Screen.setScreen(13);
          Screen.applyScreen();
        }
        else
        {
          if (isActionPressed(99))
            switch (this.gameState) {
            case 5:
              clearStatus();
              shownAtMs = 0L;
              break;
              case 6:
              Screen.setScreen(14);
              Screen.applyScreen();
              break;
              default:
              break;
            }
          // Gameplay keys are skipped while bit cheatIndex of cheatFlags is set and cheatIndex is
          // nonzero. An open menu selection overrides this.
          if (cheatIndex == 0 || (cheatFlags & 1 << cheatIndex) == 0 || (Screen.menuVisible && Screen.currentScreen != -1)) {
            switch (this.gameState) {
            case 16:
              if (isActionPressed(20) && !moveLocked) {
                // Switching is ignored while any of these timers runs, but the cellVisible marks
                // below are still set.
                if (fireDelay == 0 && shotTimer == 0 && powerupTimer == 0) {
                  if (pendingBullet != 0) { detonateRemote(); }
                  // A first press records the start item in barFirstItem and opens a 30-tick window,
                  // and it moves only when reserveCount is positive. Presses inside the window
                  // always move. barCursor counts the steps between barFirstItem and currentItem,
                  // and at 0 barFirstItem is dragged along.
                  if (itemBarTimer == 0) {
                    barFirstItem = currentItem;
                    barCursor = 0;
                    itemBarTimer = 30;
                    if (reserveCount > 0) currentItem = previousHeldItem(currentItem);
                  } else {
                    itemBarTimer = 25;
                    currentItem = previousHeldItem(currentItem);
                    if (barCursor > 0) barCursor = (byte)(barCursor - 1); else
                      barFirstItem = previousHeldItem((byte)barFirstItem);
                  }
                  timeCycle = 0; }
                if (hintKey8)
                cellVisible[8] = true;
                if (hintKey2)
                cellVisible[2] = true; }
              if (isActionPressed(15) && !moveLocked) {
                if (fireDelay == 0 && shotTimer == 0 && powerupTimer == 0) {
                  if (pendingBullet != 0) { detonateRemote(); }
                  if (itemBarTimer == 0) {
                    barFirstItem = currentItem;
                    barCursor = 0;
                    itemBarTimer = 30;
                    if (reserveCount > 0) currentItem = nextHeldItem(currentItem);
                  } else {
                    itemBarTimer = 25;
                    currentItem = nextHeldItem(currentItem);
                    // barCursor stops at slotCount - 1, after which barFirstItem follows. With
                    // slotCount 4, barFirstItem trails by at most 3 steps.
                    if (barCursor < slotCount - 1) barCursor = (byte)(barCursor + 1); else
                      barFirstItem = nextHeldItem((byte)barFirstItem);
                  }
                  timeCycle = 0; }
                if (hintKey2)
                cellVisible[2] = true;
                if (hintKey8)
                cellVisible[8] = true; }
              if (isActionPressed(25) && !flagWon) {
                facing = 0;
                if (hintKey4)
                cellVisible[4] = true;
                // Pressing along the current direction builds speed by acceleration up to maxSpeed.
                // Pressing against it drains by braking, and at 0 the direction flips. With
                // the defaults that is 32 presses to the cap and 18 to reverse from it.
                if (direction == 0 && !inputLocked) {
                  speed += acceleration;
                  if (speed >= maxSpeed) speed = maxSpeed;
                }
                else if (direction == 1 && !inputLocked) {
                  speed -= braking;
                  if (speed <= 0) {
                    direction = 0;
                    speed = 0;
                  }
                }
              }
              if (isActionPressed(30) && !flagWon) {
                facing = 1;
                if (hintKey6)
                cellVisible[6] = true;
                if (direction == 1 && !inputLocked) {
                  speed += acceleration;
                  if (speed >= maxSpeed) speed = maxSpeed;
                }
                else if (direction == 0 && !inputLocked) {
                  speed -= braking;
                  if (speed <= 0) {
                    direction = 1;
                    speed = 0;
                  }
                } }
              if (isActionPressed(36) && !fireLocked)
              {
                if (hintKey1)
                cellVisible[1] = true;
                // The thrown item is the best stocked of 12, 11 and 10, with 10 as the fallback
                // even when empty. savedItem and lastFacing keep the previous state. swingStep
                // -1 is left and +1 is right, so weaponAnim becomes -3 or 3.
                if (fireDelay == 0 && shotTimer == 0 && powerupTimer == 0) {
                  lastFacing = facing;
                  facing = 0;
                  restorePending = 1;
                  savedItem = currentItem;
                  if ((this.ammo)[12] > 0) {
                    currentItem = 12;
                  } else if ((this.ammo)[11] > 0) {
                    currentItem = 11;
                  }
                  else {
                    currentItem = 10;
                  }
                  weaponAnim = 0;
                  swingStep = -1;
                  weaponAnim = (short)(3 * swingStep);
                  setState(19);
                }
              }
              if (isActionPressed(37) && !fireLocked) {
                if (hintKey3)
                cellVisible[3] = true;
                if (fireDelay == 0 && shotTimer == 0 && powerupTimer == 0) {
                  lastFacing = facing;
                  facing = 1;
                  restorePending = 1;
                  savedItem = currentItem;
                  if ((this.ammo)[12] > 0) {
                    currentItem = 12;
                  } else if ((this.ammo)[11] > 0) {
                    currentItem = 11;
                  }
                  else {
                    currentItem = 10;
                  }
                  weaponAnim = 0;
                  swingStep = 1;
                  weaponAnim = (short)(3 * swingStep);
                  setState(19);
                }
              }
              if (isActionPressed(35) && !spawnLocked) {
                if (hintKey5)
                cellVisible[5] = true;
                // Use requires no pending action and every timer at zero.
                if (pendingBullet == 0 && fireDelay == 0 && shotTimer == 0 && powerupTimer == 0 && cooldownTimer == 0) {
                  weaponAnim = 0;
                  if ((this.ammo)[currentItem] > 0) {
                    if (this.currentLevel == 33) {
                      fireDelay = 25;
                      blastEnemy(cameraTarget);
                      // bestDepth keeps the largest frame reached before frame restarts at 0.
                      if (bestDepth < frame) bestDepth = frame;
                      frame = 0;
                    }
                    else {
                      if (currentItem >= 10 && currentItem <= 12) {
                        if (facing == 1) swingStep = 1; else
                          swingStep = -1;
                        weaponAnim = (short)(3 * swingStep);
                      }
                      setState(19);
                    }
                  } else {
                    // These checks run in sequence, so an index above 9 from firstHeldItem is
                    // re-checked against defaultItem.
                    if (currentItem >= 1 && currentItem <= 9)
                    currentItem = firstHeldItem();
                    if (currentItem > 9)
                    if ((this.ammo)[defaultItem] > 0) { currentItem = (byte)defaultItem; }
                    else
                    currentItem = firstHeldItem();
                  } }
                if (pendingBullet != 0)
                detonateRemote();
              }
              // This is the same forward switch as key 15, but powerupTimer is not checked, and a
              // pending action is cancelled instead.
              if (isActionPressed(80) && !moveLocked) {
                timeCycle = 0;
                if (pendingBullet == 0) {
                  if (fireDelay == 0 && shotTimer == 0) {
                    if (itemBarTimer == 0) {
                      barFirstItem = currentItem;
                      barCursor = 0;
                      itemBarTimer = 30;
                      if (reserveCount > 0) currentItem = nextHeldItem(currentItem);
                    } else {
                      itemBarTimer = 25;
                      currentItem = nextHeldItem(currentItem);
                      if (barCursor < slotCount - 1) barCursor = (byte)(barCursor + 1); else
                        barFirstItem = nextHeldItem((byte)barFirstItem);
                    }
                  }
                }
                else detonateRemote();
              } break;
            case 19:
              // The action is carried out only in a frame where keys 35, 36 and 37 all test false.
              if (!isActionPressed(35) && !isActionPressed(36) && !isActionPressed(37)) {
                short offX = 5;
                int offY = 0;
                // Items 10 to 12 are not consumed from ammo here.
                if (((this.currentItem < 10) || (this.currentItem > 12)))
                (this.ammo)[currentItem]--;
                if (currentItem >= 1 && currentItem <= 9) {
                  defaultItem = currentItem;
                  fireDelay = 4;
                  if (stageId > 3 && stageId < 7) stepValue = weaponAnim;
                  // With stageId above 0, the item just used is given back.
                  if (stageId > 0) { (this.ammo)[currentItem]++; }
                  Screen.playSound(17);
                }
                if (currentItem >= 10 && currentItem <= 12) {
                  int power = 0;
                  if (currentItem == 10) {
                    powerupTimer = 4;
                    power = 10;
                    Screen.playSound(13);
                  }
                  if (currentItem == 12) {
                    powerupTimer = 8;
                    power = 30;
                    Screen.playSound(15);
                  }
                  if (currentItem == 11) {
                    powerupTimer = 6;
                    power = 20;
                    Screen.playSound(14);
                  }
                  // Multiplying before dividing keeps precision. The defaults 2/2 give size =
                  // power, and scaleFactor 3 over scaleDivisor 2 turns power 30 into 45.
                  short size = (short)(power * scaleFactor / scaleDivisor);
                  // weaponAnim is plus or minus 3 here, shifting the spawn by 3/20 of half the
                  // screen. A 240-pixel screen gives 18 pixels.
                  knockThievesNear(this.playerX + this.playerOffset * scaleFactor / scaleDivisor + (short)(screenWidth / 2 * this.weaponAnim / 20), size);
                  if (stageId >= 15 && stageId <= 17) {
                    short gap = (short)(50 * scaleFactor / scaleDivisor);
                    int base = (short)(screenWidth / 2 * this.weaponAnim / 20) + 8 * scaleFactor / scaleDivisor;
                    // rel is wrapped into plus or minus half of worldWidth, so a target across the
                    // seam is measured the short way. With worldWidth 1000, rel 700 becomes -300.
                    int rel = this.playerX - this.camX + this.playerOffset * scaleFactor / scaleDivisor;
                    if (rel > this.worldWidth / 2) rel -= this.worldWidth;
                    if (rel < -this.worldWidth / 2) rel += this.worldWidth;
                    // A flag is cleared when the shot lands within size/2 of a point gap pixels
                    // left (leftTargetShown) or right (rightTargetShown) of screen centre.
                    if (this.leftTargetShown && base + rel >= -gap + screenWidth / 2 - size / 2 && base + rel <= -gap + screenWidth / 2 + size / 2) this.leftTargetShown = false;
                    if (this.rightTargetShown && base + rel >= gap + screenWidth / 2 - size / 2 && base + rel <= gap + screenWidth / 2 + size / 2) this.rightTargetShown = false;
                  }
                }
                if (currentItem > 12) shotTimer = 6;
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
                // Items 10, 11, 12, 14 and 15 fire no bullet here. The sign of weaponAnim follows
                // facing.
                if (currentItem != 15 && currentItem != 14 && currentItem != 10 && currentItem != 11 && currentItem != 12)
                {
                  if (facing == 1)
                  addBullet(currentItem, (byte)weaponAnim, (short)(playerX + (playerOffset + offX) * scaleFactor / scaleDivisor), (short)(nearY + (bumpBase + offY) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight));
                  if (facing == 0)
                  addBullet(currentItem, (byte)-weaponAnim, (short)(playerX + (playerOffset + offX) * scaleFactor / scaleDivisor), (short)(nearY + (bumpBase + offY) * scaleFactor / scaleDivisor + nearHeight / 2 - vehicleHeight)); }
                if (currentItem == 15 || currentItem == 14) {
                  shotTimer = 6;
                  if (currentItem == 14)
                  currentItem = (byte)defaultItem;
                }
                setState(16);
              }
              if (isActionPressed(80)) {}
              break;
            case 21:
              if (isActionPressed(80) || (isActionPressed(35) && this.waitTimer == 0)) {
                setState(16);
                this.waitTimer = 0;
              }
              if (isActionPressed(51)) {
                // The value moves toward -8, and a positive value drops by 2, so reversing is
                // faster. Starting at 3 it goes 1, 0, -1, -2 and on to -8. With neither key, it
                // decays by one per call toward 0.
                scrollSpeed--;
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < -8) scrollSpeed = -8;
                setScrollSpeed(descBox, 0, scrollSpeed); } else
              if (isActionPressed(52)) {
                scrollSpeed++;
                if (scrollSpeed < 0) scrollSpeed++;
                if (scrollSpeed > 8) scrollSpeed = 8;
                setScrollSpeed(descBox, 0, scrollSpeed); }
              else {
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < 0) scrollSpeed++;
                setScrollSpeed(descBox, 0, scrollSpeed);
              } break;
            case 33:
              if (isActionPressed(51)) {
                scrollSpeed--;
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < -8) scrollSpeed = -8;
                setScrollSpeed(descBox, 0, scrollSpeed); } else
              if (isActionPressed(52)) {
                scrollSpeed++;
                if (scrollSpeed < 0) scrollSpeed++;
                if (scrollSpeed > 8) scrollSpeed = 8;
                setScrollSpeed(descBox, 0, scrollSpeed); }
              else if (descBox != null) {
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < 0) scrollSpeed++;
                setScrollSpeed(descBox, 0, scrollSpeed);
              }
              // The chosen entry is shopSlot + shopOffset, where shopSlot is the visible row and
              // shopOffset the scroll offset. Going up from the top wraps to the last entry. For
              // example, shopItemCount 12 and visibleBoxCount 5 give shopSlot 4 and shopOffset 7.
              if (isActionPressed(25) && this.keyDelay == 0 && !this.showHint) {
                this.inventoryFull = false;
                this.noMoney = false;
                if (this.shopSlot + this.shopOffset > 0) {
                  scrollSpeed = 0;
                  if (this.shopSlot > 0) { this.shopSlot = (short)(this.shopSlot - 1); } else
                  this.shopOffset = (short)(this.shopOffset - 1);
                  // The first step of a hold waits 6 ticks and later steps wait 2. keyRepeatCount
                  // counts the steps and is cleared once no key in the group tests true.
                  if (this.keyRepeatCount == 0) { this.keyDelay = 6; }
                  else
                  this.keyDelay = 2;
                  this.keyRepeatCount = (short)(this.keyRepeatCount + 1);
                } else {
                  this.keyDelay = 4;
                  this.shopSlot = (short)(this.shopItemCount - 1);
                  if (this.shopSlot > this.visibleBoxCount - 1) {
                    short span = (short)(this.shopSlot - (this.visibleBoxCount - 1));
                    this.shopSlot = (short)(this.shopSlot - span);
                    this.shopOffset = span;
                  } else {
                    this.shopOffset = 0;
                  }
                }
              }
              if (isActionPressed(30) && this.keyDelay == 0 && !this.showHint) {
                this.inventoryFull = false;
                this.noMoney = false;
                // Going down past the last entry wraps to the first, with the scroll reset.
                if (this.shopSlot + this.shopOffset < this.shopItemCount - 1) {
                  scrollSpeed = 0;
                  if (this.shopSlot < this.visibleBoxCount - 1) { this.shopSlot = (short)(this.shopSlot + 1); } else
                  this.shopOffset = (short)(this.shopOffset + 1);
                  if (this.keyRepeatCount == 0) { this.keyDelay = 6; }
                  else
                  this.keyDelay = 2;
                  this.keyRepeatCount = (short)(this.keyRepeatCount + 1);
                } else {
                  this.keyDelay = 4;
                  this.shopSlot = 0;
                  this.shopOffset = 0;
                }
              }
              // Closing the tutorial sets keyDelay, so the purchase test below, which needs
              // keyDelay 0, cannot fire on the same press.
              if ((isActionPressed(35) || isActionPressed(80)) && this.showHint) {
                this.keyDelay = 4;
                this.showHint = false;
                this.shopRefresh = true;
                this.bubbleStep = 0;
                scrollSpeed = 0; }
              if ((isActionPressed(35) || (isActionPressed(80) && this.shopItems[this.shopSlot + this.shopOffset] == 44)) && this.keyDelay == 0 && !this.showHint) {
                this.inventoryFull = false;
                this.noMoney = false;
                // Shop ids 1 to 20 keep their remaining stock in the low 5 bits of itemStock[id
                // - 1]. The price is prices[id] and the weight is weights[id]. Too little
                // counter sets noMoney; too much weight sets inventoryFull.
                if (this.shopItems[this.shopSlot + this.shopOffset] > 0 && this.shopItems[this.shopSlot + this.shopOffset] < 21 && (this.itemStock[this.shopItems[this.shopSlot + this.shopOffset] - 1] & 0x1F) > 0) {
                  if (this.money >= this.prices[this.shopItems[this.shopSlot + this.shopOffset]]) {
                    if (this.carriedWeight + this.weights[this.shopItems[this.shopSlot + this.shopOffset]] <= capacity) {
                      Screen.playSound(28);
                      pushHistory((byte)this.shopItems[this.shopSlot + this.shopOffset]);
                      this.money -= this.prices[this.shopItems[this.shopSlot + this.shopOffset]];
                      this.itemStock[this.shopItems[this.shopSlot + this.shopOffset] - 1] = (byte)(this.itemStock[this.shopItems[this.shopSlot + this.shopOffset] - 1] - 1);
                      // Units per purchase: ids 1 to 3 give 10, ids 4 to 6 give 8, ids 7 to 9 give
                      // 5, and ids above 9 give 1. The undo branch below recomputes the same
                      // table, so both must change together.
                      int offY = 10;
                      if (this.shopItems[this.shopSlot + this.shopOffset] <= 9) {
                        if (this.shopItems[this.shopSlot + this.shopOffset] >= 7) { offY = 5; } else
                        if (this.shopItems[this.shopSlot + this.shopOffset] >= 4) { offY = 8; } }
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
                      if (this.inventory[idx] % 256 == this.shopItems[this.shopSlot + this.shopOffset]) matchSlot = idx;
                      if (matchSlot < this.inventorySize) { this.inventory[matchSlot] = (short)(this.inventory[matchSlot] + 256 * offY); }
                      else
                      {
                        this.inventory[this.inventorySize] = (short)(this.shopItems[this.shopSlot + this.shopOffset] + 256 * offY);
                        this.inventorySize = (short)(this.inventorySize + 1);
                      }
                      (this.ammo)[this.shopItems[this.shopSlot + this.shopOffset]] += offY;
                      this.keyDelay = 4;
                      this.shopRefresh = true;
                      this.bubbleStep = 0; }
                    else {
                      this.inventoryFull = true;
                      this.keyDelay = 3;
                      this.shopRefresh = true;
                      this.bubbleStep = 0;
                    }
                  }
                  else {
                    this.noMoney = true;
                    this.keyDelay = 3;
                    this.shopRefresh = true;
                    this.bubbleStep = 0;
                  }
                }
                if (this.shopItems[this.shopSlot + this.shopOffset] == 40 && this.autoSpendUsed == 0) {
                  Screen.playSound(28);
                  autoSpend();
                  this.autoSpendUsed = 1;
                  this.itemSelectable = true; }
                if (this.shopItems[this.shopSlot + this.shopOffset] == 42) {
                  Screen.playSound(24);
                  this.autoSpendUsed = 0;
                  // historySize gates popHistory. The refund mirrors the purchase: it takes back the
                  // units, the price and one stock, and lowers the packed inventory quantity.
                  if (historySize > 0) {
                    byte top = popHistory();
                    int offY = 10;
                    if (top <= 9) {
                      if (top >= 7) { offY = 5; } else
                      if (top >= 4) { offY = 8; } }
                    else
                    {
                      offY = 1;
                    }
                    (this.ammo)[top] -= offY;
                    this.money += this.prices[top];
                    this.itemStock[top - 1] = (byte)(this.itemStock[top - 1] + 1);
                    short idx = 0;
                    while (this.inventory[idx] % 256 != top) idx++;
                    this.inventory[idx] -= 256 * offY;
                    // A packed value under 256 means the quantity is zero, so the size shrinks by
                    // one.
                    if (this.inventory[idx] < 256) { this.inventorySize = (short)(this.inventorySize - 1); }
                    this.keyDelay = 3;
                  }
                }
                // Owning item 11 or 12 empties the stock of item 10 before screen 96 opens.
                if (this.shopItems[this.shopSlot + this.shopOffset] == 44 && this.weaponCount > 0)
                {
                  if ((this.ammo)[11] > 0 || (this.ammo)[12] > 0)
                  (this.ammo)[10] = 0;
                  setState(96);
                } 
              }
              if (!isActionPressed(25) && !isActionPressed(30) && !isActionPressed(52) && !isActionPressed(51) && !isActionPressed(35) && !isActionPressed(80)) {
                this.keyDelay = 0;
                this.keyRepeatCount = 0;
              }
              break;
            case 49:
              if (isActionPressed(65) || isActionPressed(80)) {
                // The first press settles the results and sets tallyDone. The next press leaves,
                // and above level 30 it saves and returns to screen 0.
                if (this.tallyDone) {
                  if (this.endDir < 0) { setState(80); }
                  else {
                    if (this.currentLevel <= 30) { setState(80); }
                    else {
                      saveProgress();
                      Screen.stopSounds();
                      this.displayMode = -1;
                      Screen.playSound(1);
                      Screen.history.removeAllElements();
                      Screen.setScreen(0);
                      Screen.applyScreen();
                    }
                  }
                }
                else {
                  this.tallySlide = 0;
                  this.tallyDone = true;
                  // tallyRemaining is paid out of tallyTime, and any shortfall is added to tallyBonus. tallyRemaining
                  // 30 against tallyTime 20 leaves tallyTime 0 and adds 10.
                  if (this.tallyRemaining > 0) {
                    short paid = this.tallyRemaining;
                    this.tallyRemaining -= paid;
                    this.tallyTime -= paid;
                    if (this.tallyTime < 0) {
                      this.tallyBonus -= this.tallyTime;
                      this.tallyTime = 0;
                    }
                  }
                  // Levels up to 30 add the per-level bonus levelData[level - 1][43] * 10, as the
                  // tally's own count does.
                  if (this.currentLevel <= 30 && this.tallyBonus >= 0 && this.tallyTime <= 0) {
                    this.tallyBonus = (short)(this.tallyBonus + this.levelData[this.currentLevel - 1][43] * 10); }
                  if (this.tallyBonus < 0) this.tallyBonus = 0;
                }
              }
              break;
            case 65:
              if (isActionPressed(51)) {
                scrollSpeed--;
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < -8) scrollSpeed = -8;
                setScrollSpeed(menuText, 0, scrollSpeed); } else
              if (isActionPressed(52)) {
                scrollSpeed++;
                if (scrollSpeed < 0) scrollSpeed++;
                if (scrollSpeed > 8) scrollSpeed = 8;
                setScrollSpeed(menuText, 0, scrollSpeed); }
              else if (menuText != null) {
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < 0) scrollSpeed++;
                setScrollSpeed(menuText, 0, scrollSpeed);
              }
              if (isActionPressed(35)) setState(17);
              if (isActionPressed(80)) setState(17);
              break;
            case 70:
              if (isActionPressed(51)) {
                scrollSpeed--;
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < -8) scrollSpeed = -8;
                setScrollSpeed(menuText, 0, scrollSpeed); } else
              if (isActionPressed(52)) {
                scrollSpeed++;
                if (scrollSpeed < 0) scrollSpeed++;
                if (scrollSpeed > 8) scrollSpeed = 8;
                setScrollSpeed(menuText, 0, scrollSpeed); }
              else if (menuText != null) {
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < 0) scrollSpeed++;
                setScrollSpeed(menuText, 0, scrollSpeed);
              }
              if (isActionPressed(35)) setState(48);
              if (isActionPressed(80)) setState(48);
              break;
            case 81:
              if (isActionPressed(51)) {
                scrollSpeed--;
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < -8) scrollSpeed = -8;
                setScrollSpeed(menuText, 0, scrollSpeed); } else
              if (isActionPressed(52)) {
                scrollSpeed++;
                if (scrollSpeed < 0) scrollSpeed++;
                if (scrollSpeed > 8) scrollSpeed = 8;
                setScrollSpeed(menuText, 0, scrollSpeed); }
              else if (menuText != null) {
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < 0) scrollSpeed++;
                setScrollSpeed(menuText, 0, scrollSpeed);
              }
              if (isActionPressed(35) || isActionPressed(80)) {
                if (!flagDemo) {
                  setState(32);
                } else {
                  // In demo mode each press advances demoStep, and reaching demoEndStep ends at
                  // screen 0.
                  this.demoStep = (byte)(this.demoStep + 1);
                  if (this.demoStep == this.demoEndStep) {
                    Screen.stopSounds();
                    this.displayMode = -1;
                    Screen.playSound(1);
                    Screen.history.removeAllElements();
                    Screen.setScreen(0);
                    Screen.applyScreen();
                  }
                  else {
                    setState(80);
                  }
                }
              }
              break;
            case 97:
              if (isActionPressed(51)) {
                scrollSpeed--;
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < -8) scrollSpeed = -8;
                setScrollSpeed(descBox, 0, scrollSpeed); } else
              if (isActionPressed(52)) {
                scrollSpeed++;
                if (scrollSpeed < 0) scrollSpeed++;
                if (scrollSpeed > 8) scrollSpeed = 8;
                setScrollSpeed(descBox, 0, scrollSpeed); }
              else if (descBox != null) {
                if (scrollSpeed > 0) scrollSpeed--;
                if (scrollSpeed < 0) scrollSpeed++;
                setScrollSpeed(descBox, 0, scrollSpeed);
              }
              if (isActionPressed(25) && this.keyDelay == 0 && !this.showHint) {
                if (this.shopSlot + this.shopOffset > 0) {
                  scrollSpeed = 0;
                  if (this.shopSlot > 0) { this.shopSlot = (short)(this.shopSlot - 1); } else
                  this.shopOffset = (short)(this.shopOffset - 1);
                  if (this.keyRepeatCount == 0) { this.keyDelay = 6; }
                  else
                  this.keyDelay = 2;
                  this.keyRepeatCount = (short)(this.keyRepeatCount + 1);
                } else {
                  this.keyDelay = 4;
                  this.shopSlot = (short)(this.shopItemCount - 1);
                  if (this.shopSlot > this.visibleBoxCount - 1) {
                    short span = (short)(this.shopSlot - (this.visibleBoxCount - 1));
                    this.shopSlot = (short)(this.shopSlot - span);
                    this.shopOffset = span;
                  } else {
                    this.shopOffset = 0;
                  }
                }
              }
              if (isActionPressed(30) && this.keyDelay == 0 && !this.showHint) {
                if (this.shopSlot + this.shopOffset < this.shopItemCount - 1) {
                  scrollSpeed = 0;
                  if (this.shopSlot < this.visibleBoxCount - 1) { this.shopSlot = (short)(this.shopSlot + 1); } else
                  this.shopOffset = (short)(this.shopOffset + 1);
                  if (this.keyRepeatCount == 0) { this.keyDelay = 6; }
                  else
                  this.keyDelay = 2;
                  this.keyRepeatCount = (short)(this.keyRepeatCount + 1);
                } else {
                  this.keyDelay = 4;
                  this.shopSlot = 0;
                  this.shopOffset = 0;
                }
              }
              if ((isActionPressed(35) || isActionPressed(80)) && this.showHint) {
                this.keyDelay = 3;
                this.showHint = false;
                this.shopRefresh = true;
                this.bubbleStep = 0;
                scrollSpeed = 0; }
              if ((isActionPressed(35) || (isActionPressed(80) && this.shopItems[this.shopSlot + this.shopOffset] == 44)) && this.keyDelay == 0 && !this.showHint) {
                // Armor prices come from prices[21..25] scaled by the vehicle's tier plus one. A
                // base of 50 at tier 2 costs 150.
                if (this.shopItems[this.shopSlot + this.shopOffset] >= 30 && this.shopItems[this.shopSlot + this.shopOffset] <= 34 && this.money >= this.prices[this.shopItems[this.shopSlot + this.shopOffset] - 30 + 21] * (tierOfVehicle(this.vehicleType) + 1)) {
                  int offY = 0;
                  if (this.shopItems[this.shopSlot + this.shopOffset] == 30) offY = 1;
                  if (this.shopItems[this.shopSlot + this.shopOffset] == 31) offY = 8;
                  if (this.shopItems[this.shopSlot + this.shopOffset] == 32) offY = 4;
                  if (this.shopItems[this.shopSlot + this.shopOffset] == 33) offY = 16;
                  if (this.shopItems[this.shopSlot + this.shopOffset] == 34) offY = 2;
                  // Each armor id owns one bit of upgrades: 30 is 1, 34 is 2, 32 is 4, 31 is 8
                  // and 33 is 16. All five together make 31. A bit already set blocks a second
                  // purchase.
                  if ((this.upgrades & offY) == 0) {
                    Screen.playSound(29);
                    pushHistory((byte)this.shopItems[this.shopSlot + this.shopOffset]);
                    this.money -= this.prices[this.shopItems[this.shopSlot + this.shopOffset] - 30 + 21] * (tierOfVehicle(this.vehicleType) + 1);
                    this.upgrades |= offY;
                    this.keyDelay = 3;
                    this.shopRefresh = true;
                    this.bubbleStep = 0;
                  }
                }
                if (this.shopItems[this.shopSlot + this.shopOffset] == 42 && historySize > 0) {
                  int offY = 0;
                  byte top;
                  if ((top = popHistory()) == 30) offY = 1;
                  if (top == 31) offY = 8;
                  if (top == 32) offY = 4;
                  if (top == 33) offY = 16;
                  if (top == 34) offY = 2;
                  Screen.playSound(24);
                  // The refund uses the same vehicleType as the purchase. An upgrade in between
                  // would change the amount.
                  this.money += this.prices[top - 30 + 21] * (tierOfVehicle(this.vehicleType) + 1);
                  this.upgrades -= offY;
                  this.keyDelay = 3;
                }
                // An upgrade needs all five pieces and maxUpgrade still false. It clears the
                // pieces and historySize, and historySize gates the undo branch above.
                if (this.shopItems[this.shopSlot + this.shopOffset] == 43 && this.upgrades == 31 && !this.maxUpgrade && this.money >= this.prices[26] * (tierOfVehicle(this.vehicleType) + 1)) {
                  this.money -= (short)(this.prices[26] * (tierOfVehicle(this.vehicleType) + 1));
                  this.upgrades = 0;
                  historySize = 0;
                  // vehicleType goes through tierOfVehicle, is raised by one, and comes back through
                  // vehicleOfTier.
                  this.vehicleType = vehicleOfTier((byte)(tierOfVehicle(this.vehicleType) + 1));
                  this.keyDelay = 3;
                  this.maxUpgrade = true;
                  Screen.playSound(26);
                  Screen.playSound(11);
                  this.shopRefresh = true;
                  this.bubbleStep = 0; }
                if (this.shopItems[this.shopSlot + this.shopOffset] == 44)
                  setState(64); } 
              if (!isActionPressed(25) && !isActionPressed(30) && !isActionPressed(52) && !isActionPressed(51) && !isActionPressed(35) && !isActionPressed(80)) {
                this.keyDelay = 0;
                this.keyRepeatCount = 0; } break;
            default:
              break;
            }
          }
        }
      } 
    }  updateKeyStates();
  }








    /**
     * statusFlags holds one byte per keyBindings entry, so both sizes follow keyBindings.length.
     */





    /**
     * Pauses whenever the canvas is hidden; showNotify does not unpause, so only resumeGame
     * resumes play.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        // Integer.MAX_VALUE sets all 31 non-sign bits, marking everything dirty for the next
        // paint.
        this.dirtyFlags = Integer.MAX_VALUE;
    }

    /**
     * Keys are reset and status cleared before the key states are read again, so input held before
     * the pause does not carry into play.
     */
    public final void resumeGame() {
        this.paused = false;
        Screen.onResume();
        this.dirtyFlags = Integer.MAX_VALUE;
        resetKeys();
        clearStatus();
        updateKeyStates();
    }

    public final void pauseGame() {
        this.dirtyFlags = Integer.MAX_VALUE;
        this.paused = true;
        // A partly entered code sequence is dropped on every pause.
        this.codeSequence = 0L;

        if (Screen.checkMode(1)) {
            Screen.showPauseMenu();
        } else {
            Screen.enterPause();
        }
    }

    public final void run() {
        while (this.running) {
            handleInput();

            // Game state advances only when unpaused and the menu is closed, has no selection (-1)
            // or has bit 0 of menuFlags set; menu updates and painting still run while paused.
            if ((!Screen.menuVisible || (Screen.currentScreen == -1) || ((Screen.screenFlags & 1) != 0)) && (!this.paused)) {
                update();
            }

            if (Screen.needsUpdate) {
                Screen.updateBoot();
            }

            // A failed paint is ignored so one bad frame cannot end the loop.
            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }

            long diff;

            // keep each frame at least 100 ms long
            if ((diff = System.currentTimeMillis() - this.frameTime) < 100L) {
                try {
                    // A frame that took 30 ms sleeps 70 ms. On the first pass frameTime is 0, so
                    // the difference is huge and no sleep happens.
                    Thread.sleep(100L - diff);
                } catch (Exception e) {
                }
            }

            // Stamped after the sleep, so the next difference measures the whole loop, sleep
            // included.
            this.frameTime = System.currentTimeMillis();
        }

        // Runs once after the loop stops. Any status of 5 becomes 10. The slot is found through
        // the record's first byte, not through i.
        for (int i = 0; i < this.bindingCount; i++) {
            int index = findRecordIndex(keyBindings[i][0]);
            if (this.statusFlags[index] == 5) this.statusFlags[index] = 10;
        }
    }

    public final void sizeChanged(int w, int h) {
        this.screenWidth = w;
        this.screenHeight = h;
        // The layout follows a new size once the sprite table is loaded.
        if (Screen.sprites != null) initLayout();
    }

    /**
     * Positions and sizes of the screens, from the screen size and the sprite sizes (the sizes
     * that follow the level are set in loadLevel), and the tables the paint code reads.
     */
    public final void initLayout() {
        short hud = Screen.sprites[1365];
        // Level scene, top down: the HUD on a black strip, the sky with the clouds, the columns on
        // the horizon, the back, fore and near layers (sprites 60, 59, 58), the field the
        // creatures live in, and the floor row just over the item bar.
        hudY = 0;
        hudHeight = hud;
        // The sky's colour bands start 5 above skyTopY, right under the HUD.
        skyTopY = (short) (hud + 5);
        floorY = (short) (screenHeight - Screen.sprites[245] - Screen.sprites[115]);
        floorHeight = Screen.sprites[115];
        // One floor tile per ground cell.
        cellWidth = Screen.sprites[114];
        // The horizon is a third of the way from the HUD down to the middle of the floor row.
        horizonY = (short) (hud + (floorY + floorHeight / 2 - hud) / 3);
        backHeight = Screen.sprites[605];
        backTileWidth = Screen.sprites[604];
        foreY = (short) (horizonY + backHeight);
        foreHeight = Screen.sprites[595];
        foreTileWidth = Screen.sprites[594];
        nearY = (short) (foreY + foreHeight);
        nearHeight = Screen.sprites[585];
        nearTileWidth = Screen.sprites[584];
        // The field starts under the near layer and ends in the middle of the floor row.
        fieldY = (short) (nearY + nearHeight);
        fieldHeight = (short) (floorY + floorHeight / 2 - fieldY);
        // The water line: the vehicle floats on it and bullets splash into it.
        waterLineY = (short) (nearY + nearHeight / 2);
        // A launched creature is taken once it clears the top of the fore layer.
        topRange = (short) (fieldY - foreY - foreHeight);
        // A rising prize is caught when its top reaches the top of the field.
        catchHeight = (short) (fieldHeight - Screen.sprites[495]);
        // Clouds fill the upper half of the sky; the columns stand on the horizon.
        cloudBandHeight = (short) ((horizonY - skyTopY) / 2);
        columnWidth = Screen.sprites[1264];
        columnsY = (short) (horizonY - Screen.sprites[1265]);
        // Thieves cruise under the clouds, and the aiming marks are drawn at that height.
        cruiseY = (short) (skyTopY + cloudBandHeight);
        aimY = cruiseY;
        // The tutorial's counter sits at the top of the sky.
        textY = skyTopY;
        // The vehicle's width, height and frames per facing (the first vehicle, sprite 114).
        vehicleWidth = Screen.sprites[1144];
        vehicleHeight = Screen.sprites[1145];
        vehicleFrames = Screen.sprites[1141];
        // Thieves dive at 45 degrees, so they start as far ahead as they are above their target:
        // the vehicle's top, or the top of the field for a launched creature.
        diveDistance = (short) (waterLineY - vehicleHeight - cruiseY);
        creatureDiveDistance = (short) (fieldY - Screen.sprites[685] - cruiseY);
        overlayY = (short) (screenHeight - Screen.sprites[1395]);
        overlayHeight = Screen.sprites[1395];

        // Shop (33) and garage (97): the item row at the bottom, where hint mode shows the soft
        // key instead, the item's title under the HUD, and a speech bubble round the text panel.
        itemRowY = (short) (screenHeight - Screen.sprites[985] - 2 * scaleFactor / scaleDivisor);
        titleX = 0;
        titleY = hud;
        titleWidth = screenWidth;
        titleHeight = Screen.fontHeight(1) + 2 * scaleFactor / scaleDivisor;
        // Garage: the water under the title, with room above it for the vehicle, then the dock
        // and the ground, which ends on the corner pieces over the item row.
        topLineY = (short) (titleY + titleHeight + 8 * scaleFactor / scaleDivisor);
        garageForeY = (short) (topLineY + Screen.sprites[605]);
        lineY = (short) (garageForeY + Screen.sprites[595]);
        lineH = Screen.sprites[585];
        garageDockY = (short) (lineY + lineH);
        garageGroundY = (short) (garageDockY + Screen.sprites[845]);
        bottomBarY = (short) (itemRowY - Screen.sprites[1025] - 2 * scaleFactor / scaleDivisor);
        garageGroundHeight = (short) (bottomBarY - garageGroundY);
        cornerHeight = Screen.sprites[1025];
        // The mechanic stands on the corner pieces (he is drawn 2 higher).
        mechanicY = (short) (bottomBarY + 2 * scaleFactor / scaleDivisor - Screen.sprites[825]);
        // The text panel of the bubbles, the tally and the level's messages: 4 inside the
        // garage's bubble, which starts at x 2 and ends at the mechanic.
        panelX = 2 + 4 * scaleFactor / scaleDivisor;
        panelY = garageGroundY + 7 * scaleFactor / scaleDivisor;
        descWidth = screenWidth - Screen.sprites[824] - panelX - 4 * scaleFactor / scaleDivisor;
        // Shop: the shelf over the item row with the counter behind it, the seller on the counter
        // and the wall as high as the seller.
        shelfY = (short) (itemRowY - Screen.sprites[955] - 2 * scaleFactor / scaleDivisor);
        // Back rows of the shelf stand one jar higher.
        shelfLift = Screen.sprites[975];
        counterHeight = Screen.sprites[935];
        counterY = (short) (shelfY - counterHeight);
        sellerHeight = (short) (Screen.sprites[915] + Screen.sprites[905]);
        wallY = (short) (counterY - sellerHeight);
        bottomBound = bottomBarY;
        // The panel ends 4 above the shop's bubble, which ends 15 above the counter.
        descHeight = counterY - 19 * scaleFactor / scaleDivisor - panelY;
        dialogY = (short) (panelY - 4 * scaleFactor / scaleDivisor);
        // The bubble grows out of the speaker's side over its 10 steps.
        bubbleStepX = (short) (screenWidth / 10);
        bubbleStepY = 0;

        // Tally (49): the title, the target and the arrow over the bar round the panel, the
        // label and the profit under it.
        barY = (short) (panelY - 2 * scaleFactor / scaleDivisor);
        barH = (short) (descHeight + 4 * scaleFactor / scaleDivisor);
        endTitleY = (short) (hud + 2 * scaleFactor / scaleDivisor);
        endScoreY = (short) (endTitleY + Screen.fontHeight(2) + 2 * scaleFactor / scaleDivisor);
        endArrowY = (short) (endScoreY + Screen.sprites[785] + 2 * scaleFactor / scaleDivisor);
        endLabelY = (short) (barY + barH + 2 * scaleFactor / scaleDivisor);
        endValueY = (short) (endLabelY + Screen.fontHeight(2) + 2 * scaleFactor / scaleDivisor);

        // Level texts (65, 70, 81): a board under the line the speaker stands on, down to the
        // bottom bar (the board reaches past half the screen, so it is lifted over the bar).
        boardTopY = (short) (Screen.sprites[895] + Screen.sprites[1385] + 4 * scaleFactor / scaleDivisor);
        boardBottomY = (short) (screenHeight - 4 * scaleFactor / scaleDivisor);
        boardReachY = boardBottomY;
        // The text sits one tile inside the board's top edge and half a tile inside its sides.
        menuTextX = Screen.sprites[1334] + Screen.sprites[1304] / 2;
        menuTextY = boardTopY + Screen.sprites[1305];

        // List item styles {align, width, height, font, style, colour, colour2}; addItem fills in
        // width and height. Align 3 centres a title across a list and within a marquee line.
        fontColors = new int[] { 0, 0, 0, 0, 0, 0xffffff, 0 };
        titleColors = new int[] { 3, 0, 0, 1, 3, 0xffffff, 0 };
        titleColorsAlt = new int[] { 3, 0, 0, 1, 3, 0xffe000, 0 };
        // The 40 stars of state 22.
        starPositions = new short[40][2];
        for (short k = 0; k < 40; k++) {
            starPositions[k][0] = (short) Screen.random(screenWidth);
            starPositions[k][1] = (short) Screen.random(screenHeight);
        }
        // The scene's animated pieces, one row each {ticks, ticks a frame (0 = still), first
        // frame, frames, 0, sprite, frame}, stepped by update() through Screen.updateTimer:
        // 0-2 the back, fore and near layers; 3, 4, 10, 11 the held weapon; 5 a bullet; 6, 7 the
        // item base and 8, 9 the hands (plain and mirrored); 12 the freeze charge; 13, 14 the
        // rocket; 15, 16 the vortex shots; 17 the prize; 18, 19 a thief; 20, 21 the tally's up
        // and down arrows.
        int[][] rows = { {60, 0, 2, 6}, {59, 0, 2, 5}, {58, 0, 2, 4}, {27, 0, 1, 0}, {27, 1, 1, 0},
                {34, 0, 1, 0}, {26, 0, 1, 0}, {26, 1, 1, 0}, {33, 0, 1, 0}, {33, 1, 1, 0}, {27, 2, 1, 0},
                {27, 3, 1, 0}, {36, 0, 1, 0}, {42, 0, 1, 0}, {42, 0, 1, 0}, {39, 0, 1, 0}, {40, 0, 1, 0},
                {49, 0, 3, 3}, {68, 0, 1, 0}, {68, 1, 1, 0}, {87, 0, 1, 0}, {88, 0, 1, 0} };
        animations = new int[rows.length][];
        for (int k = 0; k < rows.length; k++) {
            animations[k] = new int[] { 0, rows[k][3], rows[k][1], rows[k][2], 0, rows[k][0], rows[k][1] };
        }
    }

    /**
     * Rebuilds which entries are enabled for the given stage, then applies them and reloads the
     * level table. Stages outside 1 to 8 change no entries but still go through that final
     * refresh.
     */
    public final void loadPage(int stage) {
        this.paused = false;

        Runtime.getRuntime();

        if (stage == 1) {
            Screen.initFonts();

            String locale = null;

            // The locale property may be absent, in which case setLocale receives null; otherwise
            // it gets the locale uppercased.
            if ((locale = System.getProperty("microedition.locale")) != null) locale = locale.toUpperCase();

            Screen.setLocale(locale);
        }

        // entries are stored 10 values apiece: value 8 holds the group, value 9 the enabled flag
        switch (stage) {
            case 1:
                Screen.loadData();

                Screen.initSpriteSheets();

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }

                // Fixed indices point at the enabled flag of one entry: 589 is entry 58, value 9
                // (58 * 10 + 9).
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;
                initLayout();

                this.pageLoader.slot = 1540;
                loadProgress();
                this.pageLoader.progress = 25;
                // Gives other threads a turn after the loading above.
                Thread.yield();
                break;
            case 2:
                // Stages 2 to 8 start by disabling every entry so nothing from the previous stage
                // stays on. Stage 1 keeps what loadData left and only adds to it.
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 5) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[789] = 1;
                Screen.sprites[499] = 1;

                this.pageLoader.slot = 12548;
                this.displayMode = 96;
                break;
            case 3:
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 2) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 8) Screen.sprites[j * 10 + 9] = 1;
                }
                // The entry follows brightness: at the default of 2 this sets index 1289, the flag
                // of entry 128.
                Screen.sprites[(126 + this.brightness) * 10 + 9] = 1;
                markVehicleSprites(this.vehicleType);
                if (currentLevel == 31) {
                    Screen.sprites[999] = 1;
                } else {
                    // These clears must stay after the group loops above, or those loops would
                    // enable these entries again. Level 31 keeps them and also enables entry 99.
                    // Level 33 keeps entry 75.
                    Screen.sprites[749] = 0;
                    Screen.sprites[769] = 0;
                    if (currentLevel != 33) Screen.sprites[759] = 0;
                }

                this.pageLoader.slot = 4612;
                this.displayMode = 32;
                break;
            case 4:
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 3) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 11) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[789] = 1;

                this.pageLoader.slot = 20740;
                this.displayMode = 48;
                break;
            case 5:
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 7) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[479] = 1;
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[779] = 1;
                Screen.sprites[789] = 1;

                this.pageLoader.slot = 8452;
                this.displayMode = 4;
                break;
            case 6:
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }

                // Within a stage the order of these enables does not matter, because they only
                // ever set 1.
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 4) Screen.sprites[j * 10 + 9] = 1;
                }

                Screen.sprites[989] = 1;
                Screen.sprites[999] = 1;
                Screen.sprites[1009] = 1;
                Screen.sprites[1019] = 1;
                Screen.sprites[1029] = 1;
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                // With vehicleType 0 this sets index 1149, the flag of entry 114.
                Screen.sprites[(114 + this.vehicleType) * 10 + 9] = 1;
                markVehicleSprites(this.vehicleType);
                short nextTier;
                // The next tier comes from stepping the mapped code up by one and mapping it back.
                // The cast to byte wraps any code above 127.
                nextTier = vehicleOfTier((byte) (tierOfVehicle(this.vehicleType) + 1));

                // The following tier is marked too, except when vehicleType is already 7 or more.
                if (this.vehicleType < 7) markVehicleSprites(nextTier);

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[779] = 1;
                Screen.sprites[789] = 1;

                this.pageLoader.slot = 24836;
                this.displayMode = 80;
                break;
            case 7:
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 6) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 11) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 8) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[509] = 1;
                Screen.sprites[519] = 1;
                Screen.sprites[529] = 1;
                Screen.sprites[539] = 1;
                Screen.sprites[549] = 1;
                Screen.sprites[789] = 1;

                this.pageLoader.slot = 17924;
                this.displayMode = 117;
                break;
            case 8:
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    Screen.sprites[j * 10 + 9] = 0;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 1) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[589] = 1;
                Screen.sprites[599] = 1;
                Screen.sprites[609] = 1;
                Screen.sprites[659] = 1;

                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 6) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 11) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 12) Screen.sprites[j * 10 + 9] = 1;
                }
                for (int j = (Screen.spriteSheets.length - 1); j >= 0; j--) {
                    if (Screen.sprites[j * 10 + 8] == 8) Screen.sprites[j * 10 + 9] = 1;
                }
                Screen.sprites[509] = 1;
                Screen.sprites[519] = 1;
                Screen.sprites[529] = 1;
                Screen.sprites[539] = 1;
                Screen.sprites[549] = 1;
                Screen.sprites[689] = 1;
                Screen.sprites[409] = 1;
                Screen.sprites[419] = 1;
                Screen.sprites[449] = 1;
                Screen.sprites[439] = 1;

                this.pageLoader.slot = 16644;
                this.displayMode = 112;
                break;
            default:
                break;
        }

        // Every entry change above is only applied after the whole screen is marked dirty.
        this.dirtyFlags = Integer.MAX_VALUE;
        Screen.loadSpriteSheets();
        Screen.applyScreen();
        loadLevelTable();
    }
}
