/*
 * Exercises the file options list reached from the file list. Choice index 0 is delete, 1 rename,
 * 3 and 4 move to a/mobile/audio and c/mobile/audio, and 5 deletes the two tone database files;
 * Mp3HeaderTest uses index 2 for file info. Each test starts in /a/music/ with a five-frame
 * song.mp3, a one-byte taken.mp3 for a rename clash and a sub folder. Each then checks both the
 * files on disk and the entries listed afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * File options: delete, rename, move and the tone databases.
 */
public class FileOptionsTest {

    static final String OPTIONS = "Tu\u0300y cho\u0323n file";
    /**
     * Five stereo frames, 1920 bytes.
     */
    private byte[] song = Phone.frames(5, false);

    @Before
    public void setUp() throws Exception {
        // A piece size of 100 makes the 1920-byte move copy in many pieces.
        Phone.start().pieceSize = 100;
        Phone.file("a/music/sub").mkdirs();
        Phone.write("a/music/song.mp3", song);
        Phone.write("a/music/taken.mp3", new byte[1]);
        Phone.open("/a/music/");
    }

    /**
     * Shared with Mp3HeaderTest: marks the entry, opens the options list and confirms the choice
     * at index.
     */
    static void option(String entry, int index) throws Exception {
        Phone.mark(entry);
        Phone.command(OPTIONS);
        Phone.choose(OPTIONS, index, "Ok");
    }

    private boolean listed(String entry) {
        return Arrays.asList(Phone.entries()).contains(entry);
    }

    @Test
    public void deleteAsksAndHuyKeepsTheFile() throws Exception {
        option("song.mp3", 0);
        // The first confirmation command keeps the file; only the second deletes it and drops it
        // from the list.
        Phone.command("Hu\u0309y");
        assertTrue(Phone.file("a/music/song.mp3").exists());
        option("song.mp3", 0);
        Phone.command("Xo\u0301a");
        assertFalse(Phone.file("a/music/song.mp3").exists());
        assertFalse(listed("song.mp3"));
    }

    @Test
    public void renameTakesAFreeNameOnly() throws Exception {
        option("song.mp3", 1);
        Phone.until(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("taken.mp3");
        Phone.command("Ok");
        // Renaming onto an existing name shows an alert and leaves song.mp3 unchanged.
        Phone.until(() -> Phone.current() instanceof Alert);
        assertArrayEquals(song, Phone.read("a/music/song.mp3"));
        // The alert is replaced by the file list so that the options command can be found again.
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        option("song.mp3", 1);
        Phone.until(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("new.mp3");
        Phone.command("Ok");
        assertArrayEquals(song, Phone.read("a/music/new.mp3"));
        assertTrue(listed("new.mp3") && !listed("song.mp3"));
        // A folder is not renamed.
        option("sub/", 1);
        // For a folder the rename choice returns to the file list instead of opening a text box.
        Phone.until(() -> Phone.current() == MP3Tools.fileList);
    }

    @Test
    public void moveCopiesInPiecesThenDeletesTheSource() throws Exception {
        option("song.mp3", 3);
        // Choice 3 puts an identical copy in a/mobile/audio and removes the source, both on disk
        // and from the list.
        assertArrayEquals(song, Phone.read("a/mobile/audio/song.mp3"));
        assertFalse(Phone.file("a/music/song.mp3").exists() || listed("song.mp3"));
        Phone.write("a/music/song.mp3", song);
        Phone.command("Quay la\u0323i");
        Phone.until(() -> Phone.current() == MP3Tools.fileList);
        Phone.command("Quay la\u0323i");
        // music/ must be listed after the two back commands; opening it again refreshes the list
        // so the rewritten song.mp3 can be marked.
        Phone.select("music/");
        option("song.mp3", 4);
        assertArrayEquals(song, Phone.read("c/mobile/audio/song.mp3"));
        assertFalse(Phone.file("a/music/song.mp3").exists());
    }

    @Test
    public void moveToAMissingFolderKeepsTheSource() throws Exception {
        // c/mobile/audio is empty, so delete removes it and choice 4 has no target folder.
        Phone.file("c/mobile/audio").delete();
        option("song.mp3", 4);
        Phone.until(() -> Phone.current() instanceof Alert);
        assertArrayEquals(song, Phone.read("a/music/song.mp3"));
    }

    @Test
    public void theToneDatabasesAreDeleted() throws Exception {
        Phone.write("a/mobile/audio/MyToneDB.db", new byte[1]);
        Phone.write("a/mobile/audio/TempToneDB.db", new byte[1]);
        option("song.mp3", 5);
        assertFalse(Phone.file("a/mobile/audio/MyToneDB.db").exists());
        assertFalse(Phone.file("a/mobile/audio/TempToneDB.db").exists());
    }
}
