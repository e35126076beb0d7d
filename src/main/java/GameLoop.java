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
    public GameLoop(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;
        graphics = new ImageBank(imageCount);
        // Creating canvas.
        canvas = new GameCanvas(this);
        // Loading sounds.
        new Music(soundCount, Display.getDisplay(midlet));
    } // ===== Constructor =====

    /**
     * Starts the game by drawing the canvas and launching the thread.
     */
    public final void start() {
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
    protected final synchronized void stopSound() {
        states[stateIndex].stopSound();
    } // ===== stopSound =====

    protected final synchronized void playStateSound() {
        states[stateIndex].playStateSound();
    } // ===== playStateSound =====

    protected final synchronized void drawState() {
        states[stateIndex].render(graphics);
    } // ===== drawState =====

    protected final synchronized void keyReleased(int keyCode) {
        states[stateIndex].keyReleased(keyCode);
    } // ===== keyReleased =====

    protected final synchronized void keyPressed(int keyCode) {
        states[stateIndex].handleKey(keyCode);
    } // ===== keyPressed =====

    protected final synchronized void tick() {
        states[stateIndex].update();
    } // ===== tick =====

    /**
     * Run method.
     */
    public final void run() {
        // The loop continues until stop() sets stopped, then the MIDlet is destroyed.
        while(!stopped)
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
    protected boolean stopped;

    public final void stop() {
        stopped = true;
    }
    
}
