import java.io.DataInputStream;
import java.io.OutputStream;

/**
 * Cuts an MP3 by time: the frames that start from startMs until before endMs, written beside it as
 * outputPath. Each frame lasts its samples over its sample rate, so a variable bitrate is cut
 * right.
 */
public class VbrCutter implements Runnable {

    /**
     * A name in the input's folder, set by MP3Tools just after cut() returns; read only once the
     * cut is written.
     */
    public volatile String outputPath;
    private String inputPath;
    private int startMs, endMs, pieceSize;
    private boolean stopped;

    public void cut(String inputPath, int startMs, int endMs, int pieceSize) {
        this.inputPath = inputPath;
        this.startMs = startMs;
        this.endMs = endMs;
        this.pieceSize = pieceSize;
        new Thread(this).start();
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        FileTool temp = new FileTool(inputPath + "x");
        DataInputStream in = null;
        OutputStream out = null;
        Exception error = null;
        try {
            Mp3Header header = new Mp3Header();
            header.locate(inputPath);
            byte[] piece = new byte[pieceSize];
            in = new DataInputStream(FileTool.input(inputPath, header.audioStart, false, piece));
            out = temp.create();
            byte[] frame = new byte[4];
            long at = header.audioStart, timeUs = 0;
            int fill = 0;
            // Frames are gathered in piece and written a whole piece at a time.
            while (!stopped && timeUs < endMs * 1000L && at + 4 <= header.audioEnd) {
                in.readFully(frame, 0, 4);
                if (!header.decode(frame) || at + header.frameLength > header.audioEnd) {
                    break;
                }
                if (frame.length < header.frameLength) {
                    byte[] larger = new byte[header.frameLength];
                    System.arraycopy(frame, 0, larger, 0, 4);
                    frame = larger;
                }
                in.readFully(frame, 4, header.frameLength - 4);
                at += header.frameLength;
                for (int i = 0; timeUs >= startMs * 1000L && i < header.frameLength; ) {
                    int n = Math.min(header.frameLength - i, piece.length - fill);
                    System.arraycopy(frame, i, piece, fill, n);
                    i += n;
                    fill += n;
                    if (fill == piece.length) {
                        out.write(piece, 0, fill);
                        fill = 0;
                    }
                }
                timeUs += header.samples * 1000000L / header.sampleRate;
                MP3Tools.progressScreen.setValue((int) (timeUs / 1000));
            }
            out.write(piece, 0, fill);
        } catch (Exception ex) {
            error = ex;
        }
        FileTool.close(in, null);
        while (outputPath == null) {
            Thread.yield();
        }
        temp.end(out, stopped, error, outputPath);
    }
}
