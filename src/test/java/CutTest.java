/*
 * Drives the cut feature end to end on the emulator. The preview screen's key marks must carry
 * into the cut form. The form must then write song_cut.mp3 holding either whole frames chosen by
 * start time (VBR) or a byte range worked out from the bitrate (CBR), always without the tags.
 * Each test starts from ten 384-byte frames set between an ID3v2 and an ID3v1 tag. cut fills and
 * submits the form, and output waits for the result, checks that no .mp3x file is left and deletes
 * the cut so a later cut must write a new one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The cut preview and cutting by time (VBR) and by bytes (CBR).
 */
public class CutTest {

    static final String CUT = "C\u0103\u0301t Mp3";
    private MP3Tools app;
    /**
     * Ten 128 kbps stereo frames of 384 bytes, 3840 bytes or 240 ms of audio; every expected cut
     * is a slice of this array.
     */
    private byte[] frames = Phone.frames(10, false);

    @Before
    public void setUp() throws Exception {
        app = Phone.start();
        Phone.file("a/music").mkdirs();
        // The 50-byte ID3v2 body and the 128-byte ID3v1 tag surround the frames, so matching
        // slices of frames show that the cut leaves both tags out.
        Phone.write("a/music/song.mp3", Phone.join(Phone.id3v2(3, "TIT2", new byte[50]), frames, Phone.id3v1("t", "a", "b")));
        Phone.open("/a/music/");
    }

    private static Form cutForm() throws Exception {
        Phone.until(() -> Phone.current() instanceof Form && "Mp3 Cutter By AuthorX".equals(Phone.current().getTitle()));
        return (Form) Phone.current();
    }

    /**
     * Item 0 of the form holds the VBR choice and items 2 and 3 the start and end in milliseconds;
     * item 1 shows the bitrate.
     */
    private static void cut(boolean vbr, int startMs, int endMs) throws Exception {
        Phone.mark("song.mp3");
        Phone.command(CUT);
        Form form = cutForm();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, vbr);
        ((TextField) form.get(2)).setString("" + startMs);
        ((TextField) form.get(3)).setString("" + endMs);
        Phone.command("Cut");
    }

    private static byte[] output() throws Exception {
        // The cut counts as done only once the file exists and is also an entry of the file list.
        Phone.until(() -> Phone.file("a/music/song_cut.mp3").exists() && Arrays.asList(Phone.entries()).contains("song_cut.mp3"));
        assertFalse(Phone.file("a/music/song.mp3x").exists());
        byte[] b = Phone.read("a/music/song_cut.mp3");
        // Deleting the cut makes the next call in a loop wait for a new file instead of finding
        // this one.
        Phone.file("a/music/song_cut.mp3").delete();
        return b;
    }

    /**
     * A BooleanSupplier lambda cannot throw the checked IllegalAccessException, so it becomes an
     * AssertionError here.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void previewMarksTheTimesThatTheCutFormShows() throws Exception {
        // 50 s, so that the player can seek to 20 s.
        Phone.write("a/music/song.mp3", Phone.frames(2100, false));
        // A non-MP3 entry is selected first, and 200 ms later the file list must still be shown.
        Phone.write("a/music/notes.txt", "not an mp3".getBytes());
        app.refreshList();
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        Phone.select("notes.txt");
        Thread.sleep(200);
        assertSame(MP3Tools.fileList, Phone.current());
        Phone.select("song.mp3");
        Phone.until(() -> Phone.current() instanceof CutPreview);
        Phone.command("Quay la\u0323i");
        Phone.until(() -> Phone.current() == MP3Tools.fileList);
        Phone.select("song.mp3");
        Phone.until(() -> Phone.current() instanceof CutPreview);
        CutPreview preview = (CutPreview) Phone.current();
        // Key codes are taken from the canvas's game actions, so the presses do not depend on the
        // emulator's key map.
        int right = preview.getKeyCode(Canvas.RIGHT), left = preview.getKeyCode(Canvas.LEFT);
        // The null sound device plays the clip at once; then the player reads 0 (see HOST.md).
        Field player = CutPreview.class.getDeclaredField("player");
        player.setAccessible(true);
        Phone.until(() -> ((Player) get(player, preview)).getMediaTime() > 0);
        Phone.until(() -> ((Player) get(player, preview)).getMediaTime() == 0);
        // Before KEY_NUM1 the arrows make a net two steps right, and before KEY_NUM3 a net four;
        // the form shows these marks as 10000 and 20000 ms.
        int[] keys = {right, right, right, left, Canvas.KEY_NUM1, right, right, Canvas.KEY_NUM3};
        for (int i = 0; i < keys.length; ++i) {
            preview.keyPressed(keys[i]);
        }
        Phone.command(CUT);
        Form form = cutForm();
        assertEquals("10000", ((TextField) form.get(2)).getString());
        assertEquals("20000", ((TextField) form.get(3)).getString());
        // 128 is the bitrate of the test frames.
        assertEquals("128", ((TextField) form.get(1)).getString());
    }

    @Test
    public void vbrCutWritesTheFramesStartingInTheTimeRange() throws Exception {
        // Frames last 24 ms: those starting at 48, 72 and 96 ms; the one at 120 ms is out.
        cut(true, 48, 120);
        // Frames 2 to 4 are bytes 2 × 384 = 768 up to 5 × 384 = 1920 of the audio.
        assertArrayEquals(Arrays.copyOfRange(frames, 2 * 384, 5 * 384), output());
    }

    @Test
    public void cbrCutCopiesTheBytesOfTheBitrateWithEitherProfile() throws Exception {
        // 128 kbps: 48 ms from the audio's start is byte 768, 120 ms byte 1920.
        for (byte profile = 0; profile < 3; profile += 2) {
            app.profile[0] = profile;
            // Phone.command finds a label only on the shown screen, so the file list is shown
            // again before each cut.
            MP3Tools.display.setCurrent(MP3Tools.fileList);
            cut(false, 48, 120);
            assertArrayEquals(Arrays.copyOfRange(frames, 768, 1920), output());
        }
        // An end before the start writes an empty cut.
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        cut(false, 120, 48);
        assertEquals(0, output().length);
    }

    @Test
    public void stopLeavesNoCutAndTheInputAsItWas() throws Exception {
        // 4000 frames, 1,536,000 bytes or 96 s, and a piece size of 1 keep the work running while
        // the progress screen's command stops it, once without VBR and once with it.
        byte[] big = Phone.frames(4000, false);
        Phone.write("a/music/song.mp3", big);
        app.pieceSize = 1;
        for (int vbr = 0; vbr < 2; ++vbr) {
            MP3Tools.display.setCurrent(MP3Tools.fileList);
            cut(vbr == 1, 0, 90000);
            Phone.until(() -> Phone.current() instanceof ProgressScreen);
            Phone.command("Quay la\u0323i");
            // The pause and the wait give the stopped work time to remove its .mp3x file before
            // the files are checked.
            Thread.sleep(500);
            Phone.until(() -> !Phone.file("a/music/song.mp3x").exists());
            assertFalse(Phone.file("a/music/song_cut.mp3").exists());
            assertArrayEquals(big, Phone.read("a/music/song.mp3"));
        }
    }
}
