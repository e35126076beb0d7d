import javax.microedition.midlet.MIDlet;

public final class GameStateController extends GameLoop {
	private static GameState gameData;

	public GameStateController(MIDlet midlet, byte initialState, short imageCount,
							   short soundCount) {
		super(midlet, imageCount, soundCount);

		gameData = new GameState();
		// One slot per state index 0–16; slot 16 holds the MapScreen and every other slot a
		// MenuScreen.
		states = new Screen[17];

		setState(initialState);
	}

	public final synchronized void setState(byte newState) {
		if (states[stateIndex] != null) {
			states[stateIndex].release();
		}

		// a paused game keeps its screen instance
		if (gameData.getMode() != 2) {
			states[stateIndex] = null;
		}

		stateIndex = newState;

		// With mode 3 no screen is built, so states[newState] must still hold one. setupMenu
		// runs on reused screens too.
		if (gameData.getMode() != 3) {
			switch (newState) {
				case 16:
					if (gameData.getMode() != 2) {
						states[16] = new MapScreen(this, gameData);
					}

					break;
				default:
					states[newState] = new MenuScreen(this, gameData);
			}
		}

		states[newState].setupMenu();
	}
}
