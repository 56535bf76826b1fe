/*
 * Plays level 1 of a new game in the emulator and checks driving, world wrap, wind, weapons,
 * combos, bonuses, thieves and the ways a level ends. Small helpers edit Session tables through
 * GameTestBase. launched puts a creature into a free enemies slot as airborne, catchOne parks the
 * vehicle under one, airborne and bullet scan the tables, and thiefAhead places a thief in whistle
 * range. Tests make related writes between pause(true) and pause(false) so no game tick runs
 * between them, then wait for the effect. Fire is pressed and released through the J2SE input
 * method directly when a press and its release must be split.
 */
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Playing a level on level 1, and the rules play rests on. */
public class PlayTest extends GameTestBase {
    /** Waits until the fire key is taken again: every shot and use timer at zero. */
    private static void ready() throws Exception {
        // The sum reaches zero once all four timers are at zero, provided none of them goes below
        // zero.
        waitFor("the timers", 5, () -> sn("shotTimer") + sn("fireDelay") + sn("cooldownTimer") + sn("powerupTimer") == 0);
    }

    private static short[][] table(String name) throws Exception {
        return (short[][]) session(name);
    }

    private static short[] items() throws Exception {
        return (short[]) session("ammo");
    }

    /** Puts a launched creature of that type at the water's surface at x; returns its slot. */
    private static int launched(int type, int x) throws Exception {
        // Scans to the first free slot, where type 0 sits in field 4. A full table leaves no free
        // slot, and the scan then runs past the end of the array.
        short[][] e = table("enemies");
        int j = 0;
        while (e[j][4] != 0) j++;
        // Column 5 of sprite row 102 + type is the creature's height. A y of minus half of it
        // centres the sprite on the surface line at 0.
        int h = ((short[]) get("Screen", "sprites"))[(102 + type) * 10 + 5];
        e[j][0] = (short) x;
        e[j][1] = (short) (-h / 2);
        e[j][5] = 0;
        e[j][6] = -35;
        // Field 8 at 7 marks the slot as launched, the state airborne counts. The type goes into
        // field 4 last.
        e[j][8] = 7;
        e[j][4] = (short) type;
        return j;
    }

    private static int atVehicle() throws Exception {
        // The world x where catches happen: playerX plus playerOffset.
        return sn("playerX") + sn("playerOffset");
    }

    /** Lets the vehicle catch one launched creature of that type. */
    private static void catchOne(int type) throws Exception {
        pause(true);
        // A speed of zero keeps the vehicle under the creature until it lands. The catch clears
        // the slot's type, which the wait watches.
        put("speed", (short) 0);
        int j = launched(type, atVehicle());
        pause(false);
        waitFor("the catch", 5, () -> table("enemies")[j][4] == 0);
    }

    private static int airborne() throws Exception {
        int n = 0;
        for (short[] e : table("enemies")) if (e[4] != 0 && e[8] == 7) n++;
        return n;
    }

    private static int bullet(int kind) throws Exception {
        short[][] b = table("bullets");
        // Returns the first slot holding that kind, or -1 when none is in flight.
        for (int i = 0; i < b.length; i++) if (b[i][4] == kind) return i;
        return -1;
    }

    @Test
    public void drivingAcceleratesBleedsBrakesAndTurnsWithTheCameraAhead() throws Exception {
        newGame();
        toPlay();
        keys(ButtonName.RIGHT, ButtonName.RIGHT, ButtonName.RIGHT, ButtonName.RIGHT, ButtonName.RIGHT);
        assertEquals(1, sn("direction"));
        int top = sn("speed");
        assertTrue(top > 0);
        Thread.sleep(500);
        // After half a second with no keys, drag has taken speed below its peak.
        assertTrue("drag", sn("speed") < top);
        assertTrue(sn("playerX") > 0);
        // Column 4 of the vehicle's sprite row is its width.
        int w = ((short[]) get("Screen", "sprites"))[(114 + sn("vehicleType")) * 10 + 4];
        // Adding worldWidth before the modulo keeps the offset non-negative across the seam. For
        // example, worldWidth 1000, playerX 10 and camX 990 give (10 - 990 + 1000) % 1000 = 20.
        int onScreen = (sn("playerX") - sn("camX") + sn("worldWidth")) % sn("worldWidth");
        // Being left of the centred position means the camera sits ahead to the right while
        // driving right.
        assertTrue("the view leads right", onScreen < (sn("screenWidth") - w) / 2);
        // Allows up to 20 left presses. The first ones brake, and direction changes only after the
        // vehicle has stopped.
        for (int i = 0; i < 20 && sn("direction") == 1; i++) key(ButtonName.LEFT);
        assertEquals("braked to a stop and turned", 0, sn("direction"));
    }

