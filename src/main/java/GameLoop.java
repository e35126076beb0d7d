import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The common game canvas, with a given array of screens inside and a running
 * process switching between the different screens as told.
 */
public abstract class GameLoop implements Runnable {

    /**
     * State index.
     */
    protected byte stateIndex;
    /**
     * Different states of the game.
     */
    protected Screen[] states;
    /**
     * Canvas object as reference.
     */
    private GameCanvas canvas;
    /**
     * Image bank.
     */
    private ImageBank graphics;
    /**
     * Created on the first randomInt call and seeded from the clock.
     */
    private static Random random;
    private int waitTime = 40;
    private MIDlet midlet;
    
    /**
     * Constructor.
     */
    public GameLoop(MIDlet mido, short imgLoad, short sndLoad) {
        midlet=mido;
        graphics = new ImageBank(imgLoad);
        // Creating canvas.
        canvas = new GameCanvas(this);
        // Loading sounds.
        new Music(sndLoad, Display.getDisplay(mido));
    } // ===== Constructor =====

    /**
     * Starts the game by drawing the canvas and launching the thread.
     */
    public final void start2() {
        (new Thread(canvas)).start();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Set a new state, if possible.
     * @param index State index.
     */
    public abstract void setState(byte index);

    /**
     * All screen calls go through this object's lock, so an update, draw or key event never runs
     * while another is in progress. stateIndex must name a non-null entry of states.
     */
    protected final synchronized void updateState() {
        states[stateIndex].stopSound();
    } // ===== updateState =====

    protected final synchronized void renderState() {
        states[stateIndex].playStateSound();
    } // ===== renderState =====

    protected final synchronized void drawState() {
        states[stateIndex].render(graphics);
    } // ===== drawState =====

    protected final synchronized void handleKey(int event) {
        states[stateIndex].resetScroll(event);
    } // ===== handleKey =====

    protected final synchronized void setValue(int value) {
        states[stateIndex].handleKey(value);
    } // ===== setValue =====

    protected final synchronized void tick() {
        states[stateIndex].update();
    } // ===== tick =====

    /**
     * Run method.
     */
    public final void run() {
        // running is the stop signal: the loop continues until stop() sets it true, then the
        // MIDlet is destroyed.
        while(!running)
        {
            long tick = System.currentTimeMillis();

            // While paused, the screen and music are not updated, but the loop keeps its pace.
            if (!paused) {
                tick();
                Music.update();
            }
            // Each pass takes at least waitTime ms. A 15 ms tick sleeps 25 ms, and a tick of 40 ms
            // or more does not sleep.
            long tock = System.currentTimeMillis() - tick;

            try {
                if (tock < waitTime) {
                    Thread.sleep(waitTime - tock);
                }
            } catch (Exception ex) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Return the canvas.
     * @return Object.
     */
    public final GameCanvas getCanvas() {
        return canvas;
    } // ===== getCanvas =====

    /**
     * Return image bank.
     * @return Object.
     */
    public final ImageBank getGraphics() {
        return graphics;
    } // ===== getGraphics =====

    /**
     * Returns the state index.
     * 
     * @return The state index.
     */
    public final int getStateIndex() {
        return stateIndex;
    }

    public static final int randomInt(int valuefromZeroto) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int value = 0;
        // Zero remainders are drawn again, so values are 1..n, shifted down to 0..n-1;
        // randomInt(3) yields 0, 1 or 2. The argument must be at least 1, since with 0 every
        // remainder is zero and the loop never ends.
        while ((value = Math.abs(random.nextInt()) % (valuefromZeroto + 1)) == 0) {
        }
        return value - 1;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }
    /**
     * Game is paused.
     */
    protected boolean paused;
    /**
     * Flag to mark if the game is over.
     */
    protected boolean running;

    public final void stop() {
        running = true;
    }
    
}
