/*
 * Drives the emulated game through its extra modes from the menu and checks their rules by reading
 * and writing Session fields through GameTestBase's reflection helpers. The helpers at the top
 * move play along quickly. toStep jumps the tutorial to a step, play enters a mode from a menu
 * entry, pauseAndType types a digit code while paused, and catchOne forces a catch on the next
 * tick. The tests then wait on state() and screen() values whose meaning the waitFor labels give:
 * 16 for play, 21 for a tutorial panel, 81 for a level briefing and screen 0 for the menu. The
 * records test restarts the emulator, so its values must come back from storage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cheat codes, the tutorial, survival, target mode and records (record 3). */
public class ModesTest extends GameTestBase {
    /** Jumps the tutorial to step n as its previous step's success would, and closes its panel. */
    static void toStep(int n) throws Exception {
        // Waits up to 60 rounds, about six seconds of 100 ms sleeps, for plain play with no stage
        // running. Any panel met on the way is closed with the left soft key so the loop can reach
        // that state.
        for (int i = 0; i < 60 && (state() != 16 || (Boolean) session("stageRunning")); i++) {
            if (state() == 21) key(ButtonName.SOFT1); else Thread.sleep(100);
        }
        // Setting the id to n - 1 and then calling advanceStage makes the game take the same step
        // it takes on a success, so the panel that follows is step n's.
        put("stageId", (short) (n - 1));
        call("Session", "advanceStage");
        waitFor("panel " + n, 5, () -> state() == 21 && sn("stageId") == n);
        // Closes step n's panel, then also waits for cooldownTimer to reach zero before handing
        // back to the caller.
        key(ButtonName.SOFT1);
        waitFor("play", 2, () -> state() == 16 && sn("cooldownTimer") == 0);
    }

    /**
     * Returns once either play or a tutorial panel shows, because one entry opens the tutorial,
     * which starts on a panel.
     */
    static void play(int menuEntry) throws Exception {
        startToMenu();
        choose(menuEntry);
        waitFor("play", 10, () -> state() == 16 || state() == 21);
    }

    static void pauseAndType(ButtonName... digits) throws Exception {
        // The 0 key toggles pause, as the two asserts check, so a code is typed between two
        // presses of it.
        key(ButtonName.KEY_NUM0);
        assertTrue((Boolean) session("paused"));
        keys(digits);
        key(ButtonName.KEY_NUM0);
        assertFalse((Boolean) session("paused"));
    }

    /** Sends a creature up past the top edge: the next tick counts it caught. */
    static void catchOne() throws Exception {
        // Takes the first slot whose type in field 4 is nonzero. At least one live creature is
        // needed, because the scan has no bound.
        short[][] e = (short[][]) session("enemies");
        int j = 0;
        while (e[j][4] == 0) j++;
        // Field 8 at 7 is the state the play tests count as launched, and y at -1000 puts the
        // creature well above the top edge.
        e[j][8] = 7;
        e[j][6] = -35;
        e[j][1] = -1000;
    }

    @Test
    public void cheatCodesWhilePaused() throws Exception {
        play(18);
        int score = sn("score");
        // Each code is typed during its own pause and has taken effect once the game resumes, so
        // the fields can be read right after.
        pauseAndType(ButtonName.KEY_NUM2, ButtonName.KEY_NUM3, ButtonName.KEY_NUM3, ButtonName.KEY_NUM2,
                ButtonName.KEY_NUM2, ButtonName.KEY_NUM7, ButtonName.KEY_NUM4);
        assertTrue(sn("score") >= score + 1000);
        pauseAndType(ButtonName.KEY_NUM2, ButtonName.KEY_NUM7, ButtonName.KEY_NUM7, ButtonName.KEY_NUM2,
                ButtonName.KEY_NUM4, ButtonName.KEY_NUM7, ButtonName.KEY_NUM3);
        assertEquals(10, sn("thiefCount"));
        assertEquals(100, sn("thiefAggressionMax"));
        assertEquals(1, sn("thiefDelayMax"));
        pauseAndType(ButtonName.KEY_NUM2, ButtonName.KEY_NUM5, ButtonName.KEY_NUM5, ButtonName.KEY_NUM5,
                ButtonName.KEY_NUM3, ButtonName.KEY_NUM8, ButtonName.KEY_NUM3, ButtonName.KEY_NUM5);
        assertEquals(30, sn("maxStage"));
        assertEquals(1, sn("difficulty3"));
        // Unlocked: Continue starts at the last level.
        key(ButtonName.SOFT2);
        // The right soft key and entry 48 bring back the main menu, as the target-mode test checks
        // with screen 0.
        choose(48);
        choose(16);
        waitFor("the briefing", 10, () -> state() == 81);
        assertEquals(30, sn("currentLevel"));
    }

