package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (not Nokia's code): no registry serves that API,
 * so this plain class lets the project build and run on MicroEmulator. It has the one member the
 * app calls and keeps the last light level set, so a run can see it; it drives no lights.
 */
public final class DeviceControl {

	/** The light last set through setLights, or -1 before any call. */
	public static int lastLight = -1;

	/** The level last set through setLights, or -1 before any call. */
	public static int lastLevel = -1;

	private DeviceControl() {
	}

	/**
	 * Sets the level (0..100) of a light (0 is the display backlight); here only remembered.
	 */
	public static void setLights(int num, int level) {
		lastLight = num;
		lastLevel = level;
	}
}
