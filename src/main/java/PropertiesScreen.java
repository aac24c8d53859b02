/*
 * Builds a read-only form that describes one file-system entry, then shows it. run opens itemPath
 * for reading, appends one labelled line per property, makes the form current and closes the
 * connection whether reading failed or not. On a failure the form is not shown, and the exception
 * goes with the list to the MIDlet's reporter. Back returns to that list.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Properties of a file, a folder or a drive. itemName and itemPath must be set before run.
 */
public final class PropertiesScreen extends Form implements CommandListener, Runnable {

    private FileExplorerMidlet midlet;
    private FileListScreen previous;

    private Command backCommand;

    /** Entry name as the list shows it */
    public String itemName;

    /** Full URL of the entry */
    public String itemPath;

    public PropertiesScreen(FileExplorerMidlet midlet, FileListScreen previous) {
        super("Properties");
        this.midlet = midlet;
        this.previous = previous;

        backCommand = new Command("Back", Command.BACK, 1);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Reads the entry and shows the form; a failure is reported with the list to return to.
     */
    public final void run() {
        FileConnection connection = null;

        try {
            connection = (FileConnection) Connector.open(itemPath, Connector.READ);
            // A URL that ends in a colon followed by the separator names a drive root; a drive
            // gets total and free space instead of a size.
            boolean drive = itemPath.endsWith(":" + FileListScreen.separator);

            addField("Name:", itemName);
            addField("Path:", itemPath.substring("file:///".length()));
            addField("Type:", drive ? "Drive" : connection.isDirectory() ? "Folder" : "File");

            if (drive) {
                addField("Total Size:", connection.totalSize() + " bytes");
                addField("Free Space:", connection.availableSize() + " bytes");
            } else if (connection.isDirectory()) {
                // true makes the total include the files of every subfolder.
                addField("Size:", connection.directorySize(true) + " bytes");
            } else {
                addField("Size:", connection.fileSize() + " bytes");
            }

            addField("Modified:", formatTime(connection.lastModified()));
            addField("Readable:", connection.canRead() ? "Yes" : "No");
            addField("Writable:", connection.canWrite() ? "Yes" : "No");
            addField("Hidden:", connection.isHidden() ? "Yes" : "No");

            Display.getDisplay(midlet).setCurrent(this);
        } catch (Exception e) {
            midlet.reportException(e, previous);
        } finally {
            // Closing in finally also runs after a failure, and an error while closing is ignored,
            // so it cannot hide the reported error or the form already shown.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
        }
    }

    /**
     * Each field is a StringItem in the MIDlet's property font, with a line break after it so each
     * property sits on its own line.
     */
    private void addField(String label, String text) {
        StringItem item = new StringItem(label, text);
        item.setFont(midlet.propFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(item);
    }

    // yyyy-mm-dd hh:mm in local time; 0 means the time is not known

    private static String formatTime(long time) {
        if (time == 0) {
            return "Unknown";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // Calendar months count from 0, hence the +1: a March timestamp gives month 2, written as
        // 03.
        return calendar.get(Calendar.YEAR) + "-" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                + twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
    }

    private static String twoDigits(int value) {
        // Pads a single digit with a leading zero: 7 gives 07, and 12 stays 12.
        return (value < 10 ? "0" : "") + value;
    }
}
