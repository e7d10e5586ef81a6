import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MP3Tools once on the headless emulator (--rms memory, the phone's folders a and c under
 * target/) and drives it through its own commands.
 */
public class Phone {

    static final File ROOT = new File("target/phone/.microemulator/filesystem");
    static MP3Tools app;

    /**
     * MP3Tools on the root list, with empty folders a/mobile/audio and c/mobile/audio.
     */
    static MP3Tools start() {
        clear(ROOT);
        new File(ROOT, "a/mobile/audio").mkdirs();
        new File(ROOT, "c/mobile/audio").mkdirs();
        if (app == null) {
            System.setProperty("user.home", new File("target/phone").getAbsolutePath());
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "MP3Tools"});
            app = (MP3Tools) MIDletBridge.getCurrentMIDlet();
        }
        app.currentPath = "";
        app.refreshList();
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        return app;
    }

    /**
     * A new MP3Tools, as after a restart of the phone: settings come from RMS again.
     */
    static MP3Tools restart() throws Exception {
        app = new MP3Tools();
        app.startApp();
        until(() -> current() == MP3Tools.fileList);
        return app;
    }

    private static void clear(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            clear(files[i]);
            files[i].delete();
        }
    }

    static File file(String path) {
        return new File(ROOT, path);
    }

    static File write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file(path));
        out.write(data);
        out.close();
        return file(path);
    }

    /**
     * n MPEG 1 Layer III frames at 48 kHz, 24 ms each: 128 kbps stereo (384 bytes) or 64 kbps
     * mono (192 bytes). The last byte of each frame is its index.
     */
    static byte[] frames(int n, boolean mono) {
        int length = mono ? 192 : 384;
        byte[] b = new byte[n * length];
        for (int i = 0; i < n; ++i) {
            b[i * length] = (byte) 0xff;
            b[i * length + 1] = (byte) 0xfb;
            b[i * length + 2] = (byte) (mono ? 0x54 : 0x94);
            b[i * length + 3] = (byte) (mono ? 0xc0 : 0);
            b[i * length + length - 1] = (byte) i;
        }
        return b;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * An ID3v2 tag of the version with these frame bodies under their four-letter ids.
     */
    static byte[] id3v2(int version, Object... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] body = (byte[]) frames[i + 1];
            out.write(((String) frames[i]).getBytes(), 0, 4);
            out.write(new byte[] {0, 0, (byte) (body.length >> 7), (byte) (body.length & 0x7f), 0, 0}, 0, 6);
            out.write(body, 0, body.length);
        }
        int n = out.size();
        return join(new byte[] {'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7f)}, out.toByteArray());
    }

    /**
     * An ID3v1 tag with title, artist and album in ISO-8859-1.
     */
    static byte[] id3v1(String title, String artist, String album) {
        byte[] tag = new byte[128];
        String[] texts = {"TAG", title, artist, album};
        for (int i = 0; i < texts.length; ++i) {
            byte[] text = texts[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, tag, i == 0 ? 0 : 3 + 30 * (i - 1), text.length);
        }
        return tag;
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(file(path).toPath());
    }

    static String[] entries() {
        String[] names = new String[MP3Tools.fileList.size()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = MP3Tools.fileList.getString(i);
        }
        return names;
    }

    /**
     * Picks entry index of the list with this title, once shown, and runs its command ok.
     */
    static void choose(String title, int index, String ok) throws Exception {
        until(() -> current() instanceof List && title.equals(current().getTitle()));
        ((List) current()).setSelectedIndex(index, true);
        command(ok);
    }

    static Displayable current() {
        return MP3Tools.display.getCurrent();
    }

    /**
     * Waits up to 10 seconds for the condition; screens change on the emulator's event thread.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; shown: " + (current() == null ? null : current().getTitle()));
        }
    }

    /**
     * Runs the command with this label once a screen that has it is shown.
     */
    static void command(String label) throws Exception {
        Command[] found = new Command[1];
        Displayable[] screen = new Displayable[1];
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        until(() -> {
            screen[0] = current();
            try {
                for (Object c : (java.util.Vector) commands.invoke(screen[0])) {
                    if (((Command) c).getLabel().equals(label)) {
                        found[0] = (Command) c;
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        });
        app.commandAction(found[0], screen[0]);
    }

    /**
     * Marks the entry of the file list as selected.
     */
    static void mark(String entry) {
        int i = Arrays.asList(entries()).indexOf(entry);
        if (i < 0) {
            throw new AssertionError("no " + entry + " in " + MP3Tools.fileList.getTitle());
        }
        MP3Tools.fileList.setSelectedIndex(i, true);
    }

    /**
     * Selects the entry of the file list, as the select key does.
     */
    static void select(String entry) {
        mark(entry);
        app.commandAction(List.SELECT_COMMAND, MP3Tools.fileList);
    }

    /**
     * Opens the folders of path, e.g. "/a/music/", from the root list.
     */
    static void open(String path) {
        String[] folders = path.substring(1).split("/");
        select("/" + folders[0] + "/");
        for (int i = 1; i < folders.length; ++i) {
            select(folders[i] + "/");
        }
    }
}
