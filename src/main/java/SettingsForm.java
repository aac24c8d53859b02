/*
 * Edits the login, password, attempt-count, slide-interval, editor-size and ZIP-level settings
 * kept in a SettingsStore. The constructor builds the fields and then calls loadSettings.
 * loadSettings fills the fields from the store, builds the unsaved-changes alert and registers the
 * item listener. Any user edit marks the form changed, so Back either returns directly or asks
 * whether to save. saveSettings writes every field to the store, updates the midlet's live values,
 * persists the store, and clears the change flags only when the save succeeds.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * This class contains user controls related to application properties
 * such as slideshow interval, etc...
 * 
 */

public final class SettingsForm extends Form implements CommandListener, ItemStateListener {

    // member variables

    /** main. */
    private FileExplorerMidlet midlet;
    
    /** previous (caller) screen. */
    private FileListScreen returnScreen;

    /** Backcommand */
    private Command        backCommand;
    
    /** Save command */    
    private Command        saveCommand;    

    /** Users login choice */
    private ChoiceGroup    loginChoice;   
    
    /** Text field for invalid attempt number */
    private TextField      attemptsField;
    
    /** Text field for login password */
    private TextField      passwordField;
    
    /** Text field for slide interval */    
    private TextField      slideField;

    /** Text field for max. file edit size */    
    private TextField      maxEditField;   
    
    /** Text field for ZIP level */    
    private TextField zipLevelField;    
    
    /** Settings store instance */
    private SettingsStore  settingsStore;    
    
    /** Status of settings */
    private boolean 		settingsChanged = false;
    
    /** Status of settings */
    private boolean 		settingsClean = true;
    
	/**
	 * Created in loadSettings with Yes (OK) and No (CANCEL) commands that route back to
	 * commandAction. With a FOREVER timeout it stays up until one of them is chosen.
	 */
	private Alert unsavedAlert;        

    /**
     * Constructor for class.
     * 
     * @param midlet
     * @param returnScreen
     */
    public SettingsForm(FileExplorerMidlet midlet, FileListScreen returnScreen) {
        super("Settings");

        // member variables
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        loginChoice = new ChoiceGroup("Login Check:", ChoiceGroup.EXCLUSIVE);
        loginChoice.append("On", null);
        loginChoice.append("Off", null);
        // All inputs are NUMERIC with small maximum sizes: 2 characters for attempts and seconds,
        // 12 for the password, 3 for kilobytes and 1 for the ZIP level.
        attemptsField = new TextField("Number of invalid login attempts:", "", 2, TextField.NUMERIC);
        passwordField = new TextField("Login password:", "" , 12, TextField.NUMERIC);
        slideField = new TextField("Slide interval (seconds):", "", 2, TextField.NUMERIC);
        maxEditField = new TextField("Max. editor file size (KB):", "", 3, TextField.NUMERIC);
        zipLevelField = new TextField("ZIP Level(1-9)", "", 1, TextField.NUMERIC);
        backCommand = new Command("Back", Command.BACK, 1);
        saveCommand = new Command("Save", Command.OK, 1);
        // Nothing is read from the store here; loadSettings calls load() at the end of the
        // constructor.
        settingsStore = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);

        // add components to form
        this.append(loginChoice);
        this.append(passwordField);
        this.append(attemptsField);
        this.append(slideField);
        this.append(maxEditField);     
        this.append(zipLevelField);
        this.addCommand(backCommand);
        this.addCommand(saveCommand);    
        this.setCommandListener(this); 