    @Test
    public void theWorldWrapsForTheVehicleAndForCatching() throws Exception {
        newGame();
        toPlay();
        keys(ButtonName.LEFT, ButtonName.LEFT, ButtonName.LEFT);
        int ww = sn("worldWidth");
        // Driving left wraps past x 0, which shows as playerX above half the world rather than as
        // a negative value.
        waitFor("the vehicle across x 0", 5, () -> sn("playerX") > ww / 2);
        assertTrue(sn("playerX") < ww && sn("camX") >= 0 && sn("camX") < ww);
        pause(true);
        put("speed", (short) 0);
        put("playerX", (short) 1);
        // The vehicle at x 1 and the creature at ww - 2 are three units apart only across the
        // seam, so the catch needs the wrapped distance.
        int j = launched(2, ww - 2);
        int caught = sn("caughtCount");
        pause(false);
        waitFor("a catch across the seam", 5, () -> table("enemies")[j][4] == 0);
        assertEquals(caught + 1, sn("caughtCount"));
    }

    @Test
    public void strongWindPushesTheVehicleUnlessItsResistanceHolds() throws Exception {
        newGame();
        toPlay();
        pause(true);
        // All four wind values at 300, with no gustiness, give a steady strong wind while
        // direction 1 is set.
        for (String f : new String[] {"windMin", "windMax", "windTarget", "wind"}) put(f, (short) 300);
        put("windGustiness", (short) 0);
        put("direction", (short) 1);
        pause(false);
        waitFor("the push to top speed", 5, () -> sn("speed") >= sn("maxSpeed") - sn("friction"));
        // With windResist at 100 the wind no longer pushes, and drag pulls speed more than 40
        // below maxSpeed.
        put("windResist", (short) 100);
        waitFor("no push, only drag", 5, () -> sn("speed") < sn("maxSpeed") - 40);
    }

    @Test
    public void weaponsSwitchChargeFireAndARemoteBombDetonates() throws Exception {
        newGame();
        toPlay();
        items()[7] = 5;
        // The first down press only opens the item bar; the second moves the selection to item 7.
        key(ButtonName.DOWN);
        assertTrue("the item bar opens", sn("itemBarTimer") > 0);
        key(ButtonName.DOWN);
        assertEquals(7, sn("currentItem"));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton fire = J2SEDeviceButtonsHelper.getButton(ButtonName.SELECT);
        // A press with no release keeps fire held, so the charge can be watched. State 19 with a
        // growing weaponAnim is the charge.
        im.buttonPressed(fire, '\0');
        waitFor("the charge", 3, () -> state() == 19 && sn("weaponAnim") > 0);
        int charge = sn("weaponAnim");
        waitFor("more charge", 3, () -> sn("weaponAnim") > charge);
        im.buttonReleased(fire, '\0');
        waitFor("the throw", 3, () -> state() == 16);
        assertEquals(4, items()[7]);
        int b = bullet(7);
        // pendingBullet holds the bomb's slot plus one, so 0 means no bomb is waiting.
        assertTrue("the remote bomb waits", b >= 0 && sn("pendingBullet") == b + 1);
        // A short hold while a remote bomb waits detonates it, shown by field 6 reaching 2 or the
        // slot emptying, and no item is spent.
        hold(ButtonName.SELECT, 300);
        waitFor("the detonation", 3, () -> table("bullets")[b][6] == 2 || table("bullets")[b][4] == 0);
        assertEquals(0, sn("pendingBullet"));
        assertEquals("the press only detonated", 4, items()[7]);
        // Fire is taken again only after the timers clear, so the next press throws a new bomb.
        ready();
        key(ButtonName.SELECT);
        waitFor("the next throw", 3, () -> items()[7] == 3);
    }

