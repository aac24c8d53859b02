/*
 * Builds a fixed help form with the application icon and four text sections drawn in the midlet's
 * proportional font, and returns to whatever screen was showing before when Back is pressed. All
 * layout and text are set once in the constructor, and commandAction only reacts to the Back
 * command, so the form never changes after it is created.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class HelpScreen extends Form implements CommandListener {

    private FileExplorerMidlet midlet;
    /**
     * Screen restored on Back; it is kept by reference and is never rebuilt or checked here.
     */
    private Displayable previous;

    private Command backCommand;

    private StringItem explorerItem;
    private StringItem settingsItem;
    private StringItem viewerItem;
    private StringItem contactItem;

    private ImageItem iconItem;

    public HelpScreen(FileExplorerMidlet midlet, Displayable previous) {
        super ("Help");
        this.midlet = midlet;
        this.previous = previous;

        explorerItem = new StringItem("FileExplorer", "");
        settingsItem = new StringItem("Settings", "");
        viewerItem = new StringItem("Image Viewer", "");
        contactItem = new StringItem("Contact", "");

        backCommand = new Command ("Back", Command.BACK, 1);

        // The icon comes from midlet.appIcon, so that field must be set before this form is built;
        // LAYOUT_NEWLINE_BEFORE puts the icon on its own row at the top.
        iconItem = new ImageItem("", midlet.appIcon, ImageItem.LAYOUT_NEWLINE_BEFORE, "");

        // The same font is applied to all four text items, so midlet.propFont must also be ready
        // before construction.
        explorerItem.setFont(midlet.propFont);
        settingsItem.setFont(midlet.propFont);
        contactItem.setFont(midlet.propFont);
        viewerItem.setFont(midlet.propFont);

        // Only this item forces a line break after itself, which pushes the settings text onto a
        // new row; the later sections rely on the newlines inside their own text.
        explorerItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        explorerItem.setText
            ("FileExplorer is a program for managing the contents of the filesystem." +
             "The features supported are copy, moving & deleting of files, hiding/unhiding of folders and files." +
             "Also read-only files and folders are not deleted either when moving or deleting." +
             "The folders which contain some data will not be deleted." + 
             " To delete them either empty them or unhide them and use phone's system." +
             "Opening of image files and editing of text and other types of files is supported.");

        settingsItem.setText
            ("» Login Check: Enable/Disable password access." +
             "\n" +
             "» Password: Change the password." +
             "\n" +
             "» Number of invalid attempts: Number of wrong password entries before the program shuts down." +
             "\n");

        viewerItem.setText
            ("The image viewer help in seeing the images. It also support slideshow feature. It has various short cuts which are as follows:\n" +
            "» Direction Keys: Move Image\n" +
            "» 1/3: Prev/Next Image\n" +
            "» 2: Image Info\n" +
            "» 4/6: Prev/Next Slide\n" +
            "» 5: Start/Stop Slideshow\n" +
            "» 7/9: Zoom In/Out\n" +
            "» 8: Reset Zoom");

        contactItem.setText
            ("Please send bug reports, suggestions and feedback to :\n\n" +
            "Sam Rivers\n" +
            "feedback@mailhost.example\n\n" +
            "with FileExplorer as the subject. Thank you for using FileExplorer. Hope you find it useful.");

        // Append order is the on-screen order: the icon, then the explorer, settings, viewer and
        // contact sections.
        this.append(iconItem);
        this.append(explorerItem);
        this.append(settingsItem);
        this.append(viewerItem);
        this.append(contactItem);
        this.addCommand(backCommand);

        // The form is its own listener, so the Back command is delivered to commandAction below.
        this.setCommandListener(this);
    }

    /**
     * Any command other than backCommand is ignored, and the Displayable argument is not used.
     */
    public final void commandAction (Command c, Displayable d) {
        if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
        }

    }
}
