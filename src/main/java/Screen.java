import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet and the engine Session draws and plays through: sprite and string tables, text,
 * sound, the record store and the menu screens (0 main menu, 1 tutorial question, 2 help,
 * 3 records, 13 in-game menu, 14 sound question, 15 pause screen).
 */
public class Screen extends MIDlet {
    public static Screen midlet;
    public static Session session;

    /**
     * 10 shorts per sprite, a line of /sprites each: 1 frames per facing, 2 and 3 the columns and
     * rows of frame cells in its image, 4 and 5 a cell's width and height, 6 and 7 the anchor,
     * 8 the load group, 9 loaded (set by loadPage).
     */
    public static short[] sprites;
    /** The image sheet of each sprite, loaded while its field 9 is 1. */
    public static Image[] spriteSheets;

    public static Stack history = new Stack();
    public static boolean menuVisible = false;
    public static int currentScreen = -1;
    /** Bit 0: the game keeps running under the screen. Bit 1: the scene is painted under it. */
    public static int screenFlags = 0;
    public static boolean needsUpdate = false;
    /** The highlighted entry, and the first entry shown (scrolled to keep it in view). */
    public static int firstVisibleEntry = 0;
    public static int highlightedEntry = 0;
    public static int upIndex = -1;
    public static int downIndex = -1;
    public static int rightIndex = -1;

    public static DataInputStream inStream;
    public static DataOutputStream outStream;
    public static byte[] recordData;
    public static ByteArrayOutputStream tempStream;
    /** Option bits saved with the progress: bit 0 set = sound off. */
    public static int optionBits = 0;

    private static final String STORE = "save";
    private static final Random rnd = new Random();
    /** Two shorts per /frames line: cell, transform. */
    private static short[] frames;
    private static String[][] strings;
    private static int clipX, clipY, clipW, clipH;
    private static int nextScreen = -1;
    private static String title = "";
    static String[] items = new String[0];
    /** The string id of each entry, which is also its action; -1 for lines that only inform. */
    static int[] codes = new int[0];

    protected void startApp() {
        // A second start after pauseApp changes nothing: the pause key resumes the game.
        if (session != null) return;
        midlet = this;
        session = new Session(this);
        Display.getDisplay(this).setCurrent(session);
        // The splash (state 2) comes first; updateBoot starts the boot load once its pictures
        // are through.
        needsUpdate = true;
        Session.setState(2);
        session.gameThread = new Thread(session);
        session.gameThread.start();
    }

    protected void pauseApp() {
        if (session != null) session.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        if (session != null) session.running = false;
        notifyDestroyed();
    }

    // ---- boot and data

