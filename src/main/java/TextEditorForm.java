import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextEditorForm
    extends Form
    implements CommandListener, Runnable, ItemStateListener {
  private FileExplorerMidlet midlet;
  private List parentList;
  private TextField contentField;
  private TextField nameField;
  private StringItem statusItem;
  private StringItem editorLabel;
  private StringItem nameLabel;
  private StringItem contentsLabel;
  /**
   * Edit limit in bytes; run replaces it with MAX_FILE_EDIT * 1024, so 24 gives 24576.
   */
  private long maxSize = 24576L;
  private Command saveCommand;
  private Command backCommand;
  private Command yesCommand;
  private Command noCommand;
  private boolean modified = false;
  private boolean canGoBack = true;
  private FileConnection connection;
  private InputStream inputStream;
  private Alert confirmAlert;
  public String filePath;
  private String contents;
  private String text;
  private int charCount = 0;
  private int maxChars = 10000;

  public TextEditorForm(FileExplorerMidlet midlet, List list) {
    super("Text Editor");
    this.midlet = midlet;
    parentList = list;
    nameField = new TextField(null, "", maxChars, TextField.ANY);
    contentField = new TextField(null, "", maxChars, TextField.ANY);
    nameLabel = new StringItem(null, "File Name:");
    editorLabel = new StringItem(null, "File Editor:");
    contentsLabel = new StringItem("", "File Contents:");
    statusItem = new StringItem(null, "");
    nameLabel.setFont(midlet.propFont);
    editorLabel.setFont(midlet.propFont);
    contentsLabel.setFont(midlet.propFont);
    statusItem.setFont(midlet.propFont);
    append(nameLabel);
    append(nameField);
    append(editorLabel);
    append(contentField);
    backCommand = new Command("Back", Command.BACK, 0);
    saveCommand = new Command("Save", Command.OK, 1);
    addCommand(backCommand);
    addCommand(saveCommand);
    setCommandListener(this);
    setItemStateListener(this);
    noCommand = new Command("No", Command.BACK, 1);
    yesCommand = new Command("Yes", Command.OK, 2);
    confirmAlert = new Alert("FileExplorer");
    confirmAlert.addCommand(noCommand);
    confirmAlert.addCommand(yesCommand);
    confirmAlert.setCommandListener(this);
  }

  public void run() {
    this.maxSize = midlet.MAX_FILE_EDIT * 1024;
    try {
      if(filePath.startsWith("file:///")) {
        connection = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
        inputStream = connection.openInputStream();
        // The name field holds the path without the scheme, and Save adds it again.
        nameField.setString(connection.getURL().substring("file:///".length()));
        // Larger files are refused; the finally block still closes the stream and connection.
        if(connection.fileSize() > maxSize) {
          midlet.showAlert(
              "Only files with max size " + String.valueOf(midlet.
              MAX_FILE_EDIT) +
              " KB can be edited.\nChange limit in settings.", AlertType.ERROR,
              parentList);
          return;
        }
      }
      else {
        inputStream = midlet.getClass().getResourceAsStream(filePath);
        // This branch casts the parent to TemplateScreen; a wrong parent or a missing resource
        // ends in the outer catch.
        nameField.setString(((TemplateScreen) parentList).path +
                            filePath.substring(11));
      }
      char nextChar;
      text = "";
      charCount = 0;
      // The editor holds at least the edit limit, so a file within it fits whole.
      contentField.setMaxSize(Math.max(maxChars, (int) maxSize));
      do {
        try {
          // read returns -1 at the end, which cast to char is 0xFFFF; real bytes give 0 to 255, so
          // only the end matches (char) -1.
          nextChar = (char) inputStream.read();
        }
        catch (IOException ex) {
          break;
        }
        if(nextChar != (char) -1) {
          charCount++;
          text += nextChar;
        }
      }
      // Reading stops on an IOException or once the editor is full.
      while(charCount < contentField.getMaxSize() &&
            nextChar != (char) -1);
      contents = text;
      contentField.setString(contents);
      Display.getDisplay(midlet).setCurrent(this);
    }
    catch (Exception ex) {
      // Any failure while loading is passed to reportException with parentList.
      midlet.reportException(ex, parentList);
    }
    finally {
      try {
        if(inputStream != null) {
          inputStream.close();
          inputStream = null;
        }
        if(connection != null) {
          connection.close();
          connection = null;
        }
      }
      catch (IOException ex) {
        midlet.reportException(ex, parentList);
      }
    }
  }

  public void commandAction(Command c, Displayable s) {
    if(c == backCommand) {
      // Both flags are set by itemStateChanged and cleared by Save, so the alert appears after any
      // unsaved edit.
      if(modified || !canGoBack) {
        confirmAlert.setString("Changes not saved! Continue?");
        confirmAlert.setImage(midlet.warnIcon);
        // The alert's Yes and No commands come back here: Yes leaves the editor, No returns to
        // this form.
        Display.getDisplay(midlet).setCurrent(confirmAlert, this);
        return;
      }
      else {
        returnToList();
        return;
      }
    }
    if(c == saveCommand) {
      // Writes the content to the named file, one byte a character as run() reads it, creating
      // the file or replacing what it held.
      FileConnection file = null;
      OutputStream out = null;
      try {
        file = (FileConnection) Connector.open("file:///" + nameField.getString(), Connector.READ_WRITE);
        if(file.exists()) {
          // Truncating first keeps a shorter text from leaving the old file's tail behind.
          file.truncate(0);
        }
        else {
          file.create();
        }
        String content = contentField.getString();
        byte[] bytes = new byte[content.length()];
        for(int i = 0; i < bytes.length; i++) {
          // Each character keeps only its low 8 bits, matching run, which reads one byte per
          // character; a character above 255 is not stored as itself.
          bytes[i] = (byte) content.charAt(i);
        }
        out = file.openOutputStream();
        out.write(bytes);
        out.close();
        out = null;
        modified = false;
        canGoBack = true;
        midlet.showAlert("The file was saved.", AlertType.INFO, this);
      }
      catch (Exception ex) {
        midlet.reportException(ex, this);
      }
      finally {
        try {
          // out is null after a normal close, so this runs only when writing failed; errors on
          // closing are ignored.
          if(out != null) {
            out.close();
          }
          if(file != null) {
            file.close();
          }
        }
        catch (IOException ex) {
        }
      }
      return;
    }
    if(c == yesCommand) {
      returnToList();
      return;
    }
    if(c == noCommand) {
      Display.getDisplay(midlet).setCurrent(this);
      return;
    }
  }

  public void itemStateChanged(Item item) {
    modified = true;
    canGoBack = false;
  }

  private void returnToList() {
    try {
      // run already closes the connection, so it is normally null here.
      if(connection != null) {
        connection.close();
        connection = null;
      }
    }
    catch (Exception ex) {
    }
    Display.getDisplay(midlet).setCurrent(parentList);
  }
}
