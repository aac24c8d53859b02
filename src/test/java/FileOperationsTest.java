/*
 * Drives the running file explorer through MidletHarness the way a user would, for browsing,
 * filtering, jumping, folder and file changes, selection, copy, cut, paste, delete and properties.
 * Test files are written straight into the folder behind the C: root, and each test checks both
 * the entries on the list screen and the real files on disk. The small helpers wrap harness calls
 * so that each step reads as a sequence of commands. Every test starts from a fresh phone, and
 * tearDown ends the MIDlet so the next test can start its own.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Jobs 3 to 13: roots, browse, filter, jump, new folder, rename, hide, selection, paste, delete, properties. */
public class FileOperationsTest {

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    /**
     * Resolves a path inside the folder that backs the phone's C: root.
     */
    private static File c(String path) {
        return new File(MidletHarness.drive("C:"), path);
    }

    private static void write(String... paths) throws Exception {
        for (String path : paths) {
            // Creating the parent first lets nested paths such as dir/in.txt be written.
            c(path).getParentFile().mkdirs();
            // Each file holds its own path as bytes, so x.txt contains the 5 bytes of "x.txt"; the
            // Properties check relies on this.
            Files.write(c(path).toPath(), path.getBytes());
        }
    }

    private static List<String> entries() {
        // Waiting for the file list itself, not just any List, keeps the template screen and other
        // lists from being read by mistake.
        MidletHarness.waitFor(FileListScreen.class);
        return Arrays.asList(MidletHarness.entries());
    }

    private static List<String> sorted() {
        List<String> e = entries();
        // Sorting in natural order makes the checks independent of the order the screen lists
        // files in; Arrays.asList allows sort because it only replaces elements.
        e.sort(null);
        return e;
    }

    private static void cmd(String... commands) {
        for (String command : commands) {
            MidletHarness.command(command);
        }
    }

    private static void open(String... entries) {
        for (String entry : entries) {
            MidletHarness.open(entry);
        }
    }

    /**
     * A mark is a cursor move followed by the Select command, not just a cursor move.
     */
    private static void mark(String... entries) {
        for (String entry : entries) {
            MidletHarness.select(entry);
            cmd("Select");
        }
    }

    /**
     * Opens the text box with the command, fills it in and then confirms with the given button.
     */
    private static void prompt(String command, String text, String ok) {
        cmd(command);
        MidletHarness.setText(text);
        cmd(ok);
    }

    /**
     * Waits for an alert whose text contains the given part, then closes it as its timeout would.
     */
    private static void alert(String text) {
        MidletHarness.waitForAlert(text);
        MidletHarness.dismiss();
    }

    private static String text(String label) {
        return ((StringItem) MidletHarness.item(label)).getText();
    }

    /**
     * Waits for the progress form, then for its result text to match the message exactly, and
     * closes it with OK.
     */
    private static void finish(String message) {
        MidletHarness.waitFor(ProgressForm.class);
        MidletHarness.waitUntil(message, () -> text("").equals(message));
        cmd("OK");
    }

