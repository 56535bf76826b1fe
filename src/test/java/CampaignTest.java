/*
 * Plays the campaign on the emulated game and checks Session fields read through reflection. Each
 * test starts a fresh emulator through newGame and moves through briefing, shop, garage, level
 * text and play by key presses, waiting on gameState numbers: 33 shop, 97 garage, 65 level text,
 * 16 play, 70 result text, 49 tally and 81 briefing. Levels end by writing the end fields
 * directly, not by playing them out. The progress test restarts the MIDlet in the same emulator,
 * so the record store from its first run is still there.
 */
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The campaign from the briefing through shop, garage, play and tally. */
public class CampaignTest extends GameTestBase {
    /** Ends the level as the code's end countdown does, then passes the result text. */
    private static void endLevel(int reason) throws Exception {
        // The reason is written before the countdown is set, so it is in place by the time the
        // countdown runs.
        put("endReason", (short) reason);
        put("endCountdown", (short) 2);
        waitFor("the result text", 15, () -> state() == 70);
        key(ButtonName.SOFT1);
        waitFor("the tally", 10, () -> state() == 49);
        // Callers press SOFT1 after this returns, so the tally has to finish counting first.
        waitFor("the count", 20, () -> (Boolean) session("tallyDone"));
    }

    @Test
    public void newGameGoesThroughBriefingShopGarageAndLevelTextToPlay() throws Exception {
        newGame();
        assertEquals(1, sn("currentLevel"));
        assertTrue(sn("levelTarget") > 0);
        toPlay();
        // Buying the first weapon, which toLevelText does, adds 10 to its count.
        assertEquals(10, count(1));
        assertTrue(sn("timeLeft") > 0);
    }

    @Test
    public void shopBuysRefusesUndoesAutoBuysAndNeedsAWeaponToLeave() throws Exception {
        newGame();
        toShop();
        int money = sn("money");
        pick(44);
        // Leaving with nothing bought keeps the game in the shop.
        assertEquals("no weapon, no leaving", 33, state());
        pick(1);
        // The price comes from the game's own table, so the check holds for any price there.
        int price = ((short[]) session("prices"))[1];
        assertEquals(money - price, sn("money"));
        assertEquals(10, count(1));
        // Entry 42 takes back the purchase: the money returns and the count drops to 0.
        pick(42);
        assertEquals(money, sn("money"));
        assertEquals(0, count(1));
        put("money", 0);
        pick(1);
        assertTrue((Boolean) session("noMoney"));
        assertEquals(0, count(1));
        put("money", 10000);
        // A capacity of 1 has no room for the 10 that a purchase adds, so the buy is refused.
        put("capacity", (short) 1);
        pick(1);
        assertTrue((Boolean) session("inventoryFull"));
        assertEquals(0, count(1));
        put("capacity", (short) 100);
        pick(40);
        // Auto-buy may spend on any of items 1 to 9, so their counts are added together.
        int bought = 0;
        for (int i = 1; i <= 9; i++) bought += count(i);
        assertTrue(bought > 0);
        int left = sn("money");
        pick(40);
        assertEquals("auto-buy once a visit", left, sn("money"));
    }

    @Test
    public void garageUpgradesUndoesTradesTheVehicleAndContinues() throws Exception {
        newGame();
        toShop();
        pick(1);
        pick(44);
        waitFor("the garage", 10, () -> state() == 97);
        key(ButtonName.SOFT1);
        put("money", 10000);
        pick(30);
        assertEquals(1, sn("upgrades"));
        assertTrue(sn("money") < 10000);
        pick(42);
        assertEquals(0, sn("upgrades"));
        assertEquals(10000, sn("money"));
        pick(43);
        assertEquals("a new vehicle needs all five upgrades", 0, sn("vehicleType"));
        // 31 has its low five bits set, one for each upgrade the trade needs.
        put("upgrades", (short) 31);
        pick(43);
        assertEquals(1, sn("vehicleType"));
        assertEquals(0, sn("upgrades"));
        pick(44);
        waitFor("the level text", 10, () -> state() == 65);
    }

    @Test
    public void aFinishedLevelTalliesItsProfitAndBriefsTheNextLevel() throws Exception {
        newGame();
        toPlay();
        int target = sn("levelTarget");
        int money = sn("money");
        // A score 100 over the target gives a profit of at least 100.
        put("score", target + 100);
        endLevel(1);
        int profit = sn("tallyBonus");
        assertTrue(profit >= 100);
        assertTrue(sn("endDir") > 0);
        key(ButtonName.SOFT1);
        waitFor("the next briefing", 10, () -> state() == 81);
        assertEquals(2, sn("currentLevel"));
        assertEquals(money + profit, sn("money"));
    }

    @Test
    public void aLevelLostByTimeShowsTheMissedTargetAndBriefsItAgain() throws Exception {
        newGame();
        toPlay();
        put("timeLeft", (short) 60);
        waitFor("the time-out", 5, () -> sn("endReason") == 3);
        waitFor("the result text", 20, () -> state() == 70);
        key(ButtonName.SOFT1);
        waitFor("the tally", 10, () -> state() == 49);
        // Here endDir is negative, while a won level makes it positive.
        assertTrue(sn("endDir") < 0);
        waitFor("the count", 20, () -> (Boolean) session("tallyDone"));
        key(ButtonName.SOFT1);
        waitFor("the briefing", 10, () -> state() == 81);
        assertEquals(1, sn("currentLevel"));
    }

    @Test
    public void progressIsSavedAndContinuedAfterARestart() throws Exception {
        newGame();
        toPlay();
        put("score", 1000);
        // SOFT2 opens the in-game menu; entry 48 saves progress and returns to the main menu, and
        // Continue (16) sets the score back to 0.
        key(ButtonName.SOFT2);
        choose(48);
        choose(16);
        waitFor("the briefing", 10, () -> state() == 81);
        assertEquals("a left level's money is not kept", 0, sn("score"));
        toPlay();
        put("score", sn("levelTarget"));
        endLevel(1);
        key(ButtonName.SOFT1);
        waitFor("the briefing of level 2", 10, () -> state() == 81);
        // openRecord loads record 3 into recordData, where its byte length is checked.
        call("Screen", "openRecord", 3);
        assertEquals("record 3 layout", 27, ((byte[]) get("Screen", "recordData")).length);
        // Continue starts at max(1, maxStage), which must be 2 once the save is read back.
        restart();
        toMenu();
        choose(16);
        waitFor("the briefing", 10, () -> state() == 81);
        assertEquals(2, sn("currentLevel"));
    }

    @Test
    public void theTallyOfLevel30SavesAndReturnsToTheMainMenu() throws Exception {
        newGame();
        toPlay();
        put("currentLevel", (byte) 30);
        put("maxStage", (short) 30);
        put("score", sn("levelTarget"));
        endLevel(1);
        key(ButtonName.SOFT1);
        waitFor("the main menu", 10, () -> screen() == 0);
        call("Screen", "openRecord", 3);
        // The first short of record 3 is the stage that was reached.
        assertEquals("saved progress", 30, ((java.io.DataInputStream) get("Screen", "inStream")).readShort());
    }
}
