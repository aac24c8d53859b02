import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lets the user pick the archive to make of the files set by setSource: index 0 a ZIP, index 1 a
 * theme.
 */
public final class ArchiveTypeList
    extends List
    implements CommandListener {
  private FileExplorerMidlet midlet;
  public FileListScreen previousScreen;
  private Command okCommand;
  private Command backCommand;
  private ZipListScreen zipListScreen;
  private String targetPath;
  private String[] entries;
  private Thread worker;
  private ThemeEditorForm themeEditor;

  public ArchiveTypeList(FileExplorerMidlet midlet, FileListScreen
                         previousScreen) {
    super("Archive Type", List.IMPLICIT);
    this.midlet = midlet;
    this.previousScreen = previousScreen;
    append("ZIP Archive", previousScreen.zipIcon);
    append("Nokia Theme", previousScreen.nthIcon);
    okCommand = new Command("OK", Command.OK, 1);
    backCommand = new Command("Back", Command.BACK, 1);
    addCommand(okCommand);
    addCommand(backCommand);
    setSelectCommand(okCommand);
    setCommandListener(this);
    // Both screens are built once and reused for every selection.
    zipListScreen = new ZipListScreen(midlet, this);
    themeEditor = new ThemeEditorForm(midlet, this);
  }

  public void commandAction(Command c, Displayable s) {
    if(c == okCommand) {
      switch (this.getSelectedIndex()) {
        case 0:
          // setSource must have been called first, or targetPath and entries are null.
          zipListScreen.setZipSource(targetPath, entries);
          // Each screen is filled on its own thread so that the command callback returns at once.
          worker = new Thread(zipListScreen);
          worker.start();
          return;
        case 1:
          themeEditor.setSource(targetPath, entries);
          worker = new Thread(themeEditor);
          worker.start();
          return;
      }
      return;
    }
    if(c == backCommand) {
      Display.getDisplay(midlet).setCurrent(previousScreen);
      return;
    }
  }

  public void setSource(String path, String[] entries) {
    this.targetPath = path;
    this.entries = entries;
  }
}
