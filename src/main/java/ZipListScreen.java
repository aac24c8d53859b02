import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This class is being a screen for a user accessible list to be
 * archived.
 * 
 */
public final class ZipListScreen extends List implements CommandListener, Runnable {

    // member variables

    /** Main - Midlet*/
    private FileExplorerMidlet midlet;

    /** Previous screen */
    private ArchiveTypeList	previous;

    /** Folder of the files to zip */
    private String		zipDirectory;

    /** File names */
    private String[]    fileNames;
    
    /* 
     * Arrays to hold item names of v/Zip list as list
     * items are displayed (after user deletion)
     */
    private String[] displayedNames;
    
    /** Pack command */
    private Command     packCommand;    

    /** Back command */
    private Command     backCommand;   
    
    /** Delete command */
    private Command     deleteCommand;
    
    /** List size */
    private int  		listSize;
    
    private ZipJob zipJob;    
    
    /** Worker thread for job generation */
    private Thread workerThread;
    
	/** TextBox for ZIP file name entry */
    private TextBox zipNameBox;

    /**
     * Constructor for class.
     * 
     * @param midlet
     * @param previous
     */
    public ZipListScreen(FileExplorerMidlet midlet, ArchiveTypeList previous) {
        // IMPLICIT list, so the select key fires the select command set below.
        super("List to ZIP", List.IMPLICIT);

        // member variables
        this.midlet = midlet;
        this.previous = previous;
        packCommand = new Command("Pack", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        deleteCommand = new Command("Delete from List", Command.OK, 2);       
        
        // add components to list
        this.addCommand(packCommand);
        this.addCommand(backCommand);
        this.addCommand(deleteCommand);
        // Pressing select on an item opens the name prompt instead of the default select command.
        this.setSelectCommand(packCommand);
        this.setCommandListener(this);

        // create ZIP job Runnable
        this.zipJob = new ZipJob(midlet, previous.previousScreen);
        
        zipNameBox = new TextBox("Enter ZIP file name or path:", "", 256, TextField.ANY);
        zipNameBox.addCommand(new Command("OK", Command.OK, 1));
        zipNameBox.addCommand(new Command("Back", Command.BACK, 1));
        zipNameBox.addCommand(new Command("Clear Text", Command.OK, 2));
        zipNameBox.setCommandListener(this);
        
    }

    // public methods

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {

        if (c == packCommand) {
            // The box is prefilled with ".zip" on every Pack, discarding any earlier entry.
            zipNameBox.setString(".zip");
            Display.getDisplay(midlet).setCurrent(zipNameBox);
        } else if (c == deleteCommand) {
            int index = this.getSelectedIndex();
            // An empty list has no selected index (-1) and nothing to delete.
            if (index < 0) {
                return;
            }
            // The name is blanked in fileNames as well as the list. The job later reads the
            // displayed list, not this array.
            fileNames[index] = "";
            this.delete(index);
        } else if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
        } else if (c.getLabel() == "OK" && d == zipNameBox) {
        	
            // Reached through label checks with ==, which match only because the labels are the
            // same string literals used here.
            String zipPath = zipNameBox.getString();
            // The whole path is lowercased in both branches. For example, "Backup" becomes
            // "backup.zip" and "A.NTH" becomes "a.nth".
            String lowerCasePath = zipPath.toLowerCase();

            if (!(lowerCasePath.endsWith(".zip") || lowerCasePath.endsWith(".nth"))) {
            	
                zipPath = lowerCasePath + ".zip";
                
            } else {
            	
                zipPath = lowerCasePath;
                
            }
            
            // capture current list contents for thread
            captureListItems();
            
            // update job details
            zipJob.setZipInfo(zipDirectory, displayedNames);
            zipJob.zipPath = zipPath;           
            zipJob.compressionLevel = midlet.ZIP_LVL;
            
            // The list is emptied only after its items were copied into displayedNames. The job
            // therefore zips the names as shown, after deletions.
            this.deleteAll();
            // A new thread is started per Pack, but the same ZipJob instance, and its fields, is
            // reused.
            workerThread = new Thread(zipJob);
            workerThread.start();                    
            
        } else if (c.getLabel() == "Back" && d == zipNameBox) {
            Display.getDisplay(midlet).setCurrent(this);
            
        } else if (c.getLabel() == "Clear Text" && d == zipNameBox) {
            zipNameBox.setString("");
            
        }
    }

    public final void run() {
        // Nothing is shown until setZipSource has provided names. Null entries are skipped.
        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; ++i) {
                if (fileNames[i] != null) {
                    this.append(fileNames[i], null);
                }
            }
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    // public methods

    /**
     * @param directory
     * @param fileList
     */
    public final void setZipSource(String directory, String[] fileList) {
        zipDirectory = directory;
        fileNames = fileList;
    }
    
    // private methods
    
	/** Captures array of list items as they are displayed */
    private void captureListItems()
    {
    	// Kept so displayedNames matches the list size at capture time.
    	listSize = this.size();
    	displayedNames = new String[listSize];
    	for (int i = 0; i < displayedNames.length; i++) 
    	{
			displayedNames[i] = this.getString(i);
		}         	
    }      
}
