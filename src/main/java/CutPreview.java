import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays an MP3 so that the user can mark where a cut starts and ends. LEFT and RIGHT seek by 5
 * seconds, 1 marks the start and 3 the end at the current position, FIRE pauses and plays.
 */
public class CutPreview extends Canvas {

    /**
     * The marks in milliseconds, set by apply().
     */
    public int startMs, endMs;
    private int startMark, endMark;
    private byte profile;
    private String name;
    private InputStream in;
    private Player player;
    private boolean playing;

    public CutPreview(byte profile, String name) {
        this.profile = profile;
        this.name = name;
    }

    /**
     * Plays the file's audio, past an ID3v2 tag reached the profile's way; throws when the file
     * holds no MPEG audio.
     */
    public void open(String path) throws Exception {
        Mp3Header header = new Mp3Header();
        header.parse(path);
        // The emulator's player takes any stream; a phone's refuses one with no MPEG audio.
        if (header.bitrate == 0) {
            throw new MediaException(name);
        }
        in = FileTool.input(path, header.audioStart, profile == 0, new byte[4096]);
        player = Manager.createPlayer(in, "audio/mpeg");
        player.start();
        playing = true;
    }

    private int position() {
        return (int) (player.getMediaTime() / 1000);
    }

    protected void keyPressed(int keyCode) {
        try {
            if (keyCode == KEY_NUM1) {
                startMark = position();
            } else if (keyCode == KEY_NUM3) {
                endMark = position();
            } else if (getGameAction(keyCode) == LEFT) {
                player.setMediaTime(Math.max(0, player.getMediaTime() - 5000000L));
            } else if (getGameAction(keyCode) == RIGHT) {
                player.setMediaTime(player.getMediaTime() + 5000000L);
            } else if (getGameAction(keyCode) == FIRE) {
                if (playing) {
                    player.stop();
                } else {
                    player.start();
                }
                playing = !playing;
            }
        } catch (Exception ex) {
        }
        repaint();
    }

    protected void paint(Graphics g) {
        String[] lines = {name, "Vi\u0323 tri\u0301: " + position() + " ms",
            "1 - B\u0103\u0301t \u0111\u00e2\u0300u: " + startMark + " ms", "3 - K\u00ea\u0301t thu\u0301c: " + endMark + " ms"};
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 0, i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Stops playback and takes the marks as startMs and endMs.
     */
    public void apply() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
        startMs = startMark;
        endMs = endMark;
    }

    public void close() {
        player.close();
        FileTool.close(in, null);
    }
}
