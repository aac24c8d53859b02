/*
 * Drives the running MIDlet through MidletHarness, which starts it, presses commands, edits fields
 * and waits for screens or alerts. The tests cover start-up, the login gate, settings kept across
 * restarts, help, about and exit. Most tests start a fresh phone; the login and settings tests
 * restart it to see what was stored. tearDown stops the MIDlet after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Start, login, settings, help, about and exit, through the running MIDlet. */
public class AppTest {

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    @Test
    public void startShowsSplashThenRoots() {
        long start = System.currentTimeMillis();
        MidletHarness.startFresh();
        // Allows half a second of slack on the five-second splash, timed from just before
        // startFresh.
        assertTrue("splash stays 5 s", System.currentTimeMillis() - start >= 4500);
        // After the splash, the root list holds the two drives followed by two extra entries.
        assertArrayEquals(new String[] {"C:/", "E:/", "Torch", "Jump To Path"}, MidletHarness.entries());
        assertEquals("FileExplorer", MidletHarness.current().getTitle());
    }

    @Test
    public void withoutFileConnectionStartStopsAtItsAlert() throws Exception {
        // Clears the private static version field by reflection to act as a phone without the file
        // API, and restores it in finally so the following tests see the real value.
        Field version = FileExplorerMidlet.class.getDeclaredField("fileConnVersion");
        version.setAccessible(true);
        Object real = version.get(null);
        version.set(null, null); // a phone without the optional API
        try {
            MidletHarness.startFresh();
            // Because of the sync, a screen shown after the alert would already be current, so
            // waitForAlert fails if start-up carried on past it.
            MidletHarness.sync(); // any screen shown after the alert is current by now
            MidletHarness.waitForAlert("not supported");
        } finally {
            version.set(null, real);
        }
    }

    @Test
    public void resumeKeepsTheScreen() throws Exception {
        MidletHarness.startFresh();
        MidletHarness.open("C:/");
        Displayable list = MidletHarness.current();
        MIDletAccess access = MIDletBridge.getMIDletAccess(MidletHarness.midlet());
        // Pausing and resuming through the emulator's lifecycle access must leave the open C:/
        // list current rather than going back to the roots.
        access.pauseApp();
        access.startApp();
        MidletHarness.sync();
        assertSame(list, MidletHarness.current());
    }

    @Test
    public void loginDeniesWrongPasswordAndGrantsRightOne() {
        saveLogin("3", "1234");
        MidletHarness.restart();
        // With login on, the first screen after the restart is a TextBox for the password.
        MidletHarness.waitFor(TextBox.class).setString("99");
        MidletHarness.command("Login");
        MidletHarness.waitForAlert("Access Denied");
        MidletHarness.dismiss();
        MidletHarness.setText("1234");
        MidletHarness.command("Login");
        MidletHarness.waitForAlert("Access Granted");
        MidletHarness.dismiss();
        assertTrue(MidletHarness.entries()[0].equals("C:/"));
    }

    @Test
    public void lastWrongPasswordEndsTheMidlet() {
        saveLogin("2", "1234");
        MidletHarness.restart();
        // Two wrong entries, with two allowed, must end the MIDlet.
        for (int i = 0; i < 2; i++) {
            MidletHarness.setText("1");
            MidletHarness.command("Login");
        }
        assertTrue(MidletHarness.ended());
    }

    @Test
    public void settingsSurviveRestartAndLoginNeedsPassword() {
        MidletHarness.startFresh();
        MidletHarness.command("Settings");
        MidletHarness.edit("Slide interval", "9");
        // An empty count cannot be parsed, so Save reports a NumberFormatException and the form
        // stays open for the fields to be edited again.
        MidletHarness.edit("invalid login attempts", "");
        MidletHarness.command("Save");
        MidletHarness.waitForAlert("NumberFormatException");
        MidletHarness.dismiss();
        MidletHarness.edit("invalid login attempts", "5");
        MidletHarness.edit("Max. editor", "40");
        MidletHarness.command("Save");
        MidletHarness.waitForAlert("Settings saved");
        // Saving updates the MIDlet's public values at once; the restart below must read them back
        // from storage.
        assertEquals(9, MidletHarness.midlet().SLIDE_INT);

        MidletHarness.restart();
        assertEquals(9, MidletHarness.midlet().SLIDE_INT);
        assertEquals(40, MidletHarness.midlet().MAX_FILE_EDIT);
        MidletHarness.command("Settings");
        assertEquals("9", MidletHarness.field("Slide interval").getString());
        ((ChoiceGroup) MidletHarness.item("Login Check")).setSelectedIndex(0, true);
        MidletHarness.edit("Login password", "");
        MidletHarness.command("Save");
        MidletHarness.waitForAlert("Please enter password");
    }

    @Test
    public void helpAndAbout() {
        MidletHarness.startFresh();
        List list = MidletHarness.waitFor(List.class);
        MidletHarness.command("Help");
        assertEquals("Help", MidletHarness.current().getTitle());
        MidletHarness.command("Back");
        // Back returns asynchronously, so the test waits for the very list that was current before
        // Help.
        MidletHarness.waitUntil("the list", () -> MidletHarness.current() == list);
        MidletHarness.command("About");
        Alert about = MidletHarness.waitFor(Alert.class);
        assertEquals("FileExplorer", about.getTitle());
        assertEquals("FileExplorer v2.0\nSam Rivers", about.getString());
    }

    @Test
    public void exitAndBackAtRootsEndTheMidlet() {
        // Each command ends the MIDlet on its own, so the phone is started fresh for each one.
        for (String command : new String[] {"Exit", "Back"}) {
            MidletHarness.startFresh();
            MidletHarness.command(command);
            assertTrue(command, MidletHarness.ended());
        }
    }

    /** Turns login on with a password and a number of allowed wrong entries, through Settings. */
    private static void saveLogin(String attempts, String password) {
        MidletHarness.startFresh();
        MidletHarness.command("Settings");
        ((ChoiceGroup) MidletHarness.item("Login Check")).setSelectedIndex(0, true);
        MidletHarness.edit("Login password", password);
        MidletHarness.edit("invalid login attempts", attempts);
        MidletHarness.command("Save");
        MidletHarness.waitForAlert("Settings saved");
    }
}
