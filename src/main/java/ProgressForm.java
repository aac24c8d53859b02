/*
 * Shows the progress of a background file job: a file-name line, a file-count line, a per-file
 * gauge and a total gauge. The job updates these through the setters while it runs. run() puts the
 * form on screen and adds Cancel only when cancelFlag has been set. Cancel only raises that flag,
 * so the job itself must poll it. showCompletion and showPackedResult replace Cancel with OK, and
 * OK returns to the list screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * This class is being utilized as the progress window for execution
 * of background processes.
 * 
 */
public final class ProgressForm extends Form implements CommandListener, Runnable {

    // member variables

    private FileExplorerMidlet midlet;

    private FileListScreen     returnScreen;

    private Command            okCommand;

    private Command            cancelCommand;

    private StringItem         fileNameItem;

    private StringItem         fileCountItem;

    private Gauge              fileGauge;

    private Gauge              totalGauge;

    /**
     * Set by the job before run(). Its cancelled field is the only path from the Cancel command
     * back to the worker thread.
     */
    public CancelState         cancelFlag;

    // constructor

    public ProgressForm(FileExplorerMidlet midlet, FileListScreen returnScreen) {
        super("FileExplorer");

        // member variables
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.setCommandListener(this);

        // create fields
        fileNameItem = new StringItem("", "");
        fileCountItem = new StringItem("", "");
        // Both gauges start with a maximum of 100 until setFileMax or setTotalMax rescales them,
        // so the matching maximum has to be set before values for the bar to show the right
        // fraction.
        fileGauge = new Gauge("File Progress:", false, 100, 0);
        totalGauge = new Gauge("Total Progress:", false, 100, 0);

        // set field fonts
        fileNameItem.setFont(midlet.propFont);
        fileCountItem.setFont(midlet.propFont);

        // set layout
        fileNameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        fileCountItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);

        // add components to form
        this.append(fileNameItem);
        this.append(fileCountItem);
        this.append(fileGauge);
        this.append(totalGauge);
    }

    // public methods

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // OK is only added by the completion methods, so this leaves a finished job. Removing
            // OK keeps it off the form if the form is shown again.
            Display.getDisplay(midlet).setCurrent(returnScreen);
            this.removeCommand(okCommand);
        } else if (c == cancelCommand) {
            cancelFlag.cancelled = true;
        }
    }

    public final void run() {
        // Cancel is offered only to a job that hands in its cancel flag.
        if (cancelFlag != null) {
            this.addCommand(cancelCommand);
        }
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void showTitle(String s) {
        this.setTitle(s);
    }

    public final void setFileProgress(int value) {
        fileGauge.setValue(value);
    }

    public final void setTotalProgress(int value) {
    	
        totalGauge.setValue(value);
    }

    public final void setFileName(String s) {
        fileNameItem.setText("File Name: " + s);
    }

    public final void setFileCounter(int number, int total) {
        fileCountItem.setText("File No.: " + String.valueOf(number) + " of " + String.valueOf(total));
    }

    /**
     * @param count
     * @param runMode 0 = copied, 1 = moved, otherwise deleted
     */
    public final void showCompletion(int count, int runMode) {
        // For example, count 1 and runMode 1 give "1 file successfully moved." and count 0 gives
        // "0 files ...". Only modes 0 and 1 are tested, so any other value reads as deleted.
        fileNameItem.setText(String.valueOf(count) + " file" + (count == 1 ? "" : "s") + " successfully "
                + (runMode == 0 ? "copied." : runMode == 1 ? "moved." : "deleted."));
        // Per MIDP, removing a command the form does not hold has no effect, so this works whether
        // or not Cancel was ever added.
        this.removeCommand(cancelCommand);
        this.addCommand(okCommand);
    }

    public final void setFileCountText(String count) {
        fileCountItem.setText(count);
    }

    public final void setFileMax(int max) {
        fileGauge.setMaxValue(max);
    }

    public final void setTotalMax(int max) {
        totalGauge.setMaxValue(max);
    }

    public final void showPackedResult(int fileCount, String task) {
        fileNameItem.setText(String.valueOf(fileCount) + " file" + (fileCount == 1 ? "" : "s")
                + " successfully " + task + ".");
        this.removeCommand(cancelCommand);
        this.addCommand(okCommand);
    }
}
