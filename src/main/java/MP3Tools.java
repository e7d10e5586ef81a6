/*
 * A MIDlet that lets the user browse the phone's file system for MP3 files and act on them:
 * cutting, ID3 tag editing, moving, renaming, deleting and joining, plus a settings screen.
 * refreshList builds fileList from currentPath. commandAction is the one listener for every
 * screen; it dispatches on the identity of each Command object and treats the selected fileList
 * entry as the target file. Settings and a bookmark path persist in a record store: startApp reads
 * records 1 to 4, and saveBookmark rewrites them in the same order. The static members display,
 * fileList, alert, progressScreen, mp3Icon and codec can be reached without an instance, and
 * updateList edits fileList in place.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MP3Tools extends MIDlet implements CommandListener {

    public static Display display;
    /**
     * Holds the screen that was showing when pauseApp ran. It stays null until the first pause, so
     * startApp uses it to tell a first start from a resume.
     */
    private Displayable pausedScreen;

    /**
     * refreshList replaces this with a new List on every call, so any older reference to it goes
     * stale. Entries are names relative to currentPath, and a trailing slash marks a folder.
     */
    public static List fileList;
    private List fileOptionsList;

    /**
     * Created once, so the join list survives folder changes and refreshList.
     */
    private List joinList = new List("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c", List.IMPLICIT);
    private List mainMenuList;
    private TextBox searchBox;
    private Form form;
    public static Alert alert;

    private TextBox renameBox;

    private ChoiceGroup vbrChoice;

    private CutPreview cutPreview;
    private VbrCutter vbrCutter;
    private CbrCutter cbrCutter;
    private Id3Tag tagEditor;
    private Mp3Writer writer;
    public static ProgressScreen progressScreen;
    /**
     * Several commands share the same label text but are separate objects. commandAction tells
     * them apart only by reference, so sharing one object between screens would make them run the
     * same branch.
     */
    private Command exitCommand = new Command("Thoa\u0301t", Command.SCREEN, 2);
    private Command mainMenuCommand = new Command("Danh m\u1ee5c chi\u0301nh", Command.SCREEN, 2);
    private Command menuOkCommand = new Command("Ok", Command.SCREEN, 2);
    private Command searchOkCommand = new Command("Ok", Command.SCREEN, 2);
    private Command folderBackCommand = new Command("Quay la\u0323i", Command.BACK, 1);
    private Command returnCommand = new Command("Quay la\u0323i", Command.BACK, 1);
    private Command previewCancelCommand = new Command("Quay la\u0323i", Command.BACK, 1);
    private Command cutCommand = new Command("C\u0103\u0301t Mp3", Command.SCREEN, 2);
    private Command cutConfirmCommand = new Command("C\u0103\u0301t Mp3", Command.SCREEN, 2);
    private Command doCutCommand = new Command("Cut", Command.SCREEN, 2);
    private Command vbrCancelCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
    private Command cbrCancelCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
    private Command fileOptionsCommand = new Command("Tu\u0300y cho\u0323n file", Command.SCREEN, 2);
    private Command fileOptionsOkCommand = new Command("Ok", Command.SCREEN, 2);
    private Command renameOkCommand = new Command("Ok", Command.SCREEN, 2);
    private Command deleteConfirmCommand = new Command("Xo\u0301a", Command.SCREEN, 2);
    private Command deleteCancelCommand = new Command("Hu\u0309y", Command.SCREEN, 2);
    private Command editTagCommand = new Command("S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t", Command.SCREEN, 2);
    private Command tagOkCommand = new Command("Ok", Command.SCREEN, 2);
    private Command deleteId3v1Command = new Command("Delete ID3v1 tag", Command.SCREEN, 2);
    private Command deleteId3v2Command = new Command("Delete ID3v2 tag", Command.SCREEN, 2);
    private Command id3v1ToId3v2Command = new Command("ID3v1 -> ID3v2", Command.SCREEN, 2);
    private Command id3v2ToId3v1Command = new Command("ID3v2 -> ID3v1", Command.SCREEN, 2);
    private Command tagCancelCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
    private Command settingsCommand = new Command("Ca\u0300i \u0111\u0103\u0323t", Command.SCREEN, 2);
    private Command settingsOkCommand = new Command("Ok", Command.SCREEN, 2);
    private Command detailsCommand = new Command("Chi Ti\u00ea\u0301t", Command.SCREEN, 2);
    private Command joinListCommand = new Command("Danh sa\u0301ch n\u00f4\u0301i nha\u0323c", Command.SCREEN, 2);
    private Command addToJoinListCommand = new Command("Th\u00eam va\u0300o danh sa\u0301ch n\u00f4\u0301i", Command.SCREEN, 2);
    private Command removeFromJoinListCommand = new Command("Xo\u0301a kho\u0309i danh sa\u0301ch", Command.SCREEN, 2);
    private Command clearJoinListCommand = new Command("Xo\u0301a danh sa\u0301ch", Command.SCREEN, 2);
    private Command joinCommand = new Command("N\u00f4\u0301i", Command.SCREEN, 2);
    private Command joinCancelCommand = new Command("Quay la\u0323i", Command.SCREEN, 1);
    public static Image mp3Icon;
    private Image audioTmpIcon;
    private Image diskIcon;
    private Image folderIcon;
    /**
     * Runs parallel to fileNames, one icon per entry. Entries that are neither folders nor .mp3 or
     * .mp3x files keep a null icon.
     */
    public Image[] listIcons = null;
    private TextField bitrateField, cutStartField, cutEndField, artistField, albumField, titleField;
    private TextField id3v2ArtistField, id3v2TitleField, id3v2AlbumField, pieceSizeField;
    private ChoiceGroup profileChoice, codeReadChoice, codeWriteChoice;
    /**
     * startApp and saveBookmark each reopen the store and close it again; it is not kept open
     * between calls.
     */
    public RecordStore recordStore = null;
    /**
     * Holds the names used to build fileList: drive roots when currentPath is empty, otherwise the
     * contents of the current folder.
     */
    public String[] fileNames;
    /**
     * The folder being browsed, ending with a slash, or empty for the root list of drives. Full
     * file paths are built by concatenating this with an entry name.
     */
    public String currentPath = "";
    public String bookmarkPath = "";
    /**
     * Chunk size passed to the cutters, copy, the tag save and the joiner. pieceSizeText holds the
     * same number as the text stored in record 1.
     */
    public int pieceSize = 200000;
    public String pieceSizeText = "000200000";
    /**
     * A one-byte array so it can be passed directly to RecordStore as record 2. Its value is the
     * selected index of profileChoice, 0 to 3.
     */
    public byte[] profile = new byte[1];
    /**
     * Stored as record 3. Index 0 is the codeReadChoice selection and index 1 the codeWriteChoice
     * selection, each 0 or 1.
     */
    public static byte[] codec = new byte[2];

    /** The default constructor of MIDlet class. */
    public MP3Tools() {

        // Both codec settings start at 1; startApp overwrites them if record 3 exists.
        codec[0] = 1;
        codec[1] = 1;

        /**
         * Load all Icon
         */
        currentPath = "";

        // Each icon load fails independently, and a missing resource leaves that icon null. List
        // accepts null images, so the entry simply shows without an icon.
        try {
            mp3Icon = Image.createImage("/fbrowser/audio.png");
        } catch (IOException e) {
            mp3Icon = null;
        }
        try {
            audioTmpIcon = Image.createImage("/fbrowser/audiotmp.png");
        } catch (IOException e) {
            audioTmpIcon = null;
        }
        try {
            diskIcon = Image.createImage("/fbrowser/disk.png");
        } catch (IOException e) {
            diskIcon = null;
        }
        try {
            folderIcon = Image.createImage("/fbrowser/folder.png");
        } catch (IOException e) {
            folderIcon = null;
        }
        // joinList is never rebuilt, so its commands are attached once here. Its listener is set
        // when joinListCommand shows it.
        joinList.addCommand(returnCommand);
        joinList.addCommand(joinCommand);
        joinList.addCommand(removeFromJoinListCommand);
        joinList.addCommand(clearJoinListCommand);
        // searchBox is also built once and keeps its last query. Case 2 of menuOkCommand sets its
        // listener before showing it.
        searchBox = new TextBox("Ti\u0300m ki\u00ea\u0301m?...", "", 255, TextField.ANY);
        searchBox.addCommand(returnCommand);
        searchBox.addCommand(searchOkCommand);

        // Stored in a static field so the static showAlert can switch screens.
        display = Display.getDisplay(this);
    }

    public void pauseApp() {
        // Saving the current screen lets startApp return the user to the same place instead of
        // reloading settings and the root list.
        pausedScreen = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
        if (pausedScreen == null) {
            // load settings and bookmark from rms
            try {
                // The buffer is exactly 9 bytes because saveBookmark pads record 1 to 9 digits.
                // For example, "000200000" parses to 200000.
                byte[] pieceSizeBytes = new byte[9];
                recordStore = RecordStore.openRecordStore("mp3tools", false);
                recordStore.getRecord(1, pieceSizeBytes, 0);
                String text = new String(pieceSizeBytes);
                pieceSize = Integer.parseInt(text);
                pieceSizeText = text;
                System.out.println("piece = " + pieceSize);

                recordStore.getRecord(2, profile, 0);
                System.out.println("model = " + profile[0]);
                recordStore.getRecord(3, codec, 0);
                System.out.println("codR = " + codec[0] + "     codW = " + codec[1]);
                byte[] bookmarkBytes = new byte[255];
                recordStore.getRecord(4, bookmarkBytes, 0);
                // trim removes the trailing zero bytes left in the 255-byte buffer when the stored
                // path is shorter. For example, "/c/music/" followed by NULs becomes "/c/music/".
                bookmarkPath = new String(bookmarkBytes).trim();

                System.out.println("nameM = " + bookmarkPath);
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                System.out.println("" + ex);
            }
            // The loaded bookmark is not applied here. currentPath is still empty, so browsing
            // starts at the root list of drives.
            refreshList();
            display.setCurrent(fileList);
        } else {
            display.setCurrent(pausedScreen);
        }
    }

    /**
     * Changes fileList around the selected entry without re-reading the folder. Option 1 inserts s
     * just below the selection unless an entry with the same text already exists. Option 2 deletes
     * the selected entry and ignores s. Option 3 replaces the selected entry's text with s. Any
     * other option does nothing, and inserted or renamed entries get mp3Icon.
     */
    public static void updateList(String s, int option) {
        switch (option) {
            case 1://insert

                boolean exists = false;
                // The scan does not stop at the first match, because it only needs to know whether
                // any entry has the same text.
                for (int i = 0; i < fileList.size(); ++i) {//check if it is existed already
                    if (fileList.getString(i).equals(s)) {
                        exists = true;
                    }
                }
                if (exists == false) {
                    fileList.insert(fileList.getSelectedIndex() + 1, s, mp3Icon);
                }

                break;
            case 2://fileList.delete()
                fileList.delete(fileList.getSelectedIndex());
                break;
            case 3://rename
                fileList.set(fileList.getSelectedIndex(), s, mp3Icon);
                break;
        }
    }

    /**
     * Rebuilds fileNames, listIcons and fileList from currentPath, then attaches commands and this
     * listener. It does not show the list, so every caller follows it with
     * display.setCurrent(fileList).
     */
    public final void refreshList() {
        FileTool fileOps = new FileTool(currentPath);
        String title = currentPath;
        // An empty path means the top level: drive roots from FileTool.rootNames, all shown with
        // the disk icon.
        if (currentPath.equals("")) {
            title = "MP3 Tools";
            fileNames = FileTool.rootNames();
            listIcons = new Image[fileNames.length];
            for (int i = 0; i < fileNames.length; ++i) {
                listIcons[i] = diskIcon; // Disk Icon
            }
        } else {
            fileNames = fileOps.list();
            //Set Icon For File
            listIcons = new Image[fileNames.length];
            for (int i = 0; i < fileNames.length; ++i) {
                // A trailing slash marks a folder. It is checked first, so a folder is never given
                // a file icon.
                if (fileNames[i].endsWith("/")) {
                    listIcons[i] = folderIcon; // Folder Icon
                } else if (fileNames[i].length() > 4) {
                    if (fileNames[i].toLowerCase().endsWith(".mp3")) {
                        listIcons[i] = mp3Icon;
                    }
                    if (fileNames[i].toLowerCase().endsWith(".mp3x")) {
                        listIcons[i] = audioTmpIcon;
                    }
                }
            }
        }
        //Create List With Icon
        fileList = new List(title, List.IMPLICIT, fileNames, listIcons);

        // At the root only navigation commands apply. Inside a folder the file-level commands are
        // added, since they act on currentPath plus the selected name.
        if (currentPath.equals("")) {
            fileList.addCommand(exitCommand);
            fileList.addCommand(mainMenuCommand);
        } else {
            fileList.addCommand(folderBackCommand);
            fileList.addCommand(mainMenuCommand);
            fileList.addCommand(fileOptionsCommand);
            fileList.addCommand(cutCommand);
            fileList.addCommand(editTagCommand);
            fileList.addCommand(addToJoinListCommand);
            fileList.addCommand(joinListCommand);
        }
        fileList.addCommand(detailsCommand);
        fileList.addCommand(settingsCommand);
        fileList.addCommand(exitCommand);
        fileList.setCommandListener(this);
    }

    public static void showAlert(String title, String text, AlertType type, Displayable nextDisplayable) {
        // A new Alert replaces the static one each time. It uses the default timeout and then
        // shows nextDisplayable.
        alert = new Alert(title, text, null, type);
        display.setCurrent(alert, nextDisplayable);
    }

    /**
     * A file with no MPEG header to cut is refused with an alert. cutPreview is
     * null when this form is opened via cutCommand without a preview, and the TextField
     * constructors throw if the text exceeds the max size. The catch blocks fall back to "0" in
     * both cases.
     */
    public final void showCutForm() {
        form = new Form("Mp3 Cutter By AuthorX");
        // Any parse exception is ignored here; the bitrate check below decides whether the file is
        // accepted.
        Mp3Header mp3Header = new Mp3Header();
        try {
            mp3Header.parse(currentPath + fileList.getString(fileList.getSelectedIndex()));
        } catch (Exception ex) {
        }
        if (mp3Header.bitrate == 0) {
            showAlert("L\u00f4\u0303i", "Kh\u00f4ng pha\u0309i file MP3", AlertType.ERROR, fileList);
            return;
        }
        // The VBR box starts selected, so doCutCommand takes the time-based path unless the user
        // clears it.
        vbrChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        vbrChoice.append("VBR support", null);
        vbrChoice.setSelectedIndex(0, true);
        try {
            // Max size 3 allows bitrates up to 999; a larger value falls back to "0".
            bitrateField = new TextField("Bitrate (Not Editable)", Integer.toString(mp3Header.bitrate), 3, TextField.NUMERIC);
        } catch (Exception ex) {
            bitrateField = new TextField("Bitrate (Not Editable)", "0", 3, TextField.NUMERIC);
        }

        try {
            cutStartField = new TextField("Th\u01a1\u0300i Gian B\u0103\u0301t \u0111\u00e2\u0300u (MiliSeconds)", "" + cutPreview.startMs, 10, TextField.NUMERIC);
        } catch (Exception ex) {
            cutStartField = new TextField("Th\u01a1\u0300i Gian B\u0103\u0301t \u0111\u00e2\u0300u (MiliSeconds)", "0", 10, TextField.NUMERIC);
        }
        try {
            cutEndField = new TextField("Th\u01a1\u0300i Gian K\u00ea\u0301t Thu\u0301c  (MiliSeconds)", "" + cutPreview.endMs, 10, TextField.NUMERIC);
        } catch (Exception ex) {
            cutEndField = new TextField("Th\u01a1\u0300i Gian K\u00ea\u0301t Thu\u0301c  (MiliSeconds)", "0", 10, TextField.NUMERIC);
        }
        form.append(vbrChoice);
        form.append(bitrateField);
        form.append(cutStartField);
        form.append(cutEndField);
        form.addCommand(returnCommand);
        form.addCommand(doCutCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        // Requests a collection after building the form, since the parsed header and old screens
        // are no longer needed.
        System.gc();

    }

    /**
     * Rewrites the whole settings store. It deletes the store so that, in the freshly created one,
     * the four records get IDs 1 to 4 in add order, which is what startApp reads. Errors are
     * printed, and the confirmation alert shows only when all four records were added and the
     * store closed.
     */
    public final void saveBookmark() {
        // Pads to exactly 9 characters so record 1 fills startApp's 9-byte buffer with digits
        // only. For example, "50000" becomes "000050000".
        while (pieceSizeText.length() < 9) {
            pieceSizeText = "0" + pieceSizeText;
        }
        byte[] pieceSizeBytes = pieceSizeText.getBytes();
        System.out.println("model " + profile[0]);
        System.out.println("codR = " + codec[0] + "     codW = " + codec[1]);
        byte[] bookmarkBytes = bookmarkPath.getBytes();
        try {
            // A failed delete, for example when no store exists yet, is ignored; the store is then
            // created below.
            RecordStore.deleteRecordStore("mp3tools");
        } catch (Exception ex) {
            System.out.println("" + ex);
        }
        try {
            recordStore = RecordStore.openRecordStore("mp3tools", true);
        } catch (Exception ex) {
            System.out.println("" + ex);
        }
        try {
            recordStore.addRecord(pieceSizeBytes, 0, pieceSizeBytes.length);
            recordStore.addRecord(profile, 0, profile.length);
            recordStore.addRecord(codec, 0, codec.length);
            recordStore.addRecord(bookmarkBytes, 0, bookmarkBytes.length);
            recordStore.closeRecordStore();
            showAlert("Bookmark", "\u0110a\u0303 l\u01b0u !!!", AlertType.INFO, fileList);
        } catch (Exception ex) {
            System.out.println("" + ex);
        }
    }

    /**
     * The single listener for every screen. It is a chain of independent if blocks comparing
     * commands by reference, and because each Command object is distinct, at most one block
     * handles a given command.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }

        /**
         * Main Menu of MP3 Tools !
         */
        if (command == mainMenuCommand) {
            // The main menu is rebuilt each time. Item positions 0 to 4 are the cases switched on
            // under menuOkCommand.
            mainMenuList = new List("Danh m\u1ee5c chi\u0301nh", List.IMPLICIT);

            mainMenuList.append("B\u0103\u0301t \u0111\u00e2\u0300u cu\u0309a danh sa\u0301ch", null);//0
            mainMenuList.append("Cu\u00f4\u0301i danh sa\u0301ch", null);//1
            mainMenuList.append("Ti\u0300m ki\u00ea\u0301m", null);//2
            mainMenuList.append("Go to bookmark", null);//3
            mainMenuList.append("Ta\u0323o Bookmark", null);//4
            mainMenuList.addCommand(returnCommand);
            mainMenuList.addCommand(menuOkCommand);
            // Making menuOkCommand the select command means choosing an item fires it rather than
            // List.SELECT_COMMAND.
            mainMenuList.setSelectCommand(menuOkCommand);
            mainMenuList.setCommandListener(this);
            display.setCurrent(mainMenuList);
        }

        if (command == menuOkCommand) {
            switch (mainMenuList.getSelectedIndex()) {
                case 0:
                    fileList.setSelectedIndex(0, true);
                    display.setCurrent(fileList);
                    break;
                case 1:
                    // Jumps to the last entry in the current list.
                    fileList.setSelectedIndex(fileList.size() - 1, true);
                    display.setCurrent(fileList);
                    break;
                case 2:
                    searchBox.setCommandListener(this);
                    display.setCurrent(searchBox);
                    break;
                case 3:
                    // An empty bookmark leads back to the root list of drives.
                    currentPath = bookmarkPath;
                    refreshList();
                    display.setCurrent(fileList);
                    break;
                case 4:
                    bookmarkPath = currentPath;
                    saveBookmark();
                    break;
            }
        }
        if (command == searchOkCommand) {
            // Case-sensitive prefix search that selects the first entry starting with the query.
            // For example, "Ab" matches "About.mp3" because its first 2 characters equal "Ab". A
            // query longer than a name is compared with the whole name, so it matches only
            // identical text. An empty query matches entry 0, and with no match the search box
            // stays on screen.
            for (int i = 0; i < fileList.size(); ++i) {
                int length = 0;
                if (searchBox.getString().length() > fileList.getString(i).length()) {
                    length = fileList.getString(i).length();
                } else {
                    length = searchBox.getString().length();
                }
                if (fileList.getString(i).substring(0, length).equals(searchBox.getString())) {
                    fileList.setSelectedIndex(i, true);
                    display.setCurrent(fileList);
                    break;
                }
            }
        }

        /**
         * Select File
         */
        if (command == List.SELECT_COMMAND && displayable == fileList) {
            if (fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                // Entering a folder appends its name, slash included. For example, "/c/" +
                // "music/" gives "/c/music/".
                currentPath = currentPath + fileList.getString(fileList.getSelectedIndex());
                System.out.println("OK: nameT = " + currentPath);
                refreshList();
                display.setCurrent(fileList);
            } else {
                try {
                    // Any other entry opens a preview. A failure while opening is ignored, and the
                    // file list stays on screen.
                    cutPreview = new CutPreview(profile[0], fileList.getString(fileList.getSelectedIndex()));
                    cutPreview.open(currentPath + fileList.getString(fileList.getSelectedIndex()));
                    cutPreview.addCommand(previewCancelCommand);
                    cutPreview.addCommand(cutConfirmCommand);
                    cutPreview.setCommandListener(this);
                    display.setCurrent(cutPreview);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Back Folder
         */
        if (command == folderBackCommand) {
            // Counts every slash in currentPath. A path with exactly 2 slashes, such as "/c/", is
            // a drive root, so going back shows the root list.
            int slashes = 0;
            for (int i = 1; i <= currentPath.length(); ++i) {
                String ch = currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1);
                if (ch.equals("/")) {
                    ++slashes;
                }
            }// exactly 2 slashes: at a root, go back to the root list
            if (slashes == 2) {
                currentPath = "";
            } else {
                // Scans backward starting from the second-to-last character, skipping the trailing
                // slash, and cuts just after the previous slash. For example, "/c/music/rock/"
                // becomes "/c/music/".
                for (int i = 2; i < currentPath.length(); ++i) {
                    String ch = currentPath.substring(currentPath.length() - i, currentPath.length() - i + 1);
                    if (ch.equals("/")) {
                        currentPath = currentPath.substring(0, currentPath.length() - i + 1);
                        break;
                    }
                }
            }
            System.out.println("BACK: nameT = " + currentPath);
            refreshList();
            display.setCurrent(fileList);
        }
        if (command == returnCommand) {
            // Many screens share this command, and it always returns to the file list.
            display.setCurrent(fileList);
        }

        /**
         * Preview MP3 When Cut With cutPreview
         */
        if (command == previewCancelCommand) {
            display.setCurrent(fileList);
            cutPreview.close();
            // Clearing the preview means a later cutCommand builds the cut form with the "0"
            // fallbacks.
            cutPreview = null;
            System.gc();
        }
        // showCutForm reads startMs and endMs from cutPreview, so it runs after apply. The
        // reference is not cleared here.
        if (command == cutConfirmCommand) {
            cutPreview.apply();
            showCutForm();
            cutPreview.close();
        }

        /**
         * Show CutForm
         */
        if (command == cutCommand) {
            showCutForm();
        }

        /**
         * Do Cut !
         */
        if (command == doCutCommand) {
            // Folders are skipped, and the cut only runs on a file entry.
            if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                String inputPath, outputPath;
                inputPath = currentPath + fileList.getString(fileList.getSelectedIndex());
                // Drops the last 4 characters and appends a suffix, so "song.mp3" becomes
                // "song_cut.mp3" in the same folder.
                outputPath = fileList.getString(fileList.getSelectedIndex()).substring(0, fileList.getString(fileList.getSelectedIndex()).length() - 4);
                outputPath = outputPath + "_cut.mp3";
                int bitrate = Integer.parseInt(bitrateField.getString());
                int startMs, endMs, startByte = 0, endByte = 0, maxBytes = 0;
                // VBR cutting works in milliseconds, and the progress screen's total is the end
                // time.
                if (vbrChoice.isSelected(0)) {
                    startMs = Integer.parseInt(cutStartField.getString());
                    endMs = Integer.parseInt(cutEndField.getString());
                    progressScreen = new ProgressScreen(endMs);

                    vbrCutter = new VbrCutter();

                    progressScreen.addCommand(vbrCancelCommand);
                    progressScreen.setCommandListener(this);
                    display.setCurrent(progressScreen);

                    vbrCutter.cut(inputPath, startMs, endMs, pieceSize);
                    vbrCutter.outputPath = outputPath;
                } else {
                    // Converts milliseconds to a byte offset using the bitrate in kbps.
                    // (1000*ms)/8000 truncates to ms/8 and is then multiplied by bitrate. For
                    // example, 10000 ms at 128 kbps gives 1250*128 = 160000 bytes. The product
                    // 1000*ms stays within int only for ms up to 2147483.
                    startByte = 1000 * Integer.parseInt(cutStartField.getString()) / 8000 * bitrate;
                    endByte = 1000 * Integer.parseInt(cutEndField.getString()) / 8000 * bitrate;
                    // The cut length in bytes, which also serves as the progress screen's total.
                    maxBytes = endByte - startByte;
                    progressScreen = new ProgressScreen(maxBytes);

                    cbrCutter = new CbrCutter();

                    progressScreen.addCommand(cbrCancelCommand);
                    progressScreen.setCommandListener(this);
                    display.setCurrent(progressScreen);

                    cbrCutter.cut(inputPath, startByte, maxBytes, pieceSize, profile[0]);
                    cbrCutter.outputPath = outputPath;
                }
                System.gc();
            }
        }
        // Each cut mode has its own cancel command, so only the cutter that was started gets
        // stopped.
        if (command == vbrCancelCommand) {
            vbrCutter.stop();
            vbrCutter = null;
            display.setCurrent(fileList);
        }
        if (command == cbrCancelCommand) {
            cbrCutter.stop();
            cbrCutter = null;
            display.setCurrent(fileList);
        }

        /**
         * FileOption
         */
        if (command == fileOptionsCommand) {
            // The order of these options matches the cases under fileOptionsOkCommand.
            String[] options = {
                "Xo\u0301a", "\u0110\u00f4\u0309i t\u00ean", "Thu\u00f4\u0323c ti\u0301nh", "Move to /a/mobile/audio/", "Move to /c/mobile/audio/", "Delete \"MyToneDB.db\" and \"TempToneDB.db\""
            };
            fileOptionsList = new List("Tu\u0300y cho\u0323n file", List.IMPLICIT, options, null);
            fileOptionsList.addCommand(returnCommand);
            fileOptionsList.addCommand(fileOptionsOkCommand);
            fileOptionsList.setSelectCommand(fileOptionsOkCommand);
            fileOptionsList.setCommandListener(this);
            display.setCurrent(fileOptionsList);
        }
        if (command == fileOptionsOkCommand) {
            // ft is built for the selected entry before the switch. Cases 2 to 4 use it, and case
            // 5 ignores the selection.
            FileTool ft = new FileTool(currentPath + fileList.getString(fileList.getSelectedIndex()));
            switch (fileOptionsList.getSelectedIndex()) {
                case 0://delete file

                    // Only asks for confirmation; deleteConfirmCommand does the actual deletion.
                    alert = new Alert("Ba\u0323n co\u0301 ch\u0103\u0301c ch\u0103\u0301n ?", "Xo\u0301a" + currentPath + fileList.getString(fileList.getSelectedIndex()) + "?", null, AlertType.WARNING);
                    alert.addCommand(deleteConfirmCommand);
                    alert.addCommand(deleteCancelCommand);
                    alert.setCommandListener(this);
                    display.setCurrent(alert, fileList);

                    break;
                case 1://rename file
                    // Folders are not renamed; the file list is shown again instead.
                    if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                        renameBox = new TextBox("\u0110\u00f4\u0309i ti\u00eau \u0111\u00ea\u0300 ?", fileList.getString(fileList.getSelectedIndex()), 255, TextField.ANY);
                        renameBox.addCommand(returnCommand);
                        renameBox.addCommand(renameOkCommand);
                        renameBox.setCommandListener(this);
                        display.setCurrent(renameBox);
                    } else {
                        fileList.setCommandListener(this);
                        display.setCurrent(fileList);
                    }
                    break;
                case 2://file info
                    Mp3Header mp3Header = new Mp3Header();
                    mp3Header.parse(currentPath + fileList.getString(fileList.getSelectedIndex()));
                    form = new Form("Thu\u00f4\u0323c ti\u0301nh");
                    StringItem bitrate = new StringItem("Bitrate         :  ", mp3Header.bitrate + " kbps");
                    StringItem mpegType = new StringItem("MPEG type :  ", mp3Header.mpegType());
                    StringItem mpegStyle = new StringItem("MPEG style :  ", mp3Header.mpegStyle());
                    StringItem channel = new StringItem("Channel      :  ", mp3Header.channel());
                    // Integer division by 1024 rounds down. For example, 5000000 bytes shows as
                    // 4882 kb.
                    StringItem size = new StringItem("Ki\u0301ch c\u01a1\u0303 :", ft.size() / 1024 + " kb");
                    form.append(bitrate);
                    form.append(mpegType);
                    form.append(mpegStyle);
                    form.append(channel);
                    form.append(size);
                    form.addCommand(returnCommand);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                    break;
                case 3://move to db a
                    if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                        // A move is a copy followed by deleting the source. If copy returns false,
                        // the source stays and an alert is shown.
                        if (ft.copy("/a/mobile/audio/" + fileList.getString(fileList.getSelectedIndex()), pieceSize)) {
                            ft.delete();
                            updateList("", 2);
                        } else {
                            showAlert("\"unk string 43\"", "\"unk string 79\" ? /a/mobile/audio/", AlertType.INFO, fileList);
                        }
                    } else {
                        fileList.setCommandListener(this);
                        display.setCurrent(fileList);
                    }
                    break;
                case 4://move to db c
                    if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                        if (ft.copy("/c/mobile/audio/" + fileList.getString(fileList.getSelectedIndex()), pieceSize)) {
                            ft.delete();
                            updateList("", 2);
                        } else {
                            showAlert("\"unk string 43\"", "\"unk string 80\" ? /c/mobile/audio/", AlertType.INFO, fileList);
                        }
                    } else {
                        fileList.setCommandListener(this);
                        display.setCurrent(fileList);
                    }
                    break;
                case 5://delete 2 file db
                    // These two fixed paths are deleted whatever entry is selected.
                    FileTool db = new FileTool("/a/mobile/audio/MyToneDB.db");
                    db.delete();
                    db = new FileTool("/a/mobile/audio/TempToneDB.db");
                    db.delete();
                    fileList.setCommandListener(this);
                    display.setCurrent(fileList);
                    break;
            }
        }
        if (command == deleteConfirmCommand) {
            FileTool ft = new FileTool(currentPath + fileList.getString(fileList.getSelectedIndex()));
            // On success the entry is removed from the list in place, without re-reading the
            // folder.
            if (ft.delete() == true) {
                updateList("", 2);
                display.setCurrent(fileList);
            } else {
                showAlert("\"unk string 43\"", "\"unk string 81\"!", AlertType.INFO, fileList);
            }
        }
        if (command == deleteCancelCommand) {
            display.setCurrent(fileList);
        }

        if (command == renameOkCommand) {
            FileTool ft = new FileTool(currentPath + fileList.getString(fileList.getSelectedIndex()));
            // The new name is taken as relative to the current folder. On success, only the
            // selected entry's text changes.
            if (ft.rename(currentPath + renameBox.getString()) == true) {
                updateList(renameBox.getString(), 3);
                display.setCurrent(fileList);
            } else {
                showAlert("\"unk string 43\"", "\"unk string 78\"", AlertType.INFO, fileList);
            }
        }

        /**
         * Edit ID3 Tag
         */
        if (command == editTagCommand) {
            if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                // ID3v1 fields are capped at 30 characters, the width of an ID3v1 text field. A
                // longer value makes the TextField constructor throw, and the catch leaves the
                // field empty.
                Id3Tag tagInfo = new Id3Tag();
                form = new Form("S\u01b0\u0309a th\u00f4ng tin ba\u0300i ha\u0301t");
                tagInfo.read(currentPath + fileList.getString(fileList.getSelectedIndex()));
                try {
                    artistField = new TextField("Artist", tagInfo.artist, 30, TextField.ANY);
                } catch (Exception ex) {
                    artistField = new TextField("Artist", "", 30, TextField.ANY);
                }
                try {
                    titleField = new TextField("Ba\u0300i ha\u0301t", tagInfo.title, 30, TextField.ANY);
                } catch (Exception ex) {
                    titleField = new TextField("Ba\u0300i ha\u0301t", "", 30, TextField.ANY);
                }
                try {
                    albumField = new TextField("Album", tagInfo.album, 30, TextField.ANY);
                } catch (Exception ex) {
                    albumField = new TextField("Album", "", 30, TextField.ANY);
                }
                // ID3v2 values are read in a second pass into the same Id3Tag and get
                // 255-character fields.
                tagInfo.readId3v2(currentPath + fileList.getString(fileList.getSelectedIndex()));
                try {
                    id3v2ArtistField = new TextField("Artist", tagInfo.id3v2Artist, 255, TextField.ANY);
                } catch (Exception ex) {
                    id3v2ArtistField = new TextField("\"unk string 32\" 2", "", 255, TextField.ANY);
                }
                try {
                    id3v2TitleField = new TextField("Ba\u0300i ha\u0301t", tagInfo.id3v2Title, 255, TextField.ANY);
                } catch (Exception ex) {
                    id3v2TitleField = new TextField("Ba\u0300i ha\u0301t", "", 255, TextField.ANY);
                }
                try {
                    id3v2AlbumField = new TextField("Album", tagInfo.id3v2Album, 255, TextField.ANY);
                } catch (Exception ex) {
                    id3v2AlbumField = new TextField("Album", "", 255, TextField.ANY);
                }

                StringItem id3v1String = new StringItem("ID3v1", null);
                StringItem id3v2String = new StringItem("ID3v2", null);
                form.append(id3v1String);
                form.append(artistField);
                form.append(titleField);
                form.append(albumField);
                form.append(id3v2String);
                form.append(id3v2ArtistField);
                form.append(id3v2TitleField);
                form.append(id3v2AlbumField);
                form.addCommand(returnCommand);
                form.addCommand(tagOkCommand);
                form.addCommand(deleteId3v1Command);
                form.addCommand(deleteId3v2Command);
                form.addCommand(id3v1ToId3v2Command);
                form.addCommand(id3v2ToId3v1Command);
                form.setCommandListener(this);
                display.setCurrent(form);
            }
        }
        // Stops the save started by tagOkCommand.
        if (command == tagCancelCommand) {
            tagEditor.stop();
            tagEditor = null;
            display.setCurrent(fileList);
        }

        if (command == tagOkCommand) {
            // Builds a fresh Id3Tag from the six fields of the tag form and saves it to the
            // selected file. The progress total is the file size in bytes, cast to int.
            tagEditor = new Id3Tag();
            tagEditor.artist = artistField.getString();
            tagEditor.title = titleField.getString();
            tagEditor.album = albumField.getString();
            tagEditor.id3v2Artist = id3v2ArtistField.getString();
            tagEditor.id3v2Title = id3v2TitleField.getString();
            tagEditor.id3v2Album = id3v2AlbumField.getString();
            FileTool ft = new FileTool(currentPath + fileList.getString(fileList.getSelectedIndex()));
            progressScreen = new ProgressScreen((int) ft.size());
            progressScreen.addCommand(tagCancelCommand);
            progressScreen.setCommandListener(this);
            display.setCurrent(progressScreen);

            tagEditor.save(currentPath + fileList.getString(fileList.getSelectedIndex()),pieceSize);

            System.gc();
        }

        // This command and the three below only change the form fields. Nothing is written to the
        // file until tagOkCommand.
        if (command == deleteId3v1Command) {
            artistField.setString("");
            titleField.setString("");
            albumField.setString("");
        }
        if (command == deleteId3v2Command) {
            id3v2ArtistField.setString("");
            id3v2TitleField.setString("");
            id3v2AlbumField.setString("");
        }
        if (command == id3v1ToId3v2Command) {
            id3v2ArtistField.setString(artistField.getString());
            id3v2TitleField.setString(titleField.getString());
            id3v2AlbumField.setString(albumField.getString());
        }
        if (command == id3v2ToId3v1Command) {
            artistField.setString(id3v2ArtistField.getString());
            titleField.setString(id3v2TitleField.getString());
            albumField.setString(id3v2AlbumField.getString());
        }

        /**
         * Setting of MP3 Tools !
         */
        if (command == settingsCommand) {
            form = new Form("Ca\u0300i \u0111\u0103\u0323t");
            // Maximum size 9 matches the 9-digit text kept in record 1. Any 9-digit number fits in
            // an int.
            pieceSizeField = new TextField("C\u0103\u0301t \u01a1\u0309 \u0111oa\u0323n (byte):", "" + pieceSize, 9, TextField.NUMERIC);
            String[] profileText = {"Motorola", "Samsung", "SonyEricsson & other", "Siemens"};
            profileChoice = new ChoiceGroup("Profile :", Choice.EXCLUSIVE, profileText, null);
            // The stored bytes are used directly as selection indices, so profile must stay 0 to 3
            // and each codec byte 0 or 1.
            profileChoice.setSelectedIndex(profile[0], true);

            String[] codeReadText = {"M\u0103\u0323c \u0111i\u0323nh (Utf0", "ascii to Utf"};
            codeReadChoice = new ChoiceGroup("T\u01b0\u0300 kho\u0301a ma\u0303 ho\u0301a \u0111o\u0323c", Choice.EXCLUSIVE, codeReadText, null);
            codeReadChoice.setSelectedIndex(codec[0], true);

            String[] codeWriteText = {"M\u0103\u0323c \u0111i\u0323nh (Utf0", "Utf to ascii"};
            codeWriteChoice = new ChoiceGroup("T\u01b0\u0300 kho\u0301a ma\u0303 ho\u0301a Tag", Choice.EXCLUSIVE, codeWriteText, null);
            codeWriteChoice.setSelectedIndex(codec[1], true);

            form.append(profileChoice);
            form.append(pieceSizeField);
            form.append(codeReadChoice);
            form.append(codeWriteChoice);
            form.addCommand(returnCommand);
            form.addCommand(settingsOkCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        if (command == settingsOkCommand) {
            // pieceSizeText keeps the field text as typed, and saveBookmark pads it. For example,
            // "50000" gives pieceSize 50000 and is stored as "000050000".
            pieceSize = Integer.parseInt(pieceSizeField.getString());
            pieceSizeText = pieceSizeField.getString();

            profile[0] = (byte) profileChoice.getSelectedIndex();

            codec[0] = (byte) codeReadChoice.getSelectedIndex();
            codec[1] = (byte) codeWriteChoice.getSelectedIndex();
            // This also rewrites the current bookmarkPath unchanged, because saveBookmark stores
            // all four records.
            saveBookmark();
        }

        /**
         * Details of Mp3Tools
         */
        if (command == detailsCommand) {
            // Requests a collection first so the free-heap figure reflects memory after
            // collection.
            System.gc();
            form = new Form("Chi Ti\u00ea\u0301t");
            StringItem version = new StringItem("MP3 Tools by AuthorX " + "Version 1.0 ", "\u0110c vi\u00ea\u0301t by AuthorX");
            StringItem credit = new StringItem("S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i: 0123456789(C\u00e2\u0301m nha\u0301y)", "Designed  : Nguyen Van A");
            StringItem totalMemory = new StringItem("T\u00f4\u0309ng s\u00f4\u0301 heap :", (Runtime.getRuntime().totalMemory() / 1024) + " kb");
            StringItem freeMemory = new StringItem("Heap co\u0301 s\u0103\u0303n", (Runtime.getRuntime().freeMemory() / 1024) + " kb");
            form.append(version);
            form.append(credit);
            form.append(totalMemory);
            form.append(freeMemory);
            form.addCommand(returnCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        /**
         * Join List
         */
        if (command == joinListCommand) {
            // joinList keeps its entries across folder changes. Only its listener needs setting
            // before it is shown.
            joinList.setCommandListener(this);
            display.setCurrent(joinList);
        }
        if (command == addToJoinListCommand) {
            if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                // Stores the full path, so files from different folders can be joined. The same
                // file can be added more than once.
                joinList.append(currentPath + fileList.getString(fileList.getSelectedIndex()), null);
            }
        }
        if (command == removeFromJoinListCommand) {
            joinList.delete(joinList.getSelectedIndex());
        }
        if (command == clearJoinListCommand) {
            joinList.deleteAll();
        }
        // Only stops the writer, which then shows the file list.
        if (command == joinCancelCommand) {
            writer.stop();
        }

        /**
         * Join
         */
        if (command == joinCommand) {
            // Join list entries are full paths collected in display order.
            String[] paths = new String[joinList.size()];
            // Copies the paths in list order, which sets the order in which files are joined.
            for (int i = 0; i < joinList.size(); ++i) {
                paths[i] = joinList.getString(i);
            }
            writer = new Mp3Writer();
            progressScreen = new ProgressScreen(1);
            progressScreen.addCommand(joinCancelCommand);
            progressScreen.setCommandListener(this);
            display.setCurrent(progressScreen);
            // The joined output goes to a fixed file name in the folder currently being browsed.
            writer.start(currentPath + "AuthorX.mp3", paths, pieceSize);
        }
    }
}
