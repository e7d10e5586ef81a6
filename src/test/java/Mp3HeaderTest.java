/*
 * Checks the file info screen, reached as choice 2 of the file options, and the frame header
 * decoding. info collects the texts of the form's StringItems. decode splits a 32-bit header into
 * four big-endian bytes for Mp3Header.decode, and describe prints the decoded fields as one
 * string. Valid headers must give the expected version, layer, channel mode, bitrate, sample rate,
 * samples per frame and frame length, and invalid ones must be refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * File info (Thuoc tinh) and the frame header rules.
 */
public class Mp3HeaderTest {

    private static String[] info(String entry) throws Exception {
        // The file list is shown again first, since the previous info form may still be up.
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        FileOptionsTest.option(entry, 2);
        Phone.until(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        String[] texts = new String[form.size()];
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = ((StringItem) form.get(i)).getText();
        }
        return texts;
    }

    @Test
    public void fileInfoShowsBitrateTypeLayerChannelAndSize() throws Exception {
        Phone.start();
        Phone.file("a/music").mkdirs();
        Phone.write("a/music/stereo.mp3", Phone.join(Phone.id3v2(3, "TIT2", new byte[100]), Phone.frames(8, false)));
        Phone.write("a/music/mono.mp3", Phone.frames(16, true));
        Phone.write("a/music/notes.txt", "not an mp3".getBytes());
        Phone.open("/a/music/");
        // A 120-byte tag plus 8 × 384 = 3072 bytes of audio is 3192 bytes, shown as 3 kb.
        assertEquals("[128 kbps, MPEG 1, Layer III, Stereo, 3 kb]", java.util.Arrays.toString(info("stereo.mp3")));
        // 16 mono frames of 192 bytes are also 3072 bytes.
        assertEquals("[64 kbps, MPEG 1, Layer III, Mono, 3 kb]", java.util.Arrays.toString(info("mono.mp3")));
        // A file without a frame header shows zeros and empty texts.
        assertEquals("[0 kbps, , , , 0 kb]", java.util.Arrays.toString(info("notes.txt")));
    }

    private static Mp3Header decode(int header) {
        Mp3Header h = new Mp3Header();
        // The header in hex is the assertion message, so a failure names its case.
        assertTrue(Integer.toHexString(header), h.decode(new byte[] {(byte) (header >> 24), (byte) (header >> 16), (byte) (header >> 8), (byte) header}));
        return h;
    }

    private static String describe(Mp3Header h) {
        return h.mpegType() + "/" + h.mpegStyle() + "/" + h.channel() + "/" + h.bitrate + "/" + h.sampleRate + "/" + h.samples + "/" + h.frameLength;
    }

    /**
     * Frame lengths follow 144 × bitrate / sample rate for MPEG 1 Layers II and III, 72 × for MPEG
     * 2 and 2.5 Layer III, and 12 × in 4-byte slots for Layer I, rounded down, plus padding:
     * 0xfffb9240 gives 144 × 128000 / 44100 = 417, plus 1 = 418, and 0xffff1600 gives (12 × 32000
     * / 48000 + 1) × 4 = 36.
     */
    @Test
    public void versionsLayersBitratesAndSampleRates() {
        // MPEG 1 Layer III, index 9, 44.1 kHz, padded, joint stereo.
        assertEquals("MPEG 1/Layer III/Joint stereo/128/44100/1152/418", describe(decode(0xfffb9240)));
        // MPEG 1 Layer II, index 14, 32 kHz, dual channel.
        assertEquals("MPEG 1/Layer II/Dual channel/384/32000/1152/1728", describe(decode(0xfffde880)));
        // MPEG 1 Layer I, index 1, 48 kHz, padded: 4-byte slots.
        assertEquals("MPEG 1/Layer I/Stereo/32/48000/384/36", describe(decode(0xffff1600)));
        // MPEG 2 Layer III, index 8, 22.05 kHz, mono.
        assertEquals("MPEG 2/Layer III/Mono/64/22050/576/208", describe(decode(0xfff380c0)));
        // MPEG 2 Layer I, index 14, 16 kHz.
        assertEquals("MPEG 2/Layer I/Stereo/256/16000/384/768", describe(decode(0xfff7e800)));
        // MPEG 2.5 Layer III, index 1, 8 kHz.
        assertEquals("MPEG 2.5/Layer III/Mono/8/8000/576/72", describe(decode(0xffe318c0)));
    }

    /**
     * Each value breaks the one field named beside it, and decode must return false for every one.
     */
    @Test
    public void invalidHeadersAreRefused() {
        int[] invalid = {
            0xfefb9000, // no sync
            0xffeb9000, // reserved version
            0xfff99000, // reserved layer
            0xfffb0000, // free bitrate
            0xfffbf000, // bad bitrate
            0xfffb9c00 // reserved sample rate
        };
        for (int i = 0; i < invalid.length; ++i) {
            int h = invalid[i];
            assertFalse(Integer.toHexString(h), new Mp3Header().decode(new byte[] {(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h}));
        }
    }
}
