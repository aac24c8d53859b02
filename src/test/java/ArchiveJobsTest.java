/*
 * Checks the ZIP and theme archiving jobs end to end. The helpers fill a folder on the emulated C:
 * drive, mark files, pick an archive type in the UI and wait for the progress form to report the
 * result. The written archive is then read back with java.util.zip. The theme test also parses the
 * packed descriptor with DOM to check what the form chose.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.lcdui.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.*;
import org.w3c.dom.Element;

/** Jobs 17 and 18: ZIP and Nokia theme archives, through the running MIDlet. */
public class ArchiveJobsTest {

	@After
	public void tearDown() {
		MidletHarness.stop();
	}

	/** A fresh phone with C:/folder of compressible text files, the folder open. */
	private static File folder(String folder, String... names) throws Exception {
		MidletHarness.startFresh();
		File dir = new File(MidletHarness.drive("C:"), folder);
		dir.mkdirs();
		// A fixed seed makes the files, and so the compressed sizes compared below, the same on
		// every run.
		Random r = new Random(1);
		for (String name : names) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < 8000; i++) {
				// Each word comes from only 60 possible values, so the text repeats enough for the
				// compression level to change the size.
				text.append(Integer.toString(r.nextInt(60) * 99991, 36)).append(' ');
			}
			Files.write(new File(dir, name).toPath(), text.toString().getBytes());
		}
		MidletHarness.open("C:/");
		MidletHarness.open(folder + "/");
		return dir;
	}

	/**
	 * Each name is highlighted and marked with Select before Archive; the type is then picked by
	 * its label in the type list.
	 */
	private static void archive(String type, String... marked) {
		for (String name : marked) {
			MidletHarness.select(name);
			MidletHarness.command("Select");
		}
		MidletHarness.command("Archive");
		MidletHarness.waitFor(ArchiveTypeList.class);
		MidletHarness.select(type);
		MidletHarness.command("OK");
	}

	/** Waits for the result, then OK (added just after it) and the archive listed. */
	private static void done(String archive) {
		// The job has ended when the progress form's first line ends in zipped.
		MidletHarness.waitUntil("the result", () -> MidletHarness.current() instanceof ProgressForm
				&& ((StringItem) ((Form) MidletHarness.current()).get(0)).getText().endsWith("zipped."));
		// command fails with an AssertionError while OK is not there yet, so it is retried until
		// it succeeds.
		MidletHarness.waitUntil("OK", () -> {
			try {
				MidletHarness.command("OK");
				return true;
			} catch (AssertionError notYet) {
				return false;
			}
		});
		MidletHarness.waitUntil(archive, () -> Arrays.asList(MidletHarness.entries()).contains(archive));
	}

	/** Packs the ZIP list; the .zip holds exactly the named files of dir, byte for byte. */
	private static File pack(File dir, String zip, String... names) throws Exception {
		MidletHarness.waitFor(ZipListScreen.class);
		MidletHarness.command("Pack");
		MidletHarness.setText(zip);
		MidletHarness.command("OK");
		done(zip + ".zip");
		Map<String, byte[]> entries = unzip(new File(dir, zip + ".zip"));
		// Comparing key sets makes an extra or missing entry fail, not just wrong contents.
		assertEquals(new HashSet<>(Arrays.asList(names)), entries.keySet());
		for (String name : names) {
			assertArrayEquals(name, Files.readAllBytes(new File(dir, name).toPath()), entries.get(name));
		}
		return new File(dir, zip + ".zip");
	}

	private static Map<String, byte[]> unzip(File zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				entries.put(e.getName(), bytes.toByteArray());
			}
		}
		return entries;
	}

	@Test
	public void zipPacksTheListAtTheLevelFromSettings() throws Exception {
		File dir = folder("zip", "a.txt", "b.txt", "c.txt");
		archive("ZIP Archive", "a.txt", "b.txt", "c.txt");
		MidletHarness.waitFor(ZipListScreen.class);
		MidletHarness.select("b.txt");
		MidletHarness.command("Delete from List");
		// The first archive is packed at the ZIP level that a fresh phone's settings hold.
		long level3 = pack(dir, "level3", "a.txt", "c.txt").length();

		MidletHarness.command("Settings");
		MidletHarness.edit("ZIP Level", "9");
		MidletHarness.command("Save");
		MidletHarness.waitForAlert("Settings saved");
		MidletHarness.dismiss();
		MidletHarness.waitFor(FileListScreen.class);
		archive("ZIP Archive", "a.txt", "c.txt");
		long level9 = pack(dir, "level9", "a.txt", "c.txt").length();
		// Level 9 must be at least ten percent smaller: with a 1000-byte first archive, the second
		// must be under 900 bytes.
		assertTrue(level9 + " < " + level3, level9 < level3 * 9 / 10);

		MidletHarness.select("a.txt");
		archive("ZIP Archive");
		MidletHarness.waitFor(ZipListScreen.class);
		MidletHarness.command("Delete from List");
		MidletHarness.command("Delete from List"); // nothing left to delete
		assertEquals(0, MidletHarness.entries().length);
	}

	@Test
	public void themeHoldsDescriptorChosenImageAndBuiltInRingtone() throws Exception {
		File dir = folder("th", "one.png", "two.png", "tune.mid");
		archive("Nokia Theme", "one.png", "two.png", "tune.mid");
		MidletHarness.waitFor(ThemeEditorForm.class);
		choose("Wallpaper", "two.png");
		choose("Ringtone", "-- NONE --");
		choose("Color Scheme", "Violet");
		// The ampersand in the name has to survive both as a file name and inside the escaped XML
		// attribute.
		MidletHarness.edit("Theme Name", "Sky & Sea");
		File blocker = new File(dir, "theme_descriptor.xml/x"); // the descriptor can't be written
		blocker.getParentFile().mkdir();
		blocker.createNewFile();
		// Make must fail with an IOException alert while the blocking folder stands, and succeed
		// once it is deleted.
		MidletHarness.command("Make");
		MidletHarness.waitForAlert("IOException");
		MidletHarness.dismiss();
		blocker.delete();
		blocker.getParentFile().delete();
		MidletHarness.command("Make");
		done("Sky & Sea.nth");

		Map<String, byte[]> entries = unzip(new File(dir, "Sky & Sea.nth"));
		// containsAll lets the theme hold more entries than these three.
		assertTrue(entries.keySet().containsAll(Arrays.asList("two.png", "Stargazing.mid", "theme_descriptor.xml")));
		assertArrayEquals(Files.readAllBytes(new File(dir, "two.png").toPath()), entries.get("two.png"));
		// With -- NONE -- chosen for the ringtone, the theme still packs the bundled ringtone from
		// the resources, byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("src/main/resources/rt/Stargazing.mid").toPath()),
				entries.get("Stargazing.mid"));
		// The descriptor is written into the folder while packing and must be removed afterwards.
		assertFalse(new File(dir, "theme_descriptor.xml").exists());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Stops the parser from fetching the external DTD named by the doctype, so parsing needs
		// no outside file.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element theme = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(entries.get("theme_descriptor.xml"))).getDocumentElement();
		assertEquals("Sky & Sea", theme.getAttribute("name"));
		assertEquals("two.png", attribute(theme, "wallpaper", "src"));
		assertEquals("Stargazing.mid", attribute(theme, "ringtone", "src"));
		assertEquals("violet", attribute(theme, "colorscheme", "color"));
	}

	/**
	 * Picks the entry whose label matches exactly; the final assert fails if no label matched.
	 */
	private static void choose(String label, String entry) {
		ChoiceGroup group = (ChoiceGroup) MidletHarness.item(label);
		for (int i = 0; i < group.size(); i++) {
			if (group.getString(i).equals(entry)) {
				group.setSelectedIndex(i, true);
			}
		}
		assertEquals(entry, group.getString(group.getSelectedIndex()));
	}

	private static String attribute(Element parent, String tag, String name) {
		return ((Element) parent.getElementsByTagName(tag).item(0)).getAttribute(name);
	}
}
