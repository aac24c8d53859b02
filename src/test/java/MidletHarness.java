import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs FileExplorerMidlet in MicroEmulator's headless emulator inside the test JVM and acts on it as
 * a user does: through the current screen's commands, list entries and keys. The phone's roots C:
 * and E: are folders of a temporary user.home.
 */
public final class MidletHarness {

    private static final File HOME;
    private static FileExplorerMidlet midlet;

    static {
        try {
            HOME = Files.createTempDirectory("fileexplorer-home").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(HOME)));
    }

    private MidletHarness() {
    }

    /** The folder behind a root, "C:" or "E:". */
    public static File drive(String name) {
        File drive = new File(HOME, ".microemulator/filesystem/" + name);
        drive.mkdirs();
        return drive;
    }

    /** A new phone: empty drives, no settings; starts the MIDlet and waits past the splash. */
    public static FileExplorerMidlet startFresh() {
        stop();
        delete(new File(HOME, ".microemulator"));
        return start();
    }

    /** Ends the running MIDlet and starts it again, keeping files and settings. */
    public static FileExplorerMidlet restart() {
        stop();
        return start();
    }

    private static FileExplorerMidlet start() {
        drive("C:");
        drive("E:");
        try {
            // The start command's own options, so the tests run the MIDlet as ./start.sh does.
            String command = new String(Files.readAllBytes(new File("start.sh").toPath()), "UTF-8");
            String main = "org.microemu.app.Main";
            String options = command.substring(command.indexOf(main) + main.length());
            Headless.main(options.replace("\\\n", " ").trim().split("\\s+"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MIDlet started = MIDletBridge.getCurrentMIDlet();
        assertTrue("MIDlet not started: " + started, started instanceof FileExplorerMidlet);
        midlet = (FileExplorerMidlet) started;
        waitUntil("the splash to end", () -> current() != null && !(current() instanceof MainCanvas));
        return midlet;
    }

    /** Ends the running MIDlet through its own exit, as Exit does. */
    public static void stop() {
        if (midlet == null) {
            return;
        }
        if (!ended()) {
            midlet.exit();
        }
        midlet = null;
        try {
            // The next start loads the classes anew on a phone, so their static state starts over.
            setStatic(LoginScreen.class, "attemptCount", 0);
            setStatic(FileListScreen.class, "selectedCount", 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static FileExplorerMidlet midlet() {
        return midlet;
    }

    public static boolean ended() {
        try {
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            return destroyed.getBoolean(midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; current screen: " + describe(current()));
            }
            pause(20);
        }
    }

    public static <T> T waitFor(Class<T> type) {
        waitUntil("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    public static Alert waitForAlert(String textPart) {
        waitUntil("an alert saying " + textPart, () -> current() instanceof Alert
                && String.valueOf(((Alert) current()).getString()).contains(textPart));
        return (Alert) current();
    }

    /** Fires the command with this label on the current screen, through its listener. */
    public static void command(String label) {
        Displayable screen = current();
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            Vector commands = (Vector) getCommands.invoke(screen);
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (c.getLabel().equals(label)) {
                    displayAccess().commandAction(c, screen);
                    if (!ended()) {
                        sync();
                    }
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fail("no command " + label + " on " + describe(screen));
    }

    /** Ends the current alert as its timeout or its OK does. */
    public static void dismiss() {
        waitFor(Alert.class);
        command(Alert.DISMISS_COMMAND.getLabel());
    }

    public static String[] entries() {
        List list = waitFor(List.class);
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    public static void select(String entry) {
        String[] entries = entries();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(entry)) {
                ((List) current()).setSelectedIndex(i, true);
                return;
            }
        }
        fail("no entry " + entry + " in " + String.join(", ", entries));
    }

    public static void open(String entry) {
        select(entry);
        command("Open");
    }

    /** Presses and releases a key on the current screen, as the keypad does. */
    public static void key(int keyCode) {
        waitFor(Canvas.class);
        displayAccess().keyPressed(keyCode);
        displayAccess().keyReleased(keyCode);
        sync();
    }

    public static void setText(String text) {
        waitFor(TextBox.class).setString(text);
    }

    public static Item item(String labelPart) {
        Form form = waitFor(Form.class);
        for (int i = 0; i < form.size(); i++) {
            if (String.valueOf(form.get(i).getLabel()).contains(labelPart)) {
                return form.get(i);
            }
        }
        fail("no item " + labelPart + " on " + describe(form));
        return null;
    }

    public static TextField field(String labelPart) {
        return (TextField) item(labelPart);
    }

    /** Types into a form's field as a user does, so the form hears of the edit. */
    public static void edit(String labelPart, String text) {
        TextField field = field(labelPart);
        field.setString(text);
        field.notifyStateChanged();
    }

    /** Waits until the display has handled every event queued so far. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static String describe(Displayable screen) {
        if (screen instanceof Alert) {
            return "Alert " + ((Alert) screen).getString();
        }
        return screen == null ? "none" : screen.getClass().getSimpleName() + " " + screen.getTitle();
    }

    private static void setStatic(Class<?> type, String name, int value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
