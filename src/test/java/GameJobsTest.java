/*
 * Plays the shipped levels end to end through the harness. Each test starts on a new controller
 * with the SAVE store deleted, walks the player with held direction keys, closes texts with fire,
 * and reads results back from the map screen's fields, its GameState and the SAVE records. The
 * private helpers chain into longer routes: intro, then talk, search and openDoor, then the hall
 * on map 1, from which the yard, chaser and launch-pad routes go on. Each helper therefore assumes
 * the player stands where the previous one left them. restart makes a new controller over the same
 * record stores, and the saved-game tests are built on that.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 3, 4 and 7 to 19, played on the shipped level data from a new or a saved game. */
public class GameJobsTest extends GameHarness {

    /**
     * Item bit numbers in GameState: talking to the survivor sets KEY, searching sets NOTE, and
     * selectedItem holds one of them.
     */
    private static final int KEY = 31;
    private static final int NOTE = 9;

    /**
     * gameData is private in MapScreen, so it is read by reflection on each call; after a map
     * change or a restart this returns what the current map screen holds.
     */
    private GameState state() {
        return (GameState) field(map(), "gameData");
    }

    /** A new game, through the intro on map 0. */
    private void intro() {
        newGame();
        awaitIntro();
    }

    private void awaitIntro() {
        // The intro text opens only after some frames, so up to 50 frames are painted; the assert
        // fails if it never appears.
        for (int i = 0; i < 50 && !textShown(); i++) {
            frames(1);
        }
        assertTrue(textShown());
        closeText();
    }

    private void talk() {
        // Walking right runs into the survivor, and the walk stops as soon as the talk opens its
        // text.
        walk(-4);
        closeText();
    }

    private void search() {
        // Down then right leaves the player before the spot that fire searches.
        walk(-2);
        walk(-4);
        press(-5);
        closeText();
    }

    private void select(int item) {
        // Each '#' steps to the next item, at most five times. The ten frames let the inventory
        // slide settle before the next press, and the loop stops as soon as the wanted item is
        // selected.
        for (int i = 0; i < 5 && state().selectedItem != item; i++) {
            press('#');
            frames(10);
        }
    }

    /** From the intro spot: up and left to the door, which is locked, then the key on it. */
    private void openDoor() {
        // Up then left reaches the locked door, whose text closeText dismisses; '0' then uses the
        // selected key on the door.
        walk(-1);
        walk(-3);
        closeText();
        select(KEY);
        press('0');
        closeText();
    }

    private void toHall() {
        intro();
        hallFromStart();
    }

    private void hallFromStart() {
        talk();
        openDoor();
        // With the door open, walking left goes through it onto map 1.
        walk(-3);
        assertEquals(1, GameState.getCurrentMap());
    }

    private Sprite overlay(int flag) {
        // Overlays are the map's moving actors, found here by their state value: 9 is the wanderer
        // and 20 the chaser in the tests below.
        for (Sprite sprite : (Sprite[]) field(map(), "overlays")) {
            if (sprite != null && sprite.getState() == flag) {
                return sprite;
            }
        }
        return null;
    }

    private DataInputStream record(int id) {
        // Record 1 is read as the saved game and record 2 as the saved actor places.
        return new DataInputStream(new ByteArrayInputStream(RecordStores.getRecord("SAVE", id)));
    }

    /** Restarts the game on the same record stores and opens the main menu. */
    private void restart() throws Exception {
        // Unlike newController, this keeps the SAVE store, so the main menu sees the earlier save.
        startGame();
        toMainMenu();
    }

    @Test
    public void newGameStartsMapZeroAtOnceOrWarnsWhenThereIsASave() throws Exception {
        newGame();
        assertEquals(16, game.getStateIndex());
        assertEquals(0, GameState.getCurrentMap());
        awaitIntro();
        hallFromStart();
        restart();
        // With a save, fire on new game opens the warning (8). Right soft backs out to the main
        // menu, fire reopens the warning, and left soft starts over on map 0 with every flag
        // cleared.
        press(-5);
        assertEquals(8, game.getStateIndex());
        press(-7);
        frames(1);
        assertEquals(4, game.getStateIndex());
        press(-5);
        press(-6);
        assertEquals(16, game.getStateIndex());
        assertEquals(0, GameState.getCurrentMap());
        assertEquals(0L, state().getFlags());
    }

