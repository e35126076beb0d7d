/*
 * Hosts the game on a full-screen canvas. A thread running run repaints every 40 milliseconds
 * while the game is not paused. Each paint first advances the game with tick, then draws its state
 * through the game's ImageBank, offset to a centred 176 by 208 view. Key events go straight to the
 * game, and hiding the canvas pauses it and stops sound until showNotify resumes it. The loop ends
 * and the MIDlet is destroyed once game.stopped becomes true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private GameLoop game;
    private int sleepMillis = 0x28;
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offsetX;
    private int offsetY;
    private int tint;

    protected GameCanvas(GameLoop game) {
        this.game = game;
        setFullScreenMode(true);
    }

    protected final void hideNotify() {
        this.game.paused = true;
        this.game.stopSound();
    }

    protected final void showNotify() {
        if (this.game.paused) {
            this.game.paused = false;
            this.game.playStateSound();
        } else {
            // A show that is not a resume recentres the view and sets the border colour to white.
            centerView(true, 0xFFFFFF);
        }
    }

    protected final void paint(Graphics graphics) {
        this.game.tick();
        graphics.setFont(font);
        ImageBank bank = this.game.getGraphics();
        bank.setGraphics(graphics);
        bank.translate(this.offsetX, this.offsetY);
        this.game.drawState();
        // fill the borders around the centered 176x208 view
        if (this.offsetY > 0 || this.offsetX > 0) {
            // The translation is undone so the bars are drawn in screen coordinates over the whole
            // canvas.
            bank.translate(-this.offsetX, -this.offsetY);
            bank.setClip(0, 0, getWidth(), getHeight());
            bank.setColor(this.tint);
        }
        if (this.offsetY > 0) {
            // On a 240 by 320 screen the offsets are 32 and 56, so the bars cover rows 0 to 55 and
            // rows from 264 down; the extra pixel of height covers an odd remainder, as with
            // height 321.
            bank.fillRect(0, 0, this.game.getCanvas().getWidth(), this.offsetY);
            bank.fillRect(0, 0xd0 + this.offsetY, this.game.getCanvas().getWidth(), this.offsetY + 1);
        }
        if (this.offsetX > 0) {
            bank.fillRect(0, this.offsetY, this.offsetX, 0xd0);
            bank.fillRect(0xb0 + this.offsetX, this.offsetY, this.offsetX + 1, 0xd0);
        }
    }

    protected final void keyReleased(int keyCode) {
        this.game.keyReleased(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        this.game.keyPressed(keyCode);
    }

    public final void centerView(boolean center, int color) {
        if (center) {
            // Screens smaller than the view give negative offsets, and paint then draws no bars.
            offsetX = (getWidth() - 0xb0) / 2;
            offsetY = (getHeight() - 0xd0) / 2;
            tint = color;
        } else {
            // tint keeps its last colour.
            offsetY = (offsetX = 0);
        }
    }

    public final void run() {
        // Loops while game.stopped is false; paused frames only sleep. Setting stopped to true
        // ends the MIDlet.
        while (!game.stopped) {
            if (!game.paused) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (Exception ex) {
            }
        }
        game.getMidlet().notifyDestroyed();
    }

}