    @Test
    public void rootsBrowseFilterAndJump() throws Exception {
        MidletHarness.startFresh();
        write("dir/in.txt", "b.txt", "a.png", ".h.txt");
        // Indexes 2 and 3 of the root list, after the entries ahead of them, hold the Torch and
        // Jump To Path entries.
        assertEquals(Arrays.asList("Torch", "Jump To Path"), entries().subList(2, 4));
        MidletHarness.drive("F:");
        FileListScreen list = MidletHarness.waitFor(FileListScreen.class);
        // Creating the F: folder alone does not change the list; the list learns of the new root
        // only through this direct rootChanged call.
        list.rootChanged(0, "F:/");
        assertTrue(entries().contains("F:/"));

        open("C:/");
        List<String> e = entries();
        // The folder comes right after ".." and ahead of the files.
        assertEquals(Arrays.asList("..", "dir/"), e.subList(0, 2));
        assertTrue(e.containsAll(Arrays.asList("a.png", "b.txt", ".h.txt")));
        // The file whose name starts with a dot gets the hidden-file icon.
        assertSame(list.hiddenFileIcon, list.getImage(e.indexOf(".h.txt")));
        open("dir/");
        assertEquals(Arrays.asList("..", "in.txt"), entries());
        open("..");
        write("new.txt");
        cmd("Refresh List");
        // Six entries: "..", dir/, a.png, b.txt, .h.txt and the newly written new.txt, which
        // appears only after Refresh List.
        assertEquals(6, entries().size());

        // The filter ignores case, because *.PNG matches a.png, and ".." stays on the list.
        prompt("File Filter", "*.PNG", "Apply");
        assertEquals(Arrays.asList("..", "a.png"), entries());
        // Cancel on the filter box restores the full list, and reopening the box shows the pattern
        // *.*.
        cmd("File Filter", "Cancel");
        assertEquals(6, entries().size());
        cmd("File Filter");
        assertEquals("*.*", MidletHarness.waitFor(TextBox.class).getString());
        // Back from C:/ returns to the root list, where Jump To Path is an entry.
        cmd("Cancel", "Back");

        MidletHarness.select("Jump To Path");
        prompt("Open", "C:/dir", "OK");
        assertEquals(Arrays.asList("..", "in.txt"), entries());
        assertEquals("dir", list.getTitle());
        // A path that does not exist gives an alert and leaves the current folder as it is.
        prompt("Jump To Path", "C:/nope", "OK");
        alert("The path is invalid.");
        cmd("Back");
        assertEquals("C:/", list.getTitle());
        // Back from C:/dir shows C:/ titled by its full path, and Back again shows the root list
        // titled FileExplorer.
        cmd("Back");
        assertEquals("FileExplorer", list.getTitle());
    }

    @Test
    public void folderRenameHideSelectionAndProperties() throws Exception {
        MidletHarness.startFresh();
        write("x.txt", "y.txt");
        MidletHarness.select("C:/");
        // With a root under the cursor, each of these three actions is refused with its own alert.
        String[][] refused = {{"Add New Folder", "Folder cannot be created"}, {"Rename", "Cannot rename C:/"},
            {"Hide/Unhide", "Can't hide drive."}};
        for (String[] r : refused) {
            cmd(r[0]);
            alert(r[1]);
        }
        cmd("Properties");
        assertEquals("Drive", text("Type"));
        assertTrue(text("Free Space").endsWith(" bytes"));
        cmd("Back");

        open("C:/");
        prompt("Add New Folder", "made", "OK");
        assertTrue(entries().contains("made/") && c("made").isDirectory());
        MidletHarness.select("made/");
        prompt("Rename", "done", "OK");
        MidletHarness.select("x.txt");
        prompt("Rename", "w.txt", "OK");
        // The new folder was renamed to done, and x.txt to w.txt.
        assertEquals(Arrays.asList("..", "done/", "w.txt", "y.txt"), sorted());
        assertTrue(c("done").isDirectory() && c("w.txt").isFile());
        MidletHarness.select("..");
        cmd("Rename");
        // The parent entry cannot be renamed either.
        alert("Cannot rename ..");

        MidletHarness.select("w.txt");
        // w.txt is hidden before its properties are read; its size is 5 bytes because it holds the
        // text "x.txt".
        cmd("Hide/Unhide", "Properties");
        assertEquals("File", text("Type"));
        assertEquals("5 bytes", text("Size"));
        assertEquals("C:/w.txt", text("Path"));
        cmd("Back");

        FileListScreen list = MidletHarness.waitFor(FileListScreen.class);
        mark("y.txt");
        assertEquals(1, marked(list));
        cmd("Select All");
        // Select All marks two entries here, and inverting a full selection leaves none marked.
        assertEquals(2, marked(list));
        cmd("Invert Selection");
        assertEquals(0, marked(list));
        // Deselect All and leaving selection mode both leave the list with no marks.
        cmd("Select All", "Deselect All", "Exit Selection Mode");
        assertEquals(0, marked(list));
    }