    @Test
    public void loadGameResumesTheSavedGameOrOffersANewOne() throws Exception {
        toMainMenu();
        // Right then fire selects load game. With no save this lands in state 10, whose fire
        // starts a new game on map 0.
        press(-4);
        press(-5);
        assertEquals(10, game.getStateIndex());
        press(-5);
        assertEquals(16, game.getStateIndex());
        assertEquals(0, GameState.getCurrentMap());

        awaitIntro();
        talk();
        search();
        openDoor();
        walk(-3);
        // Entering map 1 saved the game, and the restarted controller loads it.
        restart();
        press(-4);
        press(-5);
        assertEquals(16, game.getStateIndex());
        assertEquals(1, GameState.getCurrentMap());
        // The load restores the place and facing where the door walk left the player, the NOTE
        // bit, the spent KEY, the cell revealed by the search and actor mode 3 left by opening the
        // door.
        assertEquals(40, player().getX());
        assertEquals(56, player().getY());
        assertEquals(3, player().getFacing());
        assertTrue(state().isBitSet(NOTE));
        assertFalse(state().isBitSet(KEY));
        assertTrue(state().isRevealed(0, 3));
        assertEquals(3, state().getActorMode(0, 2));
    }

    @Test
    public void walkingMovesScrollsAnimatesAndIsBlockedByWallsAndActors() {
        intro();
        // The intro leaves the player at 88,104. Holding '6' moves right, and two more frames
        // change the animation frame.
        assertEquals(88, player().getX());
        assertEquals(104, player().getY());
        canvas.keyPressed('6');
        frames(1);
        byte first = player().frame;
        frames(2);
        assertNotEquals(first, player().frame);
        canvas.keyReleased('6');
        assertTrue(player().getX() > 88);
        walk(-4);
        // tileX*16+viewX is the view's scroll offset, and it keeps the player 88 pixels in. For
        // example, a player at x 178 gives an offset of 90.
        assertEquals(178, player().getX());
        assertEquals(player().getX() - 88, map().tileX * 16 + map().viewX);
        closeText();
        walk('2');
        // Keypad '2' and '8' walk like up and down. Walls stop the player between y 20 and 25 at
        // the top and between y 230 and 235 at the bottom.
        assertTrue(player().getY() >= 20 && player().getY() < 25);
        walk(-3);
        closeText();
        walk('8');
        assertTrue(player().getY() > 230 && player().getY() <= 235);
        assertEquals(256 - 178, map().tileY * 16 + map().viewY);

        walk(-1);
        walk(-3);
        closeText();
        select(KEY);
        press('0');
        closeText();
        walk(-3);
        assertEquals(1, GameState.getCurrentMap());
        // Entering map 1 sets the view to -24,-25 and starts the banner timer above 80; 90 frames
        // count it down to zero.
        assertEquals(-24, map().viewX);
        assertEquals(-25, map().viewY);
        assertTrue(map().bannerTimer > 80);
        frames(90);
        assertEquals(0, map().bannerTimer);
    }

    @Test
    public void actionSearchesTheSpotInFrontOnce() {
        intro();
        // Fire at the intro spot finds nothing. Only the searched spot selects the note, sets its
        // bit and reveals cell 3, and a second fire there opens no text.
        press(-5);
        frames(1);
        assertFalse(textShown());
        search();
        assertTrue(state().isBitSet(NOTE));
        assertEquals(NOTE, state().selectedItem);
        assertTrue(state().isRevealed(0, 3));
        press(-5);
        frames(1);
        assertFalse(textShown());
    }