    @Test
    public void tutorialFromTheMenuPanelsStepsAndBackToTheMenu() throws Exception {
        play(17);
        waitFor("the first panel", 2, () -> state() == 21);
        assertEquals(1, sn("stageId"));
        // Step 1 asks for 4 and 6: those cells light, the rest stay off.
        assertTrue((Boolean) session("hintKey4") && (Boolean) session("hintKey6") && !(Boolean) session("hintKey5"));
        key(ButtonName.SOFT1);
        assertEquals(16, state());
        // Holding right and then left drives the vehicle both ways. The 6 cell goes dark once its
        // move is done, and the left hold completes step 1.
        hold(ButtonName.RIGHT, 2500);
        assertFalse((Boolean) session("hintKey6"));
        hold(ButtonName.LEFT, 3000);
        waitFor("step 2's panel", 3, () -> sn("stageId") == 2 && state() == 21);
        key(ButtonName.SOFT1);
        // From step 24, finishing a tutorial that was opened from the menu returns to the menu.
        toStep(24);
        waitFor("the menu", 6, () -> screen() == 0);
    }

    @Test
    public void tutorialOfANewGameGoesOnToLevelOne() throws Exception {
        startToMenu();
        choose(15);
        // A tutorial reached through a new game leads on into level 1 instead of the menu.
        choose(51);
        waitFor("the tutorial", 10, () -> state() == 21);
        key(ButtonName.SOFT1);
        toStep(24);
        waitFor("level 1's briefing", 10, () -> state() == 81);
        assertEquals(1, sn("currentLevel"));
    }

    @Test
    public void tutorialStepsAdvanceOnTheirKeys() throws Exception {
        play(17);
        waitFor("the first panel", 2, () -> state() == 21);
        key(ButtonName.SOFT1);
        toStep(3);
        // Step 3 finishes on a throw with the 5 key, and step 22 finishes on the big vortex, which
        // that step selects as item 17.
        key(ButtonName.KEY_NUM5);
        waitFor("step 4 after a throw", 3, () -> sn("stageId") == 4);
        toStep(22);
        assertEquals(17, sn("currentItem"));
        key(ButtonName.KEY_NUM5);
        waitFor("step 23 after the big vortex", 3, () -> sn("stageId") == 23);
    }

    /** The keypad hint lights, for each step flag, the digit of the key whose press marks it. */
    @Test
    public void keypadHintCellsAreTheDigitsOfTheKeys() throws Exception {
        play(17);
        String[] flags = { "hintKey1", "hintKey2", "hintKey4", "hintKey5", "hintKey8" };
        int[] digits = { 1, 2, 4, 5, 8 };
        for (int i = 0; i < flags.length; i++) {
            // Each round clears all five flags before lighting one, so only that flag's digit and
            // the two fixed cells can show.
            for (String f : flags) put(f, false);
            // Cells 3 and 6 keep rows 0 and 1 from folding away.
            put("hintKey3", true);
            put("hintKey6", true);
            put(flags[i], true);
            // For example, with hintKey4 the paint lights 3, 4 and 6, giving "346", and removing 3
            // and 6 leaves "4".
            assertEquals(flags[i], "" + digits[i], lit().replace("3", "").replace("6", ""));
        }
    }

    /** The digits of the hint cells drawn, from a paint into an image. */
    static String lit() throws Exception {
        int w = sn("screenWidth");
        // A new mutable MIDP image starts all white, so any sampled cell that is not white was
        // drawn on.
        Image img = Image.createImage(w, sn("screenHeight"));
        loader().loadClass("Session").getDeclaredMethod("drawKeyHints", Graphics.class, short.class, short.class)
                .invoke(null, img.getGraphics(), (short) 1, (short) 21);
        short[] sp = (short[]) get("Screen", "sprites");
        // top is the first grid row's y. Sprite entries 764 and 765 act as the column and row
        // steps, and 766 and 767 as the offsets taken off the centred x and this y.
        int top = sn("skyTopY") + 8 * sn("scaleFactor") / sn("scaleDivisor") - sp[767];
        String s = "";
        int[] px = new int[1];
        for (int d = 1; d <= 9; d++) {
            // Digit d sits at column (d - 1) % 3 - 1 and row (d - 1) / 3, so 1 is top left, 5 the
            // centre and 9 bottom right. Each sample is one pixel inside the cell's corner.
            img.getRGB(px, 0, 1, w / 2 + ((d - 1) % 3 - 1) * sp[764] - sp[766] + 1, top + (d - 1) / 3 * sp[765] + 1, 1, 1);
            // Alpha is masked off, so only the colour decides whether a cell is lit.
            if ((px[0] & 0xffffff) != 0xffffff) s += d;
        }
        return s;
    }

