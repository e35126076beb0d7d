import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's Headless host, then drives a new GameStateController,
 * made on that MIDlet as GameMidlet makes it, through its GameCanvas: keys by keyPressed and
 * keyReleased, frames by paint on an offscreen image.
 */
public abstract class GameHarness {
    protected static MIDlet midlet;
    /** What the first start of the host showed. */
    protected static Object shownAtStart;
    protected GameStateController game;
    protected GameCanvas canvas;
    protected Image screen;

    @BeforeClass
    public static void startHost() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMidlet" });
            midlet = MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && shownAtStart == null; i++) {
                Thread.sleep(20);
                shownAtStart = Display.getDisplay(midlet).getCurrent();
            }
        }
    }

    @Before
    public void newController() throws Exception {
        try {
            RecordStore.deleteRecordStore("SAVE");
        } catch (Exception ex) {
        }
        startGame();
        screen = Image.createImage(176, 208);
    }

    /** Makes the controller as GameMidlet makes it, on the record stores as they are. */
    protected void startGame() {
        game = new GameStateController(midlet, (byte) 0, (short) 26, (short) 11);
        canvas = game.getCanvas();
    }

    protected void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    /** From the sound question with sound off, through the splash, to the main menu. */
    protected void toMainMenu() {
        press(-7);
        press(-5);
        press(-5);
        frames(1);
    }

    /** From the main menu, new game without a save: map 0. */
    protected void newGame() {
        toMainMenu();
        press(-5);
        frames(1);
    }

    protected MapScreen map() {
        return (MapScreen) game.states[16];
    }

    protected Sprite2 player() {
        return (Sprite2) field(map(), "player");
    }

    protected boolean textShown() {
        return map().showingText || map().showingChoices;
    }

    /** Holds a direction key until the player stops or a text opens; false when a text opened. */
    protected boolean walk(int key) {
        canvas.keyPressed(key);
        int x;
        int y;
        int frames = 0;
        do {
            x = player().getX();
            y = player().getY();
            frames(1);
        } while (!textShown() && game.getStateIndex() == 16 && ++frames < 200
                && (x != player().getX() || y != player().getY()));
        canvas.keyReleased(key);
        return !textShown();
    }

    /** Lets a pending action open its text, then turns the text's pages with fire until it closes. */
    protected void closeText() {
        frames(1);
        for (int i = 0; i < 10 && game.getStateIndex() == 16 && textShown(); i++) {
            press(-5);
        }
        frames(1);
    }

    protected static int musicState(int sound) {
        javax.microedition.media.Player player = ((javax.microedition.media.Player[]) field(null, Music.class, "players"))[sound];
        return player == null ? -1 : player.getState();
    }

    protected static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    protected static Object field(Object owner, Class type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The top row of the scroll bar's thumb, filled 0x8FD48C, or -1 when there is none. */
    protected int thumbTop() {
        for (int y = 0; y < 208; y++) {
            if (pixel(13 + 150 - 1 - 7 + 3, y) == 0x8FD48C) {
                return y;
            }
        }
        return -1;
    }

    protected int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
