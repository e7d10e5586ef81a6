/*
 * Each test starts the app with /a/music holding a folder sub and two one-byte MP3s, then drives
 * it through Phone's commands, menu choices and waits, and checks the screens and fields of
 * MP3Tools. The one-byte files are enough for listing and searching, since no test here reads
 * their audio. Restarts check what the app keeps between runs: the bookmark, the settings and the
 * piece size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, browsing, main menu, search, bookmark, settings, details, pause and exit.
 */
public class BrowseTest {

    /**
     * Command labels of the app's own language, which Phone.command and Phone.choose match by
     * text.
     */
    static final String BACK = "Quay la\u0323i";
    static final String MENU = "Danh m\u1ee5c chi\u0301nh";
    private MP3Tools app;

    @Before
    public void setUp() throws Exception {
        app = Phone.start();
        Phone.file("a/music/sub").mkdirs();
        Phone.write("a/music/Beta.mp3", new byte[1]);
        Phone.write("a/music/Alpha.mp3", new byte[1]);
    }

    @Test
    public void startShowsTheRootsWithDiskIcons() throws Exception {
        app = Phone.restart();
        assertEquals("MP3 Tools", MP3Tools.fileList.getTitle());
        String[] roots = Phone.entries();
        // Sorted because the order of the roots isn't fixed; both roots must share one disk icon.
        Arrays.sort(roots);
        assertArrayEquals(new String[] {"/a/", "/c/"}, roots);
        assertSame(app.listIcons[0], app.listIcons[1]);
    }

    @Test
    public void browseOpensFoldersAndGoesBackUpToTheRoots() throws Exception {
        Phone.open("/a/music/");
        assertEquals("/a/music/", MP3Tools.fileList.getTitle());
        String[] names = Phone.entries();
        // Indexes are looked up by name because the test doesn't assume the list's order; the MP3
        // gets the MP3 icon and the folder another.
        int sub = Arrays.asList(names).indexOf("sub/"), alpha = Arrays.asList(names).indexOf("Alpha.mp3");
        assertSame(MP3Tools.mp3Icon, app.listIcons[alpha]);
        assertNotSame(MP3Tools.mp3Icon, app.listIcons[sub]);
        Phone.command(BACK);
        assertEquals("/a/", MP3Tools.fileList.getTitle());
        Phone.command(BACK);
        assertEquals("MP3 Tools", MP3Tools.fileList.getTitle());
    }

    @Test
    public void mainMenuGoesToTheFirstAndLastEntry() throws Exception {
        Phone.open("/a/music/");
        Phone.command(MENU);
        // Menu choice 1 selects the last entry and choice 0 the first.
        Phone.choose(MENU, 1, "Ok");
        assertEquals(MP3Tools.fileList.size() - 1, MP3Tools.fileList.getSelectedIndex());
        Phone.command(MENU);
        Phone.choose(MENU, 0, "Ok");
        assertEquals(0, MP3Tools.fileList.getSelectedIndex());
    }

    @Test
    public void searchSelectsTheFirstMatchAndStaysWithoutOne() throws Exception {
        Phone.open("/a/music/");
        Phone.command(MENU);
        Phone.choose(MENU, 2, "Ok");
        Phone.until(() -> Phone.current() instanceof TextBox);
        TextBox search = (TextBox) Phone.current();
        // "Bet" is a prefix of Beta.mp3 only, so that entry is the first match.
        search.setString("Bet");
        Phone.command("Ok");
        assertEquals("Beta.mp3", MP3Tools.fileList.getString(MP3Tools.fileList.getSelectedIndex()));
        Phone.until(() -> Phone.current() == MP3Tools.fileList);
        Phone.command(MENU);
        Phone.choose(MENU, 2, "Ok");
        Phone.until(() -> Phone.current() == search);
        search.setString("Gamma");
        Phone.command("Ok");
        // With no match the app shows nothing new; the pause lets any screen change happen before
        // checking that the search box is still current.
        Thread.sleep(200);
        assertSame(search, Phone.current());
    }

    @Test
    public void bookmarkOpensTheSavedFolderAfterARestart() throws Exception {
        Phone.open("/a/music/");
        Phone.command(MENU);
        // Choice 4 saves the current folder as the bookmark and choice 3, after the restart, opens
        // it.
        Phone.choose(MENU, 4, "Ok");
        app = Phone.restart();
        Phone.command(MENU);
        Phone.choose(MENU, 3, "Ok");
        assertEquals("/a/music/", MP3Tools.fileList.getTitle());
    }

    @Test
    public void settingsAreSavedAndShownAfterARestart() throws Exception {
        Phone.command("Ca\u0300i \u0111\u0103\u0323t");
        Phone.until(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        ((TextField) form.get(1)).setString("4096");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        // The four form items are set to values unlike the ones shown at first, so the later
        // checks show they were saved.
        Phone.command("Ok");
        app = Phone.restart();
        // A bookmark made after the restart keeps the saved piece size.
        Phone.command(MENU);
        Phone.choose(MENU, 4, "Ok");
        app = Phone.restart();
        Phone.command("Ca\u0300i \u0111\u0103\u0323t");
        Phone.until(() -> Phone.current() instanceof Form);
        form = (Form) Phone.current();
        assertEquals(3, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals("4096", ((TextField) form.get(1)).getString());
        assertEquals(0, ((ChoiceGroup) form.get(2)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) form.get(3)).getSelectedIndex());
        // The saved piece size must also reach the running app, not only the form.
        assertEquals(4096, app.pieceSize);
    }

    @Test
    public void detailsShowTheVersionAndHeap() throws Exception {
        Phone.command("Chi Ti\u00ea\u0301t");
        Phone.until(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        // Item 0 carries the version in its label and item 2 the free heap in kb.
        assertTrue(((StringItem) form.get(0)).getLabel().contains("Version 1.0"));
        assertTrue(((StringItem) form.get(2)).getText().endsWith(" kb"));
    }

    @Test
    public void resumeShowsTheScreenShownBeforeThePause() throws Exception {
        Phone.command("Chi Ti\u00ea\u0301t");
        Phone.until(() -> Phone.current() instanceof Form);
        Displayable details = Phone.current();
        app.pauseApp();
        MP3Tools.display.setCurrent(MP3Tools.fileList);
        Phone.until(() -> Phone.current() == MP3Tools.fileList);
        // Details was current at the pause, so resuming must show it again even though the file
        // list was shown in between.
        app.startApp();
        Phone.until(() -> Phone.current() == details);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.command("Thoa\u0301t");
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != app);
        Phone.app = null;
    }
}
