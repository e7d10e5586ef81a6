import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The song info of an MP3: artist, title and album of its ID3v1 tag (the last 128 bytes) and of
 * its ID3v2 tag (at the start). Tag bytes are read with the read codec of Settings and written
 * with the write codec.
 */
public class Id3Tag implements Runnable {

    public String artist = "", title = "", album = "";
    public String id3v2Artist = "", id3v2Title = "", id3v2Album = "";
    private static final String[] FRAME_IDS = {"TPE1", "TIT2", "TALB"};
    private String path;
    private int pieceSize;
    private boolean stopped;

    /**
     * Bytes of the ID3v2 tag that head, the first 10 bytes of a file, starts; 0 for none.
     */
    public static long id3v2Size(byte[] head) {
        if (head.length < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
            return 0;
        }
        // A footer (flag 0x10) adds 10 bytes.
        return 10 + synchsafe(head, 6) + ((head[5] & 0x10) != 0 ? 10 : 0);
    }

    /**
     * True when b, the last 128 bytes of a file, starts an ID3v1 tag.
     */
    public static boolean isId3v1(byte[] b) {
        return b.length >= 3 && b[0] == 'T' && b[1] == 'A' && b[2] == 'G';
    }

    private static int synchsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    /**
     * Loads artist, title and album from the ID3v1 tag; no tag leaves them empty.
     */
    public void read(String path) {
        try {
            FileTool file = new FileTool(path);
            long size = file.size();
            byte[] tag = file.read(Math.max(size - 128, 0), 128);
            if (size >= 128 && isId3v1(tag)) {
                title = decode(tag, 3, 30, MP3Tools.codec[0]);
                artist = decode(tag, 33, 30, MP3Tools.codec[0]);
                album = decode(tag, 63, 30, MP3Tools.codec[0]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the ID3v2 fields from the TPE1, TIT2 and TALB frames of an ID3v2.3 or 2.4 tag; none
     * leaves them empty.
     */
    public void readId3v2(String path) {
        try {
            FileTool file = new FileTool(path);
            byte[] head = file.read(0, 10);
            long size = id3v2Size(head);
            if (size == 0 || (head[3] != 3 && head[3] != 4)) {
                return;
            }
            byte[] tag = file.read(10, (int) size - 10);
            int i = 0;
            while (i + 10 <= tag.length && tag[i] != 0) {
                String id = new String(tag, i, 4);
                // ID3v2.4 frame sizes are synchsafe, ID3v2.3 ones plain.
                int n = head[3] == 4 ? synchsafe(tag, i + 4)
                        : (tag[i + 4] & 0xff) << 24 | (tag[i + 5] & 0xff) << 16 | (tag[i + 6] & 0xff) << 8 | (tag[i + 7] & 0xff);
                i += 10;
                if (n < 1 || i + n > tag.length) {
                    break;
                }
                String text = frameText(tag, i, n);
                if (id.equals(FRAME_IDS[0])) {
                    id3v2Artist = text;
                } else if (id.equals(FRAME_IDS[1])) {
                    id3v2Title = text;
                } else if (id.equals(FRAME_IDS[2])) {
                    id3v2Album = text;
                }
                i += n;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A text frame's body: encoding 1 (UTF-16 with a byte order mark) and 2 (UTF-16BE), 3 UTF-8,
     * 0 the read codec.
     */
    private static String frameText(byte[] b, int off, int n) throws IOException {
        int encoding = b[off];
        if (encoding != 1 && encoding != 2) {
            return decode(b, off + 1, n - 1, encoding == 3 ? 0 : MP3Tools.codec[0]);
        }
        int i = off + 1;
        boolean littleEndian = false;
        if (encoding == 1 && n >= 3) {
            littleEndian = (b[i] & 0xff) == 0xff;
            i += 2;
        }
        StringBuffer s = new StringBuffer();
        for (; i + 1 < off + n; i += 2) {
            int c = littleEndian ? (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 : (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
            if (c == 0) {
                break;
            }
            s.append((char) c);
        }
        return s.toString();
    }

    /**
     * Text of n bytes from off, trailing zeros and spaces dropped; codec 0 decodes UTF-8, 1 takes
     * one byte for one char.
     */
    private static String decode(byte[] b, int off, int n, int codec) throws IOException {
        while (n > 0 && (b[off + n - 1] == 0 || b[off + n - 1] == ' ')) {
            --n;
        }
        if (codec == 0) {
            return new String(b, off, n, "UTF-8");
        }
        StringBuffer s = new StringBuffer();
        for (int i = off; i < off + n; ++i) {
            s.append((char) (b[i] & 0xff));
        }
        return s.toString();
    }

    /**
     * Bytes of s by the write codec: 0 UTF-8, 1 one byte for each char.
     */
    private static byte[] encode(String s) throws IOException {
        if (MP3Tools.codec[1] == 0) {
            return s.getBytes("UTF-8");
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; ++i) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /**
     * Starts writing the file anew with the fields as its tags: the original is replaced once done.
     */
    public void save(String path, int pieceSize) {
        this.path = path;
        this.pieceSize = pieceSize;
        new Thread(this).start();
    }

    public void run() {
        FileTool temp = new FileTool(path + "x");
        InputStream in = null;
        OutputStream out = null;
        Exception error = null;
        try {
            Mp3Header header = new Mp3Header();
            header.locate(path);
            byte[] piece = new byte[pieceSize];
            in = FileTool.input(path, header.audioStart, false, piece);
            out = temp.create();
            byte[] tag = id3v2();
            out.write(tag);
            long left = header.audioEnd - header.audioStart;
            int done = tag.length, k;
            while (left > 0 && !stopped && (k = FileTool.pipe(in, out, left, piece)) > 0) {
                left -= k;
                done += k;
                MP3Tools.progressScreen.setValue(done);
            }
            out.write(id3v1());
        } catch (Exception ex) {
            error = ex;
        }
        FileTool.close(in, null);
        temp.end(out, stopped, error, path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * An ID3v2.3 tag with the three frames in encoding 0; none when all three are empty.
     */
    private byte[] id3v2() throws IOException {
        String[] texts = {id3v2Artist, id3v2Title, id3v2Album};
        if ((texts[0] + texts[1] + texts[2]).length() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write("ID3".getBytes());
        data.writeShort(0x0300);
        data.writeByte(0);
        data.writeInt(0);
        for (int i = 0; i < 3; ++i) {
            byte[] text = encode(texts[i]);
            data.write(FRAME_IDS[i].getBytes());
            data.writeInt(text.length + 1);
            data.writeShort(0);
            data.writeByte(0);
            data.write(text);
        }
        byte[] tag = bytes.toByteArray();
        // The size after the header, synchsafe: 7 bits a byte.
        for (int i = 0, n = tag.length - 10; i < 4; ++i) {
            tag[9 - i] = (byte) (n >> 7 * i & 0x7f);
        }
        return tag;
    }

    /**
     * An ID3v1 tag with title, artist and album, 30 bytes each; none when all three are empty.
     */
    private byte[] id3v1() throws IOException {
        String[] texts = {title, artist, album};
        if ((texts[0] + texts[1] + texts[2]).length() == 0) {
            return new byte[0];
        }
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        for (int i = 0; i < 3; ++i) {
            byte[] text = encode(texts[i]);
            System.arraycopy(text, 0, tag, 3 + 30 * i, Math.min(30, text.length));
        }
        // No genre.
        tag[127] = (byte) 255;
        return tag;
    }

    /**
     * Stops a save still running: its new file is deleted and the original stays.
     */
    public void stop() {
        stopped = true;
    }
}
