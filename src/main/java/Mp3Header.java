import java.io.IOException;

/**
 * Reads MPEG audio frames: where the audio of a file starts and ends, and what a frame header
 * says. The one place that knows the frame rules.
 */
public class Mp3Header {

    /**
     * Kbps of the last header read; 0 until one is read.
     */
    public int bitrate;
    /**
     * Header bits of the last header read: version 3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5; layer 3 Layer
     * I, 2 Layer II, 1 Layer III; mode, the channel mode.
     */
    private int version, layer, mode;
    public int sampleRate;
    /**
     * Bytes of the frame, its header included, and the samples it holds.
     */
    public int frameLength, samples;
    /**
     * Where the audio starts, past an ID3v2 tag, and ends, before an ID3v1 tag.
     */
    public long audioStart, audioEnd;

    /**
     * Kbps by bitrate index 1 to 14: MPEG 1 Layer I, II, III, then MPEG 2 and 2.5 Layer I, then
     * their Layer II and III.
     */
    private static final int[][] BITRATES = {
        {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private static final String[] TYPES = {"MPEG 2.5", "", "MPEG 2", "MPEG 1"};
    private static final String[] LAYERS = {"", "Layer III", "Layer II", "Layer I"};
    private static final String[] CHANNELS = {"Stereo", "Joint stereo", "Dual channel", "Mono"};

    /**
     * Reads the first frame header of the file, at the start of its audio, and sets audioStart
     * but not audioEnd. A file that can't be read or holds no frame there leaves bitrate 0 and
     * empty texts.
     */
    public void parse(String path) {
        try {
            FileTool file = new FileTool(path);
            // Only the head is read: the ID3v1 check of locate would read the whole file first.
            audioStart = Id3Tag.id3v2Size(file.read(0, 10));
            decode(file.read(audioStart, 4));
        } catch (Exception ex) {
        }
    }

    /**
     * Sets audioStart and audioEnd of the file.
     */
    public void locate(String path) throws IOException {
        FileTool file = new FileTool(path);
        byte[] head = file.read(0, 10);
        audioStart = Id3Tag.id3v2Size(head);
        audioEnd = file.size();
        if (audioEnd - 128 >= audioStart && Id3Tag.isId3v1(file.read(audioEnd - 128, 3))) {
            audioEnd -= 128;
        }
    }

    /**
     * Reads the header in the first 4 bytes of b; false, leaving the fields, when no valid header
     * is there.
     */
    public boolean decode(byte[] b) {
        if (b.length < 4) {
            return false;
        }
        int h = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
        int v = h >> 19 & 3, l = h >> 17 & 3, index = h >> 12 & 15, rate = h >> 10 & 3;
        if ((h & 0xffe00000) != 0xffe00000 || v == 1 || l == 0 || index == 0 || index == 15 || rate == 3) {
            return false;
        }
        version = v;
        layer = l;
        mode = h >> 6 & 3;
        bitrate = BITRATES[v == 3 ? 3 - l : (l == 3 ? 3 : 4)][index - 1];
        sampleRate = SAMPLE_RATES[rate] >> (v == 3 ? 0 : (v == 2 ? 1 : 2));
        int padding = h >> 9 & 1;
        samples = l == 3 ? 384 : (l == 1 && v != 3 ? 576 : 1152);
        if (l == 3) {
            frameLength = (12000 * bitrate / sampleRate + padding) * 4;
        } else {
            frameLength = samples / 8 * 1000 * bitrate / sampleRate + padding;
        }
        return true;
    }

    public String mpegType() {
        return bitrate == 0 ? "" : TYPES[version];
    }

    public String mpegStyle() {
        return bitrate == 0 ? "" : LAYERS[layer];
    }

    public String channel() {
        return bitrate == 0 ? "" : CHANNELS[mode];
    }
}
