/*
 * Tests the join list. Entries are added from the file list, shown in a List, removed one at a
 * time or cleared. Joining writes a single file in c/mobile/audio that holds each entry's audio in
 * list order, with no tags. Phone.start keeps the same app between tests, so setUp first clears
 * the list. It then adds one.mp3, the sub folder and three.mp3 from /a/music/ and two.mp3 from
 * /c/mobile/audio/.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The join list (Danh sach noi nhac).
 */
public class JoinTest {

    static final String ADD = "Th\u00eam va\u0300o danh sa\u0301ch n\u00f4\u0301i";
    static final String LIST = "Danh sa\u0301ch n\u00f4\u0301i nha\u0323c";
    private MP3Tools app;
    /**
     * one is three 384-byte stereo frames and two is two 192-byte mono frames, so their order in
     * the output can be told apart.
     */
    private byte[] one = Phone.frames(3, false), two = Phone.frames(2, true);

    @Before
    public void setUp() throws Exception {
        app = Phone.start();
        Phone.file("a/music/sub").mkdirs();
        Phone.write("a/music/one.mp3", Phone.join(Phone.id3v2(3, "TIT2", "\0x".getBytes()), one, Phone.id3v1("t", "a", "b")));
        Phone.write("a/music/three.mp3", Phone.frames(1, true));
        Phone.write("c/mobile/audio/two.mp3", two);
        Phone.open("/a/music/");
        Phone.command(LIST);
        // Entries left by an earlier test are cleared before adding.
        Phone.command("Xo\u0301a danh sa\u0301ch");
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        String[] entries = {"one.mp3", "sub/", "three.mp3"};
        for (int i = 0; i < entries.length; ++i) {
            Phone.mark(entries[i]);
            Phone.command(ADD);
        }
        // The path is set directly and the list refreshed, to reach the c folder without walking
        // up from /a/music/.
        app.currentPath = "/c/mobile/audio/";
        app.refreshList();
        Phone.mark("two.mp3");
        Phone.command(ADD);
        Phone.command(LIST);
        Phone.until(() -> Phone.current() instanceof List && LIST.equals(Phone.current().getTitle()));
    }

    @Test
    public void joinWritesTheAudioOfTheListInOrder() throws Exception {
        List list = (List) Phone.current();
        // Four adds give three entries: the sub/ folder is not taken.
        assertEquals(3, list.size());
        // Selecting an entry of the join list opens nothing, not the file list's entry.
        app.commandAction(List.SELECT_COMMAND, list);
        Thread.sleep(200);
        assertSame(list, Phone.current());
        list.setSelectedIndex(1, true);
        // Removing index 1, three.mp3, moves two.mp3 up into its place.
        Phone.command("Xo\u0301a kho\u0309i danh sa\u0301ch");
        assertEquals("/c/mobile/audio/two.mp3", list.getString(1));
        Phone.command("N\u00f4\u0301i");
        Phone.until(() -> java.util.Arrays.asList(Phone.entries()).contains("AuthorX.mp3"));
        // The output is one's frames without its ID3v2 and ID3v1 tags, followed by two's frames.
        assertArrayEquals(Phone.join(one, two), Phone.read("c/mobile/audio/AuthorX.mp3"));
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        Phone.command(LIST);
        Phone.command("Xo\u0301a danh sa\u0301ch");
        // The clear command empties the very List object the test holds.
        assertEquals(0, list.size());
    }

    @Test
    public void stopLeavesNoOutputAndGoesBackToTheList() throws Exception {
        // 4000 frames and a piece size of 1 keep the join running when it is stopped.
        Phone.write("a/music/one.mp3", Phone.frames(4000, false));
        app.pieceSize = 1;
        Phone.command("N\u00f4\u0301i");
        Phone.until(() -> Phone.current() instanceof ProgressScreen);
        Phone.command("Quay la\u0323i");
        Phone.until(() -> Phone.current() == MP3Tools.fileList);
        Phone.until(() -> !Phone.file("c/mobile/audio/AuthorX.mp3x").exists());
        assertFalse(Phone.file("c/mobile/audio/AuthorX.mp3").exists());
    }

    @Test
    public void theAudioLiesBetweenTheTags() throws Exception {
        Mp3Header header = new Mp3Header();
        // An ID3v2.4 tag with a footer (flag 0x10) is 10 bytes longer.
        byte[] tag = Phone.id3v2(4, "TIT2", "\0x".getBytes());
        // Byte 5 is the ID3v2 header's flags byte; the ten zero bytes written after the tag fill
        // the footer's place.
        tag[5] = 0x10;
        Phone.write("a/music/one.mp3", Phone.join(tag, new byte[10], one, Phone.id3v1("t", "a", "b")));
        header.locate("/a/music/one.mp3");
        assertEquals(tag.length + 10, header.audioStart);
        // The audio ends where the 128-byte ID3v1 tag begins.
        assertEquals(tag.length + 10 + one.length, header.audioEnd);
        header.locate("/c/mobile/audio/two.mp3");
        // Without tags the audio spans the whole file.
        assertEquals(0, header.audioStart);
        assertEquals(two.length, header.audioEnd);
    }
}
