import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    /**
     * If the game have not been started, starts it.
     */
    public final void startApp() {
    	// startApp runs again when the app resumes after a pause. The static flag stops a second
    	// controller and thread from being made.
    	if (!GameMidlet.started) {
            (new GameStateController(this, (byte) 0, (short) 26, (short) 11)).start();
            GameMidlet.started = true;
        }
    }

    public final void pauseApp() {
        
    }

    public final void destroyApp(boolean unconditional) {
        
    }

    /**
     * Flag to mark that the game is running
     */
    private static boolean started;
}
