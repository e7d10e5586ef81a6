/*
 * Joins the files in three steps: it locates each file's audio bounds, copies each file's audio
 * range in order into a temporary file named outputPath plus "x", then hands that file to
 * FileTool.end. FileTool.end either renames the file to outputPath's last name or deletes it when
 * the job was stopped or failed. The stopped flag is checked between pieces and between files, so
 * a stop takes effect within one piece.
 */
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins the audio of a list of MP3s, without their tags, into one file.
 */
public class Mp3Writer implements Runnable {

    private String outputPath;
    private String[] names;
    private int pieceSize;
    private boolean stopped;

    /**
     * Starts writing the audio of the files at the full paths names, in order, to outputPath.
     */
    public void start(String outputPath, String[] names, int pieceSize) {
        this.outputPath = outputPath;
        this.names = names;
        this.pieceSize = pieceSize;
        new Thread(this).start();
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        FileTool temp = new FileTool(outputPath + "x");
        InputStream in = null;
        OutputStream out = null;
        Exception error = null;
        try {
            Mp3Header[] headers = new Mp3Header[names.length];
            long total = 0;
            // Every file is located before any byte is written, so the gauge total is known up
            // front; a file that can't be read ends the job with its error before the temporary
            // file is created.
            for (int i = 0; i < names.length; ++i) {
                headers[i] = new Mp3Header();
                headers[i].locate(names[i]);
                total += headers[i].audioEnd - headers[i].audioStart;
            }
            MP3Tools.progressScreen.setMax((int) total);
            out = temp.create();
            byte[] piece = new byte[pieceSize];
            int done = 0, k;
            for (int i = 0; i < names.length && !stopped; ++i) {
                in = FileTool.input(names[i], headers[i].audioStart, false, piece);
                long left = headers[i].audioEnd - headers[i].audioStart;
                // left keeps the copy inside audioStart to audioEnd, so neither tag is copied;
                // pipe returns -1 at a file's early end, which also ends this loop.
                while (left > 0 && !stopped && (k = FileTool.pipe(in, out, left, piece)) > 0) {
                    left -= k;
                    done += k;
                    MP3Tools.progressScreen.setValue(done);
                }
                // Each input is closed before the next opens; one left open by an exception is
                // closed after the catch.
                in.close();
            }
        } catch (Exception ex) {
            error = ex;
        }
        FileTool.close(in, null);
        temp.end(out, stopped, error, outputPath.substring(outputPath.lastIndexOf('/') + 1));
        // The progress screen has no other way back.
        if (stopped) {
            MP3Tools.display.setCurrent(MP3Tools.fileList);
        }
    }
}