    @Test
    public void walkingIntoTheSurvivorTalksAndGivesTheKeyOnce() {
        intro();
        // walk returns false because the talk opened a text. Clearing KEY and talking again shows
        // that the key is given only once.
        assertFalse(walk(-4));
        assertTrue(state().isBitSet(KEY));
        closeText();
        assertTrue(state().isRevealed(0, 2));
        state().clearBit(KEY);
        assertFalse(walk(-4));
        closeText();
        assertFalse(state().isBitSet(KEY));
    }

    @Test
    public void walkOverTriggersChangeMapsBothWaysAndSaveButNotOnMapTwentySix() throws Exception {
        toHall();
        assertEquals(1, GameState.getCurrentMap());
        // Record 1 as read here: a boolean, then 8 + 27*120 = 3248 skipped bytes, then the map
        // byte and the player's x and y as ints.
        DataInputStream saved = record(1);
        assertTrue(saved.readBoolean());
        saved.skip(8 + 27 * 120);
        assertEquals(1, saved.readByte());
        assertEquals(40, saved.readInt());
        assertEquals(56, saved.readInt());

        walk(-1);
        walk(-3);
        assertEquals(0, GameState.getCurrentMap());
        // Leaving the hall by the door puts the player on map 0 at 40,48.
        assertEquals(40, player().getX());
        assertEquals(48, player().getY());

        byte[] before = RecordStores.getRecord("SAVE", 1);
        // A hand-made walk-over event with kind3 1 and frame 26 moves to map 26. Record 1 is byte
        // for byte the same afterwards, so that map change saved nothing.
        SceneObject toRoom = new SceneObject();
        toRoom.nameIndex = -1;
        toRoom.kind3 = 1;
        toRoom.frame = 26;
        toRoom.dx = 40;
        toRoom.dy = 40;
        map().finishEvent(toRoom);
        assertEquals(26, GameState.getCurrentMap());
        assertArrayEquals(before, RecordStores.getRecord("SAVE", 1));
    }

    @Test
    public void inventoryCyclesAndUsesItemsOnTheDoorOrOnTheirOwn() {
        intro();
        talk();
        search();
        assertEquals(NOTE, state().selectedItem);
        // '#' selects the next item and starts a slide: menuOffset turns positive and arrowTimer
        // is 30, and both settle within 30 frames. '*' goes back and slides the other way.
        press('#');
        assertEquals(KEY, state().selectedItem);
        assertTrue(map().menuOffset > 0);
        assertEquals(30, map().arrowTimer);
        frames(30);
        assertEquals(0, map().menuOffset);
        press('*');
        assertEquals(NOTE, state().selectedItem);
        assertTrue(map().menuOffset < 0);

        // Using the note on its own with '0' shows its text.
        press('0');
        assertTrue(textShown());
        closeText();

        openDoor();
        // Using the key on the door uses it up, and the selection falls back to NOTE.
        assertFalse(state().isBitSet(KEY));
        assertEquals(NOTE, state().selectedItem);
        assertEquals(3, state().getActorMode(0, 2));
        walk(-3);
        assertEquals(1, GameState.getCurrentMap());
    }

    @Test
    public void textBoxesScrollTurnPagesAndClose() {
        intro();
        search();
        press('0');
        frames(1);
        // The note's text is long enough to show a scroll thumb. Down and '8' move the thumb
        // lower, one up moves it partway back, fire turns to a page with no bar, and a second fire
        // closes the text.
        int top = thumbTop();
        assertTrue(top > 0);
        press(-2);
        press('8');
        frames(1);
        int down = thumbTop();
        assertTrue(down > top);
        press(-1);
        frames(1);
        assertTrue(thumbTop() > top && thumbTop() < down);
        press(-5);
        frames(1);
        assertTrue(textShown());
        assertEquals(-1, thumbTop());
        press(-5);
        frames(1);
        assertFalse(textShown());
    }

    private void toLaunchPad(boolean withCode) {
        toHall();
        // Down then right from the hall leads to map 22. The withCode detour, up and right,
        // searches a spot there before the launch.
        walk(-2);
        walk(-4);
        assertEquals(22, GameState.getCurrentMap());
        if (withCode) {
            walk(-1);
            walk(-4);
            press(-5);
            closeText();
        }
        walk(-2);
        walk(-4);
        launch();
    }

