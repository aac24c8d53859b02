import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form to create a new theme from selected files
 */
public final class ThemeEditorForm extends Form implements CommandListener, Runnable {

    private FileExplorerMidlet midlet;
    private ArchiveTypeList previous; // previous screen

    // makes the archive
    private ZipJob themeWriter;
    // to write the XML file
    private FileConnection themeFile;
    private OutputStream themeStream;
    private XmlWriter xmlWriter;

    // list of resources to choose from
    private ChoiceGroup[] choices;
    private TextField themeName;
    private Command makeCommand;
    private Command backCommand;

    private String[] selectedFiles;
    private String[] themeFiles; // list of all the files required for creating this theme
    private String colorNames[]; // data regarding the color schemes

    // row 0: display names, row 1: tag names, row 2: attribute names
    private String fieldTable[][]; // contains all the info like title, field value and where it comes from

    private String folder;
    /**
     * The descriptor is written into folder, then passed to the zip job with setMoveOptions.
     */
    private String descriptorName = "theme_descriptor.xml"; // name of the theme descriptor, this will be inside the zip file
    private String doctype = " theme PUBLIC \"-//NOKIA//DTD THEME 1.1//EN\" \"theme.dtd\"";
    private Thread worker;

    /**
     * Only used as scratch space by removeEmptyFiles.
     */
    private Vector validFiles = new Vector();
    private Vector themeFileList;

    // default ringtone, defined statically inside the jar file
    private String defaultRingtone = "Stargazing.mid";
    /**
     * ringtonePrefix + defaultRingtone is the path inside the jar; inside the theme the file is
     * referenced by the bare name.
     */
    private String ringtonePrefix = "/rt/";

