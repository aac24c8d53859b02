import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Torch colour picker: red, green and blue gauges from 0 to 255. OK puts the colour on the torch
 * and stores it as the torch colour setting; Back returns to the torch unchanged.
 */
public final class ColorPicker extends Form implements CommandListener, ItemStateListener {

	private FileExplorerMidlet midlet;
	private ColorCanvas torch;
	private Command okCommand;
	private Command backCommand;
	/** Red, green and blue, in that order. */
	private Gauge gauges[];
	private static final String names[] = {"Red", "Green", "Blue"};

	public ColorPicker(FileExplorerMidlet midlet, ColorCanvas torch) {
		super("Torch Colour");
		this.midlet = midlet;
		this.torch = torch;
		gauges = new Gauge[3];
		for (int i = 0; i < 3; i++) {
			gauges[i] = new Gauge(names[i], true, 255, 0);
			append(gauges[i]);
		}
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		setItemStateListener(this);
	}

	/**
	 * Sets the gauges to the given 0xRRGGBB colour.
	 */
	public void setInitialColor(int color) {
		for (int i = 0; i < 3; i++) {
			gauges[i].setValue((color >> (16 - 8 * i)) & 0xFF);
			showValue(gauges[i], i);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			int color = 0;
			for (int i = 0; i < 3; i++) {
				color = (color << 8) | gauges[i].getValue();
			}
			torch.currentColor = color;
			midlet.TORCH_COLOR = color;
			midlet.putRMSKey(FileExplorerMidlet.TORCH_CLR_KEY, String.valueOf(color));
			torch.repaint();
		}
		Display.getDisplay(midlet).setCurrent(torch);
	}

	public void itemStateChanged(Item item) {
		for (int i = 0; i < 3; i++) {
			if (item == gauges[i]) {
				showValue(gauges[i], i);
			}
		}
	}

	/** The label shows the gauge's value, e.g. "Red: 255". */
	private void showValue(Gauge g, int i) {
		g.setLabel(names[i] + ": " + g.getValue());
	}
}