    @Test
    public void theMegaBombLaunchesEveryCreatureAndShowsItsBlastScene() throws Exception {
        newGame();
        toPlay();
        items()[20] = 1;
        // currentItem is a byte field, hence the cast.
        put("currentItem", (byte) 20);
        key(ButtonName.SELECT);
        assertEquals(0, items()[20]);
        waitFor("the blast scene", 15, () -> state() == 22);
        // The blast scene is state 22. It holds for more than 10 ticks of introTimer, and in that
        // time every live creature is airborne.
        assertTrue("the scene has its time", sn("introTimer") > 10);
        int live = 0;
        for (short[] e : table("enemies")) if (e[4] != 0) live++;
        assertEquals("all launched", live, airborne());
        waitFor("play again", 5, () -> state() == 16);
        // Once play resumes, the spent mega bomb gives way to the default item.
        assertEquals(sn("defaultItem"), sn("currentItem"));
    }

    @Test
    public void theMagnetPullsCreaturesAndTheLaserLaunchesThem() throws Exception {
        newGame();
        toPlay();
        items()[14] = 2;
        items()[15] = 2;
        put("currentItem", (byte) 14);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton fire = J2SEDeviceButtonsHelper.getButton(ButtonName.SELECT);
        im.buttonPressed(fire, '\0');
        waitFor("the pull", 3, () -> state() == 19 && sn("weaponAnim") > 3);
        // The check runs while paused so no tick moves a creature between reads.
        pause(true);
        for (short[] e : table("enemies")) if (e[4] != 0 && e[8] != 7) assertTrue("pulled", e[8] == 3 && e[10] == 2);
        pause(false);
        im.buttonReleased(fire, '\0');
        waitFor("the release", 3, () -> state() == 16);
        assertEquals("a magnet let go early is one use", 1, items()[14]);
        assertEquals("and gives back the default item", sn("defaultItem"), sn("currentItem"));
        ready();
        put("currentItem", (byte) 15);
        int up = airborne();
        // A one-second hold of the laser must raise the airborne count. The use is counted only
        // after the release.
        hold(ButtonName.SELECT, 1000);
        assertTrue("the laser launched", airborne() > up);
        // The release reaches the game 50 ms after the key is let go, on the input method's timer.
        waitFor("one laser spent", 3, () -> items()[15] == 1);
    }

    @Test
    public void aBlastLaunchesCreaturesWithAComboAndTheVehicleCatchesThem() throws Exception {
        newGame();
        toPlay();
        // The default fire throws a kind 1 bullet. Field 6 of its slot reaching 1 means the bomb
        // is in the water.
        key(ButtonName.SELECT);
        int s = bullet(1);
        waitFor("the bomb in the water", 3, () -> table("bullets")[s][6] == 1);
        pause(true);
        short[][] b = table("bullets");
        short[][] e = table("enemies");
        int k = 0;
        int[] hit = new int[2];
        int ww = sn("worldWidth");
        // Moves the first two creatures in neither state 1 nor state 7 onto the bomb, with x
        // wrapped into 0 to ww - 1 and y made relative to fieldY. The rest go half a world away,
        // so exactly two are hit.
        for (int j = 0; j < e.length; j++) {
            if (e[j][4] == 0) continue;
            if (k < 2 && e[j][8] != 1 && e[j][8] != 7) {
                e[j][0] = (short) ((b[s][0] + ww) % ww);
                e[j][1] = (short) (b[s][1] - sn("fieldY"));
                hit[k++] = j;
            } else {
                e[j][0] = (short) ((b[s][0] + ww / 2 + ww) % ww);
            }
        }
        // Field 5 of the bomb is set to 1 while paused. The blast follows, seen as field 6
        // reaching 2.
        b[s][5] = 1;
        int score = sn("score");
        // killCounts is a ring of 20 slots indexed by time period. With a comboPeriod of 50, for
        // example, timeLeft 1234 gives 1234 / 50 = 24, and 24 % 20 = slot 4.
        int period = sn("timeLeft") / sn("comboPeriod") % 20;
        int kills = ((short[]) session("killCounts"))[period];
        pause(false);
        waitFor("the blast", 2, () -> table("bullets")[s][6] == 2);
        assertEquals(7, e[hit[0]][8]);
        assertEquals(7, e[hit[1]][8]);
        assertEquals(call("Screen", "getString", 9), session("comboText"));
        // Two creatures in one blast pay column 2 of comboTable row 0 and show string 9.
        assertEquals("double blast pays", score + table("comboTable")[0][2], sn("score"));
        assertEquals("kills count in this period", kills + 2, ((short[]) session("killCounts"))[period]);
        score = sn("score");
        int type = e[hit[0]][4];
        // Column 10 of the creature's template is the score a catch pays.
        int value = table("enemyTemplates")[type][10];
        int cargo = sn("caughtCount");
        pause(true);
        put("speed", (short) 0);
        // Parks the launched creature over the stopped vehicle at the surface, as launched does,
        // so that it is caught.
        e[hit[0]][0] = (short) atVehicle();
        e[hit[0]][1] = (short) (-((short[]) get("Screen", "sprites"))[(102 + type) * 10 + 5] / 2);
        pause(false);
        waitFor("the catch", 5, () -> e[hit[0]][4] == 0);
        assertEquals(score + value, sn("score"));
        assertEquals(cargo + 1, sn("caughtCount"));
    }

