/*
 * Opens files from the list and checks what each kind leads to: text files in an editor form that
 * reads, saves and refuses large files; new files made from a template; and PNG files in an image
 * viewer driven by number keys. Every test first calls folder, which starts a fresh phone and then
 * creates its folder under C:. Saved bytes are read back from disk, and the viewer is checked
 * through its title, alerts and a pixel row of its own painting.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** Jobs 14 to 16: the text editor, new files from templates and the image viewer. */
public class OpenFilesTest {

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    private static File folder(String name) {
        // The fresh start clears the emulator's folders, so the folder has to be created after it
        // and not before.
        MidletHarness.startFresh();
        File dir = new File(MidletHarness.drive("C:"), name);
        dir.mkdirs();
        return dir;
    }

    /** The editor's fields have no labels: 1 is the name, 3 the content. */
    private static TextField editor(int index) {
        return (TextField) MidletHarness.waitFor(TextEditorForm.class).get(index);
    }

    private static void save(String text) {
        TextField content = editor(3);
        // setString alone does not tell the form of an edit; notifyStateChanged does, as typing
        // would.
        content.setString(text);
        content.notifyStateChanged();
        MidletHarness.command("Save");
        MidletHarness.waitForAlert("saved");
    }

    @Test
    public void editSaveAndSizeLimit() throws Exception {
        File dir = folder("notes");
        char[] a = new char[20000];
        Arrays.fill(a, 'a');
        File notes = new File(dir, "Notes.TXT");
        // 20000 ISO-8859-1 characters give a file of 20000 bytes.
        Files.write(notes.toPath(), new String(a).getBytes("ISO-8859-1"));
        // 25 * 1024 = 25600 bytes, more than the 24 KB (24576 bytes) the editor accepts.
        Files.write(new File(dir, "big.txt").toPath(), new byte[25 * 1024]);
        MidletHarness.open("C:/");
        MidletHarness.open("notes/");
        for (int i = 0; i < 2; i++) { // 40000 characters read in all
            MidletHarness.open("Notes.TXT");
            assertEquals(20000, editor(3).getString().length());
            MidletHarness.command("Back");
        }
        MidletHarness.open("Notes.TXT");
        // A change notice with the text unchanged is enough for the editor to treat the content as
        // unsaved.
        editor(3).notifyStateChanged();
        MidletHarness.command("Back"); // unsaved: asks first, and No stays in the editor
        MidletHarness.waitForAlert("Changes not saved");
        MidletHarness.command("No");
        save("bye \u00e9");
        // é is a single byte in ISO-8859-1, so the file matching in that charset shows which
        // encoding the editor wrote.
        assertEquals("bye \u00e9", new String(Files.readAllBytes(notes.toPath()), "ISO-8859-1"));
        MidletHarness.dismiss();
        // After the save, Back leaves without asking again.
        MidletHarness.command("Back");
        MidletHarness.open("big.txt");
        MidletHarness.waitForAlert("max size 24 KB");
    }

    @Test
    public void newFileFromHtmlTemplate() throws Exception {
        File dir = folder("web");
        MidletHarness.open("C:/");
        MidletHarness.open("web/");
        MidletHarness.command("Add New File");
        MidletHarness.waitFor(TemplateScreen.class);
        MidletHarness.select("HTML Simple");
        MidletHarness.command("Select");
        // The suggested name is the current folder's path followed by the template's file name.
        assertEquals("C:/web/htmlsimple.html", editor(1).getString());
        editor(1).setString("C:/web/page.html");
        MidletHarness.command("Save");
        MidletHarness.waitForAlert("saved");
        // The saved page must equal the template resource exactly.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/templates/htmlsimple.html"))),
                new String(Files.readAllBytes(new File(dir, "page.html").toPath())));
    }

    /** Width of the drawn image along the viewer's middle row. */
    private static int drawnWidth(ImageWorker viewer) {
        Image shot = Image.createImage(viewer.getWidth(), viewer.getHeight());
        viewer.paint(shot.getGraphics());
        int[] row = new int[shot.getWidth()];
        // Reads only the row at half the height into the array.
        shot.getRGB(row, 0, row.length, 0, shot.getHeight() / 2, row.length, 1);
        int n = 0;
        for (int p : row) {
            // Counts pixels with any non-zero RGB, with alpha masked off, so the count is the
            // width of the white image on this row.
            n += (p & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void imageViewerKeysAndBadImage() throws Exception {
        File dir = folder("pics");
        for (String name : new String[] {"a.png", "B.PNG"}) {
            BufferedImage img = new BufferedImage(10, 8, BufferedImage.TYPE_INT_RGB);
            img.getGraphics().fillRect(0, 0, 10, 8); // white
            ImageIO.write(img, "png", new File(dir, name));
        }
        // bad.png goes into the root of C:, not into pics, and is opened at the end after Back.
        Files.write(new File(MidletHarness.drive("C:"), "bad.png").toPath(), "not an image".getBytes());
        MidletHarness.open("C:/");
        MidletHarness.open("pics/");
        // Entries 1 and 2, after "..", are the two images in the order the list shows them, so the
        // test does not depend on how a.png and B.PNG sort.
        String[] files = Arrays.copyOfRange(MidletHarness.entries(), 1, 3);
        MidletHarness.open(files[0]);
        ImageWorker viewer = MidletHarness.waitFor(ImageWorker.class);
        assertEquals(files[0], viewer.getTitle());
        // NUM3 moves to the next image, and the title follows.
        MidletHarness.key(Canvas.KEY_NUM3);
        assertEquals(files[1], viewer.getTitle());
        MidletHarness.key(Canvas.KEY_NUM2);
        // NUM2 shows the name, the pixel size and the size in bytes as read from disk.
        MidletHarness.waitForAlert(files[1] + "\n10 x 8 pixels\n" + new File(dir, files[1]).length() + " bytes");
        MidletHarness.dismiss();
        MidletHarness.waitFor(ImageWorker.class);
        // Before any zoom the 10-pixel-wide image covers 10 pixels of the row, and NUM7 doubles
        // that to 20.
        assertEquals(10, drawnWidth(viewer));
        MidletHarness.key(Canvas.KEY_NUM7);
        assertEquals(20, drawnWidth(viewer));
        // A slide interval of 1 makes the slideshow advance at once, so the wrap from the last
        // image back to the first appears within the wait.
        MidletHarness.midlet().SLIDE_INT = 1;
        MidletHarness.key(Canvas.KEY_NUM5);
        MidletHarness.waitUntil("the slide after the last", () -> files[0].equals(viewer.getTitle()));
        MidletHarness.key(Canvas.KEY_NUM5);
        MidletHarness.command("Back");
        assertEquals("pics", MidletHarness.waitFor(FileListScreen.class).getTitle());
        MidletHarness.command("Back");
        MidletHarness.open("bad.png");
        // Text that is not an image gives an alert naming IOException.
        MidletHarness.waitForAlert("IOException");
    }
}