    public static void initFonts() {
        Session.fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
        };
    }

    /**
     * Loads the string banks. There is one language, so every locale reads /text0 and /text1.
     */
    public static void setLocale(String locale) {
        strings = new String[][] { readLines("/text0"), readLines("/text1") };
    }

    public static void loadData() {
        String[] lines = readLines("/sprites");
        short[] table = new short[lines.length * 10];
        for (int i = 0; i < lines.length; i++) {
            readNumbers(lines[i], table, i * 10, 10);
        }
        sprites = table;

        lines = readLines("/frames");
        frames = new short[lines.length * 2];
        for (int i = 0; i < lines.length; i++) {
            readNumbers(lines[i], frames, i * 2, 2);
        }

        lines = readLines("/colors");
        int[] colors = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            colors[i] = Integer.parseInt(lines[i].trim(), 16);
        }
        Session.palette = colors;
    }

    /** One image slot per sprite; loadSpriteSheets fills them. */
    public static void initSpriteSheets() {
        spriteSheets = new Image[sprites.length / 10];
    }

    /** Loads the sheets of the sprites whose field 9 is 1 and frees the others. */
    public static void loadSpriteSheets() {
        for (int j = spriteSheets.length - 1; j >= 0; j--) {
            int k = j * 10;
            if (sprites[k + 9] != 1) {
                spriteSheets[j] = null;
            } else if (spriteSheets[j] == null && sprites[k + 2] > 0 && sprites[k + 4] > 0 && sprites[k + 5] > 0) {
                try {
                    spriteSheets[j] = Image.createImage("/i" + j + ".png");
                } catch (Exception e) {
                }
            }
        }
    }

    /** Loader pre-step: quiet, and room for the page about to load. */
    public static void prepare() {
        stopSounds();
        System.gc();
    }

    /**
     * Loader post-step. The high byte of code is one past the entry state of the page just
     * loaded (6: the logo 5, 0x12: the level start 17), and update() hands that state on to
     * the running one.
     */
    public static void showPage(int code, int arg) {
        Session.shownAtMs = System.currentTimeMillis();
        needsUpdate = true;
        session.gameState = (code >> 8) - 1;
    }

    /**
     * Steps one animation row: t[0] ticks so far, t[1] ticks per frame (0 = still), t[2] first
     * frame, t[3] frame count, t[6] the frame drawn (t[5] is its sprite).
     */
    public static void updateTimer(int[] t) {
        if (t[1] > 0 && t[3] > 0 && ++t[0] >= t[1]) {
            t[0] = 0;
            t[6] = t[2] + (t[6] - t[2] + 1) % t[3];
        }
    }

    // ---- drawing

    /**
     * Draws a frame with its top-left at (x - f6, y - f7). frame is a grid cell (row << 4 | col)
     * or 0x4000 | n for line n of /frames; anything out of range draws nothing.
     */
    public static void drawSprite(Graphics g, int x, int y, int sprite, int frame) {
        if (spriteSheets == null || sprite < 0 || sprite >= spriteSheets.length || frame < 0) return;
        Image image = spriteSheets[sprite];
        if (image == null) return;
        int cell = frame;
        int transform = Sprite.TRANS_NONE;
        if ((frame & 0x4000) != 0) {
            int n = (frame & 0x3fff) * 2;
            if (n >= frames.length || (cell = frames[n]) < 0) return;
            if (frames[n + 1] == 1) transform = Sprite.TRANS_MIRROR;
        }
        int k = sprite * 10;
        int w = sprites[k + 4];
        int h = sprites[k + 5];
        int row = cell >> 4;
        int col = cell & 15;
        if (row >= sprites[k + 3] || col >= sprites[k + 2]
                || (col + 1) * w > image.getWidth() || (row + 1) * h > image.getHeight()) return;
        g.drawRegion(image, col * w, row * h, w, h, transform, x - sprites[k + 6], y - sprites[k + 7], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * font 0..2 is Session.fonts[font]; style bit 1 outlines and bit 0 shadows the text in
     * color2. font 99 draws digits from the sprite given as style (digit d = cell d). anchor:
     * 1 centre, 2 right, 16 vertical centre, 32 bottom; top-left otherwise.
     */
    public static void drawText(Graphics g, int x, int y, String s, int font, int anchor, int style, int color, int edgeColor) {
        Font f = font == 99 ? null : Session.fonts[font];
        int k = style * 10;
        int w = f == null ? s.length() * sprites[k + 4] : f.stringWidth(s);
        int h = f == null ? sprites[k + 5] : f.getHeight();
        if ((anchor & 3) == 1) x -= w / 2;
        else if ((anchor & 3) == 2) x -= w;
        if ((anchor & 16) != 0) y -= h / 2;
        else if ((anchor & 32) != 0) y -= h;

        if (f == null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    drawSprite(g, x + i * sprites[k + 4] + sprites[k + 6], y + sprites[k + 7], style, c - '0');
                    // The digit art is a blank placeholder, so the digit is written on it.
                    g.setFont(Session.fonts[0]);
                    g.setColor(0);
                    g.drawChar(c, x + i * sprites[k + 4] + sprites[k + 4] / 2, y + h / 2 - Session.fonts[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        g.setFont(f);
        g.setColor(edgeColor);
        if ((style & 2) != 0) {
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        if ((style & 1) != 0) {
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int fontHeight(int font) {
        return Session.fonts[font].getHeight();
    }

    /** Breaks text into lines no wider than width, at spaces and line breaks. */
    public static String[] wrapText(String text, Font font, int width, int unused) {
        Vector lines = new Vector();
        String line = "";
        int i = 0;
        while (i <= text.length()) {
            int end = text.indexOf(' ', i);
            int br = text.indexOf('\n', i);
            if (end < 0) end = text.length();
            if (br >= 0 && br < end) end = br;
            String word = text.substring(i, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            if (end == br || end == text.length()) {
                lines.addElement(line);
                line = "";
            }
            i = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Sets the clip and keeps it as the one resetClip goes back to. */
    public static void setClip(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- strings, random numbers, sound

    /** id = bank << 16 | index; "" where there is no such string. */
    public static String getString(int id) {
        int bank = id >> 16;
        int index = id & 0xffff;
        if (strings == null || bank >= strings.length || index >= strings[bank].length) return "";
        return strings[bank][index];
    }

    /** 0..n-1, and 0 for n <= 0. */
    public static int random(int n) {
        return n > 0 ? rnd.nextInt(n) : 0;
    }

    /** lo..hi-1, and lo for hi <= lo. */
    public static int random(int lo, int hi) {
        return lo + random(hi - lo);
    }

    /** Plays sound id as a short placeholder tone of its own pitch, unless sound is off. */
    public static void playSound(int id) {
        if ((optionBits & 1) != 0) return;
        try {
            Manager.playTone(60 + id, 100, 100);
        } catch (MediaException e) {
        }
    }

    /** Tones end by themselves, so there is nothing to stop. */
    public static void stopSounds() {
    }

    // ---- record store: record id n of the store "save"

    public static boolean hasRecord(int id) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            return id < store.getNextRecordID() && store.getRecordSize(id) > 0;
        } finally {
            store.closeRecordStore();
        }
    }

    public static void openRecord(int id) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            recordData = store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
        inStream = new DataInputStream(new ByteArrayInputStream(recordData));
    }

    public static void openOutput() {
        tempStream = new ByteArrayOutputStream();
        outStream = new DataOutputStream(tempStream);
    }

    /** Writes what outStream holds as record id. */
    public static void writeRecord(int id) throws IOException, RecordStoreException {
        outStream.flush();
        byte[] data = tempStream.toByteArray();
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            // Record ids are handed out in order, so empty records take the ids below this one.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    // ---- menu screens

    public static void setScreen(int screen) {
        nextScreen = screen;
    }

    /** Opens the screen setScreen asked for; nothing when none was asked for. */
    public static void applyScreen() {
        if (nextScreen < 0) return;
        int screen = nextScreen;
        nextScreen = -1;
        open(screen, 0, 0);
    }

    /**
     * Runs the boot: the splash ends once its next picture fails to load, and the logo after
     * 3 seconds or when a key has zeroed its timer.
     */
    public static void updateBoot() {
        int state = session.gameState;
        if (state == 2 && Session.shownAtMs != 0L && Session.backgroundImage == null) {
            new PageLoader(session, 1, 0);
        } else if (state == 5 && System.currentTimeMillis() - Session.shownAtMs >= 3000L) {
            needsUpdate = false;
            Session.setState(6);
        }
    }

    public static void moveUp() {
        move(-1);
    }

    public static void moveDown() {
        move(1);
    }

    /** Highlights entry target and activates it. */
    public static void select(int target, int arg) {
        highlightedEntry = target;
        confirm();
    }

    /** Back to the screen before; the in-game screens close when there is none. */
    public static void cancel() {
        if (!history.empty()) {
            int y = ((Integer) history.pop()).intValue();
            int x = ((Integer) history.pop()).intValue();
            int screen = ((Integer) history.pop()).intValue();
            open(screen, x, y);
            // Back on the pause screen (menu 13 opened over it) the game is paused again.
            if (screen == 15) session.pauseGame();
        } else if (currentScreen == 13 || currentScreen == 15) {
            closeMenu();
        }
    }

    /** Activates the highlighted entry (entries are named by their string ids). */
    public static void confirm() {
        if (highlightedEntry < 0 || highlightedEntry >= codes.length) return;
        switch (codes[highlightedEntry]) {
            case 15: // New game: ask about the tutorial first
                push();
                open(1, 0, 0);
                break;
            case 16: // Continue at the level the saved progress reached
                Session.currentLevel = (byte) Math.max(1, Session.maxStage);
                Session.score = 0;
                start(80);
                break;
            case 17: // Tutorial, back to the menu at its end
                Session.playAfterTutorial = false;
                startLevel(31);
                break;
            case 18: // Survival
                startLevel(32);
                break;
            case 19: // Target mode
                startLevel(33);
                break;
            case 20: // Records
                push();
                open(3, 0, 0);
                break;
            case 21: // Help
                push();
                open(2, 0, 0);
                break;
            case 22: // Sound on / off
            case 23:
                optionBits ^= 1;
                open(currentScreen, firstVisibleEntry, highlightedEntry);
                break;
            case 46: // Exit: state 3 ends the MIDlet
                start(3);
                break;
            case 47: // Resume: back to play as the pause key resumes, held keys forgotten
                closeMenu();
                session.resumeGame();
                break;
            case 48: // Back to the main menu
                Session.saveProgress();
                stopSounds();
                Session.displayMode = -1;
                playSound(1);
                history.removeAllElements();
                open(0, 0, 0);
                break;
            case 51: // Yes
            case 52: // No
                boolean yes = codes[highlightedEntry] == 51;
                if (currentScreen == 14) {
                    optionBits = yes ? optionBits & ~1 : optionBits | 1;
                    history.removeAllElements();
                    open(0, 0, 0);
                    playSound(1);
                } else if (yes) {
                    // The tutorial goes on to level 1 at its end.
                    Session.playAfterTutorial = true;
                    startLevel(31);
                } else {
                    Session.currentLevel = 1;
                    Session.score = 0;
                    start(80);
                }
                break;
            default:
                break;
        }
    }

    /** Mode 1: the game, not an engine screen, has the keys. */
    public static boolean checkMode(int mode) {
        return mode == 1 && (!menuVisible || currentScreen == -1);
    }

    public static void showPauseMenu() {
        stopSounds();
        setScreen(15);
        applyScreen();
    }

    public static void enterPause() {
        stopSounds();
    }

    /** Leaving the pause closes the pause screen. */
    public static void onResume() {
        if (menuVisible && currentScreen == 15) {
            menuVisible = false;
            currentScreen = -1;
        }
    }

    /**
     * A title and a list of entries, the highlighted one on a bar, scrolled to keep it shown;
     * nothing for the pause screen 15, which Session draws.
     */
    public static void paintOverlay(Graphics g, int screen) {
        if (screen == 15) return;
        String[] lines = items;
        int[] actions = codes;
        int w = Session.screenWidth;
        int h = Session.screenHeight;
        if ((screenFlags & 2) == 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        int y = fontHeight(2) / 2;
        drawText(g, w / 2, y, title, 2, 1, 3, 0xffcc00, 0);
        y += fontHeight(2) * 3 / 2;
        int lineHeight = fontHeight(1) + 4;
        int rows = Math.max(1, (h - y) / lineHeight);
        if (highlightedEntry < firstVisibleEntry) firstVisibleEntry = highlightedEntry;
        if (highlightedEntry >= firstVisibleEntry + rows) firstVisibleEntry = highlightedEntry - rows + 1;
        for (int i = firstVisibleEntry; i < lines.length && i < firstVisibleEntry + rows; i++) {
            if (i == highlightedEntry && actions[i] >= 0) {
                g.setColor(0x804000);
                g.fillRect(0, y, w, lineHeight);
            }
            drawText(g, w / 2, y + 2, lines[i], 1, 1, 3, 0xffffff, 0);
            y += lineHeight;
        }
    }

    private static void move(int step) {
        int n = codes.length;
        if (n > 0) highlightedEntry = (highlightedEntry + step + n) % n;
        // On screens with entries the fire action picks the highlighted one.
        if (downIndex >= 0) downIndex = highlightedEntry;
    }

    private static void push() {
        history.push(new Integer(currentScreen));
        history.push(new Integer(firstVisibleEntry));
        history.push(new Integer(highlightedEntry));
    }

    private static void closeMenu() {
        history.removeAllElements();
        menuVisible = false;
        currentScreen = -1;
    }

    private static void start(int state) {
        closeMenu();
        Session.setState(state);
    }

    /** The special levels start at the level start (17), which loads the play page. */
    private static void startLevel(int level) {
        Session.currentLevel = (byte) level;
        Session.score = 0;
        start(17);
    }

    private static void open(int screen, int x, int y) {
        int sound = (optionBits & 1) == 0 ? 22 : 23;
        Vector lines = new Vector();
        int titleId;
        int[] ids = null;
        switch (screen) {
            case 1:
                titleId = 50;
                ids = new int[] { 51, 52 };
                break;
            case 2:
                titleId = 21;
                addInfo(lines, 54, session.describeRecord(25) + " / " + session.describeRecord(30));
                addInfo(lines, 55, session.describeRecord(35));
                addInfo(lines, 56, session.describeRecord(36) + " / " + session.describeRecord(37));
                addInfo(lines, 57, session.describeRecord(20) + " / " + session.describeRecord(15));
                addInfo(lines, 58, session.describeRecord(80));
                addInfo(lines, 49, session.describeRecord(85));
                addInfo(lines, 59, session.describeRecord(90));
                break;
            case 3:
                titleId = 20;
                addInfo(lines, 60, "" + Session.bestScore);
                addInfo(lines, 61, "" + Session.bestStreak);
                addInfo(lines, 62, "" + Session.bestDepth);
                break;
            case 13:
                titleId = 49;
                ids = new int[] { 47, 21, sound, 48 };
                break;
            case 14:
                titleId = 53;
                ids = new int[] { 51, 52 };
                break;
            case 15: // the pause screen: Session draws it; 0 resumes, the menu key opens 13
                titleId = 77;
                break;
            default:
                screen = 0;
                titleId = 48;
                ids = new int[] { 15, 16, 17, 18, 19, 20, 21, sound, 46 };
                break;
        }
        String[] texts;
        int[] actions;
        if (ids != null) {
            texts = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                texts[i] = getString(ids[i]);
            }
            actions = ids;
        } else {
            texts = new String[lines.size()];
            lines.copyInto(texts);
            actions = new int[texts.length];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = -1;
            }
        }
        title = getString(titleId);
        items = texts;
        codes = actions;
        currentScreen = screen;
        menuVisible = true;
        screenFlags = screen == 13 || screen == 15 ? 2 : 0;
        firstVisibleEntry = x;
        highlightedEntry = y;
        upIndex = -1;
        rightIndex = -1;
        downIndex = ids != null ? y : -1;
    }

    /** Adds "label: value", wrapped to the screen width. */
    private static void addInfo(Vector lines, int labelId, String value) {
        String[] parts = wrapText(getString(labelId) + ": " + value, Session.fonts[1], Session.screenWidth - 8, 0);
        for (int i = 0; i < parts.length; i++) {
            lines.addElement(parts[i]);
        }
    }

    private static String[] readLines(String name) {
        try {
            InputStream in = Screen.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                lines.addElement(text.substring(start, end));
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** Reads count space-separated numbers of line into into[at..]. */
    private static void readNumbers(String line, short[] into, int at, int count) {
        int start = 0;
        for (int k = 0; k < count; k++) {
            int end = line.indexOf(' ', start);
            if (end < 0) end = line.length();
            into[at + k] = (short) Integer.parseInt(line.substring(start, end).trim());
            start = end + 1;
        }
    }
}
