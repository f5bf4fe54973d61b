// Stand-in for the Nokia UI API's device control, so the game runs as a Nokia phone in an
// emulator: it prints what the phone would do with its vibrator and lights.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
		System.out.println("vibra " + duration + " ms, frequency " + frequency);
	}

	public static void setLights(int num, int level) {
		System.out.println("backlight " + (level > 0 ? "on" : "off") + " (light " + num + ", level " + level + ")");
	}
}
