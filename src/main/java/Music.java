import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds and vibration. Sound n is the resource "/n.mid", played through the MIDI player while
 * sound is on.
 */
public final class Music {
    private static Display display;
    private static Player[] players;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;

    public Music(short count, Display display) {
        Music.display = display;
        players = new Player[count];
    }

    /**
     * Nothing is needed once a frame: the MIDI player loops and ends on its own.
     */
    public static final void update() {
    }

    /**
     * A looping sound is music and replaces whatever plays; a sound played once is an effect and
     * plays over the music.
     */
    public static final void play(int index, boolean loop) {
        if (loop) {
            stop();
        }
        if (!soundEnabled) {
            return;
        }
        try {
            // Each player is made on its first use and rewound on every later one.
            if (players[index] == null) {
                players[index] = Manager.createPlayer(RecordStores.openResource("/" + index + ".mid"), "audio/midi");
                players[index].realize();
            }
            players[index].stop();
            players[index].setMediaTime(0);
            players[index].setLoopCount(loop ? -1 : 1);
            players[index].start();
        } catch (Exception ex) {
        }
    }

    public static final void stop() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static final void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static final void vibrate() {
        if (vibrationEnabled) {
            display.vibrate(200);
        }
    }
}