        // load stored settings
        loadSettings();
    }

    // public methods

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {

    	// Back and Save are matched by reference first. The alert's Yes and No are separate
    	// Command objects, so they fall through to the displayable checks below.
    	if (c == backCommand)
        {
    		// The two flags always change together: itemStateChanged sets both and a successful
    		// save clears both. These two branches therefore cover every reachable state.
    		if (settingsChanged == false && settingsClean == true) {
                Display.getDisplay(midlet).setCurrent(returnScreen);	
    		} else if (settingsChanged == true && settingsClean == false) {
                Display.getDisplay(midlet).setCurrent(this.unsavedAlert);
    		}
        }    	    	                

        else if (c == saveCommand)
        {          
        	this.saveSettings();
        }

        // user has selected an option in the unsaved settings prompt
        else if (d == unsavedAlert & c.getCommandType() == Command.OK)
        {
            // Yes saves. On success the confirmation alert is given returnScreen as the next
            // screen; on failure this form is shown again.
            this.saveSettings();     
        }
        else if (d == unsavedAlert & c.getCommandType() == Command.CANCEL)
    	{
    		// No leaves without saving. The fields keep the unsaved text and both flags stay set,
    		// so a later Back on this form prompts again.
    		Display.getDisplay(midlet).setCurrent(returnScreen);
    	}   
    }

    // private methods
    
    /**
     * Loads current settings.
     */
    private void loadSettings() {
        try {
            // A RecordStoreException from load() is swallowed and leaves the fields empty. Any
            // other exception is passed to reportException.
            settingsStore.load();
            // A stored value other than On or Off, in any letter case, leaves the choice at its
            // current selection.
            if (settingsStore.get(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("On")) {
                loginChoice.setSelectedIndex(0, true);
            } else if (settingsStore.get(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("Off")) {
                loginChoice.setSelectedIndex(1, true);
            }
            passwordField.setString(settingsStore.get(FileExplorerMidlet.PWD_KEY));
            attemptsField.setString(settingsStore.get(FileExplorerMidlet.ATTEMPT_COUNT_KEY));
            slideField.setString(settingsStore.get(FileExplorerMidlet.SLIDE_INT_KEY));
            maxEditField.setString(settingsStore.get(FileExplorerMidlet.MAX_FILE_EDIT_KEY));
            zipLevelField.setString(settingsStore.get(FileExplorerMidlet.ZIP_LVL_KEY));
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
            midlet.reportException(e, this);
        }        
        // Built after the try, so Back has an alert to show even when loading failed.
        unsavedAlert = new Alert("FileExplorer", "Changes not saved! Save now?", midlet.warnIcon,
                AlertType.WARNING);
        unsavedAlert.addCommand(new Command("Yes", Command.OK, 0));
        unsavedAlert.addCommand(new Command("No", Command.CANCEL, 0));
        unsavedAlert.setCommandListener(this);
        unsavedAlert.setTimeout(Alert.FOREVER);
        // Registered last, after the fields have been filled from the store.
        this.setItemStateListener(this);    	 	
    }
    
    /** Saves settings */
    private void saveSettings() {
        // With login On, an empty password blocks the whole save and shows a warning; nothing is
        // written.
        if (hasPassword()) {
            try {
                // Off stays as the value when the selected index is neither 0 nor 1.
                String login = "Off";
                int selectedIndex = loginChoice.getSelectedIndex();

                if (selectedIndex == 0) {
                    login = "On";
                } else if (selectedIndex == 1) {
                    login = "Off";
                }

                // The default is written into the field itself, so the user sees the corrected
                // value. For example, "" or "0" is stored as "3".
                if (zipLevelField.getString().equals("0") || zipLevelField.getString().equals("")) {
                    zipLevelField.setString("3");
                }
                settingsStore.put(FileExplorerMidlet.LOGIN_KEY, login);
                settingsStore.put(FileExplorerMidlet.PWD_KEY, passwordField.getString());
                settingsStore.put(FileExplorerMidlet.ATTEMPT_COUNT_KEY, attemptsField.getString());
                settingsStore.put(FileExplorerMidlet.SLIDE_INT_KEY, slideField.getString());
                settingsStore.put(FileExplorerMidlet.MAX_FILE_EDIT_KEY, maxEditField.getString());
                settingsStore.put(FileExplorerMidlet.ZIP_LVL_KEY, zipLevelField.getString());
                
                // set midlet values                
                midlet.SLIDE_INT = Integer.parseInt(slideField.getString());
                midlet.MAX_FILE_EDIT = Integer.parseInt(maxEditField.getString());
                midlet.ZIP_LVL = Integer.parseInt(zipLevelField.getString());
                // The result is discarded. This parse only makes an attempts value that does not
                // parse throw before save() is reached.
                Integer.parseInt(attemptsField.getString());
                
                // save settings
                int returnCode = settingsStore.save();
                // Only a return code of 0 counts as success and clears the change flags. Any other
                // code keeps the user on this form with the flags still set.
                if (returnCode == 0) {
                    midlet.showAlert("Settings saved", AlertType.INFO, returnScreen);
                    settingsChanged = false;
                    settingsClean = true;
                } else {
                    midlet.showAlert("Settings not saved", AlertType.WARNING, this);                   
                }
            } catch (RecordStoreException rse) {
                midlet.reportException(rse, this);
            } catch (Exception e) {
                midlet.reportException(e, this);
            }                                
        } else {
        	midlet.showAlert("Please enter password", AlertType.WARNING, this);         	    	
        }    	    	
    }
    
    //    implementation of ItemStateListener
    
   	/**
	 * @see javax.microedition.lcdui.ItemStateListener#itemStateChanged(javax.microedition.lcdui.Item)
	 */
	public final void itemStateChanged(Item item)
	{
		// Fires for any user edit, even one that is later reverted, so the form counts as changed
		// until the next successful save.
		settingsChanged = true;
		settingsClean = false;
	}

    /** Checks if login password is provided */
    private boolean hasPassword() {
        // Only the combination of login On (index 0) with an empty password fails; with login Off
        // an empty password is accepted.
        if (loginChoice.getSelectedIndex() == 0 && passwordField.getString().length() == 0) {
            return false;
        }
        return true;
    }
}
