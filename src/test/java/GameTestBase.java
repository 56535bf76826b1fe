import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the game's MIDlet in-process on MicroEmulator's headless device and presses its keys.
 * The emulator loads the game's classes itself, so every start has fresh static fields (as a
 * phone starting the game); the tests read them through reflection.
 */
public abstract class GameTestBase {
    /** A new emulator with the MIDlet Screen; the record store lives as long as the emulator. */
    protected static void start() throws Exception {
        Headless.main(new String[] {"--quiet", "Screen"});
        idle();

        waitFor("the game to start", 5, () -> access() != null && access().midlet.getClass().getName().equals("Screen")
                && get("Screen", "session") != null);
    }

    /** A new MIDlet in the same emulator, as a player starting the game again. */
    protected static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        idle();
    }

    protected static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    protected static boolean exited() {
        return access() == null || access().midlet instanceof Launcher;
    }

    /** Waits until the emulator's event thread has run what is queued so far. */
    protected static void idle() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        for (int done = 0; done < 2; ) {
            assertTrue("event thread stuck", System.currentTimeMillis() < end);
            DisplayAccess da = access() == null ? null : access().getDisplayAccess();
            if (da == null) { Thread.sleep(10); continue; }
            CountDownLatch l = new CountDownLatch(1);
            da.getDisplay().callSerially(l::countDown);
            while (!l.await(10, TimeUnit.MILLISECONDS) && access() != null
                    && access().getDisplayAccess() == da && System.currentTimeMillis() < end) { }
            if (l.getCount() == 0) done++;
        }
    }

    /** Presses and releases a phone key through the emulator's own input path. */
    protected static void key(ButtonName name) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        // The release comes 50 ms later on the input method's timer; queue behind it.
        java.lang.reflect.Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        f.setAccessible(true);
        CountDownLatch l = new CountDownLatch(1);
        ((java.util.Timer) f.get(im)).schedule(new TimerTask() { public void run() { l.countDown(); } }, 60);
        l.await(5, TimeUnit.SECONDS);
        idle();
        Thread.sleep(250); // the game reads keys once a frame (100 ms)
    }

    /** Holds a key down for ms, as a player keeping it pressed. */
    protected static void hold(ButtonName name, int ms) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
        im.buttonPressed(b, '\0');
        Thread.sleep(ms);
        im.buttonReleased(b, '\0');
        Thread.sleep(300);
    }

    /** Presses the keys one after another. */
    protected static void keys(ButtonName... names) throws Exception {
        for (ButtonName n : names) key(n);
    }

    /** Waits up to seconds for the condition; fails with what when it does not come. */
    protected static void waitFor(String what, double seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The emulator's class loader of the running game (the test's own copies stay unused). */
    protected static ClassLoader loader() {
        return access().midlet.getClass().getClassLoader();
    }

    /** A static field of one of the game's classes, as the running game sees it. */
    protected static Object get(String className, String field) throws Exception {
        java.lang.reflect.Field f = loader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void set(String className, String field, Object value) throws Exception {
        java.lang.reflect.Field f = loader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of the game canvas Session, static or not. */
    protected static Object session(String field) throws Exception {
        Object session = get("Screen", "session");
        java.lang.reflect.Field f = session.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(session);
    }

    protected static void put(String field, Object value) throws Exception {
        Object session = get("Screen", "session");
        java.lang.reflect.Field f = session.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(session, value);
    }

    /** Stops the game's clock while a situation is set up. */
    protected static void pause(boolean on) throws Exception {
        put("paused", on);
        Thread.sleep(150);
    }

    protected static int sn(String field) throws Exception {
        return ((Number) session(field)).intValue();
    }

    /** Calls a static method of the game's class with int arguments. */
    protected static Object call(String className, String method, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) { types[i] = int.class; values[i] = args[i]; }
        java.lang.reflect.Method m = loader().loadClass(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    protected static int num(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    protected static int state() throws Exception {
        return ((Number) session("gameState")).intValue();
    }

    protected static int screen() throws Exception {
        return num("Screen", "currentScreen");
    }

    /** Starts the game and waits for the main menu (the intro skipped with a key). */
    protected static void startToMenu() throws Exception {
        start();
        toMenu();
    }

    /** From a started or restarted MIDlet to the main menu. */
    protected static void toMenu() throws Exception {
        waitFor("the intro", 20, () -> state() == 6);
        key(ButtonName.KEY_NUM5);
        waitFor("the sound question", 5, () -> screen() == 14);
        choose(52); // no sound: with no audio line each tone prints an error
        waitFor("the main menu", 5, () -> screen() == 0);
    }

    /** Moves the highlight to the menu entry with that string id and chooses it. */
    protected static void choose(int id) throws Exception {
        for (int i = 0; i < 20 && ((int[]) get("Screen", "codes"))[num("Screen", "highlightedEntry")] != id; i++) key(ButtonName.DOWN);
        key(ButtonName.SELECT);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game; from its main menu New game, no tutorial, to the briefing of level 1. */
    protected static void newGame() throws Exception {
        startToMenu();
        choose(15);
        waitFor("the tutorial question", 5, () -> screen() == 1);
        choose(52);
        waitFor("the briefing", 10, () -> state() == 81);
    }

    /** From a briefing into the shop, its hint closed. */
    protected static void toShop() throws Exception {
        key(ButtonName.SOFT1);
        waitFor("the shop", 10, () -> state() == 33);
        key(ButtonName.SOFT1);
        assertFalse((Boolean) session("showHint"));
    }

    protected static int entry() throws Exception {
        return ((short[]) session("shopItems"))[sn("shopSlot") + sn("shopOffset")];
    }

    /** Moves the shop or garage cursor to the entry and presses fire on it. */
    protected static void pick(int id) throws Exception {
        for (int i = 0; i < 40 && entry() != id; i++) key(ButtonName.RIGHT);
        assertEquals(id, entry());
        key(ButtonName.SELECT);
    }

    protected static int count(int item) throws Exception {
        return ((short[]) session("ammo"))[item];
    }

    /** Buys the first weapon, leaves the shop and the garage for the level text. */
    protected static void toLevelText() throws Exception {
        toShop();
        pick(1);
        pick(44);
        waitFor("the garage", 10, () -> state() == 97);
        key(ButtonName.SOFT1);
        pick(44);
        waitFor("the level text", 10, () -> state() == 65);
    }

    /** On from the briefing through the level text, and starts the level. */
    protected static void toPlay() throws Exception {
        toLevelText();
        key(ButtonName.SELECT);
        waitFor("play", 10, () -> state() == 16);
    }

    @After
    public void end() throws Exception {
        if (access() != null) {
            if (exited()) idle();
            else access().destroyApp(true);
        }
    }
}
