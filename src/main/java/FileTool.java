import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.AlertType;

/**
 * A file or folder of the phone, reached through a JSR-75 FileConnection on "file://" + path.
 * Folder paths end in "/". Also holds the stream helpers that the long jobs share.
 */
public class FileTool {

    private String path;
    private FileConnection connection;

    public FileTool(String path) {
        this.path = path;
    }

    /**
     * The roots of the file system as paths, e.g. "/a/".
     */
    public static String[] rootNames() {
        return names(FileSystemRegistry.listRoots(), "/");
    }

    /**
     * The folder's entries, folders ending in "/"; none when it can't be read.
     */
    public String[] list() {
        try {
            return names(open().list(), "");
        } catch (Exception ex) {
            return new String[0];
        } finally {
            close();
        }
    }

    private static String[] names(Enumeration e, String prefix) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(prefix + e.nextElement());
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /**
     * The file's size in bytes, 0 when it can't be read.
     */
    public long size() {
        try {
            return open().fileSize();
        } catch (Exception ex) {
            return 0;
        } finally {
            close();
        }
    }

    /**
     * Copies the file to the full path destPath, pieceSize bytes at a time. False when it can't be
     * done (the folder is missing or destPath is taken); a part written by then is deleted.
     */
    public boolean copy(String destPath, int pieceSize) {
        FileTool dest = new FileTool(destPath);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = input(path, 0, false, null);
            // create() throws when destPath is taken, which keeps that file.
            dest.open().create();
            out = dest.open().openOutputStream();
            byte[] piece = new byte[pieceSize];
            while (pipe(in, out, pieceSize, piece) > 0) {
            }
            return true;
        } catch (Exception ex) {
            if (out != null) {
                close(in, out);
                dest.delete();
            }
            return false;
        } finally {
            close(in, out);
            dest.close();
        }
    }

    /**
     * True when the file or empty folder is gone.
     */
    public boolean delete() {
        try {
            open().delete();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close();
        }
    }

    /**
     * Gives the file the last name of newPath, a path in the same folder. False when that name is
     * taken or the rename fails.
     */
    public boolean rename(String newPath) {
        FileTool target = new FileTool(newPath);
        try {
            if (target.open().exists()) {
                return false;
            }
            open().rename(newPath.substring(newPath.lastIndexOf('/') + 1));
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            target.close();
            close();
        }
    }

    private FileConnection open() throws IOException {
        if (connection == null) {
            connection = (FileConnection) Connector.open("file://" + path);
        }
        return connection;
    }

    /**
     * Releases the connection; streams opened from it stay open until closed.
     */
    private void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ex) {
        }
        connection = null;
    }

    /**
     * Opens the file at path for reading from offset on, brought there as skip() does.
     */
    public static InputStream input(String path, long offset, boolean useSkip, byte[] piece) throws IOException {
        FileTool file = new FileTool(path);
        try {
            InputStream in = file.open().openInputStream();
            skip(in, offset, useSkip, piece);
            return in;
        } finally {
            file.close();
        }
    }

    /**
     * Creates the file anew, deleting an older one, and opens it for writing.
     */
    public OutputStream create() throws IOException {
        FileConnection fc = open();
        if (fc.exists()) {
            fc.delete();
        }
        fc.create();
        return fc.openOutputStream();
    }

    /**
     * Up to n bytes of the file from offset on; fewer at its end.
     */
    public byte[] read(long offset, int n) throws IOException {
        InputStream in = input(path, offset, false, new byte[4096]);
        try {
            byte[] b = new byte[n];
            int done = 0;
            for (int k = 0; done < n && (k = in.read(b, done, n - done)) > 0; done += k) {
            }
            byte[] result = new byte[done];
            System.arraycopy(b, 0, result, 0, done);
            return result;
        } finally {
            close(in, null);
        }
    }

    /**
     * Brings in forward by n bytes, or to its end. With useSkip (the Motorola profile of
     * Settings) through InputStream.skip; else the bytes are read into piece and dropped.
     */
    public static void skip(InputStream in, long n, boolean useSkip, byte[] piece) throws IOException {
        long done = 1;
        while (n > 0 && done > 0) {
            done = useSkip ? in.skip(n) : in.read(piece, 0, (int) Math.min(n, piece.length));
            n -= done;
        }
    }

    /**
     * Copies at most n bytes, and at most one piece, from in to out. Returns the bytes copied, -1
     * at the end of in.
     */
    public static int pipe(InputStream in, OutputStream out, long n, byte[] piece) throws IOException {
        int done = in.read(piece, 0, (int) Math.min(n, piece.length));
        if (done > 0) {
            out.write(piece, 0, done);
        }
        return done;
    }

    public static void close(InputStream in, OutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Ends a long job writing this temporary file through out. Stopped or failed (error not null),
     * the file is deleted and a failure is shown. Else it is renamed to name in its folder,
     * replacing an older file, the name goes into the file list and an alert leads back to that
     * list.
     */
    public void end(OutputStream out, boolean stopped, Exception error, String name) {
        close(null, out);
        try {
            if (stopped || error != null) {
                delete();
                if (error != null) {
                    MP3Tools.showAlert("L\u00f4\u0303i", "" + error, AlertType.ERROR, MP3Tools.fileList);
                }
                return;
            }
            new FileTool(path.substring(0, path.lastIndexOf('/') + 1) + name).delete();
            open().rename(name);
            MP3Tools.updateList(name, 1);
            MP3Tools.showAlert("MP3 Tools", "\u0110a\u0303 xong !!!", AlertType.INFO, MP3Tools.fileList);
        } catch (Exception ex) {
            MP3Tools.showAlert("L\u00f4\u0303i", "" + ex, AlertType.ERROR, MP3Tools.fileList);
        } finally {
            close();
        }
    }
}
