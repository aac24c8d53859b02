/*
 * Loads settings when built and guards entry to the file list with an optional numeric password.
 * The constructor copies stored values into the midlet's fields and builds the password box. It
 * resets the values to defaults when a flag asks for it or a value will not parse. getStartScreen
 * picks either the box or the file list. checkPassword lets the user in or counts failures up to a
 * stored limit.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStoreException;

/*
 * Login screen
 */
public final class LoginScreen implements CommandListener, Runnable {

	private FileExplorerMidlet midlet;
	private FileListScreen fileListScreen;
	
	private TextBox passwordBox;
	private Ticker hintTicker;
	private String password;
	private int maxAttempts;
	/**
	 * Static, so failed attempts are counted across all LoginScreen instances for the life of the
	 * VM.
	 */
	private static int attemptCount = 0;

	private Command loginCommand;
	private Command exitCommand;
	private SettingsStore settingsStore;
	private boolean loginEnabled = false;

	public LoginScreen(FileExplorerMidlet midlet, FileListScreen fileListScreen){
		this.midlet = midlet;
		this.fileListScreen = fileListScreen;
		this.settingsStore = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);
		try {
			// A flag value of 1 makes resetSettings rewrite every stored setting before the values
			// are read.
			int hidden = settingsStore.readFlag(false);
			if (hidden == 1){
				resetSettings();
			}
			settingsStore.close();
			try {
				midlet.ZIP_LVL = Integer.parseInt(settingsStore.get(FileExplorerMidlet.ZIP_LVL_KEY));
				midlet.TORCH_COLOR = Integer.parseInt(settingsStore.get(FileExplorerMidlet.TORCH_CLR_KEY));
				midlet.SLIDE_INT = Integer.parseInt(settingsStore.get(FileExplorerMidlet.SLIDE_INT_KEY));
				midlet.MAX_FILE_EDIT = Integer.parseInt(settingsStore.get(FileExplorerMidlet.MAX_FILE_EDIT_KEY));
			}
			catch (NumberFormatException nfe) {
				resetSettings();
				midlet.ZIP_LVL = 3;
				midlet.TORCH_COLOR = 0xFFFFFF;
				midlet.SLIDE_INT = 5;
				midlet.MAX_FILE_EDIT = 24;
			}
			
		}
		catch (RecordStoreException e) {
		}
		maxAttempts = Integer.parseInt(settingsStore.get(FileExplorerMidlet.ATTEMPT_COUNT_KEY));
		this.password = settingsStore.get(FileExplorerMidlet.PWD_KEY);
		if (settingsStore.get(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("on")){
			loginEnabled = true;
		}
		loginCommand = new Command("Login", Command.OK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 2);
		
		hintTicker = new Ticker("Enter password. Max. invalid attempts: "+Integer.toString(maxAttempts));
		
		// Masked numeric input of at most 12 characters.
		passwordBox = new TextBox("Enter password:", "", 12, TextField.NUMERIC | TextField.PASSWORD | TextField.SENSITIVE);
		passwordBox.addCommand(loginCommand);
		passwordBox.addCommand(exitCommand);
		passwordBox.setCommandListener(this);
		passwordBox.setTicker(hintTicker);
	}
	
	/**
	 * Writes a default for every key, with an empty password and login off, then saves.
	 */
	private void resetSettings() throws RecordStoreException{
		settingsStore.put(FileExplorerMidlet.HIDDEN_KEY, "Off");
		settingsStore.put(FileExplorerMidlet.PWD_KEY, "");
		settingsStore.put(FileExplorerMidlet.LOGIN_KEY, "Off");
		settingsStore.put(FileExplorerMidlet.ATTEMPT_COUNT_KEY, "3");
		settingsStore.put(FileExplorerMidlet.SLIDE_INT_KEY, "5");
		settingsStore.put(FileExplorerMidlet.MAX_FILE_EDIT_KEY, "24");
		settingsStore.put(FileExplorerMidlet.TORCH_CLR_KEY, String.valueOf(0xFFFFFF));
		settingsStore.put(FileExplorerMidlet.ZIP_LVL_KEY, "3");
		settingsStore.save(true);

	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == loginCommand && d == passwordBox){
			checkPassword();
		}
		else if (c == exitCommand && d == passwordBox){
			midlet.exit();
		}
	}
	
	private void checkPassword(){
		String pwd = passwordBox.getString();
		// Once the limit is reached, further login commands do nothing. With a limit of 3, the
		// third wrong entry shows the shutdown alert and calls exit.
		if (attemptCount < maxAttempts){
			// The comparison ignores case.
			if ( pwd.equalsIgnoreCase(password) ){
				midlet.showAlert("Access Granted", AlertType.INFO, fileListScreen);
			}
			else{
				attemptCount++;
				if (attemptCount >= maxAttempts){
					midlet.showAlert("Access Denied. Shutting down...", AlertType.ERROR, passwordBox);
					midlet.exit();
				}
				else{
					midlet.showAlert("Access Denied", AlertType.WARNING, passwordBox);
					passwordBox.setString("");
				}
			}
		}
	}

	public final void run() {
	}
	
	/**
	 * The password box is shown only when login is on and a non-empty password is stored; in every
	 * other case the file list comes first.
	 */
	public final Displayable getStartScreen(){
		if (loginEnabled == true)
			if (password != null && password.length() != 0){
				return this.passwordBox;	
			}
			else{
				return this.fileListScreen;
			}
		else
			return this.fileListScreen;
	}

}
