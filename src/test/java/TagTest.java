/*
 * Tests the song info editor and Id3Tag on their own. The editor form shows ID3v1 artist, title
 * and album in text fields 1 to 3 and the ID3v2 ones in fields 5 to 7. Its commands copy values
 * between the tags or delete one, and Ok saves. MP3Tools.codec is static and one test changes it,
 * so setUp resets both entries; codec[1] is used for writing and codec[0] for reading. save waits
 * for MP3Tools.alert to change, which is taken as the end of a save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Editing the song info: ID3v1 and ID3v2 artist, title and album.
 */
public class TagTest {

    /**
     * Five stereo frames, 1920 bytes; every saved file must still end with them.
     */
    private byte[] frames = Phone.frames(5, false);

    @Before
    public void setUp() throws Exception {
        Phone.start().pieceSize = 500;
        MP3Tools.codec[0] = 0;
        MP3Tools.codec[1] = 0;
        Phone.file("a/music").mkdirs();
    }

    private static String[] editor() throws Exception {
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        Phone.mark("song.mp3");
        Phone.command("S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t");
        // Waiting for the editor's eight items keeps an earlier form from being read.
        Phone.until(() -> Phone.current() instanceof Form && ((Form) Phone.current()).size() == 8);
        return fields();
    }

    private static String[] fields() {
        Form form = (Form) Phone.current();
        int[] items = {1, 2, 3, 5, 6, 7};
        String[] texts = new String[6];
        for (int i = 0; i < 6; ++i) {
            texts[i] = ((TextField) form.get(items[i])).getString();
        }
        return texts;
    }

    private static void save() throws Exception {
        Alert before = MP3Tools.alert;
        Phone.command("Ok");
        Phone.until(() -> MP3Tools.alert != before);
    }

    @Test
    public void editorReadsSavesAndClearsBothTags() throws Exception {
        // Encoding byte 1 with the little-endian byte order mark, so T and 2 take two bytes each;
        // TPE1 uses encoding 0 and TALB encoding 3.
        byte[] utf16 = {1, (byte) 0xff, (byte) 0xfe, 'T', 0, '2', 0};
        Phone.write("a/music/song.mp3", Phone.join(Phone.id3v2(3, "TPE1", "\0A2".getBytes(), "TIT2", utf16,
            "TALB", "\3B2".getBytes()), frames, Phone.id3v1("T1", "A1", "B1")));
        Phone.open("/a/music/");
        // Artist, title, album of ID3v1, then of ID3v2.
        assertEquals("[A1, T1, B1, A2, T2, B2]", Arrays.toString(editor()));
        Phone.command("ID3v2 -> ID3v1");
        // The three ID3v2 values are copied over the ID3v1 fields.
        assertEquals("[A2, T2, B2, A2, T2, B2]", Arrays.toString(fields()));
        Phone.command("Delete ID3v2 tag");
        // After the ID3v2 tag is deleted, copying back fills its fields from the ID3v1 copy; field
        // 6, the ID3v2 title, is then set to text outside ISO-8859-1.
        Phone.command("ID3v1 -> ID3v2");
        ((TextField) ((Form) Phone.current()).get(6)).setString("Vi\u1ec7t");
        Phone.command("Delete ID3v1 tag");
        save();
        // Reopened, the ID3v1 fields are empty and the new ID3v2 title is kept.
        assertEquals("[, , , A2, Vi\u1ec7t, B2]", Arrays.toString(editor()));
        byte[] file = Phone.read("a/music/song.mp3");
        // With the ID3v1 tag gone, the file ends with the unchanged frames.
        assertArrayEquals(frames, Arrays.copyOfRange(file, file.length - frames.length, file.length));
        Phone.command("Delete ID3v2 tag");
        save();
        // Deleting the remaining tag leaves exactly the frames.
        assertArrayEquals(frames, Phone.read("a/music/song.mp3"));
    }

    @Test
    public void id3v24FrameSizesAreSynchsafeAndNoTagLeavesFieldsEmpty() throws Exception {
        // Encoding 2, then 75 two-byte characters with x in the second byte, make 151 bytes.
        // Phone.id3v2 writes 151 as the 7-bit groups 1 and 23, which give 151 only when read as
        // synchsafe; a plain 8-bit read gives 279 and would misplace TPE1.
        byte[] title = new byte[151];
        title[0] = 2;
        for (int i = 1; i < title.length; i += 2) {
            title[i + 1] = 'x';
        }
        Phone.write("a/music/song.mp3", Phone.join(Phone.id3v2(4, "TIT2", title, "TPE1", "\0Z".getBytes()), frames));
        Id3Tag tag = new Id3Tag();
        tag.readId3v2("/a/music/song.mp3");
        assertEquals(75, tag.id3v2Title.length());
        assertEquals("Z", tag.id3v2Artist);
        // With neither tag present, every field reads as an empty string.
        Phone.write("a/music/song.mp3", frames);
        tag = new Id3Tag();
        tag.read("/a/music/song.mp3");
        tag.readId3v2("/a/music/song.mp3");
        assertEquals("", tag.artist + tag.title + tag.album + tag.id3v2Artist + tag.id3v2Title + tag.id3v2Album);
    }

    @Test
    public void writeAndReadCodecs() throws Exception {
        // Codec 0 both ways keeps the text. Codec 0 bytes read with codec 1 come back as the UTF-8
        // bytes taken as ISO-8859-1. Codec 1 keeps one byte per character, so U+1EC7 becomes its
        // low byte 0xC7 and reads back as Ç.
        String viet = "Vi\u1ec7t";
        // Write codec, read codec, what is read back.
        Object[][] cases = {
            {0, 0, viet},
            {0, 1, new String(viet.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)},
            {1, 1, "Vi\u00c7t"}
        };
        // save is called directly rather than through the editor, so a progress screen is set up
        // first.
        MP3Tools.progressScreen = new ProgressScreen(1);
        for (int i = 0; i < cases.length; ++i) {
            Phone.write("a/music/song.mp3", frames);
            MP3Tools.codec[1] = (byte) (int) (Integer) cases[i][0];
            Id3Tag tag = new Id3Tag();
            tag.title = viet;
            tag.id3v2Title = viet;
            tag.save("/a/music/song.mp3", 500);
            // The save counts as done once the .mp3x file is gone and the tags have made the file
            // longer than the frames.
            Phone.until(() -> !Phone.file("a/music/song.mp3x").exists() && Phone.file("a/music/song.mp3").length() > frames.length);
            MP3Tools.codec[0] = (byte) (int) (Integer) cases[i][1];
            tag = new Id3Tag();
            tag.read("/a/music/song.mp3");
            tag.readId3v2("/a/music/song.mp3");
            assertEquals(cases[i][2], tag.title);
            assertEquals(cases[i][2], tag.id3v2Title);
        }
    }
}
