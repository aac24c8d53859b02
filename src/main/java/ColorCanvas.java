/*
 * Drives a full-screen torch display. paint fills the screen, or a circle on black, with
 * currentColor. keyPressed changes that color from a 16-entry palette and also changes brightness,
 * shape and flash settings. Flashing runs a BlinkTask on flashTimer that swaps currentColor
 * between two blink colors; the task reaches the private state through the static accessors at the
 * end. Status text appears on the next paint only. run() must be called before the first paint,
 * since it sets the screen size used for drawing.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ColorCanvas extends Canvas implements Runnable{

	private FileExplorerMidlet midlet;
	private FileListScreen fileListScreen;
	public int currentColor;
	private ColorPicker colorPicker;
	private int colorIndex;
	private int blinkColor1, blinkColor2;
	
	private int palette[];
	/**
	 * The flash period in ms is speed * baseDelay. The constructor sets speed to 50, so the period
	 * starts at 1500 ms, and keys 7 and 9 keep speed within 5..100, giving 150..3000 ms.
	 */
	private int speed = 15;
	private int baseDelay = 30;

	private boolean circleMode;
	private boolean flashing;
	private boolean blinkOn;
	private Timer flashTimer;    // Flash timer
	// For Flashing
	private BlinkTask blinkTask;

	/**
	 * Set by key handlers and setFlashing and cleared by paint, so each message is drawn on one
	 * repaint only.
	 */
	private boolean messagePending;
	private String message;

	private int flashDelay = 0;
	private int screenWidth, screenHeight;
	
	private int brightness;

	public ColorCanvas(FileExplorerMidlet midlet,FileListScreen fileListScreen) {
		this.midlet = midlet;
		this.fileListScreen = fileListScreen;

		palette = new int[16];

		// setup a palette with 16 colors
		palette[0] = 0x0;
		palette[1] = 0x00ff;
		palette[2] = 0x00ff00;
		palette[3] = 0xff0000;
		palette[4] = 0xffff;
		palette[5] = 0xffff00;
		palette[6] = 0xff00ff;
		palette[7] =  0x6666;
		palette[8] =  0x666600;
		palette[9] =  0x660066;
		palette[10] = 0xcccc;
		palette[11] =  0xcccc00;
		palette[12] =  0xcc00cc;
		palette[13] = 0xff9900;
		palette[14] =  0x99ff;
		palette[15] =  0x99ff00;
		
		colorPicker = new ColorPicker(midlet, this);
		
		colorIndex = 0;
		speed = 50;
		baseDelay =30;
		flashDelay = speed * baseDelay;
		circleMode = false;
		flashing = false;
		flashTimer = new Timer();
		new Timer();
		blinkTask = new BlinkTask(this);
		new ColorStepTask(this);
		blinkColor1 = 0xFFFFFF;
		blinkColor2 = 0x000000;
		
		brightness = 100;
		
		blinkOn = true;
		messagePending = false;
		message = "";
		flashing = false;
	}

	public final void run() {
		// Starts from the color held in the midlet's settings, and calls setFlashing so the timer
		// state matches the flashing field.
		currentColor = midlet.TORCH_COLOR;
		this.setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		setFlashing(flashing);
	}

	public final void paint(Graphics g) {
		if (circleMode == true) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(currentColor);
			g.fillArc(0, 0, screenWidth, screenHeight, 0, 360);
		} else {
			// fill the background with the current color
			g.setColor(currentColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (messagePending) {
			messagePending = false;
			// Bitwise NOT inverts each color component, so text on white is drawn in black.
			g.setColor(~currentColor);
			g.setFont(midlet.propFont);
			g.drawString(message, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void keyPressed(int keyCode) {
		// These two key codes are tested before the switches and do not return, so the key still
		// passes through both switches below.
		if (keyCode == -7) {
			Display.getDisplay(midlet).setCurrent(fileListScreen);
		}
		if (keyCode == -6){
			colorPicker.setInitialColor(currentColor);
			Display.getDisplay(midlet).setCurrent(colorPicker);
		}
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			break;
		case Canvas.KEY_NUM2:
			return;
		case Canvas.KEY_NUM3:
			break;
		case Canvas.KEY_NUM4:
			blinkColor1 = currentColor;
			messagePending = true;
			message = "Blink color 1 set";
			this.repaint();
			return;
		case Canvas.KEY_NUM5:
			return;
		case Canvas.KEY_NUM6:
			blinkColor2 = currentColor;
			messagePending = true;
			message = "Blink color 2 set";
			this.repaint();
			return;
		case Canvas.KEY_NUM7:
			// A higher speed means a longer period. From 50, one press gives 60 and the message
			// reads "Speed Down:40 %". The new speed takes effect only when setFlashing next
			// schedules the timer.
			speed += 10;
			if (speed > 100)
				speed = 100;

			messagePending = true;
			message = "Speed Down:" + (100 - speed) + " %";
			break;
		case Canvas.KEY_NUM8:
			// Flips the field; setFlashing starts or stops the BlinkTask timer and repaints.
			flashing = !(flashing);
			message = "Flashing " + (flashing ? "On" : "Off");
			setFlashing(flashing);
			return;
		case Canvas.KEY_NUM9:
			speed -= 10;
			if (speed < 5)
				speed = 5;
			messagePending = true;
			message = "Speed Up:" + (100 - speed) + " %";
			break;
		case Canvas.KEY_NUM0:
			// Toggles between a filled circle on black and a full-screen fill.
			circleMode = !circleMode;
			break;
		default:
			break;
		}
		
		switch (this.getGameAction(keyCode)) {
		case Canvas.UP:
			// Brightness stays within 0..100 in steps of 5. It is passed to the lights API and
			// shown only when the detected platform is Nokia; elsewhere just the field changes.
			brightness += 5;
			if (brightness > 100) {
				brightness = 100;
			}
			
			if (FileListScreen.detectedPlatform == "Nokia"){
				DeviceControl.setLights(0, brightness);
				messagePending = true;
				message = "Brightness: " + String.valueOf(brightness) + " %";
			}
			break;
		case Canvas.LEFT:
			advanceColor(-1);
			break;
		case Canvas.DOWN:
			brightness -= 5;
			if (brightness < 0) {
				brightness = 0;
			}
			
			if (FileListScreen.detectedPlatform == "Nokia"){
				DeviceControl.setLights(0, brightness);
				messagePending = true;
				message = "Brightness: " + String.valueOf(brightness) + " %";
			}
			break;
		case Canvas.RIGHT:
			advanceColor(1);
			break;
		case Canvas.FIRE:
			// Reset clears the flashing field without cancelling flashTimer; BlinkTask checks the
			// field on each tick, so the color stops changing.
			currentColor = 0xffffff;
			flashing = false;
			speed = 50;
			circleMode = false;
			messagePending = true;
			message = "Reset";
			break;
		}
		this.repaint();
	}

	private void advanceColor(int step) {
		// Wraps by jumping to the other end: stepping -1 from index 0 gives 15, and +1 from 15
		// gives 0.
		colorIndex += step;

		if (colorIndex < 0 )
			colorIndex = 15;
		else if (colorIndex > 15 )
			colorIndex = 0;

		currentColor = palette[colorIndex];
	}

	private void setFlashing(boolean onOff) {
		// Recomputed on every call so the latest speed is used. A message is always marked: the
		// toggle text from key 8, or the stop or error text set below.
		flashDelay = speed * baseDelay;
		messagePending = true;
		if (flashTimer != null) {
			try {
				if (onOff) {
					// A cancelled Timer takes no new task and a TimerTask is scheduled only once,
					// so the old Timer is stopped and a new BlinkTask runs every flashDelay ms.
					flashTimer.cancel();
					flashTimer = new Timer();
					blinkTask = new BlinkTask(this);
					flashTimer.schedule(blinkTask, flashDelay, flashDelay);
				} else {
					// The cancelled timer stays in the field; turning flashing on again cancels it
					// once more and replaces it.
					flashTimer.cancel();
					message = "Flasher stopped";
				}
			} catch (Exception e) {
				// Any exception while rescheduling leaves the flashing field as it was and only
				// reports the error text.
				message = "Flasher error";
				blinkTask = new BlinkTask(this);
			}
		}
		this.repaint();
	}
	

	/**
	 * These static accessors let BlinkTask and ColorStepTask read and change private fields; each
	 * setter returns the value it stores.
	 */
	public static void advanceColorOf(ColorCanvas canvas, int step) {
		canvas.advanceColor(step);
	}

	public static boolean isFlashing(ColorCanvas canvas) {	
		return canvas.flashing;
	}

	public static boolean isBlinkOn(ColorCanvas canvas) {
		return canvas.blinkOn;
	}

	public static int setCurrentColorOf(ColorCanvas canvas, int color) {
		canvas.currentColor = color;
		return color;
	}

	public static int getBlinkColor1(ColorCanvas canvas) {
		return canvas.blinkColor1;
	}

	public static int getBlinkColor2(ColorCanvas canvas) {
		return canvas.blinkColor2;
	}

	public static boolean setBlinkOnOf(ColorCanvas canvas, boolean on) {
		canvas.blinkOn = on;
		return on;
	}
}
