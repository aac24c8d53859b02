/*
 * Sets up and tears down the file manager app. startApp does its work only on the first start. It
 * loads icons, stops with a fatal alert when the file connection API is absent, and shows a splash
 * canvas leading to the login or file list screen. It then registers the file list as a
 * file-system listener. Public fields hold icons, the font, setting keys and setting values that
 * other screens read and write. The alert helpers pick an icon and timeout for each case, and exit
 * goes through destroyApp.
 */
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * FileExplorer
 * 
 * File manager for J2ME.
 */
public class FileExplorerMidlet extends MIDlet implements CommandListener{
	private FileListScreen watcher;
	private LoginScreen loginScreen;

    public Image stopIcon;
    public Image infoIcon;
    public Image warnIcon;
    public Image fatalIcon;
    public Image appIcon;
    public Image appIconLarge;
    public Image splashImg;
    
    private Thread loginThread, watcherThread;
    
    //RMS database etc.
    public static String ACL_STORE = "ACL";
    /**
     * Record store names and the setting keys that the screens share.
     */
    public static String SETTINGS_STORE = "Settings";
    public static String PWD_KEY= "pwd";
	public static String LOGIN_KEY = "login";
	public static String HIDDEN_KEY = "hidden";
	public static String ATTEMPT_COUNT_KEY = "attempts";
	public static String SLIDE_INT_KEY = "slideIntrvl";
	public static String MAX_FILE_EDIT_KEY = "maxeditsize";
	public static String TORCH_CLR_KEY = "torchclr";
	public static String ZIP_LVL_KEY = "ziplvl";
	
	private SettingsStore settingsStore;
	
	/**
	 * Read once when the class loads; null means the phone has no file connection API, which
	 * startApp treats as fatal.
	 */
	private static String fileConnVersion = System.getProperty(
			"microedition.io.file.FileConnection.version");
	private MainCanvas mainCanvas;
	
	public Font propFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Setting values read by other screens; LoginScreen's constructor replaces them with stored
	 * values.
	 */
	public int SLIDE_INT = 5;
	public int MAX_FILE_EDIT = 24;
	public int TORCH_COLOR = 0xFFFFFF;
	public int ZIP_LVL = 3;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		// A resumed MIDlet keeps the screens, threads and listener made at its first start.
		if (watcher != null) {
			return;
		}
		settingsStore = new SettingsStore(SETTINGS_STORE);
		try {
			// One failed load sends all seven icons to null, including those already loaded, and
			// alerts then show no icon.
			stopIcon = Image.createImage("/icons/Stop.png");
			fatalIcon = Image.createImage("/icons/Fatal.png");
			infoIcon = Image.createImage("/icons/Info.png");
			warnIcon = Image.createImage("/icons/Warn.png");
			appIcon = Image.createImage("/icons/FileExplorer.png");
			appIconLarge = Image.createImage("/icons/FileExplorerLarge.png");
			splashImg = Image.createImage("/icons/Splash.png");
		}
		catch (Exception e) {
			stopIcon = null;
			infoIcon = null;
			warnIcon = null;
			fatalIcon = null;
			appIcon = null;
			appIconLarge = null;
			splashImg = null;
		}
		
		// Startup stops at this alert, since every screen needs file access.
		if (fileConnVersion == null) {
			showFatalAlert("File-system access is not supported on this phone. ");
			return;
		}

		mainCanvas = new MainCanvas(Display.getDisplay(this));
		mainCanvas.setFullScreenMode(true);
		mainCanvas.timeout = 5000;
		mainCanvas.setTitle("FileExplorer 2.0");
		mainCanvas.setImage(splashImg);
		
		// Defaults are set before LoginScreen is built, because its constructor overwrites them
		// with stored values.
		MAX_FILE_EDIT = 24;
		SLIDE_INT = 5;
		TORCH_COLOR = 0xFFFFFF;
		
		watcher = new FileListScreen(this);
		loginScreen = new LoginScreen(this, watcher);
		loginThread = new Thread(loginScreen);
		// Calling run() rather than start() executes the runnable on this thread, so it finishes
		// before the next line.
		loginThread.run();
		
		// The splash moves on to the password box or the file list, whichever LoginScreen picks.
		mainCanvas.nextScreen = this.loginScreen.getStartScreen();
		watcherThread = new Thread(watcher);
		watcherThread.run();

        Display.getDisplay(this).setCurrent(mainCanvas);
		try {
			// Registration comes last; if it fails, an error alert is shown that returns to the
			// file list.
			FileSystemRegistry.addFileSystemListener(watcher);
		} // end of try
		catch (Exception e) {
			reportException(e, watcher);
		} // end of catch
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		// Cleanup failures are ignored, so notifyDestroyed is still reached.
		try {
			FileSystemRegistry.removeFileSystemListener(watcher);
			watcher.stopWorkers();
		} catch (Exception e) {
			
		}// end of catch
		this.notifyDestroyed();
	}

	/**
	 * Exits the application by calling {@link #destroyApp(boolean)}.
	 */
	public void exit() {
		destroyApp(false);
	}

	
	/**
	 * Shows an alert for a recoverable exception.
	 * 
	 * @param e
	 *            the thrown exception
	 * @param returnTo
	 *            the displayable to return to when the alert is dismissed -
	 *            typically the previous screen
	 */
	public void reportException(Exception e, Displayable returnTo) {
		Alert alert = null;
		// Matches the exact class name, so only a SecurityException itself, and not a subclass,
		// gets the permission hint.
		if (e.getClass().getName().equals("java.lang.SecurityException")){
			alert =
            new Alert("Error",
                    "Please exit the application and assign READ and WRITE permission for this application.",
                    stopIcon, AlertType.ERROR);
		}
		else{
			alert =
            new Alert("Error",
                    e.toString()+"\n"+e.getMessage(),
                    stopIcon, AlertType.ERROR);		
		}
		// The alert stays until dismissed, and then returnTo is shown.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert, returnTo);
	}
	
	public void showAlert(String msg, AlertType at, Displayable returnTo){
			Image alertIcon = null;
			// Types not matched here, such as ALARM, get no icon, and the alert closes after 3000
			// ms.
			if (at == AlertType.INFO ) alertIcon = infoIcon;
			else if (at == AlertType.ERROR ) alertIcon = fatalIcon;
			else if (at == AlertType.CONFIRMATION ) alertIcon = stopIcon;
			else if (at == AlertType.WARNING ) alertIcon = warnIcon;
			Alert alert =
	            new Alert("FileExplorer",
	                    msg,
	                    alertIcon, at);		
		alert.setTimeout(3000);
		Display.getDisplay(this).setCurrent(alert, returnTo);
	}
	
	public void showFatalAlert(String msg){
		Alert alert =
            new Alert("FileExplorer",
                    msg,
                    fatalIcon, AlertType.ERROR);		
		// Stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert);
	}

	public void commandAction(Command c, Displayable s) {
		// Dismissing an alert handled by this listener ends the app.
		if (c == Alert.DISMISS_COMMAND){
			this.exit();
		}
	}
	
	public void putRMSKey(String key, String value){
		// The value is stored and then the store is saved; a RecordStoreException from saving is
		// caught and not reported.
		settingsStore.put(key, value);
		try {
			settingsStore.save();
		} catch (RecordStoreException e) {
		}
	}
	
}