    @Test
    public void survivalWaveThenGameOverKeepsTheBests() throws Exception {
        play(18);
        assertTrue(sn("bannerTimer") > 0);
        assertEquals(false, call("Session", "isOutOfAmmo"));
        // One more caught creature fills the cargo: the next wave starts.
        short[] counts = ((short[]) session("ammo")).clone();
        // With caughtCount one below powerMax and timeLeft pinned at 300, the single catch both
        // ends the wave and shows whether time was added.
        put("caughtCount", (short) (sn("powerMax") - 1));
        put("timeLeft", (short) 300);
        catchOne();
        waitFor("wave 2", 2, () -> sn("streak") == 1);
        assertEquals("a second thief", 2, sn("thiefCount"));
        assertEquals("its slot counts down to its start", 1, ((short[][]) session("thieves"))[1][7]);
        assertTrue(sn("timeLeft") > 300);
        assertEquals(0, sn("caughtCount"));
        assertTrue(sn("bannerTimer") > 0);
        short[] now = (short[]) session("ammo");
        // Items 3 and 6 together must hold more after the new wave than before it.
        assertTrue(now[3] + now[6] > counts[3] + counts[6]);
        // Game over: the bests are kept and saved, and the menu opens.
        put("score", 4321);
        // Setting endCountdown to 1 and endTimer to 3 makes the game-over path run within a few
        // ticks instead of waiting out the clock.
        put("endCountdown", (short) 1);
        put("endTimer", (short) 3);
        waitFor("the menu", 3, () -> screen() == 0);
        assertEquals(4321, sn("bestScore"));
        assertEquals(1, sn("bestStreak"));
    }

    @Test
    public void aModeChosenFromTheMenuOpenedAtALevelTextStartsAFreshRun() throws Exception {
        newGame();
        toLevelText();
        // Pauses at the level text, then leaves through the soft-key menu to pick survival; the
        // new run must not keep the campaign's items.
        key(ButtonName.KEY_NUM0);
        key(ButtonName.SOFT2);
        choose(48);
        choose(18);
        waitFor("survival", 10, () -> state() == 16);
        assertEquals("the campaign's bombs stay behind", 0, ((short[]) session("ammo"))[1]);
    }

    @Test
    public void targetModeBlastsTheFollowedCreatureAndKeepsTheBest() throws Exception {
        play(19);
        waitFor("some ticks", 3, () -> sn("frame") > 10);
        // The fire key throws a first bullet of kind 1. bestDepth already passes 10 after the
        // ticks waited.
        key(ButtonName.KEY_NUM5);
        short[][] b = (short[][]) session("bullets");
        assertEquals(1, b[0][4]);
        assertTrue(sn("bestDepth") > 10);
        int best = sn("bestDepth");
        // Target mode has no end: a full cargo starts no end countdown.
        put("caughtCount", (short) (sn("powerMax") - 1));
        catchOne();
        waitFor("the catch", 2, () -> sn("caughtCount") == sn("powerMax"));
        // This pause leaves ticks in which an end countdown would have started.
        Thread.sleep(300);
        assertEquals(0, sn("endCountdown"));
        assertTrue("the camera has moved on", sn("cameraTarget") > 0);
        // Every creature launched: the camera finds none to follow and the game goes on.
        pause(true);
        // Every creature is launched while paused, so none is left for the camera once play
        // resumes.
        for (short[] c : (short[][]) session("enemies")) c[8] = 7;
        int t = sn("timeLeft");
        pause(false);
        // timeLeft must have moved by two or more from t, which shows ticks still run with no
        // creature to follow.
        waitFor("more ticks", 2, () -> sn("timeLeft") != t && sn("timeLeft") != t - 1);
        key(ButtonName.SOFT2);
        choose(48);
        assertEquals(0, screen());
        // Played again, the mode follows its first creature again.
        choose(19);
        waitFor("play", 10, () -> state() == 16);
        assertEquals(0, sn("cameraTarget"));
        key(ButtonName.SOFT2);
        choose(48);
        // The restart shows that bestDepth was stored, not only kept in memory.
        restart();
        toMenu();
        assertEquals(best, sn("bestDepth"));
    }

    @Test
    public void recordsShowTheBestsSavedInRecordThreeAfterARestart() throws Exception {
        startToMenu();
        set("Session", "bestScore", 2468);
        set("Session", "bestStreak", (byte) 7);
        set("Session", "bestDepth", (short) 135);
        set("Session", "maxStage", (short) 31);
        // saveProgress writes the four values. After the restart maxStage reads back as 30, not
        // the 31 that was set.
        call("Session", "saveProgress");
        restart();
        toMenu();
        assertEquals(30, sn("maxStage"));
        // Entry 20 opens the records screen, whose item strings must show the score, the streak
        // after ": " and the depth.
        choose(20);
        String shown = String.join("|", (String[]) get("Screen", "items"));
        assertTrue(shown, shown.contains("2468") && shown.contains(": 7") && shown.contains("135"));
    }
}
