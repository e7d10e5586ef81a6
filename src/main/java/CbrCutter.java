import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts an MP3 by bytes: maxBytes bytes from startByte bytes after the start of its audio, written
 * beside it as outputPath.
 */
public class CbrCutter implements Runnable {

    /**
     * A name in the input's folder, set by MP3Tools just after cut() returns; read only once the
     * cut is written.
     */
    public volatile String outputPath;
    private String inputPath;
    private int startByte, maxBytes, pieceSize;
    private byte profile;
    private boolean stopped;

    public void cut(String inputPath, int startByte, int maxBytes, int pieceSize, byte profile) {
        this.inputPath = inputPath;
        this.startByte = startByte;
        this.maxBytes = maxBytes;
        this.pieceSize = pieceSize;
        this.profile = profile;
        new Thread(this).start();
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        FileTool temp = new FileTool(inputPath + "x");
        InputStream in = null;
        OutputStream out = null;
        Exception error = null;
        try {
            Mp3Header header = new Mp3Header();
            header.locate(inputPath);
            byte[] piece = new byte[pieceSize];
            in = FileTool.input(inputPath, header.audioStart + startByte, profile == 0, piece);
            out = temp.create();
            long left = maxBytes;
            int done = 0, k;
            while (left > 0 && !stopped && (k = FileTool.pipe(in, out, left, piece)) > 0) {
                left -= k;
                done += k;
                MP3Tools.progressScreen.setValue(done);
            }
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
