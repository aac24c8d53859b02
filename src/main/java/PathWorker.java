import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text prompt for a name or a path: mode 0 renames targetUrl, mode 1 makes a folder in
 * targetUrl and mode 2 jumps to the typed path.
 */
public final class PathWorker extends TextBox implements CommandListener, Runnable {

    private FileExplorerMidlet midlet;

    /** List shown again after OK or Cancel */
    private FileListScreen previous;

    private Command okCommand;
    private Command cancelCommand;

    private int mode;

    /**
     * Rename: the URL of the entry; new folder: the URL of the folder it is made in. Jump to
     * path does not read it.
     */
    public String targetUrl;

    public PathWorker(FileExplorerMidlet midlet, FileListScreen previous) {
        super("", "", 256, TextField.ANY);
        this.midlet = midlet;
        this.previous = previous;

        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setPrompt(String prompt) {
        this.setTitle(prompt);
    }

    public final void setText(String text) {
        // A longer text than the box holds would be refused, so the box grows to fit it.
        if (text.length() > getMaxSize()) {
            setMaxSize(text.length());
        }
        this.setString(text);
    }

    /**
     * Shows the prompt; the work is done when OK is chosen.
     */
    public final void run() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
        } else if (c == okCommand) {
            final String text = getString();
            // The list comes back first and the work runs after it, serialized with the display
            // events, so an alert that the work raises shows over the list.
            Display.getDisplay(midlet).setCurrent(previous);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    apply(text);
                }
            });
        }
    }

    // rename, make the folder or jump, as the mode says

    private void apply(String text) {
        if (mode == 2) {
            previous.setPendingDir(text);
            previous.openPendingPath();
            return;
        }

        // A name holds no path, so a trailing separator typed for a folder is dropped.
        if (text.endsWith(FileListScreen.separator)) {
            text = text.substring(0, text.length() - 1);
        }

        FileConnection connection = null;
        try {
            if (mode == 0) {
                connection = (FileConnection) Connector.open(targetUrl, Connector.READ_WRITE);
                connection.rename(text);
            } else {
                connection = (FileConnection) Connector.open(targetUrl + text + FileListScreen.separator,
                        Connector.READ_WRITE);
                connection.mkdir();
            }
            previous.listDirectory("");
        } catch (Exception e) {
            midlet.reportException(e, previous);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
