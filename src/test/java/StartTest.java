/*
 * Drives the game in the emulator from launch onward by pressing keys and choosing menu entries,
 * then checks state and screen codes and named fields after each step. Each test reaches its own
 * starting point through start or startToMenu, so no test relies on another having run first.
 */
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start, the menus, help, records, pause and exit. */
public class StartTest extends GameTestBase {
    @Test
    public void startShowsSplashLoadingLogoIntroThenTheMenu() throws Exception {
        start();
        // Checked at once, before any wait, so it sees the first state right after start.
        assertEquals(2, state());
        waitFor("the boot load", 10, () -> state() == 9);
        waitFor("the logo", 10, () -> state() == 5);
        waitFor("the intro", 10, () -> state() == 6);
        // The longest limit, because with no key pressed the intro has to run to its end.
        waitFor("the end of the intro", 60, () -> screen() == 14);
    }

    @Test
    public void aKeySkipsTheLogoAndTheIntro() throws Exception {
        start();
        waitFor("the logo", 10, () -> state() == 5);
        key(ButtonName.KEY_NUM5);
        // The short limit of 2 shows the key press moved things on, rather than the sequence
        // advancing by itself.
        waitFor("the intro", 2, () -> state() == 6);
        key(ButtonName.KEY_NUM5);
        waitFor("the menu", 2, () -> screen() == 14);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        startToMenu();
        key(ButtonName.DOWN);
        // DOWN then UP must bring the highlight back to entry 0.
        assertEquals(1, num("Screen", "highlightedEntry"));
        key(ButtonName.UP);
        assertEquals(0, num("Screen", "highlightedEntry"));
        choose(46);
        waitFor("the MIDlet to end", 5, GameTestBase::exited);
    }

    @Test
    public void helpNamesTheKeysAndBackReturnsToTheMenu() throws Exception {
        startToMenu();
        choose(21);
        assertEquals(2, screen());
        assertTrue(String.join("|", (String[]) get("Screen", "items")).contains("Fire, 5"));
        key(ButtonName.SOFT1);
        assertEquals(0, screen());
    }

    @Test
    public void recordsShowTheSavedBests() throws Exception {
        startToMenu();
        set("Session", "bestScore", 1234);
        choose(20);
        assertEquals(3, screen());
        assertTrue(String.join("|", (String[]) get("Screen", "items")).contains("1234"));
    }

    @Test
    public void pauseResumeAndTheInGameMenuBackToTheMainMenu() throws Exception {
        startToMenu();
        choose(18);
        waitFor("play", 10, () -> state() == 16);
        key(ButtonName.KEY_NUM0);
        assertTrue((Boolean) session("paused"));
        assertEquals("the pause screen has no entries", 0, ((int[]) get("Screen", "codes")).length);
        key(ButtonName.SOFT2);
        assertEquals(13, screen());
        key(ButtonName.SOFT1);
        assertEquals(15, screen());
        // Leaving the in-game menu with SOFT1 must not resume play.
        assertTrue("back on the pause screen, paused", (Boolean) session("paused"));
        key(ButtonName.KEY_NUM0);
        assertFalse((Boolean) session("paused"));
        key(ButtonName.SOFT2);
        assertEquals(13, screen());
        // Counted before the hold so the check below can prove the held fire went to Resume and
        // was not spent on the current item.
        int left = count(sn("currentItem"));
        hold(ButtonName.SELECT, 300); // Resume, fire held as a player does
        assertEquals(-1, screen());
        assertEquals("Resume uses no item", left, count(sn("currentItem")));
        key(ButtonName.SOFT2);
        choose(48);
        assertEquals(0, screen());
    }
}
