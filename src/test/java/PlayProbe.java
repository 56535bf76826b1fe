import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class PlayProbe extends GameTestBase {
    static void toLevel1() throws Exception {
        startToMenu();
        choose(15);
        waitFor("tutorial question", 5, () -> screen() == 12 || state() == 81 || true);
        choose(52);
        waitFor("briefing", 10, () -> state() == 81);
        key(ButtonName.SELECT);
        waitFor("shop", 10, () -> state() == 33);
        key(ButtonName.SELECT);
        key(ButtonName.SELECT);
        for (int i = 0; i < 20 && entry() != 44; i++) key(ButtonName.RIGHT);
        key(ButtonName.SELECT);
        waitFor("garage", 10, () -> state() == 97);
        key(ButtonName.SELECT);
        for (int i = 0; i < 20 && entry() != 44; i++) key(ButtonName.RIGHT);
        key(ButtonName.SELECT);
        waitFor("level text", 10, () -> state() == 65);
        key(ButtonName.SELECT);
        waitFor("play", 10, () -> state() == 16);
    }
    static int entry() throws Exception {
        return ((short[]) get("Session", "shopItems"))[num("Session", "shopScroll") + num("Session", "shopCursor")];
    }
    static String dump(String... f) throws Exception {
        StringBuilder b = new StringBuilder("st=" + state());
        for (String s : f) { Object o; try { o = get("Session", s); } catch (NoSuchFieldException e) { o = session(s); }
            if (o instanceof short[]) o = java.util.Arrays.toString((short[]) o);
            b.append(' ').append(s).append('=').append(o); }
        return b.toString();
    }
    static void hold(ButtonName name, int ms) throws Exception {
        org.microemu.device.j2se.J2SEInputMethod im = (org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice().getInputMethod();
        org.microemu.device.j2se.J2SEButton b = org.microemu.device.j2se.J2SEDeviceButtonsHelper.getButton(name);
        im.buttonPressed(b, '\0');
        Thread.sleep(ms);
        im.buttonReleased(b, '\0');
        Thread.sleep(300);
    }
    static String en() throws Exception {
        short[][] e = (short[][]) get("Session", "enemies"); int n = num("Session", "enemyCount");
        StringBuilder b = new StringBuilder(); int air = 0, live = 0;
        for (int i = 0; i < n; i++) if (e[i][4] != 0) { live++; if (e[i][8] == 7) { air++; b.append(" [x" + e[i][0] + " y" + e[i][1] + " vy" + e[i][6] + "]"); } }
        return "live=" + live + " air=" + air + b;
    }
    static String bu() throws Exception {
        short[][] e = (short[][]) get("Session", "bullets");
        StringBuilder b = new StringBuilder("bullets:");
        for (int i = 0; i < e.length; i++) if (e[i][4] != 0) b.append(" " + java.util.Arrays.toString(e[i]));
        return b.toString();
    }
    @Test
    public void specials() throws Exception {
        toLevel1();
        short[] c = (short[]) get("Session", "itemCounts2");
        for (int k = 1; k < 21; k++) c[k] = 3;
        String[] f = {"currentItem", "defaultItem", "weaponAnim", "shotTimer", "fireDelay", "powerupTimer", "selectedEffect", "introTimer", "countdownDisplay", "itemCounts2", "score", "defeatedCount", "levelBonus", "endReason", "speed"};
        for (int item = 13; item <= 20; item++) {
            set("Session", "currentItem", (byte) item);
            System.out.println("=== item " + item + " " + dump(f));
            hold(ButtonName.SELECT, item == 14 || item == 15 ? 2500 : 600);
            for (int t = 0; t < 12; t++) { System.out.println(dump(f) + " | " + bu() + " | " + en()); Thread.sleep(400); }
        }
    }
    @Test
    public void nukeRemote() throws Exception {
        toLevel1();
        short[] c = (short[]) get("Session", "itemCounts2");
        for (int k = 1; k < 21; k++) c[k] = 3;
        String[] f = {"currentItem", "defaultItem", "weaponAnim", "shotTimer", "fireDelay", "selectedEffect", "introTimer", "countdownDisplay", "itemCounts2", "score", "defeatedCount", "fontIndex", "speed"};
        set("Session", "currentItem", (byte) 20);
        hold(ButtonName.SELECT, 300);
        for (int t = 0; t < 60; t++) { System.out.println(dump(f) + " | " + bu()); Thread.sleep(200); }
        for (int item = 7; item <= 9; item++) {
            set("Session", "currentItem", (byte) item);
            System.out.println("=== item " + item + " " + dump(f));
            hold(ButtonName.SELECT, 400);
            for (int t = 0; t < 4; t++) { System.out.println(dump(f) + " | " + bu()); Thread.sleep(300); }
            key(ButtonName.SELECT);
            for (int t = 0; t < 4; t++) { System.out.println(dump(f) + " | " + bu()); Thread.sleep(200); }
        }
    }
    static String th() throws Exception {
        short[][] e = (short[][]) get("Session", "bonuses"); int n = num("Session", "columnCount");
        StringBuilder b = new StringBuilder("thieves:");
        for (int i = 0; i < n; i++) b.append(" " + java.util.Arrays.toString(e[i]));
        return b.toString();
    }
    @Test
    public void thief() throws Exception {
        toLevel1();
        String[] f = {"currentItem", "savedItem", "weaponAnim", "respawnIndex", "powerupTimer", "powerupActive", "facing", "lastFacing", "playerX", "playerOffset", "gapY", "contentY", "score", "defeatedCount", "bonusHits"};
        short[][] b = (short[][]) get("Session", "bonuses");
        int px = num("Session", "playerX") + num("Session", "playerOffset");
        b[0][0] = (short) (px + 20); b[0][1] = (short) num("Session", "gapY"); b[0][2] = 0; b[0][3] = 0; b[0][7] = 3; b[0][8] = 500; b[0][9] = 0; b[0][10] = 3;
        set("Session", "columnCount", (byte) 1);
        System.out.println(dump(f) + " " + th());
        key(ButtonName.KEY_NUM3);
        for (int t = 0; t < 30; t++) { System.out.println(dump(f) + " " + th() + " | " + en()); Thread.sleep(150); }
    }
    @Test
    public void ends() throws Exception {
        toLevel1();
        String[] f = {"timeLeft", "levelBonus", "endReason", "endTimer", "inputLocked", "speed", "score", "defeatedCount", "currentLevel", "money", "maxBonus"};
        set("Session", "timeLeft", (short) 60);
        for (int t = 0; t < 14; t++) { System.out.println(dump(f)); Thread.sleep(700); }
        key(ButtonName.SELECT);
        for (int t = 0; t < 6; t++) { System.out.println(dump(f)); Thread.sleep(700); }
        key(ButtonName.SELECT);
        for (int t = 0; t < 6; t++) { System.out.println(dump(f)); Thread.sleep(700); }
    }
    @Test
    public void ends2() throws Exception {
        toLevel1();
        String[] f = {"timeLeft", "levelBonus", "endReason", "endTimer", "currentItem", "itemCounts2", "fireDelay", "score", "defeatedCount", "powerMax"};
        short[] c = (short[]) get("Session", "itemCounts2");
        c[1] = 1;
        key(ButtonName.SELECT);
        for (int t = 0; t < 6; t++) { System.out.println(dump(f)); Thread.sleep(300); }
        System.out.println("--- cargo");
        set("Session", "levelBonus", (short) 0); set("Session", "endReason", (short) 0); c[1] = 5;
        set("Session", "defeatedCount", (short) 49);
        short[][] e = (short[][]) get("Session", "enemies");
        int j = 0; while (e[j][4] == 0) j++;
        e[j][8] = 7; e[j][0] = (short) (num("Session", "playerX") + num("Session", "playerOffset")); e[j][1] = -1; e[j][6] = -35; e[j][5] = 0;
        System.out.println(j + " " + java.util.Arrays.toString(e[j]));
        for (int t = 0; t < 10; t++) { System.out.println(dump(f) + " " + java.util.Arrays.toString(e[j])); Thread.sleep(300); }
    }
    @Test
    public void probe() throws Exception {
        toLevel1();
        String[] f = {"timeLeft", "levelTimeLimit", "speed", "direction", "playerX", "camX", "worldWidth", "wind", "windTarget", "windMin", "windMax", "windResist", "friction", "maxSpeed", "iconSize", "iconSpacing", "currentItem", "itemCounts2", "score", "defeatedCount", "powerMax", "levelBonus", "endReason", "enemyCount", "columnCount", "comboPeriod"};
        System.out.println(dump(f));
        System.out.println(dump("difficulty4", "fadeAlpha", "contentY", "groundY", "screenWidth", "screenHeight", "playerOffset", "topRange", "baseRange"));
        System.out.println(en());
        for (int shot = 0; shot < 6; shot++) {
            hold(ButtonName.SELECT, 150 * shot);
            for (int t = 0; t < 6; t++) { System.out.println(bu() + " | " + en()); Thread.sleep(300); }
            System.out.println(dump(f));
        }
    }
}