    /** Fire at the launch spot: its text, then the next event of its chain. */
    private void launch() {
        press(-5);
        frames(1);
        assertTrue(textShown());
        press(-5);
        frames(1);
    }

    /** After the second option, resume from the title and the spot offers the choice again. */
    @Test
    public void theChoiceRunsTheChosenEndingAndIsOfferedAgainAfterResume() {
        // The launch offers choices in mode 6. '8' and fire pick the second option, which gives
        // state 12. Left soft then goes to the title, whose fire resumes the map. Launching again
        // offers the choice once more, and down, up and fire pick the first option, which gives
        // state 11.
        toLaunchPad(true);
        assertTrue(map().showingChoices);
        assertEquals(6, state().getMode());
        press('8');
        press(-5);
        assertEquals(12, game.getStateIndex());
        frames(1);
        press(-6);
        frames(1);
        press(-5);
        assertEquals(16, game.getStateIndex());
        launch();
        assertTrue(map().showingChoices);
        assertEquals(6, state().getMode());
        press(-2);
        press(-1);
        press(-5);
        assertEquals(11, game.getStateIndex());
    }

    @Test
    public void withoutTheCodeTheThirdEndingShowsAndReturnsToTheTitle() {
        toLaunchPad(false);
        // Without the detour the launch goes straight to state 13. Left soft leads through state 3
        // to the main menu one frame later.
        assertEquals(13, game.getStateIndex());
        frames(1);
        press(-6);
        assertEquals(3, game.getStateIndex());
        frames(1);
        assertEquals(4, game.getStateIndex());
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndGoesBackToTitle() {
        intro();
        MapScreen screen = map();
        // Right soft opens the pause menu (9), and fire resumes the same MapScreen. Right soft
        // twice opens the menu and closes it again. Down and fire open settings, whose right soft
        // returns to the map; the map reopens the pause menu a frame later. Two downs and fire
        // then lead to state 3.
        press(-7);
        assertEquals(9, game.getStateIndex());
        press(-5);
        assertEquals(16, game.getStateIndex());
        assertSame(screen, map());
        press(-7);
        press(-7);
        assertEquals(16, game.getStateIndex());
        press(-7);
        press(-2);
        press(-5);
        assertEquals(5, game.getStateIndex());
        press(-7);
        assertEquals(16, game.getStateIndex());
        frames(1);
        assertEquals(9, game.getStateIndex());
        press(-2);
        press(-2);
        press(-5);
        assertEquals(3, game.getStateIndex());
    }

    @Test
    public void leftSoftOpensTheTitleWhoseResumeReturnsToTheSameMap() {
        toHall();
        MapScreen screen = map();
        // Left soft on the map opens the title a frame later. Fire there resumes the same
        // MapScreen on map 1, and walking works again.
        press(-6);
        frames(1);
        assertEquals(4, game.getStateIndex());
        press(-5);
        assertEquals(16, game.getStateIndex());
        assertSame(screen, map());
        assertEquals(1, GameState.getCurrentMap());
        assertTrue(walk(-4));
    }

    private void toChaser() {
        toHall();
        toYard();
    }

    private void toYard() {
        // Right then up from the hall reaches the yard, map 21.
        walk(-4);
        walk(-1);
        assertEquals(21, GameState.getCurrentMap());
    }

    @Test
    public void theWanderersPlaceIsSavedAndKept() throws Exception {
        toChaser();
        Sprite wanderer = overlay(9);
        // The wanderer is waited for until it is at least 40 pixels from x 150. After leaving the
        // yard, record 2 holds its place as two shorts with y 48. On return it stands within 12
        // pixels of that x.
        for (int i = 0; i < 1000 && Math.abs(wanderer.getX() - 150) < 40; i++) {
            frames(1);
        }
        walk(-1);
        walk(-3);
        assertEquals(1, GameState.getCurrentMap());
        DataInputStream places = record(2);
        int x = places.readShort();
        int y = places.readShort();
        assertEquals(48, y);
        assertNotEquals(-1, x);
        walk(-4);
        walk(-1);
        assertEquals(21, GameState.getCurrentMap());
        assertTrue(Math.abs(overlay(9).getX() - x) <= 12);
        assertEquals(48, overlay(9).getY());
    }

    @Test
    public void hostPauseStopsTheMusicAndKeepsActorPlacesAndShowRestartsIt() throws Exception {
        // The same steps as newGame, but with sound turned on by left soft, so the level music
        // plays on map 0.
        press(-6);
        press(-5);
        press(-5);
        frames(1);
        press(-5);
        frames(1);
        assertEquals(Player.STARTED, musicState(GameWorld.levelMusic[0]));
        // hideNotify pauses the controller and stops the level music; showNotify unpauses it and
        // starts the music again.
        canvas.hideNotify();
        assertTrue(game.paused);
        assertNotEquals(Player.STARTED, musicState(GameWorld.levelMusic[0]));
        canvas.showNotify();
        assertFalse(game.paused);
        assertEquals(Player.STARTED, musicState(GameWorld.levelMusic[0]));

        awaitIntro();
        hallFromStart();
        toYard();
        frames(200);
        // After 200 frames in the yard, hiding the canvas writes the wanderer's current place into
        // entries[0][2] and entries[0][3].
        canvas.hideNotify();
        assertEquals(overlay(9).getX(), state().entries[0][2]);
        assertEquals(overlay(9).getY(), state().entries[0][3]);
    }

    /**
     * In the corridor the chaser wakes, waits, then comes for the player, who stands still. Game
     * over returns to the title on any key, with no game to resume.
     */
    @Test
    public void theWandererWandersAndTheChaserWaitsThenCatchesAndTheGameIsOver() {
        toChaser();
        Sprite wanderer = overlay(9);
        // The wanderer is given up to 1000 frames to leave x 150, and it moves only along y 48.
        for (int i = 0; i < 1000 && wanderer.getX() == 150; i++) {
            frames(1);
        }
        assertNotEquals(150, wanderer.getX());
        assertEquals(48, wanderer.getY());
        // Walking down opens the chaser's text. The chaser (overlay 20, type 2) still stands at x
        // 200 after 55 frames, then moves left until its catch opens a text. Closing that text
        // gives game over (14). Any key leads to the main menu, where fire on new game shows state
        // 8.
        assertFalse(walk(-2));
        closeText();
        Sprite chaser = overlay(20);
        assertEquals(2, chaser.getType());
        frames(55);
        assertEquals(200, chaser.getX());
        for (int i = 0; i < 5000 && !textShown(); i++) {
            frames(1);
        }
        assertTrue(chaser.getX() < 200);
        closeText();
        assertEquals(14, game.getStateIndex());
        press('7');
        frames(1);
        assertEquals(4, game.getStateIndex());
        press(-5);
        assertEquals(8, game.getStateIndex());
    }

    @Test
    public void eventGatesReadItemBitsAndRevealedCells() {
        intro();
        // With mode -1 and mode2 2, the gate reads item bits: the event is enabled only while bit
        // offsetA is set and bit offsetB is clear, and mode2 3 fails with both set. With mode 2
        // and mode2 -1, it reads revealed cells: the event is enabled until cell 7 is revealed,
        // and mode 5 is disabled in that state.
        GameState data = state();
        SceneObject event = new SceneObject();
        event.mode = -1;
        event.mode2 = 2;
        event.offsetA = 4;
        event.offsetB = 5;
        assertFalse(map().isEventEnabled(event));
        data.setBit(4);
        assertTrue(map().isEventEnabled(event));
        data.setBit(5);
        assertFalse(map().isEventEnabled(event));
        event.mode2 = 3;
        assertFalse(map().isEventEnabled(event));

        event.mode2 = -1;
        event.mode = 2;
        event.countA = 0;
        event.valueA = 0;
        event.countB = 0;
        event.valueB = 7;
        assertTrue(map().isEventEnabled(event));
        data.reveal(7);
        assertFalse(map().isEventEnabled(event));
        event.mode = 5;
        assertFalse(map().isEventEnabled(event));
    }
}
