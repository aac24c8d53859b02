/*
 * Checks the torch screen and its colour picker: arrow keys change the colour, number keys build a
 * blinking pair and set its speed, and the picker shows the colour as three gauges, applying them
 * only on OK. The last check restarts the MIDlet to show that the chosen colour is kept across
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** Jobs 22 and 23: the torch and its colour picker, through the running MIDlet. */
public class TorchTest {

	/**
	 * Waits for the colour itself rather than just the canvas, so a colour loaded after the screen
	 * appears is not missed.
	 */
	private static ColorCanvas openTorch(int startColor) {
		MidletHarness.open("Torch");
		final ColorCanvas torch = MidletHarness.waitFor(ColorCanvas.class);
		MidletHarness.waitUntil("torch starts at " + Integer.toHexString(startColor),
				() -> torch.currentColor == startColor);
		return torch;
	}

	@Test
	public void arrowsBlinkColoursAndFlashing() {
		MidletHarness.startFresh();
		final ColorCanvas torch = openTorch(0xFFFFFF);
		// The torch canvas maps the RIGHT game action to its key code, so the test presses the key
		// this canvas expects.
		int right = torch.getKeyCode(Canvas.RIGHT);
		MidletHarness.key(right);
		final int one = torch.currentColor;
		assertNotEquals(0xFFFFFF, one);
		MidletHarness.key(Canvas.KEY_NUM4);
		MidletHarness.key(right);
		final int two = torch.currentColor;
		// After NUM4 the right arrow yields a second, different colour, and blinking alternates
		// between the two.
		assertNotEquals(one, two);
		MidletHarness.key(Canvas.KEY_NUM6);
		for (int i = 0; i < 4; i++) {
			MidletHarness.key(Canvas.KEY_NUM9); // speed 10: a blink every 300 ms
		}
		// NUM8 starts blinking, and each colour is awaited twice to show that it keeps
		// alternating.
		MidletHarness.key(Canvas.KEY_NUM8);
		for (int i = 0; i < 2; i++) {
			MidletHarness.waitUntil("blink colour 1", () -> torch.currentColor == one);
			MidletHarness.waitUntil("blink colour 2", () -> torch.currentColor == two);
		}
		MidletHarness.key(Canvas.KEY_NUM8);
		// NUM8 stops blinking, and key -7 leaves the torch for the file list.
		MidletHarness.key(-7);
		MidletHarness.waitFor(FileListScreen.class);
	}

	@Test
	public void pickerSetsAndStoresTheTorchColour() {
		MidletHarness.startFresh();
		ColorCanvas torch = openTorch(0xFFFFFF);
		MidletHarness.key(torch.getKeyCode(Canvas.RIGHT));
		int color = torch.currentColor;
		MidletHarness.key(-6);
		ColorPicker picker = MidletHarness.waitFor(ColorPicker.class);
		for (int i = 0; i < 3; i++) {
			Gauge g = (Gauge) picker.get(i);
			// Gauges 0 to 2 hold red, green and blue: i = 1 shifts by 8 and masks 0xFF, which
			// gives the green byte.
			assertEquals((color >> (16 - 8 * i)) & 0xFF, g.getValue());
			g.setValue(0x12 * (i + 1));
		}
		MidletHarness.command("Back");
		// Back leaves the picker without applying the gauge changes.
		assertEquals(color, MidletHarness.waitFor(ColorCanvas.class).currentColor);
		MidletHarness.key(-6);
		for (int i = 0; i < 3; i++) {
			((Gauge) MidletHarness.waitFor(ColorPicker.class).get(i)).setValue(0x12 * (i + 1));
		}
		MidletHarness.command("OK");
		// 0x12, 0x24 and 0x36 as red, green and blue combine to 0x122436.
		assertEquals(0x122436, MidletHarness.waitFor(ColorCanvas.class).currentColor);
		MidletHarness.restart();
		// After a restart the torch opens in the colour set by OK, so that colour was stored.
		openTorch(0x122436);
	}
}