    @Test
    public void busyKillPeriodsInARowPayAComboWhenThePeriodEnds() throws Exception {
        newGame();
        toPlay();
        short[] kills = (short[]) session("killCounts");
        int score = sn("score");
        pause(true);
        // Each timeLeft written sits just above a period end the test then waits for. As time
        // counts down, slot 19 comes after slot 0, so 19 is the slot ahead.
        put("timeLeft", (short) 1001);
        kills[0] = 2;
        kills[19] = 9;
        pause(false);
        waitFor("the period end", 2, () -> sn("timeLeft") < 1000);
        assertEquals("the slot ahead is emptied", 0, kills[19]);
        // Only slot 0 counts here, because slot 19's 9 is cleared first, and one period alone pays
        // nothing.
        assertEquals("one busy period is no combo", score, sn("score"));
        pause(true);
        put("timeLeft", (short) 951);
        // Slots 0 and 19 both busy make a run of two periods, which pays comboTable row 4 and
        // shows string 10.
        kills[19] = 2;
        pause(false);
        waitFor("the period end", 2, () -> sn("timeLeft") < 950);
        assertEquals(score + table("comboTable")[4][2], sn("score"));
        assertEquals(call("Screen", "getString", 10), session("comboText"));
        score = sn("score");
        pause(true);
        put("timeLeft", (short) 901);
        // Five slots in a row, from 18 round to 2, each hold at least two kills.
        kills[18] = 5; kills[19] = 4; kills[0] = 3; kills[1] = 2; kills[2] = 2;
        pause(false);
        waitFor("the period end", 2, () -> sn("timeLeft") < 900);
        assertEquals("five busy periods make the top tier", score + table("comboTable")[7][2], sn("score"));
        assertEquals(call("Screen", "getString", 11), session("comboText"));
    }

    /** A thief of the level's kind hovering where a swing from the vehicle lands, carrying what. */
    private static void thiefAhead(int carried) throws Exception {
        put("speed", (short) 0);
        put("thiefCount", (short) 1);
        short[] t = table("thieves")[0];
        // screenWidth * 4 / 40 is a tenth of the screen. On a 240-pixel screen, for example, the
        // thief sits 24 pixels ahead of the vehicle.
        t[0] = (short) (atVehicle() + sn("screenWidth") * 4 / 40);
        t[1] = (short) sn("cruiseY");
        t[2] = t[3] = t[9] = 0;
        t[7] = 3;
        t[8] = 500;
        // Field 10 holds the creature type the thief carries, which the whistle test expects to
        // fall back as a launched creature.
        t[10] = (short) carried;
    }

    @Test
    public void theLevelBonusRulesPayOnTheirCount() throws Exception {
        newGame();
        toPlay();
        assertEquals("level 1: the Nth caught creature of type 1", 0x21, sn("bonusFlags"));
        int bonus = sn("bonusValue");
        int[] value = {0, table("enemyTemplates")[1][10], table("enemyTemplates")[2][10]};
        // bonusHits one below bonusThreshold makes the next counted event reach it.
        put("bonusHits", (short) (sn("bonusThreshold") - 1));
        int score = sn("score");
        catchOne(1);
        assertEquals(score + value[1] + bonus, sn("score"));
        assertEquals(bonus, sn("lastBonus"));
        assertTrue("the bonus text shows", sn("flashTimer") > 0);
        catchOne(1);
        assertEquals("paid once", score + 2 * value[1] + bonus, sn("score"));
        put("bonusFlags", (short) 0x12);
        score = sn("score");
        catchOne(2);
        catchOne(2);
        assertEquals("every caught type 2 pays", score + 2 * (value[2] + bonus), sn("score"));
        pause(true);
        put("bonusFlags", (short) 0x40);
        put("bonusHits", (short) (sn("bonusThreshold") - 1));
        thiefAhead(0);
        score = sn("score");
        pause(false);
        // The 3 key swings the whistle at the placed thief, and the knock is what reaches the
        // count.
        key(ButtonName.KEY_NUM3);
        assertEquals("the Nth knocked thief pays", score + bonus, sn("score"));
    }

