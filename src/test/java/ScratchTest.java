import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

public class ScratchTest extends GameTestBase {
    static void hold(ButtonName n, int ms) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(n);
        im.buttonPressed(b, '\0');
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) Thread.sleep(20);
        im.buttonReleased(b, '\0');
        Thread.sleep(300);
    }
    static void p(String s) throws Exception {
        System.out.println(s + " state=" + state() + " step=" + sn("stageId") + " running=" + session("stageRunning") + " speed=" + sn("speed") + " dir=" + sn("direction") + " item=" + sn("currentItem") + " clickX=" + sn("clickX") + " chain=" + sn("chainFlag") + " fd=" + sn("fireDelay") + " spawnL=" + session("spawnLocked") + " cool=" + sn("cooldownTimer") + " sel=" + sn("selectedEffect") + " cnt2=" + ((short[]) session("itemCounts2"))[2] + " shot=" + sn("shotTimer") + " pw=" + sn("powerupTimer"));
    }
    static void closePanel() throws Exception {
        waitFor("panel", 5, () -> state() == 21);
        key(ButtonName.SOFT1);
        Thread.sleep(500);
        p("closed");
    }
    @Test
    public void tutorial() throws Exception {
        startToMenu();
        choose(17);
        waitFor("tutorial", 10, () -> state() == 21);
        p("start");
        key(ButtonName.SOFT1);
        hold(ButtonName.RIGHT, 3000); p("right");
        hold(ButtonName.LEFT, 4000); p("left");
        closePanel();
        hold(ButtonName.RIGHT, 4000); p("right full");
        hold(ButtonName.LEFT, 4000); p("brake");
        closePanel();
        p("before fire"); key(ButtonName.KEY_NUM5); p("fired"); Thread.sleep(500); p("fired2");
        closePanel();
        key(ButtonName.KEY_NUM5); p("short");
        closePanel();
        hold(ButtonName.KEY_NUM5, 2000); p("long");
        closePanel();
        for (int i = 0; i < 12 && sn("stageId") == 7; i++) { key(ButtonName.KEY_NUM5); Thread.sleep(150); p("tap"); }
        closePanel();
        hold(ButtonName.RIGHT, 4000); p("8 full");
        key(ButtonName.LEFT); p("8 turn");
        key(ButtonName.KEY_NUM5); p("8 fire");
        Thread.sleep(1000);
        for (int st = 9; st <= 24; st++) {
            final int s0 = st;
            waitFor("step " + st, 30, () -> sn("stageId") >= s0 && state() == 21);
            p("panel " + st);
            key(ButtonName.SOFT1);
            Thread.sleep(500);
            switch (st) {
            case 9: put("clickX", (short) 1); break;
            case 10: case 11: case 12: put("chainFlag", (short) 12); break;
            case 13: put("timeLeft", (short) 5); break;
            case 14: for (int i = 0; i < 4 && sn("stageId") == 14; i++) key(ButtonName.DOWN); break;
            case 15: case 16: case 17: put("flagDrag", false); put("flagHint", false); break;
            case 18: case 19: case 20: put("chainFlag", (short) 1); break;
            case 21: for (int i = 0; i < 6 && sn("stageId") == 21; i++) key(ButtonName.DOWN); break;
            case 22: key(ButtonName.KEY_NUM5); break;
            }
            Thread.sleep(800);
            p("did " + st);
        }
        waitFor("menu", 30, () -> screen() == 0);
        p("end");
    }
}