    private static long marked(FileListScreen list) {
        // Counts rows whose image is exactly the pasteIcon object, since that is how a marked row
        // is shown.
        return IntStream.range(0, list.size()).filter(i -> list.getImage(i) == list.pasteIcon).count();
    }

    @Test
    public void copyAndCutSeveralMarkedFiles() throws Exception {
        MidletHarness.startFresh();
        write("src/a.txt", "src/b.txt", "src/c.txt");
        c("dst").mkdir();
        c("mv").mkdir();
        open("C:/", "src/");
        cmd("Paste");
        // Paste before any Copy or Cut has nothing to do and says so.
        alert("Nothing to paste.");
        mark("a.txt", "b.txt");
        cmd("Copy");
        open("..", "dst/");
        cmd("Paste");
        finish("2 files successfully copied.");
        assertEquals(Arrays.asList("..", "a.txt", "b.txt"), sorted());
        assertEquals("src/b.txt", new String(Files.readAllBytes(c("dst/b.txt").toPath())));
        // Copy keeps the source files in place, while the Cut below empties src.
        assertTrue(c("src/a.txt").exists());

        open("..", "src/");
        cmd("Select All", "Cut");
        open("..", "mv/");
        cmd("Paste");
        finish("3 files successfully moved.");
        assertEquals(Arrays.asList("..", "a.txt", "b.txt", "c.txt"), sorted());
        assertEquals(0, c("src").list().length);

        c("big").mkdir();
        for (int i = 0; i < 40; i++) {
            // 40 files of 256 KiB, 10 MiB in all, make the copy last long enough for Cancel to
            // arrive while it is running.
            Files.write(c("big/" + i + ".bin").toPath(), new byte[256 * 1024]);
        }
        open("..", "big/");
        cmd("Select All", "Copy");
        open("..", "dst/");
        cmd("Paste");
        MidletHarness.waitFor(ProgressForm.class);
        cmd("Cancel"); // stops before the next file
        MidletHarness.waitUntil("the result", () -> text("").endsWith("copied."));
        // dst already held a.txt and b.txt, so a full copy would give 42 files; fewer proves that
        // Cancel stopped the copy.
        assertTrue(c("dst").list().length < 42);
    }

    @Test
    public void deleteOneAFullFolderAndSeveral() throws Exception {
        MidletHarness.startFresh();
        write("full/f.txt", "one.txt", "p.txt", "q.txt", "r.txt");
        open("C:/");
        MidletHarness.select("one.txt");
        cmd("Delete");
        // A single-file delete asks with the file name in the question.
        MidletHarness.waitForAlert("Delete file one.txt ?");
        cmd("Yes");
        assertFalse(entries().contains("one.txt") || c("one.txt").exists());
        MidletHarness.select("full/");
        cmd("Delete", "Yes");
        // A folder with content is refused and its file is kept.
        alert("The directory is not empty.");
        assertTrue(c("full/f.txt").exists());

        mark("r.txt");
        MidletHarness.select("p.txt"); // the marked file goes, not the one under the cursor
        cmd("Delete");
        // With marks present, the question counts marked files instead of naming the cursor entry.
        MidletHarness.waitForAlert("Delete 1 file ?");
        cmd("Yes");
        finish("1 file successfully deleted.");
        // r.txt is gone while p.txt, which was under the cursor, is still there.
        assertEquals(Arrays.asList("..", "full/", "p.txt", "q.txt"), sorted());
        mark("p.txt", "q.txt");
        cmd("Delete");
        MidletHarness.waitForAlert("Delete 2 files ?");
        cmd("Yes");
        finish("2 files successfully deleted.");
        assertEquals(Arrays.asList("..", "full/"), sorted());
    }
}
