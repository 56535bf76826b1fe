import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and main loop; its frame thread drives update, menu handling and painting until
 * running turns false.
 */
public final class Session extends Canvas implements Runnable {
    public boolean running = true;
    public boolean paused = false;

    public long frameTime;
    public Thread gameThread = null;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int[] pixelBuffer;

    public static Font[] fonts;

    public static Image backgroundImage = null;

    public static PageLoader state;

    /**
     * statusFlags holds one byte per spriteTable entry, so both sizes follow spriteTable.length.
     */
    public static int bankSize = spriteTable.length;
    public static byte[] statusFlags = new byte[bankSize];
    public static short currentStage;

    public static short[][] collisionMap;
    public static short[][] enemies;

    public static byte difficulty2 = 3;

    public static int counter;
    public static int bonusTime;
    public static short bonusThreshold;
    public static short brightness = 2;
    public static short lastStage = 7;

    public static boolean flagRedraw;
    public static Entity[] entities;
    public static short buttonGap;
    public static byte currentLevel = 1;
    public static boolean flagReturn = false;
    public static short armorTier = 0;
    public static short checkpointCount;
    public static int dirtyFlags = 0;
    public static byte displayMode = 0;
    public static long codeSequence = 0L;

    /**
     * Pauses whenever the canvas is hidden; showNotify does not unpause, so only restartGame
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
    public final void restartGame() {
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
            tick();

            // Game state advances only when unpaused and the menu is closed, has no selection (-1)
            // or has bit 0 of menuFlags set; menu updates and painting still run while paused.
            if ((!Screen.menuActive || (Screen.menuIndex == -1) || ((Screen.menuFlags & 1) != 0)) && (!this.paused)) {
                update();
            }

            if (Screen.needsUpdate) {
                Screen.updateMenu();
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
        for (int i = 0; i < this.bankSize; i++) {
            byte[] record;
            byte id;
            int index = findRecordIndex(id = (record = spriteTable[i])[0]);
            if (this.statusFlags[index] == 5) this.statusFlags[index] = 10;
        }
    }

    public final void sizeChanged(int w, int h) {
        this.screenWidth = w;
        this.screenHeight = h;
    }

    /**
     * Rebuilds which entries are enabled for the given stage, then applies them and reloads the
     * level table. Stages outside 1 to 8 change no entries but still go through that final
     * refresh.
     */
    public final void setStage(int stage) {
        this.paused = false;

        Runtime.getRuntime();
        long totalMem = 0L;
        long freeMem = 0L;
        long currentTime = 0L;

        if (stage == 1) {
            Screen.initialize();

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

                Screen.prepareData();

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }

                // Fixed indices point at the enabled flag of one entry: 589 is entry 58, value 9
                // (58 * 10 + 9).
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                this.state.slot = 1540;
                loadProgress();
                this.state.progress = 25;
                // Gives other threads a turn after the loading above.
                Thread.yield();
                break;
            case 2:
                // Stages 2 to 8 start by disabling every entry so nothing from the previous stage
                // stays on. Stage 1 keeps what loadData left and only adds to it.
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 5) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[789] = 1;
                Screen.entryData[499] = 1;

                this.state.slot = 12548;
                this.displayMode = 96;
                break;
            case 3:
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 2) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 8) Screen.entryData[j * 10 + 9] = 1;
                }
                // The entry follows brightness: at the default of 2 this sets index 1289, the flag
                // of entry 128.
                Screen.entryData[(126 + this.brightness) * 10 + 9] = 1;
                markSpecialTiles(this.armorTier);
                if (currentLevel == 31) {
                    Screen.entryData[999] = 1;
                } else {
                    // These clears must stay after the group loops above, or those loops would
                    // enable these entries again. Level 31 keeps them and also enables entry 99.
                    // Level 33 keeps entry 75.
                    Screen.entryData[749] = 0;
                    Screen.entryData[769] = 0;
                    if (currentLevel != 33) Screen.entryData[759] = 0;
                }

                this.state.slot = 4612;
                this.displayMode = 32;
                break;
            case 4:
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 3) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 11) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[789] = 1;

                this.state.slot = 20740;
                this.displayMode = 48;
                break;
            case 5:
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 7) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[479] = 1;
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[779] = 1;
                Screen.entryData[789] = 1;

                this.state.slot = 8452;
                this.displayMode = 4;
                break;
            case 6:
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }

                // Within a stage the order of these enables does not matter, because they only
                // ever set 1.
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 4) Screen.entryData[j * 10 + 9] = 1;
                }

                Screen.entryData[989] = 1;
                Screen.entryData[999] = 1;
                Screen.entryData[1009] = 1;
                Screen.entryData[1019] = 1;
                Screen.entryData[1029] = 1;
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                // With armorTier 0 this sets index 1149, the flag of entry 114.
                Screen.entryData[(114 + this.armorTier) * 10 + 9] = 1;
                markSpecialTiles(this.armorTier);
                short nextTier;
                // The next tier comes from stepping the mapped code up by one and mapping it back.
                // The cast to byte wraps any code above 127.
                nextTier = (short) mapLevelCodeReverse((short) (byte) (mapLevelCode(this.armorTier) + 1));

                // The following tier is marked too, except when armorTier is already 7 or more.
                if (this.armorTier < 7) markSpecialTiles(nextTier);

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[779] = 1;
                Screen.entryData[789] = 1;

                this.state.slot = 24836;
                this.displayMode = 80;
                break;
            case 7:
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 6) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 11) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 8) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[509] = 1;
                Screen.entryData[519] = 1;
                Screen.entryData[529] = 1;
                Screen.entryData[539] = 1;
                Screen.entryData[549] = 1;
                Screen.entryData[789] = 1;

                this.state.slot = 17924;
                this.displayMode = 117;
                break;
            case 8:
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    Screen.entryData[j * 10 + 9] = 0;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 1) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[589] = 1;
                Screen.entryData[599] = 1;
                Screen.entryData[609] = 1;
                Screen.entryData[659] = 1;

                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 6) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 11) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 12) Screen.entryData[j * 10 + 9] = 1;
                }
                for (int j = (Screen.entries.length - 1); j >= 0; j--) {
                    if (Screen.entryData[j * 10 + 8] == 8) Screen.entryData[j * 10 + 9] = 1;
                }
                Screen.entryData[509] = 1;
                Screen.entryData[519] = 1;
                Screen.entryData[529] = 1;
                Screen.entryData[539] = 1;
                Screen.entryData[549] = 1;
                Screen.entryData[689] = 1;
                Screen.entryData[409] = 1;
                Screen.entryData[419] = 1;
                Screen.entryData[449] = 1;
                Screen.entryData[439] = 1;

                this.state.slot = 16644;
                this.displayMode = 112;
                break;
            default:
                break;
        }

        // Every entry change above is only applied after the whole screen is marked dirty.
        this.dirtyFlags = Integer.MAX_VALUE;
        Screen.applyEntries();
        Screen.refresh();
        loadLevelTable();
    }
}
