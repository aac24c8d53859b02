/*
 * Shows a list of built-in text templates, each with a category icon, and on Select hands the
 * chosen template's resource path inside the jar to a TextEditorForm, which then runs on a new
 * thread. Each row of the templates table holds a display name, a resource path and an icon index
 * stored as a string. Cancel returns to the FileListScreen this list was opened from. run only
 * makes this list the current screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Create a new file based on a built in template
 */
public final class TemplateScreen extends List implements CommandListener, Runnable {

    private FileExplorerMidlet midlet;
    private FileListScreen previous;

    private Command selectCommand;
    private Command cancelCommand;

    /**
     * Row layout is [display name, resource path, icon index]; the index column is parsed with
     * Integer.parseInt when the list is filled, so it must hold "0" to "3".
     */
    private String templates[][];
    /**
     * Indexed by the template's icon column: 0 File, 1 Web, 2 XML, 3 Dev.
     */
    private Image icons[];
    /**
     * A single editor form is reused for every selection; only its filePath changes before each
     * run.
     */
    private TextEditorForm loader;
    private Thread loaderThread;

    /**
     * Set by setPath and not read anywhere in this class.
     */
    public String path;

    public TemplateScreen(FileExplorerMidlet midlet, FileListScreen previous) {
        super ("Templates", List.IMPLICIT);
        this.midlet = midlet;
        this.previous = previous;

        // create table of templates
        // where to get the template from & what icon to associate
        templates = new String[14][3];
        icons = new Image[4]; // for File, Web, XML, Dev

        selectCommand = new Command("Select", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
        // In an IMPLICIT list this makes activating an item send selectCommand to commandAction,
        // the same as choosing Select from the menu.
        this.setSelectCommand(selectCommand);
        this.setCommandListener(this);

        // Built once with this list as its previous screen.
        loader  = new TextEditorForm(this.midlet, this);

        templates[0][0] = "Blank";
        templates[0][1] = "/templates/blank.txt";
        templates[1][0] = "HTML Simple";
        templates[1][1] = "/templates/htmlsimple.html";
        templates[2][0] = "XHTML 1.0 Tr";
        templates[2][1] = "/templates/xhtml10tr.html";
        templates[3][0] = "XHTML-MP";
        templates[3][1] = "/templates/xhtmlmp.html";
        templates[4][0] = "XML";
        templates[4][1] = "/templates/xmlsimple.xml";
        templates[5][0] = "WML";
        templates[5][1] = "/templates/wml.wml";
        templates[6][0] = "EDML";
        templates[6][1] = "/templates/edml.edml";
        templates[7][0] = "TLD";
        templates[7][1] = "/templates/tld.tld";
        templates[8][0] = "ASP JScript";
        templates[8][1] = "/templates/aspjs.asp";
        templates[9][0] = "ASP VB";
        templates[9][1] = "/templates/aspvb.asp";
        templates[10][0] = "ASP.NET C#";
        templates[10][1] = "/templates/aspncs.aspx";
        templates[11][0] = "ASP.NET VB";
        templates[11][1] = "/templates/aspnvb.aspx";
        templates[12][0] = "HTML 4.01 Tr";
        templates[12][1] = "/templates/html401tr.html";
        templates[13][0] = "XHTML 1.1";
        templates[13][1] = "/templates/xhtml11.html";

        // For example, row 8 "ASP JScript" holds "3", so its entry is shown with icons[3], the Dev
        // icon.
        templates[0][2] = "0";
        templates[1][2] = "1";
        templates[2][2] = "1";
        templates[3][2] = "1";
        templates[4][2] = "2";
        templates[5][2] = "2";
        templates[6][2] = "2";
        templates[7][2] = "2";
        templates[8][2] = "3";
        templates[9][2] = "3";
        templates[10][2] = "3";
        templates[11][2] = "3";
        templates[12][2] = "1";
        templates[13][2] = "1";
        
        // If any image fails to load, all four slots are cleared, so every entry appears as text
        // only rather than a mix of icons and gaps.
        try {
            icons[0] = Image.createImage("/icons/File.png");
            icons[1] = Image.createImage("/icons/Web.png");
            icons[2] = Image.createImage("/icons/XML.png");
            icons[3] = Image.createImage("/icons/Dev.png");
        }
        catch (Exception e) {
            for (int i = 0; i < icons.length; ++i)
                icons[i] = null;
        }

        // add template names to the form
        for (int i = 0; i < templates.length; ++i)
            this.append(templates[i][0], icons[Integer.parseInt(templates[i][2])]);
    }

    public final void commandAction(Command c, Displayable d) {
        int selection = this.getSelectedIndex();

        if (c == selectCommand) {
            // load this new file into the text editor
            // pass the path of the template to be loaded, inside the jar
            loader.filePath = templates[selection][1];
            // Each Select starts a new thread, so loading the template does not block the UI event
            // thread; the reference to any earlier thread is overwritten.
            loaderThread = new Thread(loader);
            loaderThread.start();
        }

        else if (c == cancelCommand) {
            // Yields only when a load has been started before; it does not wait for that load to
            // finish.
            if (loaderThread != null)
                Thread.yield();
            // set the previous screen
            Display.getDisplay(midlet).setCurrent(previous);
            // A garbage collection hint made after leaving this screen.
            System.gc();
        }
    }

    public final void run() {
        // set current form to this template form
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void setPath(String s) {
        // drop the first 8 characters of the path
        path = s.substring(8);
    }
}