    @Test
    public void aThiefHitByTheWhistleFallsAndGivesBackWhatItCarried() throws Exception {
        newGame();
        toPlay();
        pause(true);
        thiefAhead(2);
        int up = airborne();
        pause(false);
        key(ButtonName.KEY_NUM3);
        short[] t = table("thieves")[0];
        assertEquals("knocked", 2, t[7]);
        assertEquals("falling", 3, t[9]);
        assertEquals("the whistle is not used up", 1, items()[10]);
        waitFor("the loot back in the air", 5, () -> airborne() > up);
        boolean back = false;
        // The carried type 2 must come back launched at the thief's x.
        for (short[] e : table("enemies")) back |= e[4] == 2 && e[8] == 7 && e[0] == t[0];
        assertTrue(back);
        assertEquals("the previous item comes back", 1, sn("currentItem"));
    }

    @Test
    public void aFullCargoEndsTheLevel() throws Exception {
        newGame();
        toPlay();
        // One catch short of powerMax, so the next catch fills the cargo and sets endReason 1.
        put("caughtCount", (short) (sn("powerMax") - 1));
        catchOne(2);
        assertEquals(sn("powerMax"), sn("caughtCount"));
        assertEquals(1, sn("endReason"));
        assertTrue(sn("endCountdown") > 0 && sn("endCountdown") <= 50);
        pause(true);
        // A creature dropped onto the full vehicle stays launched for half a second, so no catch
        // happens.
        int j = launched(2, atVehicle());
        pause(false);
        Thread.sleep(500);
        assertEquals("a full cargo takes no more", 7, table("enemies")[j][8]);
        // The countdown then locks input, and the result text comes up as state 70.
        waitFor("the end locks the controls", 10, () -> (Boolean) session("inputLocked"));
        waitFor("the result text", 10, () -> state() == 70);
    }

    @Test
    public void runningOutOfAmmoEndsTheLevel() throws Exception {
        newGame();
        toPlay();
        // One bomb and two of item 13: the throw empties the bombs, and the game selects the
        // whistle, item 10, ahead of item 13.
        items()[1] = 1;
        items()[13] = 2;
        key(ButtonName.SELECT);
        waitFor("the ammo alert", 3, () -> sn("endReason") == 2);
        // The ammo end counts down from more than 100, where a full cargo counts down from at most
        // 50.
        assertTrue(sn("endCountdown") > 100);
        assertEquals("the free whistle before the other items", 10, sn("currentItem"));
        // Up opens the item bar, then steps back to 13 and on past the empty bombs to 10.
        keys(ButtonName.UP, ButtonName.UP, ButtonName.UP);
        assertEquals(10, sn("currentItem"));
        waitFor("the result text", 20, () -> state() == 70);
    }

    @Test
    public void anAmmoPickupCancelsTheAmmoEndAndTheFirstEndReasonStays() throws Exception {
        newGame();
        toPlay();
        items()[1] = 1;
        key(ButtonName.SELECT);
        waitFor("the ammo alert", 3, () -> sn("endReason") == 2 && sn("endCountdown") < 120);
        pause(true);
        int cell = 10;
        put("speed", (short) 0);
        // playerX at cell * cellWidth - playerOffset puts the catch point, atVehicle, exactly on
        // cell 10.
        put("playerX", (short) (cell * sn("cellWidth") - sn("playerOffset")));
        // Writes the first pickup slot with cell 10 and fields 1 to 3. Collecting it brings item 1
        // up to 10.
        short[] p = table("picks")[0];
        p[0] = (short) cell;
        p[1] = 1;
        p[2] = 3;
        p[3] = 1001;
        pause(false);
        waitFor("the pickup", 3, () -> items()[1] == 10);
        assertEquals(0, sn("endReason"));
        assertEquals(0, sn("endCountdown"));
        // timeLeft at 60 raises the time alert, endReason 3.
        put("timeLeft", (short) 60);
        waitFor("the time alert", 3, () -> sn("endReason") == 3);
        items()[1] = 1;
        put("currentItem", (byte) 1);
        key(ButtonName.SELECT);
        // An ammo end that comes later leaves endReason at the first reason set.
        waitFor("out of ammo now", 5, () -> (Boolean) call("Session", "isOutOfAmmo"));
        assertEquals("the first reason stays", 3, sn("endReason"));
    }
}
