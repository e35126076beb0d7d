/**
 * One state of the game, held in GameLoop.states and driven by the loop: set up when entered,
 * released when left, updated and rendered once a frame, told of key presses and releases, and of
 * the host hiding and showing the canvas.
 */
public interface Screen {

    void setupMenu();

    void release();

    void update();

    void render(ImageBank imageBank);

    void handleKey(int keyCode);

    void keyReleased(int keyCode);

    void stopSound();

    void playStateSound();
}