    public ThemeEditorForm(FileExplorerMidlet midlet, ArchiveTypeList previous) {
        super ("New Theme");
        this.midlet = midlet;
        this.previous = previous;

        // The zip job gets the screen before previous, not previous itself.
        themeWriter = new ZipJob(this.midlet, previous.previousScreen);
        xmlWriter = new XmlWriter();

        // initialize field data
        fieldTable = new String[4][8];

        // pretty printed names
        fieldTable[0][0] = "Wallpaper";
        fieldTable[0][1] = "Screensaver";
        fieldTable[0][2] = "Background";
        fieldTable[0][3] = "Ringtone";
        fieldTable[0][4] = "Color Scheme";
        fieldTable[0][5] = "Wallpaper Mini*";
        fieldTable[0][6] = "Background Mini*";
        fieldTable[0][7] = "Color Scheme Mini*";

        // field names
        fieldTable[1][0] = "wallpaper";
        fieldTable[1][1] = "screensaver";
        fieldTable[1][2] = "background";
        fieldTable[1][3] = "ringtone";
        fieldTable[1][4] = "colorscheme";
        fieldTable[1][5] = "wallpaper-mini";
        fieldTable[1][6] = "background-mini";
        fieldTable[1][7] = "colorscheme-mini";

        // attribute name values
        fieldTable[2][0] = "src";
        fieldTable[2][1] = "src";
        fieldTable[2][2] = "src";
        fieldTable[2][3] = "src";
        fieldTable[2][4] = "color";
        fieldTable[2][5] = "src";
        fieldTable[2][6] = "src";
        fieldTable[2][7] = "color";

        // color names
        colorNames = new String[9];
        colorNames[0] = "Blue";
        colorNames[1] = "Brown";
        colorNames[2] = "Grey";
        colorNames[3] = "Green";
        colorNames[4] = "Orange";
        colorNames[5] = "Pink";
        colorNames[6] = "Red";
        colorNames[7] = "Violet";
        colorNames[8] = "Black";

        // create theme name text field
        themeName = new TextField("Theme Name:", "", 64, TextField.ANY);
        this.append(themeName);

        // create choices groups for the various field types
        choices = new ChoiceGroup[fieldTable[0].length];
        for (int i = 0; i < fieldTable[0].length; ++i) {
            choices[i] = new ChoiceGroup(fieldTable[0][i] + ":", ChoiceGroup.POPUP);
            this.append(choices[i]);
        }

        // add default values for color choices
        for (int i = 0; i < colorNames.length; ++i) {
            // Color groups are filled once here and reset skips them, so they keep their items and
            // selection between uses.
            choices[4].append(colorNames[i], null); // for colorscheme
            choices[7].append(colorNames[i], null); // for colorscheme-mini
        }

        makeCommand = new Command("Make", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        this.addCommand(makeCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // writeTheme must run first because it builds themeFiles, which setZipInfo reads; if it
        // fails, it reports the error and clears themeFiles, and nothing is archived.
        if (c == makeCommand) {
            // create a jar out of the files, a theme is just a jar with xml file with descriptor
            writeTheme();
            if (themeFiles == null) {
                return;
            }
            // add the descriptor file too and set the options
            themeWriter.setZipInfo(folder, themeFiles);
            themeWriter.compressionLevel = 1;
            themeWriter.zipPath = folder + themeName.getString() + ".nth";
            themeWriter.setMoveOptions(folder + descriptorName, true);
            worker = new Thread(themeWriter);
            worker.start();
        }
        else if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
            reset();
        }
    }

    /**
     * Reset comes first so files from an earlier run don't pile up in the groups that
     * populateChoices appends to.
     */
    public final void run() {
        // clean up the theme form
        reset();
        // fill the choices from the selected files passed to us
        populateChoices();
        // visit the form
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Must be called before run. folder is joined to file names with no separator added, so it
     * should end with one.
     */
    public final void setSource(String folder, String[] fileNames) {
        // the resources are to be created from
        this.folder = folder;
        // files selected to populate the choice items
        this.selectedFiles = fileNames;
    }

    /**
     * Each file group ends up with "-- NONE --" at index 0; writeTheme treats index 0 as "nothing
     * chosen".
     */
    private void reset() {
        themeName.setString("");

        for (int i = 0; i < choices.length; ++i) {
            if (i == 4 || i == 7) // dont reset color choices
                continue;
            choices[i].deleteAll();
            choices[i].insert(0, "-- NONE --", null);
            choices[i].setSelectedIndex(0, true);
        }
    }

    // populate the choices groups with files
    private void populateChoices() {
        String ext;

        // drop empty entries from the selected files
        removeEmptyFiles();

        // for each file add it to the proper choices
        for (int i = 0; i < selectedFiles.length; ++i) {
            // The extension is the part after the last dot, lowercased.
            ext = selectedFiles[i].substring(selectedFiles[i].lastIndexOf('.') + 1).toLowerCase();

            if (ext.equals("jpg") || ext.equals("gif") || ext.equals("m3g") || ext.equals("png") || ext.equals("jpeg")) {
                choices[0].append(selectedFiles[i], null); // wallpaper
                choices[1].append(selectedFiles[i], null); // screensaver
                choices[2].append(selectedFiles[i], null); // background
                choices[5].append(selectedFiles[i], null); // wallpaper mini
                choices[6].append(selectedFiles[i], null); // background mini
            }

            else if (ext.equals("wav") || ext.equals("mp3") || ext.equals("aac") || ext.equals("mid") || ext.equals("midi") || ext.equals("amr"))
                choices[3].append(selectedFiles[i], null); // ringtone
        }

        // Preselect the first real file (index 1) wherever one exists; color groups keep their own
        // selection.
        for (int i = 0; i < choices.length; ++i) {
            if (i != 4 && i != 7 && choices[i].size() > 1)
                choices[i].setSelectedIndex(1, true);
        }
    }

    // write the theme descriptor file and collect the files that go into the theme
    private void writeTheme() {
        // A fresh list on each Make keeps files from earlier themes out of the archive.
        themeFileList = new Vector();

        try {
            // create the file
            themeFile = (FileConnection)Connector.open(folder + descriptorName, Connector.READ_WRITE);
            // clean it up
            if (themeFile.exists())
                themeFile.delete();
            // The file is deleted and recreated so no old descriptor content survives past the new
            // end.
            themeFile.create();
            // open a stream to write to
            themeStream = themeFile.openOutputStream();

            xmlWriter = new XmlWriter();
            xmlWriter.setOutput(themeStream, "UTF-8");

            xmlWriter.startDocument("UTF-8", null);

            // write the doctype line
            xmlWriter.writeText("\n");
            xmlWriter.writeDoctype(doctype);
            xmlWriter.writeText("\n");

            // start the root tag
            xmlWriter.startTag("", "theme");
            xmlWriter.writeAttribute("", "name", themeName.getString());
            xmlWriter.writeAttribute("", "version", "1.0");
            xmlWriter.writeText("\n");

            // write all of the chosen attributes
            int selected;
            String attribValue;
            for (int i = 0; i < choices.length; ++i) {
                selected = choices[i].getSelectedIndex();
                attribValue = choices[i].getString(selected);

                // Ringtone (3) always yields a tag: with NONE the jar ringtone is listed by its
                // jar path and named in the theme by its bare name.
                switch (i) {
                    // for field types wallpaper, screensaver, background, wallpapermini and backgroundmini:
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        // if "NONE" was selected, just don't do anything, it is optional
                        if (selected == 0)
                            continue; // i.e. move to the next i iteration
                        attribValue = folder + attribValue;
                        // add to list only if it was not already present, no need to add it twice in the jar
                        if (themeFileList.indexOf(attribValue) == -1)
                            themeFileList.addElement(attribValue);
                        // this is the relative path inside the final zip package
                        attribValue = attribValue.substring(folder.length());
                        break;

                    // for field type ringtone
                    case 3:
                        // for ringtone, if NONE is selected, default one is used
                        // else, one from the file system is used
                        if (selected == 0)
                            attribValue = ringtonePrefix + defaultRingtone;
                        else
                            attribValue = folder + attribValue;
                        // add to list only if it was not already present, no need to add it twice in the jar
                        if (themeFileList.indexOf(attribValue) == -1)
                            themeFileList.addElement(attribValue);
                        // this is the relative path inside the final zip package
                        if (selected == 0)
                            attribValue = defaultRingtone;
                        else
                            attribValue = attribValue.substring(folder.length());
                        break;

                    // field type colorscheme and mini-colorscheme
                    case 4:
                    case 7:
                        // E.g. "Violet" is written as "violet".
                        attribValue = attribValue.toLowerCase();
                        break; // color names are written in lower case
                }

                // start and end the tag and attributes
                xmlWriter.startTag("", fieldTable[1][i]); //field
                xmlWriter.writeAttribute("", fieldTable[2][i], attribValue);
                xmlWriter.endTag("", fieldTable[1][i]);
                xmlWriter.writeText("\n");
            }

            // add the descriptor file as well as all theme files
            themeFileList.addElement(folder + descriptorName);

            // copy the collected file list into an array
            themeFiles = new String[themeFileList.size()];

            // The descriptor was added last, so it is always the final entry of themeFiles.
            for (int i = 0; i < themeFileList.size(); ++i)
                themeFiles[i] = (String)themeFileList.elementAt(i);

            // end the root tag
            xmlWriter.endTag("", "theme");
            xmlWriter.writeText("\n");
            xmlWriter.endDocument();
            xmlWriter.close();
            themeStream.flush();
            themeStream.close();
            themeFile.close();
        }
        catch (Exception ex)
        {
            midlet.reportException(ex, this);
            themeFiles = null;
        }

    }

    /**
     * Replaces selectedFiles with a compacted copy that keeps the original order.
     */
    private void removeEmptyFiles() {
        validFiles = new Vector();

        for (int i = 0; i < selectedFiles.length; ++i)
            if (selectedFiles[i] != "" && selectedFiles[i] != null)
                validFiles.addElement(selectedFiles[i]);

        selectedFiles = new String[validFiles.size()];
            
        for (int i = 0; i < validFiles.size(); ++i)
            selectedFiles[i] = (String)validFiles.elementAt(i);
    }
}
