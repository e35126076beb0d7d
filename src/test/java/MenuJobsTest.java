/*
 * Checks the menu states from the first screen on: the sound question, splash, main menu,
 * settings, instructions and about screens, and exit. Each test starts at state 0 on a new
 * controller and reads state indices, Music's flags and pixels of the painted offscreen image. The
 * exit test ends the MIDlet and starts the host again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 5 and 6 of the menus. */
public class MenuJobsTest extends GameHarness {

    @Test
    public void startAsksForSoundThenSplashThenPressAnyKeyThenMainMenu() {
        // The host first shows the canvas, and calling startApp again keeps the same displayable.
        assertTrue(shownAtStart instanceof GameCanvas);
        Object shown = Display.getDisplay(midlet).getCurrent();
        ((GameMidlet) midlet).startApp();
        assertSame(shown, Display.getDisplay(midlet).getCurrent());

        assertEquals(0, game.getStateIndex());
        // Left soft turns sound on and opens the splash (1). The splash lasts 30 frames and gives
        // state 2 on the 31st, with sound 0 started. Any key, here '1', then leads through state 3
        // to the main menu.
        press(-6);
        assertTrue(Music.isSoundEnabled());
        assertEquals(1, game.getStateIndex());
        frames(30);
        assertEquals(1, game.getStateIndex());
        frames(1);
        assertEquals(2, game.getStateIndex());
        assertEquals(javax.microedition.media.Player.STARTED, musicState(0));
        press('1');
        assertEquals(3, game.getStateIndex());
        frames(1);
        assertEquals(4, game.getStateIndex());
    }

    @Test
    public void soundQuestionRightSoftTurnsSoundOffAndSplashEndsOnAnyKey() throws Exception {
        // Fire also turns sound on. On a new controller right soft turns it off, and any key, here
        // '#', ends the splash early.
        press(-5);
        assertTrue(Music.isSoundEnabled());
        newController();
        press(-7);
        assertFalse(Music.isSoundEnabled());
        press('#');
        assertEquals(2, game.getStateIndex());
    }

    @Test
    public void mainMenuCyclesWrapsOpensAndExits() throws Exception {
        toMainMenu();
        // Left/right and '4'/'6' move the selection and wrap around; fire and left soft both open
        // the selected entry. These moves reach about (7), settings (5) and load (10), and right
        // soft returns to the main menu after a frame.
        press(-3);
        press(-5);
        assertEquals(7, game.getStateIndex());
        press(-7);
        frames(1);
        press(-4);
        press('6');
        press(-5);
        assertEquals(5, game.getStateIndex());
        press(-7);
        frames(1);
        press('4');
        press(-4);
        press(-4);
        press(-6);
        assertEquals(10, game.getStateIndex());
        press(-7);
        frames(1);
        assertEquals(4, game.getStateIndex());

        // Right soft on the main menu sets stopped, and running the canvas once then ends the
        // MIDlet.
        press(-7);
        assertTrue(game.stopped);
        canvas.run();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // the MIDlet is destroyed: start the host again for the tests that follow
        midlet = null;
        startHost();
    }

    @Test
    public void settingsToggleSoundAndVibrationAndReturnToMenu() {
        toMainMenu();
        // Two rights and fire open settings. Fire turns sound on, left soft turns it off, and down
        // with fire flips vibration.
        press(-4);
        press(-4);
        press(-5);
        assertEquals(5, game.getStateIndex());
        press(-5);
        assertTrue(Music.isSoundEnabled());
        press(-6);
        assertFalse(Music.isSoundEnabled());
        boolean vibration = Music.isVibrationEnabled();
        press(-2);
        press(-5);
        assertEquals(!vibration, Music.isVibrationEnabled());
        press(-7);
        frames(1);
        assertEquals(4, game.getStateIndex());
    }

    @Test
    public void instructionsScrollWithTheBarAndAboutGoesBack() {
        toMainMenu();
        // Three '6' moves reach instructions (6). Down or '8' moves the thumb lower, and up or '2'
        // brings it back to the top. The about screen has no bar, and its right soft leads to
        // state 3.
        press('6');
        press('6');
        press('6');
        press(-5);
        assertEquals(6, game.getStateIndex());
        frames(1);
        int top = thumbTop();
        press(-2);
        press('8');
        frames(1);
        assertTrue(thumbTop() > top);
        press(-1);
        press('2');
        frames(1);
        assertEquals(top, thumbTop());
        press(-7);
        frames(1);
        press(-3);
        press(-5);
        assertEquals(7, game.getStateIndex());
        frames(1);
        assertEquals(-1, thumbTop());
        press(-7);
        assertEquals(3, game.getStateIndex());
    }

    @Test
    public void settingsCursorIsPieceZeroOfImageEightAtTheSelectedRow() {
        toMainMenu();
        press(-4);
        press(-4);
        press(-5);
        frames(1);
        // The cursor's top row follows the selected row, 8 pixels apart: 97, then 105 after one
        // down. Of the three pixels probed, only (19, 109) is red.
        assertEquals(97, cursorTop());
        press(-2);
        frames(1);
        assertEquals(105, cursorTop());
        assertEquals(0xFF0000, pixel(16 + 3, 105 + 4));
        assertNotEquals(0xFF0000, pixel(16 + 4, 105));
        assertNotEquals(0xFF0000, pixel(16, 105 + 5));
    }

    /** The top row of the red cursor that the test image 8 draws in the settings list. */
    private int cursorTop() {
        // Scans column 16 from the top for the first pure red pixel, or returns -1 when there is
        // none.
        for (int y = 0; y < 208; y++) {
            if (pixel(16, y) == 0xFF0000) {
                return y;
            }
        }
        return -1;
    }
}
