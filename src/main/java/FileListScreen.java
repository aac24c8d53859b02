/*
 * Shows a file browser as an implicit LCDUI List that first lists the file system roots plus Torch
 * and Jump To Path entries, then, once a folder is opened, the entries of the folder held by
 * currentConnection. run detects the platform vendor and separator, loads settings and roots, and
 * shows them. commandAction then dispatches each menu command, moving between folders through
 * openPath and changeDirectory and refilling the list through listDirectory. Marking works through
 * icons: an entry showing pasteIcon counts as selected, while cutIcon or copyIcon marks entries
 * recorded in clipboardUrl, clipboardNames and clipboardCount. Copying, moving, multi-delete,
 * image viewing, text opening, path input and archiving are handed to worker objects started on
 * new threads, while a delete first passes through a confirmation Alert and callSerially.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * File Explorer List Screen
 *
 */

final public class FileListScreen
        extends List
        implements Runnable, CommandListener, FileSystemListener {

    // parent Midlet
    private FileExplorerMidlet midlet;
    // commands

    private Command backCommand;
    /**
     * Doubles as the list's select action while selection mode is on; enterSelectionMode and
     * exitSelectionMode swap it with openCommand.
     */
    private Command selectCommand;
    private Command hideCommand;
    private Command cutCommand;
    private Command copyCommand;
    private Command pasteCommand;
    private Command renameCommand;
    private Command deleteCommand;
    private Command propertiesCommand;
    private Command selectAllCommand;
    private Command invertSelectionCommand;
    private Command deselectAllCommand;
    private Command addFolderCommand;
    private Command settingsCommand;
    private Command helpCommand;
    private Command aboutCommand;
    private Command exitCommand;
    private Command refreshCommand;
    private Command jumpToPathCommand;
    private Command openCommand;
    private Command addFileCommand;
    private Command filterCommand;
    /**
     * Created in the constructor but not added there; only enterSelectionMode adds it to the menu,
     * and exitSelectionMode removes it again.
     */
    private Command exitSelectionCommand;
    private Command archiveCommand;

    // connections

    private FileConnection currentConnection = null;
    /**
     * Opened in toggleHidden on the selected entry, then closed and set back to null there, so it
     * is null between toggles.
     */
    private FileConnection hideConnection = null;

    // enumeration
    private Enumeration rootsEnum;
    /**
     * listDirectory compares these two: an entry in allEnum (listed with hidden files included)
     * that is missing from visibleEnum is shown as hidden.
     */
    private Enumeration visibleEnum;
    private Enumeration allEnum;

    // icons
    private Image hdIcon;
    private Image folderIcon;
    private Image hiddenIcon;
    /**
     * If image loading fails with an IOException the constructor sets these fields to null, and
     * List entries given a null image show their text only.
     */
    public Image textIcon;
    public Image pdfIcon;
    public Image officeIcon;
    public Image audioIcon;
    public Image videoIcon;
    public Image imageIcon;
    public Image xmlIcon;
    public Image fileIcon;
    public Image rootIcon;
    public Image pasteIcon;
    public Image cutIcon;
    public Image copyIcon;
    public Image devIcon;
    public Image webIcon;
    public Image swfIcon;
    public Image zipIcon;
    public Image binaryIcon;
    public Image hiddenFileIcon;
    public Image torchIcon;
    public Image nthIcon;
    public Image pathIcon;

    // root states

    private java.util.Vector rootList = new java.util.Vector();

    /**
     * True while the list shows roots rather than a folder; in that state Back exits the midlet
     * and Refresh reloads the roots instead of relisting a folder.
     */
    private boolean atRoots = true;
    /**
     * setClipboardMode leaves at most one of cutMode and copyMode true; pasteItems picks a move
     * (worker mode 1) when cutMode is set and a copy (mode 0) otherwise.
     */
    private boolean copyMode = false;
    private boolean cutMode = false;
    /**
     * Set by setPendingDir and cleared by openPendingPath before the path is opened, so each
     * pending path is opened at most once.
     */
    private boolean pendingFlag = false;
    /**
     * Set true by Select All and false by clearSelection; applySelection reads it to decide
     * whether every file gets pasteIcon or its type icon back.
     */
    private boolean selectionMode = false;

    // screens
    private SettingsStore settingsStore;

    /**
     * A new settings, properties or help screen is built each time its command is issued, and the
     * field keeps the latest one.
     */
    private SettingsForm settingsScreen;
    private PropertiesScreen propertiesScreen;
    private HelpScreen helpScreen;

    // about

    private String appVersion;
    private String appName;
    private String appVendor;
    private String aboutText;

    // clipboard

    private String clipboardUrl;
    private String pendingPath;
    /**
     * Sized to itemCount when a clipboard is started; slots 0 to clipboardCount - 1 hold names
     * copied from the list, all from the folder in clipboardUrl.
     */
    private String[] clipboardNames;
    private int clipboardCount = 0;
    /**
     * Number of entries listDirectory added after the ".." entry at index 0, so indices 0 to
     * itemCount cover the whole listing; the loops over the list run with i <= itemCount for that
     * reason.
     */
    private int itemCount = 0;
    private PathWorker pathWorkerTask;
    /**
     * Reassigned to a fresh Thread each time a worker is started, since a Java Thread can be
     * started only once.
     */
    private Thread workerThread;
    /**
     * Count of entries currently showing pasteIcon; being static, it is shared by every instance
     * of this class.
     */
    private static int selectedCount = 0;

    private Alert confirmAlert;
    private Command yesCommand;
    private Command noCommand;
    /**
     * Screen the confirmation alert returns to; the Delete command sets it and the serialized
     * delete task clears it after the delete and relisting have run.
     */
    private FileListScreen returnScreen = null;

    private CancelState pasteWorkerTask;
    private ImageWorker imageWorkerTask;
    private TextEditorForm openWorkerTask;
    private TextBox filterBox;
    private TemplateScreen newFileWorkerTask;
    private ColorCanvas torchScreenTask;
    private ArchiveTypeList archiveScreenTask;

    /**
     * run tests these in order against the microedition.platform property and records the index of
     * the first one found in platformIndex.
     */
    private static final String vendorNames[] = {
        "SIE",
        "SonyEricsson",
        "Nokia",
        "Motorola"
    };
    /**
     * Static and read throughout to tell folders from files: any list name ending with it is
     * treated as a folder or drive.
     */
    public static String separator = "/";
    public static String platform;
    public static String detectedPlatform;
    /**
     * Stays 0 when no vendor name matches, since run only assigns it on a match, so the separator
     * switch in run then takes case 0.
     */
    public static int platformIndex;

    // constructor
    public FileListScreen(FileExplorerMidlet parent) {
        // IMPLICIT makes pressing an entry fire the list's select command, which the constructor
        // later sets to openCommand.
        super("", Choice.IMPLICIT);

        returnScreen = null;
        midlet = parent;

        // MIDP treats a lower priority value as more important when laying out the menu; the BACK
        // type lets the device put backCommand on its back key.
        backCommand = new Command("Back", Command.BACK, 0);
        openCommand = new Command("Open", Command.OK, 1);
        // Not added to the menu here; it only appears while selection mode is on.
        exitSelectionCommand = new Command("Exit Selection Mode", Command.OK, 2);
        hideCommand = new Command("Hide/Unhide", Command.OK, 3);
        selectCommand = new Command("Select", Command.OK, 4);
        cutCommand = new Command("Cut", Command.OK, 5);
        copyCommand = new Command("Copy", Command.OK, 6);
        pasteCommand = new Command("Paste", Command.OK, 7);
        renameCommand = new Command("Rename", Command.OK, 8);
        deleteCommand = new Command("Delete", Command.OK, 9);
        archiveCommand = new Command("Archive", Command.OK, 10);
        selectAllCommand = new Command("Select All", Command.OK, 11);
        invertSelectionCommand = new Command("Invert Selection", Command.OK, 12);
        deselectAllCommand = new Command("Deselect All", Command.OK, 13);
        refreshCommand = new Command("Refresh List", Command.OK, 14);
        aboutCommand = new Command("About", Command.OK, 15);
        helpCommand = new Command("Help", Command.OK, 16);
        settingsCommand = new Command("Settings", Command.OK, 17);
        exitCommand = new Command("Exit", Command.OK, 18);
        addFileCommand = new Command("Add New File", Command.OK, 19);
        addFolderCommand = new Command("Add New Folder", Command.OK, 20);
        filterCommand = new Command("File Filter", Command.OK, 21);
        jumpToPathCommand = new Command("Jump To Path", Command.OK, 22);
        propertiesCommand = new Command("Properties", Command.OK, 23);

        // init access control list
        new SettingsStore(FileExplorerMidlet.ACL_STORE);

        // create settings store
        settingsStore = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);

        // A failure on any one of these images sends control to the catch below, which sets the
        // icon fields back to null.
        try {
            hdIcon = Image.createImage("/icons/HD.png");
            folderIcon = Image.createImage("/icons/Folder.png");
            hiddenIcon = Image.createImage("/icons/Hidden.png");
            textIcon = Image.createImage("/icons/Text.png");
            pdfIcon = Image.createImage("/icons/PDF.png");
            officeIcon = Image.createImage("/icons/Office.png");
            audioIcon = Image.createImage("/icons/Audio.png");
            videoIcon = Image.createImage("/icons/Video.png");
            imageIcon = Image.createImage("/icons/Image.png");
            xmlIcon = Image.createImage("/icons/XML.png");
            fileIcon = Image.createImage("/icons/File.png");
            rootIcon = Image.createImage("/icons/Root.png");
            pasteIcon = Image.createImage("/icons/Paste.png");
            cutIcon = Image.createImage("/icons/Cut.png");
            copyIcon = Image.createImage("/icons/Copy.png");
            devIcon = Image.createImage("/icons/Dev.png");
            webIcon = Image.createImage("/icons/Web.png");
            swfIcon = Image.createImage("/icons/SWF.png");
            zipIcon = Image.createImage("/icons/Zip.png");
            binaryIcon = Image.createImage("/icons/Binary.png");
            hiddenFileIcon = Image.createImage("/icons/HiddenFile.png");
            torchIcon = Image.createImage("/icons/Torch.png");
            nthIcon = Image.createImage("/icons/Nth.png");
            pathIcon = Image.createImage("/icons/Path.png");

        } catch (java.io.IOException e) {

            // From here on, entries are shown without images wherever an icon is null.
            hdIcon = null;
            folderIcon = null;
            hiddenIcon = null;
            textIcon = null;
            pdfIcon = null;
            officeIcon = null;
            audioIcon = null;
            videoIcon = null;
            imageIcon = null;
            xmlIcon = null;
            fileIcon = null;
            rootIcon = null;
            cutIcon = null;
            copyIcon = null;
            devIcon = null;
            webIcon = null;
            swfIcon = null;
            zipIcon = null;
            binaryIcon = null;
            hiddenFileIcon = null;
            torchIcon = null;
            nthIcon = null;
            pathIcon = null;

        } catch (Exception e) {

            // Any other failure while loading icons is reported to the midlet and construction
            // continues with the commands below.
            parent.reportException(e, this);

        }

        // Every command except exitSelectionCommand is added here, so the full menu is available
        // from the first screen.
        addCommand(backCommand);
        addCommand(openCommand);
        addCommand(hideCommand);
        addCommand(selectCommand);
        addCommand(cutCommand);
        addCommand(copyCommand);
        addCommand(pasteCommand);
        addCommand(renameCommand);
        addCommand(deleteCommand);
        addCommand(archiveCommand);
        addCommand(selectAllCommand);
        addCommand(invertSelectionCommand);
        addCommand(deselectAllCommand);
        addCommand(refreshCommand);
        addCommand(aboutCommand);
        addCommand(helpCommand);
        addCommand(settingsCommand);
        addCommand(exitCommand);
        addCommand(addFileCommand);
        addCommand(addFolderCommand);
        addCommand(filterCommand);
        addCommand(jumpToPathCommand);
        addCommand(propertiesCommand);

        // Commands from the list, confirmAlert and filterBox all arrive in commandAction, which
        // tells them apart by identity and by the Displayable.
        setCommandListener(this);
        // Pressing an entry now acts like Open; enterSelectionMode later swaps this for
        // selectCommand.
        setSelectCommand(openCommand);

        // path input worker thread
        pathWorkerTask = new PathWorker(midlet, this);

        // This Thread is not started here; each command that uses pathWorkerTask wraps it in a new
        // Thread before starting it.
        workerThread = new Thread(pathWorkerTask);

        // With a name X, version 1.0 and vendor V, aboutText becomes "X v1.0", a newline, then
        // "V"; a missing attribute comes back null and is written as "null".
        appVersion = midlet.getAppProperty("MIDlet-Version");
        appName = midlet.getAppProperty("MIDlet-Name");
        appVendor = midlet.getAppProperty("MIDlet-Vendor");
        aboutText = appName + " v" + appVersion + "\n" + appVendor;

        // Long file names wrap onto several lines instead of being cut off.
        setFitPolicy(Choice.TEXT_WRAP_ON);

        // Because the alert's listener is this class, its No and Yes commands reach commandAction
        // like menu commands and are matched by identity there.
        noCommand = new Command("No", Command.BACK, 1);
        yesCommand = new Command("Yes", Command.OK, 2);
        confirmAlert = new Alert("FileExplorer");
        confirmAlert.addCommand(noCommand);
        confirmAlert.addCommand(yesCommand);
        confirmAlert.setCommandListener(this);

        // paste worker thread
        pasteWorkerTask = new CancelState(midlet, this);

        // image worker thread
        imageWorkerTask = new ImageWorker(midlet, this);

        // Built once and reused: each text file open sets its filePath and starts it on a new
        // thread.
        openWorkerTask = new TextEditorForm(midlet, this);

        // Holds the current mask, at most 24 characters, starting at "*.*"; its Apply (OK) and
        // Cancel (CANCEL) commands are told apart in commandAction's final branch by command type
        // and by d being filterBox.
        filterBox = new TextBox("Filter String", "*.*", 24, TextField.ANY);
        filterBox.addCommand(new Command("Apply", Command.OK, 0));
        filterBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
        filterBox.setCommandListener(this);

        // file template worker thread
        newFileWorkerTask = new TemplateScreen(midlet, this);

        //color canvas worker thread
        torchScreenTask = new ColorCanvas(midlet, this);

        // run reads this value to detect the vendor, so run must be called after the constructor.
        FileListScreen.platform = java.lang.System.getProperty("microedition.platform");

        // The archive screen is created once here and reused; the Archive command sets its source
        // and shows it.
        archiveScreenTask = new ArchiveTypeList(midlet, this);
    }

    /**
     * Check the platform vendor and setup the file
     * separator used by the runtime.
     */
    public final void run() {
        // detect platform vendor
        for (int i = 0; i < vendorNames.length; i++) {
            // platformMatches is a substring test, so a platform string containing "Nokia" stops
            // the loop at index 2.
            if (platformMatches(vendorNames[i])) {
                detectedPlatform = vendorNames[i];
                platformIndex = i;
                break;
            }
        }

        // setup file separator
        switch (platformIndex) {
            // Cases 0 to 2 and the default all give "/"; only case 3 can take the separator from
            // file.separator.
            case 0:
            case 1:
                separator = "/";
                break;
            case 2:
                separator = "/";
                break;
            case 3:
                // The property is read twice; a null first read selects "/".
                separator = System.getProperty("file.separator") != null
                        ? System.getProperty("file.separator") : "/";
                break;
            default:
                separator = "/";
                break;
        }

        // showRoots draws rootList, so loadRoots has to fill it first.
        loadSettings();
        loadRoots();
        showRoots();

    }

    /**
     * Handles the different List and other commands.
     *
     * @param c The command issued.
     * @param d The Displayable.
     */
    public final void commandAction(Command c, Displayable d) {

        // Read before the try for every command, including Yes, No and the filterBox commands;
        // showRoots and listDirectory each leave at least one entry in the list.
        String selectedItem = getString(getSelectedIndex());

        try {

            if (c == backCommand) {

                // we are at roots; exit the midlet
                if (atRoots) {

                    midlet.exit();
                    return;
                }

                // we are in a directory and need to go up
                if (!atRoots) {
                    // check if we need to go up in the
                    // list of roots

                    if (currentConnection.getURL().endsWith(":" + separator)) {
                        showRoots();
                        return;
                    }
                } else {
                    return;
                }

                // go up
                try {
                    // changeDirectory("..") moves to the parent directory.
                    changeDirectory("..");
                    // An empty mask lists every entry and resets filterBox to "*.*".
                    listDirectory("");
                } catch (IOException ioe) {
                    midlet.reportException(ioe, this);
                }

            } else if (c == openCommand) {

                // The ".." entry is handled like Back: a drive root goes back to the roots view,
                // anything else moves one folder up.
                if (selectedItem == "..") {

                    // check if we need to go up in the
                    // list of roots
                    if (currentConnection.getURL().endsWith(":" + separator)) {
                        showRoots();
                        return;
                    }

                    try {
                        changeDirectory("..");
                        listDirectory("");

                    } catch (IOException ioe) {
                        midlet.reportException(ioe, this);
                    }

                } else if (isDirectorySelected()) {

                    // enter the directory
                    openPath(null);

                } else if (selectedItem == "Torch") {

                    // open torch
                    openTorch();

                } else if (selectedItem == "Jump To Path") {

                    String curPath = "";

                    // figure out start path
                    if (currentConnection != null) {
                        curPath = currentConnection.getURL();
                        curPath = curPath.substring("file:///".length());
                    }

                    // Blanked when the entry under the cursor is a root.
                    curPath = isRoot(getString(getSelectedIndex())) ? "" : curPath;

                    // Mode 2 is the one both Jump To Path routes use; rename uses 0 and new folder
                    // 1.
                    pathWorkerTask.setMode(2);
                    pathWorkerTask.setPrompt("Path:");
                    pathWorkerTask.setText(curPath);
                    // A new Thread is needed on every start, since one Thread cannot be started
                    // twice.
                    workerThread = new Thread(pathWorkerTask);
                    workerThread.start();

                } else {

                    // A lowercased copy is tested so ".PNG" and ".png" match alike; the name is
                    // opened as listed.
                    String lowerItem = selectedItem.toLowerCase();

                    // just show the image when an image is selected
                    if (lowerItem.endsWith(".png") | lowerItem.endsWith(".jpg") | lowerItem.endsWith(".jpeg")) {

                        // load the image in the image worker
                        imageWorkerTask.setSource(currentConnection.getURL(), selectedItem);
                        // The current mask is passed along with the folder URL and file name
                        // before the worker starts.
                        imageWorkerTask.filter = filterBox.getString();
                        workerThread = new Thread(imageWorkerTask);
                        workerThread.start();
                        // The title is set after the worker thread has been started.
                        setTitle("Loading...");

                    } else {
                        // Files ending in ".mp3" are skipped here; every other non-image file goes
                        // to the text viewer below.
                        if (lowerItem.endsWith(".mp3")) {
                            // audio files are not opened
                            return;
                        }

                        // else show text viewer
                        openWorkerTask.filePath = currentConnection.getURL() + selectedItem;
                        workerThread = new Thread(openWorkerTask);
                        workerThread.start();
                    }
                }

            } else if (c == selectCommand) {

                // Folders and ".." are still entered while selection mode is on; only files toggle
                // their mark.
                if (isDirectorySelected()) {

                    // it's a folder; enter it
                    openPath(null);

                } else if (selectedItem == "Torch") {

                    // open torch
                    openTorch();

                } else {
                    // The mark is toggled first, then the select key is switched to selectCommand
                    // so further presses keep marking.
                    toggleItemSelection();
                    enterSelectionMode();
                }
            } else if (c == exitSelectionCommand) {

                // Restores openCommand as the select action and removes the exit entry; marks stay
                // as they are.
                exitSelectionMode();

            } else if (c == hideCommand) {

                // check if drive
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't hide drive.", AlertType.ERROR, this);
                } else {
                    // hide from listings
                    toggleHidden();
                }

            } else if (c == cutCommand) {

                // check if drive
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't cut drive.", AlertType.ERROR, this);
                } else {
                    // set cut mode
                    exitSelectionMode();
                    // Mode 1 turns every flagged entry into a cut entry; with no flagged entry
                    // nothing is recorded.
                    setClipboardMode(1);

                }

            } else if (c == copyCommand) {

                // check if drive
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't copy drive.", AlertType.ERROR, this);
                } else {

                    // set copy mode to 2
                    exitSelectionMode();
                    // Mode 2 turns every flagged entry into a copy entry and records it in the
                    // clipboard.
                    setClipboardMode(2);

                }

            } else if (c == pasteCommand) {
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't paste here.", AlertType.ERROR, this);
                } else {

                    // do we have something to paste?
                    if (clipboardCount > 0) {
                        // The clipboard's folder and names go to the paste worker, which writes
                        // them into the folder now open.
                        pasteItems();
                    } else {
                        midlet.showAlert("Nothing to paste.", AlertType.INFO, this);
                    }

                }
            } else if (c == deleteCommand) {

                // check if root
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Cannot delete " + selectedItem + " .", AlertType.ERROR, this);
                } else {

                    String infoString = null;

                    // A selectedCount of zero means nothing is marked, so the prompt names the
                    // entry under the cursor, e.g. "Music/" gives "directory Music".
                    if (selectedCount == 0) {

                        // check if '..' which cannot be deleted
                        if (selectedItem == "..") {
                            midlet.showAlert("Cannot delete " + selectedItem + " .", AlertType.ERROR, this);
                            return;
                        }

                        // it's a directory
                        if (selectedItem.endsWith(separator)) {
                            // The trailing separator is dropped for display only.
                            infoString = "directory "
                                    + selectedItem.substring(0, selectedItem.length() - 1);
                        } else {
                            infoString = "file " + selectedItem;
                        }

                    } else if (selectedCount == 1) {

                        // we have a single selection
                        infoString = "1 file";

                    } else {

                        // we have a multiple selection
                        infoString = Integer.toString(selectedCount) + " files";
                    }

                    // Nothing is deleted yet; the Yes handler runs deleteSelected after the user
                    // confirms, e.g. "Delete 3 files ?".
                    confirmAlert.setString("Delete " + infoString + " ?");
                    confirmAlert.setType(AlertType.CONFIRMATION);
                    confirmAlert.setImage(midlet.warnIcon);
                    // The Yes and No handlers both switch back to returnScreen.
                    returnScreen = this;
                    Display.getDisplay(midlet).setCurrent(confirmAlert);
                }

            } else if (c == renameCommand) {

                // Read again here as the name to offer in the rename prompt.
                String itemName = getString(getSelectedIndex());
                String infoString = "file";

                if (itemName == ".." || isRoot(itemName)) {
                    midlet.showAlert("Cannot rename " + itemName, AlertType.ERROR, this);
                } else {

                    if (isDirectorySelected()) {
                        // A folder "Music/" is offered as "Music"; the target URL below still uses
                        // the full listed name.
                        itemName = itemName.substring(0, itemName.length() - 1);
                        infoString = "directory";
                    }

                    // show path worker in rename mode
                    pathWorkerTask.setText(itemName);
                    pathWorkerTask.setMode(0);
                    pathWorkerTask.setPrompt("Rename " + infoString + " " + itemName + ":");
                    pathWorkerTask.targetUrl = currentConnection.getURL() + getString(getSelectedIndex());

                    // start worker
                    workerThread = new Thread(pathWorkerTask);
                    workerThread.start();
                }


            } else if (c == archiveCommand) {

                // exitSelectionMode restores the menu before the marked names are gathered.
                exitSelectionMode();
                // Copies the marked names, or the entry under the cursor when none is marked, into
                // clipboardNames.
                rememberSelection();

                // set the source and the items to be compressed

                String targetPath = currentConnection.getURL();
                // The archive screen receives the current folder URL and the gathered names before
                // it is shown.
                archiveScreenTask.setSource(targetPath, clipboardNames);
                Display.getDisplay(midlet).setCurrent(archiveScreenTask);

                clearSelection();

                // Dropping the array makes the next rememberItem start a new one, even in the same
                // folder.
                clipboardNames = null;

            } else if (c == propertiesCommand) {

                // preview item info
                propertiesScreen = new PropertiesScreen(midlet, this);

                // set the selected item name
                selectedItem = getString(getSelectedIndex());

                // do not attempt to show properties for ..
                if (selectedItem == "..") {
                    return;
                }

                propertiesScreen.itemName = selectedItem;

                // set full path
                String fullPath = "file:///" + selectedItem;

                // if this is not a drive, show full path
                if (!fullPath.endsWith(":" + separator)) {
                    fullPath = currentConnection.getURL() + getString(getSelectedIndex());
                }

                // pass full path to properties screen
                propertiesScreen.itemPath = fullPath;

                // start thread
                workerThread = new Thread(propertiesScreen);
                workerThread.start();

            } else if (c == selectAllCommand) {

                // check if root
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't select drives.", AlertType.ERROR, this);
                } else {
                    // selectionMode is set first because applySelection reads it to mark every
                    // file with pasteIcon.
                    selectionMode = true;
                    applySelection();
                }

            } else if (c == invertSelectionCommand) {

                // check if root
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't select drives.", AlertType.ERROR, this);
                } else {
                    invertSelection();
                }

            } else if (c == deselectAllCommand) {

                // check if root
                if (isRoot(selectedItem)) {
                    midlet.showAlert("Can't select drives.", AlertType.ERROR, this);
                } else {
                    clearSelection();
                }

            } else if (c == addFolderCommand) {

                // create the folder
                if (currentConnection != null && !isRoot(getString(getSelectedIndex()))) {
                    // Only reached with an open folder and a non-root entry under the cursor; the
                    // worker gets the folder URL as its target.
                    pathWorkerTask.setText("");
                    pathWorkerTask.setMode(1);
                    pathWorkerTask.setPrompt("Directory Name:");
                    pathWorkerTask.targetUrl = currentConnection.getURL();

                    // start worker
                    workerThread = new Thread(pathWorkerTask);
                    workerThread.start();

                } else {

                    // cannot create new folder on root
                    midlet.showAlert("This is the root. Folder cannot be created here.", AlertType.ERROR, this);

                }

            } else if (c == settingsCommand) {

                // show settings screen
                settingsScreen = new SettingsForm(midlet, this);
                // The settings form is built with this list so it can return here.
                Display.getDisplay(midlet).setCurrent(settingsScreen);

            } else if (c == helpCommand) {

                // show help screen
                helpScreen = new HelpScreen(midlet, this);
                Display.getDisplay(midlet).setCurrent(helpScreen);

            } else if (c == aboutCommand) {

                // show info dialog
                Alert aboutAlert = new Alert(appName, aboutText, midlet.appIconLarge, AlertType.INFO);
                // The alert disappears after 3000 ms and the display then goes back to this list.
                aboutAlert.setTimeout(3000);
                Display.getDisplay(midlet).setCurrent(aboutAlert, this);

            } else if (c == filterCommand) {

                // show filter dialog
                Display.getDisplay(midlet).setCurrent(filterBox);

            } else if (c == refreshCommand) {

                // are we at roots?
                if (atRoots) {
                    // At roots the mask is not applied; the root names are reloaded from the
                    // registry.
                    loadRoots();
                    showRoots();
                } else {
                    if (!atRoots) {
                        // A folder is relisted with whatever mask filterBox holds now.
                        listDirectory(filterBox.getString());
                    }
                }

            } else if (c == exitCommand) {

                // exit Midlet
                midlet.exit();

            } else if (c == jumpToPathCommand) {

                String curPath = "";

                // figure out start path
                if (currentConnection != null) {
                    curPath = currentConnection.getURL();
                    curPath = curPath.substring("file:///".length());
                }

                curPath = isRoot(getString(getSelectedIndex())) ? "" : curPath;

                pathWorkerTask.setMode(2);
                pathWorkerTask.setPrompt("Path:");
                pathWorkerTask.setText(curPath);
                workerThread = new Thread(pathWorkerTask);
                workerThread.start();

            } else if (c == yesCommand) {

                // The list comes back first and the delete runs after it, serialized with the
                // display events, so the delete's alert or progress form shows over the list.
                Display.getDisplay(midlet).setCurrent(returnScreen);
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        // delete file/folder
                        deleteSelected();

                        // refresh file list
                        listDirectory("");

                        // Cleared only after the delete and relisting have run inside the
                        // serialized task.
                        returnScreen = null;
                    }
                });

            } else if (c == noCommand) {

                // Returns to the list without deleting anything.
                Display.getDisplay(midlet).setCurrent(returnScreen);

            } else if (c == addFileCommand) {

                // add new file
                newFileWorkerTask.setPath(currentConnection.getURL());
                // The template worker gets the current folder URL before starting.
                workerThread = new Thread(newFileWorkerTask);
                workerThread.start();

            } else {

                // Apply is the only OK command on filterBox, so this branch applies the typed
                // mask.
                if (c.getCommandType() == Command.OK && (d == filterBox)) {

                    // refresh directory listing
                    if (atRoots) {
                        // At roots the mask is ignored; the roots are reloaded and shown.
                        loadRoots();
                        showRoots();
                    } else {
                        if (!atRoots) {
                            listDirectory(filterBox.getString());
                        }
                    }

                    // switch back to list
                    Display.getDisplay(midlet).setCurrent(this);

                } else {

                    // Cancel relists with an empty mask, which also resets filterBox to "*.*".
                    if (c.getCommandType() == Command.CANCEL && (d == filterBox)) {

                        // refresh directory listing
                        if (atRoots) {
                            loadRoots();
                            showRoots();
                        } else {
                            if (!atRoots) {
                                listDirectory("");
                            }
                        }

                        // switch back to list
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                }
            }

        } catch (Exception e) {

            // Failures from any command branch in the try are reported to the midlet, with this
            // list given as the screen to come back to.
            midlet.reportException(e, this);

        }
    }

    // move to a subfolder, or to the parent folder for ".."

    private void changeDirectory(String name) throws IOException {
        // Moves the current folder by opening a new connection and swapping it in.
        String url = currentConnection.getURL();
        // A new connection is opened on the new URL, since MicroEmulator's setFileConnection
        // does nothing.
        if (name.equals("..")) {
            url = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
        } else {
            url = url + name;
        }
        // The new connection is opened before the old one is closed, so if opening fails
        // currentConnection still points at the old folder.
        FileConnection next = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        // Only after the swap does currentConnection refer to the new folder.
        currentConnection.close();
        currentConnection = next;
    }

    // does the name match the mask? '*' stands for any run of characters, '?' for one, and
    // "*.*" for every name; case is ignored and a folder is matched without its separator

    static boolean matchesMask(String mask, String name) {
        // "*.*" matches any name, including ones without a dot.
        if (mask.equals("*.*")) {
            return true;
        }
        // A folder such as "Music/" is tested as "Music".
        if (name.endsWith(separator)) {
            name = name.substring(0, name.length() - 1);
        }
        // Both strings are lowercased so "*.TXT" matches "notes.txt".
        return matchesFrom(mask.toLowerCase(), 0, name.toLowerCase(), 0);
    }

    /**
     * Recursive match of mask from index m against name from index n.
     */
    private static boolean matchesFrom(String mask, int m, String name, int n) {
        // Once the mask is used up, it matches only if the name is used up as well.
        if (m == mask.length()) {
            return n == name.length();
        }
        // A '*' tries every split, from an empty run up to the rest of the name: for "*.txt"
        // against "a.txt" it fails with i = 0 and succeeds with i = 1.
        if (mask.charAt(m) == '*') {
            for (int i = n; i <= name.length(); i++) {
                if (matchesFrom(mask, m + 1, name, i)) {
                    return true;
                }
            }
            return false;
        }
        // Any other mask character must find a name character left, and either be '?' or equal it,
        // before the rest is matched.
        return n < name.length() && (mask.charAt(m) == '?' || mask.charAt(m) == name.charAt(n))
                && matchesFrom(mask, m + 1, name, n + 1);
    }

    // clear all selections

    private void clearSelection() {
        // With selectionMode false, applySelection gives every file its type icon back and zeroes
        // selectedCount.
        selectionMode = false;
        applySelection();
    }

    /**
     * Sets up a new path from the selected item.
     */
    private void openPath(String path) {

        FileConnection tempConnection = null;

        // With nothing selected (index -1) the method does nothing.
        int selectedIndex = getSelectedIndex();

        if (selectedIndex >= 0) {

            String name;

            if (path == null || path == "") {
                // get target
                name = getString(selectedIndex);
            } else {

                name = path;

                // check if the path is available
                try {

                    // A separate probe connection checks the path exists before currentConnection
                    // is touched.
                    tempConnection = (FileConnection) Connector.open("file:///" + name, Connector.READ_WRITE);

                    if (!tempConnection.exists()) {
                        // alert path is invalid
                        midlet.showAlert("The path is invalid.", AlertType.ERROR, this);
                        tempConnection.close();
                        // An invalid path leaves the current folder and listing as they were.
                        return;
                    }
                    tempConnection.close();

                    // close old connection
                    if (currentConnection != null) {
                        currentConnection.close();
                    }
                    // With currentConnection null, the branch below opens a fresh connection on
                    // the full path.
                    currentConnection = null;

                } catch (Exception e) {

                    midlet.reportException(e, this);

                }
            }


            // if directory, list files

            if (name.endsWith(separator)) {
                // Only names ending in the separator, folders and drives, are opened; other names
                // are acted on only when they are "..".
                try {
                    // initialize connection

                    if (currentConnection == null) {

                        // Reached for the first folder opened from the roots view and for pending
                        // paths.
                        currentConnection = (FileConnection) Connector.open("file:///" + name, Connector.READ_WRITE);

                    } else if (name.endsWith(":" + separator)) {

                        // Drive entries end with ":" and the separator and name a whole path from
                        // the scheme, so they get a new connection. changeDirectory below only
                        // moves relative to the current directory.
                        currentConnection = (FileConnection) Connector.open("file:///" + name, Connector.READ_WRITE);

                    } else {

                        changeDirectory(name);
                    }

                    // The new folder is listed with every entry shown and the filter reset.
                    listDirectory("");

                } catch (SecurityException e) {
                    midlet.reportException(e, this);
                } catch (Exception e) {

                    midlet.reportException(e, this);

                }
            } else {
                // ".." has no trailing separator, so it is handled here like Back.
                if (name.equals("..")) {
                    // check if we need to go up in the
                    // list of roots
                    if (currentConnection.getURL().endsWith(":" + separator)) {
                        showRoots();
                        return;
                    }

                    try {
                        changeDirectory("..");
                        listDirectory("");

                    } catch (IOException ioe) {
                        midlet.reportException(ioe, this);
                    }
				}
            }
        }
    }

    /**
     * Produces a List of files and directories from the target url.
     *
     * @param mask The file filter mask.
     */
    public final void listDirectory(String mask) {
        // Rebuilds the list for the folder in currentConnection, with ".." first, then folders,
        // then files, each with an icon chosen from its hidden state and extension.
        try {
            // set folder view mode
            atRoots = false;

            // delete all elements from list
            deleteAll();

            // add the go up entry
            append("..", rootIcon);

            // Folders are inserted right after ".." and the folders before them, while files are
            // appended. For entries "a.txt", "B/", "C/": a.txt gives [.., a.txt], B/ goes to 1
            // giving [.., B/, a.txt], and C/ goes to 2 giving [.., B/, C/, a.txt].
            int elementIndex = 0;
            itemCount = 0;
            selectedCount = 0;

            // An empty mask lists everything and resets filterBox to "*.*".
            if (mask == "") {

                // list all files
                visibleEnum = currentConnection.list("*.*", false);
                // The second flag asks for hidden entries as well, which the comparison below uses
                // to detect them.
                allEnum = currentConnection.list("*.*", true);

                filterBox.setString("*.*");

            } else {

                // list only those files matching mask

                visibleEnum = currentConnection.list(mask, false);
                allEnum = currentConnection.list(mask, true);
            }

            String entryName;
            String lowerize;
            String titleString;
            boolean hiddenFlag;

            titleString = currentConnection.getURL();

            // strip off file:///
            titleString = titleString.substring("file:///".length());

            // A drive root such as "E:/" keeps that text as the title.
            if (!isRoot(titleString)) {
                titleString = currentConnection.getName();
                // getName gives a folder's name with its trailing separator, so "Photos/" becomes
                // the title "Photos".
                titleString = titleString.substring(0, titleString.length() - 1);
            }

            // Visible names are copied into a Vector so each name in allEnum can be looked up with
            // contains.
            java.util.Vector visibleNames = new java.util.Vector();

            while (visibleEnum.hasMoreElements()) {
                visibleNames.addElement(visibleEnum.nextElement());

            }

            // The title reads "Loading..." while the entries are added and gets the folder name at
            // the end.
            setTitle("Loading...");

            while (allEnum.hasMoreElements()) {

                entryName = (String) allEnum.nextElement();
                // Some file systems (MicroEmulator's among them) ignore the mask given to list, so
                // names that do not match it are skipped here.
                if (mask.length() > 0 && !matchesMask(mask, entryName)) {
                    continue;
                }
                // An entry listed with hidden files included but absent from the visible listing
                // is hidden.
                hiddenFlag = !visibleNames.contains(entryName);

                // Folders end in the separator and get the hidden or plain folder icon.
                if (entryName.endsWith(separator)) {
                    // directory found
                    elementIndex++;

                    if (hiddenFlag) {
                        insert(elementIndex, entryName, hiddenIcon);
                    } else {
                        insert(elementIndex, entryName, folderIcon);
                    }

                } else {

                    // file found; need to determine icon to show
                    lowerize = entryName.toLowerCase();

                    // Hidden files get hiddenFileIcon whatever their extension.
                    if (hiddenFlag) {

                        // show hidden file icon
                        append(entryName, hiddenFileIcon);

                    } else if (lowerize.endsWith(".jpg")
                            || lowerize.endsWith(".png")
                            || lowerize.endsWith(".gif")
                            || lowerize.endsWith(".jpeg")) {

                        // show image file icon
                        append(entryName, imageIcon);

                    } else if (lowerize.endsWith(".txt")
                            || lowerize.endsWith(".config")
                            || lowerize.endsWith(".ini")
                            || lowerize.endsWith(".mf")) {

                        // show text file icon
                        append(entryName, textIcon);

                    } else if (lowerize.endsWith(".pdf")) {

                        // show PDF icon
                        append(entryName, pdfIcon);

                    } else if (lowerize.endsWith(".doc")
                            || lowerize.endsWith(".ppt")
                            || lowerize.endsWith(".xls")
                            || lowerize.endsWith(".pps")
                            || lowerize.endsWith(".docx")
                            || lowerize.endsWith(".pptx")) {

                        // show office file icon
                        append(entryName, officeIcon);

                    } else if (lowerize.endsWith(".xml")
                            || lowerize.endsWith(".xsl")
                            || lowerize.endsWith(".wml")
                            || lowerize.endsWith(".tld")
                            || lowerize.endsWith(".edml")
                            || lowerize.endsWith(".uml")) {

                        // show XML file icon
                        append(entryName, xmlIcon);

                    } else if (lowerize.endsWith(".mp3")
                            || lowerize.endsWith(".wav")
                            || lowerize.endsWith(".amr")
                            || lowerize.endsWith(".aac")
                            || lowerize.endsWith(".mid")
                            || lowerize.endsWith(".midi")) {

                        // show audio file icon
                        append(entryName, audioIcon);

                    } else if (lowerize.endsWith(".3gp")
                            || lowerize.endsWith(".wmv")
                            || lowerize.endsWith(".rmv")
                            || lowerize.endsWith(".mpg")
                            || lowerize.endsWith(".avi")) {
                        // show video file icon
                        append(entryName, videoIcon);

                    } else if (lowerize.endsWith(".c")
                            || lowerize.endsWith(".cpp")
                            || lowerize.endsWith(".cs")
                            || lowerize.endsWith(".vb")
                            || lowerize.endsWith(".java")) {
                        // show code file icon
                        append(entryName, devIcon);

                    } else if (lowerize.endsWith(".htm")
                            || lowerize.endsWith(".html")
                            || lowerize.endsWith(".css")
                            || lowerize.endsWith(".php")
                            || lowerize.endsWith(".pl")
                            || lowerize.endsWith(".asp")
                            || lowerize.endsWith(".aspx")) {
                        // show web file icon
                        append(entryName, webIcon);

                    } else if (lowerize.endsWith(".zip")
                            || lowerize.endsWith(".rar")
                            || lowerize.endsWith(".tar")) {
                        // show archive file icon
                        append(entryName, zipIcon);

                    } else if (lowerize.endsWith(".exe")
                            || lowerize.endsWith(".hex")
                            || lowerize.endsWith(".dmp")
                            || lowerize.endsWith(".bin")
                            || lowerize.endsWith(".sis")) {
                        // show binary file icon
                        append(entryName, binaryIcon);

                    } else if (lowerize.endsWith(".swf")) {
                        // show flash file icon
                        append(entryName, swfIcon);

                    } else if (lowerize.endsWith(".nth")
                            || lowerize.endsWith(".thm")) {
                        // Names ending in ".nth" or ".thm" use nthIcon; anything not matched above
                        // falls through to fileIcon.
                        append(entryName, nthIcon);

                    } else {

                        // show generic file icon
                        append(entryName, fileIcon);

                    }

                }
                // Counts folders and files that passed the mask, so itemCount is the index of the
                // last list entry.
                itemCount++;

            }

            // set title string
            setTitle(titleString);

        } catch (IOException ioe) {

            // On a listing failure the ".." entry added earlier stays in the list.
            midlet.reportException(ioe, this);

        } catch (SecurityException se) {

            midlet.reportException(se, this);

        }
    }

    // load all root directories

    private void loadRoots() {
        // Each registry root is stored as its string name, e.g. "E:/".
        rootsEnum = FileSystemRegistry.listRoots();

        // clear previously loaded roots
        if (!rootList.isEmpty()) {
            // The old names are dropped so a reload replaces the list rather than adding to it.
            rootList.removeAllElements();
        }

        // add roots to vector

        String str;

        while (rootsEnum.hasMoreElements()) {

            str = rootsEnum.nextElement().toString();
            rootList.addElement(str);

        }
    }

    // display root directories

    private void showRoots() {

        // Sets the roots view: one hdIcon entry per root, then the Torch and Jump To Path entries.
        atRoots = true;
        deleteAll();

        if (!rootList.isEmpty()) {

            // set root icon and display the roots
            for (int i = 0; i < rootList.size(); i++) {
                // Root names are shown as returned, and isRoot compares list text with them.
                append(rootList.elementAt(i).toString(), hdIcon);
            }
        }

        // Torch and Jump To Path are always added after the roots, and commandAction recognizes
        // them by their text.
        setTitle("FileExplorer");

        // show torch
        append("Torch", torchIcon);
        // jump to path
        append("Jump To Path", pathIcon);
    }

    //  hide a file or directory

    private void toggleHidden() {
        // Flips the hidden attribute of the entry under the cursor and updates its icon to match.
        try {
            // get target item
            String item = getString(getSelectedIndex());

            // Drive entries and ".." are left unchanged.
            if (item.endsWith(":" + separator) || item == "..") {
                // a root item or ..; cannot change hidden state
                return;
            }

            // open connection to item being changed
            if (hideConnection == null) {
                hideConnection = (FileConnection) Connector.open(currentConnection.getURL() + item);
            } else {
                hideConnection.setFileConnection(item);
            }

            // toggle hidden state
            hideConnection.setHidden(!hideConnection.isHidden());

            // Folders switch between hiddenIcon and folderIcon; files switch between
            // hiddenFileIcon (mode 3) and their type icon (mode -1).
            if (isDirectorySelected()) {
                setItemHidden(hideConnection.isHidden());
            } else {
                if (hideConnection.isHidden()) {
                    setItemIcon(3, -1);
                } else {
                    setItemIcon(-1, -1);
                }
            }
            // hideConnection is closed and cleared so the next toggle opens a connection for
            // whatever directory is current then.
            hideConnection.close();
            // Setting the field to null makes the next toggle take the open branch above.
            hideConnection = null;
        } catch (Exception e) {

            midlet.reportException(e, this);

        }
    }

    // load last settings

    private void loadSettings() {
        // Loads the hidden-flag setting by its key from the settings store; a failure is reported.
        try {

            // load the hidden flag setting
            settingsStore.loadSetting(FileExplorerMidlet.HIDDEN_KEY);

        } catch (Exception e) {

            midlet.reportException(e, this);

        }
    }

    // replace the folder icon of the selected item

    private void setItemHidden(boolean hidden) {
        // Swaps a folder's icon to hidden or plain to match the given state.
        int selectedIndex = getSelectedIndex();
        String item = getString(selectedIndex);

        Image icon = hidden ? hiddenIcon : folderIcon;

        // Deleting and reinserting at the same index keeps the entry's position while giving it
        // the new icon.
        delete(selectedIndex);
        insert(selectedIndex, item, icon);
    }

    // set the icon of an item; mode 0-3 picks a flag icon, any other mode the file type icon

    private void setItemIcon(int mode, int index) {

        // Replaces the icon of the entry at index, or of the selected entry when index is -1.
        Image icon = null;

        // -1 stands for the entry under the cursor.
        if (index == -1) {
            index = getSelectedIndex();
        }

        String item = getString(index);
        String lowerize = item.toLowerCase();

        // Mode 0 is pasteIcon (marked), 1 cutIcon, 2 copyIcon and 3 hiddenFileIcon.
        switch (mode) {
            case 0:
                icon = pasteIcon;
                break;
            case 1:
                icon = cutIcon;
                break;
            case 2:
                icon = copyIcon;
                break;
            case 3:
                icon = hiddenFileIcon;
                break;
        }

        // Any other mode, such as -1, recomputes the icon from the name's extension.
        if (mode < 0 || mode > 3) {

            if (lowerize.endsWith(".jpg")
                    || lowerize.endsWith(".png")
                    || lowerize.endsWith(".gif")
                    || lowerize.endsWith(".jpeg")) {

                // show image file icon
                icon = imageIcon;

            } else if (lowerize.endsWith(".txt")
                    || lowerize.endsWith(".config")
                    || lowerize.endsWith(".ini")
                    || lowerize.endsWith(".mf")) {

                // show text file icon
                icon = textIcon;

            } else if (lowerize.endsWith(".pdf")) {

                // show PDF icon
                icon = pdfIcon;

            } else if (lowerize.endsWith(".doc")
                    || lowerize.endsWith(".ppt")
                    || lowerize.endsWith(".xls")
                    || lowerize.endsWith(".pps")
                    || lowerize.endsWith(".docx")
                    || lowerize.endsWith(".pptx")) {

                // show office file icon
                icon = officeIcon;

            } else if (lowerize.endsWith(".xml")
                    || lowerize.endsWith(".xsl")
                    || lowerize.endsWith(".wml")
                    || lowerize.endsWith(".tld")
                    || lowerize.endsWith(".edml")
                    || lowerize.endsWith(".uml")) {

                // show XML file icon
                icon = xmlIcon;

            } else if (lowerize.endsWith(".mp3")
                    || lowerize.endsWith(".wav")
                    || lowerize.endsWith(".amr")
                    || lowerize.endsWith(".aac")
                    || lowerize.endsWith(".mid")
                    || lowerize.endsWith(".midi")) {

                // show audio file icon
                icon = audioIcon;

            } else if (lowerize.endsWith(".3gp")
                    || lowerize.endsWith(".wmv")
                    || lowerize.endsWith(".rmv")
                    || lowerize.endsWith(".mpg")
                    || lowerize.endsWith(".avi")) {
                // show video file icon
                icon = videoIcon;

            } else if (lowerize.endsWith(".c")
                    || lowerize.endsWith(".cpp")
                    || lowerize.endsWith(".cs")
                    || lowerize.endsWith(".vb")
                    || lowerize.endsWith(".java")) {
                // show code file icon
                icon = devIcon;

            } else if (lowerize.endsWith(".htm")
                    || lowerize.endsWith(".html")
                    || lowerize.endsWith(".css")
                    || lowerize.endsWith(".php")
                    || lowerize.endsWith(".pl")
                    || lowerize.endsWith(".asp")
                    || lowerize.endsWith(".aspx")) {
                // show web file icon
                icon = webIcon;

            } else if (lowerize.endsWith(".zip")
                    || lowerize.endsWith(".rar")
                    || lowerize.endsWith(".tar")
                    || lowerize.endsWith(".jar")) {
                // show archive file icon
                icon = zipIcon;

            } else if (lowerize.endsWith(".exe")
                    || lowerize.endsWith(".hex")
                    || lowerize.endsWith(".dmp")
                    || lowerize.endsWith(".bin")
                    || lowerize.endsWith(".sis")) {
                // show binary file icon
                icon = binaryIcon;

            } else if (lowerize.endsWith(".nth")
                    || lowerize.endsWith(".thm")) {
                icon = nthIcon;

            } else {

                // show generic file icon
                icon = fileIcon;
            }

        }

        // Reinserting at the same index keeps the list order; the entry's text is unchanged.
        delete(index);
        insert(index, item, icon);
    }

    // is the selected item a directory?

    private boolean isDirectorySelected() {
        // ".." counts as a directory here, as does any name ending in the separator.
        String item = getString(getSelectedIndex());
        return (item.endsWith(separator) || item == "..");
    }

    // toggle an item selection mode

    private void toggleItemSelection() {

        // Toggles the mark of the entry under the cursor by looking at its current icon.
        int selectedIndex = getSelectedIndex();
        Image icon = getImage(selectedIndex);

        // will need to check if item is already in clipboard
        if (icon == pasteIcon) {

            // item is selected; deselect
            setItemIcon(-1, selectedIndex);
            // Unmarking restores the type icon and lowers the marked count.
            selectedCount--;

        } else if (icon == cutIcon || icon == copyIcon) {

            // reset the icon and apply clipboard
            setItemIcon(-1, selectedIndex);
            // A cut or copy entry loses its clipboard icon, then the clipboard is rebuilt from the
            // icons that remain.
            reapplyClipboard();


        } else {

            // item is not selected; select
            setItemIcon(0, selectedIndex);
            // A plain entry becomes marked and the count rises.
            selectedCount++;
        }
    }

    // apply selection mode

    private void applySelection() {

        // Mode 0 marks each file with pasteIcon; -1 gives each its type icon back, which also
        // replaces cut, copy and hidden-file icons.
        int iconMode = selectionMode ? 0 : -1;
        selectedCount = 0;

        String item;

        // Runs over ".." at index 0 and all itemCount entries after it; folders and ".." are
        // skipped.
        for (int i = 0; i <= itemCount; i++) {

            // get the item
            item = getString(i);

            // we need only the files, not the directories
            if (!item.endsWith(separator) && item != "..") {

                // When marking, selectedCount ends equal to the number of files.
                if (selectionMode) {

                    selectedCount++;
                }

                // set the icon
                setItemIcon(iconMode, i);
            }
        }
    }

    // add an item to the clipboard

    private void rememberItem(int selectionIndex) {
        // Adds the entry at selectionIndex to the clipboard, starting a new one when the folder
        // differs.
        String newClipboardUrl = currentConnection.getURL();

        // A new folder restarts the clipboard. getURL gives a new String on every call, so the
        // URLs are compared by value.
        if (!newClipboardUrl.equals(clipboardUrl)) {

            clipboardUrl = newClipboardUrl;
            clipboardCount = 0;
            // itemCount slots are enough for one name per listed entry.
            clipboardNames = new String[itemCount];

        } else {

            // Same folder but no array yet, as after Archive: a new array is started.
            if (clipboardNames == null) {
                clipboardCount = 0;
                clipboardNames = new String[itemCount];
            }
        }

        // add selected item to the clipboard
        clipboardNames[clipboardCount] = getString(selectionIndex);
        // The next name goes into the following slot.
        clipboardCount++;

        // decrement selected count
        if (selectedCount > 0) {
            // The entry moves from the marked count into the clipboard; the count does not go
            // below zero.
            selectedCount--;
        }
    }

    // reapply the clipboard selections

    private void reapplyClipboard() {

        // Clearing the URL makes the next rememberItem start a new clipboard, so the names are
        // collected again from the current icons.
        clipboardUrl = null;
        // Marking is redone only for the mode that is on; with neither cut nor copy on, nothing
        // happens.
        if (cutMode) {
            if (!copyMode) {
                setClipboardMode(1);
            }
        } else if (copyMode) {
            if (!cutMode) {
                setClipboardMode(2);
            }

        }
    }

    // mark the selected items for cut or copy

    private void setClipboardMode(int mode) {
        // Sets the cut or copy mode, then gives every flagged entry that mode's icon and records
        // it in the clipboard.
        String newClipboardUrl = currentConnection.getURL();

        // Marking again in the clipboard's folder restarts the clipboard (URLs compared by value).
        if ((cutMode || copyMode) && newClipboardUrl.equals(clipboardUrl)) {
            // Marking again in the clipboard's folder starts a fresh clipboard instead of
            // appending duplicates.
            clipboardUrl = null;
        }

        // Mode 1 sets cut only, 2 sets copy only, and any other value clears both.
        if (mode == 1) {
            cutMode = true;
            copyMode = false;
        } else if (mode == 2) {
            cutMode = false;
            copyMode = true;
        } else {
            cutMode = false;
            copyMode = false;
        }

        // Any entry showing pasteIcon, copyIcon or cutIcon is re-flagged and recorded: two marked
        // files after Cut end with two cutIcons and clipboardCount 2.
        for (int i = 0; i <= itemCount; i++) {

            // check if icon is one of the flag icons
            if ((getImage(i) == pasteIcon)
                    || (getImage(i) == copyIcon)
                    || (getImage(i) == cutIcon)) {

                // set the flag icon
                setItemIcon(mode, i);

                // and save the item to the clipboard
                rememberItem(i);
            }
        }
    }

    // paste selected items

    private void pasteItems() {

        // setup worker; mode 1 moves, 0 copies
        pasteWorkerTask.setSource(clipboardUrl, currentConnection.getURL());
        // The worker gets the clipboard's folder as source and the open folder as destination.
        pasteWorkerTask.mode = (cutMode) ? 1 : 0;
        pasteWorkerTask.names = clipboardNames;
        // Only the first count names of the array are meant to be used.
        pasteWorkerTask.count = clipboardCount;

        workerThread = new Thread(pasteWorkerTask);
        workerThread.start();

        // The count is reset so a second Paste reports nothing to paste; the names stay in
        // clipboardNames.
        clipboardCount = 0;
    }

    /**
     * Delete selected items.
     */
    private void deleteSelected() {

        // Deletes either the entry under the cursor or every marked entry, depending on
        // selectedCount.
        FileConnection connection = null;

        try {

            // With no marked entry, the entry under the cursor is deleted here on the calling
            // thread.
            if (selectedCount == 0) {

                // The entry URL is the current folder URL plus the listed name.
                connection = (FileConnection) Connector.open(currentConnection.getURL() + getString(getSelectedIndex()),
                        Connector.READ_WRITE);

                try {

                    // An entry that no longer exists is skipped without error.
                    if (connection.exists()) {
                        connection.delete();
                    }

                } catch (IOException ne) {

                    // handle the delete error
                    midlet.showAlert("The directory is not empty.", AlertType.ERROR, returnScreen);

                }

                // The finally block below checks the connection again after this close.
                connection.close();

            } else if (selectedCount > 0 && selectedCount <= itemCount) {

                // The array holds exactly selectedCount names, gathered from entries showing
                // pasteIcon.
                String deleteNames[] = new String[selectedCount];
                int found = 0;

                // The scan stops once selectedCount marked entries have been found.
                for (int i = 0; i <= itemCount; i++) {
                    if (getImage(i) == pasteIcon) {
                        deleteNames[found] = getString(i);
                        found++;
                    }

                    if (found == selectedCount) {
                        break;
                    }
                }

                // multiple delete (worker mode 2)

                pasteWorkerTask.setSource(clipboardUrl, currentConnection.getURL());
                // Mode 2 makes the worker delete the given names, where 0 copies and 1 moves.
                pasteWorkerTask.mode = 2;
                pasteWorkerTask.names = deleteNames;
                pasteWorkerTask.count = selectedCount;

                workerThread = new Thread(pasteWorkerTask);
                workerThread.start();

                // The marks are no longer counted once the worker has the names.
                selectedCount = 0;

            }

        } catch (Exception e) {

            midlet.reportException(e, this);

        } finally {
            try {

                if (connection != null) {
                    connection.close();
                }

            } catch (Exception e) {

                midlet.reportException(e, this);

            }

        }

    }

    // set the full path

    public final void setPendingDir(String path) {
        // Normalises a typed path to end in the separator: "E:" becomes "E:/", "E:/Photos" becomes
        // "E:/Photos/", and "E:/" stays unchanged.
        pendingPath = path;
        pendingFlag = true;

        // A bare drive name gets the separator here, so the next check finds nothing to add.
        if (pendingPath.endsWith(":")) {
            pendingPath = pendingPath + separator;
        }

        // Any other path without a trailing separator gets one, so openPath treats it as a folder.
        if (!pendingPath.endsWith(separator)) {
            pendingPath = pendingPath + separator;
        }
    }

    // open the pending path, if one is set

    public final void openPendingPath() {
        // Opens the path stored by setPendingDir, if one is waiting.
        if (pendingFlag) {
            // The flag is cleared before opening, so a failing path is not tried again.
            pendingFlag = !pendingFlag;
            openPath(pendingPath);

        }
    }

    /**
     * Flips the mark on every file: marked files get their type icon back, all others get
     * pasteIcon, and selectedCount follows each change.
     */
    private void invertSelection() {

        String item;
        int iconMode = -1;

        // Covers ".." at index 0 and all itemCount entries; folders and ".." are skipped.
        for (int i = 0; i <= itemCount; i++) {

            // get the item
            item = getString(i);

            // we need only the files, not the directories
            if (!item.endsWith(separator) && item != "..") {

                // Only pasteIcon counts as marked, so cut, copy or hidden files become marked
                // here.
                if (getImage(i) == pasteIcon) {

                    iconMode = -1;
                    selectedCount--;
                } else {
                    iconMode = 0;
                    selectedCount++;
                }

                // set the icon
                setItemIcon(iconMode, i);
            }
        }
    }

    /**
     * Called when a root is added or removed; the roots are reloaded and the roots view replaces
     * any folder listing.
     */
    public final void rootChanged(int changeType, String rootName) {
        loadRoots();
        showRoots();
    }

    // is the item one of the roots?

    public final boolean isRoot(String item) {
        // Compares by string equality against the stored root names, e.g. "E:/"; with no roots
        // loaded every item is a non-root.
        if (!rootList.isEmpty()) {

            if (!rootList.contains(item)) {

                return false;
            }

            return true;

        } else {
            return false;
        }
    }

    // stop any running worker threads

    public final void stopWorkers() {

        // Calls stop on the image and paste workers if they exist.
        if (imageWorkerTask != null) {
            imageWorkerTask.stop();
        }

        if (pasteWorkerTask != null) {
            pasteWorkerTask.stop();
        }
    }

    // enter selection mode

    private void enterSelectionMode() {
        // selectCommand becomes the select action and the exit entry appears in the menu.
        setSelectCommand(selectCommand);
        this.addCommand(exitSelectionCommand);
    }

    // exit selection mode

    private void exitSelectionMode() {
        // openCommand becomes the select action again; adding selectCommand back keeps it in the
        // menu, and under MIDP adding a command already present has no effect.
        setSelectCommand(openCommand);
        this.removeCommand(exitSelectionCommand);
        this.addCommand(selectCommand);
    }

    // open torch light

    private void openTorch() {
        // The canvas is started on its own thread and then shown.
        workerThread = new Thread(torchScreenTask);
        workerThread.start();
        Display.getDisplay(midlet).setCurrent(torchScreenTask);
    }

    // get platform matches
    private static boolean platformMatches(String p) {
        boolean matches = false;
        // A null platform property matches no vendor.
        if (platform != null && (platform.indexOf(p) != -1)) {
            matches = true;
        }
        return matches;
    }

    // remember selected items

    private void rememberSelection() {

        // add selected items

        for (int i = 0; i <= itemCount; i++) {

            // check if icon is one of the flag icons
            if (getImage(i) == pasteIcon) {

                // save the item to the clipboard and reset the icon
                rememberItem(i);

            }
        }

        // nothing was remembered yet
        if (clipboardNames == null) {
            // With nothing marked and no clipboard array yet, a one-slot array is made so the
            // entry under the cursor can be stored in slot 0.
            clipboardNames = new String[1];
        }

        // check if we have a selection
        if (clipboardNames[0] == null) {
            // set the first item as the save name
            clipboardNames[0] = getString(getSelectedIndex());
        }

    }
}
